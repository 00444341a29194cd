/*
 * Describes one HTTP call: its method, host, path, query parameters, the BaseEntity subclass to
 * parse the reply into, and whether header info is sent. getFullUrl joins the host and path and,
 * when there are parameters, appends them after "?" as an encoded query string built by
 * getParamsStr.
 */
package com.selroza.market.util.network.http;

import android.content.Context;

import com.selroza.market.constants.Constants;
import com.selroza.market.util.normal.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpRequest {

	/** Get方式 */
	public static final int HTTP_METHOD_GET = 1;
	/** Post方式 */
	public static final int HTTP_METHOD_POST = 2;

	/** 请求方式，get或者post */
	protected int mHttpMethod = HTTP_METHOD_GET;

	/** 请求的主机地址 */
	protected String mHostAddress = Constants.HOST_ADDRESS25;

	/** 请求的url链接 */
	protected String mUrl = "";

	/** 请求的参数，键值对形式 */
	protected Map<String, String> mParams = new HashMap<String, String>();

	/** 结果实体 */
	protected Class<? extends BaseEntity> mBaseEntityClass;

	/** 是否需要携带头部信息 */
	protected boolean mNeedHeadInfo = true;

	public int getHttpMethod() {
		return mHttpMethod;
	}

	public void setHttpMethod(int httpMethod) {
		this.mHttpMethod = httpMethod;
	}

	public String getHostAddress() {
		return mHostAddress;
	}

	public void setHostAddress(String hostAddress) {
		this.mHostAddress = hostAddress;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public Map<String, String> getParams() {
		return mParams;
	}

	public void setParams(Map<String, String> params) {
		this.mParams = params;
	}

	public Class<? extends BaseEntity> getBaseEntityClass() {
		return mBaseEntityClass;
	}

	public void setBaseEntityClass(Class<? extends BaseEntity> baseEntityClass) {
		this.mBaseEntityClass = baseEntityClass;
	}

	public boolean isNeedHeadInfo() {
		return mNeedHeadInfo;
	}

	public void setNeedHeadInfo(boolean needHeadInfo) {
		this.mNeedHeadInfo = needHeadInfo;
	}

	public String getFullUrl(Context context) throws UnsupportedEncodingException {
		// The host and path are joined as they are, so one of them has to supply the separating
		// slash.
		String urlString = getHostAddress() + getUrl();
		String paramsStr = getParamsStr();
		// With parameters {q="a b"} the result is host + path + "?q=a+b"; with no parameters no
		// "?" is added.
		if (!StringUtil.isEmpty(paramsStr)) {
			urlString += ("?" + paramsStr);
		}
		return urlString;
	}

	/** 获得get方式的params */
	public String getParamsStr() throws UnsupportedEncodingException {

		String paramsStr = "";
		Map<String, String> params = getParams();
		// A null or empty map gives an empty string.
		if (null != params && params.size() > 0) {
			Set<String> set = params.keySet();
			Iterator<String> iterator = set.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// Only the value is form-encoded, so a space becomes "+" and "&" becomes "%26";
				// keys are appended exactly as given.
				paramsStr += (key + "=" + URLEncoder.encode(params.get(key), "UTF-8"));
				// "&" goes only between pairs, so {a=1, b=2} gives "a=1&b=2" or "b=2&a=1", never
				// with a trailing "&".
				if (iterator.hasNext()) {
					paramsStr += "&";
				}
			}
		}
		return paramsStr;
	}
}
