package game.board;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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
        return ((BufferedImage) viewer.backBuffer).getRGB(x, y);
    }

    @Test
    public void fillBoardSetsEveryTileAndDrawsIt() {
        Viewer viewer = new Viewer(0, false);
        int id = 16777216 + 65536 + 3 * 256 + 5;
        viewer.fillBoard(id);
        int[] tile = new Palette().getPixels(id);
        for (int x = 0; x < 49; x++) {
            for (int y = 0; y < 25; y++) {
                assertEquals(id, viewer.tileIds[x][y]);
            }
        }
        for (int i = 0; i < 225; i++) {
            assertEquals(tile[i] | 0xff000000, pixel(viewer, 48 * 15 + i % 15, 24 * 15 + i / 15));
        }
        viewer.fillBoard(0);
        assertEquals(0, viewer.tileIds[7][9]);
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
        assertEquals(33554432 + 24 * 65536 + 5 * 256, viewer.tileIds[6][7]);
        assertEquals(16777216 + 2 * 256, viewer.tileIds[26][7]);
        assertEquals(16777216 + 16 * 256, viewer.tileIds[48][24]);
        assertArrayEquals(new boolean[]{true, false}, viewer.getSpecialFlags());
        // Without a flags line: no flag string, every tile shown
        viewer = load(sample().replace("F:ttttff\n", ""), 0, false);
        assertNull(viewer.getFlagString());
        assertEquals(new Palette().getPixels(viewer.tileIds[22][7])[112] | 0xff000000, pixel(viewer, 22 * 15 + 7, 7 * 15 + 7));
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
}
