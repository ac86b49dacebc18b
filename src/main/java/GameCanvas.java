/**
 * The engine: owns both fighters, the helpers and the tables the fighters run on.
 */
public final class GameCanvas {

    TableCursor[][] actionFrames;
    byte[][] activeEffectFrames;
    byte[][][] activeEffectPieces;
    Fighter activeFighter;
    byte[][] activeFrameData;
    byte[][][] activeFramePieces;
    ExtendedState activeProjectile;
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
    TableCursor[][][] animations;
    PlayerStateMachine arena;
    Object attackTable;
    ActionController audio;
    int autoPlay;
    Backdrop backdrop;
    Object backgroundImage;
    Object blockSparkTable;
    int[] blockTimer;
    int[] bonusTable;
    int bothSpawned;
    TableCursor[][] boundFramesOne;
    TableCursor[][] boundFramesTwo;
    short boxX1;
    short boxX2;
    short boxY1;
    short boxY2;
    short cameraDelta;
    int cameraSpeed;
    int cameraX;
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
    int frame;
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
    int hitFreeze;
    int hitPause;
    short[][] hitRanges;
    Object hitSparkTable;
    byte[] hitTable;
    short[] hitboxTable;
    Object hudImage;
    int hudOffset;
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
    Fighter playerOne;
    byte playerTurn;
    Fighter playerTwo;
    Object portraitImages;
    byte[] pushTable;
    java.util.Random random;
    short[] reachTable;
    Object reactionTable;
    int repeatFlag;
    int roundOver;
    int savedDir;
    short[][] savedState;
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

    ExtendedState acquireEffect() {
        return null;
    }

    void actSpecial() {
    }

    static int addHighHalf(int a, int b) {
        return 0;
    }

    void addScore(byte a, int b) {
    }

    void addSpriteFlags(short a, int b) {
    }

    static int addToHighHalf(int a, short b) {
        return 0;
    }

    void advanceCollision() {
    }

    void advancePhysics() {
    }

    ExtendedState allocEffect() {
        return null;
    }

    short allocSprite(short a) {
        return 0;
    }

    void applyMotion(Fighter a) {
    }

    void applyMoveFlags(int a) {
    }

    static void applyPush(Fighter a) {
    }

    void applyState() {
    }

    void applyVelocity(Fighter a) {
    }

    void beginSpecial() {
    }

    void beginThrow() {
    }

    void beginTurn() {
    }

    void beginUpdate() {
    }

    void bindActionFrames() {
    }

    void bindAnimSet5() {
    }

    void bindAnimSet6() {
    }

    void bindAnimSet7() {
    }

    void buildLayoutOne() {
    }

    void buildLayoutThree() {
    }

    void buildLayoutTwo() {
    }

    int busyState() {
        return 0;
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

    int checkSpecialInput(byte a) {
        return 0;
    }

    void chooseDirection() {
    }

    void chooseDirectionB() {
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

    int consumeFlag() {
        return 0;
    }

    void counterAttack() {
    }

    void dash() {
    }

    void decideAttack() {
    }

    void decideAttack2() {
    }

    void decideDirection() {
    }

    void decideGuard() {
    }

    void decideGuard2() {
    }

    void dispatchOpcode(int a) {
    }

    int drainMeter() {
        return 0;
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

    void fight() {
    }

    ExtendedState findFreeEffectSlot() {
        return null;
    }

    int findTarget(byte a) {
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

    byte[] getFrameData(Fighter a) {
        return null;
    }

    byte getHitFlags() {
        return 0;
    }

    static byte[] getSpriteSet(Fighter a) {
        return null;
    }

    int getYOffset(Fighter a) {
        return 0;
    }

    int guard() {
        return 0;
    }

    void handleGuard() {
    }

    void handleKeyAction(Fighter f, int id) {
    }

    int hasLanded() {
        return 0;
    }

    static int highHalf(int a) {
        return 0;
    }

    static void idleHookA() {
    }

    static void idleHookB() {
    }

    void initPlayerState() {
    }

    void initSprites() {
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

    int isOnGround() {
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

    byte[] loadBytes(int a) {
        return null;
    }

    void loadFrames(int a) {
    }

    short loadImage(int a, String b, int c, boolean d) {
        return 0;
    }

    void loadLevel(int a) {
    }

    void loadLevelOne() {
    }

    void loadLevelThree() {
    }

    void loadLevelTwo() {
    }

    int[] loadPalette(int a) {
        return null;
    }

    byte[] loadTable(int a) {
        return null;
    }

    void logMove(Fighter a, byte b) {
    }

    void markMoved() {
    }

    void monsterIdle() {
    }

    void monsterWalk() {
    }

    static void moveByVelocity(Fighter a) {
    }

    void moveCamera() {
    }

    void moveFighter(Fighter a) {
    }

    void moveTowardOpponent() {
    }

    int needsRestart() {
        return 0;
    }

    static void onPlayerSpecial() {
    }

    int peekWord() {
        return 0;
    }

    void pickCombo(int a, int b) {
    }

    void pickPose(int a) {
    }

    void playStance() {
    }

    void playTrack(int kind, int dir, int id) {
    }

    void pressButtons(int a) {
    }

    int pushBack() {
        return 0;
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

    int[] readIntArray(int a) {
        return null;
    }

    byte[] readPackedEntry(int a) {
        return null;
    }

    void recordInput(int a) {
    }

    void refreshBlock() {
    }

    void refreshSprites() {
    }

    void refreshStatus() {
    }

    int regenMeter() {
        return 0;
    }

    void releaseImage(short a) {
    }

    void releaseSound(int a) {
    }

    void releaseThrow() {
    }

    static int replaceHighHalf(int a, int b) {
        return 0;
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

    void scrollCamera() {
    }

    void seekScriptLabel(int a) {
    }

    void setDefeated() {
    }

    void setDirection(int a) {
    }

    void setSpriteScale(short a, int b, int c) {
    }

    void setSuperTimer(int a, int b) {
    }

    void settleFighter(Fighter a) {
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

    void standUp() {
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

    void startStep() {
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

    int strikeAt(int a, int b, int c, int d, int e) {
        return 0;
    }

    static int subHighHalf(int a, int b) {
        return 0;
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

    void updateFighter(Fighter a) {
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

    static int withFlag(int a, int b) {
        return 0;
    }

    static int withHighHalf(int a, int b) {
        return 0;
    }

}
