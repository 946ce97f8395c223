/*
 * Parses small JSON layers with json-simple, passes their arrays to AOIJSONUtil's static methods
 * and checks the resulting AOIJSONObj lists: their tags, names, types, confidences and
 * coordinates. Edits are written back into a layer, serialised with toJSONString and parsed again,
 * so each check sees the text a file would hold. One test builds the upload JSON and checks the
 * centre and size that coordinatesToRect gives.
 */
package de.melsalor.aoi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

import de.melsalor.aoi.AOIJSONUtil.AOIJSONObj;

/** The JSON layer of an AOI: detections and areas read from it, edits written back, the upload JSON. */
public class AOIJSONUtilTest {

	/**
	 * Numbers appear both as JSON numbers and as strings. The first two aois share a label and
	 * corners, once written as strings and once as numbers; the third is tire.
	 */
	static final String LAYER = "{\"tags\":{\"vehicle\":\"auv1\"},"
			+ "\"detected_objects\":[{\"label\":\"rock\",\"occurrences\":["
			+ "{\"coordinates\":[0.1,0.2,0.3,0.4],\"confidence\":0.9},{\"coordinates\":[\"0.5\",\"0.5\",\"0.6\",\"0.7\"],\"confidence\":\"0.4\"}]}],"
			+ "\"aois\":[{\"label\":\"wreck\",\"coordinates\":[\"0.1\",\"0.1\",\"0.2\",\"0.2\"]},"
			+ "{\"label\":\"wreck\",\"coordinates\":[0.1,0.1,0.2,0.2]},{\"label\":\"tire\",\"coordinates\":[0.1,0.1,0.2,0.2]}]}";

	@Test
	public void layerIsReadWithNumbersOrStringsAndWithoutDuplicateAreas() throws Exception {
		JSONObject layer = (JSONObject) new JSONParser().parse(LAYER);
		List<AOIJSONObj> detected = AOIJSONUtil.getDetectedObjectsCoordinates((JSONArray) layer.get("detected_objects"));
		// Each occurrence becomes its own entry, so rock's two occurrences give 2.
		assertEquals(2, detected.size());
		assertEquals("rock", detected.get(1).tag);
		assertEquals("daoi", detected.get(1).type);
		// The second occurrence's confidence is the string "0.4", read as the number 0.4.
		assertEquals(0.4, detected.get(1).confidence, 1e-9);
		assertArrayEquals(new double[] { 0.5, 0.5, 0.6, 0.7 }, detected.get(1).getCoordinates(), 1e-9);

		// Of the three aois, the two wreck entries count as one, since their corners are equal
		// once strings are read as numbers; that leaves 2, with tire second.
		List<AOIJSONObj> areas = AOIJSONUtil.getAOICoordinates(null, (JSONArray) layer.get("aois"));
		assertEquals(2, areas.size());
		assertEquals("tire", areas.get(1).tag);
	}

	@Test
	public void editsAreWrittenBackIntoTheLayer() throws Exception {
		JSONObject layer = (JSONObject) new JSONParser().parse(LAYER);
		AOIJSONObj area = new AOIJSONObj("wreck", "AOI_1", new double[] { 0.1, 0.2, 0.3, 0.4 }, "aoi");
		AOIJSONObj rock = new AOIJSONObj("rock", "DAOI_0", new double[] { 0.5, 0.6, 0.7, 0.8 }, "daoi");
		rock.setConfidence(0.75);
		// Given one area and one detection, the layer's aois and detected_objects are replaced by
		// these two.
		JSONObject written = AOIJSONUtil.updateJSONCoordinatesInfo(layer, new ArrayList<>(List.of(area, rock)));
		JSONObject reread = (JSONObject) new JSONParser().parse(written.toJSONString());

		// The tags block, which no edit touches, comes through unchanged.
		assertEquals("{\"vehicle\":\"auv1\"}", reread.get("tags").toString());
		List<AOIJSONObj> areas = AOIJSONUtil.getAOICoordinates(null, (JSONArray) reread.get("aois"));
		// The three aois in LAYER are replaced by the single area that was passed in.
		assertEquals(1, areas.size());
		assertArrayEquals(area.getCoordinates(), areas.get(0).getCoordinates(), 1e-9);
		List<AOIJSONObj> detected = AOIJSONUtil.getDetectedObjectsCoordinates((JSONArray) reread.get("detected_objects"));
		assertEquals(1, detected.size());
		// The confidence set with setConfidence is the one written, not the 0.9 or 0.4 that LAYER
		// held.
		assertEquals(0.75, detected.get(0).confidence, 1e-9);
		assertArrayEquals(rock.getCoordinates(), detected.get(0).getCoordinates(), 1e-9);
	}

	@Test
	public void uploadJsonGroupsByTagWithCentreAndSize() {
		AOIJSONObj a = new AOIJSONObj("rock", "A", new double[] { 0.1, 0.2, 0.3, 0.6 }, "aoi");
		AOIJSONObj b = new AOIJSONObj("rock", "B", new double[] { 0.5, 0.5, 0.7, 0.9 }, "daoi");
		JSONObject upload = AOIJSONUtil.filloutUploadJSON("image7", new JSONObject(), new ArrayList<>(List.of(a, b)));
		JSONArray objects = (JSONArray) upload.get("objects");
		// Both entries are tagged rock, an aoi and a daoi, so they form one object with 2
		// occurrences.
		assertEquals(1, objects.size());
		JSONArray occurrences = (JSONArray) ((JSONObject) objects.get(0)).get("occurrences");
		assertEquals(2, occurrences.size());
		double[] centreSize = AOIJSONUtil.coordinatesToRect((JSONArray) ((JSONObject) occurrences.get(0)).get("coordinates"));
		// Corners (0.1,0.2,0.3,0.6) give centre ((0.1+0.3)/2, (0.2+0.6)/2) = (0.2,0.4) and size
		// (0.3-0.1, 0.6-0.2) = (0.2,0.4).
		assertArrayEquals(new double[] { 0.2, 0.4, 0.2, 0.4 }, centreSize, 1e-9);
		// The image name goes under tags as filename.
		assertEquals("image7", ((JSONObject) upload.get("tags")).get("filename"));
	}

	/** Whole numbers in the layer (0, 1) are coordinates and confidences too. */
	@Test
	public void wholeNumbersAreReadAsCoordinatesAndConfidences() throws Exception {
		// json-simple parses whole numbers as Long, so these values arrive as Long rather than
		// Double.
		JSONArray detected = (JSONArray) new JSONParser()
				.parse("[{\"label\":\"rock\",\"occurrences\":[{\"coordinates\":[0,0,1,1],\"confidence\":1}]}]");
		AOIJSONObj rock = AOIJSONUtil.getDetectedObjectsCoordinates(detected).get(0);
		assertArrayEquals(new double[] { 0, 0, 1, 1 }, rock.getCoordinates(), 0);
		assertEquals(1, rock.confidence, 0);
	}

	/** A layer of user areas gets each area's own coordinates; an area without any is left out. */
	@Test
	public void userAreasKeepTheirOwnCoordinates() {
		// Rectangles are keyed 1 to 3, one for each entry of info.
		HashMap<Long, AOIRectangle> rectangles = new HashMap<>();
		for (long t = 1; t <= 3; t++)
			rectangles.put(t, new AOIRectangle(t, false));
		ArrayList<Object> info = new ArrayList<>();
		info.add(new ArrayList<>(List.of(0.1, 0.1, 0.2, 0.2)));
		// The second area has no coordinates and is left out, so 2 areas remain: the first and the
		// third.
		info.add(null);
		info.add(new ArrayList<>(List.of(0.5, 0.6, 0.7, 0.8)));
		JSONObject layer = AOIJSONUtil.addJSONCoordinatesInfo(AOIObject.AOI_TYPE.USER, new JSONObject(), info, rectangles);
		List<AOIJSONObj> areas = AOIJSONUtil.getAOICoordinates(null, (JSONArray) layer.get("aois"));
		assertEquals(2, areas.size());
		assertArrayEquals(new double[] { 0.1, 0.1, 0.2, 0.2 }, areas.get(0).getCoordinates(), 1e-9);
		assertArrayEquals(new double[] { 0.5, 0.6, 0.7, 0.8 }, areas.get(1).getCoordinates(), 1e-9);
	}

	/** Each detection of a layer has a name of its own, also where a tag has several. */
	@Test
	public void detectionsOfATagWithSeveralHaveNamesOfTheirOwn() throws Exception {
		JSONArray detected = (JSONArray) new JSONParser().parse("[{\"label\":\"rock\",\"occurrences\":["
				+ "{\"coordinates\":[0.1,0.2,0.3,0.4],\"confidence\":0.9},{\"coordinates\":[0.5,0.5,0.6,0.7],\"confidence\":0.4}]},"
				+ "{\"label\":\"tire\",\"occurrences\":[{\"coordinates\":[0.8,0.8,0.9,0.9],\"confidence\":0.3}]}]");
		List<String> names = new ArrayList<>();
		for (AOIJSONObj d : AOIJSONUtil.getDetectedObjectsCoordinates(detected))
			names.add(d.label);
		// Numbering runs across tags, not from 0 for each tag: rock's two occurrences get 0 and 1,
		// and tire's gets 2.
		assertEquals(List.of("DAOI_0", "DAOI_1", "DAOI_2"), names);
	}
}
