/*
 * Base activity that picks slide animations: a fresh screen slides in from the right, and any
 * later start slides in from the left.
 */
package com.music.visualizer.navbar.pro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lgerme.A;
import com.lgerme.ZikZak;

import music.visualizer.navbar.pro.R;

public class TransitionAnimationActivity extends AppCompatActivity{
	int onStartCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZikZak.init(this);
		A.f(this);
		// onStartCount of 1 lets the first onStart pass without overriding; restoring from a saved
		// state sets 2, so even that first start slides from the left.
		onStartCount = 1;
		if (savedInstanceState == null) {
			overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
		} else {
			onStartCount = 2;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (onStartCount > 1) {
			overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);

		} else if (onStartCount == 1) {
			onStartCount++;
		}
	}

}
