/*
 * Runs each playback job on all four screens, driving the real activity through clicks, row taps
 * and menu items and checking the AudioService it is bound to. Every interaction helper ends with
 * Host.run(activity), so the intents the screen started reach its bound service before anything is
 * asserted. setUp gives each media source 5000 ms and, through the opened counter, lets a test
 * make one chosen source raise an error. Each open replaces the activity field, and service()
 * always asks Host for the instance bound to the current activity.
 */
package com.ixvelia.suaraheromobilelegend;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playback jobs, run on each of the four screens through the real AudioService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * "{0}" labels each run with the screen's name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Host.screens();
	}

	/**
	 * The screen class under test; the name parameter serves only as the label.
	 */
	private final Class<? extends Activity> screen;
	private Activity activity;
	// Data sources opened so far; the one numbered failing fails once it plays.
	private int opened;
	/**
	 * The counter starts at 0 and only rises, so -1 never matches and no source fails unless a
	 * test sets this.
	 */
	private int failing = -1;

	public PlaybackTest(String name, Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() {
		Host.reset();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
			// The post-increment compares the source's index before counting it, so failing = 0
			// hits the first source opened; the error is scheduled 1 ms into playback.
			if (opened++ == failing) {
				info.scheduleErrorAtOffset(1, 1, 0);
			}
			return info;
		});
	}

	@Test
	public void tapRowPlaysTrackAndTimesAdvance() throws Exception {
		open(null);
		tapRow(1);
		assertPlaying(1);
		// The 5000 ms track shows as "0:05"; after 2100 ms the time reads "0:02" and the seek bar
		// is at least 2000, so its progress is in milliseconds.
		assertEquals("0:05", text(R.id.time_total));
		advance(2100);
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 2000);
	}

	@Test
	public void playPauseBlinksAndPlayResumes() throws Exception {
		open(null);
		// With nothing chosen yet, play starts track 0.
		click(R.id.play);
		assertPlaying(0);
		advance(1000);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service().getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// Four 500 ms steps cover 2 s of the pause, and the current time must be seen both shown
		// and hidden.
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			advance(500);
			seen.add(view(R.id.time_current).getVisibility());
		}
		assertTrue(seen.toString(), seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
		click(R.id.play);
		assertPlaying(0);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousButtons() throws Exception {
		open(null);
		tapRow(1);
		click(R.id.next);
		assertPlaying(2);
		click(R.id.prev);
		assertPlaying(1);
	}

	@Test
	public void draggingSeekBarSeeks() throws Exception {
		open(null);
		tapRow(0);
		SeekBar bar = (SeekBar) view(R.id.seekbar);
		// Calls the screen's own listener in the order of a touch drag to 3000 ms.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		listener.onProgressChanged(bar, 3000, true);
		listener.onStopTrackingTouch(bar);
		Host.idle();
		assertTrue(service().getPosition() >= 3000);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void stopMenuItemStops() throws Exception {
		open(null);
		tapRow(0);
		// Stop must also reset the shown time to "0:00" and bring the play button back.
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, service().getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatButtonsShowToastsAndIndicators() throws Exception {
		open(null);
		tapRow(0);
		ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
		// Shuffle on must change the filter, and shuffle off must restore one equal to this.
		Object off = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertNotEquals(off, shuffle.getColorFilter());

		ImageView repeat = (ImageView) view(R.id.indicator_repeat);
		// From OFF, each press advances ONE_TRACK, ALL_TRACKS, OFF, and the toast, mode and icon
		// at the same index must match; ALL_TRACKS and OFF share the plain repeat icon.
		String[] toasts = {string(R.string.repeating_current_song), string(R.string.repeating_all_songs), string(R.string.repeat_is_off)};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service().getRepeatMode());
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
		}
		click(R.id.indicator_shuffle);
		assertEquals(string(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(off, shuffle.getColorFilter());
	}

	@Test
	public void menuModesReachPlaybackAndAreKeptByANewInstance() throws Exception {
		open(null);
		tapRow(0);
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

		// A second open creates a new activity, yet it must show the repeat-one icon before any
		// tap, and the modes set through the first one still apply.
		open(null);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		tapRow(1);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
	}

	@Test
	public void trackEndFollowsRepeatMode() throws Exception {
		open(null);
		menu(R.id.repeat_mode_single);
		tapRow(1);
		// 5500 ms passes the 5000 ms end: ONE_TRACK restarts track 1 below 1000 ms, ALL_TRACKS
		// wraps from the last track to the first, and OFF stops after the last.
		advance(5500);
		assertPlaying(1);
		assertTrue(service().getPosition() < 1000);

		menu(R.id.repeat_mode_all);
		tapRow(2);
		advance(5500);
		assertPlaying(0);

		menu(R.id.repeat_mode_off);
		tapRow(2);
		advance(5500);
		assertEquals(AudioService.State.Stopped, service().getState());
	}

	@Test
	public void autoPlayTrackExtraStartsTrack() throws Exception {
		// The "AutoPlayTrack" extra in the launch intent starts track 2 without a tap.
		open(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("AutoPlayTrack", 2));
		assertPlaying(2);
	}

	@Test
	public void shareSendsListeningToAndGotoShowsToast() throws Exception {
		open(null);
		tapRow(1);
		menu(R.id.share);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Share may wrap the send intent in a chooser, so that is unwrapped first.
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		// Formatting listening_to with an empty argument yields its fixed leading text.
		assertTrue(text, text.startsWith(string(R.string.listening_to, "")) && text.contains(title(1)));

		menu(R.id.goto_current_track);
		assertEquals(string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failingTrackShowsErrorAndMovesOn() throws Exception {
		// The first source fails, so the service moves on and plays track 1 while the title shows
		// the error for track 0.
		failing = 0;
		open(null);
		tapRow(0);
		advance(100);
		assertEquals(AudioService.State.Playing, service().getState());
		assertSame(service().getPlaylist().getItem(1), service().getCurrentItem());
		assertEquals(string(R.string.error_playing_track, title(0)), text(R.id.track_title));

		// Aims at the next source opened, track 2's; with repeat off nothing follows it, so
		// playback stops and the title shows its error.
		failing = opened;
		tapRow(2);
		advance(100);
		assertEquals(AudioService.State.Stopped, service().getState());
		assertEquals(string(R.string.error_playing_track, title(2)), text(R.id.track_title));
	}

	private void open(Intent intent) throws Exception {
		// setup runs the activity up to resumed, and Host.run delivers what it started and binds.
		activity = (intent == null ? Robolectric.buildActivity(screen) : Robolectric.buildActivity(screen, intent)).setup().get();
		Host.run(activity);
	}

	private void tapRow(int index) throws Exception {
		RecyclerView list = (RecyclerView) view(R.id.recycler);
		// A fixed measure and layout make rows lay out, since findViewHolderForAdapterPosition
		// finds no holder for a row that is not laid out.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		list.findViewHolderForAdapterPosition(index).itemView.performClick();
		Host.run(activity);
	}

	private void click(int id) throws Exception {
		view(id).performClick();
		Host.run(activity);
	}

	private void menu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		Host.run(activity);
	}

	private void advance(long millis) throws Exception {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
		Host.run(activity);
	}

	private void assertPlaying(int index) throws Exception {
		AudioService service = service();
		assertEquals(AudioService.State.Playing, service.getState());
		// The same item object, not just an equal title.
		assertSame(service.getPlaylist().getItem(index), service.getCurrentItem());
		assertEquals(title(index), text(R.id.track_title));
	}

	private AudioService service() throws Exception {
		return Host.service(activity, AudioService.class);
	}

	private String title(int index) throws Exception {
		return service().getPlaylist().getItem(index).title;
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String string(int id, Object... args) {
		return activity.getString(id, args);
	}
}
