/*
 * Holds the app's settings in memory and mirrors them to one private SharedPreferences file. The
 * constructor loads the settings, callers change the public fields, and overwriteDataToPreferences
 * writes them back. It also carries runtime-only values that are never saved: the app list fields
 * and currentRunningPackage. A single shared instance is reached through getInstance, so all
 * callers of it see the same fields.
 */
package com.music.visualizer.navbar.pro.instance;

import android.content.Context;
import android.content.SharedPreferences;

import com.music.visualizer.navbar.pro.entity.ApplicationInfo;

import java.util.ArrayList;

public class ContextSessionData {
    public static final String PREF_NAME = "PREF_NAME.NAVIGATION_BAR_VISUAL";
    private Context context;
    private SharedPreferences preferences;
    private static ContextSessionData instance = null;
    public int templateIndex;
    public ArrayList<String> blackListApp;
    public boolean isVisualizerEnable;
    public boolean hideOnFullScreenApp;
    public boolean hideOnLockScreen;
    public boolean shouldShowPreview;
    public ArrayList<ApplicationInfo> arrApp;
    public boolean isLoadArrAppDone;
    /**
     * Package of the activity last reported in front. An empty string means none is known, and it
     * is the value set at construction.
     */
    public String currentRunningPackage;
    public ContextSessionData(Context context){
        this.context = context;
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        blackListApp = new ArrayList<>();
        arrApp = new ArrayList<>();
        isLoadArrAppDone = false;
        currentRunningPackage = "";
        getDataFromPreferences();
    }
    /**
     * Writes each saved field with its own edit and apply, so every key is saved asynchronously
     * and separately. The blacklist is joined with a comma after each entry, so ["a", "b"] is
     * stored as "a,b,".
     */
    public void overwriteDataToPreferences(){
        this.preferences.edit().putInt("templateIndex", this.templateIndex).apply();
        StringBuilder str = new StringBuilder();
        for (int i = 0 ; i < this.blackListApp.size(); i++){
            str.append(this.blackListApp.get(i)).append(",");
        }
        this.preferences.edit().putString("blackListApp", str.toString()).apply();
        this.preferences.edit().putBoolean("isVisualizerEnable", this.isVisualizerEnable).apply();
        this.preferences.edit().putBoolean("hideOnFullScreenApp", this.hideOnFullScreenApp).apply();
        this.preferences.edit().putBoolean("hideOnLockScreen", this.hideOnLockScreen).apply();
        this.preferences.edit().putBoolean("shouldShowPreview", this.shouldShowPreview).apply();
    }
    /**
     * Reads each key with its default: template 0, visualizer on, both hide options off, and
     * preview on.
     */
    public void getDataFromPreferences(){
        this.templateIndex = this.preferences.getInt("templateIndex", 0);
        String blackListAppString = this.preferences.getString("blackListApp", "");
        // An empty string means no blacklist. Otherwise split drops the trailing empty piece left
        // by the final comma, so "a,b," yields exactly "a" and "b". Entries are appended to the
        // list the constructor has just created empty.
        if (!blackListAppString.equals("")){
            String[] temp = blackListAppString.split(",");
            for (int i = 0 ; i < temp.length; i++){
                this.blackListApp.add(temp[i]);
            }
        }
        this.isVisualizerEnable = this.preferences.getBoolean("isVisualizerEnable", true);
        this.hideOnFullScreenApp = this.preferences.getBoolean("hideOnFullScreenApp", false);
        this.hideOnLockScreen = this.preferences.getBoolean("hideOnLockScreen", false);
        this.shouldShowPreview = this.preferences.getBoolean("shouldShowPreview", true);
    }
    /**
     * The first call builds the instance with its context. Later calls return that same instance
     * and do not use their argument.
     */
    public static ContextSessionData getInstance(Context context){
        if (instance == null){
            instance = new ContextSessionData(context);
        }
        return instance;
    }
}
