/*
 * Plays levels through the real canvas: level 1 to its end and on to level 2, and level select
 * refusing a locked level. It also covers pausing and leaving with the sound state, the shockwave
 * by key and by tap, the coin and power-up from level 6, and the splash after level 12. Each case
 * asserts counters such as bombCount, scoreBase and currentLevel after the inputs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class PlayTest extends GameTestBase {
    @Test
    public void levelOnePlayedToItsEndByKeysAndTapsThenStarGoesOnToLevelTwo() throws Exception {
        startToMenu();
        playLevelOne();
        // Below level 6, both start hidden and stay so.
        assertFalse(canvas.coinSprite.isVisible() || canvas.powerSprite.isVisible());
        for (int i = 0; i < 4; i++) {
            assertEquals(0, canvas.levelSprites[i].getX());
            assertEquals(0, canvas.levelSprites[i].getY());
        }
        assertEquals(4, canvas.levelStars[0]);
        assertEquals(110, canvas.scoreBase);
        // updateScore stores the level's best in a store that starts empty, so it holds one
        // record.
        assertEquals("[110]", records("HighScore1").toString());

        // '*' on the end-of-level box goes on through resumeGame, which raises the level and lets
        // initLevel reset the bombs to 5.
        key('*');
        assertEquals(2, canvas.currentLevel);
        assertEquals(5, canvas.bombCount);
        assertFalse(canvas.pausedState || canvas.pauseMenuOpen);
        // The timer moves each zombie by (2, 2) per step, so y minus x stays at 170 - 100 = 70
        // however far it has walked.
        assertEquals(70, canvas.levelSprites[0].getY() - canvas.levelSprites[0].getX()); //(100, 170), walking down and right
    }

    @Test
    public void levelSelectRefusesALockedLevelAndStartsAnOpenOneWithItsHint() {
        startToMenu();
        openMenuItem(2);
        key('6');
        key('5');
        // Level 2 is locked on a fresh store, so level select stays in state 2.
        assertEquals(2, canvas.state);
        key('4');
        key('5');
        assertEquals(12, canvas.state);
        assertTrue(canvas.overlayOpen);
        tap(180, 320); //closes the hint, drops no bomb
        assertFalse(canvas.overlayOpen);
        // The tap only clears the hint, so no bomb is spent.
        assertEquals(5, canvas.bombCount);
    }

    @Test
    public void pauseAndLeaveKeepTheLevelAndStopTheGameSound() throws Exception {
        startToMenu();
        startLevel(1);
        key('1');
        tap(260, 260);
        Player sound = (Player) field(canvas, "soundPlayer");
        assertEquals(Player.STARTED, sound.getState());

        key('*');
        assertTrue(canvas.pausedState);
        // '*' pauses and stops the game sound; the next '*' resumes both.
        assertTrue(sound.getState() != Player.STARTED);
        key('*');
        assertFalse(canvas.pausedState);
        assertEquals(Player.STARTED, sound.getState());
        tap(10, 630); //the pause button
        assertTrue(canvas.pausedState);
        tap(10, 630);
        assertFalse(canvas.pausedState);
        // The bottom-bar taps are not taken as drops, so only the first tap's bomb is spent.
        assertEquals(4, canvas.bombCount);

        key('#');
        assertEquals(9, canvas.state);
        assertTrue(sound.getState() != Player.STARTED);
        openMenuItem(1); //Continue
        waitUntil(() -> canvas.state == 12);
        assertEquals(1, canvas.currentLevel);
        assertEquals(4, canvas.bombCount);
        // The one early tap scored 20, and leaving and continuing keeps it.
        assertEquals(20, canvas.scoreBase);
        assertEquals(Player.STARTED, sound.getState());
    }

    @Test
    public void shockwaveByKeyAndByTapAndRefusedWithoutBombs() {
        startToMenu();
        startLevel(1);
        key('1');
        int x = canvas.levelSprites[3].getX(), y = canvas.levelSprites[3].getY();
        key('0');
        assertTrue(canvas.dialogOpen);
        key('5');
        assertFalse(canvas.dialogOpen || canvas.pausedState);
        assertEquals(4, canvas.bombCount);
        // Zombie 3 of level 1 starts at (220, 220), so the push to (120, 120) is not clamped.
        assertEquals(x - 100, canvas.levelSprites[3].getX());
        assertEquals(y - 100, canvas.levelSprites[3].getY());

        tap(180, 630); //the bomb button
        assertTrue(canvas.dialogOpen);
        tap(180, 320); //inside the box
        assertFalse(canvas.dialogOpen);
        // The second shockwave spends another bomb and sets the next flag in order.
        assertEquals(3, canvas.bombCount);
        assertTrue(canvas.powerupUsed[0] && canvas.powerupUsed[1]);

        tap(180, 630);
        tap(20, 60); //outside the box: closed unused
        assertFalse(canvas.dialogOpen);
        // Closing from outside the box spends nothing and leaves flag 2 unset.
        assertEquals(3, canvas.bombCount);
        assertFalse(canvas.powerupUsed[2]);

        // Three drops spend the last bombs, so '0' no longer opens the dialog.
        key('5');
        key('5');
        key('5');
        key('0');
        assertFalse(canvas.dialogOpen);
    }

    @Test
    public void coinAndPowerUpFromLevelSix() throws Exception {
        startToMenuWithLevelsOpenTo(6);
        startLevel(6);
        assertTrue(canvas.coinSprite.isVisible() && canvas.powerSprite.isVisible());
        key('1');
        tap(232, 132); //the coin's centre
        assertFalse(canvas.coinSprite.isVisible());
        tap(72, 332); //the power-up's centre
        assertFalse(canvas.powerSprite.isVisible());
        // 5 bombs, minus the coin drop, minus the power-up drop, plus the refund, leaves 4.
        assertEquals(4, canvas.bombCount);
        key('#');
        // One coin at 100 is scored once the level is left.
        assertEquals(100, canvas.scoreBase);
        assertEquals("[100]", records("HighScore1").toString());
    }

    @Test
    public void starAfterLevelTwelveShowsTheAllClearedSplash() throws Exception {
        startToMenuWithLevelsOpenTo(12);
        openMenuItem(2);
        key('4'); //from level 1 round to 12
        key('5');
        assertEquals(12, canvas.currentLevel);
        key('1');
        // Five drops spend every bomb, which opens the end-of-level box.
        for (int i = 0; i < 5; i++) {
            key('5');
        }
        waitUntil(() -> canvas.pauseMenuOpen);
        key('*');
        // Going on from 12 gives 13 without a new level, so drawGame paints the splash first.
        assertEquals(13, canvas.currentLevel);
        Image screen = Image.createImage(360, 640);
        canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        assertEquals(0x101010, pixel[0] & 0xffffff); //splash_bg
        assertFalse(canvas.pauseMenuOpen);
    }
}
