package com.ixlelor.graphics;

public final class Geometry
{
 /**
  * Distance of dx, dy from the origin, truncated. Example: 3, 4 gives 5.
  */
 public static int length( int dx, int dy )
 {
  return (int) Math.hypot( dx, dy );
 }
}
