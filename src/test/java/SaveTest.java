/*
 * Plays the title list, a new game, saving, returning to the title and continuing through
 * GameData's keys, then checks that the player state saved in the "dnfall" record comes back field
 * by field. Every test starts at the title with no record and deletes the record afterwards. The
 * other tests call saveState and newGame(true) directly to check that missions, completed ids,
 * skills and worn slots load back in order, and that loadState without a record changes nothing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The title list, saving from the menu and continuing from the "dnfall" record. */
public class SaveTest {
    private Entity elder;

    @Before
    public void title() throws Exception {
        Headless.init();
        Headless.deleteRecord("dnfall");
        GameData.showMessage = false;
        GameData.showTitle();
    }

    /** Leaves no record behind for test classes that run later. */
    @After
    public void dropRecord() throws Exception {
        Headless.deleteRecord("dnfall");
    }

    /** Moves the list cursor to the option and presses fire. */
    private static void pick(String option) {
        // Finds the option's index, then presses DOWN until the cursor reaches it; the option must
        // be on offer.
        int index = java.util.Arrays.asList(GameData.options).indexOf(option);
        assertTrue(option + " offered", index >= 0);
        while (GameData.cursor != index)
            GameData.key(-2, Canvas.DOWN);
        GameData.key(-5, Canvas.FIRE);
    }

    private static void menu(String option) {
        // Key -6 must open the menu list before the option is chosen.
        GameData.key(-6, 0);
        assertEquals(GameData.L_MENU, GameData.listId);
        pick(option);
    }

    private static GameWorld player() {
        return GameData.player;
    }

    /** Accepts the elder's mission j through GameData's own accept command. */
    private void accept(int j) {
        // Finds the elder (id 200) and calls missionCommand as if offer j had been chosen from his
        // list: missionRef -j - 1 gives -1 for offer 0 and -2 for offer 1, and the label at index
        // 5 accepts. The message it raises is then cleared and play resumed, so later keys reach
        // the game.
        Vector list = GameData.map.getEntities();
        for (int i = 0; i < list.size(); i++)
            if (((Entity) list.elementAt(i)).objId == 200)
                elder = (Entity) list.elementAt(i);
        GameData.npc = elder;
        GameData.missionRef = -j - 1;
        GameData.selected = GameData.L_MY_MISSIONS;
        GameData.missionCommand(UiLabels.labels[5]);
        GameData.showMessage = false;
        GameData.mode = GameData.PLAY;
    }

    private static void killGoblin() {
        // Loads the first entity of dungeon.it as a Monster and reports it killed, which counts
        // toward the goblin mission.
        player().onMonsterKilled(new Monster((Entity) GameData.map.loadEntities("dungeon.it").elementAt(0), 0, 0,
                GameData.map));
    }

    private static void learnSkill2OnKey1() {
        // Gives skill 2 level 1 in column 1, rebuilds the slots so the skill appears, and binds it
        // to skill key 0; after loading, that key reads 3 and slot 0 holds 11.
        player().skillBar.skillLevels[2][1] = 1;
        player().skillBar.rebuildSlots();
        player().setSkillKey(0, 2);
    }

    @Test
    public void saveGoBackToTheTitleAndContinue() {
        assertArrayEquals(new String[]{"新游戏", "退出"}, GameData.options);
        pick("新游戏");
        assertEquals(GameData.PLAY, GameData.mode);
        assertEquals("0_1.m", GameData.map.getFileName());
        GameWorld p = player();
        p.gainExp(150);
        assertEquals(2, p.getInt(0));
        p.addGold(500);
        TimedSlot potion = (TimedSlot) GameData.itemTemplates.elementAt(2);
        p.tryAddItem(potion, false);
        p.tryAddItem(potion, false);
        p.quickSlots[1] = 0;
        p.tryAddItem((Entity) GameData.equipTemplates.elementAt(1), false);
        // Each bonus field is set to its own index, so a field loaded into the wrong place would
        // fail the assert after loading.
        for (int k : new int[]{6, 7, 8, 11})
            p.getEquipmentAt(0).setValueAt(k, k);
        p.tryAddItem((Entity) GameData.questItemTemplates.elementAt(0), false);
        EquipSlot helmet = new EquipSlot((EquipSlot) GameData.equipTemplates.elementAt(2));
        helmet.visible = 1;
        helmet.setValueAt(8, 9);
        p.setWornSlot(helmet, 2);
        learnSkill2OnKey1();
        // Mission 1 has a kill counter and takes one kill (3 to 2); mission 2 is accepted and
        // completed straight away.
        accept(0);
        killGoblin();
        assertEquals(2, p.lookupInt(0, 9));
        accept(1);
        p.completeMission(1, new Vector());
        p.unlockNextDifficulty();
        // Taken after every change, to compare with the values after loading.
        int exp = p.getStat(10), defense = p.getStat(6);

        menu("保存");
        assertTrue(GameData.showMessage);
        assertEquals("保存成功", GameData.message);
        GameData.key(-5, Canvas.FIRE);
        // Returning to the title drops the player, and with a record saved the title adds 继续游戏.
        menu("回到标题");
        assertNull(player());
        assertEquals(GameData.L_TITLE, GameData.listId);
        assertArrayEquals(new String[]{"新游戏", "继续游戏", "退出"}, GameData.options);
        pick("继续游戏");

        p = player();
        assertEquals(GameData.PLAY, GameData.mode);
        assertEquals(2, p.getInt(0));
        assertEquals(exp, p.getStat(10));
        assertEquals(500, p.getGold());
        assertEquals(1, p.items.size());
        assertEquals(2, p.getItemAt(0).kind);
        assertEquals(2, p.getItemAt(0).count);
        assertArrayEquals(new int[]{-1, 0, -1, -1}, p.quickSlots);
        assertEquals(1, p.equipment.size());
        EquipSlot back = p.getEquipmentAt(0);
        assertEquals(1, back.equipId);
        assertArrayEquals(new int[]{6, 7, 8, 11}, new int[]{back.getInt(6), back.getInt(7), back.getInt(8), back.getInt(11)});
        assertEquals(1, p.questItems.size());
        assertEquals("狼牙", p.getQuestItemAt(0).getString(0));
        EquipSlot worn = (EquipSlot) p.getWorn().elementAt(2);
        assertEquals(1, worn.visible);
        assertEquals(9, worn.getInt(8));
        assertEquals(defense, p.getStat(6));
        assertEquals(1, p.skillBar.skillLevels[2][1]);
        assertEquals(3, p.getSkillKeys()[0]);
        assertEquals(11, p.skillBar.getSlotId(0));
        assertEquals(2, p.missions.size());
        assertEquals(2, p.getMissionStatus(0));
        assertEquals(2, p.lookupInt(0, 9));
        assertEquals(3, p.getMissionStatus(1));
        assertEquals("2", p.getCompletedMissions().elementAt(0));
        assertTrue(p.isDifficultyOpen(0, 1));
        assertEquals(4, p.getUnlockedIds().size());

        menu("回到标题");
        // A new game starts from scratch, and it also removes the record, as the title's two
        // options show afterwards.
        pick("新游戏");
        p = player();
        assertEquals(1, p.getInt(0));
        assertEquals(0, p.getGold());
        assertEquals(0, p.items.size());
        assertEquals(0, p.missions.size());
        assertFalse(p.isDifficultyOpen(0, 1));
        menu("回到标题");
        assertArrayEquals(new String[]{"新游戏", "退出"}, GameData.options);
    }

    @Test
    public void withoutARecordLoadChangesNothing() {
        // No record exists here, so loadState leaves the gold, the bag and the accepted mission as
        // they were.
        GameData.newGame(false);
        GameWorld p = player();
        p.addGold(70);
        p.tryAddItem((Entity) GameData.itemTemplates.elementAt(2), false);
        accept(0);
        p.loadState();
        assertEquals(1, p.getInt(0));
        assertEquals(70, p.getGold());
        assertEquals(1, p.items.size());
        assertEquals(1, p.missions.size());
    }

    @Test
    public void aMissionWithoutACounterKeepsTheLaterSectionsInLine() {
        GameData.newGame(false);
        // Mission 2, which has no counter (lookupInt reads -999), is saved before mission 1, whose
        // counter falls from 3 to 1; the completed ids and skills saved after them must still load
        // in their places.
        accept(1);
        accept(0);
        killGoblin();
        killGoblin();
        player().getCompletedMissions().addElement("5");
        learnSkill2OnKey1();
        player().saveState();

        // newGame(true) loads the record that saveState just wrote.
        GameData.newGame(true);
        GameWorld p = player();
        assertEquals(2, p.missions.size());
        assertEquals(2, p.getMissionId(0));
        assertEquals(2, p.getMissionStatus(0));
        assertEquals(-999, p.lookupInt(0, 9));
        assertEquals(1, p.getMissionId(1));
        assertEquals(2, p.getMissionStatus(1));
        assertEquals(1, p.lookupInt(1, 9));
        assertEquals(1, p.getCompletedMissions().size());
        assertEquals("5", p.getCompletedMissions().elementAt(0));
        assertEquals(1, p.skillBar.skillLevels[2][1]);
        assertEquals(0, p.skillBar.skillLevels[3][1]);
        assertEquals(3, p.getSkillKeys()[0]);
    }

    @Test
    public void wornEntriesReplaceSlotsByIndexAndKeepVisibility() {
        GameData.newGame(false);
        GameWorld p = player();
        // A copy of the worn sword with an attack bonus of 4; hiding it lowers stat 5 by exactly
        // that 4.
        EquipSlot sword = new EquipSlot((EquipSlot) p.getWorn().elementAt(0));
        sword.setValueAt(6, 4);
        p.setWornSlot(sword, 0);
        int armed = p.getStat(5);
        EquipSlot off = new EquipSlot((EquipSlot) p.getWorn().elementAt(0));
        off.visible = 0;
        p.setWornSlot(off, 0);
        int unarmed = p.getStat(5);
        assertEquals(armed - 4, unarmed);
        p.saveState();

        GameData.newGame(true);
        p = player();
        // All five worn slots load back with slot 0 still hidden, so stat 5 stays at the unarmed
        // value.
        assertEquals(5, p.getWorn().size());
        assertEquals(0, ((EquipSlot) p.getWorn().elementAt(0)).visible);
        assertEquals(unarmed, p.getStat(5));
    }
}
