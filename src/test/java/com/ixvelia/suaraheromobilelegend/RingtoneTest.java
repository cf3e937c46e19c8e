/*
 * Tests the ringtone, notification and alarm entries in each screen's row context menu, and checks
 * the results through Robolectric shadows. Jobs runs one case for each screen and sound type with
 * every precondition met. In that case the row's asset must be copied into a new MediaStore audio
 * row, the row must carry that type's flag, it must become the default for that type alone, and
 * one success action must be broadcast. Checks covers the paths that stop or detour: no telephony,
 * a missing write-settings grant that routes through the system settings screen and then the
 * storage permission prompt, and unmounted storage. The static helpers here set the write-settings
 * app-op and record local broadcasts. Launching and menu selection come from TrackInfoTest.
 */
package com.ixvelia.suaraheromobilelegend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound from the four screens' context menus.
 */
@RunWith(Enclosed.class)
public class RingtoneTest {

	/**
	 * Both outcome actions are built from this prefix, so it has to equal the qualified name the
	 * service uses when it broadcasts. Otherwise the filter in broadcasts matches nothing.
	 */
	static final String PREFIX = "com.ixvelia.suaraheromobilelegend.SetRingtoneService.";

	static Application application() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Writes the WRITE_SETTINGS mode for this app's uid into the shadow AppOpsManager. Passing
	 * false yields MODE_ERRORED, which is the state that makes a screen ask for the settings
	 * screen first.
	 */
	static void allowWriteSettings(boolean allowed) {
		shadowOf(application().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), application().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Returns a live list that the receiver appends each action to, in order of arrival. Call it
	 * before the work is triggered, because broadcasts sent earlier are never seen.
	 */
	static List<String> broadcasts(Activity activity) {
		List<String> actions = new ArrayList<>();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// The category is added so that intents carrying CATEGORY_DEFAULT still match. A filter
		// only accepts an intent whose categories are all listed in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		}, filter);
		return actions;
	}

	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class Jobs {

		/**
		 * Each case is labelled by its screen class and its MediaStore flag column, for example a
		 * screen name followed by is_alarm.
		 */
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0} {3}")
		public static Collection<Object[]> jobs() {
			List<Object[]> jobs = new ArrayList<>();
			// Each row from Host.screens() is a name and a class, so index 1 is the activity
			// class. Every screen gets three cases that pair menu group 1, 2 and 3 with the
			// RingtoneManager type and flag column expected for that group.
			for (Object[] screens : Host.screens()) {
				Object screen = screens[1];
				jobs.add(new Object[]{screen, 1, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE});
				jobs.add(new Object[]{screen, 2, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION});
				jobs.add(new Object[]{screen, 3, RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM});
			}
			return jobs;
		}

		private final Class<? extends Activity> screen;
		private final int group;
		private final int type;
		private final String flag;

		public Jobs(Class<? extends Activity> screen, int group, int type, String flag) {
			this.screen = screen;
			this.group = group;
			this.type = type;
			this.flag = flag;
		}

		@Test
		public void trackBecomesTheDefaultSound() throws Exception {
			// Storage is mounted, write-settings is allowed and storage permission is granted
			// before launch, so the selection goes straight to the job without any dialog.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			allowWriteSettings(true);
			shadowOf(application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			Activity activity = TrackInfoTest.launch(screen).get();
			// The listener is registered before selecting, so the one broadcast from this job
			// lands in actions.
			List<String> actions = broadcasts(activity);
			// With the counter at 0, the first insert receives id 1. That gives
			// EXTERNAL_CONTENT_URI/1, the row URI built on the next line.
			shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(0);
			Uri row = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			// The shadow resolver hands this stream to whoever opens an output stream on the new
			// row, which captures the bytes the job copies.
			shadowOf(activity.getContentResolver()).registerOutputStream(row, copy);

			// Row 1 is selected with the group for this case's type, for example group 3 for
			// TYPE_ALARM.
			TrackInfoTest.select(activity, 1, group);
			// Pending work is run so that the copy, the insert, the default change and the
			// broadcast have all happened before anything is read.
			Host.run(activity);

			// The playlist is read from the private field "playlist". The asset path is its folder
			// plus "/" plus the item's uri, which is the same file the job copies.
			Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
			AudioItem item = playlist.getItem(1);
			try (InputStream in = activity.getAssets().open(playlist.folder + "/" + item.uri)) {
				assertArrayEquals(in.readAllBytes(), copy.toByteArray());
			}
			// The first recorded insert must carry the item's title, true for this case's flag,
			// and false for IS_MUSIC.
			ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
			assertEquals(item.title, values.getAsString(MediaStore.MediaColumns.TITLE));
			assertTrue(values.getAsBoolean(flag));
			assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));
			// Only the chosen type may point at the new row; the other two must stay null. This
			// proves that one menu choice sets exactly one default.
			for (int other : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
				assertEquals(other == type ? row : null, RingtoneManager.getActualDefaultRingtoneUri(activity, other));
			}
			// The list must hold exactly one success action and no ERROR action.
			assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), actions);
		}
	}

	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class Checks {

		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static Collection<Object[]> screens() {
			return Host.screens();
		}

		private final Class<? extends Activity> screen;
		/**
		 * Each test gets a fresh activity from setUp. Grants are left unset there, so each test
		 * chooses its own.
		 */
		private Activity activity;

		public Checks(String name, Class<? extends Activity> screen) {
			this.screen = screen;
		}

		@Before
		public void setUp() throws Exception {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			activity = TrackInfoTest.launch(screen).get();
		}

		/**
		 * Pending work runs before the checks, so a late insert or default change would still be
		 * caught.
		 */
		private void assertNothingSet() throws Exception {
			Host.run(activity);
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
			assertEquals(0, shadowOf(activity.getContentResolver()).getInsertStatements().size());
		}

		@Test
		public void ringtoneIsOfferedOnlyWithTelephony() throws Exception {
			// Group 1 (ringtone) is offered while the shadow phone has its default phone type.
			assertNotNull(TrackInfoTest.item(TrackInfoTest.contextMenu(activity, 1), 1));

			// The menu is built fresh on every contextMenu call, so the next call reflects
			// PHONE_TYPE_NONE.
			shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);

			assertNull(TrackInfoTest.item(TrackInfoTest.contextMenu(activity, 1), 1));
		}

		/** Asks for the alarm sound without the right to change settings and confirms: the settings screen opens. */
		private ShadowActivity.IntentForResult askForWriteSettings() throws Exception {
			allowWriteSettings(false);
			// Group 3 is the alarm entry, matching the mapping in Jobs.
			TrackInfoTest.select(activity, 1, 3);
			// button1 is the dialog's positive button, which accepts the explanation and leads to
			// the settings screen.
			ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
			Host.idle();
			return shadowOf(activity).getNextStartedActivityForResult();
		}

		@Test
		public void grantsAskedForResumeTheRequest() throws Exception {
			ShadowActivity.IntentForResult settings = askForWriteSettings();
			// The screen must ask for ACTION_MANAGE_WRITE_SETTINGS through startActivityForResult,
			// so that it gets the answer back.
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
			// The grant is flipped before the result arrives, as it would be after the user
			// enables it in settings.
			allowWriteSettings(true);
			shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
			// On RESULT_OK the screen goes on by itself and requests storage permission, without a
			// second menu selection.
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
			shadowOf(application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[]{PackageManager.PERMISSION_GRANTED});
			Host.run(activity);

			// The resumed request finishes like a direct one: the alarm default becomes the first
			// inserted row, /1.
			assertEquals(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"),
					RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
		}

		@Test
		public void refusedGrantsSetNothing() throws Exception {
			ShadowActivity.IntentForResult settings = askForWriteSettings();
			// A cancelled settings screen must end the request there; no storage permission
			// request may follow.
			shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
			assertNull(shadowOf(activity).getLastRequestedPermission());

			allowWriteSettings(true);
			// A second attempt with write-settings allowed reaches the storage prompt. Denying it
			// must then leave nothing set.
			TrackInfoTest.select(activity, 1, 3);
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[]{PackageManager.PERMISSION_DENIED});

			assertNothingSet();
		}

		@Test
		public void noExternalStorageIsToasted() throws Exception {
			// Storage is unmounted while both grants are present, so the storage state alone must
			// stop the job.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			allowWriteSettings(true);
			shadowOf(application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			TrackInfoTest.select(activity, 1, 3);

			// The toast text is the string unable_to_set_no_external_storage with the alarm_sound
			// label formatted into it.
			assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
					ShadowToast.getTextOfLatestToast());
			assertNothingSet();
		}
	}
}
