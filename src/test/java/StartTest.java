import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The start and the exit, as the host runs them: the MIDlet, the SDK stand-in, the game's own thread. */
public class StartTest extends GameTestBase
{
    @Test
    public void startShowsTheTitle() throws Exception
    {
        CMIDlet midlet = new CMIDlet();
        // the host shows the screen on its own event thread
        for (int i = 0; i < 60 && !(Display.getDisplay(midlet).getCurrent() instanceof Game); i++)
        {
            Thread.sleep(50);
        }
        // Polls up to 60 times 50 ms, about 3 seconds.
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof Game);
        assertEquals(2, Game.state);
    }

    @Test
    public void exitFromTheTitleEndsTheMidlet() throws Exception
    {
        new CMIDlet();
        int[] keys = {DOWN, DOWN, FIRE};
        for (int i = 0; i < keys.length; i++)
        {
            Keys.press(keys[i]);
            // Each key is held 200 ms, so the game's own thread sees it in a frame.
            Thread.sleep(200);
            Keys.release(keys[i]);
        }
        // The game thread clears the instance on exit; polls up to about 3 seconds.
        for (int i = 0; i < 60 && CMIDlet.instance != null; i++)
        {
            Thread.sleep(50);
        }
        assertNull(CMIDlet.instance);
    }
}
