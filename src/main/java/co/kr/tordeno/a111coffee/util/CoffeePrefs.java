package co.kr.tordeno.a111coffee.util;

import android.content.Context;
import android.content.SharedPreferences;

public class CoffeePrefs {
	private static final String PREF_NAME = "111COFFEE";
	private static final String PREF_KEY_STORE_CODE = "111coffee";

	public static String getCoffeeId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		String coode = prefs.getString(PREF_KEY_STORE_CODE, "-1");
		return coode;
	}

	public static void setCoffeeId(Context context, String code) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_KEY_STORE_CODE, code);
		editor.commit();
	}
}
