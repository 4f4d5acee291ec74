/*
 * Drives the game through GameData's key and tick entry points and checks the player's bag,
 * stacks, quick slots, worn bonuses and gold. Each test starts from Headless.newGame, which gives
 * a fresh player in the town, deletes the saved record and clears the message flag. Pickups are
 * checked as entities leaving the map's entity vector. The bag, the choice lists and the merchant
 * all run through GameData's mode and cursor, so most steps are a key press followed by a check of
 * mode, options or player state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Picking up, the bag, quick slots and the merchant, as GameData drives them. */
public class ItemTest {
    private GameWorld player;
    /**
     * The map's entity list, read once per test; a pickup shows up as a removal from it.
     */
    private Vector floor;

    @Before
    public void newGame() throws Exception {
        player = Headless.newGame();
        floor = GameData.map.getEntities();
    }

    /**
     * Sends a key code with game action 0, which is how the number, star and pound keys are sent
     * in these tests.
     */
    private static void key(int code) {
        GameData.key(code, 0);
    }

    /**
     * Returns the template itself; tryAddItem is given templates directly in several tests.
     */
    private static TimedSlot item(int kind) {
        return (TimedSlot) GameData.itemTemplates.elementAt(kind);
    }

    /** A drop on the floor whose box lies inside the player's. */
    private TimedSlot underPlayer(int kind) {
        // Offsets by the first two entries of the player's box so that the drop's box falls inside
        // the player's.
        TimedSlot drop = new TimedSlot(item(kind), player.x + player.getBox()[0], player.y + player.getBox()[1]);
        GameData.map.addEntity(drop);
        return drop;
    }

    /** A 短剑 (worn slot 0) or 布甲 (slot 1) with the given attack and HP bonuses. */
    private static EquipSlot piece(int id, int attack, int hp) {
        // Builds a new piece from the template, so the bonuses are set on the new piece rather
        // than on the template.
        return Headless.bonus(new EquipSlot((EquipSlot) GameData.equipTemplates.elementAt(id)), attack, 0, 0, hp);
    }

    @Test
    public void pickUpEquipUseBuyAndSell() throws Exception {
        // Two small red potions (kind 2) and a sword with attack +20 lie on one spot; each press
        // of 5 takes one, so three presses clear all three, and the two potions share one bag slot
        // with a count of 2.
        TimedSlot red1 = underPlayer(2), red2 = underPlayer(2);
        EquipSlot sword = piece(0, 20, 0);
        sword.x = red1.x;
        sword.y = red1.y;
        GameData.map.addEntity(sword);
        key(Canvas.KEY_NUM5);
        key(Canvas.KEY_NUM5);
        key(Canvas.KEY_NUM5);
        assertEquals(1, player.items.size());
        assertEquals(2, player.getItemAt(0).count);
        assertEquals("短剑", player.getEquipmentAt(0).toString());
        assertFalse(floor.contains(red1) || floor.contains(red2) || floor.contains(sword));

        // The pet fetches what the player has seen drop, one after another; gold goes to the purse.
        TimedSlot blue = new TimedSlot(item(3), player.x + 60, player.y + 20);
        TimedSlot gold = new TimedSlot(item(13), player.x + 30, player.y - 15);
        GameData.map.addEntity(blue);
        GameData.map.addEntity(gold);
        player.drops.addElement(blue);
        player.drops.addElement(gold);
        // Runs at most 100 frames and stops as soon as the pet has fetched both drops and emptied
        // the drops list.
        for (int i = 0; i < 100 && player.drops.size() > 0; i++)
            GameData.tick(GameData.FRAME);
        assertEquals(0, player.drops.size());
        assertEquals("小蓝药", player.getItemAt(1).toString());
        assertEquals(2, player.items.size());
        // The gold adds 10 to the purse and takes no bag slot, so the bag holds only the two
        // potion kinds.
        assertEquals(10, player.getGold());
        assertFalse(floor.contains(blue) || floor.contains(gold));

        // The bag: view the sword, equip it (the attack shown changes), drop the blue potion.
        key(Canvas.KEY_NUM0);
        Headless.pick("背包");
        assertEquals(GameData.BAG, GameData.mode);
        // Pound turns to the equipment tab, where the picked-up sword is the first entry.
        key(Canvas.KEY_POUND);
        Headless.fire();
        Headless.pick("查看");
        assertEquals(GameData.TEXT, GameData.mode);
        assertEquals("短剑", GameData.textTitle);
        // ScrollText keeps its text in a private field, so reflection reads what the view shows;
        // its first line lists the attack bonus.
        Field shown = ScrollText.class.getDeclaredField("text");
        shown.setAccessible(true);
        assertTrue(((String) shown.get(GameData.scrollText)).startsWith("攻击 +20|"));
        Headless.fire();
        assertEquals(GameData.BAG, GameData.mode);
        int attack = player.getAttack();
        Headless.fire();
        Headless.pick("装备");
        // The attack bonus counts double: +20 on a base of 10 gives 50.
        assertEquals(50, player.getAttack());
        assertTrue(attack != 50);
        assertEquals(20, ((EquipSlot) player.getWorn().elementAt(0)).getInt(6));
        EquipSlot old = player.getEquipmentAt(0);
        // Equipping swaps pieces: the starting sword, whose attack bonus Headless set to 0, goes
        // back to the bag.
        assertTrue("the worn sword is back in the bag", old != null && old.getInt(6) != 20);
        // Star turns back to the item tab, and RIGHT moves the cursor to the blue potion in slot
        // 1, which 丢掉 removes.
        key(Canvas.KEY_STAR);
        GameData.key(-4, Canvas.RIGHT);
        Headless.fire();
        Headless.pick("丢掉");
        assertNull(player.getItemAt(1));

        // A quick slot: put the red potions on key 2, lose HP, drink one.
        GameData.key(-4, Canvas.LEFT);
        Headless.fire();
        Headless.pick("放到键 2");
        assertEquals(0, player.quickSlots[0]);
        // This key leaves the bag and returns to play, as the next assert checks.
        GameData.key(-7, 0);
        assertEquals(GameData.PLAY, GameData.mode);
        player.addHpValue(-50);
        key(Canvas.KEY_NUM2);
        // 100 HP less 50 is 50; the small red potion raises it to 60, and the stack goes from 2 to
        // 1.
        assertEquals(60, player.getHp());
        assertEquals(1, player.getItemAt(0).count);

        // The merchant: refused for want of gold, then sell the old sword and buy.
        player.x = 342;
        player.y = 198;
        Headless.fire();
        for (int i = 0; i < 5 && GameData.mode == GameData.TEXT; i++)
            Headless.fire();
        assertEquals(GameData.L_CHOICE, GameData.listId);
        Headless.pick("购买");
        Headless.pick("小红药");
        assertTrue(GameData.showMessage);
        // With only 10 gold the potion is refused, and the gold and the stack stay as they were.
        assertEquals("金币不足", GameData.message);
        assertEquals(10, player.getGold());
        assertEquals(1, player.getItemAt(0).count);
        Headless.fire();
        GameData.key(-7, 0);
        Headless.pick("出售");
        Headless.pick("短剑");
        // Selling the old sword adds 200 (10 to 210) and empties the equipment list, so the sell
        // list offers nothing.
        assertEquals(210, player.getGold());
        assertNull(player.getEquipmentAt(0));
        assertEquals(0, GameData.options.length);
        Headless.fire();
        GameData.key(-7, 0);
        Headless.pick("购买");
        Headless.pick("小红药");
        // The potion costs 50 (210 to 160) and joins the existing stack.
        assertEquals(160, player.getGold());
        assertEquals(2, player.getItemAt(0).count);
    }

    @Test
    public void stacksReuseEmptySlotsThenTheBagIsFull() {
        // After clearItem empties slot 0, the next new kind reuses that slot instead of extending
        // the list, so red then starts a third slot.
        TimedSlot red = item(2);
        assertTrue(player.tryAddItem(red, false));
        assertTrue(player.tryAddItem(item(3), false));
        GameWorld.clearItem((TimedSlot) player.items.elementAt(0));
        assertTrue(player.tryAddItem(item(4), false));
        assertEquals("中红药", player.getItemAt(0).toString());
        assertTrue(player.tryAddItem(red, false));
        assertEquals(3, player.items.size());
        // Stacks of ten: 22 more stacks of red fill the bag.
        for (int i = 0; i < 229; i++)
            assertTrue(player.tryAddItem(red, false));
        // 1 + 229 = 230 reds fill slots 2 to 24 at ten each, 25 slots in all; every add succeeded,
        // so no message was raised.
        assertEquals(25, player.items.size());
        assertEquals(10, player.getItemAt(2).count);
        assertEquals(10, player.getItemAt(24).count);
        assertFalse(GameData.showMessage);

        // A new kind finds no room: pressing 5 raises the full-bag message and the drop stays on
        // the floor.
        TimedSlot mixed = underPlayer(6);
        key(Canvas.KEY_NUM5);
        assertTrue(GameData.showMessage);
        assertEquals("包裹已满", GameData.message);
        assertTrue(floor.contains(mixed));
        assertEquals(25, player.items.size());

        // Equipment has its own list, which also holds 25; the 26th add fails.
        EquipSlot sword = (EquipSlot) GameData.equipTemplates.elementAt(0);
        for (int i = 0; i < 25; i++)
            assertTrue(player.tryAddItem(sword, false));
        assertFalse(player.tryAddItem(sword, false));
        assertEquals(25, player.equipment.size());
    }

    @Test
    public void bagTabsTurnOnRepeatedPoundAndStar() {
        // keyPressed and keyRepeated are called on an instance, but the tab they change is
        // GameData's static bagTab.
        GameData canvas = new GameData(GameData.midlet, 0);
        key(Canvas.KEY_NUM0);
        Headless.pick("背包");
        canvas.keyPressed(Canvas.KEY_POUND);
        // The first pound gives tab 1 and each repeat steps on: 2, 3, then 4 % 4 = 0 wraps back to
        // the first tab.
        for (int tab = 2; tab <= 4; tab++) {
            canvas.keyRepeated(Canvas.KEY_POUND);
            assertEquals(tab % 4, GameData.bagTab);
        }
        // Star steps back, wrapping from 0 round to 3.
        canvas.keyRepeated(Canvas.KEY_STAR);
        assertEquals(3, GameData.bagTab);
    }

    @Test
    public void quickSlotItemsByKind() {
        // Adds kinds 2, 3, 4 and 5, then the step of 4 after 5 jumps to 9 and 10; the extra kind 3
        // stacks on slot 1 to a count of 2.
        for (int kind = 2; kind <= 10; kind += kind == 5 ? 4 : 1)
            player.tryAddItem(item(kind), false);
        player.tryAddItem(item(3), false);
        // items: 0 小红药, 1 小蓝药, 2 中红药, 3 中蓝药, 4 经验药, 5 力量药
        player.quickSlots[0] = 2;
        player.quickSlots[1] = 1;
        player.quickSlots[2] = 5;
        player.quickSlots[3] = 5;
        // 95 HP plus the medium red potion is capped at 100.
        player.addHpValue(-5);
        key(Canvas.KEY_NUM2);
        assertEquals("healing stops at max HP", 100, player.getHp());

        player.setMp(0);
        // The blue potion takes MP from 0 to 13 and leaves one in the stack; a second press while
        // the potion is still active does nothing.
        key(Canvas.KEY_NUM4);
        assertEquals(13, player.getMp());
        key(Canvas.KEY_NUM4);
        assertEquals("still active", 13, player.getMp());
        TimedSlot blue = player.getItemAt(1);
        assertEquals(1, blue.count);
        // Ticks until the effect ends, at most 60 frames; the next use takes MP from 13 to 26 and
        // empties the stack, which frees key 4.
        for (int i = 0; i < 60 && blue.active; i++)
            GameData.tick(GameData.FRAME);
        key(Canvas.KEY_NUM4);
        assertEquals(26, player.getMp());
        assertEquals(-1, player.quickSlots[1]);

        assertEquals(10, player.getAttack());
        key(Canvas.KEY_NUM6);
        // The 力量药 raises attack from 10 to 12 and uses up its stack.
        assertEquals(12, player.getAttack());
        assertNull(player.getItemAt(5));
        assertEquals("the emptied stack leaves every key", -1, player.quickSlots[2]);
        assertEquals(-1, player.quickSlots[3]);

        // Key 2 now uses the 经验药 in slot 4; after that, 10 experience gained shows as 15 in stat
        // 10.
        player.quickSlots[0] = 4;
        key(Canvas.KEY_NUM2);
        player.gainExp(10);
        assertEquals(15, player.getStat(10));
    }

    @Test
    public void onlyVisibleWornSlotsAddBonuses() {
        // A worn piece with visible 0 adds nothing: attack stays at 10 and stat 1 at 100, despite
        // the piece's +7 bonuses.
        EquipSlot hidden = piece(0, 7, 7);
        hidden.visible = 0;
        player.setWornSlot(hidden, 0);
        assertEquals(10, player.getAttack());
        assertEquals(100, player.getStat(1));
        player.tryAddItem(piece(1, 3, 4), false);
        GameData.bagTab = 1;
        // Equipping the armour from tab 1 adds 3 × 2 = 6 attack (16) and 4 × 10 = 40 to stat 1
        // (140); refreshStats recomputes the same sum.
        GameData.bagCommand("装备", 0);
        assertEquals(16, player.getAttack());
        assertEquals(140, player.getStat(1));
        player.refreshStats();
        assertEquals(140, player.getStat(1));

        GameData.bagTab = 3;
        // Taking the armour off from tab 3 leaves worn slot 1 invisible and puts the armour back
        // in the bag with its bonus, which undoes both sums.
        GameData.bagCommand("卸下", 1);
        assertEquals(0, ((EquipSlot) player.getWorn().elementAt(1)).visible);
        assertEquals(3, player.getEquipmentAt(0).getInt(6));
        assertEquals(10, player.getAttack());
        assertEquals(100, player.getStat(1));
    }
}
