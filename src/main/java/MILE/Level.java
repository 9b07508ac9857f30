/*
 * Keeps the static state of one level as a graph of entries. Each entry is a short array that
 * chains 120-pixel blocks of 5×5 cells, 24 pixels each, along one direction; the code lays the
 * entries out, spawns actors from them, moves actors between them and draws them. An entry begins
 * with a -10 header holding its direction, section count and section offsets. Each section is
 * either a -12 link section, a -11 tile section, or a plain section whose first value is its
 * layer; a cell count and cell/kind pairs follow. loadLevel reads the entries, then initPositions
 * places them from entry 0, and computeOrigin, spawnActors and drawEntry read those positions.
 * applyEntry leaves its results in shared fields that turnActor and directionFromMask read
 * straight afterwards.
 */
package MILE;

import java.io.DataInputStream;
import java.io.IOException;

public final class Level
{
    /**
     * Twenty-five -1 values; only the first four are copied into dirSlots, marking every direction
     * as unlinked.
     */
    static final short[] blankShortRow = new short[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    /**
     * One -1 per cell of a 5×5 block, copied into an actor's cells when its layer has no flag
     * data.
     */
    static final byte[] blankByteRow = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    
    /**
     * World x and y of each entry's first section, indexed by entry id and filled by layoutEntry;
     * sized to levelEntries.length each time initPositions runs.
     */
    static int[][] tilePositions;
    
    /**
     * Default single entry: a header with direction 0 and 3 sections at offsets 6, 8 and 10. The
     * first two are plain sections with layer 0 and no cells; the third is a -11 section with
     * layer 10 and no cells.
     */
    static short[][] levelEntries = new short[][] { {-10, 0, 3, 6, 8, 10, 0, 0, 0, 0, -11, 10, 0} };
    static int layerCount = 0;
    /**
     * Tile ids of every layer stored back to back, filled by loadMap; drawBackground reads 25 per
     * layer.
     */
    static byte[] tileIds = null;
    /**
     * Per-layer flag bytes, or null for a layer whose map data has none. Bit 0 chooses the draw
     * flags in drawBackground, and applyEntry copies a layer's bytes as an actor's starting cells.
     */
    static byte[][] layerData = null;
    
    /**
     * Sized exactly by the counting pass of allocActors; actorCount is the number of slots filled.
     */
    static Actor[] actors = null;
    static int actorCount = 0;
    /**
     * drawCount counts blocks drawn with tiles since centerCamera last reset it; renderCount
     * counts every drawBackground call and is not reset here.
     */
    static int drawCount = 0;
    static int renderCount = 0;
    
    /**
     * Output of computeOrigin, read right after each call.
     */
    static int originX = -1;
    static int originY = -1;
    
    /**
     * Set by applyEntry when the following section is a link section whose mask has two or more
     * bits and is not just the actor's own direction bit.
     */
    static boolean blocked = false;
    
    /**
     * Exits of that following link section, indexed by direction 0 to 3, with the actor's own
     * direction cleared.
     */
    static boolean[] exitFlags = new boolean[4];
    
    /**
     * lastOpcode, opcodeMask, dirCount and dirSlots describe the section most recently passed to
     * applyEntry; dirSlots holds the linked entry id for each direction, or -1.
     */
    static int lastOpcode = -14;
    static int opcodeMask = 0;
    static int dirCount = 0;
    static short[] dirSlots = new short[] { -1, -1, -1, -1 };
    
    /**
     * Tiles of sprite id 23, queued by drawTile as sprite index, position, size, source position
     * and flags; slots are reused across frames and centerCamera resets overlayCount.
     */
    static int overlayCount = 0;
    static short[][] overlays = new short[16][];
    
    /**
     * pan and bg are scroll offsets in 8.8 fixed point, advanced from velX and velY by
     * scrollBackground; bg moves at half the speed of pan.
     */
    static int bgX = 0;
    static int bgY = 0;
    static int panX = 0;
    static int panY = 0;
    static int velX = 0;
    static int velY = 0;
    
    
    
    
    ///////// LIFE CYCLE METHODS /////////
    
    static final void init()
    {
        GameCanvas.setTransform(16384, 16384, 128, 160, 0, 0, 2, 256);
        // Must run before allocActors, because spawnActors places each actor through
        // computeOrigin, which reads tilePositions.
        initPositions();
        allocActors();
        // Base step of scrollCamera mode 2: with 12, the camera moves 24, 12 or 6 pixels per call
        // on x.
        GameCanvas.pivot = 12;
    }
    
    
    static final void allocActors()
    {
        // first pass only counts the actors, second pass creates them
        actorCount = 0;
        // actorCount is the counter in the counting pass and the write index in the filling pass,
        // so it is zeroed before each; the array ends up with exactly one slot per actor record.
        spawnActors(true);
        actors = new Actor[actorCount];
        actorCount = 0;
        spawnActors(false);
    }
    
    static final void updateActors()
    {
        if (actors == null) return;
        for (int i = 0; i < actorCount; ++i)
        {
            // The loop stops at the first empty slot, so actors after it are not updated.
            if (actors[i] == null) return;
            // Every actor ticks, then gets action 3 without the flag, then animates, in that order
            // each call.
            actors[i].tick();
            actors[i].setAction(3, false);
            actors[i].animate();
        }
    }
    
    /**
     * Walks every section of every entry and treats cell/kind pairs of kind 111, 112, 36 or 37 as
     * actors. With countOnly it only advances actorCount; otherwise it also builds the Actor at
     * slot actorCount.
     */
    static final void spawnActors(final boolean countOnly)
    {
        short[] entry = null;
        short index = 0;
        
        int count = 0;
        for (int entryId = 0; entryId < levelEntries.length; ++entryId)
        {
            entry = levelEntries[entryId];
            
            // entry[2] is the section count and entry[3 + index] the offset of section index.
            for (index = 0; index < entry[2]; ++index)
            {
                int pos = entry[3 + index];
                switch (entry[pos])
                {
                    // Links to neighbouring entries
                    case -12:
                        // Link sections are not scanned for actors; only -11 and plain sections
                        // are.
                        break;
                    
                    // fall through
                    case -11:
                        // A -11 section has its opcode before the layer, so one extra value is
                        // skipped; in a plain section the first value is the layer, which the
                        // default case skips, leaving pos on the cell count.
                        ++pos;
                    default:
                        ++pos;
                        count = entry[pos++];
                        for (int i = 0; i < count; ++i)
                        {
                            // Each pair is a cell slot followed by a kind.
                            int slot = entry[pos++];
                            short kind;
                            switch (kind = entry[pos++])
                            {
                                case 111:
                                case 112:
                                case 36:
                                case 37:
                                    if (!countOnly)
                                    {
                                        (actors[actorCount] = new Actor()).kind = kind;
                                        actors[actorCount].entry = entryId;
                                        actors[actorCount].entryIndex = index;
                                        actors[actorCount].slot = slot;
                                        // Kinds 111 and 112 are 75 or more and get variant 1;
                                        // drawTile draws them as 36 and 37 with flags 1.
                                        if (kind >= 75)
                                        {
                                            actors[actorCount].variant = 1;
                                        }
                                        // Slots are cells 0 to 24 of a 5×5 grid, and positions are
                                        // cell centres, 12 pixels in. For example, slot 7 is
                                        // column 2, row 1, so x = originX + 60 and y = originY -
                                        // 120 + 36.
                                        computeOrigin(entryId, index);
                                        actors[actorCount].posX = originX + slot % 5 * 24 + 12;
                                        actors[actorCount].posY = originY + -120 + slot / 5 * 24 + 12;
                                        
                                        actors[actorCount].active = true;
                                        actors[actorCount].animState = 1;
                                        actors[actorCount].visible = false;
                                    }
                                    // Counted in both passes, so the two passes agree on the
                                    // total.
                                    ++actorCount;
                                    break;
                            }
                        }
                        break;
                }
            }
        }
    }
    
    static final void initPositions()
    {
        // Entry 0 is fixed at 0,0 and every other entry is placed relative to it through link
        // sections; entries that no link reaches stay at 0,0.
        tilePositions = new int[levelEntries.length][2];
        tilePositions[0][0] = 0;
        tilePositions[0][1] = 0;
        layoutEntry(0);
    }
    
    /**
     * For each link section of entryId, places every linked entry at the origin of the linking
     * section, shifted by 120 according to the two directions, then recurses into it. A direction
     * 0 entry linked from direction 3 moves -120,-120; direction 1 from direction 0 moves
     * +120,-120; direction 2 from direction 1 moves +120,0; every other pairing gets no shift.
     */
    static final void layoutEntry(final int entryId)
    {
        short[] entry;
        // Null or too-short entries, such as ones a failed loadLevel left unread, are not walked.
        if ((entry = levelEntries[entryId]) == null || entry.length < 2)
        {
            return;
        }
        short direction = entry[1];
        int x = 0;
        int y = 0;
        int linkCount = 0;
        int link = 0;
        for (int index = 0; index < entry[2]; ++index)
        {
            short pos = entry[3 + index];
            if (entry[pos++] == -12)
            {
                linkCount = 0;
                // The number of set bits among the low four bits of the mask is the number of
                // linked ids that follow it.
                if ((entry[pos] & 1) != 0)
                {
                    ++linkCount;
                }
                if ((entry[pos] & 2) != 0)
                {
                    ++linkCount;
                }
                if ((entry[pos] & 4) != 0)
                {
                    ++linkCount;
                }
                if ((entry[pos] & 8) != 0)
                {
                    ++linkCount;
                }
                ++pos;
                for (link = 0; link < linkCount; ++link)
                {
                    // -14 marks an unused link.
                    if (entry[pos + link] != -14)
                    {
                        computeOrigin(entryId, index);
                        x = originX;
                        y = originY;
                        switch (levelEntries[entry[pos + link]][1])
                        {
                            case 0:
                                if (direction == 3)
                                {
                                    x += -120;
                                    y += -120;
                                    break;
                                }
                                break;
                            case 1:
                                if (direction == 0)
                                {
                                    x += 120;
                                    y += -120;
                                    break;
                                }
                                break;
                            case 2:
                                if (direction == 1)
                                {
                                    x += 120;
                                    break;
                                }
                                break;
                        }
                        tilePositions[entry[pos + link]][0] = x;
                        tilePositions[entry[pos + link]][1] = y;
                        layoutEntry(entry[pos + link]);
                    }
                }
            }
        }
    }
    
    /**
     * Aims the camera at the player with a look-ahead, redraws the level from the player's most
     * recent history entry, and sets background scrolling from the facing direction.
     */
    static final void centerCamera()
    {
        // Positions are 8.8 fixed point, so >> 8 gives pixels.
        int x = MenuScreen.player.posX >> 8;
        int y = MenuScreen.player.posY >> 8;
        // While moving straight, the camera looks ahead in the facing direction: 70 up, 54 to
        // either side, 40 down.
        if (!MenuScreen.player.turning && !MenuScreen.player.halted)
        {
            switch (MenuScreen.player.direction)
            {
                case 0:
                    y += -70;
                    break;
                case 1:
                    x += 54;
                    break;
                case 3:
                    x += -54;
                    break;
                case 2:
                    y += 40;
                    break;
            }
        }

        scrollCamera(x, y, 2);
        drawCount = 0;
        overlayCount = 0;
        // Drawing starts from the front of the player's entry history and reaches other entries
        // through link sections; the counters and overlay queue are cleared first, so this frame
        // starts empty.
        drawEntry(MenuScreen.player.entryHistory[0], -14);
        velY = 0;
        velX = 0;
        // The background scrolls against the facing direction at 1024 per call, 4 pixels in 8.8
        // fixed point; facing 2 leaves it still.
        switch (MenuScreen.player.direction)
        {
            case 0:
                velY = 1024;
                break;
            case 1:
                velX = -1024;
                break;
            case 3:
                velX = 1024;
                break;
        }
        scrollBackground();
    }
    
    /**
     * Moves the camera toward world point x,y so that the point sits at screen centre. Mode 1
     * snaps to it. Mode 2 steps by an amount chosen from the gap: with pivot 12 on x, a gap of 30
     * steps 24, a gap of 20 steps 12, a gap of 8 steps 6, and a gap of 5 does not move; y has only
     * the 24 and 12 steps. Any other mode halves the gap each call.
     */
    static final void scrollCamera(final int x, final int y, final int mode)
    {
        int scaledX = 0;
        int scaledY = 0;
        // scale is 8.8 fixed point, so 256 leaves coordinates unchanged and 512 doubles them.
        scaledX = x * GameCanvas.scale >> 8;
        scaledY = y * GameCanvas.scale >> 8;
        final int targetX = scaledX - (GameCanvas.screenWidth >> 1);
        switch (mode)
        {
            case 1:
                GameCanvas.cameraX = targetX;
                break;
            case 2:
                if (GameCanvas.abs(targetX - GameCanvas.cameraX) > GameCanvas.pivot << 1)
                {
                    if (targetX > GameCanvas.cameraX)
                    {
                        GameCanvas.cameraX += GameCanvas.pivot << 1;
                    }
                    else
                    {
                        GameCanvas.cameraX -= GameCanvas.pivot << 1;
                    }
                }
                else if (GameCanvas.abs(targetX - GameCanvas.cameraX) > GameCanvas.pivot)
                {
                    if (targetX > GameCanvas.cameraX)
                    {
                        GameCanvas.cameraX += GameCanvas.pivot;
                    }
                    else
                    {
                        GameCanvas.cameraX -= GameCanvas.pivot;
                    }
                }
                else if (GameCanvas.abs(targetX - GameCanvas.cameraX) > GameCanvas.pivot >> 1)
                {
                    if (targetX > GameCanvas.cameraX)
                    {
                        GameCanvas.cameraX += GameCanvas.pivot >> 1;
                    }
                    else
                    {
                        GameCanvas.cameraX -= GameCanvas.pivot >> 1;
                    }
                }
                break;
            default:
                // Precedence makes this (cameraX + targetX) >> 1; camera 0 and target 100 give 50.
                GameCanvas.cameraX = GameCanvas.cameraX + targetX >> 1;
                break;
        }
        final int targetY = scaledY - (GameCanvas.screenHeight >> 1);
        switch (mode)
        {
            case 1:
                GameCanvas.cameraY = targetY;
                return;
            case 2:
                if (GameCanvas.abs(targetY - GameCanvas.cameraY) > GameCanvas.pivot << 1)
                {
                    if (targetY > GameCanvas.cameraY)
                    {
                        GameCanvas.cameraY += GameCanvas.pivot << 1;
                    }
                    else
                    {
                        GameCanvas.cameraY -= GameCanvas.pivot << 1;
                    }
                    return;
                }
                if (GameCanvas.abs(targetY - GameCanvas.cameraY) > GameCanvas.pivot)
                {
                    if (targetY > GameCanvas.cameraY)
                    {
                        GameCanvas.cameraY += GameCanvas.pivot;
                    }
                    else
                    {
                        GameCanvas.cameraY -= GameCanvas.pivot;
                    }
                    return;
                }
                break;
            default:
                GameCanvas.cameraY = GameCanvas.cameraY + targetY >> 1;
                break;
        }
    }
    
    /**
     * Draws, in queue order, the tiles that drawTile held back during drawEntry.
     */
    static final void drawOverlays()
    {
        short[] overlay = null;
        for (int i = 0; i < overlayCount; ++i)
        {
            if ((overlay = overlays[i]) != null)
            {
                GameCanvas.drawSpriteRegion(MenuScreen.sprites[overlay[0]], overlay[1], overlay[2], overlay[3], overlay[4], overlay[5], overlay[6], overlay[7]);
            }
        }
    }
    
    
    static final void turnActor(final Actor actor, int dir, final int moveMode)
    {
        // Wraps dir into 0 to 3, so -1 becomes 3 and 5 becomes 1.
        if (dir < 0)
        {
            dir = 4 + dir;
        }
        if (dir > 3)
        {
            dir %= 4;
        }
        if (actor.turning)
        {
            return;
        }
        // Nothing happens unless the current section is a link section with an entry in direction
        // dir. Otherwise the histories shift by one, the actor starts at section 0 of the target
        // with the target's direction as moveType, and applyEntry runs again to load the new
        // section's links and cells.
        applyEntry(actor, actor.entry, actor.entryIndex);
        if (lastOpcode != -12)
        {
            return;
        }
        short target;
        if ((target = dirSlots[dir]) < 0)
        {
            return;
        }
        actor.direction = dir;
        actor.entryIndex = 0;
        System.arraycopy(actor.dirHistory, 0, actor.dirHistory, 1, actor.dirHistory.length - 1);
        System.arraycopy(actor.entryHistory, 0, actor.entryHistory, 1, actor.entryHistory.length - 1);
        // Narrowed through byte, so ids 0 to 127 are stored unchanged and, for example, 200 is
        // stored as -56.
        actor.entryHistory[0] = (short)((byte)actor.entry);
        actor.entry = target;
        actor.moveType = levelEntries[target][1];
        actor.lastDir = -9;
        actor.pendingTurn = false;

        actor.startMove(moveMode, false, true);
        actor.turning = true;
        applyEntry(actor, actor.entry, actor.entryIndex);
    }
    
    /**
     * Gives the world position of section index: the entry's tilePositions moved index × 120 in
     * its direction (0 up, 1 right, 2 down, 3 left). For example, an entry at 0,0 with direction 1
     * and index 2 gives originX 240 and originY 0.
     */
    static final void computeOrigin(final int entryId, final int index)
    {
        originX = tilePositions[entryId][0];
        originY = tilePositions[entryId][1];
        switch (levelEntries[entryId][1])
        {
            case 0:
                originY -= index * 120;
                return;
            case 1:
                originX += index * 120;
                return;
            case 2:
                originY += index * 120;
                return;
            case 3:
                originX -= index * 120;
                break;
        }
    }
    
    /**
     * Loads section index of entryId into the shared link fields and the actor's 25 cells; when
     * index is past the last section, it only clears blocked.
     */
    static final void applyEntry(final Actor actor, final int entryId, final int index)
    {
        short[] entry;
        int count = (entry = levelEntries[entryId])[2];
        int flagCount = 0;
        int pos = 0;
        blocked = false;
        if (index >= count)
        {
            return;
        }
        pos = entry[3 + index];
        // Checks the following section first. For example, mask 5 with the actor facing 0 counts 2
        // bits, leaves only exitFlags[2] set and sets blocked; mask 4 alone counts 1 and leaves
        // blocked false.
        if (index + 1 < count)
        {
            short next;
            if (entry[next = entry[3 + index + 1]] == -12 && entry[next + 1] != 1 << actor.direction)
            {
                flagCount = 0;
                exitFlags[0] = (exitFlags[1] = (exitFlags[2] = (exitFlags[3] = false)));
                if ((entry[next + 1] & 1) != 0)
                {
                    exitFlags[0] = true;
                    ++flagCount;
                }
                if ((entry[next + 1] & 2) != 0)
                {
                    exitFlags[1] = true;
                    ++flagCount;
                }
                if ((entry[next + 1] & 4) != 0)
                {
                    exitFlags[2] = true;
                    ++flagCount;
                }
                if ((entry[next + 1] & 8) != 0)
                {
                    exitFlags[3] = true;
                    ++flagCount;
                }
                exitFlags[actor.direction] = false;
                blocked = true;
                if (flagCount == 1)
                {
                    blocked = false;
                }
            }
        }
        opcodeMask = 0;
        // Resets all four dirSlots to -1, so directions without a link read as absent.
        System.arraycopy(blankShortRow, 0, dirSlots, 0, dirSlots.length);
        lastOpcode = entry[pos++];
        switch (lastOpcode)
        {
            case 65524:
            case -65524:
                lastOpcode = -12;
                break;
        }
        switch (lastOpcode)
        {
            case -11:
                break;
            
            // Links to neighbouring entries
            case -12:
                dirCount = 0;
                // Linked ids follow the mask in bit order 1, 2, 4, 8, one per set bit.
                if (((opcodeMask = entry[pos++]) & 1) != 0)
                {
                    dirSlots[0] = entry[pos++];
                    ++dirCount;
                }
                if ((opcodeMask & 2) != 0)
                {
                    dirSlots[1] = entry[pos++];
                    ++dirCount;
                }
                if ((opcodeMask & 4) != 0)
                {
                    dirSlots[2] = entry[pos++];
                    ++dirCount;
                }
                if ((opcodeMask & 8) != 0)
                {
                    dirSlots[3] = entry[pos++];
                    ++dirCount;
                }
                break;
            
            // A -10 here skips one more value before the layer.
            case -10:
                ++pos;
                break;
            
            default:
                // In a plain section the value just read is the layer, so pos steps back to it.
                --pos;
                break;
        }
        final int layer = Math.abs(entry[pos++]);
        final short cellCount = entry[pos++];
        // The cells buffer is created once per actor and overwritten on every call.
        if (actor.cells == null)
        {
            actor.cells = new byte[25];
        }
        final byte[] layerCells;
        if ((layerCells = layerData[layer]) != null)
        {
            System.arraycopy(layerCells, 0, actor.cells, 0, actor.cells.length);
        }
        else
        {
            System.arraycopy(blankByteRow, 0, actor.cells, 0, actor.cells.length);
        }
        // Cells negated by markBlocked are negative and skipped, so those cells keep the layer's
        // value.
        for (int i = 0; i < cellCount; ++i)
        {
            final short cell = entry[pos++];
            final byte value = (byte)entry[pos++];
            if (cell >= 0)
            {
                // these values also cover the cell to the right, unless in the last column
                if ((value == 18 || value == 35) && cell % 5 < 5 - 1)
                {
                    actor.cells[cell + 1] = value;
                }
                actor.cells[cell] = value;
            }
        }
    }
    
    /**
     * Turns the opcodeMask left by the last applyEntry into a direction: a single bit 1, 2, 4 or 8
     * gives 0 to 3, and any other mask, such as 0 or several bits, gives -9; the argument is not
     * read.
     */
    static final int directionFromMask(final int value)
    {
        switch (opcodeMask)
        {
            case 1:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
            default:
                return -9;
        }
    }
    
    /**
     * Draws an entry section by section from its world position, advancing 120 pixels per section
     * in its direction, and stops once a block lies off the 128 by 160 area. Link sections first
     * draw each linked entry except the one stored under this entry's own direction, then draw
     * their tiles.
     */
    static final void drawEntry(final int entryId, final int marker)
    {
        // After unloadLevel, levelEntries is null and nothing is drawn.
        if (tilePositions == null || levelEntries == null)
        {
            return;
        }
        int worldX;
        int worldY;
        int screenX;
        int screenY;
        worldX = tilePositions[entryId][0];
        worldY = tilePositions[entryId][1];
        // The -10 header also advances the cursor below, so a direction 1 entry starts 120 back;
        // an entry at x 240 then draws its first section at 240.
        switch (levelEntries[entryId][1])
        {
            case 1:
                worldX += -120;
                break;
            case 3:
                worldY += -120;
                break;
        }
        // World to screen: scaled as 8.8 fixed point, offset by the canvas origin, minus the
        // camera.
        screenX = GameCanvas.originX + (worldX * GameCanvas.scale >> 8) - GameCanvas.cameraX;
        screenY = GameCanvas.originY + (worldY * GameCanvas.scale >> 8) - GameCanvas.cameraY;
        short direction = 0;
        int pos = 0;
        int x = screenX;
        int y = screenY;
        short[] entry = levelEntries[entryId];
        int mask = 0;
        int skip = 0;
        do
        {
            switch (entry[pos++])
            {
                // Tiles
                case -11:
                    pos = drawTiles(entry, pos, x, y);
                    break;
                
                // Direction of the following sections
                case -10:
                    direction = entry[pos++];
                    skip = entry[pos++];
                    pos += skip;
                    break;
                
                // Links to neighbouring entries
                case -12:
                    if (((mask = entry[pos++]) & 1) != 0)
                    {
                        final short linked = entry[pos++];
                        if (direction != 0)
                        {
                            drawEntry(linked, marker);
                        }
                    }
                    if ((mask & 2) != 0)
                    {
                        final short linked = entry[pos++];
                        if (direction != 1)
                        {
                            drawEntry(linked, marker);
                        }
                    }
                    if ((mask & 4) != 0)
                    {
                        final short linked = entry[pos++];
                        if (direction != 2)
                        {
                            drawEntry(linked, marker);
                        }
                    }
                    if ((mask & 8) != 0)
                    {
                        final short linked = entry[pos++];
                        if (direction != 3)
                        {
                            drawEntry(linked, marker);
                        }
                    }
                    // Steps onto the cell count, so that pos - 1 below points at the layer, as it
                    // does for a plain section whose opcode is its layer.
                    pos++;
                    // fall through
                default:
                {
                    pos = drawTiles(entry, pos - 1, x, y);
                }
                break;
            }
            
            // Each step is one 120-pixel block, and drawing returns as soon as the new block lies
            // wholly past the edge it is heading toward.
            switch (direction)
            {
                case 0:
                    y = y - 120;
                    if (y + 120 < 0)
                    {
                        return;
                    }
                    break;
                case 1:
                    x = x + 120;
                    if (x > 128)
                    {
                        return;
                    }
                    break;
                case 2:
                    y = y + 120;
                    if (y > 160)
                    {
                        return;
                    }
                    break;
                case 3:
                    x = x - 120;
                    if (x + 120 < 0)
                    {
                        return;
                    }
                    break;
            }
            // The walk also ends at the end of the array, even while still on screen.
            if (pos < entry.length)
            {
                continue;
            }
            break;
        } while (true);
    }
    
    /**
     * Draws the background block for the section's layer, then each cell/kind pair, and returns
     * the offset just past the pairs so drawEntry continues with the next section; start must
     * point at the layer value.
     */
    static final int drawTiles(final short[] entry, final int start, final int x, final int y)
    {
        int pos = start;
        short layer = entry[pos++];
        short count = entry[pos++];
        drawBackground(layer, x, y);
        boolean skipNext = false;
        for (int i = 0; i < count; ++i)
        {
            short cell = entry[pos++];
            short kind = entry[pos++];
            // A skipped pair still advances pos.
            if (skipNext)
            {
                skipNext = false;
            }
            else
            {
                switch (kind)
                {
                    // actor kinds are not drawn here, and the entry after one is skipped
                    case 111:
                    case 112:
                    case 36:
                    case 37:
                        skipNext = true;
                        break;
                    default:
                        drawTile(cell, kind, x, y);
                        break;
                }
            }
        }
        return pos;
    }
    
    /**
     * Negates the cell slot of matching pairs in section index, so applyEntry and drawTile skip
     * them afterwards. Pairs of kinds 13 to 16 are never changed. The change is made in
     * levelEntries itself and lasts until the level is loaded again.
     */
    static final void markBlocked(final int entryId, final int index, final int cell)
    {
        short[] entry;
        int pos = (entry = levelEntries[entryId])[3 + index];
        short mask = 0;
        switch (entry[pos++])
        {
            case -12:
                // One link id is skipped per set bit; only the count matters, so the bit order
                // here does not.
                if (((mask = entry[pos++]) & 1) != 0)
                {
                    ++pos;
                }
                if ((mask & 2) != 0)
                {
                    ++pos;
                }
                if ((mask & 8) != 0)
                {
                    ++pos;
                }
                if ((mask & 4) != 0)
                {
                    ++pos;
                }
                break;

            case -11:
                break;
            default:
                --pos;
                break;
        }
        // Skips the layer, leaving pos on the cell count.
        ++pos;
        short count = entry[pos++];
        for (int i = 0; i < count; ++i)
        {
            short slot = entry[pos++];
            switch (entry[pos++])
            {
                case 16:
                case 15:
                case 14:
                case 13:
                    break;
                default:
                    // -808 matches every cell
                    if ((slot == cell || cell == -808) && slot >= 0)
                    {
                        // pos - 2 is the slot just read.
                        entry[pos - 2] = (short)(-entry[pos - 2]);
                        break;
                    }
                    break;
            }
        }
    }
    
    /**
     * Draws one cell's sprite from GameTables.spriteFrames, whose fields are used as source x,
     * source y, width, height, sprite index, x offset, y offset and a flags override.
     */
    static final void drawTile(final int cell, final int kind, final int x, final int y)
    {
        int bob = 0;
        
        if (cell < 0)
        {
            return;
        }
        
        short flags = 0;
        int id = kind;
        // Kinds of 75 or more are the id 75 lower with flags 1, so 111 draws as 36 and 112 as 37.
        if (id >= 75)
        {
            flags = 1;
            id -= 75;
        }
        // 35 is drawn as 18.
        if (id == 35)
        {
            id = 18;
        }
        
        if (id == 33 || id == 31)
        {
            return;
        }
        
        // For example, cell 7 is column 2, row 1: 48 right and 24 down from the block.
        final int tileX = x + cell % 5 * 24;
        final int tileY = y + cell / 5 * 24;
        
        final short[] spframe = GameTables.spriteFrames[id];
        if (spframe == null)
        {
            return;
        }
        short srcX = spframe[0];
        int srcY = spframe[1];
        if (spframe[7] != 0)
        {
            flags = spframe[7];
        }

        // The listed ids are drawn still. Every other id bobs, with a phase taken from the frame
        // count and from id plus cell, so neighbouring tiles move out of step; the sine value is
        // shifted down 13 bits.
        switch (id)
        {
            case 15:
            case 16:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 30:
                break;
            case 35:
                if (GameCanvas.frameCount % 10 > 5)
                {
                    srcY += spframe[3];
                    break;
                }
                break;
            default:
                // vertical bobbing offset
                bob = GameTables.sineTable[(GameCanvas.frameCount + (id + cell << 1) << 1) % GameTables.sineTable.length] >> 13;
                break;
        }
        
        // A positive bob raises the sprite. A negative bob lowers it and shrinks the drawn height
        // by the same amount, so the bottom edge stays in place.
        final int oy = tileY + spframe[6] - bob;
        if (id == 23)
        {
            // drawn later by drawOverlays
            short[] overlay;
            // Slots are allocated once and reused; overlays has 16 slots, so at most 16 can be
            // queued per frame.
            if ((overlay = overlays[overlayCount]) == null)
            {
                overlay = overlays[overlayCount] = new short[8];
            }
            overlay[0] = spframe[4];
            overlay[1] = (short)(tileX + spframe[5]);
            overlay[2] = (short)oy;
            overlay[3] = spframe[2];
            overlay[4] = spframe[3];
            overlay[5] = spframe[0];
            overlay[6] = spframe[1];
            overlay[7] = (short)flags;
            ++overlayCount;
            return;
        }

        GameCanvas.drawSpriteRegion(
                MenuScreen.sprites[spframe[4]],
                tileX + spframe[5],
                oy,
                spframe[2],
                Math.min(spframe[3], spframe[3] + bob),
                srcX,
                srcY,
                flags);
    }
    
    /**
     * Advances pan by the velocity and bg by half of it, wrapping each back to 0 at the size of
     * sprite frame 8 in 8.8 fixed point. For example, if frame 8 were 120 wide, the limit would be
     * 30720, which pan reaches after 30 calls at 1024.
     */
    static final void scrollBackground()
    {
        short[] frame = GameTables.spriteFrames[8];
        panX += velX;
        panY += velY;
        if (panX >= frame[2] << 8)
        {
            panX = 0;
        }
        if (panY >= frame[3] << 8)
        {
            panY = 0;
        }
        if (panY <= -(frame[3] << 8))
        {
            panY = 0;
        }
        bgX += velX >> 1;
        bgY += velY >> 1;
        if (bgX >= frame[2] << 8)
        {
            bgX = 0;
        }
        if (bgY >= frame[3] << 8)
        {
            bgY = 0;
        }
        if (bgX <= -(frame[2] << 8))
        {
            bgX = 0;
        }
        if (bgY <= -(frame[3] << 8))
        {
            bgY = 0;
        }
    }
    
    /**
     * Draws one 120-pixel block at x,y: the frame 8 backdrop, or a fill in the stage colour when
     * its sprite is missing, then the layer's 5×5 tiles from sprite sheet 8.
     */
    static final void drawBackground(final int layer, final int x, final int y)
    {
        int flags = 0;
        int tileX = GameCanvas.originX;
        // Counted even when nothing is drawn.
        ++renderCount;
        if (tileIds == null)
        {
            return;
        }
        // Blocks lying wholly outside the 128 by 160 area are skipped.
        if (x + 120 < 0 || y + 120 < 0 || x > 128 || y > 160)
        {
            return;
        }
        short[] frame = GameTables.spriteFrames[8];
        if (MenuScreen.sprites[frame[4]] == null)
        {
            GameCanvas.fillRect(x, y, 120, 120, GameTables.stageColors[MenuScreen.stage]);
        }
        else
        {
            GameCanvas.drawSpriteRegion(MenuScreen.sprites[frame[4]], x, y, frame[2], frame[3], frame[0], frame[1], 0);
        }
        if (MenuScreen.sprites[8] == null)
        {
            return;
        }
        final int sheetWidth = MenuScreen.sprites[8].width;
        ++drawCount;
        for (int col = 0; col < 5; ++col)
        {
            int tileY = GameCanvas.originY;
            for (int row = 0; row < 5; ++row)
            {
                // Indexing by layer * 25 relies on loadMap having read 5 rows and 5 columns per
                // layer; the outer loop walks columns and the inner loop walks rows.
                final byte tile = tileIds[layer * 25 + (row * 5 + col)];
                if (layerData[layer] != null)
                {
                    if ((layerData[layer][row * 5 + col] & 1) != 0)
                    {
                        flags = 1;
                    }
                    else
                    {
                        flags = 0;
                    }
                }
                // Tiles are 24-pixel squares laid out left to right, wrapping across the sheet;
                // with a sheet 96 wide, tile 5 has its source at 24, 24.
                final int srcX = tile * 24 % sheetWidth;
                final int srcY = tile * 24 / sheetWidth * 24;
                GameCanvas.drawSpriteRegion(MenuScreen.sprites[8], tileX + x, tileY + y, 24, 24, srcX, srcY, flags);
                tileY += 24;
            }
            tileX += 24;
        }
    }
    
    static final void unloadLevel()
    {
        GameCanvas.collectGarbage("UnloadLevel: before");
        // Only the entries are dropped; tilePositions and actors remain.
        levelEntries = null;
        GameCanvas.collectGarbage("UnloadLevel: after textures");
        GameCanvas.collectGarbage("UnloadLevel: finished");
        System.gc();
    }
    
    /**
     * Reads /map/<levelId>.lvl: one byte that is discarded, a big-endian short entry count, then
     * for each entry a short length followed by that many shorts; then initPositions lays them
     * out. On any exception the trace is printed, initPositions is skipped, and levelEntries holds
     * whatever was assigned before the failure.
     */
    static final void loadLevel(final int levelId)
    {
        DataInputStream stream = new DataInputStream(GameCanvas.openResource(new StringBuffer().append("/map/").append(levelId).append(".lvl").toString()));
        int count = 0;
        try
        {
            count = stream.read();
            levelEntries = new short[count = stream.readShort()][];
            for (int i = 0; i < count; ++i)
            {
                int length = 0;
                short[] entry = new short[length = stream.readShort()];
                for (int j = 0; j < length; ++j)
                {
                    entry[j] = stream.readShort();
                }
                levelEntries[i] = entry;
            }
            initPositions();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads /map/<mapId>.dat: a skipped byte, then the layer count, rows and columns as one byte
     * each. Each layer has a skipped byte, a byte that is 1 when flag data follows, rows × columns
     * tile ids, and then the flag bytes if present. I/O errors are thrown to the caller.
     */
    static final void loadMap(final int mapId) throws IOException
    {
        DataInputStream stream = new DataInputStream(GameCanvas.openResource(new StringBuffer().append("/map/").append(mapId).append(".dat").toString()));
        stream.read();
        layerCount = stream.read();
        int rows = stream.read();
        int columns = stream.read();
        tileIds = new byte[layerCount * columns * rows];
        layerData = new byte[layerCount][];
        for (int layer = 0; layer < layerCount; ++layer)
        {
            stream.read();
            boolean hasFlags = stream.read() == 1;
            stream.read(tileIds, layer * (columns * rows), columns * rows);
            if (hasFlags)
            {
                layerData[layer] = new byte[columns * rows];
                stream.read(layerData[layer], 0, layerData[layer].length);
            }
        }
    }
}
