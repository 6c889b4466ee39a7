/*
 * Each test first points ST_ResManager.context at the application and marks external storage
 * mounted. The tests check that save writes the bytes into a folder it has to create, and that
 * saveImg is not RESULT_OK once storage is unmounted. They also check that asyncSaveImage without
 * keeping aspect writes exactly the requested size and reports through its callback, and that
 * getImagePath reads the path from the content resolver's cursor and closes it.
 */
package jp.nortetro.assault_cording_package;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowEnvironment;

/** ST_FileManager's saves and its gallery path look-up, on Robolectric's storage, bitmaps and content resolver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ST_FileManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ST_ResManager.context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void savesLandInTheGivenFolderAndAnUnmountedStorageIsNoSuccess() throws Exception {
		// This folder does not exist yet, so save has to create it.
		File dir = new File(tmp.getRoot(), "data");
		byte[] bytes = {1, 2, 3};
		assertTrue(ST_FileManager.save(dir.getPath(), "st_filemanager_test.bin", bytes));
		assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "st_filemanager_test.bin").toPath()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		assertNotEquals(ST_FileManager.RESULT_OK, ST_FileManager.saveImg(dir.getPath(), "a.png", bmp, Bitmap.CompressFormat.PNG));
	}

	@Test
	public void asyncSaveImageWithoutKeepAspectScalesToTheGivenPixels() throws Exception {
		Bitmap bmp = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		CountDownLatch done = new CountDownLatch(1);
		// Holds -1 until the callback writes the code; the latch lets the test wait for the
		// asynchronous save.
		int[] result = {-1};
		ST_FileManager.asyncSaveImage(tmp.getRoot().getPath(), "half.png", bmp, 50, 40, false, code -> {
			result[0] = code;
			done.countDown();
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(ST_FileManager.RESULT_OK, result[0]);
		byte[] png = Files.readAllBytes(new File(tmp.getRoot(), "half.png").toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
		// 100x80 to 50x40 halves both sides; the decoded file must be exactly the requested
		// pixels.
		assertEquals(50, saved.getWidth());
		assertEquals(40, saved.getHeight());
	}

	@Test
	public void getImagePathClosesItsCursor() {
		Uri uri = Uri.parse("content://com.example.gallery/images/7");
		boolean[] closed = {false};
		// Queries for this uri return the fake cursor; getString answers every column with the
		// same path, so the test does not depend on which column is read.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override public boolean moveToFirst() { return true; }
			@Override public String getString(int column) { return "/sdcard/DCIM/7.jpg"; }
			@Override public void close() { closed[0] = true; }
		});
		assertEquals("/sdcard/DCIM/7.jpg", ST_FileManager.getImagePath(new Intent(Intent.ACTION_VIEW, uri)));
		// The flag is set only by close, so this proves the cursor was released.
		assertTrue(closed[0]);
	}
}
