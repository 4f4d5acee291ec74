/*
 * Plays a fresh game through Headless and GameData key events to check learning skill levels for
 * gold, binding skills to the number keys and casting them. pick moves the list cursor before
 * confirming, so each menu step depends on the row the step before left highlighted. Casts are
 * checked through the player's mp, row and state after key presses and frame ticks. The last tests
 * work on skillBar's packed slot fields directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Learning skills for gold, placing them on the keys 1 3 7 9, and casting them. */
public class SkillTest {
    private GameWorld player;

    @Before
    public void newGame() throws Exception {
        player = Headless.newGame();
    }

    /** Moves the list cursor down n rows, then chooses. */
    private static void pick(int n) {
        for (int i = 0; i < n; i++)
            GameData.key(-2, Canvas.DOWN);
        Headless.fire();
    }

    @Test
    public void learnPlaceAndCastSkillsFromTheMenu() {
        // Exactly the first skill's 300-gold price, so gold drops to 0 and the later 500-gold try
        // must fail.
        player.addGold(300);
        // Key code -6 opens the main menu; skills is its second row, hence pick(1).
        GameData.key(-6, 0);
        assertEquals(GameData.L_MENU, GameData.listId);
        assertEquals("技能", GameData.options[1]);
        pick(1);
        assertEquals(GameData.L_SKILLS, GameData.listId);
        assertEquals(6, GameData.options.length);
        assertEquals("翔击 Lv1 300金", GameData.options[0]);

        // 翔击: learn level 2 for 300 gold, then be refused level 3 (500) with none left.
        pick(0);
        assertEquals(GameData.L_SKILL, GameData.listId);
        assertEquals("学习", GameData.options[0]);
        pick(0);
        assertEquals("学会了翔击 Lv2", GameData.message);
        assertEquals(0, player.getGold());
        assertEquals(1, player.skillBar.skillLevels[0][1]);
        assertEquals("翔击 Lv2 500金", GameData.options[0]);
        Headless.fire(); // closes the message
        pick(0);
        pick(0);
        assertTrue(GameData.showMessage);
        assertEquals("金币不足", GameData.message);
        assertEquals(0, player.getGold());
        assertEquals(1, player.skillBar.skillLevels[0][1]);
        Headless.fire();

        // 翔击 on key 3, 切割 on key 7.
        pick(0);
        assertEquals("放到键 3", GameData.options[2]);
        pick(2);
        assertEquals(GameData.L_SKILLS, GameData.listId);
        // One DOWN plus pick(1) reaches the third row (切割); pick(3) takes its key-7 row.
        GameData.key(-2, Canvas.DOWN);
        pick(1);
        pick(3);
        assertEquals("翔击 Lv2 500金 键3", GameData.options[0]);
        assertEquals("切割 Lv1 600金 键7", GameData.options[2]);
        // Fields follow keys 1, 3, 7, 9 and hold the skill index plus 1, with 0 meaning empty.
        assertArrayEquals(new int[]{0, 1, 3, 0}, player.getSkillKeys());
        GameData.key(-7, 0);
        assertEquals(GameData.PLAY, GameData.mode);

        // Walks backwards so removing an element skips none; with no monster left, nothing can
        // interfere with the casts.
        GameData.enterDungeon(0, 0);
        Vector list = GameData.map.getEntities();
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.elementAt(i) instanceof Monster)
                list.removeElementAt(i);
        // Turn left: casts play the mirrored rows (skill row 9 + type, + 7).
        GameData.key(-3, Canvas.LEFT);
        Headless.ticks(1);
        GameData.release(Canvas.LEFT);
        Headless.ticks(1);
        assertEquals(2, player.getFacing());
        assertEquals(0, player.getState());

        int mp = player.getMp();
        GameData.key(Canvas.KEY_NUM3, 0);
        assertEquals("level 2 costs 6", mp - 6, player.getMp());
        assertEquals(16, player.row);
        Headless.ticks(1);
        assertEquals("the cast plays on", 16, player.row);
        assertEquals(2, player.getState());
        // The 1500 ms cooldown: still cooling after 21 frames of 70 ms, over after 22.
        Headless.ticks(20);
        assertEquals(0, player.getState());
        // 21 × 70 = 1470 ms is under the cooldown, so no mp is spent and the row stays 7, the
        // left-facing idle row.
        GameData.key(Canvas.KEY_NUM3, 0);
        assertEquals(mp - 6, player.getMp());
        assertEquals(7, player.row);
        Headless.ticks(1);
        // 22 × 70 = 1540 ms, so this press casts again for 6 more mp.
        GameData.key(Canvas.KEY_NUM3, 0);
        assertEquals(mp - 12, player.getMp());
        assertEquals(16, player.row);

        for (int i = 0; i < 5; i++) {
            Animation effect = new Animation();
            effect.loadAnimation(PetPanel.effectFiles[i]);
            assertFalse(PetPanel.effectFiles[i], effect.actions.isEmpty());
        }
    }

    @Test
    public void noCastFromAnEmptySlotOrWithoutEnoughMp() {
        // Slot 0 gets field 3 + 1 = 4, so its skill id is 4 + 8 = 12.
        player.setSkillKey(0, 3); // 尼古拉斯之轮 on key 1 costs 16
        // Key 9 is slot 3, still empty: nothing is spent and the row stays 0.
        GameData.key(Canvas.KEY_NUM9, 0);
        assertEquals(130, player.getMp());
        assertEquals(0, player.row);
        player.skillBar.selectSlot(3);
        assertEquals("an empty slot holds no skill", -1, player.skillBar.getSelectedId());
        player.setMp(15);
        GameData.key(Canvas.KEY_NUM1, 0);
        assertEquals(15, player.getMp());
        assertEquals(0, player.row);
        assertFalse("no cooldown", player.skillBar.isSlotCoolingDown(0));
        // Exactly the cost suffices: mp falls to 0, row 12 plays (facing right, so no +7) and slot
        // 0 starts cooling.
        player.setMp(16);
        GameData.key(Canvas.KEY_NUM1, 0);
        assertEquals(0, player.getMp());
        assertEquals(12, player.row);
        assertTrue(player.skillBar.isSlotCoolingDown(0));
    }

    @Test
    public void eachSlotOwnsOneFourBitField() {
        PetPanel bar = player.skillBar;
        bar.slotBits = 0xFFFF;
        assertArrayEquals("raw fields", new int[]{15, 15, 15, 15}, player.getSkillKeys());
        // Slot 1 owns bits 4 to 7: skill 2 stored as 3 turns 0xFFFF into 0xFF3F while the other
        // fields keep 15.
        player.setSkillKey(1, 2);
        assertEquals(0xFF3F, bar.slotBits);
        player.setSkillKey(2, 4);
        assertEquals(0xF53F, bar.slotBits);
        player.setSkillKey(0, 0);
        assertEquals(0xF531, bar.slotBits);
        player.setSkillKey(3, 15); // wraps to 0: empty
        assertEquals(0x0531, bar.slotBits);
        assertArrayEquals(new int[]{1, 3, 5, 0}, player.getSkillKeys());
        // getSlotId adds 8 to a non-empty field: 1 gives 9, 3 gives 11, 5 gives 13.
        assertEquals(9, bar.getSlotId(0));
        assertEquals(11, bar.getSlotId(1));
        assertEquals(13, bar.getSlotId(2));
        assertEquals(-1, bar.getSlotId(3));
    }

    @Test
    public void duringAnAttackOnlyAnAllowedFollowUpIsQueued() {
        player.setFacing(2);
        player.setSkillKey(0, 0); // 翔击 (9) follows attack 2
        player.setSkillKey(1, 3); // 尼古拉斯之轮 (12) does not
        Headless.fire();
        assertEquals(9, player.row);
        assertEquals(2, player.getState());
        // Id 12 may not follow this attack: no mp is spent, no row is queued and the slot does not
        // start cooling.
        GameData.key(Canvas.KEY_NUM3, 0);
        assertEquals(130, player.getMp());
        assertEquals(9, player.nextRow);
        assertFalse(player.skillBar.isSlotCoolingDown(1));
        // Level 1 costs 4 here (130 to 126); the attack keeps playing with the left-facing row 16
        // queued.
        GameData.key(Canvas.KEY_NUM1, 0);
        assertEquals(126, player.getMp());
        assertEquals(9, player.row);
        assertEquals(16, player.nextRow);
        // Capped at 30 frames so a queue that never fires fails the assert instead of hanging.
        for (int i = 0; i < 30 && player.row == 9; i++)
            Headless.ticks(1);
        assertEquals(16, player.row);
        assertEquals(2, player.getState());
    }
}
