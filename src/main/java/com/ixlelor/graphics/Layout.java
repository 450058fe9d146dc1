package com.ixlelor.graphics;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Rect helpers. The anchor bits are those of SpriteSheet.drawAligned: 8 right, 2 horizontal
 * centre, 0x20 bottom, 1 vertical centre; any other bit is ignored.
 */
public final class Layout
{
 public static Rect rect( int x, int y, int w, int h )
 {
  return new Rect( x, y, x + w, y + h );
 }

 public static Rect makeRect( int x, int y, int w, int h )
 {
  return rect( x, y, w, h );
 }

 /**
  * A square of half-size r around cx, cy.
  */
 public static Rect centeredRect( int cx, int cy, int r )
 {
  return new Rect( cx - r, cy - r, cx + r, cy + r );
 }

 public static Rect alignedRect( int x, int y, int w, int h, int anchor )
 {
  // Same arithmetic as SpriteSheet.drawAligned: a right or bottom anchor puts the last pixel on x
  // or y.
  if( (anchor & 8) > 0 )
  {
   x -= w - 1;
  }
  else if( (anchor & 2) > 0 )
  {
   x -= w >> 1;
  }

  if( (anchor & 0x20) > 0 )
  {
   y -= h - 1;
  }
  else if( (anchor & 1) > 0 )
  {
   y -= h >> 1;
  }

  return rect( x, y, w, h );
 }

 public static Rect anchored( int x, int y, int w, int h, int anchor )
 {
  return alignedRect( x, y, w, h, anchor );
 }

 public static RectF anchoredF( int x, int y, int w, int h, int anchor )
 {
  return new RectF( alignedRect( x, y, w, h, anchor ) );
 }
}
