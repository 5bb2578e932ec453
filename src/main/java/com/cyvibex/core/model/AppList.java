/*
 * Wraps an ORMLite DAO for App rows, keyed by a String id, in a process-wide singleton.
 * initInstance(context) must run before getInstance() returns anything but null. Read methods turn
 * database errors into an empty list or null instead of throwing. Each write (saveAppInfo,
 * clearRecent) then sends LIST_UPDATE_NOTIFICATION through LocalBroadcastManager so that listeners
 * can reload their lists.
 */
package com.cyvibex.core.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AppList {
	/**
	 * Action of the local broadcast sent after every write; receivers register for this string to
	 * learn that the stored apps changed.
	 */
	public static final String LIST_UPDATE_NOTIFICATION = "LIST_UPDATE_NOTIFICATION";
	
	private static AppList sInstance = null;
	private Context mContext = null;
	private Dao<App, String> mDao = null;
	
	private AppList(Context context) {
		mContext = context;
		DBHelper helper = OpenHelperManager.getHelper(context, DBHelper.class);
		try {
			mDao = helper.getAppDao();
			// With the object cache on, the DAO returns the same App instance for a given id
			// across queries.
			mDao.setObjectCache(true);
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * Only the first call builds the instance; later calls ignore their context.
	 */
	public static void initInstance(Context context) {
		if(sInstance == null) {
			sInstance = new AppList(context);
		}
	}
	
	public static AppList getInstance() {
		return sInstance;
	}
	
	/**
	 * On SQLException this returns an empty list, so callers cannot tell a failure from an empty
	 * table.
	 */
	public List<App> getAll() {
		List<App> apps;
		try {
			apps = mDao.queryForAll();
		} catch (SQLException e) {
			apps = new ArrayList<App>();
		}
		return apps;
	}
	
	/**
	 * Inserts when the id is new and updates otherwise. A failure is rethrown unchecked before any
	 * broadcast is sent.
	 */
	public void saveAppInfo(App a) {
		try {
			mDao.createOrUpdate(a);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		this.sendNotification(a);
	}
	
	public List<App> getFavorites() {
		List<App> favorites;
		try {
			QueryBuilder<App,String> query = mDao.queryBuilder();
			
			Where<App,String> where = query.where();
			where.eq(App.FAVORITE, true);
			query.setWhere(where);
			
			// Passing false to orderBy sorts descending, so the highest FAVORITE_POSITION comes
			// first.
			query.orderBy(App.FAVORITE_POSITION, false);
			PreparedQuery<App> preparedFavoritesQuery = query.prepare();
			favorites = mDao.query(preparedFavoritesQuery);
		} catch (Exception e) {
			// Any failure while building or running the query yields an empty list.
			favorites = new ArrayList<App>();
		}
		return favorites;
	}
	
	public List<App> getRecent() {
		List<App> recent;
		try {
			QueryBuilder<App, String> query = mDao.queryBuilder();
			
			Where<App, String> where = query.where();
			where.eq(App.RECENT, true);
			query.setWhere(where);

			// Descending by RECENT_POSITION, the same as the favorites query.
			query.orderBy(App.RECENT_POSITION, false);
			PreparedQuery<App> preparedRecentQuery = query.prepare();
			recent = mDao.query(preparedRecentQuery);
		} catch (Exception e) {
			recent = new ArrayList<App>();
		}
		
		return recent;
	}
	
	public App getApp(String publicId) {
		// Strips one leading "@" or "-", so "@abc" and "-abc" both look up "abc"; this undoes the
		// "@" that Config.getPublicId adds.
		if (publicId.startsWith("@") || publicId.startsWith("-")) {
			publicId = publicId.substring(1);
		}
		
		App app = null;
		try {
			app = mDao.queryForId(publicId);
		} catch (Exception e) {
		}
		return app;
	}
	
	/**
	 * The update has no where clause, so RECENT becomes false on every row. The broadcast is sent
	 * even if the update failed.
	 */
	public void clearRecent() {
		try {
			UpdateBuilder<App,String> updateBuilder = mDao.updateBuilder();
			updateBuilder.updateColumnValue(App.RECENT, false);
			updateBuilder.update();
		} catch (Exception e) {
		}
		this.sendNotification(null);
	}

	private void sendNotification(App a) {
		Intent intent = new Intent(AppList.LIST_UPDATE_NOTIFICATION);
		// When a is null, the intent carries no id extra, which marks a change to the whole list.
		if(a != null) {
			intent.putExtra(App.APPINFO_INTENT_PUBLIC_ID_KEY, a.getPublicId());
		}
		// sendBroadcastSync runs the matching receivers on the calling thread before it returns.
		LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(intent);
	}
}
