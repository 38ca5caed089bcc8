/*
 * Stand-in for the outside library that TransitionAnimationActivity calls, which no registry here
 * serves. It holds only the member the app calls and does nothing.
 */
package com.lgerme;

import android.app.Activity;

public class ZikZak {
    public static void init(Activity activity) {
    }
}
