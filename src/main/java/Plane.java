/*
 * Holds ten plane part images and one visibility flag per part, all static, so every Plane
 * instance draws the same shared state. The constructor creates the arrays on first use and loads
 * any image still missing. The flags are saved and restored as ten booleans, and draw paints each
 * visible part at its fixed offset from a base point.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Plane {
    public static boolean[] partVisible;
    private static Image[] partImages;
    /**
     * Per-part offsets from the base point, indexed like partImages and partVisible.
     */
    private static final int[] offsetX = {0, 25, 22, 11, 49, 81, 52, 11, 2, 44};
    private static final int[] offsetY = {45, 24, 18, 28, 54, 1, 26, 6, 44, 0};

    public Plane() {
        if (partVisible == null) {
            partVisible = new boolean[10];
        }
        if (partImages == null) {
            Plane.partImages = new Image[10];
        }
        Plane.loadImages();
    }

    /**
     * Each slot loads only while it is still null, so later constructions reuse the images already
     * in place.
     */
    private static void loadImages() {
        if (partImages == null) {
            System.out.println("in Plane.loadImg: partsImg = null!");
            return;
        }
        if (Plane.partImages[0] == null) {
            Plane.partImages[0] = MainCanvas.loadImage(0, 5018, 3);
        }
        if (Plane.partImages[1] == null) {
            Plane.partImages[1] = MainCanvas.loadImage(5018, 3887, 3);
        }
        if (Plane.partImages[2] == null) {
            Plane.partImages[2] = MainCanvas.loadImage(12420, 5583, 3);
        }
        if (Plane.partImages[3] == null) {
            Plane.partImages[3] = MainCanvas.loadImage(8905, 1705, 3);
        }
        if (Plane.partImages[4] == null) {
            Plane.partImages[4] = MainCanvas.loadImage(10610, 1810, 3);
        }
        if (Plane.partImages[5] == null) {
            Plane.partImages[5] = MainCanvas.loadImage(18003, 1497, 3);
        }
        if (Plane.partImages[6] == null) {
            Plane.partImages[6] = MainCanvas.loadImage(19500, 687, 3);
        }
        if (Plane.partImages[7] == null) {
            Plane.partImages[7] = MainCanvas.loadImage(20187, 4800, 3);
        }
        if (Plane.partImages[8] == null) {
            Plane.partImages[8] = MainCanvas.loadImage(24987, 1412, 3);
        }
        if (Plane.partImages[9] == null) {
            Plane.partImages[9] = MainCanvas.loadImage(26399, 878, 3);
        }
    }

    /**
     * Always writes exactly ten booleans, keeping the record at 10 bytes. If the flags were never
     * created, it creates them all false and writes those.
     */
    public static void writeVisibility(DataOutputStream stream) throws IOException {
        if (partVisible == null) {
            Plane.partVisible = new boolean[10];
            int n = 0;
            while (n < 10) {
                Plane.partVisible[n] = false;
                stream.writeBoolean(Plane.partVisible[n]);
                ++n;
            }
        } else {
            int n = 0;
            while (n < 10) {
                stream.writeBoolean(Plane.partVisible[n]);
                ++n;
            }
        }
    }

    /**
     * Expects partVisible to exist already, created by the constructor or by writeVisibility, and
     * reads the ten flags in the order writeVisibility wrote them.
     */
    public static void readVisibility(DataInputStream stream) throws IOException {
        int n = 0;
        while (n < 10) {
            Plane.partVisible[n] = stream.readBoolean();
            ++n;
        }
    }

    /**
     * forceAll draws every part regardless of its flag. Anchor 20 puts each image's top-left
     * corner at base plus offset; part 5 lands at (baseX + 81, baseY + 1).
     */
    private static void drawParts(Graphics graphics, int baseX, int baseY, boolean forceAll) {
        int n = 0;
        while (n < 10) {
            if (forceAll || Plane.partVisible[n]) {
                graphics.drawImage(partImages[n], baseX + offsetX[n], baseY + offsetY[n], 20);
            }
            ++n;
        }
    }

    public final void draw(Graphics graphics, int baseX, int baseY) {
        // Instances draw only the parts whose flags are set.
        Plane.drawParts(graphics, baseX, baseY, false);
    }
}
