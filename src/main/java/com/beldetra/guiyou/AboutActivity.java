/*
 * Shows the about screen with an up button in the action bar, and fills its version line with the
 * version name of the installed package.
 */
package com.beldetra.guiyou;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and its version.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText("版本 " + version);
		} catch (PackageManager.NameNotFoundException e) {
			// On this lookup error, the stack trace is printed and the version text stays as the
			// layout sets it.
			e.printStackTrace();
		}
	}
}
