// Stand-in for Neptus's plug-in property (pt.lsts.neptus.plugins): an l2fprod property bound to a @NeptusProperty field.
package pt.lsts.neptus.plugins;

import com.l2fprod.common.propertysheet.DefaultProperty;

public class PluginProperty extends DefaultProperty {
	private static final long serialVersionUID = 1L;
}
