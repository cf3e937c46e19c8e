/*
 * Starts the screen named by a system property in the usual lifecycle and lets Host.run process
 * it. It then prints the texts of the visible view tree depth first and renders the decor view
 * into a PNG file.
 */
package com.ixvelia.suaraheromobilelegend;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Launcher: starts the screen named by -Dscreen (default Audio476801) as Android would, prints the
 * texts on screen and writes target/screens/NAME.png. Not part of the test run (no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen", "Audio476801");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		Host.run(activity);
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name);
		print(root);

		// Both sizes are clamped to at least 1, because createBitmap rejects a zero width or
		// height, which a view that was never laid out reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// mkdirs creates target/screens if it is missing; an existing directory is fine.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// For PNG the quality argument has no effect, since the format is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== written " + file);
	}

	private static void print(View view) {
		// Returning here also skips the whole subtree, so children of a hidden group are never
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A TextView with text prints that text. Other leaf views with an id, including empty
		// TextViews, print their resource entry name in brackets.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
			System.out.println("[" + view.getResources().getResourceEntryName(view.getId()) + "]");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
