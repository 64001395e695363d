package com.inet.lib.json;

/**
 * An exception unique to every caused exception in a {@link Json} parser or writer.
 */
public class JsonException extends RuntimeException {

    /**
     * Creates a new instance.
     *
     * @param message the description
     */
    JsonException( String message ) {
        super( message );
    }

    /**
     * Creates a new instance evolved from a different exception.
     *
     * @param message the description
     * @param cause the caused exception.
     */
    JsonException( String message, Throwable cause ) {
        super( message, cause );
    }

    /**
     * Creates a new instance evolved from a different exception.
     *
     * @param cause the caused exception
     */
    private JsonException( Throwable cause ) {
        // Private, so code outside this class wraps through create.
        super( cause );
    }

    /**
     * Create a {@link JsonException} from a {@link Throwable}
     *
     * @param cause the cause
     * @return the {@link JsonException}
     */
    public static JsonException create( Throwable cause ) {
        // Returning the same instance keeps nested fromJson calls from wrapping a JsonException
        // inside another one.
        if( cause instanceof JsonException ) {
            return (JsonException)cause;
        } else {
            return new JsonException( cause );
        }
    }
}
