/*
 * An accessibility service that tracks which app's activity is in front and stores that app's
 * package in the shared ContextSessionData as currentRunningPackage. MainService's checker then
 * matches this value against the blacklist. The service subscribes only to window state changes,
 * and the static isServiceRunning flag reports whether it is connected.
 */
package com.music.visualizer.navbar.pro.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import com.music.visualizer.navbar.pro.instance.ContextSessionData;

public class WindowChangeDetectingService extends AccessibilityService {
    public static boolean isServiceRunning = false;
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        isServiceRunning = true;
        // Replaces the service configuration at connect time. It asks for window state change
        // events only, uses generic feedback, and on API 16 and later also includes views the
        // system marks as not important.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }
        setServiceInfo(info);
    }
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // An event with no package or class name cannot be resolved, so it is ignored.
            if (event.getPackageName() == null || event.getClassName() == null) return;
            ComponentName componentName = new ComponentName(
                    event.getPackageName().toString(),
                    event.getClassName().toString()
            );
            // The front package is updated only when the window's class resolves to an activity of
            // its package. A window whose class is not a registered activity fails the lookup and
            // leaves the last value in place.
            ActivityInfo activityInfo = tryGetActivity(componentName);
            boolean isActivity = activityInfo != null;
            if (isActivity) {
                ContextSessionData.getInstance(this.getBaseContext()).currentRunningPackage = event.getPackageName().toString();
            }
        }
    }
    /**
     * Returns null instead of throwing when the package manager has no such activity.
     */
    private ActivityInfo tryGetActivity(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
    @Override
    public void onInterrupt() {
        // Marks the service as not running when the system interrupts its feedback.
        isServiceRunning = false;
    }
    /**
     * The system destroys the service when the user turns it off or it is unbound. The last
     * package it reported is then no longer known to be in front.
     */
    @Override
    public void onDestroy() {
        isServiceRunning = false;
        // Clearing the value to an empty string makes MainService's checker skip its blacklist
        // scan.
        ContextSessionData.getInstance(this.getBaseContext()).currentRunningPackage = "";
        super.onDestroy();
    }
}
