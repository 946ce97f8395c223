/*
 * Shows a settings window with two property sheets. The left sheet edits the properties of the
 * console panel passed in, and the right sheet edits those of the SharedConfig singleton; the
 * right sheet is hidden unless "Advanced settings" is ticked. Each edit reaches propertyChange,
 * which records the new value in one changed-property array per side; OK and "Apply settings on
 * vehicle" write those arrays back. All reads and writes through PluginUtils run under one static
 * read/write lock. The load button only sets sendRequest, and a later call to update() copies the
 * reloaded SharedConfig values into the right sheet.
 */
package de.melsalor.sidescan.imagegenerator;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheet;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import pt.lsts.neptus.console.ConsolePanel;
import pt.lsts.neptus.gui.PropertiesEditor;
import pt.lsts.neptus.i18n.I18n;
import pt.lsts.neptus.plugins.PluginProperty;
import pt.lsts.neptus.plugins.PluginUtils;
import pt.lsts.neptus.util.GuiUtils;
import pt.lsts.neptus.util.conf.ConfigFetch;

public class ImageGeneratorSettingsPanel extends JFrame implements PropertyChangeListener {
    private JButton editSettingsBtn, saveSettingsBtn, loadSettingsBtn, okBtn;
    private PropertySheetPanel igPSP = new PropertySheetPanel();
    private PropertySheetPanel pluginPSP = new PropertySheetPanel();
    private JPanel pluginSettingsPanel = null;
    private JPanel igSettingsPanel = null;
    private JCheckBox advancedCheckBox = null;
    private JSplitPane splitPane = null;
    /**
     * Last divider position of the split pane, saved when the right sheet is hidden so that
     * showing it again restores the same width.
     */
    private int loc = 0;
    /**
     * Both arrays stay null until the first property edit; the buttons fall back to freshly read
     * properties while they are null.
     */
    private PluginProperty[] igChangedProperties = null;
    private PluginProperty[] pluginChangedProperties = null;
    private ImageGeneratorControlInterface imageGenerator;
    /**
     * Set by the load button and cleared by update(), so update() only overwrites the sheet after
     * a load was requested from this window.
     */
    public boolean sendRequest = false;
    private ConsolePanel pluginSettingsConsolePanel = null;
    /**
     * Static, so every instance shares it: getPluginProperties takes the read lock, and set and
     * save take the write lock, so reads may overlap but never a write.
     */
    public static ReadWriteLock accessLock = new ReentrantReadWriteLock();

	public ImageGeneratorSettingsPanel(ImageGeneratorControlInterface imageGenerator, ConsolePanel pluginSettings) {
		super();
		setSize(1300, 400);
		setIconImage(Toolkit.getDefaultToolkit().getImage(ConfigFetch.class.getResource("/images/neptus-icon.png")));
		GuiUtils.centerOnScreen(this);
		setTitle("Image Generator Settings");
		this.imageGenerator = imageGenerator;
		this.pluginSettingsConsolePanel = pluginSettings;
		// Must run after both fields are assigned, because building the sheets reads the console
		// panel's properties.
		initialize();
	}

    /**
     * Both sheets get the same settings: categories sorted, properties kept in declared order, and
     * editors and renderers taken from the shared PropertiesEditor registries.
     */
    private void initializePropertySheet(PropertySheetPanel pspLocal) {
        pspLocal.setSortingCategories(true);
        pspLocal.setSortingProperties(false);
        pspLocal.setDescriptionVisible(true);
        pspLocal.setMode(PropertySheet.VIEW_AS_CATEGORIES);
        pspLocal.setToolBarVisible(false);
        pspLocal.setEditorFactory(PropertiesEditor.getPropertyEditorRegistry());
        pspLocal.setRendererFactory(PropertiesEditor.getPropertyRendererRegistry());
    }
    
    private void initialize() {
        // The plugin side is built first because it creates advancedCheckBox, which the last step
        // of this method reads.
        pluginSettingsPanel = initializePluginSettings();
        igSettingsPanel = initializeIG();
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pluginSettingsPanel, igSettingsPanel);
        add(splitPane);
        splitPane.setOneTouchExpandable(false);
        splitPane.setDividerLocation(650);
        loc = splitPane.getDividerLocation();
        // The checkbox starts unticked, so the window opens with the right sheet hidden and the
        // divider shrunk to zero.
        showAdvancedSettings(advancedCheckBox.isSelected());
    }

    /**
     * Hiding saves the divider position before zeroing the divider size; showing puts that
     * position and the look-and-feel divider size back. The left component is only ever made
     * visible, never hidden.
     */
    private void showAdvancedSettings(boolean ifShow) {
        if (ifShow) {
            splitPane.getLeftComponent().setVisible(true);
            splitPane.getRightComponent().setVisible(true);
            splitPane.setDividerLocation(loc);
            splitPane.setDividerSize((int) UIManager.get("SplitPane.dividerSize"));
        } else {
            loc = splitPane.getDividerLocation();
            splitPane.setDividerSize(0);
            splitPane.getRightComponent().setVisible(false);
        }
    }

    private JPanel initializePluginSettings() {
        JPanel pluginSettings = new JPanel();
        pluginSettings.setLayout(new MigLayout());
        initializePropertySheet(pluginPSP);

        PluginProperty[] consolePluginProperties = getPluginProperties(pluginSettingsConsolePanel);
        // Registering this window as listener is what routes every sheet edit to propertyChange.
        for(PluginProperty pluginProperty: consolePluginProperties) {
            pluginProperty.addPropertyChangeListener(this);
            pluginPSP.addProperty(pluginProperty);
        }
        advancedCheckBox = new JCheckBox("Advanced settings");
        advancedCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
		        // Guards against events that fire while initialize() is still building, before the
		        // right panel and split pane exist.
		        if (igSettingsPanel != null && splitPane != null) {
		            showAdvancedSettings(e.getStateChange() == ItemEvent.SELECTED);
		        }
			}
		});
        okBtn = new JButton(new AbstractAction(I18n.text("OK")) {
            public void actionPerformed(ActionEvent e) {
                // If nothing was edited, the properties read at construction time are written back
                // unchanged.
                pluginChangedProperties = pluginChangedProperties == null ? consolePluginProperties : pluginChangedProperties;
                setPluginProperties(pluginSettingsConsolePanel, pluginChangedProperties);
                savePluginProperties(pluginSettingsConsolePanel, "default");
                // Closes by dispatching WINDOW_CLOSING, so the frame's normal close handling runs
                // as if the user closed it.
                dispatchEvent(new WindowEvent(ImageGeneratorSettingsPanel.this, WindowEvent.WINDOW_CLOSING));
            }
        });
        pluginSettings.add(pluginPSP, "w 100%, h 100%,  grow, wrap");
        pluginSettings.add(okBtn, "sg buttons, split");
        pluginSettings.add(advancedCheckBox, "sg buttons, split");
        return pluginSettings;
    }
    
    /**
     * Returns whatever PluginUtils reports for obj, read while holding the shared read lock.
     */
    private PluginProperty[] getPluginProperties(Object obj) {
        Lock readLock = accessLock.readLock();
    	readLock.lock();
    	try {
    		return PluginUtils.getPluginProperties(obj);
    	}
    	finally {
    		readLock.unlock();
    	}
    }
    
    private void setPluginProperties(Object obj, Property[] props) {
        Lock writeLock = accessLock.writeLock();
    	writeLock.lock();
    	try {
    		PluginUtils.setPluginProperties(obj, props);
    	}
    	finally {
    		writeLock.unlock();
    	}
    }
    
    /**
     * Passes the name "default" through to PluginUtils.saveProperties while holding the write
     * lock.
     */
    private void savePluginProperties(Object obj, String defaultString) {
        Lock writeLock = accessLock.writeLock();
    	writeLock.lock();
    	try {
    		PluginUtils.saveProperties(obj, defaultString);
    	}
    	finally {
    		writeLock.unlock();
    	}
    }

    private JPanel initializeIG() {
        JPanel igSettingsPanel = new JPanel();
        igSettingsPanel.setLayout(new MigLayout());
        initializePropertySheet(igPSP);
        
        PluginProperty[] igPluginProperties = getPluginProperties(SharedConfig.getInstance());

        for(PluginProperty pluginProperty: igPluginProperties) {
            pluginProperty.addPropertyChangeListener(this);
            igPSP.addProperty(pluginProperty);
        }

        editSettingsBtn = new JButton(new AbstractAction(I18n.text("Apply settings on vehicle")) {
            public void actionPerformed(ActionEvent e) {
                // Same fallback as OK, but it targets SharedConfig, persists it with save(), and
                // then asks the image generator to reload its settings.
                igChangedProperties = igChangedProperties == null ? igPluginProperties : igChangedProperties;
                setPluginProperties(SharedConfig.getInstance(), igChangedProperties);
                SharedConfig.getInstance().save();
        		imageGenerator.refreshPluginSettings();
            }
        });
        saveSettingsBtn = new JButton(new AbstractAction(I18n.text("Save settings on vehicle")) {
            public void actionPerformed(ActionEvent e) {
                // Writes igPluginProperties, the same objects shown in the sheet, which
                // propertyChange has already updated. It then persists SharedConfig and sends the
                // save request.
                setPluginProperties(SharedConfig.getInstance(), igPluginProperties);
                SharedConfig.getInstance().save();
        		imageGenerator.refreshPluginSettings();
                imageGenerator.sendSaveParametersRequest();
            }
        });
        loadSettingsBtn = new JButton(new AbstractAction(I18n.text("Load settings from vehicle")) {
            public void actionPerformed(ActionEvent e) {
                // The flag is set before the request is sent, so a reply that leads to update() is
                // accepted.
                sendRequest = true;
                imageGenerator.sendLoadParametersRequest();
            }
        });

        igSettingsPanel.add(igPSP, "w 100%, h 100%,  grow, wrap");
        igSettingsPanel.add(editSettingsBtn, "sg buttons, split");
        igSettingsPanel.add(saveSettingsBtn, "sg buttons, split");
        igSettingsPanel.add(loadSettingsBtn, "sg buttons, split");
        return igSettingsPanel;
    }

    /**
     * Matches sheet properties to the current SharedConfig properties by exact name and copies
     * each matching value. For example, a sheet property "gain" takes the value of the config
     * property "gain", and names with no match keep their old value.
     */
    public void update() {
        if (!sendRequest) return;
        Property[] pspProperties = igPSP.getProperties();
        PluginProperty[] pluginProperties = getPluginProperties(SharedConfig.getInstance());
        for (Property pspProperty : pspProperties) {
            for (PluginProperty pluginProperty: pluginProperties) {
                if (pluginProperty.getName().compareTo(pspProperty.getName()) == 0) pspProperty.setValue(pluginProperty.getValue());
            }
        }
        sendRequest = false;
        igPSP.repaint();

    }
    
    /**
     * On the first change it reads a fresh array from the object; later calls reuse that array.
     * Only the first property with the given name gets the value, and if no name matches the array
     * comes back unchanged. The caller stores the returned array.
     */
    private PluginProperty[] propertiesChanged(PluginProperty[] changed, Object object, String name, Object value) {
        PluginProperty[] pluginProperties = changed == null ? getPluginProperties(object) : changed;
        for(final PluginProperty pr : pluginProperties) {
            if(pr.getName().compareTo(name) == 0) {
                    pr.setValue(value);
                    return pluginProperties;
            }
        }
        return pluginProperties;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    	if(evt.getSource() instanceof PluginProperty) {
        	PluginProperty pp = (PluginProperty) evt.getSource();
                // The same edit is applied by name to both the SharedConfig array and the
                // console-panel array, so a name that exists on both sides changes on both. The
                // first edit reads both objects.
                pp.setValue(evt.getNewValue());
                igChangedProperties = propertiesChanged(igChangedProperties, SharedConfig.getInstance(), pp.getName(), evt.getNewValue());
                pluginChangedProperties = propertiesChanged(pluginChangedProperties, pluginSettingsConsolePanel, pp.getName(), evt.getNewValue());
        }
    }
}
