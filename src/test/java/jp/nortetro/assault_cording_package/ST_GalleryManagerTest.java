/*
 * Checks that ST_GalleryManager.readImage shrinks an image by halving both sides until it fits the
 * loadable pixel budget; the budget is static, so teardown restores 1280*960.
 */
package jp.nortetro.assault_cording_package;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ST_GalleryManager.readImage on Robolectric's bitmap decoding. */
@RunWith(RobolectricTestRunner.class)
public class ST_GalleryManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		ST_GalleryManager.setLoadableMaxSize(1280 * 960);
	}

	@Test
	public void readImageHalvesTheSidesOnlyUntilTheImageFitsThePixelBudget() throws Exception {
		File photo = tmp.newFile("photo.png");
		// A real 400x300 PNG file for readImage to decode.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
		ST_GalleryManager.setLoadableMaxSize(100 * 75);   // 400x300 fits at a quarter of each side
		// 400x300 is 120000 pixels and 200x150 is 30000, both over 7500; 100x75 is exactly 7500,
		// so halving stops there.
		Bitmap bmp = ST_GalleryManager.readImage(photo.getPath(), null, false);
		assertEquals(100, bmp.getWidth());
		assertEquals(75, bmp.getHeight());
	}
}
