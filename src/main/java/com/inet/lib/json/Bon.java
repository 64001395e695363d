package com.inet.lib.json;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Binary Object Notation.
 */
public class Bon {

    /**
     * Write object to binary.
     * 
     * @param object to write.
     * @return binary representation of the obejct as byte array.
     */
    public byte[] toBinary( Object object ) {
        // The whole output is buffered in memory before the array is returned.
        FastByteArrayOutputStream out = new FastByteArrayOutputStream();
        toBinary( object, out );
        return out.toByteArray();
    }

    /**
     * Write object to binary.
     * 
     * @param object to write.
     * @param out target stream
     * @throws JsonException if the writing has an error.
     */
    public void toBinary( Object object, OutputStream out ) {
        // Every failure, including IO, surfaces as an unchecked JsonException, so callers need no
        // IOException handling.
        try {
            new BonWriter( out ).writeValue( object );
        } catch (Exception e) {
            throw JsonException.create( e );
        }
    }

    /**
     * Convert object from bin notation to a typed java object.
     * 
     * @param <T> the type of the object.
     * @param data the data in bin notation
     * @param type the type of the java object. Can be a {@link java.lang.reflect.ParameterizedType}.
     * @return the object
     * @throws JsonException if the parsing has an error.
     */
    public <T> T fromBinary( byte[] data, Class<T> type ) {
        // No extra field map is passed, so an unknown field in the data throws a JsonException;
        // the null resolver becomes the default one.
        return fromBinary( data, type, null, null );
    }

    /**
     * Convert object from bin notation to a typed java object.
     * 
     * @param <T> the type of the object.
     * @param data the data in bin notation
     * @param type the type of the java object. Can be a {@link java.lang.reflect.ParameterizedType}.
     * @return the object
     * @throws JsonException if the parsing has an error.
     */
    public <T> T fromBinary( byte[] data, Type type ) {
        // Same as the Class variant, for generic types such as a parameterized List.
        return fromBinary( data, type, null, null );
    }

    /**
     * Convert object from bin notation to a typed java object.
     * 
     * @param <T> the type of the object.
     * @param data the data in bin notation
     * @param type the type of the java object. Can be a {@link java.lang.reflect.ParameterizedType}.
     * @param extraFieldsResult if this Map is not null it is the definition of an extension point. This extension point contains all fields
     *            which are not mapped to class fields. The extension point is a Map where the object is the key and a Map with all not
     *            mapped fields the value. You can use a {@link java.util.IdentityHashMap} to reduce the overhead of this feature.
     * @param typeResolver the type resolver for the object
     * @return the object
     * @throws JsonException if the parsing has an error.
     */
    @SuppressWarnings({ "unchecked", "unused" })
    public <T> T fromBinary( byte[] data, final Type type, Map<Object, Map<String, Object>> extraFieldsResult, JsonTypeResolver typeResolver ) {
        // The input is in memory; any failure, including IO, is wrapped as a JsonException.
        try {
            return (T)fromBinary( new FastByteArrayInputStream( data ), type, extraFieldsResult, typeResolver );
        } catch (Exception e) {
            throw JsonException.create( e );
        }
    }

    /**
     * Convert object from bin notation to a typed java object.
     * 
     * @param <T> the type of the object.
     * @param in the data in bin notation
     * @param type the type of the java object. Can be a {@link java.lang.reflect.ParameterizedType}.
     * @return the object
     * @throws IOException if the IO for <code>in</code> has an error.
     */
    public <T> T fromBinary( InputStream in, Class<T> type ) throws IOException {
        // Unknown fields throw here too, but an IOException from the stream passes through
        // unwrapped.
        return fromBinary( in, type, null, null );
    }

    /**
     * Convert object from bin notation to a typed java object.
     * 
     * @param <T> the type of the object.
     * @param in the data in bin notation
     * @param type the type of the java object. Can be a {@link java.lang.reflect.ParameterizedType}.
     * @param extraFieldsResult if this Map is not null it is the definition of an extension point. This extension point contains all fields
     *            which are not mapped to class fields. The extension point is a Map where the object is the key and a Map with all not
     *            mapped fields the value. You can use a {@link java.util.IdentityHashMap} to reduce the overhead of this feature.
     * @param typeResolver the type resolver for the object
     * @return the object
     * @throws IOException if the IO for <code>in</code> has an error.
     */
    @SuppressWarnings({ "unchecked", "unused" })
    public <T> T fromBinary( InputStream in, final Type type, Map<Object, Map<String, Object>> extraFieldsResult, JsonTypeResolver typeResolver )
            throws IOException {
        try {
            // A null resolver falls back to the shared default instance.
            if( typeResolver == null ) {
                typeResolver = JsonTypeResolver.INSTANCE;
            }
            // Each call builds its own parser, so the key name table and the object pool never
            // span calls; the header is checked in the constructor.
            return (T)new BonParser( in, extraFieldsResult, typeResolver ).parseValue( type );
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw JsonException.create( e );
        }
    }
}
