/*
 * Wraps a text into lines that fit a given width and draws as many of them as fit in the area,
 * with a scrollbar when there are more lines than that. layout splits the text into lines and sets
 * lineCount, visibleLines and scrollable; paint then draws from scrollOffset, which scrollDown and
 * scrollUp move, clamped between 0 and lineCount - visibleLines. Before the first effective layout
 * there are no lines, so paint draws nothing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText {
    /**
     * 边框至文字的距离
     */
    private int padding = 4;
    /**
     * 在屏幕上显示的区域
     * 左、上、宽度、高度
     */
    private int left, top, wrapWidth, height;
    /**
     * 一行的高度，可显示的行数，滚动步长，当前滚动位置
     */
    private int lineHeight, visibleLines, scrollStep = 1, scrollOffset;
    /**
     * 一共显示的行数
     */
    private int lineCount;
    /**
     * 是否可滚动
     */
    private boolean scrollable;
    /**
     * 把输入的文字，按显示格式转换成分行列表
     * 而*未*转换的文字，统一放在chars
     */
    private Vector lines = new Vector(1, 1), chars = new Vector();
    /**
     * Last laid-out text; layout returns early when given the same text again.
     */
    private String text = "";
    private Font font = Font.getDefaultFont();
    private boolean initialized = false;

    /**
     * Line height comes from the font, so each line takes one font height and visibleLines is the
     * area height divided by it.
     */
    public ScrollText(Font font) { // 长文本显示，自动换行和滚动
        this.font = font;
        lineHeight = this.font.getHeight();
    }

    /**
     * 设置滚动文本的区域
     * @param showText String 要显示的文本
     * @param textLeft int 文本显示区域左边界
     * @param textTop int 文本显示区域上边界
     * @param textWidth int 文本显示区域的宽度
     * @param textHeight int 文本显示区域的高度
     */
    public final void layout(String showText, int textLeft, int textTop, int textWidth, int textHeight) {
        // Returns before touching any field when the text is unchanged, even if the area differs;
        // since text starts empty, laying out an empty string first does nothing.
        if (text.equals(showText))
            return;
        this.text = showText;
        left = textLeft;
        top = textTop;
        // Two paddings come off the width: a width of 100 with padding 4 wraps at 92.
        wrapWidth = textWidth - (padding << 1);
        height = textHeight;
        visibleLines = height / lineHeight;
        lines.removeAllElements();
        lines.setSize(0);
        chars.removeAllElements();
        chars.setSize(0);
        int textLength = showText.length();
        // One-character strings let each character be measured and checked for markers on its own.
        for (int i = 0; i < textLength; i++) {
            String textStr = showText.substring(i, i + 1);
            chars.addElement(textStr);
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < chars.size(); i++) {
            String character;
            String visibleChar = stripMarkers(character = (String) chars.elementAt(i));
            // A line is closed before any character that would bring its width to wrapWidth or
            // beyond.
            if (font.stringWidth(buffer.toString()) + font.stringWidth(visibleChar) >= wrapWidth) {
                lines.addElement(buffer.toString());
                buffer.setLength(0);
            }
            buffer.append(visibleChar);
            // A '|' or '[' also ends the line right after it; stripMarkers has already turned it
            // into an empty string, so ab|cd gives the lines ab and cd.
            if (character.indexOf("|", 0) != -1 || character.indexOf("[") != -1) {
                lines.addElement(buffer.toString());
                buffer.setLength(0);
            }
        }
        if (buffer.length() > 0) {
            lines.addElement(buffer.toString());
            buffer.setLength(0);
        }
        lineCount = lines.size();
        chars.removeAllElements();
        chars.trimToSize();
        // Scrolling applies only when there are more lines than fit, which also keeps the divisor
        // in paint above zero.
        scrollable = lineCount > visibleLines;
        if (scrollable)
            wrapWidth = textWidth - (padding << 1);
        scrollOffset = 0;
    }

    /**
     * 绘制滚动文本
     * @param g Graphics
     */
    public final void paint(Graphics g) {
        if (scrollable) {
            g.setColor(9529895);
            // The scrollbar track sits in the right padding, just past the wrapped text.
            g.fillRect(left + wrapWidth + padding, top, padding, height - 5);
            // Position as a percentage of the largest offset: 10 lines with 4 visible allow
            // offsets 0 to 6, so offset 3 gives 50 and the thumb sits halfway down height - 10.
            int percent = scrollOffset * 100 / (lineCount - visibleLines);
            g.setColor(0);
            // A dark rectangle one pixel larger on each side outlines the five-pixel thumb drawn
            // next.
            g.fillRect(left + wrapWidth + padding - 1, top + (height - 10) * percent / 100 - 1, padding + 2, 7);
            g.setColor(16769693);
            g.fillRect(left + wrapWidth + padding, top + (height - 10) * percent / 100, padding, 5);
        }
        g.setColor(62719);
        int j = 0;
        // Draws at most visibleLines lines starting at scrollOffset, each one lineHeight below the
        // last.
        for (int i = scrollOffset; i < lineCount; i++) {
            if (i - scrollOffset >= visibleLines)
                return;
            g.drawString((String) lines.elementAt(i), left, top + j++ * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void scrollDown() {
        if (!scrollable)
            return;
        scrollOffset += scrollStep;
        // Clamped to the last offset that still fills the window: 10 lines with 4 visible stop at
        // 6.
        if (scrollOffset >= lineCount - visibleLines)
            scrollOffset = lineCount - visibleLines;
    }

    public final void scrollUp() {
        if (!scrollable)
            return;
        scrollOffset -= scrollStep;
        if (scrollOffset <= 0)
            scrollOffset = 0;
    }

    /**
     * Removes every '|' and '['; layout passes one character at a time, so a marker comes back as
     * an empty string.
     */
    private static String stripMarkers(String chText) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < chText.length(); i++) {
            if (chText.charAt(i) != '|' && chText.charAt(i) != '[')
                buffer.append(chText.charAt(i));
        }
        return buffer.toString();
    }
}
