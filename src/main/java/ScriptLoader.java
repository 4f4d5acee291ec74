/*
 * Loads every script resource when constructed and then parses the current script line on request.
 * script.size gives the count, and each script_N.sc file holds a name, a line count and that many
 * (id, text) records. Each record is stored as a two-element Vector of strings. Callers set
 * currentLines and lineIndex; getScriptId and getScriptText read that line, and parseParams,
 * parseDialogs and parseChoices split its text into params, the dialogs table, choices and range.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class ScriptLoader {
    // 脚本文件列表
    Vector scripts = new Vector(0, 1);
    // 当前脚本索引
    public int scriptIndex = 0;
    // 当前脚本行索引
    public int lineIndex = 0;
    // 当前脚本链
    public Vector currentLines = new Vector(0, 1);
    // 当前脚本对话链
    String[][] dialogs = null;
    // 当前对话索引
    int dialogIndex = 0;
    // 当前对话数
    int dialogCount = 0;
    // 选项链
    private Vector choices = new Vector(0, 1);
    // 选项脚本中 '$' 之后的两个数值
    int[] range = new int[]{0, 0};
    // 参数
    int[] params = new int[]{0, 0, 0};

    // 构造函数，初始化大脚本管理
    public ScriptLoader() {
        this.scripts.removeAllElements();

        // 获取脚本个数
        int scriptCount = readShort(new DataInputStream(GameData.openResource(this.getClass(), "/script/script.size")));

        for (int i = 0; i < scriptCount; ++i) {
            // 生成脚本文件名
            String fileName = "script_" + i + ".sc";
            // 读取脚本文件
            DataInputStream stream = new DataInputStream(GameData.openResource(this.getClass(), "/script/" + fileName));
            // 获取脚本名
            String scriptName = readString(stream);
            // The script name is only printed and is not stored.
            System.out.println("脚本名: " + scriptName);

            // 获取脚本行数量
            int lineCount = readShort(stream);
            // 脚本行链
            Vector lines = new Vector(0, 1);

            for (int j = 0; j < lineCount; ++j) {
                // 脚本行
                Vector line = new Vector(0, 1);
                int lineId;

                // 读取行参数
                lineId = readShort(stream);
                String content = readString(stream);
                // 将行参数和行内容加入到行中
                line.addElement(Integer.toString(lineId));
                line.addElement(content);
                // 将行加入到行链
                lines.addElement(line);
            }

            // 将当前脚本行链加入到大脚本链
            this.scripts.addElement(lines);
        }
    }

    public final int getScriptId() {
        if (this.currentLines != null && this.currentLines.size() > 0) {
            // An index out of range for currentLines throws here.
            int id = Integer.parseInt(((Vector) this.currentLines.elementAt(this.lineIndex)).elementAt(0).toString());
            return id;
        } else {
            System.out.println("当前脚本为空");
            return -1;
        }
    }

    public final int getScriptValue() {
        if (this.currentLines != null && this.currentLines.size() > 0) {
            // This always reads the text of the first line, not the one at lineIndex, and that
            // text must be an integer.
            int value = Integer.parseInt(((Vector) this.currentLines.elementAt(0)).elementAt(1).toString());
            return value;
        } else {
            System.out.println("当前脚本为空");
            return -1;
        }
    }

    public final String getScriptText() {
        if (this.currentLines != null && this.currentLines.size() > 0) {
            String text = ((Vector) this.currentLines.elementAt(this.lineIndex)).elementAt(1).toString();
            return text;
        } else {
            System.out.println("当前脚本为空");
            // An empty script yields the string "-1" rather than null.
            return "-1";
        }
    }

    void parseParams() {
        String text = getScriptText();
        int field = 0;
        String first = "";
        String second = "";
        String third = "";

        // Text such as "3,15,2" fills params with {3, 15, 2}; characters after a third comma are
        // dropped, and a missing field parses "" and throws NumberFormatException.
        for (int pos = 0; pos < text.length(); ++pos) {
            if (text.charAt(pos) == ',') {
                ++field;
            } else if (field == 0) {
                first = first + text.charAt(pos);
            } else if (field == 1) {
                second = second + text.charAt(pos);
            } else if (field == 2) {
                third = third + text.charAt(pos);
            }
        }

        this.params[0] = Integer.parseInt(first);
        this.params[1] = Integer.parseInt(second);
        this.params[2] = Integer.parseInt(third);
    }

    public final void parseDialogs(String text) {
        this.dialogIndex = 0;
        int count = 0;

        int pos;
        for (pos = 0; pos < text.length(); ++pos) {
            char ch;
            // Only '#' characters are counted, so the text must end each dialog with '#';
            // characters after the last '#' would index a row past the array.
            if ((ch = text.charAt(pos)) != '$' && ch == '#') {
                ++count;
            }
        }

        this.dialogCount = count;
        // Each dialog has four '$'-separated fields, and getDialogText reads field 2.
        this.dialogs = new String[count][4];
        int row = 0;
        int col = 0;

        // '$' 分隔字段，'#' 结束一条对话
        for (pos = 0; pos < text.length(); ++pos) {
            char ch;
            if ((ch = text.charAt(pos)) == '$') {
                ++col;
            } else if (ch == '#') {
                col = 0;
                ++row;
            } else {
                // Fields start out null, so an empty field between two '$' stays null.
                if (this.dialogs[row][col] == null) {
                    this.dialogs[row][col] = "";
                }

                String[] dialog = this.dialogs[row];
                dialog[col] = dialog[col] + ch;
            }
        }

        // For "a$b$hi#c$d$yo#" this prints "hi" and then "yo".
        for (int k = 0; k < row; ++k) {
            System.out.println("initDialog: " + this.dialogs[k][2]);
        }
    }

    public final String getDialogText() {
        // dialogIndex is reset to 0 by parseDialogs, so this reads the first dialog until the
        // caller advances it.
        return this.dialogs[this.dialogIndex][2];
    }

    public final void parseChoices() {
        // Line ids other than 2 and 8 leave choices empty and range unchanged.
        this.choices = new Vector(0, 1);
        String[] values = new String[]{"", ""};
        String text;
        int pos;
        if (this.getScriptId() == 2) {
            text = this.getScriptText();
            pos = 0;

            String choice;
            for (choice = ""; pos < text.length(); ++pos) {
                if (text.charAt(pos) == ',') {
                    this.choices.addElement(choice);
                    choice = "";
                } else {
                    choice = choice + text.charAt(pos);
                }
            }

            // The last choice has no trailing comma, so it is added after the loop; empty text
            // yields one empty choice.
            this.choices.addElement(choice);
        } else if (this.getScriptId() == 8) {
            int field = 0;
            int phase = 0;
            text = this.getScriptText();
            String choice = "";

            for (pos = 0; pos < text.length(); ++pos) {
                if (phase == 0) {
                    if (text.charAt(pos) != '$') {
                        if (text.charAt(pos) == ',') {
                            this.choices.addElement(choice);
                            choice = "";
                            ++field;
                        } else {
                            choice = choice + text.charAt(pos);
                        }
                    } else {
                        // For "A,B$3,7" this adds "B", and the remaining digits then set range to
                        // {3, 7}.
                        this.choices.addElement(choice);
                        ++phase;
                        field = 0;
                    }
                } else if (text.charAt(pos) == ',') {
                    ++field;
                } else if (field == 0) {
                    values[0] = values[0] + text.charAt(pos);
                } else if (field == 1) {
                    values[1] = values[1] + text.charAt(pos);
                }
            }

            // Text without '$' leaves both values empty, and the parse throws
            // NumberFormatException.
            this.range[0] = Integer.parseInt(values[0]);
            this.range[1] = Integer.parseInt(values[1]);
        }
    }

    public final boolean hasChoice(String choice) {
        int i = 0;

        while (true) {
            if (i < this.choices.size()) {
                // Matching uses equals, so the choice must match the text exactly.
                if (!this.choices.elementAt(i).equals(choice)) {
                    ++i;
                    continue;
                }

                return true;
            }

            return false;
        }
    }

    private static String readString(DataInputStream stream) {
        // A failed read returns "good" instead of throwing.
        String result = "good";

        try {
            result = stream.readUTF();
        } catch (Exception e) {
            System.out.println("Error on loadUTF: " + e);
        }
        return result;
    }

    // 读取4字节，只取低16位
    private int readShort(DataInputStream stream) {
        byte[] bytes = new byte[4];
        int value = 0;

        try {
            stream.readFully(bytes);
            // Bytes 00 00 01 2C give 300; bytes 0 and 1 are ignored, byte 2 is sign-extended so
            // values of 0x80 and above come out negative, and any read failure returns 0.
            value = bytes[2] << 8 | bytes[3] & 255;
        } catch (Exception e) {
            System.out.println("Error on loadBytes: " + e);
        }
        return value;
    }
}
