/*
 * Plays a new game from the menu through the erase question, the story and each tutorial step,
 * with keys on the game's own data. Tests run in name order on one running game, and each picks up
 * where the last one stopped: GameCanvas.cursor counts the tutorial steps, and the dialogue index
 * counts the lines shown. Actors are read from fixed slots in GameData.actors: slot 0 is the
 * player and the other slots are the enemies, shadows and pickups the tests wait for. The helpers
 * turn fixed-point positions into pixels and walk the player toward a target.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game: the erase question, the story, then every step of the tutorial in turn, played by keys
 * on the shipped map, script and sprite table.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
    @BeforeClass
    public static void start() {
        MEHarness.startGame();
    }

    private static Actor actor(int slot) {
        return GameData.actors[slot];
    }

    private static int x(int slot) {
        // Positions keep 8 fraction bits, so a posX of 6656 gives 6656 >> 8 = 26 pixels.
        return actor(slot).posX >> 8;
    }

    private static int y(int slot) {
        return actor(slot).posY >> 8;
    }

    private static int state(int slot) {
        // Reads the actor's field named state through the harness.
        return (Integer) MEHarness.peek(actor(slot), "state");
    }

    /** Walks the player until it stands within reach of x, facing it. */
    private static void walkTo(int x, int reach) {
        // Each step holds the key for 60 ms, at most 100 steps; the last step taken is toward x,
        // so the player ends up facing it.
        for (int i = 0; i < 100 && Math.abs(x(0) - x) > reach; i++) {
            MEHarness.hold(x > x(0) ? MEHarness.RIGHT : MEHarness.LEFT, 60);
        }
    }

    @Test(timeout = 30000)
    public void a_newGameWithASaveAsksBeforeErasingIt() throws Exception {
        // Writing a save first makes New game ask before erasing; the right soft key declines and
        // keeps the one record store.
        MEHarness.call("saveProgress");
        MEHarness.tap(MEHarness.FIRE);
        MEHarness.waitState(104, 2000);
        MEHarness.tap(MEHarness.SOFT_RIGHT);
        MEHarness.waitState(5, 2000);
        assertEquals(1, RecordStore.listRecordStores().length);
        MEHarness.tap(MEHarness.FIRE);
        MEHarness.waitState(104, 2000);
        MEHarness.tap(MEHarness.SOFT_LEFT);
        MEHarness.waitState(12, 2000);
        // MIDP returns null from listRecordStores when no record store exists, so this shows the
        // left soft key erased the save.
        assertEquals(null, RecordStore.listRecordStores());
    }

    @Test(timeout = 30000)
    public void b_storyScrollsFasterOnDownThenSkipsToTheTutorial() {
        MEHarness.waitUntil("the story to scroll", 10000, () -> (Integer) MEHarness.get("storyScroll") > 0);
        int before = (Integer) MEHarness.get("storyScroll");
        MEHarness.sleep(400);
        // The scroll made in 400 ms at normal speed; holding down for the same time has to scroll
        // more than four times as far.
        int slow = (Integer) MEHarness.get("storyScroll") - before;
        before = (Integer) MEHarness.get("storyScroll");
        MEHarness.hold(MEHarness.DOWN, 400);
        assertTrue((Integer) MEHarness.get("storyScroll") - before > 4 * slow);
        MEHarness.tap(MEHarness.SOFT_RIGHT);
        MEHarness.waitState(7, 10000);
        assertTrue(GameCanvas.tutorialMode);
        assertEquals(447, y(0));
    }

    @Test(timeout = 30000)
    public void c_dialogueTypesInShowsTheWholePageThenTheNextLine() {
        MEHarness.waitUntil("the first dialogue", 5000, () -> GameCanvas.dialogOpen);
        assertEquals(0, MEHarness.get("dialogueIndex"));
        assertFalse(SoundManager.isPageShown());
        // The first fire completes the typing of the page, and only the second moves on to the
        // next line.
        MEHarness.tap(MEHarness.FIRE);
        assertTrue(SoundManager.isPageShown());
        MEHarness.tap(MEHarness.FIRE);
        assertTrue(GameCanvas.dialogOpen);
        assertEquals(1, MEHarness.get("dialogueIndex"));
        MEHarness.closeDialogues();
        assertEquals(3, MEHarness.get("dialogueIndex"));
    }

    @Test(timeout = 30000)
    public void d_walkingLeftStopsAtTheWallThenLeftAndRightPassStepZero() {
        MEHarness.hold(MEHarness.LEFT, 1500);
        // The player stops at the wall at x 26, and walking left alone does not advance step 0;
        // walking right then takes the tutorial to step 3.
        assertEquals(26, x(0));
        assertEquals(0, GameCanvas.cursor);
        MEHarness.hold(MEHarness.RIGHT, 300);
        assertTrue(x(0) > 26);
        assertEquals(3, GameCanvas.cursor);
        assertTrue(GameCanvas.dialogOpen);
        MEHarness.closeDialogues();
    }

    @Test(timeout = 60000)
    public void e_theFirstEnemyHitsWithoutHarmAndIsBeaten() {
        int life = GameCanvas.playerStats[1];
        walkTo(x(4), 24);
        // The player's state 9 is reached when the enemy in slot 4 hits, and the life in
        // playerStats[1] must stay unchanged.
        MEHarness.waitUntil("the enemy's blow", 20000, () -> state(0) == 9);
        assertEquals(life, GameCanvas.playerStats[1]);
        boolean numbers = false;
        boolean effect = false;
        // Attacks up to 80 times while step 3 lasts, noting whether the enemy ever showed numbers
        // in effects[0] or had its effect on.
        for (int i = 0; i < 80 && GameCanvas.cursor == 3; i++) {
            walkTo(x(4), 24);
            MEHarness.tap(MEHarness.FIRE);
            numbers |= ((int[]) MEHarness.peek(actor(4), "effects"))[0] > 0;
            effect |= (Boolean) MEHarness.peek(actor(4), "effectOn");
        }
        assertEquals(4, GameCanvas.cursor);
        assertTrue(numbers);
        assertTrue(effect);
        assertEquals(9, MEHarness.get("dialogueIndex"));
    }

    @Test(timeout = 30000)
    public void f_aTwoPageLineThenTheDoubleJump() {
        // Two fire taps leave the dialogue open at index 9, so that line has a second page.
        MEHarness.tap(MEHarness.FIRE);
        MEHarness.tap(MEHarness.FIRE);
        assertTrue(GameCanvas.dialogOpen);
        assertEquals(9, MEHarness.get("dialogueIndex"));
        MEHarness.closeDialogues();
        MEHarness.waitUntil("the enemy to die", 5000, () -> !actor(4).flags[3]);
        int ground = y(0);
        MEHarness.tap(MEHarness.UP);
        MEHarness.waitUntil("the jump", 1000, () -> y(0) < ground - 20);
        assertEquals(4, GameCanvas.cursor);
        // A single jump leaves the step at 4; a second up while still in the air advances it to 5.
        MEHarness.tap(MEHarness.UP);
        assertEquals(5, GameCanvas.cursor);
        MEHarness.waitUntil("the landing", 5000, () -> state(0) == 0);
        assertEquals(ground, y(0));
    }

    @Test(timeout = 30000)
    public void g_walkingPastTheArenaEdgeHoldsTheCameraAndDropsTheEnemies() {
        MEHarness.press(MEHarness.RIGHT);
        MEHarness.waitUntil("the arena", 15000, () -> GameCanvas.cursor == 6);
        MEHarness.release(MEHarness.RIGHT);
        // The camera stops at 560 once the arena step begins and stays there while the player
        // keeps walking right.
        assertEquals(560, GameData.cameraX);
        MEHarness.closeDialogues();
        MEHarness.waitUntil("the enemies to land", 5000, () -> y(10) == 447);
        MEHarness.hold(MEHarness.RIGHT, 300);
        assertEquals(560, GameData.cameraX);
    }

    @Test(timeout = 30000)
    public void h_theSkillSendsThreeShadowsThatDropThePickups() {
        // With playerStats[5] set to 999, key '0' is tapped up to ten times until the step reaches
        // 7.
        GameCanvas.playerStats[5] = 999;
        int points = GameCanvas.playerStats[3];
        for (int i = 0; i < 10 && GameCanvas.cursor == 6; i++) {
            MEHarness.tap('0');
        }
        assertEquals(7, GameCanvas.cursor);
        // Integer division: if playerStats[4] is 30, playerStats[3] drops by 10.
        assertEquals(points - GameCanvas.playerStats[4] / 3, GameCanvas.playerStats[3]);
        MEHarness.waitUntil("the shadows", 2000, () -> actor(1).kind == 2 && actor(2).kind == 2 && actor(3).kind == 2);
        MEHarness.waitUntil("the pickups", 10000, () -> actor(7).kind == 4 && actor(13).kind == 4);
    }

    @Test(timeout = 40000)
    public void i_bothPickupsThenTheExitEndTheTutorial() {
        // Life is set to 10 before the pickups so the rise to 30 shows that the two pickups
        // together added 20.
        GameCanvas.playerStats[1] = 10;
        walkTo(x(7), 2);
        walkTo(x(13), 2);
        assertEquals(8, GameCanvas.cursor);
        assertEquals(30, GameCanvas.playerStats[1]);
        MEHarness.closeDialogues();
        MEHarness.press(MEHarness.RIGHT);
        // Walking right from the last step reaches state 75 within 20 s, which ends the tutorial
        // mode.
        MEHarness.waitState(75, 20000);
        MEHarness.release(MEHarness.RIGHT);
        assertFalse(GameCanvas.tutorialMode);
    }
}
