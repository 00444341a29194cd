/*
 * Collects comment text and, when the comment id is 0, a star rating, then returns them to the
 * caller through setResult. A non-zero id hides the rating bar and uses the second hint text.
 * Cancel closes the screen without setting a result.
 */
package com.selroza.market.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.selroza.market.R;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.ui.activity.BaseActivity;

public class CommentActivity extends BaseActivity {

	public static final String EXTRA_COMMENT_ID = "extra_comment_id";

	public static final String EXTRA_STAR = "extra_star";

	public static final String EXTRA_CONTENT = "extra_content";

	private long mCommentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		// 0 when the extra is missing, which selects the mode with the rating bar shown.
		mCommentId = getIntent().getLongExtra(EXTRA_COMMENT_ID,0);
		View v;
		v = findViewById(R.id.btn_cancel);
		v.setOnClickListener(mOnClickListener);
		
		v = findViewById(R.id.btn_comment);
		v.setOnClickListener(mOnClickListener);
		
		EditText et = (EditText) findViewById(R.id.et);
		et.setHint(mCommentId == 0 ? R.string.detail_docomment_hint1 : R.string.detail_docomment_hint2);
		
		RatingBar rb = (RatingBar) findViewById(R.id.rb);
		rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Keeps the rating at one star or more. Any change below 1, including 0, is pushed
				// back to 1.
				if (rating < 1) {
					ratingBar.setRating(1);
				}
			}
		});
		rb.setVisibility(mCommentId == 0 ? View.VISIBLE : View.GONE);
	};
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_cancel:
					finish();
					break;
				case R.id.btn_comment:
					EditText et = (EditText) findViewById(R.id.et);
					String content = et.getText().toString().trim();
					// Text that is empty after trimming shows the hint as a toast and keeps the
					// screen open.
					if (StringUtil.isEmpty(content)) {
						NormalUtil.showToast(mBaseActivity, mCommentId == 0 ? R.string.detail_docomment_hint1 : R.string.detail_docomment_hint2);
						return;
					}
					RatingBar rb = (RatingBar) findViewById(R.id.rb);
					Intent data = new Intent();
					data.putExtra(EXTRA_COMMENT_ID, mCommentId);
					// The float rating is cut down to an int, so 3.5 becomes 3. It is sent even
					// when the rating bar is hidden.
					data.putExtra(EXTRA_STAR, (int) rb.getRating());
					data.putExtra(EXTRA_CONTENT, content);
					setResult(RESULT_OK, data);
					finish();
					break;
			}
		}
	};
}
