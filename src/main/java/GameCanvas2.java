/*
 * Runs one level of the game on a 128×160 screen. startLevel resets the per-level flags, picks an
 * asset set and starts a thread whose run() loads images and the level map while raising
 * loadProgress. Until run() clears loading, paint shows only the loading screen and handleKeys
 * ignores input. After that, each handleKeys tick goes to exactly one state in a fixed priority:
 * failure, result/part/ending, intro dialog, goal message, pause, then normal play. paint draws
 * the view that matches the same flags. failLevel and completeLevel switch the game into the
 * failure or result state and clear the saved game.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 implements Runnable
{
    //引擎
    static BackgroundView engine = null;
    //当前屏幕
    static Level player = null;
    //菜单滚动偏移
    static int menuScroll = 0;
    //已解锁的最大关卡
    static int unlockedLevel = 0;
    //关卡编号
    static int levelIndex = 0;
    /**
     * Asset set 0 to 3, chosen from levelIndex in startLevel and read by every artSet switch in
     * run(); it must be set before the loading thread starts.
     */
    static int artSet = 0;
    /**
     * True only while checkReturnToMenu runs from the pause screen; false at every other point in
     * this class.
     */
    static boolean suppressInput;
    
    /**
     * Failure and result are checked first in handleKeys, so while either is true no gameplay
     * update, clock advance or camera move happens.
     */
    private boolean showingFailed = false;
    private boolean showingResult = false; 
    /**
     * showingPart and showingEnding are only set while showingResult is still true, so they refine
     * the result state rather than replace it.
     */
    private boolean showingPart = false;
    private boolean showingEnding = false;
    private boolean showingDialog = false; //是否显示対话框
    /**
     * Static because the static showMenu(-10) sets it; while true, handleKeys only scrolls the
     * goal message and the game clock stands still.
     */
    private static boolean waitingConfirm = false;
    /**
     * Set when the goal message must appear: by startLevel for a fresh non-intro level, or when
     * the intro dialog is dismissed. It is consumed on the first gameplay tick after loading.
     */
    private boolean pendingLevelStart = false;
    private boolean showingPause = false;
    private boolean showingEntries = false; //是否显示菜单
    private String[] entryLabels;
    /**
     * Set in startLevel before the loader thread starts and cleared as run()'s last step; it gates
     * both paint and handleKeys.
     */
    private boolean loading = false;
    static Image backgroundImg;
    static Image timerIcon;
    static Image score;
    /**
     * Recomputed every gameplay tick from BackgroundView.isWall at the player's cell; when false,
     * player.update runs even if key bit 0x20000 is pressed.
     */
    public boolean canReachTarget;
    /**
     * Built lazily by failLevel or completeLevel and nulled by run(), so each load gets a fresh
     * failure or success label.
     */
    static Label currentEntry = null;
    
    static Label pauseEntry;
    static Label resultEntry;
    /**
     * Equals levelIndex after completeLevel; Plane.partVisible entries 0 through this value are
     * shown, and the rest are hidden.
     */
    private int menuLevelIndex;
    /**
     * Index into Localization.strings for the current level's title, from the same level-to-index
     * table in showMenu(-10) and completeLevel; it is reused in the result message.
     */
    private static int titleIndex;
    

    /**
     * Created anew by each completeLevel and drawn by paint only while showingPart is true.
     */
    private static Plane plane;

    //分数板上的数字边界
    static final byte[] digitOffsets = {
            0, 5, 11, 17, 24, 30, 36, 42, 48, 54, 60,63,72};
    //游戏耗时
    static long elapsedMs;
    //游戏结果文本
    static String resultText;
    
    //single GameCanvas2
    static GameCanvas2 instance;
    
    /**
     * 0 in normal play; 1 after key bit 0x20000 is taken in play. In phase 1, held keys start
     * BackgroundView moves instead of player updates, and the HUD shows timerIcon.
     */
    public static int phase = 0;
    
    /**
     * Where drawHud places timerIcon. run() sets x to 2 and y to the digit strip's height, so the
     * icon sits just below the digits.
     */
    private int imageX = 0;
    private int imageY = 0;
    
    /**
     * Percent shown by drawLoading. run() raises it in steps of 10 (0, 1, 10 … 100) as each group
     * of images is loaded.
     */
    static int loadProgress;
    
    boolean dialogDismissed = false;
    
    
    /**
     * Registers the single instance and the shared engine before startLevel, because the loader
     * thread and the static methods reach this object through these fields.
     */
    public GameCanvas2(int level) {
    	instance = this;
        GameCanvas2.engine = BackgroundView.instance;
        GameCanvas2.levelIndex = level;
        GameCanvas2.suppressInput = false;
        this.canReachTarget = true;
        this.startLevel();
      
    }
    
    
    /**
     * Runs on the thread started by startLevel. Images guarded by null checks are loaded once for
     * the whole session; images chosen by artSet are replaced on every call. The level data and
     * the flag are then built, and loading is cleared last so input and painting resume only when
     * everything is ready.
     */
    public final void run() {
    	
        loadProgress = 0;
        currentEntry = null;
        
        player = null;
        
        SaveState.reset();
        
        // The previous level's player and label are dropped just before this, so collecting and
        // yielding ten times lets that memory be reclaimed before the large images load.
        System.gc();
        for (int i = 0; i < 10; ++i) {
            Thread.yield();
        }
         
        loadProgress = 1;
        // Images guarded by a null check load once and are kept across levels. Those chosen by
        // artSet are reloaded on every start.
        if (Ball.image == null) {
            Ball.image = MainCanvas.loadImage(18739, 226, 1);
        }
        if (backgroundImg == null) {
        	backgroundImg = MainCanvas.loadImage(18502, 237, 1);
        }
        // The height is read only when the digit strip loaded; otherwise imageX and imageY stay at
        // their old values.
        if (backgroundImg != null) {
        	GameCanvas2.this.imageX = 2;
        	GameCanvas2.this.imageY = backgroundImg.getHeight();
             
        }
        if (timerIcon == null) {
        	timerIcon = MainCanvas.loadImage(18965, 374, 1);
        }
        if (score == null) {
        	score = MainCanvas.loadImage(19339, 303, 1);
        	
        }
        
        if (timerIcon != null)
        {
            timerIcon.getWidth();
            timerIcon.getHeight();
        }

        loadProgress = 10;
        // Level.sprite is shared by all four asset sets, so it is loaded only once.
        if (Level.sprite == null) {
            Level.sprite = MainCanvas.loadImage(0, 4249, 2);
        }

        switch (GameCanvas2.artSet) {
            case 0:
                Level.bigSprite = MainCanvas.loadImage(4249, 1652, 2);
                break;
            case 1:
                Level.bigSprite = MainCanvas.loadImage(5901, 1799, 2);
                break;
            case 2:
                Level.bigSprite = MainCanvas.loadImage(7700, 1778, 2);
                break;
            case 3:
                Level.bigSprite = MainCanvas.loadImage(9478, 1758, 2);
                break;
            default:
                Level.bigSprite = MainCanvas.loadImage(4249, 1652, 2);
        }

        switch (GameCanvas2.artSet) {
            case 0:
                BackgroundView.tileImage = MainCanvas.loadImage(1680, 3457, 1);
                BackgroundView.barImage = MainCanvas.loadImage(16116, 550, 1);
                break;
            case 1:
                BackgroundView.tileImage = MainCanvas.loadImage(5137, 3419, 1);
                BackgroundView.barImage = MainCanvas.loadImage(16666, 612, 1);
                break;
            case 2:
                BackgroundView.tileImage = MainCanvas.loadImage(8556, 3415, 1);
                BackgroundView.barImage = MainCanvas.loadImage(17278, 612, 1);
                break;
            case 3:
                BackgroundView.tileImage = MainCanvas.loadImage(11971, 3410, 1);
                BackgroundView.barImage = MainCanvas.loadImage(17890, 612, 1);
                break;
        }

        loadProgress = 20;

        switch (GameCanvas2.artSet) {
            case 0:
                Smoke.smokeImage = MainCanvas.loadImage(11236, 642, 2);
                break;
            case 1:
                Smoke.smokeImage = MainCanvas.loadImage(11878, 731, 2);
                break;
            case 2:
                Smoke.smokeImage = MainCanvas.loadImage(12609, 731, 2);
                break;
            case 3:
                Smoke.smokeImage = MainCanvas.loadImage(13340, 731, 2);
                break;
            default:
                Smoke.smokeImage = MainCanvas.loadImage(11236, 642, 2);
        }

        loadProgress = 30;

        switch (GameCanvas2.artSet) {
            case 0:
            	Walker2.image = MainCanvas.loadImage(14071, 673, 2);
                break;
            case 1:
            	Walker2.image = MainCanvas.loadImage(14744, 727, 2);
                break;
            case 2:
            	Walker2.image = MainCanvas.loadImage(15471, 727, 2);
                break;
            case 3:
            	Walker2.image = MainCanvas.loadImage(16198, 727, 2);
                break;
            default:
            	Walker2.image = MainCanvas.loadImage(14071, 673, 2);
        }

        loadProgress = 40;
        switch (GameCanvas2.artSet) {
            case 0:
            	Walker.walkImage = MainCanvas.loadImage(16925, 959, 2);
                break;
            case 1:
            	Walker.walkImage = MainCanvas.loadImage(17884, 1114, 2);
                break;
            case 2:
            	Walker.walkImage = MainCanvas.loadImage(18998, 1114, 2);
                break;
            case 3:
            	Walker.walkImage = MainCanvas.loadImage(20112, 1114, 2);
                break;
            default:
            	Walker.walkImage = MainCanvas.loadImage(16925, 959, 2);
        }

        loadProgress = 50;
        if (Enemy.image == null) {
        	Enemy.image = MainCanvas.loadImage(21226, 974, 2);
        }

        loadProgress = 60;

        switch (GameCanvas2.artSet) {
            case 0:
            	Chaser.chaserImage = MainCanvas.loadImage(22200, 1276, 2);
                break;
            case 1:
            	Chaser.chaserImage = MainCanvas.loadImage(23476, 1439, 2);
                break;
            case 2:
            	Chaser.chaserImage = MainCanvas.loadImage(24915, 1439, 2);
                break;
            case 3:
            	Chaser.chaserImage = MainCanvas.loadImage(26354, 1439, 2);
                break;
            default:
            	Chaser.chaserImage = MainCanvas.loadImage(22200, 1276, 2);
        }

        loadProgress = 70;
        
        switch (GameCanvas2.artSet) {
            case 0:
                Monster.monsterImage = MainCanvas.loadImage(27793, 331, 2);
                break;
            case 1:
                Monster.monsterImage = MainCanvas.loadImage(28124, 404, 2);
                break;
            case 2:
                Monster.monsterImage = MainCanvas.loadImage(28528, 404, 2);
                break;
            case 3:
                Monster.monsterImage = MainCanvas.loadImage(28932, 404, 2);
                break;
            default:
                Monster.monsterImage = MainCanvas.loadImage(27793, 331, 2);
        }

        loadProgress = 80;

        if (Sentry.headImage == null) {
        	Sentry.headImage = MainCanvas.loadImage(29336, 401, 2);
        }

        if (Sentry.bodyImage == null) {
        	Sentry.bodyImage = MainCanvas.loadImage(29737, 231, 2);
        }

        if (pauseEntry == null) {
            pauseEntry = new Label(Localization.strings[17], 0);
        }
        
         loadProgress = 90;

        // savedLevel above -1 means a saved game exists: the level is restored and the elapsed
        // time resumes from savedTime. failLevel and completeLevel set it back to -1, so a
        // finished level starts fresh next time.
        if (MainCanvas.savedLevel > -1) {
            BackgroundView.loadSavedLevel(GameCanvas2.levelIndex);
            GameCanvas2.elapsedMs = MainCanvas.savedTime;
        } else {
            BackgroundView.loadLevel(GameCanvas2.levelIndex);
        }

        // Level.current is only valid after loadLevel or loadSavedLevel. The flag is placed at its
        // tile times 24 px, so column 5 gives x = 120.
        player = Level.current;
        //旗帜
        new Flag(Level.flagColumn * 24, Level.flagRow * 24);
        
        loadProgress = 100;

        // The pause screen sets its own title text, so the default play title is written here only
        // when not paused.
        if (!showingPause)
        {
            MainCanvas.showTitle(null, Localization.strings[17]);
        }
        
        // This must stay the final step: once loading is false, the UI thread starts updating and
        // drawing the level built above.
        loading = false;
        
    }

    

    /**
     * Called by the constructor, by restart after failure and by advancing to the next level. It
     * resets the failure, result, part, ending and pause flags, the clock and the death flag, then
     * starts a fresh loader thread. showingDialog and waitingConfirm are not reset here.
     */
    public final void startLevel() {
    	loading = true;
		menuActive = false;
		this.showingFailed = false;
        this.showingResult = false;
        this.showingPart = false;
        this.showingEnding = false;
        this.showingPause = false;
        Level.died = false;
        GameCanvas2.elapsedMs = 0L;
        showingEntries = false;
        entryLabels = null;
        MainCanvas.showTitle(null, null);
        Counter.refreshLabel();
        // Levels map to the four asset sets read in run(): 0, 1, 8, 9 use set 0, 2 and 3 use set
        // 1, 4 and 5 use set 2, 6 and 7 use set 3. Any other index falls back to 0. This keeps
        // artSet within the cases of run()'s switches, including the terrain switch that has
        // no default.
        switch (GameCanvas2.levelIndex) {
            case 0:
            case 1:
            case 8:
            case 9:
                GameCanvas2.artSet = 0;
                break;
            case 2:
            case 3:
                GameCanvas2.artSet = 1;
                break;
            case 4:
            case 5:
                GameCanvas2.artSet = 2;
                break;
            case 6:
            case 7:
                GameCanvas2.artSet = 3;
                break;
            default:
                GameCanvas2.artSet = 0;
        }
        // artSet has already been chosen above, because run() reads it as soon as the thread
        // starts.
        new Thread(this).start();
        GameCanvas2.phase = 0;
        // With a saved game, no intro or goal message is shown. Level 0 starts with the intro
        // dialog, whose dismissal sets pendingLevelStart. Any other level sets pendingLevelStart
        // directly.
        if (MainCanvas.savedLevel < 0) {
            if (GameCanvas2.levelIndex == 0) {
                this.showMessage(Localization.strings[101]);
                return;
            }

            this.pendingLevelStart = true;
        }
    }

    //渲染场景
    public final void paint(Graphics g) {
    	
        // Ending and part screens take precedence and skip the world. When loading is true, only
        // the loading screen is drawn.
        if (GameCanvas2.this.showingEnding) {
            BackgroundView.drawBackground(g);
            MainCanvas.drawPagedList(g, 64, 0,
            		160 - MainCanvas.getRowHeight(), 1);
            return;
        }

        if (GameCanvas2.this.showingPart) {
            BackgroundView.drawBackground(g);
            MainCanvas.drawPagedList(g, 64, 0, 40, 1);
            plane.draw(g, 7, 40);
            return;
        }

        // The map, HUD and overlays are drawn only after loading; otherwise control falls through
        // to drawLoading.
        if (!loading) {
            BackgroundView.drawMap(g);

            if (backgroundImg != null) {
            	GameCanvas2.this.drawHud(g);
            }
            // drawHud narrows the clip to single digit glyphs, so the full 128×160 clip is
            // restored before any overlay is drawn.
            g.setClip(0, 0, 128, 160);
            if (showingDialog)
            {
            	drawDialog(g);
            }
            else if (menuActive && !showingEntries)
            {
            	drawPanel(g);
            }
            // The failure or result labels are centred on y 80. Returning here keeps the pause and
            // menu overlays from drawing on top of them.
            if (showingFailed || showingResult)
            {
                g.setClip(0, 0, 128, 160);
                if (currentEntry != null)
                {
                	currentEntry.draw(g, 128 / 2, 80, 1 | 0x2);
                }
                
                if (showingResult && resultEntry != null)
                {
                    // The result line sits half a line plus 2 px below the centre label;
                    // completeLevel always creates currentEntry before it sets showingResult.
                    resultEntry.draw(g, 128 / 2, 80 + currentEntry.getLineHeight() / 2 + 2, 1 | 0x10);
                }
                return;
            }
            else if (!showingEntries && showingPause && !showingDialog && !waitingConfirm)
            {
            	// The pause label is drawn only when no dialog, goal message or entry menu is
            	// open, so overlays never stack.
            	g.setClip(0, 0, 128, 160);
                GameCanvas2.pauseEntry.draw(g, 128 / 2 , 80, 1 | 0x2);
            }
            else if (showingEntries)
            {
            	// drawMenu returns at once while entryLabels is null.
            	drawMenu(g);
            }
            return;
        }
        // Reached only while loading is true.
        drawLoading(g);
    }

    //key board listener 
    public final void handleKeys(int keys, int held, int released, int delta)
    {
        
    	// While run() is still loading, all input is dropped and the clock does not advance.
    	if (loading) return;
        
        // On the failure screen, key bit 0x10 or a fresh touch restarts the same level; otherwise
        // checkReturnToMenu decides whether to leave.
        if (showingFailed)
        {
            if (menuActive)
            {
                scrollMenu(keys, delta);
            }
            MainCanvas.showTitle(Localization.strings[20], Localization.strings[13]);
            // While transitioning stays true, an active touch no longer counts as a press, so one
            // touch cannot trigger two screens.
            if ((keys & 0x10) == 0 && (!MainCanvas.isTouchActive() || MainCanvas.transitioning))
            {
            	MainCanvas.checkReturnToMenu();
            } else {
                // transitioning is set before the state changes, so the touch that caused it is
                // not read again on later ticks.
                MainCanvas.transitioning = true;
                startLevel();
            }
        }
        else if (showingResult) {
        	
        	
        	// Screens after a finished level: the result screen, then the part screen on a press,
        	// then the next level. After level 9, the ending screen comes instead.
        	if (showingEnding)
        	{
        		MainCanvas.showTitle(null, Localization.strings[13]);
        		MainCanvas.checkReturnToMenu();
        		return;
        	}
        	// On the part screen after level 9, a press moves on to the ending text and nothing
        	// else happens this tick.
        	if (showingPart){
        		if (levelIndex == 9)
        		{
        			 MainCanvas.showTitle(Localization.strings[21], null);
        			// The empty branch means no press yet: the part screen simply stays up.
        			if ((keys & 0x10) == 0 && (!MainCanvas.isTouchActive() || MainCanvas.transitioning)) {
        				
        	        }else {
        	        	MainCanvas.transitioning = true;
        	        	showingPart = false;
        	        	showingEnding = true;
        	        	MainCanvas.showMessage(null, Localization.strings[100]);
        	        }
        			return;
        		}
        		 MainCanvas.showTitle(Localization.strings[21], Localization.strings[13]);
        		// levelIndex < 9 keeps the next start within levels 0 to 9. The index rises first,
        		// so startLevel picks the new level's art set and load.
        		if (levelIndex < 9 && ((keys & 0x10) != 0 || (MainCanvas.isTouchActive() && !MainCanvas.transitioning))) {
        	   	        	MainCanvas.transitioning = true;
        	   	        	showingPart = false;
        	   	        	levelIndex++;
        	   	        	startLevel();
        	   	           return;
        	   	        }
        		// Without a press, checkReturnToMenu may leave; when it returns true, the part
        		// screen is closed.
        		if (MainCanvas.checkReturnToMenu()) {
        			showingPart = false;
        		}
        	}
        	else{
        	
        		MainCanvas.showTitle(Localization.strings[21], null);
        		// A press on the result screen moves to the part screen and shows strings[99]
        		// followed by this level's title.
        		if ((keys & 0x10) != 0 || (MainCanvas.isTouchActive() && !MainCanvas.transitioning)) {
        	   	        	MainCanvas.transitioning = true;
        	   	        	showingPart = true;
        	   	        	
        	   	        	if (levelIndex == 9)
        	   	        	{
        	   	        		MainCanvas.showMessage(null, Localization.strings[99] + " " + Localization.strings[titleIndex]+"!");
		   	        			
        	   	        	}
        	   	        	else{
        	   	        		MainCanvas.showMessage(null, Localization.strings[99] + " " + Localization.strings[titleIndex]+"!");
        	   	        	}
        	   	           return;
        	   	        }
        	}
        }
        else if (showingDialog) {
        	// The intro dialog owns all input until handleDialog closes it.
        	MainCanvas.showTitle(Localization.strings[21], null);
            handleDialog(keys);
        }
        else if (waitingConfirm)
        {
            // The goal message from showMenu(-10) is up; scrollMenu clears waitingConfirm when it
            // is dismissed.
            scrollMenu(keys, delta);
            MainCanvas.showTitle(Localization.strings[21], null);
        }
        else if (showingPause)
        {
            // Without a press, checkReturnToMenu runs with suppressInput raised, and any pending
            // goal confirmation is dropped.
            if ((keys & 0x10) == 0 && (!MainCanvas.isTouchActive() || MainCanvas.transitioning)) {
            	// suppressInput is raised only for the length of this call and lowered right after
            	// it.
            	suppressInput = true;
                MainCanvas.checkReturnToMenu();
                suppressInput = false;
                waitingConfirm = false;
            } else {
                // Resuming from pause; the title text then depends on whether a message panel is
                // open or pods are held.
                MainCanvas.transitioning = true;
                showingPause = false;
                if (menuActive) {
                    MainCanvas.showTitle(Localization.strings[21], Localization.strings[17]);
                    return;
                }
                // Pods held: strings[82] is added as the left title, matching the title set during
                // play.
                if (Level.podCount > 0) {
                    MainCanvas.showTitle(Localization.strings[82], Localization.strings[17]);
                    return;
                }
                MainCanvas.showTitle(null, Localization.strings[17]);
            }
        } else {
        	
        	// 坐标为16.16定点数
        	if(BackgroundView.isWall(Level.current.posX >> 16, Level.current.posY >> 16))
			{
				canReachTarget = true;
			}
			else canReachTarget = false;
        	
            // The clock and the world advance only in this branch, so paused, dialog and result
            // states freeze both.
            elapsedMs += delta;
            engine.update(delta);
            SaveState.advance(delta);
            // An open message panel takes the tick's input and turns canReachTarget off, so the
            // player is not updated this tick.
            if (menuActive)
            {
            	canReachTarget = false;
            	scrollMenu(keys, delta);
            }
            else if (phase == 1)
            {	
            	// isMenuOpen always returns false, so only key bit 0x20000 leaves phase 1 and
            	// returns to normal play.
            	if ((keys & 0x20000) != 0 || (isMenuOpen() && !MainCanvas.transitioning)) {
            		MainCanvas.transitioning = true;
            		phase = 0;
            	}
            
            }
            else if((keys & 0x20000) == 0 && (!isMenuOpen() || MainCanvas.transitioning) || Level.isWalking() || !canReachTarget)
            {
            	// isMenuOpen is always false, so the player updates unless key bit 0x20000 is set
            	// while not walking and canReachTarget is true. In that case the else branch below
            	// switches to phase 1.
            	player.update(keys, held, delta);
            	if (Level.podCount > 0) {
            		MainCanvas.showTitle(Localization.strings[82], Localization.strings[17]);
            	}
            	else{
            		MainCanvas.showTitle(null, Localization.strings[17]);
            	}
            	
            }
            else {
                    // Entering phase 1 replaces the player update for this tick; the move handling
                    // below runs in the same tick.
                    MainCanvas.transitioning = true;
                    phase = 1;
                }
            if (phase == 1) {
            	MainCanvas.showTitle(null, Localization.strings[17]);
            	// The masks are tested in this order, so when bits of several masks are held, the
            	// first match decides: 0x804 gives move 2, 0x2008 gives 3, 0x201 gives 0 and
            	// 0x8002 gives 1.
            	if ((held & 0x804) != 0) {
            		BackgroundView.instance.startMove(2);
            	} else if ((held & 0x2008) != 0) {
                    BackgroundView.instance.startMove(3);
                } else if ((held & 0x201) != 0) {
                    BackgroundView.instance.startMove(0);
                } else if ((held & 0x8002) != 0) {
                    BackgroundView.instance.startMove(1);
                }
            } else {
                // In phase 0 the camera follows on its own; in phase 1 it moves only through
                // startMove.
                BackgroundView.updateCamera();
            }

            // commit runs once per gameplay tick, after advance, the player update and the camera
            // step.
            SaveState.commit();
            
            // && binds tighter than ||, so dialogDismissed only gates the isLoading path; the key
            // bit 32 opens the pause screen on its own.
            if ((keys & 32) != 0 || (MainCanvas.isLoading() && !MainCanvas.transitioning) && !this.dialogDismissed) {
                MainCanvas.transitioning = true;
                this.showPause();
            }

            // The goal message waits until the first gameplay tick after loading, because
            // showMenu(-10) needs levelIndex and Counter.maxValues for the new level.
            if (pendingLevelStart) {
                pendingLevelStart = false;
                showMenu(-10);
            }
        }
    }

    /**
     * Always false, which reduces every condition that uses it to its key test alone.
     */
    private static boolean isMenuOpen() {
        return false;
    }

    /**
     * Opening pause when already paused does nothing, so repeated triggers keep the first title.
     * Pause and the entry menu are mutually exclusive.
     */
    public final void showPause() {
        if (!this.showingPause) {
            MainCanvas.showTitle(Localization.strings[19], Localization.strings[13]);
            this.showingPause = true;
            this.showingEntries = false;
        }
    }

    //显示选项
    static void showMenu(int kind) {
    	
        // Per-level texts sit in blocks of four starting at strings[31]. For example, levelIndex 0
        // with kind 2 gives index 33. Negative kinds -10 and -11 do not use index.
        int base = 31 + 4 * GameCanvas2.levelIndex;
        int index = base + kind;
        Object title = null;
        String bodyTitle = null;
        // Kind -10 builds the goal text from the level title, the counter target and fixed
        // phrases, then sets waitingConfirm so play is held until it is dismissed.
        if (kind == -10) {
        	
            switch (GameCanvas2.levelIndex)
            {
                case 0:
                    titleIndex = 89;
                    break;
                case 1:
                    titleIndex = 90;
                    break;
                case 2:
                    titleIndex = 93;
                    break;
                case 3:
                    titleIndex = 91;
                    break;
                case 4:
                    titleIndex = 92;
                    break;
                case 5:
                	titleIndex = 94;
                    break;
                case 6:
                	titleIndex = 95;
                    break;
                case 7:
                	titleIndex = 96;
                    break;
                case 8:
                	titleIndex = 97;
                    break;
                case 9:
                	titleIndex = 98;
                    break;
            }
            // Lines are wrapped to 116 px, the panel width of 120 minus a 2 px margin on each
            // side.
            menuItems = MainCanvas.wrapTextByFont(
            		Localization.strings[86] + " " + Localization.strings[titleIndex]+" "+
            				Localization.strings[87]+" "+ Counter.maxValues[levelIndex] +" "+
            				Localization.strings[88] + "." ,
    					116, 1);
             bodyTitle = Localization.strings[86] + " " + Localization.strings[titleIndex]+" "+
            		Localization.strings[87]+" "+ Counter.maxValues[levelIndex] +" "+
            		Localization.strings[88] + "." ;
            
            waitingConfirm = true;
        }
        else if (kind == -11) {
        	menuItems = MainCanvas.wrapTextByFont(Localization.strings[102], 116, 1);
            bodyTitle = Localization.strings[102];
        }
        else {
        	// Any other kind shows the text at strings[index] for this level.
        	menuItems = MainCanvas.wrapTextByFont(Localization.strings[index], 116, 1);
            bodyTitle = Localization.strings[index];
            
            // For index 33 the panel lines still come from strings[33], but the message body comes
            // from strings[104].
            if (index == 33)
            {
            	bodyTitle = Localization.strings[104];
            }
        }

        MainCanvas.showMessage(null, bodyTitle);
        
        // A new Label is made for each wrapped line, replacing the previous array, and the scroll
        // resets to the top.
        menuEntries = new Label[GameCanvas2.menuItems.length];
        
        for(int i = 0; i < GameCanvas2.menuItems.length; i++){
        	GameCanvas2.menuEntries[i] = new Label(GameCanvas2.menuItems[i], 1);
        }

        GameCanvas2.menuScroll = 0;
        GameCanvas2.menuActive = true;
        MainCanvas.showTitle(Localization.strings[21], Localization.strings[17]);
    }

    /**
     * step is the frame delta, so menuScroll counts elapsed time. Key bits 0x1090 or a fresh touch
     * close the panel and clear waitingConfirm, which resumes play on the next tick.
     */
    private static void scrollMenu(int keyFlags, int step) {
        GameCanvas2.menuScroll += step;
        MainCanvas.showTitle(Localization.strings[21], 
        		Localization.strings[17]);
        // The close test does not set transitioning, unlike the other screens.
        if ((keyFlags & 0x1090) != 0 || (MainCanvas.isTouchActive() 
        		&& !MainCanvas.transitioning)) 
        {
        	menuActive = false;   
        	waitingConfirm = false;
        	if (Level.podCount > 0) {
        		MainCanvas.showTitle(Localization.strings[82], Localization.strings[17]);
        	}
        	else{
        		MainCanvas.showTitle(null, Localization.strings[17]);
        	}
        	
        }
        else {
            // Without a close, the shared message text keeps scrolling.
            MainCanvas.scrollTextLines();
        }
    }

    /**
     * The panel is three text lines tall, plus the scroll arrow if one is loaded and a margin
     * above and below, and it sits right above the bottom row. For example, with 10 px lines, no
     * arrow and a 3 px margin, height is 36 and top is 124 minus the row height.
     */
    private static void drawPanel(Graphics g) {
    	int height = 3 * Label.lineHeightFor(1);
        if (MainCanvas.scrollArrow != null) {
            height += MainCanvas.scrollArrow.getHeight();
        }
        height += 2 * MainCanvas.listMargin;
    	int top = 160 - MainCanvas.getRowHeight() - height;
        int left = 4;
        int width = 128 - 2 * left;
        // Colours are 0xRRGGBB: a fill of 0x0008FF with a white outline, the same pair used by
        // drawDialog and drawMenu.
        g.setColor(2303);
        g.fillRoundRect(left, top, width, height, 8, 8);
        g.setColor(16777215);
        g.drawRoundRect(left, top, width, height, 8, 8);
        
        // The text is confined to the rounded box, 1 px inside its top and bottom edges.
        MainCanvas.drawPagedListOffset(g, 64,
                top + 1, 
                top + height - 1, 1);
    }

    /**
     * Opens the intro dialog; its text goes to MainCanvas's shared message, which drawDialog pages
     * through.
     */
    private void showMessage(String body)
    {
    	MainCanvas.showMessage(null, body);
        this.showingDialog = true;
        MainCanvas.showTitle(Localization.strings[21], null);
    }

    /**
     * Dismissal sets pendingLevelStart, so the goal message follows on the next gameplay tick,
     * once loading is done.
     */
    private void handleDialog(int keyFlags) {
        MainCanvas.scrollLabels(MainCanvas.textLabels, MainCanvas.pageItemCount);
        if ((keyFlags & 0x1090) != 0 || (MainCanvas.isTouchActive() 
        		&& !MainCanvas.transitioning)) {
            MainCanvas.transitioning = true;
            this.showingDialog = false;
            this.pendingLevelStart = true;
        }
    }

    /**
     * The box runs from y 4 down to the top of the bottom row (156 − rowHeight tall). The text
     * starts one line below the box top and is centred on x 64.
     */
    private static void drawDialog(Graphics g) {
        int height = 156 - MainCanvas.getRowHeight();
        int top = 4;
        int left = 4;
        int width = 128 - 2 * left;
        g.setColor(2303);
        g.fillRoundRect(left, top, width, height, 8, 8);
        g.setColor(16777215);
        g.drawRoundRect(left, top, width, height, 8, 8);
        MainCanvas.drawPagedList(g, 128 >> 0x01, top + Label.lineHeightFor(1), 160 - 2 * MainCanvas.getRowHeight() - Label.lineHeightFor(1), 1);
    }

    /**
     * Draws lives, the clock, up to three pod slots and the counter along the top edge. Lives and
     * clock digits are glyphs cut from the backgroundImg strip.
     */
    private void drawHud(Graphics g) {
    	// timerIcon shows only in phase 1, below the digit strip.
    	if(phase == 1)
		{
			g.drawImage(timerIcon, this.imageX, this.imageY, 0x14);
		}
    	int offset = 2;
        // Each life draws glyph 11 (9 px wide), so three lives fill x 2 to 29.
        for (int i = 0; i < Level.lives; i++) {
            offset += drawDigit(g, offset,2,11);
        }
        
        // Twice the width of glyph 0: 10 px, so the clock starts at x 54.
        int numZeroWidth = (digitOffsets[1] - digitOffsets[0]) << 1;
       int seconds = (int)(elapsedMs/1000) % 60;
       int minutes = (int)(elapsedMs/1000) / 60;
       
       // Two digits for minutes, glyph 10 (3 px) between, two for seconds. For 83,500 ms: 1 min 23
       // s draws 0, 1, glyph 10, 2, 3 at x 54, 59, 65, 68, 74.
       int posX = 128 / 2 - numZeroWidth;
       posX += drawDigit(g, posX, 2, minutes / 10);
       posX += drawDigit(g, posX, 2, minutes % 10);
       posX += drawDigit(g, posX, 2, 10);
       posX += drawDigit(g, posX, 2, seconds / 10);
       drawDigit(g, posX, 2, seconds % 10);
       
       // Three 11 px slots, 13 px apart, from 25 px right of centre: x 89, 102, 115. The last one
       // ends at 126. Slots beyond podCount, or with a null item, stay empty.
       int x = 128 / 2 + 25;
        g.setColor(0xefefef);
        for (int i = 0; i < 3; ++i)
        {
        	g.setClip(0, 0, 128, 160);
        	g.fillRoundRect(x, 2, 11, 11, 4, 4);
        	// A slot is filled only if it is below podCount and its pod exists; the 2 px inset
        	// centres the pod inside the 11 px slot.
        	if (i < Level.podCount && Level.pods[i] != null)
        	{
        		Level.pods[i].drawAt(g, x + 2, 4);
        	}
        	x += 13;
        }
        
        // Drawn after the slots, whose loop leaves the full-screen clip in place.
        Counter.drawLabel(g, 128 - 10, 12);
    }

    /**
     * Glyph num spans x offsets[num] to offsets[num+1] in the strip, so num must be 0 to 11. The
     * clip is set to that glyph's width and the image is shifted left by the glyph's start, so
     * only that glyph shows. The glyph width is returned so callers can advance x.
     */
    private static int drawDigit(Graphics g, int offset, int y, int num) {
    	g.setClip(offset, y, digitOffsets[num + 1] - digitOffsets[num], backgroundImg.getHeight());
        g.drawImage(backgroundImg, offset - digitOffsets[num], y, 0x14);
        return digitOffsets[num + 1] - digitOffsets[num];
    }
    
    /**
     * Shows the failure label. On death it also opens the -11 message. It plays sound 5, zeroes
     * the counter and clears and saves the game state, so the next start loads the level fresh.
     */
    final void failLevel() {
        // The label is made once per load, since run() resets currentEntry to null.
        if (currentEntry == null) {
        	currentEntry = new Label(Localization.strings[78], 0);
        }

        if (Level.died) {
            showMenu(-11);
        }

        this.showingFailed = true;
        MainCanvas.showTitle(Localization.strings[20], Localization.strings[13]);

        SceneManager.play(5);
        Counter.count = 0;

        // Clearing savedLevel before saveParams persists "no saved game", so a restart takes the
        // loadLevel path.
        MainCanvas.savedLevel = -1;
        MainCanvas.savedGame = null;
        MainCanvas.saveParams();
    }
    
    /**
     * Records success: it unlocks the next level, updates the best time, prepares the part screen
     * and clears the saved game. Level 9 gets its own label and title.
     */
    final void completeLevel() {
        if (currentEntry == null) {
            if (levelIndex == 9) {
                currentEntry = new Label(Localization.strings[79], 0);
                MainCanvas.showTitle(null, Localization.strings[13]);

            } else {
                currentEntry = new Label(Localization.strings[80], 0);
                MainCanvas.showTitle(Localization.strings[21], Localization.strings[13]);
            } 
        }

        SceneManager.play(4);

        // The unlock only grows and stops at level 9; completing an older level leaves a higher
        // unlockedLevel untouched.
        if (levelIndex < 9 && unlockedLevel <= levelIndex) {
            unlockedLevel = levelIndex + 1;
        }

        // bestTimes in whole seconds, with 0 meaning none yet. With a best of 95 s and 90,400 ms
        // elapsed, 90 < 95, so 90 is stored and strings[22] is shown; at 96 s the old best stays
        // and strings[23] is shown.
        if (MainCanvas.bestTimes[levelIndex] != 0 && MainCanvas.bestTimes[levelIndex] <= elapsedMs / 1000L) {
            resultText = Localization.strings[23] + " " + MainCanvas.formatTime(MainCanvas.bestTimes[levelIndex], false);
        } else {
            MainCanvas.bestTimes[levelIndex] = (int)(elapsedMs / 1000L);
            resultText = Localization.strings[22] + " " + MainCanvas.formatTime(MainCanvas.bestTimes[levelIndex], false);
        }

        resultEntry = new Label(resultText, 1);
        showingResult = true;
        MainCanvas.savedLevel = -1;
        MainCanvas.savedGame = null;

        // A new Plane for the part screen; its visible parts are set just below.
        plane  = new Plane();

        switch(levelIndex)
        {
        	case 0:
        		menuLevelIndex = 0;
        		titleIndex = 89;
        		break;
        	case 1:
        		menuLevelIndex = 1;
        		titleIndex = 90;
        		break;
        	case 2:
        		menuLevelIndex = 2;
        		titleIndex = 93;
        		break;
        	case 3:
        		menuLevelIndex = 3;
        		titleIndex = 91;
        		break;
        	case 4:
        		menuLevelIndex = 4;
        		titleIndex = 92;
        		break;
        	case 5:
        		menuLevelIndex = 5;
        		titleIndex = 94;
        		break;
        	case 6:
        		menuLevelIndex = 6;
        		titleIndex = 95;
        		break;
        	case 7:
        		menuLevelIndex = 7;
        		titleIndex = 96;
        		break;
        	case 8:
        		menuLevelIndex = 8;
        		titleIndex = 97;
        		break;
        	case 9:
        		menuLevelIndex = 9;
        		titleIndex = 98;
        		break;
        }
        
        // partVisible has ten entries. After level 3, entries 0 to 3 are true and 4 to 9 are
        // false.
        for (int i = 0; i <= menuLevelIndex;i++)
        {
        	Plane.partVisible[i] = true;
        }
        
        for (int i = menuLevelIndex + 1; i < 10;i++)
        {
        	Plane.partVisible[i] = false;
        }
        
        // Saved after savedLevel was cleared above, so the new best time and unlock are stored
        // together with no saved game.
        Counter.count = 0;
        MainCanvas.saveParams();
    }
    
    //加载画面
    private static void drawLoading(Graphics g) {
    	// Drawn on the UI thread while run() loads on its own thread; loadProgress is read as it
    	// stands.
    	BackgroundView.drawFill(g);
        g.setFont(MainCanvas.font);
        // levelIndex is zero-based, so level 0 shows as 1.
        MainCanvas.drawShadowText(g, Localization.strings[26] + " " + (GameCanvas2.levelIndex + 1) + " ...", 
        		128 / 2, 80, 0x1 | 0x10);
        MainCanvas.drawShadowText(g, "" + GameCanvas2.loadProgress + "%", 128 / 2,
        		80 + MainCanvas.lineHeight, 0x1 | 0x10);
    }

    /**
     * The box is centred on y 80, with a 4 px pad above and below the lines. Its size comes from
     * entryLabels, while the text comes from menuEntries.
     */
    private void drawMenu(Graphics g) {
        if (entryLabels == null) {
            return;
        }

        final int lineHeight = Label.lineHeightFor(1);
        int top = 80 - lineHeight * entryLabels.length / 2;
        int left = 10 - 6;
        int height = lineHeight * entryLabels.length + 2 * 4;   //menu height;
        int width = 128 - 2 * left;
        g.setColor(2303);
        g.fillRoundRect(4, top - 4, width, height, 8, 8);
        g.setColor(16777215);
        g.drawRoundRect(4, top - 4, width, height, 8, 8);
        
        if (menuEntries != null) {
            for (int i = 0; i < menuEntries.length; i++) {
                if (menuEntries[i] != null) {
                    menuEntries[i].draw(g, 128 / 2 , top, 1 | 0x10);
                    // Each row advances by 10/9 of its line height; with 9 px lines, rows are 10
                    // px apart.
                    top += menuEntries[i].getLineHeight() * 10 / 9;
                }
            }
        }
    }
    
    /**
     * One Label per wrapped line of the current message panel, rebuilt by each showMenu.
     */
    static Label[] menuEntries = null;

    /**
     * Wrapped text lines behind menuEntries, 116 px wide at most.
     */
    static String[] menuItems = null;

    /**
     * True while the message panel from showMenu is open; scrollMenu and startLevel clear it.
     */
    static boolean menuActive = false;
}
