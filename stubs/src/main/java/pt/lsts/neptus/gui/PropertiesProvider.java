// Stand-in for Neptus's properties provider (pt.lsts.neptus.gui): an object edited through PropertiesEditor.
package pt.lsts.neptus.gui;

import com.l2fprod.common.propertysheet.DefaultProperty;
import com.l2fprod.common.propertysheet.Property;

public interface PropertiesProvider {
	DefaultProperty[] getProperties();

	void setProperties(Property[] properties);

	String getPropertiesDialogTitle();

	String[] getPropertiesErrors(Property[] properties);
}
