/*
 * Exercises the album screens against the MarketServer: the album list with its newest,
 * most-viewed and most-liked tabs and paging, then the album detail with its header, its app list,
 * view counting and the love button. albums() finds the page whose first cover has a given title,
 * open() builds a detail screen from an album id, and serverHits() reads the server's count once
 * no HttpTask thread of the app is still running. Views and loves are also recorded in SuggestSet,
 * and a second visit must rely on that record and not count again.
 */
package com.selroza.market.ui.activity;

import static com.selroza.market.ui.activity.FavActivityTest.fromPanel;
import static com.selroza.market.ui.activity.FavActivityTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.data.database.SuggestSet;
import com.selroza.market.data.entity.SubjectEntity;
import com.selroza.market.util.thread.HttpTask;
import com.selroza.market.util.ui.widget.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URL;

import standin.MarketServer;

public class SubjectActivityTest extends AppTest {

	/** The album list whose first cover has this title, or null. */
	private static ListView albums(SubjectActivity sa, String first) {
		ViewGroup vp = (ViewGroup) sa.findViewById(R.id.vp);
		for (int i = 0; i < vp.getChildCount(); i++) {
			ListView lv = ((PullToRefreshListView) vp.getChildAt(i).findViewById(R.id.p2rlv)).getRefreshableView();
			// Only the first row that has a cover title counts: a match returns this page, and
			// anything else moves on to the next page.
			for (int j = 0; j < lv.getChildCount(); j++) {
				TextView tv = (TextView) lv.getChildAt(j).findViewById(R.id.tv_name1);
				if (tv != null) {
					if (tv.getText().toString().equals(first)) {
						return lv;
					}
					break;
				}
			}
		}
		return null;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static SubjectDetailActivity open(long albumId) throws Exception {
		SubjectEntity album = new SubjectEntity();
		// The album passed in the extra holds only an id and a title; the detail screen loads the
		// rest, and a tv_love view appearing marks it as loaded.
		album.setAlbumId(albumId);
		album.setTitle("Album " + albumId);
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SubjectDetailActivity.class)
				.putExtra(SubjectDetailActivity.EXTRA_SUBJECT, album);
		SubjectDetailActivity sd = Robolectric.buildActivity(SubjectDetailActivity.class, intent).setup().get();
		waitFor("album " + albumId, () -> sd.findViewById(R.id.tv_love) != null);
		return sd;
	}

	/** The album's hits as the market has them, once no request of the app is still running. */
	private static int serverHits(long albumId) throws Exception {
		// Waiting until no HttpTask thread is alive ensures the app's count request has reached
		// the server before its hits are read.
		waitFor("requests done", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof HttpTask));
		URL url = new URL(MarketServer.start().url() + "AlbumView.aspx?AlbumId=" + albumId);
		return new JSONObject(new String(url.openStream().readAllBytes(), "UTF-8")).getInt("Hits");
	}

	@Test
	public void browsesAlbumsNewestMostViewedAndMostLikedPageByPage() throws Exception {
		Intent intent = fromPanel(home(), R.id.btn_subject);
		SubjectActivity sa = Robolectric.buildActivity(SubjectActivity.class, intent).setup().get();
		// 14 albums: page 1 holds 12, the second page follows as the list nears its end
		waitFor("new albums", () -> albums(sa, "The pixel collection") != null
				&& albums(sa, "The pixel collection").getAdapter().getCount() == 5 + 1
				&& albums(sa, "The pixel collection").getFooterViewsCount() == 0);
		ListView lv = albums(sa, "The pixel collection");
		// Child 0 is not an album row, so child 1 is the first row of covers.
		View first = lv.getChildAt(1);
		assertEquals("12" + sa.getString(R.string.subject_count), text(first, R.id.tv_count1));
		assertEquals("Fast cars", text(first, R.id.tv_name2));
		lv.setSelection(5);
		shadowOf(Looper.getMainLooper()).idle();
		View last = lv.getChildAt(lv.getChildCount() - 1);
		assertEquals("Classics", text(last, R.id.tv_name1));
		assertEquals("New this week", text(last, R.id.tv_name2));
		// The last row holds the 14th album's two covers, so its third slot is hidden but keeps
		// its space.
		assertEquals(View.INVISIBLE, last.findViewById(R.id.ll3).getVisibility());

		RadioGroup rg = (RadioGroup) sa.findViewById(R.id.rg);
		// Tabs 1 and 2 switch the ordering; each wait holds until some page's first cover carries
		// that ordering's leading title.
		rg.getChildAt(1).performClick();
		waitFor("most viewed", () -> albums(sa, "Fast cars") != null);
		rg.getChildAt(2).performClick();
		waitFor("most liked", () -> albums(sa, "Editors' picks") != null);

		albums(sa, "Editors' picks").getChildAt(1).findViewById(R.id.ll1).performClick();
		Intent detail = shadowOf(sa).getNextStartedActivity();
		assertEquals(SubjectDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The first cover of the most-liked order is album 11, which is passed on in the
		// extra_subject extra.
		assertEquals(11, ((SubjectEntity) detail.getSerializableExtra("extra_subject")).getAlbumId());
		sa.findViewById(R.id.ll_pre).performClick();
		assertTrue(sa.isFinishing());
	}

	@Test
	public void albumShowsItsHeaderAndAppsAndCountsTheViewOnce() throws Exception {
		// The count is read before opening, so the assertions below can expect exactly one more.
		int hits = serverHits(1);
		SubjectDetailActivity sd = open(1);
		assertEquals("Album 1", text(sd.getWindow().getDecorView(), R.id.btn_back));
		ListView lv = (ListView) sd.findViewById(R.id.lv);
		assertEquals("The pixel collection", text(lv, R.id.tv_title));
		assertEquals(sd.getString(R.string.subject_author) + "Editor Ann", text(lv, R.id.tv_author));
		assertEquals(sd.getString(R.string.subject_postdate) + "2015-03-21 10:00", text(lv, R.id.tv_postdate));
		// 12 apps: 10 on page 1, the rest as the list nears its end
		waitFor("album apps", () -> {
			// Each poll selects one row further down, which brings the list near its end and
			// fetches the next page until 12 apps plus one more view are counted.
			lv.setSelection(Math.min(lv.getFirstVisiblePosition() + 1, lv.getCount() - 1));
			return lv.getAdapter().getCount() == 12 + 1;
		});
		FavActivityTest.row(lv, "Pixel Tanks");
		// The view is counted once a SuggestSet entry exists for album 1 with 4, and the server's
		// hits rise by exactly one.
		waitFor("view counted", () -> SuggestSet.isSuggestExsit(sd, 1, 4));
		assertEquals(hits + 1, serverHits(1));

		// a second visit shows the count and does not add to it
		SubjectDetailActivity again = open(1);
		// The second visit shows the raised count but leaves the server's hits where they were,
		// because the stored SuggestSet entry stops it counting again.
		assertEquals(sd.getString(R.string.subject_hots) + (hits + 1), text(again.findViewById(R.id.lv), R.id.tv_hot));
		assertEquals(hits + 1, serverHits(1));
	}

	@Test
	public void lovingAnAlbumCountsOnceAndDisablesTheButton() throws Exception {
		SubjectDetailActivity sd = open(12);
		TextView love = (TextView) sd.findViewById(R.id.tv_love);
		assertTrue(love.isEnabled());
		// The number is read as the text after the love prefix, so the expected value after a
		// click is that number plus one.
		int before = Integer.parseInt(love.getText().toString().substring(sd.getString(R.string.subject_love).length()));
		love.performClick();
		waitFor("loved", () -> love.getText().toString().equals(sd.getString(R.string.subject_love) + (before + 1)));
		assertFalse(love.isEnabled());
		// The love is recorded in SuggestSet for album 12 with 5, so a fresh detail screen shows
		// the same count and a disabled button.
		assertTrue(SuggestSet.isSuggestExsit(sd, 12, 5));

		TextView again = (TextView) open(12).findViewById(R.id.tv_love);
		assertEquals(sd.getString(R.string.subject_love) + (before + 1), again.getText().toString());
		assertFalse(again.isEnabled());
	}
}
