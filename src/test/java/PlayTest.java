/*
 * Starts a new game from the title and checks the play screen. The hero is in both actor lists
 * with at least one enemy beside it, the HP and MP bars are drawn, and the slot bar shows
 * something.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** New game from the title: the play screen with the map, the hero, enemies, the HUD and the slot bar. */
public class PlayTest extends GameTestBase
{
    @Test
    public void newGameFromTheTitleShowsThePlayScreen()
    {
        Game.init();
        // FIRE on the title's first entry starts a new game and reaches state 4.
        Game.setState((byte)2);
        tap(FIRE);
        assertEquals(4, Game.state);
        assertSame(Game.hero, Game.actors[0]);
        assertSame(Game.hero, Game.targets[0]);
        int enemies = 0;
        for (int i = 0; i < Game.actors.length; i++)
        {
            if (Game.actors[i] instanceof EnemyUnit)
            {
                enemies++;
            }
        }
        assertTrue(enemies > 0);
        step(1);
        render();
        short[] hp = Layout.getRect(10, 13);
        // One pixel inside each bar's corner: the HP bar is pure green and the MP bar pure blue.
        assertEquals(0x00ff00, pixel(hp[0] + 1, hp[1] + 1));
        short[] mp = Layout.getRect(10, 14);
        assertEquals(0x0000ff, pixel(mp[0] + 1, mp[1] + 1));
        short[] slot = Layout.getRect(10, 4);
        assertNotEquals(pixel(120, 160), pixel(slot[0] + slot[2] / 2, slot[1] + slot[3] / 2));
    }
}
