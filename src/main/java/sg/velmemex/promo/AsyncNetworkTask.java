package sg.velmemex.promo;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncNetworkTask extends AsyncTask<String, Void, String> {
	private static String TAG = "AsyncNetwork";
	
	private String mConnectionCode = null;
	private boolean mJSONFormat = false;

	public NetworkDelegate mDelegate = null;
	
	/**
	 * constructor with connection code and message format
	 * @parameter ConnectionCode
	 * 		Connection string that is returned in the delegate method
	 */
	public AsyncNetworkTask(String ConnectionCode, boolean isJSON) {
		super();
		mConnectionCode = ConnectionCode;
		mJSONFormat = isJSON;
	}
	
	protected String doInBackground(String... args) {
		String response = null;
		if (args.length < 2) {
			return response;
		}
		String url_path = args[0];
		String post_params = args[1];

		/** make sure path string is a valid url, if not return null **/
		URL url = null;
		try
		{
		    url = new URL(url_path);
		} catch (MalformedURLException e) {
		    e.printStackTrace();
		    Log.d(TAG, "Invaild url string: " + url_path);
			return null;
		}
		
		/** open connection with the url given **/
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
		    Log.d(TAG, "Unable to establish connection to: " + url_path);
			return null;
		}
		
		/** setup connection parameters **/
		try {
			urlConnection.setRequestMethod("POST");
		} catch (ProtocolException e) {
			e.printStackTrace();
		    Log.d(TAG, "Invaild request method");
		}
		urlConnection.setRequestProperty("User-Agent", "sg.velmemex.orionsystem");
		if (mJSONFormat) {
			/** the message will be send in the form of json **/
			urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		}
		
		/** output will be written to this connection **/
		urlConnection.setDoOutput(true);
		/** input is read from this connection **/
		urlConnection.setDoInput(true);
		
		String loggedParams = post_params;
		if (mJSONFormat) {
			/** log the parsed JSON and the quoted form of the JSON string **/
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(post_params);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonObj != null) Log.d(TAG, jsonObj.toString());

			loggedParams =JSONObject.quote(post_params);
		}
		if (loggedParams != null) Log.d(TAG, loggedParams);
		
		/** writing output **/
		byte[] outputBytes = null;
		try {
			outputBytes = post_params.getBytes("UTF-8");
			urlConnection.setFixedLengthStreamingMode(outputBytes.length);
			Log.d(TAG, "size of data sent: "+ outputBytes.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (outputBytes != null) {
			try {
				OutputStream os = urlConnection.getOutputStream();
				os.write(outputBytes);
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/** check if response code is 200 for HTTP Status-OK, else handle depending on situation **/
		int responseCode = -1;
		try {
			responseCode = urlConnection.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_ACCEPTED) {
			String responseString = null;
			try {
				responseString = urlConnection.getResponseMessage();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (responseString != null) {
				Log.d(TAG, responseString);
			}
		}
		
		/** Read input **/
		InputStream is = null;
		try {
			is = urlConnection.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (is != null) {
			/** read inputStream into readable response string **/
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuffer resp = new StringBuffer();
	        String line = "";
	        try {
				while ((line = rd.readLine()) != null) {
				    resp.append(line);
				    resp.append('\r');
				}
				rd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			response = resp.toString();	
		}
		/** release the connection, and with it a stream that a failed write left open **/
		urlConnection.disconnect();
		
		return response;
	}

	@Override
	protected void onPostExecute(String response) {
		
		/** parsing response using JSON format **/
		JSONObject jsonObj = null;
		if (response != null) {
			try {
				jsonObj = new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (mDelegate != null) {
			mDelegate.responseCallback(mConnectionCode, jsonObj);
		}
	}
}
