/*
 * Checks PullToRefreshListView's gestures on a plain activity showing the app's item_p2rlv layout
 * with 30 rows, counting refresh-listener calls in refreshes. Gestures are MotionEvents sent to
 * dispatchTouchEvent. The main looper is idled after each event so posted work and layout run
 * before the next step or assert. The header is the widget's first child, and its second child
 * holds the state text.
 */
package com.selroza.market.util.ui.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selroza.market.AppTest;
import com.selroza.market.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The pull-to-refresh rules the list screens rest on, on the app's item_p2rlv layout. */
public class PullToRefreshListViewTest extends AppTest {

	private PullToRefreshListView p2rlv;
	private View header;
	private int refreshes;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.item_p2rlv);
		p2rlv = (PullToRefreshListView) activity.findViewById(R.id.p2rlv);
		// 30 rows give the list enough length to be scrolled away from the top in the first test.
		String[] rows = new String[30];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = "row " + i;
		}
		p2rlv.getRefreshableView().setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		p2rlv.setOnRefreshListener(() -> refreshes++);
		header = ((ViewGroup) p2rlv).getChildAt(0);
		// Idling lets layout and posted work finish before the first touch.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Metastate 0; the event is recycled right after dispatch, so the widget must not keep it.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		p2rlv.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Down at (50, y), then moves by (dx, dy) in steps, and lifts. */
	private void drag(float y, float dx, float dy) {
		touch(MotionEvent.ACTION_DOWN, 50, y);
		// Five moves of a fifth each: dy 150 gives y + 30, 60, 90, 120 and 150 before the lift at
		// the end point.
		for (int i = 1; i <= 5; i++) {
			touch(MotionEvent.ACTION_MOVE, 50 + dx * i / 5, y + dy * i / 5);
		}
		touch(MotionEvent.ACTION_UP, 50 + dx, y + dy);
	}

	private String headerText() {
		return ((TextView) ((ViewGroup) header).getChildAt(1)).getText().toString();
	}

	@Test
	public void aPullPastTheThresholdRefreshesOnceAShortOrSidewaysOneDoesNot() {
		// At density 1 the threshold is 100 pixels: the first drag goes 80 down, and the second
		// goes 150 down but 200 sideways; neither refreshes.
		float threshold = 100 * p2rlv.getResources().getDisplayMetrics().density; // the header's 50 dp, at half the finger
		drag(40, 0, threshold * 0.8f);
		drag(40, threshold * 2, threshold * 1.5f);
		assertEquals(0, refreshes);
		assertEquals(View.GONE, header.getVisibility());

		drag(40, 0, threshold * 1.5f);
		assertEquals(1, refreshes);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(p2rlv.getResources().getString(R.string.p2r_refreshing), headerText());
		drag(40, 0, threshold * 1.5f); // no second refresh while one runs
		assertEquals(1, refreshes);
		p2rlv.onRefreshComplete();
		assertEquals(View.GONE, header.getVisibility());

		// An upward drag of 300 from y = 400 scrolls the list; the next pull from 40 then finds it
		// off the top and only scrolls.
		drag(400, 0, -300); // scrolled away from the top, a pull down scrolls the list back
		assertTrue(p2rlv.getRefreshableView().getFirstVisiblePosition() > 0);
		drag(40, 0, threshold * 1.5f);
		assertEquals(1, refreshes);
	}

	@Test
	public void setRefreshingInternalNeverCallsTheListenerAndCompleteIsANoOpWhenIdle() {
		float threshold = 100 * p2rlv.getResources().getDisplayMetrics().density;
		// Shows the header as a refresh would, but leaves refreshes at 0.
		p2rlv.setRefreshingInternal(true);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(0, refreshes);
		p2rlv.onRefreshComplete();
		assertEquals(View.GONE, header.getVisibility());

		// a reply that completes while the user is still pulling does not break the pull
		touch(MotionEvent.ACTION_DOWN, 50, 40);
		touch(MotionEvent.ACTION_MOVE, 50, 40 + threshold / 2);
		touch(MotionEvent.ACTION_MOVE, 50, 40 + threshold);
		// The completion arrives with the pull already at the threshold. The header stays visible,
		// and the release still counts one refresh.
		p2rlv.onRefreshComplete();
		assertEquals(View.VISIBLE, header.getVisibility());
		touch(MotionEvent.ACTION_MOVE, 50, 40 + threshold * 1.5f);
		touch(MotionEvent.ACTION_UP, 50, 40 + threshold * 1.5f);
		assertEquals(1, refreshes);
	}
}
