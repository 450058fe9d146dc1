package com.ixlelor.mysterycastle;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import com.ixlelor.graphics.DataReader;
import com.ixlelor.graphics.SpriteSheet;
import com.ixlelor.mysterycastle.episode1.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One thing on the board (the hero, a creature of type 13, a cell effect of type 14), and, in its
 * statics, the state of the level being played.
 */
public class GameState
{
    public static GameState hero = new GameState();
    public static boolean levelCleared;
    public static boolean levelFailed;
    public static boolean bonusCleared;
    public static boolean skipAllowed;
    public static int failReason;
    public static int undoState;
    public static int pauseMode;
    public static int headerIconCount;
    // The modes of the applied actions, newest first, -1 for empty.
    public static final int[] slots = new int[5];
    static int tokens;
    static int taken;
    // The direction held by a swipe and the cell a tap walks to, -1 for none.
    static int swipeDir;
    static int highlight;
    // True while a level's start event plays.
    static boolean waiting;
    private static int voice;
    private static int option;
    private static byte[] options;
    private static byte[] events;
    private static final ArrayList<GameState> entities = new ArrayList<GameState>();
    private static GameHost host;
    private static Board board;
    private static SpriteSheet heroSprite;
    private static SpriteSheet effectSprite;
    private static SpriteSheet[] creatures;

    // 0 free; for type 13 the time left to live, for type 14 the glow left, for the hero the
    // time until its next step.
    int type;
    int timer;
    int cellX;
    int cellY;
    private int posX;
    private int posY;
    private int variant;

    public static void attach(final GameHost view, final Board b) {
        host = view;
        board = b;
    }

    public static void resetSession() {
        levelCleared = false;
        levelFailed = false;
        bonusCleared = false;
        failReason = 0;
        undoState = -1;
        pauseMode = 0;
        headerIconCount = 0;
        Arrays.fill(slots, -1);
        tokens = 0;
        taken = 0;
        swipeDir = -1;
        highlight = -1;
        waiting = false;
        voice = -1;
        hero.timer = 0;
        entities.clear();
    }

    public static void reset() {
        resetSession();
        host = null;
        board = null;
        heroSprite = null;
        effectSprite = null;
        creatures = null;
        options = null;
        events = null;
    }

    // Step 7 reads the hero's sprite, step 8 the cell glow.
    public static void loadResources(final Resources resources, final int step) throws IOException {
        final DataReader reader = DataReader.open(resources, step == 7 ? R.raw.hero : R.raw.effects);
        reader.setScale(72, Board.tileSize);
        final SpriteSheet sheet = reader.readSprite(72, 72);
        reader.close();
        if (step == 7) {
            heroSprite = sheet;
        }
        else {
            effectSprite = sheet;
        }
    }

    // Per level: option bits (1 alternative music, 2 skip allowed, 4 bonus, 8 reversed) and the
    // start event, -1 for none.
    public static void loadData(final DataReader reader) throws IOException {
        final int count = reader.readInt();
        options = new byte[count];
        events = new byte[count];
        for (int i = 0; i < count; ++i) {
            options[i] = reader.readByte();
            events[i] = reader.readByte();
        }
    }

    public static void loadCreatures(final DataReader reader, final Castle castle, final boolean reload) throws IOException {
        if (reload) {
            SpriteSheet.recycleAll(creatures);
        }
        reader.setScale(72, Board.tileSize);
        creatures = new SpriteSheet[reader.readInt()];
        for (int i = 0; i < creatures.length; ++i) {
            creatures[i] = reader.readSprite(72, 72);
        }
    }

    // Takes the level's options; returns its start event, -1 for none.
    static int selectLevel(final int level) {
        option = options[level];
        skipAllowed = (option & 2) != 0;
        return events[level];
    }

    static boolean isOption(final int bit) {
        return (option & bit) != 0;
    }

    public static boolean useAltMusic() {
        return isOption(1);
    }

    public static boolean showTokens() {
        return tokens > 0;
    }

    public static int tokenCount() {
        return Math.min(taken, 3);
    }

    // d 0..3 holds a swipe in that direction, -1 releases it.
    public static void holdSwipe(final int d) {
        swipeDir = d;
        if (d >= 0) {
            // A new swipe steps at once.
            hero.timer = 0;
            highlight = -1;
            host.onSwipe();
        }
    }

    public static void setVoice(final int kind) {
        voice = kind;
    }

    public static void setHighlight(final int cell) {
        highlight = cell;
    }

    public static void advanceAfterEvent() {
        waiting = false;
    }

    public static void resumeAfterScript() {
        pauseMode = 0;
        levelCleared = true;
    }

    /**
     * The first live entity of type on cell x, y other than skip; with create, a new one when there
     * is none.
     */
    public static GameState find(final int type, final int x, final int y, final boolean create, final GameState skip) {
        for (final GameState e : entities) {
            if (e.type == type && e.cellX == x && e.cellY == y && e != skip) {
                return e;
            }
        }
        if (!create) {
            return null;
        }
        final GameState e = obtain();
        e.type = type;
        e.timer = 0;
        e.setCell(x, y);
        return e;
    }

    // A creature that lives 3000 ms.
    public static GameState obtain() {
        GameState e = null;
        for (final GameState o : entities) {
            if (o.type == 0) {
                e = o;
                break;
            }
        }
        if (e == null) {
            e = new GameState();
            entities.add(e);
        }
        e.type = 13;
        e.timer = 3000;
        return e;
    }

    static void tick(final int ms) {
        for (final GameState e : entities) {
            e.timer -= ms;
            if (e.timer <= 0) {
                e.type = 0;
            }
        }
    }

    // Parameter 8, the only one, is a creature's variant.
    public void setParam(final int key, final int value) {
        this.variant = value;
    }

    public void setCell(final int x, final int y) {
        this.cellX = x;
        this.cellY = y;
    }

    // In 72 units a cell.
    public void setPosition(final int x, final int y) {
        this.posX = x;
        this.posY = y;
    }

    public void startGlow() {
        this.timer = 400;
    }

    // A tap: the hero walks toward the tapped cell.
    public void moveTo(final Point p) {
        host.onTap();
        final int x = p.x - board.left;
        final int y = p.y - board.top;
        if (x >= 0 && y >= 0 && x < board.width * Board.tileSize && y < board.height * Board.tileSize) {
            setHighlight(x / Board.tileSize + y / Board.tileSize * board.width);
        }
    }

    /**
     * Draws the cell glows, the creatures, the hero and the tap target over the board.
     */
    public static void drawAll(final Canvas canvas) {
        final int ts = Board.tileSize;
        final int left = board.left + board.getShake();
        final int top = board.top;
        for (final GameState e : entities) {
            if (e.type == 14 && e.timer > 0) {
                effectSprite.drawAt(canvas, left + e.cellX * ts, top + e.cellY * ts, (400 - e.timer) / 100);
            }
            else if (e.type == 13) {
                final SpriteSheet s = creatures[e.variant];
                s.drawAt(canvas, left + e.posX * ts / 72 - s.frameWidth / 2, top + e.posY * ts / 72 - s.frameHeight / 2, e.timer / 250 & 1);
            }
        }
        heroSprite.drawAt(canvas, left + hero.cellX * ts, top + hero.cellY * ts, voice >= 0 ? 1 : 0);
        if (highlight >= 0) {
            host.drawIcon(canvas, left + highlight % board.width * ts + ts / 2, top + highlight / board.width * ts + ts / 2, 0);
        }
    }
}
