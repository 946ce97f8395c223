// Stand-in for Neptus's configuration listener (pt.lsts.neptus.plugins).
package pt.lsts.neptus.plugins;

public interface ConfigurationListener {
	void propertiesChanged();
}
