/*
 * Runs one animated board action on the cells that board.nextCell returns for startIndex, chosen
 * by mode. update reports true once the action is done. start sets the position, group index and
 * mode. update is then called each frame with the elapsed time and, once delay has run out, acts
 * by mode: modes 0 and 3 light a path one tile per 80 ms step, mode 1 places each cell's mode as
 * its tile, mode 2 only walks the cells, and mode 4 swaps gate tiles between 17 and 3. end applies
 * the mode's closing change. getActionArea returns the pixel rectangle that covers the path or
 * cells.
 */
package com.ixlelor.mysterycastle;

import android.graphics.Rect;
import com.ixlelor.graphics.Layout;

public class Walker
{
    public int step;
    public int posX;
    public int posY;
    /**
     * Picks the action in update and end; for the cells returned by nextCell it carries the tile
     * value that runFill places.
     */
    public int mode;
    public int startIndex;
    /**
     * Milliseconds to wait before the next step; lightPath sets 80 after each tile it lights.
     */
    public int delay;
    public boolean active;
    public boolean finished;
    final Board board;

    public Walker(final Board board) {
        super();
        this.board = board;
    }

    private boolean advancePath() {
        // A result other than -1 is a direction index into dirX and dirY.
        final int proposal = Board.nextStep(this.board, 1, this.posX, this.posY, -1);
        if (proposal != -1) {
            this.posX += Board.dirX[proposal];
            this.posY += Board.dirY[proposal];
            return true;
        }
        return false;
    }

    // Places the next tile along the path; returns true once the path cannot go further.
    private boolean lightPath() {
        // Lights the first cell nextCell returns, with tile 3 in mode 0 and 9 otherwise, then
        // moves that cell's position one step along the path.
        final Walker w = this.board.nextCell(this, null, 0, this.startIndex);
        final int progress = this.mode == 0 ? 3 : 9;
        this.board.placeTile((byte)progress, w.posX, w.posY, this.startIndex, false, false);
        // The entity is used only when showEffects is set.
        final GameState tileId = Board.getEntity(this.board, 14, w.posX, w.posY);
        if (this.board.showEffects)
        {
            tileId.startGlow();
        }
        if(w.advancePath()) {
            this.delay = 80;
            return false;
        }
        return true;
    }

    private boolean runFill()
    {
        Walker c = null;
        while ((c = board.nextCell(this, c, 0, startIndex)) != null)
        {
            int tId = c.posX+c.posY*board.width;
            byte t = (byte)c.mode;
            // Only cells whose tile already equals the target tile change; when reversed is set,
            // 23 is placed as 22.
            if (board.tiles[tId]==board.targetTiles[tId])
            {
                if ((t==23)&&(board.reversed))
                {
                    t = 22;
                }
                board.placeTile(t,c.posX,c.posY,startIndex,true,true);
                // Tiles 6, 7 and 0 shake the board for 300 ms instead of making the cell glow.
                boolean fx = ((t==6)||(t==7)||(t==0));
                if (!fx)
                {
                    GameState fxObj = Board.getEntity(board,14,c.posX,c.posY);
                    if (board.showEffects)
                    {
                        fxObj.startGlow();
                    }
                }
                else
                {
                    if (board.showEffects)
                    {
                        board.shakeTimer = 300;
                    }
                }
            }
        }
        return true;
    }

    private boolean runSweep() {
        Walker w = null;
        // Walks every cell without changing any, and always finishes in a single update.
        while ((w = this.board.nextCell(this, w, 0, this.startIndex)) != null) {}
        return true;
    }

    private boolean toggleGates() {
        Walker w = null;
        while ((w = this.board.nextCell(this, w, 0, this.startIndex)) != null) {
            final int id = w.posX + w.posY * this.board.width;
            int value;
            // Tile 17 becomes 3 and any other tile becomes 17. end calls this a second time in
            // mode 4, which turns 17 back into 17 and 3 back into 3.
            if (this.board.tiles[id] == 17) {
                value = 3;
            }
            else {
                value = 17;
            }
            this.board.placeTile((byte)value, w.posX, w.posY, this.startIndex, false, false);
            final GameState blast = Board.getEntity(this.board, 14, w.posX, w.posY);
            if (this.board.showEffects) {
                blast.startGlow();
            }
        }
        return true;
    }

    public void stop() {
        this.active = false;
    }

    /**
     * Clears delay and finished, so one walker can be reused for a new action.
     */
    public void start(final int index, final int pX, final int pY, final int loops, final int mode) {
        this.step = index;
        this.posX = pX;
        this.posY = pY;
        this.startIndex = loops;
        this.mode = mode;
        this.delay = 0;
        this.active = true;
        this.finished = false;
    }

    public boolean update(final int count) {
        // Delay is counted down and then checked again, so a frame that uses it up runs the step
        // at once: delay 80 with count 100 leaves -20 and proceeds.
        if (this.delay > 0) {
            this.delay -= count;
        }
        boolean result;
        if (this.delay > 0) {
            result = false;
        }
        else {
            switch (this.mode) {
                case 0: {
                    // One more update after the path has finished sets the group's tiles to 3 and
                    // reports done again.
                    if (this.finished) {
                        this.board.setGroupTile((byte)3, 1, this.startIndex, true);
                        result = true;
                        break;
                    }
                    result = this.lightPath();
                    break;
                }
                case 1: {
                    result = this.runFill();
                    break;
                }
                case 2: {
                    result = this.runSweep();
                    break;
                }
                case 3: {
                    if (this.finished) {
                        this.board.setGroupTile((byte)9, 1, this.startIndex, true);
                        result = true;
                        break;
                    }
                    result = this.lightPath();
                    break;
                }
                case 4: {
                    result = this.toggleGates();
                    break;
                }
                // Unknown modes finish at once.
                default: {
                    result = true;
                    break;
                }
            }
            // finished stays set until start clears it.
            if (result) {
                this.finished = true;
            }
        }
        return result;
    }

    public void end() {
        // Modes 0 and 3 reset the group with false as the last argument and mode 1 with true. Mode
        // 4 swaps the gates once more, and other modes leave the board as it is.
        switch (this.mode) {
            case 0:
            case 3: {
                this.board.setGroupTile((byte)(-1), -1, this.startIndex, false);
                break;
            }
            case 1: {
                this.board.setGroupTile((byte)(-1), -1, this.startIndex, true);
                break;
            }
            case 4: {
                this.toggleGates();
                break;
            }
        }
    }

    public Rect getActionArea() {
        System.out.println("getActionArea()");
        // Path modes start at the first cell and follow nextStep, passing dirNext of the previous
        // direction, until it returns -1. Other modes unite the tile rectangles of every cell, and
        // result stays null when nextCell returns none.
        boolean isPath = this.mode == 0 || this.mode == 3;
        Rect result = null;
        Walker c;
        if (isPath) {
            c = this.board.nextCell(this, null, 0, this.startIndex);
            int pX = c.posX;
            int pY = c.posY;
            int prevDir = -1;
            do {
                // A cell maps to a tileSize square, so cell (2,3) with tileSize 72 starts at pixel
                // 144,216.
                Rect r = Layout.rect(Board.tileSize * pX, Board.tileSize * pY, Board.tileSize, Board.tileSize);
                if (result!=null) {
                    result.union(r);
                }
                else {
                    result = r;
                }
                System.out.println("Path @(" + pX + "," + pY + ")");
                int dirA = -1;
                if (prevDir >= 0) {
                    dirA = Board.dirNext[prevDir];
                }
                int dir = Board.nextStep(this.board, 1, pX, pY, dirA);
                if (dir == -1) {
                    return result;
                }
                pX += Board.dirX[dir];
                pY += Board.dirY[dir];
                prevDir = dir;
            } while (true);
        }
        c = null;
        while ((c = this.board.nextCell(this, c, 0, this.startIndex)) != null) {
            Rect area = Layout.rect(c.posX * Board.tileSize, c.posY * Board.tileSize, Board.tileSize, Board.tileSize);
            if (result==null) {
                result = area;
            }
            else {
                result.union(area);
            }
        }
        return result;
    }
}
