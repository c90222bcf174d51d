/*
 * Draws a framed, scrollable list of word-wrapped entries with an optional detail panel below it,
 * and turns key presses into selection and scrolling. The constructor starts from screen-derived
 * layouts and keeps the default for any negative argument. It then wraps entries with layoutItems
 * and detail texts with setDetails. The per-item heights and offsets from layoutItems are read by
 * select, selectNext, selectPrevious and paintItems to place scrollOffset. The detail page follows
 * selectedIndex and scrolls itself from paint; with no entries, nextDetailPage steps through the
 * pages.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextMenu 
{
    /**
     * Earliest time autoScroll may advance: 1.5 seconds after updateScroll, then every 300 ms.
     */
    long nextScrollTime = 0;
    public int itemCount = 0;
    int[] itemHeights = null;
    /**
     * Top of each item in list-content pixels, the sum of all earlier heights; scrollOffset uses
     * the same scale.
     */
    int[] itemOffsets = null;
    /**
     * Drawn right-aligned on each item's first line; an entry of -999999 draws nothing.
     */
    int[] itemValues = null;
    String[][] detailLines = null;
    String[][] itemLines = null;
    /**
     * With a 240-pixel screen and a centerX of 120 this gives 180, centring the list at viewX 30.
     */
    int itemTextWidth = GameCanvas.centerX + (GameCanvas.screenWidth >> 2);
    int viewHeight;
    int viewX = (GameCanvas.screenWidth - itemTextWidth)  >>1 ;
    int viewY ;
    int detailTextWidth = GameCanvas.screenWidth - 4;
    int detailViewHeight = (GameCanvas.screenHeight / 3);
    int detailX = 2;
    int detailY = (GameCanvas.screenHeight - detailViewHeight) - 2;
    int selectedIndex = 0;
    int scrollOffset = 0;
    /**
     * Pixel shift of the detail text; it goes negative so the text re-enters from below after
     * wrapping.
     */
    int textScrollOffset = 0;
    /**
     * While true, paint advances the detail text through autoScroll; manual scrolling clears it
     * and '#' sets it again.
     */
    boolean needsScroll = false;
    int totalItemHeight = 0;
    int detailTextHeight = 0;
    public static TextMenu current = null;
    public static int lastChosen = -1;

    public TextMenu(int nitemX, int nitemY, int nitemWidth, int nitemHeight, String[] nitemText, int[] nitemValue, int ndetailX, int ndetailY, int ndetailTextWidth, int ndetailViewHeight, String[] ndetailText) {

        // Defaults depend on whether detail text exists: on a 320-pixel screen, no details gives a
        // list 256 high at y 32, and details give 206 high at y 2.
        if (ndetailText == null) {
            this.viewHeight = GameCanvas.screenHeight * 4 / 5 ;
            this.viewY = (GameCanvas.screenHeight - this.viewHeight) >> 1;
        }else{
            this.viewHeight = (GameCanvas.screenHeight*2) /3 - 7;
            this.viewY = 2 ;
        }

        if (nitemWidth >= 0) {
            this.itemTextWidth = nitemWidth;
        }
        if (nitemHeight >= 0) {
            this.viewHeight = nitemHeight;
        }
        if (nitemX >= 0) {
            this.viewX = nitemX;
        }
        if (nitemY >= 0) {
            this.viewY = nitemY;
        }
        if (ndetailTextWidth >= 0) {
            this.detailTextWidth = ndetailTextWidth;
        }
        if (ndetailViewHeight >= 0) {
            this.detailViewHeight = ndetailViewHeight;
        }
        if (ndetailX >= 0) {
            this.detailX = ndetailX;
        }
        if (ndetailY >= 0) {
            this.detailY = ndetailY;
        }
        
        this.layoutItems(nitemText, nitemValue);

        int th = 0;
        for (int i = 0; i < this.itemCount; ++i) {
            th += this.itemHeights[i];
        }
        // The view shrinks to the total item height, so a short list shows no empty area; with no
        // entries it becomes 0.
        if (this.viewHeight > th + 0) {
            this.viewHeight = th + 0;
        }

        this.setDetails(ndetailText);
    }

    private void layoutItems(String[] temp, int[] valves) {
        if (temp == null) {
            this.itemLines = null;
            return;
        }
        this.itemCount = temp.length;
        this.itemOffsets = new int[this.itemCount];
        this.itemHeights = new int[this.itemCount];
        this.itemLines = new String[this.itemCount][];

        int y = 0;
        this.totalItemHeight = 0;

        for (int i = 0; i < this.itemCount; ++i) {
            this.itemLines[i] = wrapText(temp[i], GameCanvas.labelFont, this.itemTextWidth);
            int lc = this.itemLines[i].length;
            // Three wrapped lines with a lineHeight of 16 give 48 pixels.
            this.itemHeights[i] = lc * GameCanvas.lineHeight;
            this.itemOffsets[i] = y;
            y += this.itemHeights[i];
        }
        this.totalItemHeight = y;
        this.scrollOffset = 0;
        
        // A value array whose length differs from the entry count is dropped, so no values are
        // drawn.
        if (valves != null && valves.length != temp.length) {
            this.itemValues = null;
        } else {
            this.itemValues = valves;
        }
    }

    /**
     * An n at or above the count is ignored. Scrolls only when the item's bottom reaches the
     * view's bottom: offsets 0, 48, 96 with heights 48 and viewHeight 100 put item 2's bottom at
     * 144, so scrollOffset becomes 44.
     */
    public final void select(int n) {
        if (n < this.itemCount) {
            this.selectedIndex = n;
            if (this.itemOffsets[this.selectedIndex] + this.itemHeights[this.selectedIndex] >= this.viewHeight) {
                this.scrollOffset = this.itemOffsets[this.selectedIndex] + this.itemHeights[this.selectedIndex] - this.viewHeight;
            }
            this.updateScroll();
        }
    }

    /**
     * Null removes the panel and stops auto scrolling.
     */
    public final void setDetails(String[] temp) {
        if (temp == null) {
            this.detailTextHeight = 0;
            this.detailLines = null;
            this.needsScroll = false;
            return;
        }
        this.detailLines = new String[temp.length][];
        for (int i = 0; i < temp.length; ++i) {
            this.detailLines[i] = wrapText(temp[i], GameCanvas.labelFont, this.detailTextWidth);
        }
        this.selectedIndex = 0;
        this.updateScroll();
    }

    public final void paint(Graphics g) {
        if (this.itemLines != null) {
            this.paintItems(g, this.viewX, this.viewY, this.itemTextWidth, this.viewHeight);
        }
        if (this.detailLines != null) {
            int v = 0;
            // Shows the page matching the selected entry, falling back to page 0 when there are
            // fewer pages than entries.
            if (this.detailLines.length > this.selectedIndex) {
                v = this.selectedIndex;
            }
            this.paintDetails(g, v, this.detailX, this.detailY, this.detailTextWidth, this.detailViewHeight);
        }
        if (this.needsScroll) {
            // Auto scroll advances only when paint runs, so its pace also depends on the repaint
            // rate.
            this.autoScroll();
        }
    }

    private void paintItems(Graphics g, int itemX, int itemY, int itemTextWidth, int itemHeight) {
        // The frame is drawn under a full-screen clip, then the clip is narrowed to the list
        // interior.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.paintFrame(g, itemX - 1, itemY - 1, itemTextWidth + 1, itemHeight + 1);
        g.setClip(itemX, itemY + 1, itemTextWidth, itemHeight - 2);

        // Screen y of the current item's top, starting above itemY by the scroll amount.
        int clipY = itemY - this.scrollOffset;
        int clipBot = this.scrollOffset + itemHeight;
        int ih = 0;
        int x = itemX + 4;

        g.setColor(16777215);
        g.setFont(GameCanvas.labelFont);
        int n = 0;
        while (n < this.itemCount) {
            int h = this.itemLines[n].length;
            int ihh = this.itemHeights[n];
            // Items ending above scrollOffset are skipped while keeping y in step; drawing stops
            // at the first item starting below the visible bottom.
            if (ih + ihh < this.scrollOffset) {
                clipY += ihh;
                ih += ihh;
            } else {
                if (ih > clipBot) break;
                if (n == this.selectedIndex) {
                    g.setColor(2236962);
                    g.fillRect(itemX + 1, clipY, itemTextWidth - 2, ihh);
                    g.setColor(16763904);
                } else {
                    g.setColor(16777215);
                }
                for (int i = 0; i < h; ++i) {
                    if (i == 0 && this.itemValues != null && this.itemValues[n] != -999999) {
                        // Anchor 24 is RIGHT|TOP, so the number ends 3 pixels inside the right
                        // edge; 20 is LEFT|TOP for the text.
                        g.drawString(String.valueOf(this.itemValues[n]), itemX + itemTextWidth - 3, clipY, 24);
                    }
                    g.drawString(this.itemLines[n][i], x, clipY, 20);
                    clipY += GameCanvas.lineHeight;
                }
                if (n == this.selectedIndex) {
                    g.setColor(16777215);
                }
                ih += ihh;
            }
            ++n;
        }
        if (itemHeight < this.totalItemHeight) {
            this.paintScrollBar(g, itemX, itemY, itemTextWidth, itemHeight);
        }
    }

    public final void paintScrollBar(Graphics g, int itemX, int itemY, int itemTextWidth, int itemHeight) {
        if (this.totalItemHeight != 0) {
            int x = itemX + itemTextWidth + 1 + 0;
            int y = itemY;
            int h = itemHeight;
            int offset = this.scrollOffset;
            g.setClip(x - 1, y - 2, 5, h + 4);
            this.paintFrame(g, x - 1, y - 1, 3, h + 1);
            g.setClip(x, y, 2, h);
            // Thumb position and size are proportional: view 100, content 300 and offset 60 give
            // top 20 and height 34.
            int top = offset * h / this.totalItemHeight;
            int height = h * h / this.totalItemHeight + 1;
            int ry = y + top;
            g.setColor(8684164);
            g.fillRect(x, ry, 2, height);
        }
    }

    /**
     * Restarts the detail text at the top and delays auto scroll by 1.5 seconds. The page follows
     * selectedIndex only when there are several pages, and scrolling is needed when the page is
     * taller than the panel, e.g. 10 lines of 16 pixels against 100.
     */
    public final void updateScroll() {
        this.nextScrollTime = System.currentTimeMillis() + 1500;

        if (this.detailLines != null && this.detailLines.length > 0) {
            this.textScrollOffset = 0;

            int th = this.detailLines[0].length;
            if (this.detailLines.length > 1) {
                if (this.selectedIndex < this.detailLines.length) {
                    th = this.detailLines[this.selectedIndex].length;
                }
            }
            this.detailTextHeight = GameCanvas.lineHeight * th;

            this.needsScroll = (this.detailTextHeight > this.detailViewHeight);
        }
    }

    final void paintDetails(Graphics g, int whichDetail, int detailX, int detailY, int detailTextWidth, int detailViewHeight) {
        String[] s = null;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        paintFrame(g, detailX - 1, detailY - 1, detailTextWidth + 1, detailViewHeight + 1);
        g.setClip(detailX, detailY, detailTextWidth, detailViewHeight);
        int y = detailY - this.textScrollOffset;
        int x = detailX + 4;
        g.setColor(16777215);
        if (this.detailLines != null && whichDetail < this.detailLines.length && whichDetail >= 0) {
            s = this.detailLines[whichDetail];
            if (s == null) {
                return;
            }
            g.setFont(GameCanvas.labelFont);
            int h = 0;
            for (int i = 0; i < s.length; ++i) {
                String str = s[i];
                g.drawString(str, x, y, 20);
                y += GameCanvas.lineHeight;
                h += GameCanvas.lineHeight;
            }
            this.paintScrollMarks(g, detailX, detailY, detailTextWidth, detailViewHeight, h);
        }
    }

    /**
     * Draws the '3' and '9' key hints, with anchors 24 and 40 setting them against the top and
     * bottom edges; the caller's colour is restored after.
     */
    private void paintScrollMarks(Graphics g, int tx, int ty, int tw, int th, int fh) {
        int col = g.getColor();
        g.setColor(2236962);
        g.drawString("3", tw, ty, 24);
        g.drawString("9", tw, ty + th, 40);
        g.setColor(col);
    }

    /**
     * Stops auto scroll and shifts the text down 3 pixels. Once it has moved fully below the
     * panel, e.g. offset -103 with a 100-pixel panel, it jumps to detailTextHeight so the end of
     * the text comes back in from above.
     */
    final void scrollUp() {
        this.needsScroll = false;
        this.textScrollOffset -= 3;
        if (this.textScrollOffset < -this.detailViewHeight) {
            this.textScrollOffset = this.detailTextHeight;
        }
    }

    /**
     * Opposite direction: once the text has scrolled fully above the panel it restarts at
     * -detailViewHeight, just below it.
     */
    final void scrollDown() {
        this.needsScroll = false;
        this.textScrollOffset += 3;
        if (this.textScrollOffset > this.detailTextHeight) {
            this.textScrollOffset = -this.detailViewHeight;
        }
    }

    /**
     * Same 3-pixel step and wrap as scrollDown, taken at most every 300 ms once the delay from
     * updateScroll has passed.
     */
    final void autoScroll() {
        if (System.currentTimeMillis() >= this.nextScrollTime) {
            this.nextScrollTime = System.currentTimeMillis() + 300;
            this.textScrollOffset += 3;
            if (this.textScrollOffset > this.detailTextHeight) {
                this.textScrollOffset = -this.detailViewHeight;
            }
        }
    }

    /**
     * Steps to the next detail page and returns -1 only when there is no entry list. It returns 0
     * on the last page or when a list exists, and handleKey treats 0 as a confirm.
     */
    final int nextDetailPage() {
        if (this.itemLines != null) {
            return 0;
        }
        if (this.selectedIndex < this.detailLines.length - 1) {
            ++this.selectedIndex;
            this.updateScroll();
            return -1;
        }
        return 0;
    }

    /**
     * An item taller than the view is first scrolled in 3-pixel steps until its top reaches the
     * middle of the view. From the first item, the selection wraps to the last with its bottom
     * aligned to the view's bottom.
     */
    public final void selectPrevious() {
        if (this.itemLines != null) {
            if (this.itemHeights[this.selectedIndex] > this.viewHeight && this.itemOffsets[this.selectedIndex] < this.scrollOffset + (this.viewHeight >> 1)) {
                this.scrollOffset -= 3;
                return;
            }
            if (this.selectedIndex <= 0) {
                this.selectedIndex = this.itemCount - 1;
                if (this.itemCount > 1) {
                    this.scrollOffset = this.itemOffsets[this.selectedIndex] + this.itemHeights[this.selectedIndex] - this.viewHeight;
                }
                this.updateScroll();
                return;
            }
            if (this.itemHeights[this.selectedIndex - 1] > this.viewHeight) {
                if (this.scrollOffset > this.itemOffsets[this.selectedIndex - 1] - (this.viewHeight >> 1) - 3) {
                    this.scrollOffset = this.itemOffsets[this.selectedIndex] - (this.viewHeight >> 1) - 3;
                }
            } else if (this.itemOffsets[this.selectedIndex - 1] < this.scrollOffset) {
                // A shorter previous item is scrolled into view only if its top lies above the
                // view.
                this.scrollOffset = this.itemOffsets[this.selectedIndex - 1];
            }
            --this.selectedIndex;
            this.updateScroll();
        }

    }

    /**
     * Mirrors selectPrevious: a tall item scrolls until its bottom reaches the middle, and from
     * the last item the selection wraps to the first at its top.
     */
    public final void selectNext() {
        if (this.itemLines != null) {
            if (this.itemHeights[this.selectedIndex] > this.viewHeight && this.itemOffsets[this.selectedIndex] + this.itemHeights[this.selectedIndex] > this.scrollOffset + (this.viewHeight >> 1)) {
                this.scrollOffset += 3;
                return;
            }
            if (this.selectedIndex >= this.itemCount - 1) {
                this.selectedIndex = 0;
                this.scrollOffset = this.itemOffsets[this.selectedIndex];
                this.updateScroll();
                return;
            }
            if (this.itemHeights[this.selectedIndex + 1] >= this.viewHeight) {
                if (this.scrollOffset < this.itemOffsets[this.selectedIndex + 1] - (this.viewHeight >> 1) + 3) {
                    this.scrollOffset = this.itemOffsets[this.selectedIndex + 1] - (this.viewHeight >> 1) + 3;
                }
            } else if (this.itemOffsets[this.selectedIndex + 1] + this.itemHeights[this.selectedIndex + 1] > this.scrollOffset + this.viewHeight) {
                // Aligns the next item's bottom with the view's bottom: offset 96, height 48 and
                // viewHeight 100 give scrollOffset 44.
                this.scrollOffset = this.itemOffsets[this.selectedIndex + 1] + this.itemHeights[this.selectedIndex + 1] - this.viewHeight;
            }
            ++this.selectedIndex;
            this.updateScroll();
        }
    }

    final void paintFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(6684672);
        // The fill extends one pixel beyond the outline on each side.
        g.fillRect(x - 1, y - 1, w + 3, h + 3);
        g.setColor(3355443);
        g.drawRect(x, y, w, h);
    }

    /**
     * gameAction is compared with the character codes of '3', '4', '6' and '9', and both switches
     * run, so one press can both scroll and act on keyCode. Returns the selected index when '5' or
     * 65536 confirms and nextDetailPage returns 0, otherwise -1.
     */
    public final int handleKey(int keyCode, int gameAction) {
        switch (gameAction) {
            case '3': {
                this.scrollUp();
                break;
            }
            case '4': {
                this.scrollUp();
                break;
            }
            case '6': {
                this.scrollDown();
                break;
            }
            case '9': {
                this.scrollDown();
                break;
            }
        }

        switch (keyCode) {
            case '#': {
                this.needsScroll = true;
                break;
            }
            case '1': {
                this.scrollUp();
                break;
            }
            case '2': {
                this.selectPrevious();
                break;
            }
            case '8': {
                this.selectNext();
                break;
            }
            case '7': {
                this.scrollDown();
                break;
            }
            case '5':
            case 65536: {
                if (this.nextDetailPage() == 0) {
                    lastChosen = this.selectedIndex;
                    return this.selectedIndex;
                }
                break;
            }
        }
        return -1;
    }

    /**
     * Adds each character's width plus one pixel and inserts a break before a character that would
     * pass maxWidth; a character wider than maxWidth alone still gets a line. With width 9 and
     * maxWidth 20, "abcd" becomes "ab" and "cd".
     */
    public static final String[] wrapText(String text, Font font, int maxWidth) {
        if (text == null || font == null) {
            return new String[]{"BUG split: " + text};
        }
        StringBuffer buf = new StringBuffer(text);
        char[] data = text.toCharArray();
        int len = data.length;
        int linewidth = 0;
        int lines = 0;
        int inserted = 0;
        for (int i = 0; i < len; ++i) {
            if (data[i] == '\n') {
                linewidth = 0;
                ++lines;
                continue;
            }
            linewidth += font.charWidth(data[i]) + 1;
            if (linewidth <= maxWidth) continue;
            buf.insert(i + inserted, '\n');
            ++lines;
            ++inserted;
            linewidth = font.charWidth(data[i]) + 1;
        }
        // The trailing break lets split cut the last line like the others; the count passed is the
        // number of breaks before it plus one.
        buf.append('\n');
        return TextMenu.split(buf.toString(), '\n', ++lines);
    }

    /**
     * With count > 0, exactly count pieces are cut from the front, and once the delimiters run out
     * the remaining slots all get the leftover text. With count <= 0, the count is the number of
     * delimiters plus one, so "a,b" with ',' gives "a" and "b".
     */
    public static final String[] split(String text, char delim, int count) {
        String[] arr = null;
        int index = -1;
        int i = 0;
        if (count <= 0) {
            count = 1;
            while ((index = text.indexOf((char) delim, ++index)) >= 0) {
                ++count;
            }
            if (count < 0) {
                return new String[]{text};
            }
        }
        arr = new String[count];
        while (i < count) {
            if ((index = text.indexOf((char) delim)) == -1) {
                arr[i] = text;
            } else {
                arr[i] = text.substring(0, index);
                text = text.substring(index + 1);
            }
            ++i;
        }
        return arr;
    }
}
