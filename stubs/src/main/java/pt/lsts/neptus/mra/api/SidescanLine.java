// Stand-in for Neptus's own sidescan line (pt.lsts.neptus.mra.api): one ping across the swath (port to starboard),
// its vehicle state, and its image, one pixel per sample, coloured through the SidescanParameters.
package pt.lsts.neptus.mra.api;

import java.awt.Color;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.SonarData;
import pt.lsts.neptus.mp.SystemPositionAndAttitude;
import pt.lsts.neptus.util.ImageUtils;

public class SidescanLine {

	public long timestampMillis;
	/** Range to each side, in metres. */
	public float range;
	public SystemPositionAndAttitude state;
	public float frequency;
	/** Samples normalised to [0, 1]; NaN where transparent. */
	public double[] data;
	/** The samples before slant-range correction. */
	public double[] realData;
	public boolean ifSlantRanged;
	public BufferedImage image;
	public SidescanParameters params;

	public SidescanLine(long timestampMillis, float range, SystemPositionAndAttitude state, float frequency,
			double[] data) {
		this.timestampMillis = timestampMillis;
		this.range = range;
		this.state = state;
		this.frequency = frequency;
		this.data = data;
	}

	public SidescanLine(SonarData ping, EstimatedState state) {
		this(ping.getTimestampMillis(), ping.getMaxRange(), new SystemPositionAndAttitude(state),
				(float) ping.getDouble("frequency"), samples(ping));
	}

	private static double[] samples(SonarData ping) {
		int bytes = ping.getBitsPerPoint() / 8;
		ByteBuffer bb = ByteBuffer.wrap(ping.getData()).order(ByteOrder.LITTLE_ENDIAN);
		double[] samples = new double[ping.getData().length / bytes];
		double norm = Math.pow(2, ping.getBitsPerPoint()) - 1;
		for (int i = 0; i < samples.length; i++)
			samples[i] = (bytes == 1 ? bb.get() & 0xFF : bb.getShort() & 0xFFFF) / norm;
		return samples;
	}

	/** Horizontal distance from nadir, in metres, of sample i. */
	private double distance(int i) {
		return Math.abs(i + 0.5 - data.length / 2.0) * 2 * range / data.length;
	}

	/**
	 * Maps each sample to its horizontal distance: the sample at horizontal distance d takes the slant-range sample
	 * at sqrt(d² + altitude²); beyond the range it is 0.
	 */
	public void correctSlantRange(double altitude) {
		realData = data.clone();
		int half = data.length / 2;
		for (int i = 0; i < data.length; i++) {
			double slant = Math.sqrt(distance(i) * distance(i) + altitude * altitude);
			int offset = (int) (slant * data.length / (2 * range));
			int src = i < half ? half - 1 - offset : half + offset;
			data[i] = src >= 0 && src < data.length ? realData[src] : 0;
		}
		ifSlantRanged = true;
	}

	/** Makes the water column transparent: the samples whose slant distance is below the vehicle's altitude. */
	public void makeNadirTransparent() {
		double altitude = state.getAltitude();
		for (int i = 0; i < data.length; i++) {
			double d = distance(i);
			double slant = ifSlantRanged ? Math.sqrt(d * d + altitude * altitude) : d;
			if (slant < altitude)
				data[i] = Double.NaN;
		}
	}

	public void updateImage(SidescanParameters params) {
		this.params = params;
		image = new BufferedImage(data.length, 1, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < data.length; i++) {
			Color c = Double.isNaN(data[i]) ? new Color(0, 0, 0, 0)
					: params.getColorMap().getColor(Math.min(1, data[i] * params.getGain()));
			image.setRGB(i, 0, c.getRGB());
		}
	}

	/** The scale from the image's bounds to a view of the given width. */
	public double getXScale(int width, Rectangle2D bounds) {
		return width / bounds.getWidth();
	}

	public Image getImage(int width, int height, SidescanParameters params) {
		if (image == null || params != this.params)
			updateImage(params);
		return ImageUtils.getScaledImage(image, width, height, true);
	}
}
