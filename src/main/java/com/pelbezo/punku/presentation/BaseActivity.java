/*
 * A base for plain activities that use the ORMLite helper. getPunkuDBHelper obtains the helper
 * lazily, onDestroy releases it only if it was obtained, and onResume applies the stored rotation
 * setting.
 */
package com.pelbezo.punku.presentation;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import com.pelbezo.punku.infrastructure.persistence.ormlite.PunkuDBHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public abstract class BaseActivity extends Activity {

	// Variables Globales ------------------------------------------------------------------------
	private PunkuDBHelper punkuDBHelper;

	// Getters y Setters ------------------------------------------------------------------------
	protected PunkuDBHelper getPunkuDBHelper() {
		if (this.punkuDBHelper == null) {
			// Each getHelper must be matched by one releaseHelper; the null check limits this to
			// one acquisition per activity instance.
			this.punkuDBHelper = OpenHelperManager.getHelper(this, PunkuDBHelper.class);
		}
		return this.punkuDBHelper;
	}

	// Metodos Generales ------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences settings = getSharedPreferences("Rotacion", MODE_PRIVATE);
		boolean rotar = settings.getBoolean("Rotacion", false);
		// Key "Rotacion" true lets orientation follow the system; the default of false locks
		// portrait.
		if (rotar) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (this.punkuDBHelper != null) {
			OpenHelperManager.releaseHelper();
			this.punkuDBHelper = null;
		}
	}

}
