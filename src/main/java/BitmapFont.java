/*
 * Draws text from a single glyph sheet image, using a glyph table loaded from a resource of fields
 * split by commas and newlines. The constructor discards a leading token, then reads the line
 * height, the space advance, and records of character, x, y and width into arrays indexed by
 * character code 0 to 255. drawString clips to one glyph cell at a time and draws the whole sheet
 * offset so that the cell's region lands at the pen. The line methods split text on '|' and call
 * drawString once per line. The parse buffer, read position and clip scratch fields are static, so
 * all instances share them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    public BitmapFont(String s, Image image) {
        m_glyphWidths = new int[256];
        data = GameAssets.readBinary(s);
        readPos = 0;
        glyphImage = image;
        readToken();
        imageWidth = image.getWidth();
        lineHeight = readInt();
        spaceAdvance = readInt();
        while(readPos < data.length) {
            int i = readToken().charAt(0);
            m_glyphX[i] = readInt();
            m_glyphY[i] = readInt();
            m_glyphWidths[i] = readInt();
        }

        // The space entry is set after parsing and overrides any record for it: it points at the
        // rightmost spaceAdvance columns of the sheet, leaving one column spare. For example, a
        // 128-pixel sheet with spaceAdvance 3 gives x 124 and width 3.
        m_glyphX[32] = imageWidth - spaceAdvance - 1;
        m_glyphY[32] = 0;
        m_glyphWidths[32] = spaceAdvance;
        data = null;

        System.gc();
    }

    /**
     * Splits lines the same way as drawLines, but treats x as the centre, shifting each line left
     * by half its getStringWidth.
     */
    public final int drawCenteredLines(Graphics g, String s, int x, int y, int w, int minY, int maxY) {
        int i = 0;
        int start = 0;
        int end = 0;
        int l;
        for(l = s.length(); i < l;) {
            m_char = s.charAt(i);
            if(i == l - 1) {
                start = end;
                end = i + 1;
                m_char = ' ';
            } else
            if(m_char == '|') {
                start = end;
                end = i;
                m_char = ' ';
            }
            if(m_char >= 256) {
                m_char = ' ';
            }
            if(start != end) {
                if (y >= minY && y <= maxY - (getLineSpacing() + 2)) {
                    drawString(g, s.substring(start, end), x - (getStringWidth(s.substring(start, end)) >> 1), y, 0);
                }
                y += getLineSpacing() + 2;
                i = end;
            } else {
                i++;
            }
        }
        return y;
    }

    /**
     * Each line advances y by getLineSpacing() + 2, which equals lineHeight, even when the line is
     * skipped for lying outside minY to maxY less one step. The method returns the y below the
     * last line. A '|' closes a line at its own index, and the final character closes one
     * inclusively. Tracing "ab|cd": "ab" is drawn, i returns to the '|' and gives an empty
     * segment, and the last line is "|cd".
     */
    public final int drawLines(Graphics g, String s, int x, int y, int w, int minY, int maxY) {
        int i = 0;
        int start = 0;
        int end = 0;
        int l;
        for(l = s.length(); i < l;) {
            m_char = s.charAt(i);
            if(i == l - 1) {
                start = end;
                end = i + 1;
                m_char = ' ';
            } else
            if(m_char == '|') {
                start = end;
                end = i;
                m_char = ' ';
            }
            if(m_char >= 256) {
                m_char = ' ';
            }
            if(start != end) {
                if (y >= minY && y <= maxY - (getLineSpacing() + 2)) {
                    drawString(g, s.substring(start, end), x, y, 0);
                }
                y += getLineSpacing() + 2;
                i = end;
            } else {
                i++;
            }
        }
        return y;
    }

    /**
     * Returns the pen advance, or -1 when y is below the clip. Drawing stops once the pen passes
     * the clip's right edge, so the result can be shorter than getStringWidth.
     */
    public final int drawString(Graphics g, String s, int x, int y, int w) {
        m_clipX = g.getClipX();
        m_clipY = g.getClipY();
        m_clipWidth = g.getClipWidth();
        m_clipHeight = g.getClipHeight();
        if(y > m_clipY + m_clipHeight) {
            return -1;
        }
        int x1 = x;
        int i = s.length();
        int k = 0;
        while(k < i && x <= m_clipX + m_clipWidth)  {
            char c;
            if((c = s.charAt(k)) >= 256) {
                c = ' ';
            }
            // A space while the pen is still at the start x is undone by the later advance, so
            // leading spaces take no width and are not drawn.
            if(c == ' ' && x == x1) {
                x -= m_glyphWidths[c] + 1;
            } else
            if(c == '|') {

            } else
            if(y < 0) {
                // For a line partly above the screen, the clip starts at row 0 with height
                // lineHeight + y, so only the visible rows of the glyph show.
                g.setClip(x, 0, m_glyphWidths[c], lineHeight + y);
                g.drawImage(glyphImage, x - m_glyphX[c], y - m_glyphY[c], Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(x, y, m_glyphWidths[c], lineHeight);
                g.drawImage(glyphImage, x - m_glyphX[c], y - m_glyphY[c], Graphics.TOP | Graphics.LEFT);
            }
            // setClip replaces the clip rather than intersecting it, so the caller's clip is put
            // back after every glyph.
            g.setClip(m_clipX, m_clipY, m_clipWidth, m_clipHeight);
            x += m_glyphWidths[c] + 1;
            k++;
        }
        g.setClip(m_clipX, m_clipY, m_clipWidth, m_clipHeight);
        return x - x1;
    }

    public final int getLineSpacing() {
        return lineHeight - 2;
    }

    public final int getHalfStringWidth(String s) {
        return getStringWidth(s) / 2;
    }

    private final int readInt() {
        return Integer.parseInt(readToken());
    }

    /**
     * 44 is a comma and 10 a newline. A doubled comma yields the token "," and skips both bytes,
     * so a comma can be a glyph. Otherwise the bytes up to the next delimiter are trimmed, which
     * drops a carriage return, and readPos moves past the delimiter.
     */
    private final String readToken() {
        if(data[readPos] == 44 && data[readPos + 1] == 44) {
            readPos = readPos + 2;
            return ",";
        }
        int i;
        for(i = readPos; i < data.length && data[i] != 44 && data[i] != 10; i++) { }
        String s = new String(data, readPos, i - readPos).trim();
        readPos = i + 1;
        return s;
    }

    /**
     * Adds each glyph width plus one pixel, trailing gap included: widths 5 and 4 make "ab"
     * measure 11.
     */
    public final int getStringWidth(String s) {
        int i = 0;
        for(int k = 0; k < s.length(); k++) {
            m_char = s.charAt(k);
            if(m_char >= 256) {
                m_char = ' ';
            }
            i += m_glyphWidths[m_char] + 1;
        }

        return i;
    }

    public final int getSubstringWidth(String s, int start, int len) {
        return getStringWidth(s.substring(start, start + len));
    }

    public int lineHeight;
    public int imageWidth;
    public int spaceAdvance;
    private static char m_char;
    private static int m_clipX;
    private static int m_clipY;
    private static int m_clipWidth;
    private static int m_clipHeight;
    public Image glyphImage;
    public static byte data[];
    public static int readPos;
    public int m_glyphWidths[];
    public int m_glyphX[] = new int[256];
    public int m_glyphY[] = new int[256];

}
