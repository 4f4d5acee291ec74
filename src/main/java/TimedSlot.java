/*
 * Inventory entity with a cooldown timer, built from a source entity's values. The constructor
 * takes kind from value 1, the stack size from value 5 and the duration from value 4. setActive
 * starts the timer, tick adds elapsed milliseconds until the duration is reached, and drawProgress
 * shows the remaining fraction as a shrinking overlay. paint and release work as in the other slot
 * types.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TimedSlot extends Entity {

	public TimedSlot(Entity item, int x, int y, TileMap tileMap, Image cdIcon, Image cdMask) {
		super(item, x, y);
		map = tileMap;
		kind = getInt(1);
		maxStack = getInt(5);
		// Value 4 is in seconds and duration is kept in milliseconds.
		duration = getInt(4) * 1000;
		image = cdIcon;
		overlayImage = cdMask;
		count = 1;
		releasable = true;
		// Kinds 1 and 12 are not releasable, so setActive has no effect on them.
		if (kind == 1 || kind == 12)
			releasable = false;
	}

	public TimedSlot(TimedSlot oldItem, int x, int y) {
		super(oldItem, x, y);
		kind = oldItem.kind;
		maxStack = oldItem.maxStack;
		duration = oldItem.duration;
		image = oldItem.image;
		overlayImage = oldItem.overlayImage;
		count = oldItem.count;
		map = oldItem.map;
		releasable = oldItem.releasable;
	}

	public TimedSlot(TimedSlot oldItem) {
		super(oldItem, 0, 0);
		kind = oldItem.kind;
		maxStack = oldItem.maxStack;
		duration = oldItem.duration;
		image = oldItem.image;
		overlayImage = oldItem.overlayImage;
		count = oldItem.count;
		map = oldItem.map;
		releasable = oldItem.releasable;
	}

	public final void paint(Graphics g, int x, int y) {
		super.paint(g, x, y);
		// black outline drawn around the white label
		g.setColor(0);
		g.drawString(this.getString(0), this.x + this.map.getScrollX() - 1, this.y + this.map.getScrollY(),
				Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString(this.getString(0), this.x + this.map.getScrollX() + 1, this.y + this.map.getScrollY(),
				Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString(this.getString(0), this.x + this.map.getScrollX(), this.y + this.map.getScrollY() - 1,
				Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString(this.getString(0), this.x + this.map.getScrollX(), this.y + this.map.getScrollY() + 1,
				Graphics.HCENTER | Graphics.BOTTOM);
		g.setColor(0xFFFFFF);
		g.drawString(this.getString(0), this.x + this.map.getScrollX(), this.y + this.map.getScrollY(),
				Graphics.HCENTER | Graphics.BOTTOM);
	}

	public final void drawIcon(Graphics g, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}

	public final void drawProgress(Graphics g, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
		try {
			// overlay shrinks as the elapsed time approaches the duration
			if (active) {
				// The overlay height is the remaining percentage. For example, a duration of 5000
				// with 1250 elapsed draws 75% of the overlay height. A zero duration throws, and
				// the catch prints the trace.
				g.drawRegion(overlayImage, 0, 0, overlayImage.getWidth(), (overlayImage.getHeight() * (100 - (elapsed * 100) / duration))
						/ 100, 0, x, y, anchor);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void tick(long elapsedTime) {
		if (active) {
			elapsed = (int) (elapsed + elapsedTime);
			// Once elapsed reaches the duration, the timer stops and the overlay is no longer
			// drawn.
			if (elapsed >= duration) {
				active = false;
			}
		}

	}

	public final void release(boolean use) {
		if (use) {
			System.out.println("release item " + toString());
			map.removeEntity(this);
		}
	}

	public final void setActive(boolean value) {
		if (!releasable)
			return;
		active = value;
		// Restarting always resets the elapsed time to zero.
		elapsed = 0;
	}

	public final String toString() {
		return getString(0);
	}

	TileMap map;
	boolean active;
	int kind;
	private int elapsed;
	private int duration;
	int maxStack;
	int count;
	boolean releasable;
	private Image image = null;
	private Image overlayImage = null;
}
