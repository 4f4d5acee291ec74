/*
 * Runs two kinds of object from one class: an enemy that a timed, random state machine drives, and
 * a projectile that an enemy's weapon spawns. projectileKind is -1 for an enemy and 0, 1 or 2 for
 * a projectile, and changeState, update and strike each branch on it. An enemy decodes its ids
 * from a packed value, scales its stats to the player's level, and then each frame cycles from
 * idle to movement or attack, into hit states and finally death, where it spawns a drop and may
 * open doors. A projectile copies its owner's position, facing, damage stat and state, follows one
 * of three paths and strikes the target until it ends in state 6 and removes itself. Both read the
 * shared player target and the static chance tables, whose rows are chosen by the target's
 * getStateCode().
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Monster extends Snake {
    /**
     * -1 marks an enemy. A projectile uses 0 for a straight path, 1 for a slope that drops two
     * pixels for every three travelled, and 2 for an arc driven by bounceSpeed.
     */
    private int projectileKind = -1;
    /**
     * Spawn point of a projectile. Path kinds 1 and 2 measure their drop from startY, and strike
     * checks rows against startY instead of the current y.
     */
    private int startX;
    private int startY;
    /**
     * Vertical speed for the kind 2 arc. It starts at -10 and grows by 2 each frame, so the y
     * offsets run -10, -18, -24, -28, -30, -30, -28 and so on: the projectile rises and then
     * falls.
     */
    private int bounceSpeed = 0;
    /**
     * Set from getInt(9) in the public constructor, where 2 means armored and 1 means fast. A
     * boss, type 10, gets neither.
     */
    private boolean isArmored;
    private boolean isFast;

    /**
     * The three ids come from one packed getInt(7) value: millions, thousands and units.
     */
    private int monsterId;
    private int weaponId;
    private int secondWeaponId;
    private int hp;

    /**
     * Horizontal stand-off distance for each monsterId, with 18 entries for ids 0 to 17. Approach
     * movement stops inside it, and the short-range attack check allows it plus 10 pixels.
     */
    private static int[] attackRanges = {40, 40, 150, 40, 40, 100, 100, 40, 40, 100, 40, 60, 40, 40, 40, 40, 100, 100};

    /**
     * Time spent in the current idle or movement phase. It is compared with aiDelay, which each
     * phase sets to a new random length.
     */
    private long elapsedTime = 0L;
    private long aiDelay = Util.randomRange(1000, 5000);

    /**
     * Movement mode 0 to 4, chosen in idle from the cumulative actionChances row. subAction holds
     * the direction 1 to 8 used by mode 0.
     */
    private int attackMode;
    /**
     * 0 when the monster starts at or to the right of the target, 1 when it starts to the left.
     * Mode 2 keeps moving further out to that side.
     */
    private int startSide;
    /**
     * Rows are indexed by target.getStateCode(). Only column 0 is read: it is the chance for a
     * short-range attack check to pass.
     */
    private static int[][] engageChances;
    /**
     * Each row holds cumulative thresholds that pick attackMode. Column 0 is also the pass chance
     * for the long-range check.
     */
    private static int[][] actionChances;
    private int subAction;
    private GameWorld target;
    /**
     * -1 when no flash is running. Otherwise it counts up in paintEffects while the monster is in
     * state 5.
     */
    private int hitFlash = -1;

    // Projectile fired by an owner monster
    private Monster(Entity template, Monster owner, TileMap map, int projectileKind) {
        // Starts at the owner's position. Speed and row are set below from the owner's facing,
        // where 2 is left.
        super(template, owner.x, owner.y, map);
        this.projectileKind = projectileKind;
        this.facing = owner.facing;
        this.startX = owner.x;
        this.startY = owner.y;
        if (this.facing == 2) {
            this.setSpeed(-10);
            this.setRow(2);
        } else {
            this.setSpeed(10);
            this.setRow(0);
        }

        // Kind 2 also sets its starting arc speed. Then, like every kind, it takes the owner's
        // attack stat 2 as its damage and the owner's current attack state. That state is 2, 3 or
        // 4, so update takes the moving branch at once.
        switch (projectileKind) {
            case 2:
                this.bounceSpeed = -10;
            default:
                this.setStat(2, owner.getStat(2));
                this.changeState(owner.getState());
                this.target = (GameWorld) this.getMap().getPlayer();
        }
    }

    public Monster(Entity template, int x, int y, TileMap map) {
        super(template, x, y, map);
        // The checks run in this order, so a boss is never also marked armored or fast.
        if (this.type == 10) {
            this.setBoss(true);
        } else if (this.getInt(9) == 2) {
            this.isArmored = true;
        } else if (this.getInt(9) == 1) {
            this.isFast = true;
        }

        // For example, 5012034 gives monsterId 5, secondWeaponId 12 and weaponId 34. A monsterId
        // of 18 or more would index past attackRanges.
        this.monsterId = this.getInt(7) / 1000000;
        this.secondWeaponId = this.getInt(7) / 1000 % 1000;
        this.weaponId = this.getInt(7) % 1000;
        this.setSpeed(5);
        this.target = (GameWorld) this.getMap().getPlayer();
        // The level is clamped to the map's [min, max] pair in levelRequirements. Between those
        // bounds it is the player's level plus difficulty, and that sum is not clamped again. With
        // bounds 3..8, player level 5 and difficulty 1, the level is 6.
        int level;
        if (this.target.getStat(0) <= this.target.levelRequirements[this.target.mapIndex][0]) {
            level = this.target.levelRequirements[this.target.mapIndex][0];
        } else if (this.target.getStat(0) >= this.target.levelRequirements[this.target.mapIndex][1]) {
            level = this.target.levelRequirements[this.target.mapIndex][1];
        } else {
            level = this.target.getStat(0) + this.target.difficulty;
        }

        // Only one bonus applies, checked in this order: fast gives +1, armored +2, boss +3.
        // Type 10 makes the monster the boss earlier, so it never becomes armored or fast.
        if (this.isFast) {
            this.applyLevel(level + 1);
        } else if (this.isArmored) {
            this.applyLevel(level + 2);
        } else if (this.isBoss()) {
            this.applyLevel(level + 3);
        } else {
            this.applyLevel(level);
        }

        // hp, the remaining hit points, is copied after scaling. States 5 and 7
        // move to the death state once it reaches 0.
        this.hp = this.getStat(1);
        // State 0 resets the AI timer and picks an idle pause of 500 to 3000.
        this.changeState(0);
        System.out.println("monster_id " + this.monsterId + " levle = " + this.getStat(0) + " " + this.getString(10) + " " + this.hp + "weapon_id_1 " + this.weaponId);
    }

    /**
     * Level 1 keeps the template's stats. Any other level grows stat 1 (hit points) by 60 per
     * level, stat 2 (attack) by 10 per level, and sets stats 5 and 8, the experience and gold paid
     * at death. All four are then multiplied by scale percent. Example: stat6=2 and stat9=5 give
     * scale 110, so level 4 with base stat 1 of 100 becomes (100+180)*110/100 = 308. A second call
     * builds on the stats already scaled.
     */
    public final void applyLevel(int level) {
        if (level != 1) {
            int scale = 100 + this.getStat(6) * this.getStat(9);
            this.setStat(0, level);
            this.setStat(1, (this.getStat(1) + (level - 1) * 60) * scale / 100);
            this.setStat(2, (this.getStat(2) + (level - 1) * 10) * scale / 100);
            this.setStat(5, (level * 5 + 5) * scale / 100);
            this.setStat(8, (level * 5 + 5) * scale / 100);
            this.hp = this.getStat(1);
        }
    }

    /**
     * The flag is ignored. Every call restarts the flash counter at its first step.
     */
    public final void startFlash(boolean flag) {
        this.hitFlash = 0;
    }

    public final void changeState(int state) {
        // The base class switches state first, so getState() below reads the new state.
        super.changeState(state);
        // Projectiles, where projectileKind is not -1, only move one frame forward when they enter state 6.
        // All the behaviour below is for monsters.
        if (this.projectileKind != -1) {
            switch (this.getState()) {
                case 6:
                    // Moves the projectile to the next animation row, the one after its travel
                    // row.
                    this.setRow(this.row + 1);
                default:
            }
        } else {
            int frameOffset;
            switch (this.getState()) {
                case 0:
                    // Entering idle restarts the timer and picks a new idle length.
                    this.elapsedTime = 0L;
                    this.aiDelay = Util.randomRange(500, 3000);
                    this.setFacingRow(0);
                    break;
                case 1:
                    this.setFacingRow(1);
                    break;
                case 2:
                    this.setFacingRow(2);
                    break;
                case 5:
                    // A hit restarts the flash and shows the hurt row 3, or row 8 when facing
                    // left.
                    this.hitFlash = 0;
                    this.setFacingRow(3);
                    break;
                case 3:
                case 4:
                case 7:
                default:
                    break;
                case 6:
                    // Type 23 only picks a death row that depends on which side of the target it
                    // stands. It returns before the rewards, the kill count and the kill callback.
                    if (this.type == 23) {
                        frameOffset = 0;
                        if (this.objId == 229 || this.objId == 230) {
                            frameOffset = this.x > this.target.x ? 4 : 0;
                            this.setFacingRow(frameOffset);
                            break;
                        } else if (this.objId == 232) {
                            frameOffset = this.x > this.target.x ? 5 : 0;
                            this.setFacingRow(frameOffset);
                            break;
                        } else if (this.objId == 237 || this.objId == 238) {
                            frameOffset = this.x > this.target.x ? 2 : 0;
                            this.setFacingRow(frameOffset + 1);
                            break;
                        }
                        break;
                    }

                    // Faces the target so the death row matches the side it was hit from.
                    if (this.x > this.target.x) {
                        this.facing = 2;
                    } else {
                        this.facing = 1;
                    }

                    // Gold (stat 8) and experience (stat 5) are paid only while the target's
                    // getInt(0) is below 30. The kill is counted either way.
                    if (this.target.getInt(0) < 30) {
                        this.target.addGold(this.getStat(8));
                        this.target.gainExp(this.getStat(5));
                    }

                    this.target.incrementKillCount();
                    this.target.onMonsterKilled(this);
                    // Death row 4, or 9 when facing left.
                    this.setFacingRow(4);
            }
        }

    }

    public final int getHp() {
        return this.hp;
    }

    public final void setHp(int hp) {
        this.hp = hp;
    }

    /**
     * A weapon id of 0 fires nothing. Otherwise the id is looked up as a map template, and a
     * projectile built from it is added to the map, owned by this monster.
     */
    private void fireWeapon(int weapon, int projectileKind) {
        if (weapon != 0) {
            Entity template = this.getMap().findById(weapon);
            this.getMap().addEntity(new Monster(template, this, this.getMap(), projectileKind));
        }

    }

    /**
     * Each move step is undone when it collides with a non-passable entity. Hitting a blocked edge or
     * bumping into something sends the monster back to idle. Upward moves stop at y 190.
     */
    private void moveUp() {
        Entity blocker = null;
        // While GameData.isFrozen() is true, the method does nothing at all, not even the switch
        // back to idle.
        if (!GameData.isFrozen()) {
            Entity hit = null;
            if (this.y > 190) {
                this.y -= this.getSpeed();
                if ((hit = this.getMap().findCollision(this)) == null) {
                    return;
                }

                if (isPassable(hit.type)) {
                    return;
                }

                this.y += this.getSpeed();
            }

            this.changeState(0);
        }
    }

    private void moveDown() {
        Entity hit = null;
        // The lower limit is the map height minus 20, matching the 20-pixel margins on the other
        // edges.
        if (this.y < this.getMap().getHeight() - 20) {
            this.y += this.getSpeed();
            if ((hit = this.getMap().findCollision(this)) == null) {
                return;
            }

            if (isPassable(hit.type)) {
                return;
            }

            this.y -= this.getSpeed();
        }

        this.changeState(0);
    }

    private void moveLeft() {
        Entity hit = null;
        // Unlike moveUp, the three other moves ignore the frozen flag.
        if (this.x > 20) {
            this.x -= this.getSpeed();
            if ((hit = this.getMap().findCollision(this)) == null) {
                return;
            }

            if (isPassable(hit.type)) {
                return;
            }

            this.x += this.getSpeed();
        }

        this.changeState(0);
    }

    private void moveRight() {
        Entity hit = null;
        if (this.x < this.getMap().getWidth() - 20) {
            this.x += this.getSpeed();
            if ((hit = this.getMap().findCollision(this)) == null) {
                return;
            }

            if (isPassable(hit.type)) {
                return;
            }

            this.x -= this.getSpeed();
        }

        this.changeState(0);
    }

    /**
     * Projectiles and monsters share this update but follow separate paths, chosen by projectileKind.
     */
    public final void update(long delta) {
        int roll;
        if (this.projectileKind != -1) {
            // The base class advances the animation before the projectile moves, so state 6 can be
            // reached this frame.
            super.update(delta);
            switch (this.getState()) {
                case 2:
                case 3:
                case 4:
                    switch (this.projectileKind) {
                        case 0:
                            // Compares screen space, the world x plus scroll. A projectile ends
                            // once it is more than 240 pixels off the left while moving left, or
                            // past 480 while moving right.
                            if (this.getX() + this.getMap().getScrollX() < -240 && this.getFacing() == 2) {
                                this.changeState(6);
                            } else if (this.getX() + this.getMap().getScrollX() > 480 && this.getFacing() == 1) {
                                this.changeState(6);
                            } else {
                                this.setX(this.getX() + this.getSpeed());
                            }
                            break;
                        case 1:
                            if (this.getX() + this.getMap().getScrollX() < -240 && this.getFacing() == 2) {
                                this.changeState(6);
                            } else if (this.getY() - this.startY > 65) {
                                this.changeState(6);
                            } else {
                                this.setX(this.getX() + this.getSpeed());
                                this.setY(this.startY + (Util.absValue(this.getX() - this.startX) << 1) / 3);
                            }
                            break;
                        case 2:
                            if (this.getX() + this.getMap().getScrollX() < -240 && this.getFacing() == 2) {
                                this.changeState(6);
                            } else if (this.getY() - this.startY > 50) {
                                this.changeState(6);
                            } else {
                                this.setX(this.getX() + this.getSpeed());
                                this.setY(this.getY() + this.bounceSpeed);
                                this.bounceSpeed += 2;
                            }
                    }

                    // Runs after each move while the projectile flies. A hit switches it to state
                    // 6.
                    this.strike();
                case 5:
                default:
                    break;
                case 6:
                    // The projectile leaves the map only when its state 6 animation ends.
                    if (this.isLastFrame()) {
                        this.getMap().removeEntity(this);
                    }
            }
        } else if (Math.abs(this.getX() - this.target.getX()) < 300 || this.getState() == 6) {
            super.update(delta);
            this.elapsedTime += delta;
            switch (this.getState()) {
                case 0:
                    // Type 23 never leaves idle by itself.
                    if (this.getType() != 23 && this.elapsedTime > this.aiDelay) {
                        // Picks the first column whose cumulative threshold is above the roll.
                        // With row {35,70,80,95,100}, a roll of 50 gives mode 1. A roll that is
                        // below no threshold leaves attackMode as it was.
                        roll = Util.randomRange(1, 100);

                        for (int i = 0; i < 5; i++) {
                            if (roll < actionChances[this.target.getStateCode()][i]) {
                                this.attackMode = i;
                                break;
                            }
                        }

                        // An attack that starts here takes priority over movement. Only when
                        // chooseAction starts nothing is a movement phase set up.
                        if (!this.chooseAction()) {
                            switch (this.attackMode) {
                                case 0:
                                    // 1 up, 2 down, 3 left, 4 right, 5 to 8 diagonals. Directions
                                    // with a left part face left (2), those with a right part face
                                    // right (1), and pure up or down keep the current facing.
                                    this.subAction = Util.randomRange(1, 8);
                                    switch (this.subAction) {
                                        case 3:
                                        case 5:
                                        case 6:
                                            this.setFacing(2);
                                            break;
                                        case 4:
                                        case 7:
                                        case 8:
                                            this.setFacing(1);
                                    }

                                    this.setFacingRow(1);
                                    break;
                                case 1:
                                default:
                                    break;
                                case 2:
                                    // startSide records which side the monster starts from, so mode 2
                                    // keeps retreating away from the target.
                                    if (this.getX() < this.target.getX()) {
                                        this.startSide = 1;
                                    } else {
                                        this.startSide = 0;
                                    }
                            }

                            // The movement phase lasts 1500 to 3500. elapsedTime is reset here
                            // because changeState(1) does not reset it.
                            this.elapsedTime = 0L;
                            this.aiDelay = Util.randomRange(1500, 3500);
                            this.changeState(1);
                        }
                    }
                    break;
                case 1:
                    boolean moved = false;
                    switch (this.attackMode) {
                        case 0:
                            switch (this.subAction) {
                                // Each step may send the monster back to idle when it is blocked.
                                // In the diagonals the second step still runs after that.
                                case 1:
                                    this.moveUp();
                                    break;
                                case 2:
                                    this.moveDown();
                                    break;
                                case 3:
                                    this.moveLeft();
                                    break;
                                case 4:
                                    this.moveRight();
                                    break;
                                case 5:
                                    this.moveUp();
                                    this.moveLeft();
                                    break;
                                case 6:
                                    this.moveDown();
                                    this.moveLeft();
                                    break;
                                case 7:
                                    this.moveDown();
                                    this.moveRight();
                                    break;
                                case 8:
                                    this.moveUp();
                                    this.moveRight();
                            }
                            break;
                        case 1:
                            moved = false;
                            // Mode 1 approaches until it is within attackRanges horizontally and
                            // within 13 pixels vertically. Row 1 is the right-facing walk and row
                            // 6 the left-facing walk. Facing is set only when the walk row is not
                            // already shown.
                            if (this.getX() < this.target.getX() - attackRanges[this.monsterId]) {
                                if (this.getRow() != 1) {
                                    this.setFacing(1);
                                    this.setFacingRow(1);
                                }

                                this.moveRight();
                                moved = true;
                            } else if (this.getX() > this.target.getX() + attackRanges[this.monsterId]) {
                                if (this.getRow() != 6) {
                                    this.setFacing(2);
                                    this.setFacingRow(1);
                                }

                                this.moveLeft();
                                moved = true;
                            }

                            if (this.getY() > this.target.getY() + 13) {
                                if (this.getRow() != 6 && this.getRow() != 1) {
                                    this.setFacingRow(1);
                                }

                                this.moveUp();
                                moved = true;
                            } else if (this.getY() < this.target.getY() - 13) {
                                if (this.getRow() != 6 && this.getRow() != 1) {
                                    this.setFacingRow(1);
                                }

                                this.moveDown();
                                moved = true;
                            }

                            // It tries to attack every frame. Once it is in place with no attack
                            // started, it returns to idle.
                            if (!this.chooseAction() && !moved) {
                                this.changeState(0);
                            }
                            break;
                        case 2:
                            moved = false;
                            // Mode 2 moves away to its starting side until it is at least
                            // attackRanges beyond the target, using the base class step methods
                            // instead of the local moves.
                            if (this.startSide == 0) {
                                if (this.getX() < this.target.getX() + attackRanges[this.monsterId]) {
                                    if (this.getRow() != 1) {
                                        this.setFacing(1);
                                        this.setFacingRow(1);
                                    }

                                    this.stepRight();
                                    moved = true;
                                }
                            } else if (this.startSide == 1 && this.getX() > this.target.getX() - attackRanges[this.monsterId]) {
                                if (this.getRow() != 6) {
                                    this.setFacing(2);
                                    this.setFacingRow(1);
                                }

                                this.stepLeft();
                                moved = true;
                            }

                            if (this.getY() > this.target.getY() + 13) {
                                if (this.getRow() != 6 && this.getRow() != 1) {
                                    this.setFacingRow(1);
                                }

                                this.stepUp();
                                moved = true;
                            } else if (this.getY() < this.target.getY() - 13) {
                                if (this.getRow() != 6 && this.getRow() != 1) {
                                    this.setFacingRow(1);
                                }

                                this.stepDown();
                                moved = true;
                            }

                            if (!moved) {
                                this.changeState(0);
                            }
                            break;
                        // Mode 3 is a skipped turn: it returns to idle straight away.
                        case 3:
                            this.changeState(0);
                            break;
                        case 4:
                            // Mode 4 retreats: a monster to the right of the target moves further
                            // right, one to the left moves further left. It only stops when the
                            // phase time runs out.
                            if (this.getX() > this.target.getX()) {
                                if (this.getRow() != 1) {
                                    this.setFacing(1);
                                    this.setFacingRow(1);
                                }

                                this.moveRight();
                            } else if (this.getX() < this.target.getX()) {
                                if (this.getRow() != 6) {
                                    this.setFacing(2);
                                    this.setFacingRow(1);
                                }

                                this.moveLeft();
                            }
                    }

                    // Each movement mode ends once its phase time runs out, even if its goal has
                    // not been reached.
                    if (this.elapsedTime > this.aiDelay) {
                        this.changeState(0);
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    // All three attack states share one handler. It decides per monsterId what to
                    // fire and when to return to idle.
                    this.fireAttacks();
                    break;
                case 5:
                    // A hit ends at its last frame: death if hp is 0 or less, idle otherwise.
                    if (this.isLastFrame()) {
                        if (this.getHp() <= 0) {
                            this.changeState(6);
                        } else {
                            this.changeState(0);
                        }
                    }
                    break;
                case 6:
                    if (this.isLastFrame()) {
                        // Objects 237 and 238 are not removed. They return to idle with row 5 or 0
                        // set directly, and the door check is skipped.
                        if (this.getObjId() == 237 || this.getObjId() == 238) {
                            this.changeState(0);
                            this.setRow(this.getFacing() == 2 ? 5 : 0);
                            return;
                        }

                        int dropEnabled = 1;
                        roll = Util.randomRange(0, 100);
                        if (dropEnabled != 0) {
                            int itemIndex;
                            // Roll 0..100. Below 50 with a matching quest item, that item drops.
                            // Otherwise below 10 gives equipment, below 60 a consumable, and
                            // anything else gold. Example: a roll of 5 with no quest match drops
                            // equipment, and with a match it drops the quest item.
                            if (roll < 50 && (itemIndex = this.findMatchingItem()) != -1) {
                                ItemSlot item = new ItemSlot((ItemSlot) GameData.questItemTemplates.elementAt(itemIndex), this.getX() - 10, this.getY() - 10);
                                this.target.drops.addElement(item);
                                if (item.getMaxStack() == 1 && roll < 30) {
                                    this.getMap().addEntity(item);
                                } else {
                                    this.getMap().addEntity(item);
                                }
                            } else if (roll < 10) {
                                // The equipment tier comes from rollDropTier, and rollUpgrade uses
                                // the player's level.
                                EquipSlot equip = new EquipSlot((EquipSlot) GameData.equipTemplates.elementAt(rollDropTier()), this.getX() - 10, this.getY() - 10);
                                equip.rollUpgrade(this.target.getStat(0));
                                this.getMap().addEntity(equip);
                                this.target.drops.addElement(equip);
                            } else if (roll < 60) {
                                // One of the item templates 0 to 11 is copied at the monster's
                                // spot.
                                TimedSlot timed = (TimedSlot) GameData.itemTemplates.elementAt(Util.randomRange(0, 11));
                                timed = new TimedSlot(timed, this.getX() - 10, this.getY() - 10);
                                this.getMap().addEntity(timed);
                                this.target.drops.addElement(timed);
                            } else {
                                TimedSlot goldDrop = (TimedSlot) GameData.itemTemplates.elementAt(13);
                                goldDrop = new TimedSlot(goldDrop, this.getX() - 10, this.getY() - 10);
                                // Gold is stat 8 times 80 to 120 percent. With stat 8 at 30 that
                                // is 24 to 36.
                                goldDrop.setValueAt(3, this.getStat(8) * Util.randomRange(80, 120) / 100);
                                this.getMap().addEntity(goldDrop);
                                this.target.drops.addElement(goldDrop);
                            }

                            // The monster leaves the map only after its drop is placed and
                            // recorded in target.drops.
                            this.getMap().removeEntity(this);
                        }

                        // When no hazard is left on the map, the attack finishes.
                        if (this.areAllClear()) {
                            this.openDoors();
                        }
                    }
                    break;
                case 7:
                    // Like state 5, but a survivor moves on to state 8 before idling.
                    if (this.isLastFrame()) {
                        if (this.getHp() <= 0) {
                            this.changeState(6);
                        } else {
                            this.changeState(8);
                        }

                        // nextRow is set after the state change, so the new state cannot overwrite
                        // it.
                        this.nextRow = 3;
                    }
                    break;
                case 8:
                    if (this.isLastFrame()) {
                        this.changeState(0);
                    }
            }
        }

    }

    /**
     * Each monsterId has its own weighted choice of attack state 2, 3 or 4. Every branch also
     * needs isTargetInRange, which rolls its own chance and turns the monster toward the target.
     * For id 2, a roll of 75 tries state 3 and a roll of 95 tries nothing. Where the same check
     * repeats in an else branch, the second call is a fresh random roll. Returns true only when a
     * state change was made. Ids not listed, such as 0, never attack.
     */
    private boolean chooseAction() {
        boolean chosen = false;
        int roll;
        switch (this.monsterId) {
            case 1:
                if ((roll = Util.randomRange(0, 100)) < 70) {
                    if (this.isTargetInRange(this.target, false)) {
                        this.changeState(2);
                        chosen = true;
                    }
                } else if (this.isTargetInRange(this.target, false)) {
                    this.changeState(3);
                    chosen = true;
                }
                break;
            case 2:
                if ((roll = Util.randomRange(0, 100)) < 60) {
                    if (this.isTargetInRange(this.target, false)) {
                        this.changeState(2);
                        chosen = true;
                    }
                } else if (roll < 90 && this.isTargetInRange(this.target, false)) {
                    this.changeState(3);
                    chosen = true;
                }
                break;
            case 3:
                if ((roll = Util.randomRange(0, 100)) < 50) {
                    if (this.isTargetInRange(this.target, false)) {
                        this.changeState(2);
                        chosen = true;
                    }
                } else if (roll < 70) {
                    if (this.isTargetInRange(this.target, false)) {
                        this.changeState(3);
                        chosen = true;
                    }
                } else if (this.isTargetInRange(this.target, false)) {
                    this.changeState(4);
                    chosen = true;
                }
                break;
            case 4:
                if ((roll = Util.randomRange(0, 100)) < 60) {
                    if (this.isTargetInRange(this.target, false)) {
                        this.changeState(2);
                        chosen = true;
                    }
                } else if (this.isTargetInRange(this.target, false)) {
                    this.changeState(3);
                    chosen = true;
                }
                break;
            case 5:
                if ((roll = Util.randomRange(0, 100)) < 50) {
                    if (this.isTargetInRange(this.target, false)) {
                        this.changeState(2);
                        chosen = true;
                    }
                } else if (roll < 75) {
                    if (this.isTargetInRange(this.target, false)) {
                        this.changeState(3);
                        chosen = true;
                    }
                } else if (this.isTargetInRange(this.target, false)) {
                    this.changeState(4);
                    chosen = true;
                }
                break;
            case 6:
                if ((roll = Util.randomRange(0, 100)) < 60) {
                    if (this.isTargetInRange(this.target, false)) {
                        this.changeState(2);
                        chosen = true;
                    }
                } else if (roll < 100) {
                    // Id 6 uses the 160-pixel long-range check for its state 3 attack.
                    if (this.isTargetInRange(this.target, true)) {
                        this.changeState(3);
                        chosen = true;
                    }
                }
                break;
            case 7:
                if ((roll = Util.randomRange(0, 100)) < 60) {
                    if (this.isTargetInRange(this.target, false)) {
                        this.changeState(2);
                        chosen = true;
                    }
                } else if (this.isTargetInRange(this.target, false)) {
                    this.changeState(3);
                    chosen = true;
                }
                break;
            case 8:
                if ((roll = Util.randomRange(0, 100)) < 50) {
                    if (this.isTargetInRange(this.target, false)) {
                        this.changeState(2);
                        chosen = true;
                    }
                } else if (roll < 85) {
                    if (this.isTargetInRange(this.target, false)) {
                        this.changeState(3);
                        chosen = true;
                    }
                }
                break;
            case 9:
                if (this.isTargetInRange(this.target, false)) {
                    this.changeState(2);
                    chosen = true;
                } else if (this.isTargetInRange(this.target, false)) {
                    this.changeState(3);
                    chosen = true;
                }
                break;
            case 10:
                if (this.isTargetInRange(this.target, true)) {
                    this.changeState(2);
                    chosen = true;
                } else if (this.isTargetInRange(this.target, true)) {
                    this.changeState(3);
                    chosen = true;
                }
                break;
            case 11:
                if (this.isTargetInRange(this.target, true)) {
                    this.changeState(2);
                    chosen = true;
                } else if (this.isTargetInRange(this.target, true)) {
                    this.changeState(3);
                    chosen = true;
                }
                break;
            case 12:
                if ((roll = Util.randomRange(0, 100)) < 50) {
                    if (this.isTargetInRange(this.target, false)) {
                        this.changeState(2);
                        chosen = true;
                    }
                } else if (this.isTargetInRange(this.target, false)) {
                    this.changeState(3);
                    chosen = true;
                }
                break;
            case 13:
                if (this.isTargetInRange(this.target, false)) {
                    this.changeState(2);
                    chosen = true;
                } else if (this.isTargetInRange(this.target, true)) {
                    this.changeState(3);
                    chosen = true;
                } else if (this.isTargetInRange(this.target, true)) {
                    this.changeState(4);
                    chosen = true;
                }
                break;
            case 14:
            case 15:
                if (this.isTargetInRange(this.target, false)) {
                    this.changeState(2);
                    chosen = true;
                } else if (this.isTargetInRange(this.target, false)) {
                    this.changeState(3);
                    chosen = true;
                }
                break;
            case 16:
                if (this.isTargetInRange(this.target, false)) {
                    this.changeState(2);
                    chosen = true;
                } else if (this.isTargetInRange(this.target, false)) {
                    this.changeState(3);
                    chosen = true;
                } else if (this.isTargetInRange(this.target, true)) {
                    this.changeState(4);
                    chosen = true;
                }
                break;
            case 17:
                if ((roll = Util.randomRange(0, 100)) < 65) {
                    if (this.isTargetInRange(this.target, true)) {
                        this.changeState(2);
                        chosen = true;
                    }
                } else if (this.isTargetInRange(this.target, true)) {
                    this.changeState(3);
                    chosen = true;
                }
        }

        return chosen;
    }

    /**
     * Ranged attacks fire a projectile while getAttackStage() returns 2, and melee attacks call
     * strike every frame of the state. Kinds passed to fireWeapon: 0 straight, 1 slope, 2 arc. Ids
     * not listed fire nothing but still return to idle below.
     */
    private void fireAttacks() {
        switch (this.monsterId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 12:
            case 14:
                switch (this.getState()) {
                    case 2:
                    case 3:
                        if (this.getAttackStage() == 2) {
                            this.fireWeapon(this.weaponId, 0);
                        }
                    default:
                        break;
                }
                break;
            case 6:
                switch (this.getState()) {
                    case 2:
                        this.strike();
                        break;
                    case 3:
                        if (this.getAttackStage() == 2) {
                            this.fireWeapon(this.weaponId, 0);
                        }
                }
                break;
            case 10:
                switch (this.getState()) {
                    case 2:
                        if (this.getAttackStage() == 2) {
                            this.fireWeapon(this.weaponId, 0);
                        }
                        break;
                    case 3:
                        if (this.getAttackStage() == 2) {
                            // Id 10's second attack fires its second weapon along the arc path.
                            this.fireWeapon(this.secondWeaponId, 2);
                        }
                }
                break;
            case 11:
                switch (this.getState()) {
                    case 2:
                        if (this.getAttackStage() == 2) {
                            this.fireWeapon(this.weaponId, 0);
                        }
                        break;
                    case 3:
                        if (this.getAttackStage() == 2) {
                            this.fireWeapon(this.secondWeaponId, 1);
                        }
                }
                break;
            case 13:
                switch (this.getState()) {
                    case 2:
                        this.strike();
                        break;
                    case 3:
                        if (this.getAttackStage() == 2) {
                            this.fireWeapon(this.weaponId, 0);
                        }
                        break;
                    case 4:
                        if (this.getAttackStage() == 2) {
                            this.fireWeapon(this.secondWeaponId, 2);
                        }
                }
                break;
            case 15:
                switch (this.getState()) {
                    case 2:
                    case 3:
                    case 4:
                        this.strike();
                    default:
                        break;
                }
                break;
            case 16:
                switch (this.getState()) {
                    case 2:
                    case 3:
                        this.strike();
                        break;
                    case 4:
                        if (this.getAttackStage() == 2) {
                            this.fireWeapon(this.weaponId, 1);
                        }
                }
                break;
            case 17:
                switch (this.getState()) {
                    case 2:
                        if (this.getAttackStage() == 2) {
                            this.fireWeapon(this.weaponId, 0);
                        }
                        break;
                    case 3:
                        if (this.getAttackStage() == 2) {
                            this.fireWeapon(this.secondWeaponId, 0);
                        }
                }
        }

        // Every attack state ends at its last frame, whatever the monster fired.
        if (this.isLastFrame()) {
            this.changeState(0);
        }

    }

    /**
     * Splits a roll of 0..100 into tiers 0 to 4 with cut points at 20, 52, 68 and 84. A roll of 60
     * gives tier 2.
     */
    private static int rollDropTier() {
        int roll = Util.randomRange(0, 100);
        return roll < 20 ? 0 : (roll < 52 ? 1 : (roll < 68 ? 2 : (roll < 84 ? 3 : 4)));
    }

    /**
     * Collects each id that is both a target mission id and one of this monster's record values.
     * An id that matches several times appears several times, which weights the random pick.
     * Returns the index of the quest item template with that objId (the last one if several share
     * it), or -1 when nothing matches.
     */
    private int findMatchingItem() {
        int result = -1;
        Vector v = new Vector(0, 1);

        for (int i = 0; i < this.target.getMissionTargets().size(); ++i) {
            int id1 = Integer.parseInt(this.target.getMissionTargets().elementAt(i).toString());
            System.out.println(" id1 " + id1);

            for (int j = 0; j < this.getRecordValues().size(); ++j) {
                int id2 = Integer.parseInt(this.getRecordValues().elementAt(j).toString());
                System.out.println(" id2 " + id2);
                if (id1 == id2) {
                    v.addElement(Integer.toString(id1));
                }
            }
        }

        if (v.size() != 0) {
            int id = Integer.parseInt(v.elementAt(Util.randomRange(0, v.size() - 1)).toString());

            for (int k = 0; k < GameData.questItemTemplates.size(); ++k) {
                ItemSlot slot = (ItemSlot) GameData.questItemTemplates.elementAt(k);
                if (id == slot.objId) {
                    result = k;
                }
            }
        }

        return result;
    }

    private void strike() {
        // Both must be within 13 pixels vertically of the target. A projectile compares its spawn
        // row, so its arc or slope does not change this test.
        if (this.projectileKind != -1) {
            if (Util.absValue(this.startY - this.target.y) > 13) {
                return;
            }
        } else if (Util.absValue(this.y - this.target.y) > 13) {
            return;
        }

        // Each attack box is offset by the position and tested against the target's defence area.
        // The loop has no break, so one call can land more than one box.
        for (int i = 0; i < this.getAttackBoxCount(); ++i) {
            int[] area = this.getAttackBox(i);
            if (this.target.hitTestDefence(area[0] + this.x, area[1] + this.y, area[2], area[3])) {
                // The target's stat 9 is the avoid threshold: with 20, rolls of 0 to 20 miss and
                // only rolls above 20 hit.
                if (Util.randomRange(0, 100) > this.target.getStat(9)) {
                    if (this.getAttackStage() == 1) {
                        // Attack stage 1 puts the target into state 8. Any other stage puts it
                        // into state 5.
                        this.target.changeState(8);
                    } else {
                        this.target.changeState(5);
                    }

                    // Damage comes from clampedDelta applied to this attacker's stat 2 and the
                    // target's stat 7.
                    this.target.addHpValue(-clampedDelta(this.getStat(2), this.target.getStat(7)));
                    boolean isProjectile = this.projectileKind != -1;
                    if (isProjectile) {
                        // A projectile that hits ends at once, so it cannot hit again on a later
                        // frame.
                        this.changeState(6);
                    }
                } else {
                    this.target.setAttackWindow(false);
                }
            }
        }

    }

    // Rows facing left are offset by 5
    private void setFacingRow(int row) {
        if (this.facing == 2) {
            // Row 1 becomes 6 when facing left, which is why update checks for rows 1 and 6 as the
            // walk rows.
            row += 5;
        }

        this.setRow(row);
    }

    /**
     * Short range needs fewer than 23 pixels vertically and attackRanges plus 10 horizontally: for
     * monsterId 2 that is 160. Long range uses 160 for every id. A roll must also fall below
     * column 0 of engageChances (short) or actionChances (long). When it passes, the monster turns
     * to face the target.
     */
    private boolean isTargetInRange(Entity other, boolean longRange) {
        boolean inRange = false;
        if (!longRange) {
            if (Math.abs(this.y - other.y) < 23 && Math.abs(this.x - other.x) < attackRanges[this.monsterId] + 10) {
                if (Util.randomRange(1, 100) < engageChances[this.target.getStateCode()][0]) {
                    inRange = true;
                }
            }
        } else if (Math.abs(this.y - other.y) < 23 && Math.abs(this.x - other.x) < 160) {
            if (Util.randomRange(1, 100) < actionChances[this.target.getStateCode()][0]) {
                inRange = true;
            }
        }

        if (inRange) {
            if (this.x > this.target.x) {
                this.facing = 2;
            } else {
                this.facing = 1;
            }
        }

        return inRange;
    }

    /**
     * Scans every map entity. A single entity whose type isHazard accepts keeps the map from
     * counting as clear.
     */
    private boolean areAllClear() {
        Vector entities = this.getMap().getEntities();

        for (int i = 0; i < entities.size(); ++i) {
            Entity entity = (Entity) entities.elementAt(i);
            if (isHazard(entity.type)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Keeps the image name up to its first dot: "orc.png" gives "/orc_icon.png". A name with no
     * dot is used whole.
     */
    public final String getIconPath() {
        String baseName = "";

        for (int i = 0; i < this.imageName.length() && this.imageName.charAt(i) != '.'; ++i) {
            baseName = baseName + this.imageName.charAt(i);
        }

        return "/" + baseName + "_icon.png";
    }

    public final void paintEffects(Graphics g, int offsetX, int offsetY) {
        super.paintEffects(g, offsetX, offsetY);
        // Advances once per paint during state 5. Starting from 0 it becomes 1, 2 and 3, then
        // resets to -1, so the flash lasts three paints.
        if (this.getState() == 5 && this.hitFlash != -1) {
            ++this.hitFlash;
            if (this.hitFlash > 2) {
                this.hitFlash = -1;
            }
        }

    }

    /**
     * A move by 0 returns null. A collision with a non-passable entity undoes the move, and the move
     * is also undone at the 20-pixel edges. The entity that was hit, if any, is returned either
     * way.
     */
    public final Entity moveBy(int dx) {
        if (dx == 0) {
            return null;
        } else {
            this.x += dx;
            Entity hit = this.getMap().findCollision(this);
            if (hit != null && !isPassable(hit.type)) {
                this.x -= dx;
                return hit;
            }

            // The edge check runs after the collision check. With a map width of 480, x 465 and dx
            // 5, x becomes 470, which is past 460, so the move is undone.
            if (this.x < 20 || this.x > this.getMap().getWidth() - 20) {
                this.x -= dx;
            }

            return hit;
        }
    }

    static {
        int[][] weightTable = new int[][]{{20, 45, 65, 85, 100}, {20, 45, 70, 85, 100}, {20, 40, 70, 75, 100}, {30, 50, 70, 80, 100}, {25, 35, 40, 75, 100}};
        // Five rows each, one per target state code that getStateCode() may return.
        engageChances = new int[][]{{60, 100}, {60, 100}, {60, 100}, {60, 100}, {60, 100}};
        // The last column of each row is 100, the cumulative upper bound for the mode roll.
        actionChances = new int[][]{{35, 70, 80, 95, 100}, {35, 70, 85, 95, 100}, {15, 50, 85, 90, 100}, {5, 40, 75, 90, 100}, {25, 35, 40, 75, 100}};

        int[][] pairTable = new int[][]{{70, 100}, {60, 100}, {60, 100}, {60, 100}, {70, 100}};
        int[][] offsetTable = new int[][]{{0, 0}, {16, 125}, {20, 200}, {-8, 200}, {3, 120}, {-5, 244}, {-20, 225}, {-6, 233}, {24, 285}, {0, 196}, {-5, 160}, {-5, 270}, {11, 333}, {1, 224}, {-19, 161}, {6, 166}, {-17, 197}, {10, 249}};
    }


}
