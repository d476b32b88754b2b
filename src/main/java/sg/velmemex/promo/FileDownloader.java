package sg.velmemex.promo;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader extends AsyncTask<String, String, String> {

	private static String TAG = "DownloadFileFromURL";

	private int mIntID = 0;
	private String mURLString = null;
	private String mDestinationString = null;
	private Exception mError = null;
	private int mDownloadedAmount = 0;
	private int mTotalAmount = 0;
	
	public FileDownloaderDelegate mDelegate = null;
	
	public FileDownloader(int IntID) {
		super();
		/** user can provide an ID for this download **/
		mIntID = IntID;
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Downloading file in background thread
     * */
    @Override
    protected String doInBackground(String... f_url) {
		if (f_url.length < 2) {
			return null;
		}

		int count;
		InputStream input = null;
		OutputStream output = null;
	    try {
    		mURLString = f_url[0];
    		mDestinationString = f_url[1];
    		
	        URL url = new URL(mURLString);
	        URLConnection conection = url.openConnection();
	        conection.connect();
	        // getting file length
	        int lenghtOfFile = conection.getContentLength();
	        mTotalAmount = lenghtOfFile;
	        
	        // input stream to read file - with 8k buffer
	        input = new BufferedInputStream(url.openStream(), 8192);
	
	        // Output stream to write file
	        output = new FileOutputStream(mDestinationString);
	
	        byte data[] = new byte[1024];
	
	        long total = 0;
	        
	        while ((count = input.read(data)) != -1) {
	            total += count;
	            mDownloadedAmount += count;
	            // publishing the progress....
	            // After this onProgressUpdate will be called
	            publishProgress(""+(int)((total*100)/lenghtOfFile));
	
	            // writing data to file
	            output.write(data, 0, count);
            }
	        
	        // flushing output
	        output.flush();

	        // closing streams
	        output.close();
	        input.close();
	    } catch (Exception e) {
	        mError = e;
	        /** release the streams that the failure left open **/
	        try {
	            if (output != null) output.close();
	            if (input != null) input.close();
	        } catch (Exception closeError) {
	        }
	    }
	
	    return null;
    }
	

    /**
     * Reporting download progress to the delegate
     * */
    protected void onProgressUpdate(String... progress) {
    	if (mDelegate != null) {
    		mDelegate.progressCallback(mIntID, mDownloadedAmount, mTotalAmount);
    	}
   }

    /**
     * After completing background task
     * Report the result to the delegate
     * **/
    @Override
    protected void onPostExecute(String file_url) {
    	if (mError != null) {
	        Log.e(TAG, "Download error["+ mIntID +"]: " + mError.getMessage());
    		if (mDelegate != null) {
    			mDelegate.completionCallback(mIntID, false);
    		}
    	} else {
	        Log.d(TAG, "Download["+ mIntID +"] completed succesfully");
    		if (mDelegate != null) {
    			mDelegate.completionCallback(mIntID, true);
    		}
    	}
    }
    
    public static void downloadFromURLToDestination(int idx, String urlPath, String destinationPath) {
    	FileDownloader pDownloader = new FileDownloader(idx);
    	pDownloader.execute(urlPath, destinationPath);
    }

 }
