/*
 * Runs ST_NetworkManager requests against a LocalServer's "stall" and "cut" paths and checks the
 * codes reported to an ST_OnNetworkResponseListener. A timeout must give -1 on both the background
 * and the main-thread callback. A download cut short must give -3 and leave no file behind. Each
 * test gets a fresh server, and the static timeout is reset afterwards.
 */
package jp.nortetro.netlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.nortetro.LocalServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Timeouts and dropped downloads against a local server that stalls or cuts its answer short. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ST_NetworkManagerTest {
	/**
	 * Gives the download a target path inside a folder that JUnit deletes after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private LocalServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		server = new LocalServer();
		base = server.base;
	}

	@After
	public void stopServer() {
		// setTimeout is static, so the 500 ms set by the timeout test is put back to 10000 for the
		// tests that follow.
		ST_NetworkManager.setTimeout(10000);
		server.stop();
	}

	private static class Recorder implements ST_OnNetworkResponseListener {
		/**
		 * The test thread waits on this latch, which opens at the first background callback.
		 */
		final CountDownLatch background = new CountDownLatch(1);
		/**
		 * 99 matches none of the expected codes, so an assertion fails if no callback ever set the
		 * code.
		 */
		int backgroundCode = 99; int mainCode = 99;
		/**
		 * mainCode is read only after the test idles the main looper, where this callback is
		 * expected to arrive.
		 */
		@Override public void onGetResponse(long accessId, int responseCode, String result) { mainCode = responseCode; }
		@Override public void onGetResponseInBackgroundThread(long accessId, int code, String result) {
			// Only the first background call is recorded: once the latch is at zero, later calls
			// cannot overwrite the code.
			if (background.getCount() > 0) backgroundCode = code;
			background.countDown();
		}
		@Override public void onUpdateDownloadState(long accessId, String url, long now, long total) {}
		@Override public void onUpdateUploadState(long accessId, String url, long now, long total) {}
		@Override public void onGetDownloadFileDetail(long accessId, String url, long size, org.apache.http.Header type) {}
	}

	@Test
	public void stalledServerTimesOutAsMinusOneOnBothThreads() throws Exception {
		ST_NetworkManager.setTimeout(500);
		Recorder r = new Recorder();
		new ST_NetworkManager(r).asyncPostData(302, base + "stall", new ArrayList<NameValuePair>(), false);
		assertTrue(r.background.await(10, TimeUnit.SECONDS));
		// The pause lets a main-thread callback, posted after the background one, reach the looper
		// queue before idle() drains it.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, r.backgroundCode);
		assertEquals(-1, r.mainCode);
	}

	@Test
	public void droppedDownloadIsAFileLoadErrorAndLeavesNoFile() throws Exception {
		Recorder r = new Recorder();
		File file = new File(tmp.getRoot(), "ad.png");
		ArrayList<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("id", "A1"));
		// The server cuts this answer short, so -3 is expected on the background callback and no
		// file may remain at the path.
		new ST_NetworkManager(r).asyncPostAndLoadFile(50002, base + "cut", file.getPath(), params, 30000, false);
		assertTrue(r.background.await(10, TimeUnit.SECONDS));
		assertEquals(-3, r.backgroundCode);
		assertFalse(file.exists());

		final CountDownLatch done = new CountDownLatch(1);
		ST_NetworkRunnable run = new ST_NetworkRunnable() {
			@Override public void run() { done.countDown(); }
		};
		// Repeats the same cut download through asyncPostAndLoadData. Here the result is checked
		// by waiting for run() and then expecting responseCode -3 on the runnable.
		new ST_NetworkManager(r).asyncPostAndLoadData(7, base + "cut", file.getPath(), params, 30000, false, false, run);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(-3, run.responseCode);
		assertFalse(file.exists());
	}
}
