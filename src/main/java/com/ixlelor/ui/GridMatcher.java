package com.ixlelor.ui;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * For each sequence of cell numbers 1 to 9, tracks how many of its steps the latest points matched
 * in order.
 */
public class GridMatcher
{
 private static final int [][]
             grid =
 {
  {1, 2, 3},
  {4, 5, 6},
  {7, 8, 9}
 };
 private int[][]   sequences;
 private int []    progress;

 public GridMatcher( int[][] sequences )
 {
  this.sequences  = sequences;
  progress        = new int[ sequences.length ];
 }

 /**
  * Feeds the 3x3 cell hit by the point into every sequence and returns the
  * index of the sequence completed by it, or -1.
  */
 public int  match( Rect bounds, Point point )
 {
  int[]  sequence;
  int    token,
      index    = -1,
      pos;

  // point must lie inside the width and height of bounds. For example, x 150 in a 300-wide box is
  // column 1. Every sequence must be non-empty.
  token = grid[ 3 * point.y / bounds.height() ][ 3 * point.x
                                                / bounds.width() ];
  for( int i = 0; i < sequences.length; i++ )
  {
   sequence  = sequences[ i ];
   pos       = progress[ i ];
   if( sequence[ pos ] == token )
   {
    pos++;
    if( pos == sequence.length )
    {
     index        = i;
     progress[ i ]  = 0;
    }
    else
    {
     progress[ i ]++;
    }
   }
   else
   {
    // A miss restarts that sequence, at its second step when the point matches the first.
    progress[ i ] = ( sequence[ 0 ] == token ) ? 1 : 0;
   }
  }

  return index;
 }
}
