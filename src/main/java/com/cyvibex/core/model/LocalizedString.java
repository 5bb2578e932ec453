/*
 * Wraps a JSON object that maps language codes to text. toString returns the text for the device
 * locale's language or, failing that, the first entry. For example, with {"en":"Hi","fr":"Salut"},
 * a French locale gives "Salut", and an object with no entries gives "".
 */
package com.cyvibex.core.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LocalizedString {
	JsonObject mLanguages;
	public LocalizedString(JsonObject jsonObject) {
		mLanguages = jsonObject;
	}

	@Override
	public String toString() {
		String desiredLanguage = Locale.getDefault().getLanguage();
		String output = "";
		if(mLanguages.has(desiredLanguage)) {
			output = mLanguages.get(desiredLanguage).getAsString();
		} else {
			 Set<Map.Entry<String, JsonElement>> entries = mLanguages.entrySet();
		        Iterator<Map.Entry<String, JsonElement>> iterator = entries.iterator();
		        if (iterator.hasNext()) {
		        	// Fallback to the first entry in iteration order; a value that is not a
		        	// primitive makes getAsString throw.
		        	output = iterator.next().getValue().getAsString();
		        }
		}
		return output;
	}
}
