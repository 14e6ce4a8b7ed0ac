/*
 * Runtime-visible annotation that holds a list of alternative names as strings.
 */
package d3;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JsonNames {
    String[] names();
}
