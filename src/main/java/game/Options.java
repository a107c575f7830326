package game;

public class Options {

    /**
     * Final, so the choice cannot change after construction.
     */
    private final boolean active;

    public Options(boolean active) {
        this.active = active;
    }

    // Whether the board marks the centre of special tiles
    public boolean isActive() { return active; }
}
