/*
 * Holds the detector classes keyed by label, each with a confidence threshold and an enabled flag,
 * and decides whether a detection passes. It converts to and from JSON of the form
 * {"model_classes": [...]}. Copying with set or the copy constructor duplicates each entry.
 * updateFromObjectDetectorInfo merges the class list reported by the detector into the current
 * entries.
 */
package de.melsalor.sidescan.imagegenerator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import pt.lsts.neptus.NeptusLog;

public class ModelClasses {
	public static class ModelClass {
		public String label;
		public double threshold;
		public boolean enabled;
		private ModelClass() {}
		public ModelClass(String label, double threshold, boolean enabled) {
			this.label = label;
			this.threshold = threshold;
			this.enabled = enabled;
		}
		public ModelClass(ModelClass other) {
			this(other.label, other.threshold, other.enabled);
		}
		/**
		 * Example: with threshold 0.5, a confidence of 0.5 passes and 0.49 fails. A disabled class
		 * never passes.
		 */
		public boolean check(double confidence) {
			return enabled && confidence >= threshold;
		}
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			json.put("label", label);
			json.put("threshold", threshold);
			json.put("enabled", enabled);
			return json;
		}
		public static ModelClass fromJson(JSONObject json) {
			ModelClass c = new ModelClass();
			c.label = (String) json.get("label");
			c.threshold = (Double) json.get("threshold");
			c.enabled = (Boolean) json.get("enabled");
			return c;
		}
	}
	
	private HashMap<String, ModelClass> classes = new HashMap<>();
	
	public ModelClasses() {}
	public ModelClasses(ModelClasses other) {
		set(other);
	}
	public void set(ModelClasses other) {
		if(other == this)
			return;
		classes.clear();
		for (ModelClass c : other.classes.values()) {
			// Keyed by label, so a later entry with the same label replaces an earlier one.
			classes.put(c.label, new ModelClass(c));
		}
	}
	/**
	 * The order follows HashMap iteration, and get(int) rebuilds this list on every call, so an
	 * index only holds while the set is unchanged.
	 */
	public ArrayList<ModelClass> getList() {
		return new ArrayList<>(classes.values());
	}
	public int getSize() { return classes.size(); }
	public ModelClass get(String label) {
		return classes.get(label);
	}
	public ModelClass get(int index) {
		return getList().get(index);
	}
	public String toString() {
		return toJson().toString();
	}
	public JSONObject toJson() {
		JSONArray classes = new JSONArray();
		JSONObject json = new JSONObject();
		for (ModelClass c : this.classes.values()) {
			classes.add(c.toJson());
		}
		json.put("model_classes", classes);
		return json;
	}
	public boolean check(String label, double confidence) {
		// Unknown labels are logged and treated as not passing.
		if(!classes.containsKey(label)){
			NeptusLog.pub().error("Unknown class label: " + label);
			return false;
		}
		return classes.get(label).check(confidence);
	}
	public static ModelClasses fromJson(JSONObject json) {
		JSONArray classes = (JSONArray) json.get("model_classes");
		ModelClasses modelClasses = new ModelClasses();
		for (Object c : classes) {
			ModelClass modelClass = ModelClass.fromJson((JSONObject) c);
			modelClasses.classes.put(modelClass.label, modelClass);
		}
		return modelClasses;
	}
	/**
	 * Only labels that are already present are replaced; labels from the JSON that are not present
	 * are ignored.
	 */
	public void updateFromJson(JSONObject json) {
		System.out.println(json);
		JSONArray classes = (JSONArray) json.get("model_classes");
		for (Object c : classes) {
			ModelClass modelClass = ModelClass.fromJson((JSONObject) c);
			if(this.classes.containsKey(modelClass.label)) {
				this.classes.put(modelClass.label, modelClass);
			}
		}
	}
	/**
	 * Keeps settings for the labels the detector still lists, drops the others, and adds new
	 * labels as enabled with the detector's conf_thresh. If model_config or conf_thresh cannot be
	 * read as a Double, the default is 0.1. For example, current {a, b}, detector [b, c] and
	 * conf_thresh 0.25 give b unchanged and c at 0.25, with a removed.
	 */
	public void updateFromObjectDetectorInfo(JSONObject json) {
		if(!json.containsKey("model_classes"))
			return;
		JSONArray classes = (JSONArray) json.get("model_classes");
		HashMap<String, ModelClass> newClasses = new HashMap<>();
		for (String c : this.classes.keySet()) {
			if(classes.contains(c)) {
				newClasses.put(c, this.classes.get(c));
			}
		}
		double defaultThreshold;
		try {
			JSONObject modelConfig = (JSONObject) json.get("model_config");
			defaultThreshold = (Double) modelConfig.get("conf_thresh");
		} catch (Exception e) {
			defaultThreshold = 0.1;
		}
		for (Object c : classes) {
			String label = (String)c;
			if(!this.classes.containsKey(label)) {
				newClasses.put(label, new ModelClass(label, defaultThreshold, true));
			}
		}
		this.classes = newClasses;
	}
	public static ModelClasses valueOf(String value) {
		ModelClasses modelClasses = null;
		try {
			modelClasses = fromJson((JSONObject) new JSONParser().parse(value));
		} catch (ParseException e) {
			NeptusLog.pub().error("Could not parse JSON representation", e);
		}

		// Text that fails to parse gives an empty set instead of null.
		return modelClasses == null ? new ModelClasses() : modelClasses;
	}
}
