import javax.microedition.lcdui.Graphics;

public final class Chaser extends Snake
{
    private int mode;
    private GameWorld player;
    boolean ready;
    private Entity target;
    
    /**
     * The constructor reuses Snake's, so it inherits the stat parsing and the initial values.
     */
    public Chaser(final Entity baseEntity, final int n, final int n2, final TileMap map, final GameWorld player) {
        super(baseEntity, n, n2, map);
        this.mode = 0;
        this.ready = false;
        this.target = null;
        this.player = player;
    }
    
    /**
     * This stores mode, not Snake's state, so state 6 handling in Snake never runs for a Chaser.
     */
    public final void changeState(final int mode) {
        this.mode = mode;
        switch (this.mode) {
            default: {
                break;
            }
            case 0: {
                this.advance(0);
                break;
            }
            case 1: {
                // Direction 1 faces right, toward a larger x; 2 faces left, toward a smaller x.
                if (this.target != null) {
                    final Chaser chaser = this;
                    final Entity target;
                    if (super.x < (target = this.target).x) {
                        final Chaser chaser2 = this;
                        final int direction = 1;
                        final Chaser chaser3 = this;
                        chaser2.facing = direction;
                    }
                    else {
                        final Chaser chaser4 = this;
                        final int direction2 = 2;
                        final Chaser chaser5 = this;
                        chaser4.facing = direction2;
                    }
                }
                else {
                    final Chaser chaser6 = this;
                    final GameWorld player;
                    if (super.x < (player = this.player).x) {
                        final Chaser chaser7 = this;
                        final int direction3 = 1;
                        final Chaser chaser8 = this;
                        chaser7.facing = direction3;
                    }
                    else {
                        final Chaser chaser9 = this;
                        final int direction4 = 2;
                        final Chaser chaser10 = this;
                        chaser9.facing = direction4;
                    }
                }
                this.advance(1);
                break;
            }
        }
    }
    
    // Frames 2 and 3 are the left-facing versions of frames 0 and 1.
    private void advance(final int n) {
        final Chaser chaser = this;
        int setFrame = n;
        if (super.facing == 2) {
            setFrame = n + 2;
        }
        super.setRow(setFrame);
    }
    
    public final void update(final long n) {
        super.update(n);
        try {
            final Chaser chaser = this;
            switch (chaser.mode) {
                default: {
                    break;
                }
                // Mode 0 waits: a ready chaser or one with a drop to fetch starts
                // moving; otherwise it starts only once further than 80 pixels from the player
                // (6400 = 80 squared).
                case 0: {
                    if (chaser.ready) {
                        chaser.changeState(1);
                    }
                    else if (chaser.player.drops.size() != 0) {
                        chaser.target = (Entity) chaser.player.drops.elementAt(0);
                        chaser.changeState(1);
                    }
                    else {
                        chaser.target = null;
                        final Chaser chaser2 = chaser;
                        final int x = chaser.x;
                        final Chaser chaser3 = chaser;
                        final int y = chaser.y;
                        final GameWorld player;
                        final int x2 = (player = chaser.player).x;
                        final GameWorld player2;
                        final int y2 = (player2 = chaser.player).y;
                        final int n2 = x - x2;
                        final int n3 = y - y2;
                        if (n2 * n2 + n3 * n3 <= 6400) {
                            return;
                        }
                        chaser.changeState(1);
                    }
                    break;
                }
                case 1: {
                    // A ready chaser snaps to 35 pixels behind the player's facing side at the
                    // player's y, with no collision checks.
                    if (chaser.ready) {
                        final Chaser chaser4 = chaser;
                        final GameWorld player3;
                        // Re-entering mode 1 here re-derives direction from the player's position
                        // and repaints frame 1.
                        if (chaser.facing != (player3 = chaser.player).facing) {
                            chaser.changeState(1);
                        }
                        final GameWorld player4;
                        switch ((player4 = chaser.player).facing) {
                            default: {
                                break;
                            }
                            case 1: {
                                final GameWorld player5;
                                final int x3 = (player5 = chaser.player).x;
                                final Chaser chaser5 = chaser;
                                final Chaser chaser6 = chaser;
                                final int n4 = x3 - 35;
                                final Chaser chaser7 = chaser;
                                chaser6.x = n4;
                                chaser5.x = n4;
                                break;
                            }
                            case 2: {
                                final GameWorld player6;
                                final int x4 = (player6 = chaser.player).x;
                                final Chaser chaser8 = chaser;
                                final Chaser chaser9 = chaser;
                                final int n5 = x4 + 35;
                                final Chaser chaser10 = chaser;
                                chaser9.x = n5;
                                chaser8.x = n5;
                                break;
                            }
                        }
                        final GameWorld player7;
                        final int y3 = (player7 = chaser.player).y;
                        final Chaser chaser11 = chaser;
                        final Chaser chaser12 = chaser;
                        final int n6 = y3;
                        final Chaser chaser13 = chaser;
                        chaser12.y = n6;
                        chaser11.y = n6;
                    }
                    else if (chaser.target != null) {
                        boolean b = false;
                        final Chaser chaser14 = chaser;
                        Entity target;
                        if (super.x < (target = chaser.target).x - 5) {
                            final Chaser chaser15 = chaser;
                            final Chaser chaser16 = chaser;
                            final int x5 = super.x;
                            final Chaser chaser17 = chaser;
                            final int n7 = x5 + 6;
                            final Chaser chaser18 = chaser;
                            final Chaser chaser19 = chaser;
                            final int n8 = n7;
                            final Chaser chaser20 = chaser;
                            chaser19.x = n8;
                            chaser16.x = n8;
                            b = true;
                        }
                        else {
                            final Chaser chaser21 = chaser;
                            Entity target2;
                            if (super.x > (target2 = chaser.target).x + 5) {
                                final Chaser chaser22 = chaser;
                                final Chaser chaser23 = chaser;
                                final int x6 = super.x;
                                final Chaser chaser24 = chaser;
                                final int n9 = x6 - 6;
                                final Chaser chaser25 = chaser;
                                final Chaser chaser26 = chaser;
                                final int n10 = n9;
                                final Chaser chaser27 = chaser;
                                chaser26.x = n10;
                                chaser23.x = n10;
                                b = true;
                            }
                        }
                        final Chaser chaser28 = chaser;
                        Entity target3;
                        if (super.y < (target3 = chaser.target).y - 5) {
                            final Chaser chaser29 = chaser;
                            final Chaser chaser30 = chaser;
                            final int y4 = super.y;
                            final Chaser chaser31 = chaser;
                            final int n11 = y4 + 4;
                            final Chaser chaser32 = chaser;
                            final Chaser chaser33 = chaser;
                            final int n12 = n11;
                            final Chaser chaser34 = chaser;
                            chaser33.y = n12;
                            chaser30.y = n12;
                            b = true;
                        }
                        else {
                            final Chaser chaser35 = chaser;
                            Entity target4;
                            if (super.y > (target4 = chaser.target).y + 5) {
                                final Chaser chaser36 = chaser;
                                final Chaser chaser37 = chaser;
                                final int y5 = super.y;
                                final Chaser chaser38 = chaser;
                                final int n13 = y5 - 4;
                                final Chaser chaser39 = chaser;
                                final Chaser chaser40 = chaser;
                                final int n14 = n13;
                                final Chaser chaser41 = chaser;
                                chaser40.y = n14;
                                chaser37.y = n14;
                                b = true;
                            }
                        }
                        if (!b) {
                            // On arrival it hands the target to the player and drops the first
                            // drop, assuming the target is still that first element.
                            chaser.player.tryAddItem(chaser.target, true);
                            chaser.player.drops.removeElementAt(0);
                            chaser.target = null;
                            chaser.changeState(0);
                        }
                    }
                    else {
                        // Without a target it follows the player using the collision-checked
                        // steps, stopping within 35 pixels horizontally and 5 vertically.
                        boolean b2 = false;
                        final Chaser chaser42 = chaser;
                        GameWorld player8;
                        if (super.x < (player8 = chaser.player).x - 35) {
                            chaser.stepRight();
                            b2 = true;
                        }
                        else {
                            final Chaser chaser43 = chaser;
                            GameWorld player9;
                            if (super.x > (player9 = chaser.player).x + 35) {
                                chaser.stepLeft();
                                b2 = true;
                            }
                        }
                        final Chaser chaser44 = chaser;
                        final GameWorld player10;
                        if (super.y < (player10 = chaser.player).y - 5) {
                            chaser.stepDown();
                            b2 = true;
                        }
                        else {
                            final Chaser chaser45 = chaser;
                            final GameWorld player11;
                            if (super.y > (player11 = chaser.player).y + 5) {
                                chaser.stepUp();
                                b2 = true;
                            }
                        }
                        if (!b2) {
                            chaser.changeState(0);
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
     * Chasers ignore horizontal moves and scrolling from moveBy; they move only through update.
     */
    public final Entity moveBy(final int n) {
        return null;
    }
    
    public final void paintEffects(final Graphics graphics, final int n, final int n2) {
        super.paintEffects(graphics, n, n2);
    }
}
