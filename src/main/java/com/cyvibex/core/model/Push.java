/*
 * When Config enables push, the constructor starts a background task that registers the device
 * with Google Cloud Messaging and posts the registration id and user id to Server.BASE_URL +
 * "registerPush". The registration id is cached in the default SharedPreferences along with the
 * app's version code. A change in version code invalidates the cache and forces a new
 * registration. If Play Services is missing but the error is user-recoverable, an error dialog is
 * shown on the activity.
 */
package com.cyvibex.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

public class Push {
	private static Push sInstance;
	/**
	 * Set on the background thread by RegisterPushTask.
	 */
	GoogleCloudMessaging gcm;
	/**
	 * Request code for the Play Services error dialog; the result comes back to the activity's
	 * onActivityResult with this code.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
	private android.app.Activity mActivity;
	protected Config mConfig;
	
	private Push(android.app.Activity activity, Config config) {
		mActivity = activity;
		mConfig = config;

		if(mConfig.pushNotificationsEnabled()) {
			// Registration starts as soon as the singleton is built.
			new RegisterPushTask().execute(config, activity);
		} 
	}
	
	public static Push initInstance(android.app.Activity activity, Config config) {
		if (sInstance == null) {
			sInstance = new Push(activity, config);
		}
		return sInstance;
	}
	
	public static Push getInstance() {
		return sInstance;
	}
	
	
	 public String getRegistrationId(Context context) {
         final SharedPreferences prefs = PreferenceManager
                         .getDefaultSharedPreferences(mActivity);
         String registrationId = prefs.getString(PROPERTY_REG_ID, "");
         // The Integer.MIN_VALUE default keeps a missing entry from matching any real version
         // code, including the 0 that getAppVersion returns on failure.
         int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
         int currentVersion = getAppVersion(context);
         // For example, stored version 3 and current version 4 give "", which triggers a new
         // registration.
         if (registeredVersion != currentVersion) {
                 return "";
         }
         return registrationId;
 }

 private static int getAppVersion(Context context) {
         int versionCode = 0;
         try {
                 PackageInfo packageInfo = context.getPackageManager()
                                 .getPackageInfo(context.getPackageName(), 0);
                 // Stays 0 if the package lookup throws.
                 versionCode = packageInfo.versionCode;
         } catch (Exception e) {
         }
         return versionCode;
 }

 private void storeRegistrationId(Context context, String regId) {
         final SharedPreferences prefs = PreferenceManager
                         .getDefaultSharedPreferences(mActivity);
         int appVersion = getAppVersion(context);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString(PROPERTY_REG_ID, regId);
         editor.putInt(PROPERTY_APP_VERSION, appVersion);
         // apply() writes to disk asynchronously.
         editor.apply();
 }
 
 
	private class RegisterPushTask extends AsyncTask<Object, Void, Integer> {
		@Override
		protected Integer doInBackground(Object... params) {
			String registrationId;
			Config config = (Config) params[0];
			android.app.Activity activity = (android.app.Activity) params[1];
			try {
				int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
				if (resultCode == ConnectionResult.SUCCESS) {
					gcm = GoogleCloudMessaging.getInstance(mActivity);
					registrationId = getRegistrationId(mActivity);
					// GCM is contacted only when there is no valid cached id.
					if (registrationId == null || registrationId.equals("")) {
						registrationId = gcm.register(config.getSenderId());
						storeRegistrationId(mActivity, registrationId);
					}
					JsonObject json = new JsonObject();
					json.addProperty("udid", registrationId);
					json.addProperty("userid", config.getUserId());
					
					Ion.with(activity.getApplicationContext()).load("POST", Server.BASE_URL + "registerPush")
							.setJsonObjectBody(json)
							.asString().get();
				} else {
					if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
						// Only recoverable errors return their code; an unrecoverable one falls
						// through to 0, so no dialog is shown.
						return resultCode;
					}
				}
			} catch (Exception e) {
				// Any exception also returns 0, so failures are silent.
				return 0;
			}
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// ConnectionResult.SUCCESS is 0, so only a recoverable error code reaches the dialog.
			if (result != 0) {
				GooglePlayServicesUtil.getErrorDialog(result, mActivity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
		}
	}
}
