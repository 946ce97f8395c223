/*
 * Checks the SensorMessage protobuf classes: a message with samples, a GPS error and Predicate
 * observations survives serialisation with equal values and hash. Unset optional fields read back
 * as their defaults, and builders refuse samples or predicates missing required fields.
 */
package org.pritador.trex;

import static org.junit.Assert.*;

import org.junit.Test;
import org.pritador.trex.Sensor.SensorMessage;

public class SensorTest {

	/**
	 * Every sample built here has depth, which a sample needs before its message can be built.
	 */
	private static SensorMessage.Sample.Builder sample(long utime) {
		return SensorMessage.Sample.newBuilder().setUtime(utime).setNorthing(4070000f)
				.setEasting(590000f).setDepth(12.5f);
	}

	private static Trex.Predicate observation(String object, String predicate) {
		return Trex.Predicate.newBuilder().setObject(object).setPredicate(predicate).build();
	}

	@Test
	public void roundTripKeepsValuesAndDefaults() throws Exception {
		SensorMessage msg = SensorMessage.newBuilder()
				.addSample(sample(1000).setTemperature(11.2f).setSystemId("auv1"))
				.addSample(sample(2000).setUtmZone(32).setUtmLetter("U"))
				.setGpsFix(SensorMessage.GpsError.newBuilder().setFromTime(1).setToTime(2).setNorthingErrorRate(0.5f))
				.addObservations(observation("estimator", "Holds"))
				.addObservations(observation("navigator", "At"))
				.build();

		SensorMessage back = SensorMessage.parseFrom(msg.toByteArray());
		assertEquals(msg, back);
		assertEquals(msg.hashCode(), back.hashCode());
		assertEquals(2, back.getSampleCount());
		assertEquals(1000, back.getSample(0).getUtime());
		assertEquals(11.2f, back.getSample(0).getTemperature(), 0f);
		assertEquals("auv1", back.getSample(0).getSystemId());
		// The first sample sets no UTM fields, so they read as the defaults 10 and "N" while
		// hasUtmZone stays false.
		assertEquals(10, back.getSample(0).getUtmZone());
		assertEquals("N", back.getSample(0).getUtmLetter());
		assertFalse(back.getSample(0).hasUtmZone());
		assertEquals(32, back.getSample(1).getUtmZone());
		assertEquals("U", back.getSample(1).getUtmLetter());
		assertEquals(0.5f, back.getGpsFix().getNorthingErrorRate(), 0f);
		assertEquals("navigator", back.getObservations(1).getObject());
		assertEquals("At", back.getObservations(1).getPredicate());
		assertTrue(back.toString().contains("predicate: \"Holds\""));
		// The observations field is typed by the Predicate message of the trex package.
		assertEquals("org.pritador.trex.Predicate",
				SensorMessage.getDescriptor().findFieldByName("observations").getMessageType().getFullName());
	}

	@Test
	public void missingRequiredFieldsAreRefused() {
		SensorMessage.Builder noDepth = SensorMessage.newBuilder()
				.addSample(SensorMessage.Sample.newBuilder().setUtime(1).setNorthing(1f).setEasting(1f).buildPartial());
		assertFalse(noDepth.isInitialized());
		try {
			noDepth.build();
			fail("a sample without depth was built");
		} catch (RuntimeException expected) {
		}

		// The same applies to an observation that has an object but no predicate.
		SensorMessage.Builder noPredicate = SensorMessage.newBuilder().addSample(sample(1))
				.addObservations(Trex.Predicate.newBuilder().setObject("estimator").buildPartial());
		assertFalse(noPredicate.isInitialized());
		try {
			noPredicate.build();
			fail("an observation without predicate was built");
		} catch (RuntimeException expected) {
		}
	}
}
