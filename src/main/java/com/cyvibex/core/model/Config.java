/*
 * Loads config.properties from the app's assets once into a Properties singleton and exposes typed
 * getters, each with its own default. If the file can't be opened or parsed, an empty Properties
 * is used, so every getter falls back to its default. Boolean flags are true only for the exact,
 * case-sensitive string "true". A static Context is kept so that drawable names from the file can
 * be resolved to resources.
 */
package com.cyvibex.core.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.cyvibex.core.tools.Color;

import java.io.InputStream;
import java.util.Properties;

public class Config {
	private static final String CONFIG_FILE = "config.properties";
	private static Config sInstance = null;
	/**
	 * Set by the constructor and used by getHomeDrawable and getGiDrawable to look up resources.
	 */
	private static Context sContext = null;
	private Properties mProperties;
	
	public static enum MenuPosition {
		left, top, right, bottom
	}
	
	private Config(Context context) {
		sContext = context;
		Resources resources = context.getResources();
		AssetManager assetManager = resources.getAssets();
		
		// try-with-resources closes the asset stream whether or not loading succeeds.
		try (InputStream inputStream = assetManager.open(CONFIG_FILE)) {
			mProperties = new Properties();
			mProperties.load(inputStream);
		} catch (Exception e) {
			// A fresh Properties drops any keys that were partly loaded before the failure.
			mProperties = new Properties();
		}
	}
	
	private Config() {
	}
	
	public static Config initInstance(Context context) {
		if(sInstance == null) {
			sInstance = new Config(context);
		}
		return sInstance;
	}
	
	public static Config getInstance() {
		return sInstance;
	}
	
	public void setPublicId(String publicId) {
		// Changes only the in-memory copy; nothing is written back to the asset file.
		mProperties.setProperty("publicId", publicId);
	}
	
	public Boolean hasPublicId() {
		return !(mProperties.getProperty("publicId", "").isEmpty());
	}
	
	public String getPublicIdCleared() {
		return mProperties.getProperty("publicId", "");
	} 
	
	public String getPublicId() {
		String publicId = getPublicIdCleared();
		
		publicId = "@" + publicId;
		
		return publicId;
	}
	
	public String getUserId() {
		return mProperties.getProperty("userId");
	}
	
	public String getDefaultContentId() {
		return mProperties.getProperty("defaultContentId");
	}
	
	public Boolean pushNotificationsEnabled() {
		return mProperties.getProperty("pushNotificationsEnabled", "").equals("true");
	}
	
	public String getSenderId() {
		return mProperties.getProperty("senderID");
	}
	
	public Boolean hasSponsorBig() {
		String val = mProperties.getProperty("sponsorBig", "");
		return (!val.isEmpty() && val.equals("true"));
	}
	
	public Boolean hasSponsorLogo() {
		String val = mProperties.getProperty("sponsorLogo", "");
		return (!val.isEmpty() && val.equals("true"));
	}
	
	public Boolean hasMainLogo() {
		String val = mProperties.getProperty("mainLogo", "");
		return (!val.isEmpty() && val.equals("true"));
	}
	
	public Boolean hideCyvibexLogo() {
		String val = mProperties.getProperty("hideCyvibex", "");
		return (!val.isEmpty() && val.equals("true"));
	}
	
	/**
	 * Favorites are on by default: a missing key gives true, and any value other than "true" turns
	 * them off.
	 */
	public Boolean canBeFavorite() {
		return mProperties.getProperty("favorites", "true").equals("true");
	}
	
	public Boolean hasMenu() {
		return mProperties.getProperty("menu", "false").equals("true");
	}
	
	public Boolean hasDefaultMenuItemPosition() {
		// True when the key is present with any value other than "false", for example "3".
		return !mProperties.getProperty("defaultMenuItemPosition", "false").equals("false");
	}
	
	public int getDefaultMenuItemPosition() {
		String val = mProperties.getProperty("defaultMenuItemPosition", "1");
		// Defaults to 1; a value that is not numeric throws NumberFormatException.
		return Integer.valueOf(val);
	}
	
	public int getMenuTextColor() {
		String val = mProperties.getProperty("menuTextColor", "#FFFFFF");
		return Color.parseColor(val);
	}
	
	public MenuPosition getMenuPosition() {
		// A missing key means top; "left" and any unknown value both map to left.
		String val = mProperties.getProperty("menuPosition", "top");
		
		MenuPosition position;
		switch (val) {
		case "top":
			position = MenuPosition.top;
			break;
		case "right":
			position = MenuPosition.right;
			break;
		case "bottom":
			position = MenuPosition.bottom;
			break;
		default:
			position = MenuPosition.left;
			break;
		}
		
		return position;
	}
	
	public Drawable getHomeDrawable() {
		
		// A missing key returns null without touching resources.
		String drawableName = mProperties.getProperty("homeDrawable", null);
		Drawable drawable = null;
		if(drawableName != null) {
			// getIdentifier returns 0 when no drawable has that name, and getDrawable(0) then
			// throws Resources.NotFoundException.
			int resourceId = sContext.getResources().getIdentifier(drawableName, "drawable",  sContext.getPackageName());
			drawable = sContext.getResources().getDrawable(resourceId);
		} 
		
		return drawable;
	}
	

	public Boolean tintHomeDrawable() {
		String val = mProperties.getProperty("tintHomeDrawable", "false");
		return val.equals("true");
	}
	

	
	public int getBaseColor() {
		String val = getBaseColorString();
		return Color.parseColor(val);
	}
	
	public String getBaseColorString() {
		// Defaults to "#DDDDDD" when baseColor is absent.
		return mProperties.getProperty("baseColor", "#DDDDDD");
	}
	
	public Boolean hasCustomCategories() {
		String val = mProperties.getProperty("hasCustomCategories", "false");
		return val.equals("true");
	}
	
	public int menuButtonBackgroundColor() {
		// Defaults to "#00000000" when the key is absent.
		String val = mProperties.getProperty("menuButtonBackgroundColor", "#00000000");
		return Color.parseColor(val);
	}
	
	public Boolean appInApp() {
		String val = mProperties.getProperty("appInApp", "false");
		return val.equals("true");
	}
	
	public Boolean showPoweredByMenu() {
		String val = mProperties.getProperty("showPoweredByMenu", "false");
		return val.equals("true");
	}

	public Boolean hideQrButton() {
		String val = mProperties.getProperty("hideQrButton", "false");
		return val.equals("true");
	}
	
	public Boolean hideSearchButton() {
		String val = mProperties.getProperty("hideSearchButton", "false");
		return val.equals("true");
	}

	public Boolean hideFavoritesButton() {
		String val = mProperties.getProperty("hideFavoritesButton", "false");
		return val.equals("true");
	}

	public Boolean hideRecentButton() {
		String val = mProperties.getProperty("hideRecentButton", "false");
		return val.equals("true");
	}

	public Boolean hasGi() {
		// Reports true when giOwner is set to any non-empty value.
		return !this.getGiOwner().isEmpty();
	}
	
	public String getGiOwner() {
		return mProperties.getProperty("giOwner", "");
	}
	
	public Drawable getGiDrawable() {
		
		// Resolved the same way as homeDrawable, but under the giDrawable key.
		String drawableName = mProperties.getProperty("giDrawable",
				null);
		Drawable drawable = null;
		if (drawableName != null) {
			int resourceId = sContext
					.getResources()
					.getIdentifier(
							drawableName,
							"drawable", sContext.getPackageName());
			drawable = sContext.getResources().getDrawable(resourceId);
		}

		return drawable;
	}

}
