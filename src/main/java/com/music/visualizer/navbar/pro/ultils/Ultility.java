package com.music.visualizer.navbar.pro.ultils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.music.visualizer.navbar.pro.service.MainService;

/**
 * Static helpers for sizes, the navigation bar, logging and starting the overlay service.
 */
public class Ultility {
    private static final String TAG = "NavBarVisualizer";

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * True when the system shows an on-screen navigation bar (config_showNavigationBar).
     */
    public static boolean hasNavBar(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    /**
     * The system's navigation_bar_height in pixels, or 0 when the dimension is not there.
     */
    public static int getNavBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Starts MainService unless it already runs: its onStartCommand registers with EventBus and adds
     * the overlay windows, so it must run once per service life.
     */
    public static void startService(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MainService.class.getName().equals(info.service.getClassName())) {
                return;
            }
        }
        context.startService(new Intent(context, MainService.class));
    }
}
