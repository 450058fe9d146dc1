package com.ixlelor.mysterycastle;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import com.ixlelor.graphics.DataReader;
import com.ixlelor.graphics.SpriteSheet;
import java.io.IOException;

/**
 * The level in play: its cells, groups and spawners, the hero's steps, and the undo and redo of the
 * last step.
 */
public class Board
{
    public static int tileSize;
    // Directions: 0 up, 1 right, 2 down, 3 left.
    public static final int[] dirX = { 0, 1, 0, -1 };
    public static final int[] dirY = { -1, 0, 1, 0 };
    // After a step in d the path turns left first.
    public static final int[] dirNext = { 3, 0, 1, 2 };
    // The Walker modes in the order of the header item sheet's frames.
    public static final int[] slotOrder = { 0, 1, 2, 3, 4 };
    // The largest level, in cells each way.
    private static final int MAX_SIZE = 8;
    private static Rect body;
    private static SpriteSheet tileSheet;

    public int width;
    public int height;
    public byte[] tiles;
    public byte[] targetTiles;
    public byte[] zones;
    public byte[] flags;
    // The tile a fill lays on each cell.
    private byte[] fill;
    public boolean reversed;
    public boolean showEffects;
    public int shakeTimer;
    // The side of a script's title panel: 0 top, else bottom.
    public int anchor;
    int left;
    int top;
    private final GameHost host;
    private final Walker action;
    private final Walker scratch;
    private final Paint paint = new Paint();
    private Walker[] cursors;
    private int[] modes;
    private boolean[] applied;
    private Spawner[] spawners;
    private int heroX;
    private int heroY;
    private int startEvent;
    private int reserved;
    private int flashAlpha;
    private Rect scriptArea;
    // The last step: where it started, its direction, the group it started (-1 none) and whether
    // it took a token.
    private int lastX;
    private int lastY;
    private int lastDir;
    private int lastGroup;
    private boolean lastToken;

    public Board(final GameHost host) {
        super();
        this.host = host;
        this.action = new Walker(this);
        this.scratch = new Walker(this);
    }

    /**
     * Sizes the cells so that the largest level fits the body in its width and in two thirds of its
     * height, which leaves room for the tokens row and a script's title panel.
     */
    public static void setBounds(final Rect bodyRect, final float density) {
        body = bodyRect;
        tileSize = Math.min(bodyRect.width() / MAX_SIZE, bodyRect.height() * 2 / 3 / MAX_SIZE);
    }

    public static void loadTiles(final DataReader reader) throws IOException {
        reader.setScale(72, tileSize);
        tileSheet = reader.readSprite(72, 72);
    }

    public static DataReader openCreatureSheets(final AssetManager assets, final String name, final String smallName) throws IOException {
        return DataReader.open(assets, tileSize < 48 ? smallName : name);
    }

    /**
     * The first direction whose neighbour of x, y holds tile: with preferred >= 0 it tries
     * preferred and the two after it (never straight back), with -1 all four from 0. -1 for none.
     */
    public static int nextStep(final Board board, final int tile, final int x, final int y, final int preferred) {
        final int tries = preferred < 0 ? 4 : 3;
        for (int k = 0; k < tries; ++k) {
            final int d = (Math.max(preferred, 0) + k) & 3;
            final int nx = x + dirX[d];
            final int ny = y + dirY[d];
            if (nx >= 0 && ny >= 0 && nx < board.width && ny < board.height && board.tiles[nx + ny * board.width] == tile) {
                return d;
            }
        }
        return -1;
    }

    public static GameState getEntity(final Board board, final int type, final int x, final int y) {
        return GameState.find(type, x, y, true, null);
    }

    public void loadLevel(final AssetManager assets, final Castle castle, final int level, final boolean retry) throws IOException {
        final DataReader reader = DataReader.open(assets, "castle" + castle.index + ".bin");
        reader.readInt();
        reader.readInt();
        for (int i = 0; i <= level; ++i) {
            this.readLevel(reader);
        }
        reader.close();
        final int event = GameState.selectLevel(level);
        this.startEvent = retry ? -1 : event;
        this.reversed = GameState.isOption(8);
        this.reserved = 0;
        this.flashAlpha = 0;
        this.restart();
    }

    private void readLevel(final DataReader reader) throws IOException {
        this.width = reader.readByte();
        this.height = reader.readByte();
        final int n = this.width * this.height;
        this.targetTiles = new byte[n];
        this.zones = new byte[n];
        this.flags = new byte[n];
        this.fill = new byte[n];
        reader.readFully(this.targetTiles);
        reader.readFully(this.zones);
        reader.readFully(this.flags);
        reader.readFully(this.fill);
        this.heroX = reader.readByte();
        this.heroY = reader.readByte();
        this.modes = new int[reader.readByte()];
        for (int g = 0; g < this.modes.length; ++g) {
            this.modes[g] = reader.readByte();
        }
        this.spawners = new Spawner[reader.readByte()];
        for (int s = 0; s < this.spawners.length; ++s) {
            final Spawner spawner = new Spawner(this);
            final int tile = reader.readByte();
            spawner.setTile(tile, reader.readByte());
            final int interval = reader.readShort();
            for (int i = 0; i < n; ++i) {
                if (this.targetTiles[i] == tile && (this.zones[i] < 0 || this.zones[i] > 3)) {
                    spawner.addCount(1);
                }
            }
            spawner.setInterval(interval, reader.readByte());
            this.spawners[s] = spawner;
        }
    }

    // Puts the level back as it starts: tiles, groups, hero, header and entities.
    private void restart() {
        GameState.resetSession();
        this.tiles = this.targetTiles.clone();
        this.cursors = new Walker[this.modes.length];
        this.applied = new boolean[this.modes.length];
        for (int g = 0; g < this.modes.length; ++g) {
            this.cursors[g] = new Walker(this);
            this.resetCursor(g);
        }
        this.action.stop();
        this.shakeTimer = 0;
        this.scriptArea = null;
        GameState.hero.setCell(this.heroX, this.heroY);
        GameState.tokens = this.countTokens();
        GameState.headerIconCount = Math.min(GameState.tokens, 5);
        this.layout();
    }

    // A group's cursor starts on its first cell in row-major order.
    private void resetCursor(final int group) {
        int i = 0;
        while (i < this.zones.length - 1 && this.zones[i] != group) {
            ++i;
        }
        this.cursors[group].posX = i % this.width;
        this.cursors[group].posY = i / this.width;
    }

    private void layout() {
        final int free = body.height() - this.reserved - this.height * tileSize;
        this.left = body.centerX() - this.width * tileSize / 2;
        this.top = body.top + free / 2 + (this.anchor == 0 ? this.reserved : 0);
    }

    private int countTokens() {
        int n = 0;
        for (final byte t : this.tiles) {
            if (t == 5) {
                ++n;
            }
        }
        return n;
    }

    /**
     * previous null gives the group's cursor; otherwise the group's next cell after previous in
     * row-major order (on a scratch walker), or null. mode is the tile a fill lays there.
     */
    public Walker nextCell(final Walker walker, final Walker previous, final int layer, final int group) {
        Walker c = this.cursors[group];
        int i = c.posX + c.posY * this.width;
        if (previous != null) {
            c = this.scratch;
            i = previous.posX + previous.posY * this.width + 1;
            while (i < this.zones.length && this.zones[i] != group) {
                ++i;
            }
            if (i >= this.zones.length) {
                return null;
            }
            c.posX = i % this.width;
            c.posY = i / this.width;
        }
        c.mode = this.fill[i];
        return c;
    }

    // Walker makes its own checks, so the group and the two flags are not needed here.
    public void placeTile(final byte tile, final int x, final int y, final int group, final boolean flagA, final boolean flagB) {
        this.tiles[x + y * this.width] = tile;
    }

    /**
     * Lays tile on the group's cells that hold match (-1: on all of them). Tile -1 puts back the
     * level's own tiles and the group's cursor. flag is not needed.
     */
    public void setGroupTile(final byte tile, final int match, final int group, final boolean flag) {
        for (int i = 0; i < this.tiles.length; ++i) {
            if (this.zones[i] == group && (match < 0 || this.tiles[i] == match)) {
                this.tiles[i] = tile < 0 ? this.targetTiles[i] : tile;
            }
        }
        if (tile < 0) {
            this.resetCursor(group);
        }
    }

    public boolean isBusy() {
        return this.action.active;
    }

    public void update(final int ms) {
        this.animate(ms);
        // Started here, not in loadLevel: the view enters play after loadLevel returns.
        if (this.startEvent >= 0) {
            GameState.waiting = true;
            this.host.startEvent(this.startEvent);
            this.startEvent = -1;
        }
        if (GameState.waiting || GameState.levelCleared || GameState.levelFailed || GameState.bonusCleared) {
            return;
        }
        for (final Spawner s : this.spawners) {
            s.tick(ms);
        }
        // One action at a time; the hero waits while it runs.
        if (this.action.active) {
            if (this.action.update(ms)) {
                this.action.stop();
            }
        }
        else {
            this.moveHero(ms);
        }
        final GameState hero = GameState.hero;
        if (GameState.find(13, hero.cellX, hero.cellY, false, null) != null) {
            GameState.levelFailed = true;
            GameState.failReason = 0;
            this.host.stopMusic();
        }
        else if (this.tiles[hero.cellX + hero.cellY * this.width] == (this.reversed ? 22 : 23)) {
            if (GameState.isOption(4)) {
                GameState.bonusCleared = true;
                this.host.reportCastleComplete();
                this.host.startEnding();
            }
            else {
                GameState.levelCleared = true;
            }
        }
        GameState.headerIconCount = Math.min(this.countTokens(), 5);
    }

    private void animate(final int ms) {
        GameState.tick(ms);
        if (this.shakeTimer > 0) {
            this.shakeTimer -= ms;
        }
        this.flashAlpha = Math.max(0, this.flashAlpha - ms / 2);
    }

    // A tap walks toward its cell (the larger distance first), a held swipe straight on; one step
    // every 150 ms, until it arrives or is blocked.
    private void moveHero(final int ms) {
        final GameState hero = GameState.hero;
        hero.timer -= ms;
        int d = GameState.swipeDir;
        final int target = GameState.highlight;
        if (target >= 0) {
            final int dx = target % this.width - hero.cellX;
            final int dy = target / this.width - hero.cellY;
            if (dx == 0 && dy == 0) {
                GameState.setHighlight(-1);
                return;
            }
            d = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 2 : 0);
        }
        if (d < 0 || hero.timer > 0) {
            return;
        }
        if (this.step(d)) {
            hero.timer = 150;
            if (hero.cellX + hero.cellY * this.width == target) {
                GameState.setHighlight(-1);
            }
        }
        else {
            GameState.swipeDir = -1;
            GameState.setHighlight(-1);
        }
    }

    /**
     * Moves the hero one cell in d unless a wall, the edge or a blocking tile (0, 1, 17) is in the
     * way. Takes a token and starts the action of a group not yet applied.
     */
    private boolean step(final int d) {
        final GameState hero = GameState.hero;
        final int x = hero.cellX + dirX[d];
        final int y = hero.cellY + dirY[d];
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return false;
        }
        final int i = x + y * this.width;
        final int t = this.tiles[i];
        if ((this.flags[hero.cellX + hero.cellY * this.width] & 1 << d) != 0 || (this.flags[i] & 1 << (d + 2 & 3)) != 0 || t == 0 || t == 1 || t == 17) {
            return false;
        }
        if (GameState.undoState < 0) {
            this.host.checkTutorial();
        }
        this.lastX = hero.cellX;
        this.lastY = hero.cellY;
        this.lastDir = d;
        this.lastToken = t == 5;
        this.lastGroup = -1;
        hero.setCell(x, y);
        if (t == 5) {
            this.tiles[i] = 3;
            ++GameState.taken;
        }
        final int g = this.zones[i];
        if (g >= 0 && !this.applied[g]) {
            this.applied[g] = true;
            this.lastGroup = g;
            this.showEffects = true;
            this.action.start(0, x, y, g, this.modes[g]);
            System.arraycopy(GameState.slots, 0, GameState.slots, 1, 4);
            GameState.slots[0] = this.modes[g];
        }
        GameState.undoState = 0;
        return true;
    }

    public void undo() {
        if (GameState.undoState != 0 || this.action.active) {
            return;
        }
        final GameState hero = GameState.hero;
        final int i = hero.cellX + hero.cellY * this.width;
        hero.setCell(this.lastX, this.lastY);
        if (this.lastGroup >= 0) {
            this.showEffects = false;
            this.action.start(0, this.lastX, this.lastY, this.lastGroup, this.modes[this.lastGroup]);
            this.action.end();
            this.action.stop();
            this.applied[this.lastGroup] = false;
            System.arraycopy(GameState.slots, 1, GameState.slots, 0, 4);
            GameState.slots[4] = -1;
        }
        // After the action's end, so a gate toggle cannot turn the token into a gate.
        if (this.lastToken) {
            this.tiles[i] = 5;
            --GameState.taken;
        }
        GameState.undoState = 1;
        this.host.onHintUsed();
    }

    public void redo() {
        if (GameState.undoState == 1 && !this.action.active) {
            this.step(this.lastDir);
        }
    }

    public void flash(final int alpha) {
        this.flashAlpha = alpha;
    }

    public int getTintColor() {
        return this.flashAlpha > 0 ? this.flashAlpha << 24 | 0xFFFFFF : 0;
    }

    int getShake() {
        return this.shakeTimer > 0 ? (this.shakeTimer / 50 % 2 * 2 - 1) * tileSize / 10 : 0;
    }

    // What the body leaves below the board, for the tokens row.
    public int getSpareHeight() {
        return body.bottom - this.top - this.height * tileSize;
    }

    // A level script starts: the board goes back to the level's start, clear of the title panel.
    public void setReservedHeight(final int h) {
        this.reserved = h;
        this.restart();
        GameState.pauseMode = 1;
    }

    // A script step: the title panel takes h, and group index's action runs as its demonstration.
    public void setTitleHeight(final int index, final int h) {
        this.reserved = h;
        this.layout();
        this.action.stop();
        this.scriptArea = null;
        if (index >= 0 && index < this.modes.length) {
            this.showEffects = true;
            this.action.start(0, 0, 0, index, this.modes[index]);
            this.scriptArea = this.action.getActionArea();
        }
    }

    public void updateScript(final int ms) {
        this.animate(ms);
        if (this.action.active && this.action.update(ms)) {
            this.action.stop();
        }
    }

    // Frames the cells of the script step's action.
    public void drawOverlay(final CastleGameView2 view, final Canvas canvas, final int index) {
        if (this.scriptArea == null) {
            return;
        }
        final Rect r = new Rect(this.scriptArea);
        r.offset(this.left, this.top);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(view.scaleX(8));
        this.paint.setColor(0xFFFFE040);
        canvas.drawRect(r, this.paint);
    }

    // The tiles (frame = tile code) and the walls, shaking while shakeTimer runs.
    public void draw(final Canvas canvas) {
        final int w = tileSize / 12;
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(0xFF302010);
        for (int i = 0; i < this.tiles.length; ++i) {
            final int x = this.left + this.getShake() + i % this.width * tileSize;
            final int y = this.top + i / this.width * tileSize;
            tileSheet.drawAt(canvas, x, y, this.tiles[i]);
            final int f = this.flags[i];
            if ((f & 1) != 0) {
                canvas.drawRect(x, y, x + tileSize, y + w, this.paint);
            }
            if ((f & 2) != 0) {
                canvas.drawRect(x + tileSize - w, y, x + tileSize, y + tileSize, this.paint);
            }
            if ((f & 4) != 0) {
                canvas.drawRect(x, y + tileSize - w, x + tileSize, y + tileSize, this.paint);
            }
            if ((f & 8) != 0) {
                canvas.drawRect(x, y, x + w, y + tileSize, this.paint);
            }
        }
    }
}
