/*
 * Lazily created, process-wide singleton holding generator settings such as the FTP port, output
 * and model folders, vehicle name, sound speed and device type. Property values are loaded when it
 * is first created. The host name is the one setting that can be overridden by a system property.
 */
package de.melsalor.sidescan.imagegenerator;

import de.melsalor.sidescan.SidescanDeviceType;

import java.io.File;

import pt.lsts.neptus.NeptusLog;
import pt.lsts.neptus.gui.editor.FolderPropertyEditor;
import pt.lsts.neptus.plugins.NeptusProperty;
import pt.lsts.neptus.plugins.PluginUtils;

public class GlobalConfig {
	private static GlobalConfig instance = null;

	/**
	 * Synchronized, so concurrent first calls create just one instance.
	 */
	public static synchronized GlobalConfig getInstance() {
		if (instance == null) {
			instance = new GlobalConfig();
		}
		return instance;
	}

	public String hostName = "localhost";

	@NeptusProperty(name = "FTP Port", category = "FTP Server")
	public int ftpPort = 30021;

	@NeptusProperty(name = "Output Directory", editorClass = FolderPropertyEditor.class)
	public File outputDirectory = new File("");

	@NeptusProperty(name = "Vehicle Name")
	public String vehicleName = "sonobot-generic";

	@NeptusProperty(name = "Sound Speed in Water [m/s]")
	public double soundSpeedInWater = 1500;

	@NeptusProperty(name = "Side-scan Device Type")
	public SidescanDeviceType sideScanDeviceType = SidescanDeviceType.HYDRA_1200KHz;

	@NeptusProperty(name = "Use Simplified Time Coordinates Conversion")
	public boolean useSimplifiedTimeCoordinatesConversion = false;

	@NeptusProperty(name = "Model Directory", editorClass = FolderPropertyEditor.class)
	public File modelDirectory = new File("/home/devuser/models");

	private GlobalConfig() {
		PluginUtils.loadProperties(this, "default");
		// Read after the property load; if the property is set, it replaces the default
		// "localhost".
		final String hostNameProperty = System.getProperty("de.melsalor.imagegenerator.hostname");
		if (hostNameProperty != null) {
			hostName = hostNameProperty;
		}
		NeptusLog.pub().info("Local hostname for external URLs: " + hostName);
	}
}
