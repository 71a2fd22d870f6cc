/*
 * Checks four custom widgets under Robolectric with the app theme applied: the grid manager's
 * column count against the laid-out width, which items the divider decoration gives space to, when
 * the scrim paints its inset strip, and where the sliding panel's animation duration comes from.
 * Helpers set the theme, force an exact measure and layout, render a view to a bitmap or read a
 * private field by reflection, so each test can assert on concrete pixels and numbers.
 */
package com.mivorio.dev476632.app507918;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
	private static Context context() {
		Context context = RuntimeEnvironment.getApplication();
		// The theme is set so that styled attributes such as the list divider and the widgets' own
		// attributes resolve from AppTheme.
		context.setTheme(R.style.AppTheme);
		return context;
	}

	/**
	 * Measuring with EXACTLY specs and laying out at the origin gives the view exactly width by
	 * height; without this its width stays zero.
	 */
	private static void layout(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	@Test
	public void spanCountComesClosestToTheBaseColumnWidthOnceLaidOut() {
		// The base width (360dp, 360px at mdpi) over 2 columns asks for columns of about 180px
		RecyclerView recycler = new RecyclerView(context());
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context(), 2);
		recycler.setLayoutManager(manager);
		layout(recycler, 1000, 100);
		manager.onAttachedToWindow(recycler);
		// At 1000px, columns of about 180px fit 1000 / 180 ≈ 5.56 times, and the nearest whole
		// count is 6.
		assertEquals(6, manager.getSpanCount());
		// Attached again, or narrower, it counts from the 2 columns it was given
		manager.onAttachedToWindow(recycler);
		assertEquals(6, manager.getSpanCount());
		layout(recycler, 400, 100);
		manager.onAttachedToWindow(recycler);
		// At 400px, 400 / 180 ≈ 2.22, so the count goes back down to 2.
		assertEquals(2, manager.getSpanCount());

		// Not laid out yet: the count waits for the first layout pass
		RecyclerView later = new RecyclerView(context());
		ColumnGridLayoutManager laterManager = new ColumnGridLayoutManager(context(), 2);
		later.setLayoutManager(laterManager);
		laterManager.onAttachedToWindow(later);
		// The recycler has not been laid out, so its width is still zero and the count stays at
		// the 2 it was given.
		assertEquals(2, laterManager.getSpanCount());
		layout(later, 1000, 100);
		// This fires the global-layout listeners by hand, which is the point at which the manager
		// is expected to recount.
		later.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(6, laterManager.getSpanCount());
	}

	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
		Holder(View view) {
			super(view);
		}

		@Override
		public boolean isSelected() {
			// Only the item at adapter position 2 reports itself as not selected.
			return getAdapterPosition() != 2;
		}
	}

	@Test
	public void dividerSpaceGoesToSelectedItemsPastTheHeaderAndInsetsToTheEdges() {
		Context context = context();
		RecyclerView recycler = new RecyclerView(context);
		recycler.setLayoutManager(new LinearLayoutManager(context));
		recycler.setAdapter(new RecyclerView.Adapter<Holder>() {
			@Override
			public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
				View view = new View(parent.getContext());
				view.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
				return new Holder(view);
			}

			@Override
			public void onBindViewHolder(Holder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 4;
			}
		});
		// The four items are 10px high each, 40px in all, well inside 400px, so a holder exists
		// for every position.
		layout(recycler, 100, 400);
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
		int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
		// The expected sizes come from the same theme divider, so they follow whatever height the
		// theme gives.
		int divider = a.getDrawable(0).getIntrinsicHeight();
		a.recycle();
		// Items 0, 1 and 3 are selected; 0 is the header
		Rect[] expected = { new Rect(0, 0, 0, 0), new Rect(0, divider + 2 * padding, 0, 0),
				new Rect(0, 0, 0, 0), new Rect(0, divider + padding, 0, padding) };
		for (int i = 0; i < expected.length; i++) {
			Rect offsets = new Rect();
			decoration.getItemOffsets(offsets, recycler.findViewHolderForAdapterPosition(i).itemView, recycler, new RecyclerView.State());
			assertEquals("item " + i, expected[i], offsets);
		}
	}

	private static int topStripPixel(AttributeSet attrs, Rect insets) {
		ScrimInsetsFrameLayout scrim = new ScrimInsetsFrameLayout(context(), attrs);
		layout(scrim, 100, 100);
		if (insets != null) {
			scrim.fitSystemWindows(insets);
		}
		// A new ARGB_8888 bitmap starts fully transparent, so a pixel nothing was drawn on reads
		// as 0.
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		scrim.draw(new Canvas(bitmap));
		// The point (50, 5) lies inside the 10px top inset strip.
		return bitmap.getPixel(50, 5);
	}

	@Test
	public void scrimIsDrawnOnlyWithBothInsetsAndADrawable() {
		AttributeSet red = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
		AttributeSet none = Robolectric.buildAttributeSet().build();
		Rect insets = new Rect(0, 10, 0, 10);
		assertEquals(Color.RED, topStripPixel(red, insets));
		// Without insets the strip stays transparent, even with a drawable.
		assertEquals(0, topStripPixel(red, null));
		assertEquals(0, topStripPixel(none, insets));
	}

	private static int duration(AttributeSet attrs) throws Exception {
		// The duration is a private field, so it is read by reflection on a freshly built panel.
		Field field = SlidingPanel.class.getDeclaredField("animationDuration");
		field.setAccessible(true);
		return field.getInt(new SlidingPanel(context(), attrs));
	}

	@Test
	public void slidingPanelTakesItsDurationFromTheAttributeOr300() throws Exception {
		assertEquals(500, duration(Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build()));
		assertEquals(300, duration(Robolectric.buildAttributeSet().build()));
	}
}
