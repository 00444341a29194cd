/*
 * Shows a comment and the replies to it, and lets a logged-in user post a new reply. The comment
 * arrives as a serializable extra, and onCreate requests its replies at once. The reply list is
 * shown with the original comment inserted as its first row. Posting goes through CommentActivity
 * started for a result: onActivityResult sends the reply request, and broadcastHttp appends the
 * saved reply. broadcastHttp tells the two request kinds apart by response type.
 */
package com.selroza.market.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.selroza.market.R;
import com.selroza.market.data.entity.CommentEntity;
import com.selroza.market.data.entity.ReplyEntity;
import com.selroza.market.data.entity.ReplysEntity;
import com.selroza.market.http.request.ReplyRequest;
import com.selroza.market.http.request.ReplysRequest;
import com.selroza.market.http.response.ReplyResponse;
import com.selroza.market.http.response.ReplysResponse;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.ui.adapter.ReplyAdapter;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.network.http.HttpManager;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.thread.AsyncTask;
import com.selroza.market.util.ui.activity.BaseActivity;

import java.util.List;

public class ReplyActivity extends BaseActivity
{

	public static final String EXTRA_COMMENT = "extra_comment";

	/**
	 * Request code that marks the CommentActivity result carrying the text of a new reply.
	 */
	private static final int REQUEST_REPLY = 1;

	private CommentEntity mCommentEntity;
	private ReplyAdapter mReplyAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Read before initViews and requestReplys because the reply request needs this comment's
		// id.
		mCommentEntity = (CommentEntity) getIntent().getSerializableExtra(EXTRA_COMMENT);
		setContentView(R.layout.activity_reply);
		initViews();
		requestReplys();
	}

	private void initViews()
	{
		View v;

		v = findViewById(R.id.btn_back);
		v.setOnClickListener(mOnClickListener);

		v = findViewById(R.id.ll_docomment);
		v.setOnClickListener(mOnClickListener);

		v = findViewById(R.id.iv_refresh_new);
		v.setOnClickListener(mOnClickListener);

		ListView lv = (ListView) findViewById(R.id.lv);
		mReplyAdapter = new ReplyAdapter(this);
		lv.setAdapter(mReplyAdapter);
	}

	private void requestReplys()
	{
		// The loading icon spins and the refresh icon is hidden while the request runs.
		// broadcastHttp always stops the spin, but it shows the refresh icon again only on a task
		// error.
		View v = findViewById(R.id.iv_loading);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
		v.startAnimation(hyperspaceJumpAnimation);
		v = findViewById(R.id.iv_refresh_new);
		v.setVisibility(View.INVISIBLE);

		ReplysRequest request = new ReplysRequest(ReplysEntity.class, mCommentEntity.getCommentId());
		ReplysResponse response = new ReplysResponse();

		HttpManager.startRequest(mBaseActivity, request, response);
	}

	@Override
	protected void broadcastHttp(HttpResponse response)
	{
		if (response instanceof ReplysResponse)
		{
			if (response.getTaskError() == AsyncTask.TaskError.NONE)
			{
				ReplysEntity entity = (ReplysEntity) response.getBaseEntity();
				if (entity.getCode() == 0)
				{
					// The original comment is copied into a ReplyEntity (icon, nickname, content,
					// date, star, rank) and put at index 0, so the adapter shows it above its
					// replies.
					ReplyEntity reply = new ReplyEntity();
					reply.setIcon(mCommentEntity.getIcon());
					reply.setNickname(mCommentEntity.getNickname());
					reply.setContent(mCommentEntity.getContent());
					reply.setPostDate(mCommentEntity.getPostDate());
					reply.setStar(mCommentEntity.getStar());
					reply.setRank(mCommentEntity.getRank());

					List<ReplyEntity> replys = entity.getReplys();
					replys.add(0, reply);
					mReplyAdapter.setReplys(replys);
				}
				else
				{
					NormalUtil.showToast(mBaseActivity, entity.getMessage());
				}
			}
			else
			{
				View v = findViewById(R.id.iv_refresh_new);
				v.setVisibility(View.VISIBLE);

				NormalUtil.showToast(mBaseActivity, response.getTaskErrorMessage());
			}

			View v = findViewById(R.id.iv_loading);
			v.clearAnimation();
		}
		else if (response instanceof ReplyResponse)
		{
			if (response.getTaskError() == AsyncTask.TaskError.NONE)
			{
				ReplyEntity entity = (ReplyEntity) response.getBaseEntity();
				if (entity.getCode() == 0)
				{
					mReplyAdapter.addReply(entity);
				}
			}
			// Dismisses the loading view shown in onActivityResult whatever the outcome; a failed
			// post adds nothing and shows no message.
			dismissLoadingView();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case REQUEST_REPLY:
			{
				// These keys must match the extras CommentActivity puts in its result. The comment
				// id was first sent to CommentActivity from the ll_docomment click.
				long commentId = data.getLongExtra("extra_comment_id", 0);
				String content = data.getStringExtra("extra_content");

				showLoadingView();

				ReplyRequest request = new ReplyRequest(ReplyEntity.class, commentId, ShareManager.getUserId(mBaseActivity), content);
				ReplyResponse response = new ReplyResponse(commentId);

				HttpManager.startRequest(mBaseActivity, request, response);
				break;
			}
			}
		}
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.iv_refresh_new:
			{
				requestReplys();
				break;
			}
			case R.id.btn_back:
			{
				finish();
				break;
			}
			case R.id.ll_docomment:
			{
				// An empty user id is treated as not logged in, so the user is sent to
				// LoginActivity instead of the reply form.
				String userId = ShareManager.getUserId(mBaseActivity);
				if (StringUtil.isEmpty(userId))
				{
					NormalUtil.showToast(mBaseActivity, R.string.detail_login2);
					Intent intent = new Intent(mBaseActivity, LoginActivity.class);
					startActivity(intent);
				}
				else
				{
					Intent intent = new Intent(mBaseActivity, CommentActivity.class);
					intent.putExtra("extra_comment_id", mCommentEntity.getCommentId());
					startActivityForResult(intent, REQUEST_REPLY);
				}
				break;
			}
			}
		}
	};

}
