import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level select, doors, kill goals, the boss, game over and fights, played by keys in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    private static final int[] STATS = GameCanvas.playerStats;

    @BeforeClass
    public static void start() {
        MEHarness.startGame();
    }

    private static int ticks() {
        return (Integer) MEHarness.get("frameTicks");
    }

    private static void frames(int n) {
        int end = ticks() + n;
        MEHarness.waitUntil(n + " frames", 5000, () -> ticks() >= end);
    }

    /** Holds a key for up to n frames or until stop; MicroEmulator hands the release over 50 ms late. */
    private static void hold(int code, int n, BooleanSupplier stop) {
        MEHarness.press(code);
        for (int i = 0; i < n && !stop.getAsBoolean(); i++) {
            frames(1);
        }
        MEHarness.release(code);
        MEHarness.sleep(60);
        frames(2);
    }

    private static Actor player() {
        return GameData.actors[0];
    }

    private static int x(Actor a) {
        return a.posX >> 8;
    }

    private static boolean enemy(Actor a) {
        return a.kind == 3 || a.kind >= 5 && a.kind <= 7;
    }

    private static void stats(int... values) {
        System.arraycopy(values, 0, STATS, 0, values.length);
    }

    private static void closeDialogue() {
        MEHarness.waitUntil("the dialogue", 5000, () -> GameCanvas.dialogOpen);
        for (int i = 0; i < 20 && GameCanvas.dialogOpen; i++) {
            MEHarness.tap(MEHarness.FIRE);
        }
        assertFalse(GameCanvas.dialogOpen);
    }

    /** Saves progress at level with the current stats, then picks "continue" in the main menu. */
    private static void continueAt(int level) {
        if (GameCanvas.state != 5) {
            MEHarness.call("returnToMainMenu");
        }
        MEHarness.waitState(5, 5000);
        GameCanvas.level = level;
        MEHarness.call("saveProgress");
        MEHarness.tap(MEHarness.RIGHT);
        MEHarness.tap(MEHarness.FIRE);
        MEHarness.waitState(2, 3000);
        MEHarness.waitState(7, 10000);
        assertEquals(level, GameCanvas.level);
    }

    /** Walks to the nearest live actor that target takes and, if attack is set, hits it when close; until done. */
    private static void chase(String what, Predicate<Actor> target, boolean attack, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timeout waiting for " + what, System.currentTimeMillis() < end);
            Actor me = player();
            Actor foe = null;
            for (Actor a : GameData.actors) {
                if (a != me && a.flags[3] && target.test(a)
                        && (foe == null || Math.abs(a.posX - me.posX) < Math.abs(foe.posX - me.posX))) {
                    foe = a;
                }
            }
            Actor goal = foe;
            // enemies are hit, facing them (a turn is missed while the player attacks or reels, so
            // the key is held until it turns); a pickup is taken by walking through it: the
            // player has to be moving
            boolean hit = attack && foe != null && enemy(foe);
            int reach = hit ? 30 : 0;
            BooleanSupplier close = () -> goal != null && Math.abs(x(goal) - x(player())) < reach
                    && player().flags[0] == (goal.posX <= player().posX);
            hold(foe == null || foe.posX > me.posX ? MEHarness.RIGHT : MEHarness.LEFT, 25,
                    () -> close.getAsBoolean() || done.getAsBoolean());
            if (hit && close.getAsBoolean()) {
                hold(MEHarness.FIRE, 2, done);
            }
        }
    }

    @Test
    public void t1LevelSelectMovesStartsAndGoesBack() {
        MEHarness.set("unlockedGroups", 1);
        continueAt(3);
        MEHarness.tap(MEHarness.SOFT_LEFT);
        MEHarness.waitState(14, 2000);
        MEHarness.tap(MEHarness.DOWN);
        MEHarness.tap(MEHarness.DOWN);
        MEHarness.tap(MEHarness.FIRE);
        MEHarness.waitState(75, 2000);
        MEHarness.tap(MEHarness.DOWN);
        assertEquals(1, MEHarness.get("levelGroup"));
        MEHarness.tap(MEHarness.DOWN);
        assertEquals("only open groups", 1, MEHarness.get("levelGroup"));
        MEHarness.tap(MEHarness.UP);
        assertEquals(0, MEHarness.get("levelGroup"));
        MEHarness.tap(MEHarness.SOFT_RIGHT);
        MEHarness.waitState(14, 2000);
        MEHarness.tap(MEHarness.FIRE);
        MEHarness.waitState(75, 2000);
        MEHarness.tap(MEHarness.SOFT_LEFT);
        MEHarness.waitState(2, 2000);
        MEHarness.waitState(7, 10000);
        assertEquals(0, GameCanvas.level);
        assertTrue("opening dialogue", GameCanvas.dialogOpen);
        assertEquals(15, MEHarness.get("dialogueIndex"));
        closeDialogue();
    }

    @Test
    public void t2DoorLeadsToTheNextLevel() {
        assertEquals(0, GameCanvas.level);
        player().posX = 540 << 8;
        hold(MEHarness.RIGHT, 50, () -> GameCanvas.leavingLevel);
        assertTrue("closing squares", GameCanvas.leavingLevel);
        MEHarness.waitState(2, 3000);
        MEHarness.waitState(7, 10000);
        assertEquals(1, GameCanvas.level);
        assertFalse(GameCanvas.leavingLevel);
        assertTrue("squares opened", (Integer) MEHarness.get("coverSize") < 0);
        assertEquals(100, x(player()));
        assertFalse("the arrival door is gone", GameData.actors[4].flags[3]);
    }

    @Test
    public void t3SevenKillsCloseTheLevelAndOpenTheNextGroup() {
        continueAt(3);
        int open = (Integer) MEHarness.get("unlockedGroups");
        STATS[1] = STATS[2] = 100000;
        STATS[5] = 100000;
        STATS[8] = Integer.MAX_VALUE / 2;
        boolean[] early = {false};
        chase("seven kills", LevelTest::enemy, true, () -> {
            early[0] |= GameCanvas.leavingLevel && player().params[0] < 7;
            return player().params[0] >= 7;
        });
        frames(1);
        assertFalse("closed before the 7th kill", early[0]);
        assertTrue("closing after the 7th kill", GameCanvas.leavingLevel);
        MEHarness.waitState(75, 3000);
        frames(2);
        assertEquals(open + 1, MEHarness.get("unlockedGroups"));
        MEHarness.tap(MEHarness.DOWN);
        assertEquals(1, MEHarness.get("levelGroup"));
        MEHarness.tap(MEHarness.SOFT_RIGHT);
        MEHarness.waitState(5, 3000);
    }

    @Test
    public void t4BeatingTheBossEndsTheGame() {
        continueAt(12);
        // an attack under 10 adds no random part: one blow of 9 leaves the boss at exactly 0 life
        STATS[5] = 9;
        Actor boss = Arrays.stream(GameData.actors).filter(a -> a.flags[3] && a.kind == 7).findFirst().get();
        int[] life = (int[]) MEHarness.peek(boss, "stats");
        life[1] = 9;
        life[3] = 0;
        chase("the boss", LevelTest::enemy, true, () -> GameCanvas.state != 7 || life[1] <= 0);
        assertEquals(0, life[1]);
        MEHarness.waitState(13, 3000);
        frames(5);
        MEHarness.tap(MEHarness.SOFT_RIGHT);
        MEHarness.waitState(5, 3000);
    }

    @Test
    public void t5GameOverRestartsOrQuits() {
        stats(1, 200, 200, 100, 100, 30, 16, 0, 60);
        continueAt(7);
        STATS[1] = 1;
        chase("game over", LevelTest::enemy, false, () -> GameCanvas.state == 9);
        MEHarness.tap(MEHarness.SOFT_RIGHT);
        MEHarness.waitState(7, 10000);
        assertEquals("the group's first level", 4, GameCanvas.level);
        assertEquals(200, STATS[1]);
        closeDialogue();
        STATS[1] = 1;
        chase("game over", LevelTest::enemy, false, () -> GameCanvas.state == 9);
        MEHarness.tap(MEHarness.SOFT_LEFT);
        MEHarness.waitState(5, 3000);
    }

    @Test
    public void t6FightsCostLifeAndGiveExperience() {
        Random random = GameCanvas.random;
        // life and the experience text the moment the first beaten enemy drops its pickup: right
        // after the kill's experience and level-up, before the other enemy can strike again
        int[] lifeAtDrop = {-1};
        int[] experienceAtDrop = {0};
        GameCanvas.random = new Random() {
            @Override
            public int nextInt(int bound) {
                if (bound != 20) {
                    return super.nextInt(bound);
                }
                if (lifeAtDrop[0] < 0) {
                    lifeAtDrop[0] = STATS[1];
                    experienceAtDrop[0] = ((int[]) MEHarness.get("eventTimers"))[0];
                }
                return 0; // the beaten enemy drops a life pickup
            }
        };
        try {
            // blows take 1 to 3 until the level-up sets defence anew, so two enemies at once
            // cannot beat the player before it lands a blow
            stats(1, 100, 120, 100, 100, 30, 1000, 59, 60);
            continueAt(0);
            closeDialogue();
            chase("an enemy hit", LevelTest::enemy, false, () -> STATS[1] < 100);
            chase("an enemy beaten", LevelTest::enemy, true, () -> lifeAtDrop[0] >= 0);
            assertTrue("experience shown", experienceAtDrop[0] > 0);
            assertEquals(2, STATS[0]);
            assertEquals(138, STATS[2]);
            assertEquals("life refilled", 138, lifeAtDrop[0]);
            assertEquals(48, STATS[5]);
            // blows take 1 to 3 again, so only a pickup lifts life above its lowest. An idle enemy
            // pushes the player away and may stand on a pickup: the other enemy is beaten first,
            // and its drop leaves a pickup to take if the first was taken while attacking
            STATS[1] = 50;
            STATS[6] = 1000;
            BooleanSupplier enemyLeft = () -> Arrays.stream(GameData.actors).anyMatch(a -> a.flags[3] && enemy(a));
            int[] lowest = {50};
            chase("a pickup", a -> enemy(a) || a.kind == 4 && !enemyLeft.getAsBoolean(), true, () -> {
                boolean lifted = STATS[1] > lowest[0];
                lowest[0] = Math.min(lowest[0], STATS[1]);
                return lifted;
            });
        } finally {
            GameCanvas.random = random;
        }
    }
}
