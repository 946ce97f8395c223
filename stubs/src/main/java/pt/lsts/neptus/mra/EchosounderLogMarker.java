// Stand-in for Neptus's echosounder log marker (pt.lsts.neptus.mra): a marked rectangle in echogram-image coordinates.
package pt.lsts.neptus.mra;

public class EchosounderLogMarker extends LogMarker {

	public double imageWidth, imageHeight;
	public double x, y, w, h;

	public EchosounderLogMarker(String label, double timestamp, double x, double y, double w, double h,
			double imageWidth, double imageHeight) {
		super(label, timestamp);
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}
}
