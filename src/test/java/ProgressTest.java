/*
 * Checks what survives a restart: the reached level and stars saved on leaving and exit, read back
 * by level select, and high scores loaded from the store when the high-score item opens.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class ProgressTest extends GameTestBase {
    @Test
    public void starsAndReachedLevelAreReadBackAfterTheGameIsStartedAgain() throws Exception {
        startToMenu();
        playLevelOne();
        key('*'); //level 2 reached
        key('#');
        openMenuItem(7); //Exit saves a second time
        waitUntil(() -> MIDletBridge.getMIDletContext(midlet) == null);
        // The reached level is 2, then 4 stars for level 1 and zeros for the rest.
        assertEquals("[2, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", records("SampleGame").toString());
        assertEquals("[110]", records("HighScore1").toString());

        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true); //started again on the same phone
        // Waits for the canvas of the restarted game rather than the one before it.
        waitForCanvas();
        waitUntil(() -> canvas.state == 9);
        openMenuItem(2);
        assertEquals(4, canvas.levelStars[0]);
        key('6');
        key('6');
        key('5');
        // Only level 2 was reached, so level 3 stays locked.
        assertEquals(2, canvas.state); //level 3 locked
        key('4');
        key('5');
        assertEquals(12, canvas.state);
        assertEquals(2, canvas.currentLevel);
    }

    @Test
    public void highScoreShowsTheBestStoredScoreOrZero() throws Exception {
        startToMenu();
        Vector before = canvas.highScores;
        openMenuItem(4);
        // Opening the item replaces highScores, so a new reference means they were read.
        waitUntil(() -> canvas.highScores != before);
        assertEquals(0, canvas.highScores.size());
        key('#');
        store("HighScore1", "300", "1200", "50");
        openMenuItem(4);
        waitUntil(() -> canvas.highScores.size() == 3);
        // 1200 is the largest value, though stored second, and it comes back last, the place
        // updateScore compares against.
        assertEquals("1200", canvas.highScores.lastElement());
    }
}
