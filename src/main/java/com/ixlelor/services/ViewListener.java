package com.ixlelor.services;

/**
 * A games service: sign-in, achievements and their progress.
 */
public interface ViewListener
{
	public boolean isSignedIn();

	public void updateAchievement(int id, int value, int target);
	public void unlockAchievement(int id);

	public void onStart();
	public void onReset();
	public void showAchievements();
	public void onLevelStart();
}
