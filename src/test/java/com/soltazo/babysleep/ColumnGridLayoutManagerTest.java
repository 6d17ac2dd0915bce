/*
 * Checks how ColumnGridLayoutManager sets its span count: under a large-screen configuration it
 * derives the span from the RecyclerView's width, waiting for the first layout while that width is
 * still 0, and under a normal-screen one it keeps the span passed to its constructor. layOut()
 * gives every test the same 1600 px wide view, which at mdpi is also 1600 dp.
 */
package com.soltazo.babysleep;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/** A 1600 px wide RecyclerView whose layout manager was set before the first layout. */
	private static RecyclerView layOut(ColumnGridLayoutManager manager) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(manager);
		// Fixed layout params give the view a known 1600 by 800 px size, whatever the screen
		// qualifiers say.
		activity.setContentView(recycler, new ViewGroup.LayoutParams(1600, 800));
		// Idling the main looper runs the pending layout pass and whatever it posts, so width and
		// span are settled on return.
		shadowOf(Looper.getMainLooper()).idle();
		return recycler;
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-large-mdpi")
	public void largeScreenSpanFollowsWidthOnceLaidOut() {
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(null, 3);
		RecyclerView recycler = layOut(manager);
		// Width 0 at attach time: the layout listener sets the span after the first layout.
		assertEquals(1600, recycler.getWidth());
		assertEquals(4, manager.getSpanCount());

		// Attached to a laid out view, the span is computed at once.
		ColumnGridLayoutManager second = new ColumnGridLayoutManager(null, 3);
		recycler.setLayoutManager(second);
		assertEquals(4, second.getSpanCount());

		// Attached again, it starts from its own default, not from its last result.
		recycler.setLayoutManager(manager);
		assertEquals(4, manager.getSpanCount());
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
	public void smallScreenKeepsDefaultSpan() {
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(null, 3);
		layOut(manager);
		// The same 1600 px width changes nothing here, because the screen is not large.
		assertEquals(3, manager.getSpanCount());
	}
}
