package MILE;

public final class Strings{
	static final String[] LANGUAGE = {"en", "fr", "it", "de", "es", "pt", "ru", "hu", "in", "cz"};
	static final byte[] LANGUAGE_INDEX = {0, 6};
	static int language = 0;
	static String[][] strings;
	static char[] charBuffer = new char[255];

	static final void newLine(int layer){
		int len = strings[layer].length;
		String[] newArr = new String[len + 1];

		System.arraycopy(strings[layer], 0, newArr, 0, len);
		strings[layer] = null;
		strings[layer] = newArr;
		strings[layer][len] = "";
		System.gc();
	}

	static final int wrapText(Font font, int srcLayer, int srcIndex, int dstLayer, int pixelLen, int unused, int snpCharLenA, boolean dbgb, boolean concat){
		String strns[] = null;

		String str = strings[srcLayer][srcIndex];

		// characters per line, unless a fixed count is given
		int charLen = pixelLen / (font.missingWidth + font.spacing) - 1;
		if(snpCharLenA > 0)
		{
			charLen = snpCharLenA;
		}

		int totalChars = 0;
		int poolSize = 0;

		totalChars = str.length() / charLen;
		if(str.length() % charLen > 0)
		{
			totalChars++;
		}

		poolSize = 0;

		if(strings[dstLayer] == null)
		{
			concat = false;
		}

		if(concat)
		{
			// append the wrapped lines after the existing ones
			strns = new String[strings[dstLayer].length + totalChars * 2 + 1];
			System.arraycopy(strings[dstLayer], 0, strns, 0, strings[dstLayer].length);
			poolSize = strings[dstLayer].length;
		}
		else
		{
			if(totalChars == 0)
			{
				strns = new String[1];
			}
			else
			{
				strns = new String[totalChars * 2];
			}
		}

		if(str.length() < charLen)
		{
			strns[poolSize] = str;
		}
		else
		{
			GameCanvas.sBuffer.setLength(0);
			GameCanvas.sBuffer.append(str);
			int save = 0;
			int pos = 0;
			while(pos < GameCanvas.sBuffer.length())
			{
				int start = pos;
				if(GameCanvas.sBuffer.charAt(pos) == 32) // skip a leading space
					start = pos + 1;

				save = Math.min(charLen, GameCanvas.sBuffer.length() - start);
				// when breaking inside a word, move back to the last space
				if((dbgb && (start + save) < GameCanvas.sBuffer.length())
						&& GameCanvas.sBuffer.charAt((start + save)) != 32 && GameCanvas.sBuffer.charAt((start + save)) + 1 != 32)
				{
					while (--save > 0 && GameCanvas.sBuffer.charAt((start + save)) != 32);
					if(save == 0) // a word longer than a line is broken where the line ends
						save = Math.min(charLen, GameCanvas.sBuffer.length() - start);
				}
				GameCanvas.sBuffer.getChars(start, start + save, charBuffer, 0);
				char c[] = charBuffer;

				strns[poolSize++] = new String(c, 0, save);
				start += save;
				pos = start;
			}
		}

		if(strns[poolSize] == null)
		{
			poolSize--;
		}

		strings[dstLayer] = new String[poolSize + 1];
		String[] strns1 = strings[dstLayer];
		for(int i = 0; i < poolSize + 1; i++)
		{
			strns1[i] = strns[i];
		}

		return (poolSize * font.glyphHeight);
	}
}
