/*
 * JUnit tests that play the game headlessly. Each test starts from a new game, presses and
 * releases keys through GameData, fires through Headless and advances the world with
 * Headless.ticks. Results are read from the shared static GameData state (current map, mode,
 * option list) and from the player. Helpers look entities up on the current map by type and match
 * index, hold a key until a position or map change, and kill monsters by dropping them to 1 hit
 * point. Private fields are read or swapped through reflection, and a swapped static table is
 * restored in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The dungeons, from the town gate room by room to the results. */
public class DungeonTest {
    /**
     * The GameWorld handed back by Headless.newGame, read for position, state, stats and rewards.
     */
    private GameWorld player;
    /**
     * Hit points of the watched monster as of the last tickWatching call, so each tick's loss is
     * measured on its own.
     */
    private int hp;

    /**
     * A new game before every test, since GameData's static state would otherwise carry one test's
     * map and mode into the next.
     */
    @Before
    public void newGame() throws Exception {
        player = Headless.newGame();
    }

    private static boolean onMap(Object e) {
        // Membership in the current map's live entity vector; a monster that has died and been
        // removed no longer counts.
        return GameData.map.getEntities().contains(e);
    }

    private static Monster mob(int type, int index) {
        // The cast fails if the match is not a Monster; a missing match stays null.
        return (Monster) find(type, index);
    }

    /**
     * Counts matches of the type in entity order: index-- == 0 compares before decrementing, so
     * find(3, 1) skips the first type-3 entity (1 becomes 0) and returns the second. Returns null
     * when fewer match.
     */
    private static Entity find(int type, int index) {
        Vector list = GameData.map.getEntities();
        for (int i = 0; i < list.size(); i++)
            if (((Entity) list.elementAt(i)).type == type && index-- == 0)
                return (Entity) list.elementAt(i);
        return null;
    }

    /** Holds the key till the player is up at y (if y > 0), or the map or the screen changes. */
    private void walk(int code, int action, int y) {
        // Taken before the key goes down, so a map change shows as a different file name.
        String file = GameData.map.getFileName();
        GameData.key(code, action);
        // At most 60 ticks; with y > 0 it stops once the player is at or above y, otherwise once
        // the mode leaves PLAY or the map name changes.
        for (int i = 0; i < 60 && (y > 0 ? player.y > y
                : GameData.mode == GameData.PLAY && file.equals(GameData.map.getFileName())); i++)
            Headless.ticks(1);
        // Released so the key is not still held in the next step.
        GameData.release(action);
    }

    /** From the town spawn: up past the rock, right into the gate. */
    private void walkIntoGate() {
        walk(-1, Canvas.UP, 230);
        walk(-4, Canvas.RIGHT, 0);
        assertEquals(GameData.L_GATE, GameData.listId);
    }

    /** Fire key, monster kept in reach and HP full, till it dies (and, but the boss, is gone). */
    private void kill(Monster m) {
        // One hit point, so the next blow that lands kills.
        m.setHp(1);
        // State 6 is what this loop treats as dead; 300 ticks is the cap.
        for (int i = 0; i < 300 && m.getState() != 6; i++) {
            // Refills by stat 1, which these tests use as maximum hit points, so the player
            // survives the fight.
            player.addHpValue(player.getStat(1));
            // Only from state 0 is the monster moved 30 px in front and a new attack fired.
            if (player.getState() == 0) {
                m.x = player.x + 30;
                m.y = player.y;
                Headless.fire();
            }
            Headless.ticks(1);
        }
        // A boss stays on the map after dying, so only other monsters are waited for, up to 30
        // ticks, until removed.
        for (int i = 0; i < 30 && onMap(m) && !m.isBoss(); i++)
            Headless.ticks(1);
    }

    @Test
    public void clearDungeonZeroFromTheGateAndFindItsNextDifficultyOpen() throws Exception {
        walkIntoGate();
        assertArrayEquals(new String[] {"地下城 1"}, GameData.options);
        Headless.fire();
        // The dungeon picked, only the first difficulty is offered on a new game.
        assertArrayEquals(new String[] {"普通级"}, GameData.options);
        Headless.fire();
        TileMap map = GameData.map;
        assertEquals("d0_1.m 0 0", map.getFileName() + " " + player.mapIndex + " " + player.difficulty);

        // The second call finds the other grunt, because the first has left the map and the other
        // is now match 0.
        kill(mob(3, 0));
        kill(mob(3, 0));
        assertEquals("open", 0, find(4, 0).getRow());
        // Row 0 of the type-4 door is open; the player first rises to y 236.
        walk(-1, Canvas.UP, 236); // onto the door's line
        walk(-4, Canvas.RIGHT, 0);
        // In at the door back, at screen x 120.
        assertEquals("d0_2.m 120 230 0", map.getFileName() + " " + player.x + " " + player.y + " " + map.getScrollX());

        kill(mob(3, 0));
        // Grunts alone do not finish the dungeon; killing the type-10 boss sets it.
        assertFalse(Snake.finished);
        kill(mob(10, 0));
        assertTrue(Snake.finished);
        // Up to 30 ticks for the game to leave PLAY for the results text.
        for (int i = 0; i < 30 && GameData.mode == GameData.PLAY; i++)
            Headless.ticks(1);
        assertEquals(GameData.TEXT + " 结算", GameData.mode + " " + GameData.textTitle);
        // The results text is private in ScrollText, so it is read by reflection.
        Field field = ScrollText.class.getDeclaredField("text");
        field.setAccessible(true);
        String text = (String) field.get(GameData.scrollText);
        int reward = player.getReward(), gold = player.getGold();
        // Lines are joined by '|'; the four kills are two grunts in the first room plus a grunt
        // and the boss in the second.
        assertTrue(text, reward > 0 && text.startsWith("评价 " + player.getRank() + "|") && text.contains("|奖励 " + reward + "|")
                && text.contains("|最大连击 " + player.getMaxCombo() + "|")
                && text.contains("|被击 " + player.getHitsTaken() + "|") && text.endsWith("|击杀 4"));

        // Fire closes the results and returns to town, where the reward has been added to the
        // gold.
        Headless.fire();
        assertEquals("0_1.m", map.getFileName());
        assertEquals(gold + reward, player.getGold());
        walkIntoGate();
        Headless.fire();
        // Clearing difficulty 0 added the next difficulty to the list.
        assertArrayEquals(new String[] {"普通级", "冒险级"}, GameData.options);
        // DOWN moves to the second option, so the dungeon starts again at difficulty 1 with the
        // kill count back at 0.
        GameData.key(-2, Canvas.DOWN);
        Headless.fire();
        assertEquals("d0_1.m 1 0", map.getFileName() + " " + player.difficulty + " " + player.getKillCount());
    }

    /** One tick; hit points lost are one hit of 80-110% of attack 10. */
    private void tickWatching(Monster m) {
        // At attack 10, 80% gives 8 and 110% gives 11; a loss of 0 is a tick with no hit.
        Headless.ticks(1);
        int lost = hp - m.getHp();
        assertTrue("damage " + lost, lost == 0 || lost >= 8 && lost <= 11);
        hp = m.getHp();
    }

    /** A pixel of the target HUD's frame, the player's overlays painted on a blank screen. */
    private int hud() {
        // A fresh mutable image is white, so any pixel the overlays leave untouched reads
        // 0xFFFFFF.
        Image screen = Image.createImage(240, 320);
        player.paintEffects(screen.getGraphics(), 0, 0);
        int[] rgb = new int[1];
        // One pixel at (6, 31), scan length 1; the mask drops alpha.
        screen.getRGB(rgb, 0, 1, 6, 31, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** A stream may hand a chunk over in pieces: here PngLoader's resources come a byte a read. */
    @Test
    public void theHudPackLoadsWholeFromAStreamGivingAByteAtATime() throws Exception {
        // Only PngLoader is defined here instead of delegated, so resources it asks for through
        // its class reach this loader's override below; every other class comes from the parent.
        ClassLoader bytewise = new ClassLoader(getClass().getClassLoader()) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("PngLoader"))
                    return super.loadClass(name, resolve);
                try {
                    InputStream in = getParent().getResourceAsStream("PngLoader.class");
                    ByteArrayOutputStream code = new ByteArrayOutputStream();
                    // The class bytes are copied whole from the parent's resource and defined
                    // under this loader.
                    for (int b; (b = in.read()) != -1;)
                        code.write(b);
                    return defineClass(name, code.toByteArray(), 0, code.size());
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                // Bulk reads are capped at one byte, and FilterInputStream's read(byte[]) goes
                // through this method too, so each bulk read returns a single byte.
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 1));
                    }
                };
            }
        };
        // This PngLoader is a different class from the test's own, so it is called by reflection
        // rather than cast.
        Object loader = bytewise.loadClass("PngLoader").newInstance();
        Image[] pack = (Image[]) loader.getClass().getMethod("loadImages", String.class).invoke(loader, "monsterui.dat");
        // The same pack through the normal loader, as the reference.
        Image[] whole = new PngLoader().loadImages("monsterui.dat");
        assertEquals(whole.length, pack.length);
        for (int i = 0; i < whole.length; i++) {
            // Pixels are compared image by image at the reference size.
            int[] a = new int[whole[i].getWidth() * whole[i].getHeight()], b = new int[a.length];
            whole[i].getRGB(a, 0, whole[i].getWidth(), 0, 0, whole[i].getWidth(), whole[i].getHeight());
            pack[i].getRGB(b, 0, whole[i].getWidth(), 0, 0, whole[i].getWidth(), whole[i].getHeight());
            assertArrayEquals(a, b);
        }
    }

    @Test
    public void chainedHitsComboAndTheKillPaysAndDrops() {
        GameData.enterDungeon(0, 0);
        Monster m = mob(3, 0);
        find(3, 1).x += 1000; // out of reach
        player.setStat(9, 100); // dodges every blow
        player.setValueAt(8, 0); // never strikes double
        // The monster stands still in reach, and stat 1 is raised before the 1000 hit points that
        // follow so the hit points can hold them.
        m.setSpeed(0);
        m.x = player.x + 30;
        m.y = player.y;
        m.setStat(1, 1000);
        m.setHp(hp = 1000);

        Headless.fire();
        Headless.fire(); // during the attack: chains action 3
        // Waits for row 3, then row 4, checking every tick's damage; each row must come in state 2
        // before the next fire.
        for (int row = 3; row <= 4; row++) {
            for (int i = 0; i < 20 && player.getRow() != row; i++)
                tickWatching(m);
            assertEquals(2 + " " + row, player.getState() + " " + player.getRow());
            Headless.fire(); // from 3 chains action 4, the two-hit combo
        }
        // Back to state 0, the attack sequence over.
        for (int i = 0; i < 20 && player.getState() != 0; i++)
            tickWatching(m);
        // Having hit the monster, the player paints the target HUD frame.
        assertEquals("target HUD", 0x404040, hud());
        Headless.ticks(25); // the combo ends: 4 hits score 2, reward (2 + 4) * 120%
        // (2 + 4) * 120% is 7.2, and the reward keeps 7.
        assertEquals("4 2 7", player.getMaxCombo() + " " + player.getScore() + " " + player.getReward());

        // Taken before the kill, to measure what the kill pays and that the entity count holds.
        int gold = player.getGold(), exp = player.getStat(10), size = GameData.map.getEntities().size();
        m.setHp(1);
        for (int i = 0; i < 300 && onMap(m); i++) {
            if (player.getState() == 0)
                Headless.fire();
            Headless.ticks(1);
        }
        // The kill pays 10 gold and 30 of stat 10 and counts once.
        assertEquals((gold + 10) + " " + (exp + 30) + " 1",
                player.getGold() + " " + player.getStat(10) + " " + player.getKillCount());
        assertEquals("monster out, drop in", size, GameData.map.getEntities().size());
        Entity drop = (Entity) GameData.map.getEntities().lastElement();
        // Types 5, 7 and 9 are the item kinds TileMap.create builds as TimedSlot, EquipSlot and
        // ItemSlot.
        assertTrue(player.drops.contains(drop) && (drop.type == 5 || drop.type == 7 || drop.type == 9));
        // The drop lands 10 px left of and above the monster.
        assertEquals((m.x - 10) + " " + (m.y - 10), drop.x + " " + drop.y);
        assertEquals("HUD gone with it", 0xFFFFFF, hud());
        // Damage numbers above its head (its body reaches 40 px up).
        Image screen = Image.createImage(240, 320);
        m.paintEffects(screen.getGraphics(), 0, 0);
        int[] rgb = new int[55 * 19];
        // A 55 by 19 box from 60 to 42 px above the monster's y, over its 40 px body; any
        // non-white pixel counts as digits.
        screen.getRGB(rgb, 0, 55, m.x - 45, m.y - 60, 55, 19);
        boolean digits = false;
        for (int i = 0; i < rgb.length; i++)
            digits |= (rgb[i] & 0xFFFFFF) != 0xFFFFFF;
        assertTrue(digits);
    }

    @Test
    public void aMonsterBackingOffStaysOnItsOwnSide() throws Exception {
        GameData.enterDungeon(0, 0);
        Monster m = mob(3, 0);
        find(3, 1).x += 1000;
        m.x = player.x + 100;
        m.y = player.y;
        // Every roll picks mode 2, backing off to attack range.
        Field field = Monster.class.getDeclaredField("actionChances");
        field.setAccessible(true);
        int[][] chances = (int[][]) field.get(null);
        field.set(null, new int[][] {{0, 0, 101, 101, 101}, {0, 0, 101, 101, 101}, {0, 0, 101, 101, 101},
                {0, 0, 101, 101, 101}, {0, 0, 101, 101, 101}});
        try {
            Headless.ticks(200);
        } finally {
            field.set(null, chances);
        }
        // After 200 ticks the monster is still exactly 100 px right, never having crossed to the
        // player's left.
        assertEquals(player.x + 100, m.x);
    }

    /** As a hit kills: no hit points left, into the hit state; then gone. */
    private static void die(Monster m) {
        // Hit points 0 then state 5, as a killing blow leaves it; up to 40 ticks for removal.
        m.setHp(0);
        m.changeState(5);
        for (int i = 0; i < 40 && onMap(m); i++)
            Headless.ticks(1);
        assertFalse(onMap(m));
    }

    @Test
    public void theDoorStaysShutWhileAHazardIsLeft() {
        GameData.enterDungeon(0, 0);
        Entity door = find(4, 0);
        Monster first = mob(3, 0), last = mob(3, 1);
        last.x += 1000;
        die(first);
        // Row 2 while the second grunt lives, as against row 0 once it has died.
        assertEquals(2, door.getRow());
        player.x = door.x - 50;
        player.y = door.y;
        walk(-4, Canvas.RIGHT, 0);
        // Walking right from 50 px short, the player stops 30 px before the door and the map does
        // not change.
        assertEquals("stopped at it", "d0_1.m " + (door.x - 30), GameData.map.getFileName() + " " + player.x);
        last.x -= 1000;
        die(last);
        assertEquals(0, door.getRow());
    }

    @Test
    public void resultsWaitForTheTimerAndTopDifficultyOpensNothing() {
        // Difficulty 3, the top, with the boss room loaded directly.
        GameData.enterDungeon(0, 3);
        GameData.map.load("d0_2.m");
        Monster grunt = mob(3, 0);
        mob(10, 0).changeState(6);
        assertTrue(Snake.finished);
        // Forcing the boss into state 6 finishes the dungeon and puts the grunt into state 6 as
        // well.
        assertEquals("the boss takes the room with it", 6, grunt.getState());
        // Eleven ticks still in PLAY; the twelfth brings the results.
        Headless.ticks(11);
        assertEquals(GameData.PLAY, GameData.mode);
        Headless.ticks(1);
        assertEquals(GameData.TEXT + " " + GameData.T_RESULTS, GameData.mode + " " + GameData.textNext);
        Headless.fire();
        assertEquals("0_1.m", GameData.map.getFileName());
        // Clearing the top difficulty left difficulties 1 to 3 of dungeon 0 closed.
        for (int d = 1; d < 4; d++)
            assertFalse(player.isDifficultyOpen(0, d));
    }

    /** The monster, put left of the player, strikes once; then out of reach. */
    private void strike(Monster m) {
        // Waits until the player is back in state 0, so the next hit shows as a new state.
        for (int i = 0; i < 20 && player.getState() != 0; i++)
            Headless.ticks(1);
        m.x = player.x - 30;
        m.y = player.y;
        // Facing 1 and state 2 start the monster's attack from 30 px left of the player.
        m.setFacing(1);
        m.changeState(2);
        for (int i = 0; i < 20 && player.getState() == 0; i++)
            Headless.ticks(1);
        // Moved 2000 px away once the player has been hit, so it cannot strike again.
        m.x += 2000;
    }

    private void dieAndSee(String[] options) {
        // Up to 40 ticks for the death list to replace play.
        for (int i = 0; i < 40 && GameData.mode == GameData.PLAY; i++)
            Headless.ticks(1);
        assertEquals(GameData.L_DEAD, GameData.listId);
        assertArrayEquals(options, GameData.options);
    }

    @Test
    public void blowsHurtAndDeathListRevivesByCoinTenthOrTown() {
        GameData.enterDungeon(0, 0);
        GameData.map.load("d0_2.m");
        Monster grunt = mob(3, 0), boss = mob(10, 0);
        grunt.x += 2000;
        boss.x += 2000;
        player.setStat(9, -1); // dodges nothing
        int max = player.getStat(1);
        strike(grunt);
        // Attack 8 against defence 6 costs 2 and gives state 5; the boss's 40 costs 34 more (36 in
        // all) and gives state 8.
        assertEquals("attack 8 - defence 6", "5 " + (max - 2), player.getState() + " " + player.getHp());
        strike(boss);
        assertEquals("attack 40 - defence 6", "8 " + (max - 36), player.getState() + " " + player.getHp());
        // Sets hit points to exactly 2, so the grunt's 2 damage leaves 0 and state 6.
        player.addHpValue(2 - player.getHp());
        strike(grunt);
        assertEquals("6 0", player.getState() + " " + player.getHp());
        String[] plain = {"原地复活", "返回城镇"};
        dieAndSee(plain);
        // Key -7 leaves the death list open.
        GameData.key(-7, 0); // no way back out
        assertEquals(GameData.LIST, GameData.mode);
        // Fire takes the first option, reviving on the same map with a tenth of maximum hit
        // points.
        Headless.fire();
        assertFalse(player.isGameOver());
        assertEquals(GameData.PLAY + " 0 d0_2.m " + max / 10,
                GameData.mode + " " + player.getState() + " " + GameData.map.getFileName() + " " + player.getHp());

        // With item template 1 held, the death list gains the revive-coin option first; using it
        // restores full hit points, costs 5 score and spends the coin.
        player.tryAddItem((Entity) GameData.itemTemplates.elementAt(1), false);
        player.addHpValue(-max);
        dieAndSee(new String[] {"使用复活币", "原地复活", "返回城镇"});
        int score = player.getScore();
        Headless.fire();
        assertEquals(max + " " + (score - 5), player.getHp() + " " + player.getScore());
        assertFalse("coin used", player.hasReviveItem());

        player.addHpValue(-max);
        dieAndSee(plain);
        // DOWN picks the second option, back to town at (120, 255) with a tenth of maximum hit
        // points.
        GameData.key(-2, Canvas.DOWN);
        Headless.fire();
        assertEquals(GameData.PLAY + " 0_1.m 120 255 " + max / 10, GameData.mode + " " + GameData.map.getFileName()
                + " " + player.x + " " + player.y + " " + player.getHp());
    }
}
