package com.ixlelor.graphics;

public final class StringUtil
{
 /**
  * Replaces every occurrence of key.
  */
 public static String replace( String s, String key, String value )
 {
  return s.replace( key, value );
 }

 public static String replace( String s, String key, int value )
 {
  return replace( s, key, String.valueOf( value ) );
 }

 /**
  * Each key is replaced by the value at the same index.
  */
 public static String replace( String s, String [] keys, int [] values )
 {
  for( int i = 0; i < keys.length; i++ )
  {
   s = replace( s, keys[ i ], values[ i ] );
  }

  return s;
 }
}
