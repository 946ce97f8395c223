// Stand-in for Neptus's image helpers (pt.lsts.neptus.util). Images named by path are class-path resources.
package pt.lsts.neptus.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ImageUtils {

	private static BufferedImage getImage(String path) {
		URL url = ImageUtils.class.getClassLoader().getResource(path.startsWith("/") ? path.substring(1) : path);
		if (url == null)
			throw new IllegalArgumentException("No image resource " + path);
		try {
			return ImageIO.read(url);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static Icon getIcon(String path) {
		return new ImageIcon(getImage(path));
	}

	public static BufferedImage createCompatibleImage(int width, int height, int transparency) {
		return new BufferedImage(width, height,
				transparency == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
	}

	/** @param fast nearest-neighbour when true, bilinear otherwise */
	public static Image getScaledImage(BufferedImage image, int width, int height, boolean fast) {
		BufferedImage scaled = createCompatibleImage(Math.max(1, width), Math.max(1, height), image.getTransparency());
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, fast ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
				: RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
		g.dispose();
		return scaled;
	}

	public static Image getScaledImage(String path, int width, int height) {
		return getScaledImage(getImage(path), width, height, false);
	}

	public static Image getFasterScaledInstance(BufferedImage image, int width, int height) {
		return getScaledImage(image, width, height, true);
	}
}
