import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemSlot extends Entity {

	/**
	 * Level and width come from int
	 * values 1 and 3 of the source item.
	 */
	public ItemSlot(Entity item, int x, int y, TileMap bag, Image icon) {
		super(item, x, y);
		inventory = bag;
		level = getInt(1);
		width = getInt(3);
		this.icon = icon;
		state = 1;
	}

	/**
	 * This copy shares the icon and the inventory with the old slot and places the copy at x,y.
	 */
	public ItemSlot(ItemSlot oldItem, int x, int y) {
		super(oldItem, x, y);
		level = oldItem.level;
		width = oldItem.width;
		icon = oldItem.icon;
		state = oldItem.state;
		inventory = oldItem.inventory;
	}

	public ItemSlot(ItemSlot oldItem) {
		super(oldItem, 0, 0);
		level = oldItem.level;
		width = oldItem.width;
		icon = oldItem.icon;
		state = oldItem.state;
		inventory = oldItem.inventory;
	}

	public final void paint(Graphics g, int x, int y) {
		super.paint(g, x, y);
		Graphics graphics = g;
		ItemSlot slot = this;
		// black outline drawn around the white label
		graphics.setColor(0);
		// The label position comes from the slot plus the inventory scroll offset. The x and y
		// parameters are not used here.
		graphics.drawString(slot.getString(0), slot.x + slot.inventory.getScrollX() - 1, slot.y + slot.inventory.getScrollY(),
				Graphics.HCENTER | Graphics.BOTTOM);
		graphics.drawString(slot.getString(0), slot.x + slot.inventory.getScrollX() + 1, slot.y + slot.inventory.getScrollY(),
				Graphics.HCENTER | Graphics.BOTTOM);
		graphics.drawString(slot.getString(0), slot.x + slot.inventory.getScrollX(), slot.y + slot.inventory.getScrollY() - 1,
				Graphics.HCENTER | Graphics.BOTTOM);
		graphics.drawString(slot.getString(0), slot.x + slot.inventory.getScrollX(), slot.y + slot.inventory.getScrollY() + 1,
				Graphics.HCENTER | Graphics.BOTTOM);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(slot.getString(0), slot.x + slot.inventory.getScrollX(), slot.y + slot.inventory.getScrollY(),
				Graphics.HCENTER | Graphics.BOTTOM);
	}

	public final void drawIcon(Graphics g, int x, int y, int anchor) {
		g.drawImage(icon, x, y, anchor);
	}

	/**
	 * Only a true argument removes the slot from its inventory. False does nothing.
	 */
	public final void release(boolean use) {
		if (use) {
			System.out.println("release item " + toString());
			inventory.removeSelectedObject(this);
		}
	}

	public final int getWidth() {
		return width;
	}

	public final String toString() {
		return getString(0);
	}

	TileMap inventory;
	int state;
	int level;
	int width;
	private Image icon = null;
}
