/*
 * Builds a board from a placeholder palette, a plain image maker, a detail level and an overlay
 * switch, fills it with floor, and shows it in a window. If a file path is given, its level is
 * loaded and its comment, flags, creator, hint, limits, counts and special flags are printed. A
 * refused level only prints a message, and the floor-filled board is shown anyway.
 */
package game;

import game.board.BoardCanvas;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

// Starts the board in a window
public class Viewer extends BoardCanvas {

    // A plain floor tile: category 1, index 0, colour 0
    public static final int FLOOR = 16777216;

    public Viewer(int detail, boolean overlay) {
        // The back buffer is 735 x 375 pixels, which is 49 x 25 tiles of 15 pixels each.
        super(new GameContext(new Palette(), new ImageMaker(), detail, new Options(overlay)),
            new BufferedImage(735, 375, BufferedImage.TYPE_INT_RGB));
    }

    public static void main(String[] args) throws IOException {
        // Detail comes from the system property detail, default 2, and the overlay from the
        // property overlay, false unless it is set to true.
        Viewer viewer = new Viewer(Integer.getInteger("detail", 2), Boolean.getBoolean("overlay"));
        // Floor goes down first, so the board has tiles even with no argument or a refused level.
        viewer.fillBoard(FLOOR);
        Frame frame = new Frame("Board");
        if (args.length > 0) {
            if (viewer.loadLevel(new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8"))) {
                String[] meta = viewer.getMetadata();
                frame.setTitle(meta[0] + " by " + meta[1]);
                System.out.println("Comment: " + viewer.getComment());
                System.out.println("Flags: " + viewer.getFlagString());
                System.out.println("Creator: " + meta[2]);
                System.out.println("Hint: " + meta[3]);
                System.out.println("Limits: " + Arrays.toString(viewer.getLimitPairs()[0]));
                System.out.println("Counts: " + Arrays.toString(viewer.getLimitPairs()[1]));
                System.out.println("Special flags: " + Arrays.toString(viewer.getSpecialFlags()));
            } else {
                System.out.println(args[0] + " is not a valid level");
            }
        }
        frame.add(viewer);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { frame.dispose(); }
        });
        frame.setVisible(true);
    }
}
