/*
 * Equipment entity that sits on a tile map and is built from a source entity's values. The first
 * constructor reads the id from int value 0 and the tier from value 5. setTier may prefix the name
 * string at index 1 from one of three name tables and then loads a tier-specific image.
 * applyRandomBonus stores a base in value 2 and adds random points to values 6, 7, 8 and 11. The
 * copy constructors share the map, tier and image of the old slot. paint draws an outlined name
 * label offset by the map scroll, and release removes the slot from its map.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipSlot extends Entity implements NameTable {

	/**
	 * setTier may add a name prefix and loads the image. The
	 * bonus roll then starts from base 1.
	 */
	public EquipSlot(Entity item, int x, int y, TileMap tileMap) {
		super(item, x, y);
		active = 1;
		used = 0;
		map = tileMap;
		// equipId must be set before setTier, because loadImage builds the image path from it.
		equipId = getInt(0);
		setTier(getInt(5));
		visible = 1;
		applyRandomBonus(1);
	}

	public EquipSlot(EquipSlot oldItem, int x, int y) {
		super(oldItem, x, y);
		active = 1;
		used = 0;
		equipId = oldItem.equipId;
		tier = oldItem.tier;
		map = oldItem.map;
		visible = oldItem.visible;
		image = oldItem.image;
	}

	public EquipSlot(EquipSlot oldItem) {
		super(oldItem, 0, 0);
		active = 1;
		used = 0;
		equipId = oldItem.equipId;
		tier = oldItem.tier;
		map = oldItem.map;
		visible = oldItem.visible;
		image = oldItem.image;
	}

	public final int getPrice() {
		int star = getInt(12) + 1;
		// costs has four entries, so value 5 must be 0 to 3 or the index throws. For example, tier
		// 1 with value 12 equal to 2 gives 500 * 3 = 1500.
		return costs[getInt(5)] * star;
	}

	public final int rollSum() {
		int sum = 0;
		int star = getInt(12) + 1;
		// Sums 0 through star, which is star*(star+1)/2. For example, value 12 equal to 2 gives
		// star 3 and a sum of 0+1+2+3 = 6.
		for (int i = 0; i < star + 1; i++) {
			sum += i;
		}

		return sum;
	}

	public final boolean applyRandomBonus(int baseValue) {
		int dist = Util.randomRange(-4, 4);
		// The offset is kept only if the result stays within 1 to 30. For example, base 1 with
		// dist -3 would give -2, so base stays 1.
		if ((dist + baseValue < 31) && (dist + baseValue > 0))
			baseValue = baseValue + dist;
		// Value 2 holds the base before the tier bonus is added.
		setValueAt(2, baseValue);
		switch (tier) {
			case 1:
				baseValue += 5;
				break;
			case 2:
				baseValue += 10;
				break;
			case 3:
				baseValue += 20;
				break;
		}
		// spread the bonus points randomly over four stats
		for (; baseValue > 0;) {
			// Each chunk is between 1 and the remainder, so the loop always ends. For example, 6
			// left with i = 4 leaves 2. The points add to the existing stats instead of replacing
			// them.
			int i = Util.randomRange(1, baseValue);
			baseValue -= i;
			switch (Util.randomRange(1, 4)) {
				case 1:
					setValueAt(11, getInt(11) + i);
					break;
				case 2:
					setValueAt(7, getInt(7) + i);
					break;
				case 3:
					setValueAt(8, getInt(8) + i);
					break;
				case 4:
					setValueAt(6, getInt(6) + i);
					break;
			}
		}

		return true;
	}

	public final boolean setStats(int tier, int baseValue0, int baseValue1, int baseValue6, int baseValue7, int baseValue8,
			int baseValue11) {
		setValueAt(2, baseValue0);
		prefixIndex = baseValue1;
		// For tiers 1-3 setTier overwrites prefixIndex with a random pick and prepends another
		// prefix.
		setTier(tier);
		setValueAt(6, baseValue6);
		setValueAt(7, baseValue7);
		setValueAt(8, baseValue8);
		setValueAt(11, baseValue11);
		return true;
	}

	public final void rollUpgrade(int level) {
		int dist = Util.randomRange(0, 100);
		// The highest tier is checked first. For example, level 12 with dist 95 fails the tier 3
		// level test and gets tier 2. If no branch matches, the tier stays as it is. The level is
		// then the bonus base.
		if ((dist > 90) && (level > 15))
			setTier(3);
		else if ((dist > 80) && (level > 10))
			setTier(2);
		else if ((dist > 60) && (level > 5))
			setTier(1);
		applyRandomBonus(level);
	}

	public final void setTier(int tier) {
		this.tier = tier;
		setValueAt(5, tier);
		switch (tier) {
			default:
				break;

			case 1:
				// randomRange includes both ends, hence length - 1. Any tier other than 1 to 3
				// adds no prefix.
				prefixIndex = Util.randomRange(0, NameTable.firstNames.length - 1);
				setStringAt(1, NameTable.firstNames[prefixIndex] + getString(1));
				break;

			case 2:
				prefixIndex = Util.randomRange(0, NameTable.secondNames.length - 1);
				setStringAt(1, NameTable.secondNames[prefixIndex] + getString(1));
				break;

			case 3:
				prefixIndex = Util.randomRange(0, NameTable.thirdNames.length - 1);
				setStringAt(1, NameTable.thirdNames[prefixIndex] + getString(1));
				break;
		}
		image = null;

		image = loadImage();
	}

	private Image loadImage() {
		// For example, id 3 with tier 2 gives "/equip/equip_3_2.png". If loading fails, the trace
		// is printed and null is returned.
		String name = "/equip/equip_" + equipId + "_" + tier + ".png";
		Image res = null;
		try {
			res = Image.createImage(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public final void paint(Graphics g, int x, int y) {
		super.paint(g, x, y);
		// black outline drawn around the white label
		g.setColor(0);
		// Four black copies, each one pixel off, form an outline under the white label. The label
		// position uses this.x and this.y plus the scroll, not the parameters.
		g.drawString(this.getString(1), this.x + this.map.getScrollX() - 1, this.y + this.map.getScrollY(),
				Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString(this.getString(1), this.x + this.map.getScrollX() + 1, this.y + this.map.getScrollY(),
				Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString(this.getString(1), this.x + this.map.getScrollX(), this.y + this.map.getScrollY() - 1,
				Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString(this.getString(1), this.x + this.map.getScrollX(), this.y + this.map.getScrollY() + 1,
				Graphics.HCENTER | Graphics.BOTTOM);
		g.setColor(0xFFFFFF);
		g.drawString(this.getString(1), this.x + this.map.getScrollX(), this.y + this.map.getScrollY(),
				Graphics.HCENTER | Graphics.BOTTOM);
	}

	public final void drawIcon(Graphics g, int x, int y, int anchor) {
		// A visible value of 0 hides the icon.
		if (visible != 0) {
			g.drawImage(image, x, y, anchor);
		}
	}

	public final void release(boolean use) {
		if (use) {
			System.out.println("release equip " + toString());
			map.removeEntity(this);
		}
	}

	public final int getId() {
		return equipId;
	}

	public final String toString() {
		return getString(1);
	}

	TileMap map;
	private Image image = null;
	int visible = 1;
	int prefixIndex;
	int tier = 0;
	int equipId;
	private int costs[] = {
			200, 500, 100, 200
	};
	int active;
	int used;
}
