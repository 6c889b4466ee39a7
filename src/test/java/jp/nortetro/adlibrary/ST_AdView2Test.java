/*
 * Tests ST_AdView2 inside a real activity. setUp records the file path and data of each download
 * the view starts, each page shown as index:id, and each clicked id. ads builds the JSON list the
 * view is given. download writes a PNG at a started path and reports it loaded from another
 * thread. touch sends single touch events at a given x. The tests cover page building and version
 * caching, the data handed with each download, clean-up when the image folder is gone, auto
 * paging, and tap versus swipe.
 */
package jp.nortetro.adlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class ST_AdView2Test {

	private ST_AdView2 ad;
	/**
	 * Filled in the order the view starts downloads; startedData holds the data object passed with
	 * the path at the same index.
	 */
	private final List<String> started = new ArrayList<String>();
	private final List<Object> startedData = new ArrayList<Object>();
	private final List<String> shown = new ArrayList<String>();
	private final List<String> clicked = new ArrayList<String>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ad = new ST_AdView2(activity);
		ad.setVisibleSideBtns(false);
		ad.initLoader(new ST_AdNetworkStackLoader.ST_OnAdNetworkStackListener() {
			@Override public void onStartLoading(String filePath, Object data, ArrayList<NameValuePair> dataList) { started.add(filePath); startedData.add(data); }
			@Override public void onCompletedLoading(String filePath, ST_AdView2.Data data, boolean load1, boolean load2) { }
		});
		ad.setOnAdViewListener(new ST_OnAdViewListener() {
			@Override public void onShowAdView(int viewIndex, ST_AdView2.Data adData) { shown.add(viewIndex + ":" + adData.getId()); }
			@Override public void onClickAdView(ST_AdView2.Data adData) { clicked.add(adData.getId()); }
		});
		// A full-width, 120 px high layout gives the view a real size, so touches can aim at its
		// centre.
		activity.setContentView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes id and version in pairs: ads("AD01", "1") gives a one-element array whose entry has id
	 * AD01, ver 1, a url ending in /AD01 and spot false. An odd count of arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String ads(String... idVer) {
		StringBuilder s = new StringBuilder("[");
		for(int i = 0; i < idVer.length; i += 2) {
			if(i > 0) s.append(',');
			s.append("{\"id\":\"").append(idVer[i]).append("\",\"ver\":\"").append(idVer[i + 1])
					.append("\",\"url\":\"http://example.com/").append(idVer[i]).append("\",\"spot\":false}");
		}
		return s.append(']').toString();
	}

	private List<ST_AdImgView> pages() {
		List<ST_AdImgView> list = new ArrayList<ST_AdImgView>();
		collect(ad, list);
		return list;
	}

	/**
	 * Walks depth first in child order and does not descend into an ST_AdImgView; the tests take
	 * the list index as the page index.
	 */
	private static void collect(View v, List<ST_AdImgView> out) {
		if(v instanceof ST_AdImgView)
			out.add((ST_AdImgView)v);
		else if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				collect(((ViewGroup)v).getChildAt(i), out);
	}

	/** ネットワーク役: 小さなPNGを書いて通信スレッドから完了を知らせます */
	private void download(String path, int w, int h) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
		Files.write(Paths.get(path), png.toByteArray());
		// checkLoadedData runs off the main thread, as it would from the network; join makes sure
		// it has finished before idle runs whatever it posted to the main looper.
		Thread t = new Thread(() -> ad.checkLoadedData(path));
		t.start();
		t.join();
		idle();
	}

	private void touch(int action, float x) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, 60, 0);
		ad.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void listMakesPagesQueuesOnlyMissingImagesAndShowsDownloads() throws Exception {
		ad.setAdData(ads("AD01", "1", "AD02", "1"), false);
		idle();
		assertEquals(2, pages().size());
		assertEquals(2, started.size());
		assertTrue(started.get(0).contains("AD01"));
		assertTrue(started.get(1).contains("AD02"));

		// Different sizes let each page be matched to its own file.
		download(started.get(0), 40, 20);
		download(started.get(1), 30, 10);
		Drawable d = pages().get(0).getDrawable();
		assertTrue(d instanceof BitmapDrawable);
		assertEquals(40, ((BitmapDrawable)d).getBitmap().getWidth());
		assertEquals(20, ((BitmapDrawable)d).getBitmap().getHeight());
		assertEquals(30, ((BitmapDrawable)pages().get(1).getDrawable()).getBitmap().getWidth());

		// 同じバージョンはキャッシュを使い、新しいバージョンだけ読み込みます
		String oldPath = started.get(1);
		// Cleared so the counts below show only downloads started after this point.
		started.clear();
		ad.setAdData(ads("AD01", "1", "AD02", "1"), true);
		ad.setAdData(ads("AD02", "1", "AD01", "1"), false);
		idle();
		assertEquals(0, started.size());
		assertEquals(2, pages().size());
		ad.setAdData(ads("AD01", "1", "AD02", "2"), false);
		idle();
		assertEquals(1, started.size());
		assertTrue(started.get(0).contains("AD02"));
		// Version 2 of AD02 gets a path different from version 1's, so the file path depends on
		// the version.
		assertNotEquals(oldPath, started.get(0));
	}

	@Test
	public void everyStartedDownloadCarriesItsQueuedAd() throws Exception {
		ad.setAdData(ads("AD31", "1", "AD32", "1", "AD33", "1"), false);
		idle();
		download(started.get(0), 10, 10);
		// One download has finished and all three starts are on record, each with the Data whose
		// file path is the one started.
		assertEquals(3, started.size());
		for(int i = 0; i < started.size(); i++)
			assertEquals(started.get(i), ((ST_AdView2.Data)startedData.get(i)).getFilePath());
	}

	@Test
	@Config(instrumentedPackages = "jp.nortetro.adlibrary")
	public void expiredEntryWithoutImageFolderDeletesNothing() {
		ad.setAdData(ads("AD41", "1"), false);
		idle();
		// File.delete only removes an empty directory; no image was downloaded, so the folder
		// goes, and deleteCheck then meets an entry with no image folder.
		assertTrue(new File(ST_AdView2.Data.getResDir()).delete());
		// Moves the wall clock eight days on; the test passes if deleteCheck returns without
		// throwing.
		SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + Duration.ofDays(8).toMillis());
		ST_AdFileManager.deleteCheck(ad.getContext());
	}

	@Test
	public void autoPagingMovesToNextPageAndReportsEachShownPage() {
		ad.setAdData(ads("AD11", "1", "AD12", "1", "AD13", "1"), false);
		idle();
		ad.setAutoPaging(6000, true);
		// Turning auto paging on reports the current page 0 at once.
		assertEquals("[0:AD11]", shown.toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertEquals("[0:AD11, 1:AD12]", shown.toString());
		assertEquals(View.VISIBLE, pages().get(1).getVisibility());
		ad.performClick();
		assertEquals("[AD12]", clicked.toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		// With three pages, two more intervals show page 2 and then wrap to page 0, giving four
		// reports in all.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertEquals("[0:AD11, 1:AD12, 2:AD13, 0:AD11]", shown.toString());

		// 止めている間は送りません。同じデータを再送しても先頭に戻しません
		ad.stopAutoPaging();
		ad.setAdData(ads("AD11", "1", "AD12", "1", "AD13", "1"), false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12000));
		assertEquals(4, shown.size());
	}

	@Test
	public void tapReportsCurrentEntryAndSwipePages() {
		ad.setAdData(ads("AD21", "1", "AD22", "1"), false);
		idle();
		float x = ad.getWidth() / 2f;
		assertTrue(x > 0);

		touch(MotionEvent.ACTION_DOWN, x);
		touch(MotionEvent.ACTION_UP, x);
		assertEquals("[AD21]", clicked.toString());

		touch(MotionEvent.ACTION_DOWN, x);
		// A 100 px leftward drag moves to page 1 and is not taken as a click.
		touch(MotionEvent.ACTION_MOVE, x - 100);
		touch(MotionEvent.ACTION_UP, x - 100);
		assertEquals("[0:AD21, 1:AD22]", shown.toString());
		assertEquals("[AD21]", clicked.toString());

		touch(MotionEvent.ACTION_DOWN, x);
		touch(MotionEvent.ACTION_UP, x);
		assertEquals("[AD21, AD22]", clicked.toString());
	}
}
