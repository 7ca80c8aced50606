package com.sellevex.rippll;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sellevex.rippll.standin.StandInServer;

import java.io.FileInputStream;
import java.net.BindException;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.Callable;

/** Starts the web service stand-in where res/raw/application.properties points, and waits on the app's threads. */
public class StandIn {

	private static boolean started;

	public static synchronized void start() throws Exception {
		if (!started) {
			Properties properties = new Properties();
			properties.load(new FileInputStream("res/raw/application.properties"));
			try {
				StandInServer.start(new URL(properties.getProperty("webServiceUrl")).getPort());
			} catch (BindException e) {
				// already started by a test class loaded in another sandbox
			}
			started = true;
		}
	}

	/** Runs the main looper until the condition holds: background threads post their results to it. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
