package de.melsalor.examples;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import de.melsalor.mra.MapDimmingLogReplayLayer;
import pt.lsts.neptus.mra.replay.LogReplayComponent;
import pt.lsts.neptus.renderer2d.StateRenderer2D;
import pt.lsts.neptus.types.coord.LocationType;

/**
 * MRA's replay part for the map-dimming layer: activates and deactivates it on a stand-in map and saves the map
 * as it is painted each time (map-activated.png, map-deactivated.png in the given folder).
 */
public class MapDimmingExample {

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : ".");
		StateRenderer2D renderer = new StateRenderer2D(new LocationType(53.5, 9.9), 1);
		renderer.setSize(300, 200);
		MapDimmingLogReplayLayer layer = new MapDimmingLogReplayLayer();
		System.out.println(layer.getName() + ", applies to MRA: " + layer.canBeApplied(null, LogReplayComponent.Context.MRA));

		layer.activate(renderer);
		save(renderer, new File(dir, "map-activated.png"));
		layer.deactivate(renderer);
		save(renderer, new File(dir, "map-deactivated.png"));
	}

	private static void save(StateRenderer2D renderer, File file) throws Exception {
		BufferedImage img = new BufferedImage(renderer.getWidth(), renderer.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		renderer.paint(g);
		g.dispose();
		ImageIO.write(img, "png", file);
		System.out.printf("%s: map colour #%06x%n", file, img.getRGB(10, 10) & 0xffffff);
	}
}
