/*
 * Checks that GateKeeperStore keeps one list per app id, returns null for an id never set, and
 * replaces a list when it is set again. The first list is compared as a set, so its order is not
 * checked. The replacement is compared as a list, in order. New GateKeeper instances match the
 * stored ones only because they are equal by name and flag.
 */
package gatekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class GateKeeperStoreTest {
	@Test
	public void storesEachAppsListAndReplacesItWhenSetAgain() {
		GateKeeperStore store = new GateKeeperStore();
		store.setGateKeepers("app", Arrays.asList(new GateKeeper("a", true), new GateKeeper("b", false)));

		assertEquals(new HashSet<GateKeeper>(Arrays.asList(new GateKeeper("a", true), new GateKeeper("b", false))),
			new HashSet<GateKeeper>(store.getGateKeepers("app")));
		assertNull(store.getGateKeepers("other"));

		store.setGateKeepers("app", Arrays.asList(new GateKeeper("c", true)));
		assertEquals(Arrays.asList(new GateKeeper("c", true)), store.getGateKeepers("app"));
	}
}
