package game;

// What the board needs from the game: pictures, image making, detail level and options
public class GameContext {

    public final Palette palette;
    public final ImageMaker imageMaker;
    public final int detail;
    public final Options options;

    /**
     * Stores the given references as they are; no argument is checked here, so null passes
     * through.
     */
    public GameContext(Palette palette, ImageMaker imageMaker, int detail, Options options) {
        this.palette = palette;
        this.imageMaker = imageMaker;
        this.detail = detail;
        this.options = options;
    }
}
