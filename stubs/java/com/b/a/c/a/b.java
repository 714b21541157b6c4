// Replacement for the obfuscated xUtils 2 @Column annotation (com.b.a.c.a.b): a() = column name;
// not the original library.
package com.b.a.c.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface b {
    String a() default "";
}
