package com.ixlelor.services;

/**
 * Opens a link, an application's store page, or the publisher's list.
 */
public interface AppNavigator
{
	public void openUrl(String link);
	public void openApp(String appId);
	public void openPublisher();
}
