import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs cMIDlet in MicroEmulator's headless runtime inside the test JVM (like `Headless --rms
 * memory --appclassloader system cMIDlet` on the 240x320 device) and drives it by key codes.
 */
final class MEHarness {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private MEHarness() {
    }

    /** Starts the game, says yes to sound and waits for the main menu. */
    static void startGame() {
        Headless.main(new String[]{"--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
                "--appclassloader", "system", "cMIDlet"});
        waitState(996, 20000);
        waitUntil("the sound question", 20000, () -> !(Boolean) get("buttonDown"));
        tap(SOFT_LEFT);
        waitState(5, 20000);
    }

    /** True once the MIDlet has ended: MicroEmulator then shows its launcher. */
    static boolean midletDestroyed() {
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }

    private static J2SEButton button(int keyCode) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) o).getKeyCode() == keyCode) {
                return (J2SEButton) o;
            }
        }
        return null;
    }

    /** A key goes down the way the emulator's keyboard sends it. */
    static void press(int keyCode) {
        J2SEButton b = button(keyCode);
        if (b != null) {
            ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(b, '\0');
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        }
    }

    static void release(int keyCode) {
        J2SEButton b = button(keyCode);
        if (b != null) {
            ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(b, '\0');
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        }
    }

    /** Holds a key for ms, then lets go and waits for a frame without it. */
    static void hold(int keyCode, long ms) {
        press(keyCode);
        sleep(ms);
        release(keyCode);
        waitUntil("key " + keyCode + " up", 10000, () -> GameCanvas.keyBitsPrev == 0);
    }

    /**
     * Presses a key until a frame has seen it, so that a slow frame cannot swallow the tap, then
     * lets go.
     */
    static void tap(int keyCode) {
        press(keyCode);
        waitUntil("key " + keyCode + " seen", 10000, () -> GameCanvas.keyBitsPrev != 0);
        hold(keyCode, 0);
    }

    /** 0xRRGGBB of one pixel of the screen. */
    static int pixel(int x, int y) {
        int[] px = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    static void screenshot(String name) {
        try {
            J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
            BufferedImage bi = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            bi.getGraphics().drawImage(img.getImage(), 0, 0, null);
            new File("target/screens").mkdirs();
            ImageIO.write(bi, "png", new File("target/screens/" + name + ".png"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object owner(Field f) throws Exception {
        return java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : field("instance").get(null);
    }

    /** A field of the running GameCanvas, private ones too. */
    static Object get(String name) {
        try {
            Field f = field(name);
            return f.get(owner(f));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = field(name);
            f.set(owner(f), value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of any object, private ones too. */
    static Object peek(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps fire until no dialogue is open. */
    static void closeDialogues() {
        for (int i = 0; i < 60 && GameCanvas.dialogOpen; i++) {
            tap(FIRE);
        }
        if (GameCanvas.dialogOpen) {
            throw new AssertionError("the dialogue does not close");
        }
    }

    /** Calls a method of GameCanvas that takes no arguments. */
    static Object call(String name) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : get("instance"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void waitState(int state, long ms) {
        waitUntil("state " + state + " (now " + GameCanvas.state + ")", ms, () -> GameCanvas.state == state);
    }

    static void waitUntil(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timeout waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
