/*
 * Sets reader's list, then plugin's, then reader's again. The second set replaces reader's first
 * list instead of merging with it, so reader prints only study_mode as true. unknown was never set
 * and prints null.
 */
package gatekeeper;

import java.util.Arrays;

import org.junit.Test;

/**
 * Uses GateKeeperStore as a caller would: sets the gatekeepers of two app ids, replaces one list,
 * and prints what each app id, and one never set, gives back. Run by the README's example command.
 */
public class GateKeeperExample {
	@Test
	public void run() {
		GateKeeperStore store = new GateKeeperStore();
		store.setGateKeepers("reader", Arrays.asList(new GateKeeper("red_letters", true), new GateKeeper("study_mode", false)));
		store.setGateKeepers("plugin", Arrays.asList(new GateKeeper("upgrade", true)));
		store.setGateKeepers("reader", Arrays.asList(new GateKeeper("study_mode", true)));

		for (String appId : new String[] {"reader", "plugin", "unknown"})
			System.out.println(appId + " -> " + store.getGateKeepers(appId));
	}
}
