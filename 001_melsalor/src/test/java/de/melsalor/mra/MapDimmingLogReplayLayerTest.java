/*
 * Checks that the map-dimming replay layer can be applied in the MRA context, that while active it
 * makes a 50 by 50 renderer paint its map in the full opaque colour, and that deactivating it
 * brings back the colour seen before, and that the icon path in its plugin annotation loads as an
 * image from the classpath.
 */
package de.melsalor.mra;

import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.Test;

import pt.lsts.neptus.mra.replay.LogReplayComponent;
import pt.lsts.neptus.plugins.PluginDescription;
import pt.lsts.neptus.renderer2d.StateRenderer2D;
import pt.lsts.neptus.types.coord.LocationType;

public class MapDimmingLogReplayLayerTest {

	/**
	 * Paints the whole renderer into an offscreen RGB image and samples one pixel near the corner,
	 * masking the top byte so only the 24-bit colour is compared.
	 */
	private static int mapColour(StateRenderer2D renderer) {
		BufferedImage img = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		renderer.paint(g);
		g.dispose();
		return img.getRGB(5, 5) & 0xffffff;
	}

	@Test
	public void activateShowsTheMapOpaqueAndDeactivateDimsItAgain() throws Exception {
		StateRenderer2D renderer = new StateRenderer2D(new LocationType(53.5, 9.9), 1);
		renderer.setSize(50, 50);
		// Taken before any layer exists, so it is the renderer's default look; the later
		// assertNotEquals proves it differs from the opaque colour, else the restore check would
		// pass without proving anything.
		int dimmed = mapColour(renderer);
		MapDimmingLogReplayLayer layer = new MapDimmingLogReplayLayer();
		assertTrue(layer.canBeApplied(null, LogReplayComponent.Context.MRA));

		layer.activate(renderer);
		assertEquals(0xaad2f0, mapColour(renderer));
		layer.deactivate(renderer);
		assertEquals(dimmed, mapColour(renderer));
		assertNotEquals(0xaad2f0, dimmed);

		String icon = MapDimmingLogReplayLayer.class.getAnnotation(PluginDescription.class).icon();
		assertNotNull(ImageIO.read(getClass().getClassLoader().getResource(icon)));
	}
}
