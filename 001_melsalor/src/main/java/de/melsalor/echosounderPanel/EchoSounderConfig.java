/*
 * Holds the user-editable settings of the echosounder analyzer, exposed to a property sheet
 * through the NeptusProperty annotations on its public fields. The constructor fills the fields
 * from conf/echosounderMRA.properties, and saveProps writes them back to the same file. The
 * PropertiesProvider methods let an editor read, validate and set these fields through
 * PluginUtils, and isEqual lets callers detect whether any setting differs between two instances.
 */
package de.melsalor.echosounderPanel;

import com.l2fprod.common.propertysheet.DefaultProperty;
import com.l2fprod.common.propertysheet.Property;

import de.melsalor.echosounder.EchosounderDeviceType;

import java.awt.Color;

import pt.lsts.neptus.colormap.ColorMap;
import pt.lsts.neptus.colormap.ColorMapFactory;
import pt.lsts.neptus.gui.PropertiesProvider;
import pt.lsts.neptus.i18n.I18n;
import pt.lsts.neptus.plugins.NeptusProperty;
import pt.lsts.neptus.plugins.NeptusProperty.LEVEL;
import pt.lsts.neptus.plugins.PluginUtils;

public class EchoSounderConfig implements PropertiesProvider {

    @NeptusProperty(name = "Device Type", userLevel = LEVEL.REGULAR, category = "Echosounder analyzer")
    public EchosounderDeviceType deviceType = EchosounderDeviceType.S2C_VERSION_2;

    @NeptusProperty(name = "Gamma Correction Coefficient", userLevel = LEVEL.REGULAR, category = "Echosounder analyzer")
    public double gamma = 1;

    @NeptusProperty(name = "Norming factor [0.01, 65535.0]", userLevel = LEVEL.REGULAR, category = "Echosounder analyzer")
    public double norm = 3000;

    @NeptusProperty(name = "Autonorming", userLevel = LEVEL.REGULAR, category = "Echosounder analyzer")
    public boolean isAutoNorm = true;

    @NeptusProperty(name = "Color map", userLevel = LEVEL.REGULAR, category = "Echosounder analyzer")
    public ColorMap colorMap = ColorMapFactory.createJetColorMap();

    @NeptusProperty(name = "History size", userLevel = LEVEL.REGULAR, category = "Echosounder analyzer")
    public int historySize = 500;

    @NeptusProperty(name = "Display Raw Data", category = "Echosounder analyzer Developer", description = "The values is applied only after reopening the log file")
    public boolean displayRawData = true;

    @NeptusProperty(name = "Dynamic Range", userLevel = LEVEL.REGULAR, category = "Echosounder analyzer", description = "To show echosounder data using current max range")
    public boolean ifDynamicRange = true;
    
    @NeptusProperty(name = "Ratio Depth Offset", userLevel = LEVEL.REGULAR, category = "Echosounder analyzer", description = "If dynamic range is ON, install percent of depth to have an offset from the bottom, f.e. 0.5 - 50 percent of max range")
    public double percentDepth = 0.5d;

    @NeptusProperty(name = "Use Median Filtering", category = "Filtering", description = "Enable median filtering of the measured depths. This allows to filter out outliers.")
    public boolean ifUseMedianFilterEchosounder = false;

    @NeptusProperty(name = "Median Filter Window Size",  category = "Filtering", description = "The window size for the median filter.")
    public int medianFilterRangeEchosounder = 11;
    
    @NeptusProperty(name = "Vehicle Pos HUD Color", userLevel = LEVEL.REGULAR, category = "Vehicle Pos HUD")
    public Color hudColor = Color.white;

    @NeptusProperty(name = "Vehicle Pos HUD Size", userLevel = LEVEL.REGULAR, category = "Vehicle Pos HUD")
    public int hudSize = 200;

    @NeptusProperty(name = "Vehicle Pos HUD Visible", userLevel = LEVEL.REGULAR, category = "Vehicle Pos HUD")
    public boolean hudVisible = true;

    /**
     * Loading runs before the object is returned, so when the file is readable a new instance
     * reflects the saved values rather than the field initializers.
     */
    public EchoSounderConfig() {
        loadProps();
    }

    
    
    /**
     * Any exception is printed and swallowed, so construction still completes and the instance
     * keeps usable field values.
     */
    protected void loadProps() {
        try {
            PluginUtils.loadProperties("conf/echosounderMRA.properties", this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the current field values to the file loadProps reads. A failure is only printed, so
     * the caller gets no signal that nothing was saved.
     */
    public void saveProps() {
        try {
            PluginUtils.saveProperties("conf/echosounderMRA.properties", this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public DefaultProperty[] getProperties() {
        return PluginUtils.getPluginProperties(this);
    }

    @Override
    public void setProperties(Property[] properties) {
        PluginUtils.setPluginProperties(this, properties);
    }

    @Override
    public String getPropertiesDialogTitle() {
        // The title is built from the plugin name that PluginUtils derives for this class.
        return I18n.textf("%plugin parameters", PluginUtils.getPluginName(getClass()));
    }

    @Override
    public String[] getPropertiesErrors(Property[] properties) {
        // Validation is delegated to PluginUtils, and the returned strings describe the rejected
        // values for the editor to show.
        return PluginUtils.validatePluginProperties(this, properties);
    }

    /**
     * Covers all fourteen settings fields. Doubles are compared with exact !=, so values that
     * differ only in the last bit count as different. The color map is compared by reference, so
     * two equal but distinct map objects also count as different, while the HUD color and device
     * type use equals. A null otherConfig, or a null hudColor or deviceType on this instance,
     * throws NullPointerException.
     */
    public boolean isEqual(EchoSounderConfig otherConfig) {
        if ((historySize != otherConfig.historySize)
                || (norm != otherConfig.norm)
                || (gamma != otherConfig.gamma)
                || colorMap != otherConfig.colorMap
                || isAutoNorm != otherConfig.isAutoNorm
                || displayRawData != otherConfig.displayRawData
                || ifDynamicRange != otherConfig.ifDynamicRange                
                || percentDepth != otherConfig.percentDepth
                || ifUseMedianFilterEchosounder != otherConfig.ifUseMedianFilterEchosounder
                || medianFilterRangeEchosounder != otherConfig.medianFilterRangeEchosounder
                || !hudColor.equals(otherConfig.hudColor)
                || hudSize != otherConfig.hudSize
                || hudVisible != otherConfig.hudVisible
                || !deviceType.equals(otherConfig.deviceType)) {

            return false;
        }
        return true;
    }

}
