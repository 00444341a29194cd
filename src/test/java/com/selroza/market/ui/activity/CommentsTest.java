/*
 * Robolectric tests cover comments on the detail page's comments tab, in CommentActivity and in
 * ReplyActivity: reading newest or best first with paging, posting, liking and replying.
 * commentsOf opens a detail, checks the comments tab and waits for rows or the empty text.
 * waitComment and at scroll the list, because a ListView only has children for rows that are laid
 * out. write fills and submits CommentActivity, and when it finishes it hands the result back to
 * the opener through the shadow. logIn stores a user id, and each test calls it only after the
 * logged-out path has been checked.
 */
package com.selroza.market.ui.activity;

import static com.selroza.market.ui.activity.SearchActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.data.database.SuggestSet;
import com.selroza.market.data.entity.CommentEntity;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.util.ui.widget.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J30-J34: comments on the detail page, CommentActivity and ReplyActivity. */
public class CommentsTest extends AppTest {

	static ListView comments(Activity a) {
		// The comments are the refreshable ListView inside p2rlv_new.
		return ((PullToRefreshListView) a.findViewById(R.id.p2rlv_new)).getRefreshableView();
	}

	/** The comments tab of the title's detail, once page 1 is shown. */
	static AppDetailActivity commentsOf(String title) throws Exception {
		final AppDetailActivity a = openDetail(title);
		((RadioButton) a.findViewById(R.id.rb_comment)).setChecked(true);
		// The tab counts as loaded on more than one adapter item or on tv_empty_new turning
		// VISIBLE, which covers apps with no comments.
		waitFor("comments", () -> comments(a).getAdapter().getCount() > 1 || a.findViewById(R.id.tv_empty_new).getVisibility() == View.VISIBLE);
		return a;
	}

	/** The on-screen comment row whose text is this, or null. */
	static View comment(ListView lv, String content) {
		// Matches on the tv_content text, so only rows currently on screen are found.
		return row(lv, R.id.tv_content, content);
	}

	/** Writes the text in the CommentActivity the intent opens and returns its result to the opener. */
	static CommentActivity write(Activity opener, ShadowActivity.IntentForResult started, String text, int stars) {
		CommentActivity c = Robolectric.buildActivity(CommentActivity.class, started.intent).setup().get();
		((TextView) c.findViewById(R.id.et)).setText(text);
		((RatingBar) c.findViewById(R.id.rb)).setRating(stars);
		c.findViewById(R.id.btn_comment).performClick();
		// The result is passed on only when the click finished the activity. Rejected input leaves
		// it open, and the opener receives nothing.
		if (c.isFinishing()) {
			shadowOf(opener).receiveResult(started.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		}
		return c;
	}

	static void logIn() {
		// Stores user id 1001, which is what the login checks in these tests look at.
		ShareManager.setUserId(ctx(), "1001");
	}

	@Test
	public void commentsReadNewestOrBestWithPaging() throws Exception {
		final AppDetailActivity a = commentsOf("Pixel Runner");
		final ListView lv = comments(a);
		final int head = lv.getHeaderViewsCount();
		// The first page holds 10 comments after the header views.
		assertEquals(head + 10, lv.getAdapter().getCount());
		String newest = text(lv.getChildAt(head).findViewById(R.id.tv_time));
		// Newest first: tv_time strings are compared as text, so the first row's time must not
		// sort before the second's.
		assertTrue(newest.compareTo(text(lv.getChildAt(head + 1).findViewById(R.id.tv_time))) >= 0);
		// This comment is further down page 1, so waitComment scrolls to reach it.
		View last = waitComment(lv, "Waiting for more worlds.");
		assertEquals("Leo", text(last.findViewById(R.id.tv_name)));
		assertEquals("Newbie", text(last.findViewById(R.id.tv_rank)));
		assertEquals("From Galaxy S4", text(last.findViewById(R.id.tv_from)));
		// The star rating is a background drawable, ic_star_4 for four stars.
		assertEquals(R.drawable.ic_star_4, shadowOf(last.findViewById(R.id.iv_star).getBackground()).getCreatedFromResId());
		// scrolling on loads page 2, the rest of the comments
		final int total = Integer.parseInt(text(a.findViewById(R.id.rb_comment)).replaceAll("\\D", ""));
		View crashes = waitComment(lv, "Crashes on start.");
		waitFor("page 2", () -> lv.getAdapter().getCount() == head + total);
		assertEquals(R.drawable.ic_star_1, shadowOf(crashes.findViewById(R.id.iv_star).getBackground()).getCreatedFromResId());
		// Replies are children of ll_reply, and child 0 is the first reply.
		assertEquals("Update to 1.2.", text(((ViewGroup) crashes.findViewById(R.id.ll_reply)).getChildAt(0).findViewById(R.id.tv_content)));

		// best first: the stand-in's comments 13, 3 and 12 have the most likes
		((RadioButton) a.findViewById(R.id.rb_good)).setChecked(true);
		// Switching to rb_good reloads a first page of 10.
		waitFor("best first", () -> lv.getAdapter().getCount() == head + 10);
		assertEquals("Waiting for more worlds.", text(at(lv, head).findViewById(R.id.tv_content)));
		View glide = at(lv, head + 1);
		ViewGroup replies = (ViewGroup) glide.findViewById(R.id.ll_reply);
		assertEquals("How do I glide?", text(glide.findViewById(R.id.tv_content)));
		assertEquals("Hold the screen.", text(replies.getChildAt(0).findViewById(R.id.tv_content)));
		// Child 2 of ll_reply is a "View N more replies" line, not a reply.
		assertTrue(text(replies.getChildAt(2)).matches("View \\d+ more replies"));

		// an app nobody wrote on shows the empty text
		AppDetailActivity chess = commentsOf("Pixel Chess");
		// An app with no comments shows tv_empty_new.
		assertEquals(View.VISIBLE, chess.findViewById(R.id.tv_empty_new).getVisibility());
	}

	/** The list row at this position, scrolled into view. */
	static View at(final ListView lv, final int pos) throws Exception {
		// setSelection only requests a layout. The wait holds until layout is done and pos is in
		// the visible range. Then pos minus the first visible position gives the child index: pos
		// 12 with 9 first visible is child 3.
		lv.setSelection(pos);
		waitFor("row " + pos, () -> !lv.isLayoutRequested() && lv.getFirstVisiblePosition() <= pos && pos <= lv.getLastVisiblePosition());
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	/** The comment row showing this text, scrolling down the list (and paging on) to find it. */
	static View waitComment(final ListView lv, final String content) throws Exception {
		waitFor(content, () -> {
			// Each round, if the text is not on screen and no layout is pending, the selection
			// moves down one row. Checking isLayoutRequested keeps it from moving again before the
			// list has laid out the last move.
			if (comment(lv, content) == null && !lv.isLayoutRequested()) {
				lv.setSelection(lv.getFirstVisiblePosition() + 1);
			}
			return comment(lv, content) != null;
		});
		return comment(lv, content);
	}

	@Test
	public void writingACommentNeedsALoginAndTheInstalledApp() throws Exception {
		AppDetailActivity a = commentsOf("Pixel Runner");
		View write = a.findViewById(R.id.rl_docomment);
		// Logged out, the write button shows detail_login1 and starts LoginActivity. Logged in but
		// without the app installed, it shows detail_uninstall1 and starts nothing.
		write.performClick();
		assertEquals(str(R.string.detail_login1), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		logIn();
		write.performClick();
		assertEquals(str(R.string.detail_uninstall1), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void postedCommentShowsFirstInTheNewestList() throws Exception {
		logIn();
		// Posting needs both a login and the app installed, here at versionCode 3.
		install("com.standin.pixelrunner", null, 3, "1.2");
		final AppDetailActivity a = commentsOf("Pixel Runner");
		int total = Integer.parseInt(text(a.findViewById(R.id.rb_comment)).replaceAll("\\D", ""));
		((RadioButton) a.findViewById(R.id.rb_good)).setChecked(true);
		// The best list is selected just before opening the form, so the test can see the post
		// switch back to newest.
		a.findViewById(R.id.rl_docomment).performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// A new comment carries no extra_comment_id, while a reply does.
		assertFalse(started.intent.hasExtra("extra_comment_id"));

		// Blank text is rejected with detail_docomment_hint1 and the form stays open. The same
		// started intent is reused for the real post below.
		CommentActivity c = write(a, started, "  ", 4);
		assertEquals(str(R.string.detail_docomment_hint1), ShadowToast.getTextOfLatestToast());
		assertFalse(c.isFinishing());
		assertEquals(View.VISIBLE, c.findViewById(R.id.rb).getVisibility());
		((RatingBar) c.findViewById(R.id.rb)).setRating(0);
		// Setting 0 stars reads back as 1.
		assertEquals(1f, ((RatingBar) c.findViewById(R.id.rb)).getRating(), 0f);
		// Cancel finishes with RESULT_CANCELED.
		c.findViewById(R.id.btn_cancel).performClick();
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());

		// System.nanoTime makes the text unique, so only this post matches.
		String text = "Posted from the test " + System.nanoTime();
		write(a, started, text, 4);
		waitFor("comment posted", () -> "Comment posted".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(((RadioButton) a.findViewById(R.id.rb_new)).isChecked());
		// The tab count grows by one, and the posted row is the first one after the header views.
		assertEquals("Comments (" + (total + 1) + ")", text(a.findViewById(R.id.rb_comment)));
		View posted = waitComment(comments(a), text);
		assertEquals(posted, comments(a).getChildAt(comments(a).getHeaderViewsCount()));
		assertEquals("Tester", text(posted.findViewById(R.id.tv_name)));
		// tv_from uses this device's Build.MODEL.
		assertEquals("From " + Build.MODEL, text(posted.findViewById(R.id.tv_from)));
		assertEquals(R.drawable.ic_star_4, shadowOf(posted.findViewById(R.id.iv_star).getBackground()).getCreatedFromResId());
	}

	@Test
	public void likingACommentCountsOnceAndIsRemembered() throws Exception {
		// liked from the best list: the comment is not on the newest list's first page
		AppDetailActivity a = commentsOf("Pixel Runner");
		((RadioButton) a.findViewById(R.id.rb_good)).setChecked(true);
		final View row = waitComment(comments(a), "Great runner, smooth controls.");
		final View zan = row.findViewById(R.id.rl_zan);
		final int good = Integer.parseInt(text(row.findViewById(R.id.tv_zan_count)));
		assertTrue(zan.isEnabled());
		zan.performClick();
		// The like is done once rl_zan is disabled. Then the count is one higher, iv_zan is
		// disabled, and SuggestSet holds id 1 with type 2.
		waitFor("liked", () -> !zan.isEnabled());
		assertEquals(good + 1 + "", text(row.findViewById(R.id.tv_zan_count)));
		assertFalse(row.findViewById(R.id.iv_zan).isEnabled());
		assertTrue(SuggestSet.isSuggestExsit(a, 1, 2));
		// the next load marks it liked from the stored row
		AppDetailActivity b = commentsOf("Pixel Runner");
		((RadioButton) b.findViewById(R.id.rb_good)).setChecked(true);
		View again = waitComment(comments(b), "Great runner, smooth controls.");
		// A new detail reads the stored row, so the like control starts disabled and the count
		// stays one higher.
		assertFalse(again.findViewById(R.id.rl_zan).isEnabled());
		assertEquals(good + 1 + "", text(again.findViewById(R.id.tv_zan_count)));
	}

	@Test
	public void replyFromTheDetailIsAddedUnderTheComment() throws Exception {
		final AppDetailActivity a = commentsOf("Pixel Farm");
		View row = waitComment(comments(a), "The data package unzips fine.");
		// Tapping a comment row starts a reply. Logged out, it shows detail_login2 and opens
		// LoginActivity.
		row.performClick();
		assertEquals(str(R.string.detail_login2), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		logIn();
		row.performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// The reply form is told which comment it answers, id 15 here.
		assertEquals(15, started.intent.getLongExtra("extra_comment_id", 0));
		// Empty reply text is rejected with detail_docomment_hint2. A reply form hides the star
		// bar and shows that hint.
		CommentActivity c = write(a, started, "", 3);
		assertEquals(str(R.string.detail_docomment_hint2), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, c.findViewById(R.id.rb).getVisibility());
		assertEquals(str(R.string.detail_docomment_hint2), ((TextView) c.findViewById(R.id.et)).getHint().toString());

		final String text = "Reply from the test " + System.nanoTime();
		write(a, started, text, 3);
		// The reply must become the last child of that comment's ll_reply, and the row is found
		// again each round rather than held. The null checks cover a last child with no
		// tv_content, such as a "View N more replies" line.
		waitFor("reply shown", () -> {
			View r = comment(comments(a), "The data package unzips fine.");
			ViewGroup replies = (ViewGroup) r.findViewById(R.id.ll_reply);
			View last = replies.getChildAt(replies.getChildCount() - 1);
			return last != null && last.findViewById(R.id.tv_content) != null && text.equals(text(last.findViewById(R.id.tv_content)));
		});
		assertEquals("Reply posted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void allRepliesScreenShowsTheCommentAndTakesAReply() throws Exception {
		AppDetailActivity a = commentsOf("Pixel Runner");
		((RadioButton) a.findViewById(R.id.rb_good)).setChecked(true);
		ViewGroup replies = (ViewGroup) waitComment(comments(a), "How do I glide?").findViewById(R.id.ll_reply);
		// The last child of ll_reply opens ReplyActivity with the whole CommentEntity, id 3.
		replies.getChildAt(replies.getChildCount() - 1).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(3, ((CommentEntity) intent.getSerializableExtra("extra_comment")).getCommentId());

		final ReplyActivity r = Robolectric.buildActivity(ReplyActivity.class, intent).setup().get();
		final ListView lv = (ListView) r.findViewById(R.id.lv);
		// ReplyActivity lists the comment itself at position 0 with its replies after it. At least
		// 5 items are awaited.
		waitFor("replies", () -> lv.getAdapter().getCount() >= 5);
		final int count = lv.getAdapter().getCount();
		View first = at(lv, 0);
		assertEquals("How do I glide?", text(first.findViewById(R.id.tv_content)));
		assertEquals("Member", text(first.findViewById(R.id.tv_rank)));
		assertEquals(R.drawable.ic_star_3, shadowOf(first.findViewById(R.id.iv_star).getBackground()).getCreatedFromResId());
		assertEquals("Hold the screen.", text(at(lv, 1).findViewById(R.id.tv_content)));
		assertEquals("See the help page too.", text(at(lv, 4).findViewById(R.id.tv_content)));

		// The reply button follows the same login rule as the detail page, then starts
		// CommentActivity for comment 3.
		r.findViewById(R.id.ll_docomment).performClick();
		assertEquals(str(R.string.detail_login2), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
		logIn();
		r.findViewById(R.id.ll_docomment).performClick();
		ShadowActivity.IntentForResult started = shadowOf(r).getNextStartedActivityForResult();
		assertEquals(3, started.intent.getLongExtra("extra_comment_id", 0));
		final String text = "All replies test " + System.nanoTime();
		write(r, started, text, 3);
		// The new reply is appended, so the count grows by one and the reply sits at the old
		// count's position.
		waitFor("reply added", () -> lv.getAdapter().getCount() == count + 1);
		assertEquals(text, text(at(lv, count).findViewById(R.id.tv_content)));
		// btn_back finishes ReplyActivity.
		r.findViewById(R.id.btn_back).performClick();
		assertTrue(r.isFinishing());
	}
}
