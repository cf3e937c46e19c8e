/*
 * Tests for Playlist navigation and for AudioService's error skipping and its deferred play while
 * a playlist loads. Each test builds the three-item Audio476801 playlist from resources, and
 * service work is delivered through Host. setUp gives every media source a 5000 ms length and keys
 * each asset's descriptor by its offset, so fail can make one chosen track throw when opened.
 */
package com.ixvelia.suaraheromobilelegend;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules playback rests on: Playlist order and AudioService errors and pending loads. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

	/**
	 * Prefix of the app's action and extra names.
	 */
	private static final String P = "com.ixvelia.suaraheromobilelegend.";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.reset();
		// MediaInfo(5000, 0) is a 5000 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Assets are parts of one file: their offsets tell them apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@Test
	public void nextAndPreviousFollowRepeatMode() {
		Playlist p = playlist();
		AudioItem first = p.getItem(0), second = p.getItem(1), last = p.getItem(2);

		// With repeat off, next goes from index 0 to 1 and 2, then returns null at the end and
		// leaves the index at 2; previous walks back and stays at the first item instead of
		// wrapping.
		assertSame(second, p.next(Playlist.AdvanceReason.COMPLETED));
		assertSame(last, p.next(Playlist.AdvanceReason.MANUAL));
		assertNull(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		assertSame(second, p.previous());
		assertSame(first, p.previous());
		assertSame(first, p.previous());

		// ONE_TRACK repeats only on completion: a COMPLETED advance from index 0 returns the first
		// item again, while a MANUAL one moves on and still stops at the end.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertSame(first, p.next(Playlist.AdvanceReason.COMPLETED));
		assertSame(second, p.next(Playlist.AdvanceReason.MANUAL));
		p.setCurrentIndex(2);
		assertNull(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());

		// ALL_TRACKS wraps both ways: next from index 2 gives the first item, and previous from it
		// gives the last.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertSame(first, p.next(Playlist.AdvanceReason.COMPLETED));
		assertSame(last, p.previous());
	}

	@Test
	public void shuffleOrderStartsWithCurrentAndVisitsEachOnce() {
		// Repeated because the shuffled order is random.
		for (int round = 0; round < 20; round++) {
			Playlist p = playlist();
			p.setCurrentIndex(1);
			p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			p.shuffle();
			Set<AudioItem> seen = new HashSet<>();
			seen.add(p.getCurrentItem());
			seen.add(p.next(Playlist.AdvanceReason.MANUAL));
			seen.add(p.next(Playlist.AdvanceReason.MANUAL));
			assertEquals(3, seen.size());
			assertNull(p.next(Playlist.AdvanceReason.MANUAL));
			// From the end of the shuffled order, two previous calls reach its start and a third
			// stays there, returning item 1, which was current when shuffle ran.
			p.previous();
			p.previous();
			assertSame(p.getItem(1), p.previous());
			// With ALL_TRACKS, previous from the start wraps to the end of the order and next
			// wraps back to item 1.
			p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			p.previous();
			assertSame(p.getItem(1), p.next(Playlist.AdvanceReason.MANUAL));
		}
	}

	@Test
	public void errorsSkipUntilEveryTrackFailedAndPrepareResetsCount() throws Exception {
		// No screen, so Host builds or reuses its own instance.
		AudioService service = Host.service(null, AudioService.class);
		List<String> errors = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
			}
		}, filter(P + "broadcast.ERROR"));

		Playlist p = playlist();
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Tracks 0 and 1 fail to open, so playing from 0 under ALL_TRACKS skips both to track 2,
		// broadcasts one error each, and the successful start sets errorCount back to 0.
		fail(p, 0);
		fail(p, 1);
		service.setPlaylist(p);
		play(service, 0);
		assertEquals(AudioService.State.Playing, service.getState());
		assertSame(p.getItem(2), service.getCurrentItem());
		assertEquals(0, service.errorCount);
		assertTrue(errors.contains(app.getString(R.string.error_playing_track, p.getItem(0).title)));
		assertEquals(2, errors.size());

		// With all three tracks failing, errorCount reaches 3, the playlist's size, playback
		// stops, and three more errors make 5 in all.
		fail(p, 2);
		play(service, 0);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(3, service.errorCount);
		assertEquals(5, errors.size());
	}

	@Test
	public void playForAnotherPlaylistWaitsForItsLoad() throws Exception {
		Playlist saved = playlist();
		// Writes the playlist to the file that the Audio476801 manager's load intent names.
		new Playlist.PlaylistLoader(saved).save(app, "Audio476801_playlist.json");
		AudioService service = Host.service(null, AudioService.class);
		Intent load = Audio476801_PlaylistManager.createLoadIntent(app, "Audio476801_playlist.json");
		// The play intent names a playlist id that the fresh service does not hold and carries a
		// PendingIntent that starts its load.
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 2)
				.putExtra(P + "extra.PLAYLIST_ID", saved.id)
				.putExtra(P + "extra.TITLE", "Waiting")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));

		// Called directly rather than through startService, so the first recorded started service
		// is the load the service fires.
		service.onStartCommand(play, 0, 1);
		assertEquals(load.getAction(), shadowOf(app).getAllStartedServices().get(0).getAction());
		// Until the load arrives, the service stays stopped but shows the TITLE extra.
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("Waiting", service.getNowPlayingText());

		// Host.run delivers the load to the manager; once it has loaded, the service plays track 2
		// of the saved list.
		Host.run(null);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(saved.id, service.getPlaylist().id);
		assertEquals(saved.getItem(2).title, service.getNowPlayingText());
	}

	/**
	 * Starts through startService so that Host.run delivers it and any loads it triggers, then
	 * advances the main looper 100 ms so work posted with a delay up to that time runs.
	 */
	private void play(AudioService service, int index) throws Exception {
		app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", index));
		Host.run(null);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void fail(Playlist p, int index) throws Exception {
		// The asset's start offset produces the same "asset@offset" key that the transform in
		// setUp gives the media player, so addException makes exactly that track's source throw
		// IOException.
		long offset = app.getAssets().openFd(p.folder + "/" + p.getItem(index).uri).getStartOffset();
		ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + offset), new IOException());
	}

	private Playlist playlist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// The folder and activity class tie the playlist to Audio476801's assets.
		builder.folder = "Audio476801/playlist_907292_714185_476801";
		builder.activityClassName = Audio476801.class.getName();
		return builder.fromResources(app, R.array.Audio476801_track_files, R.array.Audio476801_track_titles,
				R.array.Audio476801_track_descriptions, R.array.Audio476801_track_types).build();
	}

	private static IntentFilter filter(String action) {
		IntentFilter filter = new IntentFilter(action);
		// An intent filter matches only when all of an intent's categories are in it, so adding
		// the default category lets broadcasts that carry it match as well as those with none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}
}
