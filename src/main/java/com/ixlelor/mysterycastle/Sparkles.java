/*
 * One burst of five sparkles that spin around a point while moving outward, living 1000 ms from
 * spawn. advance counts life down and age up, and sets finished once life is used up. draw derives
 * the alpha, radius, scale and angle from life and age, then hands each sparkle to
 * drawRotatedBitmap.
 */
package com.ixlelor.mysterycastle;

import android.graphics.Canvas;

class Sparkles
{
    private int x;
    private int y;
    private int color;
    private int life;
    private int age;
    public boolean finished;
    final GameView owner;

    Sparkles(final GameView list) {
        super();
        this.owner = list;
    }

    public void advance(final int count) {
        this.life -= count;
        if (this.life <= 0) {
            this.finished = true;
        }
        this.age += count;
    }

    public void spawn(final int lx, final int ly, final int tint) {
        this.x = lx;
        this.y = ly;
        this.color = tint;
        this.age = 0;
        this.life = 1000;
        this.finished = false;
    }

    // Five sparkles rotating outwards, fading during the last 500 ms.
    public void draw(final Canvas canvas, final CastleGameView2 v) {
        int cc = this.color;
        final int expiring = 500 - this.life;
        if (expiring > 0) {
            // Alpha replaces the colour's top byte: at life 250, expiring is 250 and alpha becomes
            // 255 - 127 = 128.
            cc = ((255 - expiring * 255 / 500) << 24 | (cc & 0xFFFFFF));
        }
        // Scale grows from 0 toward 1 as life drops; at life 500, s = 1 - 0.25 = 0.75, and the
        // radius grows with it.
        float s = 1.0f - this.life * this.life / 1000000.0f;
        final float r = v.scaleX(360) * s;
        // One full turn per 2000 ms of age; each following sparkle is placed a fifth of a turn
        // further.
        double angle = this.age * 6.283185307179586 / 2000.0;
        for (int i = 0; i < 5; ++i) {
            v.drawRotatedBitmap(canvas, cc, this.x + (int)(Math.sin(angle) * r), this.y - (int)(Math.cos(angle) * r), s, (float)(360.0 * angle / 6.283185307179586));
            angle += 1.2566370614359172;
        }
    }
}
