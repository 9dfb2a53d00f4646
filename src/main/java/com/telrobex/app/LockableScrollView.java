package com.telrobex.app;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Provides a way to disable scrolling.
 */
class LockableScrollView extends ScrollView {
	private boolean mScrollable = true;

	public LockableScrollView(Context context) {
		super(context);
	}

	public void setScrollingEnabled(boolean enabled) {
		mScrollable = enabled;
	}

	public boolean isScrollable() {
		return mScrollable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While locked, a down touch returns false, so this view takes no gesture. Other actions
		// still go to the superclass.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// if we can scroll pass the event to the superclass
			if (mScrollable)
				return super.onTouchEvent(ev);
			// only continue to handle the touch event if scrolling enabled
			return mScrollable; // mScrollable is always false at this point
		default:
			return super.onTouchEvent(ev);
		}
	}

	// Don't intercept touches while scrolling is disabled
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mScrollable)
			return false;
		else
			return super.onInterceptTouchEvent(ev);
	}
}
