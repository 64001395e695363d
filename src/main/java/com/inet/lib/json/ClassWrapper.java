package com.inet.lib.json;

import com.inet.annotations.JsonData;
import com.inet.lib.util.DebugUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Information around a java class. Wrap the class internal.
 */
class ClassWrapper {

  /**
   * Type for all types that uses a non quote for text render
   */
  static final int JSON_NON_QUOTE = 1;

  /**
   * Type for all types that uses a quote for text render
   */
  static final int JSON_QUOTE = 2;

  /**
   * Type for all collections, sets and lists
   */
  static final int JSON_COLLECTION = 3;

  /**
   * Type for all maps
   */
  static final int JSON_MAP = 4;

  /**
   * Type for all Arrays
   */
  static final int JSON_ARRAY = 5;

  /**
   * Type of Enums
   */
  static final int JSON_ENUM = 6;

  /**
   * Type for other objects
   */
  static final int JSON_OBJECT = 7;

  /**
   * Type for java.util.Date
   */
  static final int JSON_DATE = 8;

  /**
   * Type for boolean
   */
  static final int JSON_BOOLEAN = 9;

  /**
   * Type for byte
   */
  static final int JSON_BYTE = 10;

  /**
   * Type for short
   */
  static final int JSON_SHORT = 11;

  /**
   * Type for integer
   */
  static final int JSON_INTEGER = 12;

  /**
   * Type for long
   */
  static final int JSON_LONG = 13;

  /**
   * Type for float
   */
  static final int JSON_FLOAT = 14;

  /**
   * Type for double
   */
  static final int JSON_DOUBLE = 15;

  /**
  * Type for char
  */
  static final int JSON_CHAR = 16;

  /**
  * Type for byte[]
  */
  static final int JSON_BYTES = 17;

  private static final Map<Type, ClassWrapper> CLASSES = new ConcurrentHashMap<Type, ClassWrapper>();

  //---- helper to calculate the type information

  private Field[] declaredFields;

  private final Map<String, Field> fields = new ConcurrentHashMap<String, Field>();

  private Constructor<?> ctor;

  private final Class<?> clazz;

  private final Type type;

  private Method valueOf;

  private int valueOfType;

  private int jsonType;

  private static final Type[] EMPTY_TYPE_ARGUMENTS = new Type[]{};

  private Type[] typeArguments;

  private JsonSubTypeResolver<?> subTypeResolver;

  /**
   * Create a new ClassWrapper object. Should be singleton for all instances per classLoader
   *
   * @param type the java class type
   */
  private ClassWrapper( Type type ) {
    this.clazz = getClass( type );
    this.type = type;
  }

  /**
   * Get a cached version of the wrapper
   *
   * @param type the java class type
   * @return the created wrapper the is now cached
   */
  static ClassWrapper getWrapper( Type type ) {
    ClassWrapper w = CLASSES.get( type );
    if( w == null ) {
      if( Void.class != type ) {
        w = new ClassWrapper( type );
      } else {
        w = new ClassWrapper( type ) {

          @Override
          Object create() throws JsonException {
            return null;
          }
        };
      }
      CLASSES.put( type, w );
    }
    return w;
  }

  /**
   * @return the java class if this ClassWrapper
   */
  Class<?> getClazz() {
    return clazz;
  }

  /**
   * Find the field in this class to the JSON field
   *
   * @param name the Field JSON name
   * @return the Field or null, but you should filter this
   */
  Field findField( final String name ) {
    Field f = fields.get( name );
    if( f != null ) {
      return f;
    }
    Field[] df = getDeclaredFields();
    for( Field ff : df ) {
      fields.put( ff.getName(), ff );
    }
    if( (f = fields.get( name )) != null ) {
      return f;
    }
    f = AccessController.doPrivileged( new PrivilegedAction<Field>() {

      @Override
      @SuppressWarnings( { "UseSpecificCatch", "PMD.AvoidCatchingGenericException" } )
      public Field run() {
        Class<?> clazz = ClassWrapper.this.clazz;
        while( clazz != null ) {
          try {
            Field f = clazz.getDeclaredField( name );
            f.setAccessible( true );
            fields.put( name, f );
            return f;
          } catch( NoSuchFieldException e ) {
            clazz = clazz.getSuperclass();
          }
        }
        return null;
      }
    } );
    return f;
  }

  /**
   * Initialize all valueOf() informations
   *
   * @see #valueOf(String, boolean)
   */
  private void valueOfInit() throws JsonException {
    // valueOfType: 1 = static valueOf method, 2 = char, 3 = plain string, 4 = enum
    if( clazz == Character.class || clazz == char.class ) {
      valueOfType = JSON_QUOTE;
    } else if( clazz == String.class ) {
      valueOfType = JSON_COLLECTION;
    } else if( Enum.class.isAssignableFrom( clazz ) ) {
      valueOfType = JSON_MAP;
    } else {
      try {
        valueOf = clazz.getMethod( "valueOf", String.class );
        int mod = valueOf.getModifiers();
        if( (mod & java.lang.reflect.Modifier.STATIC) > 0 ) {
          valueOfType = JSON_NON_QUOTE;
        } else {
          valueOfType = JSON_COLLECTION;
        }
      } catch( @SuppressWarnings( "unused" ) Exception ex ) {
        valueOfType = JSON_COLLECTION;
      }
    }
  }

  /**
   * Check that this wrapper support valueOf() for the class
   *
   * @return true, if the value of is supported.
   */
  boolean hasValueOf() {
    if( valueOfType == 0 ) {
      valueOfInit();
    }
    if( valueOfType == JSON_NON_QUOTE ) {
      return true;
    }
    return false;
  }

  /**
   * Create a class instance by the valueOf() method or by using the fact of a Enum class.
   *
   * @param  string      the string representation for the value (from JSON this is in most cases the content between
   *                     two Quotes)
   * @param  accessible  true to return the string itself instead of converting it to a boolean or number
   * @return             the created instance
   * @throws JsonException if the create is not possible.
   */
  Object valueOf( String string, boolean accessible ) throws JsonException {
    switch( valueOfType ) {
      case JSON_NON_QUOTE:
        try {
          return valueOf.invoke( null, string );
        } catch( Exception e ) {
          throw (JsonException)new JsonException( "Value '" + string + "' can't convert to type: " + clazz ).initCause( e );
        }
      case JSON_QUOTE:
        return new Character( string.charAt( 0 ) );
      case JSON_COLLECTION:
        if( accessible ) {
          return string;
        }
        switch( string ) {
          case "true":
            return Boolean.TRUE;
          case "false":
            return Boolean.FALSE;
          default:
            try {
              return Integer.valueOf( string );
            } catch( @SuppressWarnings( "unused" ) NumberFormatException e ) {
              // noop
            }
            try {
              return Long.valueOf( string );
            } catch( @SuppressWarnings( "unused" ) NumberFormatException e ) {
              // noop
            }
        }
        throw new JsonException( "Value '" + string + "' can't convert to type: " + clazz );
      case JSON_MAP:
        return Enum.valueOf( (Class<Enum>)clazz, string );
      default:
        valueOfInit();
        return valueOf( string, accessible );
    }
  }

  /**
   * Create a new instance without any arguments
   *
   * @return the new instance. This is never null!
   * @throws JsonException if the create of a instance is not supported, or an exception is thrown by instance
   *                                      create method.
   */
  Object create() throws JsonException {
    try {
      if( ctor == null ) {
        try {
          return AccessController.doPrivileged( new PrivilegedExceptionAction<Object>() {

            @Override
            public Object run() throws Exception {
              Constructor<?> c = clazz.getDeclaredConstructor();
              c.setAccessible( true );
              Object obj = c.newInstance();
              ctor = c;
              return obj;
            }
          } );
        } catch( Exception e ) {
          // Special solution for abstract collection classes or interfaces
          if( clazz.isAssignableFrom( ArrayList.class ) ) {
            ctor = ArrayList.class.getConstructor();
          } else if( clazz.isAssignableFrom( HashSet.class ) ) {
            ctor = HashSet.class.getConstructor();
          } else if( clazz.isAssignableFrom( HashMap.class ) ) {
            ctor = HashMap.class.getConstructor();
          } else {
            throw e;
          }
        }
      }
      return ctor.newInstance();
    } catch( PrivilegedActionException e ) {
      throw JsonException.create( e.getCause() );
    } catch( Exception e ) {
      throw JsonException.create( e );
    }
  }

  private Class<?> getClass( Type type ) {
    if( type instanceof ParameterizedType ) {
      return (Class<?>)((ParameterizedType)type).getRawType();
    }
    if( type instanceof GenericArrayType ) {
      return Array.newInstance( getClass( ((GenericArrayType)type).getGenericComponentType() ), 0 ).getClass();
    }
    return (Class<?>)type;
  }

  Field[] getDeclaredFields() {
    if( declaredFields == null ) {
      AccessController.doPrivileged( new PrivilegedAction<Object>() {

        @Override
        public Object run() {
          String name = clazz.getName();
          if( DebugUtils.DEBUG ) {
            if( !name.startsWith( "java." ) && !name.startsWith( "javax." ) && clazz.getAnnotation( JsonData.class ) == null ) {
              throw new JsonException( clazz + " has no JsonData annotation" );
            }
          }
          Field[] fieldArray = null;
          try {
            Method method = clazz.getMethod( "getDeclaredFields" );
            fieldArray = (Field[])method.invoke( null, new Object[0] );
          } catch( Throwable t ) {
            // the class has no own static getDeclaredFields method
          }
          if( fieldArray == null ) {
            fieldArray = clazz.getDeclaredFields();
          }
          // remove non instance variable
          for( int i = 0; i < fieldArray.length; i++ ) {
            int mod = fieldArray[i].getModifiers();
            if( (mod & (java.lang.reflect.Modifier.STATIC | java.lang.reflect.Modifier.TRANSIENT)) > 0 ) {
              Field[] fieldArrayTmp = Arrays.copyOf( fieldArray, fieldArray.length - 1 );
              System.arraycopy( fieldArray, i + 1, fieldArrayTmp, i, fieldArrayTmp.length - i );
              fieldArray = fieldArrayTmp;
              i--;
            }
          }
          // mark all field as accessible
          for( int i = 0; i < fieldArray.length; i++ ) {
            fieldArray[i].setAccessible( true );
          }
          Class<?> superClass = clazz.getSuperclass();
          if( superClass != null ) {
            ClassWrapper superWrapper = getWrapper( superClass );
            Field[] superArray = superWrapper.getDeclaredFields();
            if( superArray.length > 0 ) {
              Field[] allFields = Arrays.copyOf( superArray, fieldArray.length + superArray.length );
              System.arraycopy( fieldArray, 0, allFields, superArray.length, fieldArray.length );
              fieldArray = allFields;
            }
          }
          if( DebugUtils.DEBUG ) {
            if( fieldArray.length > 0 ) {
              Set<String> fieldSet = new HashSet<String>();
              for( Field field : fieldArray ) {
                if( !fieldSet.add( field.getName() ) ) {
                  throw new JsonException( clazz + " has a duplicate field: " + field.getName() );
                }
              }
            }
          }
          declaredFields = fieldArray;
          return null;
        }
      } );
    }
    return declaredFields;
  }

  /**
   * Get the JSON type to use as base
   *
   * @return one of the types JSON_.
   */
  int getJsonType() {
    if( jsonType == 0 ) {
      if( Boolean.class == clazz || boolean.class == clazz ) {
        jsonType = JSON_BOOLEAN;
      } else if( Byte.class == clazz || byte.class == clazz ) {
        jsonType = JSON_BYTE;
      } else if( Short.class == clazz || short.class == clazz ) {
        jsonType = JSON_SHORT;
      } else if( Integer.class == clazz || int.class == clazz ) {
        jsonType = JSON_INTEGER;
      } else if( Long.class == clazz || long.class == clazz ) {
        jsonType = JSON_LONG;
      } else if( Float.class == clazz || float.class == clazz ) {
        jsonType = JSON_FLOAT;
      } else if( Double.class == clazz || double.class == clazz ) {
        jsonType = JSON_DOUBLE;
      } else if( Number.class.isAssignableFrom( clazz ) ) {
        jsonType = JSON_NON_QUOTE;
      } else if( Collection.class.isAssignableFrom( clazz ) ) {
        jsonType = JSON_COLLECTION;
      } else if( Map.class.isAssignableFrom( clazz ) ) {
        jsonType = JSON_MAP;
      } else if( String.class == clazz ) {
        jsonType = JSON_QUOTE;
      } else if( Character.class == clazz || char.class == clazz ) {
        jsonType = JSON_CHAR;
      } else if( byte[].class == clazz ) {
        jsonType = JSON_BYTES;
      } else if( clazz.isArray() ) {
        jsonType = JSON_ARRAY;
      } else if( Enum.class.isAssignableFrom( clazz ) ) {
        jsonType = JSON_ENUM;
      } else if( Date.class == clazz ) {
        jsonType = JSON_DATE;
      } else if( hasValueOf() ) {
        jsonType = JSON_QUOTE;
      } else if( java.lang.CharSequence.class.isAssignableFrom( clazz ) ) {
        jsonType = JSON_QUOTE;
      } else {
        jsonType = JSON_OBJECT;
      }
    }
    return jsonType;
  }

  /**
   * Get the generic type arguments for this java class
   *
   * @return the generic type arguments, or null
   */
  Type[] getTypeArguments() {
    if( typeArguments == null ) {
      Type[] typeArguments2;
      if( type instanceof ParameterizedType ) {
        typeArguments2 = ((ParameterizedType)type).getActualTypeArguments();
        try {
          for( int i = 0, length = typeArguments2.length; i < length; i++ ) {
            getWrapper( typeArguments2[i] );
          }
        } catch( @SuppressWarnings( "unused" ) Exception e ) {
          typeArguments2 = EMPTY_TYPE_ARGUMENTS;
        }
      } else {
        Type type = clazz.getGenericSuperclass();
        if( type != null ) {
          typeArguments2 = getWrapper( type ).getTypeArguments();
          if( typeArguments2 == null ) {
            typeArguments2 = EMPTY_TYPE_ARGUMENTS;
          }
        } else {
          typeArguments2 = EMPTY_TYPE_ARGUMENTS;
        }
      }
      this.typeArguments = typeArguments2;
    }
    if( typeArguments.length == 0 ) {
      return null;
    }
    return typeArguments;
  }

  /**
   * @return true if this resolver is able to resolve the type for the JsonService method.
   */
  boolean hasGetTypeFor() {
    return subTypeResolver != null;
  }

  /**
   * Set the sub type resolver.
   *
   * @param subTypeResolver the resolver for the sub types
   * @see #hasGetTypeFor()
   */
  void setSubTypeResolver( JsonSubTypeResolver<?> subTypeResolver ) {
    this.subTypeResolver = subTypeResolver;
  }

  /**
   * Get the type for a JsonData class to init.
   *
   * @param  values       the values passed to the resolver
   * @param  jsonProperty the json values of the object already parsed
   * @return the type to use
   * @throws JsonException if the JsonService method can't resolve the correct type
   * @see                  #hasGetTypeFor()
   */
  @SuppressWarnings( "unchecked" )
  Type getTypeFor( Map<String, Object> values, HashMap<String, Object> jsonProperty ) throws JsonException {
    return subTypeResolver.getTypeFor( values, jsonProperty );
  }

}
