package sg.velmemex.promo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Manager implements NetworkDelegate, FileDownloaderDelegate {

	public static String TAG = Manager.class.getSimpleName();
	
	private static Manager sInstance = null;
	private static View sLayoutView = null;
	
	private final String fBannerKey = "banner";
	private final String fCloseButtonKey = "close_button";
	private final String fOpenButtonKey = "open_button";
	private final String fOpenUrlKey = "url";
	private final String fAssetsUrlKey = "rss-url";
	private final String fOpenAppStoreKey = "store_id";
	private final String[] fAssetsKeys = { fBannerKey, fCloseButtonKey, fOpenButtonKey };
		
	private Activity _MainActivity = null;
	private JSONObject _jsonPromoData = null;

	private boolean[] _downloadStatuses = null;
	
	public Manager() {
	}
	
	public static Manager getInstance() {
		return sInstance;
	}

	public static void setup(Activity act) {
		if (act == null) {
			return;
		}
		
		sInstance = new Manager();
		sInstance._MainActivity = act;
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("BundleID", act.getPackageName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String urlString = "http://promo-server.example/promo/GetPromoInfo.php";
		String postString = obj.toString();
		
		AsyncNetworkTask networkTask = new AsyncNetworkTask("", true);
		networkTask.mDelegate = sInstance;
		networkTask.execute(urlString, postString);
	}
	
	/**
	 * This is where the image assets will be kept locally on each of the android devices
	 * @return a path string to the cache folder
	 */
	protected String getLocalExternalCachePath() {
		if (_MainActivity == null) {
			return null;
		}
		
		/** get external cache dir **/
		File pFile = _MainActivity.getExternalCacheDir();
		if (pFile == null) {
			return null;
		}
		/** get path **/
		return pFile.getAbsolutePath();
	}
	
	
	protected void loadContent(JSONObject json) {
		
		if (json == null) {
			return;
		} else {
			/** save json for later reference **/
			_jsonPromoData = json;
		}

		/** if we don't have a local path to download to, then it's not worth proceeding **/
		String path = getLocalExternalCachePath();
		if (path == null) {
			return;
		}
		
		String rssPath = null;
		try {
			rssPath = json.getString(fAssetsUrlKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (rssPath == null) {
			return;
		}
		
		_downloadStatuses = new boolean[fAssetsKeys.length];
		
		/** download each of the assets, store them with the original name in the cache folder **/
		for (int i = 0; i < fAssetsKeys.length; i++) {
			String key = fAssetsKeys[i];
			String value = null;
			try {
				value = json.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (key == null || value == null) {
				continue;
			}

			Log.d(TAG, key + " : " + value);
			
			String destinationPath = resolvePathInFolder(path, value);
			if (destinationPath == null) {
				continue;
			}
			String sourcePath = rssPath + File.separator + value;

			FileDownloader pDownloader = new FileDownloader(i);
			pDownloader.mDelegate  = this;
			pDownloader.execute(sourcePath, destinationPath);
			
			_downloadStatuses[i] = false;
		}

	}
	
	protected boolean checkAllDownloads() {
		boolean result = true;
		
		if (_downloadStatuses == null) {
			return result;
		} else {
			for (int i = 0; i < _downloadStatuses.length; i++) {
				if (_downloadStatuses[i] == false) {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	protected void displayPromotionView() {
		/** if the view is already shown or activity is not set, then it is not worth proceeding **/
		if (sLayoutView != null || _MainActivity == null) {
			return;
		}
		
		/** inflate the layout, and add the view **/
		LayoutInflater inflater = LayoutInflater.from(_MainActivity);
		View layoutView = inflater.inflate(R.layout.promo_view_test, null, false);
		if (layoutView != null) {

			sLayoutView = layoutView;
			
			/** consume all touch events so they do not reach the views underneath **/
			layoutView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			/** update each of the image wit the correct image we have downloaded **/
			Bitmap pBannerBitmap = loadBitmapWithKey(fBannerKey);
			updateBannerImage(sLayoutView, pBannerBitmap);
			
			Bitmap pCloseButtonBitmap = loadBitmapWithKey(fCloseButtonKey);
			updateCloseButtonImage(sLayoutView, pCloseButtonBitmap);
			
			Bitmap pOpenButtonBitmap = loadBitmapWithKey(fOpenButtonKey);
			updateOpenButtonImage(sLayoutView, pOpenButtonBitmap);

			ViewGroup.LayoutParams defaultLayoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			_MainActivity.addContentView(layoutView, defaultLayoutParams);
		}
	}
	
	private String resolvePathInFolder(String folderPath, String name) {
		String filePath = folderPath + File.separator + name;
		try {
			String basePath = new File(folderPath).getCanonicalPath();
			String targetPath = new File(filePath).getCanonicalPath();
			if (targetPath.startsWith(basePath + File.separator)) {
				return filePath;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Invalid file name: " + name);
		return null;
	}
	
	private String getValueWithKeyFromJSON(String key) {
		String rtnValue = null;
		if (_jsonPromoData != null) {
			try {
				rtnValue = _jsonPromoData.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return rtnValue;
	}
	
	private Bitmap loadBitmapWithKey(String key) {
		Bitmap pBitmap = null;
		
		/** make sure the key is not null **/
		if (key != null && _jsonPromoData != null) {
			/** extract the filename as the value of the key **/
			String bitmapFilename = getValueWithKeyFromJSON(key);
			if (bitmapFilename != null) {
				/** get the path of the locally stored folder **/
				String localPath = getLocalExternalCachePath();
				if (localPath != null) {
					String filePath = resolvePathInFolder(localPath, bitmapFilename);
					/** load the bitmap **/
					if (filePath != null) {
						pBitmap = BitmapFactory.decodeFile(filePath);
					}
				}
			}
		}
		
		return pBitmap;
	}
	
	private void updateBannerImage(View layoutView, Bitmap pBitmap) {
		if (layoutView == null || pBitmap == null) {
			return;
		}
		
		ImageView pImageView = layoutView.findViewById(R.id.promo_view);
		if (pImageView != null) {
			pImageView.setImageBitmap(pBitmap);
		}
	}
	
	private void updateCloseButtonImage(View layoutView, Bitmap pBitmap) {
		if (layoutView == null || pBitmap == null) {
			return;
		}

		ImageButton closeBtnView = layoutView.findViewById(R.id.promo_view_close_button);
		if (closeBtnView != null) {
			closeBtnView.setImageBitmap(pBitmap);
			/** close view when button is clicked **/
			closeBtnView.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	Log.d(TAG, "OnClickListener");
			    	if (sLayoutView != null) {
			    		/** remove this layoutview **/
			    		ViewParent parentView = sLayoutView.getParent();
			    		if (parentView != null) {
			    			((ViewGroup)parentView).removeView(sLayoutView);
			    			sLayoutView = null;
			    		}
			    	}
			    }
			});
		}
	}
	
	private void updateOpenButtonImage(View layoutView, Bitmap pBitmap) {
		if (layoutView == null || pBitmap == null) {
			return;
		}

		ImageButton openBtnView = layoutView.findViewWithTag("promo_view_open_button"); 
		if (openBtnView != null) {
			openBtnView.setImageBitmap(pBitmap);
			/** redirect to the stored url, if there is none, open the stored store id in the Google Play Store **/
			openBtnView.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	Log.d(TAG, "OnClickListener");
			    	/** make sure the activity is valid **/
					if (_MainActivity != null) {
						/** get the url path from the json object **/
						String urlString = getValueWithKeyFromJSON(fOpenUrlKey);
						if (urlString != null) {
							/** if the url is found, redirect to it **/
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
							try {
								_MainActivity.startActivity(browserIntent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						} else {
							/** else, redirect to google play store **/
							String appstoreString = getValueWithKeyFromJSON(fOpenAppStoreKey);
							Uri marketUri= Uri.parse("market://details?id=" + appstoreString);
					        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
					        try {
					        	_MainActivity.startActivity(marketIntent);
					        } catch (ActivityNotFoundException e) {
					        	e.printStackTrace();
					        }
						}
					}
			    }
			});
		}
	}
	
	// network delegate
	@Override
	public void responseCallback(String sConnectionCode, JSONObject json) {
		Log.d(TAG, sConnectionCode + ": " + String.valueOf(json));
		if (json == null) {
			return;
		}

		boolean nResult = false;
		try {
			nResult = json.getBoolean("Result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!nResult) {
			return;
		}
		
		JSONObject jsonEvent = null;
		try {
			jsonEvent = json.getJSONObject("Event");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		loadContent(jsonEvent);
	}

	// file downloader delegate
	@Override
	public void progressCallback(int idx, int downloaded_amount,
			int total_amount) {

	}

	// file downloader delegate
	@Override
	public void completionCallback(int idx, boolean result) {
		if (idx >= 0 && idx < _downloadStatuses.length) {
			_downloadStatuses[idx] = result;
		}
		if (checkAllDownloads() == true) {
			displayPromotionView();
		}
	}
	

}
