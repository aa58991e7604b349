package com.zalsatix.eventbrowser.authentication.verification;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.splash.SplashActivity;

/**
 * This Activity only exists to catch the Intent that is launched in correspondence to a custom scheme URL
 */
public class VerificationSchemeActivity extends AppCompatActivity {
	private static final String TAG = VerificationSchemeActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "Opened Scheme Activity");
		super.onCreate(savedInstanceState);
		IliActivity lastActivity = IliApplication.getInstance().getCurrentActivity();
		// Check whether there is an activity on the stack that is already in front
		if (lastActivity != null && !(lastActivity instanceof SplashActivity)) {
			finish();
		} else {
			Intent intent = new Intent(this, SplashActivity.class);
			// Together these flags clear any existing task, so the splash becomes the only
			// activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}
}
