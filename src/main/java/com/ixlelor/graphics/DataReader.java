package com.ixlelor.graphics;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the data packs: big-endian values, and blocks of an int length followed by that many
 * bytes. Every image is one block holding a PNG.
 */
public final class DataReader
{
 private DataInputStream  in;

 /**
  * Entry name of the raw resource read, the prefix of the files that prepare writes.
  */
 private String           name;

 /**
  * Design units to pixels, set by setScale.
  */
 private float            scale = 1;

 private DataReader( InputStream stream )
 {
  in = new DataInputStream( new BufferedInputStream( stream ) );
 }

 public static DataReader open( AssetManager assets, String file ) throws IOException
 {
  return new DataReader( assets.open( file ) );
 }

 public static DataReader openAsset( AssetManager assets, String file ) throws IOException
 {
  return open( assets, file );
 }

 public static DataReader open( Resources resources, int id ) throws IOException
 {
  DataReader  reader;

  reader       = new DataReader( resources.openRawResource( id ) );
  reader.name  = resources.getResourceEntryName( id );
  return reader;
 }

 public static DataReader openRaw( Resources resources, int id ) throws IOException
 {
  return open( resources, id );
 }

 /**
  * A UTF-8 text resource, one string per line.
  */
 public static String [] loadStrings( Resources resources, int id ) throws IOException
 {
  byte []  bytes;

  try( InputStream stream = resources.openRawResource( id ) )
  {
   bytes = readAll( stream );
  }

  return new String( bytes, StandardCharsets.UTF_8 ).split( "\r?\n" );
 }

 public static List<String> listAssets( AssetManager assets ) throws IOException
 {
  return Arrays.asList( assets.list( "" ) );
 }

 static byte [] readAll( InputStream stream ) throws IOException
 {
  ByteArrayOutputStream  out;
  byte []                buffer;
  int                    n;

  out     = new ByteArrayOutputStream();
  buffer  = new byte[ 8192 ];

  while( (n = stream.read( buffer )) > 0 )
  {
   out.write( buffer, 0, n );
  }

  return out.toByteArray();
 }

 public int readInt() throws IOException
 {
  return in.readInt();
 }

 public short readShort() throws IOException
 {
  return in.readShort();
 }

 public byte readByte() throws IOException
 {
  return in.readByte();
 }

 public String readString() throws IOException
 {
  return in.readUTF();
 }

 public void readFully( byte [] data ) throws IOException
 {
  in.readFully( data );
 }

 /**
  * One block.
  */
 public byte [] readBytes() throws IOException
 {
  byte []  data;

  data = new byte[ in.readInt() ];
  in.readFully( data );
  return data;
 }

 public void skip() throws IOException
 {
  skipBytes( in.readInt() );
 }

 public void skip( int blocks ) throws IOException
 {
  for( int i = 0; i < blocks; i++ )
  {
   skip();
  }
 }

 private void skipBytes( int n ) throws IOException
 {
  int  k;

  while( n > 0 )
  {
   k = in.skipBytes( n );

   if( k <= 0 )
   {
    // skipBytes may stop early; readByte fails at the end of the stream.
    in.readByte();
    k = 1;
   }

   n -= k;
  }
 }

 /**
  * Images read after this are scaled by actual / design.
  */
 public void setScale( int design, int actual )
 {
  scale = actual / (float) design;
 }

 private Bitmap decode() throws IOException
 {
  byte []  data;
  Bitmap   bitmap;

  data    = readBytes();
  bitmap  = BitmapFactory.decodeByteArray( data, 0, data.length );

  if( bitmap == null )
  {
   throw new IOException( "undecodable image" );
  }

  return bitmap;
 }

 /**
  * Returns src when it already has the size; otherwise src is recycled.
  */
 private static Bitmap resize( Bitmap src, int w, int h, boolean filter )
 {
  Bitmap  dst;

  if( src.getWidth() == w && src.getHeight() == h )
  {
   return src;
  }

  dst = Bitmap.createScaledBitmap( src, w, h, filter );

  if( dst != src )
  {
   src.recycle();
  }

  return dst;
 }

 private static Bitmap scaleBy( Bitmap src, float s )
 {
  return resize( src, Math.max( 1, (int) (src.getWidth() * s) ),
                 Math.max( 1, (int) (src.getHeight() * s) ), true );
 }

 /**
  * One image, scaled by the current scale.
  */
 public Bitmap readBitmap() throws IOException
 {
  return scaleBy( decode(), scale );
 }

 /**
  * One image scaled to w x h. A w of 0 keeps the aspect from h, and an h of 0 from w.
  */
 public Bitmap readScaledBitmap( int w, int h, boolean filter ) throws IOException
 {
  Bitmap  bitmap;

  bitmap = decode();

  if( w == 0 )
  {
   w = bitmap.getWidth() * h / bitmap.getHeight();
  }
  else if( h == 0 )
  {
   h = bitmap.getHeight() * w / bitmap.getWidth();
  }

  return resize( bitmap, Math.max( 1, w ), Math.max( 1, h ), filter );
 }

 /**
  * One image scaled by actual / design; the current scale is not changed.
  */
 public Bitmap readBitmapFor( int design, int actual ) throws IOException
 {
  return scaleBy( decode(), actual / (float) design );
 }

 public SpriteSheet readSprite( int w, int h ) throws IOException
 {
  return readSprite( w, h, 0, 0 );
 }

 /**
  * A vertical strip of w x h design frames, scaled by the current scale; ox, oy is the offset in
  * design units.
  */
 public SpriteSheet readSprite( int w, int h, int ox, int oy ) throws IOException
 {
  Bitmap       strip;
  SpriteSheet  sheet;

  strip  = decode();
  sheet  = cut( strip, Math.max( 1, strip.getHeight() / h ),
                Math.max( 1, (int) (w * scale) ), Math.max( 1, (int) (h * scale) ) );
  sheet.setOffset( (int) (ox * scale), (int) (oy * scale) );
  return sheet;
 }

 /**
  * A vertical strip of frames, scaled so that each frame is exactly w x h pixels.
  */
 public SpriteSheet readSprites( int frames, int w, int h ) throws IOException
 {
  return cut( decode(), frames, w, h );
 }

 private static SpriteSheet cut( Bitmap strip, int frames, int fw, int fh )
 {
  Bitmap       bitmap;
  SpriteSheet  sheet;

  bitmap  = resize( strip, fw, fh * frames, true );
  // The sheet copies every frame, so the strip is no longer needed.
  sheet   = new SpriteSheet( bitmap, fw, fh );
  bitmap.recycle();
  return sheet;
 }

 public String [] readStrings( int count, boolean trim ) throws IOException
 {
  String []  strings;

  strings = new String[ count ];

  for( int i = 0; i < count; i++ )
  {
   strings[ i ] = in.readUTF();

   if( trim )
   {
    strings[ i ] = strings[ i ].trim();
   }
  }

  return strings;
 }

 /**
  * An int count, then that many strings.
  */
 public String [] readStrings( boolean trim ) throws IOException
 {
  return readStrings( in.readInt(), trim );
 }

 /**
  * One block, written to the cache directory under name.
  */
 public File extractFile( Context context, String name ) throws IOException
 {
  File  file;

  file = new File( context.getCacheDir(), name );
  copyTo( file, in.readInt() );
  return file;
 }

 /**
  * count blocks, written to the cache files "<entry name><i>". Without overwrite a file of the
  * same length is kept.
  */
 public void prepare( Context context, int count, boolean overwrite ) throws IOException
 {
  File  file;
  int   length;

  for( int i = 0; i < count; i++ )
  {
   length  = in.readInt();
   file    = new File( context.getCacheDir(), name + i );

   if( !overwrite && file.exists() && file.length() == length )
   {
    skipBytes( length );
   }
   else
   {
    copyTo( file, length );
   }
  }
 }

 private void copyTo( File file, int length ) throws IOException
 {
  byte []  buffer;
  int      n;

  buffer = new byte[ 8192 ];

  try( OutputStream out = new FileOutputStream( file ) )
  {
   while( length > 0 )
   {
    n = Math.min( length, buffer.length );
    in.readFully( buffer, 0, n );
    out.write( buffer, 0, n );
    length -= n;
   }
  }
 }

 public void close()
 {
  try
  {
   in.close();
  }
  catch( IOException e )
  {
  }
 }
}
