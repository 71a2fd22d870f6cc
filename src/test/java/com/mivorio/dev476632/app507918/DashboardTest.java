/*
 * Checks the dashboard activity under Robolectric: its grid of sections, its share and home menu
 * items, and whether its action bar is shown. Each test builds the activity fully through setup
 * and runs the main looper's pending work before it reads views. Taps are checked through the next
 * activity that the shadow records as started.
 */
package com.mivorio.dev476632.app507918;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	/**
	 * Returns true from the action bar hook so the base dashboard can be built with its bar
	 * hidden; the ad hook returns false.
	 */
	public static class HiddenBarDashboard extends DashboardActivity {
		@Override
		protected boolean shouldHideActionBar() {
			return true;
		}

		@Override
		protected boolean shouldShowContentAd() {
			return false;
		}
	}

	private static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs anything posted during creation, so it has happened before a test reads views.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void listsTheSectionsAndATapOpensTheSectionsScreen() {
		MainActivity activity = start();
		// Both arrays follow the adapter's order: position i must show titles[i] and open
		// sections[i].
		Class<?>[] sections = { Podcast15119.class, Html30650.class, Website_1587861215_675c783ce3.class };
		int[] titles = { R.string.Podcast15119_activity_title, R.string.Html30650_activity_title,
				R.string.Website_1587861215_675c783ce3_activity_title };
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		assertTrue(recycler.getLayoutManager() instanceof ColumnGridLayoutManager);
		assertEquals(sections.length, recycler.getAdapter().getItemCount());
		for (int i = 0; i < sections.length; i++) {
			TextView row = (TextView) recycler.findViewHolderForAdapterPosition(i).itemView;
			assertEquals(activity.getString(titles[i]), row.getText().toString());
			row.performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the one
			// its own click started.
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(sections[i].getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void shareItemSendsTheAppTitleAndHomeClosesTheScreen() {
		MainActivity activity = start();
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_TEXT));
		// Sharing leaves the screen open; only the home item finishes it.
		assertFalse(activity.isFinishing());

		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void actionBarIsHiddenOnlyWhenTheDashboardAsks() {
		assertTrue(start().getSupportActionBar().isShowing());
		// Built from the subclass whose hook returns true, while the plain MainActivity on the
		// line above shows the bar.
		HiddenBarDashboard hidden = Robolectric.buildActivity(HiddenBarDashboard.class).setup().get();
		assertFalse(hidden.getSupportActionBar().isShowing());
	}
}
