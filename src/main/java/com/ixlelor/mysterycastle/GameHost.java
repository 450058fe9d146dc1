package com.ixlelor.mysterycastle;

import android.graphics.Canvas;

/**
 * What Board and GameState call on the game view.
 */
public interface GameHost
{
    void onTap();

    void onSwipe();

    void onHintUsed();

    void checkTutorial();

    void startEvent(int eventId);

    void stopMusic();

    void startEnding();

    void reportCastleComplete();

    void drawIcon(Canvas canvas, int x, int y, int frame);
}
