package game.board;

import static org.junit.Assert.assertEquals;

import game.Palette;
import game.Viewer;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class BoardCanvasTest {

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
}
