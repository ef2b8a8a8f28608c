/*
 * Draws a tabbed option screen and tracks the selection through it: a title band, an image area
 * baseHeight pixels tall, a tab row, a scrolling message area and a two-label footer. The tab row
 * shows text names, or six icons when wrapMode is set. In MODE_CLASS, handleKey moves the tab
 * selection and scrolls the message, and key 0 on a tab whose group has items opens a popup list
 * (mode 1). In that list keys move the item, and key 0 returns the group and the chosen item's
 * value. paintTabs records the selected tab's position in itemX and itemY, which paintPopup uses
 * to place the list, and redraw flags let paint repaint only changed regions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionMenu {
    /**
     * Footer label texts, static and so shared by all menus.
     */
    public static String footerLeft;
    public static String footerRight;
    public static String defaultText;
    private int classCount;
    /**
     * Running tab x offsets: entry i+1 minus entry i is the width of tab i, including its divider
     * spacing.
     */
    private int[] classOffsets;
    /**
     * Number of items in each of the seven groups; group 6 is refilled by filterGroup,
     * buildPending and buildDualMenu.
     */
    private int[] itemCounts;
    /**
     * Widest item text per group, used as the popup width.
     */
    private int[] maxWidths;
    private int[][] itemValues;
    private static String[][] itemTexts;
    private static String[] classNames;
    /**
     * Wrapped message text for the detail area; static, so shared by all menus.
     */
    public static StringBuffer[] lines;
    private boolean wrapMode = false;
    /**
     * Height of the tab row, set in paint from the icon height or the font height; it is 0 until
     * the first paint.
     */
    private int gap;

    public static DisplayCanvas canvas;
    private boolean imageVisible;
    private int imageOffsetX;
    private int imageOffsetY;
    private Image overlayImage;
    // dimensions
    private int width;
    private int height;
    private int baseWidth;
    private int baseHeight;
    String title;
    // image
    private Image icon;
    private int imageCount = 0;
    private Image[] images;
    // classes
    private int totalWidth;
    /**
     * Also used as the tab-row scroll margin and as the height of the popup's scroll strips.
     */
    private int scrollBarWidth = 8;
    /**
     * Index of the leftmost tab drawn in text mode.
     */
    private int firstVisible;
    static int selectedIndex;
    // message details
    private int scrollOffset;
    /**
     * Message lines that fit the detail area, computed in setMessage.
     */
    private int visibleLines;
    // logic
    int mode;
    private final static int MODE_CLASS = 0;
    private int selectedItem;
    private int activeGroup;
    /**
     * Popup anchor: set to the selected tab's x and the y just below the tab row, then adjusted by
     * paintPopup and the group 6 builders.
     */
    private int itemX;
    private int itemY;
    /**
     * Index of the first item drawn in a scrolling popup.
     */
    private int firstItem;
    // redraw
    boolean redrawRow;
    boolean redrawHeader;
    boolean redrawDetail;
    boolean redrawFooter;
    boolean redrawImage;
    /**
     * Tells paintPopup to lay out and draw the list; handleKey sets it on every key.
     */
    boolean needsLayout;
    private int fontHeight;
    /**
     * One-shot request for paintTabs to blank the tab row instead of drawing tabs.
     */
    public boolean needsClear;
    boolean needsFullRedraw;
    private static String[] pendingTexts;
    private static String baseLabel;
    private static int[] pendingValues;
    private static int pendingCount;
    private static int baseLabelWidth;
    public boolean pending;
    String firstLabel;
    String secondLabel;
    public int firstValue;
    public int secondValue;
    public boolean dualOptions = false;

    /**
     * canvas must already be set, because reset calls it. Seven group slots are sized here, and
     * reset allocates each group's 32-entry item arrays.
     */
    public OptionMenu(int width, int height, int baseWidth, int baseHeight, boolean wrapMode) {
        this.width = width;
        this.height = height;
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        itemCounts = new int[7];
        maxWidths = new int[7];
        pendingTexts = new String[32];
        pendingValues = new int[32];
        images = new Image[8];
        pendingCount = 0;
        this.wrapMode = wrapMode;
        imageCount = 0;
        reset();
    }

    /**
     * Rebuilds the class and item tables with room for seven class names and 32 items in each of
     * groups 0 to 6; the item-table rows 7 to 15 stay null. Sets the five region redraw flags.
     */
    public void reset() {
        classNames = null;
        classOffsets = null;
        itemTexts = null;
        itemValues = null;
        canvas.resetState();
        classNames = new String[7];
        classOffsets = new int[10];
        itemTexts = new String[16][];
        itemValues = new int[16][];
        classOffsets[0] = 0;
        classCount = 0;
        firstVisible = 0;
        totalWidth = 0;
        mode = MODE_CLASS;
        int i = 0;
        while (i < 7) {
            itemCounts[i] = 0;
            itemTexts[i] = new String[32];
            itemValues[i] = new int[32];
            ++i;
        }
        redrawFooter = true;
        redrawHeader = true;
        redrawRow = true;
        redrawImage = true;
        redrawDetail = true;
    }

    /**
     * Appends a tab and returns its index. Example: names 20 and 30 pixels wide give widths 23 and
     * 33, so classOffsets becomes 0, 23, 56 and totalWidth is 56.
     */
    public int addClass(String text) {
        int w = 0;
        try {
            // The +3 matches the text width plus the 1 and 2 pixels paintTabs advances after each
            // tab, so the offsets agree with the drawn positions.
            w = canvas.textWidth(text, 1) + 3;
            this.classNames[this.classCount] = text;
            this.totalWidth += w;
            this.classOffsets[this.classCount + 1] = this.totalWidth;
            this.maxWidths[this.classCount] = 0;
            ++this.classCount;
            return this.classCount - 1;
        }
        catch (Exception e) {
            // Any failure, such as a class index past the arrays, is rethrown with the text
            // attached.
            throw new RuntimeException("AddClass failed: " + text);
        }
    }

    /**
     * Appends an item to group n, widens the group's recorded width if needed, and returns the
     * item's index.
     */
    public int addItem(int n, String s, int value) {
        try {
            itemTexts[n][itemCounts[n]] = s;
            itemValues[n][itemCounts[n]] = value;
            ++itemCounts[n];
            int w = canvas.textWidth(s, 1) + 1;
            if (maxWidths[n] < w) {
                maxWidths[n] = w;
            }
            return itemCounts[n] - 1;
        }
        catch (Exception e) {
            throw new RuntimeException("AddItem failed: " + n + " " + s + " " + value);
        }
    }

    /**
     * Stores images in call order; wrap-mode tabs draw images 0 to 5, and paint takes the tab row
     * height from image 0.
     */
    public void addImage(int n, Image i) {
        this.images[imageCount] = i;
        ++imageCount;
    }

    /**
     * Action 4 selects the next tab and action 3 the previous one, actions 2 and 1 scroll the
     * message, and action 0 opens the popup for the selected tab.
     */
    public void moveSelection(int action) {
        if (!wrapMode) {
            if (action == 4 && selectedIndex < classCount - 1) {
                ++selectedIndex;
                // When tabs overflow and the next tab's right edge, measured from firstVisible,
                // passes width minus both margins, the view scrolls one tab and the selection
                // steps back. Example: width 100, offsets 0, 23, 56, 90, 120 and a move from 2 to
                // 3 give 120 > 84, so firstVisible becomes 1 and selectedIndex stays 2.
                if (totalWidth > width && classOffsets[selectedIndex + 1] - classOffsets[firstVisible] > width - scrollBarWidth * 2) {
                    ++firstVisible;
                    if (firstVisible + 1 < classCount) {
                        --selectedIndex;
                    }
                }
            }
            if (action == 3 && selectedIndex > 0) {
                --selectedIndex;
                if (selectedIndex < firstVisible) {
                    --firstVisible;
                }
            }
            redrawRow = true;
        } else {
            if (action == 4) {
                if (selectedIndex < classCount) {
                    ++selectedIndex;
                }
                else {
                    selectedIndex = 0;
                }
            }
            if (action == 3) {
                if (selectedIndex > 0) {
                    --selectedIndex;
                }
                else {
                    selectedIndex = classCount;
                }
            }
            redrawRow = true;
        }
        if (lines != null) {
            // Because the test is <=, the largest offset reached is lines.length - visibleLines +
            // 1, the divisor that paintDetail uses for its scroll bar.
            if (action == 2 && scrollOffset <= lines.length - visibleLines) {
                ++scrollOffset;
            }
            if (action == 1 && scrollOffset > 0) {
                --scrollOffset;
            }
            redrawDetail = true;
        }
        if (action == 0) {
            // The popup opens only if the selected group has items, and needsLayout is set either
            // way.
            if (itemCounts[selectedIndex] != 0) {
                mode = 1;
                activeGroup = selectedIndex;
                selectedItem = 0;
                firstItem = 0;
            }
            needsLayout = true;
        }
    }

    /**
     * Rows are fontHeight + 4 tall. The list scrolls only when all rows exceed height - 3 *
     * fontHeight, and then (height - 4 * fontHeight) / (fontHeight + 4) rows are visible. Example:
     * height 200, fontHeight 12 and 12 items give 9 visible rows, and firstItem ranges over 0 to
     * 3.
     */
    public void moveInGroup(int action) {
        int lastItem = itemCounts[activeGroup] - 1;
        if (action == 2) {
            if (selectedItem < lastItem) {
                ++selectedItem;
                // Scrolls down once the selection passes the last visible row, but never beyond
                // lastItem + 1 - visible; in the example, moving to item 9 sets firstItem to 1.
                if ((lastItem + 1) * (fontHeight + 4) > height - fontHeight * 3 && selectedItem > (height - fontHeight * 4) / (fontHeight + 4) - 1 && firstItem < lastItem + 1 - (height - fontHeight * 4) / (fontHeight + 4)) {
                    ++firstItem;
                }
            }
            else {
                // Moving down from the last item wraps to item 0 and returns the view to the top.
                selectedItem = 0;
                if (firstItem >= 1) {
                    firstItem = 0;
                }
                if ((lastItem + 1) * (fontHeight + 4) > height - fontHeight * 3 && selectedItem < firstItem) {
                    --firstItem;
                }
            }
        }
        if (action == 1) {
            if (selectedItem > 0) {
                --selectedItem;
                if ((lastItem + 1) * (fontHeight + 4) > height - fontHeight * 3 && selectedItem < firstItem) {
                    --firstItem;
                }
            }
            else {
                // Moving up from item 0 wraps to the last item. In the example, firstItem = 11 - 9
                // = 2, and the check below raises it to 3, so items 3 to 11 are shown.
                int visibleItems = (height - fontHeight * 4) / (fontHeight + 4);
                firstItem = lastItem - visibleItems;
                if (firstItem < 0) {
                    firstItem = 0;
                }
                selectedItem = lastItem;
                if ((lastItem + 1) * (fontHeight + 4) > height - fontHeight * 3 && selectedItem > (height - fontHeight * 4) / (fontHeight + 4) - 1 && firstItem < lastItem + 1 - (height - fontHeight * 4) / (fontHeight + 4)) {
                    ++firstItem;
                }
            }
        }
        // Actions 4, 3 and 0 close the popup and mark every region for repainting; 4 and 3 also
        // move the tab selection.
        if (action == 4 || action == 3 || action == 0) {
            mode = MODE_CLASS;
            redrawImage = true;
            redrawDetail = true;
            redrawRow = true;
            redrawFooter = true;
            redrawHeader = true;
            needsLayout = true;
            if (action != 0) {
                moveSelection(action);
            }
        }
    }

    /**
     * Returns {group, item value} only for key 0 while the popup is open, otherwise null.
     * moveInGroup runs first and sets mode back to MODE_CLASS, but it leaves activeGroup and
     * selectedItem unchanged, so the values read afterwards belong to the chosen item.
     */
    public int[] handleKey(int key) {
        int[] ret = null;
        needsLayout = true;
        switch (mode) {
        case MODE_CLASS: {
            moveSelection(key);
            break;
        }
        case 1: {
            moveInGroup(key);
            if (key == 0) {
                ret = new int[2];
                ret[0] = activeGroup;
                ret[1] = itemValues[activeGroup][selectedItem];
                break;
            }
            ret = null;
            break;
        }
        }
        return ret;
    }

    public void setTitle(String text) {
        title = text;
        redrawHeader = true;
    }

    public void setIcon(Image image) {
        this.icon = image;
    }

    /**
     * Resets the scroll position and rewraps the text; a null text keeps the previous lines.
     * Example: height 200, line height 12, baseHeight 60 and gap 14 give (200 - 32 - 76) / 12 + 1
     * = 8 visible lines, at least 1. Any exception leaves the method silently.
     */
    public void setMessage(String text) {
        try {
            scrollOffset = 0;
            if (text != null) {
                StringBuffer textBuffer = new StringBuffer(text);
                lines = canvas.wrapText(textBuffer, 1, width - scrollBarWidth + 1);
                int lineHeight = canvas.fontHeight(1);
                visibleLines = (height - (lineHeight + 4) * 2 - (baseHeight + gap + 2)) / lineHeight + 1;
                if (visibleLines <= 0) {
                    visibleLines = 1;
                }
            }
            redrawDetail = true;
        }
        catch (Exception e) {
            return;
        }
    }

    private void paintHeader(Graphics g) {
        g.setColor(4733489);
        g.fillRect(0, 0, width, fontHeight + 4);
        if (title != null) {
            canvas.drawString(1, g, title, width / 2, 2, 1);
        }
        redrawHeader = false;
    }

    /**
     * ny reduces to height - fontHeight - 1, so the band covers the bottom fontHeight + 2 pixels,
     * and both labels sit at its top.
     */
    private void paintFooter(Graphics g) {
        g.setColor(4733489);
        int ny = fontHeight * 2 + 2 + baseHeight + 4 + (height - (fontHeight * 2 + 2 + baseHeight + 3) - fontHeight - 2);
        g.fillRect(0, ny, width, fontHeight + 2);
        canvas.drawString(1, g, footerLeft, 2, height - fontHeight - 1, 0);
        canvas.drawString(1, g, footerRight, width - 1, height - fontHeight - 1, 3);
        redrawFooter = false;
    }

    public void setImage(Image image) {
        this.overlayImage = image;
        // The overlay stays hidden until setImageOffset gives it a position.
        imageVisible = false;
    }

    /**
     * x and y are fractions in 256ths of the base size: baseWidth 128 and x 64 give (128 * 256 *
     * 64) >> 16 = 32 pixels.
     */
    public void setImageOffset(int x, int y) {
        this.imageOffsetX = (this.baseWidth << 8) * x >> 16;
        this.imageOffsetY = (this.baseHeight << 8) * y >> 16;
        redrawImage = true;
        imageVisible = true;
    }

    public void hideImage() {
        imageVisible = false;
        redrawImage = true;
    }

    /**
     * Fills the image band below the header and centres the icon in it.
     */
    private void paintImage(Graphics g) {
        g.setColor(3417629);
        g.fillRect(0, fontHeight + 3 + 1, width, baseHeight - 1);
        if (this.icon != null) {
            g.drawImage(this.icon, (width - icon.getWidth()) / 2, fontHeight + 2 + 2 + (baseHeight - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        if (this.overlayImage != null && imageVisible) {
            // The overlay is placed from the icon's top-left corner plus the offset, so an icon
            // must be set whenever the overlay is visible.
            g.drawImage(this.overlayImage, (width - icon.getWidth()) / 2 + this.imageOffsetX, fontHeight + 2 + 2 + (baseHeight - icon.getHeight()) / 2 + this.imageOffsetY, Graphics.TOP | Graphics.LEFT);
        }
        redrawImage = false;
    }

    private void paintTabs(Graphics g) {
        // A clear request blanks the tab row and also satisfies a pending row redraw.
        if (needsClear) {
            g.setColor(0);
            g.fillRect(0, fontHeight + 2 + baseHeight, width, gap + 2);
            needsClear = false;
            redrawRow = false;
            return;
        }
        int baseX;
        if (!wrapMode) {
            g.setColor(7864320);
            g.drawLine(0, fontHeight + 2 + baseHeight, width, fontHeight + 2 + baseHeight);
            g.setColor(11141120);
            g.fillRect(0, fontHeight + 2 + baseHeight + 1, width, fontHeight + 2);
            g.setColor(7864320);
            g.drawLine(0, fontHeight * 2 + 2 + baseHeight + 3, width, fontHeight * 2 + 2 + baseHeight + 3);
            baseX = 1;
            // When tabs overflow, tabs start after a left margin of scrollBarWidth pixels plus its
            // divider.
            if (totalWidth > width) {
                baseX = scrollBarWidth;
                g.drawLine(baseX, fontHeight + 2 + baseHeight, baseX, fontHeight * 2 + 2 + baseHeight + 3);
                baseX += 2;
            }
            int i = this.firstVisible;
            while (i < classCount) {
                int tabWidth = canvas.textWidth(classNames[i], 1);
                // The selected tab is highlighted, and its x and the y just below the tab row
                // become the popup anchor.
                if (selectedIndex == i) {
                    g.setColor(16660022);
                    g.fillRect(baseX - 1, fontHeight + 2 + 1 + baseHeight, tabWidth + 2, fontHeight + 2);
                    g.setColor(7864320);
                    itemX = baseX;
                    itemY = fontHeight + 2 + 1 + baseHeight + fontHeight + 3;
                }
                canvas.drawString(1, g, classNames[i], baseX, fontHeight + 2 + 1 + baseHeight, 0);
                // Advances by text width + 3 in total, the same width addClass records.
                baseX += tabWidth + 1;
                g.drawLine(baseX, fontHeight + 2 + baseHeight, baseX, fontHeight * 2 + 2 + baseHeight + 3);
                baseX += 2;
                if (baseX <= height) {
                    ++i;
                    continue;
                }
                break;
            }
            // The right margin is painted over any tab drawn into it.
            if (totalWidth > width) {
                g.setColor(11141120);
                g.fillRect(width - scrollBarWidth, fontHeight + 2 + baseHeight + 1, scrollBarWidth, fontHeight + 2);
                g.setColor(7864320);
                g.drawLine(width - scrollBarWidth - 1, fontHeight + 2 + baseHeight, width - scrollBarWidth - 1, fontHeight * 2 + 2 + baseHeight + 3);
                baseX += 2;
            }
        }
        else {
            g.setColor(4733489);
            g.fillRect(0, fontHeight + 2 + baseHeight, width, gap + 2);
            // Centres six icons, sized by image 0, with 2-pixel gaps. Example: width 128 and icons
            // 16 wide give (128 - 106) / 2 = 11.
            baseX = (width - ((this.images[0].getWidth() + 2) * 6 - 2)) / 2;
            int i = 0;
            while (i < 6) {
                if (selectedIndex == i) {
                    g.setColor(15317264);
                    g.fillRect(baseX - 1, fontHeight + 2 + 2 + baseHeight - 1, this.images[i].getWidth() + 2, this.images[i].getHeight() + 2);
                    g.setColor(10053888);
                    itemX = baseX;
                    itemY = fontHeight + 2 + 1 + baseHeight + fontHeight + 3;
                }
                if (images[i] != null) {
                    g.drawImage(this.images[i], baseX, fontHeight + 2 + 2 + baseHeight, Graphics.TOP | Graphics.LEFT);
                    baseX += this.images[i].getWidth() + 2;
                }
                ++i;
            }
        }
        this.redrawRow = false;
    }

    private void paintDetail(Graphics g) {
        // The detail area starts just below the tab row and ends above the footer band.
        int y = fontHeight + gap + baseHeight + 4;
        int detailHeight = height - (fontHeight * 2 + 2 + baseHeight + 3) - gap;
        g.setColor(0);
        g.fillRect(0, y, width, detailHeight);
        if (lines == null) {
            return;
        }
        int h = canvas.fontHeight(1);
        // Draws one line fewer than visibleLines, or every line when all of them fit; null entries
        // are skipped without advancing y.
        int visible = visibleLines - 1;
        if (lines != null && visibleLines > lines.length) {
            visible = lines.length;
        }
        if (lines != null) {
            int baseY = y + 1;
            for (int i = scrollOffset; i < visible + scrollOffset; ++i) {
                if (lines[i] != null) {
                    canvas.drawString(1, g, lines[i].toString(), scrollBarWidth / 2, baseY, 0);
                    baseY += h;
                }
            }
        }
        g.setColor(4733489);
        g.fillRect(width - scrollBarWidth, y, scrollBarWidth, detailHeight);
        if (lines != null && visibleLines <= lines.length) {
            g.setColor(7690052);
            // The bar math works in sixteenths of a pixel. Example: detailHeight 80, visibleLines
            // 8 and 20 lines give a bar of 10240 / 20 = 512, or 32 pixels. The step is 768 / 13 =
            // 59 per line, so at the largest offset, 13, the bar starts (59 * 13) >> 4 = 47 pixels
            // down.
            int barHeight = detailHeight * visibleLines << 4;
            barHeight /= lines.length;
            int barOffset = (detailHeight << 4) - barHeight;
            barOffset /= lines.length - visibleLines + 1;
            barOffset *= scrollOffset;
            barOffset >>= 4;
            g.fillRect(width - scrollBarWidth + 2, y + 2 + barOffset, scrollBarWidth - 4, (barHeight >> 4) - 4);
        }
        redrawDetail = false;
    }

    /**
     * Fills from one pixel below the footer band's top, at height - fontHeight.
     */
    public void clearArea(Graphics g, int x, int width, int height) {
        g.setColor(4733489);
        int ny = fontHeight * 2 + 2 + baseHeight + 4 + (this.height - (fontHeight * 2 + 2 + baseHeight + 3) - fontHeight - 2);
        g.fillRect(x, ny + 1, width, height);
    }

    /**
     * Draws only when needsLayout is set, then clears it. The list is moved up when it would pass
     * the area above the bottom row. A scrolling list is placed at 3 * fontHeight - 14 with the
     * default scroll width, and any other list moves up until its bottom is 2 pixels above the
     * limit. Example: itemY 150 with 3 rows of 16 moves up by 16 to 134.
     */
    private void paintPopup(Graphics g, int unused) {
        if (needsLayout) {
            needsLayout = false;
            if (itemY + itemCounts[activeGroup] * (fontHeight + 4) > height - (fontHeight + 4)) {
                if (itemCounts[activeGroup] * (fontHeight + 4) > height - fontHeight * 3) {
                    itemY = height - (fontHeight + 4) - (height - fontHeight * 4) - scrollBarWidth - 2;
                }
                else {
                    itemY -= itemY + itemCounts[activeGroup] * (fontHeight + 4) - (height - (fontHeight + 4)) + 2;
                }
            }
            // The widest text among the group's first itemTexts.length slots sets the popup width;
            // an exception stops the scan with the widest found so far.
            int maxWidth = 0;
            int visibleItems = itemCounts[activeGroup];
            try {
                int i = 0;
                while (i < itemTexts.length) {
                    int textWidth = canvas.textWidth(itemTexts[activeGroup][i], 1);
                    if (maxWidth < textWidth) {
                        maxWidth = textWidth;
                    }
                    ++i;
                }
            }
            catch (Exception e) {}
            // Shifts the list left so its right edge ends 4 pixels inside the screen.
            if (itemX + maxWidth + 4 > width) {
                itemX = itemX - (itemX + maxWidth + 4 - width) - 4;
            }
            int yOffset = 0;
            // A scrolling list gets a strip above and below the items, and only as many rows as
            // moveInGroup counts as visible.
            if (itemCounts[activeGroup] * (fontHeight + 4) > height - fontHeight * 3) {
                g.setColor(10974291);
                g.fillRect(itemX, itemY + yOffset, maxWidth + 4, scrollBarWidth);
                g.setColor(5325368);
                g.drawLine(itemX, itemY + yOffset, itemX + maxWidth + 4, itemY + yOffset);
                g.drawLine(itemX, itemY + yOffset, itemX, itemY + scrollBarWidth + yOffset);
                g.drawLine(itemX, itemY + scrollBarWidth + yOffset, itemX + maxWidth + 4, itemY + scrollBarWidth + yOffset);
                g.drawLine(itemX + maxWidth + 4, itemY + yOffset, itemX + maxWidth + 4, itemY + scrollBarWidth + yOffset);
                yOffset += scrollBarWidth;
                visibleItems = (height - fontHeight * 4) / (fontHeight + 4);
            }
            int i = this.firstItem;
            while (i < visibleItems + this.firstItem) {
                if (selectedItem == i) {
                    g.setColor(10974291);
                }
                else {
                    g.setColor(7690052);
                }
                g.fillRect(itemX, itemY + yOffset, maxWidth + 4, fontHeight + 4);
                g.setColor(5325368);
                g.drawLine(itemX, itemY + yOffset, itemX + maxWidth + 4, itemY + yOffset);
                g.drawLine(itemX, itemY + yOffset, itemX, itemY + fontHeight + 4 + yOffset);
                g.drawLine(itemX, itemY + fontHeight + 4 + yOffset, itemX + maxWidth + 4, itemY + fontHeight + 4 + yOffset);
                g.drawLine(itemX + maxWidth + 4, itemY + yOffset, itemX + maxWidth + 4, itemY + fontHeight + 4 + yOffset);
                canvas.drawString(1, g, itemTexts[activeGroup][i], itemX + 2, itemY + 2 + yOffset, 0);
                yOffset += fontHeight + 4;
                ++i;
            }
            if (itemCounts[activeGroup] * (fontHeight + 4) > height - fontHeight * 3) {
                g.setColor(10974291);
                g.fillRect(itemX, itemY + yOffset, maxWidth + 4, scrollBarWidth);
                g.setColor(5325368);
                g.drawLine(itemX, itemY + yOffset, itemX + maxWidth + 4, itemY + yOffset);
                g.drawLine(itemX, itemY + yOffset, itemX, itemY + scrollBarWidth + yOffset);
                g.drawLine(itemX, itemY + scrollBarWidth + yOffset, itemX + maxWidth + 4, itemY + scrollBarWidth + yOffset);
                g.drawLine(itemX + maxWidth + 4, itemY + yOffset, itemX + maxWidth + 4, itemY + scrollBarWidth + yOffset);
                // Sprite 13 is drawn twice, each time under its own clip rectangle, with the
                // second one moved down by yOffset into the lower strip.
                int x = (maxWidth + 4) / 2 - canvas.spriteWidth(13) + 1;
                int y = itemY + scrollBarWidth / 2 - 1;
                int opw = x + itemX + 2;
                int oph = canvas.spriteHeight(13);
                g.setClip(itemX + x, 0, opw, y + oph / 2);
                canvas.drawSprite(g, 13, opw, y);
                y -= 3;
                y += yOffset;
                g.setClip(itemX + x, y + oph / 2, opw, y + oph / 2);
                canvas.drawSprite(g, 13, opw, y);
            }
            // Restores the full-screen clip so later drawing is not cut off.
            g.setClip(0, 0, DisplayCanvas.screenWidth, DisplayCanvas.screenHeight);
        }
    }

    public void requestFullRedraw() {
        needsFullRedraw = true;
    }

    /**
     * Refreshes fontHeight and gap before painting, since every region's geometry depends on them.
     * A full redraw paints all regions and, in mode 1, the popup on top. Otherwise MODE_CLASS
     * repaints only the flagged regions, and mode 1 repaints only the popup.
     */
    public void paint(Graphics g) {
        fontHeight = canvas.fontHeight(1);
        if (wrapMode) {
            gap = this.images[0].getHeight() + 2;
        }
        else {
            gap = fontHeight + 2;
        }
        if (needsFullRedraw) {
            switch (mode) {
            case MODE_CLASS: {
                paintHeader(g);
                paintImage(g);
                paintTabs(g);
                paintDetail(g);
                paintFooter(g);
                break;
            }
            case 1: {
                paintHeader(g);
                paintImage(g);
                paintTabs(g);
                paintDetail(g);
                paintFooter(g);
                paintPopup(g, activeGroup);
                break;
            }
            }
            needsFullRedraw = false;
        }
        else {
            switch (mode) {
            case MODE_CLASS: {
                if (redrawHeader) {
                    paintHeader(g);
                }
                if (redrawImage) {
                    paintImage(g);
                }
                if (redrawRow) {
                    paintTabs(g);
                }
                if (redrawDetail) {
                    paintDetail(g);
                }
                if (redrawFooter) {
                    paintFooter(g);
                    break;
                }
                break;
            }
            case 1: {
                paintPopup(g, activeGroup);
                break;
            }
            }
        }
    }

    /**
     * Requests a full redraw and sets every region flag and needsLayout.
     */
    public void invalidate() {
        requestFullRedraw();
        needsLayout = (redrawHeader = (redrawImage = (redrawFooter = (redrawDetail = (redrawRow = true)))));
    }

    /**
     * Removes the first item in the group whose value matches by shifting later items down one
     * place, then re-measures the group width. When no value matches, only the width is
     * recomputed.
     */
    public void removeItem(int groupIndex, int itemValue) {
        int i = 0;
        while (i < itemCounts[groupIndex]) {
            if (itemValues[groupIndex][i] == itemValue) {
                for (int shift = i; shift < itemCounts[groupIndex] - 1; ++shift) {
                    itemTexts[groupIndex][shift] = itemTexts[groupIndex][i + 1];
                    itemValues[groupIndex][shift] = itemValues[groupIndex][i + 1];
                    ++i;
                }
                --itemCounts[groupIndex];
                break;
            }
            ++i;
        }
        maxWidths[groupIndex] = 0;
        int j = 0;
        while (j < itemCounts[groupIndex]) {
            int textWidth = canvas.textWidth(itemTexts[groupIndex][j], 1);
            if (maxWidths[groupIndex] < textWidth) {
                maxWidths[groupIndex] = textWidth;
            }
            ++j;
        }
    }

    /**
     * Fills group 6 with the items of group n followed by those of group 5, leaving out any whose
     * value equals exclude. If none remain, the default message is shown instead. Otherwise the
     * popup opens on group 6 at the wider of the two groups' widths, anchored 10 pixels left of
     * and above the last anchor.
     */
    public void filterGroup(int n, int exclude) {
        int k = 0;
        int j = 0;
        while (j < itemCounts[n]) {
            if (itemValues[n][j] != exclude) {
                itemTexts[6][k] = itemTexts[n][j];
                itemValues[6][k] = itemValues[n][j];
                ++k;
            }
            ++j;
        }
        j = 0;
        while (j < itemCounts[5]) {
            if (itemValues[5][j] != exclude) {
                itemTexts[6][k] = itemTexts[5][j];
                itemValues[6][k] = itemValues[5][j];
                ++k;
            }
            ++j;
        }
        itemCounts[6] = k;
        if (k == 0) {
            this.setMessage(OptionMenu.defaultText);
            return;
        }
        if (maxWidths[n] > maxWidths[5]) {
            maxWidths[6] = maxWidths[n];
        }
        else {
            maxWidths[6] = maxWidths[5];
        }
        itemX -= 10;
        itemY -= 10;
        mode = 1;
        activeGroup = 6;
        firstItem = 0;
        selectedItem = 0;
    }

    /**
     * Queues an option value, up to the 32 slots of the static arrays.
     */
    public void addPendingOption(String text, int value) {
        pendingTexts[pendingCount] = text;
        pendingValues[pendingCount] = value;
        ++pendingCount;
    }

    /**
     * Reserves width for the label followed by a space and two digits.
     */
    public void setBaseLabel(String label) {
        baseLabel = label;
        baseLabelWidth = canvas.textWidth(label + " 99", 1);
    }

    /**
     * Does nothing without a base label. Otherwise it opens a popup on group 6 whose items read as
     * the label followed by their index and carry the queued values, anchored 10 pixels left and
     * 20 up, and sets pending.
     */
    public void buildPending() {
        if (baseLabel == null) {
            return;
        }
        int i = 0;
        while (i < pendingCount) {
            itemTexts[6][i] = baseLabel + " " + i;
            itemValues[6][i] = pendingValues[i];
            ++i;
        }
        itemCounts[6] = pendingCount;
        maxWidths[6] = baseLabelWidth;
        itemX -= 10;
        itemY -= 20;
        mode = 1;
        activeGroup = 6;
        selectedItem = 0;
        firstItem = 0;
        pending = true;
    }

    /**
     * n of 0 sets the first label and value, and any other n sets the second.
     */
    public void setLabel(int n, String s, int value) {
        if (n == 0) {
            firstLabel = s;
            firstValue = value;
        }
        else {
            secondLabel = s;
            secondValue = value;
        }
    }

    /**
     * Opens a popup on group 6 with the two stored labels at a fixed width of 40, anchored 10
     * pixels left and 10 down.
     */
    public void buildDualMenu() {
        dualOptions = true;
        itemTexts[6][0] = firstLabel;
        itemTexts[6][1] = secondLabel;
        itemValues[6][0] = firstValue;
        itemValues[6][1] = secondValue;
        itemCounts[6] = 2;
        maxWidths[6] = 40;
        itemX -= 10;
        itemY += 10;
        mode = 1;
        activeGroup = 6;
        selectedItem = 0;
        firstItem = 0;
    }

}
