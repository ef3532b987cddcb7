package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, outside the default test run: launches MainActivity as the launcher does, lets its
 * 500 ms delay pass and saves a picture of the screen to target/start.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		View screen = MainActivityTest.launch().getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the view must be laid out by this
		// point.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// FileOutputStream does not create target/, so this relies on that folder existing in the
		// working directory.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality of 100 is ignored.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
