import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Snake extends Entity implements UiLabels
{
    private TileMap map;
    private int speed;
    private int step;
    private int[] stats;
    private int state;
    public static boolean finished;
    public static boolean paused;
    public static Vector messages;
    private boolean boss;
    private int effectRate;
    private Vector effects;
    
    public Snake(final Entity baseEntity, final int x, final int y, final TileMap map) {
        super(baseEntity, x, y);
        this.speed = 8;
        this.step = 6;
        this.state = 0;
        this.boss = false;
        this.effectRate = 10;
        this.effects = new Vector(0, 1);
        this.map = map;
        int i = 0;
        // The array has one slot per entry in values, but the loop below fills all but the last,
        // which stays 0.
        this.stats = new int[values.size()];
        // An empty values list leaves stats empty; a non-numeric entry throws
        // NumberFormatException out of the constructor.
        while (i < values.size() - 1) {
            this.stats[i] = Integer.parseInt(values.elementAt(i).toString());
            System.out.println("i " + i + " " + this.stats[i]);
            ++i;
        }
    }
    
    public final int[] getStats() {
        return this.stats;
    }
    
    public final int getStat(final int index) {
        return this.stats[index];
    }
    
    public final void setStat(final int index, final int value) {
        this.stats[index] = value;
    }
    
    public final void addStat(final int index, final int amount) {
        this.stats[index] += amount;
    }
    
    public final int getSpeed() {
        return this.speed;
    }
    
    public final void setSpeed(final int speed) {
        this.speed = speed;
    }
    
    /**
     * The argument is ignored; the vertical step always returns to 6.
     */
    public final void resetStep(final int step) {
        this.step = 6;
    }
    
    public final TileMap getMap() {
        return this.map;
    }
    
    public final void setMap(final TileMap map) {
        this.map = map;
    }
    
    /**
     * The argument is ignored; the snake is always made the boss.
     */
    public final void setBoss(final boolean boss) {
        this.boss = true;
    }
    
    public final boolean isBoss() {
        return this.boss;
    }
    
    /**
     * State 6 on the boss sets every other entity of type 3 or 11 on the map to
     * state 6, sets the timer to 800, fills messages with three empty strings and sets finished.
     */
    public void changeState(final int state) {
        this.state = state;
        if (state == 6 && this.boss) {
            final Vector vector = this.map.getEntities();
            for (int i = 0; i < vector.size(); ++i) {
                final Entity entity;
                // The cast assumes every entity of type 3 or 11 on the map is a Monster; any
                // other class here throws ClassCastException.
                if ((entity = (Entity) vector.elementAt(i)) != this && (entity.type == 3 || entity.type == 11)) {
                    ((Monster)entity).changeState(6);
                }
            }
            GameData.timer = 800;
            // Clearing first keeps messages at exactly three entries however many times state 6 is
            // entered.
            Snake.messages.removeAllElements();
            for (int j = 0; j < 3; ++j) {
                Snake.messages.addElement("");
            }
            Snake.finished = true;
        }
    }
    
    public final int getState() {
        return this.state;
    }
    
    public void applyLevel(final int level) {
    }
    
    public void update(final long delta) {
        super.tick(delta);
    }
    
    /**
     * Each effect is an int array: [0] value shown, [1] x, [2] y, [3] frames left, all relative to
     * the offsetX, offsetY offset.
     */
    public void paintEffects(final Graphics g, final int offsetX, final int offsetY) {
        super.paint(g, offsetX, offsetY);
        for (int i = 0; i < this.effects.size(); ++i) {
            final int[] effect = (int[])this.effects.elementAt(i);
            // Draws the last of 11 equal-width cells of effectImage just left of the digits, one
            // cell width per digit of the value.
            g.drawRegion(GameData.effectImage, GameData.effectImage.getWidth() - GameData.effectImage.getWidth() / 11, 0, GameData.effectImage.getWidth() / 11, GameData.effectImage.getHeight(), 0, effect[1] + offsetX - GameData.digitCount(effect[0]) * (GameData.effectImage.getWidth() / 11), effect[2] + offsetY, Graphics.VCENTER | Graphics.RIGHT);
            GameData.drawDigits(g, effect[1] + offsetX, effect[2] + offsetY, effect[0], GameData.effectImage, 11, Graphics.VCENTER | Graphics.RIGHT);
            // The effect rises by frames-left minus effectRate/3 each paint; with effectRate 10
            // that is 10-3=7 on the first frame, slowing to 1-3=-2 (a small drop) on the last.
            effect[2] -= effect[3] - this.effectRate / 3;
            --effect[3];
            if (effect[3] <= 0) {
                // Removing at i shifts the next effect into slot i, so i steps back and the loop
                // still paints it this time.
                this.effects.removeElementAt(i--);
            }
        }
    }
    
    /**
     * Moves type-4 entities (doors) on rows 2, 5, 8 or 11 back one or two rows, depending on their
     * value 1, unless paused; Flags.enabled is set even when paused.
     */
    public final void openDoors() {
        if (!Snake.paused) {
            final Vector vector = this.map.getEntities();
            for (int i = 0; i < vector.size(); ++i) {
                final Entity entity;
                if ((entity = (Entity) vector.elementAt(i)).type == 4 && (entity.row == 2 || entity.row == 5 || entity.row == 8 || entity.row == 11)) {
                    if (entity.getInt(1) == 0) {
                        entity.setRow(entity.row - 2);
                    }
                    else if (entity.getInt(1) == 1) {
                        entity.setRow(entity.row - 1);
                    }
                }
            }
        }
        Flags.enabled = true;
    }
    
    /**
     * Vertical steps use step (6), horizontal steps use speed (8), and each returns whatever
     * findCollision reported, whether or not the move was kept.
     */
    public final Entity stepUp() {
        Entity collision = null;
        // Moves up only while y is above 190, so 190 works as the top limit of movement.
        if (this.y > 190) {
            this.y -= this.step;
            // The move is undone only when the hit entity's type is neither passable nor scenery
            // (0); hitting those types, or nothing, keeps the move.
            if ((collision = this.map.findCollision(this)) != null && !isPassable(collision.type) && !isScenery(collision.type)) {
                this.y += this.step;
            }
        }
        return collision;
    }
    
    public final Entity stepDown() {
        Entity collision = null;
        // Keeps a 20-pixel margin at the bottom edge of the map.
        if (this.y < this.map.getHeight() - 20) {
            this.y += this.step;
            if ((collision = this.map.findCollision(this)) != null && !isPassable(collision.type) && !isScenery(collision.type)) {
                this.y -= this.step;
            }
        }
        return collision;
    }
    
    public Entity stepLeft() {
        Entity collision = null;
        // Keeps a 20-pixel margin at the left edge; the right edge in stepRight uses the same
        // margin.
        if (this.x > 20) {
            this.x -= this.speed;
            if ((collision = this.map.findCollision(this)) != null && !isPassable(collision.type) && !isScenery(collision.type)) {
                this.x += this.speed;
            }
        }
        return collision;
    }
    
    public Entity stepRight() {
        Entity collision = null;
        if (this.x < this.map.getWidth() - 20) {
            this.x += this.speed;
            if ((collision = this.map.findCollision(this)) != null && !isPassable(collision.type) && !isScenery(collision.type)) {
                this.x -= this.speed;
            }
        }
        return collision;
    }
    
    // Keeps the horizontal move only when nothing or a passable type is hit
    // and the snake stays inside the map; scrolls the map near the screen edges.
    public Entity moveBy(final int dx) {
        this.x += dx;
        Entity entity;
        if ((entity = this.map.findCollision(this)) == null || isPassable(entity.type)) {
            // The bounds test runs after the collision test, so the returned entity is the one
            // found at the attempted position even when the move is undone.
            if (this.x < 20 || this.x > this.map.getWidth() - 20) {
                this.x -= dx;
            }
            else if (this.x + this.map.getScrollX() >= 160) {
                this.map.scrollLeft(this.speed);
            }
            else if (this.x + this.map.getScrollX() <= 80) {
                this.map.scrollRight(this.speed);
            }
        }
        else {
            this.x -= dx;
        }
        return entity;
    }
    
    /**
     * Types 5, 7, 9 and the hazard types 3, 10, 11 return true; moves into them are kept and the
     * entity is returned.
     */
    public final boolean isPassable(final int type) {
        switch (type) {
            case 5:
            case 7:
            case 9: {
                return true;
            }
            default: {
                if (isHazard(type)) {
                    return true;
                }
                return false;
            }
        }
    }
    
    public static boolean isHazard(final int type) {
        switch (type) {
            case 3:
            case 10:
            case 11: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    private static boolean isScenery(final int type) {
        if (type == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns attack - defence when positive; otherwise a value from randomRange(8, 12), so the
     * result is never 0 or negative, e.g. (5, 9) gives the random value and (9, 5) gives 4.
     */
    public static int clampedDelta(final int attack, final int defence) {
        int delta;
        if ((delta = attack - defence) <= 0) {
            delta = Util.randomRange(8, 12);
        }
        return delta;
    }
    
    public final void showDamage(final int damage) {
        // The fifth slot is never set and stays 0.
        final int[] effect = new int[5];
        effect[0] = damage;
        // The effect starts within 5 pixels of the snake horizontally, 50 pixels above it, lasting
        // effectRate frames.
        effect[1] = this.x + Util.randomRange(-5, 5);
        effect[2] = this.y - 50;
        effect[3] = this.effectRate;
        this.effects.addElement(effect);
    }
    
    static {
        Snake.finished = false;
        Snake.paused = false;
        Snake.messages = new Vector(0, 1);
    }
}
