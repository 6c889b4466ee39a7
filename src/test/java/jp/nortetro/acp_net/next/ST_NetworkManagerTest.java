/*
 * Sends requests through ST_NetworkManager to a LocalServer started before each test and checks
 * the access id, status and text that each listener callback receives. The post helper sends a
 * two-field form, waits for the background callback, then idles the main looper so the main-thread
 * fields are filled as well. As the assertions show, a good answer maps to 0, the two HTTP error
 * answers to 1 and -2, an unreachable server to -2 with no text, and a download cut short to -3.
 */
package jp.nortetro.acp_net.next;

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

/** asyncPostData as Network calls it: a form POST, the body handed to both callbacks with the mapped status. */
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
	public void stopServer() { server.stop(); }

	/**
	 * Fields start at 99 so an untouched code is told apart from every mapped status; each
	 * callback overwrites them, so the last call wins.
	 */
	private static class Recorder implements ST_OnNetworkResponseListener {
		final CountDownLatch background = new CountDownLatch(1);
		long backgroundId; int backgroundCode = 99; String backgroundText;
		long mainId; int mainCode = 99; String mainText;
		@Override public void onGetResponse(long accessId, int responseCode, String result) {
			mainId = accessId; mainCode = responseCode; mainText = result;
		}
		@Override public void onGetResponseInBackgroundThread(long accessId, int code, String result) {
			backgroundId = accessId; backgroundCode = code; backgroundText = result; background.countDown();
		}
		@Override public void onUpdateDownloadState(long accessId, String url, long nowByte, long allByte) {}
		@Override public void onGetDownloadFileDetail(long accessId, String url, long size, org.apache.http.Header type) {}
		@Override public void onUpdateUploadState(long accessId, String url, long nowByte, long allByte) {}
	}

	private Recorder post(String path, boolean isSSL) throws Exception {
		Recorder recorder = new Recorder();
		ArrayList<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("operation", "login"));
		params.add(new BasicNameValuePair("keywords", "駅前"));
		new ST_NetworkManager(recorder).asyncPostData(302, base + path, params, isSSL);
		// The test allows up to ten seconds for the background callback; the main-thread callback
		// then runs when the looper is idled.
		assertTrue(recorder.background.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		return recorder;
	}

	@Test
	public void okBodyReachesBothCallbacksWithStatusZero() throws Exception {
		Recorder r = post("sena_user.php", true);
		// The text is the method followed by the form body, fields in list order, with 駅前 sent as
		// its UTF-8 bytes percent-encoded.
		String expected = "POST operation=login&keywords=%E9%A7%85%E5%89%8D";
		// Access ids are long in this listener, so 302 is compared as a long.
		assertEquals(302, r.backgroundId);
		assertEquals(0, r.backgroundCode);
		assertEquals(expected, r.backgroundText);
		assertEquals(302, r.mainId);
		assertEquals(0, r.mainCode);
		assertEquals(expected, r.mainText);
	}

	@Test
	public void httpErrorsMapToOneAndMinusTwo() throws Exception {
		Recorder missing = post("missing", false);
		assertEquals(1, missing.backgroundCode);
		assertEquals(1, missing.mainCode);
		Recorder broken = post("broken", false);
		assertEquals(-2, broken.backgroundCode);
		assertEquals(-2, broken.mainCode);
	}

	@Test
	public void uploadSendsTextPartsInUtf8() throws Exception {
		Recorder r = new Recorder();
		File file = tmp.newFile("photo.png");
		ArrayList<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("comment", "駅前"));
		new ST_NetworkManager(r).asyncPostFile(400, base + "upload", file, "photo.png", params, true, false);
		assertTrue(r.background.await(10, TimeUnit.SECONDS));
		assertEquals(0, r.backgroundCode);
		// The reply must contain 駅前 as sent, so the text part has to arrive in UTF-8.
		assertTrue(r.backgroundText, r.backgroundText.contains("駅前"));
	}

	@Test
	public void droppedDownloadIsAFileLoadErrorAndLeavesNoFile() throws Exception {
		Recorder r = new Recorder();
		File file = new File(tmp.getRoot(), "ad.png");
		ArrayList<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("id", "A1"));
		new ST_NetworkManager(r).asyncPostAndLoadFile(50002, base + "cut", file.getPath(), params, 30000, false);
		assertTrue(r.background.await(10, TimeUnit.SECONDS));
		assertEquals(-3, r.backgroundCode);
		assertFalse(file.exists());

		// asyncPostAndLoadData reports through the runnable rather than the listener: the test
		// waits for run() and then reads responseCode, so the code must already be set when run()
		// is called.
		final CountDownLatch done = new CountDownLatch(1);
		ST_NetworkRunnable run = new ST_NetworkRunnable() {
			@Override public void run() { done.countDown(); }
		};
		// Same cut-short path and target as above, now through asyncPostAndLoadData; the file
		// check after it shows nothing is left there either.
		new ST_NetworkManager(r).asyncPostAndLoadData(7, base + "cut", file.getPath(), params, 30000, false, false, run);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(-3, run.responseCode);
		assertFalse(file.exists());
	}

	@Test
	public void unreachableServerIsMinusTwo() throws Exception {
		// Stopping the server first makes the connection itself fail.
		server.stop();
		Recorder r = post("sena_user.php", true);
		assertEquals(-2, r.backgroundCode);
		assertEquals(null, r.backgroundText);
		assertEquals(-2, r.mainCode);
	}
}
