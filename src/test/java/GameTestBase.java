/*
 * Base for JUnit tests that boot the game headless on a 360 by 640 screen and drive its canvas by
 * calling keyPressed and pointerPressed directly on the test thread. Progress is awaited by
 * polling waitUntil. State is read through the canvas's fields, by reflection for private
 * MainCanvas ones, and record stores are written and read through RMS. After each test, exitGame
 * ends the MIDlet so that the next one starts fresh.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in headless MicroEmulator (record stores in memory) and drives its canvas. */
public abstract class GameTestBase {
    /**
     * Replaced by waitForCanvas each time a new canvas becomes current.
     */
    SampleCanvas canvas;
    MIDlet midlet;

    void startGame() {
        // The tap coordinates in the tests assume this 360 by 640 screen.
        Headless.main(new String[] {"--resizableDevice", "360", "640", "--usesystemclassloader", "--rms", "memory", "SampleGame"});
        waitForCanvas();
    }

    void waitForCanvas() {
        // After a restart, the old canvas may still be current, so the wait accepts only a
        // different instance.
        SampleCanvas previous = canvas;
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof SampleGame
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof SampleCanvas
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != previous);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = (SampleCanvas) Display.getDisplay(midlet).getCurrent();
    }

    void startToMenu() {
        startGame();
        // State 9 is the main menu, reached after the logo (8) and the splash (10).
        waitUntil(() -> canvas.state == 9);
    }

    void startToMenuWithLevelsOpenTo(int level) throws Exception {
        startGame();
        // Same layout as saveProgress: the reached level, then twelve zero star counts.
        store("SampleGame", "" + level, "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"); //read by the first level select
        waitUntil(() -> canvas.state == 9);
    }

    @After
    public void exitGame() {
        if (canvas != null) {
            canvas.state = 7; //The menu's Exit: ends the game loop and the MIDlet
            canvas.repaint();
            waitUntil(() -> MIDletBridge.getMIDletContext(midlet) == null);
        }
    }

    static void waitUntil(BooleanSupplier condition) {
        // Polls every 20 ms and fails with "timed out" after 30 s; an interrupt is rethrown
        // unchecked.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void key(int keyCode) {
        // MIDP digit, star and pound key codes equal their ASCII characters, so '5' is KEY_NUM5.
        canvas.keyPressed(keyCode);
    }

    void arrow(int gameAction) {
        // Maps the game action to a device key so that getGameAction maps it back.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    void tap(int x, int y) {
        canvas.pointerPressed(x, y);
    }

    void openMenuItem(int item) {
        // The item must be reachable by DOWN; there is no timeout here.
        while (canvas.menuSelection != item) {
            arrow(Canvas.DOWN);
        }
        key('5');
    }

    void startLevel(int level) {
        // Item 2 opens level select, which starts at level 1, and each '6' moves one level on;
        // state 12 is play.
        openMenuItem(2);
        for (int i = 1; i < level; i++) {
            key('6');
        }
        key('5');
        assertTrue(canvas.state == 12 && canvas.currentLevel == level);
    }

    /** Level 1 to its end: one bomb aimed by keys that hits nothing, then four taps that drive every zombie to (0, 0). */
    void playLevelOne() {
        startLevel(1);
        key('1'); //closes the hint
        key('6');
        key('6');
        canvas.keyRepeated(canvas.getKeyCode(Canvas.RIGHT)); //cursor centre (10, 80) -> (40, 80)
        key('5');
        tap(260, 260);
        tap(170, 210);
        tap(110, 130);
        tap(40, 90);
        // Five bombs are spent (one by key, four by tap), so the end-of-level box opens once the
        // last blast fades.
        waitUntil(() -> canvas.pauseMenuOpen);
    }

    static Object field(Object o, String name) throws Exception {
        // Looks only at fields declared in MainCanvas, not in SampleCanvas.
        Field f = MainCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void store(String name, String... records) throws Exception {
        // A fresh store gives record IDs from 1; the byte count equals length() only for ASCII
        // text.
        RecordStore store = RecordStore.openRecordStore(name, true);
        for (int i = 0; i < records.length; i++) {
            store.addRecord(records[i].getBytes(), 0, records[i].length());
        }
        store.closeRecordStore();
    }

    static List<String> records(String name) throws Exception {
        // Opening with create true makes an unknown store read as an empty list. IDs are walked in
        // order and deleted ones are skipped.
        RecordStore store = RecordStore.openRecordStore(name, true);
        List<String> records = new ArrayList<String>();
        for (int id = 1; id < store.getNextRecordID(); id++) {
            try {
                records.add(new String(store.getRecord(id)));
            } catch (InvalidRecordIDException deleted) {
            }
        }
        store.closeRecordStore();
        return records;
    }
}
