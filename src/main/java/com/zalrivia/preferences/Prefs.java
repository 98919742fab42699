/*
 * Stores app settings in a private SharedPreferences file: the selected timer's address and name,
 * the start-list default id, and the pull-all-data and auto-connect flags. Every setter shares one
 * static editor and commits straight away, so the value is written before the call returns.
 */
package com.zalrivia.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalrivia.BrowerApp;

public class Prefs {
    private static final String TAG = "Prefs";

    private static final String SELECTED_TIMER = "selected_timer";
    private static final String SELECTED_TIMER_NAME = "selected_timer_name";
    private static final String STARTLIST_DEFAULT_ID = "startlist_default_id";
    private static final String PULL_ALL_DATA = "pull_all_data";
    private static final String AUTO_CONNECT = "auto_connect";

    /**
     * Created when the class is first used, so the app context from BrowerApp must already be
     * available.
     */
    private static SharedPreferences prefs = BrowerApp.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    private static SharedPreferences.Editor editor = prefs.edit();

    public static String getSelectedTimerAddress() {
        // Returns an empty string when no timer has been chosen.
        return prefs.getString(SELECTED_TIMER, "");
    }

    public static void setSelectedTimerAddress(String address) {
        Log.d(TAG, "selected timer " + address);

        editor.putString(SELECTED_TIMER, address);
        editor.commit();
    }

    public static void setPullAllData(boolean shouldPullAll){
        editor.putBoolean(PULL_ALL_DATA, shouldPullAll);
        editor.commit();
    }
    public static boolean getPullAllData(){
        return prefs.getBoolean(PULL_ALL_DATA, false);
    }

    public static void setAutoConnect(boolean shouldConnect){
        editor.putBoolean(AUTO_CONNECT, shouldConnect);
        editor.commit();
    }

    public static boolean getAutoConnect(){
        // Auto-connect counts as on until it is explicitly set.
        return prefs.getBoolean(AUTO_CONNECT, true);
    }

    public static boolean hasDevice(){
        // Checks only that the key exists, so a stored empty address still counts as a device.
        return prefs.contains(SELECTED_TIMER);
    }

    public static void setStartlistDefaultId(int id){
        editor.putInt(STARTLIST_DEFAULT_ID,id);
        editor.commit();
    }

    public static int getStartlistDefaultId(){
        // Returns -1 when no default has been stored.
        return prefs.getInt(STARTLIST_DEFAULT_ID,-1);
    }

    public static void setSelectedTimerName(String name){
        // Kept under its own key, so the stored address is left as it is.
        editor.putString(SELECTED_TIMER_NAME, name);
        editor.commit();
    }

    public static String getSelectedTimerName(){
        // Falls back to the stored address, or to an empty string, when no name is saved.
        return prefs.getString(SELECTED_TIMER_NAME, getSelectedTimerAddress());
    }


}
