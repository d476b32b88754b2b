/*
 * Launches the app against a PromoServer on a data folder and checks what Manager lays over the
 * activity's content view. Each test picks a data folder, either the shipped one or a temporary
 * copy from dataWith holding an edited event, and calls launch. launch starts the server, launches
 * the launcher activity and drains the serial AsyncTask executor, so the info reply and the
 * downloads it queues have reported on the main looper. The tests then inspect or click the
 * overlay's views, and closePromo clears the overlay and stops the server after each one.
 */
package sg.velmemex.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.AppStart;
import stub.PromoServer;

/** The app's start lays the promo over its screen; close and open act on it **/
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

	private static final File SHIPPED = new File("stubs/promo-server");

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private PromoServer mServer;
	private Activity mActivity;

	/** start the stand-in on this data, launch the app and let its downloads report **/
	private ViewGroup launch(File data) throws Exception {
		mServer = new PromoServer(data);
		mActivity = AppStart.launch();
		/** the reply's task, then the downloads that it queues **/
		for (int i = 0; i < 2; i++) {
			CountDownLatch ran = new CountDownLatch(1);
			// The marker runs only after every task queued before it, since SERIAL_EXECUTOR runs
			// tasks one at a time in order; waitFor then idles the main looper so their results
			// are delivered. The first round waits out the info post and the second waits out the
			// downloads queued from its reply.
			AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
			AppStart.waitFor(() -> ran.getCount() == 0);
		}
		// When shown, the overlay is the content view's only child, so the tests read the result
		// from getChildCount.
		return mActivity.findViewById(android.R.id.content);
	}

	/** a data folder holding the shipped images and this event for the app, or none **/
	private File dataWith(JSONObject event) throws Exception {
		File data = mFolder.newFolder();
		File assets = new File(data, "assets");
		assets.mkdir();
		for (File image : new File(SHIPPED, "assets").listFiles()) {
			Files.copy(image.toPath(), new File(assets, image.getName()).toPath());
		}
		JSONObject events = new JSONObject();
		if (event != null) {
			events.put("sg.raldafen.iambarbarian", event);
		}
		// With a null event this writes an empty map, so the server replies with Result false for
		// this package.
		Files.writeString(new File(data, "events.json").toPath(), events.toString());
		return data;
	}

	private static JSONObject shippedEvent() throws Exception {
		return new JSONObject(Files.readString(new File(SHIPPED, "events.json").toPath())).getJSONObject("sg.raldafen.iambarbarian");
	}

	/** Manager keeps its overlay in a static field: close it as a user would **/
	@After
	public void closePromo() {
		View close = mActivity == null ? null : mActivity.findViewById(R.id.promo_view_close_button);
		if (close != null) {
			close.performClick();
		}
		mServer.stop();
	}

	@Test
	public void startLaysThePromoOverTheScreen() throws Exception {
		ViewGroup content = launch(SHIPPED);
		assertEquals(1, content.getChildCount());
		assertEquals("240x160", AppStart.imageSize(mActivity.findViewById(R.id.promo_view)));
		assertEquals("96x40", AppStart.imageSize(mActivity.findViewById(R.id.promo_view_close_button)));
		assertEquals("128x48", AppStart.imageSize(content.findViewWithTag("promo_view_open_button")));
		// A touch at (5, 5) is consumed by the overlay, so dispatchTouchEvent returns true and the
		// touch does not reach the screen beneath.
		assertTrue(content.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
	}

	@Test
	public void packageWithNoEventShowsNothing() throws Exception {
		ViewGroup content = launch(dataWith(null));
		assertEquals(0, content.getChildCount());
		assertFalse(mActivity.isFinishing());
	}

	@Test
	public void failedDownloadShowsNothing() throws Exception {
		File data = dataWith(shippedEvent());
		// The close image's download then gets a 404, and that one failed download keeps the whole
		// overlay off.
		new File(data, "assets/close.png").delete();
		assertEquals(0, launch(data).getChildCount());
	}

	@Test
	public void fileNameLeavingTheCacheIsNotWritten() throws Exception {
		// The server resolves "../x.png" to data/x.png, which the next line fills, so the download
		// itself succeeds. Written unchecked, the file would land in the parent of the external
		// cache directory, and that path is what the last line checks.
		File data = dataWith(shippedEvent().put("banner", "../x.png"));
		Files.copy(new File(SHIPPED, "assets/banner.png").toPath(), new File(data, "x.png").toPath());
		launch(data);
		assertFalse(new File(mActivity.getExternalCacheDir().getParentFile(), "x.png").exists());
	}

	@Test
	public void closeRemovesThePromo() throws Exception {
		ViewGroup content = launch(SHIPPED);
		mActivity.findViewById(R.id.promo_view_close_button).performClick();
		assertEquals(0, content.getChildCount());
	}

	@Test
	public void openGoesToTheEventsUrl() throws Exception {
		launch(SHIPPED).findViewWithTag("promo_view_open_button").performClick();
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://promo-server.example/promo/promoted", intent.getDataString());
	}

	@Test
	public void openWithNoAppForTheUrlKeepsTheAppRunning() throws Exception {
		ViewGroup content = launch(SHIPPED);
		// With this set, startActivity throws ActivityNotFoundException when nothing resolves the
		// intent; the overlay must stay as the content view's one child.
		shadowOf(mActivity.getApplication()).checkActivities(true);
		content.findViewWithTag("promo_view_open_button").performClick();
		assertEquals(1, content.getChildCount());
	}

	@Test
	public void openWithNoUrlGoesToTheStorePage() throws Exception {
		JSONObject event = shippedEvent();
		event.remove("url");
		launch(dataWith(event)).findViewWithTag("promo_view_open_button").performClick();
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=sg.raldafen.promoted", intent.getDataString());
	}
}
