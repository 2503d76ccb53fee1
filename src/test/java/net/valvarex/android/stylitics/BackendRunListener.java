package net.valvarex.android.stylitics;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import backend.Backend;

/**
 * Starts the backend replacement once for the whole test run, before any test class loads
 * StyliticsCommon (which reads the base-URL setting once), and points the setting at it.
 * Surefire registers it (pom.xml).
 */
public class BackendRunListener extends RunListener {

	@Override
	public void testRunStarted(Description description) throws Exception {
		int port = new Backend().start(0);
		System.setProperty("stylitics.api.url", "http://localhost:" + port + Backend.ROOT);
	}
}
