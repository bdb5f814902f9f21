/*
 * Shows a modal dialog: it darkens the screen, draws wrapped text in a bevelled box and waits for
 * a confirm, a confirm or cancel choice, typed text, or a worker thread. show, prompt and
 * showWhileWaiting build an instance and hold it in canvas.activeDialog while it is active. show
 * and prompt then block in run(), which polls the GameMIDlet key counters and calls handleInput.
 * handleInput sets result or edits the shared GameMIDlet.inputText buffer, and run forces a
 * synchronous repaint every 10 ms until running is cleared. The constructor computes all layout
 * once, and paint only reads it together with scrollOffset and the input text.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {

    /**
     * Set by handleInput when the dialog closes: 0 when mode 0 is confirmed, 1 or 2 for confirm or
     * cancel in mode 1; show returns it.
     */
    public int          result              =  0;
    public BitmapFont   font;
    public String          text                = "";
    /**
     * Mode: 0 single confirm, 1 confirm or cancel, 3 text entry; the constructor never stores 2,
     * so a waiting dialog keeps 0 here.
     */
    public int          flags               =  0;
    public int          innerWidth          =  0;
    public int          innerHeight         =  0;
    public int          yOffset             =  0;
    public int          colorOutline        =  0xC0C0C0;
    public short[][]         wrappedLines;
    public Image sprites;
    public MainCanvas canvas;
    public byte[]       confirmIcon;
    public byte[]       cancelIcon;
    /**
     * True when the text exceeds three quarters of the screen height, which switches drawBox and
     * handleInput to the scrolling layout.
     */
    public boolean      scrollH             = false;
    /**
     * Scrollbar track length in pixels, the box height minus 30.
     */
    public int          scrollW             =  0;
    /**
     * Thumb length per line step in 10-bit fixed point; drawBox shifts it right by 10 to get both
     * thumb length and thumb position.
     */
    public int          scrollI             =  0;
    /**
     * Cleared after the first paint, so the darkening pattern is drawn only once per dialog.
     */
    private boolean          dirty               = true;
    public int          scrollOffset        =  0;
    /**
     * Number of whole lines that fit in the scrolling box.
     */
    public int          wrapSkip            =  0;
    public int          wrapMod             = 10;

    public static int show(String text, BitmapFont font, int outlineColor,
                           int flags, Image sprites, byte[] confirmIcon,
                           byte[] cancelIcon, MainCanvas canvas)
    {
        // The canvas holds the dialog only while it runs; the result is copied out before the
        // reference is cleared.
        canvas.activeDialog = new DialogBox(text, font, flags, canvas);
        canvas.activeDialog.colorOutline = outlineColor;
        canvas.activeDialog.sprites      = sprites;
        canvas.activeDialog.confirmIcon  = confirmIcon;
        canvas.activeDialog.cancelIcon   = cancelIcon;
        canvas.activeDialog.run();
        int result = canvas.activeDialog.result;
        canvas.activeDialog = null;
        System.gc();
        return result;
    }

    public static void showWhileWaiting(String text, BitmapFont font,
                                        int outlineColor, Thread worker,
                                        MainCanvas canvas) throws Exception
    {
        // Mode 2 has no sprites, so drawBox adds no icon row and the box is sized to the text
        // alone.
        canvas.activeDialog = new DialogBox(text, font, 2, canvas);
        canvas.activeDialog.colorOutline = outlineColor;
        canvas.activeDialog.sprites      = null;
        // A single synchronous paint makes the message visible before join blocks this thread; no
        // input is read and nothing repaints until the worker ends.
        canvas.repaint();
        canvas.serviceRepaints();
        worker.join();
        canvas.activeDialog = null;
        System.gc();
    }

    private DialogBox(String text, BitmapFont font, int flags, MainCanvas canvas) {
        this.canvas = canvas;
        // The ¬ character is turned into a line break before wrapping.
        text = RaceGame.replaceText(text, "¬", "\n");

        this.text  = text;
        this.font  = font;

        int padding  = 10;
        int maxIndent = 15;

        innerWidth   = MainCanvas.screenWidth  - padding * 2;
        // Wraps 15 pixels narrower than the box, leaving room for indentation inside it.
        wrappedLines = font.wrapLines(text.toCharArray(), innerWidth - maxIndent);

        if (flags == 3) {
            // extra empty line reserves room for the input field
            short[][] extended = new short[wrappedLines.length + 1][];
            for (int i = 0; i < wrappedLines.length; i++) {
                extended[i] = new short[wrappedLines[i].length];
                System.arraycopy(wrappedLines[i], 0, extended[i],
                                 0, wrappedLines[i].length);
            }
            extended[wrappedLines.length] = new short[] { 0, 0, 0 };
            wrappedLines = extended;
        }

        // One spare line of height is added; 4 lines with lineHeight 10 and lineGap 2 give
        // (4+1)*12 = 60.
        innerHeight = (wrappedLines.length + 1) * (font.lineHeight + font.lineGap);

        if (innerHeight > (MainCanvas.screenHeight * 3) / 4) {
            // text too long: limit height and reserve room for a scrollbar
            innerHeight = (MainCanvas.screenHeight * 3) / 4;
            // Re-wraps 19 pixels narrower than the box so text clears the 9-pixel scrollbar
            // column.
            wrappedLines = font.wrapLines(text.toCharArray(),
                                          innerWidth - padding - 9);

            // With screenHeight 208 the height caps at 156, and (156-12)/12 gives 12 visible
            // lines.
            wrapSkip = (innerHeight - font.lineHeight - font.lineGap)
                       / (font.lineHeight + font.lineGap);
            scrollH  = true;

            innerWidth += 9;
            scrollW = innerHeight - 30;
            // Continuing the example with 30 lines: scrollW is 126, and (126<<10)/(30-12+2) =
            // 6451, so the thumb is 6 pixels and moves about 6.3 pixels per line.
            scrollI = (scrollW << 10)
                      / (wrappedLines.length - wrapSkip + 2);

            // The box is centred vertically, and text starts one line height lower in the
            // scrolling layout or half a line height lower otherwise.
            yOffset = (MainCanvas.screenHeight - innerHeight) >> 1;
            yOffset += font.lineHeight;
        } else {
            yOffset = (MainCanvas.screenHeight - innerHeight) >> 1;
            yOffset += font.lineHeight >> 1;
        }

        // Mode 2 always uses the full line-height offset whatever the text length.
        if (flags == 2) {
            yOffset = (MainCanvas.screenHeight - innerHeight) >> 1;
            yOffset += font.lineHeight;
        } else {
            this.flags = flags;
        }
    }

    private void handleInput() {
        if (flags != 2) {
            // Key 5 confirms in every mode; key 4 confirms only outside text entry.
            if (GameMIDlet.keyPressCount[5] > 0
                || (GameMIDlet.keyPressCount[4] > 0 && flags != 3))
            {
                // Each counter is decremented once, so every press is consumed even when a
                // text-entry dialog refuses to close.
                if (GameMIDlet.keyPressCount[5] > 0) GameMIDlet.keyPressCount[5]--;
                if (GameMIDlet.keyPressCount[4] > 0) GameMIDlet.keyPressCount[4]--;

                if (flags == 1) {
                    result  = 1;
                    running = false;
                } else if (flags == 0) {
                    result  = 0;
                    running = false;
                } else if (flags == 3
                           && GameMIDlet.inputText.length() >= minInputLen
                           && GameMIDlet.inputText.length() <= maxInputLen)
                {
                    running = false;
                }
            }

            // In mode 1 this key cancels with result 2; in text entry it deletes the last
            // character, or closes the dialog when the text is already empty.
            if (GameMIDlet.keyPressCount[6] > 0) {
                GameMIDlet.keyPressCount[6]--;
                if (flags == 1) {
                    result  = 2;
                    running = false;
                }
                if (flags == 3) {
                    if (GameMIDlet.inputText.length() > 0) {
                        GameMIDlet.inputText.deleteCharAt(
                            GameMIDlet.inputText.length() - 1);
                    } else {
                        running = false;
                    }
                }
            }

            // Held keys move one tenth of a line per loop pass, so a full line takes ten passes.
            if (GameMIDlet.keyHeld[0] && scrollH) {
                if (--scrollOffset < 0) scrollOffset = 0;
            }

            if (GameMIDlet.keyHeld[1] && scrollH) {
                scrollOffset++;
                // Clamped to (lines - wrapSkip + 1) * wrapMod; at this limit one line beyond the
                // last is scrolled into view.
                if (scrollOffset >= (wrappedLines.length - wrapSkip + 1)
                                     * wrapMod)
                {
                    scrollOffset = (wrappedLines.length - wrapSkip + 1)
                                   * wrapMod;
                }
            }
        }
    }

    public final void paint(Graphics g) {
        // Only every other pixel is set, in a checkerboard, so half of the previous screen shows
        // through; it is drawn once and relies on the canvas keeping that content.
        if (dirty) {
            // darken the background once with a checkerboard pattern
            g.setColor(0x000000);
            for (int y = 0; y < MainCanvas.screenHeight; y++) {
                int x = (y % 2 == 0) ? 0 : 1;
                for (; x < MainCanvas.screenWidth; x += 2) {
                    g.fillRect(x, y, 1, 1);
                }
            }
            dirty = false;
        }
        drawBox(g);
        if (flags != 2) {
            drawButtons(g);
        }
    }

    private void drawButtons(Graphics g) {
        if (confirmIcon != null) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // The confirm icon appears at the lower left only while a confirm press would close
            // the dialog, matching the length check in handleInput.
            if (sprites != null
                && (flags != 3
                    || flags == 3
                       && GameMIDlet.inputText.length() >= minInputLen
                       && GameMIDlet.inputText.length() <= maxInputLen))
            {
                RaceGame.drawSprite(g, sprites, confirmIcon,
                                ((MainCanvas.screenWidth - innerWidth) >> 1) + 3,
                                ((MainCanvas.screenHeight - innerHeight) >> 1)
                                    + innerHeight - confirmIcon[3] + 3);
            }
        }
        // The cancel icon sits at the lower right, shown in mode 1 and in text entry while the
        // text is empty; otherwise a "C" marks the key as a delete.
        if (cancelIcon != null && (flags == 1 || flags == 3)) {
            if (flags != 3 || flags == 3 && GameMIDlet.inputText.length() == 0) {
                g.setClip(0, 0, MainCanvas.screenHeight, MainCanvas.screenHeight);
                RaceGame.drawSprite(g, sprites, cancelIcon,
                                ((MainCanvas.screenWidth - innerWidth) >> 1)
                                    + innerWidth - cancelIcon[2] - 3,
                                ((MainCanvas.screenHeight - innerHeight) >> 1)
                                    + innerHeight - cancelIcon[3] + 4);
            }
            if (flags == 3 && GameMIDlet.inputText.length() > 0) {
                g.setClip(0, 0, MainCanvas.screenHeight, MainCanvas.screenHeight);
                GameMIDlet.smallFont.drawText(g, "C",
                                ((MainCanvas.screenWidth - innerWidth) >> 1)
                                    + innerWidth - cancelIcon[2] - 3,
                                ((MainCanvas.screenHeight - innerHeight) >> 1)
                                    + innerHeight - cancelIcon[3] + 4,
                                20);
            }
        }
    }

    private void drawBox(Graphics g) {
        int boxY = (MainCanvas.screenHeight - innerHeight) >> 1;
        int headerH = innerHeight;

        if (sprites != null) {
            // With sprites the box grows by the icon's element 3 plus 5 pixels and is centred
            // again on the larger height.
            byte[] icon = (confirmIcon != null) ? confirmIcon : cancelIcon;
            int iconHeight = icon[3] + 5;
            headerH += iconHeight;
            boxY = (MainCanvas.screenHeight - headerH) >> 1;
        }

        RaceGame.drawBevel(g, (MainCanvas.screenWidth - innerWidth) >> 1,
                       boxY, innerWidth, headerH, colorOutline, 2);

        // Pixel part of the scroll: scrollOffset 27 with 12-pixel lines gives 7*12/10 = 8 pixels,
        // and text is drawn 8 pixels higher.
        int wi = (scrollOffset % wrapMod)
                 * (font.lineHeight + font.lineGap)
                 / wrapMod;

        if (scrollH) {
            int xSub      = (MainCanvas.screenWidth - innerWidth - 9) >> 1;
            int arrowXOff = 9;

            g.setClip(xSub, yOffset, innerWidth, scrollW + 5);

            // Draws wrapSkip+1 lines from the current first line, so a partly scrolled line at the
            // bottom still shows; the clip hides what lies outside the track height.
            font.drawLineRange(g, text.toCharArray(), wrappedLines,
                               xSub, yOffset - wi, innerWidth, 17,
                               scrollOffset / wrapMod, wrapSkip + 1);

            g.setClip(0, 0, MainCanvas.screenWidth,
                          MainCanvas.screenHeight);

            // The scrollbar column is 9 pixels in from the box's right edge.
            int x1 = ((MainCanvas.screenWidth + innerWidth) >> 1) - arrowXOff;

            // scrollbar track
            g.setColor(RaceGame.shadeColor(colorOutline, 50));
            g.fillRect(x1, yOffset + 5, 5, scrollW + 1);

            g.setClip(0, 0, MainCanvas.screenWidth,
                          MainCanvas.screenHeight);

            // scrollbar thumb, position in 10-bit fixed point
            g.setColor(RaceGame.shadeColor(colorOutline, -50));
            // Thumb position is the whole-line index times scrollI shifted down from fixed point,
            // with a minimum length of 1 pixel.
            g.fillRect(x1 + 1,
                       yOffset + 1 + 5 + (scrollOffset / wrapMod * scrollI >> 10),
                       3,
                       (scrollI >> 10) > 0 ? scrollI >> 10 : 1);

            g.setClip(0, 0, MainCanvas.screenWidth,
                          MainCanvas.screenHeight);

            // up arrow, grey while scrolling up is possible
            g.setColor((scrollOffset / wrapMod == 0)
                          ? 0 : 0xCACACA);
            g.fillRect(x1 - 1, yOffset + 1, 7, 1);
            g.fillRect(x1, yOffset, 5, 1);
            g.fillRect(x1 + 1, yOffset - 1, 3, 1);
            g.fillRect(x1 + 2, yOffset - 2, 1, 1);

            // down arrow, grey while scrolling down is possible
            g.setColor((scrollOffset / wrapMod + wrapSkip
                        >= wrappedLines.length)
                          ? 0 : 0xCACACA);
            g.fillRect(x1 - 1, yOffset + scrollW + 8, 7, 1);
            g.fillRect(x1, yOffset + scrollW + 9, 5, 1);
            g.fillRect(x1 + 1, yOffset + scrollW + 10, 3, 1);
            g.fillRect(x1 + 2, yOffset + scrollW + 11, 1, 1);
        } else {
            // Non-scrolling text is drawn with 4 pixels less width and height than the box.
            font.drawLines(g, text.toCharArray(),
                           (MainCanvas.screenWidth - innerWidth) >> 1, yOffset,
                           innerWidth - 4, innerHeight - 4, 17,
                           wrappedLines);
        }

        // The 75-pixel input field sits near the box bottom, in the line reserved by the
        // constructor.
        if (flags == 3) {
            g.setClip(0, 0, MainCanvas.screenWidth,
                          MainCanvas.screenHeight);

            g.setColor(RaceGame.shadeColor(colorOutline, -40));

            int boxW = 75;
            int boxH = font.lineHeight + font.lineGap + 2;

            RaceGame.drawBevelStyled(
                g, (MainCanvas.screenWidth - boxW) >> 1,
                ((MainCanvas.screenHeight + innerHeight) >> 1)
                    - (font.lineHeight << 1) + 3,
                boxW, boxH, colorOutline, 1, 0);

            // Incremented once per paint; "_" shows when cursorAnim % 10 is 6 to 9, so the cursor
            // is on for 4 paints in every 10.
            cursorAnim++;

            font.drawText(g,
                          new StringBuffer()
                              .append(GameMIDlet.inputText.toString())
                              .append((cursorAnim % 10 > 5) ? "_" : "")
                              .toString(),
                          ((MainCanvas.screenWidth - boxW) >> 1) + 3,
                          ((MainCanvas.screenHeight + innerHeight) >> 1)
                              - font.lineHeight,
                          6);
        }
    }

    public  int     cursorAnim  = 0;

    /**
     * Limits on the typed length for text entry, applied in handleInput and drawButtons.
     */
    public  int     maxInputLen = 0;
    public  int     minInputLen = 0;

    /**
     * Set true by run and cleared by handleInput; while true, the calling thread stays in the
     * loop.
     */
    private boolean running;

    public static String prompt(String text, BitmapFont font,
                                   int outlineColor, Image sprites,
                                   byte[] confirmIcon, byte[] cancelIcon,
                                   MainCanvas canvas, int minLen, int maxLen)
    {
        canvas.activeDialog = new DialogBox(text, font, 3, canvas);
        canvas.activeDialog.colorOutline = outlineColor;
        canvas.activeDialog.sprites      = sprites;
        canvas.activeDialog.confirmIcon  = confirmIcon;
        canvas.activeDialog.cancelIcon   = cancelIcon;
        canvas.activeDialog.maxInputLen  = maxLen;
        canvas.activeDialog.minInputLen  = minLen;

        // Turns on GameMIDlet text capture with the same maximum length the dialog checks.
        GameMIDlet.textInputMode      = true;
        GameMIDlet.maxTextLength    = maxLen;

        // The shared buffer is emptied so text from an earlier prompt is not shown.
        if (GameMIDlet.inputText.length() > 0) {
            GameMIDlet.inputText.delete(0,
                                        GameMIDlet.inputText.length());
        }

        canvas.activeDialog.run();
        GameMIDlet.textInputMode = false;
        canvas.activeDialog  = null;
        System.gc();

        // Returns the shared buffer's content, an empty string if the user cancelled with no text.
        return GameMIDlet.inputText.toString();
    }

    private void run() {
        running          = true;

        while (running) {
            // Each pass polls keys, applies them and then paints, so the frame always shows the
            // state after this pass's input.
            GameMIDlet.updateKeyPresses();
            handleInput();

            canvas.repaint();
            // serviceRepaints blocks until paint has run, so the drawing finishes before the next
            // key poll.
            canvas.serviceRepaints();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {}
        }
    }
}
