/*
 * Checks that the five languages' text files are complete and readable, and that every character
 * they use can be drawn. Characters from all languages go into one set, and each of the four fonts
 * must then give each one a width and draw ink for it.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The text files of the five languages and the four fonts that draw them. */
public class TextDataTest {
	private static final String[] LANGS = { "ES", "EN", "FR", "DE", "IT" };
	private static final String[] FONTS = { "font.nfont", "nmpqn.nfont", "nmgrd.nfont", "Fnormal.nfont" };

	@Test
	public void everyLanguageHasItsLinesAndEveryCharacterAGlyphInEachFont() {
		Boot.start();
		Set<Character> used = new TreeSet<Character>();
		for (String lang : LANGS) {
			String[] texts = GameMIDlet.readLines("lang" + lang + ".data");
			String[] extra = GameMIDlet.readLines("HighScores" + lang + ".data");
			// Each language must have exactly 74 text lines and 15 high-score lines, and the menu
			// indices below reach up to 72.
			assertEquals(lang, 74, texts.length);
			assertEquals(lang, 15, extra.length);
			// menus pick their item by its text: the main and pause menu items must differ
			int[][] menus = { { 0, 1, 2, 3, 4, 5, 9, 10, 70 }, { 11, 45, 69, 6, 72 } };
			for (int[] menu : menus) {
				Set<String> items = new HashSet<String>();
				for (int i : menu) {
					items.add(texts[i]);
				}
				assertEquals(lang + " " + Arrays.toString(menu), menu.length, items.size());
			}
			assertFalse(lang + " the vibration item is taken for the sound item", texts[72].startsWith(texts[6]));
			for (String line : concat(texts, extra, MainCanvas.langNames, MainCanvas.langPrompts)) {
				// Â or Ã followed by a character from U+0080 to U+00BF is how UTF-8 bytes look
				// when read as one byte per character.
				assertFalse(lang + " UTF-8 bytes in " + line, line.matches(".*[\u00c2\u00c3][\u0080-\u00bf].*"));
				// ¬ becomes a space, so, like the space, it is never checked for a glyph.
				for (char c : line.replace('\u00ac', ' ').toCharArray()) {
					used.add(c);
				}
			}
		}
		// Digits and these signs are checked in every font even where no text line uses them.
		used.addAll(Arrays.asList('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', '/', '+', '-', '.', '_'));
		used.remove(' ');
		Image canvas = Image.createImage(64, 64);
		Graphics g = canvas.getGraphics();
		int[] pixels = new int[64 * 64];
		for (String name : FONTS) {
			BitmapFont font = BitmapFont.load(ResourceLoader.getInstance().loadBytes(name));
			for (char c : used) {
				String s = String.valueOf(c);
				// Wrapping the single character at width 1000 must give a first line whose element
				// 2 is above zero.
				assertTrue(name + " has no glyph for " + s, font.wrapLines(s.toCharArray(), 1000)[0][2] > 0);
				if (c == '\u00a0') {
					continue; // the no-break space is blank
				}
				g.setColor(0);
				g.fillRect(0, 0, 64, 64);
				font.drawText(g, s, 8, 8, Graphics.TOP | Graphics.LEFT);
				canvas.getRGB(pixels, 0, 64, 0, 0, 64, 64);
				boolean inked = false;
				for (int p : pixels) {
					// Only pure white counts, with alpha masked off, and the black fill before
					// each draw leaves none.
					inked |= (p & 0xFFFFFF) == 0xFFFFFF;
				}
				assertTrue(name + " draws nothing for " + s, inked);
			}
		}
	}

	@Test
	public void lastLineWithNoNewlineIsKept() {
		assertArrayEquals(new String[] { "first", "last" }, GameMIDlet.readLines("lastline.txt"));
	}

	/**
	 * Joins the arrays in order by growing a copy once per part; with no parts the result is an
	 * empty array.
	 */
	private static String[] concat(String[]... parts) {
		String[] all = new String[0];
		for (String[] part : parts) {
			String[] next = Arrays.copyOf(all, all.length + part.length);
			System.arraycopy(part, 0, next, all.length, part.length);
			all = next;
		}
		return all;
	}
}
