/*
 * Runs ST_NetworkManager against a LocalServer started before each test and stopped after it, and
 * checks the result codes its listener receives. Recorder keeps the first background-thread code
 * and the latest main-thread code, with 99 meaning no call yet. A latch releases the test when the
 * background callback arrives, while main-thread results land only when the test idles the main
 * looper. The timeout is static, so the stall test shortens it and teardown puts it back.
 */
package jp.nortetro.acp_net;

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

/** Timeouts, dropped downloads and uploads against a local server that stalls, cuts its answer short or keeps what it got. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ST_NetworkManagerTest {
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
		// setTimeout is called on the class, so a value set by one test would stay for every later
		// test without this reset.
		ST_NetworkManager.setTimeout(10000);
		server.stop();
	}

	private static class Recorder implements ST_OnNetworkResponseListener {
		final CountDownLatch background = new CountDownLatch(1);
		int backgroundCode = 99; int mainCode = 99;
		@Override public void onGetResponse(int accessId, int responseCode, String result) { mainCode = responseCode; }
		@Override public void onGetResponseInBackgroundThread(int accessId, int code, String result) {
			// Only the first background call is kept; any later one only counts down an already
			// open latch, which does nothing.
			if (background.getCount() > 0) backgroundCode = code;
			background.countDown();
		}
		@Override public void onUpdateDownloadState(int accessId, String url, long now, long total) {}
		@Override public void onGetDownloadFileDetail(int accessId, String url, long size, org.apache.http.Header type) {}
		@Override public void onUpdateUploadState(int accessId, String url, long now, long total) {}
	}

	@Test
	public void stalledServerTimesOutAsMinusOneOnBothThreads() throws Exception {
		ST_NetworkManager.setTimeout(500);
		Recorder r = new Recorder();
		new ST_NetworkManager(r).asyncPostData(302, base + "stall", new ArrayList<NameValuePair>(), false);
		assertTrue(r.background.await(10, TimeUnit.SECONDS));
		// The background callback can open the latch before the main-thread result is queued, so
		// the test waits briefly before draining the main looper.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, r.backgroundCode);
		assertEquals(-1, r.mainCode);
	}

	@Test
	public void droppedDownloadsAreErrorsAndLeaveNoFile() throws Exception {
		File file = new File(tmp.getRoot(), "ad.png");
		Recorder post = new Recorder();
		new ST_NetworkManager(post).asyncPostAndLoadFile(50002, base + "cut", file.getPath(), new ArrayList<NameValuePair>(), 30000, false);
		assertTrue(post.background.await(10, TimeUnit.SECONDS));
		assertEquals(-2, post.backgroundCode);
		assertFalse(file.exists());

		Recorder get = new Recorder();
		// The GET reuses the same target path, which the POST case has just shown to be empty.
		new ST_NetworkManager(get).asyncGetAndLoadFile(50002, base + "cut", file.getPath(), 30000, false);
		assertTrue(get.background.await(10, TimeUnit.SECONDS));
		assertEquals(-2, get.backgroundCode);
		assertFalse(file.exists());
	}

	@Test
	public void uploadWithoutListenerSendsTheWholeBodyInUtf8() throws Exception {
		File file = tmp.newFile("photo.png");
		ArrayList<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("comment", "駅前"));
		// With a null listener there is no callback to wait on, so the test reads the request body
		// the server kept, waiting up to five seconds for it.
		new ST_NetworkManager(null).asyncPostFile(400, base + "upload", file, "photo.png", params, true, false);
		String upload = server.bodies.poll(5, TimeUnit.SECONDS);
		assertTrue(upload, upload.contains("駅前"));
	}
}
