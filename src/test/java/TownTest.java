/*
 * Starts a new game in the town map and checks walking with held arrow keys, the camera's scroll
 * limits, and collision with the rock. newGame finds the pet (the map's Chaser) and the rock by
 * its image name. rockStop derives the x where the player's box first touches the rock's, so the
 * asserts follow whatever positions the map file gives. Movement goes through GameData.key and
 * release and is read after GameData.tick or Headless.ticks frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Walking in the town (0_1.m) as GameData loads and drives it. */
public class TownTest {
    private TileMap map;
    private GameWorld player;
    private Entity pet, rock;

    @Before
    public void newGame() throws Exception {
        player = Headless.newGame();
        map = GameData.map;
        pet = rock = null;
        Vector list = map.getEntities();
        for (int i = 0; i < list.size(); i++) {
            Entity e = (Entity) list.elementAt(i);
            if (e instanceof Chaser)
                pet = e;
            else if ("rock.png".equals(e.imageName))
                rock = e;
        }
        assertNotNull("pet on the map", pet);
        assertNotNull("rock on the map", rock);
    }

    /** The least player x at which the player's box meets the rock's (touching counts). */
    private int rockStop() {
        // The rock's left box edge is rock.x + box x and the player's right edge is x + box x +
        // width; equating them gives the result, e.g. a rock at 300 with box x 0 and a player box
        // at -12 of width 24 gives 300 + 0 - (-12) - 24 = 288.
        return rock.x + ((int[]) rock.boxes.elementAt(0))[0] - player.getBox()[0] - player.getBox()[2];
    }

    @Test
    public void walkRightToTheRockThenLeftThenUp() {
        assertEquals("0_1.m", map.getFileName());
        assertEquals(120, player.x);
        assertEquals(255, player.y);
        assertEquals(0, map.getScrollX());
        int speed = player.getSpeed();

        GameData.key(-4, Canvas.RIGHT);
        // Each frame x may only grow, and the scroll follows min(0, 160 - x): x 200 gives -40, and
        // any x up to 160 gives 0.
        for (int i = 0, x = player.x; i < 20; i++, x = player.x) {
            GameData.tick(GameData.FRAME);
            assertTrue(player.x >= x);
            // The camera keeps the player at screen x 160 or less.
            assertEquals(Math.min(0, 160 - player.x), map.getScrollX());
        }
        assertTrue("stopped before the rock", player.x < rockStop());
        // Together with the previous assert: the player stopped less than one step short of
        // contact, since touching counts as a hit.
        assertTrue("stopped by the rock", player.x + speed >= rockStop());
        assertEquals(255, player.y);
        assertTrue("pet follows", pet.x > 120 && pet.x < player.x);
        GameData.release(Canvas.RIGHT);
        int stop = player.x;
        // Once released, one more frame leaves x unchanged and the camera stays scrolled.
        Headless.ticks(1);
        assertEquals(stop, player.x);
        assertTrue(map.getScrollX() < 0);

        GameData.key(-3, Canvas.LEFT);
        Headless.ticks(1);
        assertEquals(stop - speed, player.x);
        // 40 frames bring x below the spawn 120, where the scroll formula clamps back to 0.
        Headless.ticks(40);
        assertTrue(player.x < 120);
        assertEquals(0, map.getScrollX());
        GameData.release(Canvas.LEFT);

        GameData.key(-1, Canvas.UP);
        Headless.ticks(1);
        int step = 255 - player.y;
        assertTrue(step > 0);
        Headless.ticks(20);
        int top = player.y;
        Headless.ticks(5);
        assertEquals(top, player.y);
        // The top limit is y 190, reached within one step.
        assertTrue("top " + top, top <= 190 && top > 190 - step);
        GameData.release(Canvas.UP);
    }

    @Test
    public void sceneryBoxesCollideAndEmptyBoxesNever() {
        // At the spawn the pet stands on the player: its empty box meets nothing, either way.
        assertEquals(player.x, pet.x);
        assertEquals(player.y, pet.y);
        assertNull(map.findCollision(player));
        assertNull(map.findCollision(pet));
        // Exactly at rockStop the boxes touch and count as a hit; one pixel less is free.
        player.x = rockStop();
        assertSame(rock, map.findCollision(player));
        player.x = rockStop() - 1;
        assertNull(map.findCollision(player));
        pet.x = rock.x + 10;
        pet.y = rock.y + 10;
        assertNull(map.findCollision(pet));
    }

    @Test
    public void scrollIsClampedToTheMap() {
        // 240 minus the map width is the most negative scroll; for a 480-wide map that is -240.
        int end = 240 - map.getWidth();
        assertTrue(end < 0);
        map.setScrollX(-30);
        assertEquals(-30, map.getScrollX());
        // Positive values clamp to 0 and far negative ones to end; scrollRight raises the value
        // and scrollLeft lowers it within the same limits.
        map.setScrollX(50);
        assertEquals(0, map.getScrollX());
        map.setScrollX(-10000);
        assertEquals(end, map.getScrollX());
        map.scrollRight(10);
        assertEquals(end + 10, map.getScrollX());
        map.scrollRight(map.getWidth());
        assertEquals(0, map.getScrollX());
        map.scrollLeft(map.getWidth());
        assertEquals(end, map.getScrollX());

        // Walking to the map's right end on a free line: the camera stops at the end.
        map.setScrollX(0);
        // At y 290 the walk right meets nothing, so 60 frames can reach the map's far end.
        player.y = 290;
        GameData.key(-4, Canvas.RIGHT);
        Headless.ticks(60);
        GameData.release(Canvas.RIGHT);
        // 160 - x falls below end = 240 - width once x > width - 80 (400 for a 480-wide map), so
        // here the camera is held at end.
        assertTrue("past where the camera would leave the map", player.x > map.getWidth() - 80);
        assertEquals(end, map.getScrollX());
        assertTrue(player.x + map.getScrollX() < 240);
    }

    @Test
    public void walkStateFollowsTheHeldKeys() {
        Headless.ticks(1);
        assertEquals(0, player.getState());
        GameData.key(-4, Canvas.RIGHT);
        Headless.ticks(1);
        assertEquals(1, player.getState());
        assertEquals(1, player.getFacing());
        // Releasing another arrow while RIGHT is held keeps walking.
        GameData.key(-1, Canvas.UP);
        Headless.ticks(1);
        GameData.release(Canvas.UP);
        int x = player.x;
        Headless.ticks(1);
        assertEquals(1, player.getState());
        assertTrue(player.x > x);
        GameData.release(Canvas.RIGHT);
        x = player.x;
        Headless.ticks(1);
        // With no arrow held, one frame returns state 0 and x stays put.
        assertEquals(0, player.getState());
        assertEquals(x, player.x);
        GameData.key(-3, Canvas.LEFT);
        Headless.ticks(1);
        assertEquals(1, player.getState());
        assertEquals(2, player.getFacing());
        GameData.release(Canvas.LEFT);
        Headless.ticks(1);
        assertEquals(0, player.getState());
    }
}
