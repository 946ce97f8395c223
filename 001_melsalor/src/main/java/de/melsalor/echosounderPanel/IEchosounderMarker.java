package de.melsalor.echosounderPanel;

import java.awt.geom.Point2D;
import java.util.Vector;

import pt.lsts.neptus.types.map.MarkElement;

public interface IEchosounderMarker {
    
    public void addMarker(EchosounderScanLine scanLine, double mbAltitude, Point2D sssXY0, Point2D sssXY1);
    public Vector<MarkElement> getMarks();

}
