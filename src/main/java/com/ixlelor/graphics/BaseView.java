package com.ixlelor.graphics;

/**
 * An open/close ramp: time runs between 0 and len in the current direction. Opening ramps up
 * and then holds at len; closing ramps down to 0 and then stops.
 */
public class BaseView
{
 private int  time;
 private int  len;
 private int  direction;

 public BaseView( int durationMs )
 {
  len = durationMs;
 }

 public void open()
 {
  direction = 1;
 }

 public void show()
 {
  open();
 }

 public void close()
 {
  direction = -1;
 }

 public void dismiss()
 {
  close();
 }

 public void closeImmediately()
 {
  time       = 0;
  direction  = 0;
 }

 public void hide()
 {
  closeImmediately();
 }

 public void clear()
 {
  closeImmediately();
 }

 /**
  * Ramps up from 0 over ms.
  */
 public void start( int ms )
 {
  start( 1, ms, 0 );
 }

 /**
  * Ramps over ms in the given direction, from 0 when it is positive and from the top otherwise.
  * max is the level the caller reads the ramp in and is not kept.
  */
 public void start( int direction, int ms, int max )
 {
  len             = ms;
  this.direction  = direction;
  time            = direction > 0 ? 0 : len;
 }

 public void update( int ms )
 {
  time += direction * ms;

  if( time >= len )
  {
   time = len;
  }

  if( time <= 0 )
  {
   time = 0;

   if( direction < 0 )
   {
    direction = 0;
   }
  }
 }

 public void tick( int ms )
 {
  update( ms );
 }

 public void setTimer( int ms )
 {
  time = ms;
 }

 public boolean isActive()
 {
  return direction != 0 || time > 0;
 }

 public boolean isOpen()
 {
  return isActive();
 }

 public boolean isModal()
 {
  return isActive();
 }

 public boolean isVisible()
 {
  return direction > 0;
 }

 public boolean isFullyOpen()
 {
  return direction > 0 && time >= len;
 }

 public boolean isFinished()
 {
  return isFullyOpen();
 }

 /**
  * The ramp on a scale of 0 to max. Example: time 250 of 500 with max 255 gives 127.
  */
 public int fadeAlpha( int max )
 {
  return len > 0 ? max * time / len : 0;
 }

 public int getValue( int max )
 {
  return fadeAlpha( max );
 }

 public int alpha( int max )
 {
  return fadeAlpha( max );
 }
}
