/*
 * Spawns enemies from time to time on board cells whose tile matches a chosen type. setTile picks
 * the tile type and variant and clears count; addCount then raises count. setInterval sets the
 * base interval only while count is positive. tick counts the cooldown down, then scans the board
 * in row order for the index-th matching cell outside zones 0 to 3. If GameState.find reports
 * nothing at that cell, it creates an entity at a random point inside the cell's allowed area.
 */
package com.ixlelor.mysterycastle;

import com.ixlelor.graphics.RandomUtil;

class Spawner
{
    private int interval;
    private int multiplier;
    private int cooldown;
    private int index;
    private int count;
    private int tileType;
    private int tileVariant;
    final Board board;

    Spawner(final Board board) {
        super();
        this.board = board;
    }

    private int computeInterval() {
        if (this.multiplier == 0) {
            return this.interval;
        }
        // With a multiplier the interval shrinks as count grows: interval 6000, count 3 and
        // multiplier 2 give 1000 ms. Both callers reach this only with count above zero.
        return this.interval / (this.count * this.multiplier);
    }

    final void addCount(final int amount) {
        this.count += amount;
    }

    final void setTile(final int type, final int variant) {
        this.tileType = type;
        this.tileVariant = variant;
        this.count = 0;
        this.index = 0;
    }

    final void tick(final int elapsed) {
        if (this.count <= 0) {
            return;
        }
        this.cooldown -= elapsed;
        if (this.cooldown > 0) {
            return;
        }
        // pick another matching tile at random and spawn inside its free area
        this.index = (RandomUtil.nextInt(this.count - 1) + (this.index + 1)) % this.count;
        int remaining = this.index;
        int i = 0;
        int x = 0;
        int y = 0;
        while (true) {
            if (x >= this.board.width) {
                ++y;
                if (y >= this.board.height) {
                    return;
                }
                x = 0;
            }
            // remaining is counted down only on matching cells, so the scan stops on the index-th
            // one, and cells in zones 0 to 3 are never picked. If the scan runs past the last row,
            // tick returns without resetting the cooldown.
            if (this.board.tiles[i] == this.tileType && !(this.board.zones[i] >= 0 && this.board.zones[i] <= 3) && --remaining < 0) {
                break;
            }
            ++x;
            ++i;
        }
        final GameState spawnTile = GameState.find(13, x, y, false, null);
        // If find returns something, nothing spawns and the cooldown stays expired, so the next
        // tick tries again.
        if (spawnTile == null) {
            int minX = x * 72;
            int minY = y * 72;
            final int zone = this.board.flags[i];
            int spawnH;
            // Flag bits trim the 72-pixel cell: 0x1 moves the top down by 16, 0x4 takes 16 off the
            // bottom, 0x8 moves the left edge in by 16 and 0x2 takes 16 off the right. With 0x1
            // and 0x4 set, y spans 40 pixels starting 16 in.
            if ((zone & 0x1) > 0) {
                minY += 16;
                spawnH = 56;
            }
            else {
                spawnH = 72;
            }
            if ((zone & 0x4) > 0) {
                spawnH -= 16;
            }
            int spawnW;
            if ((zone & 0x8) > 0) {
                minX += 16;
                spawnW = 56;
            }
            else {
                spawnW = 72;
            }
            final int spawnX = RandomUtil.nextInt((zone & 0x2) > 0 ? spawnW - 16 : spawnW) + minX;
            final int spawnY = RandomUtil.nextInt(spawnH) + minY;
            final GameState enemy = GameState.obtain();
            enemy.setParam(8, this.tileVariant);
            enemy.setCell(x, y);
            enemy.setPosition(spawnX, spawnY);
            // The next cooldown is the computed interval plus nextInt of that same interval.
            this.cooldown = this.computeInterval() + RandomUtil.nextInt(this.computeInterval());
        }
    }

    final void setInterval(final int intervalMs, final int scaleDivisor) {
        if (this.count <= 0) {
            return;
        }
        this.interval = intervalMs;
        this.multiplier = scaleDivisor;
        this.cooldown = this.computeInterval();
    }
}
