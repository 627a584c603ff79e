/*
 * Holds broadcast action strings; RestartMQReceiver matches RESTART_NEWS_SERVICES.
 */
package com.dalmemex.service;

public class AppAction {

	public static final String RESTART_NEWS_SERVICES = "com.dalmemex.newsservices.restar";
	public static final String EDIT_BLOCKING_RESULT = "com.dalmemex.editblocking";
}
