package com.inet.lib.json;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Resolves the types of values while parsing JSON. Subclasses can override the methods to provide other types.
 */
public class JsonTypeResolver {

    /**
     * A static instance to be reused.
     */
    static final JsonTypeResolver INSTANCE = new JsonTypeResolver();

    /**
     * Returns the type to use for the value of the given field. The default returns the generic type of the field.
     *
     * @param object the object that owns the field
     * @param field to determine the type for
     * @return the type for the value of the field
     */
    protected Type getGenericType( Object object, Field field ) {
        // The default ignores the object. An override can use fields already set from earlier
        // members to pick a type.
        return field.getGenericType();
    }

    /**
     * Returns the type to use for the next value of the collection. The default returns the given type.
     *
     * @param collection the collection the value will be added to
     * @param oldType the type determined so far
     * @return the type for the next value
     */
    protected Type getCollectionValueType( Collection<Object> collection, Type oldType ) {
        // Called before each add, so collection.size() is the index of the element about to be
        // parsed.
        return oldType;
    }

    /**
     * Returns the type to use for the map value of the given key. The default returns the given type.
     *
     * @param key of the map entry to resolve the type for
     * @param oldType the type determined so far
     * @return the type for the value of the map entry
     */
    protected Type getMapValueType( Object key, Type oldType ) {
        return oldType;
    }
}
