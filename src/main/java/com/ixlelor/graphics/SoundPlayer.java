package com.ixlelor.graphics;

import android.app.Activity;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.util.Arrays;

/**
 * The sound effects that DataReader.prepare unpacked to the cache directory, plus clips loaded
 * into further slots (the castle's voice).
 */
public final class SoundPlayer
{
 private static final int  MAX_STREAMS = 4;

 private SoundPool  pool;

 /**
  * SoundPool ids by slot, 0 for an empty slot.
  */
 private int []     sounds;

 /**
  * The last streams started. The pool keeps at most MAX_STREAMS playing, so older ones have
  * already stopped.
  */
 private int []     streams = new int[ MAX_STREAMS ];
 private int        nextStream;

 public SoundPlayer( Activity activity, Resources resources, int rawId, int count )
 {
  String  prefix;
  File    file;

  pool = new SoundPool.Builder()
         .setMaxStreams( MAX_STREAMS )
         .setAudioAttributes( new AudioAttributes.Builder()
                              .setUsage( AudioAttributes.USAGE_GAME )
                              .setContentType( AudioAttributes.CONTENT_TYPE_SONIFICATION )
                              .build() )
         .build();

  sounds  = new int[ count ];
  prefix  = resources.getResourceEntryName( rawId );

  for( int i = 0; i < count; i++ )
  {
   file = new File( activity.getCacheDir(), prefix + i );

   if( file.exists() )
   {
    sounds[ i ] = pool.load( file.getPath(), 1 );
   }
  }
 }

 /**
  * Loads file into slot index, replacing the clip there.
  */
 public void load( File file, int index )
 {
  if( index >= sounds.length )
  {
   sounds = Arrays.copyOf( sounds, index + 1 );
  }

  if( sounds[ index ] != 0 )
  {
   pool.unload( sounds[ index ] );
  }

  sounds[ index ] = pool.load( file.getPath(), 1 );
 }

 public void play( int index )
 {
  if( index < 0 || index >= sounds.length || sounds[ index ] == 0 )
  {
   return;
  }

  streams[ nextStream ] = pool.play( sounds[ index ], 1, 1, 1, 0, 1 );
  nextStream = (nextStream + 1) % MAX_STREAMS;
 }

 public void stopAll()
 {
  for( int i = 0; i < MAX_STREAMS; i++ )
  {
   if( streams[ i ] != 0 )
   {
    pool.stop( streams[ i ] );
    streams[ i ] = 0;
   }
  }
 }
}
