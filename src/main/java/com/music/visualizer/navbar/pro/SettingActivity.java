/*
 * Settings screen for three boolean flags kept on the shared ContextSessionData instance:
 * visualizer enabled, hide on full-screen apps and hide on the lock screen. Each row tap flips its
 * flag, saves it with overwriteDataToPreferences and redraws the check icons through updateUI. The
 * enable toggle also posts a VisualizerEnableMessageEvent on the default EventBus so other
 * components can react. Other rows open BlackListActivity or the store page, and onResume rewrites
 * the block-list summary from the size of blackListApp.
 */
package com.music.visualizer.navbar.pro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.appcompat.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.music.visualizer.navbar.pro.instance.ContextSessionData;

import org.greenrobot.eventbus.EventBus;

public class SettingActivity extends TransitionAnimationActivity {
	private ImageView imv_enable;
	private ImageView imv_hide_on_fullscreen;
	private ImageView imv_hide_on_lockscreen;

	private LinearLayout ll_enable;
	private LinearLayout ll_white_list;
	private LinearLayout ll_hide_on_fullscreen;
	private LinearLayout ll_hide_on_lock_screen;
	private LinearLayout ll_rate_us;
	private TextView tv_whitelist_description;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_media_cancel_action);
		// The back arrow closes the screen the same way the system Back button would.
		ImageView imv_back = findViewById(music.visualizer.navbar.pro.R.id.imv_back);
		imv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingActivity.this.finish();
			}
		});
		ll_enable = findViewById(music.visualizer.navbar.pro.R.id.ll_enable);
		ll_white_list = findViewById(music.visualizer.navbar.pro.R.id.ll_white_list);
		ll_hide_on_fullscreen = findViewById(music.visualizer.navbar.pro.R.id.ll_hide_on_fullscreen);
		ll_hide_on_lock_screen = findViewById(music.visualizer.navbar.pro.R.id.ll_hide_on_lock_screen);
		ll_rate_us = findViewById(music.visualizer.navbar.pro.R.id.ll_rate_us);

		imv_enable = findViewById(music.visualizer.navbar.pro.R.id.imv_enable);
		imv_hide_on_fullscreen = findViewById(music.visualizer.navbar.pro.R.id.imv_hide_on_fullscreen);
		imv_hide_on_lockscreen = findViewById(music.visualizer.navbar.pro.R.id.imv_hide_on_lockscreen);

		tv_whitelist_description = findViewById(music.visualizer.navbar.pro.R.id.tv_whitelist_description);

		// Runs before the listeners are attached so the icons show the stored values as soon as
		// the screen opens.
		updateUI();
		ll_enable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is flipped on the shared instance, saved, and only then announced, so a
				// subscriber reading ContextSessionData already sees the new value.
				ContextSessionData.getInstance(SettingActivity.this.getBaseContext()).isVisualizerEnable = !ContextSessionData.getInstance(SettingActivity.this.getBaseContext()).isVisualizerEnable;
				ContextSessionData.getInstance(SettingActivity.this.getBaseContext()).overwriteDataToPreferences();
				updateUI();
				EventBus.getDefault().post(new VisualizerEnableMessageEvent());
			}
		});

		ll_white_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list screen edits blackListApp; the summary text is refreshed in onResume
				// when the user comes back.
				Intent intent = new Intent(SettingActivity.this.getBaseContext(), BlackListActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});

		ll_hide_on_fullscreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContextSessionData.getInstance(SettingActivity.this.getBaseContext()).hideOnFullScreenApp = !ContextSessionData.getInstance(SettingActivity.this.getBaseContext()).hideOnFullScreenApp;
				ContextSessionData.getInstance(SettingActivity.this.getBaseContext()).overwriteDataToPreferences();
				updateUI();
			}
		});

		ll_hide_on_lock_screen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContextSessionData.getInstance(SettingActivity.this.getBaseContext()).hideOnLockScreen = !ContextSessionData.getInstance(SettingActivity.this.getBaseContext()).hideOnLockScreen;
				ContextSessionData.getInstance(SettingActivity.this.getBaseContext()).overwriteDataToPreferences();
				updateUI();
			}
		});

		findViewById(music.visualizer.navbar.pro.R.id.ll_rate_us).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("market://details?id=" + SettingActivity.this.getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + SettingActivity.this.getPackageName())));
				}
			}
		});
	}

	/**
	 * Reads all three flags each time, so every toggle redraws every icon, not just the changed
	 * one.
	 */
	private void updateUI() {
		updateCheckState(ContextSessionData.getInstance(this.getBaseContext()).isVisualizerEnable, imv_enable);
		updateCheckState(ContextSessionData.getInstance(this.getBaseContext()).hideOnFullScreenApp, imv_hide_on_fullscreen);
		updateCheckState(ContextSessionData.getInstance(this.getBaseContext()).hideOnLockScreen, imv_hide_on_lockscreen);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set here, not in onCreate, so it updates after returning from BlackListActivity; with 3
		// entries it reads "Visualizer will not show in 3 application".
		if (ContextSessionData.getInstance(this.getBaseContext()).blackListApp.size() == 0) {
			tv_whitelist_description.setText("Visualizer will show in every application");
		} else {
			tv_whitelist_description.setText("Visualizer will not show in " + ContextSessionData.getInstance(this.getBaseContext()).blackListApp.size() + " application");
		}
	}

	private void updateCheckState(boolean isCheck, ImageView imageView) {
		if (isCheck) {
			imageView.setImageResource(music.visualizer.navbar.pro.R.drawable.ic_check);
		} else {
			imageView.setImageResource(music.visualizer.navbar.pro.R.drawable.ic_uncheck);
		}
	}

	/**
	 * Carries no data, so subscribers must read isVisualizerEnable from ContextSessionData
	 * themselves.
	 */
	public static class VisualizerEnableMessageEvent {
	}



}
