/*
 * Tracks a unit's skills and the four skill slots built from them. rebuildSlots turns skillLevels
 * into two lists of Tower objects: the unlocked skills at their current level, and the next level
 * up for upgrades. slotBits packs one 4-bit nibble per slot, holding the skill type plus one, with
 * 0 meaning empty. setSlotNibble writes a nibble, and refreshSlots points each slot at the
 * matching unlocked Tower, so changes to skillLevels take effect only after rebuildSlots.
 * selectSlot, trySpendCost and update act on the chosen slot or on every filled slot.
 */
import java.util.Vector;

public final class PetPanel implements UiLabels {
    // 可用技能链
    private Vector skills = new Vector(0, 1);
    // 可升级技能链
    private Vector upgrades = new Vector(0, 1);
    // 当前显示的炮台
    public Tower[] slots = new Tower[4];
    // 炮台链游标
    private int slotIndex;
    // 父引用
    private GameWorld owner;
    // 特效文件名
    public static final String[] effectFiles = new String[]{"effect01.dat", "effect02.dat", "effect03.dat", "effect04.dat", "effect05.dat", ""};
    // 技能描述
    public static final String[][] skillTexts = new String[][]{{"9", "翔击", "从下往上切割敌人，并使该敌人浮空。"}, {"10", "疾空踏", "从空中快速下降并向敌人连续踢腿。此技能只能在翔击打中敌人的情况下触发。"}, {"11", "切割", "冲刺攻击之后，双手对敌人进行广范围斩击。"}, {"12", "尼古拉斯之轮", "召唤一个光轮，对敌人造成持续攻击。"}, {"13", "弧光闪", "快速前冲，闪电般进攻，使敌人受到无属性物理伤害。"}, {"14", "终极乱舞", "乱舞技，对敌人进行快速连续攻击，造成大量伤害。"}};
    // 技能等级
    public int[][] skillLevels = new int[][]{{1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}};
    // 炮台配置(4*4bit)
    public int slotBits = 0;

    public PetPanel(GameWorld owner) {
        int[] levelCaps = new int[]{10, 10, 8, 6, 5, 4};
        this.owner = owner;
        // With slotBits still 0, every slot starts empty here.
        this.rebuildSlots();
    }

    public final void update(long time) {
        for(int i = 0; i < 4; ++i) {
            if (this.slots[i] != null) {
                this.slots[i].update(time);
            }
        }

    }

    public final void selectSlot(int index) {
        // The index is kept even when the slot is empty; rotation is set only for a filled slot,
        // using 1 for facing 2 and 0 for any other facing.
        this.slotIndex = index;
        if (this.getSelectedId() == -1) {
            return;
        }

        if (this.owner.facing == 2) {
            this.slots[this.slotIndex].setRotation(1);
        } else {
            this.slots[this.slotIndex].setRotation(0);
        }

    }

    public final int getSelectedId() {
        return this.getSlotId(this.slotIndex);
    }

    public final int getSlotId(int index) {
        // An empty slot reports -1, which selectSlot uses to skip rotation.
        return this.slots[index] == null ? -1 : this.slots[index].getActionId();
    }

    public final boolean isSlotCoolingDown(int index) {
        // The caller must make sure the slot is filled, because an empty slot throws
        // NullPointerException.
        return this.slots[index].isCoolingDown();
    }

    /**
     * The slot's getMpCost value is spent from MP. A balance of exactly zero is allowed, and a
     * shortfall leaves mp unchanged.
     */
    public final boolean trySpendCost(boolean unused) {
        int remaining;
        // With MP 30 and a cost of 12, MP becomes 18 and the selected slot starts cooling down;
        // the slot at slotIndex must be filled.
        if ((remaining = this.owner.getMp() - this.slots[this.slotIndex].getMpCost()) < 0) {
            return false;
        } else {
            this.owner.setMp(remaining);
            this.slots[this.slotIndex].setCoolingDown(true);
            return true;
        }
    }

    public final void setSlotNibble(int skillId, int slot) {
        System.out.println("skillAppend " + skillId);
        // Storing the type plus one keeps 0 free to mean an empty slot.
        ++skillId;
        skillId &= 15;
        // The value is shifted by slot times four bits, so skill 2 in slot 1 becomes 3 << 4 = 48.
        skillId <<= slot << 2;
        switch(slot) {
            case 0:
                // Each mask clears only the target nibble within the low 16 bits, and also zeroes
                // any bits above them; a slot outside 0 to 3 clears nothing before the OR.
                this.slotBits &= 65520;
                break;
            case 1:
                this.slotBits &= 65295;
                break;
            case 2:
                this.slotBits &= 61695;
                break;
            case 3:
                this.slotBits &= 4095;
        }

        this.slotBits |= skillId;
        this.refreshSlots();
    }

    public final int[] getSlotIds() {
        int[] ids = new int[4];

        for(int i = 0; i < 4; ++i) {
            // These are the stored nibbles, so each entry is the skill type plus one, and 0 means
            // an empty slot.
            ids[i] = this.slotBits >> (i << 2) & 15;
        }

        return ids;
    }

    public final void rebuildSlots() {
        // Both lists get new Tower objects, and refreshSlots then points the slots at the new
        // ones.
        this.skills.removeAllElements();
        this.upgrades.removeAllElements();

        Tower tower;
        int i;
        for(i = 0; i < 6; ++i) {
            // Entry 0 of each pair marks the skill as unlocked when it equals 1, and entry 1 is
            // its level.
            if (this.skillLevels[i][0] == 1) {
                (tower = new Tower(i, this.owner)).setLevel(this.skillLevels[i][1]);
                this.skills.addElement(tower);
            }
        }

        // Upgrades hold the next level of every skill, unlocked or not, while that level is inside
        // Tower.priceTable.
        for(i = 0; i < 6; ++i) {
            // If priceTable[i] has 10 entries, a skill at level 9 gets no upgrade because 10 is
            // not below 10.
            if (this.skillLevels[i][1] + 1 < Tower.priceTable[i].length) {
                (tower = new Tower(i, this.owner)).setLevel(this.skillLevels[i][1] + 1);
                this.upgrades.addElement(tower);
            }
        }

        this.refreshSlots();
    }

    private void refreshSlots() {
        for(int i = 0; i < 4; ++i) {
            int id = this.slotBits >> (i << 2) & 15;
            System.out.println("id " + id);
            if (id != 0) {
                --id;
                if (this.slots[i] != null) {
                    this.slots[i] = null;
                }

                // The search does not stop at a match, so if several skills share a type the last
                // one wins; if none match, the slot stays null.
                for(int j = 0; j < this.skills.size(); ++j) {
                    Tower tower;
                    if ((tower = (Tower)this.skills.elementAt(j)).getType() == id) {
                        this.slots[i] = tower;
                        this.slots[i].loadSprite();
                    }
                }
            } else if (this.slots[i] != null) {
                this.slots[i] = null;
            }
        }

    }

    public final Vector getSkills() {
        // The live Vector is returned rather than a copy.
        return this.skills;
    }

    public final Vector getUpgrades() {
        return this.upgrades;
    }
}
