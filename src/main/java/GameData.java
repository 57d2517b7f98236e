/**
 * The actors of the loaded map and the camera over it. A script holds one 19-byte record per
 * actor slot (see Actor.load); slot 0 is the player.
 */
public final class GameData {
    private static final int SLOTS = 24;

    public static Actor[] actors;
    /** The kind of the actor in each slot, kept in step by Actor.setType. */
    public static int[] actorKinds;
    /** One animation per actor kind, read from /a.bin. */
    public static AnimationData[] animations;
    public static int cameraX;
    public static int cameraY;
    /** Scroll limits of the camera's left edge; actors do not walk past them. */
    public static int cameraMinX;
    public static int cameraMaxX;
    /** Where the actor records start in the script. */
    public static int scriptPos;
    private static byte[] script;
    private static int scriptLength;
    /** True while the camera is held where it is instead of following the player. */
    private static boolean cameraHeld;

    public GameData() {
        actors = new Actor[SLOTS];
        actorKinds = new int[SLOTS];
        for (int i = 0; i < SLOTS; i++) {
            actors[i] = new Actor();
        }
    }

    /**
     * Takes the script whose records loadActors() turns into actors.
     */
    public static void load(byte[] data, int length) {
        script = data;
        scriptLength = length;
    }

    public static void setActive(boolean held) {
        cameraHeld = held;
    }

    /**
     * Empties every slot, then fills one slot per record of the script.
     */
    public void loadActors() {
        GameCanvas.refresh();
        for (int i = 0; i < animations.length; i++) {
            animations[i].load();
        }
        for (int i = 0; i < SLOTS; i++) {
            actors[i].reset();
            int offset = scriptPos + i * 19;
            if (offset + 19 <= scriptLength) {
                actors[i].load(script, offset);
            }
            actorKinds[i] = actors[i].kind;
        }
    }

    /**
     * Lets the camera follow the player again, over the whole width of the map.
     */
    public static void reset() {
        cameraHeld = false;
        cameraMinX = 0;
        cameraMaxX = Math.max(0, GameCanvas.mapColumns[0] * GameCanvas.tileWidth - GameCanvas.screenWidth);
    }

    /**
     * Holds the camera at (x, y), -1 keeping that coordinate, and keeps the actors inside that view.
     */
    public static void scrollCamera(int x, int y) {
        if (x != -1) {
            cameraX = x;
        }
        if (y != -1) {
            cameraY = y;
        }
        cameraMinX = cameraX;
        cameraMaxX = cameraX;
        cameraHeld = true;
    }

    /**
     * The tutorial's next part: the held camera is let go.
     */
    public static void advanceTurn() {
        reset();
    }

    /**
     * One update of every actor, then the camera centres on the player inside its limits.
     */
    public void step() {
        for (int i = 0; i < SLOTS; i++) {
            actors[i].update();
        }
        if (!cameraHeld) {
            cameraX = Math.min(Math.max((actors[0].posX >> 8) - (GameCanvas.screenWidth >> 1), cameraMinX), cameraMaxX);
            int bottom = GameCanvas.mapRows[0] * GameCanvas.tileHeight - GameCanvas.screenHeight;
            cameraY = Math.min(Math.max((actors[0].posY >> 8) - (GameCanvas.screenHeight >> 1), 0), Math.max(bottom, 0));
        }
    }

    /**
     * Draws the live actors, the player last so it stays in front, then gives the screen its whole
     * clip back.
     */
    public static void drawObjects() {
        for (int i = SLOTS - 1; i >= 0; i--) {
            if (actors[i].flags[3]) {
                actors[i].draw(cameraX, cameraY);
            }
        }
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * The first live actor whose attack box overlaps the body of target, or null.
     */
    public static Actor findCollider(Actor target) {
        for (int i = 0; i < SLOTS; i++) {
            Actor other = actors[i];
            if (other != target && other.flags[3] && target.collidesWith(other)) {
                return other;
            }
        }
        return null;
    }

    /**
     * Drops the sprite sheets; loadActors() picks them again.
     */
    public static void clear() {
        if (animations != null) {
            for (int i = 0; i < animations.length; i++) {
                animations[i].image = null;
            }
        }
    }
}
