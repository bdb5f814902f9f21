/*
 * Full-screen loading screen that paints a percentage bar on black. When GameMIDlet.state and
 * GameScreen.menuChoice are both 2, it also paints a race count and a label. paint reads percent
 * on every call.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ProgressCanvas extends Canvas {
    public int percent = 0;

    public ProgressCanvas() {
        setFullScreenMode(true);
        RaceGame.initLayout(this);
    }

    public final void paint(Graphics g) {
        g.setColor(0,0,0);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setClip(0, 0, getWidth(), getHeight());
        RaceGame.drawBevel(g, (getWidth() >> 2) - 1, getHeight() - 21, (getWidth() >> 1) + 2, 7, -3092272, 1);
        GameMIDlet.smallFont.drawText(g, "" + percent, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - GameMIDlet.smallFont.lineHeight - 24, 3);
        g.setColor(-7405568);
        // The bar starts at a quarter of the width and spans at most half of it. At width 240 it
        // begins at x 60, and percent 50 fills 50*120/100 = 60 pixels.
        g.fillRect(getWidth() >> 2, getHeight() - 20, percent * (getWidth() >> 1) / 100, 5);
        if (GameMIDlet.state == 2 && GameScreen.menuChoice == 2) {
            int idx = GameMIDlet.racesRun + 1;
            int laps;
            // The total after the slash comes from championshipLength: 0 gives 4, 1 gives 6 and
            // anything else 8. idx is racesRun + 1, and menuLabels[51 + idx] picks the matching
            // label.
            switch (GameMIDlet.championshipLength) {
                case 0:
                    laps = 4;
                    break;
                case 1:
                    laps = 6;
                    break;
                default:
                    laps = 8;
            }
            GameMIDlet.smallFont.drawText(g, GameMIDlet.menuLabels[18] + " " + idx + "/" + laps, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 3);
            GameMIDlet.smallFont.drawText(g, GameMIDlet.menuLabels[51 + idx], MainCanvas.screenWidth >> 1, (MainCanvas.screenHeight >> 1) + GameMIDlet.smallFont.lineHeight + 2, 3);
        }
    }
}
