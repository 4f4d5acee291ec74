import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemSlot extends Entity {

	/**
	 * Kind and maxStack come from int
	 * values 1 and 3 of the source item.
	 */
	public ItemSlot(Entity item, int x, int y, TileMap tileMap, Image icon) {
		super(item, x, y);
		map = tileMap;
		kind = getInt(1);
		maxStack = getInt(3);
		this.icon = icon;
		count = 1;
	}

	/**
	 * This copy shares the icon and the map with the old slot and places the copy at x,y.
	 */
	public ItemSlot(ItemSlot oldItem, int x, int y) {
		super(oldItem, x, y);
		kind = oldItem.kind;
		maxStack = oldItem.maxStack;
		icon = oldItem.icon;
		count = oldItem.count;
		map = oldItem.map;
	}

	public ItemSlot(ItemSlot oldItem) {
		super(oldItem, 0, 0);
		kind = oldItem.kind;
		maxStack = oldItem.maxStack;
		icon = oldItem.icon;
		count = oldItem.count;
		map = oldItem.map;
	}

	public final void paint(Graphics g, int x, int y) {
		super.paint(g, x, y);
		// black outline drawn around the white label
		g.setColor(0);
		// The label position comes from the slot plus the map scroll offset. The x and y
		// parameters are not used here.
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
		g.drawImage(icon, x, y, anchor);
	}

	/**
	 * Only a true argument removes the slot from its map. False does nothing.
	 */
	public final void release(boolean use) {
		if (use) {
			System.out.println("release item " + toString());
			map.removeEntity(this);
		}
	}

	public final int getMaxStack() {
		return maxStack;
	}

	public final String toString() {
		return getString(0);
	}

	TileMap map;
	int count;
	int kind;
	int maxStack;
	private Image icon = null;
}
