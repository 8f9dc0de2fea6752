/*
 * Renders the first screen to a PNG file instead of asserting anything. ServerStandIn runs so that
 * requests made at start-up get answers.
 */
package com.dorvinix.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.ServerStandIn;

/**
 * Starts the app as its host does: runs the server replacement, starts the manifest's launcher
 * activity under Robolectric and saves its screen as target/start.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		ServerStandIn server = new ServerStandIn();
		Activity screen = Ui.launch();
		View view = screen.getWindow().getDecorView();
		// NATIVE graphics mode is what makes draw produce real pixels; the bitmap takes the decor
		// view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(screen.getClass().getName() + " saved to " + png.getAbsolutePath());
		server.stop();
	}
}
