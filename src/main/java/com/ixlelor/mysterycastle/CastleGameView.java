/*
 * Runs a castle puzzle game as one state machine. The integer state decides what onFrame updates,
 * what drawState paints and how onTouchEvent and onAction respond, and setState runs enterState on
 * every change. Each frame onFrame first advances the splash, then calls loadStep once per frame
 * until step 10 sets initialized. After that, a busy board panel, pending pause ticks and an
 * active fade each take priority, in that order, over the per-state update. The map leads through
 * selectCastle to the level grid and startLevel, and cleared, skipped or bonus levels feed the
 * byte scripts read by advanceScript and advanceDialogue. Preferences live in the three-byte prefs
 * array saved by savePrefs, while completion, skips, purchases and adverts go through
 * CastleProgress.
 */
package com.ixlelor.mysterycastle;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Point;

import com.ixlelor.mysterycastle.episode1.R;
import com.ixlelor.graphics.DataReader;
import com.ixlelor.graphics.MusicPlayer;
import com.ixlelor.graphics.PrefsStore;
import com.ixlelor.graphics.SoundPlayer;
import com.ixlelor.ui.GridMatcher;
import com.ixlelor.ui.SlotPanel;
import com.ixlelor.services.AppNavigator;
import com.ixlelor.services.KeyValueStore;
import com.ixlelor.services.ViewListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CastleGameView
  extends CastleGameView2
{
  /**
   * Given to hitTester below. On the title screen (state 70), a match result of 4 starts the
   * credits, 5 resets all progress, and any other non-negative result flips that entry of toggles.
   */
  public static final int[][] secretCodes = { { 1, 9, 7, 5 }, { 1, 9, 7, 9 }, { 2, 8, 2, 8 }, { 4, 6, 4, 6 }, { 1, 3, 7, 9 }, { 5, 8, 1, 4, 5, 9, 6 } };
  /**
   * Indexed by castle index in reportCastleComplete, so castle 4 maps to -1.
   */
  private static final int[] achievementIds = { 0, 1, 2, 3, -1, 4 };
  /**
   * Set by openHelp. It is the state that drawState paints under the help screen and the state
   * restored when help (state 80) closes.
   */
  private int previousState;
  /**
   * Set by onPause when the level is running with the board panel hidden, so that the next state-0
   * frame opens the level menu.
   */
  private boolean needsMenu;
  /**
   * Next loading step for loadStep, from 0 to 10.
   */
  private int initStep;
  private boolean initialized;
  private MusicPlayer musicPlayer;
  private SoundPlayer soundPlayer;
  private MapCamera mapScreen;
  /**
   * While positive, onFrame only counts this down and skips fades and state updates; selectCastle
   * adds one.
   */
  private int pauseTicks;
  private Board boardRenderer;
  private int currentLevel;
  /**
   * Counts consecutive retries of the current level; startLevel resets it to 0 on a fresh start,
   * and checkTutorial reads it.
   */
  private int retryCount;
  /**
   * Set to 600 by startLevel and reduced by elapsed only after the level is cleared or failed.
   */
  private int levelTimer;
  /**
   * Null until openMap builds its eight entries; isOnMap and getRequiredAdvert index it directly.
   */
  private boolean[] castleOnMap;
  private Castle currentCastle;
  private int selectedCastle;
  /**
   * tapCount, swipeCount and hintCount are zeroed by startLevel and reported by completeLevel.
   */
  private int tapCount;
  private int swipeCount;
  private int hintCount;
  /**
   * Four-byte event records read by advanceDialogue; both arrays are filled from the castle data
   * file in selectCastle.
   */
  private byte[] eventScript;
  private byte[] levelScript;
  /**
   * Event id matched against byte 0 of each eventScript record; 50 marks the bonus ending.
   */
  private int pendingEvent;
  private int eventPos;
  private int scriptPos;
  /**
   * Shared by advanceScript, advanceDialogue and skipEvent; onFrame leaves states 1 and 2 once it
   * is true.
   */
  private boolean scriptDone;
  /**
   * When true, advanceDialogue walks epilogueLines instead of eventScript, and a finished script
   * goes to the credits.
   */
  private boolean epilogue;
  private boolean showPreview;
  private int epilogueIndex;
  private int rewardIndex;
  /**
   * Only 0 is acted on: when the fade finishes, onFrame restarts the current level as a retry.
   */
  private int pendingAction;
  private GridMatcher hitTester = new GridMatcher(secretCodes);
  private Activity activity;
  private AppNavigator navigator;
  private KeyValueStore storage;
  /**
   * Stays -1 until loading step 10 sets state 70.
   */
  private int state = -1;
  private ViewListener gameServices;
  /**
   * Last track requested through setBGM, kept even when sound is off so that switching sound on
   * can replay it.
   */
  private int savedBGM = -1;
  private CastleProgress progress;
  /**
   * Null when the five-argument constructor is used; isOnMap and getRequiredAdvert then treat
   * every castle as having no free levels.
   */
  private int[][] freeLevels;
  private int[] ownedCastles;
  /**
   * Cleared after the tutorial dialog shows, so checkTutorial offers it at most once per view.
   */
  private boolean canShowTutorial = true;
  private boolean[] toggles = new boolean[5];
  /**
   * prefs[0] is the sound switch, prefs[1] the exit countdown used by exitToGrid, and prefs[2] the
   * last castle, with -1 meaning none chosen yet.
   */
  private byte[] prefs = { 1, 8, -1 };
  
  public CastleGameView(Activity activity, AppNavigator navigator, KeyValueStore storage, ViewListener gameServices, int[] ownedCastles)
  {
    super(activity);
    this.activity = activity;
    this.navigator = navigator;
    this.storage = storage;
    this.gameServices = gameServices;
    this.ownedCastles = ownedCastles;
    this.progress = new CastleProgress(storage);
    // Resets GameState's static session before any loading step runs.
    GameState.resetSession();
  }
  
  public CastleGameView(Activity activity, AppNavigator navigator, KeyValueStore storage, ViewListener gameServices, int[] ownedCastles, int[][] freeLevels)
  {
    this(activity, navigator, storage, gameServices, ownedCastles);
    this.freeLevels = freeLevels;
  }
  
  private void showFailedDialog()
  {
    // The failure text is picked by GameState.failReason. The single button 3 is handled in
    // onAction type 3, which sets pendingAction 0 and fades so that onFrame retries the level.
    openDialog(6, this.failMessages[GameState.failReason], new int[] { 3 }, new int[0]);
    setState(91);
    setBGM(-1);
    playSound(1);
  }
  
  private void startCredits()
  {
    // Credits are state 60; onTouchEvent leaves them for the map.
    if (this.gameServices != null) {
      this.gameServices.onStart();
    }
    setBGM(2);
    resetState();
    setState(60);
  }
  
  private void completeLevel(boolean showDialog)
  {
    // Achievement counters are reported only the first time a level is completed. They hold the
    // counts since startLevel last reset them.
    if (!this.progress.isStageCompleted(this.currentLevel))
    {
      this.progress.markCompleted(this.currentLevel);
      if (this.gameServices != null)
      {
        this.gameServices.updateAchievement(15, this.hintCount, 200);
        this.gameServices.updateAchievement(16, this.tapCount, 100);
        this.gameServices.updateAchievement(18, this.swipeCount, 500);
        this.gameServices.updateAchievement(19, 1, 150);
      }
    }
    if (showDialog)
    {
      // Button 9 returns through exitToGrid(true), so the exit countdown only applies after this
      // completion dialog.
      openDialog(4, 5, new int[] { 9 }, new int[0]);
      setState(90);
    }
  }
  
  private void exitToGrid(boolean countDown)
  {
    setBGM(-1);
    if (this.gameServices != null) {
      this.gameServices.onStart();
    }
    // Only purchased castles count down. Starting from the default 8, the value becomes 7, 6 … 1
    // and then 0, which wraps to 3. The poster screen therefore appears on the eighth counted exit
    // and then on every third one.
    if ((this.progress.isPurchased(this.currentCastle.index)) && (countDown))
    {
      boolean wrapped = false;
      byte remaining = (byte)(this.prefs[1] - 1);
      if (remaining <= 0) {
        wrapped = true;
      }
      byte next = wrapped ? 3 : remaining;
      this.prefs[1] = next;
      savePrefs();
      if (wrapped)
      {
        loadPosters();
        setState(92);
        return;
      }
    }
    // Without the poster screen, the view fades back to the level grid (state 20).
    this.fadeInEffect.start(-1, 102, 255);
    setState(20);
  }
  
  private void loadStep()
  {
    // setBGM does nothing until step 0 has created musicPlayer.
    if (ready) {
      setBGM(0);
    }
    try
    {
      // Each call runs one step, so loading is spread across frames and the loading bar can be
      // drawn between them.
      switch (this.initStep)
      {
      case 0: 
        loadPrefs();
        this.musicPlayer = new MusicPlayer(this.activity, musicTracks);
        // falls through to load stage 0
      case 1: 
      case 2: 
      case 3: 
      case 4: 
        loadStage(this.initStep);
        break;
      case 5: 
        this.currentCastle = new Castle();
        this.currentCastle.load(resources);
        break;
      case 6: 
        this.boardRenderer = new Board(this);
        GameState.attach(this, this.boardRenderer);
        break;
      case 7: 
      case 8: 
        GameState.loadResources(resources, this.initStep);
        break;
      case 9: 
        // The sound resource is read and prepared once through DataReader and then closed before
        // SoundPlayer opens it again.
        this.resourceLoader = DataReader.openRaw(resources, R.raw.sound);
        this.resourceLoader.prepare(this.activity, 20, false);
        this.resourceLoader.close();
        this.soundPlayer = new SoundPlayer(this.activity, resources, R.raw.sound, 20);
        break;
      // Setting initialized stops onFrame from calling loadStep.
      case 10: 
        this.mapScreen = new MapCamera(this, this.scale);
        this.initialized = true;
        setState(70);
      }
      // An exception skips this increment, so the same step runs again on the next frame.
      this.initStep += 1;
      return;
    }
    catch (Exception exception) {}
  }
  
  private void showLevelMenu()
  {
    this.fadeOutEffect.hide();
    SlotPanel slotPanel = this.boardView;
    // Slot 1 shows 5 while sound is on and 6 while it is off; these are the onAction slots that
    // turn sound off and on. The fifth entry stays 0.
    int[] slots = new int[5];
    slots[0] = 9;
    slots[1] = (isSoundOn(0) ? 5 : 6);
    slots[2] = 7;
    slots[3] = 3;
    slotPanel.setSymbols(slots);
    // Skips are budgeted per key taken from currentCastle.getCount(0); finishAndAdvance and
    // checkTutorial use the same key.
    int key = this.currentCastle.getCount(0);
    boolean skipped = this.progress.isSkipped(this.currentLevel);
    // The skip slot stays enabled with toggle 2 on, when fewer than 5 skips are used on a level
    // that allows skipping, or when this level was already skipped.
    boolean skipsLeft = (GameState.skipAllowed) && (this.progress.countSkipped(key) < 5);
    if ((!isToggled(2)) && (!skipsLeft) && (!skipped)) {
      this.boardView.disableSlot(7);
    }
  }
  
  /**
   * The achievements slot appears only with a games service and stays disabled until the player is signed
   * in.
   */
  private void showTitleMenu()
  {
    // Same sound-symbol rule as the level menu: 5 when on, 6 when off.
    int soundSlot = isSoundOn(0) ? 5 : 6;
    if (this.gameServices == null) {
      this.boardView.setSymbols(new int[] { soundSlot, 8, 15, 4 });
    } else {
      this.boardView.setSymbols(new int[] { soundSlot, 8, 12, 15, 4 });
      if (!this.gameServices.isSignedIn()) {
        this.boardView.disableSlot(12);
      }
    }
  }
  
  @Override
  public void onPause()
  {
    // A menu opened by pausing mid-level is deferred to onFrame through needsMenu.
    if (this.state == 0) {
      if (!this.boardView.isVisible()) {
        this.needsMenu = true;
      }
    }
    // Both players may still be null if the pause happens before loading step 0 or step 9 has run.
    if (this.musicPlayer != null) {
      this.musicPlayer.pause();
    }
    if (this.soundPlayer != null) {
      this.soundPlayer.stopAll();
    }
  }
  
  @Override
  public void onAction(int type, int slot)
  {
    // With type 1, an open board panel takes the event first and is closed if visible. Only when
    // no panel is open does the current state choose the response.
    if (type == 1)
    {
      if ((this.boardView != null) && (this.boardView.isOpen()))
      {
        if (this.boardView.isVisible()) {
          this.boardView.close(false);
        }
      }
      else {
        switch (this.state)
        {
        case 0: 
          showLevelMenu();
          break;
        case 20: 
          openMap();
          break;
        case 70: 
          // The quit dialog (state 95): button 13 finishes the activity and button 14 returns to
          // state 70.
          openDialog(20, 21, new int[] { 13, 14 }, new int[0]);
          setState(95);
          break;
        case 2: 
          setState(0);
          break;
        case 10: 
          openTitle();
          break;
        case 1: 
          skipEvent();
          break;
        case 60: 
          openMap();
          break;
        case 80: 
          setState(this.previousState);
        }
      }
    }
    else if (type == 2)
    {
      // Panel buttons are ignored while a fade is running, so a restart or exit cannot be
      // triggered twice.
      if (this.fadeInEffect.isActive()) {
        return;
      }
      switch (slot)
      {
      // Restart: the panel closes, and when the fade finishes onFrame sees pendingAction 0 and
      // calls startLevel with retry true.
      case 3: 
        this.boardView.close(true);
        this.pendingAction = 0;
        this.fadeInEffect.start(1, 136, 255);
        break;
      case 7: 
        finishAndAdvance(true);
        break;
      case 1: 
        showLevelMenu();
        break;
      case 4: 
        if (this.boardView.isOpen()) {
          this.boardView.close(false);
        } else {
          showTitleMenu();
        }
        break;
      case 16: 
        launchEpisode(this.currentCastle);
        break;
      // Sound off is persisted through setPref. The symbol swaps to 6, so the same slot turns
      // sound back on the next time.
      case 5: 
        setPref(0, false);
        this.musicPlayer.pause();
        this.soundPlayer.stopAll();
        this.boardView.setSymbol(6);
        break;
      case 6: 
        setPref(0, true);
        // Replays the last requested track, which setBGM skipped while sound was off.
        if (this.savedBGM >= 0) {
          setBGM(this.savedBGM);
        }
        this.boardView.setSymbol(5);
        break;
      case 10: 
        this.boardRenderer.undo();
        break;
      case 11: 
        this.boardRenderer.redo();
        break;
      case 9: 
        exitToGrid(false);
        break;
      case 12: 
        this.boardView.close(true);
        this.gameServices.showAchievements();
        break;
      case 15: 
        this.boardView.close(true);
        this.navigator.openUrl("http://www.facebook.com/ExampleStudio");
        break;
      case 8: 
        this.boardView.close(true);
        openHelp(0);
        break;
      // Slot 2 depends on the state: it reopens the title from the map, the map from the grid, or
      // leaves help with a fade.
      case 2: 
        if (this.state == 10)
        {
          openTitle();
        }
        else if (this.state == 20)
        {
          openMap();
        }
        else if (this.state == 80)
        {
          this.fadeInEffect.start(-1, 136, 255);
          setState(this.previousState);
        }
        break;
      case 0: 
        if (this.state == 70) {
          openMap();
        } else {
          this.boardView.close(false);
        }
        break;
      }
    }
    else if (type == 3) {
      // Type 3 comes from dialog buttons. 13 is the first button of the two-button dialogs and 14
      // the second; the current state tells which dialog is showing.
      switch (slot)
      {
      case 3: 
        this.pendingAction = 0;
        this.fadeInEffect.start(1, 102, 255);
        break;
      case 9: 
        exitToGrid(true);
        break;
      case 13: 
        // State 92 is the poster screen from exitToGrid, 93 the skip confirmation, 94 the
        // tutorial, 95 quit and 96 the advert dialog.
        if (this.state == 92)
        {
          launchEpisode(this.currentCastle);
          this.fadeInEffect.start(-1, 102, 255);
          setState(20);
        }
        else if (this.state == 93)
        {
          // With askFirst false, finishAndAdvance records the skip instead of asking again.
          finishAndAdvance(false);
        }
        else if (this.state == 94)
        {
          this.fadeInEffect.start(-1, 102, 255);
          setState(0);
        }
        else if (this.state == 95)
        {
          this.activity.finish();
        }
        else if (this.state == 96)
        {
          setState(10);
        }
        break;
      case 14: 
        this.fadeInEffect.start(-1, 102, 255);
        if (this.state == 92) {
          setState(20);
        } else if (this.state == 93) {
          setState(0);
        } else if (this.state == 95) {
          setState(70);
        }
        break;
      }
    }
  }
  
  @Override
  public void onTouchEvent(int action, Point point, Point delta, int pointerId)
  {
    // Only the first pointer is handled; touches from any other pointer are dropped.
    if (pointerId != 0) {
      return;
    }
    if (this.boardView != null)
    {
      // The panel consumes the touch if it was busy before or became busy from it, so the touch
      // never reaches the state below.
      boolean wasAnimating = this.boardView.isBusy();
      this.boardView.onTouch(action, point, delta);
      if ((wasAnimating) || (this.boardView.isBusy())) {
        return;
      }
    }
    switch (this.state)
    {
    case 0: 
      // Actions 10 to 13 hold a swipe in directions 0 to 3. Actions 1 and 2 release it with -1,
      // and action 2 also moves the hero to the touch point.
      if (action == 10) {
        GameState.holdSwipe(0);
      } else if (action == 12) {
        GameState.holdSwipe(1);
      } else if (action == 11) {
        GameState.holdSwipe(2);
      } else if (action == 13) {
        GameState.holdSwipe(3);
      } else if ((action == 1) || (action == 2))
      {
        GameState.holdSwipe(-1);
        if (action == 2) {
          GameState.hero.moveTo(point);
        }
      }
      break;
    case 1: 
      if ((action == 1) || (action == 2)) {
        finishLine();
      }
      break;
    case 2: 
      if ((action == 1) || (action == 2)) {
        advanceScript();
      }
      break;
    case 3: 
      if ((action == 1) || (action == 2))
      {
        // Tapping the ending starts the epilogue. Both indices start at -1 so that
        // advanceDialogue's first increment lands on entry 0.
        this.epilogue = true;
        this.epilogueIndex = -1;
        this.rewardIndex = -1;
        startEvent(-1);
      }
      break;
    case 10: 
      if (action == 0) {
        this.mapScreen.handleDrag(delta, this.mapBounds, this.screenRect);
      } else if ((action == 1) || (action == 2)) {
        this.mapScreen.handleTap(point, this.tapArea);
      }
      break;
    case 20: 
      if (action == 0)
      {
        // A drag selects the cell under the point moved by the drag delta.
        point.offset(delta.x, delta.y);
        selectCell(point, this.currentCastle);
      }
      else if ((action == 1) || (action == 2))
      {
        moveCursor(point, this.currentCastle);
      }
      break;
    case 60: 
      // Taps are ignored while stateTicks is 0, right after the credits are entered.
      if (((action == 1) || (action == 2)) && (this.stateTicks > 0)) {
        openMap();
      }
      break;
    case 70: 
      if ((action == 1) || (action == 2))
      {
        int index = this.hitTester.match(this.screenRect, point);
        if (index == 4) {
          startCredits();
        } else if (index == 5)
        {
          // The reset clears castleOnMap, so the next openMap rebuilds it and marks the owned
          // castles as purchased again.
          vibrate(1000);
          this.progress.resetAll(8);
          if (this.gameServices != null) {
            this.gameServices.onReset();
          }
          this.castleOnMap = null;
        }
        else if (index >= 0)
        {
          vibrate(100);
          // The match result indexes toggles directly, so only results below the array length of 5
          // can be flipped here.
          this.toggles[index] = !this.toggles[index];
        }
      }
      break;
    case 80: 
      if (action == 0) {
        this.footerView.onDrag(delta);
      } else if ((action == 1) || (action == 2)) {
        this.footerView.release();
      }
      break;
    case 90: 
    case 91: 
    case 92: 
    case 93: 
    case 94: 
    case 95: 
    case 96: 
      // All dialog states pass touches to the text box, and its buttons come back through onAction
      // type 3.
      this.textBoxView.onTouch(action, point, delta);
    }
  }
  
  @Override
  public void startLevel(int level, boolean retry)
  {
    // An unavailable level is ignored, and the state and counters stay as they were.
    if (isAvailable(this.currentCastle, level))
    {
      this.currentLevel = level;
      if (retry) {
        this.retryCount += 1;
      } else {
        this.retryCount = 0;
      }
      try
      {
        // A failed level load is swallowed, and the view still switches to state 0 with fresh
        // counters.
        this.boardRenderer.loadLevel(this.assets, this.currentCastle, level, retry);
      }
      catch (Exception exception) {}
      if (this.gameServices != null) {
        this.gameServices.onLevelStart();
      }
      this.epilogue = false;
      this.showPreview = false;
      this.tapCount = 0;
      this.swipeCount = 0;
      this.hintCount = 0;
      this.levelTimer = 600;
      // GameState chooses between tracks 1 and 3.
      setBGM(GameState.useAltMusic() ? 1 : 3);
      setState(0);
      this.fadeInEffect.clear();
      // A retry keeps the fade-out overlay hidden; only a fresh start shows it, and checkTutorial
      // later dismisses it.
      if (!retry) {
        this.fadeOutEffect.show();
      }
    }
  }
  
  @Override
  public void render(Canvas canvas)
  {
    drawState(canvas, this.state);
  }
  
  public void drawState(Canvas canvas, int drawnState)
  {
    // The splash and the loading bar replace every state drawing until loading is done, while the
    // fade, UI and debug layers below are still drawn.
    if (this.splashShowing)
    {
      this.splash.draw(canvas);
    }
    else if (!this.initialized)
    {
      drawLoadingBar(canvas);
    }
    else
    {
      switch (drawnState)
      {
      case 0: 
        drawScene(canvas, this.boardRenderer, this.currentLevel);
        break;
      case 2: 
        drawScene(canvas, this.boardRenderer, -1);
        this.boardRenderer.drawOverlay(this, canvas, this.selectedIndex);
        drawScriptTitle(canvas);
        break;
      case 70: 
        drawTitle(canvas);
        break;
      case 1: 
        drawScene(canvas, this.boardRenderer, -1);
        drawDialogue(canvas, this.currentCastle, this.epilogue);
        if (this.showPreview) {
          drawPreview(canvas);
        }
        break;
      case 3: 
        drawScene(canvas, this.boardRenderer, -1);
        drawEnding(canvas);
        break;
      case 10: 
        this.mapScreen.draw(canvas);
        break;
      case 80: 
        // Help draws the state it was opened from first, then the help page on top.
        drawState(canvas, this.previousState);
        drawHelp(canvas);
        break;
      case 92: 
        drawBase(canvas);
        drawFrame(canvas);
        break;
      case 96: 
        this.mapScreen.draw(canvas);
        drawFrame(canvas);
        break;
      case 94: 
        drawScene(canvas, this.boardRenderer, -1);
        drawFrame(canvas);
        break;
      case 90: 
      case 91: 
      case 93: 
        drawScene(canvas, this.boardRenderer, -1);
        drawFrame(canvas);
        break;
      case 95: 
        drawTitle(canvas);
        drawFrame(canvas);
        break;
      case 21: 
        drawLoading(canvas);
        break;
      case 20: 
        drawGrid(canvas, this.currentCastle, this.progress);
        break;
      case 60: 
        drawCredits(canvas);
        break;
      default: 
        drawGray(canvas);
      }
    }
    // Only a running level and the map count as interactive for the UI layer.
    boolean interactive = (drawnState == 0) || (drawnState == 10);
    drawFade(canvas);
    drawUi(canvas, interactive);
    // The level popup needs both state 0 and an open board panel.
    if ((drawnState == 0) && (this.boardView.isOpen())) {
      drawPopup(canvas, this.currentLevel, 255, this.boardView.getBarWidth());
    }
    if (isToggled(0)) {
      drawStatusLine(canvas);
    }
    if (isToggled(1)) {
      drawDebugInfo(canvas);
    }
  }
  
  /**
   * For castle 0 the package becomes "com.ixlelor.mysterycastle.episode1", since the index
   * is shifted by one.
   */
  public void launchEpisode(Castle castle)
  {
    String packageName = getClass().getPackage().getName() + ".episode" + (castle.index + 1);
    this.navigator.openApp(packageName);
  }
  
  public void finishAndAdvance(boolean askFirst)
  {
    // A skip is recorded only for a level that is not completed and only while toggle 2 is off.
    // Otherwise the level script plays without any record.
    if ((!this.progress.isStageCompleted(this.currentLevel)) && (!isToggled(2)))
    {
      if ((askFirst) && (!this.progress.isSkipped(this.currentLevel)))
      {
        int key = this.currentCastle.getCount(0);
        int used = this.progress.countSkipped(key);
        // Shows the skips left out of 5; with 2 already used the dialog gets 3 and 5.
        openDialog(16, 17, new int[] { 13, 14 }, new int[] { 5 - used, 5 });
        setState(93);
        return;
      }
      this.progress.markSkipped(this.currentLevel);
    }
    // Resetting scriptPos to 0 lets advanceScript's first call scan the whole level script for
    // this level.
    this.scriptPos = 0;
    this.scriptDone = false;
    layoutMenu(this.boardRenderer);
    advanceScript();
    setState(2);
  }
  
  /**
   * Unpurchased castles allow only the levels listed for them in freeLevels. Toggle 3 opens
   * every level of a purchased castle. Otherwise progress decides.
   */
  @Override
  public boolean isAvailable(Castle castle, int level)
  {
    int index = castle.index;
    if (!this.progress.isPurchased(index))
    {
      // without purchase only the listed levels can be played
      int[] allowedLevels = this.freeLevels[castle.index];
      int k = allowedLevels.length;
      while (--k >= 0) {
        if (level == allowedLevels[k]) {
          return true;
        }
      }
      return false;
    }
    if (isToggled(3)) {
      return true;
    }
    return this.progress.canEnterStage(castle, level);
  }
  
  @Override
  public void onFrame(int elapsed)
  {
    // Music keeps updating in every phase, including the splash and loading.
    if (this.musicPlayer != null) {
      this.musicPlayer.update(elapsed);
    }
    if (this.splashShowing)
    {
      // The splash only advances while the view is shown; its advance returning true ends it.
      if (isShown()) {
        this.splashShowing = !this.splash.advance(elapsed);
      }
    }
    else if (!this.initialized)
    {
      loadStep();
    }
    else if ((this.boardView != null) && (this.boardView.isBusy()))
    {
      this.boardView.update(elapsed);
    }
    else if (this.pauseTicks > 0)
    {
      this.pauseTicks -= 1;
    }
    else
    {
      // The fade is advanced here, and while it runs the state update below is held back.
      this.fadeInEffect.update(elapsed);
      if (this.fadeInEffect.isFinished())
      {
        switch (this.pendingAction)
        {
        case 0: 
          startLevel(this.currentLevel, true);
          break;
        default: 
          break;
        }
      }
      else if (!this.fadeInEffect.isActive())
      {
        // updateState runs first for every state; the switch below adds per-state work.
        updateState(this.state, elapsed);
        switch (this.state)
        {
        case 0: 
          if (this.needsMenu)
          {
            showLevelMenu();
            this.needsMenu = false;
          }
          if (this.gameServices != null) {
            this.gameServices.onStart();
          }
          // While the level is neither cleared nor failed, the board updates and the tool slot
          // follows GameState.undoState.
          if ((!GameState.levelCleared) && (!GameState.levelFailed))
          {
            // A bonus clear records completion without the dialog and starts event 50, which
            // onFrame later turns into the ending.
            if (GameState.bonusCleared)
            {
              completeLevel(false);
              startEvent(50);
            }
            this.boardRenderer.update(elapsed);
            int toolSlot;
            // undoState 0 offers slot 10 (undo), 1 offers slot 11 (redo), and any other value, or
            // a busy board, shows no tool.
            if (!this.boardRenderer.isBusy())
            {
              if (GameState.undoState == 0) {
                toolSlot = 10;
              } else if (GameState.undoState == 1) {
                toolSlot = 11;
              } else {
                toolSlot = -1;
              }
            }
            else
            {
              toolSlot = -1;
            }
            this.boardView.setSlot(0, toolSlot);
            break;
          }
          // The result waits until levelTimer runs out. startLevel sets it to 600, and it counts
          // down by the elapsed time once the level is cleared or failed.
          this.levelTimer -= elapsed;
          // With elapsed 20 on each frame, the 600 set by startLevel runs out after 30 frames.
          if (this.levelTimer <= 0)
          {
            if (GameState.levelCleared)
            {
              completeLevel(true);
              break;
            }
            if (GameState.levelFailed) {
              showFailedDialog();
            }
          }
          break;
        case 1: 
          // When the dialogue is done, an epilogue goes to the credits, event 50 goes to the
          // ending screen (state 3), and anything else returns to play.
          if (this.scriptDone)
          {
            if (this.epilogue)
            {
              startCredits();
              break;
            }
            if (this.pendingEvent == 50)
            {
              this.boardRenderer.flash(204);
              layoutEnding(this.currentCastle);
              setState(3);
              break;
            }
            GameState.advanceAfterEvent();
            setState(0);
            break;
          }
          this.boardRenderer.update(elapsed);
          break;
        case 2: 
          // The level script plays in state 2 until advanceScript finds no further record.
          this.boardRenderer.updateScript(elapsed);
          if (this.scriptDone)
          {
            GameState.resumeAfterScript();
            setState(0);
          }
          break;
        case 3: 
          this.boardRenderer.update(elapsed);
          break;
        case 10: 
          this.mapScreen.update(elapsed);
          break;
        case 21: 
          // wait for the music to fade before loading the castle
          if (!this.musicPlayer.isBusy()) {
            selectCastle(this.selectedCastle);
          }
          break;
        default: 
          break;
        }
      }
    }
  }
  
  public void setPref(int index, boolean enabled)
  {
    // Stores 1 or 0 and writes the whole prefs array at once.
    this.prefs[index] = ((byte)(enabled ? 1 : 0));
    savePrefs();
  }
  
  @Override
  public void playSound(int sound)
  {
    // A negative id stops every sound even when sound is off; other ids play only while prefs[0]
    // is on.
    if (sound < 0) {
      this.soundPlayer.stopAll();
    } else if (isSoundOn(0)) {
      this.soundPlayer.play(sound);
    }
  }
  
  public void resumeMusic()
  {
    if ((this.musicPlayer != null) && (isSoundOn(0))) {
      this.musicPlayer.resume();
    }
  }
  
  /**
   * Selection runs in two passes. The first call records the castle, fades out the music, skips
   * one tick and enters state 21. onFrame then calls this again once the music is no longer
   * busy, and that second pass does the loading.
   */
  public void selectCastle(int castleIndex)
  {
    // Both passes return early for a castle that is not on the map.
    if (!isOnMap(castleIndex)) {
      return;
    }
    setBGM(-1);
    if (this.state != 21)
    {
      this.selectedCastle = castleIndex;
      // The extra pause tick delays the first state-21 update by one frame.
      this.pauseTicks += 1;
      setState(21);
    }
    else if (this.currentCastle.index == castleIndex)
    {
      this.progress.load(this.currentCastle);
      setState(20);
    }
    else
    {
      // Index 0 or above means a castle is already loaded, so its data is reloaded rather than
      // opened fresh.
      boolean reload = this.currentCastle.index >= 0;
      try
      {
        this.currentCastle.open(this.assets, castleIndex, reload);
        // The reads must follow the data file's order: castle data, assets, level script, event
        // script, one skipped block, GameState data and the voice file.
        DataReader dataReader = DataReader.openAsset(this.assets, "castle" + castleIndex + "d.bin");
        this.currentCastle.read(dataReader);
        reloadAssets(dataReader, this.currentCastle, reload);
        this.levelScript = dataReader.readBytes();
        this.eventScript = dataReader.readBytes();
        dataReader.skip();
        GameState.loadData(dataReader);
        File voiceFile = dataReader.extractFile(this.activity, "voice");
        this.soundPlayer.load(voiceFile, 20);
        dataReader.close();
        this.musicPlayer.setTrack(castleTracks[castleIndex], 3);
        DataReader sceneReader = Board.openCreatureSheets(this.assets, "castle" + castleIndex + "s.bin", "castle" + castleIndex + "s_s.bin");
        GameState.loadCreatures(sceneReader, this.currentCastle, reload);
        sceneReader.close();
      }
      catch (IOException ioException)
      {
        // An I/O failure is only printed, and the selection still goes on to the grid with
        // whatever was loaded.
        ioException.printStackTrace();
      }
      // No level is current until the grid starts one.
      this.currentLevel = -1;
      // Checked before progress.load, so the first-visit achievement step is reported only for a
      // castle not yet visited.
      if ((!this.progress.isVisited(castleIndex)) && (this.gameServices != null))
      {
        this.gameServices.updateAchievement(17, 1, 5);
        this.gameServices.onStart();
      }
      this.progress.load(this.currentCastle);
      int key = this.currentCastle.getCount(0);
      // The grid opens on the page holding the first uncompleted level for this castle's key.
      setPage(this.progress.firstUncompleted(key));
      // Remembers the castle so openMap can focus the map on it next time.
      this.prefs[2] = ((byte)castleIndex);
      savePrefs();
      setState(20);
    }
  }
  
  public void openPublisher()
  {
    this.navigator.openPublisher();
  }
  
  @Override
  public boolean isOnMap(int castleIndex)
  {
    // A castle shows only if it has assets (or is castle 4) and is either purchased or has at
    // least one free level.
    if (!this.castleOnMap[castleIndex]) {
      return false;
    }
    return (this.progress.isPurchased(castleIndex)) || ((this.freeLevels != null) && (castleIndex < this.freeLevels.length) && (this.freeLevels[castleIndex].length > 0));
  }
  
  public void openTitle()
  {
    setState(70);
  }
  
  @Override
  public boolean isPurchased(int castleIndex)
  {
    return this.progress.isPurchased(castleIndex);
  }
  
  /**
   * castleOnMap is built once from the asset list and rebuilt only after the progress reset in
   * state 70 clears it. Castle 4 is always on the map even without its asset. isOnMap and
   * getRequiredAdvert need this array, so this must run before them.
   */
  public void openMap()
  {
    setBGM(0);
    if (this.castleOnMap == null) {
      try
      {
        // Castles 0 to 7 are checked against the asset list by file name.
        List assetNames = DataReader.listAssets(this.assets);
        this.castleOnMap = new boolean[8];
        for (int i = 0; i < 8; i++) {
          this.castleOnMap[i] = (i == 4 ? true : assetNames.contains("castle" + i + ".bin"));
        }
        // Owned castles are marked purchased again on each rebuild of castleOnMap.
        for (int i = 0; i < this.ownedCastles.length; i++) {
          this.progress.markPurchased(this.ownedCastles[i]);
        }
      }
      catch (IOException ioException) {}
    }
    // With no saved castle, the map focuses on the first owned castle, so ownedCastles must not
    // be empty.
    int castleIndex = this.prefs[2];
    if (castleIndex < 0) {
      castleIndex = this.ownedCastles[0];
    }
    // Stored progress is synced each time the map opens.
    this.storage.sync();
    this.mapScreen.focusTarget(castleIndex, this.mapBounds, this.screenRect);
    // If a castle still needs its advert, that dialog (state 96) shows before the map, and button
    // 13 then moves to state 10.
    int requiredAdvert = getRequiredAdvert();
    if (requiredAdvert >= 0)
    {
      // It is marked before the dialog opens, so the next openMap reaches the next castle that
      // qualifies.
      this.progress.markAdvertised(requiredAdvert);
      openDialog(25, 26, new int[] { 13 }, new int[] { requiredAdvert });
      setState(96);
    }
    else
    {
      setState(10);
    }
  }
  
  @Override
  public boolean isVisited(int castleIndex)
  {
    return this.progress.isVisited(castleIndex);
  }
  
  public int getRequiredAdvert()
  {
    // Returns the lowest qualifying index: on the map, not castle 4, not purchased, not yet
    // advertised and with free levels. It returns -1 when none qualifies.
    for (int i = 0; i < 8; i++) {
      if ((this.castleOnMap[i]) && (i != 4)) {
        if ((!this.progress.isPurchased(i)) && (!this.progress.isAdvertised(i)) && ((this.freeLevels != null) && (i < this.freeLevels.length) && (this.freeLevels[i].length > 0))) {
          return i;
        }
      }
    }
    return -1;
  }
  
  public void checkTutorial()
  {
    // The tutorial fires on the first retry of levels 4 to 11, and only while no skip has been
    // used for this castle's key.
    if ((this.canShowTutorial) && (this.retryCount == 1) && (this.currentLevel >= 4) && (this.currentLevel < 12))
    {
      int key = this.currentCastle.getCount(0);
      if (this.progress.countSkipped(key) == 0)
      {
        openDialog(18, 19, new int[] { 13 }, new int[0]);
        setState(94);
        this.canShowTutorial = false;
        this.fadeOutEffect.hide();
        return;
      }
    }
    // Without the tutorial, a visible fade-out overlay is dismissed.
    if (this.fadeOutEffect.isVisible()) {
      this.fadeOutEffect.dismiss();
    }
  }
  
  public void unlockAchievement(int eventId)
  {
    if (this.gameServices != null) {
      this.gameServices.unlockAchievement(eventId);
    }
  }
  
  public void stopMusic()
  {
    setBGM(-1);
    playSound(0);
  }
  
  @Override
  public void openHelp(int page)
  {
    super.openHelp(page);
    // The state is saved after super.openHelp runs and before the switch to 80, so closing help
    // can return to it.
    this.previousState = this.state;
    setState(80);
  }
  
  public void onHintUsed()
  {
    this.hintCount += 1;
    playSound(4);
  }
  
  public void startEvent(int eventId)
  {
    // eventPos 0 makes advanceDialogue's first call scan the whole event script for pendingEvent.
    this.pendingEvent = eventId;
    this.eventPos = 0;
    this.scriptDone = false;
    setSpeaker(-1, -1);
    this.fadeOutEffect.hide();
    setState(1);
  }
  
  public void onTap()
  {
    this.tapCount += 1;
  }
  
  public boolean isSoundOn(int index)
  {
    // Reads prefs by index; only index 0, the sound switch, is used by this code.
    return this.prefs[index] != 0;
  }
  
  public void onSwipe()
  {
    this.swipeCount += 1;
  }
  
  public boolean isToggled(int index)
  {
    return this.toggles[index];
  }
  
  public void startEnding()
  {
    setBGM(-1);
    playSound(2);
  }
  
  public void reportCastleComplete()
  {
    // Castle 4 passes -1 to unlockAchievement.
    unlockAchievement(achievementIds[this.currentCastle.index]);
  }
  
  public void advanceScript()
  {
    // scriptDone stays true unless a record for currentLevel is found at or after scriptPos.
    this.scriptDone = true;
    // script records are four bytes long; the first byte is the level
    for (int startPos = this.scriptPos; this.scriptPos < this.levelScript.length; this.scriptPos += 4)
    {
      // The level byte is read signed.
      int entryLevel = this.levelScript[(this.scriptPos + 0)];
      if (this.currentLevel == entryLevel)
      {
        this.scriptDone = false;
        break;
      }
      // Only a call starting at position 0 scans forward. Later calls check just the record at
      // scriptPos, so a level's records must be contiguous. With records for levels 3, 5, 5 and
      // currentLevel 5, the first call shows the record at byte 4, the next shows byte 8, and the
      // third finds nothing and ends.
      if (startPos > 0) {
        break;
      }
    }
    if (!this.scriptDone)
    {
      // Bytes 2 and 3 give the title layout; byte 1 is not read here.
      layoutTitle(this.levelScript[(this.scriptPos + 2)], this.levelScript[(this.scriptPos + 3)], this.boardRenderer);
      this.scriptPos += 4;
    }
  }
  
  /**
   * Advances the dialogue one step and sets scriptDone when nothing is left. In scripted mode it
   * reads four-byte event records, matching byte 0 against pendingEvent, and uses the same "only
   * the first call scans" rule as advanceScript. In epilogue mode it steps through epilogueLines, starting
   * from epilogueIndex -1.
   */
  @Override
  public void advanceDialogue()
  {
    this.scriptDone = true;
    if (!this.epilogue)
    {
      int startPos = this.eventPos;
      while (this.eventPos < this.eventScript.length)
      {
        int entryEvent = this.eventScript[(this.eventPos + 0)];
        if (entryEvent == this.pendingEvent)
        {
          this.scriptDone = false;
          break;
        }
        if (startPos > 0) {
          break;
        }
        this.eventPos += 4;
      }
      if (!this.scriptDone)
      {
        // Byte 1 is passed signed. Byte 3 is masked to 0 to 255.
        setSpeaker(this.eventScript[(this.eventPos + 1)], this.eventScript[(this.eventPos + 3)] & 0xFF);
        this.eventPos += 4;
      }
      return;
    }
    this.epilogueIndex += 1;
    // When the lines run out, scriptDone stays true and onFrame ends the dialogue.
    if (this.epilogueIndex >= this.epilogueLines.length) {
      return;
    }
    this.scriptDone = false;
    int label = this.epilogueLines[this.epilogueIndex];
    // A negative entry stands for the reward list. Each call shows one reward and moves
    // epilogueIndex back so the same entry is visited again. With epilogueLines {a, -1, b} and rewards
    // {r0, r1}, the labels run a, r0, r1, b. rewardIndex is never reset here, so a second negative
    // entry shows nothing and is skipped.
    if (label < 0)
    {
      int[] rewards = this.rewardLines[this.currentCastle.index];
      this.rewardIndex += 1;
      this.showPreview = (this.rewardIndex < rewards.length);
      // The rewards are used up, so this recurses once to move on to the next epilogue line.
      if (!this.showPreview)
      {
        advanceDialogue();
        return;
      }
      label = rewards[this.rewardIndex];
      this.epilogueIndex -= 1;
    }
    setLabel(0, label);
  }
  
  public void skipEvent()
  {
    // Clears the highlight, stops all sounds and marks the script done, so onFrame finishes state
    // 1 on its next update.
    GameState.setHighlight(-1);
    playSound(-1);
    this.scriptDone = true;
  }
  
  public boolean savePrefs()
  {
    return PrefsStore.save(this.activity, "prefs", this.prefs);
  }
  
  public boolean loadPrefs()
  {
    byte[] stored = PrefsStore.load(this.activity, "prefs");
    if (stored != null)
    {
      // Stored bytes overwrite prefs from the start. A shorter record keeps the defaults for the
      // remaining entries and returns false.
      System.arraycopy(stored, 0, this.prefs, 0, stored.length);
      if (stored.length == this.prefs.length) {
        return true;
      }
    }
    return false;
  }
  
  public void setBGM(int track)
  {
    if (this.musicPlayer != null)
    {
      // Recorded even while sound is off, so the sound-on button can replay it.
      this.savedBGM = track;
      if (track < 0) {
        // Any negative track fades out over 700 rather than stopping at once.
        this.musicPlayer.fadeOut(700);
      } else if (isSoundOn(0)) {
        this.musicPlayer.play(track, true);
      }
    }
  }
  
  /**
   * enterState runs on every call, even when the state does not change.
   */
  public void setState(int newState)
  {
    // state is assigned before enterState runs, so enterState and anything it calls already see
    // the new state.
    this.state = newState;
    enterState(newState, this.currentCastle);
  }
}
