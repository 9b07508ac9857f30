/*
 * Runs the game on one full-screen MIDP canvas and keeps the drawing, input, font and save state
 * in static fields that the rest of the game calls into. A thread started by start() repeats
 * frames: each frame samples keys into keysPressed and then repaints synchronously. paint hands
 * the Graphics to MenuScreen.render, whose drawing goes through the static helpers here. Those
 * helpers add offsetX/offsetY and trim each draw to the clipLeft..clipBottom rectangle. Text
 * helpers draw whatever is in the shared sBuffer with a bitmap Font, and the record store helpers
 * move save data between one record and MenuScreen.load/save.
 */
package MILE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameCanvas extends Canvas implements Runnable {
    static GameCanvas instance;
    private volatile Thread thread;
    static boolean quit;
    /**
     * Cleared at the start of each outer pass of run. The inner frame loop keeps running until
     * this is true, and quit is checked only after that.
     */
    static boolean frameDone;
    /**
     * A frame starts once more than 1000/fps ms have passed. With integer division that is 66 ms
     * at the default of 15, so the value must not be zero.
     */
    static int fps;
    /**
     * Shared scratch text: drawText and measureText read it, while loadFont and Strings.wrapText
     * overwrite it, so fill it just before measuring or drawing.
     */
    static StringBuffer sBuffer;
    static int frameCount;
    static Graphics graphics;
    /**
     * Running estimate of loaded image memory, raised by loadImage and lowered by unloadImage.
     */
    static int imageBytes;
    /**
     * Clip rectangle in screen pixels, left/top inclusive and right/bottom exclusive; the defaults
     * cover the whole 128x160 screen.
     */
    static int clipLeft;
    static int clipTop;
    static int clipRight;
    static int clipBottom;
    /**
     * Added to every x/y given to the draw helpers before any clipping.
     */
    static int offsetX;
    static int offsetY;
    /**
     * Zoom for drawSpriteTransformed, where 256 leaves coordinates unchanged.
     */
    static int scale;
    static int originX;
    static int originY;
    static int screenWidth;
    static int screenHeight;
    /**
     * Subtracted after scaling, so camera movement is in screen pixels, not unscaled units.
     */
    static int cameraX;
    static int cameraY;
    static int pivot;
    static int drawX;
    static int drawY;
    /**
     * Bit set of keys down right now, kept by the key callbacks. Bits 0-6 are codes -1..-7, bits
     * 12-20 are digits 1-9, bit 21 is 0, bit 22 is star and bit 23 is pound.
     */
    static int keysHeld;
    static int keysPrevious;
    static int keysCurrent;
    /**
     * Keys down this frame that were up in the previous frame; valid until the next updateKeys.
     */
    static int keysPressed;
    /**
     * Record read and written by the store helpers. A value of -1 makes saveRecordStore delete the
     * store and write record 1, and makes loadRecordStore load nothing.
     */
    static int recordId;
    /**
     * When false, playSound returns false without touching the player.
     */
    static boolean effectsEnabled;

    static {
        instance = new GameCanvas();
        quit = false;
        frameDone = false;
        fps = 15;
        sBuffer = new StringBuffer(32);
        frameCount = 0;
        imageBytes = 0;
        clipLeft = 0;
        clipTop = 0;
        clipRight = 128;
        clipBottom = 160;
        offsetX = 0;
        offsetY = 0;
        scale = 0;
        originX = 0;
        originY = 0;
        screenWidth = 128;
        screenHeight = 160;
        cameraX = 0;
        cameraY = 0;
        pivot = 0;
        drawX = 0;
        drawY = 0;
        recordId = 1;
        effectsEnabled = true;
    }

    public GameCanvas() {
        this.thread = null;
        new MenuScreen();
    }

    /**
     * Starts the frame thread only once, since thread is never cleared again.
     */
    public final void start() {
        if (this.thread != null)
            return;
        this.thread = new Thread(this);
        this.thread.start();
    }

    protected final void showNotify() {
        MenuScreen.handleCommand(2);
    }

    protected final void hideNotify() {
        MenuScreen.handleCommand(1);
        // Clears every key bit, so nothing set before hiding reads as held or pressed when the
        // canvas returns.
        resetKeys();
    }

    public final void run() {
        long oldTime = 0;
        setFullScreenMode(true);
        sizeChanged(128, 160);
        MenuScreen.init();
        while(!quit){
            frameDone = false;
            while(!frameDone)
            {
                long currTime;
                
                // Key sampling and painting happen only on passes where more than 1000/fps ms have
                // passed since the last frame began.
                if(((currTime = System.currentTimeMillis()) - oldTime) > (1000/fps)) {
                    updateKeys();
                    oldTime = currTime;
                    
                    // serviceRepaints blocks until paint has run, so the frame is fully drawn
                    // before the 20 ms sleep and the next key sample.
                    repaint();
                    serviceRepaints();
                    try{
                        Thread.sleep(20);
                    }catch(Exception exception) {
                    }
                    Thread.yield();
                    frameCount++;
                }
            }
        }
        // Reached only after quit is true and the current inner loop has ended.
        MILEENTRY.quitApp();
    }

    /**
     * The Graphics is valid only during paint, so the static draw helpers must be called from
     * within MenuScreen.render.
     */
    protected final void paint(Graphics g){
        graphics = g;
        MenuScreen.render();       
    }
    
    static final int abs(int a)
    {
        if(a < 0)
            return -a;

        return a;
    }

    /**
     * Stores the values read by drawSpriteTransformed; clip bounds and camera are left unchanged.
     */
    static final void setTransform(int x, int y, int width, int height, int centerX, int centerY, int newPivot, int newScale)
    {
        scale = newScale;
        screenWidth = width;
        screenHeight = height;
        originX = centerX;
        originY = centerY;
        pivot = newPivot;
    }

    static final void drawSpriteTransformed(Bitmap bitmap, int x, int y, int w, int h, int srcX, int srcY, int trans)
    {
        // scale is 8.8 fixed point
        drawX = originX + (x * scale >> 8);
        drawX -= cameraX;
        drawY = originY + (y * scale >> 8);
        drawY -= cameraY;
        drawSpriteRegion(bitmap, drawX, drawY, w, h, srcX, srcY, trans);
    }

    /**
     * Loads name + ".png" with Image.createImage. A null name or any load failure returns null and
     * leaves imageBytes unchanged.
     */
    static final Bitmap loadImage(String name)
    {
        if(name == null)
            return null;

        Bitmap image = new Bitmap();

        try
        {
            image.image = Image.createImage(name + ".png");
        }
        catch(Exception ex)
        {
            return null;
        }

        image.width = image.image.getWidth();
        image.height = image.image.getHeight();

       // rough memory estimate at 2 bytes per pixel
       imageBytes += image.width * image.height * 2;

       return image;
    }

    /**
     * Always returns null, so callers can write bitmap = unloadImage(bitmap). It subtracts the
     * same estimate loadImage added and drops the Image, while width and height stay set.
     */
    static final Bitmap unloadImage(Bitmap image)
    {
        if(image == null)
            return image;
        // This check keeps a second unload of the same bitmap from subtracting twice.
        if(image.image != null)
        {
            imageBytes -= image.width * image.height * 2;
            image.image = null;
        }
        return null;
    }

    /**
     * Draws the srcW x srcH region at (srcX, srcY) of the bitmap at x, y plus the offset. Returns
     * false when the bitmap is missing or the sprite lies outside the clip; otherwise it returns
     * true, even if drawRegion threw.
     */
    static final boolean drawSpriteRegion(Bitmap bitmap, int x, int y, int srcW, int srcH, int srcX, int srcY, int trans)
    {
        int flip = 0;
        boolean spriteFailed = true;

        x += offsetX;
        y += offsetY;

        if(bitmap == null)
            return false;
        if(bitmap.image == null)
            return false;

        // Trans bit 0 gives Sprite transform 2 (horizontal mirror) and bit 1 gives 1 (vertical
        // mirror); both together give 3, a 180 degree rotation.
        flip = 0;
        if((trans & 1) == 1) //x mirror
            flip = 2;
        if((trans & 2) == 2) //y mirror
            flip = flip | 1;

        // skip the sprite when none of its corners lies inside the clip area
        if (x >= clipLeft && x < clipRight && y >= clipTop && y < clipBottom)
        {
            spriteFailed = false;
        }
        if (x + srcW >= clipLeft && x + srcW < clipRight && y + srcH >= clipTop && y + srcH < clipBottom)
        {
            spriteFailed = false;
        }
        if (x >= clipLeft && x < clipRight && y + srcH >= clipTop && y + srcH < clipBottom)
        {
            spriteFailed = false;
        }
        if (x + srcW >= clipLeft && x + srcW < clipRight && y >= clipTop && y < clipBottom)
        {
            spriteFailed = false;
        }

        if(spriteFailed){
            return false;
        }

        // Trims the device clip to the part of the sprite inside the clip area. Example with clip
        // 0..128, x -10 and srcW 16: clipW becomes 6 and clipX becomes 0.
        int clipX = x;
        int clipY = y;
        int clipW = srcW;
        int clipH = srcH;

        if (clipX < clipLeft)
        {
            clipW -= abs(clipX - clipLeft);
            clipX = clipLeft;
        }

        if(clipY < clipTop){
            clipH -= abs(clipY - clipTop);
            clipY = clipTop;
        }

        // With x 120, width 16 and clipRight 128, clipW becomes 8; a start past the right edge
        // would go negative and is raised to 0 below.
        if (clipX + clipW >= clipRight)
            clipW = clipRight - clipX;

        if (clipW < 0)
            clipW = 0;

        if (clipY + clipH >= clipBottom)
            clipH = clipBottom - clipY;
        if (clipH < 0)
            clipH = 0;

        // drawRegion is given the whole source region at x, y, and only this device clip cuts off
        // the parts outside. The clipRect against the same rectangle narrows nothing further.
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.clipRect(clipX, clipY, clipW, clipH);

        try
        {
            // Exceptions are swallowed, such as the IllegalArgumentException drawRegion throws
            // when the source region runs past the image.
            graphics.drawRegion(bitmap.image, srcX, srcY, srcW, srcH, flip, x, y, Graphics.TOP | Graphics.LEFT);
        }
        catch(Exception ex)
        {
        }

        return true;
    }

    /**
     * Uses the same clip trimming as drawSpriteRegion but no corner test. An image fully outside
     * the clip gets a zero-size clip and draws nothing.
     */
    static final void drawImage(Bitmap bitmap, int x, int y)
    {
        if(bitmap == null)
            return;
        if(bitmap.image == null)
            return;

        x += offsetX;
        y += offsetY;

        int clipX = x;
        int clipY = y;
        int clipW = bitmap.width;
        int clipH = bitmap.height;

        if(clipX < clipLeft){
            clipW -= abs(clipX - clipLeft);
            clipX = clipLeft;
        }

        if (clipY < clipTop) {
            clipH -= abs(clipY - clipTop);
            clipY = clipTop;
        }

        if(clipX + clipW >= clipRight) {
            clipW = clipRight - clipX;
        }

        if(clipW < 0)
            clipW = 0;
        
        if(clipY + clipH >= clipBottom) {
            clipH = clipBottom - clipY;
        }

        if(clipH < 0)
            clipH = 0;

        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.clipRect(clipX, clipY, clipW, clipH);
        graphics.drawImage(bitmap.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Outlines the clipped rectangle rather than the one given, so a border line is drawn along
     * any clip edge the box crosses. The -1 keeps the outline inside clipW x clipH pixels, and a
     * zero size gives -1, for which Graphics.drawRect draws nothing.
     */
    static final void drawRect(int x, int y, int w, int h, int c)
    {
        x += offsetX;
        y += offsetY;

        int clipX = x;
        int clipY = y;
        int clipW = w;
        int clipH = h;

        if(clipX < clipLeft){
            clipW -= abs(clipX - clipLeft);
            clipX = clipLeft;
        }

        if(clipY < clipTop) {
            clipH -= abs(clipY - clipTop);
            clipY = clipTop;
        }

        if(clipX + clipW >= clipRight) {
            clipW = clipRight - clipX;
        }

        if(clipW < 0)
            clipW = 0;
        
        if(clipY + clipH >= clipBottom) {
            clipH = clipBottom - clipY;
        }

        if(clipH < 0)
            clipH = 0;

        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.setColor(c);
        graphics.drawRect(clipX, clipY, clipW - 1, clipH - 1);
    }

    /**
     * Fills the rectangle as given and lets the trimmed device clip cut it, so its shape is kept,
     * unlike drawRect.
     */
    static final void fillRect(int x, int y, int w, int h, int c)
    {
        x += offsetX;
        y += offsetY;

        int clipX = x;
        int clipY = y;
        int clipW = w;
        int clipH = h;

        if(clipX < clipLeft){
            clipW -= abs(clipX - clipLeft);
            clipX = clipLeft;
        }

        if(clipY < clipTop){
            clipH -= abs(clipY - clipTop);
            clipY = clipTop;
        }

        if (clipX + clipW >= clipRight) {
            clipW = clipRight - clipX;
        }

        if(clipW < 0) {
            clipW = 0;
        }

        if(clipY + clipH >= clipBottom) {
            clipH = clipBottom - clipY;
        }

        if(clipH < 0)
            clipH = 0;

        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.clipRect(clipX, clipY, clipW, clipH);
        graphics.setColor(c);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Paints a frame at once, outside the run loop's timing, and returns after paint has finished.
     */
    static final void repaintNow()
    {
        // MicroEmulator calls the first showNotify before the canvas is current: nothing to paint yet
        if (!instance.isShown())
            return;
        instance.repaint();
        instance.serviceRepaints();
        Thread.yield();
    }

    /**
     * Called at the start of each frame. Example: previous 1 and now 1|16 give keysPressed 16. A
     * key pressed and released between two calls is never seen, since only keysHeld at sampling
     * time counts.
     */
    static final void updateKeys()
    {
        keysPrevious = keysCurrent;
        keysCurrent = keysHeld;

        // keys that went down since the previous frame
        keysPressed = keysCurrent & ~keysPrevious;
    }

    static final void resetKeys()
    {
        keysCurrent = 0;
        keysPrevious = 0;
        keysPressed = 0;
        keysHeld = 0;
    }

    // negative codes are the device's direction, fire and soft keys
    protected final void keyPressed(int keyCode) {
        // Each known code sets one bit in keysHeld, so a repeated press changes nothing; unknown
        // codes are ignored.
        switch(keyCode) {
            case -7:
                keysHeld |= 64;
                break;

            case -6:
                keysHeld |= 32;
                break;

            case -5:
                keysHeld |= 16;
                break;

            case -4:
                keysHeld |= 8;
                break;

            case -3:
                keysHeld |= 4;
                break;

            case -2:
                keysHeld |= 2;
                break;

            case -1:
                keysHeld |= 1;
                break;

            case Canvas.KEY_POUND:
                keysHeld |= 1 << 23;
                break;

            case Canvas.KEY_STAR:
                keysHeld |= 1 << 22;
                break;

            case Canvas.KEY_NUM0:
                keysHeld |= 1 << 21;
                break;

            case '1':
                keysHeld |= 1 << 12;
                break;

            case '2':
                keysHeld |= 1 << 13;
                break;

            case '3':
                keysHeld |= 1 << 14;
                break;

            case '4':
                keysHeld |= 1 << 15;
                break;

            case '5':
                keysHeld |= 1 << 16;
                break;

            case '6':
                keysHeld |= 1 << 17;
                break;

            case '7':
                keysHeld |= 1 << 18;
                break;

            case '8':
                keysHeld |= 1 << 19;
                break;

            case '9':
                keysHeld |= 1 << 20;
                break;

            default:
                break;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Clears the same bit keyPressed sets for each code, so the two switches must list the
        // same codes and bits.
        switch(keyCode) {
            case -7:
                keysHeld &= ~64;
                break;

            case -6:
                keysHeld &= ~32;
                break;

            case -5:
                keysHeld &= ~16;
                break;

            case -4:
                keysHeld &= ~8;
                break;

            case -3:
                keysHeld &= ~4;
                break;

            case -2:
                keysHeld &= ~2;
                break;

            case -1:
                keysHeld &= ~1;
                break;

            case Canvas.KEY_POUND:
                keysHeld &= ~(1 << 23);
                break;

            case Canvas.KEY_STAR:
                keysHeld &= ~(1 << 22);
                break;

            case Canvas.KEY_NUM0:
                keysHeld &= ~(1 << 21);
                break;

            case '1':
                keysHeld &= ~(1 << 12);
                break;

            case '2':
                keysHeld &= ~(1 << 13);
                break;

            case '3':
                keysHeld &= ~(1 << 14);
                break;

            case '4':
                keysHeld &= ~(1 << 15);
                break;

            case '5':
                keysHeld &= ~(1 << 16);
                break;

            case '6':
                keysHeld &= ~(1 << 17);
                break;

            case '7':
                keysHeld &= ~(1 << 18);
                break;

            case '8':
                keysHeld &= ~(1 << 19);
                break;

            case '9':
                keysHeld &= ~(1 << 20);
                break;

            default:
                break;
        }
    }

    static final InputStream openResource(String path)
    {
        // getResourceAsStream returns null when the resource does not exist.
        return GameCanvas.instance.getClass().getResourceAsStream(path);
    }

    static final void collectGarbage(String label) {
        System.gc();
    }

    /**
     * Opens only an existing store, without creating one, reads record recordId and hands its
     * bytes to MenuScreen.load. A missing store or record, or any read failure, is ignored and the
     * method still returns true.
     */
    static final boolean loadRecordStore(String name)
    {
        RecordStore record = null;
        try
        {
            record = RecordStore.openRecordStore(name, false);
            record.getNumRecords();
            record.getSizeAvailable();
            byte data[] = record.getRecord(recordId);
            // getRecord returns null for a record that holds no data, so an empty record loads
            // nothing.
            if(data != null)
            {
                try
                {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
                    DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                    MenuScreen.load(datainputstream);
                    datainputstream.close();
                }
                catch(IOException ioexception) {}
            }
        }
        catch(Exception exception) {
        }
        // Runs whether or not the read failed, so any store that did open is closed.
        try
        {
            if(record != null)
                record.closeRecordStore();
        }
        catch(RecordStoreException recordstoreexception) {}

        return true;
    }

    /**
     * Serializes with MenuScreen.save into memory, then writes those bytes as record recordId.
     * Returns false when serializing, opening or adding the record fails.
     */
    static final boolean saveRecordStore(String name)
    {
        RecordStore recordstore = null;
        ByteArrayOutputStream bytearrayoutputstream = null;
        DataOutputStream dataoutputstream = null;
        byte data[] = null;

        // a record id of -1 means the store is recreated from scratch
        if (recordId == -1) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreException exception) {
            }
        }
        try {
            try
            {
                bytearrayoutputstream = new ByteArrayOutputStream();
                dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                MenuScreen.save(dataoutputstream);
                data = bytearrayoutputstream.toByteArray();
                dataoutputstream.close();
            }
            catch(IOException ioexception)
            {
                // Rethrown as RecordStoreException so the outer catch returns false.
                throw new RecordStoreException();
            }

            try
            {
                recordstore = RecordStore.openRecordStore(name, true);
            }
            catch(RecordStoreException recordstoreexception1) {
                return false;
            }

            // recordId itself stays -1, so every save made with it deletes and rebuilds the store.
            int id = recordId;
            if(id == -1)
            {
                id = 1;
            }
            try
            {
                // setRecord fails when the record does not exist yet, as in a freshly created
                // store. addRecord then creates it, and the first record of a new store gets id 1,
                // the id used here.
                recordstore.setRecord(id, data, 0, data.length);
            }
            catch(RecordStoreException recordstoreexception2)
            {
                recordstore.addRecord(data, 0, data.length);
            }
            if(recordstore != null)
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(RecordStoreException recordstoreexception3) {}
        }
        catch(RecordStoreException recordstoreexception) {
            return false;
        }

        return true;
    }

    /**
     * Names the resource and loads the player before returning it.
     */
    static final SoundPlayer createSound(String name) {
        SoundPlayer soundplayer = new SoundPlayer();
        soundplayer.resourceName = name;
        soundplayer.load();
        return soundplayer;
    }

    /**
     * Returns SoundPlayer.play's result, or false when effects are off or the player is null.
     */
    static final boolean playSound(SoundPlayer soundplayer, int loops)
    {
        if( !effectsEnabled)
            return false;
        if(soundplayer == null)
            return false;

        return soundplayer.play(loops, 255);
    }

    /**
     * Returns true for any non-null player, whatever stop does.
     */
    static final boolean stopSound(SoundPlayer soundplayer)
    {
        if(soundplayer == null)
           return false;

        soundplayer.stop();
        return true;
    }

    /**
     * Returns null so callers can clear their reference in one assignment.
     */
    static final SoundPlayer releaseSound(SoundPlayer soundplayer)
    {
        if(soundplayer == null)
            return null;

        soundplayer.release();

        return null;
    }

    /**
     * Draws the contents of sBuffer with font from x, y and returns the unjustified width from
     * measureText. Font.align 0 keeps x as the left edge, 1 centres on x, 2 right-aligns to x and
     * 3 justifies to font.maxWidth.
     */
    static final int drawText(Font font, int x, int y)
    {
        int glyphWidth = 0;
        int spaces = 0;
        int width = 0;

        if (font == null)
            return 0;

        glyphWidth = font.cellWidth;
        width = measureText(font);
        if(Font.align != 0) {
            if(Font.align == 1) {   //centre
                // Example: a width of 50 moves x left by 25.
                x -= (width >> 1);
            } else if(Font.align == 2) {
                x -= width;
            }
        }

        // justified text spreads the spare width over the spaces
        if(Font.align == 3) {
            // Example: maxWidth 100, width 90 and 3 spaces give extra 10, spaceExtra 3 and
            // spaceRemainder 1.
            int extra = font.maxWidth - width;
            if(extra > 0 && countSpaces(sBuffer) > 0) {
                font.spaceExtra = extra / countSpaces(sBuffer);
                font.spaceRemainder = extra % countSpaces(sBuffer);
                font.justifyTotal = extra;
            }
        } else {
            font.spaceExtra = 0;
            font.spaceRemainder = 0;
        }

        for (int pos = 0; pos < sBuffer.length(); pos++) {
            char c = sBuffer.charAt(pos);
            int srcY = 0;
            int index = font.characters.indexOf(c);
            // The justification spread is added after each character not found in font.characters,
            // which includes the space when the font has no glyph for it.
            if(index == -1) {
                // characters missing from the font are drawn as blanks
                x += font.missingWidth + font.spacing;
                spaces++;
                x += font.spaceExtra;
                
                if (spaces == font.justifyTotal) {
                    x += font.spaceRemainder;
                }
            }
            else
            {
                int srcX;
                // Proportional fonts take each glyph's width and sheet position from the per-glyph
                // tables, masked to 0..255.
                if(font.fixedWidth == 0)
                {
                    glyphWidth = font.glyphWidths[index];
                    srcX = font.glyphX[index] & 0xff;
                    srcY = font.glyphY[index] & 0xff;
                }
                else
                if((srcX = index * glyphWidth) >= font.bitmap.width)
                {
                    srcY = (srcX / font.bitmap.width) * font.glyphHeight;
                    srcX %= font.bitmap.width;
                }
                drawSpriteRegion(font.bitmap, x, y, glyphWidth, font.glyphHeight, srcX, srcY, 0);

                if(font.fixedWidth == 0)
                    x += font.glyphWidths[index] + font.spacing;
                else
                    x += font.cellWidth + font.spacing;
            }
        }
        
        return width;
    }

    static final Font loadFontByName(String name)
    {
        return loadFont(name, name);
    }

    /**
     * Uses imageName + .png as the glyph sheet. tableName + .fnt holds a character count, a mode
     * byte, the glyph height and one byte per character, then either count bytes each of x, y and
     * width or a single cell width. Any failure is printed, and the font is returned with whatever
     * had loaded.
     */
    static final Font loadFont(String imageName, String tableName)
    {
        int count = 0;
        int offset = 0;
        Font font = new Font();
        font.bitmap = loadImage(imageName);

        try
        {
            DataInputStream stream = new DataInputStream(openResource(tableName + ".fnt"));
            count = stream.readUnsignedByte();
            // 0: per-glyph position and width tables follow, 1: fixed cell width
            font.fixedWidth = stream.readUnsignedByte() != 1 ? 1 : 0;
            font.glyphHeight = stream.readUnsignedByte();
            int read;
            // sBuffer is used as scratch here, so any text put in it before loading a font is
            // lost.
            sBuffer.setLength(0);
            for(int i = 0; i < count; i++)
                sBuffer.append((char) stream.readUnsignedByte());

            font.characters = sBuffer.toString();

            if(font.fixedWidth == 0)
            {
                font.glyphWidths = new byte[count];
                font.glyphX = new byte[count];
                font.glyphY = new byte[count];

                // read may return fewer bytes than asked, so each table is filled in a loop until
                // it is full or the stream ends.
                do {
                    read = stream.read(font.glyphX, offset, font.glyphX.length - offset);
                    offset += read;
                } while (read != -1 && offset < font.glyphX.length);

                offset = 0;
                do {
                    read = stream.read(font.glyphY, offset, font.glyphY.length - offset);
                    offset += read;
                } while(read != -1 && offset < font.glyphY.length);

                offset = 0;
                do {
                    read = stream.read(font.glyphWidths, offset, font.glyphWidths.length - offset);
                    offset += read;
                } while(read != -1 && offset < font.glyphWidths.length);
            }
            else
            {
                font.cellWidth = stream.readUnsignedByte();
            }
            stream.close();
        }
        catch(Exception exception) { 
            exception.printStackTrace();
        }
        return font;
    }

    /**
     * Drops the tables and the glyph image, and returns null for assignment as unloadImage does.
     */
    static final Font unloadFont(Font font)
    {
        if(font == null)
            return null;

        font.glyphX = null;
        font.glyphY = null;
        font.glyphWidths = null;
        font.characters = null;
        font.bitmap = unloadImage(font.bitmap);
        System.gc();

        return null;
    }

    /**
     * Sums each character's width in sBuffer (missingWidth when it is not in the font) plus
     * spacing, then removes the last spacing. Example: widths 5 and 6 with spacing 1 give 12. An
     * empty buffer gives -spacing.
     */
    static final int measureText(Font font)
    {
        int width = 0;
        int r = 0;

        if(font == null){
            return 0;
        }

        for(r = (sBuffer.length() - 1); r >= 0; r--) 
        {
            char c = sBuffer.charAt(r);

            int index = font.characters.indexOf(c);

            if(index == -1)
            {
                width += font.missingWidth;
            }
            else
            {
                if(font.fixedWidth!= 0)
                {
                    width += font.cellWidth;
                }
                else
                {
                    width += font.glyphWidths[index];
                }
            }
            width += font.spacing;
        }

        width -= font.spacing;
        return width;
    }

    /**
     * Counts only ' ' characters, giving drawText the number of gaps the justification width is
     * split over.
     */
    static final int countSpaces(StringBuffer stringbuffer)
    {
        int count = 0;
        for(int i = stringbuffer.length() - 1; i >= 0; i--)
            if(stringbuffer.charAt(i) == ' ')
                count++;

        return count;
    }
}
