/*
 * Loads one level from a bundled resource into flat per-cell arrays and a hashtable of entity
 * sprites, then runs that level's per-frame logic. The constructor calls loadLevel, which reads
 * the grid layers in a fixed order and then a block that depends on the level type. After that,
 * update() advances the queued walls and the hydrants, starts the timer when asked, drops flagged
 * entities and runs the check for the current mode. The accessors map pixel coordinates to cells
 * of 40 pixels. The static needsCleanup and scrollSpeed are shared with other code, and
 * scrollSpeed is copied into scrollStep only when a mode 2 map loads.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class GameMap {

    // --- Map Data ---
    FireSprite[] walls;     // Two wall slots per cell
    /**
     * Indexed col + row*columns; a platform sits at pixel x = col*40, y = (row+1)*40, the bottom
     * edge of its cell.
     */
    Platform[] tiles;       // One platform per cell, or null
    byte[] clutterKinds;    // Per-cell clutter kinds 0..12, or -1
    byte[] terrainCodes;    // Per-cell terrain codes, see terrainAt()

    // --- Entities (keyed by packed position: col | row<<8) ---
    Hashtable entities;

    // --- Map Dimensions ---
    byte columns;           // Set by loadLevel
    /**
     * Together with columns, sizes every per-cell array; walls holds two slots per cell, so
     * columns*rows*2 entries.
     */
    byte rows;              // Set by loadLevel

    /**
     * In mode 2, its row compared with targetPos's row picks the scroll direction.
     */
    byte[] startPos;                                 // X,Y cell
    /**
     * pairCount must be at least extraCount, or the distinct-pick loop in loadLevel can never
     * finish.
     */
    byte entityCount, extraCount, pairCount;         // Mode 0: fixed entities, random extras, candidate cells
    private byte rescueTotal;                        // Mode 0: people to rescue
    private byte rescued;                            // Mode 0: people rescued so far
    byte[] pipePos, controlPos, wheelPos;            // Mode 1 entity cells
    /**
     * getStatus clamps this to at most 2 whenever it is read.
     */
    public byte progress;                            // Mode 1 progress shown by getStatus()
    byte[] targetPos;                                // Mode 2 target cell

    // --- Scrolling (mode 2) ---
    int scrollOffset, scrollStep;
    /**
     * scrollDir 0 lowers scrollOffset and 1 raises it; lastRow is the last row whose walls were
     * spawned, and it starts outside 0..rows-1 so the first in-range row counts as new.
     */
    byte scrollDir, lastRow;
    /**
     * 40 pixels over 100 updates gives 0.4 pixel per update, the same value setDifficulty(0) sets.
     */
    public static int scrollSpeed = Game.divideFixed(Game.toFixed(40), Game.toFixed(100)); // Fixed-point pixels per update

    // --- Level Type & Game State ---
    byte levelType;   // 0 = collect entities, 1 = timed, 2 = scrolling
    /**
     * Set from elsewhere; removeDeadEntities clears it once it has purged the flagged sprites.
     */
    static boolean needsCleanup = false;  // Triggers dead sprite removal next frame
    /**
     * Static, so each load overwrites them for all instances; for rows = 24 they become 12 and 4.
     */
    static int halfRows, thirdRows;
    private long deadline;            // Mode 1 timer deadline
    private boolean timerActive;      // Countdown started?
    private int level;                // Level index, 0 for the tutorial

    // --- Sprite References ---
    private Vector activeWalls = new Vector( 24 ); // Walls that still animate
    public Vector hydrants = new Vector();
    /**
     * Lets other code request the timer; update() starts it once and clears the flag.
     */
    public boolean timerPending = false;   // Starts the timer on the next update

    public GameMap(int level) {
        this.level = level;
        loadLevel(level);

        // loadLevel never touches these; startTimer sets both later.
        deadline = 0;
        timerActive = false;
    }

    /** Reads the map file for the given level; level 0 loads the current tutorial. */
    private void loadLevel(int level) {
        String path;
        // Tutorial maps are chosen by the game's current tutorial index rather than by the level
        // number.
        if (level == 0) {
            path = "/Tutorial" + Mid.game.tutorialIndex + ".dat";
        } else {
            path = "/map" + level + ".dat";
        }
        // Stream order is: name, type, columns, rows, then columns*rows bytes each of terrain,
        // platform types and clutter, columns*rows*2 wall bytes, the start cell, a mode block and
        // a trailing entity list. Each unsigned byte is cast to byte, so values 128..255 become
        // negative and fail the range checks, and read() returning -1 at end of stream also leaves
        // a cell empty.
        try {
            DataInputStream in = new DataInputStream(Mid.game.getClass().getResourceAsStream(path));

            // Level name, read but not used
            byte nameLength = (byte) in.read();
            String name = new String();
            for (int i = 0; i < nameLength; i++) {
                name = name + (char) in.read();
            }

            levelType = (byte) in.read();
            columns = (byte) in.read();
            rows = (byte) in.read();

            terrainCodes = new byte[columns * rows];
            for (int i = 0; i < terrainCodes.length; i++) {
                terrainCodes[i] = (byte) in.read();
            }

            tiles = new Platform[columns * rows];
            for (int i = 0; i < tiles.length; i++) {
                byte type = (byte) in.read();
                if (type >= 0 && type < 27)
                    tiles[i] = new Platform(type, i % columns * 40, (i / columns + 1) * 40);
                else
                    tiles[i] = null;
            }

            clutterKinds = new byte[columns * rows];
            for (int i = 0; i < clutterKinds.length; i++) {
                byte type = (byte) in.read();
                if (type >= 0 && type < 13)
                    clutterKinds[i] = type;
                else
                    clutterKinds[i] = -1;
            }

            walls = new FireSprite[columns * rows * 2];
            for (int i = 0; i < walls.length; i++) {
                byte type = (byte) in.read();
                if (type >= 0 && type < 3) {
                    // Walls are laid out as rows of columns*2 slots; with 10 columns, i = 45 gives
                    // row 2, col (45 % 20) >> 1 = 2 and the odd slot at xOffset 30, so the wall
                    // sits at (110, 120).
                    int row = i / (columns << 1);
                    int col = i % (columns << 1) >> 1;
                    int xOffset = i % 2 == 0 ? 10 : 30;
                    byte stage = 0;
                    byte frame = 0;
                    // Types 0 and 1 start at stage 0 with frame i % 3, and type 2 takes stage and
                    // frame i % 6, so neighbouring slots begin on different frames.
                    switch (type) {
                        case 0:
                        case 1:
                            stage = 0;
                            frame = (byte) (i % 3);
                            break;
                        case 2:
                            stage = (byte) (i % 6);
                            frame = (byte) (i % 6);
                            break;
                        default:
                            break;
                    }
                    FireSprite w = new FireSprite(col * 40 + xOffset, (row + 1) * 40, type, stage, frame);
                    walls[i] = w;
                    // Only type 2 walls are queued at load; type 0 and 1 walls stay idle until
                    // something queues them.
                    if (w.type == 2)
                        queueWall(w);
                } else {
                    walls[i] = null;
                }
            }

            startPos = new byte[]{(byte) in.read(), (byte) in.read()};
            entities = new Hashtable();

            switch (levelType) {
                case 0: {
                    entityCount = (byte) in.read();
                    extraCount = (byte) in.read();
                    pairCount = (byte) in.read();
                    // Each record is col, row and a kind byte: 0 and 1 keep their value and any
                    // other byte gives kind 2. The sprite goes at the cell's centre x and 5 pixels
                    // above its bottom. The key packs col | row << 8, so col 3, row 2 is 515, and
                    // a second record on the same cell replaces the first.
                    for (int i = 0; i < entityCount; i++) {
                        byte col = (byte) in.read();
                        byte row = (byte) in.read();
                        int kind;
                        switch ((byte) in.read()) {
                            case 0: kind = 0; break;
                            case 1: kind = 1; break;
                            default: kind = 2; break;
                        }
                        Sprite s = new Sprite((byte) kind, col * 40 + 20, (row + 1) * 40 - 5);
                        entities.put(new Integer(col | row << 8), s);
                    }
                    if (extraCount > 0) {
                        // Pick extraCount distinct candidate cells at random
                        byte[] chosen = new byte[extraCount];
                        for (int i = 0; i < extraCount; i++) {
                            chosen[i] = -1;
                        }
                        // Rejection sampling: a pick already in chosen is retried by stepping i
                        // back, so the entries end up distinct.
                        for (int i = 0; i < extraCount; i++) {
                            byte pick = (byte) Game.random(pairCount);
                            boolean taken = false;
                            for (int k = 0; k < i; k++) {
                                if (pick == chosen[k]) {
                                    taken = true;
                                    break;
                                }
                            }
                            if (taken)
                                i--;
                            else
                                chosen[i] = pick;
                        }
                        // All pairCount pairs are read even though only extraCount are used, which
                        // keeps the stream aligned for the fields after them.
                        byte[] pairs = new byte[pairCount << 1];
                        for (int i = 0; i < pairCount; i++) {
                            pairs[i << 1] = (byte) in.read();
                            pairs[(i << 1) + 1] = (byte) in.read();
                        }
                        for (int i = 0; i < chosen.length; i++) {
                            // chosen[i] indexes a pair: entry chosen[i]*2 holds the column and the
                            // next entry holds the row.
                            byte col = pairs[chosen[i] << 1];
                            byte row = pairs[(chosen[i] << 1) + 1];
                            int kind;
                            // Extras get a random kind; results 0 and 1 keep their value and
                            // anything else gives 2, as for the fixed records.
                            switch ((byte) Game.random(3)) {
                                case 0: kind = 0; break;
                                case 1: kind = 1; break;
                                default: kind = 2; break;
                            }
                            Sprite s = new Sprite((byte) kind, col * 40 + 20, (row + 1) * 40 - 5);
                            entities.put(new Integer(col | row << 8), s);
                        }
                    }
                    // checkAllRescued ends the level when rescued equals exactly this sum.
                    rescueTotal = (byte) (entityCount + extraCount);
                    // Only countRescue raises this, and it does so only in mode 0.
                    rescued = 0;
                    break;
                }
                case 1: {
                    // The control, pipe and wheel are read in this order. If two share a cell, the
                    // later one replaces the earlier.
                    controlPos = new byte[]{(byte) in.read(), (byte) in.read()};
                    // Kind 9 is the control, 7 the pipe and 8 the wheel, each placed like the mode
                    // 0 entities.
                    Sprite control = new Sprite((byte) 9, controlPos[0] * 40 + 20, (controlPos[1] + 1) * 40 - 5);
                    entities.put(new Integer(controlPos[0] | controlPos[1] << 8), control);
                    pipePos = new byte[]{(byte) in.read(), (byte) in.read()};
                    Sprite pipe = new Sprite((byte) 7, pipePos[0] * 40 + 20, (pipePos[1] + 1) * 40 - 5);
                    entities.put(new Integer(pipePos[0] | pipePos[1] << 8), pipe);
                    wheelPos = new byte[]{(byte) in.read(), (byte) in.read()};
                    Sprite wheel = new Sprite((byte) 8, wheelPos[0] * 40 + 20, (wheelPos[1] + 1) * 40 - 5);
                    entities.put(new Integer(wheelPos[0] | wheelPos[1] << 8), wheel);
                    progress = 0;
                    break;
                }
                case 2: {
                    targetPos = new byte[]{(byte) in.read(), (byte) in.read()};
                    // Scroll toward the target row
                    if (startPos[1] < targetPos[1]) {
                        // Target below start: the offset starts 40 pixels above the map and grows,
                        // and lastRow = -1 lets row 0 spawn.
                        scrollDir = 1;
                        scrollOffset = Game.toFixed(-40);
                        lastRow = -1;
                    } else {
                        // Otherwise the offset starts two rows below the map and shrinks, and
                        // lastRow = rows lets the bottom row spawn.
                        scrollDir = 0;
                        scrollOffset = Game.toFixed((rows + 2) * 40);
                        lastRow = rows;
                    }
                    // A copy taken at load, so later setDifficulty calls do not change this map's
                    // speed.
                    scrollStep = scrollSpeed;
                    break;
                }
                default:
                    break;
            }

            // Read in every mode: kind bytes 0..3 map to 3, 4, 5 and 10, and any other byte maps
            // to 6. These share the same cell keys, so they can replace entities placed earlier.
            byte extraEntities = (byte) in.read();
            for (int i = 0; i < extraEntities; i++) {
                byte col = (byte) in.read();
                byte row = (byte) in.read();
                int kind;
                switch ((byte) in.read()) {
                    case 0: kind = 3; break;
                    case 1: kind = 4; break;
                    case 2: kind = 5; break;
                    case 3: kind = 10; break;
                    default: kind = 6; break;
                }
                Sprite s = new Sprite((byte) kind, col * 40 + 20, (row + 1) * 40 - 5);
                entities.put(new Integer(col | row << 8), s);
            }
            in.close();
        } catch (Throwable t) {
            // Any failure, including a missing resource whose null stream throws on the first
            // read, goes to onLoadError; arrays filled before the failure keep their data and
            // later ones stay null.
            Mid.game.onLoadError();
        }
        // Runs even after a load error, using whatever rows holds by then.
        halfRows = rows >> 1;
        thirdRows = halfRows / 3;
    }

    /** Sets the scroll speed from the difficulty setting (0, 1 or 2). */
    public static void setDifficulty(byte difficulty) {
        // Updates needed to scroll one 40-pixel row: 100, 80 or 60 give 0.4, 0.5 or about 0.67
        // pixel per update.
        int ticks;
        switch (difficulty) {
            case 0: ticks = 100; break;
            case 1: ticks = 80; break;
            case 2: ticks = 60; break;
            // Any other value returns and leaves the speed unchanged.
            default: return;
        }
        scrollSpeed = Game.divideFixed(Game.toFixed(40), Game.toFixed(ticks));
    }

    /** Releases the map arrays for GC. */
    public final void release() {
        // clutterKinds and entities are kept; the accessors that index the cleared arrays must not
        // be called afterwards.
        walls = null;
        tiles = null;
        terrainCodes = null;
        System.gc();
    }

    public final void update() {
        // Any exception skips the rest of this frame's steps and is dropped.
        try {
        // Advance all active walls; drop the ones that are done.
        for (int i = 0; i < activeWalls.size(); i++) {
            FireSprite w = (FireSprite) activeWalls.elementAt(i);
            // Post-decrementing i after the removal makes the next pass visit the element that
            // shifted into this index.
            if (!w.update())
                activeWalls.removeElementAt(i--);
        }

        for (int i = 0; i < hydrants.size(); i++) {
            Hydrant h = (Hydrant) hydrants.elementAt(i);
            h.update();
        }

        if (timerPending) {
            startTimer();
            timerPending = false;
        }

        // Runs before the mode checks, so entities flagged this frame are gone before the end
        // conditions are tested.
        removeDeadEntities();

        // — mode-specific checks —
        if (levelType == 2) {
            // Mode 2 returns here; it has no end check in update().
            scrollAndSpawn();
            return;
        }

        if ( levelType == 1 )
            checkTimeout();
        else if ( levelType == 0 )
            checkAllRescued();
        } catch (Throwable t) { }
    }

    /** Mode 2: scrolls the view and spawns walls for each newly revealed row. */
    private void scrollAndSpawn() {
        // The tutorial only scrolls in its scrolling part.
        if ( level == 0 && Mid.game.tutorialIndex != 4 ) return;

        switch (scrollDir) {
            case 0: scrollOffset -= scrollStep; break;
            case 1: scrollOffset += scrollStep; break;
        }

        // Converts the fixed-point offset to pixels and then to the row now in view.
        byte viewRow = (byte)( Game.fromFixed( scrollOffset ) / 40 );

        // Out-of-range rows return without touching lastRow, so scrolling can continue until the
        // view reaches the map.
        if ( viewRow < 0 || viewRow >= rows ) return;
        // Each row spawns once per pass because lastRow is updated only after the row is
        // processed.
        if ( viewRow == lastRow ) return;

        if ( viewRow % 2 == 1 ) {
            // Odd row: both wall slots of every platform, except types 4, 16 and 18.
            for ( int col = 0; col < columns; col++ ) {
                Platform tile = tiles[ col + viewRow * columns ];
                if ( tile == null ) continue;
                switch ( tile.type ) {
                    case 4:
                    case 16:
                    case 18:
                        break;
                    default:
                        for ( int s = 0; s < 2; s++ ) {
                            // Same slot layout as at load: row*columns*2 + col*2 + slot.
                            int idx = col * 2 + s + viewRow * columns * 2;
                            FireSprite w = walls[ idx ];
                            if ( w == null ) {
                                // New walls are type 0 at stage 3 with frame col % 2; an existing
                                // type 0 wall is skipped and not queued again.
                                w = new FireSprite(
                                    col * 40 + ( s % 2 == 0 ? 10 : 30 ),
                                    ( viewRow + 1 ) * 40,
                                    (byte) 0, (byte) 3, col % 2 );
                                walls[ idx ] = w;
                            } else if ( w.type == 0 )
                                continue;
                            else {
                                // Reactivate an existing wall.
                                w.type = (byte) 0;
                                w.stage = (byte) 3;
                                w.frame = (byte) 0;
                            }
                            queueWall( w );
                        }
                }
            }
        } else {
            // Even row: only moving platforms, on the slots their type selects.
            for ( int col = 0; col < columns; col++ ) {
                Platform tile = tiles[ col + viewRow * columns ];
                // Only moving platforms spawn walls on even rows; empty cells and fixed platforms
                // are skipped.
                if ( tile == null || !tile.isMoving() ) continue;
                int aStart = 0, aEnd = 0;
                // A moving type other than 5, 6 or 7 leaves aStart = aEnd = 0, so it spawns
                // nothing.
                switch ( tile.type ) {
                    case 5:  aStart = 1; aEnd = 2; break; // right slot
                    case 6:  aStart = 0; aEnd = 2; break; // both slots
                    case 7:  aStart = 0; aEnd = 1; break; // left slot
                }
                for ( int s = aStart; s < aEnd; s++ ) {
                    int idx = col * 2 + s + viewRow * columns * 2;
                    // Unlike odd rows, existing walls here are left as they are and not
                    // reactivated.
                    if ( walls[ idx ] == null ) {
                        FireSprite w = new FireSprite(
                            col * 40 + ( s % 2 == 0 ? 10 : 30 ),
                            ( viewRow + 1 ) * 40,
                            (byte) 0, (byte) 3, col % 2 );
                        walls[ idx ] = w;
                        queueWall( w );
                    }
                }
            }
        }
        lastRow = viewRow;
    }

    /** Mode 1: ends the level once the countdown has run out. */
    private void checkTimeout() {
        // In the tutorial the finish waits while a tutorial step is pending, and the check repeats
        // on every update.
        if ( timerActive && System.currentTimeMillis() > deadline ) {
            if ( Mid.game.isTutorial() ) {
                if ( !Mid.game.isTutorialStepPending() )
                    Mid.game.finish( true );
            } else {
                Mid.game.finish( true );
                Game.hud.showMessage( Mid.game.officeEndText );
            }
            return;
        }
    }

    // ==== helpers ====

    /** Removes entities flagged as changed from the hashtable. Only runs
     *  when needsCleanup is set. */
    public final void removeDeadEntities() {
        if ( !needsCleanup )
            return;

        // A sprite's key is rebuilt from its pixel position: a sprite at row 2 has y = 115 and 115
        // / 40 = 2, which matches the key used at load.
        java.util.Enumeration e = entities.elements();
        while ( e.hasMoreElements() ) {
            Sprite s = (Sprite) e.nextElement();
            if ( s.changed )
                entities.remove( new Integer(
                    s.xPos / 40 | ( s.yPos / 40 << 8 ) ) );
        }
        needsCleanup = false;
    }

    /** Mode 0: ends the level once every person is rescued. */
    private void checkAllRescued() {
        // Requires exact equality with the total set at load.
        if ( rescued == rescueTotal ) {
            if ( Mid.game.isTutorial() ) {
                if ( Mid.game.isTutorialStepPending() )
                    return;
            } else
                Game.hud.showMessage( Mid.game.rescueEndText );
            Mid.game.finish( true );
        }
    }

    /** Activates every wall and arms the countdown. */
    private void startTimer() {
        // Set before the loop, so checkTimeout becomes active even if no type 0 wall is found.
        timerActive = true;

        for (int i = 0; i < walls.length; i++) {
            FireSprite w = walls[i];
            if (w == null)
                continue;
            if (w.type == 0) {
                w.douse( false );

                // Every type 0 wall sets the same deadline; with none, deadline keeps its earlier
                // value, which is 0 after construction.
                deadline = System.currentTimeMillis()
                         + 4 * FireSprite.riseDelay
                         * 40;
            } else if ( w.type == 1 ) {
                w.stage = (byte) 1;
            } else {
                // A type 2 wall becomes type 1 at stage 1 with frame 3.
                w.stage = (byte) 1;
                w.type = (byte) 1;
                w.frame = (byte) 3;
            }
        }
    }

    // === ACCESSORS ===
    public final Platform tileAt(int x, int y) 
    {
        // Java division truncates toward zero, so x from -39 to -1 maps to column 0 and still
        // returns a tile.
        int col = x / 40;
        int row = y / 40;
        if ((col < 0) || (col >= columns)) 
            return null;
        if ((row < 0) || (row >= rows))
            return null;
        return tiles[(col + (row * columns))];
    }

    public final FireSprite wallAt(int x, int y) 
    {
        int col = (x / 40) << 1;
        // The right half of a cell selects the second slot; x = 110 gives base 4, then 110 % 40 =
        // 30 >= 20 makes it 5.
        if (x % 40 >= 20) col++;
        int row = y / 40;
        if ((col < 0) || (col >= columns << 1)) return null;
        if ((row < 0) || (row >= rows)) return null;
        return walls[(col + (row * (columns << 1)))];
    }

    public final Sprite entityAt(int x, int y)
    {
        int col = x / 40;
        int row = y / 40;
        // Uses the same col | row << 8 key as loadLevel and does no bounds check.
        return (Sprite) entities.get(new Integer(col | row << 8));
    }

    public final byte terrainAt(int x, int y)
    {
        int col = x / 40;
        int row = y / 40;
        // No bounds check; coordinates outside the map can throw or read the wrong cell.
        switch (terrainCodes[col + row * columns])
        {
            // Terrain codes 7, 9 and 11 give class 2, codes 13, 15 and 17 give class 1, and any
            // other code gives 0.
            case 7:
            case 9: 
            case 11:
                return 2;
            case 13:
            case 15:
            case 17:
                return 1;
            default:
                break;
        }
        return 0;
    }

    /** Mode 0 only: counts one rescued person. */
    public final void countRescue() {
        if (levelType != 0) return;
        rescued++;
        // Marks the HUD so the new count appears in getStatus's text.
        Game.hud.dirty = true;
    }

    public final String getStatus() {
        switch (levelType) {
            case 0:
                // For 3 of 5 rescued this reads "3/5 " followed by the label.
                return rescued 
                    + "/" + rescueTotal 
                    + " " + Mid.game.rescueLabel;
            case 1:
                if (progress > 2) progress = 2;
                return progress 
                    + "/" + 2 
                    + " " + Mid.game.officeLabel;
            case 2:
                // The total shown is halfRows, not rows.
                return Mid.game.freefallLabel 
                    + " " + Game.avatar.getFloor() 
                    + "/" + halfRows;
        }
        // Level types outside 0..2 show nothing.
        return "";
    }

    public static void checkEnd() {
        if ( Mid.game.isTutorial() ) {
            Mid.game.advanceTutorial();
        }
    }

    /** Sets stage 1 on every type-1 wall in the current 6-row section. */
    public final void shutOffGas() 
    {
        for ( int y = 0; y < 6; y++ ) 
            for ( int x = 0; x < 12; x++ ) 
            {
                // Treats walls as rows of 12 slots, which matches the load layout only when the
                // map has 6 columns; section k covers rows 6k to 6k+5.
                FireSprite w = walls[
                    x + ( Game.hud.rowIndex 
                        * 6
                        + y ) 
                        * 12 ];
                if ( w != null
                     && w.type == 1 )
                    w.stage = 1;
            }
    }

    /** Spawns a Hydrant at the player's cell. */
    public final void addHydrant(Avatar player) 
    {
        int row, col;
        // The player's fixed-point position converted to pixels, then to its cell.
        col = Game.fromFixed(player.px) / 40;
        row = Game.fromFixed(player.py) / 40;

        Hydrant hydrant = new Hydrant( col, row );
        hydrants.addElement( hydrant );
        Mid.game.hydrantsPlaced++;
    }

    /** Adds a wall to the active list if not already present. */
    public final void queueWall(FireSprite wall) 
    {
        // contains() tests with equals(), so a wall already queued is not added twice.
        if ( !activeWalls.contains(wall) )
            activeWalls.addElement( wall );
    }

    /** Refreshes the hydrants on the given row and on the row paired
     *  with it (odd rows pair with the row above, even with the one below). */
    public final void updateHydrants( int row )
    {
        for ( int i = 0; i < hydrants.size(); i++ )
        {
            Hydrant next = (Hydrant) hydrants.elementAt( i );

            // Row 3 refreshes hydrants on rows 3 and 2, and row 4 refreshes rows 4 and 5.
            if ( ( row % 2 ) == 1 )
            {
                if ( next.row == row || next.row == row - 1 )
                    next.updateBounds();
            }
            else
            {
                if ( next.row == row || next.row == row + 1 )
                    next.updateBounds();
            }
        }
    }

    /** Returns true if any hydrant's hit list contains the given wall. */
    public final boolean hydrantHolds( FireSprite w )
    {
        // Linear scan that stops at the first hydrant whose hit list contains the wall.
        for ( int i = 0; i < hydrants.size(); i++ )
        {
            Hydrant h = (Hydrant) hydrants.elementAt( i );
            if ( h.hits.contains( w ) )
                return true;
        }
        return false;
    }
}
