package game;

import game.board.BoardCanvas;
import java.awt.Color;
import java.util.Arrays;

/**
 * Placeholder art: there are no pictures, so each is made here in code.
 * Every tile type is one plain colour, spread over hues; mask index 0 is
 * the whole tile in the first colour, any other index the first colour
 * around a centred square of the second; each region overlay is one plain colour.
 */
public class Palette {

    public static Color background = Color.black;

    // The colour of a tile type, as computeTileType numbers them
    private static int colour(int type) {
        // The hue steps by 0.618034 per type so neighbouring types differ widely; HSBtoRGB drops
        // the whole part of the hue.
        return Color.HSBtoRGB(type * 0.618034f, 0.5f, 0.8f);
    }

    // The 15 x 15 pixels of a tile, row by row
    public int[] getPixels(int tileId) {
        // Id layout, one byte each from the top: category, index, first colour, second colour;
        // 16777216 + 65536 + 3 * 256 + 5 gives 1, 1, 3, 5.
        int category = tileId / 16777216;
        int index = tileId / 65536 % 256;
        boolean plain = category != 1 && category != 2;
        int color1 = plain ? 0 : tileId / 256 % 256;
        // Category 2 takes its second colour as 24 + index; categories other than 1 and 2 use
        // colour 0 only.
        int color2 = plain ? 0 : category == 2 ? 24 + index : tileId % 256;
        int[][] mask = getMask(category, index);
        int[] pixels = new int[225];
        for (int y = 0; y < 15; y++) {
            for (int x = 0; x < 15; x++) {
                pixels[y * 15 + x] = colour(mask[x][y] == 1 ? color1 : color2);
            }
        }
        return pixels;
    }

    // mask[x][y]: 1 for the tile's first colour, 2 for its second
    public int[][] getMask(int category, int index) {
        int[][] mask = new int[15][15];
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                // Pixels 5..9 are the middle 5 x 5 of the 15.
                mask[x][y] = index != 0 && x >= 5 && x <= 9 && y >= 5 && y <= 9 ? 2 : 1;
            }
        }
        return mask;
    }

    // One opaque overlay per region, the region's size
    public int[][] getRegionPixels() {
        int[][] overlays = new int[BoardCanvas.regionCount][];
        for (int i = 0; i < overlays.length; i++) {
            overlays[i] = new int[BoardCanvas.regionCols[i] * 15 * BoardCanvas.regionRows[i] * 15];
            Arrays.fill(overlays[i], Color.HSBtoRGB(i / (float) overlays.length, 1f, 1f));
        }
        return overlays;
    }
}
