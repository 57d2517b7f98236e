import javax.microedition.lcdui.Graphics;

/**
 * Screen effect between two scenes: black bands close in from the top and bottom edges.
 */
public final class SceneDrawer {
    private static int cover;

    /**
     * Closing grows the bands by speed * 8 pixels a call and returns true once they meet; opening,
     * or a speed of 0, lifts them and returns true at once.
     */
    public static boolean animate(Graphics g, boolean closing, int speed) {
        if (!closing || speed <= 0) {
            cover = 0;
            return true;
        }
        int half = GameCanvas.screenHeight >> 1;
        cover = Math.min(cover + (speed << 3), half);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, cover);
        g.fillRect(0, GameCanvas.screenHeight - cover, GameCanvas.screenWidth, cover);
        if (cover < half) {
            return false;
        }
        cover = 0;
        return true;
    }
}
