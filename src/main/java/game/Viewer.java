package game;

import game.board.BoardCanvas;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

// Starts the board in a window
public class Viewer extends BoardCanvas {

    // A plain floor tile: category 1, index 0, colour 0
    public static final int FLOOR = 16777216;

    public Viewer(int detail, boolean overlay) {
        super(new GameContext(new Palette(), new ImageMaker(), detail, new Options(overlay)),
            new BufferedImage(735, 375, BufferedImage.TYPE_INT_RGB));
    }

    public static void main(String[] args) {
        Viewer viewer = new Viewer(Integer.getInteger("detail", 2), Boolean.getBoolean("overlay"));
        viewer.fillBoard(FLOOR);
        Frame frame = new Frame("Board");
        frame.add(viewer);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { frame.dispose(); }
        });
        frame.setVisible(true);
    }
}
