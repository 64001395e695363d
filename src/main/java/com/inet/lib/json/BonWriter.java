/*
 * Serializes a Java object graph into the binary format read by BonParser: a four-byte header,
 * then one token byte per value, with small integers and short string lengths packed into the
 * token itself. writeValue chooses the encoding from the ClassWrapper type id and recurses through
 * maps, collections, arrays and object fields, ending each container with TOKEN_END. Larger
 * integers and lengths follow as big-endian 7-bit groups whose last byte has the high bit set.
 * Field names are written once as strings and afterwards as indices from a dictionary held by the
 * writer, which, like the header, belongs to one stream.
 */
package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class BonWriter {

    /**
     * Markers occupy 33 to 45; the three prefixes below cover whole ranges whose low bits carry a
     * payload, and the parser tests the exact markers first.
     */
    static final int TOKEN_NULL = 33;

    static final int TOKEN_TRUE = 35;

    static final int TOKEN_FALSE = 34;

    static final int TOKEN_FLOAT = 38;

    static final byte TOKEN_DOUBLE = 39;

    static final int TOKEN_END = 43;

    static final int TOKEN_START_ARRAY = 40;

    static final int TOKEN_START_OBJECT = 41;

    static final int TOKEN_START_MAP = 42;

    static final int TOKEN_STRING = 44;

    static final int TOKEN_POS_INT = 36;

    static final int TOKEN_NEG_INT = 37;

    static final int TOKEN_BYTES = 45;

    static final int TOKEN_SMALL_STRING_PREFIX = 64;

    /**
     * One-byte integers: 0x80 + n for n in 0 to 31, and 0xA0 + ~n for n in -32 to -1.
     */
    static final int TOKEN_SMALL_POS_INT_PREFIX = 128;

    static final int TOKEN_SMALL_NEG_INT_PREFIX = 160;

    /**
     * Field name to index in order of first appearance across the whole stream, the counterpart of
     * BonParser.keys.
     */
    private final HashMap<String, Integer> keys = new HashMap<>();

    private final OutputStream out;

    BonWriter( final OutputStream out ) throws IOException {
        this.out = out;
        out.write( 'B' );
        out.write( 'O' );
        out.write( 'N' );
        out.write( 0 ); // the format version
    }

    void writeValue( Object value ) throws IOException {
        if( value == null ) {
            out.write( TOKEN_NULL );
            return;
        }
        Class<?> clazz = value.getClass();
        ClassWrapper wrapper = ClassWrapper.getWrapper( clazz );
        // Ids 10 to 13 are integral Numbers sent through longValue; the parser turns the number
        // back into the requested type.
        int jsonType = wrapper.getJsonType();
        switch( jsonType ) {
            case 10:
            case 11:
            case 12:
            case 13:
                writeNumber( ((Number)value).longValue() );
                break;
            case 9:
                out.write( ((Boolean)value).booleanValue() ? TOKEN_TRUE : TOKEN_FALSE );
                break;
            case 2:
                writeString( value.toString() );
                break;
            case 16:
                writeNumber( ((Character)value).charValue() );
                break;
            case 6:
                writeString( ((Enum<?>)value).name() );
                break;
            case 4:
                writeMap( (Map<?, ?>)value );
                break;
            case 3:
                writeCollection( (Collection<?>)value );
                break;
            case 5:
                writeArray( value );
                break;
            case 7:
                writeObject( value, wrapper );
                break;
            case 14:
                writeNumber( ((Float)value).floatValue() );
                break;
            case 15:
                writeNumber( ((Double)value).doubleValue() );
                break;
            case 8:
                writeNumber( ((Date)value).getTime() );
                break;
            case 17:
                writeBytes( (byte[])value );
                break;
            default:
                throw new JsonException( "Unknown json type: " + jsonType );
        }
    }

    private void writeString( String s ) throws IOException {
        int length = s.length();
        // Length counts UTF-16 chars, as BonParser.readString expects: "hello" becomes 0x45 plus
        // five bytes, a 40-char string becomes TOKEN_STRING, 0xA8, then its bytes.
        if( length <= 31 ) {
            out.write( 0x40 + length );
        } else {
            out.write( TOKEN_STRING );
            writeNumberDigits( length );
        }
        UTF8StreamWriter writer = new UTF8StreamWriter( out );
        writer.write( s );
        writer.flushSurrogate();
    }

    private void writeBytes( byte[] data ) throws IOException {
        out.write( TOKEN_BYTES );
        writeNumberDigits( data.length );
        out.write( data );
    }

    private void writeArray( Object value ) throws IOException {
        out.write( TOKEN_START_ARRAY );
        int length = Array.getLength( value );
        for( int i = 0; i < length; i++ ) {
            writeValue( Array.get( value, i ) );
        }
        out.write( TOKEN_END );
    }

    private void writeCollection( Collection<?> value ) throws IOException {
        out.write( TOKEN_START_ARRAY );
        for( Object c : value ) {
            writeValue( c );
        }
        out.write( TOKEN_END );
    }

    private void writeMap( Map<?, ?> value ) throws IOException {
        out.write( TOKEN_START_MAP );
        // Keys are written as full values, so map keys do not use the name dictionary.
        for( Map.Entry<?, ?> entry : value.entrySet() ) {
            writeValue( entry.getKey() );
            writeValue( entry.getValue() );
        }
        out.write( TOKEN_END );
    }

    private void writeObject( Object object, ClassWrapper aclass ) throws IOException {
        out.write( TOKEN_START_OBJECT );
        Field[] fields = aclass.getDeclaredFields();
        for( int i = 0; i < fields.length; i++ ) {
            try {
                Field field = fields[i];
                String name = field.getName();
                // A name's first use writes it as a string and gives it the next index; later uses
                // write only the index, e.g. 0x81 for the second name seen.
                Integer number = keys.get( name );
                if( number == null ) {
                    writeString( name );
                    number = keys.size();
                    keys.put( name, number );
                } else {
                    writeNumber( number.intValue() );
                }
                writeValue( field.get( object ) );
            } catch( IllegalAccessException e ) {
                e.printStackTrace( System.err );
            } catch( StackOverflowError soe ) {
                JsonException info = new JsonException( String.valueOf( object ) );
                info.setStackTrace( new StackTraceElement[0] );
                soe.addSuppressed( info );
                if( soe.getSuppressed().length == 0 ) {
                    StackOverflowError newSOE = new StackOverflowError( soe.getMessage() );
                    newSOE.addSuppressed( info );
                    if( newSOE.getSuppressed().length > 0 ) {
                        newSOE.setStackTrace( soe.getStackTrace() );
                        throw newSOE;
                    }
                }
                throw soe;
            }
        }
        out.write( TOKEN_END );
    }

    private void writeNumber( float number ) throws IOException {
        // Integral values from -2097152 to 2097151 use the integer encoding, so 3.0f is the byte
        // 0x83 while 2.5f takes TOKEN_FLOAT and four big-endian bytes; NaN fails the equality test
        // and is written raw.
        if( (int)number == number && (int)number < 2097152 && (int)number >= -2097152 ) {
            writeNumber( (int)number );
            return;
        }
        int raw = Float.floatToIntBits( number );
        out.write( TOKEN_FLOAT );
        out.write( raw >> 24 );
        out.write( raw >> 16 );
        out.write( raw >> 8 );
        out.write( raw );
    }

    private void writeNumber( double number ) throws IOException {
        if( (long)number == number && (long)number < 2097152 && (long)number >= -2097152 ) {
            writeNumber( (long)number );
            return;
        }
        long raw = Double.doubleToLongBits( number );
        out.write( TOKEN_DOUBLE );
        out.write( (int)(raw >> 56) );
        out.write( (int)(raw >> 48) );
        out.write( (int)(raw >> 40) );
        out.write( (int)(raw >> 32) );
        out.write( (int)(raw >> 24) );
        out.write( (int)(raw >> 16) );
        out.write( (int)(raw >> 8) );
        out.write( (int)raw );
    }

    private void writeNumber( long number ) throws IOException {
        if( number >= 0 ) {
            if( number <= 31 ) {
                out.write( (int)number + TOKEN_SMALL_POS_INT_PREFIX );
                return;
            }
            out.write( TOKEN_POS_INT );
        } else {
            // The complement of a negative value is non-negative: -1 becomes 0 and token 0xA0, -33
            // becomes 32 and TOKEN_NEG_INT followed by 0xA0.
            number = number ^ ~0L;
            if( number <= 31 ) {
                out.write( (int)number + TOKEN_SMALL_NEG_INT_PREFIX );
                return;
            }
            out.write( TOKEN_NEG_INT );
        }
        writeNumberDigits( number );
    }

    private void writeNumberDigits( long number ) throws IOException {
        // Higher groups go first with the high bit clear, and the last group gets bit 7 set as
        // terminator: 300 becomes 0x02, 0xAC and 0 becomes 0x80.
        writeNumberDigitRecursivly( number >>> 7 );
        out.write( (byte)((number & 0x7F) + 128) );
    }

    private void writeNumberDigitRecursivly( long number ) throws IOException {
        // Returning at zero means no leading zero groups are written.
        if( number == 0 ) {
            return;
        }
        writeNumberDigitRecursivly( number >>> 7 );
        out.write( (byte)(number & 0x7F) );
    }
}
