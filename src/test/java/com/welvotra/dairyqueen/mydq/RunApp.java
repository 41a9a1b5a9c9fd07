package com.welvotra.dairyqueen.mydq;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: boots the app as a device's launcher does (the Application from the manifest, then
 * the launcher activity) against the backend stand-in, lets it run its own flow for a few seconds
 * of its time, prints what the screen shows and writes it to target/app.png.
 * Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void start() throws Exception {
		Device device = new Device();
		device.launch();
		device.advance(Long.getLong("run.millis", 4000));
		Activity screen = device.top();
		System.out.println("App started: " + screen.getClass().getName() + " in " + screen.getApplication().getClass().getName());
		System.out.print(device.screenText());
		View decor = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/app.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}
}
