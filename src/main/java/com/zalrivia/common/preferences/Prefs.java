package com.zalrivia.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalrivia.BrowerApp;
import com.zalrivia.common.network.NetworkAdapter;

public class Prefs {
    private static final String TAG = "Prefs";

    /**
     * Opened once in the static block, so BrowerApp must have a context before any Prefs method is
     * first touched.
     */
    private static SharedPreferences prefs;
    /**
     * One shared editor; each setter commits at once, so writes are synchronous.
     */
    private static SharedPreferences.Editor editor;

    private static final String AUTO_CONNECT        = "auto_connect";
    private static final String PULL_ALL_DATA       = "pull_all_data";
    private static final String STARTLIST_DEFAULT_ID= "startlist_default_id";

    private static final String SELECTED_TIMER  = "selected_timer";
    private static final String SELECTED_TIMER_NAME = "selected_timer_name";
    private static final String SERVER          = "server";

    static {
        prefs = BrowerApp.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static String getSelectedTimerAddress() {
        // Returns "" when no timer was ever chosen; use hasDevice to tell unset apart from empty.
        return prefs.getString(SELECTED_TIMER, "");
    }

    public static void setSelectedTimerAddress(String address) {
        Log.d(TAG, "selected timer " + address);
        editor.putString(SELECTED_TIMER, address);
        editor.commit();
    }

    public static void setPullAllData(boolean pullAll) {
        editor.putBoolean(PULL_ALL_DATA, pullAll);
        editor.commit();
    }

    public static boolean getPullAllData() {
        return prefs.getBoolean(PULL_ALL_DATA, false);
    }

    public static void setAutoConnect(boolean autoConnect) {
        editor.putBoolean(AUTO_CONNECT, autoConnect);
        editor.commit();
    }

    public static boolean getAutoConnect() {
        return prefs.getBoolean(AUTO_CONNECT, true);
    }

    /**
     * The race server's address, the given NetworkAdapter.SERVER unless the setting holds another.
     */
    public static String getServer() {
        return prefs.getString(SERVER, NetworkAdapter.SERVER);
    }

    public static boolean hasDevice() {
        return prefs.contains(SELECTED_TIMER);
    }

    /**
     * Set the default startlist id
     * @param id startlist id
     */
    public static void setStartlistDefaultId(int id) {
        editor.putInt(STARTLIST_DEFAULT_ID, id);
        editor.commit();
    }

    /**
     * @return startlist id or -1 if not set
     */
    public static int getStartlistDefaultId() {
        return prefs.getInt(STARTLIST_DEFAULT_ID, -1);
    }

    public static void setSelectedTimerName(String name) {
        // Kept under its own key, so the stored address stays as it is.
        editor.putString(SELECTED_TIMER_NAME, name);
        editor.commit();
    }

    public static String getSelectedTimerName() {
        // With no name stored, the address stands for it ("" when no timer was chosen).
        return prefs.getString(SELECTED_TIMER_NAME, getSelectedTimerAddress());
    }
}
