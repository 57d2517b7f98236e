import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The dialogue text box. drawText types its text in one character a call; '^' breaks a line, lines
 * also wrap at the box width, and a page is as many lines as the box is high. A text that ends
 * in '^' is followed by the next dialogue line.
 */
public final class SoundManager {
    private static String text;
    private static String[] lines;
    private static int linesPerPage;
    private static int page;
    /** Characters of the current page typed so far. */
    private static int shown;
    private static boolean typing;
    /** When set, a page shows whole instead of being typed in. */
    private static boolean muted;

    /**
     * Types text into the box at (x, y), w by h. A color of -1 keeps the current color.
     */
    public static void drawText(Graphics g, String text, int color, int x, int y, int w, int h) {
        Font font = g.getFont();
        if (!typing || !text.equals(SoundManager.text)) {
            SoundManager.text = text;
            lines = wrap(text.endsWith("^") ? text.substring(0, text.length() - 1) : text, font, w);
            linesPerPage = Math.max(1, h / font.getHeight());
            page = 0;
            shown = 0;
            typing = true;
        }
        if (color != -1) {
            g.setColor(color);
        }
        int left = muted ? pageLength() : shown;
        for (int i = 0; i < linesPerPage && left > 0; i++) {
            int index = page * linesPerPage + i;
            if (index >= lines.length) {
                break;
            }
            String line = lines[index];
            g.drawString(line.substring(0, Math.min(left, line.length())), x, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
            left -= line.length();
        }
        if (shown < pageLength()) {
            shown++;
        }
    }

    /**
     * The same box with a color, the text inset by padX and padY.
     */
    public static void drawTextBox(Graphics g, String text, int x, int y, int w, int h, int color, int padX, int padY) {
        drawText(g, text, color, x + padX, y + padY, w - (padX << 1), h - (padY << 1));
    }

    private static int pageLength() {
        int length = 0;
        for (int i = page * linesPerPage; i < lines.length && i < (page + 1) * linesPerPage; i++) {
            length += lines[i].length();
        }
        return length;
    }

    private static String[] wrap(String text, Font font, int width) {
        Vector out = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '^') {
                out.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            lineWidth += font.charWidth(c);
            if (lineWidth > width && i > start) {
                out.addElement(text.substring(start, i));
                start = i;
                lineWidth = font.charWidth(c);
            }
        }
        out.addElement(text.substring(start));
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    public static boolean isPageShown() {
        return typing && (muted || shown >= pageLength());
    }

    public static void showFullPage() {
        if (typing) {
            shown = pageLength();
        }
    }

    /**
     * Turns to the next page; false once the last page has been passed.
     */
    public static boolean nextPage() {
        if ((page + 1) * linesPerPage >= lines.length) {
            return false;
        }
        page++;
        shown = 0;
        return true;
    }

    /**
     * Whether the whole text has been typed out, up to its last page.
     */
    public static boolean isIdle() {
        return typing && isPageShown() && (page + 1) * linesPerPage >= lines.length;
    }

    /**
     * false stops the box; the next drawText starts its text over.
     */
    public static void setTyping(boolean on) {
        typing = on;
    }

    public static boolean hasFollowUp() {
        return text != null && text.endsWith("^");
    }

    /**
     * Starts the typing effect over from the first page.
     */
    public static void playEffect() {
        typing = false;
    }

    public static void setMuted(boolean on) {
        muted = on;
    }

    public static void reset() {
        text = null;
        typing = false;
        muted = false;
    }
}
