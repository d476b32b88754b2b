/*
 * Calls AsyncNetworkTask and FileDownloader directly against a PromoServer on the shipped data
 * folder, which is started before and stopped after each test. Both report on the main looper. The
 * helpers record every callback as a string in mCalls and idle with AppStart.waitFor until the
 * expected report arrives, and the tests then compare the recorded list and the written files.
 */
package sg.velmemex.promo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.AppStart;
import stub.PromoServer;

/** Posting a request for its JSON reply, and downloading a file **/
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	private static final String ASSETS = "http://promo-server.example/promo/assets/";

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private PromoServer mServer;
	private final List<String> mCalls = new ArrayList<>();
	private JSONObject mReply;

	@Before
	public void startServer() throws Exception {
		mServer = new PromoServer(new File("stubs/promo-server"));
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	private void post(String url) throws Exception {
		// "info" comes back as the delegate's first argument, which post checks is its only call.
		AsyncNetworkTask task = new AsyncNetworkTask("info", true);
		task.mDelegate = (code, json) -> {
			mCalls.add(code);
			mReply = json;
		};
		task.execute(url, "{\"BundleID\":\"sg.raldafen.iambarbarian\"}");
		AppStart.waitFor(() -> !mCalls.isEmpty());
		assertEquals(List.of("info"), mCalls);
	}

	private void download(String name, File destination) throws Exception {
		// 7 is the index echoed in every callback, seen as "progress 7 …" and "done 7 …".
		FileDownloader downloader = new FileDownloader(7);
		downloader.mDelegate = new FileDownloaderDelegate() {
			public void progressCallback(int idx, int downloaded_amount, int total_amount) {
				mCalls.add("progress " + idx + " " + downloaded_amount + "/" + total_amount);
			}

			public void completionCallback(int idx, boolean result) {
				mCalls.add("done " + idx + " " + result);
			}
		};
		downloader.execute(ASSETS + name, destination.getPath());
		// Progress may be reported several times, so waiting ends only once the last recorded call
		// is a "done".
		AppStart.waitFor(() -> !mCalls.isEmpty() && mCalls.get(mCalls.size() - 1).startsWith("done"));
	}

	@Test
	public void postHandsTheRepliedJsonToTheDelegate() throws Exception {
		post("http://promo-server.example/promo/GetPromoInfo.php");
		assertEquals(true, mReply.getBoolean("Result"));
		assertEquals("open.png", mReply.getJSONObject("Event").getString("open_button"));
	}

	@Test
	public void malformedUrlHandsNull() throws Exception {
		post("promo-server.example/promo/GetPromoInfo.php");
		// Without a scheme the URL is malformed, yet the delegate is still called once with
		// "info", handing a null reply.
		assertEquals(null, mReply);
	}

	@Test
	public void downloadWritesTheFileThenReports() throws Exception {
		byte[] served = Files.readAllBytes(new File("stubs/promo-server/assets/open.png").toPath());
		File destination = new File(mFolder.getRoot(), "open.png");
		download("open.png", destination);
		assertArrayEquals(served, Files.readAllBytes(destination.toPath()));
		int size = mCalls.size();
		// Only the last two calls are compared, since the number of earlier progress reports
		// varies; the final progress shows the full size on both sides, for example
		// served.length/served.length.
		assertEquals(List.of("progress 7 " + served.length + "/" + served.length, "done 7 true"), mCalls.subList(size - 2, size));
	}

	@Test
	public void missingFileReportsFailure() throws Exception {
		download("missing.png", new File(mFolder.getRoot(), "missing.png"));
		// A 404 yields no progress report at all, only one failed completion.
		assertEquals(List.of("done 7 false"), mCalls);
	}

	@Test
	public void downloadFromURLToDestinationWritesTheFile() throws Exception {
		byte[] served = Files.readAllBytes(new File("stubs/promo-server/assets/banner.png").toPath());
		File destination = new File(mFolder.getRoot(), "banner.png");
		FileDownloader.downloadFromURLToDestination(3, ASSETS + "banner.png", destination.getPath());
		// This static call takes no delegate, so completion is detected by polling until the file
		// reaches the served length.
		AppStart.waitFor(() -> destination.length() == served.length);
		assertArrayEquals(served, Files.readAllBytes(destination.toPath()));
	}
}
