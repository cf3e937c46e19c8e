/*
 * Measures AspectRatioImageView under Robolectric against a 100x50 drawable, in a fixed two-level
 * layout, to check how the fit attribute and an optional reference view set its size. A helper
 * builds the view from attributes and attaches it to the activity window, and a second helper
 * measures it with 300-pixel specs in given modes.
 */
package com.ixvelia.suaraheromobilelegend;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A view from these attributes with a 100x50 drawable, inside outer > inner, attached to the window. */
	private AspectRatioImageView view(String fit, String reference, String ratio) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
		if (reference != null) {
			// The same ratio is used for width and height, so "0.5" halves both sides of the
			// reference.
			attrs.addAttribute(R.attr.referenceView, reference).addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio);
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);

		FrameLayout outer = new FrameLayout(activity);
		// The outer frame takes the id the reference attribute names in the capping test, making
		// it an ancestor of the view.
		outer.setId(R.id.recycler);
		FrameLayout inner = new FrameLayout(activity);
		View sibling = new View(activity);
		// The sibling sits beside the inner frame, so a reference to it names a view that is not
		// an ancestor.
		sibling.setId(R.id.seekbar);
		inner.addView(view);
		outer.addView(inner);
		outer.addView(sibling);
		// The 400x200 layout params give the reference ancestor its size once the content view is
		// set.
		activity.setContentView(outer, new ViewGroup.LayoutParams(400, 200));
		return view;
	}

	private static String measure(View view, int widthMode, int heightMode) {
		// Both specs carry 300; only the modes differ between calls.
		view.measure(MeasureSpec.makeMeasureSpec(300, widthMode), MeasureSpec.makeMeasureSpec(300, heightMode));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void measuresToTheDrawableAspectRatio() {
		// Width fit with an exact 300 keeps the 2:1 drawable ratio, 300 * 50 / 100 = 150 high;
		// height fit with an exact 300 gives 600 wide, beyond the 300 the width spec allows.
		assertEquals("300x150", measure(view("width", null, null), MeasureSpec.EXACTLY, MeasureSpec.AT_MOST));
		assertEquals("600x300", measure(view("height", null, null), MeasureSpec.AT_MOST, MeasureSpec.EXACTLY));
		// With both exact, width wins: 300x150 rather than stretching to 300x300.
		assertEquals("300x150", measure(view("width|height", null, null), MeasureSpec.EXACTLY, MeasureSpec.EXACTLY));
		// In a vertical scroll container the height is unspecified, with size 0
		AspectRatioImageView scrolled = view("width|height", null, null);
		// The unspecified spec of size 0 must not shrink the height to 0; it follows the width to
		// 150.
		scrolled.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals("300x150", scrolled.getMeasuredWidth() + "x" + scrolled.getMeasuredHeight());
	}

	@Test
	public void referenceAncestorCapsTheSize() {
		// Half of the 400x200 ancestor: 200x100 at most
		assertEquals("200x100", measure(view("width|height", "@id/recycler", "0.5"), MeasureSpec.EXACTLY, MeasureSpec.EXACTLY));
	}

	@Test
	public void referenceThatIsNoAncestorLeavesTheSize() {
		// The seekbar is only a sibling, so no cap applies and the uncapped 300x150 stays.
		assertEquals("300x150", measure(view("width|height", "@id/seekbar", "0.5"), MeasureSpec.EXACTLY, MeasureSpec.EXACTLY));
	}
}
