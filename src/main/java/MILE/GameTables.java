package MILE;

// The game's static data: resource paths, screen layout rectangles, level sprites and key letters.
final class GameTables {
    // scene images carry the scene digit: 5 and 15 at char 4, 8 at char 5, 9 at char 2
    static final String[] imagePaths = {
        "/i/splash", "/i/back", "/i/logo", "/i/title", "/i/flags",
        "/s/b0", "/f/small", "/f/menu", "/s/tl0", null,
        "/i/hud", "/i/hero", "/i/banner", "/f/hud", "/i/foe",
        "/s/e0", "/i/item", null, "/f/rsmall", "/f/rmenu"
    };

    // music, then the effects: pickup, bonus, hit, knock-out
    static final String[] soundPaths = { "/snd/m.wav", "/snd/1.wav", "/snd/2.wav", "/snd/3.wav", "/snd/4.wav" };

    // per stage: level id, scene digit
    static final int[][] sceneList = { { 1, 1 }, { 2, 2 }, { 3, 3 }, { 4, 4 } };

    // x, y, width, height
    static final short[][] boxRectangle = {
        { 2, 10, 121, 124 },
        { 3, 40, 119, 90 },
        { 3, 52, 119, 88 },
        { 3, 44, 119, 92 },
        null,
        { 3, 40, 119, 96 },
        { 3, 40, 119, 96 },
        { 3, 40, 119, 96 }
    };

    // srcX, srcY, width, height, image, offX, offY, transform
    static final short[][] screenRectangle = new short[67][];

    // as screenRectangle, per level kind; [8] is a section's background
    static final short[][] spriteFrames = new short[38][];

    static {
        // Rows not set here stay null, and only set rows can be drawn.
        short[][] r = screenRectangle;
        r[2] = new short[] { 0, 0, 96, 48, 2, 0, 0, 0 };
        r[3] = new short[] { 0, 0, 96, 24, 3, 0, 8, 0 };
        r[4] = new short[] { 0, 0, 80, 40, 0, 0, 0, 0 };
        r[5] = new short[] { 0, 0, 48, 32, 12, 0, 0, 0 };
        r[6] = new short[] { 0, 160, 24, 24, 12, 0, 100, 0 };
        r[7] = new short[] { 0, 0, 128, 160, 1, 0, 0, 0 };
        r[9] = new short[] { 0, 0, 8, 8, 16, 3, 0, 0 };
        // the player, running and jumping
        r[10] = new short[] { 0, 0, 16, 16, 11, 8, 8, 0 };
        r[11] = new short[] { 0, 0, 20, 20, 11, 10, 10, 0 };
        for (int i = 0; i < 3; i++) {
            // These are three 8 x 8 marks, offset x 94, 105 and 116.
            r[38 + i] = new short[] { 0, 0, 8, 8, 11, (short) (94 + i * 11), 16, 0 };
        }
        r[45] = new short[] { 64, 36, 16, 16, 10, 0, 0, 0 };
        // Four sprites sit 18 pixels up, right, down and left of their point, in the order of the
        // directions.
        r[46] = new short[] { 0, 0, 16, 16, 11, 0, -18, 0 };
        r[47] = new short[] { 0, 0, 16, 16, 11, 18, 0, 0 };
        r[48] = new short[] { 0, 0, 16, 16, 11, 0, 18, 0 };
        r[49] = new short[] { 0, 0, 16, 16, 11, -18, 0, 0 };
        for (int i = 0; i < 4; i++) {
            // These are four 24-pixel-high cells, the last one 40 wide instead of 24.
            r[50 + i] = new short[] { 0, 20, (short) (i == 3 ? 40 : 24), 24, 10, 0, 0, 0 };
        }
        r[54] = new short[] { 0, 0, 128, 12, 10, 0, 0, 0 };
        r[56] = new short[] { 0, 0, 20, 14, 10, -20, -14, 0 };
        r[57] = new short[] { 0, 0, 24, 16, 4, 0, 0, 0 };
        r[58] = new short[] { 0, 0, 16, 8, 14, 8, 4, 0 };
        r[59] = new short[] { 0, 0, 16, 8, 16, 8, 4, 0 };
        r[60] = new short[] { 0, 0, 12, 8, 16, 6, 4, 0 };
        r[61] = new short[] { 0, 50, 16, 16, 10, 0, -18, 0 };
        r[62] = new short[] { 0, 50, 16, 16, 10, 18, 0, 0 };
        r[64] = new short[] { 0, 50, 16, 16, 10, -18, 0, 0 };
        r[65] = new short[] { 0, 70, 24, 12, 10, 2, 16, 0 };
        r[66] = new short[] { 24, 70, 24, 12, 10, 2, 16, 0 };

        short[][] s = spriteFrames;
        // One section is 120 x 120 pixels, from image 5.
        s[8] = new short[] { 0, 0, 120, 120, 5, 0, 0, 0 };
        // obstacles
        for (int i = 13; i <= 16; i++) {
            // The offsets centre each sprite in its 24-pixel cell: (24 - 20) / 2 = 2 across, (24 -
            // 16) / 2 = 4 down.
            s[i] = new short[] { 0, 0, 20, 16, 15, 2, 4, 0 };
        }
        // pickup, bonus
        s[25] = new short[] { 0, 0, 12, 12, 16, 6, 6, 0 };
        // This 16 x 16 bonus at offset 4, and the 12 x 12 pickup above at 6, are centred the same
        // way.
        s[27] = new short[] { 0, 0, 16, 16, 16, 4, 4, 0 };
        // enemies
        s[36] = new short[] { 0, 0, 20, 20, 14, 2, 2, 0 };
        // Both enemy variants use the same row.
        s[37] = new short[] { 0, 0, 20, 20, 14, 2, 2, 0 };
    }

    // the groups of images loaded together: start, menus, game, results
    static final byte[][] imageGroups = { { 0, 2, 4 }, { 1, 3 }, { 10, 11, 14, 16 }, { 12 } };

    // the letters of the phone keys 1-9, 0, *, #
    static final short[][] letterCodes = {
        { '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' },
        { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' },
        { 'W', 'X', 'Y', 'Z', '9' }, { ' ', '0' }, {}, {}
    };

    // one period of a sine, 3 << 13 at its peak
    static final int[] sineTable = { 0, 9405, 17378, 22706, 24576, 22706, 17378, 9405, 0, -9405, -17378, -22706, -24576, -22706, -17378, -9405 };

    // a stage's background colour where its scene image is missing
    static final int[] stageColors = { 0x306030, 0x604830, 0x303060, 0x505050 };
}
