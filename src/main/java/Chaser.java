/*
 * Runs a follower entity built on Snake through two modes: mode 0 waits and mode 1 moves toward a
 * target drop or toward the player. Each update calls Snake.update first and then runs the current
 * mode. The mode logic reads the GameWorld's x, y, facing and drops vector, and on collecting a
 * drop it calls tryAddItem and removes drops element 0. When onSpecialMap is set, the chaser does
 * not walk; it is placed beside the player on each update. changeState(1) derives facing from
 * target or player, so target must be set before that call.
 */
import javax.microedition.lcdui.Graphics;

public final class Chaser extends Snake
{
    /**
     * 0 means waiting and 1 means moving; any other value makes both changeState's switch and
     * update's switch do nothing.
     */
    private int mode;
    /**
     * Supplies the position, facing and drop list that both modes read.
     */
    private GameWorld player;
    /**
     * Package-visible and set from outside; while true, mode 0 switches to 1 at once and mode 1
     * snaps to the player.
     */
    boolean onSpecialMap;
    /**
     * The drop being fetched; null means the chaser follows the player.
     */
    private Entity target;
    
    /**
     * The constructor reuses Snake's, so it inherits the stat parsing and the initial values.
     */
    public Chaser(final Entity baseEntity, final int x, final int y, final TileMap map, final GameWorld player) {
        super(baseEntity, x, y, map);
        this.mode = 0;
        this.onSpecialMap = false;
        this.target = null;
        this.player = player;
    }
    
    /**
     * Mode 0 keeps the current facing and repaints its idle row; mode 1 recomputes facing first.
     * For example, x 100 with target x 150 gives facing 1 and row 1, while x 200 gives facing 2
     * and row 3.
     */
    public final void changeState(final int mode) {
        this.mode = mode;
        switch (this.mode) {
            default: {
                break;
            }
            case 0: {
                this.setFacingRow(0);
                break;
            }
            case 1: {
                // Facing 1 is right, toward a larger x; 2 is left, toward a smaller x.
                if (this.target != null) {
                    // Equal x values fall through to facing 2.
                    if (super.x < this.target.x) {
                        this.facing = 1;
                    }
                    else {
                        this.facing = 2;
                    }
                }
                else {
                    if (super.x < this.player.x) {
                        this.facing = 1;
                    }
                    else {
                        this.facing = 2;
                    }
                }
                this.setFacingRow(1);
                break;
            }
        }
    }
    
    // Rows 2 and 3 are the left-facing versions of rows 0 and 1.
    private void setFacingRow(final int row) {
        // For example, row 1 with facing 2 becomes row 3.
        int facingRow = row;
        if (super.facing == 2) {
            facingRow = row + 2;
        }
        super.setRow(facingRow);
    }
    
    public final void update(final long delta) {
        super.update(delta);
        try {
            switch (this.mode) {
                default: {
                    break;
                }
                // Mode 0 waits: a chaser on the special map or one with a drop to fetch starts
                // moving; otherwise it starts only once further than 80 pixels from the player
                // (6400 = 80 squared).
                case 0: {
                    if (this.onSpecialMap) {
                        this.changeState(1);
                    }
                    else if (this.player.drops.size() != 0) {
                        // Always fetches element 0, which is the element removed on arrival.
                        this.target = (Entity) this.player.drops.elementAt(0);
                        this.changeState(1);
                    }
                    else {
                        this.target = null;
                        final int dx = this.x - this.player.x;
                        final int dy = this.y - this.player.y;
                        // For example, dx 60 and dy 50 give 6100, so it keeps waiting, while dx 60
                        // and dy 60 give 7200, so it starts.
                        if (dx * dx + dy * dy <= 6400) {
                            return;
                        }
                        this.changeState(1);
                    }
                    break;
                }
                case 1: {
                    // On the special map the chaser snaps to 35 pixels behind the player's facing
                    // side at the player's y, with no collision checks.
                    if (this.onSpecialMap) {
                        // Re-entering mode 1 here re-derives facing from the player's position
                        // and repaints row 1.
                        if (this.facing != this.player.facing) {
                            this.changeState(1);
                        }
                        // Any player facing other than 1 or 2 leaves x unchanged, but y is still
                        // copied.
                        switch (this.player.facing) {
                            default: {
                                break;
                            }
                            case 1: {
                                this.x = this.player.x - 35;
                                break;
                            }
                            case 2: {
                                this.x = this.player.x + 35;
                                break;
                            }
                        }
                        this.y = this.player.y;
                    }
                    else if (this.target != null) {
                        // Fetching moves 6 px in x and 4 px in y per update directly, skipping
                        // Snake's step methods, so map bounds and collisions are not checked; each
                        // axis stops within 5 px of the target.
                        boolean moved = false;
                        if (super.x < this.target.x - 5) {
                            this.x = super.x + 6;
                            moved = true;
                        }
                        else {
                            if (super.x > this.target.x + 5) {
                                this.x = super.x - 6;
                                moved = true;
                            }
                        }
                        if (super.y < this.target.y - 5) {
                            this.y = super.y + 4;
                            moved = true;
                        }
                        else {
                            if (super.y > this.target.y + 5) {
                                this.y = super.y - 4;
                                moved = true;
                            }
                        }
                        if (!moved) {
                            // On arrival it hands the target to the player and removes the first
                            // drop, assuming the target is still that first element.
                            this.player.tryAddItem(this.target, true);
                            this.player.drops.removeElementAt(0);
                            this.target = null;
                            this.changeState(0);
                        }
                    }
                    else {
                        // Following uses Snake's step methods, which keep map bounds and undo
                        // blocked moves, yet moved is set either way, so a blocked chaser stays in
                        // mode 1 and keeps trying.
                        boolean moved = false;
                        if (super.x < this.player.x - 35) {
                            this.stepRight();
                            moved = true;
                        }
                        else {
                            if (super.x > this.player.x + 35) {
                                this.stepLeft();
                                moved = true;
                            }
                        }
                        if (super.y < this.player.y - 5) {
                            this.stepDown();
                            moved = true;
                        }
                        else {
                            if (super.y > this.player.y + 5) {
                                this.stepUp();
                                moved = true;
                            }
                        }
                        if (!moved) {
                            // It stops within 35 px in x and 5 px in y, about 36 px away at most,
                            // which is inside mode 0's 80 px radius, so it waits until the player
                            // moves away.
                            this.changeState(0);
                        }
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Replaces Snake's moveBy, which moves and scrolls, with a method that leaves x unchanged and
     * returns null.
     */
    public final Entity moveBy(final int dx) {
        return null;
    }
    
    public final void paintEffects(final Graphics g, final int offsetX, final int offsetY) {
        super.paintEffects(g, offsetX, offsetY);
    }
}
