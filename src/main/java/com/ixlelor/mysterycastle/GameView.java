package com.ixlelor.mysterycastle;

import android.graphics.Canvas;
import android.graphics.Rect;
import com.ixlelor.graphics.RandomUtil;

/**
 * The sparkle field: a burst around each announcement, and after reset a steady twinkle at random
 * spots of the screen (the credits).
 */
class GameView
{
    private final Rect bounds;
    private final Sparkles[] sparkles = new Sparkles[8];
    private boolean burst;
    private int delay;

    GameView(final Rect bounds) {
        super();
        this.bounds = bounds;
        for (int i = 0; i < this.sparkles.length; ++i) {
            this.sparkles[i] = new Sparkles(this);
        }
        this.reset();
    }

    public void reset() {
        for (final Sparkles s : this.sparkles) {
            s.finished = true;
        }
        this.burst = false;
        this.delay = 0;
    }

    public void update(final int ms) {
        for (final Sparkles s : this.sparkles) {
            if (!s.finished) {
                s.advance(ms);
            }
        }
        // Without a burst a new sparkle starts every 250 ms, so about four are alive at a time.
        this.delay -= ms;
        if (!this.burst && this.delay <= 0) {
            this.delay = 250;
            this.spawn(this.bounds.left + RandomUtil.nextInt(this.bounds.width()), this.bounds.top + RandomUtil.nextInt(this.bounds.height()));
        }
    }

    // w and h are the half width and half height of the area around x, y.
    public void start(final int x, final int y, final int w, final int h) {
        this.burst = true;
        for (int i = 0; i < 6; ++i) {
            this.spawn(x - w + RandomUtil.nextInt(w * 2), y - h + RandomUtil.nextInt(h * 2));
        }
    }

    private void spawn(final int x, final int y) {
        for (final Sparkles s : this.sparkles) {
            if (s.finished) {
                s.spawn(x, y, 0xFFFFF0A0);
                return;
            }
        }
    }

    public void draw(final Canvas canvas, final CastleGameView2 view) {
        for (final Sparkles s : this.sparkles) {
            if (!s.finished) {
                s.draw(canvas, view);
            }
        }
    }
}
