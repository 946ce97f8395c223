// Stand-in for Neptus's colour bar (pt.lsts.neptus.colormap): only named as a type.
package pt.lsts.neptus.colormap;

public class ColorBar {
}
