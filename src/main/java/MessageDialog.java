/*
 * Draws a full-screen dialog in one of two layouts and turns key codes into command values.
 * Without body text it shows optional wrapped header lines above a list of rows added with addRow.
 * The list is centred vertically and then shifted down by topPadding, and handleKey moves a
 * wrapping cursor over the rows and returns the chosen row's key. After setBody it shows a
 * scrolling block of wrapped text starting at firstLine instead. The footer commands, body metrics
 * and canvas are static, so every instance shares them and the latest setter wins.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageDialog {
    private int width;
    private int height;
    private String[] labels;
    /**
     * Value handleKey returns when this row is chosen, and the key setRowLabel matches on; several
     * rows may share a key.
     */
    private int[] labelKeys;
    /**
     * Extra vertical gap added below each row, after its font height.
     */
    private int[] labelSpacing;
    private int[] rowHeights;
    private int count;
    /**
     * Y of the first header line or row, recomputed by layout; body mode does not use it.
     */
    private int top;
    /**
     * Index of the highlighted row; handleKey wraps it within 0..count-1.
     */
    int cursor;
    private static Image backgroundImage;
    private String footerLeft;
    private String footerRight;
    private StringBuffer[] headerLines;
    private int headerLineHeight;
    private StringBuffer[] bodyLines;
    private static int bodyLineHeight;
    private static int topPadding;
    private static int bodyFontId;
    /**
     * Index of the first body line drawn; keys 1 and 2 in handleKey move it.
     */
    public int firstLine;
    /**
     * Number of body line heights left empty above the body text, on top of topPadding.
     */
    private static int bodyOffset;
    private static int footerLeftCommand;
    private static int footerRightCommand;
    private static int footerLeftHeight;
    private static int footerRightHeight;
    public static DisplayCanvas canvas;

    /**
     * Each instance holds at most 32 rows. The panel goes into the static canvas, so the most
     * recently built dialog's panel serves all instances, and topPadding is set back to 30.
     */
    public MessageDialog(DisplayCanvas panel, int w, int h) {
        this.width = w;
        this.height = h;
        canvas = panel;
        this.labels = new String[32];
        this.labelKeys = new int[32];
        this.labelSpacing = new int[32];
        this.rowHeights = new int[32];
        this.count = 0;
        topPadding = 30;
    }

    /**
     * Empties the row list; old strings stay in the arrays until later addRow calls overwrite
     * them, and top keeps its value until the next layout.
     */
    public void reset() {
        this.count = 0;
    }

    /**
     * Appends a row whose height is the height of the given font, then recentres the block.
     */
    public void addRow(String text, int key, int spacing, int fontId) {
        this.labels[this.count] = text;
        this.labelKeys[this.count] = key;
        this.labelSpacing[this.count] = spacing;
        this.rowHeights[this.count] = canvas.fontHeight(fontId);
        ++this.count;
        this.layout();
    }

    /**
     * Replaces the text of every row whose key matches; top is not recomputed because row heights
     * do not change.
     */
    public void setRowLabel(String text, int key) {
        for (int i = 0; i < this.count; ++i) {
            if (this.labelKeys[i] == key) {
                this.labels[i] = text;
            }
        }
    }

    /**
     * Sums each row's height plus spacing, and, when a header is set, one line per header line
     * plus one blank line, then centres that block and adds topPadding. Example: height 200, two
     * rows of height 12 with spacing 4 and no header give (200 - 32) / 2 + 30 = 114.
     */
    private void layout() {
        // This local shadows the field; this.height below is the dialog's own height.
        int height = 0;
        for (int i = 0; i < this.count; ++i) {
            height += this.rowHeights[i] + this.labelSpacing[i];
        }
        if (this.headerLines != null) {
            height += (this.headerLines.length + 1) * this.headerLineHeight;
        }
        this.top = (this.height - height) / 2;
        this.top += MessageDialog.topPadding;
    }

    public void setBackgroundImage(Image img) {
        MessageDialog.backgroundImage = img;
    }

    /**
     * Fills the background with the image at the origin or with black, draws either the
     * header-and-rows layout or the body text, and then the footers. Any exception in the middle
     * part is swallowed, so the footers are still drawn.
     */
    public void paint(Graphics g) {
        int y = this.top;
        if (MessageDialog.backgroundImage != null) {
            g.drawImage(MessageDialog.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else {
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
        }
        g.setColor(0);
        try {
            if (this.bodyLines == null) {
                if (this.headerLines != null) {
                    for (int i = 0; i < this.headerLines.length; ++i) {
                        canvas.drawString(0, g, this.headerLines[i].toString(), this.width / 2, y, 1);
                        y += this.headerLineHeight;
                    }
                    // This extra header line height is the blank line that layout also counts.
                    y += this.headerLineHeight;
                }
                for (int j = 0; j < this.count; ++j) {
                    // Highlight box for the cursor row, inset 16 pixels from each side and
                    // reaching one pixel above and below the row.
                    if (this.cursor == j) {
                        final int inset = 16;
                        g.setColor(48);
                        g.fillRect(inset, y - 1, this.width - inset * 2, 2 + this.rowHeights[j]);
                        g.setColor(4590);
                        g.drawLine(inset, y - 1, this.width - inset, y - 1);
                        g.drawLine(inset, y + 1 + this.rowHeights[j], this.width - inset, y + 1 + this.rowHeights[j]);
                        g.drawLine(inset, y - 1, inset, y + 1 + this.rowHeights[j]);
                        g.drawLine(this.width - inset, y - 1, this.width - inset, y + 1 + this.rowHeights[j]);
                    }
                    canvas.drawString(0, g, this.labels[j], this.width / 2, y, 1);
                    y += this.rowHeights[j] + this.labelSpacing[j];
                }
            }
            else {
                // Body text starts bodyOffset line heights below topPadding.
                y = MessageDialog.bodyLineHeight * MessageDialog.bodyOffset + MessageDialog.topPadding;
                // One line fewer than fits between y and the right footer. Example: height 208,
                // line height 12, bodyOffset 2 and footer height 14 give y = 54 and (208 - 54 -
                // 14) / 12 - 1 = 10 rows.
                final int maxRows = (this.height - y - MessageDialog.footerRightHeight) / MessageDialog.bodyLineHeight - 1;
                int draw = this.bodyLines.length;
                if (draw > maxRows) {
                    draw = maxRows;
                }
                // handleKey lets firstLine grow to at most bodyLines.length - maxRows, so with
                // more lines than maxRows the last index drawn is bodyLines.length - 1.
                for (int k = this.firstLine; k < draw + this.firstLine; ++k) {
                    canvas.drawString(MessageDialog.bodyFontId, g, this.bodyLines[k].toString(), this.width / 2, y, 1);
                    y += MessageDialog.bodyLineHeight;
                }
            }
        }
        catch (Exception ex) {}
        // The left footer is drawn at x 1 and the right one at x = width, each one font-0 height
        // above the bottom edge.
        if (this.footerLeft != null) {
            canvas.drawString(0, g, this.footerLeft, 1, this.height - MessageDialog.footerLeftHeight, 0);
        }
        if (this.footerRight != null) {
            canvas.drawString(0, g, this.footerRight, this.width, this.height - MessageDialog.footerRightHeight, 3);
        }
    }

    /**
     * The command is static. handleKey returns it for key 5, and for key 0 while body text is
     * shown.
     */
    public void setFooterLeft(String text, int command) {
        this.footerLeft = text;
        MessageDialog.footerLeftCommand = command;
        MessageDialog.footerLeftHeight = canvas.fontHeight(0);
    }

    /**
     * handleKey returns this command for key 6 in either mode.
     */
    public void setFooterRight(String text, int command) {
        this.footerRight = text;
        MessageDialog.footerRightCommand = command;
        MessageDialog.footerRightHeight = canvas.fontHeight(0);
    }

    /**
     * Wraps the text to the full width in font 0 with a leading space added, then recentres the
     * list to make room for it.
     */
    public void setHeader(String text) {
        this.headerLines = canvas.wrapText(new StringBuffer(" " + text), 0, this.width);
        this.headerLineHeight = canvas.fontHeight(0);
        this.layout();
    }

    /**
     * Once bodyLines is set, paint and handleKey use body mode. The text wraps 22 pixels narrower
     * than the dialog, and the line height, font and offset are stored statically.
     */
    public void setBody(String text, int fontId, int offset) {
        this.bodyLines = canvas.wrapText(new StringBuffer(text), fontId, this.width - 22);
        MessageDialog.bodyLineHeight = canvas.fontHeight(fontId);
        MessageDialog.bodyFontId = fontId;
        MessageDialog.bodyOffset = offset;
    }

    /**
     * Keys 6 and 5 return the footer commands in either mode. Other keys return a command or a row
     * key, or -1 after a cursor or scroll move.
     */
    public int handleKey(int key) {
        if (key == 6) {
            return MessageDialog.footerRightCommand;
        }
        if (key == 5) {
            return MessageDialog.footerLeftCommand;
        }
        if (this.bodyLines != null) {
            switch (key) {
                case 2: {
                    if (this.firstLine < this.bodyLines.length - (this.height - (MessageDialog.bodyLineHeight * MessageDialog.bodyOffset + MessageDialog.topPadding) - MessageDialog.footerRightHeight) / MessageDialog.bodyLineHeight + 1) {
                        ++this.firstLine;
                        break;
                    }
                    break;
                }
                case 0: {
                    return MessageDialog.footerLeftCommand;
                }
                case 1: {
                    if (this.firstLine > 0) {
                        --this.firstLine;
                        break;
                    }
                    break;
                }
            }
        }
        else {
            switch (key) {
                case 5: {
                    return MessageDialog.footerLeftCommand;
                }
                // Moving up from row 0 selects the last row, and moving down past the last row
                // selects row 0.
                case 1: {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = this.count - 1;
                        break;
                    }
                    break;
                }
                case 0: {
                    // Returns the key stored for the highlighted row.
                    return this.labelKeys[this.cursor];
                }
                case 2: {
                    ++this.cursor;
                    if (this.cursor > this.count - 1) {
                        this.cursor = 0;
                        break;
                    }
                    break;
                }
            }
        }
        return -1;
    }
}
