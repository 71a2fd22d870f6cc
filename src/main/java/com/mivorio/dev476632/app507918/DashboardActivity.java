/*
 * Base for dashboard screens whose subclasses decide whether the action bar is hidden and whether
 * a content ad is shown. On create it either hides the action bar or finds this activity's
 * position in the list from getActivityClassNames. It then loads the ad if the subclass asks for
 * one and refreshes AdLoader. Its options menu adds an always-visible share action and passes
 * other items to ActivityLabels before the default handling.
 */
package com.mivorio.dev476632.app507918;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends MivorioRecyclerActivity {
	private ImageView imageView;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.shouldHideActionBar()) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		} else if (classIndex == -1) {
			// Entries are names relative to the package name: an entry matches when the package
			// name, a dot and the entry equal this class's full name.
			String[] classes = getActivityClassNames();
			String dashboardClassName = this.getClass().getName();
			String basePackage = this.getPackageName() + ".";
			classIndex = -1;
			for (int classNameIndex = 0, maxClassNames = classes.length; classNameIndex < maxClassNames; classNameIndex ++) {
				String className = classes[classNameIndex];
				if (dashboardClassName.equals(basePackage + className)) {
					classIndex = classNameIndex;
					break;
				}
			}
		}

		if (this.shouldShowContentAd()) {
			LinearLayout adLayout = findViewById(R.id.contentAdLayout);
			AdLoader.loadContentAd(this, adLayout);
		}
		AdLoader.update();
	}

	/**
	 * Position of this activity in getActivityClassNames, or -1 when the action bar is hidden or
	 * no entry matches.
	 */
	int classIndex = -1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (inflater != null) {
			inflater.inflate(R.menu.dashboard_options_menu, menu);
		}
		// Added in code after the inflated items, so the share action always sits on the bar with
		// its own icon.
		MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
		if (menuItem != null) {
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setIcon(R.drawable.ic_share_black_24dp);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (imageView != null) {
			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);
			imageView = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.share) {
			Intent intent = IntentHelper.createShareIntent(this);
			this.startActivity(intent);
			return true;
		}
		// Items that ActivityLabels does not handle fall back to the default handling.
		return ActivityLabels.handleOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	protected abstract boolean shouldHideActionBar();

	protected abstract boolean shouldShowContentAd();
}
