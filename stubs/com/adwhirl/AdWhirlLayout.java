/*
 * Stand-in for the AdWhirl ad SDK's layout, which cannot be had here. It is an empty layout that
 * requests and shows no ads.
 */
package com.adwhirl;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {

	/**
	 * The key is ignored here, unlike AdWhirl, which uses it to fetch its ad configuration.
	 */
	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context);
	}
}
