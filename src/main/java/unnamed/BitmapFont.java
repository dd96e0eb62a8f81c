/*
 * Draws text by clipping one font sheet image to each glyph's cell, and holds the game's
 * translated strings. Three tables indexed by character code give each glyph's width and its x and
 * y offset on the sheet, so every character drawn or measured must have a code below 256.
 * stringWidth and wrappedLineCount measure text, and drawString, drawStringCentered and
 * drawWrapped render it; all of them advance by glyph width plus letterSpacing. The constructor
 * loads the sheet and then a language file. loadLanguage fills texts, and loadLanguageFlag stores
 * a flag image through the MIDlet's static instance.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import temp.DBlocksDeluxe;

// Classe pour l'affichage des textes, avec son propre système de traduction.
public final class BitmapFont {
	
	//Question de la langue, dans chaque langue disponible :
	public final static String[] languageQuestions = {"YOUR LANGUAGE ?", "VOTRE LANGUE ?",  "IHRE SPRACHE ?",  "¿ TU IDIOMA ?", "TUA LINGUA ?"};	
	
	/**
	 * Holds 55 entries, and loadLanguage reads exactly that many lines from the file, one per slot
	 * in order.
	 */
	public String[] texts = new String[55];//Stockage des textes du jeu
	
	private Image fontImage;//L'image de la police 
	/**
	 * Code 92 is the backslash; in wrappedLineCount and drawWrapped it forces a line break even
	 * when the line is not full.
	 */
	public static int lineBreakChar = 92;
	/**
	 * lineHeight is the height of each glyph row on the sheet, since the glyphY values are
	 * multiples of it, and it is also the vertical step between wrapped lines; glyphScale is used
	 * only as the width of the space character.
	 */
	public static int lineHeight = 9, glyphScale = 2, letterSpacing = 1;//Quelques constantes utiles
	
	//Données relatives à chaque glyph de la police : largeur
	private static int[] glyphWidths = {
		//0
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
	//16
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
	//32
		glyphScale, 1, 3, 5, 0, 0, 4, 1, 2, 2, 5, 5, 2, 3, 2, 3, 
	//48
		3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 1, 1, 0, 3, 0, 3, 
		//64
		4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 5, 4, 3, 
		//80
		3, 4, 3, 3, 3, 3, 3, 5, 3, 3, 3, 2, 0, 2, 0, 0, 
		//96
		0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 5, 4, 3, 
		//112
		3, 4, 3, 3, 3, 3, 3, 5, 3, 3, 3, 0, 0, 0, 0, 0,
		//128
		 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		//144
		 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		//160
		 0, 1, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0,
		//176
		 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3,
		//192
		 3, 3, 3, 0, 3, 0, 0, 0, 3, 3, 3, 3, 3, 3, 3, 3,
		//208
		 0, 4, 3, 3, 3, 0, 3, 0, 0, 3, 3, 3, 3, 0, 5, 4,
		//224
		 3, 3, 3, 0, 3, 0, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3,
		//240
		 0, 4, 3, 3, 3, 0, 3, 0, 5, 3, 3, 3, 3, 0, 0, 0
	};
	//Données relatives à chaque glyph de la police : position X
	private static int[] glyphX = {
		//0
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
	//16
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
	//32
		189, 2, 6, 10, 0, 0, 20, 6, 26, 32, 35, 40, 46, 51, 1, 6, 
	//48
		11, 16, 21, 26, 31, 36, 41, 46, 51, 1, 7, 12, 0, 16, 0, 21, 
		//64
		25, 31, 36, 41, 46, 51, 1, 6, 11, 16, 21, 26, 31, 35, 40, 46, 
		//80
		51, 0, 6, 11, 16, 21, 26, 30, 36, 41, 46, 26, 0, 31, 0, 0, 
		//96
		0, 31, 36, 41, 46, 51, 1, 6, 11, 16, 21, 26, 31, 35, 40, 46, 
		//112
		51, 0, 6, 11, 16, 21, 26, 30, 36, 41, 46, 0, 0, 0, 0, 0,
		//128
		 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		//144
		 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		//160
		 0, 2, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0,
		//176
		 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 11,
		//192
		 16, 21, 26, 0, 36, 0, 0, 0, 41, 46, 51, 1, 6, 11, 16, 26,
		//208
		 0, 30, 36, 41, 46, 0, 1, 0, 0, 11, 16, 21, 26, 0, 35, 41,
		//224
		 16, 21, 26, 0, 36, 0, 0, 46, 41, 46, 51, 1, 6, 11, 16, 26,
		//240
		 0, 30, 36, 41, 46, 0, 1, 0, 5, 11, 16, 21, 26, 0, 0, 0
	};
	//Données relatives à chaque glyph de la police : position Y
	private int[] glyphY = {
		//0
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
	//16
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
	//32
		102, 0, 0, 0, 0, 0, 0, 4 * lineHeight, 0, 0, 0, 0, 0, 0, lineHeight, lineHeight, 
	//48
		lineHeight, lineHeight, lineHeight, lineHeight, lineHeight, lineHeight, 
		lineHeight, lineHeight, lineHeight, 2 * lineHeight, 2 * lineHeight,
		 2 * lineHeight, 0, 2 * lineHeight, 0, 2 * lineHeight,
		//64
		2 * lineHeight, 2 * lineHeight, 2 * lineHeight, 2 * lineHeight, 
		2 * lineHeight, 2 * lineHeight, 3 * lineHeight, 3 * lineHeight, 
		3 * lineHeight, 3 * lineHeight, 3 * lineHeight, 3 * lineHeight,
		 3 * lineHeight, 3 * lineHeight, 3 * lineHeight, 3 * lineHeight,
		//80
		3 * lineHeight, 4 * lineHeight, 4 * lineHeight, 4 * lineHeight,
		 4 * lineHeight, 4 * lineHeight, 4 * lineHeight, 4 * lineHeight,
		  4 * lineHeight, 4 * lineHeight, 4 * lineHeight, 0, 0, 0, 0, 0,
		//96
		0, 2 * lineHeight, 2 * lineHeight, 2 * lineHeight, 
		2 * lineHeight, 2 * lineHeight, 3 * lineHeight, 3 * lineHeight,
		 3 * lineHeight, 3 * lineHeight, 3 * lineHeight, 3 * lineHeight,
		  3 * lineHeight, 3 * lineHeight, 3 * lineHeight, 3 * lineHeight,
		//112
		3 * lineHeight, 4 * lineHeight, 4 * lineHeight, 4 * lineHeight,
		 4 * lineHeight, 4 * lineHeight, 4 * lineHeight, 4 * lineHeight, 
		 4 * lineHeight, 4 * lineHeight, 4 * lineHeight, 0, 0, 0, 0, 0,
		 //128
		 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		 //144
		 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		 //160
		 0, 5 * lineHeight, 0, 0, 0, 0, 0, 0, 0, 5 * lineHeight, 0, 0, 0, 0, 0, 0,
		 //176
		 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5 * lineHeight,
		 //192
		 5 * lineHeight, 5 * lineHeight, 5 * lineHeight, 5 * lineHeight,
		 5 * lineHeight, 0, 0, 0, 5 * lineHeight, 
		 5 * lineHeight, 5 * lineHeight, 6 * lineHeight,
		 6 * lineHeight, 6 * lineHeight, 6 * lineHeight, 
		 6 * lineHeight,
		 //208
		 0, 6 * lineHeight, 
		 6 * lineHeight, 6 * lineHeight, 6 * lineHeight, 
		 6 * lineHeight, 7 * lineHeight,0,0,7*lineHeight,
		 7 * lineHeight, 7 * lineHeight, 7 * lineHeight,
		 0,7 * lineHeight, 7 * lineHeight,
		 //224
		 5 * lineHeight, 
		 5 * lineHeight, 5 * lineHeight, 5 * lineHeight, 
		 5 * lineHeight, 0, 0, 7 * lineHeight,5*lineHeight,
		 5 * lineHeight, 5 * lineHeight,
		  6 * lineHeight, 6 * lineHeight, 6 * lineHeight, 
		  6 * lineHeight, 6 * lineHeight,
		 //240
		  0, 6 * lineHeight,
		   6 * lineHeight, 6 * lineHeight, 6 * lineHeight, 
		   6 * lineHeight, 7 * lineHeight,0,7 * lineHeight,
		   7 * lineHeight, 7 * lineHeight, 7 * lineHeight,
		   7 * lineHeight,0,0,0
	};

	//Noms des langues disponibles :
	public final static String[] languageNames = {"ENGLISH", "FRANçAIS",  "DEUTSCH",  "ESPAÑOL", "ITALIANO"};
	
	//Constructeur de la police
	public BitmapFont(int lang){
		// A failed load is only printed, so fontImage stays null and the language is still loaded.
		try{this.fontImage = Image.createImage("/images/small/police.png");}catch(Exception e){System.out.println("-*- Police Non Referencee -*-");}
		this.loadLanguage(lang);
	}
	
	//Affiche un caractère
	private void drawGlyph(Graphics g, char c, int x, int y) {
		// The clip is set to the glyph's box at its destination, and the whole sheet is drawn
		// shifted so that the glyph's cell lands there. For 'A' (65), width 3 at sheet (31, 18),
		// the sheet goes to (x-31, y-18) under a 3 by 9 clip; the clip is left set afterwards.
		g.setClip(x, y, glyphWidths[c], lineHeight);
		g.drawImage(this.fontImage, x - glyphX[c], y - glyphY[c], 0);
	}
	
	//Taille d'un caractère
	private static int glyphWidth(char c) {
		return glyphWidths[c];
	}
	
	//Affiche une chaine de caractères, centré
	public final void drawStringCentered(Graphics g, int x, int y, String string) {
		// Starts half the measured width left of x, so "AB" (two glyphs of width 3, giving 4+4=8)
		// starts at x-4.
		int cursor = x - stringWidth(string) / 2;
		for (int i = 0; i < string.length(); i++) {
			drawGlyph(g, string.charAt(i), cursor, y);
			// Each glyph moves the cursor by its own width plus letterSpacing, the same step that
			// stringWidth sums.
			cursor = cursor + letterSpacing + glyphWidths[string.charAt(i)];
		}
	}
	
	//Affiche une chaine de caractères
	public final void drawString(Graphics g, int x, int y, String string) {
		int cursor = x;
		for (int i = 0; i < string.length(); i++) {
			drawGlyph(g, string.charAt(i), cursor, y);
			cursor = cursor + letterSpacing + glyphWidths[string.charAt(i)];
		}
	}
	
	//Affiche une portion de chaine de caractères
	private void drawStringRange(Graphics g, int x, int y, String string,
		int startChar, int endChar) {
		// Draws characters from startChar up to but not including endChar, which lets drawWrapped
		// draw a line straight from the full string.
		int cursor = x;
		for (int i = startChar; i < endChar; i++) {
			drawGlyph(g, string.charAt(i), cursor, y);
			cursor = cursor + letterSpacing + glyphWidths[string.charAt(i)];
		}
	}
	
	//Taille de la chaine de caractères en pixels
	public static int stringWidth(String string) {
		int width = 0;
		// letterSpacing is added after every character, the last one included, so the result is
		// one pixel wider than the inked text.
		for (int i = 0; i < string.length(); i++) width = width + glyphWidths[string.charAt(i)] + letterSpacing;
		return width;
	}
	
	//La chaine de caractères occupera combien de lignes pour une longeur maximale ?
	public static int wrappedLineCount(int maxWidth, String string) {
		// lastSpace holds the index of the most recent space and is never reset between lines.
		int x = 0, lineCount = 0, i = 0, lastSpace = 0;
		// An empty string takes no lines; any other string counts at least one.
		if (string.length() == 0) return 0;
		for (i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			int glyphWidth = glyphWidth(c);
			if (c == ' ') lastSpace = i;
			// A line ends when the next glyph would bring the width to maxWidth or beyond, or at a
			// backslash.
			if (x + glyphWidth >= maxWidth || c == lineBreakChar) {
				lineCount++;
				x = 0;
				// The new line starts out holding the width of the characters after the last
				// space, up to and including the current one.
				for (int j = lastSpace + 1; j <= i; j++) x = x + glyphWidths[string.charAt(j)] + letterSpacing;
			} else x = x + glyphWidth + letterSpacing;
		}
		// Adds the last line, which no break closes.
		lineCount++;
		return lineCount;
	}
	
	//Affiche une portion de chaine de caractères, bornée par une zone rectangulaire
	public final void drawWrapped(Graphics g, int x, int y, int maxWidth, int firstLine, int lastLine, String string, boolean centered) {
		// lineNumber counts from 1, and only lines from firstLine to lastLine inclusive are drawn;
		// cursor moves down only for drawn lines, so the first drawn line always sits at y.
		int width = 0, cursor = y, wordStart = 0, lastSpace = 0, lineNumber = 1;
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			int glyphWidth = glyphWidth(c);
			if (c == ' ') lastSpace = i;
			if (width + glyphWidth > maxWidth || c == lineBreakChar) {
				// When the line has no space since wordStart, the line is cut at the current
				// character instead of at a word boundary.
				if (lastSpace < wordStart) lastSpace = i;
				if (lineNumber >= firstLine && lineNumber <= lastLine) {
					// The character at lastSpace, a space or the break position, is left out of
					// the drawn line, and wordStart moves past it.
					if (centered) drawStringCentered(g, x, cursor, string.substring(wordStart, lastSpace));
					else drawStringRange(g, x, cursor, string, wordStart, lastSpace);
					cursor = cursor + lineHeight;
				}
				lineNumber++;
				width = 0;
				wordStart = lastSpace + 1;
				// width restarts as the width of the text carried into the new line, from
				// wordStart up to and including the current character.
				for (int j = wordStart; j <= i; j++) width = width + glyphWidths[string.charAt(j)] + letterSpacing;
			} else width = width + glyphWidth + letterSpacing;
		}
		// Draws whatever follows the last break, if its line number falls in the requested range.
		if (lineNumber >= firstLine && lineNumber <= lastLine) if (centered) drawStringCentered(g, x, cursor, string.substring(wordStart, string.length()));
		else drawStringRange(g, x, cursor, string, wordStart, string.length());
	}
	
	//Chargé l'image "drapeau" de la langue
	public static void loadLanguageFlag(int lang){
		// Puts the flag in slot 17 of the main canvas's images, which requires
		// DBlocksDeluxe.instance to be set; codes outside 0 to 4 leave the slot as it was, and
		// load errors are ignored.
		try{switch(lang){
			case 0:
				DBlocksDeluxe.instance.MainCanvas.images[17] = Image.createImage("/images/small/anglais.png");
				break;
			case 1:
				DBlocksDeluxe.instance.MainCanvas.images[17] = Image.createImage("/images/small/francais.png");
				break;
			case 2:
				DBlocksDeluxe.instance.MainCanvas.images[17] = Image.createImage("/images/small/allemand.png");
				break;
			case 3:
				DBlocksDeluxe.instance.MainCanvas.images[17] = Image.createImage("/images/small/espagnol.png");
				break;
			case 4:
				DBlocksDeluxe.instance.MainCanvas.images[17] = Image.createImage("/images/small/italien.png");
				break;
		}}catch(IOException e){}
	}
	
	//Chargé la traduction pour une langue :
	public final void loadLanguage(int lang){
		InputStream is = null;
		try{
			System.out.println("on charge le language: "+lang);
			// Codes 0 to 4 follow the same order as languageNames: English, French, German,
			// Spanish, Italian.
			switch(lang){
				case 0:
					is = getClass().getResourceAsStream("/lang/EN.txt");
					break;
				case 1:
					is = getClass().getResourceAsStream("/lang/FR.txt");
					break;
				case 2:
					is = getClass().getResourceAsStream("/lang/DE.txt");
					break;
				case 3:
					is = getClass().getResourceAsStream("/lang/ES.txt");
					break;
				case 4:
					is = getClass().getResourceAsStream("/lang/IT.txt");
					break;
			}
			String txt;
			// With no charset given, the reader uses the platform's default encoding.
			InputStreamReader reader = new InputStreamReader(is);
			for(int i=0;i<this.texts.length;i++){
				txt = ""; char c = ' ';
				//Une ligne par texte, les '\r' sont ignorés
				while(c!='\n'&&c!=(char)-1){
					c = (char)reader.read();
					if(c!='\r'&&c!='\n'&&c!=(char)-1){
						txt+=c;
					}
				}
				this.texts[i]=txt;
			}
			// The reader is closed only when every read succeeds; an IOException skips the close
			// and is ignored, which leaves the texts filled so far in place.
			reader.close();
		
		}catch(IOException e){}
	}


}
