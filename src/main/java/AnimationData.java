import javax.microedition.lcdui.Image;

/**
 * One actor kind's animation, as loadSpriteTable reads it from /a.bin: sprite-sheet modules, frames
 * built from modules, and actions (states) that step through frames.
 */
public final class AnimationData {
    /** The actor kind this table belongs to; load() picks the sheet by it. */
    public int id;
    /** Four bytes per module: x, y, width and height of its rectangle in the sheet. */
    public byte[] moduleData;
    /** Eight bytes per frame: body box left, top, right, bottom, then the attack box. */
    public byte[] frameRects;
    /** Four bytes per part of a frame: module, flip bits, x offset and y offset. */
    public byte[][] frameData;
    /** Number of steps in each action. */
    public byte[] actionLengths;
    /** Two bytes per step of an action: the frame and how many draws it is shown. */
    public byte[][] actionFrames;
    public byte[] actionFlags;
    /** Four values per action: x speed, y speed, x acceleration and y acceleration. */
    public short[] actionParams;
    /** The sprite sheet the modules are cut from. */
    public Image image;

    /**
     * The frame shown at one step of an action.
     */
    public int getFrame(int action, int step) {
        return actionFrames[action][step << 1];
    }

    /**
     * Picks this kind's sprite sheet among the sheets GameCanvas keeps loaded.
     */
    public void load() {
        switch (id) {
            case 2:
                image = GameCanvas.bishaImage;
                break;
            case 3:
                image = GameCanvas.ceoImage;
                break;
            case 4:
                image = GameCanvas.drugImage;
                break;
            case 5:
                image = GameCanvas.bgImage2;
                break;
            case 6:
                image = GameCanvas.bgImage;
                break;
            case 7:
                image = GameCanvas.bossImage;
                break;
            case 8:
                image = GameCanvas.logoImage;
                break;
            default:
                image = GameCanvas.bulletImage;
                break;
        }
    }
}
