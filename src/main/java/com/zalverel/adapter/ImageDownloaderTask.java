package com.zalverel.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.zalverel.android.zoneski.R;
import com.zalverel.tools.ScalingUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Loads one image URL, crops it to the target size, and keeps it in a memory cache and as a JPEG
 * under "zalverel" in external storage. The file name doubles as the cache key.
 */
class ImageDownloaderTask extends AsyncTask<String, Void, BitmapDrawable> {
	
	private ImageView imageViewReference;
	/**
	 * Static and reassigned by every constructor, so all tasks share the cache passed most
	 * recently. The static cache methods need one task to have been constructed first.
	 */
	private static LruCache<String, Bitmap> mMemoryCache;
	private boolean isExtended;
	private boolean isForSquare;
	private int img_width, img_width_extended, img_width_square, img_height, img_height_extended, img_height_square;
	

	/**
	 * isForSquare selects the square size. Otherwise width_view is the extended width, and the
	 * extended height equals the compact height.
	 */
	public ImageDownloaderTask(ImageView imageView, LruCache<String, Bitmap> mMemoryCache, boolean isExtended
			                   , Resources r, int width_view, boolean isForSquare) {
		imageViewReference = imageView;
		ImageDownloaderTask.mMemoryCache = mMemoryCache;
		this.isExtended = isExtended;
		this.isForSquare = isForSquare;
		
		this.img_width = r.getDimensionPixelSize(R.dimen.img_width);
		this.img_height = r.getDimensionPixelSize(R.dimen.img_height);
		this.img_width_extended = width_view;
		this.img_height_extended = r.getDimensionPixelSize(R.dimen.img_height);
		this.img_width_square = r.getDimensionPixelSize(R.dimen.square_width);
		this.img_height_square = r.getDimensionPixelSize(R.dimen.square_height);
		Log.i("image", "img width : "+img_width+", height: "+img_height);
	}

	@Override
	protected BitmapDrawable doInBackground(String... params) {
		// Only the first URL is used.
		return isForSquare ?  getGoodBitmapSquare(params[0]) : getGoodBitmap(params[0]);
	}

	@Override
	protected void onPostExecute(BitmapDrawable bitmap) {
		// A cancelled task drops its result, so its image view is hidden just as after a failed
		// load.
		if (isCancelled()) {
			bitmap = null;
		}

		if (imageViewReference != null) {
			if (bitmap != null) {
				imageViewReference.setImageDrawable(bitmap);
			} else {
				imageViewReference.setVisibility(View.GONE);
			}
		}
	}

	BitmapDrawable getGoodBitmap(String url) {
		BitmapDrawable bitmapToDisplay = null;
		String filename = "", filename_ext = "", filepath = "", filepath_ext = "";
		boolean isSavedInDevice, isSavedInDeviceExt; 
		
		//Define the name of the images
		filename = url;
		filename = filename.replace("/", "+");
		filename = filename.replace(":", "+");
		filename = filename.replace("~", "s");
		filename = filename.replace("?", "-");
		// The same URL is kept at two sizes. The "ext-" prefix keeps the extended copy apart from
		// the compact one.
		filename_ext = "ext-"+filename;

		//Define the path of the images
		File mediaDir = new File(Environment.getExternalStorageDirectory(), "zalverel");
		if (!mediaDir.exists()) {
			mediaDir.mkdirs();
		}
		filepath = Environment.getExternalStorageDirectory().toString()+File.separator+"zalverel"+File.separator+filename;
		filepath_ext = Environment.getExternalStorageDirectory().toString()+File.separator+"zalverel"+File.separator+filename_ext;

		//Open the files
		File file = new File(filepath);
		File file_ext = new File(filepath_ext);

		//Check if the file exists in the device
		isSavedInDevice = file.exists();
		isSavedInDeviceExt = file_ext.exists();

		//save the img for the other mode (extended or not), then get it for the current mode
		if(isExtended)
		{
			// The other mode's copy is fetched first, synchronously. The display bitmap is
			// returned only after both sizes are handled.
			saveForOtherMode(filename, filepath, file, isSavedInDevice, url,img_width, img_height);
			bitmapToDisplay = getForGoodMode(filename_ext, filepath_ext, file_ext, isSavedInDeviceExt, url,img_width_extended, img_height_extended);		
		}
		else
		{
			saveForOtherMode(filename_ext, filepath_ext, file_ext, isSavedInDeviceExt, url,img_width_extended, img_height_extended);		
			bitmapToDisplay = getForGoodMode(filename, filepath, file, isSavedInDevice, url, img_width, img_height);		
		}
		
		return bitmapToDisplay;
	}
	
	BitmapDrawable getGoodBitmapSquare(String url) {
		BitmapDrawable bitmapToDisplay = null;
		String filename = "", filepath = "";
		boolean isSavedInDevice; 
		
		System.out.println("URL "+url);
		//Define the name of the images
		filename = url;
		filename = filename.replace("/", "+");
		filename = filename.replace(":", "+");
		filename = filename.replace("~", "s");
		filename = filename.replace("?", "-");
		// The "square-" prefix keeps square crops apart from the compact and extended copies of
		// the same URL.
		filename = "square-"+filename;
		

		//Define the path of the images
		File mediaDir = new File(Environment.getExternalStorageDirectory(), "zalverel");
		if (!mediaDir.exists()) {
			mediaDir.mkdirs();
		}
		
		filepath = Environment.getExternalStorageDirectory().toString()+File.separator+"zalverel"+File.separator+filename;
		
		//Open the files
		File file = new File(filepath);
		
		//Check if the file exists in the device
		isSavedInDevice = file.exists();

		bitmapToDisplay = getForGoodMode(filename, filepath, file, isSavedInDevice, url, img_width_square, img_height_square);	
		
		return bitmapToDisplay;
	}
	
	//Download the img if needed and return the correct BitmapDrawable
	public BitmapDrawable getForGoodMode(String filename, String filepath, File file, boolean isSavedInDevice, String url, int width, int height)
	{
		AndroidHttpClient client;
		HttpGet getRequest;
		Bitmap bitmapCache;
		BitmapDrawable bitmapToDisplay = null;
		
		// A memory hit skips both the network and the stored file.
		bitmapCache = getBitmapFromMemCache(filename);
		if (bitmapCache != null) {		//if the img is in the memory cache, we must not check if it's in the storage
			Log.i("img dl", "img already in cache");
			bitmapToDisplay = new BitmapDrawable(bitmapCache);
		} else {
			Log.i("img dl", "img NOT in cache");
			//Download the img
			client = AndroidHttpClient.newInstance("Android");
			getRequest = new HttpGet(url);

			// The network is always tried before the stored file. A non-200 status is only logged,
			// and the body is still decoded.
			try {
				HttpResponse response = client.execute(getRequest);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK) {
					Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + url);
				}
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					try {
						inputStream = entity.getContent();

						bitmapCache = cropImage(inputStream, width, height);

						Log.i("bitmap", "bitmap returned");
						addBitmapToMemoryCache(filename, bitmapCache);
						bitmapToDisplay = new BitmapDrawable(bitmapCache);		//Return an instance of BitmapDrawable
					} finally {
						if (inputStream != null) {
							inputStream.close();

						}
						entity.consumeContent();
					}
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				//if there is an error, we try to get the img from the storage
				getRequest.abort();
				Log.w("ImageDownloader", "Error while retrieving bitmap from " + url);
				// The stored file is used only when the download throws an exception.
				if(isSavedInDevice)
				{
					bitmapCache = BitmapFactory.decodeFile(filepath);
					Log.i("bitmap", "bitmap returned");
					if (bitmapCache != null) {
						addBitmapToMemoryCache(filename, bitmapCache);
						bitmapToDisplay = new BitmapDrawable(bitmapCache);
					}
				}
			} finally {
				if (client != null) {
					client.close();
				}
				// A file is written only when none existed, so an existing copy is never replaced
				// by a newer download.
				if(!isSavedInDevice && bitmapToDisplay != null)
				{
					storeImgInDevice(file, bitmapToDisplay, bitmapCache);
				}
			}	
		}
		
		return bitmapToDisplay;
	}
	
	
	//save the img in the other mode (if the user want to change the mode we don't have to dl some new imgs)
	public void saveForOtherMode(String filename, String filepath, File file, boolean isSavedInDevice, String url, int width, int height)
	{
		AndroidHttpClient client;
		HttpGet getRequest;
		Bitmap bitmapCache;
		BitmapDrawable bitmapToDisplay = null;
		
		bitmapCache = getBitmapFromMemCache(filename);
		// An existing file is never downloaded again. It is only decoded, and cached if the cache
		// lacks it and the file decodes.
		if(isSavedInDevice)
		{
			Bitmap bitmap = BitmapFactory.decodeFile(filepath);
			Log.i("bitmap", "bitmap returned");
			if(bitmapCache == null && bitmap != null)
				addBitmapToMemoryCache(filename, bitmap);		//add this to the memory cache
		}
		else{
			// The image is cached in memory but missing on disk, so the file is written from the
			// cached bitmap without any network call.
			if (bitmapCache != null) {
				BitmapDrawable bitmapDr = new BitmapDrawable(bitmapCache);
				storeImgInDevice(file, bitmapDr, bitmapCache);
				
			} else {
				//Download the img if needed
				client = AndroidHttpClient.newInstance("Android");
				getRequest = new HttpGet(url);

				try {
					HttpResponse response = client.execute(getRequest);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode != HttpStatus.SC_OK) {
						Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + url);
					}
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream inputStream = null;
						try {
							inputStream = entity.getContent();

							bitmapCache = cropImage(inputStream, width, height);

							Log.i("bitmap", "bitmap returned");
							addBitmapToMemoryCache(filename, bitmapCache);
							bitmapToDisplay = new BitmapDrawable(bitmapCache);		//Return an instance of BitmapDrawable
						} finally {
							if (inputStream != null) {
								inputStream.close();

							}
							entity.consumeContent();
						}
					}
				} catch (Exception e) {
					Crashlytics.logException(e);
					getRequest.abort();
					Log.w("ImageDownloader", "Error while retrieving bitmap from " + url);
				} finally {
					if (client != null) {
						client.close();
					}
					if(!isSavedInDevice && bitmapToDisplay != null)
					{
						storeImgInDevice(file, bitmapToDisplay, bitmapCache);
					}
				}	
			}
		}
	}
	
	
	//Store the img on the device
	public void storeImgInDevice(File file, BitmapDrawable bitmapToDisplay, Bitmap bitmapCache)
	{
		Log.i("IMG Manager", "store img in device");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Always stored as JPEG at quality 40, whatever the source format. decodeFile reads it
        // back later.
        bitmapCache.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
        
        try {
		     // createNewFile returns false if the file exists. The stream then overwrites it
		     // anyway.
		     file.createNewFile();
             FileOutputStream fo = new FileOutputStream(file);
             try {
                 fo.write(bytes.toByteArray());
             } finally {
                 fo.close();
             }
		} catch (FileNotFoundException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		catch (IOException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			// A partly written file would be taken for a stored image later.
			file.delete();
		}
	}
	
	//Crop the Image
	public Bitmap cropImage(InputStream inputStream, int width, int height)
	{
		//decode the inputstream into a Bitmap
		Bitmap unscaledBitmap = ScalingUtilities.decodeResource(inputStream, width, height, ScalingUtilities.ScalingLogic.CROP);

		// Create a scaled bitmap to the good size
		Bitmap croppedBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, width, height, ScalingUtilities.ScalingLogic.CROP);
		
		//recycle the unscaled bitmap
		unscaledBitmap.recycle();

		return croppedBitmap;
	}
	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
	    // This cuts out the top-left region without scaling. newWidth and newHeight must fit
	    // inside bm, or createBitmap throws IllegalArgumentException.
	    Bitmap croppedBmp = Bitmap.createBitmap(bm, 0, 0, newWidth, newHeight);
	    return croppedBmp;
	}
	
	//Methods for the memory cache
	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// The first bitmap stored under a key wins, and later puts for that key are ignored.
		// LruCache.put rejects a null bitmap.
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}
	public static Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}
}
