// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which Nokia phones supply and no
// registry serves. Its images are MicroEmulator's mutable images with an alpha channel, so that a
// sprite cut into a transparent image keeps the sheet's transparency.
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {
    /** A mutable image of the given size filled with the ARGB colour; 0 makes it transparent. */
    public static Image createImage(int width, int height, int argb) {
        return new ArgbImage(width, height, argb);
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }

    private static final class ArgbImage extends J2SEMutableImage {
        private final BufferedImage pixels;

        ArgbImage(int width, int height, int argb) {
            super(width, height);
            pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels.setRGB(x, y, argb);
                }
            }
        }

        public java.awt.Image getImage() {
            return pixels;
        }

        public Graphics getGraphics() {
            Graphics2D g = pixels.createGraphics();
            g.setClip(0, 0, getWidth(), getHeight());
            return new J2SEDisplayGraphics(g, this);
        }
    }
}
