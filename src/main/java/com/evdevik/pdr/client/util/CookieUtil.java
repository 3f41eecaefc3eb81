package com.evdevik.pdr.client.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.WebUtils;

public class CookieUtil {

	/**
	 * The named cookie's value, or "" when the request has no such cookie.
	 */
	public static String getCookieValue(HttpServletRequest request, String name) {
		Cookie cookie = WebUtils.getCookie(request, name);
		return cookie == null ? "" : cookie.getValue();
	}

}
