package com.inet.lib.json;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Base parser utility for all types of json parser.
 */
abstract class BaseParser {

    /**
     * Maps each value to the first equal instance seen, so repeated equal values share one object
     * within one parse.
     */
    private final HashMap<Object, Object> objectPool = new HashMap<>();

    /**
     * Maps each object to its unmapped fields; null turns every unknown field into a
     * JsonException.
     */
    private final Map<Object, Map<String, Object>> extraFields;

    final JsonTypeResolver typeResolver;

    BaseParser( Map<Object, Map<String, Object>> extraFields, JsonTypeResolver typeResolver ) {
        this.extraFields = extraFields;
        this.typeResolver = typeResolver;
    }

    @SuppressWarnings("unchecked")
    <T> T pool( T component ) {
        Object check = objectPool.get( component );
        if( check != null ) {
            return (T)check;
        }
        objectPool.put( component, component );
        return component;
    }

    /**
     * Register an unknown field in the objects extra field property.
     *
     * @param object The object.
     * @param name name of the field
     * @throws JsonException thrown when the extra field support is not active.
     * @throws IOException thrown by the parsing process.
     */
    void saveExtraField( Object object, String name ) throws JsonException, IOException {
        saveExtraField( object, name, null, true );
    }

    /**
     * Register an unknown field in the objects extra field property.
     *
     * @param object The object.
     * @param name name of the field
     * @param value the raw value to parse in future calls of this methods.
     * @param rowValue true, if the value given with the <code>value</code> parameter is a json value and not the final value.
     * @throws JsonException thrown when the extra field support is not active.
     * @throws IOException thrown by the parsing process.
     */
    void saveExtraField( Object object, String name, Object value, boolean rowValue ) throws JsonException, IOException {
        // This check comes before anything is read, so the field's value is still unread in the
        // stream when the exception is thrown.
        if( extraFields == null ) {
            throw new JsonException( "Field '" + name + "' not found in " + object.getClass().getName() + "." );
        }
        Map<String, Object> fieldsForObject = extraFields.get( object );
        if( fieldsForObject == null ) {
            fieldsForObject = new HashMap<>();
            extraFields.put( object, fieldsForObject );
        }
        // With rowValue true the value is read from the stream now, so the call must come exactly
        // where the field's value starts, and the value argument is ignored.
        fieldsForObject.put( name, rowValue ? parseExtraFieldValue() : value );
    }

    /**
     * Parse the unknown field again and return the typed object.
     *
     * @return the value object.
     * @throws JsonException if the parsing has an error.
     * @throws IOException if there is an problem with the internal {@link java.io.InputStream}.
     */
    abstract Object parseExtraFieldValue() throws JsonException, IOException;

    /**
     * Helper class for the JsonParser. This class contains all required fields or the JsonParser and will be use to find the correct type
     * for a JSON object.
     */
    class JsonObject {

        HashMap<String, Object> fieldValues = new HashMap<>();

        /**
         * Values whose names the declared type lacks, kept aside because the concrete type chosen
         * in create() may declare them.
         */
        HashMap<String, Object> extraFieldValues = new HashMap<>();

        private ClassWrapper wrapper;

        JsonObject( ClassWrapper wrapper ) {
            this.wrapper = wrapper;
        }

        Object create() throws IOException {
            // The concrete type is chosen only after all values are collected, and it sees both
            // maps.
            wrapper = ClassWrapper.getWrapper( wrapper.getTypeFor( fieldValues, extraFieldValues ) );
            Object result = wrapper.create();
            // Declared-field values are set first; extra values follow and may land in fields of
            // the concrete type.
            setFields( result, fieldValues.entrySet(), false );
            setFields( result, extraFieldValues.entrySet(), true );
            return result;
        }

        @SuppressWarnings("unchecked")
        private void setFields( Object result, Set entrySet, boolean parseJson ) throws IOException {
            Iterator<Entry<String, Object>> it = entrySet.iterator();
            while( it.hasNext() ) {
                Entry<String, Object> entry = it.next();
                String fieldName = entry.getKey();
                Field field = wrapper.findField( fieldName );
                Object value = entry.getValue();
                if( field == null ) {
                    // call the extra field only with a String
                    saveExtraField( result, fieldName, String.valueOf( value ), false );
                } else {
                    Type genericType = typeResolver.getGenericType( result, field );
                    // Only a JsonParser re-parses extra values, which must then be String text;
                    // for other parsers the stored value is assigned as it is.
                    if( parseJson && BaseParser.this.getClass() == JsonParser.class ) {
                        value = new JsonParser( new FastStringReader( (String)value ), (Map)extraFields, typeResolver ).parseValue( genericType );
                    }
                    try {
                        // On an access failure the trace is printed, the field keeps its default
                        // and the remaining entries are still set.
                        field.set( result, value );
                    } catch( IllegalAccessException e ) {
                        e.printStackTrace( System.err );
                    }
                }
            }
        }
    }
}
