/**
 * The stage behind the fighters: the flights and the tail phases of the hit reactions that
 * ActionController.runActionStep and dispatchAction run on it. Each works on the engine's
 * active fighter, whose facing in a reaction is the way it is knocked (applyHit gives it the
 * attacker's), so away from the attacker is +x for facing 1.
 */
public final class Backdrop {

    /**
     * The engine whose active fighter, controller, sounds and landing test every method here uses.
     * It is the only way this class reaches a fighter.
     */
    GameCanvas canvas;
    /** The reaction family that startHeld last started: 1 (9, 12, 17), 2 (13), 4 (14) or 8 (15). */
    byte state;

    public Backdrop(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * The sign of a knock along x: facing 0 gives -1, any other facing gives +1. Speeds multiplied
     * by it push away from the attacker.
     */
    private static int away(Fighter f) {
        return f.facing == 0 ? -1 : 1;
    }

    /** Reactions 7 and 8 after the hit-stop: launched up and away from the attacker, then the flight (phase 2). */
    void launch() {
        Fighter f = canvas.activeFighter;
        // Speeds are in 1/256 pixel a frame, because applyVelocity shifts them into 16.16. With
        // variant 1, velX is 512 (2 pixels a frame) and velY is 1536 (6 pixels up), which loses 96
        // a frame.
        f.velX = (short) (away(f) * (384 + 128 * f.variant));
        f.accelX = 0;
        f.velY = 1280 + 256 * f.variant;
        f.accelY = 96;
        f.airborne = 1;
        // Clearing holdTimer, held and pending drops any hold or knockdown request left over from
        // before the hit.
        f.holdTimer = 0;
        f.held = 0;
        f.pending = 0;
        f.phase = 2;
    }

    /** Reactions 7 and 8 in the air against a screen edge (dir 1 left, 2 right): bounced back at half speed. */
    void bounceOffEdge(byte dir) {
        Fighter f = canvas.activeFighter;
        // Only a speed that still points into the touched edge is turned. At the left edge a velX
        // of -600 becomes 300; a fighter already moving away keeps its speed.
        if (dir == 1 && f.velX < 0 || dir == 2 && f.velX > 0) {
            f.velX = (short) (-f.velX / 2);
        }
        canvas.controller.tickTimer();
    }

    /** Starts a held or thrown reaction of family bits: the fighter is off its feet. */
    void startHeld(byte bits) {
        Fighter f = canvas.activeFighter;
        state = bits;
        // stall 1 marks the fall as not yet ended; throwArc and landFromDrop set it back to 0 on
        // landing.
        f.stall = 1;
        f.airborne = 1;
        // Family 2 (reaction 13, a drop from a hold) falls straight down: its horizontal speed and
        // braking are cleared and only gravity stays.
        if (bits == 2) {
            f.velX = 0;
            f.accelX = 0;
            f.accelY = 96;
        }
    }

    /** Phases 0 and 1 of reactions 9, 12, 17, 14 and 15: thrown in an arc away from the attacker, then the landing. */
    void throwArc() {
        Fighter f = canvas.activeFighter;
        if (f.phase == 0) {
            f.velX = (short) (away(f) * 640);
            f.accelX = 0;
            // 1792 is 7 pixels a frame upward; with gravity 96 the arc peaks after about 19
            // frames.
            f.velY = 1792;
            f.accelY = 96;
            // hitLock 1 keeps spawnEffect from striking the fighter again while it flies; standUp
            // clears it.
            f.hitLock = 1;
            f.wait = 0;
            f.phase = 1;
            canvas.controller.placeAt(18, 0);
            return;
        }
        canvas.applyVelocity(f);
        // The test waits for a falling speed (velY below 0). That way the take-off frame, still at
        // ground height, does not count as a landing.
        if (f.velY < 0 && canvas.hasLanded() != 0) {
            f.phase = 2;
            // animTimer 10 is the number of frames lieDown keeps the fighter down before the next
            // phase.
            f.animTimer = 10;
            f.stall = 0;
            canvas.playSound(f, 46);
            canvas.controller.placeAt(18, 1);
            return;
        }
        canvas.controller.tickTimer();
    }

    /** The first tail phase (also of the round-end family): the fighter lies for animTimer frames; a knocked-out fighter stays down. */
    void lieDown() {
        Fighter f = canvas.activeFighter;
        f.airborne = 0;
        canvas.controller.tickTimer();
        // A knocked-out fighter returns here every frame, so its phase never advances and it never
        // gets up.
        if (f.health < 0) {
            return;
        }
        if (f.animTimer != 0) {
            f.animTimer--;
            return;
        }
        f.phase++;
        canvas.controller.placeAt(20, 0);
    }

    /** The second tail phase: it gets up until its animation ends. */
    void getUp() {
        Fighter f = canvas.activeFighter;
        // A negative frameCode is taken as the end of the get-up animation, so the next update
        // runs standUp.
        if (f.frameCode < 0) {
            f.phase++;
            return;
        }
        canvas.controller.tickTimer();
    }

    /** The last tail phase: standing again and open to hits, back in its stance. */
    void standUp() {
        Fighter f = canvas.activeFighter;
        f.hitLock = 0;
        f.flashTimer = 0;
        canvas.controller.returnToStance();
    }

    /** The effect drawn over a fighter with a status effect (statusEffect) runs here; nothing is drawn. */
    void drawStatus() {
    }
}
