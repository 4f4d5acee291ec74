/*
 * GenResources - writes the game's placeholder art and data into src/main/resources.
 * All images are plain filled rectangles (with a 1-px darker border); the data files
 * (.dat animations, monsterui.dat image pack, .it entity lists, .m maps, scripts and
 * missions) use the binary formats the game's loaders read.
 * Plain JDK, Java 8 source. Run from the repo root:  java tools/GenResources.java
 */
import java.io.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class GenResources {
    /**
     * A relative path, so output lands under the working directory's src/main/resources.
     */
    static final File OUT = new File("src/main/resources");

    // ---------- primitives ----------
    static class W {
        /**
         * W buffers one whole file in memory; the chained writers append big-endian data and save
         * writes it out at once.
         */
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(bos);
        /**
         * Writes each value as a 4-byte big-endian int but rejects anything outside the 16-bit
         * signed range, so every number written through i also fits a short.
         */
        W i(int... vs) throws IOException {
            for (int v : vs) {
                if (v < -32768 || v > 32767) throw new IllegalArgumentException("INT out of range: " + v);
                d.writeInt(v);
            }
            return this;
        }
        /**
         * writeUTF writes a 2-byte length followed by modified UTF-8, which is how the Chinese
         * names and texts are stored.
         */
        W u(String... ss) throws IOException { for (String s : ss) d.writeUTF(s); return this; }
        W b(byte[] bs) throws IOException { d.write(bs); return this; }
        void save(String name) throws IOException { write(name, bos.toByteArray()); }
    }

    static void write(String name, byte[] data) throws IOException {
        File f = new File(OUT, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
    }

    // ---------- PNG ----------
    static byte[] chunk(String type, byte[] data) throws IOException {
        // Chunk layout: 4-byte data length, 4-byte type, the data, then a CRC-32 over type and
        // data but not over the length.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bos);
        byte[] t = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
        return bos.toByteArray();
    }

    /** Full PNG: signature, IHDR (RGBA 8-bit), one IDAT, IEND. Colour fill with a darker 1-px border. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        // Halves each channel by shifting it right one bit and keeping 7 bits, e.g. 0x3060E0
        // becomes 0x183070.
        int dark = ((rgb >> 17 & 0x7F) << 16) | ((rgb >> 9 & 0x7F) << 8) | (rgb >> 1 & 0x7F);
        // Each scanline is a filter byte plus 4 bytes per pixel: a 24 × 48 image needs 48 × 97 =
        // 4656 bytes.
        byte[] raw = new byte[h * (1 + 4 * w)];
        int p = 0;
        for (int y = 0; y < h; y++) {
            raw[p++] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                int c = (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? dark : rgb;
                raw[p++] = (byte) (c >> 16); raw[p++] = (byte) (c >> 8); raw[p++] = (byte) c; raw[p++] = (byte) 255;
            }
        }
        // Compresses the scanlines in 4 KB slices until the deflater reports it is finished,
        // giving one zlib stream for the single IDAT.
        Deflater def = new Deflater(Deflater.BEST_COMPRESSION);
        def.setInput(raw);
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!def.finished()) z.write(buf, 0, def.deflate(buf));
        def.end();
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        // Width and height, then bit depth 8, colour type 6 (RGBA) and zero compression, filter
        // and interlace methods.
        d.writeInt(w); d.writeInt(h); d.write(new byte[] {8, 6, 0, 0, 0});
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        all.write(chunk("IHDR", ihdr.toByteArray()));
        all.write(chunk("IDAT", z.toByteArray()));
        all.write(chunk("IEND", new byte[0]));
        return all.toByteArray();
    }

    static void png(String name, int w, int h, int rgb) throws IOException { write(name, png(w, h, rgb)); }

    // ---------- animations ----------
    static final String[] PART = {"Image", "Attack", "Defince"};
    /**
     * Every part is {kind, x, y, sx, sy, w, h, image index}; kind indexes PART, and attack or
     * defence parts carry zero source offsets and index 0.
     */
    static int[] img(int x, int y, int sx, int sy, int w, int h, int idx) { return new int[] {0, x, y, sx, sy, w, h, idx}; }
    static int[] atk(int x, int y, int w, int h) { return new int[] {1, x, y, 0, 0, w, h, 0}; }
    static int[] dfc(int x, int y, int w, int h) { return new int[] {2, x, y, 0, 0, w, h, 0}; }
    static int[][] g(int[]... parts) { return parts; }
    /** Action: {direction, group, hold, group, hold, ...}. */
    static int[] act(int dir, int... gh) {
        int[] a = new int[gh.length + 1];
        a[0] = dir;
        System.arraycopy(gh, 0, a, 1, gh.length);
        return a;
    }
    static int[] mirror(int[] a) { int[] m = a.clone(); m[0] = 2; return m; }
    /** Base actions followed by their mirrored (direction 2) copies. */
    static int[][] withMirrors(int[]... base) {
        // The first half keeps the base order and the mirror of base[i] lands at i + base.length,
        // e.g. with 7 base actions, row 2 mirrors to row 9.
        int[][] r = new int[base.length * 2][];
        for (int i = 0; i < base.length; i++) { r[i] = base[i]; r[i + base.length] = mirror(base[i]); }
        return r;
    }

    /** g2Stage = attackStage written on frames showing group 2 (all other frames 0). */
    static void anim(String file, String[] images, int[][][] groups, int[] coll, int[][] actions, int g2Stage)
            throws IOException {
        // Layout: image count and names, then group count. Each group is its part count, then per
        // part the kind name and eight ints (seven values plus 0). Then come the action count and,
        // per action, its frame count, the collision box and six ints per frame.
        W w = new W();
        w.i(images.length).u(images).i(groups.length);
        for (int[][] grp : groups) {
            w.i(grp.length);
            for (int[] p : grp) w.u(PART[p[0]]).i(p[1], p[2], p[3], p[4], p[5], p[6], p[7], 0);
        }
        w.i(actions.length);
        for (int[] a : actions) {
            // The frame count is the number of group/hold pairs: act(0, 1, 2, 0, 2) has length 5,
            // giving (5 - 1) / 2 = 2.
            w.i((a.length - 1) / 2).i(coll);
            // Per frame: group, hold, direction, two zeros and the stage, which is non-zero only
            // on frames showing group 2.
            for (int k = 1; k < a.length; k += 2) w.i(a[k], a[k + 1], a[0], 0, 0, a[k] == 2 ? g2Stage : 0);
        }
        w.save(file);
    }

    static void player() throws IOException {
        png("player.png", 24, 48, 0x3060E0);
        png("weapon.png", 40, 10, 0xF0E040);
        // Offsets put the origin at the middle of the body's bottom edge: x -12 to 12, y -48 to 0.
        int[] body = img(-12, -48, 0, 0, 24, 48, 0), d = dfc(-12, -48, 24, 48);
        // Group 2 draws the weapon on both sides, with one 104-wide attack box from x -52 to 52
        // covering both; group 4 draws only the image's top 24 rows at y -24 and has no defence
        // box.
        int[][][] groups = {
            g(body, d),
            g(img(-12, -46, 0, 0, 24, 48, 0), d),
            g(body, img(12, -34, 0, 0, 40, 10, 1), img(-52, -34, 0, 0, 40, 10, 1), atk(-52, -44, 104, 24), d),
            g(body, d),
            g(img(-12, -24, 0, 0, 24, 24, 0)),
        };
        // Read as pairs: atk1 shows group 0 for 1, group 2 for 0, then group 0 for 2; combo
        // repeats the group-2 frame twice.
        int[] atk1 = {0, 1, 2, 0, 0, 2}, combo = {0, 1, 2, 0, 0, 1, 2, 0, 0, 2};
        int[][] base = {act(0, 0, 4), act(0, 1, 2, 0, 2), act(0, atk1), act(0, atk1), act(0, combo),
                        act(0, 3, 3, 3, 3), act(0, 4, 3, 4, 6)};
        // 22 rows: 0 to 6 the base actions, 7 to 13 their mirrors, 14 a right-facing combo, 15 a
        // second left-facing idle, and 16 to 21 left-facing combos.
        int[][] acts = new int[22][];
        int[][] both = withMirrors(base);
        System.arraycopy(both, 0, acts, 0, 14);
        acts[14] = act(0, combo);
        acts[15] = mirror(base[0]);
        for (int i = 16; i < 22; i++) acts[i] = act(2, combo);
        // The collision box is the 24 × 10 strip at the feet; g2Stage 0 leaves every stage at 0.
        anim("player.dat", new String[] {"player.png", "weapon.png"}, groups, new int[] {-12, -10, 24, 10}, acts, 0);
    }

    /** melee: G2 gets an Attack box in front; g2Stage is the attackStage of the G2 frame. */
    static void monster(String name, int w, int h, int rgb, boolean melee, int g2Stage) throws IOException {
        png(name + ".png", w, h, rgb);
        png(name + "_icon.png", 20, 20, rgb);
        int hw = w / 2;
        int[] body = img(-hw, -h, 0, 0, w, h, 0), d = dfc(-hw, -h, w, h);
        // For melee, the attack box is 40 × 20, starting at the front edge hw and spanning y -30
        // to -10.
        int[][][] groups = {
            g(body, d),
            g(img(-hw, -h + 2, 0, 0, w, h, 0), d),
            melee ? g(body, atk(hw, -30, 40, 20), d) : g(body, d),
            g(body, d),
            g(img(-hw, -h / 2, 0, 0, w, h / 2, 0)),
        };
        // Ten rows: five base actions, then their mirrors. The third shows group 2 for hold 0
        // between two group-0 frames, so g2Stage lands on that one frame only.
        int[][] acts = withMirrors(act(0, 0, 4), act(0, 1, 2, 0, 2), act(0, 0, 2, 2, 0, 0, 3),
                                   act(0, 3, 3, 3, 3), act(0, 4, 3, 4, 3, 4, 3));
        anim(name + ".dat", new String[] {name + ".png"}, groups, new int[] {-hw, -10, w, 10}, acts, g2Stage);
    }

    static void animations() throws IOException {
        player();
        monster("monster1", 28, 40, 0xD03030, true, 0);
        monster("monster2", 28, 40, 0xF09030, false, 2);
        monster("boss", 40, 56, 0x802020, true, 1);
        int[] zero = {0, 0, 0, 0};

        png("fireball.png", 12, 8, 0xFF8020);
        int[] fb = img(-6, -30, 0, 0, 12, 8, 0);
        // Group 0 carries an attack box matching the sprite and group 1 does not; action 0 is one
        // group-0 frame with hold 0, and action 1 shows group 1 twice.
        anim("fireball.dat", new String[] {"fireball.png"}, new int[][][] {g(fb, atk(-6, -30, 12, 8)), g(fb)}, zero,
             withMirrors(act(0, 0, 0), act(0, 1, 2, 1, 2)), 0);

        png("pet.png", 16, 16, 0x40C040);
        anim("pet.dat", new String[] {"pet.png"},
             new int[][][] {g(img(-8, -16, 0, 0, 16, 16, 0)), g(img(-8, -15, 0, 0, 16, 16, 0))}, zero,
             withMirrors(act(0, 0, 4), act(0, 1, 2, 0, 2)), 0);

        png("door.png", 24, 56, 0x8B5A2B);
        png("door_open.png", 24, 56, 0x000000);
        int[][] doorActs = new int[12][];
        // Rows 2, 5, 8 and 11 (i % 3 == 2) show group 1, which draws door.png (index 0); the
        // others show group 0 with door_open.png (index 1).
        for (int i = 0; i < 12; i++) doorActs[i] = act(0, i % 3 == 2 ? 1 : 0, 4);
        anim("door.dat", new String[] {"door.png", "door_open.png"},
             new int[][][] {g(img(-12, -56, 0, 0, 24, 56, 1)), g(img(-12, -56, 0, 0, 24, 56, 0))},
             new int[] {-12, -20, 24, 20}, doorActs, 0);

        png("effect.png", 32, 32, 0xFFFFA0);
        String[] fx = {"effect_levelup", "hpmpup", "effect01", "effect02", "effect03", "effect04", "effect05"};
        // Each effect is one action of four one-tick frames of the same 32 × 32 image.
        for (String f : fx)
            anim(f + ".dat", new String[] {"effect.png"}, new int[][][] {g(img(-16, -60, 0, 0, 32, 32, 0))}, zero,
                 new int[][] {act(0, 0, 1, 0, 1, 0, 1, 0, 1)}, 0);
    }

    // ---------- images ----------
    static void images() throws IOException {
        Object[][] t = {
            {"gate.png", 40, 60, 0x8040C0}, {"npc.png", 24, 48, 0x40E0E0}, {"npc2.png", 24, 48, 0x008080},
            {"rock.png", 40, 30, 0x808080}, {"potion.png", 16, 16, 0xE04040}, {"gold.png", 16, 16, 0xFFD700},
            {"quest.png", 16, 16, 0xFFFFFF},
        };
        for (Object[] r : t) png((String) r[0], (Integer) r[1], (Integer) r[2], (Integer) r[3]);
        int[] tier = {0xA0A0A0, 0x40C040, 0x4060E0, 0xA040E0};
        for (int id = 0; id < 5; id++)
            for (int k = 0; k < 4; k++) png("equip/equip_" + id + "_" + k + ".png", 16, 16, tier[k]);

        // monsterui.dat: count byte, then each PNG minus its 8-byte signature and 12-byte IEND chunk.
        W w = new W();
        // A single count byte, rather than the 4-byte int the other files use.
        w.d.writeByte(2);
        for (byte[] p : new byte[][] {png(100, 22, 0x404040), png(60, 6, 0xE02020)})
            w.d.write(p, 8, p.length - 8 - 12);
        w.save("monsterui.dat");
    }

    // ---------- entity lists ----------
    static final int[][] NONE = {};
    static final int[] NO_MIS = {};
    static final String[] NO_REC = {};
    static int[][] box(int x, int y, int w, int h) { return new int[][] {{x, y, w, h}}; }

    /** records: flat {key, value, key, value, ...}. */
    static void ent(W w, int id, int drawKind, int type, String file, String[] values, int[][] boxes, int[] missions,
                    String... records) throws IOException {
        // Entry layout: id, drawKind and type, file name, counted values, counted boxes of four
        // ints each, counted mission ids, then counted records of an int key and a string.
        w.i(id, drawKind, type).u(file).i(values.length).u(values).i(boxes.length);
        for (int[] f : boxes) w.i(f);
        w.i(missions.length).i(missions).i(records.length / 2);
        // Keys go through parseInt, so each must be a decimal number.
        for (int k = 0; k < records.length; k += 2) w.i(Integer.parseInt(records[k])).u(records[k + 1]);
    }

    static String[] s(String... v) { return v; }

    static void entities() throws IOException {
        // The leading int is the entry count and must match the number of ent calls before save.
        W w = new W().i(1);
        ent(w, 1, 1, 1, "player.dat", s("1", "100", "80", "10", "8", "5", "3", "0", "5", "5", "140", "0"), NONE, NO_MIS);
        w.save("player.it");

        w = new W().i(1);
        ent(w, 2, 1, 2, "pet.dat", s("0", "0", "0"), NONE, NO_MIS);
        w.save("pet.it");

        String[] eq = {"短剑", "布甲", "头盔", "护腿", "戒指"};
        w = new W().i(eq.length);
        for (int i = 0; i < eq.length; i++)
            ent(w, 10 + i, 0, 7, "equip/equip_" + i + "_0.png",
                s("" + i, eq[i], "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"), box(0, 0, 16, 16), NO_MIS);
        w.save("equip.it");

        String[] it = {"神秘药水", "复活币", "小红药", "小蓝药", "中红药", "中蓝药", "混合药", "大混合药", "回城卷",
                       "经验药", "力量药", "清醒药", "纪念币", "金币"};
        w = new W().i(it.length);
        for (int k = 0; k < it.length; k++) {
            // 50 gold for indexes 2 and 3, 100 for 4 to 6 and 200 for the rest, e.g. index 13
            // costs 200.
            int price = k == 2 || k == 3 ? 50 : k >= 4 && k <= 6 ? 100 : 200;
            ent(w, 20 + k, 0, 5, k == 13 ? "gold.png" : "potion.png",
                s(it[k], "" + k, "" + price, k == 13 ? "10" : "0", k == 9 || k == 10 ? "60" : "3", "10"),
                box(0, 0, 16, 16), NO_MIS);
        }
        w.save("items.it");

        w = new W().i(2);
        ent(w, 300, 0, 9, "quest.png", s("狼牙", "0", "0", "10"), box(0, 0, 16, 16), NO_MIS);
        ent(w, 301, 0, 9, "quest.png", s("骨片", "1", "0", "10"), box(0, 0, 16, 16), NO_MIS);
        w.save("quest.it");

        w = new W().i(4);
        // The gate's box covers only its lower half (y 30 to 60); the NPC boxes are the bottom 10
        // pixels of a 48-tall image.
        ent(w, 40, 0, 6, "gate.png", s("0"), box(0, 30, 40, 30), NO_MIS);
        ent(w, 41, 0, 0, "rock.png", s("0"), box(0, 0, 40, 30), NO_MIS);
        // Mission ids 1 to 5 match the mis_1 to mis_5 files written by scripts.
        ent(w, 200, 0, 8, "npc.png", s("村长", "0"), box(0, 38, 24, 10), new int[] {1, 2, 3, 4, 5});
        ent(w, 201, 0, 8, "npc2.png", s("商人", "1"), box(0, 38, 24, 10), NO_MIS);
        w.save("town.it");

        // Three monsters and the fireball, plus two doors for each of the four dungeons.
        w = new W().i(4 + 8);
        ent(w, 101, 1, 3, "monster1.dat", s("1", "60", "8", "0", "0", "30", "0", "15000000", "10", "0", "哥布林"),
            NONE, NO_MIS, "0", "300");
        ent(w, 102, 1, 3, "monster2.dat", s("1", "50", "6", "0", "0", "30", "0", "2000150", "10", "0", "弓箭手"),
            NONE, NO_MIS, "0", "300");
        ent(w, 103, 1, 10, "boss.dat", s("1", "150", "10", "0", "0", "80", "0", "6000150", "30", "0", "头目"),
            NONE, NO_MIS, "0", "301");
        ent(w, 150, 1, 12, "fireball.dat", s("0", "0", "0", "0"), NONE, NO_MIS);
        // In dungeon i, door 50 + 2i names d{i}_2.m and sits in d{i}_1.m, while 51 + 2i names
        // d{i}_1.m and sits in d{i}_2.m, so each pair links the two maps.
        for (int i = 0; i < 4; i++) {
            ent(w, 50 + 2 * i, 1, 4, "door.dat", s("d" + i + "_2.m", "0"), NONE, NO_MIS);
            ent(w, 51 + 2 * i, 1, 4, "door.dat", s("d" + i + "_1.m", "0"), NONE, NO_MIS);
        }
        w.save("dungeon.it");
    }

    // ---------- maps ----------
    /** objs: {templateId, x, y, row} each. */
    static void map(String name, String list, int[]... objs) throws IOException {
        // Header: entity list file, width 480, height 320 and object count, then four ints per
        // object.
        W w = new W().u(list).i(480, 320, objs.length);
        for (int[] o : objs) w.i(o);
        w.save(name);
    }

    static void maps() throws IOException {
        map("0_1.m", "town.it", new int[] {41, 300, 235, 0}, new int[] {200, 200, 150, 0},
            new int[] {201, 330, 150, 0}, new int[] {40, 420, 160, 0});
        for (int i = 0; i < 4; i++) {
            // Door rows 2 and 5 both play group 1 actions in door.dat.
            map("d" + i + "_1.m", "dungeon.it", new int[] {50 + 2 * i, 450, 230, 2}, new int[] {101, 300, 230, 0},
                new int[] {102, 400, 260, 0});
            map("d" + i + "_2.m", "dungeon.it", new int[] {51 + 2 * i, 30, 230, 5}, new int[] {101, 250, 250, 0},
                new int[] {103, 380, 240, 0});
        }
    }

    // ---------- scripts & missions ----------
    /** pairs: flat {key, text, key, text, ...}; header = name/title. */
    static void keyed(String file, String header, String... pairs) throws IOException {
        // Layout: header string, pair count, then an int key and a string for each pair.
        W w = new W().u(header).i(pairs.length / 2);
        for (int k = 0; k < pairs.length; k += 2) w.i(Integer.parseInt(pairs[k])).u(pairs[k + 1]);
        w.save(file);
    }

    static void scripts() throws IOException {
        new W().i(2).save("script/script.size");
        keyed("script/script_0.sc", "村长", "1", "村长$$你好，勇士！最近村外的地下城里怪物横行。#村长$$你愿意帮帮我们吗？#",
              "2", "任务,离开");
        keyed("script/script_1.sc", "商人", "1", "商人$$欢迎光临，看看我的货物吧。#", "8", "购买,出售,离开$2,7");
        keyed("mis_1.mi", "讨伐哥布林", "1", "到地下城消灭3只哥布林。", "3", "60", "5", "5_22_小红药", "8", "3_101_哥布林",
              "9", "3", "12", "8_200_村长", "13", "0", "14", "0", "20", "普通级");
        keyed("mis_2.mi", "收集狼牙", "1", "从地下城带回1颗狼牙交给村长。", "3", "80", "5", "5_23_小蓝药", "12", "8_200_村长",
              "13", "0", "14", "2", "17", "9_300_狼牙", "19", "1");
        keyed("mis_3.mi", "拜访商人", "1", "去和商人谈一谈，再回来告诉村长。", "3", "50", "12", "8_201_商人", "14", "1");
        keyed("mis_4.mi", "稳扎稳打", "1", "在普通级通关地下城 1，被击不超过5次。", "3", "100", "13", "0", "14", "3",
              "15", "5", "20", "普通级");
        keyed("mis_5.mi", "连击高手", "1", "在普通级的地下城 1 打出5连击。", "3", "100", "13", "0", "14", "4", "16", "5",
              "20", "普通级");
    }

    /**
     * Each step writes its own files and reads none back, so the order does not matter; existing
     * files are overwritten.
     */
    public static void main(String[] args) throws IOException {
        animations();
        images();
        entities();
        maps();
        scripts();
        System.out.println("Resources written to " + OUT.getPath());
    }
}
