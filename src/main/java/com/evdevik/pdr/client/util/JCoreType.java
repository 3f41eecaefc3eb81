/*
 * String constants for the session and cookie names, a logout path, configuration keys and the
 * default URL patterns.
 */
package com.evdevik.pdr.client.util;

public class JCoreType {

	public final static String PDR_SESSIONID = "evdevik_pdr_sessionid";

	public final static String PDR_COOKIE = "evdevik_pdr_cookieid";
	
	public final static String PDR_LOGINOUT = "/user/loginout";
	
	public final static String EXCLUDEDURLS = "excludedUrls";

	public final static String PDR_SERVER = "PDR_server";
	
	public final static String PDR_SENDREDIRECTURL = "sendRedirectURL";
	
	public final static String PDR_REDISSERVER = "redisServer";
	
	/**
	 * Entries are separated by commas; the second is written as a regular expression with an
	 * escaped \S class, not as a plain path.
	 */
	public final static String PDR_DEFAULTLOGINURL = "/login/index.html,[\\S*]+.favicon.ico,/login.html,/actuator/";

}
