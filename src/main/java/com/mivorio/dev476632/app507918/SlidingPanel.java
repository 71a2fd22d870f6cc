/*
 * Linear layout that carries a fade animation, a duration read from attributes and a listener that
 * hides the panel. Its SavedState keeps one visibility int after the superclass state. The
 * constructor reads the duration and loads the fade animation from resources.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int animationDuration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation;

    /**
     * When an animation that uses this listener ends, the panel becomes GONE, taking no layout
     * space.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) { }

        @Override
        public final void onAnimationRepeat(Animation animation) { }

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
    };

	/**
	 * Holds the panel's visibility across state saving.
	 */
	static class SavedState extends View.BaseSavedState 
	{
		int visibility;
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() 
		{
			@Override
			public SavedState createFromParcel(Parcel in) 
			{
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) 
			{
				return new SavedState[size];
			}
		};

		private SavedState(Parcel in) 
		{
			super(in);
			// Must be read in the same order writeToParcel writes: superclass state first, then
			// the visibility int.
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) 
		{
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}
	}

	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 when the layout does not set the attribute.
		animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
}
