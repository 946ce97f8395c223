/*
 * Models a control command as a named action plus a parameter map. actionFromName maps each of
 * seven fixed names to a fresh action object, and actionFromJson reads a name and a parameters
 * object into one. toJson writes an action back as {"action", "parameters"}. A request refuses a
 * null action.
 */
package de.melsalor.sidescan.imagegenerator.message;

import java.util.HashMap;

import org.json.simple.JSONObject;

import pt.lsts.neptus.NeptusLog;

public class SystemControlRequest {
	private Action action;

	public interface Action {
		String getActionName();
		HashMap<String, Object> getParameters();
		void setParameters(HashMap<String, Object> parameters);
		void putParameter(String name, Object value);
		Object getParameter(String name);
	}

	/**
	 * Keeps parameters in a private map. getParameters and setParameters copy the whole map, so
	 * neither hands out the internal map nor keeps the caller's map, while putParameter and
	 * getParameter act on it directly. The copies are shallow, so mutable values are still shared.
	 */
	public static abstract class AbstractAction implements Action{
		private HashMap<String, Object> parameters = new HashMap<>();

		@Override
		public abstract String getActionName();

		@Override
		public HashMap<String, Object> getParameters() {
			return new HashMap<>(parameters);
		}

		@Override
		public void setParameters(HashMap<String, Object> parameters) {
			this.parameters = new HashMap<>(parameters);
		}

		@Override
		public void putParameter(String name, Object value) {
			parameters.put(name, value);
		}

		@Override
		public Object getParameter(String name) {
			return parameters.get(name);
		}
	}

	public static class PauseAction extends AbstractAction {
		/**
		 * getActionName and the matching case label in actionFromName both use this constant, so
		 * writing and parsing share one string.
		 */
		public static final String ACTION_NAME = "pause";

		@Override
		public String getActionName() {
			return ACTION_NAME;
		}
	}

	public static class ResumeAction extends AbstractAction {
		public static final String ACTION_NAME = "resume";

		@Override
		public String getActionName() {
			return ACTION_NAME;
		}
	}

	public static class LoadParametersAction extends AbstractAction {
		public static final String ACTION_NAME = "load_parameters";

		@Override
		public String getActionName() {
			return ACTION_NAME;
		}
	}

	public static class SaveParametersAction extends AbstractAction {
		public static final String ACTION_NAME = "save_parameters";

		@Override
		public String getActionName() {
			return ACTION_NAME;
		}
	}

	public static class GetParametersAction extends AbstractAction {
		public static final String ACTION_NAME = "get_parameters";

		@Override
		public String getActionName() {
			return ACTION_NAME;
		}
	}

	public static class SetParametersAction extends AbstractAction {
		public static final String ACTION_NAME = "set_parameters";

		@Override
		public String getActionName() {
			return ACTION_NAME;
		}
	}

	public static class UpdateModelAction extends AbstractAction {
		public static final String ACTION_NAME = "update_model";

		@Override
		public String getActionName() {
			return ACTION_NAME;
		}
	}

	/**
	 * A name outside the seven constants throws IllegalArgumentException. A null name throws
	 * NullPointerException, because a string switch calls hashCode. Each call returns a new
	 * instance with empty parameters.
	 */
	public static Action actionFromName(String name) {
		Action action;
		switch (name){
			case PauseAction.ACTION_NAME:
				action = new PauseAction();
				break;
			case ResumeAction.ACTION_NAME:
				action = new ResumeAction();
				break;
			case LoadParametersAction.ACTION_NAME:
				action = new LoadParametersAction();
				break;
			case SaveParametersAction.ACTION_NAME:
				action = new SaveParametersAction();
				break;
			case GetParametersAction.ACTION_NAME:
				action = new GetParametersAction();
				break;
			case SetParametersAction.ACTION_NAME:
				action = new SetParametersAction();
				break;
			case UpdateModelAction.ACTION_NAME:
				action = new UpdateModelAction();
				break;
			default:
				throw new IllegalArgumentException((String.format("Action with the name '%s' does not exist", name)));
		}
		return action;
	}

	public SystemControlRequest(Action action) {
		if (action == null)
			throw new NullPointerException();

		this.action = action;
	}

	/**
	 * Copies every parameter into a nested JSON object, so an action without parameters still
	 * yields "parameters": {}.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("action", action.getActionName());

		JSONObject parametersJson = new JSONObject();
		HashMap<String, Object> parameters = action.getParameters();
		for (String param : parameters.keySet()) {
			parametersJson.put(param, parameters.get(param));
		}
		json.put("parameters", parametersJson);

		return json;
	}

	/**
	 * Returns null instead of throwing, and logs the cause, when the name is unknown or missing or
	 * when "parameters" is absent or not an object. Keys are turned into strings and values keep
	 * their parsed types. Example: {"action":"pause","parameters":{}} gives a PauseAction with no
	 * parameters.
	 */
	public static Action actionFromJson(JSONObject json) {
		Action action;
		try{
			String actionName = (String) json.get("action");
			action = actionFromName(actionName);
			JSONObject parametersJson = (JSONObject) json.get("parameters");
			HashMap<String, Object> parameters = new HashMap<>();
			for (Object key : parametersJson.keySet()) {
				parameters.put(key.toString(), parametersJson.get(key));
			}
			action.setParameters(parameters);

		}catch (Exception e) {
			NeptusLog.pub().error("Could not parse action from JSON: " + e.getMessage(), e);
			action = null;
		}
		return action;
	}
}
