/*
 * Receives a download's progress in bytes and its final success flag, keyed by the download's
 * index.
 */
package sg.velmemex.promo;

public interface FileDownloaderDelegate {
	public void progressCallback(int idx, int downloaded_amount, int total_amount);
	public void completionCallback(int idx, boolean result);
}
