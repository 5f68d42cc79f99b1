/*
 * Runtime-visible annotation for fields or methods holding indexed, stored and name settings; by
 * default a member is indexed but not stored.
 */
package zdb.client.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Index {

    boolean indexed() default true;

    boolean stored() default false;

    // Index under another name
    String name() default "_";
}
