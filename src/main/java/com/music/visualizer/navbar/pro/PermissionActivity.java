/*
 * Gates entry to MainActivity on three conditions: the RECORD_AUDIO runtime permission, the
 * draw-over-other-apps permission, and the static WindowChangeDetectingService.isServiceRunning
 * flag, which stands in for the accessibility service being enabled. Each button opens the request
 * for one condition, and buttons whose condition already holds are disabled and dimmed. Every
 * result callback (onRequestPermissionsResult, onActivityResult) moves on to the next missing
 * condition in a fixed order. Once all three hold, in onCreate, onResume or a callback, the
 * activity starts the service through Ultility.startService, opens MainActivity and finishes
 * itself.
 */
package com.music.visualizer.navbar.pro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.music.visualizer.navbar.pro.service.WindowChangeDetectingService;
import com.music.visualizer.navbar.pro.ultils.Ultility;

import java.util.ArrayList;
import java.util.List;

import music.visualizer.navbar.pro.R;

public class PermissionActivity extends TransitionAnimationActivity {
	/**
	 * Passed to requestPermissions and compared in onRequestPermissionsResult to recognise the
	 * audio permission answer.
	 */
	public static int PERMISSION_REQUEST_CODE = 11234;
	/**
	 * hasReadPermission and askReadPermission both loop over this array, so any entry added here
	 * becomes required and requested too.
	 */
	public static String[] PERMISSION_READ = {Manifest.permission.RECORD_AUDIO};
	/**
	 * Request code for the accessibility settings screen; onActivityResult uses it to tell that
	 * screen's return from the overlay one.
	 */
	public static final int ACCESSIBILITY_REQUEST = 18745;
	public static final int OVERLAY_PERMISSION_REQ_CODE = 24351;
	private Button record_permission;
	private Button accessibility_btn;
	private Button draw_overlay_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission);
		record_permission = findViewById(R.id.record_permission);
		accessibility_btn = findViewById(R.id.accessibility_btn);
		draw_overlay_btn = findViewById(R.id.draw_overlay_btn);

		// A granted step is shown as disabled at 50% alpha; the same three checks are repeated
		// after every later state change.
		if (hasReadPermission(getBaseContext())) {
			record_permission.setEnabled(false);
			record_permission.setAlpha(0.5f);
		}

		if (hasDrawOverLaysPermission()) {
			draw_overlay_btn.setEnabled(false);
			draw_overlay_btn.setAlpha(0.5f);
		}

		// Accessibility state is taken from the service's static flag, so it is true only while
		// that service has set it, not merely when it is switched on in settings.
		if (WindowChangeDetectingService.isServiceRunning) {
			accessibility_btn.setEnabled(false);
			accessibility_btn.setAlpha(0.5f);
		}

		record_permission.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!hasReadPermission(getBaseContext())) {
					askReadPermission(PermissionActivity.this);
				}
			}
		});

		accessibility_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!WindowChangeDetectingService.isServiceRunning) {
					askAccessibilityPermission();
				}
			}
		});

		draw_overlay_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!hasDrawOverLaysPermission()) {
					askDrawOverlayPermission();
				}
			}
		});

		// With everything already granted the screen is skipped; finish() drops it from the back
		// stack so Back does not return here.
		if (hasReadPermission(this) && hasDrawOverLaysPermission() && WindowChangeDetectingService.isServiceRunning) {
			Ultility.startService(this);
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}

	}

	/**
	 * Collects every denied entry of PERMISSION_READ and returns true only if none are denied;
	 * with RECORD_AUDIO denied the list has size 1 and the result is false. Below API 23 runtime
	 * permissions do not exist, so it returns true.
	 */
	public static boolean hasReadPermission(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> permissionsNeeded = new ArrayList<>();
			for (int i = 0; i < PERMISSION_READ.length; i++) {
				String perm = PERMISSION_READ[i];
				if (ActivityCompat.checkSelfPermission(context, PERMISSION_READ[i]) != PackageManager.PERMISSION_GRANTED) {
					permissionsNeeded.add(perm);
				}
			}
			return permissionsNeeded.size() <= 0;
		} else {
			return true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs again when the user comes back from a settings screen, so the gate and button
		// states are checked anew here.
		if (hasReadPermission(this) && hasDrawOverLaysPermission() && WindowChangeDetectingService.isServiceRunning) {
			Ultility.startService(this);
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}

		if (hasReadPermission(getBaseContext())) {
			record_permission.setEnabled(false);
			record_permission.setAlpha(0.5f);
		}

		if (hasDrawOverLaysPermission()) {
			draw_overlay_btn.setEnabled(false);
			draw_overlay_btn.setAlpha(0.5f);
		}

		if (WindowChangeDetectingService.isServiceRunning) {
			accessibility_btn.setEnabled(false);
			accessibility_btn.setAlpha(0.5f);
		}

	}


	/**
	 * Requests only the denied permissions; below API 23, or when nothing is denied, no request is
	 * made and no result callback follows.
	 */
	public static void askReadPermission(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> permissionsNeeded = new ArrayList<>();
			for (int i = 0; i < PERMISSION_READ.length; i++) {
				String perm = PERMISSION_READ[i];
				if (ActivityCompat.checkSelfPermission(activity, PERMISSION_READ[i]) != PackageManager.PERMISSION_GRANTED) {
					permissionsNeeded.add(perm);
				}
			}
			if (permissionsNeeded.size() > 0) {
				ActivityCompat.requestPermissions(activity, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), PERMISSION_REQUEST_CODE);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A denial leaves everything as it was; only a grant continues the chain, overlay first
		// and then accessibility.
		if (requestCode == PERMISSION_REQUEST_CODE) {
			if (hasReadPermission(getBaseContext())) {
				if (!hasDrawOverLaysPermission()) {
					askDrawOverlayPermission();
				} else if (!WindowChangeDetectingService.isServiceRunning) {
					askAccessibilityPermission();
				} else {
					Ultility.startService(this);
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
					finish();

				}

				if (hasReadPermission(getBaseContext())) {
					record_permission.setEnabled(false);
					record_permission.setAlpha(0.5f);
				}

				if (hasDrawOverLaysPermission()) {
					draw_overlay_btn.setEnabled(false);
					draw_overlay_btn.setAlpha(0.5f);
				}

				if (WindowChangeDetectingService.isServiceRunning) {
					accessibility_btn.setEnabled(false);
					accessibility_btn.setAlpha(0.5f);
				}
			}
		}
	}

	public boolean hasDrawOverLaysPermission() {
		// Settings.canDrawOverlays only exists from API 23, and the short-circuit keeps it from
		// being called on older versions.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
	}

	public void askDrawOverlayPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasDrawOverLaysPermission()) {
			// The package: URI opens the overlay setting for this app directly instead of the full
			// app list.
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
		}
	}

	private void askAccessibilityPermission() {
		// The accessibility settings screen lists every service, so a toast names the entry the
		// user has to pick.
		Toast.makeText(getApplicationContext(), "Select " + getString(com.phoenix.base.R.string.app_name) + " to enable", Toast.LENGTH_LONG).show();
		Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		startActivityForResult(intent, ACCESSIBILITY_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not used; the permission itself is read again, and if it is granted the
		// chain goes on to audio, then accessibility.
		if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
			if (hasDrawOverLaysPermission()) {
				if (!hasReadPermission(this)) {
					askReadPermission(this);
				} else if (!WindowChangeDetectingService.isServiceRunning) {
					askAccessibilityPermission();
				} else {
					Ultility.startService(this);
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
					finish();

				}

				if (hasReadPermission(getBaseContext())) {
					record_permission.setEnabled(false);
					record_permission.setAlpha(0.5f);
				}

				if (hasDrawOverLaysPermission()) {
					draw_overlay_btn.setEnabled(false);
					draw_overlay_btn.setAlpha(0.5f);
				}

				if (WindowChangeDetectingService.isServiceRunning) {
					accessibility_btn.setEnabled(false);
					accessibility_btn.setAlpha(0.5f);
				}
			}
		} else if (requestCode == ACCESSIBILITY_REQUEST) {
			// After the accessibility screen the remaining steps are tried in the order audio,
			// then overlay.
			if (WindowChangeDetectingService.isServiceRunning) {
				if (!hasReadPermission(this)) {
					askReadPermission(this);
				} else if (!hasDrawOverLaysPermission()) {
					askDrawOverlayPermission();
				} else {
					Ultility.startService(this);
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
					finish();

				}

				if (hasReadPermission(getBaseContext())) {
					record_permission.setEnabled(false);
					record_permission.setAlpha(0.5f);
				}

				if (hasDrawOverLaysPermission()) {
					draw_overlay_btn.setEnabled(false);
					draw_overlay_btn.setAlpha(0.5f);
				}

				if (WindowChangeDetectingService.isServiceRunning) {
					accessibility_btn.setEnabled(false);
					accessibility_btn.setAlpha(0.5f);
				}
			}
		}
	}
}
