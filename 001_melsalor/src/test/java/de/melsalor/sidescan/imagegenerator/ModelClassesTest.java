/*
 * Checks that ModelClasses, parsed from a JSON model_classes list, accepts a detection only for a
 * known, enabled class whose score reaches that class's threshold. It also checks that updating
 * from the detector's info keeps the settings of classes still listed, adds new ones with the
 * detector's conf_thresh and drops the rest.
 */
package de.melsalor.sidescan.imagegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class ModelClassesTest {

	@Test
	public void checksClassAndThresholdAndFollowsTheDetectorsClasses() throws Exception {
		ModelClasses classes = ModelClasses.valueOf(
				"{\"model_classes\": [{\"label\": \"tyre\", \"threshold\": 0.6, \"enabled\": true},"
						+ " {\"label\": \"rope\", \"threshold\": 0.2, \"enabled\": false}]}");
		// The threshold is inclusive: tyre passes at exactly 0.6 and fails at 0.59.
		assertTrue(classes.check("tyre", 0.6));
		assertFalse(classes.check("tyre", 0.59));
		assertFalse(classes.check("rope", 0.9)); // disabled
		assertFalse(classes.check("wreck", 0.9)); // unknown

		// the detector's classes: known ones keep their settings, new ones get its threshold, gone ones go
		classes.updateFromObjectDetectorInfo((JSONObject) new JSONParser().parse(
				"{\"model_classes\": [\"tyre\", \"wreck\"], \"model_config\": {\"conf_thresh\": 0.4}}"));
		assertEquals(0.6, classes.get("tyre").threshold, 0);
		assertEquals(0.4, classes.get("wreck").threshold, 0);
		assertTrue(classes.check("wreck", 0.4));
		assertNull(classes.get("rope"));
	}
}
