/*
 * Plays the game's start and each main-menu entry by key codes and touches, reading game fields
 * through MEHarness to check the result. The tests run in name order and share one running game,
 * so each one must end back on the menu (state 5) for the next to start there. The helper open
 * walks the menu cursor with the right key, since that key wraps, and then takes the entry. The
 * last test ends the MIDlet, so it has to stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start and every entry of the main menu, played by key codes in MicroEmulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @BeforeClass
    public static void start() {
        MEHarness.startGame();
    }

    /** Moves the main menu to entry n by the right key and takes it, which opens state. */
    private static void open(int n, int state) {
        // Only the right key is used, so this relies on the wrap checked in test b to reach
        // entries below the current index; the test timeout bounds the loop.
        while ((Integer) MEHarness.get("menuIndex") != n) {
            MEHarness.tap(MEHarness.RIGHT);
        }
        MEHarness.tap(MEHarness.FIRE);
        MEHarness.waitState(state, 2000);
    }

    /**
     * Presses and releases one screen point, with pauses so the game sees the press and release as
     * separate events and has time to act on the release.
     */
    private static void touch(int x, int y) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        MEHarness.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
        MEHarness.sleep(150);
    }

    @Test(timeout = 30000)
    public void a_startsWithMusicOnAndShowsTheMenu() {
        assertEquals(5, GameCanvas.state);
        // frames keep 40 ms apart, also when a paint takes under a millisecond
        long since = System.currentTimeMillis();
        int frames = (Integer) MEHarness.get("frameTicks");
        MEHarness.sleep(1000);
        frames = (Integer) MEHarness.get("frameTicks") - frames;
        // The bound allows one frame per 40 ms of elapsed time plus two; for a 1000 ms wait that
        // is at most 1000 / 40 + 2 = 27 frames.
        assertTrue(frames + " frames", frames <= (System.currentTimeMillis() - since) / 40 + 2);
        assertTrue((Boolean) MEHarness.get("soundEnabled"));
        MEHarness.waitUntil("the menu music", 5000, () -> "soundopen".equals(MEHarness.get("currentMusic")));
        // the menu strip of ui_kuang.png sits above the bottom of the screen
        MEHarness.waitUntil("the menu strip", 2000, () -> MEHarness.pixel(120, 275) == 0x6E5032);
    }

    @Test(timeout = 30000)
    public void b_leftAndRightWrapThroughSevenEntries() {
        assertEquals(0, MEHarness.get("menuIndex"));
        // Left from entry 0 wraps to the last entry, 6.
        MEHarness.tap(MEHarness.LEFT);
        assertEquals(6, MEHarness.get("menuIndex"));
        // Seven steps right from 6 go once round all seven entries and land on 6 again.
        for (int i = 0; i < 7; i++) {
            MEHarness.tap(MEHarness.RIGHT);
        }
        assertEquals(6, MEHarness.get("menuIndex"));
        MEHarness.tap(MEHarness.RIGHT);
        assertEquals(0, MEHarness.get("menuIndex"));
    }

    @Test(timeout = 30000)
    public void c_moreGamesAsksAndGoesBack() {
        // Entry 2 opens a question in state -5; the right soft key answers it and returns to the
        // menu.
        open(2, -5);
        MEHarness.tap(MEHarness.SOFT_RIGHT);
        MEHarness.waitState(5, 2000);
        MEHarness.waitUntil("the menu music", 5000, () -> "soundopen".equals(MEHarness.get("currentMusic")));
    }

    @Test(timeout = 30000)
    public void d_soundEntryTogglesTheMusic() {
        open(3, 11);
        // Each press of fire in state 11 flips the sound, and switching it off also clears the
        // current music.
        MEHarness.tap(MEHarness.FIRE);
        assertFalse((Boolean) MEHarness.get("soundEnabled"));
        assertEquals("", MEHarness.get("currentMusic"));
        MEHarness.tap(MEHarness.FIRE);
        assertTrue((Boolean) MEHarness.get("soundEnabled"));
        MEHarness.waitUntil("the menu music", 5000, () -> "soundopen".equals(MEHarness.get("currentMusic")));
        MEHarness.tap(MEHarness.SOFT_RIGHT);
        MEHarness.waitState(5, 2000);
    }

    @Test(timeout = 30000)
    public void e_helpPagesAndGoesBack() {
        open(4, 11);
        // The left soft key turns the page and the right soft key leaves, and leaving resets the
        // page to 0.
        assertEquals(0, MEHarness.get("pageNumber"));
        MEHarness.tap(MEHarness.SOFT_LEFT);
        assertEquals(1, MEHarness.get("pageNumber"));
        MEHarness.tap(MEHarness.SOFT_RIGHT);
        MEHarness.waitState(5, 2000);
        assertEquals(0, MEHarness.get("pageNumber"));
    }

    @Test(timeout = 30000)
    public void f_aboutHasFourPagesAndGoesBack() {
        open(5, 156);
        for (int page = 1; page <= 4; page++) {
            MEHarness.tap(MEHarness.SOFT_LEFT);
            // After the fourth page, page % 4 is 0, so the about pages wrap back to the first one.
            assertEquals(page % 4, MEHarness.get("aboutPage"));
        }
        MEHarness.tap(MEHarness.SOFT_RIGHT);
        MEHarness.waitState(5, 2000);
    }

    @Test(timeout = 30000)
    public void g_touchingTheSoftKeyAreasActsAsTheSoftKeys() {
        open(5, 156);
        // A touch near the bottom left corner acts as the left soft key and turns to page 1; one
        // near the bottom right corner acts as the right soft key and leaves.
        touch(10, 310);
        assertEquals(1, MEHarness.get("aboutPage"));
        touch(230, 310);
        MEHarness.waitState(5, 2000);
    }

    @Test(timeout = 30000)
    public void h_exitAsksThenNoGoesBackAndYesEndsTheMidlet() {
        open(6, -7);
        // The right soft key answers no; the menu index is still 6, so fire opens the same
        // question again, and the left soft key then answers yes.
        MEHarness.tap(MEHarness.SOFT_RIGHT);
        MEHarness.waitState(5, 2000);
        MEHarness.tap(MEHarness.FIRE);
        MEHarness.waitState(-7, 2000);
        MEHarness.press(MEHarness.SOFT_LEFT);
        MEHarness.waitUntil("the MIDlet to end", 5000, MEHarness::midletDestroyed);
    }
}
