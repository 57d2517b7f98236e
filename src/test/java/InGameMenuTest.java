/*
 * Drives the running game through its in-game menu by key taps in MicroEmulator and checks game
 * fields and screen pixels after each step. The tests run in name order and share one game, each
 * starting in play, state 7, which backToPlay restores after a failure. A repaint listener
 * installed once copies every displayed frame into shot, and frame() waits on new copies of it.
 * Each key() call taps a key and then waits until a state or field shows the game acted, so the
 * next step never races the game thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Issue 6: "continue" from a save, the status page and the menu in play, and pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {
    /**
     * Timeout in milliseconds for each key to take effect.
     */
    private static final int T = 10000;

    /** The screen as the last finished frame left it; the display image is drawn in place. */
    private static volatile int[] shot;

    @BeforeClass
    public static void start() throws Exception {
        MEHarness.startGame();
        // The display context is a private field, so reflection is the only way to reach the
        // component that takes repaint listeners.
        Field f = J2SEDeviceDisplay.class.getDeclaredField("context");
        f.setAccessible(true);
        ((EmulatorContext) f.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent()
                .addDisplayRepaintListener(img -> {
                    // A new array per repaint means frame() can spot a new frame by reference
                    // alone, and an array it already holds is never overwritten.
                    int[] px = new int[240 * 320];
                    img.getRGB(px, 0, 240, 0, 0, 240, 320);
                    shot = px;
                });
    }

    /** A test that failed on a screen of the menu leaves the next one in play. */
    @Before
    public void backToPlay() {
        // Help (11), level select (75) and the main-menu question (500) all go back to the menu,
        // state 14, on right soft.
        if (GameCanvas.state == 11 || GameCanvas.state == 75 || GameCanvas.state == 500) {
            key(MEHarness.SOFT_RIGHT, 14);
        }
        // From the menu, right soft returns to play.
        if (GameCanvas.state == 14) {
            key(MEHarness.SOFT_RIGHT, 7);
        }
    }

    private static int num(String field) {
        return (Integer) MEHarness.get(field);
    }

    private static boolean sound() {
        return (Boolean) MEHarness.get("soundEnabled");
    }

    private static int[] stats() {
        return (int[]) MEHarness.get("playerStats");
    }

    /** Taps a key, then waits for the game to have acted on it. */
    private static void key(int code, BooleanSupplier done) {
        MEHarness.tap(code);
        MEHarness.waitUntil("key " + code + " to act in state " + GameCanvas.state, T, done);
    }

    private static void key(int code, int state) {
        key(code, () -> GameCanvas.state == state);
    }

    private static void row(int code, int row) {
        key(code, () -> num("gameMenuIndex") == row);
    }

    /** Left soft in play, then down to the menu's row. */
    private static void menuRow(int row) {
        key(MEHarness.SOFT_LEFT, 14);
        assertEquals(0, num("gameMenuPage"));
        while (num("gameMenuIndex") != row) {
            // Down wraps after the sixth row: from row 5, (5 + 1) % 6 gives 0.
            row(MEHarness.DOWN, (num("gameMenuIndex") + 1) % 6);
        }
    }

    /** The first frame drawn wholly after this call that cond accepts within 3 s, or null. */
    private static int[] frame(Predicate<int[]> cond) {
        long end = System.currentTimeMillis() + 3000;
        int[] old = shot;
        // fresh counts changes of the shot reference; the first new shot may have been drawn
        // partly before this call, so only the second is trusted.
        for (int fresh = 0; System.currentTimeMillis() < end; MEHarness.sleep(10)) {
            int[] s = shot;
            if (s != old) {
                old = s;
                fresh++;
            }
            if (fresh >= 2 && cond.test(s)) {
                return s;
            }
        }
        return null;
    }

    private static int px(int[] s, int x, int y) {
        // Drops the alpha byte.
        return s[y * 240 + x] & 0xFFFFFF;
    }

    /** Whether a pixel in the rectangle has every channel at least mask, e.g. 0x808080. */
    private static boolean any(int[] s, int mask, int x0, int y0, int x1, int y1) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                // A pixel passes only if every bit of mask is set: with 0xE0E0E0 each channel must
                // be at least 0xE0.
                if ((px(s, x, y) & mask) == mask) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void a_continueLoadsTheSavedLevelWithItsStats() {
        int[] saved = stats().clone();
        saved[0] = 7;
        saved[1] = 20;
        saved[2] = 300;
        saved[5] = 55;
        saved[7] = 99;
        // Copied into the game's own array, since stats() returns the live field.
        System.arraycopy(saved, 0, stats(), 0, saved.length);
        GameCanvas.level = 3;
        MEHarness.call("saveProgress");
        GameCanvas.level = 0;
        // Right moves the main menu to row 1, "continue".
        key(MEHarness.RIGHT, () -> num("menuIndex") == 1);
        key(MEHarness.FIRE, 7);
        assertEquals(3, GameCanvas.level);
        // Slot 1 comes back equal to slot 2 (300) rather than the saved 20.
        saved[1] = saved[2];
        assertArrayEquals(saved, stats());
        // The player starts at level 3's entry point; y is allowed 8 pixels of slack.
        assertEquals(((int[]) MEHarness.get("enemyX"))[3], GameData.actors[0].posX >> 8);
        assertEquals(((int[]) MEHarness.get("enemyY"))[3], GameData.actors[0].posY >> 8, 8);
    }

    @Test
    public void b_rightSoftShowsTheStatusPageAndReturns() {
        key(MEHarness.SOFT_RIGHT, 14);
        assertEquals(1, num("gameMenuPage"));
        // Light pixels in this rectangle show the status text was drawn.
        assertNotNull("the status text", frame(s -> any(s, 0xE0E0E0, 80, 85, 200, 165)));
        key(MEHarness.SOFT_RIGHT, 7);
    }

    @Test
    public void c_menuRowsWrapAndTheFirstReturnsToPlay() {
        menuRow(0);
        for (int i = 1; i <= 6; i++) {
            // Six downs from row 0 end back on row 0; up from 0 then gives 5.
            row(MEHarness.DOWN, i % 6);
        }
        row(MEHarness.UP, 5);
        row(MEHarness.DOWN, 0);
        key(MEHarness.FIRE, 7);
    }

    @Test
    public void d_saveRowShowsItsBoxAndStoresLevelAndStats() throws Exception {
        // A distinctive value, so the check below proves the stats were written.
        stats()[7] = 123;
        menuRow(1);
        key(MEHarness.SOFT_LEFT, () -> num("inputTimer") >= 30);
        // The box shows as a white pixel at (5, 65) and black at (120, 78).
        int[] box = frame(s -> px(s, 5, 65) == 0xFFFFFF && px(s, 120, 78) == 0);
        assertNotNull("the box", box);
        assertTrue("its message", any(box, 0x808080, 6, 53, 233, 78));
        assertFalse("its message cut by the box's top", any(box, 0x808080, 6, 51, 233, 52));
        // Record 1 holds ints in this order: level, each stat, then bonusConsumable.
        RecordStore rs = RecordStore.openRecordStore("wudangkkkk999", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals(GameCanvas.level, in.readInt());
        for (int s : stats()) {
            assertEquals(s, in.readInt());
        }
        assertEquals(MEHarness.get("bonusConsumable"), in.readInt());
    }

    @Test
    public void e_levelSelectRowAndItsBackKey() {
        menuRow(2);
        key(MEHarness.FIRE, 75);
        key(MEHarness.SOFT_RIGHT, 14);
        assertEquals(0, num("gameMenuPage"));
    }

    @Test
    public void f_musicRowTogglesWithFireLeftRightAndLeftSoft() {
        menuRow(3);
        boolean on = sound();
        // Each key flips sound, so four keys end where they started.
        key(MEHarness.FIRE, () -> sound() != on);
        key(MEHarness.LEFT, () -> sound() == on);
        key(MEHarness.RIGHT, () -> sound() != on);
        key(MEHarness.SOFT_LEFT, () -> sound() == on);
    }

    @Test
    public void g_helpRowShowsHelpAndItsBackKeyReturns() {
        menuRow(4);
        key(MEHarness.FIRE, 11);
        assertNotNull("the help page, on black", frame(s -> px(s, 10, 150) == 0 && any(s, 0x808000, 60, 0, 180, 20)));
        key(MEHarness.SOFT_RIGHT, 14);
        assertEquals(0, num("gameMenuPage"));
    }

    @Test
    public void h_pauseMutesAndResumesWhereItWas() {
        int was = GameCanvas.state;
        MEHarness.set("soundEnabled", true);
        // Showing another screen hides the canvas; the game then pauses in state 101 with sound
        // off.
        Display.getDisplay(cMIDlet.instance).setCurrent(new Form("x"));
        MEHarness.waitState(101, T);
        assertFalse(sound());
        ((GameCanvas) MEHarness.get("instance")).show();
        // Right soft after showing the canvas again resumes the state held before the pause.
        key(MEHarness.SOFT_RIGHT, was);
        assertTrue("music back on", sound());
    }

    @Test
    public void i_mainMenuRowAsksNoThenYes() {
        menuRow(5);
        // Right soft answers no and returns to the menu; left soft on row 5 asks again, and left
        // soft then says yes and goes to the main menu, state 5.
        key(MEHarness.FIRE, 500);
        key(MEHarness.SOFT_RIGHT, 14);
        key(MEHarness.SOFT_LEFT, 500);
        key(MEHarness.SOFT_LEFT, 5);
    }
}
