/*
 * Builds a StateListDrawable that switches between two drawables on the checked state.
 */
package com.melvitix.payment.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * 选择框图片
 */
public class DrawableUtil {

	/** 选中时显示 checked，否则显示 normal */
	public static StateListDrawable createSelector(Drawable normal, Drawable checked) {
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_checked }, checked);
		// StateListDrawable uses the first entry that matches. The empty state set matches
		// everything, so it must be added after the checked entry.
		selector.addState(new int[] {}, normal);
		return selector;
	}
}
