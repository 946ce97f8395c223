// Stand-in for Neptus's layer priority annotation (pt.lsts.neptus.renderer2d).
package pt.lsts.neptus.renderer2d;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LayerPriority {
	int priority() default 0;
}
