/*
 * Reads the binary format written by BonWriter from an InputStream and builds typed Java objects:
 * the constructor checks the header, then each value is decoded from one leading token byte.
 * parseValue routes tokens to parseObject, parseArray and the scalar readers, which call back into
 * parseValue for nested values, while the ClassWrapper of the requested Type decides which Java
 * class a string or number becomes. Object field names come through a dictionary shared by the
 * whole stream: a name's first appearance is a string, and later ones are its index. Decoded
 * scalars pass through the pool inherited from BaseParser, so equal values within one parse share
 * one instance. Names with no matching Java field go to saveExtraField, which consumes their value
 * through parseExtraFieldValue.
 */
package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class BonParser extends BaseParser {

    /**
     * Positioned just after the four header bytes once the constructor returns; every reader
     * consumes from it in stream order, so a value that is not wanted must still be read fully to
     * keep later tokens aligned.
     */
    private final InputStream in;

    /**
     * Field-name dictionary from index to name, filled in order of first appearance across all
     * objects of the stream; it must number names exactly as BonWriter.keys does.
     */
    private final HashMap<Integer, Object> keys = new HashMap<>();

    /**
     * @param in source stream
     * @throws IOException if reading the header fails
     */
    BonParser( final InputStream in, Map<Object, Map<String, Object>> extraFields, JsonTypeResolver typeResolver ) throws IOException {
        super( extraFields, typeResolver );
        this.in = in;
        // The first three bytes must spell BON; the fourth byte, the format version, is only
        // skipped (the writer puts 0 there).
        if( in.read() != 'B' || in.read() != 'O' || in.read() != 'N' ) {
            throw new JsonException( "No valid BON data." );
        }
        // the format version
        in.read();
    }

    /**
     * Unlike in.read(), end of stream is an error here, so callers never see -1 as a token or as a
     * data byte.
     */
    private int read() throws IOException {
        int c = in.read();
        if( c < 0 ) {
            throw new JsonException( "Unexpected end of stream" );
        }
        return c;
    }

    /**
     * Parse a java object.
     * 
     * @param type the type of the element
     * @return Object the new object. The type of the object depends of the <code>type</code> parameter.
     * @throws JsonException thrown by the parsing process.
     * @throws IOException thrown by the parsing process.
     */
    Object parseValue( Type type ) throws IOException, JsonException {
        return parseValue( read(), type );
    }

    /**
     * Parse a java object when the first token is already read. This happens in loops over array or if the indefinite type is used.
     * 
     * @param token first token
     * @param type the type of the element
     * @return the parsed object
     * @throws IOException if the IO for <code>in</code> has an error.
     */
    private Object parseValue( final int token, Type type ) throws IOException {
        // The fixed marker tokens are matched first; only a token matching none of them falls
        // through to the prefix checks below, whose payload sits in the token's low bits.
        switch( token ) {
            case BonWriter.TOKEN_NULL:
                return null;
            case BonWriter.TOKEN_TRUE:
                return Boolean.TRUE;
            case BonWriter.TOKEN_FALSE:
                return Boolean.FALSE;
            case BonWriter.TOKEN_START_MAP:
            case BonWriter.TOKEN_START_OBJECT:
                return parseObject( type, token == BonWriter.TOKEN_START_OBJECT );
            case BonWriter.TOKEN_START_ARRAY:
                return parseArray( type );
            case BonWriter.TOKEN_STRING:
                return readString( readLength(), type );
            case BonWriter.TOKEN_POS_INT:
                return getObject( readLong(), type );
            case BonWriter.TOKEN_NEG_INT:
                // Negative numbers are stored as their bitwise complement, so a stored 99 becomes
                // ~99 = -100.
                return getObject( readLong() ^ ~0L, type );
            case BonWriter.TOKEN_FLOAT:
                return readFloat( type );
            case BonWriter.TOKEN_DOUBLE:
                return readDouble( type );
            case BonWriter.TOKEN_BYTES:
                return readBytes();
        }
        // Tokens 0x40 to 0x7F are short strings whose char count is the low six bits, e.g. 0x45 is
        // followed by five chars; BonWriter only produces counts up to 31.
        if( (token & 0xc0) == BonWriter.TOKEN_SMALL_STRING_PREFIX ) {
            return readString( token & 0x3f, type );
        }
        // Tokens 0x80 to 0x9F carry an integer 0 to 31 directly, so 0x83 yields 3.
        if( (token & 0xe0) == BonWriter.TOKEN_SMALL_POS_INT_PREFIX ) {
            return getObject( token & 0x1f, type );
        }
        // Tokens 0xA0 to 0xBF carry a complemented integer: 0xA0 yields ~0 = -1, 0xA3 yields -4
        // and 0xBF yields -32.
        if( (token & 0xe0) == BonWriter.TOKEN_SMALL_NEG_INT_PREFIX ) {
            return getObject( ~(token & 0x1f), type );
        }
        throw new JsonException( "Unknown type token: " + token );
    }

    private Object parseArray( Type type ) throws IOException, JsonException {
        ClassWrapper wrapper = ClassWrapper.getWrapper( type );
        Class<?> clazz = wrapper.getClazz();
        Type[] genericTypes = wrapper.getTypeArguments();
        // Elements are decoded with the first type argument, or as Object when the type has none;
        // for a Java array the component type replaces it below.
        Type vertexType = genericTypes != null ? genericTypes[0] : Object.class;
        Iterable<?> em;
        Class<?> arrayType = null;
        // Arrays are gathered in an ArrayList first because their length is only known once
        // TOKEN_END arrives, then copied into an array of the component type.
        if( clazz.isArray() ) {
            em = new ArrayList<>();
            arrayType = clazz.getComponentType();
            vertexType = arrayType;
        } else {
            // Any non-array target must create an instance that is a Collection, since elements
            // are added through that interface.
            em = (Iterable<?>)ClassWrapper.getWrapper( type ).create();
        }
        Collection<Object> collection = (Collection<Object>)em;
        while( true ) {
            // The token is read here to detect TOKEN_END, so the element is decoded by the
            // overload that takes an already read token.
            int token = read();
            if( token == BonWriter.TOKEN_END ) {
                break;
            }
            collection.add( parseValue( token, vertexType ) );
        }
        if( arrayType != null ) {
            Object array = Array.newInstance( arrayType, collection.size() );
            int index = 0;
            for( Object el : collection ) {
                Array.set( array, index++, el );
            }
            return array;
        }
        return em;
    }

    /**
     * Parse an Object.
     *
     * @param type the type of the element
     * @param isObject true if it is an object with key names and not a map.
     * @throws IOException if the IO for <code>in</code> has an error.
     * @throws JsonException thrown by the parsing process.
     * @return the parsed object
     */
    Object parseObject( Type type, boolean isObject ) throws IOException, JsonException {
        ClassWrapper wrapper = ClassWrapper.getWrapper( type );
        // The target decides the mode: a type with getTypeFor is gathered into a JsonObject and
        // built at the end (who 2), an instance that is a Map receives key/value pairs (who 1),
        // and any other instance gets its fields set directly (who 0).
        boolean expandObject = wrapper.hasGetTypeFor();
        Type keyType = null;
        Type valueType = null;
        Object result;
        byte who = 0; // 0 = unknown, 1 = Map 2 = Object
        if( expandObject ) {
            who = 2;
            keyType = String.class;
            result = new JsonObject( wrapper );
        } else {
            result = wrapper.create();
            if( result instanceof Map ) {
                who = 1;
                Type[] gtypes = wrapper.getTypeArguments();
                if( gtypes != null ) {
                    keyType = gtypes[0];
                    valueType = gtypes[1];
                } else {
                    keyType = Object.class;
                    valueType = Object.class;
                }
            } else {
                keyType = String.class;
            }
        }
        while( true ) {
            int token = read();
            if( token == BonWriter.TOKEN_END ) {
                break;
            }
            Object key;
            // TOKEN_START_OBJECT keys are dictionary names; TOKEN_START_MAP keys are full values
            // decoded with keyType.
            if( isObject ) {
                key = parseKeyName( token );
            } else {
                key = parseValue( token, keyType );
            }
            switch( who ) {
                case 1:
                    // The value type comes from typeResolver.getMapValueType, which receives both
                    // the key and the declared value type.
                    Object value = parseValue( typeResolver.getMapValueType( key, valueType ) );
                    @SuppressWarnings("unchecked")
                    Map<Object, Object> map = (Map<Object, Object>)result;
                    map.put( key, value );
                    break;
                case 2:
                    // Fields are looked up on the declared type; values of unknown names are
                    // decoded as Object and kept aside, because JsonObject.create first picks the
                    // concrete class through getTypeFor and only then maps them to its fields or
                    // to extra fields.
                    Field field = wrapper.findField( String.valueOf( key ) );
                    if( field == null ) {
                        // store unknown value for later use to prevent that fields are read before the for this field is evaluated
                        ((JsonObject)result).extraFieldValues.put( String.valueOf( key ), parseValue( Object.class ) );
                    } else {
                        // The field's declared generic type is used here instead of
                        // typeResolver.getGenericType, which needs the target object that does not
                        // exist yet.
                        value = parseValue( field.getGenericType() );
                        ((JsonObject)result).fieldValues.put( String.valueOf( key ), value );
                    }
                    break;
                default:
                    field = wrapper.findField( String.valueOf( key ) );
                    if( field == null ) {
                        // This overload decodes the value itself through parseExtraFieldValue,
                        // keeping the stream aligned; it throws JsonException when no extra-field
                        // map was given.
                        saveExtraField( result, String.valueOf( key ) );
                    } else {
                        value = parseValue( typeResolver.getGenericType( result, field ) );
                        try {
                            field.set( result, value );
                        } catch( IllegalAccessException e ) {
                            e.printStackTrace( System.err );
                        }
                    }

            }
        }
        if( who == 2 ) {
            // Builds the instance of the resolved class and copies the gathered field and extra
            // values into it.
            return ((JsonObject)result).create();
        }
        return result;
    }

    @Override
    Object parseExtraFieldValue() throws JsonException, IOException {
        return parseValue( Object.class );
    }

    private Object parseKeyName( int token ) throws IOException {
        // Positive integer tokens, long form or 0x80 to 0x9F, are back-references into the
        // dictionary; any other token is a new name stored under the next index. After id and name
        // were seen, 0x81 yields name; an index never assigned yields null.
        switch( token ) {
            case BonWriter.TOKEN_POS_INT:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x01:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x02:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x03:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x04:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x05:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x06:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x07:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x08:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x09:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x0a:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x0b:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x0c:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x0d:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x0e:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x0f:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x10:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x11:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x12:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x13:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x14:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x15:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x16:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x17:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x18:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x19:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x1a:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x1b:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x1c:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x1d:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x1e:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 0x1f:
                return keys.get( parseValue( token, Integer.class ) );
            default:
                Object key = parseValue( token, String.class );
                // The index is assigned before the next key is read, matching the order in which
                // BonWriter numbers names.
                keys.put( keys.size(), key );
                return key;
        }
    }

    private Object readString( int length, Type type ) throws IOException {
        // length counts chars, since BonWriter writes String.length(), so reading continues until
        // that many chars have been decoded, not bytes.
        UTF8StreamReader reader = new UTF8StreamReader( in );
        // The buffer starts at no more than 8192 chars and doubles up to length when full, so a
        // large declared length is not allocated up front; 20000 grows 8192, 16384, 20000.
        char[] chars = new char[Math.min( length, 8192 )];
        int pos = 0;
        while( pos < length ) {
            if( pos == chars.length ) {
                chars = Arrays.copyOf( chars, (int)Math.min( length, 2L * chars.length ) );
            }
            int count = reader.read( chars, pos, chars.length - pos );
            if( count < 0 ) {
                throw new JsonException( "Unexpected end of stream" );
            }
            pos += count;
        }
        String string = new String( chars, 0, pos );
        // ClassWrapper converts the text to the target type; only when it returns the very same
        // String is it pooled, so equal texts share one instance.
        Object obj = ClassWrapper.getWrapper( type ).valueOf( string, true );
        if( obj == string ) {
            // optimize for pooling, a compare of the data from the string is required
            return pool( obj );
        }
        return obj;
    }

    private int readLength() throws IOException {
        long length = readLong();
        // Values outside 0 to Integer.MAX_VALUE are rejected before being used as a buffer size.
        if( length < 0 || length > Integer.MAX_VALUE ) {
            throw new JsonException( "Invalid length: " + length );
        }
        return (int)length;
    }

    private Object readBytes() throws IOException, JsonException {
        int length = readLength();
        // Same growth as in readString; InputStream.read may return fewer bytes than asked, hence
        // the loop until length bytes are in.
        byte[] result = new byte[Math.min( length, 8192 )];
        int count;
        int pos = 0;
        while( length - pos > 0 ) {
            if( pos == result.length ) {
                result = Arrays.copyOf( result, (int)Math.min( length, 2L * result.length ) );
            }
            count = in.read( result, pos, result.length - pos );
            if( count < 0 ) {
                throw new JsonException( "Unexpected end of stream" );
            }
            pos += count;
        }
        return result;
    }

    private Object getObject( long number, Type type ) {
        // The ClassWrapper type id picks the Java type, mirroring BonWriter.writeValue: 8 is a
        // Date from epoch milliseconds, 9 a Boolean from nonzero, then byte, short, int, long,
        // float, double and char; narrowing casts wrap, so 300 as byte gives 44.
        int typeId = ClassWrapper.getWrapper( type ).getJsonType();
        switch( typeId ) {
            case 7:
                // For id 7, which BonWriter writes field by field, a number becomes an Integer and
                // must fit in 32 bits.
                if( number < Integer.MIN_VALUE || number > Integer.MAX_VALUE ) {
                    throw new JsonException( "Value '" + number + "' can't convert to type: " + type );
                }
                return pool( (int)number );
            case 8:
                return pool( new Date( number ) );
            case 9:
                return pool( number != 0 );
            case 10:
                return pool( (byte)number );
            case 11:
                return pool( (short)number );
            case 12:
                return pool( (int)number );
            case 13:
                return pool( number );
            case 14:
                return pool( (float)number );
            case 15:
                return pool( (double)number );
            case 16:
                return pool( (char)number );
        }
        throw new JsonException( "Unknown number type: " + typeId );
    }

    private long readLong() throws IOException {
        // Decodes the big-endian 7-bit groups of BonWriter.writeNumberDigits: bytes with the high
        // bit clear continue, the first with it set ends the number, so 0x02 then 0xAC gives (2 <<
        // 7) + 44 = 300.
        long result = 0;
        int current;
        do {
            current = read();
            result = (result << 7) + (current & 0x7F);
        } while( (current & 0x80) == 0 );
        return result;
    }

    private Object readFloat( Type type ) throws IOException {
        // Four big-endian bytes form the IEEE 754 bit pattern; ids 7 and 8 have no case here and
        // end in the exception.
        int value = read() << 24 | read() << 16 | read() << 8 | read();
        float number = Float.intBitsToFloat( value );
        int typeId = ClassWrapper.getWrapper( type ).getJsonType();
        switch( typeId ) {
            case 9:
                return pool( number != 0 );
            case 10:
                return pool( (byte)number );
            case 11:
                return pool( (short)number );
            case 12:
                return pool( (int)number );
            case 13:
                return pool( (long)number );
            case 14:
                return pool( number );
            case 15:
                return pool( (double)number );
            case 16:
                return pool( (char)number );
        }
        throw new JsonException( "Unknown number type: " + typeId );
    }

    private Object readDouble( Type type ) throws IOException {
        // Two 32-bit halves are assembled, and each half's top byte is widened to long before
        // shifting so an int sign bit cannot spread into the upper bits.
        long highBits = ((long)read() << 24 | read() << 16 | read() << 8 | read()) << 32;
        long lowBits = (long)read() << 24 | read() << 16 | read() << 8 | read();
        double number = Double.longBitsToDouble( highBits | lowBits );
        int typeId = ClassWrapper.getWrapper( type ).getJsonType();
        switch( typeId ) {
            case 9:
                return pool( number != 0 );
            case 10:
                return pool( (byte)number );
            case 11:
                return pool( (short)number );
            case 12:
                return pool( (int)number );
            case 13:
                return pool( (long)number );
            case 14:
                return pool( (float)number );
            case 15:
                return pool( number );
            case 16:
                return pool( (char)number );
        }
        throw new JsonException( "Unknown number type: " + typeId );
    }
}
