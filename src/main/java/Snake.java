import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Snake extends Entity implements UiLabels
{
    private TileMap level;
    private int speed;
    private int step;
    private int[] segments;
    private int state;
    public static boolean finished;
    public static boolean paused;
    public static Vector messages;
    private boolean active;
    private int effectRate;
    private Vector effects;
    
    public Snake(final Entity baseEntity, final int n, final int n2, final TileMap level) {
        super(baseEntity, n, n2);
        this.speed = 8;
        this.step = 6;
        this.state = 0;
        this.active = false;
        this.effectRate = 10;
        this.effects = new Vector(0, 1);
        this.level = level;
        int i = 0;
        final Vector values = this.values;
        // The array has one slot per entry in values, but the loop below fills all but the last,
        // which stays 0.
        this.segments = new int[values.size()];
        // An empty values list leaves segments empty; a non-numeric entry throws
        // NumberFormatException out of the constructor.
        while (i < values.size() - 1) {
            this.segments[i] = Integer.parseInt(values.elementAt(i).toString());
            System.out.println(new StringBuffer().append("i ").append(i).append(" ").append(this.segments[i]).toString());
            ++i;
        }
    }
    
    public final int[] getSegments() {
        return this.segments;
    }
    
    public final int getSegment(final int n) {
        return this.segments[n];
    }
    
    public final void setSegment(final int n, final int n2) {
        this.segments[n] = n2;
    }
    
    public final void addToSegment(final int n, final int n2) {
        final int[] segments = this.segments;
        segments[n] += n2;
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
    public final void resetStep(final int n) {
        this.step = 6;
    }
    
    public final TileMap getLevel() {
        return this.level;
    }
    
    public final void setLevel(final TileMap level) {
        this.level = level;
    }
    
    /**
     * The argument is ignored; the snake is always made active.
     */
    public final void activate(final boolean b) {
        this.active = true;
    }
    
    public final boolean isActive() {
        return this.active;
    }
    
    /**
     * State 6 on an active snake sets every other entity of type 3 or 11 on the map to
     * state 6, sets the timer to 800, fills messages with three empty strings and sets finished.
     */
    public void changeState(final int state) {
        this.state = state;
        if (state == 6 && this.active) {
            final Vector vector = this.level.currentLayer();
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
    
    public void onStep(final int n) {
    }
    
    public void update(final long n) {
        super.tick(n);
    }
    
    /**
     * Each effect is an int array: [0] value shown, [1] x, [2] y, [3] frames left, all relative to
     * the n, n2 offset.
     */
    public void paintEffects(final Graphics graphics, final int n, final int n2) {
        super.paint(graphics, n, n2);
        final Graphics graphics2 = graphics;
        final int n3 = n;
        final int n4 = n2;
        final Snake snake = this;
        for (int i = 0; i < snake.effects.size(); ++i) {
            final int[] array = (int[])snake.effects.elementAt(i);
            // Draws the last of 11 equal-width cells of effectImage just left of the digits, one
            // cell width per digit of the value.
            graphics2.drawRegion(GameData.effectImage, GameData.effectImage.getWidth() - GameData.effectImage.getWidth() / 11, 0, GameData.effectImage.getWidth() / 11, GameData.effectImage.getHeight(), 0, array[1] + n3 - GameData.digitCount(array[0]) * (GameData.effectImage.getWidth() / 11), array[2] + n4, 10);
            GameData.drawDigits(graphics2, array[1] + n3, array[2] + n4, array[0], GameData.effectImage, 11, 10);
            final int[] array2 = array;
            final int n5 = 2;
            // The effect rises by frames-left minus effectRate/3 each paint; with effectRate 10
            // that is 10-3=7 on the first frame, slowing to 1-3=-2 (a small drop) on the last.
            array2[n5] -= array[3] - snake.effectRate / 3;
            final int[] array3 = array;
            final int n6 = 3;
            --array3[n6];
            if (array[3] <= 0) {
                // Removing at i shifts the next effect into slot i, so i steps back and the loop
                // still paints it this time.
                snake.effects.removeElementAt(i--);
            }
        }
    }
    
    /**
     * Moves kind-4 entities on frames 2, 5, 8 or 11 back one or two frames, depending on frame
     * state 1, unless paused; changed is set even when paused.
     */
    public final void updateStates() {
        if (!Snake.paused) {
            final Snake snake = this;
            final Vector vector = snake.level.currentLayer();
            for (int i = 0; i < vector.size(); ++i) {
                final Entity entity;
                if ((entity = (Entity) vector.elementAt(i)).type == 4 && (entity.row == 2 || entity.row == 5 || entity.row == 8 || entity.row == 11)) {
                    final Entity entity2 = entity;
                    if (entity.getInt(1) == 0) {
                        final Entity entity3 = entity2;
                        entity2.setRow(entity2.row - 2);
                    }
                    else if (entity2.getInt(1) == 1) {
                        final Entity entity4 = entity2;
                        entity2.setRow(entity2.row - 1);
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
            final Snake snake = this;
            final Snake snake2 = this;
            final int y = this.y;
            final Snake snake3 = this;
            final int n = y - this.step;
            final Snake snake4 = this;
            final int y2 = n;
            snake2.y = y2;
            snake.y = y2;
            // The move is undone only when the hit entity's kind is neither accepted by isSolid
            // nor 0; hitting those kinds, or nothing, keeps the move.
            if ((collision = this.level.findCollision(this)) != null && !isSolid(collision.type) && !isEmpty2(collision.type)) {
                final Snake snake5 = this;
                final Snake snake6 = this;
                final int y3 = this.y;
                final Snake snake7 = this;
                final int n2 = y3 + this.step;
                final Snake snake8 = this;
                final int y4 = n2;
                snake6.y = y4;
                snake5.y = y4;
            }
        }
        return collision;
    }
    
    public final Entity stepDown() {
        Entity collision = null;
        // Keeps a 20-pixel margin at the bottom edge of the map.
        if (this.y < this.level.getHeight() - 20) {
            final Snake snake = this;
            final Snake snake2 = this;
            final int y = this.y;
            final Snake snake3 = this;
            final int n = y + this.step;
            final Snake snake4 = this;
            final int y2 = n;
            snake2.y = y2;
            snake.y = y2;
            if ((collision = this.level.findCollision(this)) != null && !isSolid(collision.type) && !isEmpty2(collision.type)) {
                final Snake snake5 = this;
                final Snake snake6 = this;
                final int y3 = this.y;
                final Snake snake7 = this;
                final int n2 = y3 - this.step;
                final Snake snake8 = this;
                final int y4 = n2;
                snake6.y = y4;
                snake5.y = y4;
            }
        }
        return collision;
    }
    
    public Entity stepLeft() {
        Entity collision = null;
        // Keeps a 20-pixel margin at the left edge; the right edge in stepRight uses the same
        // margin.
        if (this.x > 20) {
            final Snake snake = this;
            final Snake snake2 = this;
            final int x = this.x;
            final Snake snake3 = this;
            final int n = x - this.speed;
            final Snake snake4 = this;
            final int x2 = n;
            snake2.x = x2;
            snake.x = x2;
            if ((collision = this.level.findCollision(this)) != null && !isSolid(collision.type) && !isEmpty2(collision.type)) {
                final Snake snake5 = this;
                final Snake snake6 = this;
                final int x3 = this.x;
                final Snake snake7 = this;
                final int n2 = x3 + this.speed;
                final Snake snake8 = this;
                final int x4 = n2;
                snake6.x = x4;
                snake5.x = x4;
            }
        }
        return collision;
    }
    
    public Entity stepRight() {
        Entity collision = null;
        if (this.x < this.level.getWidth() - 20) {
            final Snake snake = this;
            final Snake snake2 = this;
            final int x = this.x;
            final Snake snake3 = this;
            final int n = x + this.speed;
            final Snake snake4 = this;
            final int x2 = n;
            snake2.x = x2;
            snake.x = x2;
            if ((collision = this.level.findCollision(this)) != null && !isSolid(collision.type) && !isEmpty2(collision.type)) {
                final Snake snake5 = this;
                final Snake snake6 = this;
                final int x3 = this.x;
                final Snake snake7 = this;
                final int n2 = x3 - this.speed;
                final Snake snake8 = this;
                final int x4 = n2;
                snake6.x = x4;
                snake5.x = x4;
            }
        }
        return collision;
    }
    
    // Keeps the horizontal move only when nothing or a kind accepted by isSolid is hit
    // and the snake stays inside the map; scrolls the map near the screen edges.
    public Entity moveBy(final int n) {
        this.x += n;
        Entity entity;
        if ((entity = this.level.findCollision(this)) == null || isSolid(entity.type)) {
            // The bounds test runs after the collision test, so the returned entity is the one
            // found at the attempted position even when the move is undone.
            if (this.x < 20 || this.x > this.level.getWidth() - 20) {
                this.x -= n;
            }
            else if (this.x + this.level.getScrollX() >= 160) {
                this.level.scrollLeft(this.speed);
            }
            else if (this.x + this.level.getScrollX() <= 80) {
                this.level.scrollRight(this.speed);
            }
        }
        else {
            this.x -= n;
        }
        return entity;
    }
    
    /**
     * Kinds 5, 7, 9 and the hazard kinds 3, 10, 11 return true; moves into them are kept and the
     * entity is returned.
     */
    public final boolean isSolid(final int n) {
        switch (n) {
            case 5:
            case 7:
            case 9: {
                return true;
            }
            default: {
                if (isHazard(n)) {
                    return true;
                }
                return false;
            }
        }
    }
    
    public static boolean isHazard(final int n) {
        switch (n) {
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
    
    private static boolean isEmpty2(final int n) {
        if (n == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns n - n2 when positive; otherwise a value from randomRange(8, 12), so the result is
     * never 0 or negative, e.g. (5, 9) gives the random value and (9, 5) gives 4.
     */
    public static int clampedDelta(final int n, final int n2) {
        int delta;
        if ((delta = n - n2) <= 0) {
            delta = Util.randomRange(8, 12);
        }
        return delta;
    }
    
    public final void spawnEffect(final int n) {
        // The fifth slot is never set and stays 0.
        final int[] array = new int[5];
        array[0] = n;
        final int[] array2 = array;
        final int n2 = 1;
        final Snake snake = this;
        final int n3 = snake.x;
        // The effect starts within 5 pixels of the snake horizontally, 50 pixels above it, lasting
        // effectRate frames.
        array2[n2] = n3 + Util.randomRange(-5, 5);
        final int[] array3 = array;
        final int n4 = 2;
        final Snake snake2 = this;
        final int n5 = snake2.y;
        array3[n4] = n5 - 50;
        final int[] array4 = array;
        final int n6 = 3;
        final Snake snake3 = this;
        final int n7 = snake3.effectRate;
        array4[n6] = n7;
        this.effects.addElement(array);
    }
    
    static {
        Snake.finished = false;
        Snake.paused = false;
        Snake.messages = new Vector(0, 1);
    }
}
