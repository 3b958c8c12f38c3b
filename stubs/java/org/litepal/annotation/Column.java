// Small working replacement of LitePal's API (outside library not served by any registry here):
// marks a model field; ignore = true keeps it out of the table.
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * Only ignore exists here; LitePal's Column also has unique, nullable and defaultValue.
     */
    boolean ignore() default false;
}
