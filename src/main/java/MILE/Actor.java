package MILE;

// The player, who runs the level's track, and the level's enemies, who stand in their cells.
final class Actor {
    // a section is 120 pixels along its entry, a lane cell 24
    static final int SECTION = 120 << 8;
    /**
     * Progress counts pixels x 256, so a section is 30720 and its centre 15360. A junction is met
     * when progress crosses the centre.
     */
    static final int CENTRE = 60 << 8;
    /**
     * Both tables are indexed by direction: 0 up, 1 right, 2 down, 3 left, with y growing
     * downward.
     */
    static final int[] stepX = { 0, 1, 0, -1 };
    static final int[] stepY = { -1, 0, 1, 0 };

    boolean active;
    boolean visible;
    int posX;
    int posY;
    int kind;
    int variant;
    int animState;

    // where on the track: entry, its section, the cell of an enemy
    int entry;
    int entryIndex;
    int slot;
    int direction;
    int moveType;
    short[] entryHistory = new short[4];
    short[] dirHistory = new short[4];
    byte[] cells;

    // pixels x 256 a frame, and along the current section
    int speed;
    int progress;
    int laneCell;
    boolean turning;
    boolean halted;
    boolean pendingTurn;
    int lastDir;
    int hintIndex;

    boolean finished;
    int lives;
    int frames;
    int time;
    int pickups;
    int bonuses;
    int itemCount;
    int jump;
    int timeFlash;
    boolean busy;

    final void init() {
        entry = 0;
        entryIndex = 0;
        direction = Level.levelEntries[0][1];
        moveType = direction;
        for (int i = 0; i < entryHistory.length; i++) {
            entryHistory[i] = 0;
            dirHistory[i] = (short) direction;
        }
        lives = 3;
        frames = 0;
        time = 0;
        pickups = 0;
        bonuses = 0;
        itemCount = 0;
        jump = 0;
        timeFlash = 0;
        busy = false;
        finished = false;
        turning = false;
        pendingTurn = false;
        // -9 is no direction, so no turn is wished at the start.
        lastDir = -9;
        startMove(0, false, false);
        Level.applyEntry(this, entry, entryIndex);
        place();
    }

    final void setAnimation(int animation, int frame, int loops) {
        animState = animation;
    }

    final void setAction(int action, boolean restart) {
        animState = action;
    }

    // begins a move through the current section, from its edge or from the junction it turned at
    final void startMove(int mode, boolean stop, boolean fromCentre) {
        // After a turn the move starts half a section back, so the new section is run from the
        // junction's centre.
        progress = fromCentre ? -CENTRE : 0;
        if (stop) {
            speed = 0;
        }
        laneCell = -1;
        halted = false;
        hintIndex = -9;
    }

    // time in tenths of a second, and the timers of a jump and a hit
    final void beginFrame() {
        if (!finished) {
            frames++;
            // At 20 frames a second, 30 frames give 15 tenths. The count stops once the run is
            // finished.
            time = frames * 10 / GameCanvas.fps;
        }
        if (jump > 0) {
            jump--;
        }
        if (timeFlash > 0) {
            timeFlash--;
        }
        // busy lasts as long as the 14-frame hit flash, and hit() ignores hits while it holds.
        busy = timeFlash > 0;
    }

    // the fire key: a jump over what stands in the lane
    final void triggerAt(int x, int y) {
        if (jump == 0 && !finished) {
            // A jump lasts five frames. A second press does nothing until it runs out.
            jump = 5;
        }
    }

    final void turnLeft() {
        // Adding 3 rather than subtracting 1 keeps the value non-negative for the % 4 in wish.
        wish(direction + 3);
    }

    final void turnRight() {
        wish(direction + 1);
    }

    // a turn waits for the next junction; halted at one, it is taken at once
    final void wish(int dir) {
        lastDir = dir % 4;
        pendingTurn = true;
        hintIndex = lastDir;
        if (halted) {
            // A halted player is pinned at the centre, so the turn is taken where it stands.
            Level.turnActor(this, lastDir, 2);
            place();
        }
    }

    final void update(int mode, boolean collide) {
        if (!active) {
            return;
        }
        if (finished) {
            // The player slows by 2 pixels a frame after the run ends, so from 3072 it stops in 6
            // frames.
            speed = Math.max(0, speed - 512);
            return;
        }
        if (halted) {
            return;
        }
        int before = progress;
        progress += speed;
        if (turning && progress >= 0) {
            turning = false;
        }
        // Only a section marked -12 has a junction, and only the frame that crosses the centre
        // calls it, so it is called at most once a section.
        if (Level.lastOpcode == -12 && before < CENTRE && progress >= CENTRE) {
            atJunction(mode);
        }
        // This is a loop, so a speed above one section a frame still walks every section in turn.
        while (progress >= SECTION) {
            if (entryIndex + 1 >= Level.levelEntries[entry][2]) {
                // the end of an entry that goes nowhere is the goal
                progress = SECTION;
                finished = true;
                break;
            }
            progress -= SECTION;
            entryIndex++;
            laneCell = -1;
            Level.applyEntry(this, entry, entryIndex);
            // The hint shows the wished turn, else the way the new section leads.
            hintIndex = pendingTurn ? lastDir : Level.directionFromMask(Level.opcodeMask);
        }
        place();
        if (collide && progress >= 0 && progress < SECTION) {
            // The lane is five cells of 24 pixels, with step -2 to 2 from the centre. cells is a 5
            // x 5 grid read row by row, with 12 at the centre.
            int step = (progress >> 8) / 24 - 2;
            // Going up at progress 10 pixels, step is -2 and the cell is (2+2)*5+2 = 22. At 60
            // pixels, step is 0 and the cell is 12.
            int cell = (2 + step * stepY[moveType]) * 5 + 2 + step * stepX[moveType];
            // Each cell is met once, on the frame the player enters it.
            if (cell != laneCell) {
                laneCell = cell;
                meet(cell);
            }
        }
    }

    // the centre of a junction: the wished turn, else straight on, else its one exit, else a halt
    final void atJunction(int mode) {
        if (pendingTurn) {
            Level.turnActor(this, lastDir, mode);
        }
        // A taken turn, or a section with more after it on the entry, needs nothing more here.
        if (turning || entryIndex + 1 < Level.levelEntries[entry][2]) {
            return;
        }
        if (Level.dirCount == 1) {
            Level.turnActor(this, Level.directionFromMask(Level.opcodeMask), mode);
            return;
        }
        // With two or more ways and no wish, the player waits at the centre until wish() is
        // called.
        progress = CENTRE;
        halted = true;
    }

    // what stands in the lane cell the player enters
    final void meet(int cell) {
        int what = cells[cell];
        // 75 and above is the same content under a second variant, so 111 means 36.
        if (what >= 75) {
            what -= 75;
        }
        switch (what) {
        case 25:
            pickups++;
            itemCount++;
            take(cell, 25, 1);
            break;
        case 27:
            bonuses++;
            take(cell, 27, 2);
            break;
        case 13:
        case 14:
        case 15:
        case 16:
            if (jump == 0) {
                hit();
            }
            break;
        case 36:
        case 37:
            for (int i = 0; i < Level.actorCount; i++) {
                Actor enemy = Level.actors[i];
                // An enemy is matched by its entry, section and cell.
                if (enemy.active && enemy.entry == entry && enemy.entryIndex == entryIndex && enemy.slot == cell) {
                    if (jump == 0) {
                        hit();
                    } else {
                        enemy.active = false;
                        MenuScreen.addPopup(enemy.kind);
                        GameCanvas.playSound(MenuScreen.sounds[4], 1);
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    final void take(int cell, int what, int sound) {
        // The cell is emptied here and marked in the level data, so applying the section again
        // finds it empty.
        cells[cell] = -1;
        Level.markBlocked(entry, entryIndex, cell);
        MenuScreen.addPopup(what);
        GameCanvas.playSound(MenuScreen.sounds[sound], 1);
    }

    final void hit() {
        // There is no second hit while the flash of the last one runs.
        if (busy) {
            return;
        }
        lives--;
        timeFlash = 14;
        busy = true;
        GameCanvas.playSound(MenuScreen.sounds[3], 1);
        if (lives <= 0) {
            finished = true;
        }
    }

    // the lane point of the progress, on the section where Level.drawEntry draws it
    final void place() {
        Level.computeOrigin(entry, entryIndex);
        // Origin plus 60 is the section's centre. The switch shifts it by a section for up, down
        // and left.
        int x = Level.originX + 60;
        int y = Level.originY + 60;
        switch (moveType) {
        case 0:
            y -= 120;
            break;
        case 2:
            y += 120;
            break;
        case 3:
            x -= 120;
            y -= 120;
            break;
        default:
            break;
        }
        // along runs from -60 at the section's start to +60 at its end. Moving right at progress
        // 0, posX is the centre less 60 pixels.
        int along = (progress >> 8) - 60;
        posX = (x + along * stepX[moveType]) << 8;
        posY = (y + along * stepY[moveType]) << 8;
    }

    final void draw() {
        if (!active) {
            return;
        }
        // Frame 11 is used while jumping, else frame 10.
        short[] rect = GameTables.screenRectangle[jump > 0 ? 11 : 10];
        GameCanvas.drawSpriteTransformed(MenuScreen.sprites[rect[4]], (posX >> 8) - rect[5], (posY >> 8) - rect[6], rect[2], rect[3], rect[0], rect[1], rect[7]);
    }

    // an enemy is seen while its cell is on the screen; Level.spawnActors gives it whole pixels
    final void tick() {
        int x = posX - GameCanvas.cameraX;
        int y = posY - GameCanvas.cameraY;
        // This is a 24-pixel margin round a 128 x 160 screen: x from -23 to 151, y from -23 to
        // 183.
        visible = active && x > -24 && x < 152 && y > -24 && y < 184;
    }

    final void animate() {
        if (!visible) {
            return;
        }
        // Variant 1 kinds are stored 75 higher, so both variants share a frame row.
        short[] rect = GameTables.spriteFrames[kind - variant * 75];
        GameCanvas.drawSpriteTransformed(MenuScreen.sprites[rect[4]], posX - 12 + rect[5], posY - 12 + rect[6], rect[2], rect[3], rect[0], rect[1], variant);
    }
}
