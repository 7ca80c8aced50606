/*
 * Uploads a 16x16 JPEG through the web service before each test and fetches it back through
 * DrawableManager. One test loads it on background threads into ImageViews and checks scaling; the
 * other fetches it synchronously and checks how long a drawable stays cached.
 */
package com.sellevex.rippll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.sellevex.rippll.utils.DrawableManager;
import com.sellevex.rippll.webservice.WebService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawableManagerTest {

	private String url;

	@Before
	public void setUp() throws Exception {
		StandIn.setUp();
		StandIn.register("Pic", false, 51.5, -0.1);
		File file = File.createTempFile("picture", ".jpg");
		FileOutputStream stream = new FileOutputStream(file);
		Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
		stream.close();
		url = WebService.getInstance().uploadPictureMessage(file.getPath(), null);
	}

	@Test
	public void fetchesScaledDownOnAThreadAndSetsTheImage() throws Exception {
		// a list asks for more images at once than threads may fetch them: every one is filled
		final ImageView[] images = new ImageView[8];
		for (int i = 0; i < images.length; i++) {
			images[i] = new ImageView(RuntimeEnvironment.getApplication());
			// The query suffix gives each view a distinct URL to the same picture, so no view is
			// served from another view's cache entry.
			DrawableManager.fetchDrawableOnThread(url + (i == 0 ? "" : "?row" + i), images[i]);
		}
		StandIn.waitFor(() -> Arrays.stream(images).allMatch(image -> image.getDrawable() != null));
		// The 16-pixel picture comes back 4 pixels wide, a quarter of its size.
		assertEquals(4, ((BitmapDrawable) images[0].getDrawable()).getBitmap().getWidth());
		// An empty URL yields null instead of a drawable.
		assertNull(DrawableManager.fetchDrawable("", false));
	}

	@Test
	public void keepsAnImageUntilFifteenOthersCameAfterIt() throws Exception {
		Drawable first = DrawableManager.fetchDrawable(url + "?0", false);
		// A second fetch of the same URL returns the very same object, so it came from the cache.
		assertSame(first, DrawableManager.fetchDrawable(url + "?0", false));
		for (int i = 1; i <= 14; i++) {
			DrawableManager.fetchDrawable(url + "?" + i, false);
		}
		// After 14 other URLs, the first one is still cached.
		assertSame(first, DrawableManager.fetchDrawable(url + "?0", false));
		for (int i = 15; i <= 30; i++) {
			DrawableManager.fetchDrawable(url + "?" + i, false);
		}
		// After 16 more URLs, it has been dropped and is fetched again as a new drawable.
		assertNotSame(first, DrawableManager.fetchDrawable(url + "?0", false));
	}
}
