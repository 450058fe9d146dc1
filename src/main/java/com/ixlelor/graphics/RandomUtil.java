package com.ixlelor.graphics;

import java.util.Random;

public final class RandomUtil
{
 private static final Random  random = new Random();

 /**
  * 0 to n - 1, or 0 when n is 0 or less.
  */
 public static int nextInt( int n )
 {
  if( n <= 0 )
  {
   return 0;
  }

  return random.nextInt( n );
 }
}
