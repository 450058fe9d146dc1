/*
 * Scrolls a map holding eight castle markers and turns taps on the map into castle selections.
 * Marker hit areas are built once from the nodeX and nodeY tables, multiplied by the screen scale.
 * handleDrag shifts a clamped offset by the finger's motion. handleTap ends the drag and picks the
 * first marker within snapRadius of the tap, in map coordinates. update drives a BaseView timer
 * whose alpha is used to draw the marker names: a drag cuts the timer short, and after the drag it
 * restarts with a 500 ms hold before ticking.
 */
package com.ixlelor.mysterycastle;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import com.ixlelor.graphics.BaseView;
import com.ixlelor.graphics.Geometry;
import com.ixlelor.graphics.Layout;

public class MapCamera implements Tables
{
    private CastleGameView view;
    private BaseView timer;
    /**
     * Last drag point; handleTap measures its length from the origin and then resets it to (0,0).
     */
    private Point lastTouch;
    /**
     * Milliseconds left before the timer may tick again; while it is positive, update counts it
     * down instead of ticking the timer.
     */
    private int pauseTimer;
    private Rect[] targets;
    private int offsetX;
    private int offsetY;
    private int snapRadius;
    private boolean dragging;

    public MapCamera(final CastleGameView list, final float scale) {
        super();
        this.lastTouch = new Point();
        this.view = list;
        // Tap distance, in scaled pixels, within which a marker counts as hit.
        this.snapRadius = (int)(150.0f * scale);
        this.targets = new Rect[8];
        for (int i = 0; i < 8; ++i) {
            this.targets[i] = Layout.centeredRect((int)(MapCamera.nodeX[i] * scale), (int)(MapCamera.nodeY[i] * scale), this.snapRadius);
        }
        this.timer = new BaseView(500);
    }

    private void clampOffset(final int x, final int y, final Rect area, final Rect screen) {
        // These are the largest offsets that keep the screen inside the map. If the map is
        // narrower than the screen, maxX is negative: an x below zero gives 0 and any other x
        // gives maxX.
        final int maxX = area.width() - screen.width();
        final int maxY = area.height() - screen.height();
        int tempX = x;
        int tempY = y;
        if (tempX < 0) {
            tempX = 0;
        }
        else if (tempX > maxX) {
            tempX = maxX;
        }
        if (tempY < 0) {
            tempY = 0;
        }
        else if (tempY > maxY) {
            tempY = maxY;
        }
        this.offsetX = tempX;
        this.offsetY = tempY;
    }

    public void update(final int amount) {
        // While the timer runs, a drag cancels the pause and calls setTimer(150). Once the timer
        // has stopped and no drag is under way, it restarts with a 500 ms pause.
        if (this.timer.isActive()) {
            if (this.dragging) {
                this.pauseTimer = 0;
                this.timer.setTimer(150);
            }
        }
        else if (!this.dragging) {
            this.pauseTimer = 500;
            this.timer.start(500);
        }
        // The timer advances only after the pause runs out; with pauseTimer 500 and 16 ms frames
        // it skips ticking for 32 frames.
        if (this.pauseTimer > 0) {
            this.pauseTimer -= amount;
        }
        else {
            this.timer.tick(amount);
        }
    }

    public void focusTarget(final int index, final Rect area, final Rect screen) {
        this.pauseTimer = 500;
        this.timer.start(500);
        // Centres the chosen marker on screen as far as clamping allows and restarts the name
        // fade.
        this.clampOffset(this.targets[index].centerX() - screen.centerX(), this.targets[index].centerY() - screen.centerY(), area, screen);
    }

    public void draw(final Canvas canvas) {
        this.view.drawMap(canvas, -this.offsetX, -this.offsetY);
        for (int i = 0; i < 8; ++i) {
            final Rect target = this.targets[i];
            this.view.drawMarker(canvas, target.centerX() - this.offsetX, target.centerY() - this.offsetY, i);
            this.view.drawNameCentered(canvas, target.centerX() - this.offsetX, target.bottom - this.offsetY, i, this.timer.alpha(255));
            this.view.drawHint(canvas, target.centerX() - this.offsetX, target.centerY() - this.offsetY, i);
        }
    }

    // A tap only counts when the finger moved less than the slop since the last drag.
    public void handleTap(final Point p, final int slop) {
        this.dragging = false;
        final int speed = Geometry.length(this.lastTouch.x, this.lastTouch.y);
        this.lastTouch.set(0, 0);
        if (speed >= slop) {
            return;
        }
        // The tap point is moved into map coordinates by adding the offset. Markers are tested in
        // order and the first one in range wins, so where two hit circles overlap the lower index
        // is chosen.
        int index = -1;
        for (int i = 0; i < 8; ++i) {
            if (Geometry.length(p.x + this.offsetX - this.targets[i].centerX(), p.y + this.offsetY - this.targets[i].centerY()) <= this.snapRadius) {
                index = i;
                break;
            }
        }
        // Marker 4 calls openPublisher instead of selectCastle.
        if (index == 4) {
            this.view.openPublisher();
        }
        else if (index >= 0) {
            this.view.selectCastle(index);
        }
    }

    public void handleDrag(final Point p, final Rect area, final Rect screen) {
        // The offset moves against the finger: a drag 20 px to the right lowers offsetX by 20
        // before clamping.
        this.clampOffset(this.offsetX + this.lastTouch.x - p.x, this.offsetY + this.lastTouch.y - p.y, area, screen);
        this.lastTouch.set(p.x, p.y);
        this.dragging = true;
    }
}
