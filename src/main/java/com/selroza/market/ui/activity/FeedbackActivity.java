/*
 * Collects a feedback message, submits it to the server and closes on success. sendFeedback checks
 * the trimmed text and starts a FeedbackRequest through HttpManager. The result arrives through
 * the broadcastHttp override, which reports the outcome in a toast and hides the loading view.
 */
package com.selroza.market.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.selroza.market.R;
import com.selroza.market.http.request.FeedbackRequest;
import com.selroza.market.http.response.FeedbackResponse;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpManager;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.thread.AsyncTask;
import com.selroza.market.util.ui.activity.BaseActivity;

public class FeedbackActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initViews();
	}

	private void initViews() {
		View v = findViewById(R.id.btn_back);
		v.setOnClickListener(mOnClickListener);
		v = findViewById(R.id.btn_send);
		v.setOnClickListener(mOnClickListener);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_send:
				sendFeedback();
				break;
			default:
				break;
			}
		}
	};

	private void sendFeedback() {
		EditText et = (EditText) findViewById(R.id.et_feedback);
		String message = et.getText().toString().trim();
		// Whitespace-only text is trimmed to empty, so it shows the hint toast and sends nothing.
		if (StringUtil.isEmpty(message)) {
			NormalUtil.showToast(mBaseActivity, R.string.feedback_hint);
		} else {
			showLoadingView();
			FeedbackRequest request = new FeedbackRequest(BaseEntity.class, message);
			FeedbackResponse response = new FeedbackResponse();
			HttpManager.startRequest(mBaseActivity, request, response);
		}
	}

	@Override
	protected void broadcastHttp(HttpResponse response) {
		// Other response types are ignored here, so only a feedback reply hides the loading view.
		if (response instanceof FeedbackResponse) {
			if (response.getTaskError() == AsyncTask.TaskError.NONE) {
				BaseEntity entity = response.getBaseEntity();
				// A code of 0 counts as success; any other code shows the message carried in the
				// reply and keeps the screen open so the text can be sent again.
				if (entity.getCode() == 0) {
					NormalUtil.showToast(mBaseActivity,
							R.string.feedback_success);
					finish();
				} else {
					NormalUtil.showToast(mBaseActivity, entity.getMessage());
				}
			} else {
				NormalUtil.showToast(mBaseActivity,
						response.getTaskErrorMessage());
			}
			dismissLoadingView();
		}
	}
}
