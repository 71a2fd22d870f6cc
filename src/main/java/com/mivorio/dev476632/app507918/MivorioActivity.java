/*
 * Gives every screen the same onCreate: the layout first, then the Up button for screens that are
 * not roots, then ads when both ad hooks allow them. Subclasses override the empty hooks to choose
 * their layout, ad behaviour, root status and progress display.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every screen. onCreate sets the screen's layout through setMainLayout, so subclasses find
 * their views right after super.onCreate, then loads the ads when the screen allows them. A screen
 * that is not a root shows Up, which leads to its parent in the manifest.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Decides whether ads of an ad network may be shown. "none" names no network, so it allows none.
	 */
	public static class AdPolicy {
		public boolean isAllowed(Context context, String adNetwork) {
			// A null name also counts as no network: "none" and null answer false, and any other
			// name answers true.
			return adNetwork != null && !"none".equals(adNetwork);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMainLayout();
		if (!isRootActivity() && getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// The defaults are false for isAdEnabled and for isAdSuppressed, so no screen loads ads
		// until it overrides isAdEnabled.
		if (isAdEnabled() && !isAdSuppressed()) {
			loadAds();
		}
	}

	protected void setMainLayout() {
	}

	protected boolean isAdEnabled() {
		return false;
	}

	protected boolean isAdSuppressed() {
		return false;
	}

	public void loadAds() {
	}

	public String[] getActivityClassNames() {
		// Each entry is a class name relative to the package name. The dashboard builds its
		// sections and intents from this array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected String getBaseName() {
		return getClass().getSimpleName();
	}

	protected String getActivityTitle() {
		return String.valueOf(getTitle());
	}

	protected void setActivityTitle(int resId) {
		setTitle(resId);
	}

	protected boolean isRootActivity() {
		return true;
	}

	protected boolean shouldShowNotice() {
		return false;
	}

	/**
	 * Screens that show a progress override it; the base shows none.
	 */
	protected void updateProgress(int progress, int secondaryProgress) {
	}

	/**
	 * Called by onCreateOptionsMenu overrides once they have inflated their own menu.
	 */
	protected boolean populateOptionsMenu(MenuInflater inflater, Menu menu) {
		// It calls the superclass onCreateOptionsMenu rather than this class's, so a subclass
		// override that calls this method is not entered again.
		return super.onCreateOptionsMenu(menu);
	}
}
