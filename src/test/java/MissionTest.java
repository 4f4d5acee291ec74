/*
 * Walks the player to the elder and drives his dialogs, choice lists and mission lists through
 * GameData's keys, then checks mission status, counters, rewards and hand-ins. As the asserts use
 * them, status 2 means in progress, 1 ready to hand in and 3 handed in. Several tests build
 * missions directly in the game's vector format and call GameWorld's kill, talk and delivery
 * methods without the UI. One test parses raw script lines with ScriptLoader. Every test starts
 * from a fresh headless game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Talking to the town's people, and their missions from accepting to handing in. */
public class MissionTest {
    private GameWorld player;

    @Before
    public void newGame() throws Exception {
        player = Headless.newGame();
    }

    /**
     * Searches the current map's entities in order and returns the first with this objId, or null.
     */
    private static Entity find(int id) {
        Vector list = GameData.map.getEntities();
        for (int i = 0; i < list.size(); i++)
            if (((Entity) list.elementAt(i)).objId == id)
                return (Entity) list.elementAt(i);
        return null;
    }

    /** From the town's spawn: right, then up until the elder is in reach, and FIRE. */
    private void talkToElder() {
        // Holds RIGHT for up to 20 frames until x reaches 205, then UP until nearNpc finds
        // someone; each direction is released before the next is pressed.
        GameData.key(-4, Canvas.RIGHT);
        for (int i = 0; i < 20 && player.x < 205; i++)
            GameData.tick(GameData.FRAME);
        GameData.release(Canvas.RIGHT);
        GameData.key(-1, Canvas.UP);
        for (int i = 0; i < 20 && GameData.nearNpc() == null; i++)
            GameData.tick(GameData.FRAME);
        GameData.release(Canvas.UP);
        assertEquals(200, GameData.nearNpc().objId);
        Headless.fire();
        // When a quest item is handed in, FIRE raises a message first, and the caller reads the
        // dialogs after dismissing it.
        if (!GameData.showMessage)
            readDialogs();
    }

    /** The elder's two dialogs, then his choices: 任务. */
    private static void readDialogs() {
        assertEquals(GameData.TEXT, GameData.mode);
        assertEquals("村长", GameData.textTitle);
        assertEquals("你好，勇士！最近村外的地下城里怪物横行。", GameData.script.getDialogText());
        Headless.fire();
        assertEquals("你愿意帮帮我们吗？", GameData.script.getDialogText());
        Headless.fire();
        assertArrayEquals(new String[]{"任务", "离开"}, GameData.options);
        Headless.pick("任务");
    }

    /** Chooses a mission, reads its text, checks the commands offered and chooses one. */
    private static void command(String mission, String[] offered, String command, String said) {
        // The mission's text page comes first; one FIRE turns it into the command list, and the
        // chosen command's message is dismissed at the end.
        Headless.pick(mission);
        assertEquals(GameData.TEXT, GameData.mode);
        assertEquals(mission, GameData.textTitle);
        Headless.fire();
        assertArrayEquals(offered, GameData.options);
        Headless.pick(command);
        assertEquals(said, GameData.message);
        Headless.fire();
    }

    /** The in-game menu's mission list. */
    private static String[] myMissions() {
        // Opens the menu, lists the player's missions under 任务, and backs out before returning the
        // labels.
        GameData.key(-6, 0);
        Headless.pick("任务");
        String[] shown = GameData.options;
        GameData.key(-7, 0);
        return shown;
    }

    private static void leave() {
        GameData.key(-7, 0);
        Headless.pick("离开");
        assertEquals(GameData.PLAY, GameData.mode);
    }

    /** The elder's list: the given entries, then his talk, clear and combo missions still new. */
    private static String[] offers(String... first) {
        // The elder's other three missions stay new throughout the first test, so each expected
        // list is the given entries followed by these three.
        String[] all = {"拜访商人 [新]", "稳扎稳打 [新]", "连击高手 [新]"};
        String[] list = new String[first.length + all.length];
        System.arraycopy(first, 0, list, 0, first.length);
        System.arraycopy(all, 0, list, first.length, all.length);
        return list;
    }

    @Test
    public void acceptKillHandInDeliverAndGiveUpAtTheElder() throws Exception {
        String[] accept = {"接受", "返回"}, inProgress = {"放弃", "返回"}, ready = {"完成", "放弃", "返回"};
        talkToElder();
        assertArrayEquals(offers("讨伐哥布林 [新]", "收集狼牙 [新]"), GameData.options);
        command("讨伐哥布林", accept, "接受", "接受了任务");
        // Index 1 of the mission vector holds its status as a string, now "2"; the list shows 3
        // kills left.
        assertEquals("2", ((Vector) player.missions.elementAt(0)).elementAt(1));
        assertArrayEquals(offers("讨伐哥布林 [剩余 3]", "收集狼牙 [新]"), GameData.options);
        leave();

        // Each pass kills the dungeon's goblin (id 101) by emptying its HP and setting state 6;
        // the counter goes 2, 1, 0, and at 0 the status changes from 2 to 1.
        for (int left = 2; left >= 0; left--) {
            GameData.enterDungeon(0, 0);
            Monster goblin = (Monster) find(101);
            goblin.setHp(0);
            goblin.changeState(6);
            assertEquals(left == 0 ? 1 : 2, player.getMissionStatus(0));
            assertEquals("讨伐哥布林 [" + (left == 0 ? "可完成" : "剩余 " + left) + "]", myMissions()[0]);
        }
        GameData.returnToTown();
        talkToElder();
        command("讨伐哥布林", ready, "完成", "任务完成");
        assertEquals(3, player.getMissionStatus(0));
        // Mission id 1 is recorded as completed, and its reward lands in the first bag slot as
        // objId 22.
        assertTrue(player.getCompletedMissions().contains("1"));
        // 90 from the goblins and 60 from the mission pass level 1's 140: level 2, 10 left over.
        assertEquals(2, player.getInt(0));
        assertEquals(10, player.getStat(10));
        assertEquals(22, ((Entity) player.items.elementAt(0)).objId);
        assertArrayEquals(offers("收集狼牙 [新]"), GameData.options);
        leave();
        assertEquals("讨伐哥布林 [已完成]", myMissions()[0]);

        talkToElder();
        command("收集狼牙", accept, "接受", "接受了任务");
        // Giving up removes the mission, leaving only the handed-in one, and the offer shows as
        // new again.
        command("收集狼牙", inProgress, "放弃", "放弃了任务");
        assertEquals(1, player.missions.size());
        assertArrayEquals(offers("收集狼牙 [新]"), GameData.options);
        command("收集狼牙", accept, "接受", "接受了任务");
        // This mission shows 进行中 rather than a count of kills left.
        assertArrayEquals(offers("收集狼牙 [进行中]"), GameData.options);
        leave();

        // In dungeon 0 the goblin's mission drop is the 狼牙; the player picks it up.
        GameData.enterDungeon(0, 0);
        Monster goblin = (Monster) find(101);
        // findMatchingItem is private, so it is called by reflection; it returns the index of this
        // goblin's quest-item template, whose objId is 300.
        Method match = Monster.class.getDeclaredMethod("findMatchingItem");
        match.setAccessible(true);
        ItemSlot tooth = (ItemSlot) GameData.questItemTemplates.elementAt(((Integer) match.invoke(goblin)).intValue());
        assertEquals(300, tooth.objId);
        // The tooth is added straight to the player instead of being dropped and picked up.
        assertTrue(player.tryAddItem(new ItemSlot(tooth, goblin.x, goblin.y), false));
        GameData.returnToTown();
        talkToElder();
        // The hand-in happens as soon as the player talks, before any dialog: the message comes
        // first and the stack is already at 0.
        assertEquals("交付了任务物品", GameData.message);
        Headless.fire();
        assertEquals(0, ((ItemSlot) player.questItems.elementAt(0)).count);
        readDialogs();
        assertArrayEquals(offers("收集狼牙 [可完成]"), GameData.options);
        command("收集狼牙", ready, "完成", "任务完成");
        assertEquals(3, player.getMissionStatus(1));
        // The 10 left over plus 80 from the reward gives 90; the second reward item is objId 23,
        // and only the three untouched missions are still offered.
        assertEquals(90, player.getStat(10));
        assertEquals(23, ((Entity) player.items.elementAt(1)).objId);
        assertArrayEquals(offers(), GameData.options);
    }

    /** A run of the dungeon on 普通级 with that many hits taken and that best combo, to its results. */
    private void run(int dungeon, int hits, int combo) throws Exception {
        // Enters the dungeon on difficulty 0 and loads its _2 map, where monster 103 is found;
        // hitsTaken and maxCombo are private, so reflection sets them.
        GameData.enterDungeon(dungeon, 0);
        GameData.map.load("d" + dungeon + "_2.m");
        Field taken = GameWorld.class.getDeclaredField("hitsTaken"), best = GameWorld.class.getDeclaredField("maxCombo");
        taken.setAccessible(true);
        best.setAccessible(true);
        taken.setInt(player, hits);
        best.setInt(player, combo);
        ((Monster) find(103)).changeState(6);
        // 12 frames after monster 103 is set to state 6, the results page is next; the FIRE that
        // closes it is when these missions are checked.
        Headless.ticks(12);
        assertEquals(GameData.T_RESULTS, GameData.textNext);
        Headless.fire();
    }

    @Test
    public void clearAndComboMissionsAreCheckedAsTheResultsClose() throws Exception {
        // Talks to the elder directly, without walking to him.
        GameData.talk(find(200));
        readDialogs();
        String[] accept = {"接受", "返回"};
        command("稳扎稳打", accept, "接受", "接受了任务");
        command("连击高手", accept, "接受", "接受了任务");
        // A run of dungeon 1 counts for neither mission; in dungeon 0, 6 hits fail the clear
        // mission and a combo of 4 fails the combo mission, while 5 hits and a combo of 5 pass
        // both.
        run(1, 0, 9);
        assertEquals("another dungeon", 2, player.getMissionStatus(0));
        assertEquals("another dungeon", 2, player.getMissionStatus(1));
        run(0, 6, 4);
        assertEquals("six hits", 2, player.getMissionStatus(0));
        assertEquals("a combo of four", 2, player.getMissionStatus(1));
        run(0, 5, 5);
        assertEquals(1, player.getMissionStatus(0));
        assertEquals(1, player.getMissionStatus(1));
    }

    private static Vector vector(Object... elements) {
        Vector v = new Vector();
        for (int i = 0; i < elements.length; i++)
            v.addElement(elements[i]);
        return v;
    }

    /** A mission in the game's format: [title, status, params [key, value], id]. */
    private static Vector mission(String status, String... pairs) {
        // Each key/value pair becomes a two-element vector in params; the status string goes at
        // index 1 and the id is always "9".
        Vector params = new Vector();
        for (int i = 0; i < pairs.length; i += 2)
            params.addElement(vector(pairs[i], pairs[i + 1]));
        return vector("测试", status, params, "9");
    }

    @Test
    public void killsCountOnlyTheNamedMonsterAtTheMissionsDifficulty() {
        // Key 9 holds the counter that lookupInt reads (2 left), key 8 names monster 101 and key
        // 20 the difficulty.
        player.missions.addElement(mission("2", "8", "3_101_哥布林", "9", "2", "14", "0", "20", "冒险级"));
        GameData.enterDungeon(0, 0);
        Monster goblin = (Monster) find(101), archer = (Monster) find(102);
        player.onMonsterKilled(goblin);
        // At the player's starting difficulty the kill does not count; from difficulty 1, goblin
        // kills count down 2, 1, 0, and kills of other monsters never do.
        assertEquals("another difficulty", 2, player.lookupInt(0, 9));
        player.difficulty = 1;
        player.onMonsterKilled(archer);
        assertEquals("another monster", 2, player.lookupInt(0, 9));
        player.onMonsterKilled(goblin);
        assertEquals(1, player.lookupInt(0, 9));
        assertEquals(2, player.getMissionStatus(0));
        player.onMonsterKilled(goblin);
        assertEquals(0, player.lookupInt(0, 9));
        assertEquals(1, player.getMissionStatus(0));
        player.onMonsterKilled(goblin);
        assertEquals("never below 0", 0, player.lookupInt(0, 9));
    }

    @Test
    public void talkAndDeliveryMissionsSettleAtTheirNpc() {
        // The elder is id 200 and the merchant id 201; key 12 of each mission below names the NPC
        // it settles at.
        Entity elder = find(200), merchant = find(201);
        // A talk mission (kind 1) becomes ready when its own NPC is talked to.
        player.missions.addElement(mission("2", "12", "8_201_商人", "14", "1"));
        GameData.talk(elder);
        assertEquals(2, player.getMissionStatus(0));
        GameData.talk(merchant);
        assertEquals(1, player.getMissionStatus(0));
        // Type 5, an item: cleared, and only at the mission's NPC.
        player.tryAddItem((TimedSlot) GameData.itemTemplates.elementAt(2), false);
        // Key 17 names the item; at another NPC, consumeMissionItem returns -1 and leaves the
        // stack alone, and at the named NPC it returns 0 and takes one.
        player.missions.setElementAt(mission("2", "12", "8_200_村长", "14", "2", "17", "5_22_小红药"), 0);
        assertEquals(-1, player.consumeMissionItem(merchant));
        assertEquals(1, ((TimedSlot) player.items.elementAt(0)).count);
        assertEquals(0, player.consumeMissionItem(elder));
        assertEquals(0, ((TimedSlot) player.items.elementAt(0)).count);
        assertEquals("the used-up stack is not held", -1, player.consumeMissionItem(elder));
        // Type 7, a piece of equipment: put away (kind 5 delivers like kind 2).
        player.tryAddItem((EquipSlot) GameData.equipTemplates.elementAt(0), false);
        assertEquals(1, ((EquipSlot) player.equipment.elementAt(0)).visible);
        player.missions.setElementAt(mission("2", "12", "8_200_村长", "14", "5", "17", "7_10_短剑"), 0);
        // The piece stays in the equipment list with visible set to 0; a second call finds no
        // visible piece and returns -1.
        assertEquals(0, player.consumeMissionItem(elder));
        assertEquals(0, ((EquipSlot) player.equipment.elementAt(0)).visible);
        assertEquals("the piece put away is not held", -1, player.consumeMissionItem(elder));
        // Type 9, a quest item: field 19 from a stack of 3, never more than the stack holds.
        ItemSlot tooth = (ItemSlot) GameData.questItemTemplates.elementAt(0);
        for (int i = 0; i < 3; i++)
            player.tryAddItem(tooth, false);
        ItemSlot stack = (ItemSlot) player.questItems.elementAt(0);
        // Field 19 = 2 takes two of the three; with one left, the next call fails and takes none.
        player.missions.setElementAt(mission("2", "12", "8_200_村长", "14", "2", "17", "9_300_狼牙", "19", "2"), 0);
        assertEquals(0, player.consumeMissionItem(elder));
        assertEquals(1, stack.count);
        assertEquals(-1, player.consumeMissionItem(elder));
        assertEquals(1, stack.count);
        // With no field 19 (-999) the whole stack goes; a handed-in mission takes nothing.
        player.tryAddItem(tooth, false);
        player.missions.setElementAt(mission("3", "12", "8_200_村长", "14", "2", "17", "9_300_狼牙"), 0);
        // Status 3 blocks the hand-in; once the status is reset to 2, the stack (1 plus the tooth
        // just added, so 2) goes whole.
        assertEquals(-1, player.consumeMissionItem(elder));
        ((Vector) player.missions.elementAt(0)).setElementAt("2", 1);
        assertEquals(0, player.consumeMissionItem(elder));
        assertEquals(0, stack.count);
        assertEquals("nor is the empty stack", -1, player.consumeMissionItem(elder));
    }

    @Test
    public void scriptLinesParseIntoDialogsAndChoices() {
        ScriptLoader script = new ScriptLoader();
        // Dialogs split on '#' and fields on '$'; an empty field reads as null, and a dialog with
        // only three fields gets null in the fourth.
        script.parseDialogs("甲$乙$你好#$$再见$尾#");
        assertEquals(2, script.dialogCount);
        assertArrayEquals(new String[]{"甲", "乙", "你好", null}, script.dialogs[0]);
        assertArrayEquals(new String[]{null, null, "再见", "尾"}, script.dialogs[1]);
        script.dialogIndex = 1;
        // getDialogText returns field 2 of the dialog at dialogIndex.
        assertEquals("再见", script.getDialogText());

        // Each line is [type, text]: type 2 lists choices split by commas, type 8 adds a range of
        // 2 and 7 after '$', and type 1 is a dialog line.
        script.currentLines = vector(vector("2", "任务,离开"), vector("8", "购买,出售$2,7"), vector("1", "任务,离开"));
        script.parseChoices();
        assertTrue(script.hasChoice("任务") && script.hasChoice("离开"));
        // hasChoice matches whole labels, not prefixes.
        assertFalse(script.hasChoice("任"));
        script.lineIndex = 1;
        script.parseChoices();
        assertTrue(script.hasChoice("购买") && script.hasChoice("出售"));
        assertFalse(script.hasChoice("任务"));
        assertArrayEquals(new int[]{2, 7}, script.range);
        script.lineIndex = 2;
        script.parseChoices();
        assertFalse("a dialog line offers no choices", script.hasChoice("购买"));
    }
}
