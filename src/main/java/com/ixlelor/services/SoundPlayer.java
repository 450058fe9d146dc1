package com.ixlelor.services;

/**
 * Sounds are addressed by file name for both play and stop.
 */
public interface SoundPlayer
{
	public void play(String filename);
	public void stop(String filename);
	public void stopAll();
}
