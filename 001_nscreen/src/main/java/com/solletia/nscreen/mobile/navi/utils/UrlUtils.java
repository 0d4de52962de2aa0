package com.solletia.nscreen.mobile.navi.utils;

public class UrlUtils {
	/**
	 * Makes text that names a site loadable: trims it and adds "http://" when it has no scheme.
	 * "about:" pages are left as they are.
	 */
	public static String checkUrl(String url) {
		url = url.trim();
		if (url.startsWith("about:") || url.contains("://")) {
			return url;
		}
		return "http://" + url;
	}
}
