/*
 * Finds every launcher activity in this app's manifest through the package manager and starts each
 * one fully. For each, it checks that the toolbar title equals the manifest label and that the
 * list has one row per entry of the string array named after the activity's simple name plus
 * "_track_titles", in order. It also checks that every control in STRIP is visible. At the end,
 * the sorted simple names must equal the four expected screens exactly, so adding or dropping a
 * launcher entry fails the test.
 */
package com.ixvelia.suaraheromobilelegend;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Each launcher entry of the manifest opens its screen with its title, its tracks and the control strip. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * These are the playback controls. Each must be present and VISIBLE; a missing id would make
	 * findViewById return null and throw.
	 */
	private static final int[] STRIP = { R.id.track_title, R.id.time_current, R.id.seekbar, R.id.time_total,
			R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.next, R.id.indicator_repeat };

	@Test
	public void launcherEntriesOpenTheirScreens() throws Exception {
		Host.reset();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// setPackage limits the query to this app's own launcher entries.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<String> names = new ArrayList<>();
		for (ResolveInfo entry : pm.queryIntentActivities(main, 0)) {
			String name = entry.activityInfo.name;
			// The simple name is the text after the last dot. It is used to find the titles array
			// and in the final name check.
			String simpleName = name.substring(name.lastIndexOf('.') + 1);
			names.add(simpleName);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(name).asSubclass(Activity.class), new Intent(main).setClassName(entry.activityInfo.packageName, name)).setup();
			Activity screen = controller.get();
			Host.run(screen);

			assertEquals(name, entry.loadLabel(pm).toString(), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
			// getIdentifier returns 0 for a missing array, and getStringArray would then throw. So
			// every launcher screen needs its own "_track_titles" array.
			String[] titles = screen.getResources().getStringArray(
					screen.getResources().getIdentifier(simpleName + "_track_titles", "array", screen.getPackageName()));
			RecyclerView recycler = screen.findViewById(R.id.recycler);
			assertEquals(name, titles.length, recycler.getAdapter().getItemCount());
			for (int i = 0; i < titles.length; i++) {
				// findViewHolderForAdapterPosition returns null for rows that were not laid out,
				// so every title row must fit in the test window.
				View row = recycler.findViewHolderForAdapterPosition(i).itemView;
				assertEquals(name, titles[i], ((TextView) row.findViewById(R.id.audio_item_title)).getText().toString());
			}
			for (int id : STRIP) {
				assertEquals(name + " " + screen.getResources().getResourceEntryName(id), View.VISIBLE, screen.findViewById(id).getVisibility());
			}
			// Each screen is torn down before the next one starts, so no two screens are alive at
			// once.
			controller.pause().stop().destroy();
		}
		// The names are sorted in natural order because queryIntentActivities does not fix an
		// order.
		names.sort(null);
		assertEquals("[Audio476795, Audio476801, Audio476820, Audio476900]", names.toString());
	}
}
