/*
 * Runs the game for a small-screen Java ME device: one thread loads the shared data, shows the
 * title list and then, every frame, advances the world and asks the screen to repaint. Key events
 * from the Canvas are turned into flags or list, text and bag actions according to the current
 * mode. That mode is PLAY, LIST, TEXT or BAG, and paint draws the screen that matches it. Each
 * list carries an id and a parallel array of values. choose, listBack and textDone act on that id,
 * or on the pending text action, to decide which screen comes next. The thread loop and the UI
 * callbacks share the static state and hold LOCK while they touch it, and loadTemplates must run
 * before any game starts.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen and the game thread. Midlet builds one instance to run the thread and another as
 * the Canvas on the display; the game itself is held in static fields that both share.
 */
public final class GameData extends Canvas implements Runnable, UiLabels {
    // 装备、道具、任务物品模板
    public static Vector equipTemplates = new Vector(0, 1);
    /**
     * Each list holds the objects returned by createTemplate, which replace the raw entities in
     * place; buying indexes itemTemplates from shopFirst.
     */
    public static Vector itemTemplates = new Vector(0, 1);
    public static Vector questItemTemplates = new Vector(0, 1);
    // 伤害数字：0-9 和负号，共 11 格
    public static Image effectImage = null;
    // 头目死亡后到结算的倒计时（毫秒）
    public static int timer = 0;
    /**
     * While set, tick does nothing and the next key press only clears it; paint draws message in a
     * box over whatever mode is showing.
     */
    public static boolean showMessage = false;
    public static String message = "";
    // Guard states whose checks this program does not hold: each stays false.
    private static boolean inputBlocked, rewardDisabled, frozen, drawSuppressed, imageLoadSuppressed, checkValid7,
            checkValid16;

    /**
     * run ticks with this fixed delta in milliseconds, whatever time really passed, and sleeps for
     * the rest of the frame.
     */
    static final int FRAME = 70;
    // 画面
    static final int PLAY = 0, LIST = 1, TEXT = 2, BAG = 3;
    // 列表
    static final int L_TITLE = 0, L_MENU = 1, L_GATE = 2, L_DIFFICULTY = 3, L_DEAD = 4, L_CHOICE = 5, L_NPC_MISSIONS = 6,
            L_MISSION = 7, L_MY_MISSIONS = 8, L_SKILLS = 9, L_SKILL = 10, L_BUY = 11, L_SELL = 12, L_BAG = 13;
    // 文本框之后
    static final int T_CLOSE = 0, T_DIALOG = 1, T_MISSION = 2, T_RESULTS = 3, T_BACK = 4;
    /**
     * Indexed by difficulty number 0 to 3; only the open ones are offered in the difficulty list.
     */
    static final String[] difficultyNames = {"普通级", "冒险级", "勇士级", "王者级"};
    /**
     * This order fixes the order of an NPC's choices; runLine shows only the ones the script
     * offers, and choose matches them by name.
     */
    static final String[] choiceNames = {"任务", "购买", "出售", "离开"};
    /**
     * Indexed by bagTab; tab 3 shows the worn equipment.
     */
    static final String[] bagTabs = {"道具", "装备", "任务物品", "身上"};

    /**
     * The game thread's tick and the key and paint callbacks all synchronize on this object, so
     * neither sees the static state halfway through a change.
     */
    static final Object LOCK = new Object();
    /**
     * Shared by both instances; choose uses it to end the application from the title list.
     */
    static Midlet midlet = null;
    /**
     * Set only by the Canvas constructor; run repaints only once it is non-null.
     */
    static GameData screen = null;
    /**
     * The frame loop in run continues while this is true; quitting from the title list clears it.
     */
    static boolean running = false;
    static Font font = null;
    static TileMap map = null;
    static GameWorld player = null;
    static Entity playerTemplate = null;
    static ScriptLoader script = null;
    /**
     * Selects which key handler and which painter are used.
     */
    static int mode = LIST;
    /**
     * Arrow keys currently held; playKey sets them, release clears them, and they are also cleared
     * whenever a menu, gate list or talk opens, so the player does not keep walking afterwards.
     */
    static boolean left, right, up, down;
    // 列表状态
    static String listTitle = "";
    /**
     * options and optionValues are parallel; when a list is built without values every entry of
     * optionValues is 0.
     */
    static String[] options = new String[0];
    static int[] optionValues = new int[0];
    /**
     * selected is reused: it holds the dungeon id between the gate and difficulty lists, the skill
     * index for the skill command list, and the id of the list that opened a mission.
     */
    static int listId, cursor, selected;
    // 文本框状态
    static ScrollText scrollText = null;
    static String textTitle = "";
    /**
     * One of the T_ constants; textDone uses it to decide what follows when the text box closes.
     */
    static int textNext = T_CLOSE;
    // 对话中的 NPC、查看中的任务、商店货架
    static Entity npc = null;
    /**
     * A value of 0 or more indexes player.missions; a negative value marks the NPC's j-th offered
     * mission as -j-1, so j = 0 gives -1 and j = 2 gives -3.
     */
    static int missionRef = 0;
    /**
     * Inclusive range of itemTemplates indexes sold by the current shop, taken from the script's
     * range.
     */
    static int shopFirst = 0, shopLast = 0;
    // 背包
    static int bagTab = 0, bagCursor = 0;

    /**
     * Sets only the shared midlet and leaves screen and the display mode untouched, so this
     * instance serves to run the thread.
     */
    public GameData(Midlet owner, int unused) {
        midlet = owner;
    }

    /**
     * Registers this instance as the screen that run repaints and that paint draws on, using the
     * whole display.
     */
    public GameData(Midlet owner) {
        midlet = owner;
        screen = this;
        setFullScreenMode(true);
    }

    public final void startThread() {
        running = true;
        new Thread(this).start();
    }

    /**
     * Loading and the title list run under LOCK, so a key or paint that arrives meanwhile waits
     * until they are done.
     */
    public final void run() {
        synchronized (LOCK) {
            loadTemplates();
            showTitle();
        }
        midlet.showScreen();
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (LOCK) {
                tick(FRAME);
            }
            if (screen != null)
                screen.repaint();
            // For example, a tick taking 20 ms leaves a 50 ms sleep; one taking 68 ms or more
            // still sleeps 5 ms, so a slow frame stretches the game's pace rather than being
            // skipped.
            long rest = FRAME - (System.currentTimeMillis() - start);
            try {
                // An interrupt only ends this sleep early; the loop stops only when running is
                // cleared.
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    public static InputStream openResource(Class owner, String path) {
        // Resolves path as Class.getResourceAsStream does and returns null when no such resource
        // exists.
        return owner.getResourceAsStream(path);
    }

    public static boolean isInputBlocked() {
        return inputBlocked;
    }

    public static boolean isRewardDisabled() {
        return rewardDisabled;
    }

    public static boolean isFrozen() {
        return frozen;
    }

    public static boolean isDrawSuppressed() {
        return drawSuppressed;
    }

    public static boolean isImageLoadSuppressed() {
        return imageLoadSuppressed;
    }

    public static boolean isCheckValid7() {
        return checkValid7;
    }

    public static boolean isCheckValid16() {
        return checkValid16;
    }

    //================ 载入 ================

    /**
     * Loads what every game shares: the digit strip, the three template lists, the player's
     * template and the scripts. The one TileMap made here serves every map after.
     */
    static void loadTemplates() {
        // This small system font is set for all drawing in paint and is passed to every
        // ScrollText.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        effectImage = makeDigits();
        // The one TileMap also loads the entity files below, so it must exist before the
        // templates.
        map = new TileMap();
        equipTemplates = templates("equip.it");
        itemTemplates = templates("items.it");
        questItemTemplates = templates("quest.it");
        // The player's template is the first entity in its file.
        playerTemplate = (Entity) map.loadEntities("player.it").elementAt(0);
        script = new ScriptLoader();
    }

    private static Vector templates(String file) {
        // The same Vector is returned, with each entity replaced at its own index by its template.
        Vector list = map.loadEntities(file);
        for (int i = 0; i < list.size(); i++)
            list.setElementAt(map.createTemplate((Entity) list.elementAt(i)), i);
        return list;
    }

    private static Image makeDigits() {
        // Eleven cells 9 pixels wide: digits 0 to 9, then the minus sign.
        int w = 9 * 11, h = 14;
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFF3000);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // Each character is centred in its cell at i * 9 + 4, so cell 3 spans x 27 to 35 with its
        // centre at 31.
        for (int i = 0; i < 11; i++)
            g.drawChar("0123456789-".charAt(i), i * 9 + 4, 0, Graphics.TOP | Graphics.HCENTER);
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // Each pure white pixel becomes 0, which with alpha processing is fully transparent, so
        // only the glyph pixels stay visible.
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF)
                rgb[i] = 0;
        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * Starts in the town with a fresh player; with load, the player is then read from the record.
     */
    static void newGame(boolean load) {
        // The old player is detached before the town loads, and the new one is attached and added
        // only once it has been built.
        map.player = null;
        map.load("0_1.m");
        // The template gets a new empty missions list before the player is built from it.
        playerTemplate.missions = new Vector(0, 1);
        // The town start point (120, 255) is the same one that returnToTown uses.
        player = new GameWorld(playerTemplate, 120, 255, map);
        map.player = player;
        map.addEntity(player);
        // Clearing the boss flag and timer keeps a countdown from an earlier game from reaching
        // the results screen.
        Snake.finished = false;
        timer = 0;
        left = right = up = down = false;
        // Saved state is read after the fresh player is placed, so the record replaces the
        // defaults.
        if (load)
            player.loadState();
        mode = PLAY;
    }

    static void enterDungeon(int id, int difficulty) {
        player.mapIndex = id;
        player.difficulty = difficulty;
        // Results are reset before the dungeon loads, so the results screen covers only this run.
        player.resetResults();
        Snake.finished = false;
        // The map file follows the id, so id 2 loads "d2_1.m".
        map.load("d" + id + "_1.m");
        player.snapToMapEdge();
        player.updatePet();
        mode = PLAY;
    }

    /**
     * Keeps the player's state and only reloads the town and puts the player back at its start
     * point.
     */
    static void returnToTown() {
        Snake.finished = false;
        map.load("0_1.m");
        player.x = 120;
        player.y = 255;
        player.updatePet();
        mode = PLAY;
    }

    static void goThrough(Entity door) {
        // The entry door's row is set only while the target map loads, then reset to -1; the
        // door's first string names the map file.
        player.entryDoorRow = door.row;
        map.load(door.getString(0));
        player.alignCamera();
        player.entryDoorRow = -1;
        player.updatePet();
    }

    //================ 游戏循环 ================

    static void tick(long delta) {
        // Nothing advances in lists, text or the bag, while a message shows, or while there is no
        // player, as on the title screen.
        if (mode != PLAY || showMessage || player == null)
            return;
        move();
        map.update(delta);
        // map.update may leave a mode other than PLAY, and then the end checks below are skipped.
        if (mode != PLAY)
            return;
        // Opening the death list sets mode to LIST, so the next tick returns at once and the list
        // is built only once.
        if (player.isGameOver()) {
            Vector choices = new Vector(0, 1);
            // The revive coin option comes first only when the player has one, which is why choose
            // matches death options by name.
            if (player.hasReviveItem())
                choices.addElement("使用复活币");
            choices.addElement("原地复活");
            choices.addElement("返回城镇");
            showList(L_DEAD, "你倒下了", choices, null);
        } else if (Snake.finished) {
            // The countdown loses 70 each frame: starting from 2000 it is 40 after 28 ticks and
            // -30 after 29, when the results show.
            timer -= delta;
            if (timer <= 0) {
                Snake.finished = false;
                showText("结算", "评价 " + player.getRank() + "|得分 " + player.getScore() + "|奖励 " + player.getReward()
                        + "|最大连击 " + player.getMaxCombo() + "|时间 " + player.getPlayTimeSeconds() + " 秒|被击 "
                        + player.getHitsTaken() + "|击杀 " + player.getKillCount(), T_RESULTS);
            }
        }
    }

    /**
     * Arrow keys walk while held; walking into an open door or a gate acts on it.
     */
    static void move() {
        // Walking is handled only in states 0 and 1; state 1 falls back to 0 once no arrow is
        // held.
        int state = player.getState();
        if (state != 0 && state != 1)
            return;
        if (!(left || right || up || down)) {
            if (state == 1)
                player.changeState(0);
            return;
        }
        Entity hit = null;
        if (left || right) {
            // Facing 2 is left and 1 is right; starting to walk or turning sets state 1.
            int facing = left ? 2 : 1;
            if (state == 0 || player.getFacing() != facing) {
                player.setFacing(facing);
                player.changeState(1);
            }
            hit = left ? player.stepLeft() : player.stepRight();
        }
        if (up || down) {
            // Holding only a vertical arrow also moves the player from state 0 to state 1.
            if (player.getState() == 0)
                player.changeState(1);
            Entity vertical = up ? player.stepUp() : player.stepDown();
            // When both axes hit something, the vertical hit wins.
            if (vertical != null)
                hit = vertical;
        }
        if (hit == null)
            return;
        // A door is passed through only when its row leaves a remainder other than 2 when divided
        // by 3: row 4 (remainder 1) opens, row 5 (remainder 2) does not.
        if (hit.type == 4 && hit.row % 3 != 2) {
            goThrough(hit);
        } else if (hit.type == 6) {
            left = right = up = down = false;
            Vector names = new Vector(0, 1);
            Vector ids = player.getUnlockedIds();
            for (int i = 0; i < ids.size(); i++)
                names.addElement("地下城 " + (Integer.parseInt(ids.elementAt(i).toString()) + 1));
            showList(L_GATE, "选择地下城", names, ids);
        }
    }

    static Entity nearNpc() {
        Vector list = map.getEntities();
        for (int i = 0; i < list.size(); i++) {
            Entity e = (Entity) list.elementAt(i);
            // The first type 8 entity whose point (x + 12, y + 48) lies within 39 pixels across
            // and 29 down of the player: an NPC at (100, 200) with the player at (140, 240) gives
            // gaps of 28 and 8 and is found.
            if (e.type == 8 && Math.abs(e.x + 12 - player.x) < 40 && Math.abs(e.y + 48 - player.y) < 30)
                return e;
        }
        return null;
    }

    //================ 按键 ================

    protected final void keyPressed(int keyCode) {
        synchronized (LOCK) {
            // Only negative key codes are mapped to game actions; number keys get action 0, so
            // they never act as arrows.
            key(keyCode, keyCode < 0 ? getGameAction(keyCode) : 0);
        }
        // Repainting at once shows the result of the key without waiting for the next frame.
        repaint();
    }

    /** A shifted # or * may come back as another key's release, so later presses come as repeats. */
    protected final void keyRepeated(int keyCode) {
        // Repeats of any other key are ignored, so holding them does not trigger them again.
        if (keyCode == KEY_POUND || keyCode == KEY_STAR)
            keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        synchronized (LOCK) {
            // A release only clears an arrow flag; releasing any other key does nothing.
            release(keyCode < 0 ? getGameAction(keyCode) : 0);
        }
    }

    static void release(int action) {
        if (action == LEFT)
            left = false;
        else if (action == RIGHT)
            right = false;
        else if (action == UP)
            up = false;
        else if (action == DOWN)
            down = false;
    }

    /**
     * Soft keys: -6 on the left confirms or opens the menu, -7 on the right goes back.
     */
    static void key(int code, int action) {
        // A showing message takes the first key press, whatever it is.
        if (showMessage) {
            showMessage = false;
            return;
        }
        boolean ok = action == FIRE || code == -6;
        boolean back = code == -7;
        switch (mode) {
            case PLAY:
                playKey(code, action, ok);
                break;
            case LIST:
                if (action == UP)
                    cursor = (cursor + options.length - 1) % Math.max(1, options.length);
                else if (action == DOWN)
                    cursor = (cursor + 1) % Math.max(1, options.length);
                else if (ok && options.length > 0)
                    choose(listId, cursor);
                else if (back || (ok && options.length == 0))
                    listBack(listId);
                break;
            case TEXT:
                if (action == UP)
                    scrollText.scrollUp();
                else if (action == DOWN)
                    scrollText.scrollDown();
                else if (ok || back || code > 0)
                    textDone();
                break;
            case BAG:
                bagKey(code, action, ok, back);
                break;
        }
    }

    static void playKey(int code, int action, boolean ok) {
        int state = player.getState();
        // Arrows only set flags here; walking happens in move on the next tick.
        if (action == LEFT)
            left = true;
        else if (action == RIGHT)
            right = true;
        else if (action == UP)
            up = true;
        else if (action == DOWN)
            down = true;
        else if (action == FIRE) {
            Entity near = nearNpc();
            // Near an NPC in state 0 or 1, fire talks instead of attacking.
            if (near != null && state < 2) {
                talk(near);
            } else if (state == 2) {
                // In state 2 the row is reduced by 7 when it is 7 or more; only rows 2 and 3 chain
                // onward, so row 9 gives 2 and chains to 3, while 4 ends the chain.
                int current = player.row >= 7 ? player.row - 7 : player.row;
                if (current == 2 || current == 3)
                    player.chainAction(current + 1);
            } else if (state < 2) {
                player.performAction(2);
            }
        } else if (code == -6 || code == KEY_NUM0) {
            left = right = up = down = false;
            // choose reads this menu by position: 0 bag, 1 skills, 2 missions, 3 save, 4 title, 5
            // close.
            Vector items = new Vector(0, 1);
            items.addElement(labels[3]);
            items.addElement("技能");
            items.addElement("任务");
            items.addElement("保存");
            items.addElement("回到标题");
            items.addElement(labels[0]);
            showList(L_MENU, "菜单", items, null);
        } else if (code == KEY_NUM5) {
            player.tryPickUp();
        } else if (state <= 2) {
            // Keys 1, 3, 7 and 9 are skill slots 0 to 3; keys 2, 4, 6 and 8 are quick item slots 0
            // to 3; both are ignored above state 2.
            int skill = indexOf(code, new int[]{KEY_NUM1, KEY_NUM3, KEY_NUM7, KEY_NUM9});
            int quick = indexOf(code, new int[]{KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM8});
            if (skill != -1)
                player.handleInput(skill);
            else if (quick != -1)
                player.useItem(quick);
        }
    }

    private static int indexOf(int value, int[] values) {
        // Linear search returning the first position holding value, or -1.
        for (int i = 0; i < values.length; i++)
            if (values[i] == value)
                return i;
        return -1;
    }

    //================ 列表与文本框 ================

    static void showList(int id, String title, Vector names, Vector values) {
        listId = id;
        listTitle = title;
        options = new String[names.size()];
        names.copyInto(options);
        optionValues = new int[names.size()];
        // Values are parsed from their string form; without values every entry stays 0, so those
        // lists are read by index or by name.
        for (int i = 0; values != null && i < values.size(); i++)
            optionValues[i] = Integer.parseInt(values.elementAt(i).toString());
        // The cursor always returns to the top; callers that want another position set cursor
        // after this call.
        cursor = 0;
        mode = LIST;
    }

    static void showText(String title, String text, int next) {
        textTitle = title;
        textNext = next;
        scrollText = new ScrollText(font);
        // The text area sits inside the box that paintText draws at (16, 56) with size 208 by 180.
        scrollText.layout(text, 24, 78, 192, 150);
        mode = TEXT;
    }

    static void say(String text) {
        // The current mode stays as it is; the box is drawn on top until a key clears it.
        showMessage = true;
        message = text;
    }

    static void showTitle() {
        Vector items = new Vector(0, 1);
        Vector values = new Vector(0, 1);
        items.addElement("新游戏");
        values.addElement("0");
        // Continue is offered only when a saved record exists; the fixed values 0, 1 and 2 keep
        // choose correct although quit moves from position 2 to 1 when continue is absent.
        if (Util.loadRecord("dnfall") != null) {
            items.addElement("继续游戏");
            values.addElement("1");
        }
        items.addElement("退出");
        values.addElement("2");
        showList(L_TITLE, "地下城", items, values);
    }

    static void choose(int id, int index) {
        int value = optionValues[index];
        String name = options[index];
        switch (id) {
            case L_TITLE:
                if (value == 0) {
                    // A new game deletes the saved record before starting.
                    Util.deleteRecord();
                    newGame(false);
                } else if (value == 1) {
                    newGame(true);
                } else {
                    // The loop in run stops after its current frame, then the application ends.
                    running = false;
                    midlet.notifyDestroyed();
                }
                break;
            case L_MENU:
                if (index == 0) {
                    bagTab = 0;
                    bagCursor = 0;
                    mode = BAG;
                } else if (index == 1) {
                    showSkills();
                } else if (index == 2) {
                    showMyMissions();
                } else if (index == 3) {
                    player.saveState();
                    mode = PLAY;
                    say("保存成功");
                } else if (index == 4) {
                    // Without a player, tick does nothing and paint draws no world behind the
                    // title list.
                    player = null;
                    showTitle();
                } else {
                    mode = PLAY;
                }
                break;
            case L_GATE: {
                // The dungeon id is kept in selected until a difficulty is picked; difficulty
                // values keep their real numbers even when some difficulties are skipped.
                selected = value;
                Vector names = new Vector(0, 1);
                Vector values = new Vector(0, 1);
                for (int d = 0; d < 4; d++) {
                    if (player.isDifficultyOpen(value, d)) {
                        names.addElement(difficultyNames[d]);
                        values.addElement(Integer.toString(d));
                    }
                }
                showList(L_DIFFICULTY, "选择难度", names, values);
                break;
            }
            case L_DIFFICULTY:
                enterDungeon(selected, value);
                break;
            case L_DEAD:
                // Death options are matched by name because the revive coin option may be absent;
                // returning to town first revives with a tenth of HP, and since returnToTown sets
                // the mode itself, the break skips the line below.
                if (name.equals("使用复活币")) {
                    player.reviveFull();
                } else {
                    player.reviveWithTenthHp();
                    if (name.equals("返回城镇")) {
                        returnToTown();
                        break;
                    }
                }
                mode = PLAY;
                break;
            case L_CHOICE:
                if (name.equals("任务")) {
                    showNpcMissions();
                } else if (name.equals("购买")) {
                    Vector names = new Vector(0, 1);
                    // Goods run from shopFirst through shopLast inclusive, cut off at the end of
                    // itemTemplates; L_BUY maps a chosen position back to shopFirst + index.
                    for (int i = shopFirst; i <= shopLast && i < itemTemplates.size(); i++) {
                        TimedSlot item = (TimedSlot) itemTemplates.elementAt(i);
                        names.addElement(item.getString(0) + "  " + item.getInt(2) + "金");
                    }
                    showList(L_BUY, labels[10], names, null);
                } else if (name.equals("出售")) {
                    showSell();
                } else {
                    mode = PLAY;
                }
                break;
            case L_NPC_MISSIONS:
            case L_MY_MISSIONS:
                missionRef = value;
                // The opening list id is kept so going back returns to it and the command list can
                // depend on it.
                selected = id;
                Vector mission = missionRef >= 0 ? (Vector) player.missions.elementAt(missionRef)
                        : (Vector) npc.missions.elementAt(-missionRef - 1);
                Vector params = (Vector) mission.elementAt(2);
                String text = "";
                // The text shown is the second element of the last parameter whose first element
                // is "1"; with none it stays empty.
                for (int i = 0; i < params.size(); i++) {
                    Vector param = (Vector) params.elementAt(i);
                    if (param.elementAt(0).equals("1"))
                        text = param.elementAt(1).toString();
                }
                showText(mission.elementAt(0).toString(), text, T_MISSION);
                break;
            case L_MISSION:
                missionCommand(name);
                break;
            case L_SKILLS: {
                // The skill index goes into selected; skillCommand reads the command by position:
                // 0 upgrade, 1 to 4 bind to keys 1, 3, 7 and 9, 5 details, 6 back.
                selected = index;
                Vector names = new Vector(0, 1);
                names.addElement(labels[11]);
                for (int k = 0; k < 4; k++)
                    names.addElement("放到键 " + "1379".charAt(k));
                names.addElement(labels[2]);
                names.addElement(labels[0]);
                showList(L_SKILL, PetPanel.skillTexts[index][1], names, null);
                break;
            }
            case L_SKILL:
                skillCommand(index);
                break;
            case L_BUY: {
                TimedSlot item = (TimedSlot) itemTemplates.elementAt(shopFirst + index);
                // Gold is spent only after tryAddItem succeeds, so a failed add costs nothing.
                if (player.getGold() < item.getInt(2)) {
                    say("金币不足");
                } else if (player.tryAddItem(item, false)) {
                    player.spendGold(item.getInt(2));
                    say("购买了" + item.getString(0));
                }
                break;
            }
            case L_SELL: {
                // The value is an index into player.equipment, and the price is added before the
                // slot is cleared.
                EquipSlot slot = (EquipSlot) player.equipment.elementAt(value);
                player.addGold(slot.getPrice());
                GameWorld.clearEquipment(slot);
                say("出售了" + slot.getString(1) + "，得到 " + slot.getPrice() + " 金");
                showSell();
                break;
            }
            case L_BAG:
                // value is the bag cell that was under the cursor when the command list opened.
                bagCommand(name, value);
                break;
        }
    }

    static void listBack(int id) {
        switch (id) {
            // Title and death lists ignore back, matching the empty right soft key paintList shows
            // for them.
            case L_TITLE:
                break;
            case L_DEAD:
                break;
            case L_CHOICE:
            case L_GATE:
            case L_DIFFICULTY:
                mode = PLAY;
                break;
            case L_NPC_MISSIONS:
            case L_BUY:
            case L_SELL:
                // These return to the current script line, which is left unchanged, so the NPC's
                // choice list shows again.
                runLine();
                break;
            case L_MISSION:
                // The mission command list goes back to whichever list opened the mission, as
                // recorded in selected.
                if (selected == L_NPC_MISSIONS)
                    showNpcMissions();
                else
                    showMyMissions();
                break;
            case L_SKILL:
                showSkills();
                break;
            case L_BAG:
                mode = BAG;
                break;
            default:
                // The menu, my missions and skills lists close to play.
                mode = PLAY;
        }
    }

    static void textDone() {
        switch (textNext) {
            // Each close of a dialog box moves on to the next dialog entry.
            case T_DIALOG:
                script.dialogIndex++;
                showDialog();
                break;
            case T_MISSION:
                showMissionCommands();
                break;
            case T_RESULTS:
                // Mission checks run and the reward is added before the return to town.
                player.checkClearMissions();
                player.checkComboMissions();
                player.addGold(player.getReward());
                player.unlockNextDifficulty();
                returnToTown();
                break;
            case T_BACK:
                // listId still names the list that opened the text, since showText leaves it
                // unchanged, so this returns there; for example, bag details return to the grid.
                listBack(listId);
                break;
            default:
                mode = PLAY;
        }
    }

    //================ NPC、脚本与任务 ================

    /**
     * Talking settles the NPC's talk and delivery missions, then runs the NPC's script.
     */
    static void talk(Entity who) {
        // Held arrows are cleared so the player stops walking while the dialog is up.
        left = right = up = down = false;
        npc = who;
        int index = player.findTalkMission(who);
        // A talk mission whose status is 2 is marked ready first; then a mission item for this
        // NPC, if the player carries one, is taken and its mission marked ready.
        if (index >= 0 && player.getMissionStatus(index) == 2)
            player.markMissionReady(index);
        index = player.consumeMissionItem(who);
        if (index >= 0) {
            player.markMissionReady(index);
            say("交付了任务物品");
        }
        // The NPC's second int picks its script, which always starts from its first line.
        script.scriptIndex = who.getInt(1);
        script.currentLines = (Vector) script.scripts.elementAt(script.scriptIndex);
        script.lineIndex = 0;
        runLine();
    }

    /**
     * Lines 2 and 8 offer choices (line 8 also names the goods on sale); any other line is
     * dialog.
     */
    static void runLine() {
        // Once past the script's last line, play resumes.
        if (script.lineIndex >= script.currentLines.size()) {
            mode = PLAY;
            return;
        }
        int id = script.getScriptId();
        if (id == 2 || id == 8) {
            script.parseChoices();
            if (id == 8) {
                shopFirst = script.range[0];
                shopLast = script.range[1];
            }
            Vector names = new Vector(0, 1);
            for (int i = 0; i < choiceNames.length; i++)
                if (script.hasChoice(choiceNames[i]))
                    names.addElement(choiceNames[i]);
            showList(L_CHOICE, npc.getString(0), names, null);
        } else {
            script.parseDialogs(script.getScriptText());
            showDialog();
        }
    }

    static void showDialog() {
        // When the dialogs run out, the next line runs, so consecutive lines chain through
        // runLine.
        if (script.dialogIndex < script.dialogCount) {
            String speaker = script.dialogs[script.dialogIndex][0];
            showText(speaker == null ? "" : speaker, script.getDialogText(), T_DIALOG);
        } else {
            script.lineIndex++;
            runLine();
        }
    }

    static int findMission(String id) {
        // A mission's fourth element is its id, compared with equals; the first match wins and -1
        // means none.
        for (int i = 0; i < player.missions.size(); i++)
            if (((Vector) player.missions.elementAt(i)).elementAt(3).equals(id))
                return i;
        return -1;
    }

    static String missionState(int index) {
        switch (player.getMissionStatus(index)) {
            // Status 1 shows as completable and 3 as completed; any other status shows the
            // remaining count from field 9 when field 14 is 0, otherwise in progress.
            case 1:
                return "可完成";
            case 3:
                return "已完成";
            default:
                return player.lookupInt(index, 14) == 0 ? "剩余 " + player.lookupInt(index, 9) : "进行中";
        }
    }

    static void showNpcMissions() {
        Vector names = new Vector(0, 1);
        Vector values = new Vector(0, 1);
        for (int j = 0; j < npc.missions.size(); j++) {
            Vector mission = (Vector) npc.missions.elementAt(j);
            String id = mission.elementAt(3).toString();
            int index = findMission(id);
            // A mission that was neither accepted nor completed is offered as new with a negative
            // value, so j = 1 gives "-2"; accepted ones keep their index; missions that are
            // finished or in the completed list are hidden.
            if (index == -1 && !player.getCompletedMissions().contains(id)) {
                names.addElement(mission.elementAt(0) + " [新]");
                values.addElement(Integer.toString(-j - 1));
            } else if (index != -1 && player.getMissionStatus(index) != 3) {
                names.addElement(mission.elementAt(0) + " [" + missionState(index) + "]");
                values.addElement(Integer.toString(index));
            }
        }
        showList(L_NPC_MISSIONS, "任务", names, values);
    }

    static void showMyMissions() {
        Vector names = new Vector(0, 1);
        Vector values = new Vector(0, 1);
        // Unlike the NPC list, this lists every mission the player holds, finished ones included.
        for (int i = 0; i < player.missions.size(); i++) {
            names.addElement(player.getMissionName(i) + " [" + missionState(i) + "]");
            values.addElement(Integer.toString(i));
        }
        showList(L_MY_MISSIONS, "任务", names, values);
    }

    static void showMissionCommands() {
        Vector names = new Vector(0, 1);
        // A mission not yet accepted offers only accept; an accepted one offers finish only at
        // status 1 when opened from the NPC, and abandon unless it is done; back is always last.
        if (missionRef < 0) {
            names.addElement(labels[5]);
        } else {
            int status = player.getMissionStatus(missionRef);
            if (status == 1 && selected == L_NPC_MISSIONS)
                names.addElement(labels[6]);
            if (status != 3)
                names.addElement(labels[8]);
        }
        names.addElement(labels[0]);
        showList(L_MISSION, "任务", names, null);
    }

    static void missionCommand(String name) {
        if (name.equals(labels[5])) {
            // The accepted mission gets new vectors of its own: name, status "2", a copy of the
            // first two elements of each parameter, and the id.
            Vector offered = (Vector) npc.missions.elementAt(-missionRef - 1);
            Vector mission = new Vector(0, 1);
            Vector params = new Vector(0, 1);
            Vector source = (Vector) offered.elementAt(2);
            for (int i = 0; i < source.size(); i++) {
                Vector param = new Vector(0, 1);
                param.addElement(((Vector) source.elementAt(i)).elementAt(0));
                param.addElement(((Vector) source.elementAt(i)).elementAt(1));
                params.addElement(param);
            }
            mission.addElement(offered.elementAt(0));
            mission.addElement("2");
            mission.addElement(params);
            mission.addElement(offered.elementAt(3));
            player.missions.addElement(mission);
            say("接受了任务");
        } else if (name.equals(labels[6])) {
            player.completeMission(missionRef, player.getRewardItems(missionRef));
            say("任务完成");
        } else if (name.equals(labels[8])) {
            player.removeMission(missionRef);
            say("放弃了任务");
        }
        // Going back rebuilds the mission list, so the list shows the command's result.
        listBack(L_MISSION);
    }

    //================ 技能 ================

    static void showSkills() {
        Vector names = new Vector(0, 1);
        int[] keys = player.getSkillKeys();
        // Six skills are listed; the price comes from the next level's tower, or shows as maxed
        // when there is none.
        for (int i = 0; i < 6; i++) {
            Tower next = findSkill(player.getSkillUpgrades(), i);
            String price = next == null ? "满级" : next.getPrice() + "金";
            String key = "";
            // Key slots store skill + 1: with keys {3, 0, 0, 0}, skill 2 shows key 1.
            for (int k = 0; k < 4; k++)
                if (keys[k] == i + 1)
                    key += " 键" + "1379".charAt(k);
            // Levels are stored from 0 and shown from 1.
            names.addElement(PetPanel.skillTexts[i][1] + " Lv" + (player.skillBar.skillLevels[i][1] + 1) + " " + price + key);
        }
        showList(L_SKILLS, "技能  金币 " + player.getGold(), names, null);
    }

    /**
     * The skill of that type among the towers (the learned skills or their next levels), or null.
     */
    static Tower findSkill(Vector towers, int type) {
        // Returns the first tower of that type in list order.
        for (int j = 0; j < towers.size(); j++)
            if (((Tower) towers.elementAt(j)).getType() == type)
                return (Tower) towers.elementAt(j);
        return null;
    }

    static void skillCommand(int index) {
        int skill = selected;
        if (index == 0) {
            Tower next = findSkill(player.getSkillUpgrades(), skill);
            if (next == null) {
                say("已经满级");
            } else if (player.getGold() < next.getPrice()) {
                say("金币不足");
            } else {
                player.spendGold(next.getPrice());
                // After the level rises, rebuildSlots runs so the skill slots match the new level.
                player.skillBar.skillLevels[skill][1]++;
                player.skillBar.rebuildSlots();
                say("学会了" + PetPanel.skillTexts[skill][1] + " Lv" + (next.getLevel() + 1));
            }
            showSkills();
            // showSkills has put the cursor back at 0, so it is set back onto the same skill.
            cursor = skill;
        } else if (index <= 4) {
            // Command positions 1 to 4 bind the skill to key slots 0 to 3.
            player.setSkillKey(index - 1, skill);
            showSkills();
            cursor = skill;
        } else if (index == 5) {
            Tower tower = findSkill(player.getLearnedSkills(), skill);
            // The MP cost is shown only once the skill is learned.
            String cost = tower == null ? "" : "|消耗 MP " + tower.getMpCost();
            showText(PetPanel.skillTexts[skill][1], PetPanel.skillTexts[skill][2] + cost, T_BACK);
        } else {
            showSkills();
        }
    }

    //================ 背包与商店 ================

    static Entity bagEntity(int tab, int index) {
        switch (tab) {
            case 0:
                return player.getItemAt(index);
            case 1:
                return player.getEquipmentAt(index);
            case 2:
                return player.getQuestItemAt(index);
            default:
                // The worn tab uses only cells 0 to 4, and shows a piece only when its visible
                // field is positive.
                return index < 5 && ((EquipSlot) player.getWorn().elementAt(index)).visible > 0
                        ? (Entity) player.getWorn().elementAt(index) : null;
        }
    }

    static void bagKey(int code, int action, boolean ok, boolean back) {
        if (action == LEFT)
            bagCursor = (bagCursor + 24) % 25;
        else if (action == RIGHT)
            bagCursor = (bagCursor + 1) % 25;
        else if (action == UP)
            bagCursor = (bagCursor + 20) % 25;
        else if (action == DOWN)
            bagCursor = (bagCursor + 5) % 25;
        else if (code == KEY_POUND || code == KEY_STAR) {
            // # moves one tab forward and * one back, since adding 3 subtracts 1 modulo 4; the
            // cursor resets to 0.
            bagTab = (bagTab + (code == KEY_POUND ? 1 : 3)) % 4;
            bagCursor = 0;
        } else if (back) {
            mode = PLAY;
        } else if (ok && bagEntity(bagTab, bagCursor) != null) {
            Vector names = new Vector(0, 1);
            if (bagTab == 1)
                names.addElement(labels[1]);
            if (bagTab == 3)
                names.addElement(labels[13]);
            names.addElement(labels[2]);
            if (bagTab != 3)
                names.addElement(labels[4]);
            // Only the items tab offers binding to the quick keys 2, 4, 6 and 8.
            if (bagTab == 0)
                for (int k = 0; k < 4; k++)
                    names.addElement("放到键 " + "2468".charAt(k));
            names.addElement(labels[0]);
            Vector values = new Vector(0, 1);
            // Every value is the current cell, so bagCommand gets the cell whichever command is
            // chosen.
            for (int i = 0; i < names.size(); i++)
                values.addElement(Integer.toString(bagCursor));
            showList(L_BAG, labels[12], names, values);
        }
    }

    static void bagCommand(String name, int index) {
        Entity entity = bagEntity(bagTab, index);
        // The grid comes back after every command, unless showText replaces it below.
        mode = BAG;
        if (name.equals(labels[1])) {
            EquipSlot piece = (EquipSlot) entity;
            EquipSlot worn = (EquipSlot) player.getWorn().elementAt(piece.equipId);
            // A visible copy of the piece is worn and the bag original is cleared; a piece already
            // worn in that slot goes back into the bag when it is visible.
            EquipSlot put = new EquipSlot(piece);
            put.visible = 1;
            GameWorld.clearEquipment(piece);
            if (worn.visible > 0)
                player.tryAddItem(worn, false);
            player.setWornSlot(put, piece.equipId);
        } else if (name.equals(labels[13])) {
            EquipSlot worn = (EquipSlot) entity;
            // A worn piece comes off only if the bag takes it; its slot then holds an invisible
            // copy.
            if (player.tryAddItem(worn, false)) {
                EquipSlot empty = new EquipSlot(worn);
                empty.visible = 0;
                player.setWornSlot(empty, index);
            }
        } else if (name.equals(labels[2])) {
            showText(entity.toString(), describe(entity), T_BACK);
        } else if (name.equals(labels[4])) {
            if (bagTab == 0) {
                GameWorld.clearItem((TimedSlot) entity);
                // Discarding an item also unbinds every quick slot that pointed at its cell.
                for (int k = 0; k < 4; k++)
                    if (player.quickSlots[k] == index)
                        player.quickSlots[k] = -1;
            } else if (bagTab == 1) {
                GameWorld.clearEquipment((EquipSlot) entity);
            } else {
                GameWorld.clearQuestItem((ItemSlot) entity);
            }
        } else if (name.startsWith("放到键")) {
            // The key digit at the end of the name picks the slot: "放到键 6" gives
            // "2468".indexOf('6') = 2.
            player.quickSlots["2468".indexOf(name.charAt(name.length() - 1))] = index;
        }
    }

    static String describe(Entity entity) {
        if (entity instanceof EquipSlot)
            return "攻击 +" + entity.getInt(6) + "|魔法 +" + entity.getInt(7) + "|防御 +" + entity.getInt(8) + "|生命 +"
                    + entity.getInt(11) + "|售价 " + ((EquipSlot) entity).getPrice() + " 金";
        if (entity instanceof TimedSlot)
            return "数量 " + ((TimedSlot) entity).count + "|价格 " + entity.getInt(2) + " 金";
        return "数量 " + ((ItemSlot) entity).count;
    }

    static void showSell() {
        Vector names = new Vector(0, 1);
        Vector values = new Vector(0, 1);
        // Only visible pieces are listed, and their values keep their real positions in
        // player.equipment despite the gaps.
        for (int i = 0; i < player.equipment.size(); i++) {
            EquipSlot slot = (EquipSlot) player.equipment.elementAt(i);
            if (slot.visible > 0) {
                names.addElement(slot.getString(1) + "  " + slot.getPrice() + "金");
                values.addElement(Integer.toString(i));
            }
        }
        showList(L_SELL, labels[9] + "  金币 " + player.getGold(), names, values);
    }

    //================ 绘制 ================

    public static int digitCount(int value) {
        int count = 1;
        // The sign is not counted: 0 gives 1 and -305 gives 3.
        for (value = Math.abs(value); value >= 10; value /= 10)
            count++;
        return count;
    }

    /**
     * Draws the digits right to left from x; the anchor is that of the last digit.
     */
    public static void drawDigits(Graphics g, int x, int y, int value, Image image, int cells, int anchor) {
        // Each cell is the image width divided by cells, and digit d is cut from the image at d
        // times that width; the minus cell is never used here.
        int width = image.getWidth() / cells;
        value = Math.abs(value);
        for (int i = 0; i < digitCount(value); i++, value /= 10)
            g.drawRegion(image, value % 10 * width, 0, width, image.getHeight(), 0, x - i * width, y, anchor);
    }

    protected final void paint(Graphics g) {
        synchronized (LOCK) {
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            // The world is drawn behind every mode except the title list.
            if (player != null && !(mode == LIST && listId == L_TITLE))
                paintWorld(g);
            if (mode == LIST)
                paintList(g);
            else if (mode == TEXT)
                paintText(g);
            else if (mode == BAG)
                paintBag(g);
            // The message box is drawn last, over any mode.
            if (showMessage) {
                box(g, 30, 130, 180, 50);
                g.setColor(0xFFFFFF);
                g.drawString(message, 120, 145, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private static void box(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x182030);
        g.fillRect(x, y, w, h);
        g.setColor(0xC0A060);
        g.drawRect(x, y, w - 1, h - 1);
    }

    private static void softKeys(Graphics g, String leftLabel, String rightLabel) {
        g.setColor(0xFFFFFF);
        // Soft key labels sit at the bottom corners of the 240 by 320 layout.
        g.drawString(leftLabel, 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(rightLabel, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
    }

    static void paintWorld(Graphics g) {
        g.setColor(0x283048);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x3A5A30);
        // The ground band starts at 175 plus the map's vertical scroll and is 145 pixels high.
        g.fillRect(0, 175 + map.getScrollY(), 240, 145);
        map.paint(g);
        // 状态栏
        g.setColor(0xFFFFFF);
        g.drawString("Lv" + player.getInt(0) + " HP " + player.getHp() + "/" + player.getStat(1) + " MP "
                + player.getMp() + "/" + player.getStat(2), 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("经验 " + player.getStat(10) + "/" + player.getInt(10) + "  金币 " + player.getGold(), 2, 16,
                Graphics.TOP | Graphics.LEFT);
        // 技能键和快捷键
        for (int i = 0; i < 4; i++) {
            int x = 2 + i * 28, y = 284;
            g.setColor(0x101010);
            g.fillRect(x, y, 26, 20);
            // Slot ids are offset by 9 from skillTexts rows, and only the first character of the
            // name is drawn, greyed while cooling down.
            int id = player.skillBar.getSlotId(i);
            if (id != -1) {
                g.setColor(player.skillBar.isSlotCoolingDown(i) ? 0x707070 : 0x40C0FF);
                g.drawString(PetPanel.skillTexts[id - 9][1].substring(0, 1), x + 13, y + 3, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(0xC0C0C0);
            g.drawRect(x, y, 25, 19);
            // The four quick item slots sit to the right, starting at x 126.
            x = 126 + i * 28;
            g.setColor(0x101010);
            g.fillRect(x, y, 26, 20);
            if (player.quickSlots[i] != -1) {
                TimedSlot item = (TimedSlot) player.items.elementAt(player.quickSlots[i]);
                item.drawProgress(g, x + 5, y + 2, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                g.drawString("" + item.count, x + 25, y + 19, Graphics.BOTTOM | Graphics.RIGHT);
            }
            g.setColor(0xC0C0C0);
            g.drawRect(x, y, 25, 19);
        }
        if (mode == PLAY)
            softKeys(g, labels[12], "");
    }

    static void paintList(Graphics g) {
        if (listId == L_TITLE) {
            g.setColor(0xFFD040);
            g.drawString(listTitle, 120, 60, Graphics.TOP | Graphics.HCENTER);
        }
        // At most 9 rows show, and an empty list still gets one row's height.
        int top = 80, rows = Math.min(options.length, 9);
        box(g, 16, top, 208, 24 + Math.max(1, rows) * 18);
        if (listId != L_TITLE) {
            g.setColor(0xFFD040);
            g.drawString(listTitle, 120, top + 4, Graphics.TOP | Graphics.HCENTER);
        }
        // The window keeps the cursor near its middle: with 15 options and the cursor at 10 it
        // starts at 6 and shows 6 to 14; with the cursor at 2 it starts at 0.
        int first = Math.max(0, Math.min(cursor - 4, options.length - 9));
        for (int i = 0; i < rows; i++) {
            int y = top + 22 + i * 18;
            if (first + i == cursor) {
                g.setColor(0x405080);
                g.fillRect(20, y - 1, 200, 17);
            }
            g.setColor(0xFFFFFF);
            g.drawString(options[first + i], 26, y, Graphics.TOP | Graphics.LEFT);
        }
        // Title and death lists show no back label because listBack ignores back for them.
        softKeys(g, labels[7], listId == L_TITLE || listId == L_DEAD ? "" : labels[0]);
    }

    static void paintText(Graphics g) {
        box(g, 16, 56, 208, 180);
        g.setColor(0xFFD040);
        g.drawString(textTitle, 120, 60, Graphics.TOP | Graphics.HCENTER);
        scrollText.paint(g);
        softKeys(g, labels[7], "");
    }

    static void paintBag(Graphics g) {
        box(g, 4, 36, 232, 262);
        g.setColor(0xFFD040);
        g.drawString("< " + bagTabs[bagTab] + " >  (*/#)", 120, 40, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString("攻击 " + player.getAttack() + " 防御 " + player.getStat(7) + " 生命 " + player.getStat(1)
                + " 魔法 " + player.getStat(2), 120, 56, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 25; i++) {
            // Cells are 42 pixels apart across and 38 down: cell 7 is column 2, row 1, at (100,
            // 114).
            int x = 16 + i % 5 * 42, y = 76 + i / 5 * 38;
            g.setColor(i == bagCursor ? 0xFFD040 : 0x606060);
            g.drawRect(x, y, 36, 32);
            Entity entity = bagEntity(bagTab, i);
            if (entity instanceof TimedSlot) {
                ((TimedSlot) entity).drawProgress(g, x + 10, y + 4, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                g.drawString("" + ((TimedSlot) entity).count, x + 35, y + 32, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (entity instanceof EquipSlot) {
                ((EquipSlot) entity).drawIcon(g, x + 10, y + 8, Graphics.TOP | Graphics.LEFT);
            } else if (entity instanceof ItemSlot) {
                ((ItemSlot) entity).drawIcon(g, x + 10, y + 4, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                g.drawString("" + ((ItemSlot) entity).count, x + 35, y + 32, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        // The name of the entity under the cursor is shown below the grid.
        Entity entity = bagEntity(bagTab, bagCursor);
        g.setColor(0xFFFFFF);
        if (entity != null)
            g.drawString(entity.toString(), 120, 268, Graphics.TOP | Graphics.HCENTER);
        softKeys(g, labels[12], labels[0]);
    }
}
