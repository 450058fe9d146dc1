package com.ixlelor.graphics;

import android.app.Activity;
import android.media.MediaPlayer;

import java.util.Arrays;

/**
 * One music track at a time. Tracks 0 to 2 come from the constructor, track 3 from setTrack.
 */
public final class MusicPlayer
{
 private Activity     activity;
 private int []       tracks;
 private MediaPlayer  player;

 /**
  * Raw id of the track last asked for, 0 for none. It is kept even when the track could not be
  * created, so repeated calls do not retry every tick.
  */
 private int          playing;
 private boolean      paused;
 private int          fadeMs;
 private int          fadeLeft;

 public MusicPlayer( Activity activity, int [] tracks )
 {
  this.activity  = activity;
  this.tracks    = Arrays.copyOf( tracks, 4 );
 }

 public void setTrack( int rawId, int track )
 {
  tracks[ track ] = rawId;
 }

 /**
  * The current track, when not fading, only resumes if it stopped; any other track replaces it.
  */
 public void play( int track, boolean loop )
 {
  int  id;

  id = tracks[ track ];

  if( id == playing && fadeLeft <= 0 )
  {
   if( player != null && !player.isPlaying() )
   {
    player.start();
   }

   paused = false;
   return;
  }

  release();
  playing = id;

  if( id == 0 )
  {
   return;
  }

  try
  {
   player = MediaPlayer.create( activity, id );
  }
  catch( RuntimeException e )
  {
   player = null;
  }

  if( player != null )
  {
   player.setLooping( loop );
   player.start();
  }
 }

 /**
  * Lowers the volume over ms, then stops. A track that is not playing stops at once.
  */
 public void fadeOut( int ms )
 {
  if( fadeLeft > 0 )
  {
   return;
  }

  if( player == null || !player.isPlaying() || ms <= 0 )
  {
   release();
   return;
  }

  fadeMs    = ms;
  fadeLeft  = ms;
 }

 public boolean isBusy()
 {
  return fadeLeft > 0;
 }

 public void pause()
 {
  if( player != null && player.isPlaying() )
  {
   player.pause();
   paused = true;
  }
 }

 /**
  * Starts again only what pause stopped.
  */
 public void resume()
 {
  if( paused && player != null )
  {
   player.start();
  }

  paused = false;
 }

 public void update( int ms )
 {
  float  volume;

  if( fadeLeft <= 0 )
  {
   return;
  }

  fadeLeft -= ms;

  if( fadeLeft <= 0 )
  {
   release();
  }
  else
  {
   volume = fadeLeft / (float) fadeMs;
   player.setVolume( volume, volume );
  }
 }

 private void release()
 {
  if( player != null )
  {
   player.release();
  }

  player    = null;
  playing   = 0;
  paused    = false;
  fadeLeft  = 0;
 }
}
