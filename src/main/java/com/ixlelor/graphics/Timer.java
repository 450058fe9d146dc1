package com.ixlelor.graphics;

/**
 * Frame animation: value is the current entry of frames, each shown for frameMs. Mode 0 loops,
 * mode 1 plays once and sets finished on reaching the last frame.
 */
public final class Timer
{
 public int      value;
 public boolean  finished;

 private int []  frames;
 private int     frameMs;
 private int     mode;
 private int     index;
 private int     elapsed;

 /**
  * Starts again at frame 0 in looping mode.
  */
 public void setFrames( int [] frames, int frameMs )
 {
  this.frames   = frames;
  this.frameMs  = frameMs;
  mode          = 0;
  restart();
 }

 public void setMode( int mode )
 {
  this.mode = mode;
 }

 public void restart()
 {
  index     = 0;
  elapsed   = 0;
  finished  = false;
  value     = (frames == null || frames.length == 0) ? 0 : frames[ 0 ];
 }

 /**
  * Jumps to the last frame. With no frames value stays 0.
  */
 public void finish()
 {
  finished = true;

  if( frames != null && frames.length > 0 )
  {
   index  = frames.length - 1;
   value  = frames[ index ];
  }
 }

 public void update( int ms )
 {
  if( finished || frames == null || frames.length == 0 || frameMs <= 0 )
  {
   return;
  }

  elapsed += ms;

  while( elapsed >= frameMs )
  {
   elapsed -= frameMs;
   index++;

   if( mode == 1 && index >= frames.length - 1 )
   {
    index     = frames.length - 1;
    finished  = true;
    break;
   }

   if( index >= frames.length )
   {
    index = 0;
   }
  }

  value = frames[ index ];
 }
}
