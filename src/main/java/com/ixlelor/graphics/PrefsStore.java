package com.ixlelor.graphics;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A small private file of bytes in the app's files directory.
 */
public final class PrefsStore
{
 public static boolean save( Context context, String name, byte [] data )
 {
  try( FileOutputStream out = context.openFileOutput( name, Context.MODE_PRIVATE ) )
  {
   out.write( data );
   return true;
  }
  catch( IOException e )
  {
   return false;
  }
 }

 /**
  * Returns null when the file is missing or cannot be read.
  */
 public static byte [] load( Context context, String name )
 {
  try( InputStream in = context.openFileInput( name ) )
  {
   return DataReader.readAll( in );
  }
  catch( IOException e )
  {
   return null;
  }
 }
}
