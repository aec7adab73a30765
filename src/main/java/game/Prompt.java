/*
 * Draws text in one system font and one colour, either as a single string or word-wrapped inside a
 * box. measure splits a char array into rows of {start, length, width}. drawWrapped uses those
 * rows and lineHeight to place the block vertically, and each row horizontally, according to the
 * anchor bits.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A font: a system font drawn in its own colour, with word wrapping. */
public final class Prompt {
    public int lineHeight;
    private final Font face;
    private final int color;

    public Prompt(Font face, int color) {
        this.face = face;
        this.color = color;
        lineHeight = face.getHeight();
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(face);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Rows of the text wrapped at maxWidth: {first char, char count, width in pixels}. */
    public short[][] measure(char[] text, int maxWidth) {
        Vector rows = new Vector();
        int start = 0;
        while (start < text.length) {
            int end = start;
            int lastBreak = -1;
            // A row ends at a newline, at the end of the text, or when the next character would
            // push it past maxWidth.
            while (end < text.length && text[end] != '\n') {
                if (text[end] == ' ') {
                    lastBreak = end;
                }
                // The end > start test keeps at least one character in every row, so a single
                // character wider than maxWidth still advances and the loop ends.
                if (face.charsWidth(text, start, end + 1 - start) > maxWidth && end > start) {
                    // Breaks back at the last space in the row when that space comes after the
                    // row's start; otherwise the word is cut at the overflowing character, which
                    // then begins the next row.
                    if (lastBreak > start) {
                        end = lastBreak;
                    }
                    break;
                }
                end++;
            }
            rows.addElement(new short[]{(short) start, (short) (end - start), (short) face.charsWidth(text, start, end - start)});
            // Skips one space or newline at the break so it does not begin the next row. For "ab
            // cd" overflowing at 'c', the row is "ab" and the next row starts at 'c'.
            start = end < text.length && (text[end] == ' ' || text[end] == '\n') ? end + 1 : end;
        }
        // Empty text still yields one zero-length row, so drawWrapped always has at least one row
        // to place.
        if (rows.isEmpty()) {
            rows.addElement(new short[3]);
        }
        short[][] result = new short[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    public void drawWrapped(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        char[] chars = text.toCharArray();
        short[][] rows = measure(chars, w);
        int top = y;
        // VCENTER centres the total height of the rows in h; for example, 3 rows of 20 px in h=100
        // start 20 px below y. BOTTOM puts the last row's bottom at y+h.
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y + (h - rows.length * lineHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y + h - rows.length * lineHeight;
        }
        int left = x;
        int align = Graphics.LEFT;
        // Moves the anchor point to the box's centre or right edge, and drawChars aligns each row
        // to it.
        if ((anchor & Graphics.HCENTER) != 0) {
            left = x + w / 2;
            align = Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left = x + w;
            align = Graphics.RIGHT;
        }
        g.setFont(face);
        g.setColor(color);
        for (int i = 0; i < rows.length; i++) {
            g.drawChars(chars, rows[i][0], rows[i][1], left, top + i * lineHeight, Graphics.TOP | align);
        }
    }
}
