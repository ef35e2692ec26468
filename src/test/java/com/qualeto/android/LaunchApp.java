package com.qualeto.android;

import android.app.Activity;
import android.graphics.Bitmap;

import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.fragment.ChannelListFragment;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app's launcher under Robolectric against the stand-in server, prints what
 * the screen (and its closed channel menu) shows and saves a screenshot to target/screenshot.png.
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
		// Native graphics loads Java's NIO buffer classes on the first thread that reaches it; when
		// that is a worker (image loading, push) the JVM aborts or hangs, so reach it here first.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		AppHost host = new AppHost();
		host.launch();
		Activity shown = host.settle(3000, 30000);
		if (shown instanceof MainActivity) {
			// The main screen fills its channel menu and its article list in the background.
			MainActivity main = (MainActivity) shown;
			// The list's adapter also counts the pull header, carousel and footer, so more than 3
			// means at least one article row.
			TestSupport.idleUntil(() -> TestSupport.readerList(main).getAdapter().getCount() > 3
					&& !TestSupport.readerList(main).isRefreshing()
					&& main.getFragment(ChannelListFragment.class).getChannelListAdapter().getCount() > 4, 30000);
			shown = host.settle(1000, 5000);
		}
		System.out.println("== " + shown.getClass().getSimpleName() + " shows:");
		System.out.println(host.screenText());
		if (shown instanceof MainActivity) {
			System.out.println("== its sliding channel menu (closed) holds:");
			System.out.println(AppHost.textOf(((MainActivity) shown).getSlidingMenu().getMenu()));
		}
		System.out.println("screenshot: " + host.screenshot(new File(buildDir(), "screenshot.png")).getAbsolutePath());
	}

	/** The build directory (target/ unless -Dbuild.dir says otherwise): the one above test-classes/. */
	private static File buildDir() throws Exception {
		// The class file sits at <build>/test-classes/com/qualeto/android/LaunchApp.class, five
		// levels below the build directory. The count follows the package depth and must change
		// with it. File(URI) takes only a file: URI, so this fails when the class is loaded from a
		// jar.
		File file = new File(LaunchApp.class.getResource("LaunchApp.class").toURI());
		for (int i = 0; i < 5; i++) {
			file = file.getParentFile();
		}
		return file;
	}

	public static void main(String[] args) {
		// Exit status is 0 only when every test passed.
		System.exit(JUnitCore.runClasses(LaunchApp.class).wasSuccessful() ? 0 : 1);
	}
}
