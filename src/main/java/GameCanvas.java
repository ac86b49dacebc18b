/**
 * The engine of a match: it owns both fighters, the ActionController (controller), the
 * PlayerStateMachine (stateMachine), the Backdrop and the OpcodeDecoder, the tables the fighters' code
 * reads, and the frame loop. Player one is steered by key lines read from standard input, player
 * two by the computer. Nothing is drawn: images and sprites are handles with no pixels, and a
 * sound cue only keeps its id in lastCue.
 */
public final class GameCanvas {

    /** The ground line and the width of the stage, in pixels. */
    static final int GROUND = 40;
    /**
     * The camera is clamped to 0..STAGE-320, which is 960. Fighters start at 580 and 700, 60
     * pixels either side of the middle.
     */
    static final int STAGE = 1280;
    /** Health at the start of a round. */
    static final int FULL_HEALTH = 144;
    /** A round lasts 60 seconds of 30 frames; its end is shown for 3 seconds; 2 won rounds win the match. */
    static final int ROUND_FRAMES = 1800;
    /**
     * Counted down by runFrame once a round has a winner; nextRound runs when it reaches 0.
     */
    static final int ROUND_END_FRAMES = 90;
    static final int ROUNDS_TO_WIN = 2;
    /**
     * After round 5 nextRound ends the match even if nobody has two wins; the fighter with more
     * rounds wins, and equal counts give a draw.
     */
    static final int MAX_ROUNDS = 5;

    /** The words of an input line and the key bits they stand for. */
    static final String[] KEY_WORDS = {"up", "down", "right", "left", "lp", "mp", "hp", "lk", "mk", "hk", "s1", "s2", "s3"};
    /**
     * Matched to KEY_WORDS by index, so "lk" (index 7) sets 0x80. Punches are 0x10-0x40 and kicks
     * 0x80-0x200, which is why the mask 0x3f0 below means "any attack button".
     */
    static final int[] KEY_BITS = {1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x1000, 0x2000, 0x4000};

    Fighter playerOne;
    Fighter playerTwo;
    /**
     * The fighter that most methods here and in the helpers work on. Callers set it before a
     * fighter's calls and switch it between the two fighters.
     */
    Fighter activeFighter;
    ActionController controller;
    PlayerStateMachine stateMachine;
    Backdrop backdrop;
    OpcodeDecoder decoder;
    /**
     * Seeded with 1, so the same key lines always give the same match.
     */
    java.util.Random random = new java.util.Random(1);
    /** Frames since the match started. */
    int frame;
    /** World x of the left edge of the 320-pixel screen. */
    int cameraX;
    /** The last sound cue asked for. */
    int lastCue;
    /** Lines for the player: who won a round or the match. */
    java.util.List<String> messages = new java.util.ArrayList<>();
    /**
     * Once true, run stops reading lines and frees both fighters' resources.
     */
    boolean matchOver;
    /** The round being fought, the frames left on its clock, and the frames left of its end. */
    int round = 1;
    /**
     * Counted down one per frame by tickRoundClock; 1800 frames is 60 seconds at 30 frames a
     * second.
     */
    int roundClock = ROUND_FRAMES;
    /**
     * Frames left before the next round starts, loaded with ROUND_END_FRAMES when a round is
     * decided.
     */
    int roundEnd;
    /** The effect and projectile slots. */
    ExtendedState[] effects = new ExtendedState[4];
    /** Damage of a throw; the gauge a super needs. */
    static final int THROW_DAMAGE = 16;
    /**
     * resolveHit adds each landed hit's damage to the attacker's gauge up to this cap; isMoveReady
     * spends it all at once.
     */
    static final int GAUGE_FULL = 96;
    /** Points scored by player one and player two. */
    int[] score = new int[2];
    /** The pattern move checkCombo found last. */
    private byte pendingPattern;
    /**
     * Filled from resources.txt on the first resource call and kept for every later lookup.
     */
    private java.util.Map<String, int[]> resources;

    public static void main(String[] args) throws java.io.IOException {
        // Exit is called only for a nonzero code, so a normal end leaves the JVM to finish by
        // itself.
        int code = run(args, new java.io.BufferedReader(new java.io.InputStreamReader(System.in)), System.out);
        if (code != 0) {
            System.exit(code);
        }
    }

    /**
     * A match between the characters named in args, one frame a line of in: after each frame
     * its status line, then any message. 2 for arguments that name no two characters.
     */
    static int run(String[] args, java.io.BufferedReader in, java.io.PrintStream out) throws java.io.IOException {
        int[] characters = new int[2];
        for (int i = 0; i < 2; i++) {
            // A missing argument becomes -1, so it fails the check below like an unknown name.
            characters[i] = i < args.length ? characterOf(args[i]) : -1;
            // Fails for a count other than two, for an unknown character, or for player one
            // choosing above 7. Player two may be any character.
            if (args.length != 2 || characters[i] < 0 || i == 0 && characters[0] > 7) {
                System.err.println((args.length != 2 ? "usage: java -jar fighter.jar CHARACTER CHARACTER. "
                        : characters[i] < 0 ? "unknown character '" + args[i] + "'. "
                        : "player one steers characters 0-7 only. ")
                        + "The characters are: " + characterNames());
                // Returns before any game is built, so no frame is run.
                return 2;
            }
        }
        GameCanvas game = new GameCanvas(characters[0], characters[1]);
        String line;
        // matchOver is tested before readLine, so no line is consumed after the match ends; end of
        // input also stops the loop.
        while (!game.matchOver && (line = in.readLine()) != null) {
            game.runFrame(keysOf(line));
            // Each frame prints its status line first and then that frame's messages.
            out.println(game.status());
            for (String message : game.messages) {
                out.println(message);
            }
            // Clearing after printing shows each message once.
            game.messages.clear();
        }
        if (game.matchOver) {
            for (Fighter f : new Fighter[] {game.playerOne, game.playerTwo}) {
                // releaseResources is given each fighter through tempFighter, one after the other.
                game.tempFighter = f;
                game.stateMachine.releaseResources();
            }
        }
        return 0;
    }

    /** An index 0-11, or the NAME of the character's image file img_NAME.dat; -1 for neither. */
    static int characterOf(String arg) {
        for (int c = 0; c < ActionController.imageFiles.length; c++) {
            // The index must match exactly, so "03" does not select 3; the name is matched without
            // regard to case.
            if (arg.equals(String.valueOf(c)) || arg.equalsIgnoreCase(characterName(c))) {
                return c;
            }
        }
        return -1;
    }

    static String characterName(int character) {
        String file = ActionController.imageFiles[character][0];
        // Drops the four characters at each end, so "img_NAME.dat" gives NAME.
        return file.substring(4, file.length() - 4);
    }

    static String characterNames() {
        StringBuilder names = new StringBuilder();
        for (int c = 0; c < ActionController.imageFiles.length; c++) {
            // The list reads "0 NAME, 1 NAME, ...", with no comma before the first entry.
            names.append(c == 0 ? "" : ", ").append(c).append(' ').append(characterName(c));
        }
        return names.toString();
    }

    /** The key bits of one input line; an unknown word is reported and left out. */
    static int keysOf(String line) {
        int keys = 0;
        // A blank line splits into one empty word, which is skipped, so it means no keys held that
        // frame.
        for (String word : line.trim().split("\\s+")) {
            // Lower-casing lets "LP" and "lp" mean the same key.
            int i = java.util.Arrays.asList(KEY_WORDS).indexOf(word.toLowerCase());
            if (i >= 0) {
                // Words combine by OR: "up lp" gives 0x11, and a repeated word changes nothing.
                keys |= KEY_BITS[i];
            } else if (!word.isEmpty()) {
                System.err.println("unknown key '" + word + "'");
            }
        }
        return keys;
    }

    /** The frame number, then x, y, health, facing, action and phase of each fighter, then the projectiles in flight. */
    String status() {
        // For example "12 x=580 y=40 health=144 facing=1 action=0 phase=0 | x=700 ...", with
        // player one before the bar.
        String line = frame + " " + status(playerOne) + " | " + status(playerTwo);
        for (ExtendedState e : effects) {
            // Only active slots with effect type 3 or 4 (projectiles) are listed; dust and other
            // timed effects are not.
            if (e != null && e.active != 0 && (e.effectType == 3 || e.effectType == 4)) {
                line += " | projectile of " + playerName(e.owner) + " x=" + highHalf(e.posX);
            }
        }
        return line;
    }

    private static String status(Fighter f) {
        return "x=" + highHalf(f.posX) + " y=" + highHalf(f.posY) + " health=" + f.health + " facing=" + f.facing
                + " action=" + f.stateId + " phase=" + f.phase;
    }

    /** A match between two characters (0-11): player one is driven by keys, player two by the computer. */
    GameCanvas(int one, int two) {
        // The helpers take the engine itself, so they are built before any table they might read.
        controller = new ActionController(this);
        stateMachine = new PlayerStateMachine(this);
        backdrop = new Backdrop(this);
        decoder = new OpcodeDecoder(this);
        effectData = loadBytes("effectData");
        dataAt = rowsOf(loadBytes("dataAt"), 8);
        hurtFrames = rowsOf(loadBytes("hurtFrames"), 8);
        stepTable = readPackedEntry("stepTable");
        hitboxTable = readPackedEntry("hitboxTable");
        animFrames3 = loadBytes("animFrames3");
        // The four mask tables share one array, so a change to one is seen through all of them.
        frameIndex = resource("masks");
        blockTimer = frameIndex;
        selectMask = frameIndex;
        counterMask = frameIndex;
        animData = resource("animData");
        fontData = loadBytes("fontData");
        mediumSteps = loadBytes("musicData");
        bonusTable = resource("bonusTable");
        // Frame tables and move cursors come from one packed entry; the shared cursor at carries
        // the read position from tablesOf into cursorsOf.
        short[] moves = readPackedEntry("moves");
        int[] at = {0};
        moveDefs = cursorsOf(moves, at, tablesOf(moves, at));
        // altAnimations is the same array as moveDefs, not a separate copy.
        altAnimations = moveDefs;
        playerOne = newFighter(one, 0);
        playerTwo = newFighter(two, 1);
        playerOne.opponent = playerTwo;
        playerTwo.opponent = playerOne;
        // Only player one is marked human; every isPlayer test leaves player two on the computer's
        // branches.
        playerOne.isPlayer = 1;
        // activeFighter is pointed at each fighter before the controller calls made for it: player
        // one gets startMatch, player two gets setupCharacter and a first processFrame.
        activeFighter = playerOne;
        controller.loadPortraits(one, 0);
        controller.startMatch();
        activeFighter = playerTwo;
        controller.loadPortraits(two, 1);
        controller.setupCharacter(two);
        controller.processFrame(playerTwo);
        // Positions, health and stance are set only after both characters are loaded.
        startRound();
    }

    /** Both fighters at their start places, facing each other, with full health, in their stance. */
    void startRound() {
        for (Fighter f : new Fighter[] {playerOne, playerTwo}) {
            // Positions are 16.16 fixed point: 640 - 60 = 580 for player one and 700 for player
            // two, both standing on the ground line.
            f.posX = (STAGE / 2 + (f == playerOne ? -60 : 60)) << 16;
            f.posY = GROUND << 16;
            f.velX = 0;
            f.velY = 0;
            f.accelX = 0;
            f.accelY = 0;
            f.health = FULL_HEALTH;
            // Player one, on the left, gets facing 1 and player two facing 0; lastDir and side
            // start from the same value.
            f.facing = (byte) (f == playerOne ? 1 : 0);
            f.lastDir = f.facing;
            f.side = f.facing;
            f.wait = 0;
            f.airborne = 0;
            f.hitWall = 0;
            f.moveBits = 2;
            f.engineFlag = 1;
            // returnToStance is reached through activeFighter, so f is made active first.
            activeFighter = f;
            controller.returnToStance();
        }
        // The camera is placed only after both fighters have their start places.
        scrollCamera();
    }

    private Fighter newFighter(int character, int slot) {
        Fighter f = new Fighter();
        f.kind = (byte) character;
        f.playerIndex = slot;
        f.imageIds = new short[3];
        f.patterns = new byte[3][4];
        f.spreads = new byte[8];
        // Each character's reach comes from the reach resource by index; scrollCamera, carryHeld
        // and the gap tests use it.
        f.reach = resource("reach")[character];
        // loadBytes builds a new array on every call, so each fighter gets its own delayTable.
        f.delayTable = loadBytes("delayTable");
        return f;
    }

    /**
     * One frame: player one's keys; each fighter's update and its effects (player one through the
     * ActionController's tick, then processFrame for both); the push and the hits between the
     * fighters; then the round's judge.
     */
    void runFrame(int keys) {
        frame++;
        playerOne.prevKeys = playerOne.keysHeld;
        playerOne.keysHeld = (short) keys;
        // Only bits that are set now and were clear last frame: held up (0x1) plus a new lp gives
        // 0x11 held and 0x10 edge.
        playerOne.inputEdge = keys & ~playerOne.prevKeys;
        // Sides, relative keys and distance are refreshed before either fighter acts, so both read
        // this frame's layout.
        controller.assignSides();
        playerOne.lastDir = (byte) playerOne.side;
        playerTwo.lastDir = (byte) playerTwo.side;
        controller.updateRelativeKeys();
        controller.updateDistance();
        activeFighter = playerOne;
        // frozen spends one frame of hit-stop as a side effect, so player one's tick is skipped
        // while it counts down.
        if (!frozen(playerOne)) {
            controller.tick();
        }
        // Player one's processFrame runs even while frozen; player two's whole processFrame is
        // skipped instead.
        controller.processFrame(playerOne);
        // Runs with player one active, so it moves only player one's effects.
        tickAnimations();
        if (!frozen(playerTwo)) {
            controller.processFrame(playerTwo);
        }
        // updateDeltas, the mirror copies, the push and the hits all come after both fighters have
        // moved, so they see final positions.
        controller.updateDeltas();
        playerOne.mirror = playerOne.facing;
        playerTwo.mirror = playerTwo.facing;
        controller.pushApart();
        // Player one's hit on player two is judged before the reverse in the same frame.
        controller.applyHit(playerOne, playerTwo);
        controller.applyHit(playerTwo, playerOne);
        controller.decideRound();
        // The first frame with a winner sets roundOver and the end countdown and posts one
        // message; later frames fall to the else branch.
        if (roundWinner != 0 && roundOver == 0) {
            roundOver = 1;
            roundEnd = ROUND_END_FRAMES;
            // A negative roundWinner is a double knock-out; otherwise winnerSide 0 names player
            // one and timeUp picks "on time".
            messages.add("round " + round + ": " + (roundWinner < 0 ? "double knock-out"
                    : playerName(winnerSide == 0 ? playerOne : playerTwo) + " wins" + (timeUp != 0 ? " on time" : " by knock-out")));
        } else if (roundOver != 0 && --roundEnd == 0) {
            nextRound();
        }
        // resolveHit sets hitPause to 14; it falls by one each frame down to 0.
        if (hitPause != 0) {
            hitPause--;
        }
        // Each fighter's x at the end of the frame is kept for comparison on the next one.
        playerOne.prevPosX = playerOne.posX;
        playerTwo.prevPosX = playerTwo.posX;
    }

    /**
     * A fighter in hit-stop (wait) whose state does not count it down itself (standing, crouching,
     * turning, guarding) stands still this frame while the engine counts it.
     */
    private static boolean frozen(Fighter f) {
        int s = f.stateId;
        // Hit-stop is spent here only in states 0, 1, 3 and 4 and only for a fighter with health 0
        // or more; any other state counts its own wait.
        if (f.wait == 0 || f.health < 0 || s != 0 && s != 1 && s != 3 && s != 4) {
            return false;
        }
        // The wait falls by one frame, so a wait of 3 freezes the fighter for three frames.
        f.wait--;
        return true;
    }

    /** The next round, or the end of the match once a fighter has won the rounds it needs. */
    void nextRound() {
        // roundWinner 1 and 2 name a fighter; 0 and a double knock-out give no winner.
        Fighter winner = roundWinner == 1 ? playerOne : roundWinner == 2 ? playerTwo : null;
        // && binds before ||, so the match ends on a winner's second round or when round 5 is
        // done, whoever won it.
        if (winner != null && winner.roundsWon >= ROUNDS_TO_WIN || round >= MAX_ROUNDS) {
            Fighter best = playerOne.roundsWon > playerTwo.roundsWon ? playerOne
                    : playerTwo.roundsWon > playerOne.roundsWon ? playerTwo : null;
            messages.add(best == null ? "the match is a draw" : playerName(best) + " wins the match");
            matchOver = true;
            return;
        }
        round++;
        // The round state is cleared before startRound restores positions and health.
        roundWinner = 0;
        roundOver = 0;
        timeUp = 0;
        roundClock = ROUND_FRAMES;
        hitPause = 0;
        for (Fighter f : new Fighter[] {playerOne, playerTwo}) {
            f.reaction = 0;
            f.hitLock = 0;
            f.lastRange = 0;
            f.recoverTimer = 0;
            f.hitTimer = 0;
            // Links to a projectile or held fighter from the last round are dropped.
            f.linked = null;
        }
        startRound();
    }

    // ---- resources: src/main/resources/resources.txt, one "id: numbers" line per resource ----

    /** The values of a resource, by the id the fighters' code loads it with or by the name of an engine table. */
    int[] resource(Object id) {
        if (resources == null) {
            resources = new java.util.HashMap<>();
            try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
                    GameCanvas.class.getResourceAsStream("/resources.txt"), java.nio.charset.StandardCharsets.US_ASCII))) {
                String line;
                while ((line = in.readLine()) != null) {
                    int colon = line.indexOf(':');
                    // Lines without a colon and lines starting with # are skipped.
                    if (colon < 0 || line.startsWith("#")) {
                        continue;
                    }
                    String[] words = line.substring(colon + 1).trim().split("\\s+");
                    // An id with nothing after its colon gets an empty array, since splitting an
                    // empty string gives one empty word.
                    int[] values = new int[words[0].isEmpty() ? 0 : words.length];
                    for (int i = 0; i < values.length; i++) {
                        // A word that is not a decimal integer throws NumberFormatException out of
                        // resource.
                        values[i] = Integer.parseInt(words[i]);
                    }
                    // The id is trimmed; a later line with the same id replaces the earlier one.
                    resources.put(line.substring(0, colon).trim(), values);
                }
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        // String.valueOf lets the int id 12 and the string "12" find the same entry.
        int[] values = resources.get(String.valueOf(id));
        if (values == null) {
            // Every lookup of a missing id throws, so tables must exist for each id the code asks
            // for.
            throw new IllegalStateException("no resource " + id);
        }
        return values;
    }

    byte[] loadBytes(Object id) {
        int[] values = resource(id);
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Values are cut to their low 8 bits, so 200 becomes -56 and 256 becomes 0.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** values cut into equal rows. */
    static byte[][] rowsOf(byte[] values, int rows) {
        // Rows of values.length / rows entries; values.length must be a multiple of rows and at
        // least rows when not empty. For 16 values and 8 rows, value 5 goes to [2][1].
        byte[][] table = new byte[rows][values.length / rows];
        for (int i = 0; i < values.length; i++) {
            table[i / table[0].length][i % table[0].length] = values[i];
        }
        return table;
    }

    byte[] loadTable(int id) {
        // The three wrappers return what resource and loadBytes return; readIntArray and
        // loadPalette hand out the cached array itself, so changing it changes every later lookup.
        return loadBytes(id);
    }

    int[] loadPalette(int id) {
        return resource(id);
    }

    int[] readIntArray(int id) {
        return resource(id);
    }

    short[] readPackedEntry(Object id) {
        int[] values = resource(id);
        short[] shorts = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            // Values are cut to their low 16 bits, so 40000 becomes -25536.
            shorts[i] = (short) values[i];
        }
        return shorts;
    }

    // ---- images, sprites and sound: there is no screen or audio device, so these keep handles only ----

    private short handles;

    /** A blank image: the handle of image index of the named file, tinted by palette. */
    short loadImage(int index, String file, int palette, boolean keep) {
        // One counter numbers images and sprites alike from 1; the image arguments are not read.
        return ++handles;
    }

    short allocSprite(short image) {
        return ++handles;
    }

    void addSpriteFlags(short sprite, int flags) {
    }

    void setSpriteScale(short sprite, int scaleX, int scaleY) {
    }

    void releaseImage(short image) {
    }

    void releaseSound(int sound) {
    }

    /** A sound cue: 37-40 voices, 46 a wall thud, 47 a landing, and so on. Only its id is kept. */
    void playSound(Fighter f, int id) {
        lastCue = id;
    }

    // ---- a character's animations and tables: its packed entry (readPackedEntry) and int array ----

    /**
     * Builds the active fighter's animation groups into actionFrames from its packed entry:
     * the number of frame tables, each as rows, columns and the values row by row, then for every
     * group its number of cursors and each cursor's table and start row. The tables are kept in
     * spriteData. Then reads the fighter's int array: the gauge rows, the hit ranges (one row per
     * opponent character) and the six map row tables, each as a length and the values.
     */
    private void bindCharacter() {
        // next is a one-element array so tablesOf and each cursorsOf call move the same read
        // position along the packed entry.
        int[] next = {0};
        spriteData = tablesOf(activeFighter.packedData, next);
        // actionFrames must already be an array; its length sets how many cursor groups are read.
        for (int g = 0; g < actionFrames.length; g++) {
            actionFrames[g] = cursorsOf(activeFighter.packedData, next, spriteData);
        }
        int[] ints = activeFighter.intData;
        int at = 0;
        // Each block of the int array is a count followed by that many values, so the layout is
        // read strictly in order: gauge, 12 hit-range rows, then 6 map rows.
        gaugeData = new byte[ints[at++]];
        for (int i = 0; i < gaugeData.length; i++) {
            gaugeData[i] = (byte) ints[at++];
        }
        hitRanges = new short[12][];
        for (int row = 0; row < 12; row++) {
            hitRanges[row] = new short[ints[at++]];
            for (int i = 0; i < hitRanges[row].length; i++) {
                hitRanges[row][i] = (short) ints[at++];
            }
        }
        mapRows = new byte[6][];
        for (int row = 0; row < 6; row++) {
            mapRows[row] = new byte[ints[at++]];
            for (int i = 0; i < mapRows[row].length; i++) {
                mapRows[row][i] = (byte) ints[at++];
            }
        }
    }

    /** Frame tables from packed values at at[0]: their number, then each as rows, columns and the values row by row. */
    private static short[][][] tablesOf(short[] packed, int[] at) {
        // The first value is the number of tables; at[0] is advanced past every value read so the
        // caller can continue after them.
        short[][][] tables = new short[packed[at[0]++]][][];
        for (int t = 0; t < tables.length; t++) {
            // Java evaluates array dimensions left to right, so the row count is read before the
            // column count. The packed values 2, 3 then six values make a 2x3 table filled row by
            // row.
            tables[t] = new short[packed[at[0]++]][packed[at[0]++]];
            for (short[] row : tables[t]) {
                for (int c = 0; c < row.length; c++) {
                    row[c] = packed[at[0]++];
                }
            }
        }
        return tables;
    }

    /** Cursors from packed values at at[0]: their number, then each cursor's table and start row. */
    private static TableCursor[] cursorsOf(short[] packed, int[] at, short[][][] tables) {
        TableCursor[] cursors = new TableCursor[packed[at[0]++]];
        for (int c = 0; c < cursors.length; c++) {
            cursors[c] = new TableCursor();
            // Arguments are evaluated left to right, so each cursor reads its table index before
            // its start row.
            cursors[c].setTable(tables[packed[at[0]++]], packed[at[0]++]);
        }
        return cursors;
    }

    // The character loaders that setupCharacter picks by character all read the packed entry.

    void bindActionFrames() {
        bindCharacter();
    }

    void buildLayoutOne() {
        bindCharacter();
    }

    void buildLayoutTwo() {
        bindCharacter();
    }

    void buildLayoutThree() {
        bindCharacter();
    }

    void bindAnimSet5() {
        bindCharacter();
    }

    void bindAnimSet6() {
        bindCharacter();
    }

    void bindAnimSet7() {
        bindCharacter();
    }

    void loadLevelOne() {
        bindCharacter();
    }

    void loadLevelTwo() {
        bindCharacter();
    }

    void loadLevelThree() {
        bindCharacter();
    }

    void initSprites() {
        bindCharacter();
    }

    void loadLevel(int character) {
        bindCharacter();
    }

    /**
     * The effect animations that characters share (set 0 for characters 0 and 4, 3, 1 and 2, 4):
     * a cursor on the first row of each of the set's frame tables.
     */
    void loadFrames(int set) {
        if (animCache == null) {
            // Room for five shared sets, made on the first call; a set loaded again replaces the
            // earlier one.
            animCache = new TableCursor[5][];
        }
        short[] packed = activeFighter.packedData;
        animCache[set] = new TableCursor[] {new TableCursor()};
        // Reads the active fighter's first frame table: packed[0] is the table count, so rows and
        // columns are at 1 and 2 and the values start at 3.
        short[][] table = new short[packed[1]][packed[2]];
        for (int i = 0; i < table.length * table[0].length; i++) {
            // Row-major: with 3 columns, value i = 4 lands in row 1, column 1.
            table[i / table[0].length][i % table[0].length] = packed[3 + i];
        }
        animCache[set][0].setTable(table, 0);
    }

    // ---- 16.16 fixed point: the high half is the pixel ----

    static int highHalf(int value) {
        // An arithmetic shift, so the pixel rounds toward minus infinity: 0x00280000 gives 40 and
        // -1 gives -1.
        return value >> 16;
    }

    static int addHighHalf(int value, int pixels) {
        return value + (pixels << 16);
    }

    static int subHighHalf(int value, int pixels) {
        return value - (pixels << 16);
    }

    static int withHighHalf(int value, int pixels) {
        // Replaces the pixel and keeps the fraction: value 0x0005_8000 with pixels 40 gives
        // 0x0028_8000.
        return (pixels << 16) | (value & 0xffff);
    }

    TableCursor[][] actionFrames;
    byte[][] activeEffectFrames;
    byte[][][] activeEffectPieces;
    byte[][] activeFrameData;
    byte[][][] activeFramePieces;
    Object aiDelayTable;
    Object aiMoveTable;
    Object aiRangeTable;
    Object aiWeightTable;
    TableCursor[] altAnimations;
    TableCursor[][] altSpriteGroups;
    TableCursor[] animA;
    TableCursor[][] animCache;
    int[] animData;
    byte[][] animFrames;
    byte[] animFrames3;
    short overlapY;
    TableCursor[][] animTable1;
    TableCursor[][] animTable2;
    byte[][] animTables;
    TableCursor[][][] animations = new TableCursor[2][][];
    Object attackTable;
    int autoPlay;
    Object backgroundImage;
    Object blockSparkTable;
    int[] blockTimer;
    int[] bonusTable;
    int bothSpawned;
    short boxX1;
    short boxX2;
    short boxY1;
    short boxY2;
    short overlapX;
    int cameraSpeed;
    int cameraX2;
    int cancelFlag;
    byte[] scriptBytes;
    int decodeAgain;
    short[][] cardRects;
    short[] rawInput = new short[2];
    short[][][] collisionA;
    short[][][] collisionB;
    int comboCount;
    int comboCount4;
    int comboLock;
    Object comboTable;
    int[] counterMask;
    byte[][] crouchFrames;
    Object damageTable;
    byte[][] dataAt;
    Object defenseTable;
    byte[] effectData;
    byte[][] effectFrames;
    Object effectImages;
    byte[][][] effectPieces;
    int flagA;
    int roundOver;
    int flagL2;
    byte[] fontData;
    Object fontImage;
    int forceFall;
    int heldKeys;
    byte[][] frameData;
    int[] frameIndex;
    byte[][][] framePieces;
    byte[] frameSound = new byte[2];
    /**
     * The masks of lp, mp, hp, lk, mk and hk in that order, the same bits as KEY_BITS.
     */
    int[] buttonMasks = {0x10, 0x20, 0x40, 0x80, 0x100, 0x200};
    byte[] frameY = new byte[2];
    byte[] gaugeData;
    byte[][] gaugeRowsOne;
    byte[][] gaugeRowsTwo;
    Object guardMask;
    byte[] guardTable;
    int hCount;
    int hDelay;
    byte hStrength;
    int hStep;
    int hTimer;
    int hWait;
    int hitFlag;
    int hitPause;
    short[][] hitRanges;
    Object hitSparkTable;
    byte[] hitTable;
    short[] hitboxTable;
    Object hudImage;
    byte[][] hurtFrames;
    byte[] hurtTable;
    byte[][] idleFrames;
    ExtendedState lastEffect;
    int leadFlag;
    int timeUp;
    byte[][] mapRows;
    byte[][] mapRows0One;
    byte[][] mapRows0Two;
    byte[][] mapRows1Two;
    byte[][] mapRows2One;
    byte[][] mapRows2Two;
    byte[][] mapRows4One;
    byte[][] mapRows4Two;
    byte[][] mapRows5One;
    byte[] motionTable;
    TableCursor[] moveDefs;
    TableCursor[][] moveSets;
    byte[][] moveTable = new byte[16][2];
    byte[] mediumSteps;
    int nextA;
    int nextB;
    byte lastDamage;
    int[] palette;
    int pauseFrames;
    byte playerTurn;
    Object portraitImages;
    byte[] pushTable;
    short[] reachTable;
    Object reactionTable;
    int repeatFlag;
    byte savedStrength;
    int[] selectMask;
    Object shadowFrames;
    Object shadowImage;
    Object soundTable;
    Object specialTable;
    short[][][] spriteData;
    Object spriteFrames;
    Object spriteSheet;
    Object stageImage;
    Object stageOverlay;
    short[] startBonus;
    int stateDirty;
    int stepCount;
    short[] stepTable;
    Fighter tempFighter;
    Object textLines;
    Object textOffsets;
    Object textWidths;
    byte[] throwTable;
    int roundWinner;
    int winnerSide;
    int useFar;
    int vCount;
    int vDelay;
    byte vStrength;
    int vStep;
    int vTimer;
    int vWait;
    int viewportY;
    Object voiceTable;

    /**
     * The special-move scanner of a human's character, run every frame before its state (the
     * motion and charge inputs that start the specials of state 6).
     */
    void actSpecial() {
        Fighter f = activeFighter;
        // The computer's specials are not scanned; its script starts them instead.
        if (f.isPlayer == 0) {
            return;
        }
        switch (f.kind) {
            case 0:
            case 4:
                controller.scanPatterns();
                break;
            case 1:
            case 2:
                controller.updateInputTrackers();
                break;
            case 3:
                controller.scanCharges();
                break;
            case 5:
                controller.updateInputBuffers();
                break;
            case 6:
                // Character 6 looks only for a new press of s1 (0x1000), not for a held key.
                if ((f.inputEdge & 0x1000) != 0) {
                    controller.tryGrabMove();
                }
                break;
            default:
                // The other characters run their motion scripts only when cycle is 0.
                if (f.cycle == 0) {
                    controller.runMotionScripts();
                }
                break;
        }
    }

    /** Points for the player with index side. */
    void addScore(byte amount, int side) {
        // The byte is read unsigned, so a lastDamage of -56 scores 200.
        score[side] += amount & 0xff;
    }

    /** Its landing. */
    void advanceCollision() {
        Fighter f = activeFighter;
        // countdown 10 frames for the landing pose, with the thud cue 46.
        f.countdown = 10;
        playSound(f, 46);
        controller.placeAt(18, 1);
    }

    /** A knock-back slide moves by its step table, not by speed: nothing else moves the fighter. */
    void advancePhysics() {
    }

    /**
     * A free effect slot, fresh, or null when all are in use. A slot holds a projectile (effect
     * type 3 or 4, owned by its delegate) or a short-lived effect such as dust (its timer).
     */
    ExtendedState allocEffect() {
        for (int i = 0; i < effects.length; i++) {
            // A slot that is empty or no longer active is replaced by a new object, so nothing
            // from its last use remains; with all four active the caller gets null.
            if (effects[i] == null || effects[i].active == 0) {
                effects[i] = new ExtendedState();
                return effects[i];
            }
        }
        return null;
    }

    void applyMoveFlags(int buttons) {
        Fighter f = activeFighter;
        // Only the six attack bits count; direction and s1-s3 are dropped, and no button leaves
        // stance and variant as they were.
        buttons &= 0x3f0;
        if (buttons == 0) {
            return;
        }
        // Any punch bit gives stance 0, so a punch pressed together with a kick counts as the
        // punch.
        f.stance = (byte) ((buttons & 0x70) != 0 ? 0 : 1);
        int strengths = f.stance == 0 ? buttons >> 4 : buttons >> 7;
        // The lightest strength pressed wins: lp+hp (0x50) gives strengths 5 and variant 0; hp
        // alone gives 4 and variant 2.
        f.variant = (byte) ((strengths & 1) != 0 ? 0 : (strengths & 2) != 0 ? 1 : 2);
    }

    /** After a human's special starts nothing more is run; the CPU applies its command state. */
    void applyState() {
        if (activeFighter.isPlayer == 0) {
            stateMachine.applyState();
        }
    }

    /**
     * Moves a fighter by its speeds and then changes the speeds by its accelerations: posX by
     * velX and posY by velY (in 1/256 pixel), then velX by -accelX (braking, same sign as velX)
     * and velY by -accelY (gravity).
     */
    void applyVelocity(Fighter f) {
        // velX << 8 turns 1/256-pixel units into 16.16, so velX 256 moves one pixel a frame. The
        // position moves by the old speed before the accelerations change it.
        f.posX += f.velX << 8;
        f.posY += f.velY << 8;
        f.velX = (short) (f.velX - f.accelX);
        f.velY -= f.accelY;
    }

    /** The CPU's special of character 5: the move that state[1] names, in the row of its mode and stance. */
    void beginSpecial() {
        Fighter f = activeFighter;
        f.action = (byte) f.state[1];
        // Row 32 + 2*mode + stance: a crouching kick special (mode 1, stance 1) uses row 35, at
        // the column state[1] names.
        controller.placeAt(32 + 2 * f.mode + f.stance, f.action);
    }

    /** The CPU's short guard (guardType 2): the standing guard's end animation. */
    void beginShortGuard() {
        activeFighter.stateId = 4;
        // substep 0 restarts the guard state from its first step.
        activeFighter.substep = 0;
        controller.placeAt(10, 0);
    }

    /** The round clock, which decideRound runs first: once it runs out, timeUp marks a time-up. */
    void tickRoundClock() {
        // The clock stops once a winner is known or time is already up; from 1800 it reaches 0 on
        // the 1800th call.
        if (roundWinner == 0 && timeUp == 0 && --roundClock <= 0) {
            timeUp = 1;
        }
    }

    /** The engine's part of the CPU's frame: a new command when the last one has ended. */
    void beginUpdate() {
        refreshBlock();
    }

    /** A human pressed an attack button now; the CPU is free to act (no hit-stop, no locked move). */
    int canAct() {
        Fighter f = activeFighter;
        if (f.isPlayer != 0) {
            // A human needs a new attack button this frame, not one held from before.
            return (f.inputEdge & 0x3f0) != 0 ? 1 : 0;
        }
        // The computer acts only with no hit-stop and no locked move.
        return f.wait == 0 && f.moveLocked == 0 ? 1 : 0;
    }

    /**
     * A guard is wanted: the human holds the direction away from the opponent while the opponent
     * attacks (state 5 or 6) or has a projectile out; the CPU has its guard intent.
     */
    int wantsGuard() {
        Fighter f = activeFighter;
        if (f.isPlayer == 0) {
            return f.guardOrder;
        }
        Fighter o = f.opponent;
        // Relative key bit 8 is the direction away from the opponent; it counts only while the
        // opponent attacks or has a projectile out.
        return (f.relativeKeys & 8) != 0 && (o.stateId == 5 || o.stateId == 6 || o.linked != null) ? 1 : 0;
    }

    /** The opponent can be thrown: it is not in a hit reaction or the round's end. */
    int canThrow() {
        int s = activeFighter.opponent.stateId;
        // States 8, 9 and 10 are hits, guards and the round's end; any other state can be thrown.
        return s == 8 || s == 9 || s == 10 ? 0 : 1;
    }

    /**
     * The pattern move the active fighter asks for this frame, or 0: pattern 1 is a jump (the
     * human newly pressed up). It is kept for dash.
     */
    byte checkCombo() {
        Fighter f = activeFighter;
        // Always 0 for the computer; a human gets 1 only on the frame up is newly pressed.
        pendingPattern = (byte) (f.isPlayer != 0 && (f.inputEdge & 1) != 0 ? 1 : 0);
        return pendingPattern;
    }

    /** 1 while the CPU is being hit (in a hit reaction). */
    int checkHit() {
        int s = activeFighter.stateId;
        // States 8 (hit) and 9 (guard) both count as being hit.
        return s == 8 || s == 9 ? 1 : 0;
    }

    /** Whether the attack box of a's record meets the body box of t. */
    int checkHitBoxes(Fighter a, Fighter t, byte[] record) {
        // The record is a's attack box; t's body box is the map row 0 entry of its current frame.
        return controller.checkReach(a, t, record, getFrameData(t));
    }

    /** The button group (stance 0 punches, 1 kicks) and strength (variant) of the buttons pressed now. */
    void checkMoveFlags() {
        if (activeFighter.isPlayer != 0) {
            // A human's strength comes from the buttons pressed this frame; the computer's is set
            // by its own commands.
            applyMoveFlags(activeFighter.inputEdge);
        }
    }

    /** A random roll against the mask of the CPU's level: bit (random & 31) of masks[maskIndex]. */
    int checkRandomMask(int[] masks) {
        // One bit of masks[maskIndex] chosen at random from 32, so a mask with 8 bits set succeeds
        // a quarter of the time.
        return masks[activeFighter.maskIndex] >>> (random.nextInt() & 31) & 1;
    }

    /** Entering the wait tier: the sub tier that it would replace starts over. */
    void restartSubTier() {
        // Index 1 because byte 0 of a script stream is its header.
        activeFighter.subIndex = 1;
    }

    /** Takes the fighter's pending knockdown request, if any. */
    int takeKnockdownRequest() {
        Fighter f = activeFighter;
        int pending = f.pending;
        // Reading clears the request, so a second call in the same frame returns 0.
        f.pending = 0;
        return pending;
    }

    /** Reaction 13's landing: on the ground the fighter stops its fall (stall 0) with a thud. */
    void landFromDrop() {
        Fighter f = activeFighter;
        // The landing counts only while falling; stall 0 ends the drop and the thud plays once.
        if (f.velY < 0 && hasLanded() != 0) {
            f.stall = 0;
            playSound(f, 46);
        }
        controller.tickTimer();
    }

    /** An opcode read in the sub tier is passed over. */
    void dispatchOpcode(int op) {
        // decodeAgain 1 asks the decoder for another opcode rather than acting on this one.
        decodeAgain = 1;
    }

    /** Starts the guard (state 4) standing or crouching as the keys held say. */
    void enterBlock() {
        activeFighter.stateId = 4;
        activeFighter.substep = 0;
        // Guard step 0; startStep picks the standing or crouching form from the keys.
        controller.startStep((byte) 0);
    }

    void enterCounter() {
        enterBlock();
    }

    /** Starts the normal move that a move selector has set up: state 5 of the fighter's character. */
    void startNormalMove() {
        Fighter f = activeFighter;
        f.stateId = 5;
        f.phase = 0;
        f.substep = 0;
        f.wait = 0;
        // moveLocked 1 makes canAct false for the computer until the move frees it.
        f.moveLocked = 1;
        // Bit 1 of pose is set without touching the other bits.
        f.pose |= 2;
        // The opponent's chainFlag is cleared at each new move; startReaction sets it when a hit
        // lands.
        f.opponent.chainFlag = 0;
        // stepCount counts this move's frames from 0.
        stepCount = 0;
    }

    /** Knocks the active fighter down (hit reaction 7). */
    void enterKnockdown() {
        // Reaction 7 at strength 1, as a hit (state 8), not a guard.
        startReaction(activeFighter, 7, 1, 8);
    }

    /** State kind 0 of a reaction is ActionController.runActionStep's reactions 0-19. */
    void enterMode0() {
        controller.runActionStep();
    }

    /** State kinds 1 and 2 have no reactions of their own: they play as kind 0's. */
    void enterMode1() {
        controller.runActionStep();
    }

    void enterMode2() {
        controller.runActionStep();
    }

    /** Character 7's held move goes on (0) while its button is held or its command holds, else ends (-1). */
    int evaluateHold() {
        Fighter f = activeFighter;
        // A human holds the move by keeping any attack button down; the computer by its holdFlag.
        // Either way 0 goes on and -1 ends.
        return (f.isPlayer != 0 ? f.keysHeld & 0x3f0 : f.holdFlag) != 0 ? 0 : -1;
    }

    /** The fighter takes part in the push and the hits from now on. */
    void finishSetup() {
        activeFighter.engineFlag = 1;
        activeFighter.inPlay = 1;
    }

    /** The held opponent is let go. */
    void releaseHeld() {
        // The hold lasts as long as the opponent's wait, so a wait of 0 frees it at once and makes
        // isInterrupted true.
        activeFighter.opponent.wait = 0;
    }

    /** The projectile leaves on the release frame (high byte 1 of the frame code). */
    void fireProjectile() {
        Fighter f = activeFighter;
        // Only the high byte is tested, so frame codes 0x0100 to 0x01ff all fire. The phase then
        // moves on, so one animation fires once.
        if ((f.frameCode & 0xff00) == 0x100) {
            launchProjectile();
            f.phase++;
        }
        controller.tickTimer();
    }

    void flashScreen() {
    }

    /** The sub tier hands back to the other tiers (the scripts use none). */
    void flushSub() {
        // Leaving the sub tier and decoding again lets the next opcode come from the main or alt
        // stream.
        activeFighter.subActive = 0;
        decodeAgain = 1;
    }

    /**
     * A fighter's body box in its current frame: x offset, y offset, half width, half height
     * (the map row 0 entry that the low byte of the frame's frameAux names).
     */
    byte[] getFrameData(Fighter f) {
        byte[][] boxes = f.playerIndex == 0 ? mapRows0One : mapRows0Two;
        // The low byte of frameAux picks the box; a value past the last entry wraps by the table
        // length, so 9 with 8 boxes picks box 1.
        return boxes[(f.frameAux & 0xff) % boxes.length];
    }

    /** The side command 2 walks to: toward the opponent to close in, away to back off (1 larger x). */
    byte getHitFlags() {
        Fighter f = activeFighter;
        // toward is 1 when the opponent stands at the larger x.
        int toward = highHalf(f.opponent.posX) > highHalf(f.posX) ? 1 : 0;
        // A negative targetY backs away, so the side is reversed.
        return (byte) (f.targetY >= 0 ? toward : toward ^ 1);
    }

    /**
     * The attack of a fighter's current frame, or null: a frame that hits names its attack in
     * cursor.state[3] (1 for the first of the fighter's map row 4 records, 0 for none). A record
     * holds x offset, y offset, half width, half height, damage, range id, guarded damage,
     * strength, type (0 high, 1 body, 2 knockdown), -, guard height (0 mid, 1 low, 2 overhead) and
     * class.
     */
    byte[] getAttack(Fighter f) {
        byte[][] records = f.playerIndex == 0 ? mapRows4One : mapRows4Two;
        // Index 1 names records[0]; 0 and any value past the table give no attack.
        int i = f.cursor.state[3] & 0xff;
        return records == null || i == 0 || i > records.length ? null : records[i - 1];
    }

    /** The screen edge a fighter is pinned at: 1 the left, 2 the right. */
    int getYOffset(Fighter f) {
        return f.hitWall;
    }

    /**
     * Starts a jump: state 2 at phase 0 with the jump's vertical speed and gravity (hitboxTable
     * entries 14 and 15). The squat frames of animation row 4 run until the take-off frame; a
     * human picks forward or back with a direction held in the first frames of the flight, the
     * CPU jumps forward.
     */
    void startJump() {
        Fighter f = activeFighter;
        f.stateId = 2;
        f.phase = 0;
        f.substep = 0;
        f.velX = 0;
        f.accelX = 0;
        // Jump speed and gravity come from hitboxTable 14 and 15; a human's horizontal speed stays
        // 0 here until the flight chooses one.
        f.velY = hitboxTable[14];
        f.accelY = hitboxTable[15];
        f.pose |= 2;
        if (f.isPlayer == 0) {
            // The computer's jump speed is +hitboxTable[16] for facing 0 and negative otherwise.
            f.velX = (short) (f.facing == 0 ? hitboxTable[16] : -hitboxTable[16]);
        }
        // Row 4 at column 2 or 3, chosen by facing.
        controller.placeAt(4, 2 + f.facing);
    }

    static void idleHookA() {
    }

    static void idleHookB() {
    }

    /** The CPU's set-up for the match: its script, the level of its random choices and a clear command slot. */
    void initPlayerState() {
        Fighter f = activeFighter;
        if (f.isPlayer != 0) {
            return;
        }
        // Each character's scripts are the resources cpuMainN and cpuAltN, with N its index.
        f.mainBytes = loadBytes("cpuMain" + f.kind);
        f.altBytes = loadBytes("cpuAlt" + f.kind);
        f.subStream = new byte[1];
        f.curLen = f.mainBytes.length;
        // lenLimit -1 until rewind sets it to curLen.
        f.lenLimit = -1;
        // maskIndex 1 picks the row of the random masks used by checkRandomMask.
        f.maskIndex = 1;
        f.queueKind = 0;
    }

    /** A jump is wanted: the human holds up, the CPU has its jump intent. */
    int wantsJump() {
        Fighter f = activeFighter;
        // A human's up is held, not only new, so holding up keeps asking for a jump.
        return f.isPlayer != 0 ? f.keysHeld & 1 : f.stunFlag;
    }

    /** A hold ends when the round is over or the opponent has been released (holdOpponent holds it by its wait). */
    int isInterrupted() {
        // A hold also ends the moment the round is decided.
        return roundOver != 0 || activeFighter.opponent.wait == 0 ? 1 : 0;
    }

    /** A super can't start while the fighter may not start a special. */
    int isMoveBlocked(byte move) {
        return shouldWait();
    }

    /**
     * The gauge: 0 when it is full, and the super it pays for then empties it; otherwise nonzero
     * (the gauge fills as the fighter's hits land).
     */
    int isMoveReady(byte move) {
        Fighter f = activeFighter;
        // Below full nothing is spent; at full the whole gauge is spent even though only the ready
        // answer was asked.
        if (f.gauge < GAUGE_FULL) {
            return 1;
        }
        f.gauge = 0;
        return 0;
    }

    /** A hold squeezes every eighth frame of its countdown. */
    int isSqueezeFrame() {
        // True when countdown is a multiple of 8, such as 16, 8 and 0.
        return (activeFighter.countdown & 7) == 0 ? 1 : 0;
    }

    /** A dash keeps the direction it was given only at a screen edge; elsewhere its facing decides. */
    int keepsDirection() {
        return activeFighter.hitWall != 0 ? 1 : 0;
    }

    /** 1 while its animation still runs. */
    int linkedActionRunning(int sensor) {
        controller.tickTimer();
        // The animation is advanced one frame before the test, so the frame that ends it already
        // returns 0.
        return activeFighter.frameCode < 0 ? 0 : 1;
    }

    /** Tells the player of a knockdown (code -1) or a knock-out (code -3) that fighter f scored. */
    void logMove(Fighter f, byte code) {
        // Any code other than -1 is reported as a knock-out.
        messages.add(playerName(f) + (code == -1 ? " knocks the opponent down" : " knocks the opponent out"));
    }

    /** A special has started: the frames of the normal move it cancels are counted from 0 again. */
    void markMoved() {
        stepCount = 0;
    }

    /** Moves a fighter by its horizontal speed only. */
    static void moveByVelocity(Fighter f) {
        f.posX += f.velX << 8;
    }

    /**
     * Two fighters on the ground that overlap are pushed apart by the overlap: a fighter that
     * stood still keeps its place and the one that walked in is pushed back; otherwise both move
     * half the way.
     */
    void pushByOverlap() {
        // Halving rounds down, so with an odd overlap of 7 player one moves 3 pixels and player
        // two 4.
        int half = overlapX >> 1;
        // Player one alone moved: it takes the whole overlap and player two stays. The reverse
        // gives half 0.
        if (playerTwo.deltaX == 0 && playerOne.deltaX != 0) {
            half = overlapX;
        } else if (playerOne.deltaX == 0 && playerTwo.deltaX != 0) {
            half = 0;
        }
        // Player one always moves toward smaller x and player two toward larger x.
        playerOne.posX = subHighHalf(playerOne.posX, half);
        playerTwo.posX = addHighHalf(playerTwo.posX, overlapX - half);
    }

    static void onPlayerSpecial() {
    }

    /** The value a script compares with its operand: the CPU's own health. */
    int ownHealth() {
        // A negative health reads as a large value through the mask: -5 gives 65531.
        return activeFighter.health & 0xffff;
    }

    /** The entry pose. */
    void playStance() {
        controller.placeAt(1, 0);
    }

    /**
     * A throw's hit (kind, side, reaction): the opponent, turned to side, takes hit reaction
     * reaction with the throw's damage (a held or thrown reaction for 12 to 15).
     */
    void throwHit(int kind, int dir, int reaction) {
        // A throw is spawnEffect at strength 2, in place (0, 0), with the thud cue 46.
        spawnEffect(kind, dir, reaction, 2, 0, 0, 46);
    }

    void pressButtons(int buttons) {
        applyMoveFlags(buttons);
    }

    /** Nonzero once the active fighter has come down to the ground (y 40): it then stands on it. */
    int hasLanded() {
        Fighter f = activeFighter;
        // y grows upward, so any height above 40 is still in the air.
        if (highHalf(f.posY) > GROUND) {
            return 0;
        }
        // Landing snaps the fighter to the ground line and stops its vertical speed, so it never
        // sinks below.
        f.posY = GROUND << 16;
        f.velY = 0;
        return 1;
    }

    /**
     * A rising throw's flight: the fighter moves by its speeds in state[12] (x) and state[14] (up),
     * 16.16 pixels a frame, and state[15] pulls the upward speed down; its sign tells falling.
     */
    int risingThrowFlight() {
        Fighter f = activeFighter;
        // state[12] and state[14] are added straight to 16.16 positions, so 65536 is one pixel a
        // frame; state[15] is added to the upward speed each frame.
        f.posX += f.state[12];
        f.posY += f.state[14];
        f.state[14] += f.state[15];
        return f.state[14];
    }

    /** The raw input a move selector works from, kept for the fighter's player. */
    void recordInput(int input) {
        // Kept per player index, so the two fighters never overwrite each other's input.
        rawInput[activeFighter.playerIndex] = (short) input;
    }

    /**
     * The CPU fetches its next command when it has none (queueKind 0): the script is decoded up
     * to the next parameter group, which latchCommand latches as the command.
     */
    void refreshBlock() {
        Fighter f = activeFighter;
        // Humans and a computer with a command still queued skip this.
        if (f.isPlayer != 0 || f.queueKind != 0) {
            return;
        }
        // The script's sensor values are filled before decoding, so its tests see this frame's
        // positions.
        sense(f);
        decoder.beginDecode();
        // The next command's kind and alt state are set before latchCommand takes them.
        f.nextQueueKind = 1;
        f.nextAltState = 0;
        stateMachine.latchCommand();
        stateDirty = 0;
    }

    /** Nothing is drawn, so a fighter's sprites need no refresh when it lands from a knockdown. */
    void refreshSprites() {
    }

    /** After the entry pose, back to the stance. */
    void refreshStatus() {
        if (activeFighter.isPlayer != 0) {
            // A human returns to its stance; the computer's hold is let go so its script
            // continues.
            controller.returnToStance();
        } else {
            stateMachine.releaseHold();
        }
    }

    /** The CPU's guard: state 4, standing or crouching by its guardType. */
    void enterCpuGuard() {
        activeFighter.stateId = 4;
        activeFighter.substep = 0;
        // Guard animation 0; startGuardAnim picks the standing or crouching form.
        stateMachine.startGuardAnim((byte) 0);
    }

    /** Entering the wait tier drops the script's escape flag. */
    void clearEscapeFlag() {
        activeFighter.escapeFlag = 0;
    }

    /** Character 8 on a rematch: straight back to the stance. */
    void resetMode() {
        stateMachine.resetToIdle();
    }

    /** Reaction 13 (a fighter dropped from a hold): it falls. */
    void fallFromHold() {
        applyVelocity(activeFighter);
    }

    /**
     * A human's attack in the air: with a button newly pressed the character's air move selector
     * runs. 1 when it placed an air move, 2 when it took an air throw (state 5), else 0.
     */
    int airAttack() {
        Fighter f = activeFighter;
        // Without a new attack button no air move is tried and the result is 0.
        if ((f.inputEdge & 0x3f0) == 0) {
            return 0;
        }
        int result;
        switch (f.kind) {
            case 0:
            case 4:
                result = controller.pickAirMove();
                break;
            case 1:
            case 2:
                result = controller.tryAir();
                break;
            case 3:
                result = controller.tryAirAttack();
                break;
            case 5:
                result = controller.updateAirAction();
                break;
            case 6:
                result = controller.selectAirMove();
                break;
            default:
                result = controller.tryBeginAirAttack();
                break;
        }
        // A negative selector result or a switch to state 5 means an air throw (2); any other
        // nonzero result means an air move (1).
        return result < 0 || f.stateId == 5 ? 2 : result != 0 ? 1 : 0;
    }

    /**
     * A hit lands: a target guarding (state 4) in the right posture takes the guarded damage and
     * slides back (hitTimer 1: no score); otherwise it takes the damage and a hit reaction by its
     * posture and the attack's type, and the score amount is the damage. A target whose health
     * drops below 0 is knocked down and stays down.
     */
    void resolveHit(Fighter a, Fighter t, byte[] record) {
        // The strength of the reaction is clamped to 0..2 whatever the record holds.
        int strength = Math.max(0, Math.min(2, record[7]));
        boolean crouching = t.stateId == 1 || t.cursor.state[12] != 0;
        // A fighter counts as airborne by its flag or by standing above the ground line.
        boolean airborne = t.airborne != 0 || highHalf(t.posY) > GROUND;
        // Every hit, guarded or not, starts 14 frames of hit pause.
        hitPause = 14;
        // An airborne target is never judged as guarding.
        if (!airborne && guards(a, t, record)) {
            // Guarded damage never takes health below 0, so a guard can't knock a fighter out. A
            // guard against damage 5 at health 3 leaves 0.
            t.health = Math.max(0, t.health - (record[6] & 0xff));
            t.hitTimer = 1;
            startReaction(t, crouching ? 3 : 5, 0, 9);
            return;
        }
        int damage = record[4] & 0xff;
        // Unguarded damage may take health below 0; health 10 hit for 20 becomes -10, which
        // selects the knock-out branch below.
        t.health -= damage;
        // The attacker's gauge grows by the damage dealt, capped at GAUGE_FULL.
        a.gauge = Math.min(GAUGE_FULL, a.gauge + damage);
        lastDamage = (byte) damage;
        t.hitTimer = 0;
        int kind;
        if (t.health < 0) {
            // A knock-out is always reaction 7 at strength 2.
            kind = 7;
            strength = 2;
        } else if (airborne) {
            // In the air a light hit (strength 0) gives reaction 8 and anything heavier reaction
            // 7.
            kind = strength == 0 ? 8 : 7;
        } else if (record[8] == 2) {
            kind = 7;
        } else if (crouching) {
            kind = 4;
        } else {
            // Standing: type 0 (high) gives reaction 0; type 1 (body) gives reaction 1.
            kind = record[8] == 0 ? 0 : 1;
        }
        startReaction(t, kind, strength, 8);
    }

    /** Back to the start of the CPU's script streams (index 1; byte 0 is a header). */
    void rewind() {
        Fighter f = activeFighter;
        // The alt and sub tiers are left, so decoding starts again from the main stream.
        f.mainIndex = 1;
        f.altIndex = 1;
        f.altActive = 0;
        f.subActive = 0;
        f.lenLimit = f.curLen;
    }

    /** Once the round is over a fighter in its stance only keeps its animation going. */
    void runCommand() {
        controller.tickTimer();
    }

    /**
     * The camera follows the middle of the two fighters, but never so far that one of them would
     * be pushed out of the 320-pixel screen, and never past the stage's ends.
     */
    void scrollCamera() {
        int x1 = highHalf(playerOne.posX);
        int x2 = highHalf(playerTwo.posX);
        // low keeps the right fighter's front inside the 320-pixel screen and high keeps the left
        // one's back inside it.
        int low = Math.max(x1 + playerOne.reach, x2 + playerTwo.reach) - 320;
        int high = Math.min(x1 - playerOne.reach, x2 - playerTwo.reach);
        // Example: fighters at 600 and 700 with reach 20 give low 400, high 580 and a centre of
        // 490, so the camera is at 490. When low passes high, the max makes low win.
        int x = Math.max(low, Math.min(high, (x1 + x2) / 2 - 160));
        // Finally the camera is held between 0 and 960 so the screen stays on the stage.
        cameraX = Math.max(0, Math.min(STAGE - 320, x));
    }

    /** Moves the cursor of the tier being read to just after the next byte equal to label. */
    void seekScriptLabel(int label) {
        Fighter f = activeFighter;
        // The sub tier is searched first, then alt, then main, matching the tier that is reading.
        byte[] script = f.subActive != 0 ? f.subStream : f.altActive != 0 ? f.altBytes : f.mainBytes;
        int at = f.subActive != 0 ? f.subIndex : f.altActive != 0 ? f.altIndex : f.mainIndex;
        // The label must occur at or after the cursor; the cursor then rests on the byte after it.
        while ((script[at] & 0xff) != label) {
            at++;
        }
        at++;
        if (f.subActive != 0) {
            f.subIndex = (short) at;
        } else if (f.altActive != 0) {
            f.altIndex = (short) at;
        } else {
            f.mainIndex = (short) at;
        }
    }

    /**
     * The continuation of the CPU's walk commands: command 1 ends when it has reached targetX,
     * command 2 when the gap to the opponent has reached targetY (approach while positive,
     * back away while negative).
     */
    void setDefeated() {
        Fighter f = activeFighter;
        int x = highHalf(f.posX);
        if (f.cmdKind == 1) {
            // moveBits 0 walks toward smaller x and stops at or below targetX; any other value
            // walks the other way.
            if (f.moveBits == 0 ? x <= f.targetX : x >= f.targetX) {
                stateMachine.endAction();
            }
        } else if (f.cmdKind == 2) {
            // The gap counts from the opponent's reach and never goes below 0.
            int gap = Math.max(0, Math.abs(highHalf(f.opponent.posX) - x) - f.opponent.reach);
            // targetY 30 ends once the gap is 30 or less; -50 ends once it is 50 or more. A
            // targetY of 0 ends at once, since every gap is at least 0.
            if (f.targetY > 0 ? gap <= f.targetY : gap >= -f.targetY) {
                stateMachine.endAction();
            }
        }
    }

    /** The camera follows a push between the fighters by amount pixels. */
    void scrollCameraBy(int amount) {
        // The same clamp to 0..960 as scrollCamera.
        cameraX = Math.max(0, Math.min(STAGE - 320, cameraX + amount));
    }

    /** The held opponent is kept (its hit-stop) for the hold's time. */
    void holdOpponent(int frames, int squeezes) {
        // 4 squeezes of 8 frames hold the opponent for 32 frames.
        activeFighter.opponent.wait = frames * squeezes;
    }

    /** The round-end family's flight: restart stays 1 until the fighter lands. */
    void settleStep() {
        Fighter f = activeFighter;
        applyVelocity(f);
        // inFlight becomes 0 only on the frame the falling fighter reaches the ground.
        f.inFlight = f.velY < 0 && hasLanded() != 0 ? 0 : 1;
    }

    static void shakeScreen() {
    }

    /** 1 while the active fighter may not start a special: in hit-stop, in the air, or in state 6 or later. */
    int shouldWait() {
        Fighter f = activeFighter;
        // Any one of the three blocks a special; state 6 and above covers specials already running
        // and hit reactions.
        return f.wait != 0 || f.airborne != 0 || f.stateId >= 6 ? 1 : 0;
    }

    /**
     * The same hit, with the opponent moved by (dx, dy) pixels first and the cue sound. Bit 7 of
     * reaction is a flag that no reaction reads.
     */
    void spawnEffect(int kind, int dir, int reaction, int strength, int dx, int dy, int sound) {
        Fighter f = activeFighter;
        Fighter o = f.opponent;
        // An opponent locked against hits or already in a hit or guard takes nothing.
        if (o.hitLock != 0 || o.stateId == 8 || o.stateId == 9) {
            return;
        }
        // The opponent faces dir, which sets the way its reaction knocks it.
        o.facing = (byte) dir;
        o.posX = addHighHalf(o.posX, dx);
        o.posY = addHighHalf(o.posY, dy);
        // Damage is THROW_DAMAGE plus kind, so kind 2 takes 18, which is also scored for the
        // thrower.
        o.health -= THROW_DAMAGE + kind;
        lastDamage = (byte) (THROW_DAMAGE + kind);
        addScore(lastDamage, f.playerIndex);
        playSound(o, sound);
        // Masking to 7 bits drops the flag bit, so reaction 0x8d plays as 13.
        startReaction(o, reaction & 0x7f, strength, 8);
    }

    /** One squeeze of a hold (character 2's grab): damage to the held opponent; 1 when it lands. */
    int squeezeHeld(int damage, int dx, int dy, int dvx, int sound) {
        Fighter o = activeFighter.opponent;
        // Nothing is done to a fighter already knocked out.
        if (o.health < 0) {
            return 0;
        }
        // Integer halving: a squeeze of 5 takes 2.
        o.health -= damage / 2;
        playSound(o, sound);
        return 1;
    }

    void startFlash() {
    }

    /** The special of character 7 (sensor k): its pose in row 38. */
    void startLinkedAction() {
        Fighter f = activeFighter;
        f.phase++;
        // The voice is 37 to 40, from the low two bits of variant.
        playSound(null, 37 + (f.variant & 3));
        controller.placeAt(38, f.state[4]);
    }

    /** Starts a pattern move: pattern 1 is the jump. */
    void startPattern(byte pattern) {
        if (pattern == 1) {
            startJump();
        }
    }

    /** Band 2 of characters 0 and 4: a spinning move (row 39 at its strength) that travels forward in the air. */
    void startSlide() {
        // 640 is 2.5 pixels a frame forward and 768 is 3 pixels up, under gravity 40.
        startFlight(640, 768, 40, 39);
    }

    /** Band 0 of the specials of characters 0 and 4 (stepSpecialMove): the projectile pose of its strength. */
    void startSpecialMove2() {
        startSpecialPose(38);
    }

    /** A special's first phase: its voice and the pose of its strength in row. */
    private void startSpecialPose(int row) {
        Fighter f = activeFighter;
        f.phase++;
        // The voice is 37 plus the strength, so 37 to 39.
        playSound(null, 37 + f.variant);
        controller.placeAt(row, f.variant);
    }

    /** A special that flies: forward at speedX and up at speedY under gravity, in its pose of row. */
    private void startFlight(int speedX, int speedY, int gravity, int row) {
        Fighter f = activeFighter;
        // facing 1 flies toward larger x, facing 0 toward smaller x.
        f.velX = (short) (f.facing != 0 ? speedX : -speedX);
        f.accelX = 0;
        f.velY = speedY;
        f.accelY = gravity;
        f.airborne = 1;
        startSpecialPose(row);
    }

    /** The CPU's attack: state 5 with mode 0 standing or 1 crouching, at the strength its command chose. */
    void startStun(int crouching) {
        Fighter f = activeFighter;
        f.mode = (byte) crouching;
        f.action = 0;
        // Both command slots take the chosen strength and the third is cleared before the move
        // starts.
        f.state[0] = f.variant;
        f.state[1] = f.variant;
        f.state[2] = 0;
        startNormalMove();
    }

    /** The hold's start: a cue. */
    void startHoldCue(int cue) {
        playSound(null, cue);
    }

    /** Band 1 of characters 0 and 4: a rising move (row 41 at its strength), flown until it lands. */
    void startWalk() {
        // Rises at 6, 7 or 8 pixels a frame by strength, under gravity 96.
        startFlight(384, 1536 + 256 * activeFighter.variant, 96, 41);
    }

    /** Character 7's guided flight: its horizontal speed turns toward target by step, then it moves. */
    static void steer(Fighter f, Fighter target, byte step) {
        // The speed grows by step toward the target's side every frame and is never braked, so it
        // swings past and back.
        f.velX += highHalf(target.posX) > highHalf(f.posX) ? step : -step;
        f.posX += f.velX << 8;
        f.posY += f.velY << 8;
        f.velY -= f.accelY;
    }

    /**
     * The CPU's scripted air attack once in range: its air row (36 for punches, 37 for kicks) at
     * its strength. Below 16 pixels above the ground it lands instead (-1).
     */
    int stepCount() {
        Fighter f = activeFighter;
        // Measured in whole pixels above the ground line: y 50 is 10 above, so it lands instead.
        if (highHalf(f.posY) - GROUND < 16) {
            return -1;
        }
        playSound(null, 37 + f.variant);
        // Row 36 for punches (stance 0) and 37 for kicks, at the strength's column.
        controller.placeAt(36 + f.stance, f.variant);
        return 0;
    }

    void stepCrouching() {
        controller.returnToCrouch();
    }

    void stepDashing() {
        controller.returnToLanding();
    }

    /** The point of contact (boxX1..boxY2) is known here; nothing is drawn, so it needs no spark. */
    void stepFighter(Fighter a, Fighter t, byte[] record, byte kind) {
    }

    void stepJumping() {
        startJump();
    }

    void stepStanding() {
        controller.returnToStance();
    }

    void stepWalking() {
        controller.returnToStance();
    }

    static void stopFlash() {
    }

    /**
     * Moves the active fighter's effects: a projectile flies forward at its strength's speed and
     * hits its owner's opponent like an attack (the owner's attack records 19-21 by strength, whose
     * box lies on the projectile); it is gone after a hit or off the screen. Other effects last
     * their timer.
     */
    void tickAnimations() {
        for (ExtendedState e : effects) {
            if (e == null || e.active == 0 || e.owner != activeFighter) {
                continue;
            }
            if (e.effectType != 3 && e.effectType != 4) {
                if (--e.timer <= 0) {
                    e.active = 0;
                }
                continue;
            }
            Fighter owner = e.owner;
            // Speed is rebuilt each frame from facing and strength: 768 + 256 per strength, so
            // strength 0 moves 3 pixels a frame.
            e.velX = (short) ((e.facing != 0 ? 1 : -1) * (768 + 256 * e.animVariant));
            moveByVelocity(e);
            // The projectile takes its owner's index and character so that getAttack reads the
            // owner's records.
            e.playerIndex = owner.playerIndex;
            e.kind = owner.kind;
            e.mirror = e.facing;
            // With at least 21 records, strength 0 names record 19 (index 18) and strength 2 names
            // record 21; the modulo keeps a shorter table in range.
            e.cursor.state[3] = (byte) (1 + (18 + e.animVariant) % (owner.playerIndex == 0 ? mapRows4One : mapRows4Two).length);
            // wait is cleared just before applyHit, so a nonzero wait afterwards can only come
            // from that call and is taken as a hit.
            e.wait = 0;
            controller.applyHit(e, owner.opponent);
            int x = highHalf(e.posX);
            // The projectile goes 32 pixels past either side of the 320-pixel screen.
            if (e.wait != 0 || x < cameraX - 32 || x > cameraX + 352) {
                e.active = 0;
                // The owner's link is dropped only if it still points at this projectile.
                if (owner.linked == e) {
                    owner.linked = null;
                }
            }
        }
    }

    /** The recovery after the projectile: 1 while its animation runs, 0 once it has ended. */
    int tickRecovery() {
        controller.tickTimer();
        // The animation is advanced before the test, as in linkedActionRunning.
        return activeFighter.frameCode < 0 ? 0 : 1;
    }

    /**
     * Whether the opponent's body lies in the box the active fighter set in boxX, boxY, boxW and
     * boxH (x offset counted backward from its front, y, half width, half height). With 1 the
     * opponent must also be in the air (an air throw).
     */
    int opponentInBox(byte air) {
        Fighter f = activeFighter;
        // An air throw never catches an opponent on the ground.
        if (air != 0 && f.opponent.airborne == 0) {
            return 0;
        }
        // The box fields are cut to bytes to form a record in the shape checkReach reads.
        byte[] box = {(byte) f.boxX, (byte) f.boxY, (byte) f.boxW, (byte) f.boxH};
        return controller.checkReach(f, f.opponent, box, getFrameData(f.opponent));
    }

    /** A fighter held by its opponent (linkState below 0) is carried in front of it. */
    void carryHeld() {
        Fighter f = activeFighter;
        Fighter o = f.opponent;
        // The held fighter is placed the holder's reach in front of it, toward larger x when the
        // holder faces 1.
        f.posX = addHighHalf(o.posX, o.facing != 0 ? o.reach : -o.reach);
        controller.tickTimer();
    }

    /** Its projectile leaves on the release frame (high byte 1). */
    void updateLinkedAction(int sensor) {
        fireProjectile();
    }

    void updateSlide() {
        updateWalk();
    }

    void updateWalk() {
        Fighter f = activeFighter;
        applyVelocity(f);
        // Landing clears airborne and ends this phase; until then the animation keeps running.
        if (f.velY < 0 && hasLanded() != 0) {
            f.airborne = 0;
            f.phase++;
            return;
        }
        controller.tickTimer();
    }

    /** A key newly pressed, by the phone keypad digit: 2 up, 4 left, 6 right, 8 down. */
    int wasKeyJustPressed(int digit) {
        // Any digit other than 2, 4 or 6 tests down.
        int bit = digit == 2 ? 1 : digit == 4 ? 8 : digit == 6 ? 4 : 2;
        return (activeFighter.inputEdge & bit) != 0 ? 1 : 0;
    }

    /**
     * A standing attack is wanted: a human's character runs its standing move selector on the
     * buttons pressed now (nonzero when it set a move up), the CPU has its attack intent.
     */
    byte wantsStandAttack() {
        Fighter f = activeFighter;
        if (f.isPlayer == 0) {
            // The computer attacks standing whenever its holdFlag is set.
            return (byte) (f.holdFlag != 0 ? 1 : 0);
        }
        switch (f.kind) {
            case 0:
            case 4:
                return (byte) controller.pickStandMove();
            case 1:
            case 2:
                return (byte) controller.tryStand();
            case 3:
                return (byte) controller.tryStandAttack();
            case 5:
                // The character 5 selectors already return a byte, so they need no cast.
                return controller.updateStandAction();
            case 6:
                return (byte) controller.selectStandingMove();
            default:
                return (byte) controller.tryBeginStandingAttack();
        }
    }

    /** A crouching attack is wanted: the crouching move selector of the character, or the CPU's intent. */
    byte wantsCrouchAttack() {
        Fighter f = activeFighter;
        if (f.isPlayer == 0) {
            return (byte) (f.holdFlag != 0 ? 1 : 0);
        }
        switch (f.kind) {
            case 0:
            case 4:
                return (byte) controller.pickCrouchMove();
            case 1:
            case 2:
                return (byte) controller.tryCrouch();
            case 3:
                return (byte) controller.tryCrouchAttack();
            case 5:
                return controller.updateCrouchAction();
            case 6:
                return (byte) controller.selectCrouchingMove();
            default:
                return (byte) controller.tryBeginCrouchingAttack();
        }
    }

    /** Starts the pattern move that checkCombo found. */
    void dash() {
        startPattern(pendingPattern);
    }

    /**
     * A fighter in its guard (state 4), or crouching with the computer's guard flag, blocks:
     * crouching (phase 2 or 3 of the guard) all but overheads, standing all but low attacks.
     */
    private boolean guards(Fighter a, Fighter t, byte[] record) {
        // A crouching computer with its guard flag set blocks as a crouching guard without
        // entering state 4.
        boolean crouchGuard = t.stateId == 1 && t.guardFlag != 0;
        if (t.stateId != 4 && !crouchGuard) {
            return false;
        }
        // An attacker in the air always counts as an overhead (height 2).
        int height = a.airborne != 0 ? 2 : record[10];
        // A crouching guard stops everything but overheads; a standing guard stops everything but
        // lows.
        return t.phase >= 2 || crouchGuard ? height != 2 : height != 1;
    }

    /** Puts t into hit reaction kind (state 8 for a hit, 9 for a guard); runActionStep plays it from its next update. */
    void startReaction(Fighter t, int kind, int strength, int state) {
        // Cleared counters and a locked move stop anything left from the previous state.
        t.stateId = state;
        t.stateKind = 0;
        t.reaction = kind;
        t.variant = (byte) strength;
        t.phase = 0;
        t.substep = 0;
        t.moveLocked = 1;
        t.moveStep = 1;
        // Only the knockdown reactions 7 and 8 lock the target against further hits, until
        // standUp.
        t.hitLock = kind == 7 || kind == 8 ? 1 : 0;
        t.holdTimer = 0;
        t.held = 0;
        t.stall = 0;
        t.counter = 0;
        // The attacker's chainFlag is set by the hit.
        t.opponent.chainFlag = 1;
        // Reactions 7 and 8 keep their speed; every other reaction stops the target's horizontal
        // motion.
        if (kind != 7 && kind != 8) {
            t.velX = 0;
            t.accelX = 0;
        }
    }

    static String playerName(Fighter f) {
        return f.playerIndex == 0 ? "player one" : "player two";
    }

    /**
     * What the CPU's script tests: sensedGap the gap to the opponent, sensedDistance the distance
     * between them, and on the opponent sensedAttacking (on an attack frame), sensedProjectile (a
     * projectile out), sensedAirborne (in the air), sensedHeight (its height) and sensedHighLine
     * (the height counted as high).
     */
    private void sense(Fighter f) {
        Fighter o = f.opponent;
        // Distances are in whole pixels; the gap subtracts the opponent's reach and never goes
        // below 0.
        int dx = Math.abs(highHalf(o.posX) - highHalf(f.posX));
        f.sensedGap = Math.max(0, dx - o.reach);
        f.sensedDistance = dx;
        // Any of the four attack entries of the opponent's frame marks it as attacking.
        o.sensedAttacking = (o.cursor.state[3] | o.cursor.state[4] | o.cursor.state[5] | o.cursor.state[6]) != 0 ? 1 : 0;
        o.sensedProjectile = o.linked != null ? 1 : 0;
        o.sensedAirborne = o.airborne;
        o.sensedHeight = highHalf(o.posY) - GROUND;
        // The height counted as high is always 32 pixels above the ground.
        o.sensedHighLine = 32;
    }

    /** Launches the active fighter's projectile (effect type 3) from where it stands, at its strength. */
    void launchProjectile() {
        Fighter f = activeFighter;
        ExtendedState effect = allocEffect();
        // With all four slots in use no projectile is launched and the fighter is not linked.
        if (effect == null) {
            return;
        }
        lastEffect = effect;
        effect.active = 1;
        effect.effectType = 3;
        effect.posX = f.posX;
        effect.posY = f.posY;
        effect.facing = f.facing;
        effect.animVariant = f.variant;
        effect.owner = f;
        // The link lets wantsGuard and sense see a projectile in flight; tickAnimations clears it
        // when the projectile ends.
        f.linked = effect;
    }
}
