/*
 * Parses a packed bitmap font from a byte array and draws strings with it on an LCDUI Graphics.
 * read fills the metrics, the glyph rectangles and a character-to-glyph table, turns the trailing
 * bytes into the atlas image (or into one image per supplied palette), and then sorts the
 * character table so binarySearch can find entries. Text is drawn either straight through
 * drawText, or first through wrapLines, which returns {start, inclusive end, pixel width} rows
 * that drawLines, drawLineRange and drawLine consume. Every drawing and measuring path resolves a
 * character through binarySearch into glyphs and adds charSpacing after each character.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont {
        /**
         * Source image for every drawGlyph call; it is set only on the path where read gets no
         * palette list.
         */
        public Image atlas;
        /**
         * One image per palette passed to read; it is left empty when no palette list is given.
         */
        private Image[] pages;
        // each glyph: x, y, width, height, x offset, y offset
        private short[][] glyphs;
        /**
         * Characters the font covers, sorted ascending by sortGlyphs and searched by binarySearch;
         * each slot pairs with the same slot of glyphIndexes.
         */
        private char[] charCodes;
        /**
         * For each character, the indexes into glyphs that are drawn on top of each other; the
         * first one sets the advance width.
         */
        private short[][] glyphIndexes;
        /**
         * Signed extra advance added after each character, both when drawing and when wrapping.
         */
        public byte charSpacing;
        public byte spaceWidth;
        /**
         * Distance from the top of a line to its baseline; drawLines divides by it, so it must not
         * be zero.
         */
        public byte lineHeight;
        /**
         * Signed extra space between consecutive lines, added on top of lineHeight.
         */
        public byte lineGap;
        /**
         * When non-zero, drawGlyph returns 1 + half the glyph width + this value instead of the
         * glyph width.
         */
        public int shadowOffset;


        /**
         * Reads without a palette list, so the result draws from atlas; returns null if the bytes
         * run out before the tables are complete.
         */
        public static BitmapFont load(byte[] font) {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(font));
                return read(stream, null);
        }


        /**
         * Layout, read big-endian through DataInputStream: four metric bytes, then a glyph count
         * with six bytes per glyph, then a character count with a two-byte char, a glyph-index
         * count and that many index bytes per character, and finally image bytes up to the end of
         * the stream. Any IOException, including running out of bytes, prints the trace and yields
         * null.
         */
        private static BitmapFont read(DataInputStream stream, int[][] customPal) {
                BitmapFont font = new BitmapFont();

                try {
                        // Metric order is lineHeight, lineGap, charSpacing, spaceWidth; the gap
                        // and the spacing are signed.
                        font.lineHeight = (byte) stream.readUnsignedByte();
                        font.lineGap = stream.readByte();
                        font.charSpacing = stream.readByte();
                        font.spaceWidth = (byte) stream.readUnsignedByte();

                        // The count byte is unsigned, so a font holds 0 to 255 glyphs.
                        short[][] arr = new short[stream.readUnsignedByte()][6];

                        int i;

                        for (i = 0; i < arr.length; ++i) { // glyph count
                                // Atlas x, y, width and height are unsigned; the two offsets after
                                // them are signed, so a glyph can shift either way from the pen.
                                arr[i][0] = (short) stream.readUnsignedByte();
                                arr[i][1] = (short) stream.readUnsignedByte();
                                arr[i][2] = (short) stream.readUnsignedByte();
                                arr[i][3] = (short) stream.readUnsignedByte();
                                arr[i][4] = (short) stream.readByte();
                                arr[i][5] = (short) stream.readByte();
                        }
                        font.glyphs = arr;

                        // Up to 255 character entries; each glyph index is an unsigned byte, so an
                        // entry can only refer to the first 256 glyphs.
                        short max = (short) stream.readUnsignedByte();
                        font.charCodes = new char[max];
                        font.glyphIndexes = new short[max][];
                        short len;
                        char ch;
                        for (i = 0; i < font.charCodes.length; ++i) {
                                ch = stream.readChar();
                                len = (short) stream.readUnsignedByte();
                                short[] indexes = new short[len];
                                for (int j = 0; j < len; ++j)
                                        indexes[j] = (short) stream.readUnsignedByte();

                                font.charCodes[i] = ch;
                                font.glyphIndexes[i] = indexes;
                        }
                        // Everything after the tables is copied out in 100-byte reads as the
                        // encoded image.
                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                        byte[] page = new byte[100];
                        int r;
                        while ((r = stream.read(page)) != -1) {
                                stream2.write(page, 0, r);
                        }

                        byte[] pageData = stream2.toByteArray();
                        stream2.close();
                        // With a palette list, the same pageData array goes through
                        // ChunkPatcher.patchPalette once per palette, and each pass is decoded
                        // into its own page image.
                        if (customPal != null) {
                                font.pages = new Image[customPal.length];
                                for (i = 0; i < customPal.length; ++i) {
                                        short[][] pal = new short[customPal[i].length][4];
                                        for (int j = 0; j < customPal[i].length; ++j) {
                                                int argb = customPal[i][j];
                                                // Each int is split into four bytes from highest to
                                                // lowest, e.g. 0x11223344 gives 0x11, 0x22, 0x33,
                                                // 0x44.
                                                pal[j][0] = (short) (argb >>> 24 & 0xFF);
                                                pal[j][1] = (short) (argb >>> 16 & 0xFF);
                                                pal[j][2] = (short) (argb >>> 8 & 0xFF);
                                                pal[j][3] = (short) (argb & 0xFF);
                                        }
                                        ChunkPatcher.patchPalette(pageData, pal);
                                        font.pages[i] = Image.createImage(pageData, 0, pageData.length);
                                }
                        }
                        else {
                                font.pages = new Image[0];
                                font.atlas = Image.createImage(pageData, 0, pageData.length);
                        }
                        // Sorting comes last because binarySearch, and through it all drawing and
                        // measuring, assumes charCodes is ascending.
                        font.sortGlyphs();
                        return font;

                }
                catch (IOException ex) {
                        ex.printStackTrace();
                        return null;
                }
        }


        /**
         * Wraps s to width w, draws the rows within the w by h box according to align, and returns
         * the rows so the caller can redraw them with drawLineRange without wrapping again.
         */
        public final short[][] drawWrapped(Graphics g, String s, int x, int y, int w,
                        int h, int align) {
                return drawWrapped(g, s.toCharArray(), x, y, w, h, align);
        }


        private short[][] drawWrapped(Graphics g, char[] s, int x, int y, int w,
                        int h, int align) {
                short[][] breaks = wrapLines(s, w);
                drawLines(g, s, x, y, w, h, align, breaks);
                return breaks;
        }


        public final short[][] drawLines(Graphics g, char[] s, int x, int y,
                        int w, int h, int align, short[][] lines) {
                // For example, h 60 with lineHeight 12 allows 5 - 1 = 4 rows; fewer rows in lines
                // lower the count.
                int max = (h / this.lineHeight) - 1;
                if (lines.length < max) {
                        max = lines.length;
                }
                // Block height counts lineGap only when more than one row is drawn, e.g. 3 rows of
                // height 12 with gap 2 give 42.
                int height = (max == 1 ? (max * this.lineHeight) : (max * (this.lineGap + this.lineHeight)));
                int y0;

                // y0 is the first baseline, because drawGlyph hangs glyphs above the y it gets:
                // BOTTOM puts it height above y, VCENTER adds half the spare height (h 60 and
                // height 42 give y + 12 + 9), and otherwise it sits one lineHeight below y.
                if ((align & Graphics.BOTTOM) != 0) {
                        y0 = y - height;
                }
                else if ((align & Graphics.VCENTER) != 0) {
                        y0 = (y + this.lineHeight) + ((h - height) >> 1);
                }
                else {
                        y0 = y + this.lineHeight;
                }

                // x moves to the right edge or the middle of the box; drawLine then subtracts the
                // row width or half of it.
                if ((align & Graphics.RIGHT) != 0) {
                        x += w;
                }
                else if ((align & Graphics.HCENTER) != 0) {
                        x += w / 2;
                }

                for (int i = 0; i < max; ++i) {

                        // Zero-width rows, which wrapLines emits for blank lines, are skipped but
                        // still take their vertical space.
                        if (lines[i][2] != 0) {
                                drawLine(g, s, x, y0, align, lines[i]);
                        }
                        y0 += this.lineGap + this.lineHeight;
                }

                return lines;
        }


        /**
         * Draws rows first up to first + count, clipped to lines.length, with the first baseline
         * one lineHeight below y; only the horizontal part of align is used, so this scrolls
         * through rows already made by wrapLines.
         */
        public final void drawLineRange(Graphics g, char[] s, short[][] lines,
                        int x, int y, int w, int align, int first, int count) {
                int end;
                if ((end = first + count) > lines.length) {
                        end = lines.length;
                }
                y += this.lineHeight;
                if ((align & Graphics.RIGHT) != 0) {
                        x += w;
                }
                else if ((align & Graphics.HCENTER) != 0) {
                        x += w / 2;
                }
                for (int j = first; j < end; ++j) {
                        if (lines[j][2] != 0) {
                                drawLine(g, s, x, y, align, lines[j]);
                        }
                        y += this.lineGap + this.lineHeight;
                }
        }


        /**
         * line holds the start index, inclusive end index and pixel width as made by wrapLines; of
         * the anchor ty, only RIGHT and HCENTER matter here.
         */
        private void drawLine(Graphics g, char[] c, int x, int y, int ty,
                        short[] line) {
                if ((ty & Graphics.RIGHT) != 0) {
                        x -= line[2];
                }
                else if ((ty & Graphics.HCENTER) != 0) {
                        x -= line[2] / 2;
                }
                // The bound is line[1] + 1 because the end index is inclusive.
                for (int i = line[0]; i < line[1] + 1; ++i) {
                        x += drawChar(g, c[i], x, y) + this.charSpacing;
                }
        }


        /**
         * Draws one unwrapped line and returns its width in pixels.
         */
        public final int drawText(Graphics g, String s, int x, int y, int align) {
                return drawText(g, s.toCharArray(), x, y, align);
        }


        /**
         * Converts the anchor to a baseline: TOP adds lineHeight, BOTTOM lifts by lineGap, VCENTER
         * adds half a lineHeight, and with no vertical flag y already is the baseline.
         */
        private int drawText(Graphics g, char[] s, int x, int y, int align) {
                int destPointerX = 0;
                if ((align & Graphics.TOP) != 0) {
                        y += this.lineHeight;
                }
                else if ((align & Graphics.BOTTOM) != 0) {
                        y -= this.lineGap;
                }
                else if ((align & Graphics.VCENTER) != 0) {
                        y += this.lineHeight / 2;
                }
                // RIGHT and HCENTER need the width up front, so measureWidth runs first and x
                // moves left by all of it or half of it.
                if ((align & Graphics.RIGHT) != 0) {
                        destPointerX = measureWidth(s);
                        x -= destPointerX;
                }
                else if ((align & Graphics.HCENTER) != 0) {
                        destPointerX = measureWidth(s);
                        x -= destPointerX / 2;
                }
                // With left anchoring, or a measured width of zero, the loop sums the advances
                // itself, including the charSpacing after the last character; e.g. two 8-pixel
                // glyphs with spacing 2 return 20, while measureWidth gives 18 for the same text.
                if (destPointerX == 0) {
                        for (int i = 0; i < s.length; ++i) {
                                destPointerX += drawChar(g, s[i], x + destPointerX, y)
                                                + this.charSpacing;
                        }
                }
                else {
                        for (int i = 0; i < s.length; ++i) {
                                x += drawChar(g, s[i], x, y) + this.charSpacing;
                        }
                }
                return destPointerX;
        }


        private int drawChar(Graphics g, char ch, int x, int y) {
                // A space is handled before lookup, so it needs no glyph and draws nothing; a
                // character missing from charCodes advances by 0.
                if (ch == ' ') {
                        return this.spaceWidth;
                }
                int keyIndex;
                if ((keyIndex = binarySearch(ch, 0, charCodes.length - 1)) == -1) {
                        return 0;
                }
                short[] glypKey = glyphIndexes[keyIndex];
                // All glyphs of the entry are drawn at the same pen position, layered; only the
                // first one's result becomes the advance.
                int w = drawGlyph(g, glyphs[glypKey[0]], x, y);
                for (int k = 1; k < glypKey.length; ++k) {
                        drawGlyph(g, glyphs[glypKey[k]], x, y);
                }

                return w;
        }


        /**
         * Copies the glyph's atlas rectangle with anchor 20, which is Graphics.TOP |
         * Graphics.LEFT, so yd is the top edge: the glyph's bottom sits glyph[5] above baseline y,
         * and its left edge sits glyph[4] left of x.
         */
        private int drawGlyph(Graphics g, short[] glyph, int x, int y) {
                int xs = glyph[0];
                int ys = glyph[1];
                int w = glyph[2];
                int h = glyph[3];
                int xd = x - glyph[4];
                int yd = y - glyph[5] - h;
                g.drawRegion(this.atlas, xs, ys, w, h, Sprite.TRANS_NONE, xd, yd, 20);
                if (this.shadowOffset == 0) {
                        return w;
                }
                // With a shadow offset the advance is 1 + half the width + shadowOffset, e.g.
                // width 10 and offset 2 give 8.
                return (1 + (w >> 1)) + this.shadowOffset;
        }


        /**
         * Requires at least one character entry, because quickSort reads the middle element of the
         * range without checking it.
         */
        private void sortGlyphs() {
                quickSort(0, this.charCodes.length - 1);
        }


        /**
         * Hoare-style partition around the middle code; every swap moves the charCodes and
         * glyphIndexes slots together, so the two arrays stay paired.
         */
        private void quickSort(int i, int j) {
                short[] tmpA;
                char tmpC;
                int is = i;
                int js = j;
                char c = this.charCodes[(i + j) / 2];
                do {
                        while (this.charCodes[is] < c && is < j) {
                                ++is;
                        }
                        while (c < this.charCodes[js] && js > i) {
                                --js;
                        }
                        if (is <= js) {
                                tmpC = this.charCodes[is];
                                tmpA = this.glyphIndexes[is];
                                this.charCodes[is] = this.charCodes[js];
                                this.glyphIndexes[is] = this.glyphIndexes[js];
                                this.charCodes[js] = tmpC;
                                this.glyphIndexes[js] = tmpA;
                                ++is;
                                --js;
                        }
                } while (is <= js);
                // Recurses into the left part up to js and the right part from is, only where a
                // part has more than one element.
                if (i < js) {
                        quickSort(i, js);
                }
                if (is < j) {
                        quickSort(is, j);
                }
        }


        /**
         * Breaks meta into rows no wider than width, after whole words where it can. Each row is
         * {start index, inclusive end index, pixel width}, and a row emitted before any visible
         * character, such as an empty line, is all zeros. lastWordByte holds the state after the
         * previous step: 67 after a visible character, 83 after a space, 78 when the row must end
         * now, and 48 only at the start.
         */
        public final short[][] wrapLines(char[] meta, int width) {
                // Width of the current row so far, including the charSpacing after its last
                // character.
                int currentX = 0;
                // Index of the last character of the last finished word; pktEndX is the row width
                // up to it, without trailing spacing.
                int wordEndX = 0;
                int linePktIndex = 0;
                // non-zero while the start of the next line is still unknown
                int newLine = 1;
                int pktEndX = 0;
                // Index where the most recent word starts; a word that began past wordEndX moves
                // to the next row when a break happens.
                int lastSigChar = Character.MIN_VALUE;
                int lastWordByte = 48;
                Vector lines = new Vector();
                char c;
                for (int j = 0; j < meta.length; ++j) {
                        switch (c = meta[j]) {
                                // A newline closes the word before it and forces the row to end on
                                // this step.
                                case '\n':
                                        wordEndX = j - 1;
                                        pktEndX = currentX - this.charSpacing;
                                        lastWordByte = 78;
                                        break;

                                case ' ':
                                        // Only a space right after a visible character closes a
                                        // word, so a run of spaces keeps the first end point.
                                        if (lastWordByte == 67) {
                                                wordEndX = j - 1;
                                                pktEndX = currentX - this.charSpacing;
                                        }
                                        currentX += this.spaceWidth + this.charSpacing;
                                        lastWordByte = 83;
                                        break;

                                default:
                                        if (newLine != 0) {
                                                linePktIndex = j;
                                                newLine = 0;
                                        }
                                        // A visible character after a space or a forced break
                                        // starts a new word.
                                        if (lastWordByte == 83 || lastWordByte == 78) {
                                                lastSigChar = j;
                                        }
                                        currentX += charWidth(c) + this.charSpacing;
                                        lastWordByte = 67;
                        }
                        // The last character always closes the final row.
                        if (j == meta.length - 1) {
                                wordEndX = j;
                                pktEndX = currentX - this.charSpacing;
                                lastWordByte = 78;
                        }
                        // Example with width 30, glyph width 8, charSpacing 2, spaceWidth 4 and
                        // text ab cd: at c, currentX reaches 36, so row {0, 1, 18} is emitted; c
                        // lies past wordEndX, so the next row starts at 3 and currentX drops by (3
                        // - 1) * 4 - 2 = 6 and then by 18 + 2, leaving 10 for c; at d the text
                        // ends and row {3, 4, 18} follows.
                        if (currentX >= width || lastWordByte == 78) {
                                short[] arrayOfShort = new short[3];
                                if (newLine == 0) {
                                        arrayOfShort[0] = (short) linePktIndex;
                                        arrayOfShort[1] = (short) wordEndX;
                                        arrayOfShort[2] = (short) pktEndX;
                                }
                                lines.addElement(arrayOfShort);
                                // When no word began after the break point, the next visible
                                // character starts the next row.
                                if (lastSigChar <= wordEndX) {
                                        newLine = 1;
                                }
                                else {
                                        linePktIndex = lastSigChar;
                                        currentX -= (lastSigChar - wordEndX) * this.spaceWidth - 2;
                                }
                                currentX -= pktEndX + this.charSpacing;
                        }
                }

                // Copies the rows out of the Vector in order.
                short[][] arrayOfShort = new short[lines.size()][];
                Enumeration e = lines.elements();
                for (int i1 = 0; i1 < arrayOfShort.length; ++i1) {
                        arrayOfShort[i1] = ((short[]) e.nextElement());
                }
                return arrayOfShort;
        }


        /**
         * Sum of glyph widths with charSpacing only between characters, e.g. two 8-pixel glyphs
         * with spacing 2 give 18; empty input gives 0.
         */
        private int measureWidth(char[] c) {
                if (c.length < 1) {
                        return 0;
                }
                int width = 0 + charWidth(c[0]);
                for (int i = 1; i < c.length; ++i) {
                        width += charWidth(c[i]) + this.charSpacing;
                }
                return width;
        }


        /**
         * Width of the first glyph of the character's entry; a space without its own entry uses
         * spaceWidth, and any other missing character logs a message and counts as 0.
         */
        private int charWidth(char c) {
                short[] fieldWidth = findGlyph(c, 0);
                if (fieldWidth == null) {
                        if (c == ' ') {
                                return this.spaceWidth;
                        }
                        System.out.println("Character " + c + " not found" + " (code "
                                        + (int) c + ")");
                        return 0;
                }
                return fieldWidth[2];
        }


        /**
         * start picks which glyph of the entry is returned; the callers here pass 0, the glyph
         * that sets the advance.
         */
        private short[] findGlyph(char ch, int start) {
                int keyIndex;
                if ((keyIndex = binarySearch(ch, 0, charCodes.length - 1)) == -1) {
                        return null;
                }

                return glyphs[glyphIndexes[keyIndex][start]];
        }


        /**
         * Recursive search over the sorted charCodes between l and r inclusive, returning the slot
         * or -1; it depends on sortGlyphs having run.
         */
        private int binarySearch(char ch, int l, int r) {
                if (r < l) {
                        return -1;
                }
                int i;
                if (charCodes[i = (l + r) / 2] == ch) {
                        return i;
                }
                return (ch < charCodes[i]) ? binarySearch(ch, l, i - 1) : binarySearch(ch,
                                i + 1, r);
        }
}
