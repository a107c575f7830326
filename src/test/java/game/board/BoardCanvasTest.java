/*
 * Tests the board through Viewer. Each helper builds a viewer the way main does, then reads back
 * pixels and compares them with what the palette alone would draw for the tile there. Tests cover
 * filling, loading the sample level and refusing broken copies of it, wall lighting by detail, the
 * centre overlay, a special turned off by its flag, region tints, and redrawing a single tile.
 */
package game.board;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.Palette;
import game.Viewer;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

public class BoardCanvasTest {

    private static String sample() throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/main/resources/sample.level")), "UTF-8");
    }

    // A viewer as the start makes it, with the level loaded or null if it is refused
    private static Viewer load(String level, int detail, boolean overlay) {
        Viewer viewer = new Viewer(detail, overlay);
        viewer.fillBoard(Viewer.FLOOR);
        return viewer.loadLevel(level) ? viewer : null;
    }

    private static int pixel(Viewer viewer, int x, int y) {
        // Only valid because the viewer is always built over a BufferedImage.
        return ((BufferedImage) viewer.backBuffer).getRGB(x, y);
    }

    // The palette's own pixel of the tile under board pixel (x, y)
    private static int own(Viewer viewer, int x, int y) {
        // Board pixel (x, y) lies in tile (x / 15, y / 15) at offset y % 15 * 15 + x % 15 in the
        // palette's row-by-row array. Alpha is forced on to match what getRGB returns for an
        // opaque image.
        return new Palette().getPixels(viewer.tileIds[x / 15][y / 15])[y % 15 * 15 + x % 15] | 0xff000000;
    }

    private static int sum(int rgb) {
        // Brightness as red plus green plus blue, from 0 to 765, so lighting and shadows can be
        // compared with one number.
        return (rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255);
    }

    @Test
    public void fillBoardSetsEveryTileAndDrawsIt() {
        Viewer viewer = new Viewer(0, false);
        // Category 1, index 1, first colour 3, second colour 5, so the tile has a centred square
        // of the second colour.
        int id = 16777216 + 65536 + 3 * 256 + 5;
        viewer.fillBoard(id);
        for (int x = 0; x < 49; x++) {
            for (int y = 0; y < 25; y++) {
                assertEquals(id, viewer.tileIds[x][y]);
            }
        }
        for (int i = 0; i < 225; i++) {
            // Walks the 225 pixels of the last tile, (48, 24), at board pixels 720..734 x
            // 360..374.
            int x = 48 * 15 + i % 15, y = 24 * 15 + i / 15;
            assertEquals(own(viewer, x, y), pixel(viewer, x, y));
        }
        viewer.fillBoard(0);
        assertEquals(0, viewer.tileIds[7][9]);
        // After filling with id 0, pixel (108, 139) inside tile (7, 9) is expected in the grid
        // colour rather than a palette colour.
        assertEquals(BoardCanvas.gridColor.getRGB(), pixel(viewer, 7 * 15 + 3, 9 * 15 + 4));
    }

    @Test
    public void sampleLevelLoads() throws Exception {
        Viewer viewer = load(sample(), 0, false);
        assertArrayEquals(new String[]{"Sample", "Board team", "Level editor", "Mind the hazards"}, viewer.getMetadata());
        assertArrayEquals(new int[]{10, 20, 30, 40}, viewer.getLimitPairs()[0]);
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, viewer.getLimitPairs()[1]);
        assertEquals("Walls, floors, specials and a region, written by hand", viewer.getComment());
        assertEquals("ttttff", viewer.getFlagString());
        assertEquals(16777216 + 16 * 256, viewer.tileIds[0][0]);
        assertEquals(16777216 + 16 * 256, viewer.tileIds[20][0]);
        assertEquals(16777216 + 19 * 256, viewer.tileIds[21][0]);
        // Category 2 with index 24 and first colour 5; for category 2 the palette takes the second
        // colour as 24 + index, which is 48.
        assertEquals(33554432 + 24 * 65536 + 5 * 256, viewer.tileIds[6][7]);
        assertEquals(16777216 + 2 * 256, viewer.tileIds[26][7]);
        assertEquals(16777216 + 16 * 256, viewer.tileIds[48][24]);
        assertArrayEquals(new boolean[]{true, true}, viewer.getSpecialFlags());
        // Without a flags line: no flag string, every tile shown
        viewer = load(sample().replace("F:ttttff\n", ""), 0, false);
        assertNull(viewer.getFlagString());
        // Pixel (337, 112) is the centre of tile (22, 7), since 7 * 15 + 7 = 112.
        assertEquals(own(viewer, 22 * 15 + 7, 112), pixel(viewer, 22 * 15 + 7, 112));
    }

    @Test
    public void brokenLevelsAreRefused() throws Exception {
        String sample = sample();
        assertNotNull(load(sample, 0, false));
        String[][] breaks = {
            {"V:1", "V:2"}, {"T:Sample", "T: "}, {"A:Board team", "A:"}, {"F:ttttff", "F:tttff"},
            {"L:10,20,30,40", "L:10,20,30"}, {"N:1,2,", "N:2,"}, {"D:", "X:"},
        };
        for (String[] b : breaks) {
            assertNull(b[1], load(sample.replace(b[0], b[1]), 0, false));
        }
    }

    @Test
    public void detailLightsWallsAndCastsShadows() throws Exception {
        Viewer flat = load(sample(), 0, false);
        Viewer full = load(sample(), 2, false);
        // The wall bar covers pixels 60..209 x 45..74; detail 0 keeps the tiles' own pixels
        assertEquals(own(flat, 60, 45), pixel(flat, 60, 45));
        assertEquals(own(flat, 210, 75), pixel(flat, 210, 75));
        // The top-left wall pixel is expected to be brightened by more than 200 at detail 2.
        assertTrue(sum(pixel(full, 60, 45)) - sum(pixel(flat, 60, 45)) > 200);
        // Pixel (210, 75), just past the bar's bottom-right corner, is expected to be darkened by
        // more than 120 as shadow.
        assertTrue(sum(pixel(full, 210, 75)) - sum(pixel(flat, 210, 75)) < -120);
        // Elsewhere only noise
        assertTrue(Math.abs(sum(pixel(full, 59, 44)) - sum(pixel(flat, 59, 44))) <= 15);
        assertTrue(Math.abs(sum(pixel(full, 120, 60)) - sum(pixel(flat, 120, 60))) <= 15);
    }

    @Test
    public void overlayMarksSpecialCentres() throws Exception {
        Viewer on = load(sample(), 0, true);
        Viewer off = load(sample(), 0, false);
        // Row 112 runs through the centres of tile row 7; with the overlay on, tile 2's centre is
        // white, tile 6's centre has another fixed colour, and tile 25 keeps its own pixel.
        assertEquals(0xffffffff, pixel(on, 2 * 15 + 7, 112));
        assertEquals(0xff000000 | 11579647, pixel(on, 6 * 15 + 7, 112));
        assertEquals(own(on, 25 * 15 + 7, 112), pixel(on, 25 * 15 + 7, 112));
        assertEquals(own(off, 2 * 15 + 7, 112), pixel(off, 2 * 15 + 7, 112));
        assertEquals(own(off, 6 * 15 + 7, 112), pixel(off, 6 * 15 + 7, 112));
    }

    @Test
    public void flagOffReplacesSpecial() throws Exception {
        // The flag string's first letter turns off the special at (22, 7); the sample's data is
        // changed as well.
        Viewer viewer = load(sample().replace("F:ttttff", "F:ftttff").replace("bata", "baqa"), 0, false);
        // The special at (22, 7) shows as a plain tile of its first colour
        assertEquals(new Palette().getPixels(16777216 + 5 * 256)[112] | 0xff000000, pixel(viewer, 22 * 15 + 7, 112));
        assertArrayEquals(new boolean[]{false, true}, viewer.getSpecialFlags());
    }

    @Test
    public void regionTintsItsRectangleOrTheWholeFloor() throws Exception {
        Viewer viewer = load(sample(), 0, false);
        // Region 1, 5 x 3 tiles at tile (10, 18): pixels 150..224 x 270..314
        assertNotEquals(own(viewer, 150, 270), pixel(viewer, 150, 270));
        assertNotEquals(own(viewer, 224, 314), pixel(viewer, 224, 314));
        assertEquals(own(viewer, 149, 270), pixel(viewer, 149, 270));
        assertEquals(own(viewer, 225, 314), pixel(viewer, 225, 314));
        assertEquals(own(viewer, 150, 315), pixel(viewer, 150, 315));
        // No region: the last one tints the floor, not the walls
        viewer = load(sample().replace(",REG:b1018", ""), 0, false);
        // Without a region, pixel (149, 270), which was outside region 1, is now tinted, while the
        // wall at (0, 0) keeps its own pixel.
        assertNotEquals(own(viewer, 149, 270), pixel(viewer, 149, 270));
        assertEquals(own(viewer, 0, 0), pixel(viewer, 0, 0));
    }

    @Test
    public void tileUpdateRedrawsThatTileAlone() throws Exception {
        Viewer viewer = load(sample(), 2, false);
        BufferedImage buffer = (BufferedImage) viewer.backBuffer;
        // A snapshot of the whole board, to prove that the redraw touches nothing outside tile
        // (14, 3).
        int[] before = buffer.getRGB(0, 0, 735, 375, null, 0, 735);
        // Extend the wall bar by one tile
        viewer.tileIds[14][3] = viewer.tileIds[13][3];
        // The tile's type is recomputed before it is redrawn.
        viewer.computeTileType(14, 3);
        viewer.renderTile(14, 3);
        int[] after = buffer.getRGB(0, 0, 735, 375, null, 0, 735);
        for (int i = 0; i < after.length; i++) {
            // Pixel index i lies at x = i % 735 and y = i / 735, in tile (x / 15, y / 15).
            if (i % 735 / 15 != 14 || i / 735 / 15 != 3) {
                assertEquals(before[i], after[i]);
            }
        }
        // tileTypes is indexed by pixel, not by tile; the new tile's centre (217, 52) takes type
        // 17, while pixel (225, 45), in the next tile, is expected to hold 2.
        assertEquals(17, viewer.tileTypes[14 * 15 + 7][3 * 15 + 7]);
        assertEquals(2, viewer.tileTypes[15 * 15][3 * 15]);
        // The new wall shows its own colour, with no shadow of its own
        assertTrue(Math.abs(sum(pixel(viewer, 220, 55)) - sum(own(viewer, 220, 55))) <= 15);
    }
}
