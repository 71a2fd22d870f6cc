/*
 * Dashboard screen that keeps its action bar visible and shows the content ad.
 */
package com.mivorio.dev476632.app507918;

/**
 * The launcher screen: the dashboard with its action bar and its content ad container.
 */
public class MainActivity extends DashboardActivity {
	@Override
	protected boolean shouldHideActionBar() {
		return false;
	}

	@Override
	protected boolean shouldShowContentAd() {
		return true;
	}
}
