package com.qualeto.android;

import android.app.Activity;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app's launcher under Robolectric against the stand-in server, prints what
 * the screen shows and saves a screenshot to target/screenshot.png.
 * Run with `mvn -q test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@BeforeClass
	public static void startServer() throws Exception {
		// Before the application starts, which reads server.url.
		System.out.println("stand-in server at " + TestSupport.server().url());
	}

	@Test
	public void launch() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		Activity shown = host.settle(3000, 30000);
		System.out.println("== " + shown.getClass().getSimpleName() + " shows:");
		System.out.println(host.screenText());
		System.out.println("screenshot: " + host.screenshot(new File("target/screenshot.png")).getAbsolutePath());
	}

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(LaunchApp.class).wasSuccessful() ? 0 : 1);
	}
}
