// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which Nokia phones supply and no
// registry serves: Graphics with an image manipulation, of which the game uses the mirror.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws as Graphics.drawImage does, mirrored left to right when manipulation is FLIP_HORIZONTAL. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
