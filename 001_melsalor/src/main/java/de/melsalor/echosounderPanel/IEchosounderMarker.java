/*
 * Declares adding a marker tied to a scan line and two points, and reading back the marks.
 */
package de.melsalor.echosounderPanel;

import java.awt.geom.Point2D;
import java.util.Vector;

import pt.lsts.neptus.types.map.MarkElement;

public interface IEchosounderMarker {
    
    public void addMarker(EchosounderScanLine scanLine, double diff, Point2D end, Point2D start);
    public Vector<MarkElement> getMarks();

}
