/*
 * Checks VehicleParametersHelper on one entity's parameters: typed reads with defaults, a set
 * action that writes one value, and the edit dialog that sends the changed ones. A helper built
 * from a console panel works on the console's main vehicle, so both helpers here share the
 * parameters of lauv-vph-1.
 */
package de.melsalor.util;

import static de.melsalor.TestSupport.*;
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;

import org.junit.Test;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import pt.lsts.neptus.console.ConsoleLayout;
import pt.lsts.neptus.console.plugins.planning.MissionTreePanel;

public class VehicleParametersHelperTest {

	@Test
	public void setsQueriesAndEditsAnEntitysParameters() throws Exception {
		VehicleParametersHelper helper = new VehicleParametersHelper("lauv-vph-1");
		// Before any parameters are known, reads return the default and set actions are disabled.
		assertEquals(Integer.valueOf(-1), helper.getIntegerParameter("Sidescan", "Range", -1));
		assertFalse(helper.createSetAction("Sidescan", "Range", 30, "30 m").isEnabled());

		helper.setParameters("Sidescan", new HashMap<>(Map.of("Range", "50", "Active", "true", "Gain", "1.5")));
		helper.refresh("Sidescan");
		assertEquals(Integer.valueOf(50), helper.getIntegerParameter("Sidescan", "Range", -1));
		assertEquals(true, helper.getBooleanParameter("Sidescan", "Active", false));
		assertEquals(1.5, helper.getDoubleParameter("Sidescan", "Gain", 0.0), 0);
		// "Active" holds "true", which is no integer, so the default −1 comes back.
		assertEquals(Integer.valueOf(-1), helper.getIntegerParameter("Sidescan", "Active", -1));
		assertEquals(false, helper.getBooleanParameter("Sidescan", "Missing", false));

		// the console's main vehicle, through a console panel
		VehicleParametersHelper panelHelper = new VehicleParametersHelper(
				new MissionTreePanel(new ConsoleLayout("lauv-vph-1", null)));
		AbstractAction set = panelHelper.createSetAction("Sidescan", "Range", 30, "30 m", true);
		assertTrue(set.isEnabled());
		assertEquals(true, set.getValue(AbstractAction.SELECTED_KEY));
		set.actionPerformed(null);
		// The panel's action sets Range to 30 on the same vehicle, as seen through the first
		// helper.
		assertEquals(Integer.valueOf(30), helper.getIntegerParameter("Sidescan", "Range", -1));
		// An entity without known parameters gives a disabled action.
		assertFalse(panelHelper.createSetAction("Payload", "Range", 30, "30 m").isEnabled());

		// the entity's settings dialog sends what was changed
		AbstractAction edit = new VehicleParametersHelper.EditEntityParametersAction(helper, "Sidescan", "Edit", true);
		// The dialog's handler changes Gain to 2.5 and presses OK. Afterwards only Gain has
		// changed, and Range keeps its 30.
		Thread hand = press("OK", dialog -> {
			for (Property p : find(dialog, PropertySheetPanel.class).getProperties())
				if (p.getName().equals("Gain"))
					p.setValue("2.5");
		});
		edit.actionPerformed(null);
		hand.join();
		assertEquals(2.5, helper.getDoubleParameter("Sidescan", "Gain", 0.0), 0);
		assertEquals(Integer.valueOf(30), helper.getIntegerParameter("Sidescan", "Range", -1));
	}
}
