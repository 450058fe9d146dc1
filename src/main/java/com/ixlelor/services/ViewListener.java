package com.ixlelor.services;

/**
 * Receives input, selection and lifecycle events from a view.
 */
public interface ViewListener
{
	public boolean isEnabled();

	public void onInput(int action, int x, int y);
	public void onSelect(int index);

	public void onStart();
	public void onStop();
	public void onPause();
	public void onResume();
}
