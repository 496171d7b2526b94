/*
 * Starts one AdServers before a subclass's first test and stops it after the last, sharing it
 * through a static field that the tests read.
 */
package net.bradavo.show;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.AdServers;

/** Test base: the ad servers' stand-in runs while the test class runs. */
public abstract class WithStandIn {

	protected static AdServers servers;

	@BeforeClass
	public static void startServers() throws Exception {
		servers = AdServers.start();
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}
}
