/*
 * Starts the library once. It creates the AppList, Config, ActivitiesList and Server singletons,
 * and CategoriesList when needed, then configures the global image loader. Config is initialized
 * before it is read to decide whether categories are fetched.
 */
package com.cyvibex.core.model;

import android.content.Context;

import com.cyvibex.core.R;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class CyvibexCore {
	/**
	 * Makes repeat calls to initialize do nothing.
	 */
	private static Boolean sInitialized = false;
	
	public static void initialize(Context context) {
		if(sInitialized == false) {
			sInitialized = true;
			AppList.initInstance(context);
			Config.initInstance(context);
			ActivitiesList.initInstance(context);
			Server.initInstance(context);
			// Without custom categories, CategoriesList is never created and its getInstance()
			// stays null.
			if(Config.getInstance().hasCustomCategories()) {
				CategoriesList.initInstance();
				// The fetch runs asynchronously, so the category list is still empty when
				// initialize returns.
				Server.getInstance().getCategoriesAsync(Config.getInstance().getUserId());
			}
			// Create global configuration and initialize ImageLoader with this configuration
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.defaultDisplayImageOptions(new DisplayImageOptions.Builder()
	            .showImageOnLoading(R.drawable.image_default)
	            .showImageOnFail(R.drawable.image_error)
	            .cacheInMemory(true)
	            .cacheOnDisk(true)
	            .build())
	            .diskCacheSize(50 * 1024 * 1024)
	            .diskCacheFileCount(500)
	            .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
	            .memoryCacheSize(2 * 1024 * 1024)
	            .memoryCacheSizePercentage(13)
	            .build();
			// The disk cache holds up to 50 MiB (52,428,800 bytes) or 500 files; the memory LRU
			// holds 2 MiB.
			ImageLoader.getInstance().init(config);
		}
		
	}
}
