/*
 * The id comes from this app alone; OpenUDID shares one id across apps.
 */
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Replacement for the OpenUDID library: a random device id, made once and kept in
 * SharedPreferences.
 */
public class OpenUDID_manager {

	private static String sOpenUDID;

	public static void sync(Context context){

		SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
		sOpenUDID = prefs.getString("openudid", null);
		if(sOpenUDID == null){
			sOpenUDID = UUID.randomUUID().toString();
			prefs.edit().putString("openudid", sOpenUDID).commit();
		}
	}

	public static String getOpenUDID(){
		return sOpenUDID;
	}
}
