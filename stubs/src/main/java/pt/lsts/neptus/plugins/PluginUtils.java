// Stand-in for Neptus's plug-in utilities (pt.lsts.neptus.plugins): an object's @NeptusProperty fields as
// l2fprod properties, and loaded from and saved to properties files under conf/ in the working directory.
package pt.lsts.neptus.plugins;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

import com.l2fprod.common.beans.editor.ComboBoxPropertyEditor;
import com.l2fprod.common.propertysheet.DefaultProperty;
import com.l2fprod.common.propertysheet.Property;

import pt.lsts.neptus.colormap.ColorMap;
import pt.lsts.neptus.colormap.ColorMapFactory;
import pt.lsts.neptus.gui.PropertiesEditor;
import pt.lsts.neptus.gui.PropertiesProvider;

public class PluginUtils {

	private static List<Field> fields(Object obj) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.isAnnotationPresent(NeptusProperty.class)) {
					f.setAccessible(true);
					fields.add(f);
				}
		return fields;
	}

	private static String key(Field f) {
		String name = f.getAnnotation(NeptusProperty.class).name();
		return name.isEmpty() ? f.getName() : name;
	}

	private static Object get(Field f, Object obj) {
		try {
			return f.get(Modifier.isStatic(f.getModifiers()) ? null : obj);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Field f, Object obj, Object value) {
		try {
			if (value instanceof String && f.getType() != String.class)
				value = fromString(f.getType(), (String) value);
			f.set(Modifier.isStatic(f.getModifiers()) ? null : obj, value);
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			throw new IllegalArgumentException("Cannot set " + key(f) + " to " + value, e);
		}
	}

	private static String toString(Object value) {
		if (value instanceof Color)
			return String.format("#%06x", ((Color) value).getRGB() & 0xffffff);
		return value instanceof File ? ((File) value).getPath() : String.valueOf(value);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object fromString(Class<?> type, String text) throws ReflectiveOperationException {
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(text.trim());
		if (type == long.class || type == Long.class)
			return Long.valueOf(text.trim());
		if (type == double.class || type == Double.class)
			return Double.valueOf(text.trim());
		if (type == float.class || type == Float.class)
			return Float.valueOf(text.trim());
		if (type == short.class || type == Short.class)
			return Short.valueOf(text.trim());
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(text.trim());
		if (type == File.class)
			return new File(text);
		if (type == Color.class)
			return Color.decode(text.trim());
		if (type == ColorMap.class)
			return ColorMapFactory.getColorMapByName(text.trim());
		if (type.isEnum())
			return Enum.valueOf((Class<Enum>) type, text.trim());
		return type.getMethod("valueOf", String.class).invoke(null, text);
	}

	public static void loadProperties(Properties props, Object obj) {
		for (Field f : fields(obj))
			if (props.containsKey(key(f)))
				set(f, obj, props.getProperty(key(f)));
	}

	/** @param flag not used here: every property is saved */
	public static Properties saveProperties(Object obj, boolean flag) {
		Properties props = new Properties();
		for (Field f : fields(obj))
			if (get(f, obj) != null)
				props.setProperty(key(f), toString(get(f, obj)));
		return props;
	}

	public static void loadProperties(String file, Object obj) throws IOException {
		Properties props = new Properties();
		try (Reader in = new FileReader(file)) {
			props.load(in);
		}
		loadProperties(props, obj);
	}

	public static void saveProperties(String file, Object obj) throws IOException {
		File f = new File(file);
		if (f.getAbsoluteFile().getParentFile() != null)
			f.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer out = new FileWriter(f)) {
			saveProperties(obj, true).store(out, getPluginName(obj.getClass()));
		}
	}

	private static String profileFile(Object obj, String profile) {
		return "conf/" + obj.getClass().getName() + "." + profile + ".properties";
	}

	/** Loads the profile saved for the object's class; keeps the defaults when none was saved. */
	public static void loadProperties(Object obj, String profile) {
		if (new File(profileFile(obj, profile)).canRead()) {
			try {
				loadProperties(profileFile(obj, profile), obj);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public static void saveProperties(Object obj, String profile) {
		try {
			saveProperties(profileFile(obj, profile), obj);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static PluginProperty[] getPluginProperties(Object obj) {
		List<PluginProperty> props = new ArrayList<>();
		for (Field f : fields(obj)) {
			NeptusProperty np = f.getAnnotation(NeptusProperty.class);
			PluginProperty p = new PluginProperty();
			p.setName(key(f));
			p.setDisplayName(key(f));
			p.setCategory(np.category().isEmpty() ? getPluginName(obj.getClass()) : np.category());
			p.setShortDescription(np.description().isEmpty() ? key(f) : np.description());
			p.setType(f.getType());
			p.setValue(get(f, obj));
			p.setEditable(true);
			Object[] choices = f.getType().isEnum() ? f.getType().getEnumConstants()
					: f.getType() == ColorMap.class ? ColorMap.cmaps : null;
			if (np.editorClass() != Void.class) {
				PropertiesEditor.getPropertyEditorRegistry().registerEditor(p,
						np.editorClass().asSubclass(java.beans.PropertyEditor.class));
			} else if (choices != null) {
				ComboBoxPropertyEditor editor = new ComboBoxPropertyEditor();
				editor.setAvailableValues(choices);
				PropertiesEditor.getPropertyEditorRegistry().registerEditor(p, editor);
			}
			props.add(p);
		}
		return props.toArray(new PluginProperty[0]);
	}

	/** Writes the values of the properties back into the fields with their names. */
	public static void setPluginProperties(Object obj, Property[] properties) {
		for (Property p : properties)
			for (Field f : fields(obj))
				if (key(f).equals(p.getName()))
					set(f, obj, p.getValue());
	}

	/** No validation is done here: an empty list of errors. */
	public static String[] validatePluginProperties(Object obj, Property[] properties) {
		return new String[0];
	}

	public static String getPluginName(Class<?> clazz) {
		PluginDescription pd = clazz.getAnnotation(PluginDescription.class);
		return pd == null || pd.name().isEmpty() ? clazz.getSimpleName() : pd.name();
	}

	/**
	 * This stub returns the text unchanged, whereas Neptus looks up a translation for it.
	 */
	public static String i18nTranslate(String text) {
		return text;
	}

	public static boolean editPluginProperties(Object obj, boolean editable) {
		return editPluginProperties(obj, editable, null);
	}

	/** @return true when the dialog was cancelled */
	public static boolean editPluginProperties(Object obj, boolean editable, Component parent) {
		return PropertiesEditor.editProperties(new PropertiesProvider() {
			@Override
			public DefaultProperty[] getProperties() {
				return getPluginProperties(obj);
			}

			@Override
			public void setProperties(Property[] properties) {
				setPluginProperties(obj, properties);
			}

			@Override
			public String getPropertiesDialogTitle() {
				return getPluginName(obj.getClass()) + " properties";
			}

			@Override
			public String[] getPropertiesErrors(Property[] properties) {
				return validatePluginProperties(obj, properties);
			}
		}, parent instanceof Window ? (Window) parent : parent == null ? null : SwingUtilities.getWindowAncestor(parent),
				editable);
	}
}
