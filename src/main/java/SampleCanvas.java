/*
 * Game play on top of MainCanvas: starting the music, building a level, running play and drawing
 * it. initLevel sets five bombs and places the level's zombies, coin and power-up. resumeGame
 * restarts a timer task that walks the zombies down and right every 500 ms. Keys and taps move a
 * cursor and drop bombs through dropBomb, or work the shockwave dialog. updateGame ages the blast
 * and ends the level once bombs run out. Inherited flags such as overlayOpen, dialogOpen,
 * pausedState and pauseMenuOpen decide both how input is handled and which box drawGame paints.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SampleCanvas extends MainCanvas {
    /**
     * Kept only so that onExit can end the MIDlet.
     */
    private SampleGame midlet;
    private int blastX, blastY, explosionFrames; //Last blast and how long it still shows

    public SampleCanvas(SampleGame midlet) {
        this.midlet = midlet;
    }

    void initGame() {
        playMusic("menu.mid");
        playSound("game.mid");
    }

    /**
     * Sprite i goes to (100 + 40i, 160 + 20i + 10(level - 1)); at level 2, sprite 0 lands at (100,
     * 170). If the image fails to load, the stack trace is printed and the sprites and powerupUsed
     * flags keep their earlier values.
     */
    void initLevel() {
        bombCount = 5;
        try {
            // Image names count from zero, so level 1 reads /zomb/z0.png.
            Image zombie = Image.createImage("/zomb/z" + (currentLevel - 1) + ".png");
            for (int i = 0; i < levelSprites.length; i++) {
                levelSprites[i] = new Sprite(zombie);
                levelSprites[i].setPosition(100 + 40 * i, 160 + 20 * i + 10 * (currentLevel - 1));
                powerupUsed[i] = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The coin and power-up are rebuilt for every level but are visible only from level 6 on.
        coinSprite = new Sprite(decorImage3);
        coinSprite.setPosition(220, 120);
        coinSprite.setVisible(currentLevel >= 6);
        powerSprite = new Sprite(decorImage4);
        powerSprite.setPosition(60, 320);
        powerSprite.setVisible(currentLevel >= 6);
    }

    public void openHint() {
        // Any key or tap that comes next only clears this flag, through handleKey or
        // handlePointer.
        overlayOpen = true; //The level's hint
    }

    void resumeGame() {
        // The && short-circuits, so the level is only incremented when the box is open and bombs
        // are spent. From 12 it becomes 13 without initLevel, and drawGame then paints the splash.
        if (pauseMenuOpen && bombCount <= 0 && ++currentLevel <= 12) { //Next level from the end-of-level box
            initLevel();
        }
        pauseRequested = false;
        resumeSound();
        // Cancelling first keeps a single task pushing the zombies after repeated resumes.
        stopGameTimer();
        gameTimer = new Timer();
        timerTask = new TimerTask() {
            public void run() { //The zombies shamble while the level is played
                if (!pausedState && !overlayOpen && bombCount > 0) {
                    for (int i = 0; i < levelSprites.length; i++) {
                        push(levelSprites[i], 2, 2);
                    }
                }
            }
        };
        // The first step comes after 500 ms, then one every 500 ms, each by (2, 2) and clamped by
        // push.
        gameTimer.schedule(timerTask, 500, 500);
    }

    void stopGameTimer() {
        // Null until the first resume, so there is nothing to cancel then.
        if (gameTimer != null) {
            gameTimer.cancel();
        }
    }

    void updateGame() {
        // The blast is drawn for ten calls after a drop, and the level only ends after the last
        // blast has faded.
        if (explosionFrames > 0) {
            explosionFrames--;
        } else if (bombCount <= 0) {
            hideNotify(); //Scores the level and opens the end-of-level box
        }
        sleep(50);
    }

    void drawGame(Graphics g) {
        g.setColor(0x304020);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int i = 0; i < levelSprites.length; i++) {
            levelSprites[i].paint(g);
        }
        coinSprite.paint(g);
        powerSprite.paint(g);
        cursorSprite.paint(g);
        if (explosionFrames > 0) {
            // The single bombSprite is painted twice per frame: first as the blast (frame 1,
            // centred on the blast point), then as the bottom-centre bomb button (frame 0). So its
            // frame and position must be set before each paint.
            bombSprite.setFrame(1);
            bombSprite.setPosition(blastX - bombSprite.getWidth() / 2, blastY - bombSprite.getHeight() / 2);
            bombSprite.paint(g);
        }
        g.setFont(mediumFont);
        g.setColor(0xffffff);
        g.drawString(texts[16] + currentLevel + "  " + texts[11] + bombCount + "  " + texts[13] + scoreBase, 0, 0, Graphics.TOP | Graphics.LEFT);
        pauseButton.setFrame(pausedState ? 1 : 0);
        pauseButton.paint(g);
        bombSprite.setFrame(0);
        bombSprite.setPosition(getWidth() / 2 - bombSprite.getWidth() / 2, getHeight() - bombSprite.getHeight());
        bombSprite.paint(g);
        if (!pauseMenuOpen) { //The end-of-level box labels this corner Exit
            g.drawString("" + texts[30], getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
        }

        // Only one box is drawn, chosen in this priority order, so the splash past level 12 hides
        // everything else.
        if (currentLevel > 12) {
            drawSplash(g);
        } else if (pauseMenuOpen) {
            drawResultBox(g);
        } else if (dialogOpen) {
            drawShockwaveDialog(g);
        } else if (pauseRequested) {
            drawPauseBox(g);
        } else if (overlayOpen) {
            drawHint(g);
        } else if (bombCount <= 0) {
            drawNoBombsBox(g);
        }
    }

    void handleKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // An open hint swallows the key; nothing else happens on the same press.
        if (overlayOpen) {
            overlayOpen = false;
        } else if (dialogOpen) {
            if (gameAction == FIRE || keyCode == KEY_NUM5) {
                useShockwave();
            } else if (keyCode != KEY_NUM0) { //0 has just opened it
                closeDialog();
            }
        } else if (!pausedState) {
            moveCursor(keyCode);
            if (gameAction == FIRE || keyCode == KEY_NUM5) {
                dropBomb();
            }
        }
    }

    void onKeyRepeated(int keyCode) {
        // Held keys keep moving the cursor by 10 pixels per repeat.
        moveCursor(keyCode);
    }

    void onKeyReleased(int keyCode) {
    }

    void handlePointer(int x, int y) {
        // While paused, taps only count when the shockwave dialog is open.
        if (pausedState && !dialogOpen) {
            return;
        }
        if (overlayOpen) {
            overlayOpen = false;
        } else if (dialogOpen) {
            // A tap inside the panelWidth by panelHeight box centred on screen uses the shockwave.
            // On a 360 by 640 screen, (180, 630) falls on the button that opened the dialog and
            // leaves it open.
            if (Math.abs(x - getWidth() / 2) <= panelWidth / 2 && Math.abs(y - getHeight() / 2) <= panelHeight / 2) {
                useShockwave();
            } else if (Math.abs(x - getWidth() / 2) > pauseButton.getWidth() / 2 || y < getHeight() - pauseButton.getHeight() / 2) { //Not the 0 button that opened it
                closeDialog();
            }
        } else if (y < getHeight() - pauseButton.getHeight()) { //The bottom bar belongs to its buttons
            cursorSprite.setPosition(x - cursorSprite.getWidth() / 2, y - cursorSprite.getHeight() / 2);
            dropBomb();
        }
    }

    void onExit() {
        midlet.notifyDestroyed();
    }

    void saveProgress() {
        // The layout is the reached level first, then one decimal string per levelStars entry, in
        // order.
        Vector records = new Vector();
        records.addElement("" + maxUnlockedLevel);
        for (int i = 0; i < levelStars.length; i++) {
            records.addElement("" + levelStars[i]);
        }
        scoreStore.open("SampleGame");
        scoreStore.replaceRecords(records);
        scoreStore.close();
    }

    void updateStats() {
        // One coin adds 100. Clearing the count keeps the same coins from scoring twice.
        scoreBase += 100 * collectedCount; //Coins become score
        collectedCount = 0;
        if (bestScore < scoreBase) {
            bestScore = scoreBase;
        }
    }

    void updateScore() {
        scoreStore.open("HighScore1");
        highScores = scoreStore.readScores();
        // The last stored score is taken as the one to beat, and an empty store counts as 0, so a
        // best of 0 adds nothing. A record that is not a number makes parseInt throw
        // NumberFormatException.
        int best = highScores.isEmpty() ? 0 : Integer.parseInt(highScores.lastElement().toString());
        if (bestScore > best) {
            scoreStore.addRecord("" + bestScore);
        }
        scoreStore.close();
    }

    private void moveCursor(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // Only the first match applies: 10 pixels per press, with the cursor not clamped to the
        // screen.
        if (gameAction == LEFT || keyCode == KEY_NUM4) {
            cursorSprite.move(-10, 0);
        } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
            cursorSprite.move(10, 0);
        } else if (gameAction == UP || keyCode == KEY_NUM2) {
            cursorSprite.move(0, -10);
        } else if (gameAction == DOWN || keyCode == KEY_NUM8) {
            cursorSprite.move(0, 10);
        }
    }

    private void dropBomb() {
        // Does nothing with no bombs left, so a spent level ignores further drops.
        if (bombCount <= 0) {
            return;
        }
        bombCount--;
        // The blast is centred on the cursor's centre, not on its top-left corner.
        blastX = cursorSprite.getX() + cursorSprite.getWidth() / 2;
        blastY = cursorSprite.getY() + cursorSprite.getHeight() / 2;
        explosionFrames = 10;
        for (int i = 0; i < levelSprites.length; i++) {
            Sprite zombie = levelSprites[i];
            if (inBlast(zombie)) { //Away from the blast: left if it is at or right of the centre, up if at or below
                push(zombie, blastX >= zombie.getX() + zombie.getWidth() / 2 ? -100 : 100, blastY >= zombie.getY() + zombie.getHeight() / 2 ? -100 : 100);
                // Ten points for each zombie caught, however many share one blast.
                scoreBase += 10;
            }
        }
        if (coinSprite.isVisible() && inBlast(coinSprite)) {
            coinSprite.setVisible(false);
            // Coins are only counted here; updateStats turns them into score.
            collectedCount++;
        }
        if (powerSprite.isVisible() && inBlast(powerSprite)) {
            powerSprite.setVisible(false);
            // The refund makes the bomb spent on the power-up free, so 5 bombs, one drop on the
            // coin and one on the power-up leave 4.
            bombCount++;
        }
    }

    private boolean inBlast(Sprite s) {
        // A square of half-side 80 between centres, inclusive: a difference of 80 counts, 81 does
        // not.
        return Math.abs(s.getX() + s.getWidth() / 2 - blastX) <= 80 && Math.abs(s.getY() + s.getHeight() / 2 - blastY) <= 80;
    }

    private void push(Sprite s, int dx, int dy) { //Kept on screen
        // Each coordinate is clamped to 0 .. screen size minus sprite size; for example x 30 with
        // dx -100 gives 0.
        s.setPosition(Math.max(0, Math.min(getWidth() - s.getWidth(), s.getX() + dx)), Math.max(0, Math.min(getHeight() - s.getHeight(), s.getY() + dy)));
    }

    private void useShockwave() {
        // Marks only the first unused flag, so repeated shockwaves set the flags in order 0, 1, 2.
        for (int i = 0; i < powerupUsed.length; i++) {
            if (!powerupUsed[i]) {
                powerupUsed[i] = true;
                break;
            }
        }
        bombCount--;
        for (int i = 0; i < levelSprites.length; i++) {
            // Every zombie is pushed up and left by 100, clamped at 0; at level 1, zombie 3 goes
            // from (220, 220) to (120, 120).
            push(levelSprites[i], -100, -100);
        }
        closeDialog();
    }

    private void closeDialog() {
        // Clearing pausedState with the dialog lets the timer task and key handling run again.
        dialogOpen = false;
        pausedState = false;
        resumeSound();
    }
}
