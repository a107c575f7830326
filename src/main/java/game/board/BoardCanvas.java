/*
 * Draws a 49 by 25 grid of 15-pixel tiles into an off-screen image and copies that image to the
 * canvas on each paint. fillBoard creates the back buffer and its Graphics, and it must run before
 * loadLevel or renderTile can draw. loadLevel parses a newline-separated level text into packed
 * tile ids, expands them into a per-pixel type map with buildTileTypes, then renders the lit,
 * shaded and tinted board with renderBoard. renderTile redraws a single cell against the same type
 * map, and the protected getters expose the parsed header fields. All pixel work goes through
 * shadePixel and blendPixel on packed ARGB ints.
 */
package game.board;

import game.GameContext;
import game.Palette;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.util.StringTokenizer;

/**
 * Subclasses are created through the protected constructor. The canvas is fixed at 735 by 375
 * pixels, which is 49 columns and 25 rows of 15-pixel tiles.
 */
public class BoardCanvas extends Canvas {

    protected GameContext context;
    /**
     * Used as the back buffer when createImage returns null, which AWT does while the canvas has
     * no native peer.
     */
    private Image fallbackImage;
    /**
     * Off-screen board image. It is null until fillBoard first runs, and until then update paints
     * a flat background instead.
     */
    protected Image backBuffer;
    /**
     * Colour of the plain squares that fillBoard draws for tile id 0.
     */
    protected static final Color gridColor = new Color(240, 240, 255);
    private String title;
    private String author;
    private String comment;
    private String flagString;
    private String creator;
    private String hint;
    /**
     * Four values from the limits header line, or null when the level has no such line.
     */
    private int[] limits;
    /**
     * Eleven values from the counts header line, or null when the level has no such line.
     */
    private int[] counts;
    /**
     * Packed tile id per cell, indexed [column][row] over 49 by 25. See computeTileType for the
     * byte layout.
     */
    protected int[][] tileIds;
    /**
     * Per-pixel type codes indexed [x][y] over 735 by 375, rebuilt by buildTileTypes on each
     * successful parse. isWall, isHazard and isFloor classify these codes.
     */
    protected byte[][] tileTypes;
    /**
     * One entry per flag-string character for the first four characters, each true when the
     * character is 't'. renderBoard uses them to hide tile kinds, and isWall uses the fourth for
     * type 19.
     */
    private boolean[] enabledFlags;
    /**
     * Width of each region in tiles, matched by index with regionRows. The last entry, 49 by 25,
     * spans the whole board.
     */
    public static final int[] regionCols = new int[]{3, 5, 8, 49};
    public static final int[] regionRows = new int[]{2, 3, 5, 25};
    public static final String[] regionLabels = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
    };
    public static final int regionCount = regionLabels.length;
    /**
     * Top-left tile column [i][0] and row [i][1] of each region, or -1 for both when the level
     * places no such region.
     */
    private int[][] regionPositions;
    /**
     * Two flags set by computeTileType: [0] when a category 1 tile uses colour 19, and [1] when a
     * category 2 tile has index 2.
     */
    private boolean[] specialFlags;
    /**
     * Graphics of backBuffer. It is assigned only in fillBoard, so renderBoard and renderTile need
     * fillBoard to have run first.
     */
    private Graphics backGraphics;

    // Encoded header keys
    private static final String[] headerKeys;
    
    // Encoded strings
    private static final String emptyMarker;
    /**
     * Character set of the level encoding. A character's position in this string is its numeric
     * value for tile codes, tile bytes and region indexes.
     */
    private static final String alphabet;
    
    static {
        // Each constant is stored transformed and is restored by decodeChars when the class loads.
        alphabet = decodeString(decodeChars("\054\110\145\164\153\053\115\156\171\144\046\106\153\176\141\075\133\164\143\172\070\134\161\150\167\067\153\104\123\112\010\154\101\130\107\007\141\112\135\100\002\172\127\102\135\031\177\120\107\126\024\160"));
        // Placeholder held in flagString when the level has no flag line. getFlagString turns it
        // back into null.
        emptyMarker = decodeString(decodeChars("\071\136\162\144\172\071"));
        // Key prefixes matched with startsWith. parseLevel then skips the two characters of each
        // key, or four characters after keys[3], the region key.
        String[] keys = new String[11];
        keys[0] = decodeString(decodeChars("\011\020"));
        keys[1] = decodeString(decodeChars("\013\020"));
        keys[2] = decodeString(decodeChars("\033\020"));
        keys[3] = decodeString(decodeChars("\037\157\101\052"));
        keys[4] = decodeString(decodeChars("\031\020"));
        keys[5] = decodeString(decodeChars("\003\020"));
        keys[6] = decodeString(decodeChars("\005\020"));
        keys[7] = decodeString(decodeChars("\016\020"));
        keys[8] = decodeString(decodeChars("\014\020"));
        keys[9] = decodeString(decodeChars("\000\020"));
        keys[10] = decodeString(decodeChars("\001\020"));
        headerKeys = keys;
    }

    /**
     * Sets every region position to -1, so an unloaded board has no placed regions. tileTypes,
     * specialFlags and enabledFlags stay null until a level parses.
     */
    protected BoardCanvas(GameContext context, Image fallbackImg) {
        this.context = context;
        this.fallbackImage = fallbackImg;
        setSize(735, 375);
        title = author = null;
        tileIds = new int[49][25];
        regionPositions = new int[regionCount][2];
        for (int i = 0; i < regionCount; i++) {
            regionPositions[i][0] = regionPositions[i][1] = -1;
        }
    }

    /**
     * Repaints once the native peer exists, so the current buffer or background shows straight
     * away.
     */
    public void addNotify() {
        super.addNotify();
        repaint();
    }

    /**
     * Delegates to update so that both paint paths draw the same way.
     */
    public void paint(Graphics g) { update(g); }

    /**
     * Overrides the default update, which clears to the background first. Drawing the full-size
     * buffer covers every pixel, so the canvas is not cleared beforehand.
     */
    public void update(Graphics g) {
        if (backBuffer == null) {
            g.setColor(Palette.background);
            g.fillRect(0, 0, 735, 375);
        } else {
            g.drawImage(backBuffer, 0, 0, this);
        }
    }

    /**
     * Returns title, author, creator and hint in that order. creator and hint are null when the
     * level has no such lines.
     */
    protected String[] getMetadata() {
        String[] result = new String[4];
        result[0] = title;
        result[1] = author;
        result[2] = creator;
        result[3] = hint;
        return result;
    }
    
    /**
     * Row 0 is limits and row 1 is counts. Either may be null, and the arrays returned are the
     * fields themselves.
     */
    protected int[][] getLimitPairs() {
        int[][] result = new int[2][];
        result[0] = limits;
        result[1] = counts;
        return result;
    }

    /**
     * Paints every cell with one tile and records that id in tileIds. It does not rebuild
     * tileTypes, so pixel classification keeps the last parsed level.
     */
    protected void fillBoard(int tileId) {
        if (backBuffer == null) {
            // createImage returns null while the canvas has no peer, so the image given to the
            // constructor stands in.
            backBuffer = createImage(735, 375);
            if (backBuffer == null) {
                backBuffer = fallbackImage;
            }
            backGraphics = backBuffer.getGraphics();
        }
        int[] pixels = context.palette.getPixels(tileId);
        Image tileImg = context.imageMaker.createImage(pixels, 15, 15);
        backGraphics.setColor(gridColor);
        for (int y = 0; y < 25; y++) {
        	for (int x = 0; x < 49; x++) {
                tileIds[x][y] = tileId;
                // Id 0 draws a plain grid-coloured square instead of a palette image.
                if (tileId == 0) {
                    backGraphics.fillRect(x * 15, y * 15, 15, 15);
                } else {
                    backGraphics.drawImage(tileImg, x * 15, y * 15, this);
                }
            }
        }
        repaint();
    }

    /**
     * Parses a level and renders it. Returns false on any rejected header and on any exception
     * thrown while parsing, such as a bad number or text that ends early. Fields set before the
     * failure keep their new values.
     */
    protected boolean loadLevel(String levelData) {
        try {
            return parseLevel(levelData);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Redraws one cell from its tile id. At detail 2 or more, each non-wall pixel is darkened by 8
     * for every distance from 1 to 7 at which the pixel up and to the left is wall, so it can lose
     * up to 56. It then gets random noise of -5 to 5. Uses stride 15 because pixels holds one 15
     * by 15 tile. It reads tileTypes, so a level must already be parsed.
     */
    protected Image renderTile(int col, int row) {
        int[] pixels = context.palette.getPixels(tileIds[col][row]);
        if (context.detail >= 2) {
            for (int py = 0; py < 15; py++) {
                for (int px = 0; px < 15; px++) {
                    for (int dist = 1; dist <= 7; dist++) {
                        int bx = col * 15 + px - dist;
                        int by = row * 15 + py - dist;
                        // Negative positions are skipped here; isWall would also return false for
                        // them.
                        if (bx >= 0 && by >= 0) {
                            if (isWall(bx, by) && !isWall(col * 15 + px, row * 15 + py)) {
                                shadePixel(pixels, px, py, -8, 15);
                            }
                        }
                    }
                    int jitter = (int) (Math.random() * 11.0) - 5;
                    shadePixel(pixels, px, py, jitter, 15);
                }
            }
        }
        Image img = context.imageMaker.createImage(pixels, 15, 15);
        backGraphics.drawImage(img, col * 15, row * 15, this);
        return img;
    }

    /**
     * Computes and stores the per-pixel types of a single tile cell.
     * 
     * tileIds encoding: each int is packed as:
     * [category(8 bits) | index(8 bits) | color1(8 bits) | color2(8 bits)]
     */
    protected void computeTileType(int col, int row) {
    	// Extract each byte of the packed tile ID
        int category = tileIds[col][row] / 16777216;
        // Example: id 16909060 (0x01020304) gives category 1, index 2, color1 3 and color2 4.
        int index = tileIds[col][row] / 65536 % 256;
        int color1 = tileIds[col][row] / 256 % 256;
        int color2 = tileIds[col][row] % 256;
        // Categories other than 1 and 2 leave this value. Its low byte is 0, so the cast stores
        // type 0, which isFloor counts as floor.
        int type = Integer.MIN_VALUE;
        // Special Flag Detection
        if (category == 1 && (color1 == 19 || color2 == 19)) {
            specialFlags[0] = true;
        }
        if (category == 2 && index == 2) {
        	specialFlags[1] = true;
        }
        // Retrieve per-pixel mask of the tile
        int[][] mask = context.palette.getMask(category, index);
        // The mask is read [px][py], and each pixel's type goes to tileTypes at the same absolute
        // position.
        for (int py = 0; py < 15; py++) {
            for (int px = 0; px < 15; px++) {
                if (category == 1) {
                	// mask cell state  1 = tile's color1 else color2
                    type = mask[px][py] == 1 ? color1 : color2;
                }
                if (category == 2) {
                    // index is shifted into the range from 24 up so it can double as a type code.
                    // It is shifted back at the end of each pixel, so the next pixel starts from
                    // the stored value. Example: index 20 becomes 44, giving color1 if color1 is
                    // 12 to 15 and 44 otherwise.
                    index += 24;
                    type = mask[px][py] == 1 ? color1 : index;
                    if (index == 24) {
                    	type = color1;
                    }
                    if (index == 26) {
                    	type = color1;
                    }
                    if (index == 33 || index == 35 || index == 37 || index == 39) {
                        type = color1;
                    }
                    // Indexes 16 to 19 give their own shifted value as the type, whatever the mask
                    // says.
                    if (index >= 40 && index <= 43) {
                        type = index;
                    }
                    if (index == 44) {
                        type = (color1 == 12 || color1 == 13 || color1 == 14 || color1 == 15) ? color1 : index;
                    }
                    if (index == 45) {
                        type = color1;
                    }
                    index -= 24;
                }
                // Example: cell (2, 1) writes pixels x 30 to 44 and y 15 to 29.
                tileTypes[col * 15 + px][row * 15 + py] = (byte) type;
            }
        }
    }

    protected String getComment() { return comment; }
    /**
     * Returns null when the level had no flag line.
     */
    protected String getFlagString() { return flagString.equals(emptyMarker) ? null : flagString; }
    /**
     * Returns the array itself, which each parse rebuilds. It is null before any parse reaches
     * buildTileTypes.
     */
    protected boolean[] getSpecialFlags() { return specialFlags; }

    // ========== Level Parsing ==========
    
    private boolean parseLevel(String data) throws Exception {
        // Lines must come in a fixed order: version, title, author, an optional comment, then the
        // tile line. The remaining lines may follow in any order. nextToken throws when a required
        // line is missing, and loadLevel turns that into false.
        StringTokenizer st = new StringTokenizer(data, "\n");
        String line = st.nextToken();
        // Sanity Checks
        if (!line.startsWith(headerKeys[2])) return false;
        // Only version 1 is accepted. substring(2) skips the two-character key.
        if (Integer.parseInt(line.substring(2)) != 1) return false;
        line = st.nextToken();
        if (!line.startsWith(headerKeys[4])) return false;
        title = line.substring(2).trim();
        if (title.length() == 0) return false;
        line = st.nextToken();
        if (!line.startsWith(headerKeys[8])) return false;
        author = line.substring(2).trim();
        if (author.length() == 0) return false;
        line = st.nextToken();
        // When the comment key is absent, the same line is tested as the tile line below.
        if (line.startsWith(headerKeys[7])) {
            comment = line.substring(2).trim();
            line = st.nextToken();
        } else {
            comment = null;
        }
        // Tile data
        if (!line.startsWith(headerKeys[0])) return false;
        // The tile line holds the encoded tiles and, after a comma, an optional region section.
        String tileSection = line.substring(2);
        StringTokenizer tileTokens = new StringTokenizer(tileSection, ",");
        // Only the first comma field is run-expanded, so repeated codes can be written once with a
        // count.
        String expanded = expandRuns(tileTokens.nextToken());
        int pos = 0;
        for (int y = 0; y < 25; y++) {
            for (int x = 0; x < 49; x++) {
                // Cells are read row by row, left to right. pos advances by a different amount per
                // code, so each cell's length depends on its code.
                int code = alphabet.indexOf(expanded.charAt(pos));
                // Raw tile code (0-2)
                if (code <= 2) {
                    int d1, d2, d3;
                    // Code 1 carries three more characters and fills all four bytes. Codes 0 and 2
                    // carry two and leave the lowest byte 0. Example: code 2 followed by
                    // characters at alphabet positions 5 and 7 gives 2*16777216 + 5*65536 + 7*256
                    // = 33883904.
                    if (code == 1) {
                        d1 = alphabet.indexOf(expanded.charAt(pos + 1));
                        d2 = alphabet.indexOf(expanded.charAt(pos + 2));
                        d3 = alphabet.indexOf(expanded.charAt(pos + 3));
                        pos += 4;
                    } else {
                        d1 = alphabet.indexOf(expanded.charAt(pos + 1));
                        d2 = alphabet.indexOf(expanded.charAt(pos + 2));
                        d3 = 0;
                        pos += 3;
                    }
                    tileIds[x][y] = code * 256 * 256 * 256 + d1 * 256 * 256 + d2 * 256 + d3;
                } else {
                    // Copy tile codes (3-8) reference previous cells
                    if (code == 3) tileIds[x][y] = tileIds[x - 1][y];
                    if (code == 4) tileIds[x][y] = tileIds[x][y - 1];
                    if (code == 5) tileIds[x][y] = tileIds[x - 1][y - 1];
                    if (code == 6) tileIds[x][y] = tileIds[x - 2][y];
                    if (code == 7) tileIds[x][y] = tileIds[x][y - 2];
                    if (code == 8) tileIds[x][y] = tileIds[x - 2][y - 2];
                    // Copy codes take one character and read cells already filled in this pass. At
                    // the first column or row the lookup index is negative, and the resulting
                    // exception makes loadLevel return false.
                    pos++;
                }
            }
        }
        // Reset region positions
        for (int i = 0; i < regionCount; i++) {
            // Cleared before the region section so that regions from a previous level do not carry
            // over.
            regionPositions[i][0] = regionPositions[i][1] = -1;
        }
        // Region data (optional section)
        if (tileTokens.hasMoreTokens()) {
            String regionLine = tileTokens.nextToken();
            if (!regionLine.startsWith(headerKeys[3])) return false;
            // Each entry is five characters: one alphabet character for the region index, then a
            // two-digit column and a two-digit row. Example: an entry ending in 0712 places that
            // region at column 7, row 12. Trailing characters short of a full entry are dropped by
            // the integer division.
            String regionData = regionLine.substring(4);
            int positionCount = regionData.length() / 5;
            for (int i = 0; i < positionCount; i++) {
                int idx = alphabet.indexOf(regionData.charAt(i * 5));
                regionPositions[idx][0] = Integer.parseInt(regionData.substring(i * 5 + 1, i * 5 + 3));
                regionPositions[idx][1] = Integer.parseInt(regionData.substring(i * 5 + 3, i * 5 + 5));
            }
        }
        // Optional header fields
        flagString = emptyMarker;
        hint = null;
        creator = null;
        limits = null;
        counts = null;
        // A later line with the same key replaces an earlier one. Lines matching no key are
        // ignored.
        while (st.hasMoreTokens()) {
            line = st.nextToken();
            if (line.startsWith(headerKeys[1])) {
                flagString = line.substring(2).trim();
                // A flag line is rejected unless it is exactly six characters long.
                if (flagString.length() != 6) return false;
            }
            if (line.startsWith(headerKeys[10])) {
                StringTokenizer ltk = new StringTokenizer(line.substring(2), ",");
                // Exactly four comma-separated integers are required.
                if (ltk.countTokens() != 4) return false;
                limits = new int[4];
                for (int i = 0; i < 4; i++) {
                    limits[i] = Integer.parseInt(ltk.nextToken());
                }
            }
            if (line.startsWith(headerKeys[9])) {
                creator = line.substring(2);
            }
            if (line.startsWith(headerKeys[6])) {
                hint = line.substring(2);
            }
            if (line.startsWith(headerKeys[5])) {
                StringTokenizer ctk = new StringTokenizer(line.substring(2), ",");
                // Exactly eleven comma-separated integers are required.
                if (ctk.countTokens() != 11) return false;
                counts = new int[11];
                for (int i = 0; i <= 10; i++) {
                    counts[i] = Integer.parseInt(ctk.nextToken());
                }
            }
        }
        // Interpret flag string
        enabledFlags = new boolean[4];
        // Only the first four flag characters are read. The default marker is read the same way
        // when the level has no flag line.
        for (int i = 0; i < 4; i++) {
            enabledFlags[i] = flagString.charAt(i) == 't';
        }
        // tileTypes must be built before rendering, because the wall, hazard and floor tests in
        // renderBoard read it.
        buildTileTypes();
        renderBoard();
        return true;
    }

    // ========== Tile Run-Length Expansion ==========
    
    // Expands a run-length encoded string where digits prefix repeated characters
    // Example: "2nom" expands to "nnom"
    private static String expandRuns(String encoded) throws Exception {
        // 4900 equals 1225 cells times four characters, the longest cell form. The buffer still
        // grows if needed.
        StringBuffer sb = new StringBuffer(4900);
        int len = encoded.length();
        int pos = 0;
        while (pos < len) {
            int count = readRunLength(encoded, pos);
            // Advance past digits
            if (count >= 2) pos++;
            if (count >= 10) pos++;
            if (count >= 100) pos++;
            if (count >= 1000) pos++;
            char ch = encoded.charAt(pos);
            for (int i = 0; i < count; i++) {
                sb.append(ch);
            }
            pos++;
        }
        return sb.toString();
    }
    
    // Reads optional decimal prefix from string to get run length
    private static int readRunLength(String str, int pos) {
        // null means no digit has been seen yet, which gives a run length of 1.
        String digits = null;
        while (true) {
            char c = str.charAt(pos);
            if (c < '0' || c > '9') break;
            if (digits == null) digits = "" + c; 
            else digits += c;
            pos++;
        }
        return digits == null ? 1 : Integer.parseInt(digits);
    }

    // Builds the tileTypes array and detects special tiles
    private void buildTileTypes() {
        // Both flags are cleared here and set again by computeTileType as matching cells are
        // found.
        specialFlags = new boolean[2];
        specialFlags[1] = specialFlags[0] = false;
        // One byte per board pixel, indexed [x][y].
        tileTypes = new byte[735][375];
        for (int y = 0; y < 25; y++) {
            for (int x = 0; x < 49; x++) {
                computeTileType(x, y);
            }
        }
    }
    
    // Renders the full board image with lighting, shadows, and region tints
    private void renderBoard() {
        // Whole-board pixel buffer, row-major with stride 735.
        int[] boardPixels = new int[735 * 375];
        int[] tilePixels = null;
        // Id of the last tile fetched. Consecutive equal ids reuse tilePixels, including any
        // centre marker already drawn into it.
        int cachedTileId = -1;
        boolean showOverlay = context.options.isActive();
        // Render each tile
        for (int y = 0; y < 25; y++) {
            for (int x = 0; x < 49; x++) {
                // Only change tile image on tile-id change
                if (tileIds[x][y] != cachedTileId) {                    
                    int tileId = tileIds[x][y];
                    int category = tileId / 16777216;
                    // index is shifted by 24 to match the type codes used in computeTileType.
                    int index = tileId / 65536 % 256 + 24;
                    int color1 = tileId / 256 % 256;
                    // Hide tiles depending on enabled flags
                    if (category == 2) {
                    	// When a flag is off, the listed tiles are drawn as category 1, index 0,
                    	// with the same color1 and color2 0.
                    	if (!enabledFlags[0] && (index == 28 || index == 30)) {
                            tileId = 16777216 + color1 * 256 + 0;
                        }
                    	if (!enabledFlags[1] && (index == 44 || index == 45)) {
                            tileId = 16777216 + color1 * 256 + 0;
                        }
                        // 34078720 is category 2, index 8, so indexes 34, 36 and 38 are drawn as
                        // 32. 34144256 is index 9, so 35, 37 and 39 are drawn as 33.
                        if (!enabledFlags[2]) {
                            if (index == 34 || index == 36 || index == 38) {
                                tileId = 34078720 + color1 * 256 + 0;
                            }
                            if (index == 35 || index == 37 || index == 39) {
                                tileId = 34144256 + color1 * 256 + 0;
                            }
                        }
                    }
                    tilePixels = context.palette.getPixels(tileId);
                    // The cache key is the stored id, not the substituted one, so substitution
                    // runs once per run of equal ids.
                    cachedTileId = tileIds[x][y];
                    // Mark the center of specific tiles
                    if (showOverlay && category == 2) {
                        // Colours are 24-bit RGB values written to the 3 by 3 centre, pixels 6 to
                        // 8 on both axes.
                        int overlayColor = -1;
                        if (index == 24) overlayColor = 16777215;
                        if (index == 48) overlayColor = 11579647;
                        if (index == 49) overlayColor = 16752800;
                        if (index == 50) overlayColor = 16777088;
                        if (index == 51) overlayColor = 9502608;
                        if (overlayColor != -1) {
                            for (int py = 6; py <= 8; py++) {
                                for (int px = 6; px <= 8; px++) {
                                    tilePixels[py * 15 + px] = overlayColor;
                                }
                            }
                        }
                    }
                }
                // Copy tile pixels to board buffer
                for (int py = 0; py < 15; py++) {
                    for (int px = 0; px < 15; px++) {
                        // Tile pixel (px, py) lands at board pixel (x*15+px, y*15+py). For
                        // example, pixel (0, 0) of tile (1, 0) goes to index 15.
                        boardPixels[(y * 15 + py) * 735 + x * 15 + px] = tilePixels[py * 15 + px];
                    }
                }
            }
        }
        // Post-processing (wall shadows, etc.)
        try {
            // Detail 0 skips all lighting and noise, but the region tint below still applies.
            if (context.detail > 0) {
                for (int y = 0; y < 375; y++) {
                    for (int x = 0; x < 735; x++) {
                        if (isWall(x, y)) {
                            // The diagonal neighbours show whether the pixel sits on an edge
                            // facing up-left or down-right.
                            boolean wallTL = isWall(x - 1, y - 1);
                            boolean wallBR = isWall(x + 1, y + 1);
                            // Highlight the top-left corner of a wall
                            if (!wallTL && wallBR && !isWall(x, y - 1) && !isWall(x - 1, y)) {
                                shadePixel(boardPixels, x, y, 128);
                            } else {
                                if (!wallTL && wallBR) {
                                    shadePixel(boardPixels, x, y, 24); // Light (top-left edge)
                                }
                                if (!wallBR && wallTL) {
                                    shadePixel(boardPixels, x, y, -24); // Shadow (bottom-right edge)
                                }
                            }
                            if (context.detail >= 2) {
                                // Drop shadow of varying depth
                                for (int k = 1; k <= 7 && x + k < 735 && y + k < 375; k++) {
                                    // Each wall pixel darkens up to seven pixels along its
                                    // down-right diagonal. A floor pixel near several wall pixels
                                    // therefore takes several steps of -8.
                                    if (!isWall(x + k, y + k)) {
                                        shadePixel(boardPixels, x + k, y + k, -8);
                                    }
                                }
                            }
                        }
                        // Hazard lighting
                        if (isHazard(x, y)) {
                            // Same bevel as for walls, with weaker steps: 96 for the corner, and
                            // 16 and -16 for the edges.
                            boolean hazTL = isHazard(x - 1, y - 1);
                            boolean hazBR = isHazard(x + 1, y + 1);
                            if (!hazTL && hazBR && !isHazard(x, y - 1) && !isHazard(x - 1, y)) {
                                shadePixel(boardPixels, x, y, 96);
                            } else {
                                if (!hazTL && hazBR) {
                                    shadePixel(boardPixels, x, y, 16);
                                }
                                if (!hazBR && hazTL) {
                                    shadePixel(boardPixels, x, y, -16);
                                }
                            }
                        }
                        // Subtle floor noise
                        if (context.detail >= 2) {
                            int jitter = (int) (Math.random() * 11.0) - 5;
                            shadePixel(boardPixels, x, y, jitter);
                        }
                    }
                }
            }
            // Tint floor tiles with region color
            int[][] regionOverlays = context.palette.getRegionPixels();
            int activeRegion = -1;
            // Searches down from the second-highest index, so when several regions are placed, the
            // highest index with an overlay wins. The last region, which covers the whole board,
            // is used only when none of the others qualifies.
            for (int i = regionCount - 2; i >= 0 && activeRegion == -1; i--) {
                if (regionPositions[i][0] >= 0 && regionPositions[i][1] >= 0 && regionOverlays[i] != null) {
                    activeRegion = i;
                }
            }
            if (activeRegion == -1 && regionOverlays[regionCount - 1] != null) {
                activeRegion = regionCount - 1;
            }
            if (activeRegion >= 0) {
                // Higher regions blend more lightly: 0.4 for region 0, 0.35 for 1, 0.3 for 2 and
                // 0.25 for 3.
                double blendStrength = 0.4 - activeRegion * 0.05;
                int startX = 0, startY = 0;
                int width = 735, height = 375;
                int overlayX = 0, overlayY = 0;
                // Placed regions use their tile position and size. For example, region 1 at column
                // 7, row 12 covers pixels 105 to 179 across and 180 to 224 down.
                if (activeRegion < regionCount - 1) {
                    startX = regionPositions[activeRegion][0] * 15;
                    startY = regionPositions[activeRegion][1] * 15;
                    width = regionCols[activeRegion] * 15;
                    height = regionRows[activeRegion] * 15;
                }
                for (int y = startY; y < startY + height; y++) {
                    for (int x = startX; x < startX + width; x++) {
                        // Regions 0 to 2 tint every pixel in their rectangle, while the board-wide
                        // region tints only floor pixels.
                        if (activeRegion < 3 || activeRegion == 3 && isFloor(x, y)) {
                            boardPixels[y * 735 + x] = blendPixel(
                                boardPixels[y * 735 + x], 
                                regionOverlays[activeRegion][overlayY * width + overlayX], 
                                blendStrength);
                        }
                        // The overlay is indexed by its own row-major position with width as
                        // stride, independent of the board position.
                        overlayX++;
                    }
                    overlayX = 0;
                    overlayY++;
                }
            }
        } catch (OutOfMemoryError e) {
            // Not enough memory for post-processing
        }
        // Also runs after an OutOfMemoryError, so the board is still drawn with whatever
        // post-processing finished.
        Image boardImage = context.imageMaker.createImage(boardPixels, 735, 375);
        backGraphics.drawImage(boardImage, 0, 0, this);
    }

    // ========== Tile Classification Queries ==========
    
    private boolean isWall(int x, int y) {
        // Positions off the board are never walls, which lets edge checks probe x-1 or y+1 freely.
        if (x < 0 || x >= 735 || y < 0 || y >= 375) return false;
        // Types 16 to 23 are walls, except type 19 when the fourth flag character is not 't'.
        return tileTypes[x][y] >= 16 && tileTypes[x][y] <= 23 && (enabledFlags[3] 
        	|| (!enabledFlags[3] && tileTypes[x][y] != 19));
    }
    
    /**
     * Hazard types are 32, 34, 36 and 38. As in isWall, positions off the board are not hazards.
     */
    private boolean isHazard(int x, int y) {
        if (x < 0 || x >= 735 || y < 0 || y >= 375) return false;
        return tileTypes[x][y] == 32 
        	|| tileTypes[x][y] == 34 || tileTypes[x][y] == 36 || tileTypes[x][y] == 38;
    }

    /**
     * Types 0 to 15, which include the type 0 stored for categories other than 1 and 2.
     */
    private boolean isFloor(int x, int y) {
        return tileTypes[x][y] >= 0 && tileTypes[x][y] <= 15;
    }

    // ========== Pixel Shading Utilities ==========
    
    private static void shadePixel(int[] pixels, int x, int y, int delta) {
        shadePixel(pixels, x, y, delta, 735);
    }
    
    // Brightens or darkens a pixel by adding delta to each color channel
    private static void shadePixel(int[] pixels, int x, int y, int delta, int stride) {
        // The alpha byte is dropped here and the result is written fully opaque. Example: 0xFA1005
        // with delta 24 gives r 255 after clamping, g 40 and b 29.
        int rgb = pixels[y * stride + x] & 0x00ffffff;
        int r = rgb / 256 / 256 % 256;
        int g = rgb / 256 % 256;
        int b = rgb % 256;
        r += delta;
        if (r < 0) r = 0;
        if (r > 255) r = 255;
        g += delta;
        if (g < 0) g = 0;
        if (g > 255) g = 255;
        b += delta;
        if (b < 0) b = 0;
        if (b > 255) b = 255;
        pixels[y * stride + x] = -16777216 + r * 256 * 256 + g * 256 + b;
    }
    
    // Blends two ARGB pixels together with a given alpha (0.0 - 1.0)
    private static int blendPixel(int base, int overlay, double alpha) {
        // Overlay pixels that are not fully opaque leave the base unchanged.
        if ((overlay & 0xff000000L) >> 24 < 255L) return base;
        int br = (base & 0x00ff0000) >> 16;
        int bg = (base & 0x0000ff00) >> 8;
        int bb = base & 0x000000ff;
        int or = (overlay & 0x00ff0000) >> 16;
        int og = (overlay & 0x0000ff00) >> 8;
        int ob = overlay & 0x000000ff;
        // Each channel moves alpha of the way toward the overlay and is then rounded. Red 100
        // moving toward 200 at 0.4 gives 140.5, stored as 140. The result is always opaque.
        return (int) (4278190080L + ((int) (br + (or - br) * alpha + 0.5) << 16) + ((int) (bg + (og - bg) * alpha + 0.5) << 8) + (int) (bb + (ob - bb) * alpha + 0.5));
    }

    // Decodes a string obfuscated with a rolling XOR cipher
    private static char[] decodeChars(String input) {
        // Works on a copy of the characters, so the input string is left unchanged.
        char[] chars = input.toCharArray();
        int len = chars.length;
        // Single-character strings get an extra XOR step
        if (len == 1) {
            chars[0] ^= 0xe;
        }
        // Each character is XORed with a key chosen by its position modulo 5. Length is preserved,
        // and for strings of two or more characters, applying the same keys again restores the
        // input.
        for (int i = 0; i < len; i++) {
            int key = 0;
            switch (i % 5) {
                case 0: key = 77; break; // M
                case 1: key = 42; break; // *
                case 2: key = 6;  break;
                case 3: key = 16; break;
                case 4: key = 14; break;
            }
            chars[i] ^= key;
        }
        return chars;
    }
    
    // Converts a decoded char array to a String and interns it
    private static String decodeString(char[] chars) {
        // intern returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }
}
