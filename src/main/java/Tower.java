/**
 *
 * 塔类
 */
public final class Tower {

    /**
     * Indexed [type][level], with six rows for types 0–5 and fifteen entries each, so levels 0–14.
     */
    public static final int[][] priceTable = {
        //第0种塔
        {1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29},
        //第1种塔
        {1, 4, 5, 6, 9, 12, 13, 14, 17, 20, 21, 24, 25, 28, 29},
        //第2种塔
        {1, 2, 3, 5, 9, 11, 13, 15, 18, 19, 21, 23, 25, 27, 29},
        //第3种塔
        {1, 2, 5, 6, 9, 10, 13, 16, 17, 20, 21, 23, 26, 27, 29},
        //第4种塔
        {1, 3, 5, 7, 9, 11, 14, 15, 17, 19, 20, 24, 25, 28, 29},
        //第5种塔
        {1, 4, 5, 7, 8, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29}
    };
    //MP 消耗基数
    private int[] baseMpCosts = {3, 5, 7, 15, 3, 10};
    //建立冷却时间
    private int[] cooldownTimes = {1500, 1500, 2000, 3500, 3000, 4000};
    private int type;
    /**
     * Set to type + 9, so types 0–5 give action ids 9–14.
     */
    private int actionId;
    private boolean coolingDown;
    /**
     * Starts at cooldownTimes[type]; setCoolingDown resets it to 0, and update adds each delta
     * while cooling.
     */
    private int cooldown;
    private int level = 0;
    private int mpCost;
    private int price;
    private int upgradeCost;
    private int rotation;
    private Animation sprite = null;
    private GameWorld game;

    
    
    /**
     * game must be set before setLevel, because setLevel calls game.getAttack(). type must be 0–5
     * for cooldownTimes.
     */
    public Tower(int type, GameWorld game) {
        this.game = game;
        this.type = type;
        actionId = this.type + 9;
        // Called with level 0, so price and costs are in place as soon as the tower exists.
        setLevel(level);
        cooldown = cooldownTimes[type];
    }

    public final int getType() {
        return type;
    }

    //设置等级
    public final void setLevel(int theLevel) {
        // The price is the priceTable entry × 100 (types 0–1), × 300 (type 2) or × 250 (types 3–5).
        // Type 0, level 3 gives 7×100=700. The MP cost is base + 1 + 2·level: type 3, level 2 gives
        // 15+1+4=20.
        level = theLevel;
        switch (type) {
            default: {
                break;
            }
            case 0:
            case 1: {
                price = priceTable[type][level]
                        * 100;
                break;
            }
            case 2: {
                price = priceTable[type][level]
                        * 300;
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6: {
                price = priceTable[type][level] * 250;
                break;
            }
            case 7: {
                price = priceTable[type][level]
                        * 400;
            }
        }
       //设置 MP 消耗和升级花费
        mpCost = baseMpCosts[type] + 1 + (level << 1);
        // The upgrade cost scales the game's attack by 115% plus 5% per level, truncated by
        // integer division: attack 200 at level 2 gives 200×125/100 = 250.
        upgradeCost = game.getAttack() * (115 + (level * 5)) / 100;
    }
    //更新冷却时间
    public final void update(long delta) {
        // Once cooldown reaches cooldownTimes[type] (1500 for type 0), coolingDown turns off.
        if (coolingDown) {
            cooldown += delta;
            if (cooldown >= cooldownTimes[type]) {
                coolingDown = false;
            }
        }
    }
    //读取动画
    public final void loadSprite() {
        // Drops the old animation and asks for garbage collection before loading; type 5 keeps an
        // empty Animation, and PetPanel.effectFiles names the file for other types.
        if (sprite != null) {
            sprite = null;
            System.gc();
        }
        sprite = new Animation();
        if (type != 5) {
            sprite.loadAnimation(PetPanel.effectFiles[type]);
        }
    }

    public final boolean isCoolingDown() {
        return coolingDown;
    }

    //设置冷却状态
    public final void setCoolingDown(boolean value) {
        // Resets cooldown to 0 either way; passing true starts a new cooldown that update ends
        // after cooldownTimes[type].
        coolingDown = value;
        cooldown = 0;
    }

    //得到 MP 消耗
    public final int getMpCost() {
        return mpCost;
    }

    public final int getLevel() {
        return level;
    }

    public final int getDisplayLevel() {
        // The shown level is one-based, so level 0 shows as 1.
        return level + 1;
    }

    //获得价格
    public final int getPrice() {
        return price;
    }

    public final int getActionId() {
        return actionId;
    }

    //旋转
    public final void setRotation(int deg) {
        rotation = deg;
    }
}
