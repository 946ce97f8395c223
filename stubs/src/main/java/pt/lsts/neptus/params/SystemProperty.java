// Stand-in for Neptus's vehicle parameter (pt.lsts.neptus.params): an l2fprod property of an entity's parameter.
package pt.lsts.neptus.params;

import com.l2fprod.common.propertysheet.DefaultProperty;

public class SystemProperty extends DefaultProperty {

	private static final long serialVersionUID = 1L;

	public enum Visibility {
		DEVELOPER
	}

	public enum Scope {
		GLOBAL
	}

	public SystemProperty(String name, String category, String value) {
		setName(name);
		setDisplayName(name);
		setCategory(category);
		setType(String.class);
		setValue(value);
		setEditable(true);
	}
}
