package com.inet.lib.json;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the concrete class of a JSON object whose declared type is a registered super type.
 *
 * @param <T> the super type
 * @see Json#registerTypeResolver(Class, JsonSubTypeResolver)
 */
public interface JsonSubTypeResolver<T> {

    /**
     * Returns the type to create for the object being parsed.
     *
     * @param values the values of the fields that the super type declares
     * @param jsonProperty the other members of the object
     * @return the concrete type, a subclass of the super type
     * @throws JsonException if no type fits
     */
    Type getTypeFor( Map<String, Object> values, HashMap<String, Object> jsonProperty ) throws JsonException;
}
