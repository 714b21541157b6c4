// Replacement for the obfuscated xUtils 2 @Table annotation (com.b.a.c.a.h): a() = table name,
// empty for the class name with '.' turned into '_'; not the original library.
package com.b.a.c.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface h {
    String a() default "";
}
