/*
 * Checks that AspectRatioImageView keeps its drawable's 2:1 ratio inside AT_MOST bounds, in the
 * directions named by the adjust attribute's flags.
 */
package com.mivorio.dev804224.app910817;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * Builds the view with only the adjust attribute set, gives it a 200×100 bitmap and measures
	 * it against upper limits for width and height.
	 */
	private AspectRatioImageView measure(String adjust, int width, int height) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = new AspectRatioImageView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		BitmapDrawable drawable = new BitmapDrawable(null, bitmap);
		view.setImageDrawable(drawable);
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void fitsDrawableRatioAsFlagsSay() {
		// With 300×300 bounds and both flags, width takes the full 300 and height follows the 2:1
		// ratio: 300 / 2 = 150.
		AspectRatioImageView both = measure("width|height", 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());

		// With only "width" and 400×600 bounds, height comes out as 200, half of the 400 width
		// bound.
		AspectRatioImageView height = measure("width", 400, 600);
		assertEquals(200, height.getMeasuredHeight());
	}
}
