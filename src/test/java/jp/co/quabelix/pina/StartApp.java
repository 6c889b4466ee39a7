package jp.co.quabelix.pina;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as the launcher does, against the backend replacement, lets the clock run
 * through the splash and prints the screen. Not part of the test run:
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		System.out.println("backend: " + AppRun.startServer());
		ActivityMain activity = AppRun.launch(AppRun.launcherIntent()).get();
		View screen = activity.getWindow().getDecorView();
		System.out.println("splash: " + AppRun.texts(screen));
		AppRun.idleFor(2000);
		AppRun.waitForNetwork(3000);
		System.out.println("screen: " + AppRun.texts(screen));
		System.out.println("picture: " + AppRun.savePng(screen, "screen.png").getAbsolutePath());
	}
}
