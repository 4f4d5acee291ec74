/*
 * Drives the player character in a side-scrolling brawler. It turns skill-key input into animation
 * rows and states, resolves hits against the map's targets on each update, and keeps HP, MP,
 * experience, gold and the item, equipment and quest-item bags. Level changes go through
 * applyLevel, which writes the per-level values and then calls refreshStats to rebuild live stats
 * with worn-equipment bonuses and clamp them. Each update ticks regeneration and combo timers, and
 * a lapsed combo is settled into score, reward and rank, which the getters expose. Missions
 * advance through kill, talk, delivery, clear and combo checks, and saveState and loadState write
 * and read the whole profile as one record whose byte order must match in both methods.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Snake {
    /**
     * Attack before the attackPercent multiplier. It is set to twice stat 5 whenever applyLevel or
     * refreshStats runs.
     */
    private int baseAttack;

    private int gold;
    private int pendingLevel = 0;
    /**
     * Percent multiplier applied in getAttack. An item of kind 10 sets it to 120, and
     * unlockNextDifficulty puts it back to 100.
     */
    private int attackPercent = 100;
    /**
     * Percent multiplier applied to experience in gainExp. An item of kind 9 sets it to 150, and
     * unlockNextDifficulty puts it back to 100.
     */
    private int expPercent = 100;
    /**
     * One flag per row of levelRequirements. A flag becomes 1 once the level reaches that row's
     * first value. The flags are saved and loaded as four bytes, and getUnlockedIds reads them.
     */
    private byte[] unlockFlags = new byte[]{1, 0, 0, 0};
    /**
     * The row is the map index and the column is the difficulty from 0 to 3. A value of 1 marks a
     * difficulty as open, and every map starts with only difficulty 0 open.
     */
    private byte[][] openDifficulties = new byte[][]{{1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}};
    /**
     * The first value of each row is the level that sets the matching unlock flag. The third value
     * is compared with mission field 13 in getMissionTargets, using the row for the current
     * mapIndex.
     */
    public byte[][] levelRequirements = new byte[][]{new byte[]{1, 30, 0}, new byte[]{1, 30, 2}, new byte[]{1, 30, 1}, new byte[]{2, 30, 3}};
    public int difficulty = 0;
    public int mapIndex = 0;
    private Image monsterIcon = null;
    private String monsterIconPath = "";
    private Image[] hudImages = null;
    /**
     * While this is true, changeState does nothing, isLocked reports locked, and update and
     * paintEffects play the level-up animation. It is cleared on that animation's last frame.
     */
    private boolean levelUpPending = false;
    private boolean hpmpEffectActive = false;
    private Animation effectSprite = null;
    /**
     * Door row the player came in by, or -1 for none. alignCamera uses it to place the player at a
     * door on the opposite side.
     */
    public int entryDoorRow = -1;
    /**
     * Snapshot of the template stats taken in the constructor before any level is applied.
     * applyLevel grows each stat from this snapshot, so calling it again for the same level gives
     * the same numbers instead of compounding.
     */
    private int[] baseStats;
    private int hp;
    private int mp;
    private boolean gameOver;
    /**
     * Milliseconds since the last MP regeneration tick. It is reset to 0 after each tick.
     */
    private int mpRegenTimer;
    private int hpRegenTimer;
    private boolean actionLocked;
    private boolean canRetry;
    public PetPanel skillBar = null;
    public Vector items;
    /**
     * Each entry is an index into items, or -1 for an empty slot. Several slots may point to the
     * same item.
     */
    public int[] quickSlots;
    public Vector equipment;
    /**
     * The five worn equipment slots created by initWornSlots. Only slots with visible above 0 add
     * stat bonuses in refreshStats.
     */
    private Vector wornSlots;
    public Vector questItems;
    public Vector drops;
    private int attackCount;
    private int comboHitCount;
    private int score;
    private int reward;
    private int comboHitsTaken;
    private int hitsTaken;
    /**
     * Milliseconds since the last landed hit of the current chain. The chain is settled once this
     * passes 2500 in the attack state or 1500 in any other state.
     */
    private int comboTimer;
    /**
     * Hits landed in the current chain, capped at 99. A value of 0 means no chain is running.
     */
    private int comboCount;
    private int maxCombo;
    private int killCount;
    private int playTimeMs;
    private int rank;
    // follow-up actions allowed while the indexed action is playing
    private static int[][] allowedActions = new int[][]{{-1}, {-1}, {3, 9, 10, 11}, {4, 9, 10, 11}, {5, 9, 10, 11}, {-1}, {-1}, {-1}, {-1}, {10, 11, 13, 14, 2}, {11, 12, 13, 14, 2}, {-1}, {11, 13, 14, 2}, {9, 12, 14, 2}, {-1}};
    /**
     * The last monster hit that is not of type 23. Its icon, name and HP bar are drawn in
     * paintEffects until it reaches state 6.
     */
    private Monster targetMonster;
    private PngLoader imageLoader;
    public Vector visibleMonsters;
    private Chaser pet;
    /**
     * Holds -1 when inactive. It is set to 0 on entering state 5, counted up once per paint while
     * in state 5, and set back to -1 after it passes 2.
     */
    private int attackWindow;
    /**
     * Ids of completed missions, kept as decimal strings. They are saved after the mission blocks.
     */
    private Vector completedMissions;
    private boolean skillReady;
    /**
     * State passed to each struck monster in update. It is set to 5 before every hit.
     */
    private int hitState;

    /**
     * Builds the player from a template entity at position 120, 255. It snapshots the base stats,
     * loads the HUD images from "monsterui.dat", applies the template's level twice (once before
     * and once after the worn slots exist), and spawns the pet from the first entity in "pet.it"
     * on the same map.
     */
    public GameWorld(Entity template, int x, int y, TileMap map) {
        super(template, 120, 255, map);
        this.items = new Vector(0, 1);
        this.quickSlots = new int[4];
        this.equipment = new Vector(0, 1);
        this.wornSlots = new Vector(5, 1);
        this.questItems = new Vector(0, 1);
        this.drops = new Vector(0, 1);
        this.comboTimer = 0;
        this.targetMonster = null;
        this.imageLoader = new PngLoader();
        this.visibleMonsters = new Vector(0, 1);
        this.pet = null;
        this.attackWindow = -1;
        this.completedMissions = new Vector(0, 1);
        this.skillReady = false;
        this.baseStats = new int[this.getStats().length];
        System.arraycopy(this.getStats(), 0, this.baseStats, 0, this.baseStats.length);
        this.setSpeed(10);
        this.resetStep(6);
        this.hudImages = this.imageLoader.loadImages("monsterui.dat");
        // Stat 10 holds experience, which starts at zero. refreshStats never overwrites stat 10,
        // so this value stays until gainExp or loadState changes it.
        this.setStat(10, 0);
        // This first application runs while wornSlots is still empty, so refreshStats adds no
        // equipment bonuses yet.
        this.applyLevel(this.getInt(0), false);
        this.skillBar = new PetPanel(this);
        // Worn slots must exist before hp/mp are read, since refreshStats adds stat bonuses from
        // visible worn slots.
        this.initWornSlots();
        this.applyLevel(this.getInt(0), false);
        this.hp = this.getStat(1);
        this.mp = this.getStat(2);
        // The pet is created after the stats are final and is added to the map's entity list, so
        // the map updates and draws it alongside the player.
        this.pet = new Chaser((Entity) map.loadEntities("pet.it").elementAt(0), 120, 255, map, this);
        map.addEntity(this.pet);
    }

    public final void updatePet() {
        if (this.pet != null) {
            // Called after a map change: the drops list belongs to the old map, and the pet is
            // re-added and moved to the new map.
            this.drops.removeAllElements();
            this.pet.changeState(0);
            this.getMap().addEntity(this.pet);
            this.pet.setMap(this.getMap());
            this.pet.onSpecialMap = this.isSpecialMap();
            // The pet is placed 30 pixels behind the player: to the left when facing is 1, and to
            // the right otherwise.
            if (this.facing == 1) {
                this.pet.x = this.x - 30;
            } else {
                this.pet.x = this.x + 30;
            }

            this.pet.y = this.y;
        }

    }

    /**
     * Clears all four quick-use slots to -1 (empty) and copies the first five equip templates into
     * the worn slots; only slot 0 starts visible.
     */
    private void initWornSlots() {
        for (int i = 0; i < 4; ++i) {
            this.quickSlots[i] = -1;
        }

        for (int i = 0; i < 5; ++i) {
            EquipSlot slot = new EquipSlot((EquipSlot) GameData.equipTemplates.elementAt(i));
            if (i != 0) {
                slot.visible = 0;
            }

            this.wornSlots.addElement(slot);
        }

    }

    /**
     * Returns the live vector itself. Changes made by callers alter the worn slots directly and do
     * not rebuild stats; setWornSlot is the path that also rebuilds them.
     */
    public final Vector getWorn() {
        return this.wornSlots;
    }

    /**
     * Replacing a worn piece changes its stat bonuses, so stats are rebuilt at the current level
     * without touching experience.
     */
    public final void setWornSlot(EquipSlot slot, int index) {
        this.wornSlots.setElementAt(slot, index);
        this.applyLevel(this.getInt(0), false);
    }

    /**
     * Switches the animation row at once and clears any skill-ready flag that a hit had raised.
     */
    public final void playAction(int action) {
        super.setRow(action);
        if (this.skillReady) {
            this.skillReady = false;
        }

    }

    /**
     * Queues a row to play after the current one. While GameData blocks input, the call is dropped
     * and skillReady is left unchanged.
     */
    public final void queueAction(int action) {
        if (GameData.isInputBlocked()) {
            return;
        }

        super.setNextRow(action);
        if (this.skillReady) {
            this.skillReady = false;
        }

    }

    public final int getHitsTaken() {
        return this.hitsTaken;
    }

    /**
     * Clears the counters of a run before it starts. comboCount, comboTimer and attackCount are
     * not touched here; settleCombo clears those.
     */
    public final void resetResults() {
        this.playTimeMs = 0;
        this.rank = 0;
        this.killCount = 0;
        this.maxCombo = 0;
        this.hitsTaken = 0;
        this.comboHitsTaken = 0;
        this.reward = 0;
        this.score = 0;
        this.targetMonster = null;
    }

    public final void incrementKillCount() {
        ++this.killCount;
    }

    public final int getRank() {
        return this.rank;
    }

    public final int getScore() {
        return this.score;
    }

    public final int getKillCount() {
        return this.killCount;
    }

    /**
     * Integer division drops partial seconds, so 2999 ms reads as 2.
     */
    public final int getPlayTimeSeconds() {
        return this.playTimeMs / 1000;
    }

    /**
     * Reads 0 while rewards are disabled. The stored reward is kept, so it reappears if rewards
     * are enabled again.
     */
    public final int getReward() {
        return !GameData.isRewardDisabled() ? this.reward : 0;
    }

    public final int getMaxCombo() {
        return this.maxCombo;
    }

    /**
     * Closes the current chain. It adds points by chain length (a 12-hit chain adds 3), updates
     * maxCombo, recomputes reward from score and maxCombo at the rate for the current difficulty,
     * and derives rank again from hitsTaken.
     */
    private void settleCombo() {
        if (this.comboCount >= 5 && this.comboCount < 8) {
            ++this.score;
        } else if (this.comboCount < 11) {
            this.score += 2;
        } else if (this.comboCount < 14) {
            this.score += 3;
        } else {
            this.score += 4;
        }

        // Taking two or more hits in the chain costs one point.
        if (this.comboHitsTaken >= 2) {
            --this.score;
        }

        if (this.maxCombo < this.comboCount) {
            this.maxCombo = this.comboCount;
        }

        // Reward is (score + maxCombo) scaled to 120, 140, 160 or 180 percent for difficulty 0 to
        // 3, truncated. For example, difficulty 1 with score 4 and maxCombo 12 gives 16 * 140 /
        // 100 = 22. Any other difficulty value leaves reward unchanged.
        switch (this.difficulty) {
            case 0:
                this.reward = (this.score + this.maxCombo) * 120 / 100;
                break;
            case 1:
                this.reward = (this.score + this.maxCombo) * 140 / 100;
                break;
            case 2:
                this.reward = (this.score + this.maxCombo) * 160 / 100;
                break;
            case 3:
                this.reward = (this.score + this.maxCombo) * 180 / 100;
        }

        // Rank steps up with hitsTaken: 0 gives 0, 1 gives 1, 2-3 gives 2, 4-5 gives 3, 6-8 gives
        // 4, 9-10 gives 5 and 11 or more gives 6.
        if (this.hitsTaken <= 0) {
            this.rank = 0;
        } else if (this.hitsTaken == 1) {
            this.rank = 1;
        } else if (this.hitsTaken <= 3) {
            this.rank = 2;
        } else if (this.hitsTaken <= 5) {
            this.rank = 3;
        } else if (this.hitsTaken <= 8) {
            this.rank = 4;
        } else if (this.hitsTaken <= 10) {
            this.rank = 5;
        } else if (this.hitsTaken > 10) {
            this.rank = 6;
        }

        // The chain counters reset so the next hit starts a new chain. hitsTaken, score and
        // maxCombo carry over for the rest of the run.
        this.attackCount = 0;
        this.comboHitCount = 0;
        this.comboHitsTaken = 0;
        this.comboCount = 0;
    }

    public final void setAttackWindow(boolean enabled) {
        this.attackWindow = 0;
    }

    /**
     * setSlotNibble takes the value first and the slot second, the reverse of this method's
     * parameters.
     */
    public final void setSkillKey(int slot, int value) {
        this.skillBar.setSlotNibble(value, slot);
    }

    public final int[] getSkillKeys() {
        return this.skillBar.getSlotIds();
    }

    /**
     * Calls are dropped while a level-up is pending, so the player stays idle until the animation
     * ends. Otherwise the state is applied first, and the state that results then plays its
     * matching action row.
     */
    public final void changeState(int state) {
        if (this.levelUpPending) {
            return;
        }

        super.changeState(state);
        switch (this.getState()) {
            // Entering idle clears both the action lock and the retry flag.
            case 0:
                this.actionLocked = false;
                this.canRetry = false;
                this.performAction(0);
                break;
            case 1:
                // Walking always restores speed 10 before the walk row plays.
                this.setSpeed(10);
                this.performAction(1);
                break;
            case 2:
            case 3:
            case 4:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            default:
                break;
            case 5:
                this.attackWindow = 0;
                ++this.hitsTaken;
                // Always true at this point, so every entry into state 5 counts a hit taken in the
                // run and in the chain.
                if (this.getState() == 5) {
                    ++this.comboHitsTaken;
                }

                this.performAction(5);
                break;
            case 6:
                this.performAction(6);
                break;
            case 8:
                // Entering state 8 costs one point of score. Unlike the other handled states, it
                // plays no action row here.
                --this.score;
        }

    }

    /**
     * Writes the per-level values for a level from 1 to 30 and then rebuilds live stats. With
     * keepExp true, experience above the old threshold carries into the new level; with false,
     * live experience is left as it was. Any level outside 1 to 30 only prints a message and
     * changes nothing.
     */
    private void applyLevel(int level, boolean keepExp) {
        if (level > 0 && level <= 30) {
            int leftoverExp = 0;
            if (keepExp) {
                // The leftover is read before the threshold is overwritten below. For example, 150
                // experience against a threshold of 140 leaves 10. If experience is below the
                // threshold, the full amount is kept.
                leftoverExp = this.getStat(10) - this.getInt(10);
                if (leftoverExp < 0) {
                    leftoverExp = this.getStat(10);
                }
            }

            this.setValueAt(0, level);
            // Each level above 1 adds 5 to value 3, 3 to value 5, 2 to value 4 and 6 to value 6
            // over the base snapshot. Level 3, for example, adds 10 to value 3.
            this.setValueAt(3, this.baseStats[3] + 5 * (level - 1));
            this.setValueAt(5, this.baseStats[5] + 3 * (level - 1));
            this.setValueAt(4, this.baseStats[4] + 2 * (level - 1));
            this.setValueAt(6, this.baseStats[6] + 6 * (level - 1));
            // This is the experience needed to leave the level: (level+1)^2 * 10 + 50 * (level+1).
            // Level 1 needs 40 + 100 = 140, and level 3 needs 160 + 200 = 360.
            this.setValueAt(10, (level + 1) * (level + 1) * 10 + 50 * (level + 1));
            this.baseAttack = this.getInt(5) * 2;
            // The derived values are: max HP is ten times value 3, max MP ten times value 4, value
            // 7 twice value 6, value 8 half of value 4, and value 9 a tenth of value 7.
            // refreshStats repeats the same formulas on the live stats after adding bonuses.
            this.setValueAt(1, this.getInt(3) * 10);
            this.setValueAt(2, this.getInt(4) * 10);
            this.setValueAt(7, this.getInt(6) * 2);
            this.setValueAt(8, this.getInt(4) / 2);
            this.setValueAt(9, this.getInt(7) / 10);
            // refreshStats resets the live values from the template values and adds worn bonuses, so it
            // must run after the base stats are set.
            this.refreshStats();
            if (keepExp) {
                this.setStat(10, leftoverExp);
                this.hp = this.getStat(1);
                this.mp = this.getStat(2);

                // On a kept-experience level change, a flag is opened for every requirement row
                // whose level has been reached. levelUp repeats the same check afterwards.
                for (int i = 0; i < this.levelRequirements.length; ++i) {
                    if (this.getInt(0) >= this.levelRequirements[i][0]) {
                        this.unlockFlags[i] = 1;
                    }
                }
            }

            // HP and MP refill to their maxima on every valid call, whether or not experience is
            // kept.
            this.hp = this.getStat(1);
            this.mp = this.getStat(2);
        } else {
            System.out.println("level is invalid, level = " + level);
        }

    }

    /**
     * Rebuilds live values: defaults first, then bonuses from visible worn slots, then derived
     * maxima, then clamping.
     */
    public final void refreshStats() {
        Vector defaults = this.values;

        int i;
        // The loop stops one entry before the last default and skips index 10, so live experience
        // survives every rebuild.
        for (i = 0; i < defaults.size() - 1; ++i) {
            if (i != 10) {
                this.setStat(i, Integer.parseInt(defaults.elementAt(i).toString()));
            }
        }

        // Bonuses are added only when exactly five slots are worn.
        if (this.wornSlots.size() == 5) {
            // Each visible slot adds its value 6 to stat 5, value 8 to stat 6, value 7 to stat 4
            // and value 11 to stat 3. These are added before the derived maxima are computed from
            // those stats.
            for (i = 0; i < 5; ++i) {
                EquipSlot slot = (EquipSlot) this.wornSlots.elementAt(i);
                if (slot.visible > 0) {
                    this.addStat(5, slot.getInt(6));
                    this.addStat(6, slot.getInt(8));
                    this.addStat(4, slot.getInt(7));
                    this.addStat(3, slot.getInt(11));
                }
            }
        }

        this.setStat(1, this.getStat(3) * 10);
        this.setStat(2, this.getStat(4) * 10);
        this.setStat(7, this.getStat(6) * 2);
        this.setStat(8, this.getStat(4) / 2);
        this.setStat(9, this.getStat(7) / 10);
        this.baseAttack = this.getStat(5) * 2;
        // Clamping caps current HP and MP at the new maxima, and values 8 and 9 at 50.
        this.clampStats();
    }

    /**
     * Advances one level while keeping surplus experience, returns to idle, and then marks the
     * level-up as pending. The flag must be set after changeState, because changeState ignores
     * every call while the flag is set.
     */
    private void levelUp() {
        this.applyLevel(this.getInt(0) + 1, true);
        this.changeState(0);
        this.levelUpPending = true;

        for (int i = 0; i < this.levelRequirements.length; ++i) {
            if (this.getInt(0) >= this.levelRequirements[i][0]) {
                this.unlockFlags[i] = 1;
            }
        }

        // The skill panel is rebuilt only after the new level and unlock flags are in place.
        this.skillBar.rebuildSlots();
    }

    /**
     * Opens the next difficulty on the current map when one exists above the current one, and ends
     * the experience and attack buffs that items grant. At difficulty 3, only the buffs are reset.
     */
    public final void unlockNextDifficulty() {
        if (this.difficulty < 3 && this.openDifficulties[this.mapIndex][this.difficulty + 1] != 1) {
            this.openDifficulties[this.mapIndex][this.difficulty + 1] = 1;
        }

        this.attackPercent = 100;
        this.expPercent = 100;
    }

    /**
     * Draws, in order: the item effect, the superclass effects, the target-monster panel, the
     * level-up effect and the combo counter. Effect positions are the player position plus the
     * scroll offset. Both effects share effectSprite, and each clears it on its last frame.
     */
    public final void paintEffects(Graphics g, int offsetX, int offsetY) {
        if (this.hpmpEffectActive && this.effectSprite != null) {
            this.effectSprite.posX = this.x + offsetX;
            this.effectSprite.posY = this.y + offsetY;
            this.effectSprite.updateAndDraw(g);
            if (this.effectSprite.isLastFrame(this.effectSprite.actionIndex, this.effectSprite.frameIndex)) {
                this.effectSprite = null;
                this.hpmpEffectActive = false;
            }
        }

        super.paintEffects(g, offsetX, offsetY);
        // The attack window only counts while the player stays in state 5. Leaving state 5 freezes
        // it at its current value until state 5 is entered again.
        if (this.getState() == 5 && this.attackWindow != -1) {
            ++this.attackWindow;
            if (this.attackWindow > 2) {
                this.attackWindow = -1;
            }
        }

        // The monster panel is hidden on the special map and once the target reaches state 6.
        if (this.targetMonster != null && this.targetMonster.getState() != 6 && !this.isSpecialMap()) {
            Image icon = this.monsterIcon;
            g.drawImage(this.hudImages[0], 25 - icon.getWidth(), 30, 0);
            g.drawImage(icon, 27 - icon.getWidth(), 32, 0);
            g.setColor(255);
            g.drawString(this.targetMonster.getString(10), 28, 30, 0);
            int monsterHp = this.targetMonster.getHp();
            int monsterMaxHp = this.targetMonster.getStat(1);
            // Lost width is the missing fraction of HP applied to the bar width. For example, max
            // 200, HP 150 and a 60-pixel bar give 50*100*60/200/100 = 15, so the bar is drawn from
            // x 15 and is 45 pixels wide. A target with HP left but no visible loss is still
            // trimmed by 2 pixels.
            int lostWidth = (monsterMaxHp - monsterHp) * 100 * this.hudImages[1].getWidth() / monsterMaxHp / 100;
            int barY = 30 + this.hudImages[0].getHeight() - 2;
            if (monsterHp > 0) {
                if (lostWidth == 0) {
                    lostWidth = 2;
                }

                g.drawRegion(this.hudImages[1], lostWidth, 0, this.hudImages[1].getWidth() - lostWidth, this.hudImages[1].getHeight(), 0, 29, barY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (this.levelUpPending && this.effectSprite != null) {
            this.effectSprite.posX = this.x + offsetX;
            this.effectSprite.posY = this.y + offsetY;
            this.effectSprite.updateAndDraw(g);
            if (this.effectSprite.isLastFrame(this.effectSprite.actionIndex, this.effectSprite.frameIndex)) {
                this.effectSprite = null;
                this.levelUpPending = false;
            }
        }

        // The counter shows the current chain next to the larger of the current chain and
        // maxCombo.
        if (this.comboCount != 0) {
            g.setColor(255);
            if (this.maxCombo > this.comboCount) {
                g.drawString("连击 " + this.comboCount + " / " + this.maxCombo, 120, 106, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("连击 " + this.comboCount + " / " + this.comboCount, 120, 106, Graphics.TOP | Graphics.HCENTER);
            }
        }

    }

    /**
     * Every item timer ticks first, even after game over. After that come play time, animation,
     * skills, regeneration, combo timers and the logic of the current state. Several state
     * branches return as soon as they change state.
     */
    public final void update(long delta) {
        int index;
        for (index = 0; index < this.items.size(); ++index) {
            ((TimedSlot) this.items.elementAt(index)).tick(delta);
        }

        if (this.gameOver) {
            return;
        }

        this.playTimeMs += delta;
        super.update(delta);
        this.skillBar.update(delta);
        // MP ticks every 3500 ms while MP is below 98% of its max. Each tick adds 2% of value 2,
        // so 500 gives 10. The same tick adds 2% of value 1 to HP when HP is more than 2 below its
        // max.
        if (this.mp < this.getStat(2) * 98 / 100) {
            this.mpRegenTimer += delta;
            if (this.mpRegenTimer > 3500) {
                this.mp += this.getInt(2) * 2 / 100;
                if (this.hp < this.getStat(1) - 2) {
                    this.hp += this.getInt(1) * 2 / 100;
                }

                this.mpRegenTimer = 0;
            }
        }

        // HP also has its own timer with the same 98% threshold. HP can therefore gain from both
        // ticks within one interval.
        if (this.hp < this.getStat(1) * 98 / 100) {
            this.hpRegenTimer += delta;
            if (this.hpRegenTimer > 3500) {
                this.hp += this.getInt(1) * 2 / 100;
                this.hpRegenTimer = 0;
            }
        }

        // A chain survives 2500 ms between hits in the attack state and 1500 ms in other states
        // before it is settled.
        if (this.getState() == 2) {
            if (this.comboCount != 0) {
                this.comboTimer += delta;
                if (this.comboTimer > 2500) {
                    this.settleCombo();
                    this.comboTimer = 0;
                }
            }
        } else if (this.comboCount != 0) {
            this.comboTimer += delta;
            if (this.comboTimer > 1500) {
                this.settleCombo();
                this.comboTimer = 0;
            }
        }

        Monster monster;
        switch (this.getState()) {
            case 0:
                // Idle forces the row back to an idle row: 0, or 7 when mirrored.
                if (this.row != 0 && this.row != 7) {
                    this.changeState(0);
                }

                // The level-up animation is created here and drawn in paintEffects. Once it
                // reaches its last frame, update returns before the idle handling finishes.
                if (this.levelUpPending) {
                    if (this.effectSprite == null) {
                        this.effectSprite = new Animation();
                        this.effectSprite.loadAnimation("effect_levelup.dat");
                    }

                    if (this.effectSprite.isLastFrame(this.effectSprite.actionIndex, this.effectSprite.frameIndex)) {
                        this.effectSprite = null;
                        this.levelUpPending = false;
                        return;
                    }
                }
                break;
            case 1:
                // Walk rows are 1, and 8 when mirrored. Any other row restarts the walk.
                if (this.row == 1 || this.row == 8) {
                    break;
                }

                this.changeState(1);
                return;
            case 2:
                // Every update in the attack state asks the map which targets are hit this frame.
                // A non-empty set extends the chain by one and restarts its timer, whatever the
                // number of targets.
                Vector targets = this.getMap().getHitTargets(this);
                if (!targets.isEmpty()) {
                    ++this.comboCount;
                    this.comboTimer = 0;
                    if (this.comboCount >= 99) {
                        this.comboCount = 99;
                    }

                    // the first hit target that is not type 23 becomes the HUD target
                    for (index = 0; index < targets.size(); ++index) {
                        monster = (Monster) targets.elementAt(index);
                        if (monster.type == 23) {
                            continue;
                        }

                        this.targetMonster = null;
                        this.targetMonster = (Monster) targets.elementAt(index);
                        String iconPath = this.targetMonster.getIconPath();

                        try {
                            // The icon path is stored before loading. After a failed load, the
                            // previous icon stays on screen and the same path is not tried again
                            // until the target changes.
                            if (!this.monsterIconPath.equals(iconPath)) {
                                this.monsterIconPath = iconPath;
                                this.monsterIcon = Image.createImage(this.monsterIconPath);
                            }
                        } catch (Exception e) {
                            System.out.println("error on load monster icon: " + e);
                        }
                        break;
                    }

                    for (index = 0; index < targets.size(); ++index) {
                        monster = (Monster) targets.elementAt(index);
                        // A roll under 5 from 0 to 100 makes the target only flash, with no damage
                        // and no state change.
                        if (Util.randomRange(0, 100) < 5) {
                            monster.startFlash(false);
                            continue;
                        }

                        // Type 23 targets go straight to state 6 without taking damage.
                        if (monster.type == 23) {
                            monster.changeState(6);
                            continue;
                        }

                        // A target already at 0 HP stops the loop, so targets later in the list
                        // take no damage this frame.
                        if (monster.getHp() <= 0) {
                            break;
                        }

                        // Damage is getAttack scaled by a roll from 80 to 110 percent, doubled
                        // when a 0-to-100 roll is under value 8, which clampStats caps at 50. For
                        // example, attack 40 and a roll of 95 give 38, or 76 on a double.
                        int damage = this.getAttack() * Util.randomRange(80, 110) / 100;
                        if (Util.randomRange(0, 100) < this.getInt(8)) {
                            damage <<= 1;
                        }

                        monster.setHp(monster.getHp() - damage);
                        this.hitState = 5;
                        if (monster.getHp() <= 0 && this.hitState == 8) {
                            this.hitState = 6;
                        }

                        // A monster already in state 7 re-enters state 7 instead of taking the hit
                        // state.
                        switch (monster.getState()) {
                            case 7:
                                monster.changeState(7);
                                break;
                            default:
                                if (this.hitState == 7) {
                                    this.skillReady = true;
                                } else {
                                    this.skillReady = false;
                                }

                                monster.changeState(this.hitState);
                        }

                        monster.showDamage(damage);
                    }
                }

                // The attack returns to idle when the row playing is also the queued row and its
                // last frame has been reached.
                if (this.row == this.nextRow && this.isLastFrame()) {
                    this.changeState(0);
                    return;
                }
                break;
            case 5:
            case 8:
                // Hit and state 8 animations return to idle on their last frame.
                if (this.isLastFrame()) {
                    this.changeState(0);
                    return;
                }
                break;
            case 6:
                // The end of the death animation sets gameOver. From then on, update only ticks
                // item timers until a revive clears the flag.
                if (this.isLastFrame()) {
                    this.gameOver = true;
                }
                break;
            default:
                break;
        }

    }

    /**
     * For example, a base of 80 with the 120 percent buff gives 96.
     */
    public final int getAttack() {
        return this.baseAttack * this.attackPercent / 100;
    }

    public final int getGold() {
        return this.gold;
    }

    public final void setGold(int gold) {
        this.gold = gold;
    }

    // record layout must stay in step with loadState
    public final void saveState() {
        // The layout is: byte 0 the level, bytes 1 to 4 experience, bytes 5 to 8 gold, byte 9 the
        // item count, then a kind and count byte per item. Next come a count byte and ten bytes
        // per equipment slot, the same for worn slots, then quest items as kind and count, four
        // quick-slot bytes, four unlock flags and sixteen difficulty flags. The record ends with
        // three mission blocks, the completed ids, six skill-level pairs and the slot bits.
        byte[] data = new byte[1024];
        int offset = 0;
        // offset follows the fixed writes of the header, so the variable-length sections start at
        // byte 10.
        offset++;
        data[0] = (byte) this.getInt(0);
        Util.writeInt(data, 1, this.getStat(10));
        offset += 4;
        Util.writeInt(data, 5, this.gold);
        offset += 4;
        offset++;
        data[9] = (byte) this.items.size();

        int i;
        for (i = 0; i < this.items.size(); ++i) {
            data[offset++] = (byte) ((TimedSlot) this.items.elementAt(i)).kind;
            data[offset++] = (byte) ((TimedSlot) this.items.elementAt(i)).count;
        }

        data[offset++] = (byte) this.equipment.size();

        for (i = 0; i < this.equipment.size(); ++i) {
            EquipSlot slot = (EquipSlot) this.equipment.elementAt(i);
            // Ten bytes per equipment slot, in the order loadState passes to setStats and
            // setValueAt(12).
            data[offset++] = (byte) slot.equipId;
            data[offset++] = (byte) slot.visible;
            data[offset++] = (byte) slot.tier;
            data[offset++] = (byte) slot.getInt(2);
            data[offset++] = (byte) slot.prefixIndex;
            data[offset++] = (byte) slot.getInt(6);
            data[offset++] = (byte) slot.getInt(7);
            data[offset++] = (byte) slot.getInt(8);
            data[offset++] = (byte) slot.getInt(11);
            data[offset++] = (byte) slot.getInt(12);
        }

        data[offset++] = (byte) this.wornSlots.size();

        for (i = 0; i < this.wornSlots.size(); ++i) {
            EquipSlot slot = (EquipSlot) this.wornSlots.elementAt(i);
            data[offset++] = (byte) slot.equipId;
            data[offset++] = (byte) slot.visible;
            data[offset++] = (byte) slot.tier;
            data[offset++] = (byte) slot.getInt(2);
            data[offset++] = (byte) slot.prefixIndex;
            data[offset++] = (byte) slot.getInt(6);
            data[offset++] = (byte) slot.getInt(7);
            data[offset++] = (byte) slot.getInt(8);
            data[offset++] = (byte) slot.getInt(11);
            data[offset++] = (byte) slot.getInt(12);
        }

        data[offset++] = (byte) this.questItems.size();

        for (i = 0; i < this.questItems.size(); ++i) {
            // Quest items are stored by kind; loadState reads it back as an index into
            // questItemTemplates.
            data[offset++] = (byte) ((ItemSlot) this.questItems.elementAt(i)).kind;
            data[offset++] = (byte) ((ItemSlot) this.questItems.elementAt(i)).count;
        }

        for (i = 0; i < this.quickSlots.length; ++i) {
            data[offset++] = (byte) this.quickSlots[i];
        }

        for (i = 0; i < this.unlockFlags.length; ++i) {
            data[offset++] = this.unlockFlags[i];
        }

        for (i = 0; i < this.openDifficulties.length; ++i) {
            for (int j = 0; j < this.openDifficulties[i].length; ++j) {
                data[offset++] = this.openDifficulties[i][j];
            }
        }

        // Mission ids take four bytes each and are preceded by the mission count.
        int missionCount = this.missions.size();
        data[offset++] = (byte) missionCount;

        for (i = 0; i < missionCount; ++i) {
            Util.writeInt(data, offset, this.getMissionId(i));
            offset += 4;
        }

        // Statuses follow with the same count, in the same mission order.
        data[offset++] = (byte) missionCount;

        for (i = 0; i < missionCount; ++i) {
            Util.writeInt(data, offset, this.getMissionStatus(i));
            offset += 4;
        }

        // This block repeats the count but writes a counter only for missions whose field 14 is 0.
        // loadState must see the same missions with the same field 14 to stay aligned.
        data[offset++] = (byte) missionCount;

        for (i = 0; i < missionCount; ++i) {
            if (this.lookupInt(i, 14) == 0) {
                Util.writeInt(data, offset, this.lookupInt(i, 9));
                offset += 4;
            }
        }

        int completedCount = this.completedMissions.size();
        data[offset++] = (byte) completedCount;

        for (i = 0; i < completedCount; ++i) {
            Util.writeInt(data, offset, Integer.parseInt(this.completedMissions.elementAt(i).toString()));
            offset += 4;
        }

        for (i = 0; i < 6; ++i) {
            data[offset++] = (byte) this.skillBar.skillLevels[i][0];
            data[offset++] = (byte) this.skillBar.skillLevels[i][1];
        }

        // The slot bits are the last four bytes. The whole buffer is stored under the record name
        // "dnfall".
        Util.writeInt(data, offset, this.skillBar.slotBits);
        Util.saveRecord("dnfall", data);
    }

    /**
     * Reads the record written by saveState in the same order. It replaces items, equipment and
     * quest items, overwrites worn slots by index, rebuilds missions from their resource files,
     * and then applies the saved level again. When no record exists, it only prints a message.
     */
    public final void loadState() {
        byte[] data = Util.loadRecord("dnfall");
        int offset = 0;
        if (data != null && data.length != 0) {
            this.items.removeAllElements();
            this.equipment.removeAllElements();
            this.questItems.removeAllElements();
            offset++;
            // The level is set with setValueAt rather than applyLevel. Stats are rebuilt at the
            // end, once the worn slots are in place.
            this.setValueAt(0, data[0]);
            this.setStat(10, Util.readInt(data, 1));
            offset += 4;
            this.gold = Util.readInt(data, 5);
            offset += 4;
            offset++;
            byte itemCount = data[9];

            for (int i = 0; i < itemCount; ++i) {
                // Items are recreated from the item templates, using the saved kind as the index.
                TimedSlot item = new TimedSlot((TimedSlot) GameData.itemTemplates.elementAt(data[offset++]));
                item.count = data[offset++];
                this.items.addElement(item);
            }

            byte equipmentCount = data[offset++];

            for (int i = 0; i < equipmentCount; ++i) {
                EquipSlot slot = new EquipSlot((EquipSlot) GameData.equipTemplates.elementAt(data[offset++]));
                slot.visible = data[offset++];
                // setStats takes seven saved bytes in write order: tier, value 2, prefix index,
                // and values 6, 7, 8 and 11. The tenth byte goes to value 12.
                slot.setStats(data[offset++], data[offset++], data[offset++], data[offset++], data[offset++], data[offset++], data[offset++]);
                slot.setValueAt(12, data[offset++]);
                this.equipment.addElement(slot);
            }

            byte wornCount = data[offset++];

            for (int i = 0; i < wornCount; ++i) {
                EquipSlot slot = new EquipSlot((EquipSlot) GameData.equipTemplates.elementAt(data[offset++]));
                slot.visible = data[offset++];
                slot.setStats(data[offset++], data[offset++], data[offset++], data[offset++], data[offset++], data[offset++], data[offset++]);
                slot.setValueAt(12, data[offset++]);
                // Worn entries replace existing slots by index, so the saved count must not
                // exceed the current number of worn slots.
                this.wornSlots.setElementAt(slot, i);
            }

            byte questItemCount = data[offset++];

            for (int i = 0; i < questItemCount; ++i) {
                ItemSlot questItem = new ItemSlot((ItemSlot) GameData.questItemTemplates.elementAt(data[offset++]));
                questItem.count = data[offset++];
                this.questItems.addElement(questItem);
            }

            for (int i = 0; i < this.quickSlots.length; ++i) {
                this.quickSlots[i] = data[offset++];
            }

            for (int i = 0; i < this.unlockFlags.length; ++i) {
                this.unlockFlags[i] = data[offset++];
            }

            for (int i = 0; i < this.openDifficulties.length; ++i) {
                for (int j = 0; j < this.openDifficulties[i].length; ++j) {
                    this.openDifficulties[i][j] = data[offset++];
                }
            }

            // For each saved mission id, the resource "/mis_<id>.mi" is parsed: a title, a step
            // count, and then a type and text per step. The mission vector holds the title, the
            // status, the steps and the id as a string. Status starts at "2" until the status
            // block below overwrites it.
            byte missionCount = data[offset++];

            for (int i = 0; i < missionCount; ++i) {
                int missionId = Util.readInt(data, offset);
                offset += 4;
                String fileName = "mis_" + missionId + ".mi";
                Class owner = this.getClass();
                String path = "/" + fileName;
                DataInputStream stream = new DataInputStream(GameData.openResource(owner, path));
                String title = Entity.readUtf(stream);
                System.out.println("任务名: " + title);
                Vector mission = new Vector(0, 1);
                int stepCount = this.readIntBase(stream);
                Vector steps = new Vector(0, 1);

                for (int j = 0; j < stepCount; ++j) {
                    Vector step = new Vector(0, 1);
                    int stepType = this.readIntBase(stream);
                    String stepText = Entity.readUtf(stream);
                    step.addElement(Integer.toString(stepType));
                    step.addElement(stepText);
                    System.out.println("missionModelTitle: " + stepType);
                    steps.addElement(step);
                }

                mission.addElement(title);
                mission.addElement("2");
                mission.addElement(steps);
                mission.addElement(Integer.toString(missionId));
                this.missions.addElement(mission);
            }

            byte missionSize = data[offset++];
            System.out.println("missionSize " + missionSize);

            for (int i = 0; i < missionSize; ++i) {
                int state = Util.readInt(data, offset);
                offset += 4;
                System.out.println("missionState " + state);
                // Statuses beyond the loaded missions are still read, so the offset stays aligned.
                if (i < this.missions.size()) {
                    ((Vector) this.missions.elementAt(i)).setElementAt(Integer.toString(state), 1);
                }
            }

            byte counterCount = data[offset++];

            // Counters are read under the same field 14 rule that saveState used to write them.
            for (int i = 0; i < counterCount; ++i) {
                if (this.lookupInt(i, 14) == 0) {
                    this.setMissionCounter(i, 9, Util.readInt(data, offset));
                    offset += 4;
                }
            }

            this.completedMissions.removeAllElements();
            byte statusCount = data[offset++];

            for (int i = 0; i < statusCount; ++i) {
                int value = Util.readInt(data, offset);
                offset += 4;
                this.completedMissions.addElement(Integer.toString(value));
            }

            for (int i = 0; i < 6; ++i) {
                this.skillBar.skillLevels[i][0] = data[offset++];
                this.skillBar.skillLevels[i][1] = data[offset++];
            }

            // The slot bits are taken from the record only when the panel has none set.
            if (this.skillBar.slotBits == 0) {
                this.skillBar.slotBits = Util.readInt(data, offset);
            }

            // Rebuilds level values and live stats with the loaded worn slots, which also refills
            // HP and MP.
            this.applyLevel(this.getInt(0), false);
            this.skillBar.rebuildSlots();
        } else {
            System.out.println("player info rms not exist");
        }
    }

    public final Vector getCompletedMissions() {
        return this.completedMissions;
    }

    public final boolean isGameOver() {
        return this.gameOver;
    }

    /**
     * Changes HP within 0 and the max. Reaching 0 or below enters state 6; for example, HP 30 with
     * an amount of -40 sets 0 and starts the death state.
     */
    public final void addHpValue(int amount) {
        if (this.hp + amount <= 0) {
            this.hp = 0;
            this.changeState(6);
        } else if (this.hp + amount > this.getStat(1)) {
            this.hp = this.getStat(1);
        } else {
            this.hp += amount;
        }

    }

    /**
     * A negative HP is clamped to 0 on read, which also covers direct writes elsewhere that go
     * below zero.
     */
    public final int getHp() {
        if (this.hp < 0) {
            this.hp = 0;
        }

        return this.hp;
    }

    public final void setMp(int mp) {
        this.mp = mp;
    }

    /**
     * Clamps MP between 0 and the max with no state change.
     */
    private void addMp(int amount) {
        if (this.mp + amount <= 0) {
            this.mp = 0;
        } else if (this.mp + amount > this.getStat(2)) {
            this.mp = this.getStat(2);
        } else {
            this.mp += amount;
        }

    }

    public final int getMp() {
        return this.mp;
    }

    public final Vector getUnlockedIds() {
        Vector result = new Vector(0, 1);

        for (int i = 0; i < this.unlockFlags.length; ++i) {
            // On map "0_1.m", indices below 5 with a set flag are listed. On "0_2.m", indices of 5
            // and above are listed. Any other map gives an empty list.
            if (this.getMap().getFileName().equals("0_1.m") && i < 5) {
                if (this.unlockFlags[i] == 1) {
                    result.addElement(Integer.toString(i));
                }
            } else if (this.getMap().getFileName().equals("0_2.m") && i >= 5 && this.unlockFlags[i] == 1) {
                result.addElement(Integer.toString(i));
            }
        }

        return result;
    }

    public final boolean isDifficultyOpen(int dungeon, int difficulty) {
        // The dungeon index selects the row of openDifficulties, and the difficulty selects the
        // column.
        return this.openDifficulties[dungeon][difficulty] == 1;
    }

    public final void performAction(int action) {
        // actions facing direction 2 use the mirrored set, offset by 7
        if (this.facing == 2) {
            action += 7;
        }

        this.playAction(action);
        // After playing, an attack row forces state 2, so the next update resolves its hits.
        if (this.isLocked()) {
            this.changeState(2);
        }

        if (this.skillReady) {
            this.skillReady = false;
        }

    }

    /**
     * Queues a follow-up only when allowedActions lists it for the current row folded into 0 to 6.
     * For example, from row 9 (mirrored 2), action 3 is allowed and queues row 10 when facing is
     * 2.
     */
    public final void chainAction(int action) {
        int current = this.row;
        if (current >= 7) {
            current -= 7;
        }

        if (!containsInt(action, allowedActions[current])) {
            return;
        }

        // Counts follow-ups chained from row 3.
        if (current == 3) {
            ++this.attackCount;
        }

        if (this.facing == 2) {
            action += 7;
        }

        this.queueAction(action);
    }

    private static boolean containsInt(int value, int[] values) {
        boolean found = false;

        for (int i = 0; i < values.length; ++i) {
            if (value == values[i]) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Keys with no skill, or whose skill is cooling down, are ignored. In the attack state, the
     * skill must be a permitted follow-up and its cost paid before it is queued. Otherwise it
     * plays at once after paying. A failed payment returns with the slot still selected.
     */
    public final void handleInput(int key) {
        if (this.skillBar.getSlotId(key) == -1) {
            return;
        }

        if (this.skillBar.isSlotCoolingDown(key)) {
            return;
        }

        if (this.getState() == 2) {
            int current = this.row;
            if (current >= 7) {
                current -= 7;
            }

            if (!containsInt(this.skillBar.getSlotId(key), allowedActions[current])) {
                return;
            }

            this.skillBar.selectSlot(key);
            if (!this.skillBar.trySpendCost(true)) {
                return;
            }

            this.chainAction(this.skillBar.getSelectedId());
        } else {
            this.skillBar.selectSlot(key);
            if (!this.skillBar.trySpendCost(true)) {
                return;
            }

            this.performAction(this.skillBar.getSelectedId());
            // A cast plays in the attack state, which alone lets a row other than idle or walk run on.
            this.changeState(2);
        }

        switch (this.skillBar.getSelectedId()) {
            // A selected id of -1 releases the action lock.
            case -1:
                this.actionLocked = false;
                break;
            default:
                break;
        }

    }

    public final EquipSlot getEquipmentAt(int index) {
        // Hidden equipment (visible 0) and empty item or quest item stacks read as null, the same as an
        // index past the end.
        return index < this.equipment.size() && ((EquipSlot) this.equipment.elementAt(index)).visible > 0 ? (EquipSlot) this.equipment.elementAt(index) : null;
    }

    public final TimedSlot getItemAt(int index) {
        return index < this.items.size() && ((TimedSlot) this.items.elementAt(index)).count > 0 ? (TimedSlot) this.items.elementAt(index) : null;
    }

    public final ItemSlot getQuestItemAt(int index) {
        return index < this.questItems.size() && ((ItemSlot) this.questItems.elementAt(index)).count > 0 ? (ItemSlot) this.questItems.elementAt(index) : null;
    }

    /**
     * Uses the item a quick slot points to, unless that item is already active. It applies the
     * effect for the item's kind, clamps stats, consumes one of the item, marks it active and
     * starts the HP/MP effect animation.
     */
    public final void useItem(int slot) {
        if (this.quickSlots[slot] != -1) {
            // quickSlots holds indices into items; -1 means empty.
            TimedSlot item = (TimedSlot) this.items.elementAt(this.quickSlots[slot]);
            if (!item.active) {
                switch (item.kind) {
                    case 0:
                        // Kind 0 is a gamble: a roll above 50 on 1 to 100 adds 30% of max HP, and
                        // any other roll removes 20%. It writes hp directly rather than through
                        // addHpValue, so a loss does not enter state 6, and clampStats caps any
                        // excess.
                        if (Util.randomRange(1, 100) > 50) {
                            this.hp = this.getHp() + this.getStat(1) * 30 / 100;
                        } else {
                            this.hp = this.getHp() - this.getStat(1) * 20 / 100;
                        }
                        break;
                    case 1:
                        // Kind 1 revives at full HP for 5 points of score.
                        this.hp = this.getStat(1);
                        this.gameOver = false;
                        this.changeState(0);
                        this.score -= 5;
                        break;
                    case 2:
                        this.addHpValue(this.getStat(1) * 10 / 100);
                        break;
                    case 3:
                        this.addMp(this.getStat(2) * 10 / 100);
                        break;
                    case 4:
                        this.addHpValue(this.getStat(1) * 20 / 100);
                        break;
                    case 5:
                        this.addMp(this.getStat(2) * 20 / 100);
                        break;
                    case 6:
                        this.addHpValue(this.getStat(1) * 15 / 100);
                        this.addMp(this.getStat(2) * 15 / 100);
                        break;
                    case 7:
                        this.addHpValue(this.getStat(1) * 30 / 100);
                        this.addMp(this.getStat(2) * 30 / 100);
                        break;
                    case 9:
                        // Both buffs last until unlockNextDifficulty resets them.
                        this.expPercent = 150;
                        break;
                    case 10:
                        this.attackPercent = 120;
                        break;
                    case 11:
                        // Kind 11 deactivates every item, and this item is set active again just
                        // below.
                        for (int i = 0; i < this.items.size(); ++i) {
                            ((TimedSlot) this.items.elementAt(i)).setActive(false);
                        }
                }

                this.clampStats();
                --item.count;
                item.setActive(true);
                if (item.count == 0) {
                    // When the stack runs out, every quick slot pointing at the same item index is
                    // emptied too. For example, if slots 0 and 2 both hold index 3, using the last
                    // item from slot 0 clears both.
                    for (int i = 0; i < 4; ++i) {
                        if (i != slot && this.quickSlots[i] == this.quickSlots[slot]) {
                            this.quickSlots[i] = -1;
                        }
                    }

                    this.quickSlots[slot] = -1;
                }

                this.hpmpEffectActive = true;
                if (this.effectSprite == null) {
                    this.effectSprite = new Animation();
                    this.effectSprite.loadAnimation("hpmpup.dat");
                }
            }

        }
    }

    /**
     * Revives with a tenth of max HP (50 of 500) and costs no score or item.
     */
    public final void reviveWithTenthHp() {
        this.hp = this.getStat(1) / 10;
        this.gameOver = false;
        this.changeState(0);
    }

    /**
     * Revives at full HP for 5 points of score and takes one from each stack of kind 1 in items.
     */
    public final void reviveFull() {
        this.hp = this.getStat(1);
        this.gameOver = false;
        this.changeState(0);
        this.score -= 5;

        for (int i = 0; i < this.items.size(); ++i) {
            TimedSlot item = (TimedSlot) this.items.elementAt(i);
            if (item.kind == 1) {
                --item.count;
            }
        }

    }

    /**
     * True when any kind 1 stack still has a positive count.
     */
    public final boolean hasReviveItem() {
        for (int i = 0; i < this.items.size(); ++i) {
            TimedSlot item = (TimedSlot) this.items.elementAt(i);
            if (item.kind == 1 && item.count > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Caps current HP and MP at their maxima and values 8 and 9 at 50. It never raises low values.
     */
    private void clampStats() {
        if (this.getHp() > this.getStat(1)) {
            this.hp = this.getStat(1);
        }

        if (this.mp > this.getStat(2)) {
            this.mp = this.getStat(2);
        }

        if (this.getInt(8) > 50) {
            this.setValueAt(8, 50);
        }

        if (this.getInt(9) > 50) {
            this.setValueAt(9, 50);
        }

    }

    /**
     * Scans items as a 5x5 grid at index row*5+col, stopping at the end of the list. It returns
     * the count of the first non-empty item whose string 0 equals the name, or -1. Setting row and
     * col to 5 leaves both loops.
     */
    public final int getItemCount(String name) {
        int size = this.items.size();

        for (int row = 0; row < 5; ++row) {
            for (int col = 0; col < 5; ++col) {
                if (row * 5 + col >= size) {
                    row = 5;
                    col = 5;
                } else {
                    TimedSlot item = (TimedSlot) this.items.elementAt(row * 5 + col);
                    if (item.count > 0 && item.getString(0).equals(name)) {
                        return item.count;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Uses the same grid scan as getItemCount but returns the item itself, or null.
     */
    public final TimedSlot findItem(String name) {
        int size = this.items.size();

        for (int row = 0; row < 5; ++row) {
            int col = 0;

            while (col < 5) {
                if (row * 5 + col < size) {
                    TimedSlot item = (TimedSlot) this.items.elementAt(row * 5 + col);
                    if (item.count > 0 && item.getString(0).equals(name)) {
                        return item;
                    }

                    ++col;
                } else {
                    row = 5;
                    col = 5;
                }
            }
        }

        return null;
    }

    /**
     * Moves by dx and undoes the move when it hits a non-passable entity or leaves the band 20
     * pixels in from each map edge. It returns the entity hit, or null. After a kept move, the
     * view scrolls so the screen x stays between 80 and 160; for example, a screen x of 170
     * scrolls left by 10. A dx of zero returns null without any check.
     */
    public final Entity moveBy(int dx) {
        if (dx == 0) {
            return null;
        }

        this.x += dx;
        Entity hit;
        if ((hit = this.getMap().findCollision(this)) != null && !isPassable(hit.type) || this.x < 20 || this.x > this.getMap().getWidth() - 20) {
            this.x -= dx;
            return hit;
        } else {
            int screenX;
            if ((screenX = this.x + this.getMap().getScrollX()) >= 160) {
                this.getMap().scrollLeft(screenX - 160);
            } else if (screenX <= 80) {
                this.getMap().scrollRight(80 - screenX);
            }

            return hit;
        }
    }

    public final Entity stepLeft() {
        return this.moveBy(-this.getSpeed());
    }

    public final Entity stepRight() {
        return this.moveBy(this.getSpeed());
    }

    /**
     * Returns 0 when input is blocked, when nothing is touched or when the entity is a hazard. It
     * returns 1 when the entity was added to a bag, and 2 when the bag rejected it.
     */
    public final int tryPickUp() {
        Entity target;
        if (GameData.isInputBlocked()) {
            return 0;
        } else if ((target = this.getMap().findCollision(this)) == null) {
            return 0;
        } else if (Snake.isHazard(target.type)) {
            return 0;
        } else if (this.tryAddItem(target, true)) {
            this.drops.removeElement(target);
            // After a pickup, the dropped entity leaves the drops list and the pet returns to
            // state 0.
            this.pet.changeState(0);
            return 1;
        } else {
            return 2;
        }
    }

    public static void clearItem(TimedSlot item) {
        item.count = 0;
    }

    public static void clearEquipment(EquipSlot slot) {
        slot.visible = 0;
    }

    /**
     * Adds a map entity to the bag for its type (5 items, 7 equipment, 9 quest items) and releases
     * it with the remove flag. A full bag, or any other type, shows a message and returns false.
     * Items of kind 13 add value 3 to gold instead of taking a slot.
     */
    public final boolean tryAddItem(Entity entity, boolean remove) {
        switch (entity.type) {
            case 5:
                TimedSlot item = (TimedSlot) entity;
                if (item.kind == 13) {
                    this.addGold(item.getInt(3));
                    item.release(remove);
                    return true;
                }

                if (this.items.size() != 0) {
                    int i;
                    for (i = 0; i < this.items.size(); ++i) {
                        TimedSlot owned = (TimedSlot) this.items.elementAt(i);
                        // A pickup first tops up a non-empty stack of the same kind below its
                        // stack limit, then reuses an empty slot, then appends up to 25 items.
                        if (item.kind == owned.kind && owned.count < owned.maxStack && owned.count > 0) {
                            ++owned.count;
                            item.release(remove);
                            return true;
                        }
                    }

                    for (i = 0; i < this.items.size(); ++i) {
                        if (((TimedSlot) this.items.elementAt(i)).count <= 0) {
                            this.items.setElementAt(new TimedSlot(item, 0, 0), i);
                            item.release(remove);
                            return true;
                        }
                    }

                    if (this.items.size() < 25) {
                        this.items.addElement(new TimedSlot(item, 0, 0));
                        item.release(remove);
                        return true;
                    }
                } else {
                    this.items.addElement(new TimedSlot(item, 0, 0));
                    item.release(remove);
                    return true;
                }
                break;
            case 7:
                EquipSlot slot = (EquipSlot) entity;
                // Equipment never stacks. It first reuses the first hidden slot, then appends up
                // to 25 pieces.
                if (this.equipment.size() != 0) {
                    for (int i = 0; i < this.equipment.size(); ++i) {
                        if (((EquipSlot) this.equipment.elementAt(i)).visible <= 0) {
                            this.equipment.setElementAt(new EquipSlot(slot), i);
                            slot.release(remove);
                            return true;
                        }
                    }

                    if (this.equipment.size() < 25) {
                        this.equipment.addElement(new EquipSlot(slot));
                        slot.release(remove);
                        return true;
                    }
                } else {
                    this.equipment.addElement(new EquipSlot(slot));
                    slot.release(remove);
                    return true;
                }
                break;
            case 9:
                ItemSlot questItem = (ItemSlot) entity;
                if (this.questItems.size() != 0) {
                    for (int i = 0; i < this.questItems.size(); ++i) {
                        ItemSlot owned = (ItemSlot) this.questItems.elementAt(i);
                        // Quest items stack on matching kind below maxStack; empty slots are not
                        // reused.
                        if (questItem.kind == owned.kind && owned.count < owned.maxStack && owned.count > 0) {
                            ++owned.count;
                            questItem.release(remove);
                            return true;
                        }
                    }

                    if (this.questItems.size() < 25) {
                        this.questItems.addElement(new ItemSlot(questItem, 0, 0));
                        questItem.release(remove);
                        return true;
                    }
                } else {
                    // The first quest item is copied with the one-argument constructor, and later
                    // ones with the three-argument one.
                    this.questItems.addElement(new ItemSlot(questItem));
                    questItem.release(remove);
                    return true;
                }
                break;
            default:
                break;
        }

        GameData.showMessage = true;
        GameData.message = "包裹已满";
        return false;
    }

    /**
     * Attack rows 2 to 4 and their mirrors 9 to 11 count as locked, as does any pending level-up.
     */
    private boolean isLocked() {
        if (this.levelUpPending) {
            return true;
        } else {
            switch (this.row) {
                case 2:
                case 3:
                case 4:
                case 9:
                case 10:
                case 11:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Also returns true for hit rows 5 and 12, on top of every locked case.
     */
    public final boolean canAct() {
        if (this.isLocked()) {
            return true;
        } else {
            switch (this.row) {
                case 5:
                case 12:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Places the player after entering through a door. Doors 0 to 2 put the view at the left edge
     * and the player at a door of rows 3 to 5. Doors 3 to 5 put the view at the right edge (scroll
     * 240 minus the map width) and use doors 0 to 2. Doors 6 to 8 centre on a door of rows 9 to
     * 11, 64 pixels above it, and doors 9 to 11 centre on a door of rows 6 to 8, 64 below it.
     * Nothing happens when entryDoorRow is -1.
     */
    public final void alignCamera() {
        if (this.entryDoorRow != -1) {
            Vector entities = this.getMap().getEntities();
            int i;
            switch (this.entryDoorRow) {
                case 0:
                case 1:
                case 2:
                    this.getMap().setScrollX(0);

                    for (i = 0; i < entities.size(); ++i) {
                        Entity door;
                        if ((door = (Entity) entities.elementAt(i)).type == 4 && door.row >= 3 && door.row <= 5) {
                            this.y = door.y - this.getMap().getScrollY();
                            break;
                        }
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    this.getMap().setScrollX(240 - this.getMap().getWidth());

                    for (i = 0; i < entities.size(); ++i) {
                        Entity door;
                        if ((door = (Entity) entities.elementAt(i)).type == 4 && door.row >= 0 && door.row <= 2) {
                            this.y = door.y - this.getMap().getScrollY();
                            break;
                        }
                    }
                    break;
                case 6:
                case 7:
                case 8:
                    for (i = 0; i < entities.size(); ++i) {
                        Entity door;
                        if ((door = (Entity) entities.elementAt(i)).type == 4 && door.row >= 9 && door.row <= 11) {
                            // Centring example: a door at x 300 sets the scroll x to -180, and the
                            // player's x then becomes 120 - (-180) = 300, on the door.
                            this.getMap().setScrollX(120 - door.x);
                            this.y = door.y - this.getMap().getScrollY() - 64;
                            break;
                        }
                    }
                    break;
                case 9:
                case 10:
                case 11:
                    for (i = 0; i < entities.size(); ++i) {
                        Entity door;
                        if ((door = (Entity) entities.elementAt(i)).type == 4 && door.row >= 6 && door.row <= 8) {
                            this.getMap().setScrollX(120 - door.x);
                            this.y = door.y - this.getMap().getScrollY() + 64;
                            break;
                        }
                    }
            }

            // The player ends on the idle row for the current facing, at screen x 120.
            if (this.facing == 1) {
                this.playAction(0);
            } else {
                this.playAction(7);
            }

            this.x = 120 - this.getMap().getScrollX();
        }

    }

    /**
     * Maps states 0, 1 and 2 to themselves, state 5 to 3 and state 8 to 4. Every other state maps
     * to 0.
     */
    public final int getStateCode() {
        switch (this.getState()) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            default:
                return 0;
            case 5:
                return 3;
            case 8:
                return 4;
        }
    }

    /**
     * Reads field 5 of a mission as pairs, taking types from the first parts and ids from the
     * second parts, and only type 5 entries produce items. An id adds every item template with a
     * matching objId, and an id of -1 picks one random template. Returns null while input is
     * blocked.
     */
    public final Vector getRewardItems(int missionIndex) {
        if (GameData.isInputBlocked()) {
            return null;
        }

        Vector rewardIds = this.parseSecondParts(missionIndex, 5);
        Vector rewardTypes = this.parseFirstParts(missionIndex, 5);
        Vector result = new Vector(0, 1);

        for (int i = 0; i < rewardIds.size(); ++i) {
            if (Integer.parseInt(rewardTypes.elementAt(i).toString()) == 5) {
                if (Integer.parseInt(rewardIds.elementAt(i).toString()) != -1) {
                    for (int j = 0; j < GameData.itemTemplates.size(); ++j) {
                        TimedSlot template = (TimedSlot) GameData.itemTemplates.elementAt(j);
                        if (Integer.parseInt(rewardIds.elementAt(i).toString()) == template.objId) {
                            result.addElement(GameData.itemTemplates.elementAt(j));
                        }
                    }
                    continue;
                }

                // an id of -1 rewards a random item
                result.addElement(GameData.itemTemplates.elementAt(Util.randomRange(0, GameData.itemTemplates.size() - 1)));
            }
        }

        return result;
    }

    /**
     * Marks the mission with status "3", grants the experience in field 3, adds the rewards with
     * remove set to false, and records the mission id as completed. An index out of range only
     * prints a message.
     */
    public final void completeMission(int index, Vector rewards) {
        if (index < this.missions.size()) {
            ((Vector) this.missions.elementAt(index)).setElementAt(Integer.toString(3), 1);
            this.gainExp(this.lookupInt(index, 3));

            for (int i = 0; i < rewards.size(); ++i) {
                this.tryAddItem((TimedSlot) rewards.elementAt(i), false);
            }

            this.completedMissions.addElement(Integer.toString(this.getMissionId(index)));
        } else {
            System.out.println("setMissionUnComplete(int index)越界");
        }

    }

    public final void addGold(int amount) {
        this.gold += amount;
    }

    public final void spendGold(int amount) {
        this.gold -= amount;
    }

    /**
     * For example, 100 experience at 150 percent adds 150. Each level-up subtracts its threshold
     * before the second check.
     */
    public final void gainExp(int amount) {
        // Experience is scaled by expPercent; at most two levels are gained per call.
        int gained = amount * this.expPercent / 100;
        this.setStat(10, this.getStat(10) + gained);
        if (this.getStat(10) >= this.getInt(10)) {
            this.levelUp();
            if (this.getStat(10) >= this.getInt(10)) {
                this.levelUp();
            }
        }

    }

    public final int consumeMissionItem(Entity entity) {
        for (int index = 0; index < this.missions.size(); ++index) {
            // For delivery missions (field 14 equal to 2 or 5) whose target matches, takes the
            // required item, equipment or quest item from the player and returns the mission index, or
            // -1.
            if ((this.lookupInt(index, 14) == 2 || this.lookupInt(index, 14) == 5) && !this.isMissionHandedIn(index)) {
                // The second value of field 12 is the target entity id. Field 17 holds the item
                // category (5, 7 or 9) as its leading value and the item id as its second value.
                int targetId = this.parseSecondInt(index, 12);
                int itemId = this.parseSecondInt(index, 17);
                if (targetId == entity.objId) {
                    if (this.parseLeadingInt(index, 17) == 5) {
                        for (int i = 0; i < this.items.size(); ++i) {
                            if (((TimedSlot) this.items.elementAt(i)).objId == itemId && this.getItemAt(i) != null) {
                                clearItem((TimedSlot) this.items.elementAt(i));
                                return index;
                            }
                        }
                    } else if (this.parseLeadingInt(index, 17) == 7) {
                        for (int i = 0; i < this.equipment.size(); ++i) {
                            if (((EquipSlot) this.equipment.elementAt(i)).objId == itemId && this.getEquipmentAt(i) != null) {
                                clearEquipment((EquipSlot) this.equipment.elementAt(i));
                                return index;
                            }
                        }
                    } else if (this.parseLeadingInt(index, 17) == 9) {
                        for (int i = 0; i < this.questItems.size(); ++i) {
                            if (((ItemSlot) this.questItems.elementAt(i)).objId == itemId && this.getQuestItemAt(i) != null) {
                                // Field 19 is the number required. A matching stack smaller than
                                // that is skipped, and the search continues.
                                int required = this.lookupInt(index, 19);
                                ItemSlot questItem = (ItemSlot) this.questItems.elementAt(i);
                                // -999 means the whole stack is taken
                                if (required == -999) {
                                    ((ItemSlot) this.questItems.elementAt(i)).count = 0;
                                    return index;
                                }

                                if (questItem.count >= required) {
                                    questItem.count -= required;
                                    return index;
                                }
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }

    public static void clearQuestItem(ItemSlot questItem) {
        questItem.count = 0;
    }

    /**
     * Counts the kill against each kill mission (field 14 is 0) that matches the current
     * difficulty and whose field 8 names this monster. Field 9 holds the kills still needed. At 1
     * it becomes 0 and the mission is marked ready; at 0 the decrement is not stored and the
     * mission is not marked again.
     */
    public final void onMonsterKilled(Monster monster) {
        Vector missionList = this.missions;

        for (int i = 0; i < missionList.size(); ++i) {
            if (this.matchesDifficulty(i) && this.lookupInt(i, 14) == 0) {
                System.out.println("monster.getID(): " + monster.objId + "  getID: " + this.parseSecondInt(i, 8));
                if (monster.objId == this.parseSecondInt(i, 8)) {
                    int remaining = this.lookupInt(i, 9);
                    if (--remaining >= 0) {
                        this.setMissionCounter(i, 9, remaining);
                    }

                    if (remaining == 0) {
                        this.markMissionReady(i);
                    }
                }
            }
        }

    }

    /**
     * Returns the first talk mission (field 14 is 1) that is not handed in and whose field 12
     * target is this entity, or -1. While rewards are disabled it returns 0.
     */
    public final int findTalkMission(Entity entity) {
        if (GameData.isRewardDisabled()) {
            return 0;
        }

        for (int index = 0; index < this.missions.size(); ++index) {
            if (this.lookupInt(index, 14) == 1 && !this.isMissionHandedIn(index)) {
                int targetId = this.parseSecondInt(index, 12);
                if (targetId == entity.objId) {
                    return index;
                }
            }
        }

        return -1;
    }

    /**
     * Checks clear missions (field 14 is 3) that match the current difficulty and whose field 13
     * is the current map index.
     */
    public final void checkClearMissions() {
        for (int i = 0; i < this.missions.size(); ++i) {
            if (this.matchesDifficulty(i) && this.lookupInt(i, 14) == 3 && this.lookupInt(i, 13) == this.mapIndex) {
                int limit = this.lookupInt(i, 15);
                // Clear missions on this map pass when hitsTaken is at most field 15.
                if (this.hitsTaken <= limit) {
                    this.markMissionReady(i);
                }
            }
        }

    }

    /**
     * Checks combo missions (field 14 is 4) on the current map index that match the difficulty.
     * Each passes when the run's maxCombo reaches field 16.
     */
    public final void checkComboMissions() {
        System.out.println("checkComboMission()");

        for (int i = 0; i < this.missions.size(); ++i) {
            if (this.matchesDifficulty(i)) {
                System.out.println("rightMapAndLevel(i)");
                if (this.lookupInt(i, 14) == 4 && this.lookupInt(i, 13) == this.mapIndex) {
                    int required = this.lookupInt(i, 16);
                    System.out.println("combo: " + required + " _combohas: " + this.maxCombo);
                    if (this.maxCombo >= required) {
                        this.markMissionReady(i);
                    }
                }
            }
        }

    }

    /**
     * Only the map file named "gt.m" counts as special. Special maps hide the monster panel and
     * are passed on to the pet.
     */
    public final boolean isSpecialMap() {
        return this.getMap().getFileName().equals("gt.m");
    }

    public static boolean isSpecialMapName(String name) {
        return name.equals("gt.m");
    }

    public final Vector getLearnedSkills() {
        return this.skillBar.getSkills();
    }

    public final Vector getSkillUpgrades() {
        return this.skillBar.getUpgrades();
    }

    /**
     * A player on the left half (x below 120) jumps to the right-edge view, and otherwise to the
     * left-edge view. The player stands at screen x 120, 50 pixels above the bottom of the map.
     */
    public final void snapToMapEdge() {
        if (GameData.isInputBlocked()) {
            return;
        }

        if (this.x < 120) {
            this.getMap().setScrollX(240 - this.getMap().getWidth());
        } else {
            this.getMap().setScrollX(0);
        }

        this.x = 120 - this.getMap().getScrollX();
        this.y = this.getMap().getHeight() - 50;
    }

    /**
     * Lists the second value of field 17, as strings, for missions on the map named by the third
     * value of levelRequirements for mapIndex. Only missions that are not handed in and that match
     * the current difficulty are listed.
     */
    public final Vector getMissionTargets() {
        Vector result = new Vector(0, 1);

        for (int i = 0; i < this.missions.size(); ++i) {
            if (this.lookupInt(i, 13) == this.levelRequirements[this.mapIndex][2] && !this.isMissionHandedIn(i) && this.matchesDifficulty(i)) {
                result.addElement(Integer.toString(this.parseSecondInt(i, 17)));
            }
        }

        return result;
    }

    /**
     * Handed-in missions never match. Otherwise field 20 is compared with four labels, each tied
     * to one difficulty from 0 to 3, and one further label that matches every difficulty. Labels
     * must match exactly.
     */
    private boolean matchesDifficulty(int index) {
        if (!this.isMissionHandedIn(index)) {
            String level;
            if ((level = this.lookupString(index, 20)).equals("未找到匹配项")) {
                return true;
            }

            if (level.equals("普通级") && this.difficulty == 0) {
                return true;
            }

            if (level.equals("冒险级") && this.difficulty == 1) {
                return true;
            }

            if (level.equals("勇士级") && this.difficulty == 2) {
                return true;
            }

            if (level.equals("王者级") && this.difficulty == 3) {
                return true;
            }
        }

        return false;
    }

    /**
     * Mission files store their counts as shorts, read through the superclass.
     */
    private int readIntBase(DataInputStream stream) {
        return super.readShort(stream);
    }
}
