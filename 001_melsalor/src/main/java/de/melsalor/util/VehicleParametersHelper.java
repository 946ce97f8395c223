/*
 * Reads and writes parameters of named entities on one vehicle over IMC. The vehicle id is either
 * fixed at construction or taken from the console's main vehicle on every call. Reads search the
 * last EntityParameters stored in the vehicle's ImcSysState. Writes send SetEntityParameters and
 * then QueryEntityParameters to ask for the new values. Swing actions and a property-sheet
 * provider wrap these calls, and each is enabled only while the entity is listed for an active
 * vehicle.
 */
package de.melsalor.util;

import com.l2fprod.common.propertysheet.DefaultProperty;
import com.l2fprod.common.propertysheet.Property;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;

import pt.lsts.imc.EntityParameter;
import pt.lsts.imc.EntityParameters;
import pt.lsts.imc.IMCMessage;
import pt.lsts.imc.QueryEntityParameters;
import pt.lsts.imc.SetEntityParameters;
import pt.lsts.imc.state.ImcSysState;
import pt.lsts.neptus.comm.manager.imc.EntitiesResolver;
import pt.lsts.neptus.comm.manager.imc.ImcMsgManager;
import pt.lsts.neptus.comm.manager.imc.ImcSystem;
import pt.lsts.neptus.comm.manager.imc.ImcSystemsHolder;
import pt.lsts.neptus.console.ConsolePanel;
import pt.lsts.neptus.gui.PropertiesEditor;
import pt.lsts.neptus.gui.PropertiesProvider;
import pt.lsts.neptus.params.ConfigurationManager;
import pt.lsts.neptus.params.SystemProperty;

public class VehicleParametersHelper {

	/**
	 * Stays null when built from a console panel, which makes getVehicleId fall back to the
	 * panel's main vehicle.
	 */
	private String vehicleId;
	private ConsolePanel consolePanel;
	
	/**
	 * Each activation sends one name/value pair. The enabled state is computed once here, so an
	 * entity that appears later does not enable an existing action.
	 */
	public static class SetParameterAction extends AbstractAction {
		
		private String entityName;
		private String name;
		private String value;
		private VehicleParametersHelper helper;
		
		public SetParameterAction(VehicleParametersHelper helper,
				String entityName, String name, String value, String text, boolean selected, boolean enabled) {
			
			super(text);
			
			this.entityName = entityName;
			this.name = name;
			this.value = value;
			this.helper = helper;
			
			// SELECTED_KEY lets check-box or toggle components bound to this action show it as
			// selected.
			putValue(AbstractAction.SELECTED_KEY, new Boolean(selected));
			setEnabled(enabled && helper.existsEntity(entityName));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			helper.setParameter(entityName, name, value);
		}
	}

	public static class EditEntityParametersAction extends AbstractAction {
		
		private String entityName;
		private VehicleParametersHelper helper;
		
		public EditEntityParametersAction(VehicleParametersHelper helper, String entityName, String text, boolean enabled) {
			
			super(text);
			
			this.entityName = entityName;
			this.helper = helper;
			
			setEnabled(enabled && helper.existsEntity(entityName));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			PropertiesEditor.editProperties(new EntityPropertiesProvider(helper, entityName), true);
		}
	}
	
	/**
	 * Takes a snapshot of the entity's developer-visible global properties at creation and keeps
	 * their string forms, so that only edited values are sent back.
	 */
	public static class EntityPropertiesProvider implements PropertiesProvider {
		
		private VehicleParametersHelper helper;
		private String entityName;
		private ArrayList<SystemProperty> properties;
		private HashMap<String, String> initialValues;
		
		EntityPropertiesProvider(VehicleParametersHelper helper, String entityName) {
			
			this.helper = helper;
			this.entityName = entityName;
			this.properties = ConfigurationManager.getInstance().getPropertiesByEntity(this.helper.getVehicleId(),
					this.entityName, SystemProperty.Visibility.DEVELOPER, SystemProperty.Scope.GLOBAL);
			
			initialValues = new HashMap<>();
			for (SystemProperty property : properties) {
				initialValues.put(property.getName(), property.getValue().toString());
			}
		}
		
		@Override
		public void setProperties(Property[] properties) {
			
			HashMap<String, String> changedParameters = new HashMap<>();
			
			for (Property property : properties) {
				
				String name = property.getName();
				String value = property.getValue().toString();
				String initialValue = initialValues.get(name);
				
				// Comparison is on string form. For example, "5" edited to "5.0" counts as
				// changed. A name missing from initialValues compares against null and is always
				// sent.
				if (!value.equals(initialValue)) {
					changedParameters.put(name, value);
				}
			}
			
			// Called even when nothing changed, which sends a SetEntityParameters with no
			// parameters followed by a refresh.
			helper.setParameters(entityName, changedParameters);
		}
		
		@Override
		public String[] getPropertiesErrors(Property[] properties) {
			return null;
		}
		
		@Override
		public String getPropertiesDialogTitle() {
			return this.entityName + " settings";
		}
		
		@Override
		public DefaultProperty[] getProperties() {
			return properties.toArray(new SystemProperty[0]);
		}
	}

	public VehicleParametersHelper(String vehicleId) {
		this.vehicleId = vehicleId;
	}
	
	/**
	 * Rejects a null panel so the getVehicleId fallback always has a panel to ask.
	 */
	public VehicleParametersHelper(ConsolePanel consolePanel) {
		
		if (consolePanel == null) {
			throw new NullPointerException();
		}
		
		this.consolePanel = consolePanel;
	}
	
	public String getVehicleId() {
		// Resolved on each call, so a change of the console's main vehicle is followed without
		// rebuilding the helper.
		return vehicleId != null ? vehicleId : Util.getMainVehicle(consolePanel);
	}
	
	/**
	 * Shorter overloads default selected to false and enabled to true. The Object and boolean
	 * forms turn the value into text with toString, for example true becomes "true" and 3 becomes
	 * "3".
	 */
	public SetParameterAction createSetAction(String entityName, String name, String value, String text, boolean selected, boolean enabled) {
		return new SetParameterAction(this, entityName, name, value, text, selected, enabled);
	}
	
	public SetParameterAction createSetAction(String entityName, String name, String value, String text, boolean selected) {
		return new SetParameterAction(this, entityName, name, value, text, selected, true);
	}
	
	public SetParameterAction createSetAction(String entityName, String name, String value, String text) {
		return new SetParameterAction(this, entityName, name, value, text, false, true);
	}
	
	public SetParameterAction createSetAction(String entityName, String name, Object value, String text, boolean selected, boolean enabled) {
		return createSetAction(entityName, name, value.toString(), text, selected, enabled);
	}
	
	public SetParameterAction createSetAction(String entityName, String name, Object value, String text, boolean selected) {
		return createSetAction(entityName, name, value.toString(), text, selected, true);
	}
	
	public SetParameterAction createSetAction(String entityName, String name, Object value, String text) {
		return createSetAction(entityName, name, value.toString(), text, false, true);
	}
	
	public SetParameterAction createSetAction(String entityName, String name, boolean value, String text, boolean selected, boolean enabled) {
		return createSetAction(entityName, name, new Boolean(value).toString(), text, selected, enabled);
	}
	
	public SetParameterAction createSetAction(String entityName, String name, boolean value, String text, boolean selected) {
		return createSetAction(entityName, name, new Boolean(value).toString(), text, selected, true);
	}
	
	public SetParameterAction createSetAction(String entityName, String name, boolean value, String text) {
		return createSetAction(entityName, name, new Boolean(value).toString(), text, false, true);
	}
	
	/**
	 * Asks the vehicle for the entity's parameters. getParameter reads only what the system state
	 * last stored, not this request's reply directly.
	 */
	public void refresh(String entityName) {
		QueryEntityParameters qep = new QueryEntityParameters();
		qep.setName(entityName);
		sendImcMessage(qep);
	}
	
	private void sendImcMessage(IMCMessage msg) {

		ImcSystem sid = ImcSystemsHolder.getSystemWithName(getVehicleId());

		// When no system has this name, the message is dropped without error.
		if (sid != null) {
			// The listener is null, so the outcome of the send is not reported back.
			ImcMsgManager.getManager().sendReliablyNonBlocking(msg, sid.getId(), null);
		}
	}
	
	/**
	 * parseBoolean never throws, and any text other than "true" in any case gives false. For
	 * example, "yes" gives false, while a missing parameter gives defaultValue.
	 */
	public Boolean getBooleanParameter(String entityName, String parameterName, Boolean defaultValue) {
		
		Boolean returnValue = defaultValue;
		
		try {
			String value = getParameter(entityName, parameterName);
			if (value != null) {
				returnValue = Boolean.parseBoolean(value);
			}
		} catch (Exception e) {
			// return default value
		}
		
		return returnValue;
	}
	
	public Integer getIntegerParameter(String entityName, String parameterName, Integer defaultValue) {
		
		Integer returnValue = defaultValue;
		
		try {
			// A missing parameter passes null, and parseInt then throws NumberFormatException,
			// which yields the default. "1.5" also yields the default.
			returnValue = Integer.parseInt(getParameter(entityName, parameterName));
		} catch (Exception e) {
			// return default value
		}
		
		return returnValue;
	}
	
	public Double getDoubleParameter(String entityName, String parameterName, Double defaultValue) {
		
		Double returnValue = defaultValue;
		
		try {
			// parseDouble(null) throws NullPointerException, which the catch also turns into the
			// default, as it does for text like "abc".
			returnValue = Double.parseDouble(getParameter(entityName, parameterName));
		} catch (Exception e) {
			// return default value
		}
		
		return returnValue;
	}
	
	/**
	 * Returns null if the entity is unknown or inactive, if no parameters are stored, or if no
	 * name matches. With duplicate names, the first match wins.
	 */
	private String getParameter(String entityName, String name) {

		if (!existsEntity(entityName)) {
			return null;
		}

		EntityParameters params = getState().lastEntityParameters(entityName);

		if (params != null) {
			
			for (EntityParameter param : params.getParams()) {
				if (param.getName().equals(name)) {
					return param.getValue();
				}
			}
		}

		return null;
	}
	
	public void setParameters(String entityName, HashMap<String, String> parameters) {
		
		ArrayList<EntityParameter> epl = new ArrayList<>();

		// Parameters follow HashMap iteration order, not the order they were put in.
		for (String name : parameters.keySet()) {
			EntityParameter ep = new EntityParameter();
			ep.setName(name);
			ep.setValue(parameters.get(name));
			epl.add(ep);
		}

		SetEntityParameters msg = new SetEntityParameters();
		msg.setName(entityName);
		msg.setParams(epl);

		sendImcMessage(msg);
		// The query is sent after the set so the next stored EntityParameters can reflect the new
		// values.
		refresh(entityName);
	}

	public void setParameter(String entityName, String name, String value) {
		
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put(name, value);
		setParameters(entityName, parameters);
	}

	private ImcSysState getState() {
		return ImcMsgManager.getManager().getState(getVehicleId());
	}
	
	/**
	 * True only when state exists, the system is active and the entity label is among the
	 * vehicle's resolved entities.
	 */
	private boolean existsEntity(String entityName) {
		
		ImcSysState state = getState();
		
		if (state == null) {
			return false;
		}
		
		if (!state.isActive()) {
			return false;
		}

		Map<Integer, String> entities = EntitiesResolver.getEntities(getVehicleId());

		// containsValue matches on the entity name, since the map is keyed by entity id.
		return entities != null && entities.containsValue(entityName);
	}
}
