package com.inet.lib.json;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Write values or objects into an appendable.
 */
public class JsonWriter {

    private final Appendable writer;

    /**
     * Create a new JsonWriter
     * @param writer the target for the writing
     */
    JsonWriter( Appendable writer ) {
        this.writer = writer;
    }

    /**
     * Write a value into the appendable.
     * @param value the value
     * @throws IOException if the write failed
     */
    void writeValue( Object value ) throws IOException {
        // A null value, including a null field, element or map value, is written as the bare
        // literal null.
        if( value == null ) {
            writer.append( "null" );
        } else {
            ClassWrapper cw = ClassWrapper.getWrapper( value.getClass() );
            // the numbers are the JSON types of the ClassWrapper
            switch( cw.getJsonType() ) {
                case 1:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // These types are written unquoted, exactly as String.valueOf renders them.
                    writer.append( String.valueOf( value ) );
                    break;
                case 2:
                case 16:
                    // These types are quoted and escaped from their toString() text.
                    writeQuoteString( value.toString() );
                    break;
                case 3:
                    writeCollection( (Collection<?>)value );
                    break;
                case 4:
                    writeMap( (Map<?, ?>)value );
                    break;
                case 5:
                case 17:
                    writeArray( value );
                    break;
                case 6:
                    // name() is used, so an overridden toString() on the enum does not change the
                    // output.
                    writeQuoteString( ((Enum<?>)value).name() );
                    break;
                case 8:
                    // A Date becomes its epoch milliseconds as a bare number, e.g. 1000 for one
                    // second after the epoch.
                    writer.append( Long.toString( ((Date)value).getTime() ) );
                    break;
                default:
                    // Any other type is written as an object built from the ClassWrapper's
                    // declared fields.
                    writeObject( value, cw );
            }
        }
    }

    /**
     * Write an object.
     * @param value the value
     * @param cw the ClassWrapper for the value
     * @throws IOException if the write failed
     */
    private void writeObject( Object value, ClassWrapper cw ) throws IOException {
        writer.append( '{' );
        Field[] fields = cw.getDeclaredFields();
        boolean first = true;
        for( int i = 0; i < fields.length; i++ ) {
            try {
                Field field = fields[i];
                // A comma goes before every entry except the first, so no trailing comma is
                // written.
                if( first ) {
                    first = false;
                } else {
                    writer.append( ',' );
                }
                writeQuoteString( field.getName() );
                writer.append( ':' );
                writeValue( field.get( value ) );
            } catch( IllegalAccessException e ) {
                // An inaccessible field is only logged, and the loop continues with the next
                // field.
                e.printStackTrace();
            } catch( StackOverflowError so ) {
                // this was caused by an object structure that is too deep or recursive. Add a JsonException with the
                // value to give a decent error text.
                JsonException je = new JsonException( String.valueOf( value ) );
                // With an empty stack trace, the added exception shows only its message, which is
                // the text of the value.
                je.setStackTrace( new StackTraceElement[0] );
                so.addSuppressed( je );
                // addSuppressed has no effect on a throwable with suppression disabled. In that
                // case a new error with the same message and stack trace carries the value
                // instead. If that also holds nothing, the original error is rethrown unchanged.
                if( so.getSuppressed().length == 0 ) {
                    StackOverflowError noSo = new StackOverflowError( so.getMessage() );
                    noSo.addSuppressed( je );
                    if( noSo.getSuppressed().length > 0 ) {
                        noSo.setStackTrace( so.getStackTrace() );
                        throw noSo;
                    }
                }
                // Each enclosing writeObject catches the rethrown error again. Its suppressed list
                // therefore collects the value at every nesting level, innermost first.
                throw so;
            }
        }
        writer.append( '}' );
    }

    /**
     * Write an array. It can be an Object-Array or a primitive array like int[].
     * @param value the value
     * @throws IOException if the write failed
     */
    private void writeArray( Object value ) throws IOException {
        // Array.getLength and Array.get also accept primitive arrays. get boxes each element, so
        // int[]{1,2} is written as [1,2].
        int length = Array.getLength( value );
        writer.append( '[' );
        boolean first = true;
        for( int i = 0; i < length; i++ ) {
            if( first ) {
                first = false;
            } else {
                writer.append( ',' );
            }
            writeValue( Array.get( value, i ) );
        }
        writer.append( ']' );
    }

    /**
     * Write an collection.
     * @param value the value
     * @throws IOException if the write failed
     */
    private void writeCollection( Collection<?> value ) throws IOException {
        writer.append( '[' );
        boolean first = true;
        for( Object v : value ) {
            if( first ) {
                first = false;
            } else {
                writer.append( ',' );
            }
            writeValue( v );
        }
        writer.append( ']' );
    }

    /**
     * Write a map.
     * @param value the value
     * @throws IOException if the write failed
     */
    private void writeMap( Map<?, ?> value ) throws IOException {
        writer.append( '{' );
        boolean first = true;
        for( Map.Entry<?, ?> e : value.entrySet() ) {
            if( first ) {
                first = false;
            } else {
                writer.append( ',' );
            }
            // Keys are converted with String.valueOf, so a null key becomes "null". Keys with
            // equal text produce duplicate names.
            writeQuoteString( String.valueOf( e.getKey() ) );
            writer.append( ':' );
            writeValue( e.getValue() );
        }
        writer.append( '}' );
    }

    /**
     * Write a String with the required quote characters and need to escaped special characters.
     * @param value the string
     * @throws IOException if the write failed
     */
    private void writeQuoteString( String value ) throws IOException {
        // An empty string gives just the two quotes "".
        writer.append( '"' );
        int len = value.length();
        for( int i = 0; i < len; i++ ) {
            char c = value.charAt( i );
            switch( c ) {
                case '\\':
                case '"':
                    // The backslash or quote itself is appended after the escaping backslash by
                    // the append below the switch.
                    writer.append( '\\' );
                    break;
                case '\b': // backspace
                    c = 'b';
                    writer.append( '\\' );
                    break;
                case '\t': // tab
                    c = 't';
                    writer.append( '\\' );
                    break;
                case '\n': // linefeed
                    c = 'n';
                    writer.append( '\\' );
                    break;
                case '\f': // form feed
                    c = 'f';
                    writer.append( '\\' );
                    break;
                case '\r':
                    c = 'r';
                    writer.append( '\\' );
                    break;
                // the character '/' can optionally be escaped, but it is not required and is not escaped here
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 0x0B:
                case 0x0E:
                case 0x0F:
                case 0x10:
                case 0x11:
                case 0x12:
                case 0x13:
                case 0x14:
                case 0x15:
                case 0x16:
                case 0x17:
                case 0x18:
                case 0x19:
                case 0x1A:
                case 0x1B:
                case 0x1C:
                case 0x1D:
                case 0x1E:
                case 0x1F:
                    writer.append( "\\u" );
                    writer.append( Character.forDigit( (c >> 12) & 0x0F, 16 ) );
                    writer.append( Character.forDigit( (c >> 8) & 0x0F, 16 ) );
                    writer.append( Character.forDigit( (c >> 4) & 0x0F, 16 ) );
                    writer.append( Character.forDigit( c & 0x0F, 16 ) );
                    // continue skips the append of the raw character below.
                    continue;
                default:
            }
            // Characters from 0x20 upward, including non-ASCII, are written unescaped.
            writer.append( c );
        }
        writer.append( '"' );
    }

}
