/*
 * Checks the menu: the start-up sequence into the main menu, scrolling of the help and one-line
 * texts, volume by keys and taps with music stopping at zero, and Exit ending the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends GameTestBase {
    @Test
    public void startShowsLogoThenSplashThenMainMenu() {
        startGame();
        // startGame returns as soon as the canvas is current, which is still during the logo.
        assertEquals(8, canvas.state);
        waitUntil(() -> canvas.state == 10);
        waitUntil(() -> canvas.state == 9);
        assertEquals(2, canvas.menuSelection);
    }

    @Test
    public void helpScrollsDownAndBackUpAboutFitsAndBothLeaveWithHash() throws Exception {
        startToMenu();
        openMenuItem(3);
        waitUntil(() -> lines() > 0);
        // lineCount minus visibleLines is the largest scroll offset; the three extra presses check
        // that scrolling stops there.
        int end = lines() - (Integer) field(canvas, "visibleLines");
        assertTrue("the help is longer than a screen", end > 0);
        for (int i = 0; i < end + 3; i++) {
            arrow(Canvas.DOWN);
        }
        assertEquals(end, field(canvas, "scrollOffset"));
        for (int i = 0; i < end + 3; i++) {
            // '2' scrolls up like UP and stops at offset 0.
            key('2');
        }
        assertEquals(0, field(canvas, "scrollOffset"));
        key('#');
        assertEquals(9, canvas.state);

        openMenuItem(6);
        // A one-line text cannot scroll, so DOWN leaves the offset at 0.
        waitUntil(() -> lines() == 1);
        arrow(Canvas.DOWN);
        assertEquals(0, field(canvas, "scrollOffset"));
        key('#');
        assertEquals(9, canvas.state);
    }

    @Test
    public void volumeGoesDownAndUpByKeysAndTapsAndZeroTurnsMusicOff() throws Exception {
        startToMenu();
        Player music = (Player) field(canvas, "musicPlayer");
        waitUntil(() -> music.getState() == Player.STARTED);
        openMenuItem(5);
        arrow(Canvas.LEFT);
        key('4');
        // One LEFT and one '4' each step down once and end at 3.
        assertEquals(3, field(canvas, "volumeLevel"));
        tap(50, 320);
        tap(50, 320);
        tap(50, 320);
        tap(50, 320);
        // Three taps reach 0; the fourth shows the level holds there.
        assertEquals(0, field(canvas, "volumeLevel"));
        key('#');
        waitUntil(() -> music.getState() != Player.STARTED);

        openMenuItem(5);
        arrow(Canvas.RIGHT);
        key('6');
        tap(330, 320);
        // RIGHT, '6' and one tap step up three times from 0.
        assertEquals(3, field(canvas, "volumeLevel"));
        tap(340, 630); //Back
        assertEquals(9, canvas.state);
        waitUntil(() -> music.getState() == Player.STARTED);
    }

    @Test
    public void exitEndsTheMidlet() {
        startToMenu();
        openMenuItem(7);
        waitUntil(() -> MIDletBridge.getMIDletContext(midlet) == null);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SampleGame);
    }

    private int lines() {
        // Wraps the checked exception so it can be used inside a waitUntil lambda.
        try {
            return (Integer) field(canvas, "lineCount");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
