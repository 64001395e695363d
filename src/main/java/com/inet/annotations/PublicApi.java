package com.inet.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type as a public API. This type is only marked on TYPE level, but that includes inner classes too.
 *
 */
@Retention( RetentionPolicy.CLASS)
@Target( ElementType.TYPE )
public @interface PublicApi
{
    // marker
}
