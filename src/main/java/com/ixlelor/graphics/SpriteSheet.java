/*
 * Cuts a bitmap whose frames are stacked vertically into separate frame bitmaps, then draws those
 * frames onto a Canvas in several ways: plain, scaled, anchored, clipped or tinted. Every draw
 * method subtracts offsetX and offsetY from the target position, so setOffset or centerOffset
 * decides which point of a frame lands on the given coordinates. paint, tintPaint and the mask
 * bitmap are created on first use by the setters and by drawTinted, and later draws reuse them.
 * After recycle the frames are gone and no draw method can be used.
 */
package com.ixlelor.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public final class SpriteSheet
{
 /**
  * The sprite's frames.
  */
 public Bitmap []  frames;

 /**
  * The number of frames.
  */
 public int        frameCount;

 /**
  * The width of a frame.
  */
 public int        frameWidth;

 /**
  * The height of a frame.
  */
 public int        frameHeight;

 /**
  * frameCount is the integer quotient of the source height by fh, so leftover rows at the bottom
  * are dropped. For example, a 32x100 bitmap with fh 32 gives 3 frames and ignores the last 4
  * rows. The source bitmap is only read and is not stored.
  */
 public SpriteSheet( Bitmap sprite, int fw, int fh )
 {
  int []  pixels;

  frameWidth   = fw;
  frameHeight  = fh;
  frameCount   = sprite.getHeight() / fh;
  frameRect    = Layout.rect( 0, 0, fw, fh );

  frames       = new Bitmap[ frameCount ];

  // frames are stacked vertically in the source bitmap
  for(
   int i = 0, y = 0;
   i < frameCount;
   i++, y += fh
  )
  {
   pixels = new int[ fw * fh ];
   // The stride fw with source row y copies one frame-sized block, which becomes row 0 of the new
   // bitmap.
   sprite.getPixels( pixels, 0, fw, 0, y, fw, fh );
   // Each frame keeps the source config, and a bitmap made this way is mutable, so toGreyscale can
   // write into it.
   frames[ i ] = Bitmap.createBitmap( fw, fh, sprite.getConfig() );
   frames[ i ].setPixels( pixels, 0, fw, 0, 0, fw, fh );
  }
 }

 /**
  * Shares the frames array and its bitmaps with sl, so recycle on either sheet empties both.
  * paint and the tint state start out null here.
  */
 public SpriteSheet( SpriteSheet sl )
 {
  frames       = sl.frames;
  frameCount   = sl.frameCount;
  frameWidth   = sl.frameWidth;
  frameHeight  = sl.frameHeight;
  frameRect    = sl.frameRect;
  offsetX      = sl.offsetX;
  offsetY      = sl.offsetY;
 }

 /**
  * Recycles each sheet in each non-null row through the one-dimensional overload, which also nulls
  * that row's entries, and then nulls the row itself.
  */
 public static void recycleAll( SpriteSheet [][] m )
 {
  for( int i = 0; i < m.length; i++ )
  {
   if( m[ i ] != null )
   {
    recycleAll( m[ i ] );
   }

   m[ i ] = null;
  }
 }

 public static void recycleAll( SpriteSheet [] sa )
 {
  for( int i = 0; i < sa.length; i++ )
  {
   if( sa[ i ] != null )
   {
    sa[ i ].recycle();
   }

   sa[ i ] = null;
  }
 }

 /**
  * Replaces each frame with a mutable ARGB_8888 copy and leaves the previous bitmaps as they are.
  * After this call, a sheet made by the copy constructor no longer shares its frames array with
  * its source.
  */
 public void makeMutable()
 {
  Bitmap []  temp_frames;

  temp_frames = new Bitmap[ frameCount ];

  for( int i = 0; i < frameCount; i++ )
  {
   temp_frames[ i ] = frames[ i ].copy( Bitmap.Config.ARGB_8888, true );
  }

  frames = temp_frames;
 }

 /**
  * Turns every pixel into a grey whose level is the HSV value scaled by f and capped at 255,
  * keeping alpha, and writes it back into each frame. The frames must be mutable. Example: pure
  * red has V 1.0, so with f 0.5 the level is 127 and the pixel becomes its alpha plus 0x7f7f7f.
  */
 public void toGreyscale( float f )
 {
  int []    pixels;
  int      pix;
  float []  hsv;
  int      v;
  Bitmap   bmp;

  // One buffer serves every frame because all frames share one size.
  pixels  = new int[ frameWidth * frameHeight ];
  hsv     = new float[ 3 ];

  for( int i = 0; i < frameCount; i++ )
  {
   bmp = frames[ i ];
   bmp.getPixels( pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight );

   for( int j = 0; j < pixels.length; j++ )
   {
    pix = pixels[ j ];
    Color.colorToHSV( pix, hsv );
    v = (int) (hsv[ 2 ] * 255 * f);

    if( v > 255 )
    {
     v = 255;
    }

    // keep alpha, replace the colour with a grey of the scaled brightness
    pix  = pix & 0xff000000;
    pix |= v << 16 | v << 8 | v;
    pixels[ j ] = pix;
   }

   bmp.setPixels( pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight );
  }
 }

 private Rect  frameRect;
 public int    offsetX,
        offsetY;
 public Paint  paint;

 /**
  * Creates the shared paint if needed. The alpha then applies to drawAt, drawAligned and
  * drawClipped, and to drawScaled through the copy it makes.
  */
 public void setAlpha( int alpha )
 {
  if( this.paint == null )
  {
   paint = new Paint();
  }

  paint.setAlpha( alpha );
 }

 public void setOffset( int x, int y )
 {
  this.offsetX = x;
  this.offsetY = y;
 }

 /**
  * Works on a copy of paint, so turning on anti-aliasing and filtering here leaves the other draw
  * methods unchanged. The offset is scaled with the frame: offset 16 at scale 2 moves the
  * destination 32 pixels left.
  */
 public void drawScaled( Canvas g, float x, float y, int f, float scale )
 {
  Paint    paint;
  RectF    dst;

  if( this.paint == null )
  {
   paint = new Paint();
  }
  else
  {
   paint = new Paint( this.paint );
  }

  paint.setAntiAlias( true );
  paint.setFilterBitmap( true );
  x = x - offsetX * scale;
  y = y - offsetY * scale;
  dst = new RectF( x, y, x + frameWidth * scale, y + frameHeight * scale );
  g.drawBitmap( frames[ f ], frameRect, dst, paint );
 }

 public void drawAt( Canvas g, int x, int y, int frame )
 {
  int   tx,
     ty;

  tx = x - offsetX;
  ty = y - offsetY;
  g.drawBitmap( frames[ frame ], tx, ty, paint );
 }

 /**
  * The anchor moves x and y before drawAt subtracts the offset, and the right bit wins over the
  * centre bit. Right and bottom use the size minus 1, so the last column or row lands on x or y.
  * For example, frameWidth 10 with bit 8 draws from x - 9.
  */
 public void drawAligned( Canvas g, int x, int y, int frame, int anchor )
 {
  // anchor bits: 8 right, 2 horizontal centre, 0x20 bottom, 1 vertical centre
  if( (anchor & 8) > 0 )
  {
   x -= frameWidth - 1;
  }
  else if( (anchor & 2) > 0 )
  {
   x -= frameWidth >> 1;
  }

  if( (anchor & 0x20) > 0 )
  {
   y -= frameHeight - 1;
  }
  else if( (anchor & 1) > 0 )
  {
   y -= frameHeight >> 1;
  }

  drawAt( g, x, y, frame );
 }

 /**
  * A positive clipLeft cuts that many columns off the left, and a negative one cuts them off the
  * right; clipTop does the same for top and bottom. Source and destination get the same cut, so
  * the visible part stays where it would be unclipped. Example: width 20 with clipLeft -5 draws
  * source columns 0 to 15 at dstX to dstX + 15.
  */
 public void drawClipped( Canvas g, int x, int y, int frame, int clipLeft,
                          int clipTop )
 {
  int      clipX,
        clipY,
        clipRight,
        clipBottom;
  int      dstX,
        dstY;
  Rect     src;
  Rect     dst;

  dstX        = x - offsetX;
  dstY        = y - offsetY;
  clipX       = 0;
  clipY       = 0;
  clipRight   = frameWidth;
  clipBottom  = frameHeight;
  if( clipLeft > 0 )
  {
   clipX      += clipLeft;
  }
  else
   if (clipLeft < 0)
   {
    clipRight  += clipLeft;
   }

  if( clipTop > 0 )
  {
   clipY      += clipTop;
  }
  else
   if (clipTop < 0)
   {
    clipBottom += clipTop;
   }

  src  = new Rect( clipX, clipY, clipRight, clipBottom );
  dst  = new Rect( clipX + dstX, clipY + dstY, dstX + clipRight,
                   clipBottom + dstY );
  g.drawBitmap( frames[ frame ], src, dst, paint );
 }

 public void setXfermode( PorterDuff.Mode mode )
 {
  if( paint == null )
  {
   paint = new Paint();
  }

  paint.setXfermode( new PorterDuffXfermode( mode ) );
 }

 /**
  * Draw positions then name the frame centre, with odd sizes rounded down: a width of 15 gives
  * offset 7.
  */
 public void centerOffset()
 {
  offsetX  = frameWidth >> 1;
  offsetY  = frameHeight >> 1;
 }

 public Paint    tintPaint;
 public Bitmap   maskBitmap;
 public Canvas   maskCanvas;
 public Bitmap   extraBitmap;
 public Canvas   extraCanvas;

 public void setTint( int color )
 {
  if( tintPaint == null )
  {
   tintPaint = new Paint();
  }

  tintPaint.setColor( color );
 }

 /**
  * Copies the frame's alpha into an ALPHA_8 mask and draws the mask with tintPaint, and an ALPHA_8
  * bitmap is painted in the paint's colour. The frame's shape is therefore filled with the tint.
  * The mask is allocated once at frame size and reused.
  */
 public void drawTinted( Canvas c, int x, int y, int frame )
 {
  int   tx,
     ty;

  if( maskBitmap == null )
  {
   maskBitmap  = Bitmap.createBitmap( frameWidth, frameHeight,
                                      Bitmap.Config.ALPHA_8 );
   maskCanvas  = new Canvas( maskBitmap );
  }

  // Clearing first stops the previous frame's shape from showing where this frame is transparent.
  maskBitmap.eraseColor( 0 );
  maskCanvas.drawBitmap( frames[ frame ], 0, 0, null );
  tx = x - offsetX;
  ty = y - offsetY;
  c.drawBitmap( maskBitmap, tx, ty, tintPaint );
 }

 /**
  * Gives the screen x of the frame centre for a sprite drawn at left. For example, left 100 with
  * width 32 and offsetX 16 gives 100.
  */
 public int centerX( int left )
 {
  return (left + (frameWidth >> 1)) - offsetX;
 }

 public int centerY( int top )
 {
  return (top + (frameHeight >> 1)) - offsetY;
 }

 /**
  * Recycles each frame and drops all bitmaps, paints and the mask; System.gc only requests a
  * collection.
  */
 public void recycle()
 {
  for( int i = 0; i < frameCount; i++ )
  {
   frames[ i ].recycle();
   frames[ i ] = null;
  }

  frames       = null;
  frameRect    = null;
  paint        = null;
  tintPaint    = null;
  maskBitmap   = null;
  maskCanvas   = null;
  extraBitmap  = null;
  extraCanvas  = null;
  System.gc();
 }
}
