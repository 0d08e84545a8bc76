/*
 * Stores one id string in private SharedPreferences; getCoffeeId returns "-1" until setCoffeeId
 * has run.
 */
package co.kr.tordeno.a111coffee.util;

import android.content.Context;
import android.content.SharedPreferences;

public class CoffeePrefs {
	private static final String PREF_NAME = "111COFFEE";
	private static final String PREF_KEY_COFFEE_ID = "111coffee";

	public static String getCoffeeId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		return prefs.getString(PREF_KEY_COFFEE_ID, "-1");
	}

	public static void setCoffeeId(Context context, String coffeeId) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_KEY_COFFEE_ID, coffeeId);
		// commit writes to disk synchronously, so the value is stored before this method returns.
		editor.commit();
	}
}
