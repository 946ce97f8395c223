/*
 * Checks EstimatedStateProvider on a log written with TestSupport and on live input. It covers
 * filtering by entity, interpolation in time (with heading taken across ±π), lookups past the end,
 * pruning of old live states, and refusal of an unknown field.
 */
package de.melsalor;

import static de.melsalor.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pt.lsts.imc.EstimatedState;
import pt.lsts.neptus.util.llf.LsfLogSource;

public class EstimatedStateProviderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void statesFromALogInterpolatedAndLive() throws Exception {
		File dir = tmp.newFolder("log");
		writeLog(dir, entity(2, "Navigation"), entity(4, "Simulator"),
				msg(new EstimatedState(), 2, 10, "psi", Math.PI - 0.1, "depth", 1),
				msg(new EstimatedState(), 4, 10.5, "psi", 0, "depth", 50),
				msg(new EstimatedState(), 2, 11, "psi", -Math.PI + 0.1, "depth", 3));
		// Limited to Navigation, so the Simulator state at 10.5 with depth 50 is left out and the
		// times run from 10 to 11.
		EstimatedStateProvider esp = new EstimatedStateProvider(new LsfLogSource(dir, s -> { }), "Navigation");
		assertEquals(10, esp.getStartTime(), 0);
		assertEquals(11, esp.getEndTime(), 0);
		EstimatedState mid = esp.get(10.5);
		assertEquals(10.5, mid.getTimestamp(), 0);
		// Halfway between the states at 10 and 11, depth is (1 + 3) / 2 = 2.
		assertEquals(2, mid.getDouble("depth"), 1e-6);
		// psi goes from π − 0.1 to −π + 0.1 by the short way across ±π, so its size is π, not the
		// 0 a plain average would give.
		assertEquals(Math.PI, Math.abs(mid.getDouble("psi")), 1e-6);
		// 12 is past the last state at 11, so there is nothing to give.
		assertNull(esp.get(12));
		assertEquals(3, esp.getLast().getDouble("depth"), 1e-6);
		// Without an entity name, the Simulator state logged at exactly 10.5 is what comes back.
		assertEquals(50, new EstimatedStateProvider(new LsfLogSource(dir, s -> { })).get(10.5).getDouble("depth"), 0);

		// live: states added as they come, the old ones dropped
		EstimatedStateProvider live = new EstimatedStateProvider();
		assertNull(live.get(0));
		for (int t = 0; t < 5; t++)
			live.add(msg(new EstimatedState(), 2, t, "depth", t * 2));
		// Live states at t = 0 to 4 have depth 2t, so 2.5 interpolates to 5.
		assertEquals(5, live.get(2.5).getDouble("depth"), 1e-6);
		live.gc(1);
		// After gc(1), the states before 3 are gone.
		assertEquals(3, live.getStartTime(), 0);
		try {
			live.getProvider("speed");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
