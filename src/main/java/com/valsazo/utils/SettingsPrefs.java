/*
 * Keeps a notification on/off flag in the private "setting" preferences file. The flag reads true
 * until set, and each set writes asynchronously through apply on one shared editor.
 */
package com.valsazo.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPrefs {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public SettingsPrefs(Context context){
        prefs = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public Boolean getNotification(){
        return prefs.getBoolean("noti", true);
    }

    public void setNotification(Boolean value){
        editor.putBoolean("noti", value);
        editor.apply();
    }
}
