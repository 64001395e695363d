package com.inet.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks types as an internal api.
 *
 */
@Retention( RetentionPolicy.CLASS )
@Target( ElementType.TYPE )
public @interface InternalApi
{
    // marker
}
