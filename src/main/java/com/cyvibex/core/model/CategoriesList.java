/*
 * Holds the category list in memory as a singleton that setCategories replaces as a whole.
 * CyvibexCore creates it only when custom categories are configured, so getInstance() can
 * otherwise return null.
 */
package com.cyvibex.core.model;

import java.util.ArrayList;
import java.util.List;

public class CategoriesList {
	private static CategoriesList sInstance;
	
	/**
	 * Starts empty, so getAll and isEmpty work before any categories are set.
	 */
	private List<Category> mCategories = new ArrayList<Category>();
	
	private CategoriesList() {
	}
	
	public static CategoriesList initInstance() {
		if (sInstance == null) {
			sInstance = new CategoriesList();
		}
		return sInstance;
	}
	
	public static CategoriesList getInstance() {
		return sInstance;
	}
	
	public void setCategories(ArrayList<Category> categories) {
		// Keeps the caller's list itself, so later changes to that list show through here.
		mCategories = categories;
	}
	
	public List<Category> getAll() {
		return mCategories;
	}
	
	public Category getCategory(String stringId) {
		for (Category c : mCategories) {
			// Linear scan; if ids repeat, the first match wins, and null means no match.
			if (c.getStringId().equals(stringId)) {
				return c;
			}
		}
		return null;
	}
	
	public Category getCategoryAtIndex(int position) {
		// Throws IndexOutOfBoundsException when position is outside 0..size-1.
		return mCategories.get(position);
	}
	
	public Boolean isEmpty() {
		return mCategories.isEmpty();
	}
}
