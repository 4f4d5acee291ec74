import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One loaded map (a .m resource) with its entities, its templates (the .it resource it names)
 * and its scroll position. The same object is reloaded on every map change, so items, which keep
 * it as their map, always release into the current one.
 */
public final class TileMap {
    private String fileName = "";
    private int width = 240;
    private int height = 320;
    private int scrollX = 0;
    private int scrollY = 0;
    // 当前地图的实体
    private Vector entities = new Vector(0, 1);
    // 当前地图的模板
    private Vector templates = new Vector(0, 1);
    // 玩家
    GameWorld player = null;
    // 物品冷却遮罩
    private Image mask = null;
    // 只用于读取数值
    private final Entity reader = new Entity((Animation) null, 0, 0, -1, 0);

    /**
     * Map format: the entity list file, width, height, then objects of (template id, x, y, row).
     * The player stays on the map through every load.
     */
    public final void load(String name) {
        fileName = name;
        // The leading slash makes the resource name absolute from the classpath root.
        DataInputStream dis = new DataInputStream(GameData.openResource(getClass(), "/" + name));
        // Templates are read before the objects because each object below is resolved against them
        // by id.
        templates = loadEntities(Entity.readUtf(dis));
        width = reader.readShort(dis);
        height = reader.readShort(dis);
        // A new map always starts unscrolled.
        scrollX = 0;
        scrollY = 0;
        entities.removeAllElements();
        // The player goes in first, so it survives every load and keeps index 0; with no player
        // the list holds only the loaded objects.
        if (player != null)
            entities.addElement(player);
        int count = reader.readShort(dis);
        for (int i = 0; i < count; i++) {
            // Every id in the file must name a loaded template: an unknown id gives null, and
            // create reads its type.
            Entity template = findById(reader.readShort(dis));
            int x = reader.readShort(dis);
            int y = reader.readShort(dis);
            // The row is read even when it is not used, so the next record starts at the right
            // place in the stream.
            int row = reader.readShort(dis);
            Entity entity = create(template, x, y);
            // Only drawKind 1 entities other than Snake take the stored row.
            if (entity.drawKind == 1 && !(entity instanceof Snake))
                entity.setRow(row);
            entities.addElement(entity);
        }
    }

    /**
     * Entity list format: count, then each entity as id, drawKind, type, file name, values, boxes
     * (four ints each), mission ids (each read from /mis_id.mi) and records of (key, value).
     */
    public final Vector loadEntities(String name) {
        Vector list = new Vector(0, 1);
        DataInputStream dis = new DataInputStream(GameData.openResource(getClass(), "/" + name));
        int count = reader.readShort(dis);
        for (int i = 0; i < count; i++) {
            int id = reader.readShort(dis);
            int kind = reader.readShort(dis);
            int type = reader.readShort(dis);
            String file = Entity.readUtf(dis);
            Vector values = new Vector(0, 1);
            // These counted loops run down to 1, so a count of zero or less reads nothing.
            for (int n = reader.readShort(dis); n > 0; n--)
                values.addElement(Entity.readUtf(dis));
            Vector boxes = new Vector(0, 1);
            // Java evaluates array initializers left to right, so the four values keep their file
            // order.
            for (int n = reader.readShort(dis); n > 0; n--)
                boxes.addElement(new int[]{reader.readShort(dis), reader.readShort(dis), reader.readShort(dis), reader.readShort(dis)});
            Vector missions = new Vector(0, 1);
            // Each mission id opens its own /mis_<id>.mi resource, so a template with three
            // missions reads three files.
            for (int n = reader.readShort(dis); n > 0; n--)
                missions.addElement(loadMission(reader.readShort(dis)));
            Vector records = new Vector(0, 1);
            for (int n = reader.readShort(dis); n > 0; n--) {
                Vector record = new Vector(0, 1);
                // The key is kept as a decimal string, for example 12 becomes "12".
                record.addElement(Integer.toString(reader.readShort(dis)));
                record.addElement(Entity.readUtf(dis));
                records.addElement(record);
            }
            list.addElement(new Entity(id, kind, type, file, values, boxes, missions, records));
        }
        return list;
    }

    /**
     * A mission as [title, status "0", params of [key, text], id], read from /mis_id.mi.
     */
    public final Vector loadMission(int id) {
        DataInputStream dis = new DataInputStream(GameData.openResource(getClass(), "/mis_" + id + ".mi"));
        Vector mission = new Vector(0, 1);
        mission.addElement(Entity.readUtf(dis));
        mission.addElement("0");
        Vector params = new Vector(0, 1);
        for (int n = reader.readShort(dis); n > 0; n--) {
            Vector param = new Vector(0, 1);
            param.addElement(Integer.toString(reader.readShort(dis)));
            param.addElement(Entity.readUtf(dis));
            params.addElement(param);
        }
        mission.addElement(params);
        mission.addElement(Integer.toString(id));
        return mission;
    }

    /**
     * Builds the entity as its own class: monsters, the three item kinds, or a plain entity.
     */
    public final Entity create(Entity template, int x, int y) {
        switch (template.type) {
            case 3:
            case 10:
            case 11:
            case 23:
                return new Monster(template, x, y, this);
            case 5:
                // The casts hold only because createTemplate returns the matching item class for
                // types 5, 7 and 9.
                return new TimedSlot((TimedSlot) createTemplate(template), x, y);
            case 7:
                return new EquipSlot((EquipSlot) createTemplate(template), x, y);
            case 9:
                return new ItemSlot((ItemSlot) createTemplate(template), x, y);
            default:
                return new Entity(template, x, y);
        }
    }

    /**
     * The item template classes (TimedSlot, EquipSlot, ItemSlot) that GameData keeps in its lists.
     */
    public final Entity createTemplate(Entity template) {
        switch (template.type) {
            case 5:
                // The grey mask is built once, on the first timed slot, and every later timed slot
                // shares it.
                if (mask == null) {
                    mask = Image.createImage(16, 16);
                    Graphics g = mask.getGraphics();
                    g.setColor(0x404040);
                    g.fillRect(0, 0, 16, 16);
                }
                return new TimedSlot(template, 0, 0, this, template.staticImage, mask);
            case 7:
                return new EquipSlot(template, 0, 0, this);
            case 9:
                return new ItemSlot(template, 0, 0, this, template.staticImage);
            default:
                return template;
        }
    }

    public final void update(long delta) {
        // Ticking a copy keeps the loop steady when an entity adds or removes entities, such as
        // drops or deaths, during its tick.
        Vector list = copy();
        for (int i = 0; i < list.size(); i++) {
            Entity entity = (Entity) list.elementAt(i);
            if (entity instanceof Snake)
                ((Snake) entity).update(delta);
            else
                entity.tick(delta);
        }
    }

    /**
     * Paints by depth: what stands lower on the screen is drawn later.
     */
    public final void paint(Graphics g) {
        // The sort works on a copy, so the stored order, with the player first, never changes.
        Vector list = copy();
        // This is an insertion sort with a strict comparison, so entities of equal depth keep
        // their list order.
        for (int i = 1; i < list.size(); i++) {
            Entity entity = (Entity) list.elementAt(i);
            int j = i;
            while (j > 0 && depth((Entity) list.elementAt(j - 1)) > depth(entity)) {
                list.setElementAt(list.elementAt(j - 1), j);
                j--;
            }
            list.setElementAt(entity, j);
        }
        for (int i = 0; i < list.size(); i++) {
            Entity entity = (Entity) list.elementAt(i);
            if (entity instanceof Snake)
                ((Snake) entity).paintEffects(g, scrollX, scrollY);
            else
                entity.paint(g, scrollX, scrollY);
        }
    }

    private static int depth(Entity entity) {
        // Depth is the bottom edge: at y 100 with height 40 it is 140, drawn after one at 120.
        return entity.y + entity.getHeight();
    }

    private Vector copy() {
        Vector list = new Vector(entities.size(), 1);
        for (int i = 0; i < entities.size(); i++)
            list.addElement(entities.elementAt(i));
        return list;
    }

    /**
     * The collision box [left, top, width, height] on the map, or null when there is none.
     */
    private static int[] box(Entity entity) {
        // An entity with no boxes gets null, which findCollision treats as meeting nothing.
        if (entity.getBoxCount() <= 0)
            return null;
        // drawKind 0 always uses its first stored box; other kinds ask the entity for its box.
        int[] data = entity.drawKind == 0 ? (int[]) entity.boxes.elementAt(0) : entity.getBox();
        // The offsets become map coordinates: at x 50, a box offset of 4 gives left 54.
        return new int[]{entity.x + data[0], entity.y + data[1], data[2], data[3]};
    }

    /**
     * The first other entity whose collision box meets this one's, tested both ways so that an
     * empty box (a pet, a projectile) meets nothing.
     */
    public final Entity findCollision(Entity entity) {
        int[] a = box(entity);
        if (a == null)
            return null;
        for (int i = 0; i < entities.size(); i++) {
            Entity other = (Entity) entities.elementAt(i);
            int[] b;
            // Both directions must agree, so a hit needs each box to accept the other.
            if (other != entity && (b = box(other)) != null && other.hitTest(a[0], a[1], a[2], a[3])
                    && entity.hitTest(b[0], b[1], b[2], b[3]))
                return other;
        }
        return null;
    }

    /**
     * Monsters whose defence box meets one of the player's attack boxes in the current frame.
     */
    public final Vector getHitTargets(Entity player) {
        Vector targets = new Vector(0, 1);
        for (int i = 0; i < entities.size(); i++) {
            Entity entity = (Entity) entities.elementAt(i);
            // Only monsters count, and only those that are hazards or type 23.
            if (!(entity instanceof Monster) || !(Snake.isHazard(entity.type) || entity.type == 23))
                continue;
            // Attack boxes are relative to the player, so the player's position is added to each
            // one.
            for (int j = 0; j < player.getAttackBoxCount(); j++) {
                int[] area = player.getAttackBox(j);
                if (entity.hitTestDefence(area[0] + player.x, area[1] + player.y, area[2], area[3])) {
                    targets.addElement(entity);
                    // The first matching box is enough, so a monster is listed at most once.
                    break;
                }
            }
        }
        return targets;
    }

    public final Entity findById(int id) {
        for (int i = 0; i < templates.size(); i++) {
            // The first template with the id wins, so later templates with the same id are never
            // found.
            if (((Entity) templates.elementAt(i)).objId == id)
                return (Entity) templates.elementAt(i);
        }
        return null;
    }

    public final Entity getPlayer() {
        return player;
    }

    public final Vector getEntities() {
        // This is the live list, so changes made through it act on the map itself.
        return entities;
    }

    public final void addEntity(Entity entity) {
        entities.addElement(entity);
    }

    public final void removeEntity(Entity entity) {
        entities.removeElement(entity);
    }

    public final String getFileName() {
        return fileName;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getScrollX() {
        return scrollX;
    }

    public final int getScrollY() {
        return scrollY;
    }

    public final void setScrollX(int x) {
        // The scroll is clamped to the range 240 - width to 0: width 480 gives -240 to 0. A map
        // narrower than 240, such as width 200, always scrolls to 40.
        scrollX = Math.max(240 - width, Math.min(0, x));
    }

    // 地图向左卷动（视野向右）
    public final void scrollLeft(int n) {
        setScrollX(scrollX - n);
    }

    public final void scrollRight(int n) {
        setScrollX(scrollX + n);
    }
}
