/*
 * Drives Audio476795 under Robolectric: its track list, playback of a tapped row, the track-info
 * dialog reached from the context menu across a rotation, and the list refresh after a
 * playlist-loaded broadcast. Each test starts from a reset helper state, with the player given
 * fake media info, and the static playlist is cleared afterwards so no test sees another's.
 * Helpers read rows from the RecyclerView and join the visible dialog fields into one string with
 * "|" separators.
 */
package com.ixvelia.suaraheromobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Audio476795's own jobs: its list, a tapped row, its track-info dialog and its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio476795Test {

	/**
	 * In fields() order: the year heading and slot show the genre, the stream field is hidden and
	 * the description slot holds the file name under a "Location" heading.
	 */
	private static final String FIELDS = "Tone 1|An Artist|An Album|Genre|A Genre|-|Location|tone_1.wav";

	private ActivityController<Audio476795> controller;
	private Audio476795 activity;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		// Every data source reports 1000 ms of duration and no preparation delay, so the player
		// can prepare any track.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(Audio476795.class).setup();
		activity = controller.get();
		Host.run(activity);
	}

	@After
	public void tearDown() {
		// The manager's playlist is static and outlives this test.
		Audio476795_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void listsItsTracks() {
		// Title and description of each row in adapter order, all joined by "|".
		assertEquals("Tone 1|A short test tone at 262 Hz|Tone 2|A short test tone at 294 Hz|Tone 3|A short test tone at 330 Hz", rows());
	}

	@Test
	public void tappedRowPlays() throws Exception {
		// Position 1 is the second row, so the player should end up on "Tone 2".
		row(1).performClick();
		Host.run(activity);
		// The main looper's clock is advanced so delayed posts to it run before the state is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Host.idle();
		assertEquals(AudioService.State.Playing, Host.service(activity, AudioService.class).getState());
		assertEquals("Tone 2", text(activity.findViewById(R.id.track_title)));
	}

	@Test
	public void trackInfoShowsTheTagsAndSurvivesRotation() throws Exception {
		// Every descriptor of an asset counts as one source with these tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource source = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "A Genre");

		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The menu is filled the way a long press would, then the item with the track-info title
		// is selected.
		row(0).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(activity.getString(R.string.audio_context_menu_track_info))) {
				activity.onContextItemSelected(menu.getItem(i));
			}
		}
		// The first dialog shown is the progress dialog; the loop waits until a newer dialog
		// replaces it.
		Dialog progress = ShadowDialog.getLatestDialog();
		// The tags are read on an AsyncTask thread
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == progress; i++) {
			Thread.sleep(10);
			Host.idle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Both the order of the dialogs and their types are checked, plus that the tag dialog is
		// still open.
		assertTrue(progress instanceof ProgressDialog && dialog instanceof AlertDialog && dialog.isShowing());
		assertEquals(FIELDS, fields(dialog));

		// Robolectric's showDialog keeps no managed dialogs, so Android's restore of dialog 2 is done here.
		controller.recreate();
		Host.run(controller.get());
		// Dialog id 2 is the track-info dialog; rebuilding it after recreation must give the same
		// fields.
		controller.get().showDialog(2);
		assertEquals(FIELDS, fields(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void loadedPlaylistRefreshesTheList() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
		builder.activityClassName = Audio476795.class.getName();
		// The playlist is built from the Audio476801 arrays, so its titles differ from the
		// screen's own three tracks.
		Audio476795_PlaylistManager.setCurrentPlaylist(builder.fromResources(activity, R.array.Audio476801_track_files,
				R.array.Audio476801_track_titles, R.array.Audio476801_track_descriptions, R.array.Audio476801_track_types).build());

		// The action is the manager's prefix plus the loaded-playlist suffix; the screen's
		// receiver must match it for the list to reload.
		Intent loaded = new Intent(Audio476795_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(loaded);
		Host.idle();

		String[] titles = activity.getResources().getStringArray(R.array.Audio476801_track_titles);
		// The adapter count and first title must follow the new playlist rather than the original
		// three tones.
		assertEquals(titles.length, recycler().getAdapter().getItemCount());
		assertEquals(titles[0], text(row(0).findViewById(R.id.audio_item_title)));
	}

	private RecyclerView recycler() {
		return activity.findViewById(R.id.recycler);
	}

	private View row(int position) {
		return recycler().findViewHolderForAdapterPosition(position).itemView;
	}

	private String rows() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
			// Each row adds its title and description, with "|" between rows and between the two
			// fields.
			text.append(i > 0 ? "|" : "").append(text(row(i).findViewById(R.id.audio_item_title)))
					.append('|').append(text(row(i).findViewById(R.id.audio_item_description)));
		}
		return text.toString();
	}

	/** Title, artist, album, year heading and slot, stream, description heading and slot; "-" where hidden. */
	private static String fields(Dialog dialog) {
		int[] ids = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_heading, R.id.year_text, R.id.shoutcast_text,
				R.id.description_heading, R.id.description_text };
		StringBuilder text = new StringBuilder();
		for (int id : ids) {
			View view = dialog.findViewById(id);
			// A "|" goes before every field but the first; a hidden view contributes "-" in place
			// of its text.
			text.append(id != ids[0] ? "|" : "").append(view.getVisibility() == View.VISIBLE ? text(view) : "-");
		}
		return text.toString();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
