/*
 * Stores integers in a private SharedPreferences file named by path. Reads go through prefs, and
 * writes go through one editor created in the constructor and committed after every change. A
 * missing key reads as 0, and contains reports only values above 0. sync does nothing, since
 * commit writes synchronously.
 */
package com.ixlelor.platform;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixlelor.services.KeyValueStore;

public class PrefsStore
        implements KeyValueStore
{
 private Activity               activity;
 private SharedPreferences      prefs;
 private SharedPreferences.Editor    editor;
 private int               prefsMode   = Context.MODE_PRIVATE;

 public PrefsStore( Activity activity, String path )
 {
  this.activity   = activity;
  prefs           = activity.getSharedPreferences( path, prefsMode );
  editor          = prefs.edit();
 }

 @Override
 public void sync()
 {
 }

 @Override
 public void remove( String item )
 {
  editor.remove( item );
  editor.commit();
 }

 @Override
 public void put( String key, int value )
 {
  editor.putInt( key, value );
  editor.commit();
 }

 @Override
 public int getInt( String key )
 {
  return prefs.getInt( key, 0 );
 }

 /**
  * Reads the old value, with a missing key counting as 0, then stores and returns the sum. For
  * example, a stored 4 plus 3 is stored and returned as 7.
  */
 public int addInt( String key, int value )
 {
  int prevValue;
  int valueToReturn;

  prevValue = prefs.getInt( key, 0 );
  valueToReturn = prevValue + value;
  editor.putInt( key, valueToReturn );
  editor.commit();

  return valueToReturn;
 }

 @Override
 public int increment( String key )
 {
  return addInt( key, 1 );
 }

 @Override
 public boolean contains( String key )
 {
  return prefs.getInt( key, 0 ) > 0;
 }
}
