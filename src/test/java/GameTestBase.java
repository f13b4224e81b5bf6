import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game classes on MicroEmulator's own MIDP: the large 240x320 device, no window, records in
 * memory. Set up once per JVM (surefire forks a fresh JVM per test class, so static game state starts clean).
 */
public abstract class GameTestBase
{
    /** MicroEmulator key codes. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7, CLEAR = -8;
    public static final int W = 240, H = 320;
    protected static Image screen;
    protected static Graphics g;
    private static boolean gameLoaded;

    @BeforeClass
    public static void startEmulator()
    {
        // @BeforeClass runs once for each subclass, so this guard keeps to a single emulator setup
        // per JVM.
        if (screen != null)
        {
            return;
        }
        // Set before any AWT class loads, since the property is read at load time.
        System.setProperty("java.awt.headless", "true");
        new Headless(); // builds a Common on a no-UI context; Common registers itself with MIDletBridge
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        // Record stores kept in memory mean saves never outlive the JVM.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Large", null, "org/microemu/device/large/device.xml", true, false), J2SEDevice.class);
        screen = Image.createImage(W, H);
        g = screen.getGraphics();
    }

    /** Game.init() (once per JVM), then Game.newGame(). */
    protected static void newGame()
    {
        // init() runs once per JVM; every test still gets a fresh newGame().
        if (!gameLoaded)
        {
            Game.init();
            gameLoaded = true;
        }
        Game.newGame();
    }

    protected static void press(int keyCode)
    {
        Keys.press(keyCode);
    }

    protected static void release(int keyCode)
    {
        Keys.release(keyCode);
    }

    /** Press, run one frame, release. */
    protected static void tap(int keyCode)
    {
        // The key stays down for exactly one Game.step, so that frame sees it pressed.
        Keys.press(keyCode);
        step(1);
        Keys.release(keyCode);
    }

    protected static void step(int frames)
    {
        for (int i = 0; i < frames; i++)
        {
            Game.step();
        }
    }

    /** Draws one frame into the screen image and returns it. */
    protected static Image render()
    {
        // The clip is reset in case the previous frame narrowed it.
        g.setClip(0, 0, W, H);
        Game.render(g);
        return screen;
    }

    protected static int pixel(int x, int y)
    {
        int[] p = new int[1];
        screen.getRGB(p, 0, 1, x, y, 1, 1);
        // Alpha is dropped so pixels compare as 0xRRGGBB.
        return p[0] & 0xffffff;
    }
}
