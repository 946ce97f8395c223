// Stand-in for Neptus's configuration fetcher (pt.lsts.neptus.util.conf): its class loader finds the console's art.
package pt.lsts.neptus.util.conf;

public class ConfigFetch {
}
