// Stand-in for Neptus's property annotation (pt.lsts.neptus.plugins): marks the fields that PluginUtils
// loads, saves and edits.
package pt.lsts.neptus.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NeptusProperty {
	enum LEVEL {
		REGULAR, ADVANCED
	}

	String name() default "";

	String category() default "";

	String description() default "";

	LEVEL userLevel() default LEVEL.ADVANCED;

	Class<?> editorClass() default Void.class;
}
