package MILE;

// A bitmap font: glyphs cut from one image, as GameCanvas.loadFont reads them from a .fnt file.
final class Font {
    // 0 left, 1 centre, 2 right, 3 justified: read by GameCanvas.drawText
    static int align = 0;

    Bitmap bitmap;
    String characters;
    // 0: per-glyph position and width tables, else one cell width
    int fixedWidth;
    int glyphHeight;
    /**
     * Bytes hold each glyph's x and y in the image, so these stay within -128 to 127.
     */
    byte[] glyphX;
    byte[] glyphY;
    byte[] glyphWidths;
    int cellWidth;
    // width of a character the font lacks, the space among them
    int missingWidth = 3;
    int spacing;
    int spaceExtra;
    int spaceRemainder;
    int justifyTotal;
    int maxWidth;
    int lineHeight = 10;
}
