/*
 * Drives the four playlist-manager IntentServices with intents built as the screens build them.
 * Each Manager row holds a service's action and extra prefixes and references to its static
 * setter, getter and status checks. Tests deliver intents with send, which is startService
 * followed by Host.run, and observe the broadcasts recorded by listen and the string that status
 * builds from the checks. The playlist lives in each manager's statics, so listen clears it and
 * Host's statics before every test. Two tests replace the playlist file with a named pipe so the
 * worker blocks in a read or write, letting the test inspect status and send CANCEL mid-job.
 */
package com.ixvelia.suaraheromobilelegend;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The four playlist managers, driven with the intents their screens and AudioService send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * One day in milliseconds, the max age most loads pass.
	 */
	private static final long DAY = 86400000L;

	/** One manager: its screen, prefixes and static calls. */
	static final class Manager {
		/**
		 * Screen name, action prefix and extra prefix.
		 */
		final String screen, action, extra;
		final Class<? extends IntentService> type;
		final Consumer<Playlist> set;
		final Supplier<Playlist> get;
		final Function<ContextWrapper, PlaylistStatus> status;
		final Predicate<ContextWrapper> expanding, loadingOrExpanding, savingOrExpanding;
		final BiFunction<Context, String, Intent> loadIntent;

		Manager(String screen, String prefix, Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get,
				Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> loadingOrExpanding,
				Predicate<ContextWrapper> savingOrExpanding, BiFunction<Context, String, Intent> loadIntent) {
			this.screen = screen;
			// The action prefix names the screen; the extra prefix is the same for every screen of
			// a row.
			this.action = prefix + "suaraheromobilelegend." + screen + ".PlaylistManager.";
			this.extra = prefix + "suaraheromobilelegend.PlaylistManager.extra.";
			this.type = type;
			this.set = set;
			this.get = get;
			this.status = status;
			this.expanding = expanding;
			this.loadingOrExpanding = loadingOrExpanding;
			this.savingOrExpanding = savingOrExpanding;
			this.loadIntent = loadIntent;
		}

		@Override
		public String toString() {
			// Lets "{0}" label each run by screen.
			return screen;
		}
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// The four rows play the same roles although their setter and getter names differ.
		return asList(new Object[][] {
			{ new Manager("Audio476795", "com.exampleapps.", Audio476795_PlaylistManager.class,
					Audio476795_PlaylistManager::setCurrentPlaylist, Audio476795_PlaylistManager::getCurrentPlaylist,
					Audio476795_PlaylistManager::readStatus, Audio476795_PlaylistManager::isExpanding,
					Audio476795_PlaylistManager::isLoadingOrExpanding, Audio476795_PlaylistManager::isSavingOrExpanding,
					Audio476795_PlaylistManager::createLoadIntent) },
			{ new Manager("Audio476801", "com.ixvelia.", Audio476801_PlaylistManager.class,
					Audio476801_PlaylistManager::setPlaylist, Audio476801_PlaylistManager::getPlaylist,
					Audio476801_PlaylistManager::readStatus, Audio476801_PlaylistManager::isExpanding,
					Audio476801_PlaylistManager::isLoadingOrExpanding, Audio476801_PlaylistManager::isSavingOrExpanding,
					Audio476801_PlaylistManager::createLoadIntent) },
			{ new Manager("Audio476820", "com.example.", Audio476820_PlaylistManager.class,
					Audio476820_PlaylistManager::setLoadedPlaylist, Audio476820_PlaylistManager::getLoadedPlaylist,
					Audio476820_PlaylistManager::readStatus, Audio476820_PlaylistManager::isExpanding,
					Audio476820_PlaylistManager::isLoadingOrExpanding, Audio476820_PlaylistManager::isSavingOrExpanding,
					Audio476820_PlaylistManager::createLoadIntent) },
			{ new Manager("Audio476900", "com.ixvelia.", Audio476900_PlaylistManager.class,
					Audio476900_PlaylistManager::setCurrentPlaylist, Audio476900_PlaylistManager::getCurrentPlaylist,
					Audio476900_PlaylistManager::readStatus, Audio476900_PlaylistManager::isExpanding,
					Audio476900_PlaylistManager::isLoadingOrExpanding, Audio476900_PlaylistManager::isSavingOrExpanding,
					Audio476900_PlaylistManager::createLoadIntent) },
		});
	}

	private final Manager m;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each broadcast as its name after "broadcast.", plus a space and the STATUS extra when
	 * present.
	 */
	private final List<String> received = new ArrayList<>();

	public PlaylistManagerTest(Manager m) {
		this.m = m;
	}

	@Before
	public void listen() {
		Host.reset();
		// Starts each test with no playlist in the manager.
		m.set.accept(null);
		IntentFilter filter = new IntentFilter();
		for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
			filter.addAction(m.action + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(m.extra + "STATUS");
				// Strips the action prefix and "broadcast.": an ERROR broadcast with status
				// ERROR_LOADING is recorded as "ERROR ERROR_LOADING".
				received.add(intent.getAction().substring(m.action.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	// ---- The intents as the screens build them ----

	private Intent intent(String action) {
		return new Intent(m.action + "action." + action, null, app, m.type);
	}

	private File file() {
		return new File(app.getFilesDir(), m.screen + "_playlist.json");
	}

	private Intent load(long maxAge) {
		// Carries the file name and the max age in milliseconds.
		return intent("LOAD").putExtra(m.extra + "FILENAME", file().getName()).putExtra(m.extra + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent save(Playlist playlist) {
		// The intent carries only the file name, so the playlist to save is placed in the manager
		// first.
		m.set.accept(playlist);
		return intent("SAVE").putExtra(m.extra + "FILENAME", file().getName());
	}

	private Intent expand() {
		// Seeds the manager with a playlist built without the arrays; the intent passes the array
		// resource ids and asks for a save afterwards.
		m.set.accept(builder().build());
		return intent("EXPAND")
				.putExtra(m.extra + "FILES_RES_ID", array("files"))
				.putExtra(m.extra + "TITLES_RES_ID", array("titles"))
				.putExtra(m.extra + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(m.extra + "TRACK_TYPES_RES_ID", array("types"))
				.putExtra(m.extra + "FILENAME", file().getName())
				.putExtra(m.extra + "SAVE_AFTER_EXPANDING", true);
	}

	private Playlist.PlaylistBuilder builder() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// substring(5) drops "Audio", so "Audio476801" gives "476801" for the folder suffix.
		builder.folder = m.screen + "/playlist_907292_714185_" + m.screen.substring(5);
		builder.activityClassName = getClass().getPackage().getName() + "." + m.screen;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		return builder;
	}

	/** The list the screen builds from its arrays. */
	private Playlist screenList() {
		return builder().fromResources(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
	}

	private int array(String name) {
		// For example "Audio476820_track_files"; getIdentifier returns 0 when no such array
		// exists.
		return app.getResources().getIdentifier(m.screen + "_track_" + name, "array", app.getPackageName());
	}

	// ---- Delivery and observation ----

	private void send(Intent intent) throws Exception {
		app.startService(intent);
		Host.run(null);
	}

	private String status() {
		// The status name followed by one word for each check that is true, e.g. "LOADING
		// loading|expanding".
		return m.status.apply(app) + (m.expanding.test(app) ? " expanding" : "")
				+ (m.loadingOrExpanding.test(app) ? " loading|expanding" : "") + (m.savingOrExpanding.test(app) ? " saving|expanding" : "");
	}

	private static String describe(Playlist p) {
		// Header values then one line per item, so two playlists compare as text and a failed
		// assertion shows where they differ.
		StringBuilder s = new StringBuilder(p.id + " " + p.folder + " " + p.playlistName + " " + p.shuffleMode + " " + p.repeatMode + " " + p.getCurrentIndex());
		for (int i = 0; i < p.size(); i++) {
			AudioItem item = p.getItem(i);
			s.append('\n').append(item.uri).append('|').append(item.title).append('|').append(item.description).append('|').append(item.source);
		}
		return s.toString();
	}

	/** Makes the saved file as old as given (negative: in the future). */
	private void age(long millis) throws Exception {
		// Rewrites the stored timestamp so the file seems saved the given time ago.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), UTF_8));
		json.put("timestamp", System.currentTimeMillis() - millis);
		Files.write(file().toPath(), json.toString().getBytes(UTF_8));
	}

	/** Replaces the file by a pipe, so the manager's next read or write of it waits for the test. */
	private Looper pipe() throws Exception {
		file().delete();
		// A read or write open of a FIFO blocks until the other end opens; the mkfifo command must
		// exit with 0.
		assertEquals(0, new ProcessBuilder("mkfifo", file().getPath()).start().waitFor());
		// The manager's worker looper, whose thread awaitBlockedIn watches.
		return ReflectionHelpers.getField(Host.service(null, m.type), "mServiceLooper");
	}

	/** Waits until the manager's worker opens the pipe for the loader. */
	private static void awaitBlockedIn(Looper worker, String open) throws InterruptedException {
		// Polls the worker's stack up to 1000 times, 10 ms apart, about ten seconds in all.
		for (int i = 0; i < 1000; i++) {
			String stack = asList(worker.getThread().getStackTrace()).toString();
			// Both frames are required so the match is the loader's own open, not another one.
			if (stack.contains(open) && stack.contains("Playlist$PlaylistLoader")) {
				return;
			}
			Thread.sleep(10);
		}
		fail("the manager never reached " + open);
	}

	// ---- Jobs ----

	@Test
	public void expandBuildsThePlaylistFromTheArraysAndSavesIt() throws Exception {
		send(expand());

		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
		// The expanded list must equal the screen's own, and the saved file must hold three items.
		assertEquals(describe(screenList()), describe(m.get.get()));
		assertEquals("SAVED", status());
		assertEquals(3, new JSONObject(new String(Files.readAllBytes(file().toPath()), UTF_8)).getJSONArray("items").length());
	}

	@Test
	public void savedPlaylistLoadsBackEqual() throws Exception {
		Playlist playlist = screenList();
		playlist.setCurrentIndex(2);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		send(save(playlist));
		assertEquals("SAVED", status());

		m.set.accept(null);
		send(load(DAY));

		assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), received);
		assertEquals(describe(playlist), describe(m.get.get()));
		// A load within the max age reports FRESH.
		assertEquals("FRESH", status());
	}

	@Test
	public void aPlaylistOlderThanTheMaxAgeIsStale() throws Exception {
		send(save(screenList()));
		m.set.accept(null);

		// A day and a minute old against a one-day max is STALE and loads nothing; a minute in the
		// future is also refused as STALE; a minute short of a day loads.
		age(DAY + 60000);
		send(load(DAY));
		assertNull(m.get.get());
		assertEquals("STALE", status());
		age(-60000);
		send(load(DAY));
		age(DAY - 60000);
		send(load(DAY));
		assertEquals("FRESH", status());
		// AudioService's load intent takes any age
		age(10 * DAY);
		send(m.loadIntent.apply(app, file().getName()));

		assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_LOADED"), received);
		assertEquals(describe(screenList()), describe(m.get.get()));
	}

	@Test
	public void loadErrors() throws Exception {
		send(load(DAY));
		assertEquals("NOT_FOUND", status());

		// Truncated JSON.
		Files.write(file().toPath(), "{\"items\": [".getBytes(UTF_8));
		send(load(DAY));
		// A malformed file is not loaded, and the load is over
		assertEquals("ERROR_LOADING", status());

		// A LOAD without a file name also ends in ERROR_LOADING, but is reported by an ERROR
		// broadcast rather than PLAYLIST_NOT_LOADED.
		send(intent("LOAD"));
		assertEquals("ERROR_LOADING", status());

		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), received);
		assertNull(m.get.get());
	}

	@Test
	public void expandAndSaveErrors() throws Exception {
		Intent expand = expand();
		// The intent is built, then the seed is cleared, so the expand runs with no playlist and
		// fails; save(null) fails likewise, and neither writes the file.
		m.set.accept(null);
		send(expand);
		assertEquals("ERROR_EXPANDING", status());

		send(save(null));
		assertEquals("ERROR_SAVING", status());

		assertEquals(asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), received);
		assertFalse(file().exists());
	}

	@Test
	public void cancelStopsARunningLoadAndTheExpandQueuedBehindIt() throws Exception {
		send(save(screenList()));
		byte[] saved = Files.readAllBytes(file().toPath());
		Looper worker = pipe();
		IntentService service = Host.service(null, m.type);

		// Direct calls queue the load and then the expand on the worker without Host.run draining
		// it.
		service.onStartCommand(load(DAY), 0, 1);
		Intent expand = expand();
		Playlist seed = m.get.get();
		service.onStartCommand(expand, 0, 2);
		// The load is now blocked opening the pipe for reading.
		awaitBlockedIn(worker, "java.io.FileInputStream.open");
		try {
			assertEquals("LOADING loading|expanding", status());
			// CANCEL arrives while the load is blocked and the expand is still queued, and both
			// end cancelled.
			service.onStartCommand(intent("CANCEL"), 0, 3);
		} finally {
			// Opening the pipe for writing releases the blocked reader, even if an assertion above
			// failed, and the saved bytes give it a valid file.
			try (RandomAccessFile pipe = new RandomAccessFile(file(), "rw")) {
				pipe.write(saved);
			}
		}
		shadowOf(worker).idle();
		Host.idle();

		assertEquals(asList("PLAYLIST_SAVED", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), received);
		assertEquals("CANCELLED_EXPANDING", status());
		// Neither cancelled job replaced the expand's seed.
		assertSame(seed, m.get.get());
	}

	@Test
	public void theSaveOfAnExpandIsReadableWhileRunningAndOutlivesCancel() throws Exception {
		Looper worker = pipe();
		IntentService service = Host.service(null, m.type);

		// The worker expands, then blocks opening the pipe for writing until a reader opens it.
		service.onStartCommand(expand(), 0, 1);
		awaitBlockedIn(worker, "java.io.FileOutputStream.open");
		try {
			// Delivers the EXPANDED broadcast that the worker posted to the main looper.
			Host.idle();
			assertEquals(asList("PLAYLIST_EXPANDED"), received);
			assertEquals("SAVING saving|expanding", status());
			service.onStartCommand(intent("CANCEL"), 0, 2);
		} finally {
			try (RandomAccessFile pipe = new RandomAccessFile(file(), "rw")) {
				// With the reader open, idling the worker lets the write finish before a single
				// read of up to 65536 bytes takes it.
				shadowOf(worker).idle();
				byte[] written = new byte[65536];
				int length = pipe.read(written);
				assertEquals(3, new JSONObject(new String(written, 0, length, UTF_8)).getJSONArray("items").length());
			}
		}
		Host.idle();

		// The save continues after CANCEL and ends SAVED.
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
		assertEquals("SAVED", status());
	}

	// ---- The shipped screens ----

	@Test
	@Config(qualifiers = "w320dp-h340dp")
	public void theScreenKeepsItsListPositionAcrossRestartsAndLeavesTheManagerAlone() throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + m.screen);
		ActivityController<? extends Activity> first = Robolectric.buildActivity(screen).setup();
		Host.run(first.get());
		RecyclerView recycler = first.get().findViewById(R.id.recycler);
		// Scrolls so row 2 is first, then idles 100 ms for the layout to settle before reading the
		// position.
		recycler.scrollToPosition(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int position = ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		// The first screen is destroyed before a second is built, which must show the same first
		// row.
		first.pause().stop().destroy();

		ActivityController<? extends Activity> second = Robolectric.buildActivity(screen).setup();
		Host.run(second.get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		recycler = second.get().findViewById(R.id.recycler);

		assertEquals(2, position);
		assertEquals(position, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
		// The shipped list is not expandable: no load, expand or save on start or stop
		second.pause().stop();
		Host.run(second.get());
		assertEquals("UNKNOWN", status());
		assertFalse(file().exists());
	}
}
