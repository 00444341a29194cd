/*
 * Collects a username and password, sends them as a login request, and closes the screen when the
 * reply reports success. Login, register and back clicks share one listener. Login validates the
 * input, shows a loading view and starts the request, and the reply is handled in broadcastHttp.
 */
package com.selroza.market.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.selroza.market.R;
import com.selroza.market.data.entity.UserEntity;
import com.selroza.market.http.request.LoginRequest;
import com.selroza.market.http.response.LoginResponse;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.network.http.HttpManager;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.thread.AsyncTask;
import com.selroza.market.util.ui.activity.BaseActivity;

public class LoginActivity extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initViews();
	}

	private void initViews()
	{
		View v;

		v = findViewById(R.id.btn_login);
		v.setOnClickListener(mOnClickListener);

		v = findViewById(R.id.btn_reg);
		v.setOnClickListener(mOnClickListener);

		v = findViewById(R.id.btn_back);
		v.setOnClickListener(mOnClickListener);
	}

	private void requestLogin()
	{
		EditText et = (EditText) findViewById(R.id.et_username);
		// Both fields are trimmed, so input of only spaces counts as empty and gives a toast
		// instead of a request.
		String username = et.getText().toString().trim();

		if (StringUtil.isEmpty(username))
		{
			NormalUtil.showToast(mBaseActivity, R.string.login_username_empty);
		}
		else
		{
			et = (EditText) findViewById(R.id.et_password);
			String password = et.getText().toString().trim();

			if (StringUtil.isEmpty(password))
			{
				NormalUtil.showToast(mBaseActivity, R.string.login_password_empty);
			}
			else
			{

				showLoadingView();

				// UserEntity.class is passed here and broadcastHttp casts getBaseEntity to
				// UserEntity, so the two must stay in step.
				LoginRequest request = new LoginRequest(UserEntity.class, username, password);
				LoginResponse response = new LoginResponse();

				HttpManager.startRequest(mBaseActivity, request, response);
			}
		}
	}

	@Override
	protected void broadcastHttp(HttpResponse response)
	{
		// Only LoginResponse replies are handled here; other responses passed to this method are
		// ignored.
		if (response instanceof LoginResponse)
		{
			if (response.getTaskError() == AsyncTask.TaskError.NONE)
			{
				UserEntity entity = (UserEntity) response.getBaseEntity();
				// A code of 0 is a successful login and closes the screen; any other code shows
				// the server's message and keeps the screen open for another try.
				if (entity.getCode() == 0)
				{
					// 登录成功
					finish();
				}
				else
				{
					// 登录失败
					NormalUtil.showToast(mBaseActivity, entity.getMessage());
				}
			}
			else
			{
				NormalUtil.showToast(mBaseActivity, response.getTaskErrorMessage());
			}
			// Reached for success, server rejection and task error alike, so the loading view
			// shown in requestLogin is dismissed for every login reply.
			dismissLoadingView();
		}
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.btn_login:
			{
				requestLogin();
				break;
			}
			case R.id.btn_reg:
			{
				Intent intent = new Intent(mBaseActivity, RegisterActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.btn_back:
			{
				finish();
				break;
			}
			}
		}
	};

}
