/*
 * Carries the outcome of one request: its own id, the error type and message, the requested URL,
 * the raw reply text and the parsed entity. parseResult creates the requested BaseEntity subclass
 * through its no-argument constructor and has it parse the reply text. saveDataToDB has an empty
 * body here.
 */
package com.selroza.market.util.network.http;

import android.content.Context;

import com.selroza.market.util.thread.AsyncTask;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;

public class HttpResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * One counter shared by every response; being atomic, it gives each instance a different id
	 * even across threads, starting at 1.
	 */
	private static final AtomicLong sLastId = new AtomicLong();

	/**
	 * A number of its own for each response. HttpManager uses it to find which task finished.
	 */
	private long mId = sLastId.incrementAndGet();

	/** 网络请求的错误类型 */
	private AsyncTask.TaskError mTaskError = AsyncTask.TaskError.NONE;

	/** 网络请求的错误信息 */
	private String mTaskErrorMessage = "";

	/** 处理好的结果JSON数据，继承自BaseEntity */
	private BaseEntity mBaseEntity;

	/** 请求的地址 */
	private String mRequestUrl;

	/** 请求网络地址之后返回的数据 */
	private String mResponseString;

	public long getId() {
		return mId;
	}

	public AsyncTask.TaskError getTaskError() {
		return mTaskError;
	}

	public void setTaskError(AsyncTask.TaskError taskError) {
		this.mTaskError = taskError;
	}

	public String getTaskErrorMessage() {
		return mTaskErrorMessage;
	}

	public void setTaskErrorMessage(String taskErrorMessage) {
		this.mTaskErrorMessage = taskErrorMessage;
	}

	public BaseEntity getBaseEntity() {
		return mBaseEntity;
	}

	public void setBaseEntity(BaseEntity baseEntity) {
		this.mBaseEntity = baseEntity;
	}

	public String getRequestUrl() {
		return mRequestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.mRequestUrl = requestUrl;
	}

	public String getResponseString() {
		return mResponseString;
	}

	public void setResponseString(String responseString) {
		this.mResponseString = responseString;
	}

	/*
	 * 给baseEntity赋值，并调用其parseResult方法，解析数据
	 */
	public void parseResult(Class<? extends BaseEntity> baseEntityClass, String str) throws InstantiationException, IllegalAccessException,
			JSONException {
		// Throws InstantiationException for an abstract class or one without a no-argument
		// constructor. The field is replaced before parsing, so a JSONException thrown next leaves
		// it holding a partly filled entity.
		mBaseEntity = baseEntityClass.newInstance();
		mBaseEntity.parseResult(str);
	}

	/**
	 * 将结果集保存到数据库中
	 */
	public void saveDataToDB(Context context) throws Exception {
	}
}
