package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * Rudimentary implementation of a {@link ParameterizedType}. It is only:
 * <code>{@literal MyGenericClass[T1, T2, ...]}</code>
 */
public class JsonParameterizedType implements ParameterizedType {

    private final Type rawType;

    private final Type[] typeArguments;

    /**
     * Create a {@link ParameterizedType} with
     *
     * @param rawType the class with generics (e.g. TupleImpl{T1, T2} )
     * @param typeArguments the type arguments (e.g. String, Integer)
     */
    public JsonParameterizedType( Type rawType, Type... typeArguments ) {
        this.rawType = rawType;
        // The array is kept as given, not copied. Changing it later changes this type's equality
        // and hash code.
        this.typeArguments = typeArguments;
    }

    @Override
    public Type getRawType() {
        return rawType;
    }

    @Override
    public Type getOwnerType() {
        // Always null, so a generic class nested in another class is described without its owner.
        return null;
    }

    @Override
    public Type[] getActualTypeArguments() {
        return typeArguments;
    }

    @Override
    public int hashCode() {
        return rawType.hashCode() + Arrays.hashCode( typeArguments );
    }

    @Override
    public boolean equals( Object other ) {
        // Requires the exact class, so this returns false for any other ParameterizedType
        // implementation.
        if( other == null || other.getClass() != getClass() ) {
            return false;
        }
        JsonParameterizedType otherType = (JsonParameterizedType)other;
        return rawType.equals( otherType.rawType ) && Arrays.equals( typeArguments, otherType.typeArguments );
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Example: Map.class with String.class and Integer.class prints "JsonParameterizedType:
        // interface java.util.Map<class java.lang.String,class java.lang.Integer>".
        b.append( "JsonParameterizedType: " + rawType.toString() + "<" );
        for( int i = 0; i < typeArguments.length; i++ ) {
            b.append( typeArguments[i].toString() );
            b.append( i < typeArguments.length - 1 ? "," : ">" );
        }
        return b.toString();
    }
}
