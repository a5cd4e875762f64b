/*
 * Runs one playable level of a side-scrolling game. loadLevel reads tile properties, tile images
 * and a map from pak archives, then builds objects from the map's entity records and files them
 * into a single row of column buckets. Each update pulls objects from buckets within 250 px of the
 * player into activeList and drawList, updates them, drops those queued in removeList, then checks
 * the level exit, the goal area and a fall death, and recentres the camera. render draws the sky,
 * the background strip, the tiles, the sorted draw list, the map's last tile row, the HUD and any
 * message. Static fields carry progress between levels, and resetProgress resets them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * In update, an object moves from its grid bucket into activeList once it enters the player's
 * window, and its container field points at whichever Vector holds it.
 */
public class GameLevel extends GameState {
    /**
     * Screen y of the top of the background strip; it is 48 for tileset 1 and 80 otherwise, and is
     * set when a tileset loads.
     */
    public short horizonY;
    /**
     * Grid cell size in pixels; loadLevel replaces the 150 defaults, and cellHeight becomes the
     * full map height, so the grid has a single row.
     */
    public static int cellWidth = 150;
    public static int cellHeight = 150;
    public static int gridCols;
    public static int gridRows;
    /**
     * Cache indexed through spriteIndex, filled lazily by loadSprite and recreated empty whenever
     * loadLevel switches tileset.
     */
    public AnimatedSprite[] sprites;
    public static final String[] spriteNames = {
        "anime0", "pickups", "axe1", "axe2", "troll0", "troll1", "spider0", "spider1",
        "spider2", "fish", "shooter0", "shooter1", "npc", "boat",
        "explosion", "pickupfx", "smoke", "shot", "dragonhead",
        "dragonneck", "fireball", "axe0"
    };
    /**
     * Maps a sprite id (0 to 32) to its slot in spriteNames and sprites, so several ids share one
     * sheet: ids 1 to 5 all resolve to slot 1, and id 32 resolves to slot 21.
     */
    public static final byte[] spriteIndex = new byte[] {
        0, 1, 1, 1, 1,
        1, 1, 1, 2, 3,
        4, 5, 6, 7, 8,
        9, 9, 9, 10, 11,
        12, 12, 12, 12, 13,
        18, 19, 14, 15, 16,
        17, 20, 21
    };
    /**
     * Indexed by axeLevel; the sprite id of the axe at that level.
     */
    public static final byte[] variantOffsets = {32, 8, 9};
    /**
     * Both arrays are indexed by tileset number (0 to 2), and loading appends ".prop" or ".png";
     * tilesets 0 and 1 share one tile file.
     */
    public static final String[] tileFiles = {"tiles0", "tiles0", "tiles1"};
    public static final String[] bgFiles = {"bg0", "bg1", "bg2"};
    /**
     * Indexed by tileset, not by level, so the three levels of a tileset share a name and
     * loadLevel appends the stage number for later stages.
     */
    public static final String[] levelNames = {
        Strings.get(11), Strings.get(12), Strings.get(13)
    };
    /**
     * Per tileset, the fill colour above horizonY and the fill colour below the background strip,
     * as ARGB ints passed to setColor.
     */
    public static final int[][] backgroundColors = {
        {-4726536, -16036986}, {-7566493, -15972482}, {-15194040, -512}
    };
    /**
     * Per tileset, the two tile indices whose images feed leftAnim and rightAnim.
     */
    public static final byte[][] animFrames = {{14, 15}, {14, 15}, {12, 13}};
    /**
     * Maps each of the nine level numbers to its tileset, three levels per tileset; loadLevel
     * reloads tile data only when this value differs from tileset.
     */
    public static final byte[] tilesetOfLevel = {0, 0, 0, 1, 1, 1, 2, 2, 2};
    /**
     * -1 matches no entry of tilesetOfLevel, so the first loadLevel call always loads tile data.
     */
    public byte tileset = -1;
    // Collision flags: [tile type][flag]
    public boolean[][] solidFlags;
    /**
     * isSolid returns these flags for any cell outside the map; only flag 3 is set, so only that
     * check treats the outside as solid.
     */
    public static final boolean[] defaultSolid = {false, false, false, true, false};
    public static byte tileCount;
    public static byte maxJumps = 2;
    /**
     * Serves as the flag row for the empty tile index tileCount, which loadLevel assigns to map
     * cells stored as -1.
     */
    public static final boolean[] solidTable = new boolean[] {false, false, false, true, false};
    /**
     * Playfield size in pixels, fixed at 128 by 112 in the constructor; render clips to the same
     * area.
     */
    public short viewWidth;
    public short viewHeight;
    public short offsetX;
    public short offsetY;
    /**
     * Screen point where the camera keeps its target; loadLevel sets it to the view centre.
     */
    public short focusX;
    public short focusY;
    public short mapPixelWidth;
    public short mapPixelHeight;
    /**
     * Map-to-screen offset set by clampCamera, normally between viewWidth - mapPixelWidth and 0.
     */
    public short scrollX;
    public short scrollY;
    public short hudX;
    public short hudY;
    public short hudWidth;
    public short hudHeight;
    public short tileWidth = 16;
    public short tileHeight = 16;
    public short centerX;
    public short centerY;
    public short mapCols;
    public short mapRows;
    private Font font;
    private PixelImage sunsetImage;
    private PixelImage bgTile;
    private int bgTileWidth;
    public PixelImage panelImage;
    public PixelImage[] tileImages;
    public boolean needsRedraw = true;
    public Random random;
    /**
     * Indexed [column][row] and holds tile type indices, with tileCount marking an empty cell.
     */
    public byte[][] tileMap;
    /**
     * 0 while playing, 1 after the last life is lost and 2 once the goal area is reached; update
     * also reacts to 3 by saving the score and leaving the level.
     */
    public byte state;
    private int tickCount = 0;
    public long startTime = 0;
    public long deathTime = 0;
    /**
     * Game time in ms, advanced by 50 per update tick only while no overlay is active; message,
     * death and start times are measured against it.
     */
    public long clock = 0;
    /**
     * Progress kept across loadLevel calls and levels; resetProgress restores these starting
     * values.
     */
    public static byte levelIndex = 0;
    public static short score = 0;
    public static byte weaponLevel = 1;
    public static byte axeLevel = 0;
    public static byte armour = 0;
    public static byte lives = 2;
    public FrameAnimator leftAnim;
    public FrameAnimator rightAnim;
    public Player player;
    /**
     * spawnMarker exists only on the first stage of a tileset and exitMarker only on levels 2 and
     * 5; otherwise both are null.
     */
    public Bouncer spawnMarker;
    public Bouncer exitMarker;
    public Vector entityCache = new Vector();
    /**
     * While non-null, update steps it instead of running the level, so the clock and objects stand
     * still.
     */
    public MessageBox overlay = null;
    public boolean showingMessage = false;
    public String[] messageLines = new String[0];
    public int messageDuration = 1500;
    public long messageStart;
    /**
     * Set when the player starts off the left edge under a command; update clears it once posX
     * reaches 32.
     */
    public boolean cameraLocked = false;
    /**
     * [column][row] grid of Vectors holding objects not yet active, sized in loadLevel.
     */
    public Vector[][] buckets;
    public boolean exitRequested = false;
    public Vector activeList = new Vector();
    public Vector drawList = new Vector();
    /**
     * After its update loop, update removes these objects from activeList and drawList and then
     * empties this list.
     */
    public Vector removeList = new Vector();
    /**
     * Activation window for the current tick: 250 px around the player's x, y in every direction.
     */
    public int viewLeft;
    public int viewRight;
    public int viewTop;
    public int viewBottom;
    private GameObject cameraTarget;
    /**
     * When true, clampCamera leaves scrollX unchanged and only recomputes scrollY.
     */
    public boolean cameraFixed = false;

    /**
     * Restores the static progress fields to the values a new game starts with; the loaded level
     * is not touched.
     */
    public static void resetProgress() {
        levelIndex = 0;
        score = 0;
        weaponLevel = 1;
        axeLevel = 0;
        armour = 0;
        lives = 2;
    }

    /**
     * GameObject.game is set before loadLevel, which constructs the level's objects, and the view
     * size is set first because loadLevel derives focusX and focusY from it. The HUD panel comes
     * from res2.pak, which is closed again; loadLevel reopens it itself.
     */
    public GameLevel() throws Exception {
        random = new Random();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        GameObject.game = this;
        GameCanvas.loadPak("/res2.pak");
        panelImage = new PixelImage("panel.png");
        GameCanvas.closePakStream();
        viewWidth = 128;
        viewHeight = 112;
        centerX = (short)(tileWidth / 2);
        centerY = (short)(tileHeight / 2);
        loadLevel(levelIndex, false);
        state = 0;
        startTime = System.currentTimeMillis();
    }

    /**
     * render draws the HUD only when needsRedraw is set, so showing the level forces one repaint
     * of it.
     */
    public void onShow() {
        needsRedraw = true;
    }
    /**
     * The switch to MainMenu happens on the next update rather than here.
     */
    public void onHide() {
        exitRequested = true;
    }

    /**
     * Files obj in the bucket under its x, y. A position outside the grid leaves it unfiled, and
     * an object already in that bucket is not added twice.
     */
    public void addToGrid(GameObject obj) {
        Vector vector = bucketAt(obj.x, obj.y);
        if (vector == null || obj.container == vector) {
            return;
        }
        obj.container = vector;
        vector.addElement(obj);
    }

    /**
     * Keeps the Vector ascending by size by inserting before the first element whose size is not
     * smaller: with sizes [2, 5, 5], a new 5 goes to index 1, ahead of the equal ones.
     */
    private void insertSorted(Vector vector, GameObject obj) {
        int size = vector.size();
        for (int i = 0; i < size; i ++) {
            GameObject other = (GameObject) vector.elementAt(i);
            if (obj.size <= other.size) {
                vector.insertElementAt(obj, i);
                return;
            }
        }
        vector.addElement(obj);
    }

    /**
     * Same ordering as insertSorted but by priority on drawList; render draws from index 0, so
     * lower priorities are painted first and end up underneath.
     */
    private void insertSortedDraw(GameObject obj) {
        int size = drawList.size();
        for (int i = 0; i < size; i++) {
            GameObject entry = (GameObject) drawList.elementAt(i);
            if (obj.priority <= entry.priority) {
                drawList.insertElementAt(obj, i);
                return;
            }
        }
        drawList.addElement(obj);
    }

    /**
     * Integer division truncates toward zero, so an x between -cellWidth and 0 still maps to
     * column 0; only x at or below -cellWidth, or past the grid, returns null. With cellWidth 533,
     * x = -10 gives column 0 and x = -533 gives null.
     */
    public Vector bucketAt(int x, int y) {
        int col = x / cellWidth;
        int row = y / cellHeight;
        if (col < 0 || row < 0) {
            return null;
        }
        if (col >= buckets.length || row >= buckets[0].length) {
            return null;
        }
        return buckets[col][row];
    }

    /**
     * Returns the cached sheet for a sprite id, or null if loadSprite has not filled its slot
     * since the last tileset change.
     */
    public AnimatedSprite getSprite(byte spriteId) {
        return sprites[spriteIndex[spriteId]];
    }
    /**
     * The sheet is loaded only if its slot is empty, so ids that share a slot load it once.
     */
    public void loadSprite(byte spriteId) throws Exception {
        byte index = spriteIndex[spriteId];
        if (sprites[index] == null) {
            sprites[index] = new AnimatedSprite(spriteNames[index]);
        }
    }

    /**
     * Rebuilds the level from pak data in a fixed order: tile data and the map from res2.pak, then
     * a grid sized from the entity count, then res1.pak for sprites while each entity is built
     * right after its record is read. skipExtras is true on a reload after a lost life.
     */
    public void loadLevel(int levelNo, boolean skipExtras) throws Exception {
        // Emptying the lists and dropping the grid discards every object from a previous load.
        activeList.removeAllElements();
        drawList.removeAllElements();
        removeList.removeAllElements();
        entityCache.removeAllElements();
        buckets = null;
        GameCanvas.loadPak("/res2.pak");
        // Tile properties, tile images, animators, background and the sprite cache are rebuilt
        // only when this level uses a different tileset from the one loaded.
        if (tileset != tilesetOfLevel[levelNo]) {
            sprites = new AnimatedSprite[spriteNames.length];
            byte tilesetIdx = tilesetOfLevel[levelNo];
            ByteArrayInputStream propStream = new ByteArrayInputStream(GameCanvas.readPakEntry(tileFiles[tilesetIdx] + ".prop"));
            DataInputStream propIn = new DataInputStream(propStream);
            // The .prop layout is a short tile-type count, a short flag count, then one byte per
            // flag per type, type by type; the extra last flag column is not read from the file.
            short tileTypes = propIn.readShort();
            tileCount = (byte)tileTypes;
            short flagCols = (short)(propIn.readShort() + 1);
            // The extra row at index tileCount is replaced by solidTable below and serves empty
            // cells.
            solidFlags = new boolean[tileTypes + 1][flagCols];
            for (short type = 0; type < tileTypes; type++) {
                for (short flag = 0; flag < flagCols; flag++) {
                    // The added last flag is true only for tile types 4 and 7.
                    if (flag == flagCols - 1) {
                        if (type == 4 || type == 7) {
                            solidFlags[type][flag] = true;
                        } else {
                            solidFlags[type][flag] = false;
                        }
                    } else {
                        solidFlags[type][flag] = propIn.readByte() != 0;
                    }
                }
            }
            propIn.close();
            solidFlags[tileCount] = solidTable;
            tileImages = new PixelImage[tileTypes];
            // Load tile images from strip
            PixelImage tileSheet = new PixelImage(tileFiles[tilesetIdx] + ".png");
            for (short type = 0; type < tileTypes; type++) {
                tileImages[type] = new PixelImage(tileSheet, type, 0, 16, 16);
            }
            // The two animators receive the same pair of tile images in opposite order.
            PixelImage[] leftPair = new PixelImage[2];
            leftPair[0] = tileImages[animFrames[tilesetIdx][0]];
            leftPair[1] = tileImages[animFrames[tilesetIdx][1]];
            leftAnim = new FrameAnimator(this, leftPair, animFrames[tilesetIdx][0], 200);
            PixelImage[] rightPair = new PixelImage[2];
            rightPair[0] = tileImages[animFrames[tilesetIdx][1]];
            rightPair[1] = tileImages[animFrames[tilesetIdx][0]];
            rightAnim = new FrameAnimator(this, rightPair, animFrames[tilesetIdx][1], 200);
            tileSheet = null;
            // Load background tile image
            bgTile = new PixelImage(bgFiles[tilesetIdx] + ".png");
            bgTileWidth = bgTile.width;
            if (tilesetIdx == 1) {
                horizonY = 48;
            } else {
                horizonY = 80;
            }
            // Recorded last, so if loading throws, tileset keeps its old value and the next call
            // tries again.
            tileset = tilesetIdx;
        }
        // The .map layout is an int column count, an int row count and one byte per cell column by
        // column, then an int count of 4-byte records that are skipped, an int entity count and
        // the entity records.
        DataInputStream mapIn = new DataInputStream(new ByteArrayInputStream(GameCanvas.readPakEntry(levelNo + ".map")));
        mapCols = (short)mapIn.readInt();
        mapRows = (short)mapIn.readInt();
        tileMap = null;
        tileMap = new byte[mapCols][mapRows];
        for (short col = 0; col < mapCols; col++) {
            for (short row = 0; row < mapRows; row++) {
                tileMap[col][row] = mapIn.readByte();
                // -1 marks an empty cell; storing it as tileCount makes drawTiles skip it and
                // isSolid use solidTable for it.
                if (tileMap[col][row] == -1) {
                    tileMap[col][row] = tileCount;
                }
            }
        }
        mapPixelWidth = (short)(mapCols * 16);
        mapPixelHeight = (short)(mapRows * 16);
        mapIn.skip(mapIn.readInt() * 4);
        int entityCount = mapIn.readInt();
        // The width is split into about one bucket column per five entities. For example, 100
        // columns (1600 px) and 12 entities give a divisor of 3, cellWidth 533, and gridCols 4,
        // because 1600 % 533 leaves 1 px.
        int cellDivisor = entityCount / 5 + 1;
        cellHeight = mapPixelHeight;
        cellWidth = mapPixelWidth / cellDivisor;
        gridCols = mapPixelWidth / cellWidth;
        if (mapPixelWidth % cellWidth != 0) {
            gridCols++;
        }
        gridRows = mapPixelHeight / cellHeight;
        if (mapPixelHeight % cellHeight != 0) {
            gridRows++;
        }
        buckets = new Vector[gridCols][gridRows];
        for (short col = 0; col < gridCols; col++) {
            for (short row = 0; row < gridRows; row++) {
                buckets[col][row] = new Vector();
            }
        }
        // These sheets are loaded whatever the map contains, including the axe for the current
        // axeLevel.
        GameCanvas.loadPak("/res1.pak");
        loadSprite((byte)0);
        loadSprite(variantOffsets[axeLevel]);
        loadSprite((byte)27);
        loadSprite((byte)28);
        loadSprite((byte)1);
        loadSprite((byte)30);
        loadSprite((byte)29);
        for (short entity = 0; entity < (short)entityCount; entity++) {
            // Each record is a byte type and a short x and y; types 10 to 23 and 25 carry one more
            // short, which must be read here to keep the stream aligned. Other types build nothing
            // but still get their sprite loaded.
            byte entityType = mapIn.readByte();
            short entityX = mapIn.readShort();
            short entityY = mapIn.readShort();
            loadSprite(entityType);
            switch (entityType) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    new Missile(entityType, entityX, entityY, false, false);
                    break;
                case 7:
                    // On a reload after death, types 7, 8 and 9 are left out once weaponLevel or
                    // axeLevel shows they were already taken.
                    if (skipExtras && weaponLevel != 1) {
                        break;
                    }
                    new Missile(entityType, entityX, entityY, false, false);
                    break;
                case 8:
                    if (skipExtras && axeLevel >= 1) {
                        break;
                    }
                    new Missile(entityType, entityX, entityY, false, false);
                    break;
                case 9:
                    if (skipExtras && axeLevel >= 2) {
                        break;
                    }
                    new Missile(entityType, entityX, entityY, false, false);
                    break;
                case 10:
                case 11:
                    Ghost.createChaser(entityType, entityX, entityY, 8, mapIn.readShort());
                    break;
                case 12:
                case 13:
                case 14:
                    Ghost.createVertical(entityType, entityX, entityY, 2, mapIn.readShort());
                    break;
                case 15:
                case 16:
                case 17:
                    Ghost.createJumper(entityType, entityX, entityY, mapIn.readShort());
                    break;
                case 18:
                case 19:
                    Ghost.createPatrol(entityType, entityX, entityY, mapIn.readShort());
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                    new MessageBox(entityType, entityX, entityY, mapIn.readShort(), false);
                    break;
                // The boss also needs sheets 26 and 31, so they are loaded before it is built.
                case 25:
                    loadSprite((byte)26);
                    loadSprite((byte)31);
                    new Boss(entityX, entityY, mapIn.readShort());
                    break;
                default:
                    break;
            }
        }
        mapIn.close();
        // The sunset image is kept only for tileset 1 and is reused across that tileset's levels.
        if (tileset == 1) {
            if (sunsetImage == null) {
                sunsetImage = new PixelImage("sunset.png");
            }
        } else {
            sunsetImage = null;
        }
        cameraLocked = false;
        spawnMarker = null;
        exitMarker = null;
        // levelNo % 3 is the stage within the tileset. Stage 0 puts the player on a marker left of
        // the map, while later stages start the player just off the left edge under command 8 with
        // cameraLocked set. Stage 2 of levels 2 and 5 also gets an exit marker five tiles from the
        // right edge.
        if (levelNo % 3 == 0) {
            loadSprite((byte)24);
            // The marker sits 4 px above the top of the bottom row, and the player's bottom edge
            // ends 8 px below the marker's y.
            spawnMarker = new Bouncer(-getSprite((byte)24).getWidth(), (mapRows - 1) * tileHeight - 4, 0, 1, 1);
            player = new Player(spawnMarker.x, spawnMarker.y - getSprite((byte)0).getHeight() + 8);
            player.setCommand(0);
            showMessage(levelNames[tileset]);
        } else {
            if (levelNo != 8 && levelNo % 3 == 2) {
                loadSprite((byte)24);
                exitMarker = new Bouncer((mapCols - 5) * 16, (mapRows - 1) * tileHeight - 4, 0, 1, 1);
            }
            player = new Player(-getSprite((byte)0).getWidth() + 1, (mapRows - 1) * tileHeight - getSprite((byte)0).getHeight());
            player.setCommand(8);
            cameraLocked = true;
            // For example, level 4 is stage 2 of tileset 1, so the message is that tileset's name
            // followed by " . 2".
            showMessage(levelNames[tileset] + " . " + (levelNo % 3 + 1));
        }
        cameraTarget = player;
        GameCanvas.closePakStream();
        hudHeight = 16;
        // The HUD strip spans the full screen width along the bottom 16 px of the screen.
        hudWidth = (short)GameState.game.width;
        offsetX = 0;
        offsetY = 0;
        focusX = (short)(viewWidth / 2);
        focusY = (short)(viewHeight / 2);
        hudX = offsetX;
        hudY = (short)(GameState.game.height - hudHeight);
        cameraFixed = false;
        // Centres on the player at once, so the first frame does not use the previous level's
        // scroll.
        centerCamera();
    }

    /**
     * Lines are wrapped to 128 px and shown until clock passes messageStart + messageDuration, 30
     * ticks at 50 ms each; a newer message restarts the timer.
     */
    public void showMessage(String text) {
        showingMessage = true;
        messageLines = ScrollTextScreen.wrapText(text, 128, font);
        messageStart = clock;
    }

    /**
     * One game tick. Exit and end-of-game checks come first; while overlay is set only the overlay
     * steps, and otherwise the clock advances and the level runs. Each path that replaces
     * GameState.game.state returns at once.
     */
    public void update() throws Exception {
        if (exitRequested) {
            GameState.game.state = new MainMenu(this, GameState.game);
            exitRequested = false;
            return;
        }
        if (!GameState.game.isShown()) {
            return;
        }
        if (state == 3) {
            MainMenu.saveHighScore(score);
            release();
            GameState.game.state = new ScrollTextScreen((byte)1);
            return;
        }
        if (overlay != null) {
            overlay.step(0);
        } else {
            clock += 50L;
            // keys must equal 256 or 512 exactly; a combination with any other key bit does not
            // open the menu.
            if (GameState.game.keys == 256 || GameState.game.keys == 512) {
                GameState.game.state = new MainMenu(this, GameState.game);
                return;
            }
            if (showingMessage && clock - messageStart >= messageDuration) {
                showingMessage = false;
            }
            // Objects overlapping a 500 by 500 px box around the player's x, y move from their
            // buckets into activeList and drawList. Only the bucket columns and rows the box
            // touches are scanned, clamped to the grid.
            viewLeft = player.x - 250;
            viewRight = player.x + 250;
            viewTop = player.y - 250;
            viewBottom = player.y + 250;
            int startCol = viewLeft / cellWidth;
            if (startCol < 0) {
                startCol = 0;
            }
            int startRow = viewTop / cellHeight;
            if (startRow < 0) {
                startRow = 0;
            }
            int endCol = viewRight / cellWidth;
            if (endCol >= gridCols) {
                endCol = gridCols - 1;
            }
            int endRow = viewBottom / cellHeight;
            if (endRow >= gridRows) {
                endRow = gridRows - 1;
            }
            GameObject obj = null;
            for (int col = startCol; col <= endCol; col++) {
                for (int row = startRow; row <= endRow; row++) {
                    Vector vector = buckets[col][row];
                    int count = vector.size();
                    for (int idx = 0; idx < count; idx++) {
                        obj = (GameObject) vector.elementAt(idx);
                        if (viewRight > obj.x && viewBottom > obj.y && viewLeft < obj.x + obj.getWidth() && viewTop < obj.y + obj.getHeight()) {
                            obj.container.removeElement(obj);
                            insertSorted(activeList, obj);
                            insertSortedDraw(obj);
                            obj.container = activeList;
                            // Removing the element shifts the rest down, so the index and count
                            // step back to reach the next one.
                            count--;
                            idx--;
                        }
                    }
                }
            }
            int activeCount = activeList.size();
            for (int i = 0; i < activeCount; i++) {
                obj = (GameObject) activeList.elementAt(i);
                obj.updateAndCull();
            }
            // Removals are applied only after every active object has updated.
            int removeCount = removeList.size();
            for (int i = 0; i < removeCount; i++) {
                obj = (GameObject) removeList.elementAt(i);
                activeList.removeElement(obj);
                drawList.removeElement(obj);
            }
            removeList.removeAllElements();
            leftAnim.advance();
            rightAnim.advance();
            Missile.toggleBlink();
            // Once posX reaches 32, the command set in loadLevel is cleared and the camera is
            // unlocked.
            if (cameraLocked && player.posX >= 32) {
                player.clearCommand();
                cameraLocked = false;
            }
            // Going two tiles past the right edge ends the level: levelIndex advances and the
            // SaveMenu takes over.
            if (player.posX >= (mapCols + 2) * 16) {
                levelIndex++;
                GameState.game.state = new SaveMenu(this, GameState.game, this, (byte)0);
                startTime = clock;
                return;
            }
            // Guarded by state 2, this fires once, when the player is in state 0 within the last
            // three rows and the last two columns.
            if (state != 2 && player.state == 0 && player.posY >= (mapRows - 3) * 16 && player.posX >= (mapCols - 2) * 16) {
                GameCanvas.playSound(5, 1);
                showMessage(Strings.get(41));
                state = 2;
                player.setCommand(8);
                startTime = clock;
            }
            if (state == 1) {
                if (clock - deathTime >= 1500L) {
                    GameState.game.state = new MainMenu(null, null);
                    return;
                }
            } else if (player.posY >= 112 - scrollY) {
                needsRedraw = true;
                armour = 0;
                if (lives > 0) {
                    lives--;
                    // The frame, including the HUD because needsRedraw is set, is painted before
                    // the blocking reload.
                    GameState.game.repaint();
                    GameState.game.serviceRepaints();
                    loadLevel(levelIndex, true);
                    return;
                }
                MainMenu.saveHighScore(score);
                state = 1;
                showMessage(Strings.get(40));
                deathTime = clock;
            }
            // While the player is in state 5, the camera stays where it was.
            if (player.state != 5) {
                centerCamera();
            }
        }
        GameState.game.repaint();
        GameState.game.serviceRepaints();
    }

    /**
     * Keeps the centre of cameraTarget's bounds at focusX, focusY, within clampCamera's limits.
     */
    private void centerCamera() {
        clampCamera(cameraTarget.x + cameraTarget.getWidth() / 2, cameraTarget.y + cameraTarget.getHeight() / 2);
    }

    /**
     * scrollX = focusX - x is clamped to [viewWidth - mapPixelWidth, 0] to keep the view inside
     * the map: with focusX 64 and a 1600 px map, x = 1580 gives -1516, which is clamped to -1472.
     * scrollY is clamped the same way.
     */
    public void clampCamera(int x, int y) {
        if (!cameraFixed) {
            scrollX = (short)(focusX - x);
            if (scrollX > 0) {
                scrollX = 0;
            } else if (scrollX < viewWidth - mapPixelWidth) {
                scrollX = (short)(viewWidth - mapPixelWidth);
            }
        }
        scrollY = (short)(focusY - y);
        if (scrollY > 0) {
            scrollY = 0;
        } else if (scrollY < viewHeight - mapPixelHeight) {
            scrollY = (short)(viewHeight - mapPixelHeight);
        }
    }

    /**
     * The background ignores scroll. The image is repeated 128 / bgTileWidth times, rounded down,
     * from x 0, for example 4 copies of a 32 px image, and the second colour fills from the
     * image's bottom to the view's bottom.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setColor(backgroundColors[tileset][0]);
        graphics.fillRect(0, 0, viewWidth, horizonY);
        graphics.setColor(backgroundColors[tileset][1]);
        int top = horizonY + bgTile.height;
        graphics.fillRect(0, top, viewWidth, viewHeight - top);
        int bgX = 0;
        int repeats = 128 / bgTileWidth;
        for (int i = 0; i < repeats; i++) {
            bgTile.draw(graphics, bgX, horizonY);
            bgX += bgTileWidth;
        }
        if (sunsetImage != null) {
            sunsetImage.draw(graphics, 10, 74);
        }
    }

    /**
     * Draws the visible tiles of every row except the last, which drawBottomRow paints after the
     * sprites. The first column is -scrollX / 16, and its screen x is the negative remainder:
     * scrollX -37 gives column 2 at x -5, since column 2 starts at map x 32.
     */
    private void drawTiles(Graphics graphics) {
        short startCol = (short)(-scrollX / tileWidth);
        short startRow = (short)(-scrollY / tileHeight);
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        // One column and one row beyond the view size cover the partly visible tile at the far
        // edge.
        short endCol = (short)(startCol + viewWidth / tileWidth);
        short endRow = (short)(startRow + viewHeight / tileHeight);
        if (endCol >= mapCols) {
            endCol = (short)(mapCols - 1);
        }
        if (endRow >= mapRows - 1) {
            endRow = (short)(mapRows - 2);
        }
        int startX;
        if (scrollX < 0) {
            startX = scrollX % tileWidth + offsetX;
        } else {
            startX = scrollX + offsetX;
        }
        int startY;
        if (scrollY < 0) {
            startY = scrollY % tileHeight + offsetY;
        } else {
            startY = scrollY + offsetY;
        }
        for (short row = startRow; row <= endRow; row++) {
            int drawX = startX;
            for (short col = startCol; col <= endCol; col++) {
                // Cells holding tileCount have no image and are skipped.
                if (tileMap[col][row] < tileCount) {
                    tileImages[tileMap[col][row]].draw(graphics, drawX, startY);
                }
                drawX += tileWidth;
            }
            startY += tileHeight;
        }
    }

    /**
     * Runs only when the view's bottom reaches the last row: scrollY -80 gives (112 + 80) / 16 =
     * 12, enough for a 13-row map. Because it runs after the sprites, these tiles are painted over
     * them.
     */
    private void drawBottomRow(Graphics graphics) {
        if ((short)((viewHeight - scrollY) / tileHeight) >= mapRows - 1) {
            short lastRow = (short)(mapRows - 1);
            short startCol = (short)(-scrollX / tileWidth);
            if (startCol < 0) {
                startCol = 0;
            }
            short endCol = (short)(startCol + viewWidth / tileWidth);
            if (endCol >= mapCols) {
                endCol = (short)(mapCols - 1);
            }
            int drawX;
            if (scrollX < 0) {
                drawX = scrollX % tileWidth + offsetX;
            } else {
                drawX = scrollX + offsetX;
            }
            // The row's screen y comes straight from scrollY, whereas drawTiles steps down from
            // its first row.
            int drawY = lastRow * tileHeight + scrollY;
            for (short col = startCol; col <= endCol; col++) {
                if (tileMap[col][lastRow] < tileCount) {
                    tileImages[tileMap[col][lastRow]].draw(graphics, drawX, drawY);
                }
                drawX += tileWidth;
            }
        }
    }

    /**
     * Layers are drawn back to front inside the 128x112 clip; the HUD is repainted only when
     * needsRedraw is set, and other frames leave it as it was.
     */
    public void render(Graphics graphics) {
        graphics.setClip(0, 0, 128, 112);
        drawBackground(graphics);
        drawTiles(graphics);
        int drawCount = drawList.size();
        // Sprites are drawn in drawList order, so lower priorities are underneath, and each one
        // receives scrollX and scrollY.
        for (int i = 0; i < drawCount; i++) {
            ((AnimatedSprite)drawList.elementAt(i)).draw(graphics, scrollX, scrollY);
        }
        drawBottomRow(graphics);
        if (needsRedraw) {
            drawHud(graphics);
            needsRedraw = false;
        }
        if (showingMessage) {
            graphics.setFont(font);
            graphics.setClip(0, 0, 128, 112);
            // Lines are vertically centred in the 112-px view. Black is drawn first and white one
            // pixel up and left on top of it.
            int lineY = (112 - messageLines.length * font.getHeight()) / 2;
            for (int lineIndex = 0; lineIndex < messageLines.length; lineIndex++) {
                graphics.setColor(-16777216);
                graphics.drawString(messageLines[lineIndex], 128 / 2, lineY, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(-1);
                graphics.drawString(messageLines[lineIndex], 128 / 2 - 1, lineY - 1, Graphics.HCENTER | Graphics.TOP);
                lineY += font.getHeight();
            }
        }
    }

    /**
     * Shows lives, the last two digits of score zero-padded (7 as 07, 345 as 45) and armour at
     * fixed positions over the panel image.
     */
    public void drawHud(Graphics graphics) {
        graphics.setClip(hudX, hudY, hudWidth, hudHeight);
        panelImage.draw(graphics, hudX, hudY);
        GameState.game.drawNumber(graphics, "" + lives, 108, 117);
        String prefix = "";
        int lastDigits = score % 100;
        if (lastDigits < 10) {
            prefix = "0";
        }
        String text = prefix + lastDigits;
        GameState.game.drawNumber(graphics, text, 20, 117);
        GameState.game.drawNumber(graphics, "" + armour, 66, 117);
    }

    /**
     * Returns flag solidIndex of the tile at col, row, or the defaultSolid entry when the cell is
     * outside the map; solidIndex must be valid for both defaultSolid and the loaded flag columns.
     */
    public boolean isSolid(byte solidIndex, int col, int row) {
        if (row < 0 || row >= mapRows || col < 0 || col >= mapCols) {
            return defaultSolid[solidIndex];
        }
        return solidFlags[tileMap[col][row]][solidIndex];
    }

    /**
     * Drops the level's large references once the game leaves it; this object must not be updated
     * or rendered afterwards.
     */
    public void release() {
        solidFlags = null;
        font = null;
        sunsetImage = null;
        random = null;
        tileMap = null;
        player = null;
        entityCache = null;
        sprites = null;
        bgTile = null;
        tileImages = null;
        buckets = null;
        activeList = null;
    }
}
