/*
 * Sizes and density are read once in the constructor; the first size change then stores screenRect
 * and starts a frame loop that a main-thread handler reposts every 20 ms. Each tick records used
 * memory in KiB, passes the measured gap to onFrame and invalidates, so onDraw calls drawBackdrop
 * and render; nothing is drawn before screenRect is set. Detaching removes the pending tick and
 * clears running, and reattaching restarts the loop only when a size is already known. Touch
 * handling keeps the down point and a dragged flag across one gesture.
 */
package com.ixlelor.graphics;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The game's view: runs the frame loop on the main thread, draws through drawBackdrop and render,
 * and turns touches into onTouchEvent(action, down, offsetFromDown, pointerId) with the actions
 * 0 down or move, 1 up after a drag, 2 tap, and 10 up / 11 down / 12 right / 13 left once per
 * drag when it passes tapArea.
 */
public abstract class ImageDraw extends View
{
 /**
  * Delay between ticks, not a fixed step; onFrame gets the measured time instead.
  */
 private static final int  FRAME_MS = 20;

 public Rect          screenRect;

 /**
  * 0 below 720 pixels of width, otherwise 1.
  */
 public int           screenClass;
 public float         density;

 /**
  * 0 up to mdpi, 1 up to tvdpi, 2 up to hdpi, 3 above.
  */
 public int           densityClass;
 public int           screenSize;
 public long          usedMemory,
                      maxMemory;
 public boolean       accelerated;
 public String        statusText = "";
 public String        versionName = "";
 public AssetManager  assets;
 public Resources     resources;
 /**
  * Touch slop in pixels; a move or release farther than this from the down point counts as a drag.
  */
 public int           tapArea;

 /**
  * Ticks counted by updateState since the last reset.
  */
 public int           stateTicks;

 private final Handler  handler = new Handler( Looper.getMainLooper() );
 /**
  * Guards startLoop so that size changes and reattaching never post a second frame runnable.
  */
 private boolean        running;
 /**
  * startLoop resets this, so the first onFrame after a detach does not receive the whole time the
  * loop was stopped.
  */
 private long           lastFrame;

 private final Runnable  frame = new Runnable()
 {
  @Override
  public void run()
  {
   long  now;

   now        = SystemClock.uptimeMillis();
   // (total - free) >> 10 gives KiB, the same unit as maxMemory.
   usedMemory = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 10;
   onFrame( (int) (now - lastFrame) );
   lastFrame  = now;
   invalidate();
   // Reposted after the work, so ticks never overlap and the period is 20 ms plus what onFrame and
   // invalidate take.
   handler.postDelayed( this, FRAME_MS );
  }
 };

 private Point    down = new Point();
 private boolean  dragged;

 public ImageDraw( Context context )
 {
  super( context );

  resources     = context.getResources();
  assets        = context.getAssets();
  density       = resources.getDisplayMetrics().densityDpi;
  // Example: 240 dpi gives 2, 320 dpi gives 3.
  densityClass  = density <= 160 ? 0 : density <= 213 ? 1 : density <= 240 ? 2 : 3;
  screenSize    = resources.getConfiguration().screenLayout
                  & Configuration.SCREENLAYOUT_SIZE_MASK;
  tapArea       = ViewConfiguration.get( context ).getScaledTouchSlop();
  maxMemory     = Runtime.getRuntime().maxMemory() >> 10;

  try
  {
   versionName = context.getPackageManager()
                 .getPackageInfo( context.getPackageName(), 0 ).versionName;
  }
  catch( Exception e )
  {
  }

  // The lookup can leave versionName null; this keeps statusText from showing "null".
  if( versionName == null )
  {
   versionName = "";
  }
 }

 /**
  * Called once a frame with the milliseconds since the previous frame.
  */
 public abstract void onFrame( int elapsedMs );

 public abstract void render( Canvas canvas );

 public abstract void onTouchEvent( int action, Point down, Point offset, int pointerId );

 /**
  * The activity is pausing.
  */
 public abstract void onPause();

 public abstract void drawBackdrop( Canvas canvas );

 public abstract void onTick( int state, int ms );

 /**
  * type 1 back, 2 slot chosen, 3 dialog option.
  */
 public abstract void onAction( int type, int slot );

 public void reset()
 {
  stateTicks = 0;
 }

 public void updateState( int state, int ms )
 {
  stateTicks++;
  onTick( state, ms );
 }

 public void handleBack()
 {
  onAction( 1, 0 );
 }

 public void vibrate( int ms )
 {
  Vibrator  vibrator;

  vibrator = (Vibrator) getContext().getSystemService( Context.VIBRATOR_SERVICE );

  if( vibrator != null )
  {
   vibrator.vibrate( ms );
  }
 }

 public static void drawBitmap( Canvas canvas, Bitmap bitmap, int x, int y )
 {
  canvas.drawBitmap( bitmap, x, y, null );
 }

 /**
  * anchor bits as in SpriteSheet.drawAligned: 8 right, 2 horizontal centre, 0x20 bottom, 1
  * vertical centre.
  */
 public static void drawBitmap( Canvas canvas, Bitmap bitmap, int x, int y, int anchor )
 {
  Rect  r;

  r = Layout.alignedRect( x, y, bitmap.getWidth(), bitmap.getHeight(), anchor );
  drawBitmap( canvas, bitmap, r.left, r.top );
 }

 private void startLoop()
 {
  if( !running )
  {
   running    = true;
   lastFrame  = SystemClock.uptimeMillis();
   handler.postDelayed( frame, FRAME_MS );
  }
 }

 @Override
 protected void onSizeChanged( int w, int h, int oldw, int oldh )
 {
  super.onSizeChanged( w, h, oldw, oldh );
  screenRect   = new Rect( 0, 0, w, h );
  // Example: 1080 pixels of width gives 1.
  screenClass  = w < 720 ? 0 : 1;
  statusText   = w + "x" + h + " " + versionName;
  startLoop();
 }

 @Override
 protected void onAttachedToWindow()
 {
  super.onAttachedToWindow();
  accelerated = isHardwareAccelerated();

  if( screenRect != null )
  {
   startLoop();
  }
 }

 @Override
 protected void onDetachedFromWindow()
 {
  super.onDetachedFromWindow();
  handler.removeCallbacks( frame );
  running = false;
 }

 @Override
 protected void onDraw( Canvas canvas )
 {
  if( screenRect != null )
  {
   drawBackdrop( canvas );
   render( canvas );
  }
 }

 @Override
 public boolean onTouchEvent( MotionEvent event )
 {
  Point  offset;
  int    id;

  // Only the pointer id varies; the coordinates below always come from getX and getY, the first
  // pointer.
  id      = event.getPointerId( event.getActionIndex() );
  // Measured from the previous gesture's down point, so it is meaningless on ACTION_DOWN, which
  // sends an empty offset instead.
  offset  = new Point( (int) event.getX() - down.x, (int) event.getY() - down.y );

  switch( event.getActionMasked() )
  {
   case MotionEvent.ACTION_DOWN:
    down.set( (int) event.getX(), (int) event.getY() );
    dragged = false;
    onTouchEvent( 0, new Point( down ), new Point(), id );
    break;

   case MotionEvent.ACTION_MOVE:
    onTouchEvent( 0, new Point( down ), new Point( offset ), id );

    // Example: with tapArea 8, offset (6, 7) has length 9, so it is a drag; 7 beats 6 and y is
    // positive, so 11 is sent.
    if( !dragged && Geometry.length( offset.x, offset.y ) > tapArea )
    {
     // The larger axis decides the direction, sent once a gesture.
     dragged = true;

     if( Math.abs( offset.x ) > Math.abs( offset.y ) )
     {
      onTouchEvent( offset.x > 0 ? 12 : 13, new Point( down ), new Point( offset ), id );
     }
     else
     {
      onTouchEvent( offset.y > 0 ? 11 : 10, new Point( down ), new Point( offset ), id );
     }
    }
    break;

   case MotionEvent.ACTION_UP:
    // A release past tapArea still ends as a drag when no move crossed it, but then no direction
    // action is ever sent.
    if( Geometry.length( offset.x, offset.y ) > tapArea )
    {
     dragged = true;
    }

    onTouchEvent( dragged ? 1 : 2, new Point( down ), offset, id );
    break;
  }

  // Returning true for every event keeps the rest of the gesture coming to this view.
  return true;
 }
}
