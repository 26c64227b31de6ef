/*
 * Keeps one shared record of this device's push registration id and sends it, with topic tags, to
 * a push server over HTTP. register and update each start a background AsyncTask that first asks
 * GoogleCloudMessaging for an id using the app's sender id and stores it through the synchronized
 * setter; register then sends a full registration, while update sends only the tag list.
 * Registration is rate-limited by the last_push_registration time in the ZalverelPreferences
 * store, and tags come from the tags set in that same store. Request failures are reported to
 * Crashlytics and logged.
 */
package com.zalverel.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalverel.android.zoneski.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

// Registers this device with the push servers and keeps its tags up to date.

public class Device {

	/**
	 * Seven days: 1000*60*60*24*7 = 604,800,000 ms, computed in int arithmetic, which still fits
	 * under the int maximum of 2,147,483,647 before widening to long.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 60 * 60 * 24 * 7;
	private static final String BASE_URL = "https://push.api.example/api";
	private static final String REGISTRATION_URL = BASE_URL + "/devices/register";
	
	/**
	 * Created at class load; the field is public and not final, and getInstance returns it.
	 */
	public static Device deviceInstance = new Device();
	
	/**
	 * Written from background tasks and read from other threads, hence the synchronized accessors;
	 * null until the first successful GCM call.
	 */
	private String regid = null;
	
	private Device(){
		
	}
	
	public static Device getInstance(){
		return deviceInstance;
	}
	
	public synchronized String getRegid(){
		return regid;
	}
	
	public synchronized void setRegid(String newId){
		regid = newId;
	}
	
	/**
	 * Does nothing in demo mode. The id request and the server call run in order on one background
	 * thread, so registerToPushbots sees the id just obtained; an IOException from GCM skips the
	 * server call entirely.
	 */
	public void register(){
		if (!Utils.SettingsUtils.isInDemoMode()) {
			final BaseApplication app = BaseApplication.getInstance();
			final Device device = this;

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						GoogleCloudMessaging gcm = GoogleCloudMessaging
								.getInstance(app);
						device.setRegid(gcm.register(app.getSenderId()));
						device.registerToPushbots();
					} catch (IOException e) {
						Crashlytics.logException(e);
						Log.e("gmc", "error getting regid");
					}
					return null;
				}

			}.execute(null, null, null);
		}
	}

	
	/**
	 * Unlike register, this also runs in demo mode, and after refreshing the id the same way it
	 * sends the tags directly, with no expiry check.
	 */
	public void update() {
		final BaseApplication app = BaseApplication.getInstance();
		final Device device = this;

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(app);
					device.setRegid(gcm.register(app.getSenderId()));
					device.updateTags();
				} catch (IOException e) {
					Crashlytics.logException(e);
					Log.e("gmc", "error getting regid");
				}

				return null;
			}

		}.execute(null, null, null);
	}
	
	/**
	 * Sends the token as a form-encoded POST, together with the API key, a model name built from
	 * manufacturer and product, and the OS release; the response is only logged.
	 */
	private void registerToZalverelPush(){
		String api_key = BaseApplication.getInstance().getApiKey();
		String token = getRegid();
		String phone_model = Build.MANUFACTURER + " " + Build.PRODUCT;
		String android_version = Build.VERSION.RELEASE;
		
		try {
            HttpClient http_client = new DefaultHttpClient();
    		HttpPost http_post = new HttpPost(REGISTRATION_URL);			
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("api_key", api_key));
			params.add(new BasicNameValuePair("device[token]", token));
			params.add(new BasicNameValuePair("device[platform]", "android"));
			params.add(new BasicNameValuePair("device[modelname]", phone_model));
			params.add(new BasicNameValuePair("device[osversion]", android_version));
			http_post.setEntity( new UrlEncodedFormEntity(params));
 
            //Execute and get the response.
            HttpResponse response = http_client.execute(http_post);
            Log.d("gcm", "response: " + EntityUtils.toString(response.getEntity()));
            
        } catch (Exception ex) {
        	Crashlytics.logException(ex);
            ex.printStackTrace();
        }
		
	}
	
	/**
	 * The expiry check makes any call within seven days of the last success return without sending
	 * a request.
	 */
	private void registerToPushbots() {
		SharedPreferences settings = BaseApplication.getInstance()
				.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);

		// With no stored time, the default -1 gives 604,799,999 ms after the epoch, far in the
		// past, so the first call always sends.
		long expirationTime = settings.getLong("last_push_registration", -1L) + REGISTRATION_EXPIRY_TIME_MS;
		
		// Registration is expired if current time is greater
		// than last registration time plus expiration time.
		if (System.currentTimeMillis() >= expirationTime) {
			String token = getRegid();
			String appId = BaseApplication.getInstance().getString(
					R.string.pushbots_app_id);
			String appSecret = BaseApplication.getInstance().getString(
					R.string.pushbots_secret);

			// A saved tags set takes precedence; the category ids from the filter are used only
			// when no tags were saved.
			Set<String> defaultIds = CommonFunctions.categoryIdsInFilter(
					BaseApplication.getInstance(), null);
			Set<String> ids = settings.getStringSet("tags",
					defaultIds);

			// Stays 0 when the request throws, so the timestamp below is not written and the next
			// call retries.
			int httpCode = 0;
			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				String url = Utils.SettingsUtils.getPushbotsUrl() + "/deviceToken";
				HttpPut httpPut = new HttpPut(url);
				httpPut.setHeader("Accept", "application/json");
				httpPut.setHeader("Content-type", "application/json");
				httpPut.addHeader("X-PUSHBOTS-APPID", appId);
				httpPut.addHeader("X-PUSHBOTS-SECRET", appSecret);

				JSONObject jsonObj = new JSONObject();
				JSONArray tags = new JSONArray(ids);
				jsonObj.put("token", token);
				jsonObj.put("platform", "1");
				// The registration body names the array tag, while updateTags sends it as tags.
				jsonObj.put("tag", tags);
				StringEntity se = new StringEntity(jsonObj.toString());
				httpPut.setEntity(se);
				HttpResponse response = httpclient.execute(httpPut);
				httpCode = response.getStatusLine().getStatusCode();

				Log.d("gcm",
						"response: "
								+ httpCode
								+ " - "
								+ EntityUtils.toString(response.getEntity()));
			} catch (Exception ex) {
				Crashlytics.logException(ex);
				ex.printStackTrace();
			}

			// Only 200 or 201 counts as success; any other status leaves the old timestamp in
			// place, so the next call tries again. commit writes synchronously, which is
			// acceptable on this background thread.
			if (httpCode == HttpStatus.SC_CREATED || httpCode == HttpStatus.SC_OK) {
				SharedPreferences.Editor prefEditor = settings.edit();
				prefEditor.putLong("last_push_registration",
						System.currentTimeMillis());
				prefEditor.commit();
			}
		}
	}
	/*
	{
        "token":"---canonical reg_id---",
        "platform": "1"
    }
*/	
	private void unregisterFromPushbots(){
		
		// Sends the token and platform to the deletion endpoint with the same app id and secret
		// headers; the status is only logged, and nothing in preferences changes, so a later
		// registerToPushbots still waits for the stored time to expire.
		String token = getRegid();
		String appId = BaseApplication.getInstance().getString(R.string.pushbots_app_id);
		String appSecret = BaseApplication.getInstance().getString(R.string.pushbots_secret);
		
		try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            String url = Utils.SettingsUtils.getPushbotsUrl() + "/deviceToken/del";
            HttpPut httpPut = new HttpPut(url);
    		httpPut.setHeader("Accept", "application/json");
    		httpPut.setHeader("Content-type", "application/json");
    		httpPut.addHeader("X-PUSHBOTS-APPID", appId);
    		httpPut.addHeader("X-PUSHBOTS-SECRET", appSecret);
    		
    		JSONObject jsonObj = new JSONObject();
    		jsonObj.put("token", token);
    		jsonObj.put("platform", "1");
    		StringEntity se = new StringEntity(jsonObj.toString());
            httpPut.setEntity(se);
            HttpResponse response = httpclient.execute(httpPut);
            int statusCode = response.getStatusLine().getStatusCode();
            Log.d("gcm", "response: " + statusCode + " - " + EntityUtils.toString(response.getEntity()));
            
        } catch (Exception ex) {
        	Crashlytics.logException(ex);
            ex.printStackTrace();
        }
		
	}
	
	/**
	 * Sends the current token with the saved tags; when none are saved the fallback is the single
	 * tag all, not the category ids used at registration. No status check is made and no timestamp
	 * is stored.
	 */
	private void updateTags(){
		SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
		
		String token = getRegid();
		String appId = BaseApplication.getInstance().getString(R.string.pushbots_app_id);
		String appSecret = BaseApplication.getInstance().getString(R.string.pushbots_secret);
		Set<String> defaultIds = new HashSet<String>();
		defaultIds.add("all");
		Set<String> ids = settings.getStringSet("tags", defaultIds);
			
		try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            String url = Utils.SettingsUtils.getPushbotsUrl() + "/tags";
    		HttpPut httpPut = new HttpPut(url);
    		httpPut.setHeader("Accept", "application/json");
    		httpPut.setHeader("Content-type", "application/json");
    		httpPut.addHeader("X-PUSHBOTS-APPID", appId);
    		httpPut.addHeader("X-PUSHBOTS-SECRET", appSecret);
    		
    		JSONObject jsonObj = new JSONObject();
    		JSONArray tags = new JSONArray(ids);
    		jsonObj.put("token", token);
    		jsonObj.put("platform", "1");
    		jsonObj.put("tags", tags);
    		StringEntity se = new StringEntity(jsonObj.toString());
            httpPut.setEntity(se);
            HttpResponse response = httpclient.execute(httpPut);
            int statusCode = response.getStatusLine().getStatusCode();
            Log.d("gcm", "response: " + statusCode + " - " + EntityUtils.toString(response.getEntity()));
            
        } catch (Exception ex) {
        	Crashlytics.logException(ex);
            ex.printStackTrace();
        }
	}
}
