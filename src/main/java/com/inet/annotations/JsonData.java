package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JSON objects for serialisation to the client.
 *
 */
@Documented
@Inherited
@Retention( RetentionPolicy.CLASS )
@Target( ElementType.TYPE )
public @interface JsonData
{
    // marker
}
