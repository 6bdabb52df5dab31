/*
 * Runs a full-screen game on a single background thread that ticks about every 50 ms. Each tick
 * calls updateScreen, then repaint and serviceRepaints, and both dispatch on the same int state:
 * -1 splash, 0 title menu, 2 scrolling text, 3 about, 4 play, 5 and 10 level load, 9 a one-tick
 * hop to 5, 7 and 8 end screens, 201 ranking, 31 to 34 confirmation dialogs. Key callbacks only
 * raise boolean flags, and the update handlers act on them and drop them all with clearKeys, so
 * each press is used once. During play a pool of 50 Sprite slots holds three leaders and the
 * follower chains linked behind them through origin and copy; touching a follower moves it and
 * everything behind it into the other group. Five high scores are stored as ints in record 1 of a
 * RecordStore and rewritten whenever a game ends.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Five best scores with slot 0 the highest. loadScores fills them from the record store, and
     * insertScore keeps them in descending order and saves them after every change.
     */
    private int[] highScores = new int[5];

    /**
     * Shared canvas that getInstance creates lazily. The constructor itself does not assign it, so
     * a GameCanvas built directly with new is not stored here.
     */
    public static GameCanvas instance;

    /**
     * Animation clock advanced by run on every tick except while play is paused in state 4 or the
     * intro is running. drawMenuCursor uses it modulo 8 to bob the arrows, and drawSprites uses it
     * modulo 9 to pick walking frames, so sprites stop animating while paused.
     */
    private int animationTick;

    /**
     * Counts the ticks on which animationTick is held still: paused play in state 4, or any tick
     * while introMode is set.
     */
    private int gameTicks;

    private Thread gameThread;

    /**
     * Current map. Its width and height are counted in 16-pixel tiles, flags holds the per-tile
     * wall codes read by the canMove methods, and offsetX and offsetY are the pixel scroll added
     * to every tile and sprite position when drawing.
     */
    private TileMap tileMap;

    /**
     * Fixed pool of 50 sprites allocated by startGame. A slot whose kind is 0 is free. Kind 1 is
     * the player, 2 and 3 are the two enemy leaders, and cloneSprite turns followers of 1, 2 and 3
     * into kinds 4, 5 and 6.
     */
    private Sprite[] sprites;

    /**
     * Kind 1 leader chosen by spawnEntities. It is null until the first game starts, and drawGame
     * and updateGame read it without a check, so state 4 is only entered after startGame has run.
     */
    private Sprite player;

    /**
     * Seeded from the clock at construction. updateSprites uses it only to choose which way an
     * enemy leader turns.
     */
    private Random random;

    /**
     * Intro step from 0 to 3. startGame resets it to 0 and so does the end of phase 3. drawOverlay
     * shows dialogue only in phases 0 and 2.
     */
    private int introPhase;

    private boolean dirty;

    /**
     * The seven key flags below are set by keyPressed and cleared by clearKeys once a handler acts
     * on them. keyReleased and hideNotify also clear them. Update code polls them once per tick,
     * so a press shorter than a tick still counts.
     */
    public boolean softLeftPressed;

    public boolean softRightPressed;

    public boolean upPressed;

    public boolean downPressed;

    public boolean leftPressed;

    public boolean rightPressed;

    public boolean firePressed;

    /**
     * Layout size. The constructor fixes it at 208 by 208 instead of reading the canvas, and every
     * position in paint and the scroll limits is derived from these two values.
     */
    public int screenWidth;

    public int screenHeight;

    /**
     * Starts true. In state 4, soft right toggles it. hideNotify forces it on. Starting a new game
     * from the menu clears it. While it is set, updateGame advances neither the timer nor any
     * movement.
     */
    public boolean paused;

    /**
     * True only until the first showNotify, which then clears it without pausing. Later calls
     * pause an unpaused game.
     */
    public boolean ignoreShowNotify;

    /**
     * Loop condition of run. Once it is false, the thread finishes its current frame, leaves the
     * loop and calls notifyDestroyed on ElfForever.instance.
     */
    public boolean running;

    /**
     * Set when the player leaves a game through dialog 34. The title menu then offers six entries
     * instead of five, with entry 0 resuming play without resetting it. A finished or lost game
     * clears it again.
     */
    public boolean inMenu;

    /**
     * Set by startGame and cleared when intro phase 3 reaches the map corner. While it is set the
     * clock is not counted, updateSprites does nothing and updateMapAndPlayer runs the intro
     * instead of player input.
     */
    public boolean introMode;

    /**
     * Runs from 1 to 15. The HUD shows it as (level-1)/3+1 and (level-1)%3+1, so level 7 reads 3-1
     * and level 15 reads 5-3.
     */
    public int level;

    /**
     * Read by both paint and updateScreen every tick. Handlers change it to move between screens,
     * and the new screen is drawn in the same frame because the update runs before repaint.
     */
    public int state;

    /**
     * Highlighted title menu entry. It wraps within 0..4, or within 0..5 when inMenu is set.
     * Several selections reset it to 0 so the next visit to the menu starts at the top.
     */
    public int menuSelection;

    /**
     * Either 0 or 100. On its first tick, a load state builds the level and sets 100. On the next
     * tick it sees 100, switches to play and clears the value, so every load spans two ticks.
     */
    public int loadProgress;

    /**
     * startGame sets it to 5. Continuing after a loss costs one. The HUD shows only lives%10.
     */
    public int lives;

    /**
     * Counted once per unpaused play tick, outside the intro and before a win. drawOverlay divides
     * it by 20 to get seconds, matching the 50 ms frame pacing of run: 600 frames read as 30
     * seconds.
     */
    public int elapsedFrames;

    public int elapsedSeconds;

    /**
     * Raised only when a level is won: level is incremented first and then level*100 is added, so
     * clearing level 1 adds 200 and clearing level 14 adds 1500.
     */
    public int score;

    /**
     * Index of the first of the two dialogue lines shown. It steps by 2 on each fire press and
     * returns to 0 when a phase's lines run out.
     */
    public int textIndex;

    /**
     * Running total raised by one for each sprite removeSprite frees. Callers use it as the number
     * of followers moved between groups, and relinkSprite sets it back to 0 after appending that
     * many followers.
     */
    public int removedCount;

    /**
     * Table slot this game's score now occupies, or 10 when it holds none. startGame sets 10 so
     * that insertScore's removal loop does not touch entries from earlier games.
     */
    public int scoreRank;

    /**
     * Time allowed per level in seconds. spawnEntities sets it to 120. Once elapsedSeconds reaches
     * it, updateGame marks the player as failed.
     */
    public int timeLimit;

    /**
     * Enemy leaders still alive, 1 or 2 after spawning. Each defeated leader lowers it, and
     * reaching 0 sets the player's win state.
     */
    public int enemyCount;

    /**
     * Group sizes: [0] for the player, [1] for the kind 2 leader, [2] for the kind 3 leader. A
     * leader is beaten only when twice its size is below the player's. With healths[1] at 6, a
     * player size of 13 wins (12 < 13) and 12 loses.
     */
    public int[] healths;

    /**
     * Intro dialogue shown two lines at a time. It has 24 entries ending in an empty string, so
     * textIndex+1 stays inside the array for every even textIndex.
     */
    public String[] storyLinesA;

    /**
     * Second intro dialogue. Like storyLinesA it has an even count (8), so each pair it shows is
     * complete.
     */
    public String[] storyLinesB;

    /**
     * Row labels for the ranking screen, one per highScores slot in the same order.
     */
    private String[] rankNames = {"第一名", "第二名", "第三名", "第四名", "第五名"};

    private Image titleImage;

    private Image menuImage;

    /**
     * Holds both menu arrows side by side. drawMenuCursor shows pixels 0 to 7 on the left and
     * pixels 8 to 15 on the right by clipping.
     */
    private Image arrowImage;

    /**
     * Background tile repeated across the whole screen under the map.
     */
    private Image floorImage;

    /**
     * Slots 1 to 8 come from /1.png to /8.png and are indexed by a tile's flags value. Slot 0 is
     * never loaded.
     */
    private Image[] tileImages;

    /**
     * Two faces loaded from /s0.png and /s1.png. Slot 0 also sits on the HUD, and the intro pairs
     * each face with a portrait.
     */
    private Image[] faceImages;

    /**
     * Four rows of 12 frames. Row 0 draws the player, row 1 its followers, row 2 both enemy
     * leaders, row 3 their followers. Within a row, frames 0 to 2 face up, 3 to 5 right, 6 to 8
     * down and 9 to 11 left.
     */
    private Image[][] spriteFrames;

    /**
     * HUD panels. drawOverlay places slot 2 at the top left, slot 3 under it, slot 1 on the right
     * and slot 0 along the bottom.
     */
    private Image[] statusImages;

    /**
     * Fifteen images: slots 0 to 9 are digits, and drawOverlay also draws slots 10, 11, 13 and 14
     * as separators and labels.
     */
    private Image[] digitImages;

    /**
     * Scroll hint arrows: slot 0 is drawn at the top, 1 at the bottom, 2 on the right and 3 on the
     * left.
     */
    private Image[] arrowHintImages;

    /**
     * Shown on both end screens when not null. Leaving either screen sets it to null.
     */
    private Image winImage;

    /**
     * Frames behind the intro dialogue: slot 0 for phase 0 and slot 1 for phase 2.
     */
    private Image[] portraitImages;

    /**
     * Small system font that paint selects at the start of every frame. Some screens then swap in
     * another font.
     */
    public Font font;

    private Font smallFont;

    /**
     * First line of introStory shown in state 2. updateTextList moves it by one line per key
     * press, and drawTextList wraps it to 0 when it passes the end.
     */
    private int scrollIndex;

    /**
     * Lines for state 2, drawn centred 25 pixels apart. Empty strings leave blank rows between
     * sections.
     */
    public static final String[] introStory = {
            "故事背景", "随着黑社会的", "势力日益扩大", "皇家香港警察",
            "成立了防暴精", "英组。他们的", "目的是将沦为", "黑社会的人们",
            "教育从良；而", "黑社会也意识", "到警署的这一", "行动，他们将",
            "警署中的人们", "拉拢加入自己", "的犯罪组织人", "群。", "", "玩法说明",
            "玩家控制警署", "老大与电脑控", "制的黑帮头目", "巧妙地去抢对",
            "方尾随着的小", "弟。当我方人", "员超出对方一", "倍以上便可直",
            "接将此犯罪团", "伙消灭。", "", "操作说明", "上下左右",
            "2846键", "控制人物移动", "中间键确定", "左软键菜单",
            "右软键暂停", "", "", "游戏关于", "", "发行商：",
            "示例游戏", "发行工作", "室", "客服电话：",
            "000-", "00000000", "客服邮箱：", "service@",
            "publisher.example"};

    /**
     * The four splash images are loaded the first time their window is drawn and set to null once
     * it has passed.
     */
    public Image splashLogo1 = null;

    public Image splashLogo2 = null;

    public Image splashLogo3 = null;

    public Image splashLogo4 = null;

    /**
     * Counts frames drawn in state -1. Each logo is shown for 20 frames, and the count of 80 ends
     * the splash.
     */
    public int splashTimer = 0;

    /**
     * Background for dialogs 31 to 33. It is loaded when the splash ends, so before that those
     * dialogs draw no image.
     */
    public Image xjoyImage;

    /**
     * Handle to the score store. Each operation opens it and closes it again instead of keeping it
     * open.
     */
    public RecordStore recordStore;

    public static synchronized GameCanvas getInstance() {
        // The method is synchronized, so two threads calling it at the same time cannot both see
        // null and build two canvases.
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    /**
     * Builds the canvas in splash state -1 with level 1 and play paused. It loads the menu images
     * and the saved scores, then starts the game thread as its last step so run never sees an
     * unset field.
     */
    public GameCanvas() {
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        screenWidth = 208;
        screenHeight = 208;
        menuSelection = 0;
        animationTick = 0;
        state = -1;
        level = 1;
        player = null;
        ignoreShowNotify = true;
        paused = true;
        running = true;
        inMenu = false;
        introPhase = 0;
        textIndex = 0;
        random = new Random(System.currentTimeMillis());
        healths = new int[3];
        // Gives tileMap a level 1 map at once so the field is not null before any game starts.
        // startGame and the load states replace it later.
        tileMap = new TileMap(level + ".map");
        storyLinesA = new String[] {"我们的目", "的在于消", "灭黑社会",
                "头目。教", "育其堕落", "分子从良",
                "但他们的", "队伍过于", "强大，我",
                "们只有夺", "走跟在她", "身后的人",
                "削弱他。", "当我们的", "人数超过",
                "他们两倍", "时，便可", "找黑势力",
                "头算帐了", "之前不要", "直接与他",
                "冲突。", "冲啊！！", ""};
        storyLinesB = new String[] {"弟兄们，", "别害怕！",
                "有我在，", "那群臭条", "子不能拿", "我们怎么",
                "样！！", ""};
        // A missing menu image is only printed. The field stays null, and drawing it later makes
        // paint skip the rest of that frame.
        try {
            titleImage = Image.createImage("/title.png");
            menuImage = Image.createImage("/menu.png");
            arrowImage = Image.createImage("/arrow.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Read the scores before the thread starts, so the ranking screen has data on the first
        // frame it can show.
        loadScores();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Main loop: it updates the state, draws it, and pads each pass to at least 50 ms. It runs
     * until running becomes false.
     */
    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // Exactly one of the two counters moves per tick. The animation clock stops while play
            // is paused and during the intro, which freezes walking frames and the menu arrows.
            if (paused && state == 4 || introMode) {
                gameTicks++;
            }
            else {
                animationTick++;
            }
            // Update first, then repaint and serviceRepaints, which waits for the pending paint to
            // finish. Each frame therefore shows the state just computed, and the next update
            // cannot overlap that paint.
            updateScreen();
            repaint();
            serviceRepaints();
            long end = System.currentTimeMillis();
            // Sleep away the rest of the 50 ms budget. A 12 ms frame sleeps 38 ms, while a frame
            // of 50 ms or more skips the sleep, so slow frames slow the game down instead of being
            // dropped.
            if (end - start < 50L) {
                try {
                    Thread.sleep(50L - (end - start));
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached only after running turns false. It ends the application through the ElfForever
        // instance.
        ElfForever.instance.notifyDestroyed();
    }

    /**
     * Draws the screen for the current state. Any exception from a null image or a bad array index
     * is caught here, so that frame stops early instead of ending the paint thread.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.setFont(font);
            // States 0 and 2 to 5 and -1 each have their own draw method. States 5 and 10 share
            // the level banner.
            if (state == 0) {
                drawTitle(graphics);
                drawMenuCursor(graphics);
                return;
            }
            if (state == 2) {
                drawTextList(graphics, introStory, scrollIndex);
                return;
            }
            if (state == 3) {
                drawAbout(graphics);
                return;
            }
            if (state == 4) {
                drawGame(graphics);
                return;
            }
            if (state == -1) {
                drawSplash(graphics);
                return;
            }
            if (state == 5) {
                drawLevelIntro(graphics);
                return;
            }
            // States 6 and 9 draw nothing, so the previous frame's contents are not refreshed on
            // those ticks.
            if (state == 6) {
                return;
            }
            // State 201 is the ranking table. It is numbered outside the small codes used by the
            // other screens.
            if (state == 201) {
                drawRanking(graphics);
                return;
            }
            if (state == 9) {
                return;
            }
            if (state == 7) {
                drawWinScreen(graphics);
                return;
            }
            if (state == 8) {
                drawLoseScreen(graphics);
                return;
            }
            if (state == 10) {
                drawLevelIntro(graphics);
                return;
            }
            // Dialogs 31 to 34 are full black screens with centred text, a confirm label at the
            // bottom left for soft left and a cancel label at the bottom right for soft right.
            // updateScreen holds what each button does.
            if (state == 31) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(xjoyImage, 0, 0, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xFFFFFF);
                graphics.setFont(smallFont);
                graphics.drawString("你确定要访问", screenWidth / 2, screenHeight / 2 - 25,
                        Graphics.BASELINE | Graphics.HCENTER);
                graphics.drawString("游戏频道并退", screenWidth / 2, screenHeight / 2,
                        Graphics.BASELINE | Graphics.HCENTER);
                graphics.drawString("出游戏吗？", screenWidth / 2, screenHeight / 2 + 25,
                        Graphics.BASELINE | Graphics.HCENTER);
                graphics.drawString("确定", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("返回", screenWidth - 2, screenHeight - 2,
                        Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }
            // The plain quit confirmation. Confirming leads on to dialog 33 instead of exiting at
            // once.
            if (state == 32) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(xjoyImage, 0, 0, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xFFFFFF);
                graphics.setFont(smallFont);
                graphics.drawString("确定退出", screenWidth / 2, screenHeight / 2,
                        Graphics.BASELINE | Graphics.HCENTER);
                graphics.drawString("确定", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("返回", screenWidth - 2, screenHeight - 2,
                        Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }
            // The last screen before quitting. Its left button opens the portal and exits, and its
            // right button exits directly.
            if (state == 33) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(xjoyImage, 0, 0, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xFFFFFF);
                graphics.setFont(smallFont);
                graphics.drawString("更多精彩游戏", screenWidth / 2, screenHeight / 2 - 25,
                        Graphics.BASELINE | Graphics.HCENTER);
                graphics.drawString("尽在游戏频道", screenWidth / 2, screenHeight / 2,
                        Graphics.BASELINE | Graphics.HCENTER);
                graphics.drawString("wap.games.example", screenWidth / 2, screenHeight / 2 + 25,
                        Graphics.BASELINE | Graphics.HCENTER);
                graphics.drawString("确定", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("退出", screenWidth - 2, screenHeight - 2,
                        Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }
            // Any state with no case above draws nothing. What follows is dialog 34, which asks
            // about returning to the main menu.
            if (state != 34) {
                return;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(smallFont);
            graphics.drawString("回主菜单？", screenWidth / 2, screenHeight / 2,
                    Graphics.BASELINE | Graphics.HCENTER);
            graphics.drawString("确定", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString("返回", screenWidth - 2, screenHeight - 2,
                    Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    private void drawTitle(Graphics graphics) {
        graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the five table rows 30 pixels apart from y 30, each label followed by its score, with
     * the back label at the bottom right.
     */
    private void drawRanking(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(120, 241, 43);
        graphics.drawString("排行榜", screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
        for (int index = 0; index < rankNames.length; index++) {
            graphics.setColor(120, 241, 43);
            graphics.drawString(rankNames[index] + "         " + highScores[index],
                    screenWidth / 2, 30 + index * 30, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(255, 255, 255);
        graphics.drawString("返回", screenWidth, screenHeight - 20, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws the highlight for the current menu entry and the two bobbing arrows. Everything is
     * clipped to one 13-pixel strip at y 190, so only a single row of each image shows.
     */
    private void drawMenuCursor(Graphics graphics) {
        // Because of this clip, the y value given to menuImage decides which 13-pixel row of the
        // image appears in the fixed strip, not where the image appears on screen.
        graphics.setClip(0, 190, screenWidth, 13);
        if (inMenu) {
            // Six fixed offsets for the longer menu shown after leaving a game. Entry 0, the
            // resume entry, shows the row at y 138 of the image.
            switch (menuSelection) {
                case 0:
                    graphics.drawImage(menuImage, screenWidth / 2, 138,
                            Graphics.TOP | Graphics.HCENTER);
                    break;
                case 1:
                    graphics.drawImage(menuImage, screenWidth / 2, 190,
                            Graphics.TOP | Graphics.HCENTER);
                    break;
                case 2:
                    graphics.drawImage(menuImage, screenWidth / 2, 177,
                            Graphics.TOP | Graphics.HCENTER);
                    break;
                case 3:
                    graphics.drawImage(menuImage, screenWidth / 2, 164,
                            Graphics.TOP | Graphics.HCENTER);
                    break;
                case 4:
                    graphics.drawImage(menuImage, screenWidth / 2, 125,
                            Graphics.TOP | Graphics.HCENTER);
                    break;
                case 5:
                    graphics.drawImage(menuImage, screenWidth / 2, 151,
                            Graphics.TOP | Graphics.HCENTER);
                    break;
                default:
            }
        }
        else if (menuSelection < 3) {
            // The first three entries are 13 pixels apart. Entry 0 draws at 190 and entry 1 at
            // 170-13+20 = 177, which lifts the image one row so its next row shows through the
            // strip.
            graphics.drawImage(menuImage, screenWidth / 2, 170 - menuSelection * 13 + 20,
                    Graphics.TOP | Graphics.HCENTER);
        }
        else if (menuSelection == 3) {
            graphics.drawImage(menuImage, screenWidth / 2, 125, Graphics.TOP | Graphics.HCENTER);
        }
        else if (menuSelection == 4) {
            graphics.drawImage(menuImage, screenWidth / 2, 151, Graphics.TOP | Graphics.HCENTER);
        }
        // animationTick%8/4 is 0 for ticks 0 to 3 and 1 for ticks 4 to 7, so every 4 ticks the
        // right arrow moves 2 pixels right and the left arrow 2 pixels left. The -8 in the right
        // arrow's draw offset exposes the second half of arrowImage in its clip.
        graphics.setClip(119 + 2 * (animationTick % 8 / 4) + 20, 190, 8, 13);
        graphics.drawImage(arrowImage, 119 + 2 * (animationTick % 8 / 4) - 8 + 20, 190, 0);
        graphics.setClip(50 - 2 * (animationTick % 8 / 4) + 10, 190, 8, 13);
        graphics.drawImage(arrowImage, 50 - 2 * (animationTick % 8 / 4) + 10, 190, 0);
        // Restore the full-screen clip so later drawing in this frame is not limited to the strip.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws lines from start downwards on a black screen, 25 pixels apart, each centred by
     * measuring its width in the proportional font.
     */
    private void drawTextList(Graphics graphics, String[] lines, int start) {
        Font listFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(listFont);
        // On the 208-pixel screen this gives 8, and the loop allows index-start up to 8, so up to
        // nine lines are drawn at y 0 to 200.
        int maxLines = screenHeight / 25;
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        // A negative start is treated as 0 for this frame only.
        if (start < 0) {
            start = 0;
        }
        // Scrolling past the end resets both the local start and scrollIndex to 0, so pressing
        // down at the bottom wraps to the top. When start equals lines.length nothing is drawn for
        // that step.
        if (start > lines.length) {
            start = scrollIndex = 0;
        }
        for (int index = start; index < lines.length
                && index - start <= maxLines; index++) {
            graphics.drawString(lines[index],
                    screenWidth / 2 - listFont.stringWidth(lines[index]) / 2,
                    (index - start) * 25, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Static information screen. The back label sits at the bottom right, where soft right returns
     * to the menu.
     */
    private void drawAbout(Graphics graphics) {
        graphics.setFont(font);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("关于", screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("关于", screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("示例互动", screenWidth / 2, 24, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("娱乐工作室", screenWidth / 2, 44, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("客服电话：", screenWidth / 2, 64, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("0000-00000000", screenWidth / 2, 84, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("客服邮箱:", screenWidth / 2, 104, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("service@developer.example", screenWidth / 2, 124,
                Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("返回", screenWidth, screenHeight - 20, Graphics.TOP | Graphics.RIGHT);
    }

    private void drawSplash(Graphics graphics) {
        drawSplashAnimation(graphics);
    }

    /**
     * Plays the splash timeline one frame per call: frames 0 to 19 show logo 1 on black, 20 to 39
     * logo 2, 40 to 59 logo 3 on white, 60 to 79 logo 4, and frame 80 moves to the title menu.
     */
    private void drawSplashAnimation(Graphics graphics) {
        if (splashLogo1 == null) {
            splashLogo1 = loadImage("/logo1.png");
        }
        // Each window loads its image on its first frame and sets the previous image to null, so
        // at most two logos are held at once.
        if (splashTimer < 20) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(splashLogo1, screenWidth >> 1, screenHeight >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (splashTimer >= 20 && splashTimer < 40) {
            splashLogo1 = null;
            if (splashLogo2 == null) {
                splashLogo2 = loadImage("/logo2.png");
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(splashLogo2, screenWidth >> 1, screenHeight >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (splashTimer >= 40 && splashTimer < 60) {
            splashLogo2 = null;
            if (splashLogo2 == null) {
                splashLogo3 = loadImage("/logo3.png");
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(splashLogo3, screenWidth >> 1, screenHeight >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (splashTimer >= 60 && splashTimer < 80) {
            splashLogo3 = null;
            if (splashLogo3 == null) {
                splashLogo4 = loadImage("/logo4.png");
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(splashLogo4, screenWidth >> 1, screenHeight >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        // Release every logo, load the dialog background, request garbage collection, and switch
        // to state 0. The counter then ends at 1 after the increment below.
        if (splashTimer >= 80) {
            splashLogo1 = null;
            splashLogo2 = null;
            splashLogo3 = null;
            splashLogo4 = null;
            xjoyImage = loadImage("/xjoy.png");
            System.gc();
            splashTimer = 0;
            state = 0;
        }
        splashTimer++;
    }

    /**
     * Loads an image from the resources, or prints the error and returns null, so callers must
     * tolerate a null image.
     */
    private static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }

    /**
     * Draws the map, the sprites in depth order, the win or loss banner and the HUD. When paused
     * it adds a white band with a black label across the middle of the screen.
     */
    private void drawGame(Graphics graphics) {
        if (paused) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawMap(graphics);
            drawSprites(graphics);
            drawResultMessage(graphics);
            drawOverlay(graphics);
            graphics.setColor(16777215);
            graphics.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
            graphics.setColor(0x000000);
            graphics.drawString("暂 停 游 戏", screenWidth / 2, screenHeight / 2 - 8,
                    Graphics.TOP | Graphics.HCENTER);
        }
        else {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawMap(graphics);
            drawSprites(graphics);
            drawResultMessage(graphics);
            drawOverlay(graphics);
        }
        if (dirty) {
            dirty = false;
        }
    }

    /**
     * Red level banner on white, shown while a level loads. Level 5 reads 2-2 because (5-1)/3+1 =
     * 2 and (5-1)%3+1 = 2.
     */
    private void drawLevelIntro(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFF0000);
        graphics.drawString("第 " + ((level - 1) / 3 + 1) + "-" + ((level - 1) % 3 + 1) + " 关",
                screenWidth / 2, screenHeight / 2 - 20, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("准 备", screenWidth / 2, screenHeight / 2,
                Graphics.TOP | Graphics.HCENTER);
    }

    private void drawMap(Graphics graphics) {
        // Covers the screen with floorImage. The count of copies comes from the image size, but
        // the step is a fixed 16 pixels.
        for (int row = 0; row < screenHeight / floorImage.getHeight(); row++) {
            int col = 0;
            while (col < screenWidth / floorImage.getWidth()) {
                graphics.drawImage(floorImage, col * 16, row * 16, 0);
                col++;
            }
        }
        // Only the tiles in view are visited: the first column is -offsetX/16, followed by
        // screenWidth/16+1 more. With offsetX -40 that covers columns 2 to 15, and the bounds
        // check drops any column or row outside the map.
        for (int ty = -tileMap.offsetY / 16; ty < -tileMap.offsetY / 16 + screenHeight / 16
                + 1; ty++) {
            for (int tx = -tileMap.offsetX / 16; tx < -tileMap.offsetX / 16 + screenWidth / 16
                    + 1; tx++) {
                if (tx >= 0 && tx < tileMap.width && ty >= 0 && ty < tileMap.height) {
                    drawTile(graphics, tx, ty);
                }
            }
        }
    }

    /**
     * Draws the tile image picked by the tile's flags value at the tile's scrolled position. A
     * value with no image throws, and the throw is caught so only that tile is skipped.
     */
    private void drawTile(Graphics graphics, int x, int y) {
        try {
            if (tileMap.flags[x][y] > 0) {
                graphics.drawImage(tileImages[tileMap.flags[x][y]],
                        16 * x + tileMap.offsetX, 16 * y + tileMap.offsetY, 0);
            }
            else {
                if (tileMap.tiles[x][y] >= 0) {
                    return;
                }
                graphics.drawImage(tileImages[-tileMap.flags[x][y]],
                        16 * x + tileMap.offsetX, 16 * y + tileMap.offsetY, 0);
            }

        }
        catch (Exception ex) {
            return;
        }
    }

    private void drawResultMessage(Graphics graphics) {
        // moveState 7 is the player's win and 8 the loss. Both get the same white band as the
        // pause banner, drawn after the sprites so it stays on top.
        if (player.moveState == 7) {
            graphics.setColor(16777215);
            graphics.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
            graphics.setColor(0x000000);
            graphics.drawString("胜利！", screenWidth / 2, screenHeight / 2 - 8,
                    Graphics.TOP | Graphics.HCENTER);
        }
        else if (player.moveState == 8) {
            graphics.setColor(16777215);
            graphics.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
            graphics.setColor(0x000000);
            // A loss with no time left gets its own message, separate from a loss to a stronger
            // leader.
            if (timeLimit - elapsedSeconds <= 0) {
                graphics.drawString("时间到，失败！", screenWidth / 2, screenHeight / 2 - 8,
                        Graphics.TOP | Graphics.HCENTER);
            }
            else {
                graphics.drawString("失败！", screenWidth / 2, screenHeight / 2 - 8,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private void drawSprites(Graphics graphics) {
        // Bubble passes that move sprites with a larger y later in the pool, so lower sprites are
        // drawn over higher ones. The pool array itself is reordered, which changes the order
        // every other pool loop sees.
        for (int pass = 0; pass < sprites.length - 2; pass++) {
            for (int idx = 0; idx < sprites.length - 1; idx++) {

                if (sprites[idx].y > sprites[idx + 1].y) {
                    Sprite tmp = sprites[idx];
                    sprites[idx] = sprites[idx + 1];
                    sprites[idx + 1] = tmp;
                }
            }
        }
        // Free slots (kind 0) match no branch and are not drawn. Walking sprites cycle frames
        // animationTick%9/3, giving 0, 1, 2 with 3 ticks each, plus the direction's base: 0 up, 3
        // right, 6 down, 9 left. Resting sprites show the base frame.
        for (int i = 0; i < sprites.length; i++) {
            Sprite sprite = sprites[i];
            // The player uses frame row 0.
            if (sprite.kind == 1) {
                if (sprite.moveState == 1) {
                    switch (sprite.direction) {
                        case 1:
                            graphics.drawImage(spriteFrames[0][animationTick % 9 / 3],
                                    sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY, 0);
                            break;
                        case 2:
                            graphics.drawImage(spriteFrames[0][animationTick % 9 / 3
                                    + 3], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        case 3:
                            graphics.drawImage(spriteFrames[0][animationTick % 9 / 3
                                    + 9], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        case 6:
                            graphics.drawImage(spriteFrames[0][animationTick % 9 / 3
                                    + 6], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        default:
                    }
                }
                else {
                    switch (sprite.direction) {
                        case 1:
                            graphics.drawImage(spriteFrames[0][0], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 2:
                            graphics.drawImage(spriteFrames[0][3], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 3:
                            graphics.drawImage(spriteFrames[0][9], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 6:
                            graphics.drawImage(spriteFrames[0][6], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        default:
                    }
                }
            }
            else if (sprite.kind == 2) {
                // Kind 2 leaders use row 2, the same row as kind 3 leaders.
                if (sprite.moveState == 1) {
                    switch (sprite.direction) {
                        case 1:
                            graphics.drawImage(spriteFrames[2][animationTick % 9 / 3],
                                    sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY, 0);
                            break;
                        case 2:
                            graphics.drawImage(spriteFrames[2][animationTick % 9 / 3
                                    + 3], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        case 3:
                            graphics.drawImage(spriteFrames[2][animationTick % 9 / 3
                                    + 9], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        case 6:
                            graphics.drawImage(spriteFrames[2][animationTick % 9 / 3
                                    + 6], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        default:
                    }
                }
                else {
                    switch (sprite.direction) {
                        case 1:
                            graphics.drawImage(spriteFrames[2][0], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 2:
                            graphics.drawImage(spriteFrames[2][3], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 3:
                            graphics.drawImage(spriteFrames[2][9], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 6:
                            graphics.drawImage(spriteFrames[2][6], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        default:
                    }
                }
            }
            else if (sprite.kind == 3) {
                // Kind 3 leaders share row 2 with kind 2, so the two enemy leaders look the same.
                if (sprite.moveState == 1) {
                    switch (sprite.direction) {
                        case 1:
                            graphics.drawImage(spriteFrames[2][animationTick % 9 / 3],
                                    sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY, 0);
                            break;
                        case 2:
                            graphics.drawImage(spriteFrames[2][animationTick % 9 / 3
                                    + 3], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        case 3:
                            graphics.drawImage(spriteFrames[2][animationTick % 9 / 3
                                    + 9], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        case 6:
                            graphics.drawImage(spriteFrames[2][animationTick % 9 / 3
                                    + 6], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        default:
                    }
                }
                else {
                    switch (sprite.direction) {
                        case 1:
                            graphics.drawImage(spriteFrames[2][0], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 2:
                            graphics.drawImage(spriteFrames[2][3], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 3:
                            graphics.drawImage(spriteFrames[2][9], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 6:
                            graphics.drawImage(spriteFrames[2][6], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        default:
                    }
                }
            }
            else if (sprite.kind == 4) {
                // The player's followers (kind 4) use row 1.
                if (sprite.moveState == 1) {
                    switch (sprite.direction) {
                        case 1:
                            graphics.drawImage(spriteFrames[1][animationTick % 9 / 3],
                                    sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY, 0);
                            break;
                        case 2:
                            graphics.drawImage(spriteFrames[1][animationTick % 9 / 3
                                    + 3], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        case 3:
                            graphics.drawImage(spriteFrames[1][animationTick % 9 / 3
                                    + 9], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        case 6:
                            graphics.drawImage(spriteFrames[1][animationTick % 9 / 3
                                    + 6], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        default:
                    }
                }
                else {
                    switch (sprite.direction) {
                        case 1:
                            graphics.drawImage(spriteFrames[1][0], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 2:
                            graphics.drawImage(spriteFrames[1][3], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 3:
                            graphics.drawImage(spriteFrames[1][9], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 6:
                            graphics.drawImage(spriteFrames[1][6], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        default:
                    }
                }
            }
            else if (sprite.kind == 5) {
                // Followers of the kind 2 leader use row 3.
                if (sprite.moveState == 1) {
                    switch (sprite.direction) {
                        case 1:
                            graphics.drawImage(spriteFrames[3][animationTick % 9 / 3],
                                    sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY, 0);
                            break;
                        case 2:
                            graphics.drawImage(spriteFrames[3][animationTick % 9 / 3
                                    + 3], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        case 3:
                            graphics.drawImage(spriteFrames[3][animationTick % 9 / 3
                                    + 9], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        case 6:
                            graphics.drawImage(spriteFrames[3][animationTick % 9 / 3
                                    + 6], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        default:
                    }
                }
                else {
                    switch (sprite.direction) {
                        case 1:
                            graphics.drawImage(spriteFrames[3][0], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 2:
                            graphics.drawImage(spriteFrames[3][3], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 3:
                            graphics.drawImage(spriteFrames[3][9], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 6:
                            graphics.drawImage(spriteFrames[3][6], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        default:
                    }
                }
            }
            else if (sprite.kind == 6) {
                // Followers of the kind 3 leader also use row 3.
                if (sprite.moveState == 1) {
                    switch (sprite.direction) {
                        case 1:
                            graphics.drawImage(spriteFrames[3][animationTick % 9 / 3],
                                    sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY, 0);
                            break;
                        case 2:
                            graphics.drawImage(spriteFrames[3][animationTick % 9 / 3
                                    + 3], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        case 3:
                            graphics.drawImage(spriteFrames[3][animationTick % 9 / 3
                                    + 9], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        case 6:
                            graphics.drawImage(spriteFrames[3][animationTick % 9 / 3
                                    + 6], sprite.x + tileMap.offsetX, sprite.y + tileMap.offsetY,
                                    0);
                            break;
                        default:
                    }
                }
                else {
                    switch (sprite.direction) {
                        case 1:
                            graphics.drawImage(spriteFrames[3][0], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 2:
                            graphics.drawImage(spriteFrames[3][3], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 3:
                            graphics.drawImage(spriteFrames[3][9], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        case 6:
                            graphics.drawImage(spriteFrames[3][6], sprite.x + tileMap.offsetX,
                                    sprite.y + tileMap.offsetY, 0);
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * Draws the HUD, the scroll hints and, during the intro, the dialogue on top of the play view.
     */
    private void drawOverlay(Graphics graphics) {
        // During the intro the player and the first enemy leader are drawn as still frames at the
        // map's top-left and bottom-right tiles, since updateSprites does not run yet.
        if (introMode) {
            graphics.drawImage(spriteFrames[2][6],
                    (tileMap.width - 1) * 16 + tileMap.offsetX,
                    (tileMap.height - 1) * 16 + tileMap.offsetY, 0);
            graphics.drawImage(spriteFrames[0][6], tileMap.offsetX, tileMap.offsetY, 0);
        }
        if (!introMode) {
            // The seconds value used by updateGame's time check is computed here during paint, so
            // that check always uses the count from the most recent frame. 100 frames read as 5
            // seconds.
            elapsedSeconds = elapsedFrames / 20;
        }
        graphics.drawImage(statusImages[2], 0, 0, 0);
        graphics.drawImage(statusImages[3], 0, statusImages[2].getHeight(), 0);
        graphics.drawImage(statusImages[1], screenWidth - statusImages[1].getWidth(),
                statusImages[2].getHeight(), 0);
        graphics.drawImage(statusImages[0], 0, screenHeight - statusImages[0].getHeight(), 0);
        // Stage number drawn as digit, separator image, digit. Level 8 shows 3, separator, 2.
        graphics.drawImage(digitImages[(level - 1) / 3 + 1], 16, 3, 0);
        graphics.drawImage(digitImages[10], 22, 7, 0);
        graphics.drawImage(digitImages[(level - 1) % 3 + 1], 28, 3, 0);
        // Remaining time as m:ss digits, hidden once it turns negative. With 95 seconds left the
        // digits are 95/600 = 0, 95/60%10 = 1, 95/10%6 = 3 and 95%10 = 5, which reads 01:35.
        if (timeLimit - elapsedSeconds >= 0) {
            graphics.drawImage(digitImages[14], 20, 168, 0);
            graphics.drawImage(digitImages[11], 48, 170, 0);
            graphics.drawImage(digitImages[(timeLimit - elapsedSeconds) / 600], 60, 168, 0);
            graphics.drawImage(digitImages[((timeLimit - elapsedSeconds) / 60) % 10], 67, 168, 0);
            graphics.drawImage(digitImages[11], 75, 170, 0);
            graphics.drawImage(digitImages[((timeLimit - elapsedSeconds) / 10) % 6], 80, 168, 0);
            graphics.drawImage(digitImages[((timeLimit - elapsedSeconds) % 10)], 87, 168, 0);
        }
        graphics.drawImage(digitImages[13], 20, 183, 0);
        graphics.drawImage(digitImages[11], 48, 186, 0);
        graphics.drawImage(digitImages[lives % 10], 55, 183, 0);
        if (healths[1] * 2 < healths[0] || healths[2] * 2 < healths[0]
                && healths[2] != -1 || healths[0] * 2 < healths[1]
                || healths[0] * 2 >= healths[2] || healths[2] != -1) {
        }
        graphics.drawImage(faceImages[0], 125, 163, 0);
        // Hints appear only while offsetX lies within the scroll range. At the far right limit
        // only the left arrow shows, at 16 or 14 only the right arrow shows, and in between both
        // show.
        if (tileMap.offsetX >= screenWidth - tileMap.width * 16 - 14
                && tileMap.offsetX <= 16) {
            if (tileMap.offsetX == screenWidth - tileMap.width * 16 - 14) {
                // The shift binds more loosely than subtraction, so the y is
                // (screenHeight-59-height)>>1. An arrow 20 pixels tall lands at (208-59-20)>>1 =
                // 64, centred above the bottom HUD strip.
                graphics.drawImage(arrowHintImages[3], 3,
                        screenHeight - 59 - arrowHintImages[3].getHeight() >> 1, 0);
            }
            else if (tileMap.offsetX == 16 || tileMap.offsetX == 14) {
                graphics.drawImage(arrowHintImages[2], screenWidth - 3
                        - arrowHintImages[2].getWidth(),
                        screenHeight - 59 - arrowHintImages[3].getHeight() >> 1, 0);
            }
            else {
                graphics.drawImage(arrowHintImages[2], screenWidth - 3
                        - arrowHintImages[2].getWidth(),
                        screenHeight - 59 - arrowHintImages[3].getHeight() >> 1, 0);
                graphics.drawImage(arrowHintImages[3], 3,
                        screenHeight - 59 - arrowHintImages[3].getHeight() >> 1, 0);
            }
        }
        // The same test vertically, against the lower limit that keeps 58 pixels for the bottom
        // HUD. The x of these arrows is (screenWidth-width)>>1, centring them horizontally.
        if (tileMap.offsetY >= screenHeight - tileMap.height * 16 - 58
                && tileMap.offsetY <= 16) {
            if (tileMap.offsetY == screenHeight - tileMap.height * 16 - 58) {
                graphics.drawImage(arrowHintImages[0], screenWidth
                        - arrowHintImages[0].getWidth() >> 1, 3, 0);
            }
            else if (tileMap.offsetY == 16 || tileMap.offsetY == 14) {
                graphics.drawImage(arrowHintImages[1], screenWidth
                        - arrowHintImages[1].getWidth() >> 1, screenHeight - 59
                        + 3, 0);
            }
            else {
                graphics.drawImage(arrowHintImages[1], screenWidth
                        - arrowHintImages[1].getWidth() >> 1, screenHeight - 59
                        + 3, 0);
                graphics.drawImage(arrowHintImages[0], screenWidth
                        - arrowHintImages[0].getWidth() >> 1, 3, 0);
            }
        }
        // Phase 0 shows portrait 0 with two lines of storyLinesA at the top left. Phase 2 shows
        // storyLinesB lower down, shifted 30 pixels right by translate, and the shift is undone
        // before returning.
        if (introMode) {
            switch (introPhase) {
                case 0:
                    graphics.drawImage(portraitImages[0], 15, 30, 0);
                    graphics.drawImage(faceImages[0], 20, 43, 0);
                    graphics.setColor(0x00FF);
                    graphics.drawString(storyLinesA[textIndex], 54, 42, 0);
                    graphics.drawString(storyLinesA[textIndex + 1], 54, 60, 0);
                    return;
                case 1:
                    return;
                case 2:
                    graphics.translate(30, 0);
                    graphics.drawImage(portraitImages[1], 60, 90, 0);
                    graphics.drawImage(faceImages[1], 65, 95, 0);
                    graphics.setColor(0x00FF);
                    graphics.drawString(storyLinesB[textIndex], 99, 95, 0);
                    graphics.drawString(storyLinesB[textIndex + 1], 99, 115, 0);
                    graphics.translate(-30, 0);
                    break;
                case 3:
                    break;

            }
        }
    }

    /**
     * End screen for a cleared level. A message and the continue prompt are centred below the
     * optional picture.
     */
    private void drawWinScreen(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (winImage != null) {
            graphics.drawImage(winImage, screenWidth / 2 - winImage.getWidth() / 2,
                    40, 0);
        }
        graphics.setColor(0xFF0000);
        graphics.drawString("恭喜您过关了!", screenWidth / 2, screenHeight / 2 + 20,
                Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("按左软键继续!", screenWidth / 2, screenHeight / 2 + 40,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * End screen for a lost game, built the same way as the win screen.
     */
    private void drawLoseScreen(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (winImage != null) {
            graphics.drawImage(winImage, screenWidth / 2 - winImage.getWidth() / 2,
                    40, 0);
        }
        graphics.setColor(0xFF0000);
        graphics.drawString("你失败了!", screenWidth / 2, screenHeight / 2 + 20,
                Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("按左软键继续!", screenWidth / 2, screenHeight / 2 + 40,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Advances the current screen by one tick. Each state has a handler, and the dialog states
     * read the soft keys directly here.
     */
    private void updateScreen() {
        if (state == 0) {
            updateTitleMenu();
            return;
        }
        if (state == 2) {
            updateTextList();
            return;
        }
        if (state == 3) {
            updateAbout();
            return;
        }
        if (state == 4) {
            updateGame();
            return;
        }
        if (state == -1) {
            updateSplash();
            return;
        }
        if (state == 5) {
            loadNextLevel();
            return;
        }
        if (state == 6) {
            return;
        }
        if (state == 201) {
            updateRanking();
            return;
        }
        if (state == 9) {
            updateNextLevelState();
            return;
        }
        if (state == 7) {
            updateNextLevel();
            return;
        }
        if (state == 8) {
            updateLose();
            return;
        }
        if (state == 10) {
            loadStage();
            return;
        }
        // Soft right cancels back to the title menu. Soft left asks the platform to open the
        // portal address and then ends the application. A failing request is ignored, so the
        // application exits either way.
        if (state == 31) {
            if (softRightPressed) {
                clearKeys();
                state = 0;
                return;
            }
            if (softLeftPressed) {
                clearKeys();
                String url = "http://portal.example/gamecms/go/jpgd";
                try {
                    ElfForever.instance.platformRequest(url);
                    }
				catch (Exception ex) {
                    }
                ElfForever.instance.notifyDestroyed();
                return;
            }
        }
        else if (state == 32) {
            // Cancel returns to the menu. Confirm leads to dialog 33 instead of quitting at once.
            if (softRightPressed) {
                clearKeys();
                state = 0;
                return;
            }
            if (softLeftPressed) {
                clearKeys();
                state = 33;
                return;
            }
        }
        else if (state == 33) {
            // Soft right quits at once. Soft left opens the portal first, in the same way as
            // dialog 31.
            if (softRightPressed) {
                clearKeys();
                ElfForever.instance.notifyDestroyed();
                return;
            }
            if (softLeftPressed) {
                clearKeys();
                String url = "http://portal.example/gamecms/go/jpgd";
                try {
                    ElfForever.instance.platformRequest(url);
                    }
				catch (Exception ex) {
                    }
                ElfForever.instance.notifyDestroyed();
                return;
            }
        }
        else if (state == 34) {
            // Soft right returns to play with the pause flag as it was, and resets the menu
            // highlight. Soft left leaves the game: it enables the six-entry menu and records the
            // current score.
            if (softRightPressed) {
                clearKeys();
                state = 4;
                menuSelection = 0;
                return;
            }
            if (softLeftPressed) {
                clearKeys();
                inMenu = true;
                insertScore();
                state = 0;
            }
        }
    }

    /**
     * Prepares a new game at level 1 with 5 lives and the intro enabled. The caller then moves to
     * state 9, which leads to state 5, where loadNextLevel loads images and spawns the level
     * again.
     */
    private void startGame() {
        level = 1;
        lives = 5;
        elapsedFrames = 0;
        elapsedSeconds = 0;
        score = 0;
        removedCount = 0;
        scoreRank = 10;
        introMode = true;
        introPhase = 0;
        // The pool is built before resetSprites and spawnLevel, because both walk every slot.
        sprites = new Sprite[50];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Sprite();
        }
        // spawnEntities reads the map width and height to place the enemy leaders, so the map must
        // exist before spawnLevel.
        tileMap = new TileMap(level + ".map");
        resetSprites();
        spawnLevel();
    }

    /**
     * Left and right move the highlight. Fire or soft left picks the entry, and the menu has six
     * entries when inMenu is set.
     */
    private void updateTitleMenu() {
        if (!softLeftPressed && !firePressed) {
            if (leftPressed) {
                clearKeys();
                if (inMenu) {
                    menuSelection--;
                    // Adding the entry count before the modulo keeps the result non-negative: from
                    // 0, stepping left gives (-1+6)%6 = 5.
                    menuSelection = (menuSelection + 6) % 6;
                    return;
                }
                menuSelection--;
                menuSelection = (menuSelection + 5) % 5;
            }

            else if (rightPressed) {
                clearKeys();
                if (inMenu) {
                    menuSelection++;
                    menuSelection = (menuSelection + 6) % 6;
                    return;
                }
                menuSelection++;
                menuSelection = (menuSelection + 5) % 5;
                return;
            }

        }
        else {
            // In the six-entry menu: 0 resume, 1 new game, 2 story text, 3 portal dialog, 4
            // ranking, 5 quit dialog. Entry 0 goes straight to state 4 with the old sprites and
            // map intact.
            clearKeys();
            if (inMenu) {
                switch (menuSelection) {
                    case 0:
                        state = 4;
                        menuSelection = 0;
                        return;
                    case 1:
                        startGame();
                        state = 9;
                        paused = false;
                        menuSelection = 0;
                        return;
                    case 2:
                        state = 2;
                        menuSelection = 0;
                        return;
                    case 3:
                        state = 31;
                        return;
                    case 4:
                        state = 201;
                        menuSelection = 0;
                        return;
                    case 5:
                        state = 32;
                    default:
                }

                return;
            }
            // In the five-entry menu the same choices, without resume, move up by one index.
            switch (menuSelection) {
                case 0:
                    startGame();
                    state = 9;
                    paused = false;
                    menuSelection = 0;
                    return;
                case 1:
                    state = 2;
                    menuSelection = 0;
                    return;
                case 2:
                    state = 31;
                    return;
                case 3:
                    state = 201;
                    menuSelection = 0;
                    return;
                case 4:
                    state = 32;
                default:
            }
        }
    }

    /**
     * Soft right leaves and resets the scroll. Up moves back a line, stopping at 0. Down moves
     * forward without a limit here, because drawTextList wraps past the end.
     */
    private void updateTextList() {
        if (softRightPressed) {
            clearKeys();
            scrollIndex = 0;
            state = 0;
            return;
        }

        if (upPressed) {
            clearKeys();
            scrollIndex--;
            if (scrollIndex < 0) {
                scrollIndex = 0;
                return;
            }
        }
        else if (downPressed) {
            clearKeys();
            scrollIndex++;
            return;
        }
    }

    private void updateAbout() {
        if (softRightPressed) {
            clearKeys();
            state = 0;
        }
    }

    private void updateSplash() {
        // Drop any key pressed during the splash so it does not act on the title menu when the
        // splash ends.
        clearKeys();
    }

    /**
     * Handles the pause toggle and the leave-game dialog, then runs one step of play unless
     * paused. The time check runs last, on every tick.
     */
    private void updateGame() {
        if (softRightPressed) {
            clearKeys();
            paused = !paused;
        }
        else if (softLeftPressed) {
            clearKeys();
            state = 34;
        }
        // The clock stops once the level is won and during the intro. It keeps counting after a
        // loss until the player continues.
        if (!paused) {
            if (player.moveState != 7 && !introMode) {
                elapsedFrames++;
            }
            updateMapAndPlayer();
            updateSprites();
        }
        // Puts the player into the loss state whenever the remaining time is zero or less, even if
        // the player has just won on this tick.
        if (timeLimit - elapsedSeconds <= 0) {
            player.moveState = 8;
        }
    }

    private void updateMapAndPlayer() {
        if (!introMode) {
            // Scrolls the map by player.speed when the player's centre crosses the middle of the
            // play area. The play area excludes the 59-pixel strip at the side and bottom.
            // Scrolling is clamped to offsetX 14 at the left and screenWidth - width*16 - 14 at the
            // right.
            if (player.x + tileMap.offsetX + 8 > (screenWidth - 59 + 16) / 2) {
                // The right clamp value is screenWidth - width*16 - 14. For a 20-tile-wide map
                // that is 208-320-14 = -126.
                if (tileMap.offsetX > screenWidth - tileMap.width * 16 - 16 + 2) {
                    tileMap.offsetX -= player.speed;
                }
            }
            else if (player.x + tileMap.offsetX + 8 < (screenWidth - 59) / 2
                    && tileMap.offsetX < 14) {
                tileMap.offsetX += player.speed;
            }
            if (player.y + tileMap.offsetY + 8 > screenHeight / 2) {
                if (tileMap.offsetY > screenHeight - tileMap.height * 16 - 59 + 2) {
                    tileMap.offsetY -= player.speed;
                }
            }
            else if (player.y + tileMap.offsetY + 8 < screenHeight / 2 && tileMap.offsetY < 14) {
                tileMap.offsetY += player.speed;
            }
            // Direction input only queues nextDir. The direct reverse of the queued direction is
            // refused, and so is a direction blocked by a wall from the player's current tile.
            if (upPressed) {
                clearKeys();
                if (player.nextDir != 6 && canMoveUp(player)) {
                    player.nextDir = 1;
                }
            }
            else if (downPressed) {
                clearKeys();
                if (player.nextDir != 1 && canMoveDown(player)) {
                    player.nextDir = 6;
                }
            }
            else if (leftPressed) {
                clearKeys();
                if (player.nextDir != 2 && canMoveLeft(player)) {
                    player.nextDir = 3;
                }
            }
            else if (rightPressed) {
                clearKeys();
                if (player.nextDir != 3 && canMoveRight(player)) {
                    player.nextDir = 2;
                }
            }
            // At rest, the player starts a one-tile step in the queued direction if it is open.
            // nextDir is kept, so the player keeps walking tile after tile until blocked or
            // turned. lastX and lastY are set even when the step is blocked.
            if (player.moveState == 0) {
                if (player.nextDir == 1) {
                    if (canMoveUp(player)) {
                        player.moveState = 1;
                        player.direction = 1;
                        player.targetX = player.x;
                        player.targetY = player.y - 16;
                    }
                    player.lastX = player.x;
                    player.lastY = player.y;
                }
                else if (player.nextDir == 6) {
                    if (canMoveDown(player)) {
                        player.moveState = 1;
                        player.direction = 6;
                        player.targetX = player.x;
                        player.targetY = player.y + 16;
                    }
                    player.lastX = player.x;
                    player.lastY = player.y;
                }
                else if (player.nextDir == 2) {
                    if (canMoveRight(player)) {
                        player.moveState = 1;
                        player.direction = 2;
                        player.targetX = player.x + 16;
                        player.targetY = player.y;
                    }
                    player.lastX = player.x;
                    player.lastY = player.y;
                }
                else if (player.nextDir == 3) {
                    if (canMoveLeft(player)) {
                        player.moveState = 1;
                        player.direction = 3;
                        player.targetX = player.x - 16;
                        player.targetY = player.y;
                    }
                    player.lastX = player.x;
                    player.lastY = player.y;
                }
                // Touching an enemy follower cuts it and every follower behind it. removedCount
                // counts the sprites cut, and that many are taken from the enemy leader's health
                // and group size and added to the player's. relinkSprite then appends the same
                // number of followers to the player's tail.
                for (int i = 0; i < sprites.length; i++) {
                    Sprite sprite = sprites[i];
                    if (overlaps(player, sprite)
                            && (sprite.kind == 5 || sprite.kind == 6)) {
                        int kind = sprite.kind;
                        removeSprite(sprite);
                        for (int idx = 0; idx < sprites.length; idx++) {
                            if (kind == 5) {
                                if (sprites[idx].kind == 2) {
                                    sprites[idx].health -= removedCount;
                                }

                            }
                            else if (kind == 6) {
                                if (sprites[idx].kind == 3) {
                                    sprites[idx].health -= removedCount;
                                }
                            }
                        }
                        if (kind == 5) {
                            healths[1] -= removedCount;
                        }
                        else if (kind == 6) {
                            healths[2] -= removedCount;
                        }
                        player.health += removedCount;
                        healths[0] += removedCount;
                        relinkSprite(player);
                    }
                }
                // A step that has just started does not move on this tick. Movement begins on the
                // next tick.
                return;
            }
            if (player.moveState == 1) {
                // Moves by speed along the single axis that differs from the target and snaps to
                // the target on arrival. At speed 2 a 16-pixel step takes 8 ticks, after which the
                // player is at rest again.
                if (player.x < player.targetX) {
                    player.x += player.speed;
                    if (player.x >= player.targetX) {
                        player.x = player.targetX;
                        player.moveState = 0;
                        return;
                    }
                }
                else if (player.x > player.targetX) {
                    player.x -= player.speed;
                    if (player.x <= player.targetX) {
                        player.x = player.targetX;
                        player.moveState = 0;
                        return;
                    }
                }
                else if (player.y < player.targetY) {
                    player.y += player.speed;
                    if (player.y >= player.targetY) {
                        player.y = player.targetY;
                        player.moveState = 0;
                        return;
                    }
                }
                else if (player.y > player.targetY) {
                    player.y -= player.speed;
                    if (player.y <= player.targetY) {
                        player.y = player.targetY;
                        player.moveState = 0;
                        return;
                    }
                }
            }
            else if (player.moveState == 7) {
                // After a win, fire moves to the next level through state 5 and adds the new level
                // times 100 to the score. After level 15 the score is recorded and the game
                // returns to the five-entry menu.
                if (firePressed) {
                    clearKeys();
                    if (level < 15) {
                        level++;
                        elapsedSeconds = 0;
                        score += level * 100;
                        state = 5;
                        return;
                    }
                    insertScore();
                    state = 0;
                    inMenu = false;
                    return;
                }
            }
            else if (player.moveState == 8 && firePressed) {
                // After a loss, fire spends a life and reloads the same level through state 5. On
                // the last life the score is recorded and the game returns to the title menu.
                clearKeys();
                if (lives > 1) {
                    lives--;
                    state = 5;
                    return;
                }
                insertScore();
                state = 0;
                inMenu = false;
                return;
            }
        }
        else if (introMode) {
            // The intro runs in four phases. Phase 0 pages storyLinesA two lines at a time. Phase
            // 1 scrolls 4 pixels per tick to the enemy corner. Phase 2 pages storyLinesB. Phase 3
            // scrolls back until offsetX and offsetY both clamp at 16, then ends the intro.
            switch (introPhase) {
                case 0:
                    // Each fire press shows the next two lines. After the last pair, the phase
                    // ends and the view starts scrolling.
                    if (firePressed) {
                        clearKeys();
                        textIndex += 2;
                        if (textIndex >= storyLinesA.length) {
                            introPhase = 1;
                            textIndex = 0;
                            return;
                        }
                    }
                    break;
                case 1:
                    // Each axis is marked once it has been clamped at its limit. The phase ends
                    // only when both are marked, so a map that needs little scrolling on one axis
                    // waits for the other.
                    boolean[] reached = new boolean[2];
                    tileMap.offsetX -= 4;
                    tileMap.offsetY -= 4;
                    // The same far limits as the scroll clamps in normal play: the bottom-right
                    // corner of the map, where the first enemy leader starts.
                    if (tileMap.offsetX < screenWidth - tileMap.width * 16 - 16 + 2) {
                        tileMap.offsetX = screenWidth - tileMap.width * 16 - 16 + 2;
                        reached[0] = true;
                    }
                    if (tileMap.offsetY < screenHeight - tileMap.height * 16 - 59 + 2) {
                        tileMap.offsetY = screenHeight - tileMap.height * 16 - 59 + 2;
                        reached[1] = true;
                    }
                    if (reached[0] && reached[1]) {
                        introPhase = 2;
                    }
                    return;

                case 2:
                    if (firePressed) {
                        clearKeys();
                        textIndex += 2;
                        if (textIndex >= storyLinesB.length) {
                            introPhase = 3;
                            textIndex = 0;
                            return;
                        }
                    }
                    break;

                case 3:
                    boolean[] atEdge = new boolean[2];
                    tileMap.offsetX += 4;
                    tileMap.offsetY += 4;
                    // The intro ends at offset 16,16 on both axes, the view spawnLevel sets up,
                    // and then normal play begins.
                    if (tileMap.offsetX > 16) {
                        tileMap.offsetX = 16;
                        atEdge[0] = true;
                    }
                    if (tileMap.offsetY > 16) {
                        tileMap.offsetY = 16;
                        atEdge[1] = true;
                    }
                    if (atEdge[0] && atEdge[1]) {
                        introPhase = 0;
                        introMode = false;
                    }
                    break;

            }
        }
    }

    private void updateSprites() {
        // Nothing moves during the intro, and once the player has won or lost every sprite is
        // frozen.
        if (introMode) {
            return;
        }
        if (player.moveState != 7 && player.moveState != 8) {
            for (int i = 0; i < sprites.length; i++) {
                Sprite sprite = sprites[i];
                // Leaders of kinds 2 and 3 go to the else branch. Followers take the trail branch,
                // and the player and free slots are skipped.
                if (sprite.kind != 2
                        && sprite.kind != 3) {
                    // followers walk to the spot their leader just left
                    if (sprite.kind == 4 || sprite.kind == 5
                            || sprite.kind == 6) {
                        // A follower at rest targets the spot its origin recorded in lastX and
                        // lastY when it began its own step. A follower already on that spot stays
                        // at rest. Otherwise it faces and walks along the axis that differs,
                        // checking x before y.
                        if (sprite.moveState == 0) {
                            sprite.lastX = sprite.x;
                            sprite.lastY = sprite.y;
                            sprite.targetX = sprite.origin.lastX;
                            sprite.targetY = sprite.origin.lastY;
                            if (sprite.x == sprite.targetX
                                    && sprite.y == sprite.targetY) {
                                sprite.moveState = 0;
                            }
                            else {
                                sprite.moveState = 1;
                            }
                            if (sprite.x < sprite.targetX) {
                                sprite.direction = 2;
                            }
                            else if (sprite.x > sprite.targetX) {
                                sprite.direction = 3;
                            }
                            else if (sprite.y < sprite.targetY) {
                                sprite.direction = 6;
                            }
                            else if (sprite.y > sprite.targetY) {
                                sprite.direction = 1;
                            }
                            // The new step begins on the next tick. Followers copy their leader's
                            // speed, so they keep pace one tile behind it.
                            continue;
                        }
                        else if (sprite.moveState == 1) {
                            // Stepping works as it does for the player. On arrival, control falls
                            // through to the end of the loop body, where moveState becomes 0
                            // again.
                            if (sprite.x < sprite.targetX) {
                                sprite.x += sprite.speed;
                                if (sprite.x < sprite.targetX) {
                                    continue;
                                }
                                sprite.x = sprite.targetX;
                            }
                            else if (sprite.x > sprite.targetX) {
                                sprite.x -= sprite.speed;
                                if (sprite.x > sprite.targetX) {
                                    continue;
                                }
                                sprite.x = sprite.targetX;
                            }
                            else if (sprite.y < sprite.targetY) {
                                sprite.y += sprite.speed;
                                if (sprite.y < sprite.targetY) {
                                    continue;
                                }
                                sprite.y = sprite.targetY;
                            }
                            else if (sprite.y > sprite.targetY) {
                                sprite.y -= sprite.speed;
                                if (sprite.y > sprite.targetY) {
                                    continue;
                                }
                                sprite.y = sprite.targetY;
                            }
                        }
                        else {
                            continue;
                        }
                    }
                    else {
                        continue;
                    }
                }
                else {
                    // Touching an enemy leader settles the fight at once using the group sizes in
                    // healths. A win removes that leader and its whole chain and may end the
                    // level. Otherwise the player loses.
                    if (overlaps(player, sprite)) {
                        if (sprite.kind == 2) {
                            if (healths[1] * 2 < healths[0]) {
                                enemyCount--;
                                removeSprite(sprite);
                                sprite.kind = 0;
                                // removedCount is cleared so the sprites freed with the defeated
                                // chain are not moved to any group.
                                removedCount = 0;
                                if (enemyCount <= 0) {
                                    player.moveState = 7;
                                }
                            }
                            else {
                                player.moveState = 8;
                            }
                        }
                        else if (healths[2] * 2 < healths[0]) {
                            enemyCount--;
                            removeSprite(sprite);
                            sprite.kind = 0;
                            removedCount = 0;
                            if (enemyCount <= 0) {
                                player.moveState = 7;
                            }
                        }
                        else {
                            player.moveState = 8;
                        }
                    }
                    // A resting leader picks its next step from three orders of preference chosen
                    // at random, never including a reversal. If all three directions are blocked
                    // it stays at rest and tries again next tick.
                    if (sprite.moveState == 0) {
                        boolean canUp = canMoveUp(sprite);
                        boolean canDown = canMoveDown(sprite);
                        boolean canLeft = canMoveLeft(sprite);
                        boolean canRight = canMoveRight(sprite);
                        if (sprite.direction == 1) {
                            // Going up, choices 1 and 2 have the same order, so right is tried
                            // first two times in three. For Integer.MIN_VALUE, Math.abs stays
                            // negative, the remainder is -2, no case runs, and the leader waits a
                            // tick.
                            switch (Math.abs(random.nextInt()) % 3) {
                                case 0:
                                    if (canUp) {
                                        sprite.moveState = 1;
                                        sprite.direction = 1;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y - 16;
                                    }
                                    else if (canLeft) {
                                        sprite.moveState = 1;
                                        sprite.direction = 3;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x - 16;
                                        sprite.targetY = sprite.y;
                                    }
                                    else if (canRight) {
                                        sprite.moveState = 1;
                                        sprite.direction = 2;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x + 16;
                                        sprite.targetY = sprite.y;
                                    }
                                    break;
                                case 1:
                                    if (canRight) {
                                        sprite.moveState = 1;
                                        sprite.direction = 2;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x + 16;
                                        sprite.targetY = sprite.y;
                                    }
                                    else if (canUp) {
                                        sprite.moveState = 1;
                                        sprite.direction = 1;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y - 16;
                                    }
                                    else if (canLeft) {
                                        sprite.moveState = 1;
                                        sprite.direction = 3;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x - 16;
                                        sprite.targetY = sprite.y;
                                    }
                                    break;
                                case 2:
                                    if (canRight) {
                                        sprite.moveState = 1;
                                        sprite.direction = 2;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x + 16;
                                        sprite.targetY = sprite.y;
                                    }
                                    else if (canUp) {
                                        sprite.moveState = 1;
                                        sprite.direction = 1;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y - 16;
                                    }
                                    else if (canLeft) {
                                        sprite.moveState = 1;
                                        sprite.direction = 3;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x - 16;
                                        sprite.targetY = sprite.y;
                                    }
                                default:
                            }

                        }
                        else if (sprite.direction == 3) {
                            // Going left, the three orders are left, down, up; down, up, left; and
                            // up, left, down, so each open direction is tried first one time in
                            // three.
                            switch (Math.abs(random.nextInt()) % 3) {
                                case 0:
                                    if (canLeft) {
                                        sprite.moveState = 1;
                                        sprite.direction = 3;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x - 16;
                                        sprite.targetY = sprite.y;
                                    }
                                    else if (canDown) {
                                        sprite.moveState = 1;
                                        sprite.direction = 6;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y + 16;
                                    }
                                    else if (canUp) {
                                        sprite.moveState = 1;
                                        sprite.direction = 1;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y - 16;
                                    }
                                    break;
                                case 1:
                                    if (canDown) {
                                        sprite.moveState = 1;
                                        sprite.direction = 6;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y + 16;
                                    }
                                    else if (canUp) {
                                        sprite.moveState = 1;
                                        sprite.direction = 1;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y - 16;
                                    }
                                    else if (canLeft) {
                                        sprite.moveState = 1;
                                        sprite.direction = 3;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x - 16;
                                        sprite.targetY = sprite.y;
                                    }
                                    break;
                                case 2:
                                    if (canUp) {
                                        sprite.moveState = 1;
                                        sprite.direction = 1;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y - 16;
                                    }
                                    else if (canLeft) {
                                        sprite.moveState = 1;
                                        sprite.direction = 3;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x - 16;
                                        sprite.targetY = sprite.y;
                                    }
                                    else if (canDown) {
                                        sprite.moveState = 1;
                                        sprite.direction = 6;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y + 16;
                                    }
                                default:
                            }
                        }
                        else if (sprite.direction == 2) {
                            // Going right, the orders are right, down, up; down, up, right; and
                            // up, right, down.
                            switch (Math.abs(random.nextInt()) % 3) {
                                case 0:
                                    if (canRight) {
                                        sprite.moveState = 1;
                                        sprite.direction = 2;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x + 16;
                                        sprite.targetY = sprite.y;
                                    }
                                    else if (canDown) {
                                        sprite.moveState = 1;
                                        sprite.direction = 6;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y + 16;
                                    }
                                    else if (canUp) {
                                        sprite.moveState = 1;
                                        sprite.direction = 1;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y - 16;
                                    }
                                    break;
                                case 1:
                                    if (canDown) {
                                        sprite.moveState = 1;
                                        sprite.direction = 6;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y + 16;
                                    }
                                    else if (canUp) {
                                        sprite.moveState = 1;
                                        sprite.direction = 1;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y - 16;
                                    }
                                    else if (canRight) {
                                        sprite.moveState = 1;
                                        sprite.direction = 2;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x + 16;
                                        sprite.targetY = sprite.y;
                                    }
                                    break;
                                case 2:
                                    if (canUp) {
                                        sprite.moveState = 1;
                                        sprite.direction = 1;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y - 16;
                                    }
                                    else if (canRight) {
                                        sprite.moveState = 1;
                                        sprite.direction = 2;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x + 16;
                                        sprite.targetY = sprite.y;
                                    }
                                    else if (canDown) {
                                        sprite.moveState = 1;
                                        sprite.direction = 6;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y + 16;
                                    }
                                default:
                            }

                        }
                        else if (sprite.direction == 6) {
                            // Going down, choices 1 and 2 have the same order, so right is tried
                            // first two times in three and left only after down fails.
                            switch (Math.abs(random.nextInt()) % 3) {
                                case 0:
                                    if (canDown) {
                                        sprite.moveState = 1;
                                        sprite.direction = 6;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y + 16;
                                    }
                                    else if (canLeft) {
                                        sprite.moveState = 1;
                                        sprite.direction = 3;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x - 16;
                                        sprite.targetY = sprite.y;
                                    }
                                    else if (canRight) {
                                        sprite.moveState = 1;
                                        sprite.direction = 2;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x + 16;
                                        sprite.targetY = sprite.y;
                                    }
                                    break;
                                case 1:
                                    if (canRight) {
                                        sprite.moveState = 1;
                                        sprite.direction = 2;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x + 16;
                                        sprite.targetY = sprite.y;
                                    }
                                    else if (canDown) {
                                        sprite.moveState = 1;
                                        sprite.direction = 6;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y + 16;
                                    }
                                    else if (canLeft) {
                                        sprite.moveState = 1;
                                        sprite.direction = 3;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x - 16;
                                        sprite.targetY = sprite.y;
                                    }
                                    break;
                                case 2:
                                    if (canRight) {
                                        sprite.moveState = 1;
                                        sprite.direction = 2;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x + 16;
                                        sprite.targetY = sprite.y;
                                    }
                                    else if (canDown) {
                                        sprite.moveState = 1;
                                        sprite.direction = 6;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x;
                                        sprite.targetY = sprite.y + 16;
                                    }
                                    else if (canLeft) {
                                        sprite.moveState = 1;
                                        sprite.direction = 3;
                                        sprite.lastX = sprite.x;
                                        sprite.lastY = sprite.y;
                                        sprite.targetX = sprite.x - 16;
                                        sprite.targetY = sprite.y;
                                    }
                                default:
                            }
                        }
                        // While at rest, the leader takes any player follower it touches, along
                        // with every follower behind it. The count moves from the player's group
                        // to this leader's, and the same number of followers is appended to this
                        // leader's tail.
                        for (int idx = 0; idx < sprites.length; idx++) {
                            Sprite other = sprites[idx];
                            if (overlaps(other, sprite)
                                    && other.kind == 4) {
                                removeSprite(other);
                                player.health -= removedCount;
                                healths[0] -= removedCount;
                                sprite.health += removedCount;
                                if (sprite.kind == 2) {
                                    healths[1] += removedCount;
                                }
                                else if (sprite.kind == 3) {
                                    healths[2] += removedCount;
                                }
                                relinkSprite(sprite);
                            }
                        }
                        continue;
                    }
                    else if (sprite.moveState == 1) {
                        // A leader's step works like the player's. On arrival, control falls
                        // through to the shared reset below.
                        if (sprite.x < sprite.targetX) {
                            sprite.x += sprite.speed;
                            if (sprite.x < sprite.targetX) {
                                continue;
                            }
                            sprite.x = sprite.targetX;
                        }
                        else if (sprite.x > sprite.targetX) {
                            sprite.x -= sprite.speed;
                            if (sprite.x > sprite.targetX) {
                                continue;
                            }
                            sprite.x = sprite.targetX;
                        }
                        else if (sprite.y < sprite.targetY) {
                            sprite.y += sprite.speed;
                            if (sprite.y < sprite.targetY) {
                                continue;
                            }
                            sprite.y = sprite.targetY;
                        }
                        else if (sprite.y > sprite.targetY) {
                            sprite.y -= sprite.speed;
                            if (sprite.y > sprite.targetY) {
                                continue;
                            }
                            sprite.y = sprite.targetY;
                        }
                        else {
                            continue;
                        }
                    }
                    else {
                        continue;
                    }
                }
                // Reached only by a sprite that has just snapped onto its target. Setting rest
                // here makes it choose a new target on the next tick.
                sprite.moveState = 0;
            }
        }
    }

    /**
     * Builds the level for state 5 over two ticks: on the first it allocates the image arrays,
     * loads every image, builds the map and spawns, and on the second it switches to play.
     */
    private void loadNextLevel() {
        // Keys pressed during the level banner are dropped so they do not act on the first tick of
        // play.
        clearKeys();
        if (loadProgress >= 100) {
            state = 4;
            loadProgress = 0;
            return;
        }
        tileImages = new Image[9];
        faceImages = new Image[2];
        spriteFrames = new Image[4][12];
        statusImages = new Image[4];
        digitImages = new Image[15];
        arrowHintImages = new Image[4];
        portraitImages = new Image[2];
        loadLevelImages();
        // Three levels share one map: levels 1 to 3 load 1.map, 4 to 6 load 2.map, up to 13 to 15
        // with 5.map.
        tileMap = new TileMap(((level - 1) / 3 + 1) + ".map");
        resetSprites();
        spawnLevel();
        // The loaded flag is set here and the timer cleared, so the level starts with the full 120
        // seconds.
        loadProgress = 100;
        elapsedFrames = 0;
        elapsedSeconds = 0;
    }

    /**
     * Load step for state 10. It reloads only the tile, face and frame arrays, keeps the HUD
     * images already held, and takes the map number from level/3+1, so level 3 loads 2.map.
     */
    private void loadStage() {
        if (loadProgress >= 100) {
            state = 4;
            loadProgress = 0;
            return;
        }
        tileImages = new Image[9];
        faceImages = new Image[2];
        spriteFrames = new Image[4][12];
        loadLevelImages();
        tileMap = new TileMap((level / 3 + 1) + ".map");
        resetSprites();
        spawnLevel();
        loadProgress = 100;
    }

    private void updateRanking() {
        if (softRightPressed) {
            clearKeys();
            state = 0;
        }
    }

    private void updateNextLevelState() {
        // State 9 lasts one tick with a blank paint and then hands over to the state 5 loader.
        state = 5;
    }

    /**
     * Nothing sets state 7. The level advances only while level+1 is under 8.
     */
    private void updateNextLevel() {
        if (softLeftPressed) {
            clearKeys();
            winImage = null;
            // This rule limits advancing to levels below 8. At level 7 or higher, soft left only
            // drops the keys and the picture.
            if (level + 1 < 8) {
                insertScore();
                level++;
                state = 5;
                elapsedFrames = 0;
                elapsedSeconds = 0;
            }
        }
    }

    private void updateLose() {
        if (softLeftPressed) {
            clearKeys();
            winImage = null;
            // Return to the five-entry menu. No score is recorded here.
            state = 0;
            inMenu = false;
        }
    }

    private void loadLevelImages() {
        System.out.println("ddddddddddddd");
        int i = 0;
        try {
            // Fills tileImages slots 1 to 8 from /1.png to /8.png, leaving slot 0 empty.
            for (; i < tileImages.length - 1; i++) {
                tileImages[i + 1] = Image.createImage("/" + (i + 1) + ".png");
            }
            for (int idx = 0; idx < faceImages.length; idx++) {
                faceImages[idx] = Image.createImage("/s" + idx + ".png");
            }
            // Frame rows 0 and 2 always use the i and j sets. Rows 1 and 3 rotate with (level-1)%5
            // through the pairs e/a, f/b, g/c, h/d, then e/a again, so levels 1, 6 and 11 look the
            // same.
            switch (level) {
                case 1:
                case 6:
                case 11:
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[0][idx] = Image.createImage("/i" + (idx + 1) + ".png");
                    }
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[1][idx] = Image.createImage("/e" + (idx + 1) + ".png");
                    }
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[2][idx] = Image.createImage("/j" + (idx + 1) + ".png");
                    }
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[3][idx] = Image.createImage("/a" + (idx + 1) + ".png");
                    }
                    break;
                case 2:
                case 7:
                case 12:
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[0][idx] = Image.createImage("/i" + (idx + 1) + ".png");
                    }
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[1][idx] = Image.createImage("/f" + (idx + 1) + ".png");
                    }
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[2][idx] = Image.createImage("/j" + (idx + 1) + ".png");
                    }
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[3][idx] = Image.createImage("/b" + (idx + 1) + ".png");
                    }
                    break;
                case 3:
                case 8:
                case 13:
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[0][idx] = Image.createImage("/i" + (idx + 1) + ".png");
                    }
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[1][idx] = Image.createImage("/g" + (idx + 1) + ".png");
                    }
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[2][idx] = Image.createImage("/j" + (idx + 1) + ".png");
                    }
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[3][idx] = Image.createImage("/c" + (idx + 1) + ".png");
                    }
                    break;
                case 4:
                case 9:
                case 14:
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[0][idx] = Image.createImage("/i" + (idx + 1) + ".png");
                    }
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[1][idx] = Image.createImage("/h" + (idx + 1) + ".png");
                    }
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[2][idx] = Image.createImage("/j" + (idx + 1) + ".png");
                    }
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[3][idx] = Image.createImage("/d" + (idx + 1) + ".png");
                    }
                    break;
                case 5:
                case 10:
                case 15:
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[0][idx] = Image.createImage("/i" + (idx + 1) + ".png");
                    }
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[1][idx] = Image.createImage("/e" + (idx + 1) + ".png");
                    }
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[2][idx] = Image.createImage("/j" + (idx + 1) + ".png");
                    }
                    for (int idx = 0; idx < 12; idx++) {
                        spriteFrames[3][idx] = Image.createImage("/a" + (idx + 1) + ".png");
                    }
            }
            for (int idx = 0; idx < statusImages.length; idx++) {
                statusImages[idx] = Image.createImage("/status" + idx + ".png");
            }
            floorImage = Image.createImage("/d.png");
            for (int idx = 0; idx < digitImages.length; idx++) {
                digitImages[idx] = Image.createImage("/n" + idx + ".png");
            }
            for (int idx = 0; idx < arrowHintImages.length; idx++) {
                arrowHintImages[idx] = Image.createImage("/ar" + (idx + 1) + ".png");
            }
            for (int idx = 0; idx < portraitImages.length; idx++) {
                portraitImages[idx] = Image.createImage("/t" + (idx + 1) + ".png");
            }

        }
        catch (Exception ex) {
            // Any missing image ends the application instead of starting a level with gaps.
            ElfForever.instance.notifyDestroyed();
        }
    }

    private void spawnLevel() {
        // Every level starts with the map's top-left corner 16 pixels in from the screen's
        // top-left corner, the same view the intro returns to.
        tileMap.offsetX = 16;
        tileMap.offsetY = 16;
        // Arguments per level: mode 1 spawns one enemy leader and mode 2 spawns two, followed by
        // each leader's starting group size. Group sizes grow from 6 to 8 across the 15 levels.
        switch (level) {
            case 1:
                spawnEntities(1, 6, 0);
                return;
            case 2:
                spawnEntities(2, 6, 4);
                return;
            case 3:
                spawnEntities(2, 6, 6);
                return;
            case 4:
                spawnEntities(1, 6, 0);
                return;
            case 5:
                spawnEntities(2, 6, 4);
                return;
            case 6:
                spawnEntities(2, 6, 6);
                return;
            case 7:
                spawnEntities(1, 7, 0);
                return;
            case 8:
                spawnEntities(2, 7, 4);
                return;
            case 9:
                spawnEntities(2, 7, 7);
                return;
            case 10:
                spawnEntities(1, 7, 0);
                return;
            case 11:
                spawnEntities(2, 7, 4);
                return;
            case 12:
                spawnEntities(2, 7, 7);
                return;
            case 13:
                spawnEntities(1, 8, 0);
                return;
            case 14:
                spawnEntities(2, 8, 5);
                return;
            case 15:
                spawnEntities(2, 8, 8);
                return;
        }
    }

    /**
     * Places the player at tile 0,0 facing down with 5 followers, the first enemy leader at the
     * bottom-right tile already stepping up, and in mode 2 a second leader at the top-right tile
     * stepping left. Each group's size goes to healths.
     */
    private void spawnEntities(int spawnMode, int enemyHealth,
            int secondHealth) {
        // findFreeSprite does not mark the slot it returns, so kind must be set before the next
        // call, or that call would return the same slot.
        player = findFreeSprite();
        if (player != null) {
            player.kind = 1;
            player.x = 0;
            player.y = 0;
            player.width = 16;
            player.height = 16;
            player.direction = 6;
            player.moveState = 0;
            player.speed = 2;
            player.health = 5;
            healths[0] = 5;
            cloneSpriteChain(player, 5);
        }
        Sprite sprite = findFreeSprite();
        if (sprite != null) {
            sprite.kind = 2;
            sprite.x = (tileMap.width - 1) * 16;
            sprite.y = (tileMap.height - 1) * 16;
            sprite.targetX = sprite.x;
            sprite.targetY = sprite.y - 16;
            sprite.lastX = sprite.x;
            sprite.lastY = sprite.y;
            sprite.width = 16;
            sprite.height = 16;
            sprite.direction = 1;
            sprite.moveState = 1;
            sprite.speed = 2;
            sprite.health = enemyHealth;
            healths[1] = enemyHealth;
            cloneSpriteChain(sprite, enemyHealth);
        }
        // Every level gets 120 seconds. enemyCount becomes 2 only if the second leader actually
        // found a free slot.
        timeLimit = 120;
        enemyCount = 1;
        if (spawnMode == 2) {
            Sprite other = findFreeSprite();
            if (other != null) {
                other.kind = 3;
                other.x = (tileMap.width - 1) * 16;
                other.y = 0;
                other.targetX = other.x - 16;
                other.targetY = other.y;
                other.lastX = other.x;
                other.lastY = other.y;
                other.width = 16;
                other.height = 16;
                other.direction = 1;
                other.moveState = 1;
                other.speed = 2;
                other.health = secondHealth;
                healths[2] = secondHealth;
                cloneSpriteChain(other, secondHealth);
                enemyCount = 2;
            }
        }
    }

    /**
     * Returns the first free slot in pool order, with its position, size, health, direction, links
     * and movement state cleared, or null when all 50 slots are used. kind stays 0, so the caller
     * claims the slot by setting it.
     */
    private Sprite findFreeSprite() {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].kind == 0) {
                Sprite sprite = sprites[i];
                sprite.x = 0;
                sprite.y = 0;
                sprite.health = 0;
                sprite.width = 0;
                sprite.height = 0;
                sprite.direction = 0;
                sprite.moveState = 0;
                sprite.lastX = 0;
                sprite.lastY = 0;
                sprite.nextDir = 0;
                sprite.copy = null;
                sprite.origin = null;
                return sprite;
            }
        }
        return null;
    }

    /**
     * Puts a new follower in the first free slot. It starts on top of its source, faces the same
     * way and is linked as the source's copy. It has health 0 and a kind chosen by group: 1 or 4
     * gives 4, 2 or 5 gives 5, 3 or 6 gives 6.
     */
    private Sprite cloneSprite(Sprite source) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].kind == 0) {
                Sprite sprite = sprites[i];
                if (source.kind == 1 || source.kind == 4) {
                    sprite.kind = 4;
                }
                else if (source.kind == 2 || source.kind == 5) {
                    sprite.kind = 5;
                }
                else if (source.kind == 3 || source.kind == 6) {
                    sprite.kind = 6;
                }
                // moveState and speed are copied from the source, so a follower made while its
                // source is mid-step begins walking toward its own position, which sends it to
                // rest on its next update.
                sprite.moveState = source.moveState;
                sprite.speed = source.speed;
                sprite.x = source.x;
                sprite.y = source.y;
                sprite.lastX = sprite.x;
                sprite.lastY = sprite.y;
                sprite.targetX = sprite.x;
                sprite.targetY = sprite.y;
                sprite.health = 0;
                sprite.width = 16;
                sprite.height = 16;
                sprite.direction = source.direction;
                sprite.lastX = 0;
                sprite.lastY = 0;
                sprite.nextDir = 0;
                // The new follower becomes the source's only copy, replacing any link the source
                // held before.
                sprite.origin = source;
                sprite.copy = null;
                source.copy = sprite;
                return sprite;
            }
        }
        return null;
    }

    private Sprite removeSprite(Sprite sprite) {
        // Frees this sprite and every sprite after it in the copy chain, recursing down the chain.
        // It unlinks the first sprite from its origin and raises removedCount by one per sprite.
        // Removing B from A-B-C frees B and C, clears A.copy and adds 2.
        if (sprite.copy != null) {
            sprite.kind = 0;
            if (sprite.origin != null) {
                sprite.origin.copy = null;
            }
            sprite.origin = null;
            removedCount++;
            return removeSprite(sprite.copy);
        }
        sprite.kind = 0;
        if (sprite.origin != null) {
            sprite.origin.copy = null;
        }
        sprite.origin = null;
        sprite.copy = null;
        removedCount++;
        return sprite;
    }

    /**
     * Appends removedCount followers to the tail of the group led by sprite. It searches the pool
     * in its current y-sorted order for a follower or leader of that group with no copy, and falls
     * back to sprite itself when its health is 0. Only the first match is extended, and the count
     * is then cleared.
     */
    private void relinkSprite(Sprite sprite) {
        for (int i = 0; i < sprites.length; i++) {
            Sprite other = sprites[i];
            if (sprite.kind == 1) {
                if (other.kind == 4 && other.copy == null) {
                    cloneSpriteChain(other, removedCount);
                    break;
                }
                if (other.kind == 1 && other.copy == null) {
                    cloneSpriteChain(other, removedCount);
                    break;
                }
                if (sprite.health == 0) {
                    cloneSpriteChain(sprite, removedCount);
                    break;
                }
            }
            else if (sprite.kind == 2) {
                if (other.kind == 5 && other.copy == null) {
                    cloneSpriteChain(other, removedCount);
                    break;
                }
                if (other.kind == 2 && other.copy == null) {
                    cloneSpriteChain(other, removedCount);
                    break;
                }
                if (sprite.health == 0) {
                    cloneSpriteChain(sprite, removedCount);
                    break;
                }
            }
            else if (sprite.kind == 3) {
                if (other.kind == 6 && other.copy == null) {
                    cloneSpriteChain(other, removedCount);
                    break;
                }
                if (other.kind == 3 && other.copy == null) {
                    cloneSpriteChain(other, removedCount);
                    break;
                }
                if (sprite.health == 0) {
                    cloneSpriteChain(sprite, removedCount);
                    break;
                }
            }
        }
        // Cleared in every case so a later call starts counting from zero.
        removedCount = 0;
    }

    /**
     * Builds a chain of depth followers behind sprite, each new clone becoming the source of the
     * next, and returns the last one. A depth of 3 gives sprite, c1, c2, c3. A depth of 1, 0 or
     * less still creates one follower.
     */
    private Sprite cloneSpriteChain(Sprite sprite, int depth) {
        if (depth > 1) {
            return cloneSpriteChain(cloneSprite(sprite), depth - 1);
        }
        return cloneSprite(sprite);
    }

    /**
     * Frees every slot and clears its links before a level is spawned, so findFreeSprite hands out
     * slots from 0 upwards.
     */
    private void resetSprites() {
        for (int i = 0; i < sprites.length; i++) {
            Sprite sprite = sprites[i];
            sprite.kind = 0;
            sprite.x = 0;
            sprite.y = 0;
            sprite.health = 0;
            sprite.width = 0;
            sprite.height = 0;
            sprite.direction = 0;
            sprite.moveState = 0;
            sprite.lastX = 0;
            sprite.lastY = 0;
            sprite.nextDir = 0;
            sprite.copy = null;
            sprite.origin = null;
        }
    }

    private static boolean overlaps(Sprite sprite, Sprite other) {
        // Two sprites touch when both their x and y differ by at most 8, half a tile. Sprites at
        // (32,16) and (40,24) touch, while (32,16) and (48,16) do not.
        if (Math.abs(sprite.x - other.x) <= 8
                && Math.abs(sprite.y - other.y) <= 8) {
            return true;
        }
        return false;
    }

    private boolean canMoveUp(Sprite sprite) {
        // The column comes from the sprite's horizontal centre and the row from 2 pixels above its
        // bottom edge. A 16-pixel sprite at y 32 gives row 46/16 = 2 and checks row 1 above it.
        int tx = (sprite.x + 8) / 16;
        int ty = (sprite.y + sprite.height - 2) / 16;
        int tx2 = (sprite.x + 8) / 16;
        int ty2 = (sprite.y + sprite.height - 2) / 16;
        // Leaving the map is never allowed. Inside it, an up move is blocked when the tile above
        // has flag 2, 3 or 7, or the current tile has flag 1, 4 or 5.
        if (tx >= 0 && tx < tileMap.width && ty - 1 >= 0 && ty < tileMap.height) {
            if (tileMap.flags[tx2][ty2 - 1] == 2
                    || tileMap.flags[tx2][ty2 - 1] == 3
                    || tileMap.flags[tx2][ty2 - 1] == 7 || tileMap.flags[tx][ty] == 1
                    || tileMap.flags[tx][ty] == 4 || tileMap.flags[tx][ty] == 5) {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean canMoveDown(Sprite sprite) {
        // Mirror of canMoveUp: the row comes from 2 pixels below the top edge. The move is blocked
        // when the tile below has flag 1, 4 or 5, or the current tile has flag 2, 3 or 7, so one
        // flag value blocks a wall from both sides.
        int tx = (sprite.x + 8) / 16;
        int ty = (sprite.y + 2) / 16;
        int tx2 = (sprite.x + 8) / 16;
        int ty2 = sprite.y / 16;
        if (tx >= 0 && tx < tileMap.width && ty >= 0 && ty + 1 < tileMap.height) {
            if (tileMap.flags[tx2][ty2 + 1] == 5
                    || tileMap.flags[tx2][ty2 + 1] == 4
                    || tileMap.flags[tx2][ty2 + 1] == 1 || tileMap.flags[tx][ty] == 2
                    || tileMap.flags[tx][ty] == 3 || tileMap.flags[tx][ty] == 7) {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean canMoveLeft(Sprite sprite) {
        // The column comes from 2 pixels inside the right edge. A left move is blocked when the
        // tile to the left has flag 3, 4 or 8, or the current tile has flag 1, 2 or 6.
        int tx = (sprite.x + sprite.width - 2) / 16;
        int ty = (sprite.y + 8) / 16;
        int tx2 = (sprite.x + sprite.width - 2) / 16;
        int ty2 = (sprite.y + 8) / 16;
        if (tx - 1 >= 0 && tx < tileMap.width && ty >= 0 && ty < tileMap.height) {
            if (tileMap.flags[tx2 - 1][ty2] == 3
                    || tileMap.flags[tx2 - 1][ty2] == 4
                    || tileMap.flags[tx2 - 1][ty2] == 8 || tileMap.flags[tx][ty] == 1
                    || tileMap.flags[tx][ty] == 2 || tileMap.flags[tx][ty] == 6) {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean canMoveRight(Sprite sprite) {
        // Mirror of canMoveLeft: the move is blocked when the tile to the right has flag 1, 2 or
        // 6, or the current tile has flag 3, 4 or 8, and the map's right edge always blocks.
        int tx = (sprite.x + 2) / 16;
        int ty = (sprite.y + 8) / 16;
        int tx2 = sprite.x / 16;
        int ty2 = (sprite.y + 8) / 16;
        if (tx >= 0 && tx + 1 < tileMap.width && ty >= 0 && ty < tileMap.height) {
            if (tileMap.flags[tx2 + 1][ty2] == 1
                    || tileMap.flags[tx2 + 1][ty2] == 2
                    || tileMap.flags[tx2 + 1][ty2] == 6 || tileMap.flags[tx][ty] == 8
                    || tileMap.flags[tx][ty] == 3 || tileMap.flags[tx][ty] == 4) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final void keyPressed(int keyCode) {
        // Using the absolute value lets negative key codes match the same cases as their positive
        // values: 6 and 7 are the soft keys, 1 to 5 are up, down, left, right and fire, and the
        // number keys 2, 8, 4, 6 and 5 do the same jobs.
        int abs = Math.abs(keyCode);
        if (abs == 6) {
            softLeftPressed = true;
            return;
        }
        if (abs == 7) {
            softRightPressed = true;
            return;
        }
        switch (abs) {
            case 1:
            case KEY_NUM2:
                upPressed = true;
                return;
            case 2:
            case KEY_NUM8:
                downPressed = true;
                return;
            case 3:
            case KEY_NUM4:
                leftPressed = true;
                return;
            case 4:
            case KEY_NUM6:
                rightPressed = true;
                return;
            case 5:
            case KEY_NUM5:
                firePressed = true;
                return;

        }
    }

    public final void keyReleased(int keyCode) {
        // During play, releases are ignored, so even a very short tap stays set until a handler
        // acts on it and calls clearKeys.
        if (state == 4) {
            return;
        }
        if (keyCode == 6) {
            softLeftPressed = false;
        }
        else if (keyCode == 7) {
            softRightPressed = false;
        }
        switch (keyCode) {
            case 1:
            case KEY_NUM2:
                upPressed = false;
                return;
            case 2:
            case KEY_NUM8:
                downPressed = false;
                return;
            case 3:
            case KEY_NUM4:
                leftPressed = false;
                return;
            case 4:
            case KEY_NUM6:
                rightPressed = false;
                return;
            case 5:
            case KEY_NUM5:
                firePressed = false;
                return;
            default:
                return;

        }

    }

    /**
     * Marks every key as handled. Handlers call it before acting, so a held key does not fire
     * again on the next tick.
     */
    private void clearKeys() {
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        softLeftPressed = false;
        softRightPressed = false;
    }

    public final void hideNotify() {
        // When the canvas is hidden, play pauses and all pending key flags are dropped so nothing
        // acts on return.
        if (!paused) {
            paused = !paused;
        }
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        softLeftPressed = false;
        softRightPressed = false;
    }

    public final void showNotify() {
        // The first showNotify after construction only clears ignoreShowNotify. Later ones pause a
        // game that is running.
        if (ignoreShowNotify) {
            ignoreShowNotify = false;
        }
        else if (!paused) {
            paused = !paused;
        }
    }

    private void openRecords() {
        try {
            // Opens the store, creating it if needed. On failure the handle keeps its previous
            // value.
            recordStore = RecordStore.openRecordStore("Pheny", true);
        }
        catch (Exception ex) {
        }
    }

    private void closeRecords() {
        try {
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
        }
    }

    private void loadScores() {
        // If no record exists yet, the current array, which is all zeros before any load, is
        // written first, so reading record 1 below has something to read.
        if (!hasRecords()) {
            saveScores();
        }
        openRecords();
        try {
            // The store is closed as soon as the bytes are in memory. Any read or parse failure
            // leaves highScores as it was.
            byte[] tmpRecord = recordStore.getRecord(1);
            closeRecords();
            ByteArrayInputStream tmpByteStream = new ByteArrayInputStream(
                    tmpRecord);
            DataInputStream tmpDataStream = new DataInputStream(tmpByteStream);
            // Reads back five ints in the same order saveScores writes them, 20 bytes in all.
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = tmpDataStream.readInt();
            }
        }
        catch (Exception ex) {
        }
    }

    private void saveScores() {
        ByteArrayOutputStream tmpByteStream = new ByteArrayOutputStream();
        DataOutputStream tmpDataStream = new DataOutputStream(tmpByteStream);
        openRecords();
        try {
            // Each score is written as a 4-byte int, so the record is always 20 bytes.
            for (int i = 0; i < highScores.length; i++) {
                tmpDataStream.writeInt(highScores[i]);
            }
            // An existing store is overwritten at record 1. A new store gets addRecord, and the
            // first record a store receives is given ID 1, the one loadScores reads.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, tmpByteStream.toByteArray(), 0,
                        tmpByteStream.toByteArray().length);
            }
            else {
                recordStore.addRecord(tmpByteStream.toByteArray(), 0,
                        tmpByteStream.toByteArray().length);
            }
            tmpByteStream.close();
        }
        catch (Exception ex) {
        }
        finally {
            // Closed in finally so a failed write does not leave the store open.
            closeRecords();
        }
    }

    /**
     * Opening without create fails when the store is missing, which is reported as no records.
     * It closes the store it opened, so saveScores counts the records of its own open store.
     */
    private boolean hasRecords() {
        boolean bool = false;
        try {
            recordStore = RecordStore.openRecordStore("Pheny", false);
            if (recordStore.getNumRecords() > 0) {
                bool = true;
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            bool = false;
        }
        return bool;
    }

    /**
     * Places score at the first rank it beats and shifts the lower ones down, dropping the fifth.
     * A tie does not enter, and pos 10 means no rank was beaten. The rank this game placed before
     * (scoreRank) is taken out first, so a game enters once. The table is saved even when
     * unchanged.
     */
    private void insertScore() {
        // Removes this game's previous entry by moving lower entries up. With scoreRank 1 and
        // table [900,700,500,300,100], the table becomes [900,500,300,100,0], and a score of 800
        // then goes back into slot 1.
        for (int idx = scoreRank; idx < highScores.length; idx++) {
            highScores[idx] = idx + 1 < highScores.length ? highScores[idx + 1] : 0;
        }
        // Sentinel above any slot index, meaning the score beat no entry.
        int pos = 10;
        for (int idx = 0; idx < highScores.length; idx++) {
            if (score > highScores[idx]) {
                pos = idx;
                break;
            }
        }
        if (pos < highScores.length) {
            // shift the lower scores down one place to make room
            for (int idx = highScores.length - 1; idx > pos; idx--) {
                highScores[idx] = highScores[idx - 1];
            }
            highScores[pos] = score;
        }
        // Remembers the slot this score now holds so a later insert for the same game replaces it
        // instead of adding a second entry.
        scoreRank = pos;
        saveScores();
    }

}
