/*
 * Abstract game canvas that runs the screen state machine, menus, scrolling text screens, audio,
 * saved progress and input routing, and leaves level logic to a subclass through abstract hooks.
 * The integer field state decides what paint draws and how keyPressed and pointerPressed react.
 * The thread started by the constructor moves the timed logo (8) and splash (10) screens on to the
 * main menu (9), and in level play (12) calls updateGame and drawGame on each pass. Main-menu rows
 * map directly to state numbers 1 to 7. Pause and dialog flags are shared by the input handlers,
 * the thread and hideNotify, and they decide whether the game loop advances; progress goes out
 * through the saveProgress, updateStats and updateScore hooks.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Runnable because the constructor starts a thread on this object; run keeps looping until
 * exitGame clears running.
 */
public abstract class MainCanvas extends GameCanvas implements Runnable {
    private int screenWidth, screenHeight;

    /**
     * Localized strings filled in order by loadTextFile from one language resource; screens read
     * fixed positions, such as 14 and 15 for the two scrolling text screens and 30 for the label
     * drawn in the bottom-right corner, where a tap returns to the menu.
     */
    protected static final String[] texts = new String[34];
    /**
     * Candidate language resources; detectLanguages probes slots by index and records the ones
     * that open.
     */
    private static String[] languagePaths = {"/lan/lang.en"};
    /**
     * Maps each row of the language menu to a slot index, used both for languagePaths and for the
     * language name table in drawLanguageMenu; filled from position 0 by detectLanguages.
     */
    private int[] languageIndexes = {-1};
    private int languageCount = 0;

    Graphics graphics;

    /**
     * Screen code read by paint, the input handlers and run: 8 logo, 10 splash, 11 language menu,
     * 9 main menu, 1 resume from pause, 2 level select, 3 and 6 scrolling text, 4 high score, 5
     * volume, 7 exit, 12 level play.
     */
    public int state;
    /**
     * Created by playMusic and playSound but not started there; the main-menu paint starts music
     * and resumeSound starts effects.
     */
    private Player musicPlayer = null, soundPlayer = null; //Music and sound
    ScoreStore scoreStore;
    Vector scoreRecords, levelList, highScores; //Score and level lists
    Timer gameTimer;
    TimerTask timerTask;

    private Image volumeBarImage, volumeLevelImage; //Volume icon images
    Image decorImage1, decorImage2, decorImage3, decorImage4; //Decorative images
    Sprite cursorSprite; //Cursor

    int currentLevel;
    private int previewLevel;
    /**
     * Highest level that may be started from the level select screen; every assignment in this
     * class only raises it.
     */
    int maxUnlockedLevel = 1; //Progress

    /**
     * Equal to the state number the chosen row leads to; keys cycle it over 2 to 7, or 1 to 7
     * while pausedState is set, because row 1 is the resume entry.
     */
    int menuSelection; //Menu selection
    /**
     * menuTop and menuItemHeight are recomputed by the main-menu paint and then reused by
     * pointerPressed hit tests, so until that paint has run, taps use these starting values; the
     * language menu hit test also uses menuItemHeight.
     */
    private int menuTop = 140;
    private int menuItemHeight = 25; //Menu layout
    /**
     * Applied to both players as volumeLevel * 20, giving the 0 to 100 scale of VolumeControl.
     */
    private int volumeLevel = 5; //Volume - 0..5

    private int menuItemCount = 0;

    int pendingLevel, scoreBase, bestScore; //Scoring

    int panelHeight = 250, panelWidth = 200; //Panel dimensions

    private boolean musicOn = true; //Music ON

    /**
     * pauseRequested marks a pause started by the player, pausedState stops the game loop from
     * advancing, and pauseMenuOpen, set by hideNotify, limits input to resume or exit.
     */
    boolean pauseRequested, pausedState, pauseMenuOpen; //Pause state
    private boolean running = true; //Thread running
    /**
     * While either is set the game loop does not advance and the pause and leave controls are
     * ignored.
     */
    boolean dialogOpen, overlayOpen; //Dialog states

    /**
     * One flag per powerup; the KEY_NUM0 dialog opens only while at least one of them is false.
     */
    boolean[] powerupUsed = {false, false, false, false}; //Powerups used flags

    public Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL); //Fonts

    private VolumeControl musicVolume, soundVolume; //Volume controls

    /**
     * When 0, the next main-menu paint applies musicOn to the music player once and sets it to 1;
     * screen changes, stopMusic and stopSound set it back to 0.
     */
    int repaintStep; //Repaint step

    /**
     * Best star count for each of the 12 levels, indexed by level minus one; loaded from stored
     * records in prepareLevelSelect and raised in hideNotify.
     */
    int[] levelStars = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; //Stars in levels
    /**
     * hideNotify gives one star for each non-null sprite here whose position is at or left of
     * targetX[i] and at or above targetY[i].
     */
    Sprite[] levelSprites = {null, null, null, null}; //Sprites checked against the target positions
    int starCount;
    int[] targetX = {5, 10, 25, 3}, targetY = {25, 19, 18, 35}; //Target positions

    int bombCount, collectedCount;
    Sprite coinSprite, powerSprite, pauseButton, bombSprite; //Game sprites

    /**
     * Hit-test width of main-menu rows in pointerPressed; the last two rows use about half of it.
     */
    private int buttonWidth = 240; //Button width
    private int selectedIndex; //Selected index

    /**
     * wrappedLines holds the lines from the last drawWrappedText call; lineCount and visibleLines
     * come from that call and bound scrollOffset, the number of lines scrolled past.
     */
    private String[] wrappedLines;
    private int lineCount, scrollOffset, visibleLines;

    public MainCanvas() {
        // false means key events still reach keyPressed instead of being suppressed by GameCanvas.
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Must run before the start state is chosen, because it sets languageCount; with exactly
        // one language the strings are already loaded and the language menu is skipped.
        detectLanguages();
        if (languageCount == 1) {
            state = 8; //Logo screen
        } else {
            state = 11; //Language menu
        }
        scoreStore = new ScoreStore();
        scoreRecords = new Vector();
        levelList = new Vector();
        highScores = new Vector();

        currentLevel = 1;
        // All images share one try block, so a failed load leaves it and every later image null.
        try {
            volumeBarImage = Image.createImage("/vol0.png");
            volumeLevelImage = Image.createImage("/vol1.png");
            decorImage1 = Image.createImage("/img1.png");
            decorImage2 = Image.createImage("/img2.png");
            decorImage3 = Image.createImage("/img3.png");
            decorImage4 = Image.createImage("/img4.png");
            Image img = Image.createImage("/bomb1.png");
            // A frame is half the image wide, so the image holds two frames side by side; the
            // sprite starts at the left edge, two sprite heights above the vertical middle.
            bombSprite = new Sprite(img, img.getWidth() / 2, img.getHeight());
            bombSprite.setPosition(0, getHeight() / 2 - 2 * bombSprite.getHeight());
            Image pauseImg = Image.createImage("/pause-play.png");
            pauseButton = new Sprite(pauseImg, pauseImg.getWidth() / 2, pauseImg.getHeight());
            // Placed in the bottom-left corner; the pause and resume tap regions in pointerPressed
            // are measured from this sprite's size.
            pauseButton.setPosition(0, getHeight() - pauseButton.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These abstract hooks run inside the superclass constructor, so any field initializers of
        // the subclass have not yet run when they execute.
        initLevel();
        initGame();

        try {
            // The font objects are not stored in any field here, and a failed image load is
            // ignored.
            new BitmapFont(Image.createImage("/lan/font_small.png"), "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:-/\";'!\\.#*()", 0);
            new BitmapFont(Image.createImage("/lan/font_big1.png"),
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890!\"#$%&'()*+,-.^:;<>=?@[]\\/`_{}~|",
                    0);
        } catch (Exception e) {
        }
        // 2 is the first row that can be chosen while no game is paused.
        menuSelection = 2;

        (new Thread(this)).start();
    }

    /**
     * Reads exactly texts.length strings with readUTF; any exception, such as a missing resource
     * or an early end of data, stops reading and leaves the remaining entries as they were, null
     * before any language has loaded.
     */
    private void loadTextFile(String path) {
        try {
            InputStream is = getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            for (int i = 0; i < texts.length; i++) {
                texts[i] = dis.readUTF();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Probes five slot indexes; a slot counts only when its resource opens and one byte reads
     * without an exception, and any exception skips that slot. Found slots are appended to
     * languageIndexes in order, and a single found language is loaded at once.
     */
    private void detectLanguages() {
        for (int i = 0; i < 5; i++) {
            try {
                InputStream is = getClass().getResourceAsStream(languagePaths[i]);
                is.read();
            } catch (Exception e) {
                continue;
            }
            languageIndexes[languageCount] = i;
            languageCount++;


        }
        if (languageCount == 1) loadTextFile(languagePaths[languageIndexes[0]]);
    }

    /**
     * Rows are 30 px apart, starting a quarter of the way down; names come from the fixed table
     * through languageIndexes and flag icons are chosen by row number. A failed image load
     * silently ends the drawing.
     */
    private void drawLanguageMenu(Graphics g) {
        try {
            String[] languages = new String[]{"English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais"};

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.setColor(0xffffff);
            for (int i = 0; i < languageCount; i++) {
                g.drawString("" + languages[languageIndexes[i]], screenWidth / 3, getHeight() / 4 + i * 30, Graphics.TOP | Graphics.LEFT);
                Image flag = Image.createImage("/langIcons/icon" + i + ".png");
                g.drawImage(flag, screenWidth / 3 - 5, getHeight() / 4 + i * 30, Graphics.TOP | Graphics.RIGHT);
            }

            // The highlight image is drawn 6 px above the selected row's text.
            if (selectedIndex < 5) {
                Image ind = Image.createImage("/menuRect.png");
                g.drawImage(ind, 0, getHeight() / 4 + 30 * selectedIndex - 6, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Prepares a looping MIDI player from /sound/ without starting it; the main-menu paint starts
     * it when repaintStep is 0 and musicOn is set. A failure is printed and leaves the old player
     * reference in place.
     */
    public final void playMusic(String filePath) {
        InputStream is = getClass().getResourceAsStream("/sound/" + filePath);
        try {
            //create a looping MIDI player
            musicPlayer = Manager.createPlayer(is, "audio/midi");
            musicPlayer.realize();
            // A loop count of -1 repeats the sequence until the player is stopped.
            musicPlayer.setLoopCount(-1);

            //get volume control and apply the current volume level
            musicVolume = (VolumeControl) musicPlayer.getControl("VolumeControl");
            // For example, volumeLevel 3 gives level 60.
            musicVolume.setLevel(volumeLevel * 20);
        } catch (MediaException me) {
            me.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same setup as playMusic for the effects player, which resumeSound starts; it also loops
     * until stopped.
     */
    public final void playSound(String filePath) {
        InputStream is = getClass().getResourceAsStream("/sound/" + filePath);
        try {
            //create a looping MIDI player
            soundPlayer = Manager.createPlayer(is, "audio/midi");
            soundPlayer.realize();
            soundPlayer.setLoopCount(-1);

            //get volume control and apply the current volume level
            soundVolume = (VolumeControl) soundPlayer.getControl("VolumeControl");
            soundVolume.setLevel(volumeLevel * 20);
        } catch (MediaException me) {
            me.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Besides drawing, stores the lines in wrappedLines and sets lineCount and visibleLines, which
     * the scroll keys and drawScrollArrows read. A line is emitted only when the next word would
     * overflow the width or an '&' is reached. Lines are drawn in white, shifted up by
     * scrollOffset lines, and only those between y and 50 px above the bottom appear.
     */
    public final void drawWrappedText(Graphics g, String s, Font f, int x, int y, int min, int color, int anchor) {
        // Splits the text into lines at spaces and '&' breaks, hyphenating words too wide for a line
        int length;

        // Usable line width, for example 240 - 30 = 210 px.
        int width = screenWidth - min;
        int startIndex, nextBreak = 0;
        length = s.length();
        // Starting capacity is three times the number of full line widths the text spans, at least
        // 5; a text 700 px wide at 210 px gives 3 * 3 = 9 slots.
        int i = f.stringWidth(s) / (width);


        if ((i *= 3) < 5) i = 5;
        String[] lines = new String[i];

        i = startIndex = 0;
        int currentPos = 0;

        // Holds the next unused '&' position, or length when none remain, so later comparisons
        // need no -1 checks.
        int firstSoftHyphenIndex = s.indexOf('&');
        if (-1 == firstSoftHyphenIndex) firstSoftHyphenIndex = length;

        while (true) {
            boolean softHyphenBreak = false;
            // currentPos becomes the end of the candidate word; searching from one past it skips
            // the space that ended the previous word. nextBreak becomes the end of the word after
            // it, cut short by an earlier '&'.
            currentPos = s.indexOf(' ', currentPos + 1);
            if (-1 == currentPos) {
                currentPos = length;
            } else {
                nextBreak = s.indexOf(' ', currentPos + 1);
                if (-1 == nextBreak) nextBreak = length;
                if (firstSoftHyphenIndex != length) {
                    int nextSoftHyphenIndex = s.indexOf('&', currentPos + 1);
                    if (nextSoftHyphenIndex < nextBreak) nextBreak = nextSoftHyphenIndex;
                }
            }
            // An '&' at or before the candidate end forces the break there; it is not output,
            // because startIndex later moves past it.
            if (firstSoftHyphenIndex <= currentPos) {
                currentPos = firstSoftHyphenIndex;
                firstSoftHyphenIndex = s.indexOf('&', firstSoftHyphenIndex + 1);
                if (-1 == firstSoftHyphenIndex) firstSoftHyphenIndex = length;
                softHyphenBreak = true;
            }
            // The line ends when an '&' forces it or when the text up to the end of the next word
            // is wider than the line; otherwise words keep building up.
            if (softHyphenBreak ||
                    width < f.substringWidth(s, startIndex, nextBreak - startIndex)) {
                softHyphenBreak = false;
                // A single segment wider than the line is trimmed one character at a time until it
                // fits in width - 10, leaving room for the added hyphen. The decrement and the
                // later pre-increment cancel out, so the first character that was cut starts the
                // next line instead of being skipped like a space.
                if (width < f.substringWidth(s, startIndex, currentPos - startIndex)) {
                    do {
                        --currentPos;
                    } while (width - 10 < f.substringWidth(s, startIndex, currentPos - startIndex));
                    lines[i] = s.substring(startIndex, currentPos) + "-";
                    --currentPos;
                } else {
                    lines[i] = s.substring(startIndex, currentPos);
                }
                // When the array is full its capacity doubles with the contents kept, for example
                // 5 to 10 slots.
                if (++i >= lines.length) {
                    String[] newLines = new String[lines.length];
                    System.arraycopy(lines, 0, newLines, 0, lines.length);
                    lines = new String[lines.length << 1];
                    System.arraycopy(newLines, 0, lines, 0, newLines.length);
                }

                // Moves past the space or '&' that ended the line.
                startIndex = ++currentPos;
            }
            if (currentPos >= length) {
                break;
            }
        }

        // Trims the array to the i lines actually produced.
        String[] endLines = new String[i];
        System.arraycopy(lines, 0, endLines, 0, i);
        wrappedLines = endLines;

        lineCount = wrappedLines.length;
        // For example, a 320 px screen, y 50 and a 14 px font give (320 - 50 - 50) / 15 = 14
        // visible lines.
        visibleLines = (screenHeight - y - 50) / (f.getHeight() + 1);

        // width is reused as the scroll offset in pixels: scrollOffset 2 with 15 px lines starts
        // the text 30 px above y, so the first two lines fall outside the drawing band.
        width = scrollOffset * (f.getHeight() + 1);
        g.setColor(0xffffff);
        drawLines(g, y, screenHeight - 50, f, wrappedLines, x, y - width, anchor);
    }

    /**
     * Lines sit one font height plus 1 px apart; those whose top lies outside [minY, maxY) are
     * skipped but still advance y, and the returned y is just below the last line.
     */
    private static int drawLines(Graphics g, int minY, int maxY, Font f, String[] lines, int x, int y, int anchor) {
        int lineHeight = f.getHeight() + 1;

        for (int i = 0; i < lines.length; i++) {

            if (minY <= y && y < maxY) g.drawString("" + lines[i], x, y, anchor);

            y += lineHeight;
        }

        return y;
    }


    /**
     * The up arrow shows while scrolled down and the down arrow while lines remain below the
     * visible band, the same limits the scroll keys enforce.
     */
    private void drawScrollArrows(Graphics g, int y, int min, int max, int count) {
        try {
            if (scrollOffset > 0) {
                Image arrowImage = Image.createImage("/up.png");

                g.drawImage(arrowImage, getWidth() / 2, 50, Graphics.HCENTER | Graphics.BOTTOM);
            }

            if (scrollOffset < lineCount - visibleLines) {
                Image arrowImage = Image.createImage("/down.png");
                g.drawImage(arrowImage, getWidth() / 2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
            }
        } catch (Exception e) {
        }
    }


    /**
     * musicOn also governs sound effects: when it is off the effects player is stopped rather than
     * started. Nothing happens while no effects player exists.
     */
    public final void resumeSound() {
        try {
            if (!musicOn) {
                if (soundPlayer != null)
                    soundPlayer.stop();
                return;
            } else if (soundPlayer == null) return;
            soundPlayer.start();
        } catch (MediaException me) {
            me.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets repaintStep so the next main-menu paint applies the musicOn setting again.
     */
    private void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (MediaException me) {
            me.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        repaintStep = 0;
    }

    public final void stopSound() {
        try {
            if (soundPlayer != null) {
                soundPlayer.stop();
            }
        } catch (MediaException me) {
            me.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        repaintStep = 0;
    }

    /**
     * Called when a level starts from the level select screen, after initLevel.
     */
    public abstract void openHint();

    /**
     * Called from the constructor and again whenever a level starts from the level select screen,
     * after currentLevel is set.
     */
    abstract void initLevel();

    /**
     * Unless a game is paused, reloads progress from the SampleGame store: with more than 12
     * records, record 0 is the unlocked level and records 1 to 12 are the star counts of the
     * levels. Stored data can only raise maxUnlockedLevel, never lower it.
     */
    private void prepareLevelSelect(Graphics g) {
        pauseRequested = true;
        previewLevel = 1;
        int unlockedLevelsTmp = 1;
        if (!pausedState) {
            if (scoreRecords != null) {

                scoreStore.open("SampleGame");
                scoreRecords = scoreStore.readRecords();
                scoreStore.close();
                if (scoreRecords.size() > 12) {
                    // A record that is not a number throws here; keyPressed and pointerPressed
                    // catch it after state has already been set to 2.
                    unlockedLevelsTmp = Integer.parseInt(scoreRecords.elementAt(0).toString());
                    for (int i = 0; i < levelStars.length; i++) {
                        levelStars[i] = Integer.parseInt(scoreRecords.elementAt(i + 1).toString());
                    }
                }
            }
        }

        if (maxUnlockedLevel < unlockedLevelsTmp) {
            maxUnlockedLevel = unlockedLevelsTmp;
        }

        try {
            g.drawImage(Image.createImage("/about_bg.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
            // A new cursor sprite is created each time the level select screen is entered.
            cursorSprite = new Sprite(Image.createImage("/cursor.png"));
            cursorSprite.setPosition(0, getHeight() / 8 - 10);
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws the title, labels, lock state, star row and arrows for previewLevel; any image failure
     * is printed and ends the drawing.
     */
    private void drawLevelPreview(Graphics g) {
        try {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setFont(mediumFont);
            g.setColor(0x000000);
            g.drawString("" + texts[26], getWidth() / 2, 10, Graphics.HCENTER | Graphics.TOP);
            g.drawString("" + texts[30], getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
            g.setFont(smallFont);
            g.drawString("" + texts[31], getWidth() / 2, getHeight() - smallFont.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(0x00ff00);
            g.setFont(smallFont);
            g.setColor(0xffffff);
            // A locked level shows the lock image and five empty stars.
            if (previewLevel > maxUnlockedLevel) {
                g.drawImage(Image.createImage("/levellock.png"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                for (int j = 0; j < 5; j++) {
                    g.drawImage(Image.createImage("/star.png"), getWidth() / 2 - 70 + j * 28, getHeight() / 2 + 65, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.drawImage(Image.createImage("/unlock.png"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                // The level image is chosen by previewLevel - 1, so level 1 uses z0.png.
                g.drawImage(Image.createImage("/zomb/z" + (previewLevel - 1) + ".png"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                for (int j = 0; j < 5; j++) {
                    g.drawImage(Image.createImage("/star.png"), getWidth() / 2 - 70 + j * 28, getHeight() / 2 + 65, Graphics.TOP | Graphics.LEFT);
                }
                // Filled stars are drawn over the empty ones, at most five; for example 3 stars
                // fill the slots at -70, -42 and -14 px from the centre.
                for (int j = 0; j < levelStars[previewLevel - 1]; j++) {
                    if (j < 5)
                        g.drawImage(Image.createImage("/star1.png"), getWidth() / 2 - 70 + j * 28, getHeight() / 2 + 65, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.drawImage(Image.createImage("/left.png"), getWidth() / 2 - 90, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(Image.createImage("/right.png"), getWidth() / 2 + 90, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);


            g.drawString(texts[16] + "" + previewLevel, getWidth() / 2, getHeight() / 2 - 65, Graphics.HCENTER | Graphics.TOP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on state; cases 1 and 7 change the game's flow from inside paint instead of
     * drawing a screen.
     */
    public void paint(Graphics g) {
        switch (state) {
            case 8:
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
                try {
                    g.drawImage(Image.createImage("/logo.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 11:
                drawLanguageMenu(g);
                break;
            case 9:
                try {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    String[] menuItems = {texts[0], texts[1], texts[2], texts[3], texts[4], texts[5], texts[6]};
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.drawImage(Image.createImage("/bg2.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(Image.createImage("/title.png"), getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
                    menuItemCount = menuItems.length;
                    Font smallFont2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(smallFont2);
                    g.setColor(0xffffff);
                    // Row height is the font height plus 5 when that exceeds 30, otherwise 35; a
                    // 14 px font gives 35 and a 28 px font gives 33.
                    if ((smallFont2.getHeight() + 5) > 30) {
                        menuItemHeight = smallFont2.getHeight() + 5;
                    } else {
                        menuItemHeight = 35;
                    }
                    // Stacks all seven rows against the bottom edge, for example 320 - 7 * 35 =
                    // 75. Row i selects state i + 1, and row 0, the resume entry, is drawn only
                    // while pausedState is set.
                    menuTop = getHeight() - menuItems.length * menuItemHeight;
                    if (pausedState) {
                        for (int i = 0; i < menuItems.length; i++) {
                            Image flag = Image.createImage("/icon/icon" + i + ".png");
                            g.drawImage(flag, 25, menuTop + menuItemHeight * i, Graphics.TOP | Graphics.RIGHT);
                            g.drawString("" + menuItems[i], 30, menuTop + menuItemHeight * i, Graphics.TOP | Graphics.LEFT);
                        }
                    } else
                        for (int i = 1; i < menuItems.length; i++) {
                            Image flag = Image.createImage("/icon/icon" + i + ".png");
                            g.drawImage(flag, 25, menuTop + menuItemHeight * i, Graphics.TOP | Graphics.RIGHT);
                            g.drawString("" + menuItems[i], 30, menuTop + menuItemHeight * i, Graphics.TOP | Graphics.LEFT);
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Applies musicOn to the music player only once per visit, because repaintStep
                // becomes 1 afterwards.
                if (repaintStep == 0) {
                    try {
                        if (musicOn) {
                            if (musicPlayer != null)
                                musicPlayer.start();
                        } else {
                            if (musicPlayer != null)
                                musicPlayer.stop();
                        }
                    } catch (MediaException me) {
                        me.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    repaintStep = 1;
                }
                break;
            case 10:
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
                try {
                    Image i = Image.createImage("/splash_bg.png");
                    g.drawImage(i, 0, 0, Graphics.LEFT | Graphics.TOP);
                    i = Image.createImage("/splash.png");
                    g.drawImage(i, 0, 0, Graphics.LEFT | Graphics.TOP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                repaintStep = 0;
                break;
            // Reached by choosing the resume row from a paused main menu: clears every pause flag,
            // resumes the game and returns to level play; when nothing is paused it does nothing.
            case 1:
                if (pausedState) {
                    repaintStep = 0;
                    pauseMenuOpen = false;
                    pauseRequested = false;
                    pausedState = false;
                    resumeGame();
                    state = 12; //Level play
                    return;
                }
                break;
            case 12:
                drawGame(g);
                return;
            case 2:
                drawLevelPreview(g);
                return;
            case 3:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());

                g.setFont(smallFont);
                g.setColor(0x000000);

                drawWrappedText(g, texts[14], smallFont, 0, 50, 30, 0xffffff, Graphics.TOP | Graphics.LEFT);
                drawScrollArrows(g, screenHeight - 100, visibleLines * scrollOffset, visibleLines * scrollOffset + visibleLines - 1, lineCount);
                g.setColor(0xffffff);
                g.drawString(texts[2], screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
                g.drawString("" + texts[30], screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case 4:
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xffffff);
                g.setFont(mediumFont);

                g.drawString("" + texts[3], screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
                g.drawString("" + texts[30], screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                int scoreTmp = 0;
                if (highScores != null) {

                    // The store is reopened on every paint of this screen; the last record is
                    // shown as the score, and 0 when there are none.
                    scoreStore.open("HighScore1");
                    highScores = scoreStore.readScores();
                    scoreStore.close();
                    System.out.println(highScores.size());
                    if (highScores.size() > 0)
                        scoreTmp = Integer.parseInt(highScores.elementAt(highScores.size() - 1).toString());
                }
                g.setFont(mediumFont);
                g.setColor(0xff0000);
                g.drawString("" + scoreTmp, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                break;
            case 5:
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                try {
                    g.setColor(0xffffff);
                    g.setFont(mediumFont);
                    g.setColor(0xffffff);
                    g.drawString("" + texts[4], screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(Image.createImage("/left.png"), 25, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(Image.createImage("/right.png"), getWidth() - 25, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

                    g.drawString("" + texts[30], screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                    g.drawImage(Image.createImage("/vol.png"), getWidth() / 2 - volumeBarImage.getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(volumeBarImage, getWidth() / 2 + volumeBarImage.getWidth() / 3, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

                    // The clip reveals volumeLevel * 16 px of the filled bar, for example 48 px at
                    // level 3.
                    g.setClip(getWidth() / 2 - volumeBarImage.getWidth() / 5, getHeight() / 2 - 25, volumeLevel * 16, 55);
                    g.drawImage(volumeLevelImage, getWidth() / 2 + volumeBarImage.getWidth() / 3, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    // Requesting a repaint from inside paint keeps this screen redrawing while it
                    // is shown.
                    repaint();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 6:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                g.setFont(mediumFont);

                g.setColor(0xffffff);
                g.drawString("" + texts[5], screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);

                g.setFont(smallFont);
                // State 6 shows texts[15] from x 10 with the same scrolling rules as state 3.
                drawWrappedText(g, texts[15], smallFont, 10, 50, 30, 0xffffff, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + texts[30], screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                drawScrollArrows(g, screenHeight - 100, visibleLines * scrollOffset, visibleLines * scrollOffset + visibleLines - 1, lineCount);

                break;
            case 7:
                // Choosing the last menu row ends the game from inside paint.
                exitGame();
                break;
        }
    }

    /**
     * Called whenever play continues after a pause and when a level starts from the level select
     * screen.
     */
    abstract void resumeGame();

    /**
     * Centred result box with texts[7], plus texts[17] in the bottom-right and texts[18] in the
     * bottom-left corners.
     */
    public final void drawResultBox(Graphics g) {
        try {
            g.setFont(mediumFont);
            g.setColor(0xffffff);
            g.drawImage(Image.createImage("/box4.png"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

            g.drawString(texts[7] + "", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString("" + texts[17], getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString("" + texts[18], 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Centred box showing texts[8]; image failures are ignored.
     */
    public final void drawPauseBox(Graphics g) {
        g.setFont(mediumFont);
        g.setColor(0xffffff);
        try {
            g.drawImage(Image.createImage("/box4.png"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            g.drawString(texts[8] + "", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        } catch (Exception e) {

        }

    }

    /**
     * Called once from the constructor, after initLevel.
     */
    abstract void initGame();

    /**
     * Fills the screen, centres the splash background and draws texts[9] in large gold type near
     * the middle.
     */
    public final void drawSplash(Graphics g) {
        try {
            g.fillRect(0, 0, getWidth(), getHeight());
            Image i = Image.createImage("/splash_bg.png");
            g.drawImage(i, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.setColor(0xffd700);

        g.drawString(texts[9] + "", getWidth() / 2, getHeight() / 2 - mediumFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws the texts[10] hint in a centred box, only while no pause is active.
     */
    public final void drawHint(Graphics g) {
        try {
            if (!pausedState) {
                g.drawImage(Image.createImage("/box4.png"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

                g.setFont(smallFont);
                g.setColor(0xffffff);
                drawWrappedText(g, texts[10], smallFont, getWidth() / 2, getHeight() / 2 - 3 * mediumFont.getHeight() / 2, 50, 0xffffff, Graphics.HCENTER | Graphics.TOP);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Called whenever the game pauses, leaves a level or exits.
     */
    abstract void stopGameTimer();

    /**
     * Centred box with texts[12], drawn only while no pause is active.
     */
    public final void drawNoBombsBox(Graphics g) {
        try {
            g.setFont(mediumFont);
            g.setColor(0xffffff);
            if (!pausedState) {
                g.drawImage(Image.createImage("/box4.png"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

                g.drawString(texts[12] + "", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called by paint in state 12 and by run after each updateGame.
     */
    abstract void drawGame(Graphics g);

    /**
     * Stops both players, records the current level as unlocked, runs the three save hooks, stops
     * the timer and clears running so the loop in run ends after its current pass, then calls
     * onExit. If stopGameTimer throws, running stays true.
     */
    private void exitGame() {
        stopMusic();
        stopSound();
        if (maxUnlockedLevel < currentLevel)
            maxUnlockedLevel = currentLevel;
        saveProgress();
        updateScore();
        updateStats();
        try {
            stopGameTimer();
            running = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        onExit();
    }

    abstract void onExit();

    abstract void saveProgress();

    abstract void updateStats();

    abstract void updateScore();

    /**
     * MIDP calls this when the canvas leaves the screen. Star scoring runs only in level play once
     * no bombs are left; progress is then saved in every state, and play is paused with
     * pauseMenuOpen so that only resume or exit is accepted afterwards.
     */
    public void hideNotify() {
        try {
            if (bombCount <= 0 && state == 12) {
                starCount = 0;


                // Each non-null sprite at or beyond its target corner adds one star, so this count
                // reaches at most the number of sprites.
                for (int i = 0; i < levelSprites.length; i++) {
                    if (levelSprites[i] != null) {
                        if (levelSprites[i].getX() <= targetX[i] && levelSprites[i].getY() <= targetY[i]) {
                            starCount++;
                        }
                    }
                }
                if (levelStars[currentLevel - 1] < starCount)
                    levelStars[currentLevel - 1] = starCount;

                // Unlocks the next level when the two previous levels have 5 stars and this one
                // has at least 3, except on level 12: on level 4 that checks entries 1, 2 and 3.
                // The 2000 bonus is given only when the unlock actually raises maxUnlockedLevel.
                if (currentLevel > 2 && currentLevel != 12) {
                    if (levelStars[currentLevel - 3] == 5 && levelStars[currentLevel - 2] == 5 && levelStars[currentLevel - 1] >= 3) {
                        if (maxUnlockedLevel < currentLevel + 1) {
                            maxUnlockedLevel = currentLevel + 1;
                            scoreBase += 2000;
                        }
                    }
                }
            }
            if (maxUnlockedLevel < currentLevel)
                maxUnlockedLevel = currentLevel;
            if (bestScore < scoreBase) {
                bestScore = scoreBase;
            }
            saveProgress();
            updateStats();
            updateScore();
            if (state == 12) {
                pausedState = true;
                pauseMenuOpen = true;
                stopSound();
                stopGameTimer();
            }
            if (state == 9) {
                stopMusic();
            }
            repaintStep = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Language menu keys come first. Then either the pause menu set by hideNotify takes only star
     * and pound, or the normal path handles pause, leaving a level, the powerup dialog and the
     * keys of each screen. Both game actions and digit key codes are checked, so arrows and keypad
     * digits both work.
     */
    public void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        Graphics g = getGraphics();
        try {
            if (state == 11) {
                if (gameAction == DOWN) {
                    // Wrapping is bounded by languagePaths.length rather than languageCount.
                    if (selectedIndex > languagePaths.length - 2) {
                        selectedIndex = 0;
                    } else {
                        selectedIndex++;
                    }
                }
                if (gameAction == UP) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = languagePaths.length - 1;
                    }
                }
                if (gameAction == FIRE) {
                    // Loads the chosen language, then shows the logo screen, which run moves on
                    // from.
                    loadTextFile(languagePaths[languageIndexes[selectedIndex]]);
                    state = 8;
                }
            }

            if (pauseMenuOpen) {
                if (state == 12) {
                    // Star resumes play only in level play while the pause is still active.
                    if (keyCode == KEY_STAR && pausedState) {
                        resumeGame();
                        repaintStep = 0;
                        pausedState = false;
                        pauseRequested = false;
                        pauseMenuOpen = false;
                        repaint();
                    }
                }
                // Pound in the pause menu ends the whole game through exitGame, in any state.
                if (keyCode == KEY_POUND) {
                    exitGame();
                    repaint();
                }
            } else {
                // Star pauses only in unpaused play with no dialog or overlay open; stopping the
                // sound and the timer freezes the level.
                if (!pausedState && !pauseRequested && state == 12 && keyCode == KEY_STAR && !dialogOpen && !overlayOpen) { //Pause the game
                    pauseRequested = true;
                    pausedState = true;
                    stopSound();
                    stopGameTimer();
                    repaint();
                } else if (pauseRequested && keyCode == KEY_STAR && state == 12 && !dialogOpen && !overlayOpen) { //Return to the game
                    resumeGame();
                    pauseRequested = false;
                    pausedState = false;
                    repaintStep = 0;
                    repaint();
                } else if (keyCode == KEY_POUND && state == 12 && !dialogOpen && !overlayOpen) {                  //Leave the level for the main menu
                    try {
                        if (state == 12) {
                            pausedState = true;
                            stopGameTimer();
                            if (powerSprite.isVisible()) {
                                powerSprite.setVisible(false);
                            }
                            if (coinSprite.isVisible()) {
                                ++collectedCount;
                                coinSprite.setVisible(false);
                            }
                            if (bestScore < scoreBase) {
                                bestScore = scoreBase;
                            }
                            updateStats();
                            updateScore();
                            if (maxUnlockedLevel < currentLevel)
                                maxUnlockedLevel = currentLevel;
                            stopSound();
                        }
                        repaintStep = 0;
                        state = 9;
                        repaint();
                    } catch (Exception e) {

                    }

                }
                // KEY_NUM0 opens the powerup dialog only in unpaused play with no dialog or
                // overlay open, at least one powerup unused and at least one bomb left.
                if (!overlayOpen && !dialogOpen && keyCode == KEY_NUM0 && !pauseRequested && !pauseMenuOpen && state == 12 && (!powerupUsed[0] || !powerupUsed[1] || !powerupUsed[2] || !powerupUsed[3]) && bombCount > 0) { //Open the dialog
                    dialogOpen = true;
                    pausedState = true;
                    stopSound();
                    repaint();
                }
                switch (state) {
                    case 2:

                        if (keyCode == KEY_POUND) {
                            state = 9;
                            repaintStep = 0;
                            repaint();
                        }

                        // previewLevel cycles through 1 to 12 with wrapping, so left from level 1
                        // goes to 12.
                        if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                            if (previewLevel < 12) {
                                previewLevel++;
                            } else {
                                previewLevel = 1;
                            }
                        } else if (gameAction == LEFT || keyCode == KEY_NUM4) {
                            if (previewLevel > 1) {
                                previewLevel--;
                            } else {
                                previewLevel = 12;
                            }
                        }
                        if (gameAction == FIRE || keyCode == KEY_NUM5) {
                            // Only unlocked levels start; the pause is cleared before resumeGame,
                            // and initLevel runs before openHint.
                            if (previewLevel <= maxUnlockedLevel) {
                                currentLevel = previewLevel;
                                if (pausedState) {
                                    pausedState = false;
                                }
                                resumeGame();
                                initLevel();
                                openHint();
                                repaintStep = 0;
                                state = 12; //Level play
                            }
                        }
                        repaint();
                        break;
                    case 5:
                        if (gameAction == FIRE || keyCode == KEY_POUND) {
                            state = 9;
                            repaintStep = 0;
                            repaint();
                        }
                        // Volume steps stop at 0 and 5. Reaching 0 clears musicOn, which the next
                        // main-menu paint uses to stop the music because repaintStep is 0 by then.
                        if (gameAction == LEFT || keyCode == KEY_NUM4) {
                            if (volumeLevel > 0) {
                                volumeLevel--;
                                if (musicPlayer != null) {
                                    musicVolume.setLevel(volumeLevel * 20);
                                }
                                if (soundPlayer != null) {
                                    soundVolume.setLevel(volumeLevel * 20);
                                }
                            }
                            if (volumeLevel == 0) musicOn = false;
                            state = 5;
                            repaintStep = 0;
                            repaint();
                        } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                            // Any increase turns musicOn back on.
                            if (volumeLevel < 5) {
                                musicOn = true;
                                volumeLevel++;
                                if (musicPlayer != null) {
                                    musicVolume.setLevel(volumeLevel * 20);
                                }
                                if (soundPlayer != null) {
                                    soundVolume.setLevel(volumeLevel * 20);
                                }
                            }
                            state = 5;
                            repaint();
                        }
                        break;
                    case 4:

                        if (gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == KEY_POUND) {
                            state = 9;
                            repaintStep = 0;
                            repaint();
                        }
                        break;
                    case 6:

                        if (gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == KEY_POUND) {
                            state = 9;
                            repaintStep = 0;
                            repaint();
                        }
                        // Scrolling stays within 0 to lineCount - visibleLines; for example 20
                        // lines with 14 visible allow offsets 0 to 6.
                        if (gameAction == UP && visibleLines * scrollOffset > 0) {
                            scrollOffset--;
                        } else if (gameAction == DOWN && scrollOffset < lineCount - visibleLines) {
                            scrollOffset++;
                        }
                        break;
                    case 3:
                        if (gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == KEY_POUND) {
                            state = 9;
                            repaintStep = 0;
                            repaint();
                        }
                        if (gameAction == UP || keyCode == KEY_NUM2) {
                            if (visibleLines * scrollOffset > 0) {
                                scrollOffset--;
                            }
                        } else if (gameAction == DOWN || keyCode == KEY_NUM8) {
                            if (scrollOffset < lineCount - visibleLines) {
                                scrollOffset++;
                            }
                        }
                        repaint();
                        break;
                    case 9: // main menu selection
                        if (gameAction == DOWN || keyCode == KEY_NUM8) {
                            if (pausedState) {
                                if (menuSelection > menuItemCount - 1) {
                                    menuSelection = 1;
                                } else {
                                    menuSelection++;
                                }
                            } else {
                                if (menuSelection > menuItemCount - 1) {
                                    menuSelection = 2;
                                } else {
                                    menuSelection++;
                                }
                            }
                        }
                        if (gameAction == UP || keyCode == KEY_NUM2) {
                            menuSelection--;
                            if (pausedState) {
                                if (menuSelection <= 0) {
                                    menuSelection = menuItemCount;
                                }
                            } else {
                                if (menuSelection < 2) {
                                    menuSelection = menuItemCount;
                                }
                            }
                        }

                        if (gameAction == FIRE || keyCode == KEY_NUM5) {
                            // Resetting scrollOffset makes each text screen open at the top.
                            scrollOffset = 0;

                            // Any row 1 to 7 becomes the new state, and music stops while the main
                            // menu is left.
                            if (menuSelection > 0 && menuSelection < 8) {
                                state = menuSelection;
                                stopMusic();
                            }
                            if (state == 2) {
                                previewLevel = 1;
                                prepareLevelSelect(g);
                            }
                        }
                        repaint();
                        break;
                    case 12:
                        // Level play keys go to the subclass.
                        handleKey(keyCode);
                        repaint();
                        break;

                }
            }
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    abstract void handleKey(int keyCode);

    /**
     * Levels below 6 show texts[27] with the bomb beside it; later levels lay out texts[22],
     * texts[32] and texts[33] in the 200 by 250 panel with two decorative images. Both branches
     * move the shared bombSprite, which keeps that position afterwards.
     */
    public final void drawShockwaveDialog(Graphics g) {
        g.setFont(smallFont);
        g.setColor(0xffffff);
        try {
            g.drawImage(Image.createImage("/box4.png"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            if (currentLevel < 6) {
                drawWrappedText(g, texts[27], smallFont, getWidth() / 2, getHeight() / 2 - 2 * smallFont.getHeight(), 50, 0xffffff, Graphics.HCENTER | Graphics.TOP);
                bombSprite.setPosition(getWidth() - 100, getHeight() / 2 - 2 * smallFont.getHeight() - bombSprite.getHeight() / 2);
                bombSprite.paint(g);
            } else {
                drawWrappedText(g, texts[22], smallFont, getWidth() / 2 - panelWidth / 2, getHeight() / 2 - panelHeight / 2, 50, 0xffffff, Graphics.TOP | Graphics.LEFT);
                bombSprite.setPosition(getWidth() / 2 - bombSprite.getWidth() / 2, getHeight() / 2 - panelHeight / 2 - bombSprite.getHeight() / 2);
                bombSprite.paint(g);

                drawWrappedText(g, texts[32], smallFont, getWidth() / 2 - panelWidth / 2, getHeight() / 2 - panelHeight / 2 + 3 * smallFont.getHeight(), 50, 0xffffff, Graphics.TOP | Graphics.LEFT);
                drawWrappedText(g, texts[33], smallFont, getWidth() / 2 - panelWidth / 2, getHeight() / 2 - panelHeight / 2 + 6 * smallFont.getHeight(), 50, 0xffffff, Graphics.TOP | Graphics.LEFT);

                g.drawImage(decorImage3, getWidth() / 2, getHeight() / 2 - panelHeight / 2 + 2 * smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawImage(decorImage4, getWidth() / 2, getHeight() / 2 - panelHeight / 2 + 5 * smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {

        }

    }

    /**
     * An interruption is printed and ends the sleep early.
     */
    public static void sleep(int milis) {
        try {
            Thread.sleep(milis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Picks the same start state as the constructor, then loops until exitGame clears running. The
     * logo and splash screens advance by sleeping, and level play steps and draws the game
     * directly.
     */
    public void run() {
        Graphics g = getGraphics();

        if (languageCount == 1) {
            state = 8;
        } else {
            state = 11;
        }


        while (running) {
            if (!pausedState) {
                if (state == 8) {
                    // The sleep blocks this loop, so the logo stays for 3 s and the splash for 6 s
                    // before the main menu.
                    sleep(3000);
                    state = 10;

                    repaint();
                } else if (state == 10) {
                    sleep(6000);
                    state = 9;

                    repaint();
                } else if (state == 9) {
                    repaint();
                } else if (state == 2) {
                    repaint();
                } else if (state == 12) {
                    // The game advances only in unpaused play with no overlay or dialog open and
                    // while currentLevel is below 13; flushGraphics shows the frame drawgame just
                    // drew.
                    if (!pausedState && !overlayOpen && !dialogOpen && currentLevel < 13) {
                        updateGame();
                        drawGame(g);
                        flushGraphics();
                    }
                    if (pausedState) {
                        stopSound();
                    }
                }
            }
            // Keeps repainting while play is paused or covered, so paint can draw the overlay
            // through drawGame, and continuously on the main menu.
            if ((state == 12 && (pausedState || overlayOpen || dialogOpen)) || state == 9) {
                repaint();
            }
        }
    }


    protected void pointerReleased(int x, int y) {
    }

    /**
     * Hit tests follow the drawn layout and mirror the keys; several regions call keyPressed with
     * digit characters, which equal the KEY_NUM codes in MIDP, so the rules of keyPressed apply to
     * taps as well.
     */
    public void pointerPressed(int x, int y) {
        Graphics g = getGraphics();
        try {
            if (state == 11) {
                boolean areaSelection = false;

                // Rows menuItemHeight tall, starting a quarter of the way down, from x 20 to the
                // right edge.
                if (x >= 20 && x <= getWidth() && y >= getHeight() / 4 && y < getHeight() / 4 + menuItemHeight) {
                    areaSelection = true;
                    selectedIndex = 0;
                } else if (x >= 20 && x <= getWidth() && y >= getHeight() / 4 + menuItemHeight && y < getHeight() / 4 + 2 * menuItemHeight) {
                    areaSelection = true;
                    selectedIndex = 1;
                } else if (x >= 20 && x <= getWidth() && y >= getHeight() / 4 + 2 * menuItemHeight && y < getHeight() / 4 + 3 * menuItemHeight) {
                    areaSelection = true;
                    selectedIndex = 2;
                } else if (x >= 20 && x <= getWidth() && y >= getHeight() / 4 + 3 * menuItemHeight && y < getHeight() / 4 + 4 * menuItemHeight) {
                    areaSelection = true;
                    selectedIndex = 3;
                } else if (x >= 20 && x <= getWidth() && y >= getHeight() / 4 + 4 * menuItemHeight && y < getHeight() / 4 + 5 * menuItemHeight) {
                    areaSelection = true;
                    selectedIndex = 4;
                }
                // A language loads only when a row was actually hit.
                if (selectedIndex >= 0 && selectedIndex <= 4 && areaSelection) {
                    loadTextFile(languagePaths[languageIndexes[selectedIndex]]);
                    state = 8;
                }
                repaint();
            }
            if (pauseMenuOpen) {
                // In the pause menu a tap near the bottom-left resumes and a tap near the
                // bottom-right exits the game.
                if (state == 12 && x >= 0 && x <= 5 * pauseButton.getWidth() / 4 && y >= getHeight() - 3 * pauseButton.getHeight() / 2 && y <= getHeight() && pausedState) { //Return to the game
                    resumeGame();
                    repaintStep = 0;
                    pausedState = false;
                    pauseRequested = false;
                    pauseMenuOpen = false;
                    repaint();
                } else if (x >= getWidth() - 5 * pauseButton.getWidth() / 4 && x <= getWidth() && y >= getHeight() - 3 * pauseButton.getHeight() / 2 && y <= getHeight()) {
                    exitGame();
                    repaint();
                }
            } else {
                // The same bottom-left region pauses unpaused play or, once pauseRequested is set,
                // resumes it.
                if (!pausedState && !pauseRequested && state == 12 && (x >= 0 && x <= 3 * pauseButton.getWidth() / 2 && y >= getHeight() - pauseButton.getHeight() && y <= getHeight()) && !overlayOpen && !dialogOpen) {
                    stopGameTimer();
                    pauseRequested = true;
                    pausedState = true;
                    repaintStep = 0;
                    stopSound();
                    repaint();
                } else if (pauseRequested && !dialogOpen && !overlayOpen && (x >= 0 && x <= 3 * pauseButton.getWidth() / 2 && y >= getHeight() - pauseButton.getHeight() && y <= getHeight()) && (state == 12) && !overlayOpen && !dialogOpen) {
                    pauseRequested = false;
                    pausedState = false;
                    repaintStep = 0;
                    resumeGame();
                    repaint();
                } else if (((x >= getWidth() - 3 * pauseButton.getWidth() / 2) & (x <= getWidth())) && (y >= getHeight() - mediumFont.getHeight()) && (y <= getHeight())) {
                    try {
                        if (state == 12 && !dialogOpen && !overlayOpen) {
                            pausedState = true;
                            stopGameTimer();

                            if (powerSprite.isVisible()) {
                                powerSprite.setVisible(false);
                            }
                            if (coinSprite.isVisible()) {
                                ++collectedCount;
                                coinSprite.setVisible(false);
                            }
                            if (bestScore < scoreBase) {
                                bestScore = scoreBase;
                            }
                            if (maxUnlockedLevel < currentLevel)
                                maxUnlockedLevel = currentLevel;
                            updateStats();
                            updateScore();
                            stopSound();
                            repaintStep = 0;
                            menuSelection = 2;
                            pausedState = true;
                            state = 9;
                        }
                        repaint();
                    } catch (Exception e) {

                    }
                }
                // A tap at the bottom centre acts like KEY_NUM0, so keyPressed decides whether the
                // dialog opens.
                if (!dialogOpen && ((x >= getWidth() / 2 - pauseButton.getWidth() / 2) & (x <= getWidth() / 2 + pauseButton.getWidth() / 2)) && (y >= getHeight() - pauseButton.getHeight() / 2) && (y <= getHeight())) {
                    keyPressed(KEY_NUM0);
                }

                switch (state) {
                    case 9:
                        boolean areaSelection = false;

                        // Row 0 can be hit only while paused; rows 5 and 6 are only 125 px wide
                        // with buttonWidth at 240.
                        if (pausedState && x >= 0 && x <= 0 + buttonWidth && y >= menuTop && y < menuTop + menuItemHeight) {
                            areaSelection = true;
                            menuSelection = 1;
                        } else if (x >= 0 && x <= 0 + buttonWidth && y >= menuTop + menuItemHeight && y < menuTop + menuItemHeight * 2) {
                            areaSelection = true;
                            menuSelection = 2;
                        } else if (x >= 0 && x < 0 + buttonWidth && y >= menuTop + menuItemHeight * 2 && y < menuTop + menuItemHeight * 3) {
                            areaSelection = true;
                            menuSelection = 3;
                        } else if (x >= 0 && x < 0 + buttonWidth && y >= menuTop + menuItemHeight * 3 && y < menuTop + menuItemHeight * 4) {
                            areaSelection = true;
                            menuSelection = 4;
                        } else if (x >= 0 && x < 0 + buttonWidth && y >= menuTop + menuItemHeight * 4 && y < menuTop + menuItemHeight * 5) {
                            areaSelection = true;
                            menuSelection = 5;
                        } else if (x >= 0 && x < 0 + buttonWidth / 2 + 5 && y >= menuTop + menuItemHeight * 5 && y < menuTop + menuItemHeight * 6) {
                            areaSelection = true;
                            menuSelection = 6;
                        } else if (x >= 0 && x < 0 + buttonWidth / 2 + 5 && y >= menuTop + menuItemHeight * 6 && y < menuTop + menuItemHeight * 7) {
                            areaSelection = true;
                            menuSelection = 7;
                        }
                        if (menuSelection > 0 && menuSelection < 8 && areaSelection) {
                            state = menuSelection;
                            scrollOffset = 0;
                            stopMusic();
                        }
                        if (state == 2) {
                            previewLevel = 1;
                            prepareLevelSelect(g);
                        }
                        repaint();
                        break;
                    case 3:
                        if ((x > getWidth() - 3 * pauseButton.getWidth() / 2) && (x < getWidth()) && (y > getHeight() - 3 * pauseButton.getHeight() / 2) && (y < getHeight())) { //Exit

                            repaintStep = 0;
                            state = 9;

                            repaint();
                        }
                        if ((x > getWidth() / 2 - 3 * pauseButton.getWidth() / 2) && (x < getWidth() / 2 + 3 * pauseButton.getWidth() / 2) && (y > getHeight() - 3 * pauseButton.getHeight() / 2) && (y < getHeight()) && scrollOffset < lineCount - visibleLines) { //Down arrow for scrolling
                            // The arrows go through keyPressed, which applies the scroll limits
                            // again.
                            keyPressed('8');
                        } else if ((x > getWidth() / 2 - 3 * pauseButton.getWidth() / 2) && (x < getWidth() / 2 + 3 * pauseButton.getWidth() / 2) && y > 0 && y < 50 && visibleLines * scrollOffset > 0) { //Up arrow for scrolling
                            keyPressed('2');
                        }
                        repaint();
                        break;
                    case 5:
                        if ((x > getWidth() - 3 * pauseButton.getWidth() / 2) && (x < getWidth()) && (y > getHeight() - 3 * pauseButton.getHeight() / 2) && (y < getHeight())) { //Exit

                            repaintStep = 0;
                            state = 9;

                            repaint();
                        }
                        // The left and right thirds of the middle band lower or raise the volume
                        // through the 4 and 6 key paths.
                        if (x >= 0 && x <= getWidth() / 3 && y >= getHeight() / 3 && y <= 2 * getHeight() / 3) { //Volume down
                            keyPressed('4');
                        } else if (x >= 2 * getWidth() / 3 && x <= getWidth() && y >= getHeight() / 3 && y <= 2 * getHeight() / 3) { //Volume up
                            keyPressed('6');
                        }
                        repaint();
                        break;
                    case 4:
                        if ((x > getWidth() - 3 * pauseButton.getWidth() / 2) && (x < getWidth()) && (y > getHeight() - 3 * pauseButton.getHeight() / 2) && (y < getHeight())) { //Exit

                            repaintStep = 0;
                            state = 9;

                            repaint();
                        }
                        repaint();
                        break;
                    case 6:
                        if ((x > getWidth() - 3 * pauseButton.getWidth() / 2) && (x < getWidth()) && (y > getHeight() - 3 * pauseButton.getHeight() / 2) && (y < getHeight())) { //Exit

                            repaintStep = 0;
                            state = 9;

                            repaint();
                        }
                        // State 6 changes scrollOffset directly instead of going through
                        // keyPressed.
                        if ((x > getWidth() / 2 - 3 * pauseButton.getWidth() / 2) && (x < getWidth() / 2 + 3 * pauseButton.getWidth() / 2) && (y > getHeight() - 3 * pauseButton.getHeight() / 2) && (y < getHeight()) && scrollOffset < lineCount - visibleLines) { //Down arrow for scrolling
                            scrollOffset++;
                        } else if ((x > getWidth() / 2 - 3 * pauseButton.getWidth() / 2) && (x < getWidth() + 3 * pauseButton.getWidth() / 2) && y > 0 && y < 100 && visibleLines * scrollOffset > 0) { //Up arrow for scrolling
                            scrollOffset--;
                        }
                        repaint();
                        break;
                    case 2:

                        // The tap zones surround the arrows drawn 90 px left and right of the
                        // centre, and the band between them selects the level.
                        if ((x >= getWidth() / 2 - 150 && x <= getWidth() / 2 - 70) && (y >= getHeight() / 3 && y <= 2 * getHeight() / 3)) { //Left
                            keyPressed('4');
                        } else if ((x >= getWidth() / 2 + 80 && x <= getWidth() / 2 + 130) && (y >= getHeight() / 3 && y <= 2 * getHeight() / 3)) { //Right
                            keyPressed('6');
                        }

                        if (((x > getWidth() / 2 - 70) && (x < getWidth() / 2 + 80)) && (y >= getHeight() / 3 && y <= 2 * getHeight() / 3)) {  //Select level
                            keyPressed('5');
                        }
                        // The exit zone uses the pound key path back to the main menu.
                        if ((x >= 2 * getWidth() / 3 && x <= getWidth()) && (y >= getHeight() - 50 && y <= getHeight())) { //Exit
                            keyPressed(KEY_POUND);
                            menuSelection = 9;
                        }
                        repaint();
                        break;
                    case 12:
                        // Level play taps go to the subclass.
                        handlePointer(x, y);
                        repaint();
                        break;
                }
            }
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    abstract void updateGame();

    abstract void handlePointer(int x, int y);

    /**
     * Key releases reach the subclass only during unpaused play.
     */
    protected void keyReleased(int keyCode) {
        if (state == 12 && !pausedState) {
            onKeyReleased(keyCode);
        }
    }

    abstract void onKeyReleased(int keyCode);

    /**
     * Repeated keys reach the subclass only during unpaused play.
     */
    protected void keyRepeated(int keyCode) {
        if (state == 12 && !pausedState) {
            onKeyRepeated(keyCode);
        }
    }

    abstract void onKeyRepeated(int keyCode);
}
