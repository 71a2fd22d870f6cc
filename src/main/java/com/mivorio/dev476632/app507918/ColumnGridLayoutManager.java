/*
 * Grid layout manager that can raise its column count to fit the RecyclerView it is attached to.
 * On attach it recomputes the span count from the constructor's count. If the view has no width
 * yet, a one-shot global layout listener waits for the first layout and recomputes then. With
 * adaptive columns enabled it picks the count whose column width is nearest a reference width;
 * otherwise it keeps the given count.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Removes itself before acting, so it fires once per registration; below Jelly Bean it uses
	 * the deprecated removal call, because removeOnGlobalLayoutListener does not exist there.
	 */
	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			@SuppressWarnings("deprecation")
			final View view = this.recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			GridLayoutManager gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
			gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
		}
	}

	/**
	 * Held weakly so the manager does not keep the view alive; it is empty until attach and again
	 * after detach.
	 */
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
	/**
	 * The span count given to the constructor. Every recomputation starts from it.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		this.spanCount = spanCount;
	}

	protected final int computeSpanCount(int spanCount) {
		RecyclerView recyclerView = this.recyclerView.get();
		if (recyclerView == null)
			return spanCount;
		// A zero width means the view has not been laid out, so the given count is used for now
		// and recomputed after layout.
		if (recyclerView.getWidth() == 0) {
			final ViewTreeObserver.OnGlobalLayoutListener l = new SpanCountListener(recyclerView);
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(l);
			return spanCount;
		}

		Context context = recyclerView.getContext();
		if (ScreenUtils.isAdaptiveColumnsEnabled(context)) {
			// Pick the column count whose column width comes closest to the reference column width.
			int width = recyclerView.getWidth();
			int baseWidth = ScreenUtils.getBaseWidth(context);
			int defaultColumns = spanCount;
			int minColumns = defaultColumns;
			int targetWidth = baseWidth / defaultColumns;
			int previousDiff = Integer.MAX_VALUE;

			// Tries the given count plus 0 to 8 and stops once the difference starts to grow; a
			// tie keeps the smaller count. Example: count 2 and base width 720 give a target of
			// 360; on width 1080, 2 columns miss by 180, 3 by 0 and 4 by 90, so 3 is returned.
			for (int extraColumns = 0; extraColumns < 9; extraColumns ++) {
				int tmpColumns = defaultColumns + extraColumns;
				int tmpSize = width / tmpColumns;
				int tmpDiff = Math.abs(tmpSize - targetWidth);
				if (tmpDiff < previousDiff) {
					minColumns = tmpColumns;
					previousDiff = tmpDiff;
				} else if (tmpDiff > previousDiff) {
					return minColumns;
				}
			}
			return minColumns;
		} else {
			return spanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerView = new WeakReference<>(view);
		// Starts from the given count, so repeated attaches give the same count for the same width.
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerView = new WeakReference<>(null);
	}

}
