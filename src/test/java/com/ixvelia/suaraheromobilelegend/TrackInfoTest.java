/*
 * Tests the track info feature. Choosing group 6 on a row must show a ProgressDialog while a
 * background lookup runs, then show an info dialog filled from asset tags, a remote file's tags,
 * or a live stream's status page. Screens runs these flows on every screen. Its lookups are
 * captured in a queue so the test decides when they run, and StatusPage serves the stream status
 * over local HTTP. Tasks checks HtmlTask and AssetTask on their own, with AsyncTask running
 * inline. The static helpers launch, contextMenu, item and select are shared with RingtoneTest.
 */
package com.ixvelia.suaraheromobilelegend;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info (dialogs 3 and 2) from the four screens' context menus, and the tasks behind it.
 */
@RunWith(Enclosed.class)
public class TrackInfoTest {

	static final int GROUP_TRACK_INFO = 6;

	/** A stream's status page on 127.0.0.1, served as v1 stream servers serve it: /7.html, to browsers only. */
	static final class StatusPage {
		/**
		 * The server binds to port 0, so the system picks a free port. url reads the actual port
		 * back.
		 */
		final HttpServer server;
		/**
		 * hits counts every request, including those answered with 404 or dropped.
		 */
		final AtomicInteger hits = new AtomicInteger();
		/**
		 * code and body are volatile because the test thread sets them while the server's handler
		 * thread reads them.
		 */
		volatile int code = 200;
		volatile String body = "<html><body>5,1,9,100,3,128,Song &amp; Title</body></html>";

		StatusPage() throws IOException {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				hits.incrementAndGet();
				// A negative code makes the handler throw before any response is sent, so the
				// client's request fails. Tasks expects -2 in that case.
				if (code < 0) {
					throw new IOException("dropped");
				}
				String agent = exchange.getRequestHeaders().getFirst("User-Agent");
				// Only a GET on /7.html with a User-Agent starting "Mozilla/" receives the
				// configured code; everything else gets 404 with the same body. Because the
				// Screens tests pass a "/stream" URL, the lookup must derive that path and send
				// that agent itself.
				boolean page = "/7.html".equals(exchange.getRequestURI().getPath()) && agent != null && agent.startsWith("Mozilla/");
				byte[] bytes = body.getBytes(UTF_8);
				exchange.sendResponseHeaders(page ? code : 404, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			});
			server.start();
		}

		String url(String path) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}
	}

	static <T extends Activity> ActivityController<T> launch(Class<T> screen) throws Exception {
		// setup() takes the activity through create, start, resume and visible. The controller is
		// returned so tests can call recreate() on it later.
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		Host.run(controller.get());
		return controller;
	}

	/** Long-press on a row: the row's own context menu, as the framework builds it. */
	static ContextMenu contextMenu(Activity activity, int row) throws Exception {
		// The framework's own ContextMenuBuilder is created by reflection because the class is
		// internal. Filling it through createContextMenu runs the same listener path as a real
		// long-press.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(activity);
		RecyclerView list = activity.findViewById(R.id.recycler);
		// getChildAt counts laid-out children, which match adapter positions only while the list
		// sits at its top.
		list.getChildAt(row).createContextMenu(menu);
		return menu;
	}

	/**
	 * Returns the first menu item in the given group, or null when the group is absent. The
	 * ringtone test relies on that null.
	 */
	static MenuItem item(ContextMenu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	static void select(Activity activity, int row, int group) throws Exception {
		MenuItem item = item(contextMenu(activity, row), group);
		assertNotNull("menu group " + group, item);
		// onContextItemSelected is called directly, the way the framework would call it after a
		// tap on the item.
		activity.onContextItemSelected(item);
	}

	/**
	 * Replaces the item in place inside the playlist's private "items" list. The new item has
	 * title "Radio" and description "On air", which the dialog assertions read back.
	 */
	static void replaceItem(Activity activity, int row, AudioItem.Source source, String uri) {
		Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
		List<AudioItem> items = ReflectionHelpers.getField(playlist, "items");
		items.set(row, new AudioItem("Radio", "On air", uri, source));
	}

	/** The text of a dialog row, null when the row is hidden. */
	static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * ManagedDialogs applies only to the tests in this class.
	 */
	@RunWith(ParameterizedRobolectricTestRunner.class)
	@Config(shadows = Screens.ManagedDialogs.class)
	public static class Screens {

		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static Collection<Object[]> screens() {
			return Host.screens();
		}

		private final Class<? extends Activity> screen;
		private ActivityController<? extends Activity> controller;
		private Activity activity;
		private StatusPage status;
		private final List<Runnable> background = new ArrayList<>();

		/**
		 * Android's managed dialogs (showDialog, removeDialog, saved with the activity's state) in place
		 * of Robolectric's simpler ones, which never dismiss on removeDialog and are lost on recreate().
		 * Bound to the screens' base class, whose shadow Robolectric rebinds when test classes change.
		 */
		@Implements(AppCompatActivity.class)
		public static class ManagedDialogs extends ShadowActivity {
			/**
			 * This is the activity instance the shadow is bound to; the reflector forwards calls
			 * to it.
			 */
			@RealObject
			private Activity real;

			@Implementation
			protected boolean showDialog(int id, Bundle args) {
				// A @Direct call runs Activity's own showDialog instead of the shadow's. That
				// gives real managed dialogs, which removeDialog closes and recreate() restores.
				return reflector(Framework.class, real).showDialog(id, args);
			}

			@Implementation
			protected void removeDialog(int id) {
				reflector(Framework.class, real).removeDialog(id);
			}

			@ForType(Activity.class)
			interface Framework {
				@Direct
				boolean showDialog(int id, Bundle args);

				@Direct
				void removeDialog(int id);
			}
		}

		public Screens(String name, Class<? extends Activity> screen) {
			this.screen = screen;
		}

		@Before
		public void setUp() throws Exception {
			// AsyncTasks are added to the background list instead of running. This keeps the
			// ProgressDialog up until finishLookup runs them.
			ShadowPausedAsyncTask.overrideExecutor(background::add);
			// Asset file descriptors become data-source keys of the form "offset N". tagAsset
			// builds the same key, so its metadata reaches the retriever the screen uses.
			DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
			// Each test gets its own StatusPage, started here and stopped with no delay in
			// tearDown.
			status = new StatusPage();
			controller = launch(screen);
			activity = controller.get();
		}

		@After
		public void tearDown() {
			status.server.stop(0);
		}

		/** Lets the screen's lookup run in the background, then delivers its result. */
		private void finishLookup() {
			// Tasks run in the order they were queued, and the loop repeats until the list is
			// empty, so a task queued by another task also runs.
			while (!background.isEmpty()) {
				background.remove(0).run();
			}
			// Host.idle then delivers the results that the tasks posted back, which changes the
			// dialogs.
			Host.idle();
		}

		/** Dialog 2 after dialog 3, for row 1. */
		private Dialog trackInfo() throws Exception {
			select(activity, 1, GROUP_TRACK_INFO);
			Dialog progress = ShadowDialog.getLatestDialog();
			// Right after selection, the latest dialog must be a ProgressDialog that is showing.
			assertTrue(progress instanceof ProgressDialog && progress.isShowing());
			finishLookup();
			// Once the lookup has finished, the progress dialog must be closed and a different
			// dialog must be the latest and showing.
			assertFalse(progress.isShowing());
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			return dialog;
		}

		private void tagAsset(int row) throws Exception {
			Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
			// Opens the same asset the screen will read, only to learn its start offset. For
			// example, an offset of 1234 gives the key "offset 1234".
			AssetFileDescriptor fd = activity.getAssets().openFd(playlist.folder + "/" + playlist.getItem(row).uri);
			String source = "offset " + fd.getStartOffset();
			fd.close();
			// The shadow retriever returns these four tags for that key, and the dialog rows are
			// checked against them.
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "A Genre");
		}

		@Test
		public void assetTrackShowsItsTags() throws Exception {
			tagAsset(1);
			Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
			AudioItem item = playlist.getItem(1);

			Dialog dialog = trackInfo();

			assertEquals(item.title, text(dialog, R.id.title_text));
			assertEquals("An Artist", text(dialog, R.id.artist_text));
			assertEquals("An Album", text(dialog, R.id.album_text));
			// Audio476795 shows the genre in the year row and the URI in the description row, under their own headings
			boolean own = screen == Audio476795.class;
			assertEquals(own ? "Genre" : "Year", text(dialog, R.id.year_heading));
			assertEquals(own ? "A Genre" : "1999", text(dialog, R.id.year_text));
			assertEquals(own ? "Location" : "Description", text(dialog, R.id.description_heading));
			assertEquals(own ? item.uri : item.description, text(dialog, R.id.description_text));
			// An asset track has no stream status, so that row must be hidden.
			assertNull(text(dialog, R.id.shoutcast_text));
		}

		@Test
		public void liveStreamShowsItsStatus() throws Exception {
			// Row 1 becomes a live stream on the local server, which answers its status path with
			// the default body.
			replaceItem(activity, 1, AudioItem.Source.LIVE_STREAM, status.url("/stream"));

			Dialog dialog = trackInfo();

			// Rows are joined with the platform line separator, so the expected text is built the
			// same way.
			String rt = System.lineSeparator();
			// The title row is the item's title, a blank line, then the current song from the
			// status body, with &amp; turned into &.
			assertEquals("Radio" + rt + rt + "Song & Title", text(dialog, R.id.title_text));
			// From the body "5,1,9,100,3,128,…", the expected status reads listeners 5, unique 3,
			// peak 9, max 100 and bitrate 128.
			assertEquals("Status: online" + rt + "Listeners: 5 (unique: 3)" + rt + "Peak listeners: 9" + rt
					+ "Max listeners: 100" + rt + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		}

		@Test
		public void failedStatusPageIsNotFetchedAgain() throws Exception {
			replaceItem(activity, 1, AudioItem.Source.LIVE_STREAM, status.url("/stream"));
			// Because of the 404, the first dialog keeps only the item title and hides the status
			// row.
			status.code = 404;

			Dialog dialog = trackInfo();
			assertEquals("Radio", text(dialog, R.id.title_text));
			assertNull(text(dialog, R.id.shoutcast_text));
			dialog.findViewById(android.R.id.button1).performClick();

			dialog = trackInfo();
			assertEquals("Radio", text(dialog, R.id.title_text));
			// The second lookup must not contact the server again: the single hit is the first
			// request.
			assertEquals(1, status.hits.get());
		}

		@Test
		public void remoteFileShowsItsTags() throws Exception {
			// A remote file's tags are keyed by the URL itself, so the retriever receives the URL
			// as its data source.
			String uri = status.url("/track.mp3");
			replaceItem(activity, 1, AudioItem.Source.REMOTE_FILE, uri);
			ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");

			Dialog dialog = trackInfo();

			assertEquals("Radio", text(dialog, R.id.title_text));
			assertEquals("Remote Artist", text(dialog, R.id.artist_text));
		}

		@Test
		public void infoDialogSurvivesRotationAndOkClosesIt() throws Exception {
			tagAsset(1);
			String title = text(trackInfo(), R.id.title_text);

			// recreate() destroys the activity and builds a new one from its saved state. The
			// managed info dialog must come back with the same texts.
			controller.recreate();
			activity = controller.get();
			Host.run(activity);

			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals(title, text(dialog, R.id.title_text));
			assertEquals("An Artist", text(dialog, R.id.artist_text));
			dialog.findViewById(android.R.id.button1).performClick();
			// The dialog only disappears once the looper has run after the click.
			Host.idle();
			assertFalse(dialog.isShowing());
		}

		@Test
		public void progressRestoredWhileThePlaylistLoadsEnds() throws Exception {
			// The lookup is queued but not run, so the ProgressDialog is still up when the screen
			// is recreated.
			select(activity, 1, GROUP_TRACK_INFO);
			// The screen comes back while its manager is loading the saved playlist
			for (Object[] parameters : PlaylistManagerTest.managers()) {
				PlaylistManagerTest.Manager m = (PlaylistManagerTest.Manager) parameters[0];
				if (m.screen.equals(screen.getSimpleName())) {
					// For this screen's manager, STATUS is set to LOADING in the preferences file
					// named by the manager's action minus its last character.
					activity.getSharedPreferences(m.action.substring(0, m.action.length() - 1), 0).edit().putString("STATUS", "LOADING").commit();
				}
			}
			controller.recreate();
			activity = controller.get();
			finishLookup();
			// After the queued lookup runs, no ProgressDialog may remain showing in any shown
			// dialog.
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
			}
		}

		@Test
		public void cancelledProgressShowsNoInfo() throws Exception {
			select(activity, 1, GROUP_TRACK_INFO);
			Dialog progress = ShadowDialog.getLatestDialog();
			// The progress dialog is cancelled before the lookup runs.
			progress.cancel();
			Host.idle();
			finishLookup();
			assertFalse(progress.isShowing());
			// After the lookup ends, no info dialog may appear: the cancelled progress dialog is
			// still the latest one.
			assertEquals(progress, ShadowDialog.getLatestDialog());
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Tasks {

		private StatusPage status;
		private final List<String> events = new ArrayList<>();

		@Before
		public void setUp() throws Exception {
			// Runnable::run executes each task's background work during execute(). Host.idle then
			// delivers the callbacks.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			status = new StatusPage();
		}

		@After
		public void tearDown() {
			status.server.stop(0);
		}

		/**
		 * Clears the previous events, then runs one HtmlTask and returns the callbacks in the
		 * order they fired.
		 */
		private List<String> fetch(String uri) {
			events.clear();
			new HtmlTask(new HtmlTask.ResultListener() {
				@Override
				public void onResult(TrackInfo result) {
					events.add("result " + result);
				}

				@Override
				public void onError(String uri, int code) {
					events.add("error " + uri + " " + code);
				}
			}).execute(uri);
			Host.idle();
			return events;
		}

		@Test
		public void parseKeepsCommasInTheTitleAndRejectsOtherPages() {
			// The first six comma fields are read and the rest becomes the title, commas included,
			// with &amp; turned into &.
			assertEquals("Song, Title & more", HtmlTask.parse("<html><body>5,1,9,100,3,128,Song, Title &amp; more</body></html>").getText());

			// parse returns null without a body element, with only six fields, or with a
			// non-number in the numeric fields.
			assertNull(HtmlTask.parse("<html>5,1,9,100,3,128,Song</html>"));
			assertNull(HtmlTask.parse("<html><body>5,1,9,100,3,128</body></html>"));
			assertNull(HtmlTask.parse("<html><body>5,1,x,100,3,128,Song</body></html>"));
		}

		@Test
		public void failuresReportTheirCodeThenNoResult() {
			String uri = status.url("/stream");
			status.code = 500;
			// A failure reports an error first, then a null result. An HTTP 500 and the
			// unresolvable "nowhere" both give -1.
			assertEquals(Arrays.asList("error " + uri + " -1", "result null"), fetch(uri));
			assertEquals(Arrays.asList("error nowhere -1", "result null"), fetch("nowhere"));

			status.code = -1;
			// A connection dropped without a response gives -2.
			assertEquals(Arrays.asList("error " + uri + " -2", "result null"), fetch(uri));

			status.code = 200;
			status.body = "<html><body>5,1,9,100,3,128</body></html>";
			// A 200 whose body has only six fields gives -3.
			assertEquals(Arrays.asList("error " + uri + " -3", "result null"), fetch(uri));
		}

		@Test
		public void unreadableAssetGivesNoInfoAndIsClosed() throws Exception {
			Context context = RuntimeEnvironment.getApplication();
			AssetFileDescriptor fd = context.getAssets().openFd("Audio476801/playlist_907292_714185_476801/tone_4.wav");
			// The shadow retriever throws for this descriptor's data source, which stands for an
			// asset it cannot read.
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
					new IllegalArgumentException("unreadable"));
			List<TrackInfo> results = new ArrayList<>();

			new AssetTask(results::add).execute(fd);
			Host.idle();

			// The listener receives exactly one null result instead of an exception.
			assertEquals(Arrays.asList((TrackInfo) null), results);
			// The task must close the descriptor it was given, even when reading fails.
			assertFalse(fd.getFileDescriptor().valid());
		}
	}
}
