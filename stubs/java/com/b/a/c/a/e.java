// Replacement for the obfuscated xUtils 2 @Id annotation (com.b.a.c.a.e): marks the key field;
// a() = column name, empty for the field name; not the original library.
package com.b.a.c.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface e {
    String a() default "";
}
