/*
 * Loads a binary animation resource and plays it back with MIDP Graphics. loadAnimation reads one
 * stream in a fixed order: image names, frame groups (lists of parts, each a type name and eight
 * ints), then actions (per-frame tables of frame-group index, duration and direction); buildBoxes
 * then derives per-frame attack and defence rectangles from those parts. updateAndDraw and
 * stepAndDraw advance frameTick and frameIndex against the current action's durations and hand the
 * result to drawFrame, which draws Image parts with drawRegion and mirrors them horizontally for
 * direction 2. Actions should be switched through setAction, which resets the frame counters and
 * sets the action to loop back to.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
    /**
     * Images indexed by each part's image-index field; null when image loading is suppressed, in
     * which case the failing drawRegion call in drawFrame is caught and logged.
     */
    private Image[] images = null;
    private int imageCount = 0;
    private int frameGroupCount = 0;
    private int actionCount = 0;
    /**
     * Frame groups in file order; each group is a Vector of parts and each part a Vector of nine
     * Strings: type name, then x, y, source x, source y, width, height, image index and transform
     * as decimal text.
     */
    private Vector frameGroups = new Vector(0, 1);
    /**
     * One int[6][frameCount] table per action, in file order; row 0 holds each frame's frame-group
     * index, row 1 its duration in ticks and row 2 its direction.
     */
    public Vector actions = new Vector(0, 1);
    private String name = "";
    private int opacity = 255;
    private int cs_R = 16711680;
    private int cs_B = 255;
    private int cs_G = 65280;
    private boolean looping = false;
    private boolean finished = false;
    /**
     * Indexed [action][frame][rectangle], each rectangle being x, y, width, height; filled by
     * buildBoxes from the Attack parts.
     */
    private int[][][][] attackRects = null;
    /**
     * Same layout as attackRects, filled from the Defince parts.
     */
    int[][][][] defenceRects = null;
    /**
     * Four ints per action, read straight from the stream by loadActions.
     */
    int[][] collisionBoxes = null;
    /**
     * Current position within the current action's frame list; advanced by updateAndDraw and
     * stepAndDraw.
     */
    int frameIndex = 0;
    int actionIndex = 0;
    /**
     * Action that playback restarts once the current action's last frame has run out; setAction
     * sets it together with actionIndex.
     */
    private int loopAction = actionIndex;
    /**
     * Ticks spent on the current frame so far; compared with row 1 of the action table.
     */
    private int frameTick = 0;
    /**
     * Draw position used by updateAndDraw; stepAndDraw takes its position as arguments instead.
     */
    int posX = 0;
    int posY = 0;

    /**
     * Each reader consumes exactly its own section of the stream, so reordering these calls would
     * misread every later value. A failure in buildBoxes is logged separately so the stream is
     * still closed; any other exception abandons the rest of the load and is only logged.
     */
    public final void loadAnimation(String fileName) { // 载入一个资源文件到内存
        name = fileName;
        DataInputStream stream = new DataInputStream(GameData.openResource(getClass(), "/" + fileName)); // 读取文件
        try {
            imageCount = readImageCount(stream);
            images = loadImages(stream);
            frameGroupCount = readFrameGroupCount(stream);
            loadFrameGroups(stream);
            // Action count comes from the stream; collisionBoxes, attackRects and defenceRects are all
            // sized from it, so loadActions must run after these allocations.
            collisionBoxes = new int[actionCount = readInt(stream)][4];
            attackRects = new int[actionCount][][][];
            defenceRects = new int[actionCount][][][];
            loadActions(stream);
            try {
                buildBoxes();
            } catch (Exception exception) {
                System.out.println("Error on setAttack_Defence_Array(" + fileName + "): " + exception);
            }
            stream.close();
        } catch (Exception exception) {
            System.out.println("Error on LoadAnimation_1(" + fileName + "): " + exception);
        }
    }

    /** 计算镜像方向下的x偏移 **/
    private static int directionOffset(int direction, int transform, int x, int width, int height) {
        int delta;
        switch (direction) {
          case 2:
            delta = 0;
            switch (transform) {
              case 0:
                delta = x + width;
                break;

              case 1:
                delta = x + width;
                break;

              case 2:
                delta = x + width;
                break;

              case 3:
                delta = x + width;
                break;

              case 4:
                delta = x + height;
                break;

              case 5:
                delta = x + height;
                break;

              case 6:
                delta = x + height;
                break;

              case 7:
                delta = x + height;
                break;
            }
            return delta;
          default:
            return 0;
        }
    }

    /** 渲染动作 **/
    public final void updateAndDraw(Graphics g) {
        if (GameData.isDrawSuppressed()) {
            return;
        }
        if (frameTick < ((int[][]) actions.elementAt(actionIndex))[1][frameIndex])
            frameTick++;
        else if (frameIndex < ((int[][]) actions.elementAt(actionIndex))[0].length - 1) {
            frameIndex++;
            frameTick = 0;
        } else
            setAction(loopAction);
        drawFrame(g, actionIndex, frameIndex, posX, posY);
    }

    /**
     * 推进动画并在指定位置绘制当前帧
     *
     * @param g Graphics
     * @param x int 绘制位置的x坐标
     * @param y int 绘制位置的y坐标
     */
    public final void stepAndDraw(Graphics g, int x, int y) {
        if (frameTick < ((int[][]) actions.elementAt(this.actionIndex))[1][this.frameIndex])
            frameTick++;
        else
          if (this.frameIndex < ((int[][]) actions.elementAt(this.actionIndex))[0].length - 1) {
            this.frameIndex++;
            frameTick = 0;
        } else
          setAction(loopAction);
        drawFrame(g, this.actionIndex, this.frameIndex, x, y);
    }

    /** 渲染动画的某一帧 **/
    public final void drawFrame(Graphics g, int actionIndex, int frameIndex, int preX, int preY) {
        int index, direction, count;
        Vector frameGroup;
        if (actionIndex >= actions.size() || actionIndex < 0) {
            System.out.println("" + name);
            System.out.println("actionIndex 越界: drawFrame(g," + actionIndex + "," + frameIndex + "," + preX + "," + preY + ") 越界");
            return;
        }
        if (frameIndex >= ((int[][]) actions.elementAt(actionIndex))[0].length || frameIndex < 0) {
            System.out.println("--" + name);
            System.out.println("FrameIndex 越界: drawFrame(g," + actionIndex + "," + frameIndex + "," + preX + "," + preY + ") 越界");
            return;
        }
        // Row 0 picks which frame group this frame shows, and row 2 how it is oriented.
        frameGroup = (Vector) frameGroups.elementAt(((int[][]) actions.elementAt(actionIndex))[0][frameIndex]);
        direction = ((int[][]) actions.elementAt(actionIndex))[2][frameIndex];
        count = frameGroup.size();
        for (index = 0; index < count; index++) {
            int x = parseIntField(frameGroup, index, 1);
            int y = parseIntField(frameGroup, index, 2);
            String frameType = (String) ((Vector) frameGroup.elementAt(index)).elementAt(0);
            if (frameType.equals("Image")) {
                int offsetX = parseIntField(frameGroup, index, 3);
                int offsetY = parseIntField(frameGroup, index, 4);
                int width = parseIntField(frameGroup, index, 5);
                int height = parseIntField(frameGroup, index, 6);
                int transform = parseIntField(frameGroup, index, 8);
                int imageIndex = parseIntField(frameGroup, index, 7);
                // Direction 2 mirrors horizontally: x becomes the negated right edge computed by
                // directionOffset.
                if (direction == 2) {
                    x = -directionOffset(direction, transform, x, width, height);
                }
                // For direction 2 each transform is swapped with the one that adds a horizontal
                // mirror in the Sprite transform numbering, e.g. 0 (none) with 2 (mirror) and 5
                // (rotate 90) with 4 (mirror, rotate 270). Any other nonzero direction resets the
                // transform to 0; direction 0 keeps the part's own.
                if (direction != 0)
                    if (direction == 2) {
                        switch (transform) {
                          case 0:
                            transform = 2;
                            break;

                          case 1:
                            transform = 3;
                            break;

                          case 2:
                            transform = 0;
                            break;

                          case 3:
                            transform = 1;
                            break;

                          case 4:
                            transform = 5;
                            break;

                          case 5:
                            transform = 4;
                            break;

                          case 6:
                            transform = 7;
                            break;

                          case 7:
                            transform = 6;
                            break;

                          default:
                            transform = 0;
                            break;
                        }
                    } else
                        transform = 0;
                // Errors such as a bad image index, a region outside the image, or images being
                // null are caught per part, so the remaining parts still draw.
                try {
                    g.drawRegion(images[imageIndex], offsetX, offsetY, width, height, transform, preX + x, preY + y, Graphics.TOP | Graphics.LEFT);
                } catch (Exception ex) {
                    System.out.println("" + imageIndex);
                    System.out.println(" " + offsetX + " " + offsetY + " " + width + " " + height);
                    System.out.println(name + " error on drawRegion: " + ex);
                }
            } else if (frameType.equals("Collision") || frameType.equals("Attack") || frameType.equals("Defince")) {
                int width = parseIntField(frameGroup, index, 5);
                int height = parseIntField(frameGroup, index, 6);
                int zIndex = parseIntField(frameGroup, index, 8);
            }
        }
    }

    /**
     * Also makes id the loop target, so the action repeats after its last frame. Assigning
     * actionIndex directly would keep the old frameIndex, which may lie past the new action's end,
     * and the old loop target.
     */
    public final void setAction(int id) { // 设置当前的动作
        actionIndex = id;
        frameTick = frameIndex = 0;
        loopAction = id;
    }

    /**
     * True only for the final index of the action's frame list; id must be a valid action index.
     */
    public final boolean isLastFrame(int id, int frameId) { // 判断是不是最后的帧
        return frameId == ((int[][]) actions.elementAt(id))[0].length - 1;
    }

    /**
     * 获得该帧攻击区域的个数
     *
     * @param actionIndex int 动作组的编号
     * @param frameIndex int 帧组的编号
     * @return int 攻击区域的个数
     */
    public final int getAttackCount(int actionIndex, int frameIndex) {
        // Relies on buildBoxes having filled this frame's entry during loadAnimation.
        return this.attackRects[actionIndex][frameIndex].length;
    }

    /**
     * 获得该帧攻击区域的四项参数
     *
     * @param actionIndex int 动作组的编号
     * @param frameIndex int 动作组对应的帧索引
     * @param index int 攻击区域列表中的索引
     * @return int [x,y,w,h]一个int表示的矩形，其中，xy为左上角的坐标，wh为宽和高
     */
    public final int[] getAttackBox(int actionIndex, int frameIndex, int index) {
        // Returns the stored array itself when index is in range, so writes through it change the
        // animation's data; an index at or past the count yields a new zeroed box instead.
        int[] box = { 0, 0, 0, 0 };
        return this.attackRects[actionIndex][frameIndex].length > index ? this.attackRects[actionIndex][frameIndex][
                index] : box;
    }

    /**
     * Parts keep their numbers as decimal strings, so each read parses one back; field is the
     * position in the part layout described at frameGroups.
     */
    private static int parseIntField(Vector group, int partIndex, int field) {
        return Integer.parseInt(((Vector) group.elementAt(partIndex)).elementAt(field).toString());
    }

    /**
     * Only bytes 2 and 3 form the value, big-endian, with byte 3 taken unsigned and byte 2
     * sign-extended: {0, 0, 1, 44} gives 1 << 8 | 44 = 300, and a byte 2 of 0x80 or above makes
     * the result negative. Bytes 0 and 1 are ignored.
     */
    private static int bytesToInt(byte[] data) {
        return data[2] << 8 | data[3] & 255;
    }

    /**
     * Reads imageCount UTF names and loads each as a resource from the root path; an image that
     * fails to load leaves a null slot and the loop goes on. When image loading is suppressed it
     * returns null at once without reading the names.
     */
    private Image[] loadImages(DataInputStream stream) { // 载入图像
        if (GameData.isImageLoadSuppressed()) {
            return null;
        }
        Image[] temp = new Image[imageCount];
        for (int i = 0; i < imageCount; i++)
            try {
                String name = stream.readUTF();
                System.out.println("image name: " + name);
                temp[i] = Image.createImage("/" + name); // 读取图片，并且设置到图片数组中
            } catch (IOException exception) {
                System.out.println("Error on loadImages: " + exception);
            }
        return temp;
    }

    /**
     * Reads one four-byte count through bytesToInt; gives 0 on a read error.
     */
    private int readImageCount(DataInputStream stream) { // 读取图像的数目
        int count = 0;
        try {
            byte[] temp = new byte[4];
            stream.readFully(temp);
            count = bytesToInt(temp);
        } catch (IOException exception) {
            System.out.println("Error on loadImageNumber: " + exception);
        }
        return count;
    }

    /**
     * Same four-byte read as readImageCount, here giving the number of frame groups.
     */
    private int readFrameGroupCount(DataInputStream stream) {
        int count = 0;
        try {
            byte[] temp = new byte[4];
            stream.readFully(temp);
            count = bytesToInt(temp);
        } catch (IOException exception) {
            System.out.println("Error on loadImageNumber: " + exception);
        }
        return count;
    }

    /**
     * Each group is a part count followed by that many parts, each a UTF type name and eight ints,
     * stored as strings in the order listed at frameGroups. An exception stops loading and keeps
     * the groups already added.
     */
    private void loadFrameGroups(DataInputStream stream) { // 读取帧数据！－－角色的各个部位
        try {
            for (int i = 0; i < frameGroupCount; i++) {
                int partCount = readInt(stream);
                Vector group = new Vector(0, 1);
                for (int j = 0; j < partCount; j++) {
                    Vector part = new Vector(0, 1);
                    part.addElement(readName(stream));
                    part.addElement(Integer.toString(readInt(stream)));
                    part.addElement(Integer.toString(readInt(stream)));
                    part.addElement(Integer.toString(readInt(stream)));
                    part.addElement(Integer.toString(readInt(stream)));
                    part.addElement(Integer.toString(readInt(stream)));
                    part.addElement(Integer.toString(readInt(stream)));
                    part.addElement(Integer.toString(readInt(stream)));
                    part.addElement(Integer.toString(readInt(stream)));
                    group.addElement(part);
                }
                frameGroups.addElement(group);
            }
        } catch (Exception exception) {
            System.out.println("Error on loadFrams: " + exception);
        }
    }

    /**
     * Gives the same mirrored x that drawFrame uses for an Image part, so boxes line up with the
     * drawn graphics. It is called only when the frame's direction is 2, since otherwise
     * directionOffset returns 0.
     */
    private int mirroredX(Vector group, int actionIndex, int frameIndex, int partIndex) {
        int x = parseIntField(group, partIndex, 1);
        int width = parseIntField(group, partIndex, 5);
        int height = parseIntField(group, partIndex, 6);
        int transform = parseIntField(group, partIndex, 8);
        int direction = ((int[][]) actions.elementAt(actionIndex))[2][frameIndex];
        x = -directionOffset(direction, transform, x, width, height);
        return x;
    }

    /**
     * Makes two passes over every frame of every action. The first counts Attack and Defince parts
     * to size each frame's arrays, and the second copies x, y, width and height into them,
     * mirroring x for direction 2. Counters restart for each frame, so rectangles keep their order
     * within the group. Collision parts get no rectangles. It needs the per-frame outer arrays
     * that loadActions creates.
     */
    private void buildBoxes() {
        int actionIndex = 0;
        while (actionIndex < actions.size()) {
            int[][] actionData = (int[][]) actions.elementAt(actionIndex);
            for (int frameIndex = 0; frameIndex < actionData[0].length; frameIndex++) {
                Vector group = (Vector) frameGroups.elementAt(actionData[0][frameIndex]);
                int attackCount = 0;
                int defenceCount = 0;
                for (int partIndex = 0; partIndex < group.size(); partIndex++) {
                    String type = (String) ((Vector) group.elementAt(partIndex)).elementAt(0);
                    if (type.equals("Attack")) attackCount++;
                    else
                      if (type.equals("Defince")) defenceCount++;
                }
                attackRects[actionIndex][frameIndex] = new int[attackCount][4];
                defenceRects[actionIndex][frameIndex] = new int[defenceCount][4];
            }
            actionIndex++;
        }
        actionIndex = 0;
        while (actionIndex < actions.size()) {
            int[][] actionData = (int[][]) actions.elementAt(actionIndex);
            for (int frameIndex = 0; frameIndex < actionData[0].length; frameIndex++) {
                Vector group = (Vector) frameGroups.elementAt(actionData[0][frameIndex]);
                int attackCount = 0;
                int defenceCount = 0;
                for (int partIndex = 0; partIndex < group.size(); partIndex++) {
                    String type = (String) ((Vector) group.elementAt(partIndex)).elementAt(0);
                    // Field indexes 1, 2, 5 and 6 are x, y, width and height in the part layout.
                    if (type.equals("Attack")) {
                        attackRects[actionIndex][frameIndex][attackCount][0] = parseIntField(group, partIndex,
                                                                                              1);
                        attackRects[actionIndex][frameIndex][attackCount][1] = parseIntField(group, partIndex,
                                                                                              2);
                        attackRects[actionIndex][frameIndex][attackCount][2] = parseIntField(group, partIndex,
                                                                                              5);
                        attackRects[actionIndex][frameIndex][attackCount][3] = parseIntField(group, partIndex,
                                                                                              6);
                        int direction = ((int[][]) actions.elementAt(actionIndex))[2][frameIndex];
                        if (direction == 2)
                            attackRects[actionIndex][frameIndex][attackCount][0] = mirroredX(group, actionIndex,
                                                                                                 frameIndex, partIndex);
                        attackCount++;
                    } else
                      if (type.equals("Defince")) {
                        defenceRects[actionIndex][frameIndex][defenceCount][0] = parseIntField(group,
                                                                                                partIndex, 1);
                        defenceRects[actionIndex][frameIndex][defenceCount][1] = parseIntField(group,
                                                                                                partIndex, 2);
                        defenceRects[actionIndex][frameIndex][defenceCount][2] = parseIntField(group,
                                                                                                partIndex, 5);
                        defenceRects[actionIndex][frameIndex][defenceCount][3] = parseIntField(group,
                                                                                                partIndex, 6);
                        int direction = ((int[][]) actions.elementAt(actionIndex))[2][frameIndex];
                        if (direction == 2)
                            defenceRects[actionIndex][frameIndex][defenceCount][0] = mirroredX(group,
                                    actionIndex, frameIndex, partIndex);
                        defenceCount++;
                    }
                }
            }
            actionIndex++;
        }
    }

    /**
     * Each action is a frame count, four values into collisionBoxes, then six ints per frame stored
     * column-wise as rows 0 to 5.
     */
    private void loadActions(DataInputStream stream) { // 加载动作
        // Each table is appended to actions at index i, matching the indexes of collisionBoxes,
        // attackRects and defenceRects.
        for (int i = 0; i < actionCount; i++) {
            int totalFrameCount = readInt(stream);
            collisionBoxes[i][0] = readInt(stream);
            collisionBoxes[i][1] = readInt(stream);
            collisionBoxes[i][2] = readInt(stream);
            collisionBoxes[i][3] = readInt(stream);
            int[][] table = new int[6][totalFrameCount];
            for (int j = 0; j < totalFrameCount; j++) {
                table[0][j] = readInt(stream);
                table[1][j] = readInt(stream);
                table[2][j] = readInt(stream);
                table[3][j] = readInt(stream);
                table[4][j] = readInt(stream);
                table[5][j] = readInt(stream);
            }
            // The per-frame slots are left null here and filled in by buildBoxes.
            attackRects[i] = new int[totalFrameCount][][];
            defenceRects[i] = new int[totalFrameCount][][];
            actions.addElement(table);
        }
    }

    /**
     * On a read error the name falls back to Image, so that part is treated as an image part.
     */
    private static String readName(DataInputStream stream) {
        String name = "Image";
        try {
            name = stream.readUTF();
        } catch (IOException exception) {
            System.out.println("Error on Animation loadUTF: " + exception);
        }
        return name;
    }

    /**
     * A short read waits for the rest of the four bytes; read errors, end of stream included, return 0.
     */
    private int readInt(DataInputStream stream) {
        int value = 0;
        try {
            byte[] temp = new byte[4];
            stream.readFully(temp);
            // Built by bytesToInt, so only the last two of the four bytes count.
            value = bytesToInt(temp);
        } catch (IOException exception) {
            System.out.println("Error on loadInt: " + exception);
        }
        return value;
    }
}
