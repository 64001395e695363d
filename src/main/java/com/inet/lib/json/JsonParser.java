/*
 * Reads JSON one character at a time from a Reader, with a single character of pushback, and
 * builds Java objects shaped by a target Type. parseValue looks at the first non-space character
 * and hands off to readQuote, parseObject, parseArray or readValue. Nested values come back
 * through parseValue, and scalar text is converted according to the ClassWrapper of the target
 * type. Objects are filled in one of three modes: direct field assignment, Map entries, or values
 * collected into a JsonObject that builds the instance at the closing brace. The pushback slot and
 * the shared builder are per-stream state, so each instance is tied to its one reader.
 */
package com.inet.lib.json;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Stack;

class JsonParser extends BaseParser {

    /**
     * Shared by readQuote, readValue and readJson; each clears it with setLength(0) and returns a
     * String copy before any further read, so callers never hold the builder itself.
     */
    private final StringBuilder cachesBuilder = new StringBuilder();

    /**
     * One-character pushback: back stores a character and the next read returns it once. Calling
     * back twice without a read in between loses the first character.
     */
    private boolean usePrevious;
    private int previous;
    private final Reader reader;

    JsonParser( final Reader reader, Map<Object,Map<String,String>> extraFieldValues,
                JsonTypeResolver JsonTypeResolver) {
        super( (Map)extraFieldValues, JsonTypeResolver );
        this.reader = reader;
    }

    /**
     * Expects a '[' followed by exactly types.length values, separated by commas and closed by
     * ']'. For example, with two types "[1,2]" passes: at i=0 the ',' is allowed because 0 < 1,
     * and at i=1 the ']' is allowed. "[1]" fails, because ']' arrives while i=0 is still below 1.
     */
    Object[] parseValues( Type[] types ) throws IOException, JsonException {
        Object[] result = new Object[types.length];
        int c = readNonSpace();
        if( c != '[' ) {
            if( c == -1 ) {
                throw new EOFException( "Unexpected end of stream, no data at all" );
            } else {
                throw new JsonException( "Unexpected character: " + (char)c + " [" + c + "]" );
            }
        }
        for( int i = 0; i < types.length; i++ ) {
            result[i] = parseValue( types[i] );
            c = readNonSpace();
            if( c == -1 ) {
                throw new EOFException( "Unexpected end of stream" );
            } else if( c == ',' ) {
                // A comma after the value for the last type is rejected, so the array may not hold
                // more values than there are types.
                if( i >= types.length - 1 ) {
                    throw new JsonException( "Unexpected character: " + (char)c );
                }
            } else if( c == ']' ) {
                if( i < types.length - 1 ) {
                    throw new JsonException( "Unexpected character: " + (char)c );
                }
            } else {
                throw new JsonException( "Unexpected character: " + (char)c + " [" + c + "]" );
            }
        }
        return result;
    }

    /**
     * Both double and single quotes open a string. The opening quote is passed on so that the
     * string ends only at the same kind of quote.
     */
    Object parseValue( Type type ) throws IOException {
        int c = readNonSpace();
        if( c == -1 ) {
            throw new EOFException( "Unexpected end of JSON data" );
        } else if( c == '\"' || c == '\'' ) {
            return convertQuoteValue( readQuote( (char)c ), type );
        } else if( c == '{' ) {
            return parseObject( type );
        } else if( c == '[' ) {
            return parseArray( type );
        }
        // Pushed back so that readValue sees the first character of unquoted text such as numbers,
        // true or null.
        back( c );
        return convertNonquotedValue( readValue(), type );
    }

    @SuppressWarnings("unchecked")
    Object parseObject( Type type ) throws IOException {
        Object object;

        // The mode is chosen once per object: 2 collects values into a JsonObject, 1 puts entries
        // into a Map, and 0 sets fields on a freshly created instance.
        ClassWrapper wrapper = ClassWrapper.getWrapper( type );
        int mode;
        Type keyType = String.class;
        Type valueType = null;
        if( wrapper.hasGetTypeFor() ) {
            // the values are collected in a JsonObject and the instance is created at the end
            object = new JsonObject( wrapper );
            mode = 2;
        } else {
            // A target of plain Object is read as a Map, so untyped JSON objects become maps.
            if( type == Object.class ) {
                wrapper = ClassWrapper.getWrapper( Map.class );
            }
            object = wrapper.create();
            if( object instanceof Map ) {
                mode = 1;
                // Without type arguments, as for a raw Map, both keys and values fall back to
                // Object.
                Type[] generics = wrapper.getTypeArguments();
                if( generics != null ) {
                    keyType = generics[0];
                    valueType = generics[1];
                } else {
                    keyType = Object.class;
                    valueType = Object.class;
                }
            } else {
                mode = 0;
            }
        }
        // first is true at the start and after each comma, so a comma that arrives while it is
        // true means a leading or doubled comma, as in {,"a":1} or {"a":1,,"b":2}.
        boolean first = true;
        for( ;; ) {
            int c = readNonSpace();
            if( c == -1 ) {
                throw new EOFException( "Unexpected end of JSON data" );
            } else if( c == ',' ) {
                if( first ) {
                    throw new JsonException( "Unexpected character: " + (char)c );
                }
                first = true;
                continue;
            } else if( c == '}' ) {
                if( mode == 2 ) {
                    return ((JsonObject)object).create();
                }
                return object;
            }
            back( c );
            first = false;
            // The key is parsed like any value of keyType. In Map mode a quoted "1" therefore
            // becomes an Integer key when the map declares Integer keys; in field modes keyType
            // stays String.
            Object key = parseValue( keyType );
            c = readNonSpace();
            if( c != ':' ) {
                throw new JsonException( "Expected a character ':' after a key name." );
            }
            try {
                switch( mode ) {
                    // Any unexpected mode value is treated as field mode.
                    default:
                    case 0: {
                        // Names that match no field are passed to saveExtraField instead of being
                        // parsed here.
                        Field field = wrapper.findField( String.valueOf( key ) );
                        if( field == null ) {
                            saveExtraField(object, String.valueOf( key ) );
                        } else {
                            // The resolver receives the partly filled object, so a subclass can
                            // pick a field's type from values already set.
                            Object value = parseValue( typeResolver.getGenericType( object, field ) );
                            try {
                                field.set( object, value );
                            } catch( IllegalAccessException e ) {
                                e.printStackTrace( System.err );
                            }
                        }
                        break;
                    }
                    case 1: {
                        // The value type is resolved per key, which lets one map hold values of
                        // different types.
                        Object value = parseValue( typeResolver.getMapValueType( key, valueType ) );
                        ((Map<Object, Object>)object).put( key, value );
                        break;
                    }
                    case 2:
                        Field field = wrapper.findField( String.valueOf( key ) );
                        if( field == null ) {
                            ((JsonObject)object).extraFieldValues.put( String.valueOf( key ),readJson() );
                        } else {
                            Object value = parseValue( field.getGenericType() );
                            ((JsonObject)object).fieldValues.put( String.valueOf( key ), value );
                        }
                        break;
                }
            } catch( Exception e ) {
                String error = "Can't parse value for field '" + key + "' in type '" + type.getTypeName() + "'";
                if( e.getCause() != null ) {
                    error += "\n" + e.getCause().toString();
                }
                throw new JsonException( error, e );
            }
        }
    }

    @Override
    Object parseExtraFieldValue() throws JsonException, IOException {
        return readJson();
    }

    @SuppressWarnings("unchecked")
    private Object parseArray( Type type ) throws IOException {
        Class<?> clazz;
        Type[] generics;

        ClassWrapper wrapper = ClassWrapper.getWrapper( type );
        clazz = wrapper.getClazz();
        generics = wrapper.getTypeArguments();
        Collection<Object> list;
        Class<?> arrayType = null;
        Type valueType = null;
        // Java arrays are first gathered in an ArrayList, because their length is unknown until
        // the closing ']'.
        if( clazz.isArray() ) {
            list = new ArrayList<>();
            arrayType = clazz.getComponentType();
            // For an array type the element type comes from the wrapper's type argument if there
            // is one, otherwise from the component type. For example, int[] reads each element as
            // int, and Array.set unboxes it later.
            if( generics != null ) {
                valueType = generics[0];
            } else {
                valueType = arrayType;
            }
        } else if( type == Object.class ) {
            list = new ArrayList<>();
            valueType = Object.class;
        } else {
            if( generics != null ) {
                valueType = generics[0];
            } else {
                valueType = Object.class;
            }
            // Any other target must be a Collection that the wrapper can instantiate.
            list = (Collection<Object>)ClassWrapper.getWrapper( type ).create();
        }
        boolean first = true;
        for( ;; ) {
            int c = readNonSpace();
            if( c == -1 ) {
                throw new EOFException( "Unexpected end of JSON data" );
            } else if( c == ',' ) {
                if( first ) {
                    throw new JsonException( "Unexpected character: " + (char)c );
                }
                first = true;
                continue;
            } else if( c == ']' ) {
                break;
            }
            back( c );
            first = false;
            // The resolver sees the elements added so far, so the type of each element may depend
            // on earlier ones.
            Object value = parseValue( typeResolver.getCollectionValueType( list, valueType ) );
            list.add( value );
        }
        // Copies the gathered values into a new array of the exact size, in their order of
        // arrival.
        if( arrayType != null ) {
            Object array = Array.newInstance( arrayType, list.size() );
            int index = 0;
            for( Object value : list ) {
                Array.set( array, index, value );
                index++;
            }
            return array;
        }
        return list;
    }

    /**
     * Reads the next character, discarding space characters.
     *
     * @return next non-space character, or -1
     * @throws IOException if parsing fails
     */
    private int readNonSpace() throws IOException {
        for( ;; ) {
            int c = read();
            // Skips every code from 0 to 32, which covers tab, newline, carriage return and space.
            // The end-of-stream -1 passes through.
            if( c > 32 || c < 0 ) { // skip [0x00, ' ']
                return c;
            }
        }
    }

    private int read() throws IOException {
        // A pushed-back character takes precedence over reading the underlying reader.
        if( usePrevious ) {
            usePrevious = false;
            return previous;
        } else {
            return reader.read();
        }
    }

    private void back( int i ) {
        this.previous = i;
        usePrevious = true;
    }

    /**
     * Reads the next string until the next quotation mark. Since this string is always used direct for value
     * conversion the string will be returned in a pooled string.
     *
     * @param quote to end the string
     * @return the string
     * @throws IOException if parsing fails
     */
    private String readQuote( char quote ) throws IOException {
        // Raw line breaks are not allowed inside a quoted string; reaching one, or the end of
        // data, before the closing quote is an error.
        StringBuilder sb = this.cachesBuilder;
        sb.setLength( 0 );
        for( ;; ) {
            int c = read();
            if( c == -1 || c == '\n' || c == '\r' ) {
                throw new JsonException( "Quotation mark not closed." );
            }
            if( c == '\\' ) {
                c = read();
                switch( c ) {
                    case 'b':
                        sb.append( '\b' );
                        break;
                    case 't':
                        sb.append( '\t' );
                        break;
                    case 'n':
                        sb.append( '\n' );
                        break;
                    case 'f':
                        sb.append( '\f' );
                        break;
                    case 'r':
                        sb.append( '\r' );
                        break;
                    case '\"':
                    case '\'':
                    case '/':
                    case '\\':
                        sb.append( (char)c );
                        break;
                    case 'u':
                        StringBuilder n = new StringBuilder();
                        for( int i = 0; i < 4; i++ ) {
                            n.append( (char)read() );
                        }

                        sb.append( (char)Integer.parseInt( n.toString(), 16 ) );
                        break;
                    // Builds an error snippet from the opening quote, the text read so far, the
                    // backslash, the bad character, up to 16 following characters, and a caret
                    // line. For 'ab\x' the builder holds the quote, a, b and the backslash at the
                    // moment errorPos is taken, so errorPos is 4 and four spaces put the caret
                    // under x.
                    default:
                        sb.insert( 0, quote );
                        sb.append( '\\' );
                        int errorPos = sb.length();
                        sb.append( (char)c );
                        for( int i = 0; i < 16; i++ ) {
                            int in = read();
                            if( in >= 0 ) {
                                sb.append( (char)in );
                            } else {
                                break;
                            }
                        }
                        sb.append( '\n' );

                        for( int i = 0; i < errorPos; i++ ) {
                            sb.append( ' ' );
                        }
                        // stringBuilder is the same builder as sb, returned by append.
                        StringBuilder stringBuilder =
                            sb.append( '^' );
                        throw new JsonException(
                            "Illegal escape character in quoted string:" + (char)c + " at:\n" + stringBuilder );
                }
            } else if( c == quote ) {
                return pool( sb.toString() );
            } else {
                sb.append( (char)c );
            }
        }
    }

    /**
     * Reads the next unquoted value as one string, up to the next ',', ']', '}' or the end of data.
     *
     * @return the string
     * @throws IOException if parsing fails
     */
    private String readValue() throws IOException {
        // Collects unquoted text up to ',', ']', '}' or end of data, and pushes the delimiter back
        // so the enclosing object or array sees it. Trailing spaces are kept here and removed
        // later by convertNonquotedValue.
        StringBuilder sb = this.cachesBuilder;
        sb.setLength( 0 );
        for( ;; ) {
            int c = read();
            if( c != -1 && c != ',' && c != ']' && c != '}' ) {
                sb.append( (char)c );
                continue;
            }
            if( c != -1 ) {
                back( c );
            }
            return sb.toString();
        }
    }

    /**
     * Reads the next json object as string.
     *
     * @return the string
     * @throws IOException if parsing fails
     */
    private String readJson() throws IOException {
        StringBuilder sb = this.cachesBuilder;
        sb.setLength( 0 );
        // scope holds the closing character expected at the current depth, with -1 meaning top
        // level, and scopePush saves the outer expectation for each open bracket.
        int scope = -1;
        Stack<Character> scopePush = new Stack<>();
        loop: for( ;; ) {
            int c = read();
            switch( c ) {
                case -1:
                    break loop;
                case '\"': {
                    sb.append( (char)c );
                    // slash records an unescaped preceding backslash, so \" does not end the
                    // string while \\" does. Brackets inside strings are copied without changing
                    // the depth.
                    for( boolean slash = false;; ) {
                        c = read();
                        if( c == -1 ) {
                            continue loop;
                        }
                        sb.append( (char)c );
                        if( c == '\"' && !slash ) {
                            continue loop;
                        } else if( slash || c != '\\' ) {
                            slash = false;
                        } else {
                            slash = true;
                        }
                    }
                }
                case '{':
                    scopePush.push( Character.valueOf( (char)scope ) );
                    scope = '}';
                    sb.append( (char)c );
                    continue;
                case '[':
                    scopePush.push( Character.valueOf( (char)scope ) );
                    scope = ']';
                    sb.append( (char)c );
                    continue;
                // At depth above zero, '}' and ']' fall through the later checks into default,
                // which pops the scope when the character matches. For {"a":[1,2]} the scope goes
                // from -1 to '}' to ']', then back to '}' and finally to -1.
                case '}':
                    // end of the value on the top level
                    if( scopePush.size() == 0 ) {
                        back( c );
                        return sb.toString();
                    }
                case ']':
                    // end of the value on the top level
                    if( scopePush.size() == 0 ) {
                        back( c );
                        return sb.toString();
                    }
                case ',':
                    // end of the value on the top level
                    if( c == ',' && scopePush.size() == 0 ) {
                        back( c );
                        return sb.toString();
                    }
                default:
                    if( c == scope ) {
                        scope = scopePush.pop().charValue();
                    }
                    sb.append( (char)c );
                    continue;
            }
        }
        // End of data inside an open bracket is an error; at top level, end of data simply ends
        // the value.
        if( scopePush.size() != 0 ) {
            throw new EOFException( "Unexpected end of JSON data" );
        }
        return sb.toString();
    }

    private Object convertQuoteValue( String value, Type type ) {
        return convertValue( value, type, true );
    }

    private Object convertNonquotedValue( String value, Type type ) {
        value = value.trim();
        // Only an unquoted null, in any letter case, becomes null; a quoted "null" goes on to
        // conversion.
        if( value.equalsIgnoreCase( "null" ) ) {
            return null;
        }
        return convertValue( value, type, false );
    }

    private Object convertValue( String value, Type type, boolean force ) {
        ClassWrapper wrapper = ClassWrapper.getWrapper( type );
        switch( wrapper.getJsonType() ) {
            case 8:
                // The text must be a whole number, read as milliseconds since the epoch.
                return new Date( Long.parseLong( value ) );
            case 9: {
                // Only "true" or "1", ignoring case, give true; any other text, such as "yes",
                // gives false.
                return value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "1" );
            }
            case 10:
                // A malformed number throws NumberFormatException, which parseObject wraps with
                // the field name.
                return pool( Byte.valueOf( value ) );
            case 11:
                return pool( Short.valueOf( value ) );
            case 12:
                return pool( Integer.valueOf( value ) );
            case 13:
                return pool( Long.valueOf( value ) );
            case 14:
                return pool( Float.valueOf( value ) );
            case 15:
                return pool( Double.valueOf( value ) );
            default:
                // Every other type is converted by its ClassWrapper, which receives whether the
                // text was quoted.
                return wrapper.valueOf( value, force );
        }
    }
}
