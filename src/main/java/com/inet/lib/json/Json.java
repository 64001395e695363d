package com.inet.lib.json;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.UTF8StreamReader;
import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * A JSON de-/serializer.
 */
public class Json {

    /**
     * Public charset for callers. "UTF8" is an alias Java accepts for the standard UTF-8 charset,
     * so forName does not throw here.
     */
    public static final Charset UTF8 = Charset.forName( "UTF8" );

    /**
     * Convert an json object string to an object.
     *
     * @param <T> the type of the desired object
     * @param json the JSON String to be converted to an object.
     * @param type Any class that can be instantiated (via a default constructor). The class definition should
     *            contain only the attributes to be parsed. If the class contains attributes which aren't contained in
     *            the json string, their value is unknown after the parsing but the parsing of other attributes will still
     *            be done. See also {@link #toJson(Object)} for generic objects like HashMap or ArrayList.
     * @return the instance of type T
     * @throws JsonException If the conversion from json to an object fails. The exception contains the cause.
     */
    public <T> T fromJson( byte[] json, Class<T> type ) {
        // Unlike the stream overloads, every failure here comes out as JsonException, I/O
        // included. That is why this method declares no checked exception.
        try {
            // The bytes go through the stream overload below, which decodes them as UTF-8. There
            // are no extra field values, and the default type resolver is used.
            return fromJson( new FastByteArrayInputStream( json ), type, null, null );
        } catch( Exception ex ) {
            // create returns an existing JsonException unchanged, so errors the parser already
            // wrapped are not wrapped twice.
            throw JsonException.create( ex );
        }
    }

    /**
     * Convert an json object string to an object.
     *
     * @param <T> the type of the desired object
     * @param inputStream the JSON InputStream to be converted to an object.
     * @param type Any class that can be instantiated (via a default constructor). The class definition should
     *            contain only the attributes to be parsed. If the class contains attributes which aren't contained in
     *            the json string, their value is unknown after the parsing but the parsing of other attributes will still
     *            be done. See also {@link #toJson(Object)} for generic objects like HashMap or ArrayList.
     * @return the instance of type T
     * @throws JsonException If the conversion from json to an object fails. The exception contains the cause.
     * @throws IOException If the reading from the stream fails
     */
    public <T> T fromJson( InputStream inputStream, Class<T> type ) throws IOException {
        // A null resolver is allowed; the Reader overload replaces it with the shared default.
        return fromJson( inputStream, type, null, null );
    }

    /**
     * Convert an json object string to an object with type resolver
     *
     * @param <T> the type of the desired object
     * @param inputStream the json InputStream to be converted to an object.
     * @param type Any class that can be instantiated (via a default constructor). The class definition should
     *            contain only the attributes to be parsed. If the class contains attributes which aren't contained in
     *            the json string, their value is unknown after the parsing but the parsing of other attributes will still
     *            be done. See also {@link #toJson(Object)} for generic objects like HashMap or ArrayList.
     * @param typeResolver to resolve generic types
     * @return the instance of type T
     * @throws JsonException If the conversion from json to an object fails. The exception contains the cause.
     * @throws IOException If the reading from the stream fails
     */
    public <T> T fromJson( InputStream inputStream, Class<T> type,
                           JsonTypeResolver typeResolver ) throws IOException {
        // No extra field values are passed. A null typeResolver falls back to the default.
        return fromJson( inputStream, type, null, typeResolver );
    }

    /**
     * Convert an json object string to an object with type resolver
     *
     * @param <T> the type of the desired object
     * @param inputStream the json InputStream to be converted to an object.
     * @param type Any class that can be instantiated (via a default constructor). The class definition should
     *            contain only the attributes to be parsed. If the class contains attributes which aren't contained in
     *            the json string, their value is unknown after the parsing but the parsing of other attributes will still
     *            be done. See also {@link #toJson(Object)} for generic objects like HashMap or ArrayList.
     * @param extraFieldValues possible extra field values
     * @param typeResolver to resolve generic types
     * @return the instance of type T
     * @throws JsonException If the conversion from json to an object fails. The exception contains the cause.
     * @throws IOException If the reading from the stream fails
     */
    public <T> T fromJson( InputStream inputStream, Type type,
                           Map<Object,Map<String,String>> extraFieldValues,
                           JsonTypeResolver typeResolver ) throws IOException {
        // All stream overloads end up here. UTF8StreamReader turns the bytes into characters, and
        // the Reader overload parses them. The stream is never closed, so the caller keeps
        // ownership of it.
        return fromJson( new UTF8StreamReader( inputStream ), type, extraFieldValues, typeResolver );
    }

    /**
     * Convert a json object string to an object.
     *
     * @param <T> the type of the desired object
     * @param json the JSON String to be converted to an object.
     * @param type Any class that can be instantiated (via a default constructor). The class definition should
     *            contain only the attributes to be parsed. If the class contains attributes which aren't contained in
     *            the json string, their value is unknown after the parsing but the parsing of other attributes will still
     *            be done. See also {@link #toJson(Object)} for generic objects like HashMap or ArrayList.
     * @return the instance of type T
     * @throws JsonException If the conversion from json to an object fails. The exception contains the cause.
     */
    public <T> T fromJson( String json, Class<T> type ) {
        // Same as the four-argument String overload with no extra values and no resolver. Failures
        // come out only as JsonException.
        return fromJson( json, type, null, null );
    }

    /**
     * Convert a json object string to an object.
     *
     * @param <T> the type of the desired object
     * @param json the json String to be converted to an object.
     * @param type Any class that can be instantiated (via a default constructor). The class definition should
     *            contain only the attributes to be parsed. If the class contains attributes which aren't contained in
     *            the json string, their value is unknown after the parsing but the parsing of other attributes will still
     *            be done. See also {@link #toJson(Object)} for generic objects like HashMap or ArrayList.
     * @param typeResolver to resolve generic types
     * @return the instance of type T
     * @throws JsonException If the conversion from json to an object fails. The exception contains the cause.
     */
    public <T> T fromJson( String json, Class<T> type, JsonTypeResolver typeResolver ) {
        return fromJson( json, type, null, typeResolver );
    }

    /**
     * Convert a json object String to an object also with a {@link Type} parameter for more generics.
     *
     * @param json the JSON String to be converted to an object.
     * @param type see {@link #fromJson(String, Class)} or e.g. <code>new TypeReference<List<String>>(){}.getType()</code>
     *            to get a type of List<String>
     * @return the object represented by the JSON data.
     * @throws JsonException If the conversion from json to an object fails. The exception contains the cause.
     */
    public <T> T fromJson( String json, Type type ) {
        // Passing a Type lets callers ask for a parameterized type such as List<String>, which a
        // Class cannot express.
        return fromJson( json, type, null, null );
    }

    /**
     * Convert a JSON object String to an object also with a {@link Type} parameter for more generics.
     *
     * @param json the JSON String to be converted to an object.
     * @param type see {@link #fromJson(String, Class)} or e.g. <code>new TypeReference<List<String>>(){}.getType()</code>
     *            to get a type of List<String>
     * @param extraFieldValues possible extra values
     * @return the object represented by the JSON data.
     * @throws JsonException If the conversion from json to an object fails. The exception contains the cause.
     */
    public <T> T fromJson( String json, Type type, Map<Object,Map<String,String>> extraFieldValues ) {
        return fromJson( json, type, extraFieldValues, null );
    }

    /**
     * Convert a JSON object String to an object also with a {@link Type} parameter for more generics.
     *
     * @param json the JSON String to be converted to an object.
     * @param type see {@link #fromJson(String, Class)} or e.g. <code>new TypeReference<List<String>>(){}.getType()</code>
     *            to get a type of List<String>
     * @param extraFieldValues possible extra values
     * @param typeResolver to resolve generic types
     * @return the object represented by the JSON data.
     * @throws JsonException If the conversion from json to an object fails. The exception contains the cause.
     */
    public <T> T fromJson( String json, Type type, Map<Object,Map<String,String>> extraFieldValues , JsonTypeResolver typeResolver) {
        try {
            // IOException is wrapped as well, so the String overloads never throw a checked
            // exception. A truncated string can show up as a JsonException whose cause is an
            // EOFException.
            return fromJson( new FastStringReader( json ), type, extraFieldValues, typeResolver );
        } catch( Exception ex ) {
            throw JsonException.create( ex );
        }
    }

    /**
     * Convert a json object string to an object on a given reader.
     *
     * @param <T> the type of the desired object
     * @param reader the json reader to be converted to an object.
     * @param type Any class that can be instantiated (via a default constructor). The class definition should
     *            contain only the attributes to be parsed. If the class contains attributes which aren't contained in
     *            the json string, its values will operate as defaults of the parsing.
     * @return the instance of type T
     * @throws JsonException If the conversion from json to an object fails. The exception contains the cause.
     * @throws IOException If the reading from the reader fails
     */
    public <T> T fromJson( Reader reader, Class<T> type ) throws IOException {
        return fromJson( reader, type, null, null );
    }

    /**
     * Convert a json object string to an object on a given reader.
     *
     * @param <T> the type of the desired object
     * @param reader the json reader to be converted to an object.
     * @param type Any class that can be instantiated (via a default constructor). The class definition should
     *            contain only the attributes to be parsed. If the class contains attributes which aren't contained in
     *            the json string, its values will operate as defaults of the parsing.
     * @param typeResolver to resolve generic types
     * @return the instance of type T
     * @throws JsonException If the conversion from json to an object fails. The exception contains the cause.
     * @throws IOException If the reading from the reader fails
     */
    public <T> T fromJson( Reader reader, Class<T> type, JsonTypeResolver typeResolver ) throws IOException {
        return fromJson( reader, type, null, typeResolver );
    }

    /**
     * Convert a json object string to an object on a given reader.
     *
     * @param <T> the type of the desired object
     * @param reader the json reader to be converted to an object.
     * @param type Any class that can be instantiated (via a default constructor). The class definition should
     *            contain only the attributes to be parsed. If the class contains attributes which aren't contained in
     *            the json string, its values will operate as defaults of the parsing.
     * @param extraFieldValues possible extra values
     * @return the instance of type T
     * @throws JsonException If the conversion from json to an object fails. The exception contains the cause.
     * @throws IOException If the reading from the reader fails
     */
    public <T> T fromJson( Reader reader, Class<T> type, Map<Object,Map<String,String>> extraFieldValues ) throws IOException {
        // Any typed field values the caller needs still come from the defaults of the created
        // instance. Here only the extra field values map is added.
        return fromJson( reader, type, extraFieldValues, null );
    }

    /**
     * Convert a json object string to an object also with a {@link Type} parameter for more generics.
     *
     * @param reader the json reader to be converted to an object.
     * @param type see {@link #fromJson(String, Class)} or e.g. <code>new TypeReference<List<String>>(){}.getType()</code>
     *            to get a type of List<String>
     * @return the object represented by the JSON data.
     * @throws JsonException If the conversion from json to an object fails. The exception contains the cause.
     * @throws IOException If the reading from the reader fails
     */
    public <T> T fromJson( Reader reader, Type type ) throws IOException {
        return fromJson( reader, type, null, null );
    }

    /**
     * Convert a json object String to an object also with a {@link Type} parameter for more generics.
     *
     * @param reader the json reader to be converted to an object.
     * @param type see {@link #fromJson(String, Class)} or e.g. <code>new TypeReference<List<String>>(){}.getType()</code>
     *            to get a type of List<String>
     * @param typeResolver to resolve generic types
     * @return the object represented by the JSON data.
     * @throws JsonException If the conversion from json to an object fails. The exception contains the cause.
     * @throws IOException If the reading from the reader fails
     */
    public <T> T fromJson( Reader reader, Type type, JsonTypeResolver typeResolver ) throws IOException {
        return fromJson( reader, type, null, typeResolver );
    }

    /**
     * Convert a json object string to an object also with a {@link Type} parameter for more generics.
     *
     * @param reader the json reader to be converted to an object.
     * @param type see {@link #fromJson(String, Class)} or e.g. <code>new TypeReference<List<String>>(){}.getType()</code>
     *            to get a type of List<String>
     * @param extraFieldValues possible extra values
     * @return the object represented by the JSON data.
     * @throws JsonException If the conversion from json to an object fails. The exception contains the cause.
     * @throws IOException If the reading from the reader fails
     */
    public <T> T fromJson( Reader reader, Type type, Map<Object,Map<String,String>> extraFieldValues ) throws IOException{
        return fromJson( reader, type, extraFieldValues, null );
    }

    /**
     * Parses a json object with the given {@link Type} parameter for more generics.
     *
     * @param reader the json reader to be converted to an object.
     * @param type see {@link #fromJson(String, Class)} or e.g. <code>new TypeReference<List<String>>(){}.getType()</code>
     *            to get a type of List<String>
     * @param extraFieldValues possible extra values
     * @param typeResolver to resolve generic types
     * @return the object represented by the JSON data on given position.
     * @throws JsonException If the conversion from json to an object fails. The exception contains the cause.
     * @throws IOException If reading from the reader fails
     */
    public <T> T fromJson( Reader reader, Type type, Map<Object,Map<String,String>> extraFieldValues ,
                           JsonTypeResolver typeResolver) throws IOException {
        try {
            // Replacing null here lets the parser call typeResolver without checks. The default
            // resolver keeps the declared types.
            typeResolver = typeResolver == null ? JsonTypeResolver.INSTANCE : typeResolver;
            // Parsing stops after the first complete value; text after its closing quote, brace or
            // bracket is not checked. The cast to T is unchecked, so a mismatch appears as
            // ClassCastException at the caller's assignment, not here.
            return (T)new JsonParser( reader, extraFieldValues , typeResolver).parseValue( type );
        } catch( IOException ex ) {
            // EOFException is an IOException. Data that ends too early at the top level therefore
            // reaches the caller as EOFException, not as JsonException.
            throw ex;
        } catch( Exception ex ) {
            throw JsonException.create( ex );
        }
    }

    /**
     * Parses a json value as the parameterized type built from the raw type and the type parameters.
     *
     * @param genericJsonString the JSON string
     * @param rawType rawType of the object eg. Map
     * @param typeParameters actual generic type parameters of the raw type
     * @return the object represented by the JSON data.
     * @throws JsonException If conversion from json fails
     */
    public <T> T fromJson( String genericJsonString, Class<T> rawType, Type... typeParameters ) {
        try {
            // Like the other String overloads, I/O failures are wrapped too, so only JsonException
            // escapes.
            return fromJson( new FastStringReader( genericJsonString ), rawType, typeParameters );
        } catch( Exception ex ) {
            throw JsonException.create( ex );
        }
    }

    /**
     * Parses a json value as the parameterized type built from the raw type and the type parameters.
     *
     * @param reader reader to get the JSON data from
     * @param rawType rawType of the object eg. Map
     * @param typeParameters actual generic type parameters of the raw type
     * @return the object represented by the JSON data.
     * @throws JsonException If conversion from json fails
     * @throws IOException If reading from the reader fails
     */
    public <T> T fromJson( Reader reader, Class<T> rawType, Type... typeParameters ) throws IOException {
        try {
            // Example: rawType Map.class with String.class and Integer.class is parsed as
            // Map<String,Integer>. This path takes no extra field values and always uses the
            // default resolver.
            return (T)new JsonParser( reader, null, JsonTypeResolver.INSTANCE ).parseValue(
                    new JsonParameterizedType( rawType, typeParameters ) );
        } catch( IOException ex ) {
            throw ex;
        } catch( Exception ex ) {
            throw JsonException.create( ex );
        }
    }

    /**
     * Parses a JSON array whose values are converted to the provided types in the given order.
     *
     * @param reader reader to get the JSON array from
     * @param types fixed arguments of the expected type in the given order
     * @return the values represented by the JSON array.
     * @throws JsonException If conversion from json fails
     * @throws IOException If reading from the reader fails
     */
    public Object[] fromJson( Reader reader, Type[] types ) throws IOException {
        try {
            // Expects a JSON array with exactly types.length elements. Element i is converted to
            // types[i].
            return new JsonParser( reader, null, JsonTypeResolver.INSTANCE ).parseValues( types );
        } catch( IOException ex ) {
            throw ex;
        } catch( Exception ex ) {
            throw JsonException.create( ex );
        }
    }

    /**
     * Writes a Java object to its JSON representation.
     *
     * @param object object to convert to JSON
     * @return A representative JSON string of the object
     * @exception JsonException If conversion to json fails
     */
    public String toJson( Object object ) {
        StringBuilder sb = new StringBuilder();
        // Goes through the StringBuilder overload, which declares no IOException.
        toJson( object, sb );
        return sb.toString();
    }

    /**
     * Writes a Java object to its JSON representation.
     *
     * @param object object to convert to JSON
     * @param result result of the conversion
     * @exception JsonException If conversion to json fails
     * @exception IOException If writing to the Appendable fails
     */
    public void toJson( Object object, Appendable result ) throws IOException {
        try {
            // A new JsonWriter is created per call, so no writer state carries over between calls.
            new JsonWriter( result ).writeValue( object );
        } catch( IOException ex ) {
            // Failures of the Appendable itself stay IOException; everything else becomes
            // JsonException.
            throw ex;
        } catch( Exception ex ) {
            throw JsonException.create( ex );
        }
    }

    /**
     * Writes a Java object to its JSON representation.
     *
     * @param object object to convert to JSON
     * @param result result of the conversion
     * @exception JsonException If conversion to json fails
     */
    public void toJson( Object object, StringBuilder result ) {
        try {
            // Everything is caught here, so this overload throws only JsonException.
            // StringBuilder.append does not throw IOException itself.
            new JsonWriter( result ).writeValue( object );
        } catch( Exception ex ) {
            throw JsonException.create( ex );
        }
    }

    /**
     * Writes a Java object to directly a OutputStream as UTF8 format.
     * @param object object to convert to JSON
     * @param result stream to write in represent as UTF8
     * @exception JsonException If conversion to json fails
     * @exception IOException If writing to the stream fails
     */
    public void toJson( Object object, OutputStream result ) throws IOException {
        // The stream is flushed but never closed; closing stays with the caller.
        UTF8StreamWriter writer = new UTF8StreamWriter( result );
        // This call runs outside the try below. Its JsonException or IOException propagates as
        // thrown.
        toJson( object, writer );
        try {
            // Flushing hands whatever the writer still holds to the stream before returning.
            writer.flush();
        } catch( IOException ex ) {
            throw ex;
        }  catch( Exception ex ) {
            throw JsonException.create( ex );
        }
    }

    /**
     * Register a {@link JsonSubTypeResolver} for a super type.
     *
     * @param <T> the super type
     * @param superType the super type
     * @param resolver the sub type resolver
     */
    public static <T> void registerTypeResolver( Class<T> superType, JsonSubTypeResolver<T> resolver ) {
        // Static: the resolver is set on the ClassWrapper for superType, not on any Json instance.
        ClassWrapper.getWrapper( superType ).setSubTypeResolver( resolver );
    }
}
