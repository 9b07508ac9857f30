/*
 * Pairs an LCDUI image with a width and a height kept as plain fields.
 */
package MILE;

import javax.microedition.lcdui.Image;

final class Bitmap {
    Image image;
    int width;
    int height;
}
