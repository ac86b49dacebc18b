/**
 * The engine of a match: it owns both fighters, the ActionController (audio), the
 * PlayerStateMachine (arena), the Backdrop and the OpcodeDecoder, the tables the fighters' code
 * reads, and the frame loop. Player one is steered by key lines read from standard input, player
 * two by the computer. Nothing is drawn: images and sprites are handles with no pixels, and a
 * sound cue only keeps its id in lastCue.
 */
public final class GameCanvas {

    /** The ground line and the width of the stage, in pixels. */
    static final int GROUND = 40;
    static final int STAGE = 1280;
    /** Health at the start of a round. */
    static final int FULL_HEALTH = 144;

    /** The words of an input line and the key bits they stand for. */
    static final String[] KEY_WORDS = {"up", "down", "right", "left", "lp", "mp", "hp", "lk", "mk", "hk", "s1", "s2", "s3"};
    static final int[] KEY_BITS = {1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x1000, 0x2000, 0x4000};

    Fighter playerOne;
    Fighter playerTwo;
    Fighter activeFighter;
    ActionController audio;
    PlayerStateMachine arena;
    Backdrop backdrop;
    OpcodeDecoder decoder;
    java.util.Random random = new java.util.Random(1);
    /** Frames since the match started. */
    int frame;
    /** World x of the left edge of the 320-pixel screen. */
    int cameraX;
    /** The last sound cue asked for. */
    int lastCue;
    /** Lines for the player: who won a round or the match. */
    java.util.List<String> messages = new java.util.ArrayList<>();
    boolean matchOver;
    private java.util.Map<String, int[]> resources;

    public static void main(String[] args) throws java.io.IOException {
        int[] characters = new int[2];
        for (int i = 0; i < 2; i++) {
            characters[i] = i < args.length ? characterOf(args[i]) : -1;
            if (args.length != 2 || characters[i] < 0) {
                System.err.println((args.length == 2 ? "unknown character '" + args[i] + "'. " : "usage: java -jar fighter.jar CHARACTER CHARACTER. ")
                        + "The characters are: " + characterNames());
                System.exit(2);
            }
        }
        GameCanvas game = new GameCanvas(characters[0], characters[1]);
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        String line;
        while (!game.matchOver && (line = in.readLine()) != null) {
            game.runFrame(keysOf(line));
            System.out.println(game.status());
            for (String message : game.messages) {
                System.out.println(message);
            }
            game.messages.clear();
        }
    }

    /** An index 0-11, or the NAME of the character's image file img_NAME.dat; -1 for neither. */
    static int characterOf(String arg) {
        for (int c = 0; c < ActionController.imageFiles.length; c++) {
            if (arg.equals(String.valueOf(c)) || arg.equalsIgnoreCase(characterName(c))) {
                return c;
            }
        }
        return -1;
    }

    static String characterName(int character) {
        String file = ActionController.imageFiles[character][0];
        return file.substring(4, file.length() - 4);
    }

    static String characterNames() {
        StringBuilder names = new StringBuilder();
        for (int c = 0; c < ActionController.imageFiles.length; c++) {
            names.append(c == 0 ? "" : ", ").append(c).append(' ').append(characterName(c));
        }
        return names.toString();
    }

    /** The key bits of one input line; an unknown word is reported and left out. */
    static int keysOf(String line) {
        int keys = 0;
        for (String word : line.trim().split("\\s+")) {
            int i = java.util.Arrays.asList(KEY_WORDS).indexOf(word.toLowerCase());
            if (i >= 0) {
                keys |= KEY_BITS[i];
            } else if (!word.isEmpty()) {
                System.err.println("unknown key '" + word + "'");
            }
        }
        return keys;
    }

    /** The frame number, then x, y, health, facing, action and phase of each fighter. */
    String status() {
        return frame + " " + status(playerOne) + " | " + status(playerTwo);
    }

    private static String status(Fighter f) {
        return "x=" + highHalf(f.posX) + " y=" + highHalf(f.posY) + " health=" + f.health + " facing=" + f.facing
                + " action=" + f.phaseCounter + " phase=" + f.phase;
    }

    /** A match between two characters (0-11): player one is driven by keys, player two by the computer. */
    GameCanvas(int one, int two) {
        audio = new ActionController(this);
        arena = new PlayerStateMachine(this);
        backdrop = new Backdrop(this);
        decoder = new OpcodeDecoder(this);
        effectData = loadBytes("effectData");
        dataAt = rowsOf(loadBytes("dataAt"), 8);
        hurtFrames = rowsOf(loadBytes("hurtFrames"), 8);
        stepTable = readPackedEntry("stepTable");
        hitboxTable = readPackedEntry("hitboxTable");
        animFrames3 = loadBytes("animFrames3");
        playerOne = newFighter(one, 0);
        playerTwo = newFighter(two, 1);
        playerOne.opponent = playerTwo;
        playerTwo.opponent = playerOne;
        playerOne.isPlayer = 1;
        activeFighter = playerOne;
        audio.loadPortraits(one, 0);
        audio.startMatch();
        activeFighter = playerTwo;
        audio.loadPortraits(two, 1);
        audio.setupCharacter(two);
        audio.processFrame(playerTwo);
        startRound();
    }

    /** Both fighters at their start places, facing each other, with full health, in their stance. */
    void startRound() {
        for (Fighter f : new Fighter[] {playerOne, playerTwo}) {
            f.posX = (STAGE / 2 + (f == playerOne ? -60 : 60)) << 16;
            f.posY = GROUND << 16;
            f.velX = 0;
            f.velY = 0;
            f.accelX = 0;
            f.accelY = 0;
            f.health = FULL_HEALTH;
            f.facing = (byte) (f == playerOne ? 1 : 0);
            f.lastDir = f.facing;
            f.wait = 0;
            f.lockMove = 0;
            f.moveBits = 2;
            f.engineFlag = 1;
            activeFighter = f;
            audio.resetStep();
        }
        scrollCamera();
    }

    private Fighter newFighter(int character, int slot) {
        Fighter f = new Fighter();
        f.kind = (byte) character;
        f.playerIndex = slot;
        f.imageIds = new short[3];
        f.patterns = new byte[3][4];
        f.spreads = new byte[8];
        f.reach = resource("reach")[character];
        f.delayTable = loadBytes("delayTable");
        return f;
    }

    /** One frame: player one's keys, then each fighter's update, then what passes between them. */
    void runFrame(int keys) {
        frame++;
        playerOne.pressed = playerOne.keysHeld;
        playerOne.keysHeld = (short) keys;
        playerOne.inputEdge = keys & ~playerOne.pressed;
        audio.assignSides();
        activeFighter = playerOne;
        audio.tick();
        audio.processFrame(playerOne);
        audio.processFrame(playerTwo);
        audio.updateDistance();
        audio.updateDeltas();
        audio.copyMatch();
        playerOne.mirror = (byte) (playerOne.facing ^ 1);
        playerTwo.mirror = (byte) (playerTwo.facing ^ 1);
        audio.applyHit(playerOne, playerTwo);
        audio.applyHit(playerTwo, playerOne);
        playerOne.prevPosX = playerOne.posX;
        playerTwo.prevPosX = playerTwo.posX;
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
                    if (colon < 0 || line.startsWith("#")) {
                        continue;
                    }
                    String[] words = line.substring(colon + 1).trim().split("\\s+");
                    int[] values = new int[words[0].isEmpty() ? 0 : words.length];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = Integer.parseInt(words[i]);
                    }
                    resources.put(line.substring(0, colon).trim(), values);
                }
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        int[] values = resources.get(String.valueOf(id));
        if (values == null) {
            throw new IllegalStateException("no resource " + id);
        }
        return values;
    }

    byte[] loadBytes(Object id) {
        int[] values = resource(id);
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** values cut into equal rows. */
    static byte[][] rowsOf(byte[] values, int rows) {
        byte[][] table = new byte[rows][values.length / rows];
        for (int i = 0; i < values.length; i++) {
            table[i / table[0].length][i % table[0].length] = values[i];
        }
        return table;
    }

    byte[] loadTable(int id) {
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
            shorts[i] = (short) values[i];
        }
        return shorts;
    }

    // ---- images, sprites and sound: there is no screen or audio device, so these keep handles only ----

    private short handles;

    /** A blank image: the handle of image index of the named file, tinted by palette. */
    short loadImage(int index, String file, int palette, boolean keep) {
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
    void handleKeyAction(Fighter f, int id) {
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
        short[] packed = activeFighter.packedData;
        int at = 0;
        spriteData = new short[packed[at++]][][];
        for (int t = 0; t < spriteData.length; t++) {
            spriteData[t] = new short[packed[at++]][packed[at++]];
            for (short[] row : spriteData[t]) {
                for (int c = 0; c < row.length; c++) {
                    row[c] = packed[at++];
                }
            }
        }
        for (int g = 0; g < actionFrames.length; g++) {
            actionFrames[g] = new TableCursor[packed[at++]];
            for (int c = 0; c < actionFrames[g].length; c++) {
                actionFrames[g][c] = new TableCursor();
                actionFrames[g][c].setTable(spriteData[packed[at++]], packed[at++]);
            }
        }
        int[] ints = activeFighter.intData;
        at = 0;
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
            animCache = new TableCursor[5][];
        }
        short[] packed = activeFighter.packedData;
        animCache[set] = new TableCursor[] {new TableCursor()};
        short[][] table = new short[packed[1]][packed[2]];
        for (int i = 0; i < table.length * table[0].length; i++) {
            table[i / table[0].length][i % table[0].length] = packed[3 + i];
        }
        animCache[set][0].setTable(table, 0);
    }

    // ---- 16.16 fixed point: the high half is the pixel ----

    static int highHalf(int value) {
        return value >> 16;
    }

    static int addHighHalf(int value, int pixels) {
        return value + (pixels << 16);
    }

    static int subHighHalf(int value, int pixels) {
        return value - (pixels << 16);
    }

    static int withHighHalf(int value, int pixels) {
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
    short animIndex;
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
    short cameraDelta;
    int cameraSpeed;
    int cameraX2;
    int cancelFlag;
    byte[] cardBytes;
    int cardIndex;
    short[][] cardRects;
    short[] cardWidths;
    short[][][] collisionA;
    short[][][] collisionB;
    int comboCount;
    int comboCount4;
    int comboLock;
    Object comboTable;
    Object counterMask;
    byte[][] crouchFrames;
    Object damageTable;
    byte[][] dataAt;
    Object defenseTable;
    byte[] effectData;
    byte[][] effectFrames;
    Object effectImages;
    byte[][][] effectPieces;
    int fallMoveId;
    int flagA;
    int flagK;
    int flagL2;
    byte[] fontData;
    Object fontImage;
    int forceFall;
    int frameCount;
    byte[][] frameData;
    int[] frameIndex;
    byte[][][] framePieces;
    byte[] frameSound;
    int[] frameX;
    byte[] frameY;
    byte[] gaugeData;
    byte[][] gaugeRowsOne;
    byte[][] gaugeRowsTwo;
    Object guardMask;
    byte[] guardTable;
    int hCount;
    int hDelay;
    int hDir;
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
    byte jumpMoveId;
    ExtendedState lastEffect;
    int leadFlag;
    int levelFlag;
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
    byte[][] moveTable;
    byte[] musicData;
    int nextA;
    int nextB;
    byte p2Health;
    int[] palette;
    int pauseFrames;
    byte playerTurn;
    Object portraitImages;
    byte[] pushTable;
    short[] reachTable;
    Object reactionTable;
    int repeatFlag;
    int savedDir;
    int[] selectMask;
    Object shadowFrames;
    Object shadowImage;
    Object soundTable;
    int specialFlag;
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
    int superVariant;
    Fighter tempFighter;
    Object textLines;
    Object textOffsets;
    Object textWidths;
    byte[] throwTable;
    int turnOwner;
    int turnSide;
    int useFar;
    int vCount;
    int vDelay;
    int vDir;
    int vStep;
    int vTimer;
    int vWait;
    int viewportY;
    Object voiceTable;

    void actSpecial() {
    }

    void addScore(byte a, int b) {
    }

    void advanceCollision() {
    }

    void advancePhysics() {
    }

    ExtendedState allocEffect() {
        return null;
    }

    void applyMoveFlags(int a) {
    }

    void applyState() {
    }

    /**
     * Moves a fighter by its speeds and then changes the speeds by its accelerations: posX by
     * velX and posY by velY (in 1/256 pixel), then velX by -accelX (braking, same sign as velX)
     * and velY by -accelY (gravity).
     */
    void applyVelocity(Fighter f) {
        f.posX += f.velX << 8;
        f.posY += f.velY << 8;
        f.velX = (short) (f.velX - f.accelX);
        f.velY -= f.accelY;
    }

    void beginSpecial() {
    }

    void beginThrow() {
    }

    void beginTurn() {
    }

    void beginUpdate() {
    }

    int canAct() {
        return 0;
    }

    int canPunish() {
        return 0;
    }

    int canThrow() {
        return 0;
    }

    byte checkCombo() {
        return 0;
    }

    int checkHit() {
        return 0;
    }

    int checkHitBoxes(Fighter a, Fighter b, byte[] c) {
        return 0;
    }

    int checkInterrupt() {
        return 0;
    }

    void checkMoveFlags() {
    }

    int checkRandomMask(int[] a) {
        return 0;
    }

    int checkRange() {
        return 0;
    }

    void clearBuffers() {
    }

    int clearMoveFlag() {
        return 0;
    }

    void computeRound() {
    }

    void computeTables() {
    }

    void counterAttack() {
    }

    void dash() {
    }

    void dispatchOpcode(int a) {
    }

    void enterBlock() {
    }

    void enterCounter() {
    }

    void enterDash() {
    }

    void enterHurt() {
    }

    void enterKnockdown() {
    }

    void enterMode0() {
    }

    void enterMode1() {
    }

    void enterMode2() {
    }

    int evaluateHold() {
        return 0;
    }

    int finishGrab(int a) {
        return 0;
    }

    void finishSetup() {
    }

    void finishSuper() {
    }

    void fireProjectile() {
    }

    void flashScreen() {
    }

    void flushSub() {
    }

    /**
     * A fighter's body box in its current frame: x offset, y offset, half width, half height
     * (the map row 0 entry that the low byte of the frame's rangeMid names).
     */
    byte[] getFrameData(Fighter f) {
        byte[][] boxes = f.playerIndex == 0 ? mapRows0One : mapRows0Two;
        return boxes[(f.frameAux & 0xff) % boxes.length];
    }

    byte getHitFlags() {
        return 0;
    }

    static byte[] getSpriteSet(Fighter a) {
        return null;
    }

    /** The screen edge a fighter is pinned at: 1 the left, 2 the right. */
    int getYOffset(Fighter f) {
        return f.hitWall;
    }

    int guard() {
        return 0;
    }

    void handleGuard() {
    }

    static void idleHookA() {
    }

    static void idleHookB() {
    }

    void initPlayerState() {
    }

    int isCrouching() {
        return 0;
    }

    int isInterrupted() {
        return 0;
    }

    int isMoveBlocked(byte a) {
        return 0;
    }

    int isMoveReady(byte a) {
        return 0;
    }

    int isSuperReady() {
        return 0;
    }

    int keepsDirection() {
        return 0;
    }

    int linkedActionRunning(int a) {
        return 0;
    }

    void logMove(Fighter a, byte b) {
    }

    void markMoved() {
    }

    void monsterWalk() {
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
    void moveCamera() {
        int half = cameraDelta >> 1;
        if (playerTwo.deltaX == 0 && playerOne.deltaX != 0) {
            half = cameraDelta;
        } else if (playerOne.deltaX == 0 && playerTwo.deltaX != 0) {
            half = 0;
        }
        playerOne.posX = subHighHalf(playerOne.posX, half);
        playerTwo.posX = addHighHalf(playerTwo.posX, cameraDelta - half);
    }

    void moveTowardOpponent() {
    }

    static void onPlayerSpecial() {
    }

    int peekWord() {
        return 0;
    }

    void playStance() {
    }

    void playTrack(int kind, int dir, int id) {
    }

    void pressButtons(int a) {
    }

    /** Nonzero once the active fighter has come down to the ground (y 40): it then stands on it. */
    int pushBack() {
        Fighter f = activeFighter;
        if (highHalf(f.posY) > GROUND) {
            return 0;
        }
        f.posY = GROUND << 16;
        f.velY = 0;
        return 1;
    }

    void queueCommand(int a, int b, int c) {
    }

    int randomA() {
        return 0;
    }

    int randomC() {
        return 0;
    }

    int rangeCheck() {
        return 0;
    }

    void recordInput(int a) {
    }

    void refreshBlock() {
    }

    void refreshSprites() {
    }

    void refreshStatus() {
    }

    void releaseThrow() {
    }

    void resetLinks() {
    }

    void resetMatchState() {
    }

    void resetMode() {
    }

    void resetPlayers() {
    }

    int resolveGuard() {
        return 0;
    }

    void resolveHit(Fighter a, Fighter b, byte[] c) {
    }

    void rewind() {
    }

    byte rollSpecialA() {
        return 0;
    }

    byte rollSpecialB() {
        return 0;
    }

    void runCommand() {
    }

    void runLoop() {
    }

    /**
     * The camera follows the middle of the two fighters, but never so far that one of them would
     * be pushed out of the 320-pixel screen, and never past the stage's ends.
     */
    void scrollCamera() {
        int x1 = highHalf(playerOne.posX);
        int x2 = highHalf(playerTwo.posX);
        int low = Math.max(x1 + playerOne.reach, x2 + playerTwo.reach) - 320;
        int high = Math.min(x1 - playerOne.reach, x2 - playerTwo.reach);
        int x = Math.max(low, Math.min(high, (x1 + x2) / 2 - 160));
        cameraX = Math.max(0, Math.min(STAGE - 320, x));
    }

    void seekScriptLabel(int a) {
    }

    void setDefeated() {
    }

    /** The camera follows a push between the fighters by amount pixels. */
    void setDirection(int amount) {
        cameraX = Math.max(0, Math.min(STAGE - 320, cameraX + amount));
    }

    void setSuperTimer(int a, int b) {
    }

    void settleStep() {
    }

    static void shakeScreen() {
    }

    int shouldWait() {
        return 0;
    }

    void spawnEffect(int kind, int dir, int id, int a, int dx, int dy, int sound) {
    }

    int spawnProjectile(int a, int b, int c, int d, int e) {
        return 0;
    }

    void startFlash() {
    }

    void startGrab() {
    }

    void startLinkedAction() {
    }

    void startPattern(byte a) {
    }

    void startSlide() {
    }

    void startSpecialMove2() {
    }

    void startStun(int a) {
    }

    void startSuperEffect(int a) {
    }

    void startWalk() {
    }

    static void steer(Fighter a, Fighter b, byte c) {
    }

    int stepCount() {
        return 0;
    }

    void stepCrouching() {
    }

    void stepDashing() {
    }

    void stepFighter(Fighter a, Fighter b, byte[] c, byte d) {
    }

    void stepJumping() {
    }

    void stepStanding() {
    }

    void stepWalking() {
    }

    static void stopFlash() {
    }

    void tickAnimations() {
    }

    int tickRecovery() {
        return 0;
    }

    void triggerBlock() {
    }

    int tryCounter(byte a) {
        return 0;
    }

    void updateDefeated() {
    }

    void updateGrab(int a) {
    }

    void updateLinkedAction(int a) {
    }

    void updateSlide() {
    }

    void updateWalk() {
    }

    int wasKeyJustPressed(int a) {
        return 0;
    }

}
