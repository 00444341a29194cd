/*
 * Holds app-wide constants: the shared-preferences file name, a storage directory fragment, web
 * page addresses and the message service class name.
 */
package com.selroza.market.constants;

public class Constants {

	public static final String SHARE_PREFERENCE_NAME = "aiqu.pre";

	public static final String FILE_DIR = "/27az/";
	
	public static String HOST_ADDRESS25 = "http://app.market.example/";
	
	public static final String URL_DIANBO = "http://m.market.example";//点拨客服
	public static final String USER_CENTER =
			"http://m.market.example/User/Home/?UserId=" ;//用户中心
	public static final String URL_REGISTER = "http://m.market.example/User/Register/";//注册
	
	public static final String MESSAGE_SERVICE_NAME = "com.selroza.market.service.MessageService";
	
	
	/**
	 * Built once when the class loads, so a later change to the non-final HOST_ADDRESS25 does not
	 * alter this value or ABOUT_URL.
	 */
	public static final String HELP_URL = HOST_ADDRESS25 + "Help.aspx";//帮助
	public static final String ABOUT_URL = HOST_ADDRESS25 + "about.aspx?Version=";//关于
	
}
