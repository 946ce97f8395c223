// Stand-in for Neptus's plug-in annotation (pt.lsts.neptus.plugins).
package pt.lsts.neptus.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginDescription {
	String name() default "";

	String author() default "";

	String icon() default "";
}
