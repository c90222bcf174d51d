/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no package registry serves.
 * getDirectGraphics draws through the live MIDP Graphics, so a later translate or clip applies.
 * createImage gives a mutable image that keeps per-pixel alpha: MicroEmulator's own mutable image
 * is an opaque white RGB buffer, so the one it makes gets an ARGB buffer filled with the colour.
 */
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                // Only FLIP_HORIZONTAL is honoured here. Other manipulation bits, which the Nokia
                // API defines for vertical flips and rotations, are ignored, and the image is
                // drawn unchanged.
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
                } else {
                    graphics.drawImage(image, x, y, anchor);
                }
            }
        };
    }

    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels.setRGB(x, y, argb);
            }
        }
        try {
            Field buffer = image.getClass().getDeclaredField("img");
            buffer.setAccessible(true);
            buffer.set(image, pixels);
        } catch (Exception e) {
            throw new IllegalStateException("not MicroEmulator's mutable image: " + e);
        }
        return image;
    }
}
