/*
 * Hosts the game in a full-screen, untitled window: onCreate builds a preferences store and a
 * market-links helper, passes them with the two static tables to a CastleGameView and shows it,
 * and the lifecycle callbacks forward back presses, pauses and resumes to that view.
 */
package com.ixlelor.mysterycastle.episode1;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ixlelor.platform.MarketLinks;
import com.ixlelor.platform.PrefsStore;
import com.ixlelor.mysterycastle.CastleGameView;
import com.ixlelor.mysterycastle.GameState;

public class MainActivity extends Activity {

    protected CastleGameView gameView;

    private static final int[] ownedCastles = new int[1];

    public void onBackPressed() {
    	this.gameView.handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        PrefsStore storage = new PrefsStore(this, "MysteryCastle");
        MarketLinks market = new MarketLinks(this, "Example Studio");
		this.gameView = new CastleGameView(this, market, storage, null, ownedCastles, freeLevels);

          setContentView(this.gameView);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        GameState.reset();
        System.exit(0);
        gameView = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.gameView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.gameView.resumeMusic();
    }


	/**
	 * Handed to the view together with ownedCastles; row 0 is empty and row 1 holds four values.
	 */
	private static final int[][] freeLevels = {
		{},
		{0,    0x00000009, 0x0000000E, 0x0000001B},
	};


}
