/*
 * Holds the game's text as sections of string arrays and reshapes them. newLine grows a section by
 * one empty line. wrapText splits one string into lines stored as another section, using
 * GameCanvas.sBuffer as scratch and returning a pixel height.
 */
package MILE;

public final class Strings{
	static final String[] LANGUAGE = {"en", "fr", "it", "de", "es", "pt", "ru", "hu", "in", "cz"};
	static final byte[] LANGUAGE_INDEX = {0, 6};
	static int language = 0;
	static String[][] strings;
	static char[] charBuffer = new char[255];

	static final void newLine(int section){
		int len = strings[section].length;
		String[] newArr = new String[len + 1];

		System.arraycopy(strings[section], 0, newArr, 0, len);
		strings[section] = null;
		strings[section] = newArr;
		strings[section][len] = "";
		System.gc();
	}

	/**
	 * Line length is in characters, based on the font's missingWidth: pixelLen 120 with
	 * missingWidth 5 and spacing 1 gives 120/6 - 1 = 19. The result is (lines - 1) * glyphHeight,
	 * so three lines of height 10 return 20.
	 */
	static final int wrapText(Font font, int srcSection, int srcIndex, int dstSection, int pixelLen, int unused, int lineChars, boolean keepWords, boolean concat){
		String lines[] = null;

		String str = strings[srcSection][srcIndex];

		// characters per line, unless a fixed count is given
		int charLen = pixelLen / (font.missingWidth + font.spacing) - 1;
		if(lineChars > 0)
		{
			charLen = lineChars;
		}

		int lineCount = 0;
		int lineIndex = 0;

		lineCount = str.length() / charLen;
		if(str.length() % charLen > 0)
		{
			lineCount++;
		}

		lineIndex = 0;

		if(strings[dstSection] == null)
		{
			concat = false;
		}

		if(concat)
		{
			// append the wrapped lines after the existing ones
			lines = new String[strings[dstSection].length + lineCount * 2 + 1];
			System.arraycopy(strings[dstSection], 0, lines, 0, strings[dstSection].length);
			lineIndex = strings[dstSection].length;
		}
		else
		{
			if(lineCount == 0)
			{
				lines = new String[1];
			}
			else
			{
				// Room for twice the estimated line count, since breaking at spaces can need more
				// lines.
				lines = new String[lineCount * 2];
			}
		}

		if(str.length() < charLen)
		{
			lines[lineIndex] = str;
		}
		else
		{
			GameCanvas.sBuffer.setLength(0);
			GameCanvas.sBuffer.append(str);
			int length = 0;
			int pos = 0;
			while(pos < GameCanvas.sBuffer.length())
			{
				int start = pos;
				if(GameCanvas.sBuffer.charAt(pos) == ' ') // skip a leading space
					start = pos + 1;

				length = Math.min(charLen, GameCanvas.sBuffer.length() - start);
				// when breaking inside a word, move back to the last space
				if((keepWords && (start + length) < GameCanvas.sBuffer.length())
						&& GameCanvas.sBuffer.charAt(start + length) != ' ' && GameCanvas.sBuffer.charAt(start + length) + 1 != ' ')
				{
					while (--length > 0 && GameCanvas.sBuffer.charAt(start + length) != ' ');
					if(length == 0) // a word longer than a line is broken where the line ends
						length = Math.min(charLen, GameCanvas.sBuffer.length() - start);
				}
				GameCanvas.sBuffer.getChars(start, start + length, charBuffer, 0);

				lines[lineIndex++] = new String(charBuffer, 0, length);
				start += length;
				pos = start;
			}
		}

		// Steps back to the last filled slot, so lineIndex + 1 is the number of lines kept.
		if(lines[lineIndex] == null)
		{
			lineIndex--;
		}

		strings[dstSection] = new String[lineIndex + 1];
		for(int i = 0; i < lineIndex + 1; i++)
		{
			strings[dstSection][i] = lines[i];
		}

		return (lineIndex * font.glyphHeight);
	}
}
