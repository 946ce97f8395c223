// Stand-in for Neptus's map change event (pt.lsts.neptus.mp): only named as a type.
package pt.lsts.neptus.mp;

public class MapChangeEvent {
}
