// Replacement for outside code (fig library): marks a field set from the command line.
package fig.basic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Option {
  String gloss() default "";
  boolean required() default false;
  String condReq() default "";
}
