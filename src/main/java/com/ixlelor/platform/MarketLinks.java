/*
 * Opens market pages and web links by starting a view Intent for a URI built from the publisher
 * name, an app id or a raw link. All three navigation methods go through startView, which silently
 * ignores a link that no installed app can open.
 */
package com.ixlelor.platform;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ixlelor.services.AppNavigator;

public class MarketLinks implements AppNavigator
{
 private Activity activity;
 private String   publisher;

 public MarketLinks( Activity activity, String publisher )
 {
  this.activity   = activity;
  this.publisher  = publisher;
 }

 private void startView( String link )
 {
  Intent intent;

  intent  = new Intent( Intent.ACTION_VIEW, Uri.parse( link ) );
  // NEW_TASK makes the target activity start in its own task.
  intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

  try
  {
   activity.startActivity( intent );
  }
  catch( ActivityNotFoundException anenf )
  {
   // no application can open the link
  }
 }

 @Override
 public void openPublisher()
 {
  startView( "market://search?q=pub:" + publisher );
 }

 @Override
 public void openUrl( String link )
 {
  startView( link );
 }

 @Override
 public void openApp( String link )
 {
  startView( "market://details?id=" + link );
 }
}
