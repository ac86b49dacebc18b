public final class ActionController {

    private GameCanvas engine;

    // Steps the active fighter's input-sequence state kept in vars[1] and vars[3].
    public final int updateState() {
        // This flag overrides the sequence: the countdown is forced to 6 and the hit reaction runs
        // instead of any state.
        if ((engine.activeFighter.flags & 0x0001000) != 0) {
            Fighter fighter;
            (
                    fighter = engine.activeFighter
            ).vars[3] = 6;
            return updateHitReaction();
        }
        switch (engine.activeFighter.vars[1]) {
            case 0:
                return startAction();
            case 1:
                int[] i = {1, 2, 1, 2, 8, 4, 8, 4};
                Fighter fighter1;
                // vars[3] is the input window that startAction sets to 24. When it runs out, the
                // sequence restarts and is retried at once in the same tick, still returning 0.
                if (--(
                        fighter1 = engine.activeFighter
                ).vars[3] == 0) {
                    resetState();
                    startAction();
                    return 0;
                }
                int j1;
                // Only the low four bits of pressed count; with none of them set, the window keeps
                // running.
                if ((j1 = fighter1.pressed & 0xf) == 0) return 0;
                switch (j1) {
                    case 1:
                        fighter1.vars[1] = 4;
                        fighter1.vars[3] = 0;
                        return 1;
                    case 2:
                }
                return 0;
            case 2:
                return advanceState();
            case 3:
                return advanceState();
            case 4:
                Fighter fighter2;
                // Any of the 0x70 flag bits during state 4 ends it as a hit, with vars[4] marked.
                if (((fighter2 = engine.activeFighter).flags & 0x70) != 0) {
                    fighter2.vars[4] = 1;
                    return updateHitReaction();
                }
                Fighter fighter3;
                (
                        fighter3 = engine.activeFighter
                ).vars[3]++;
                // vars[3] counts up from 0 here; the sequence resets after 14 ticks.
                return fighter3.vars[3] >= 14 ? resetState() : 0;
        }
        // Values of vars[1] outside 0..4 leave the state unchanged.
        return 0;
    }

    /**
     * With nothing pressed the sequence resets. Bit 2 moves state 0 to 1 and opens a 24-tick
     * window; any other key keeps state 0. Returns 1 only when the sequence starts.
     */
    private byte startAction() {
        Fighter fighter;
        if ((fighter = engine.activeFighter).pressed == 0)
            return resetState();
        if ((fighter.pressed & 2) == 0) {
            return 0;
        } else {
            fighter.vars[2] = 6;
            fighter.vars[1]++;
            Fighter fighter1;
            (
                    fighter1 = engine.activeFighter
            ).vars[3] = 24;
            return 1;
        }
    }

    /**
     * States 2 and 3 each last one call, so 2 goes to 3 goes to 4.
     */
    private byte advanceState() {
        Fighter fighter;
        (
                fighter = engine.activeFighter
        ).vars[1]++;
        return 0;
    }

    private byte resetState() {
        Fighter fighter;
        (
                fighter = engine.activeFighter
        ).vars[1] = 0;
        return 0;
    }

    private void updateMovement() {
        switch (engine.activeFighter.phase) {
            case 0:
                engine.activeFighter.phase++;
                setAnimationFrame();
                break;
            case 1:
                Fighter fighter1;
                if (((fighter1 = engine.activeFighter).input & 0x8000) != 0) {
                    if (fighter1.sheet.data[12] != 0) {
                        resetSeek();
                    } else {
                        resetStep();
                    }
                }
                // Needs keys that are held but not newly pressed this tick, masked by vars[14].
                // Execution reaches here even after resetSeek or resetStep.
                if (fighter1.vars[13] != 0 && (fighter1.input & 0xff) != 0 && fighter1.sheet.data[7] == 0 && (~fighter1.pressed & fighter1.held & fighter1.vars[14]) != 0) {
                    if (selectMode() != 0) {
                        dispatchMode();
                        break;
                    }
                    engine.handleKeyAction(null, 37 + (fighter1.side & 3));
                    fighter1.partner.hitFlag = 0;
                    // Reaching the counter threshold vars[15] picks vars[17]; below it, vars[16].
                    if (fighter1.counter >= fighter1.vars[15])
                        fighter1.animCode = (byte) fighter1.vars[17];
                    else
                        fighter1.animCode = (byte) fighter1.vars[16];
                    setAnimationFrame();
                    break;
                }
                tickTimer();
                break;
        }
    }

    private void setAnimationFrame() {
        // stance * 2 + side must be 0..3, e.g. stance 1 with side 1 selects 35.
        placeAt((new short[]{32, 33, 34, 35})[(engine.activeFighter.stance << 1) + engine.activeFighter.side], engine.activeFighter.animCode);
    }

    private void updateTurn() {
        Fighter fighter;
        switch ((
                fighter = engine.activeFighter
        ).phase) {
            case 0:
                fighter.phase++;
                // Held bit 8 faces 0, otherwise 1.
                if ((fighter.held & 8) != 0) fighter.facing = 0;
                else
                    fighter.facing = 1;
                placeAt(32, fighter.animCode);
                // Only the main fighter triggers idleHookB.
                if (fighter == engine.mainFighter) GameCanvas.idleHookB();
                break;
            case 1:
                Fighter fighter1;
                if (((fighter1 = engine.activeFighter).input & 0xff) == 0) {
                    tickTimer();
                    break;
                }
                fighter1.phase++;
                Fighter fighter2 = fighter1.partner;
                // Both fighters get the same 12-tick animation time. The sign of 119 follows the
                // facing.
                fighter1.animTime = 12;
                fighter2.animTime = 12;
                fighter1.lastFacing = fighter1.facing;
                int j1;
                if (fighter1.facing == 0) j1 = 119;
                else j1 = -119;
                engine.startMoveAt(0, fighter1.facing ^ 1, 13, 2, j1, 0, 46);
                fighter1.delay = 20;
                break;
            case 2:
                // With delay 20, the decrement before the test gives exactly 20 ticks.
                if (--fighter.delay != 0) break;
                fighter.phase++;
                fighter.subState = 1;
                tickTimer();
                break;
            case 3:
                // A negative input (sign bit set) ends the turn.
                if (fighter.input >= 0) tickTimer();
                else resetStep();
                break;
        }
    }


    private int readControls() {
        Fighter fighter = engine.activeFighter;
        engine.hudOffset = fighter.held;
        // Also copies held keys into hudOffset as a side effect. Returns only flag bits 0x3f0.
        return fighter.flags & 0x3f0;
    }

    public final int tryBeginJump() {
        Fighter fighter = engine.activeFighter;
        // vars[7] is set even when no control bits are present and 0 is returned.
        engine.activeFighter.vars[7] = 1;
        if (readControls() == 0) {
            return 0;
        }
        fighter.stance = 0;
        engine.checkMoveFlags();
        fighter = engine.activeFighter;
        if (tryBeginBrake() != 0) {
            fighter = engine.activeFighter;
            fighter.stance = (byte) 3;
            engine.activeFighter.vars[7] = 0;
            fighter.action = 2;
            // action 2 >> 1 gives animCode 1.
            fighter.animCode = (byte) (fighter.action >> 1);
            return 1;
        }
        // Jump codes are even: action * 2, and on side != 0 doubled plus 2, e.g. action 1 gives 2,
        // then 6.
        fighter.animCode = (byte) (fighter.action << 1);
        if (fighter.side != 0) {
            fighter.animCode = (byte) (fighter.animCode + fighter.animCode);
            fighter.animCode = (byte) (fighter.animCode + 2);
        }
        fighter.stance = 0;
        return 1;
    }

    public final int tryBeginRoll() {
        Fighter fighter = engine.activeFighter;
        engine.activeFighter.vars[7] = 1;
        if (readControls() == 0) {
            return 0;
        }
        engine.checkMoveFlags();
        fighter.stance = 1;
        fighter = engine.activeFighter;
        // Roll codes are odd, e.g. action 2 gives 5.
        fighter.animCode = (byte) (fighter.action << 1);
        fighter.animCode++;
        fighter.stance = 1;
        return 1;
    }

    public final byte tryBeginBrake() {
        Fighter fighter = engine.activeFighter;
        if (fighter.isPlayer != 0) {
            // Narrows hudOffset in place to bits 4 and 8 of the held keys that readControls copied
            // into it, so readControls must run first.
            if ((engine.hudOffset &= 0xc) == 0) return 0;
        } else {
            if (fighter.canAttack == 0)
                return 0;
            if (fighter.stance != 0)
                return 0;
        }
        // Both players and AI can brake only on side 0. The box is written before tryCounter is
        // called.
        if (fighter.side != 0)
            return 0;
        fighter.boxX1 = -28;
        fighter.boxY1 = 53;
        fighter.boxX2 = 28;
        fighter.boxY2 = 16;
        if (engine.tryCounter((byte) 0) == 0)
            return 0;
        // Only the AI path sets stance and animCode here; for a player, tryBeginJump sets them
        // itself.
        if (fighter.isPlayer == 0) {
            fighter.stance = (byte) 3;
            fighter.animCode = 1;
        }
        return 1;
    }

    public final int tryBeginAttack() {
        engine.activeFighter.vars[7] = 1;
        if (readControls() == 0) {
            return 0;
        }
        engine.checkMoveFlags();
        Fighter fighter = engine.activeFighter;
        int frame = fighter.action << 1;
        fighter.animCode = (byte) frame;
        int j1;
        if (fighter.side == 0) {
            j1 = 36;
        } else {
            j1 = 37;
        }
        placeAt(j1, frame);
        return 1;
    }

    public final void updateFloorSensor() {
        short aword0[] = {
                2, 4, 112
        };
        short aword1[] = {
                8, 4, 112
        };
        byte abyte[] = {
                10, 8, 8, 11, 8, 8, 9, 8, 9, 8, 8, 10, 8, 8, 11, 13,
                8, 15, 9, 8, 10, 12, 8, 8, 11, 8, 9, 8, 14, 12, 8, 10
        };
        Fighter fighter;
        if ((
                fighter = engine.activeFighter
        ).cycle == 0) {
            // The second sensor (aword1, sensors[1]) runs first, and sensor 0 runs only if it did
            // not fire. vars[4] records which one fired: 1 or 0. Everything runs only when cycle
            // is 0.
            engine.startBonus = aword1;
            engine.hitTable = abyte;
            engine.throwTable = fighter.sensors[1];
            runSensorScript(aword1, abyte, fighter.sensors[1]);
            if (fighter.sensors[1][2] != 0) {
                engine.activeFighter.vars[4] = 1;
                enterFallState(fighter.sensors[1]);
            } else {
                engine.startBonus = aword0;
                engine.hitTable = abyte;
                engine.throwTable = fighter.sensors[0];
                runSensorScript(aword0, abyte, fighter.sensors[0]);
                if (fighter.sensors[0][2] != 0) {
                    engine.activeFighter.vars[4] = 0;
                    enterFallState(fighter.sensors[0]);
                }
            }
        }
    }

    /**
     * abyte1 must be fighter.sensors[0] or fighter.sensors[1] itself, since the loop matches by
     * reference; its index picks flag bit 4096 or 8192. Slot layout: [0] script step 0..2, [1]
     * tick countdown, [2] fired flag, [3] position in aword0.
     */
    private void runSensorScript(short aword0[], byte abyte0[], byte abyte1[]) {
        Fighter fighter = engine.activeFighter;
        int ai[] = {4096, 8192};
        int i;
        for (i = 1; i >= 0 && abyte1 != fighter.sensors[i]; i--) ;
        // When the sensor's own flag bit is set, the script is skipped: a pending move freezes it,
        // and otherwise it fires at once (hitStun, fired flag, action 1). If shouldWait() is
        // nonzero or vars[7] is clear, it falls through to the normal script.
        if ((fighter.flags & ai[i]) != 0) {
            if (fighter.pendingMove != null) return;
            if (engine.shouldWait() == 0 && engine.activeFighter.vars[7] != 0) {
                fighter.hitStun = 1;
                abyte1[2] = 1;
                fighter.action = 1;
                return;
            }
        }
        switch (abyte1[0]) {
            case 0:
                if (aword0[0] == 0) {
                    resetSensorScript(abyte1);
                    return;
                }
                if ((fighter.sensors2 & 0xf) != aword0[0]) {
                    resetSensorScript(abyte1);
                    return;
                }
                abyte1[0]++;
                abyte1[3]++;
                randomizeSensorOffset(abyte0, abyte1);
                return;
            case 1:
                if (--abyte1[1] == 0) {
                    resetSensorScript(abyte1);
                    return;
                }
                // A matching key advances the pattern. If the next entry has bits in 0x3f0 that
                // are already set in flags, the sensor may fire now; if those bits are not set
                // yet, step 2 waits for them. With aword1 {8, 4, 112}: 8 starts step 1, 4 matches
                // at index 1, and 112 & 0x3f0 is nonzero, so index 2 holds the flag mask for step
                // 2.
                if ((fighter.sensors2 & 0xf) == aword0[abyte1[3]]) {
                    int j1;
                    if ((j1 = aword0[abyte1[3] + 1] & 0x3f0) != 0) {
                        if ((j1 & 0xffff & fighter.flags) != 0) {
                            checkSensorLimit(abyte1);
                            return;
                        }
                        abyte1[0]++;
                    }
                    abyte1[3]++;
                    randomizeSensorOffset(abyte0, abyte1);
                }
                return;
            case 2:
                if (--abyte1[1] == 0) {
                    resetSensorScript(abyte1);
                    return;
                }
                if ((aword0[abyte1[3]] & 0x3f0 & fighter.flags) != 0)
                    checkSensorLimit(abyte1);
                return;
        }
    }

    private void enterFallState(byte abyte0[]) {
        Fighter fighter;
        (
                fighter = engine.activeFighter
        ).timer = 6;
        fighter.phase = 0;
        fighter.subPhase = 0;
        // Clears the fired flag that triggered this, so the fall starts once per firing.
        abyte0[2] = 0;
        engine.activeFighter.vars[7] = 1;
        engine.markMoved();
    }

    private void checkSensorLimit(byte abyte0[]) {
        short aword0[] = {0, 2, 4};
        Fighter fighter;
        if ((fighter = engine.activeFighter).pendingMove != null)
            return;
        // With shouldWait() nonzero or vars[7] clear, nothing changes, and the script keeps
        // counting down in its current step.
        if (engine.shouldWait() == 0 && engine.activeFighter.vars[7] != 0) {
            engine.checkMoveFlags();
            // Fires only if more ticks remain than the action's threshold, e.g. action 2 needs a
            // countdown above 4; otherwise the script restarts. action must be 0..2 to index
            // aword0.
            if (aword0[fighter.action] < abyte0[1]) {
                abyte0[2] = 1;
                fighter.hitStun = 1;
            } else {
                resetSensorScript(abyte0);
            }
        }
    }

    private void resetSensorScript(byte abyte0[]) {
        Fighter fighter = engine.activeFighter;
        // The countdown in [1] is kept, and it is redrawn on the next match in step 0.
        abyte0[0] = 0;
        abyte0[3] = 0;
        abyte0[2] = 0;
    }

    private void randomizeSensorOffset(byte abyte0[], byte abyte1[]) {
        // nextInt() & 0x1f is 0..31 even for negative values, so abyte0 needs at least 32 entries.
        abyte1[1] = abyte0[engine.random.nextInt() & 0x1f];
    }

    public final void updateSpecialMove() {
        Fighter fighter;
        switch ((
                fighter = engine.activeFighter
        ).phase) {
            case 0:
                fighter.phase++;
                // 917504 is 14 * 65536 and -65536 is -1 * 65536. posX therefore moves by 14, 13,
                // ... 0 times 65536 over 15 ticks, and then vars[8] goes negative and the phase
                // ends.
                engine.activeFighter.vars[9] = -65536;
                engine.activeFighter.vars[8] = 917504;
                engine.handleKeyAction(null, 39);
                placeAt(35, fighter.animCode);
                break;
            case 1:
                Fighter fighter1;
                if (((fighter1 = engine.activeFighter).input & 0xff) != 0)
                    fighter1.phase++;
                tickTimer();
                break;
            case 2:
                if (fighter.facing == 0)
                    fighter.posX -= engine.activeFighter.vars[8];
                else
                    fighter.posX += engine.activeFighter.vars[8];
                engine.activeFighter.vars[8] += engine.activeFighter.vars[9];
                if (engine.activeFighter.vars[8] < 0)
                    fighter.phase++;
                // The pending flag is polled only once in four ticks, when the low camera byte
                // plus phaseOffset is a multiple of 4.
                if (((engine.cameraX2 & 0xff) + fighter.phaseOffset & 3) == 0)
                    if (fighter.isPlayer != 0) {
                        if (fighter.pendingFlag != 0) {
                            fighter.pendingFlag = 0;
                            enterStanceState();
                        }
                    } else if (fighter.pendingFlag != 0) {
                        fighter.pendingFlag = 0;
                        engine.enterKnockdown();
                    }
                break;
            case 3:
                if ((fighter.input & 0x8000) != 0) {
                    if (fighter.isPlayer != 0) {
                        engine.activeFighter.vars[7] = 0;
                        resetSeek();
                        break;
                    } else {
                        engine.arena.finishSpecialMove();
                        break;
                    }
                }
                tickTimer();
                break;
        }
    }

    public final void updateTurnAround() {
        Fighter fighter;
        if ((
                fighter = engine.activeFighter
        ).phase == 0) {
            fighter.phase++;
            if (fighter.isPlayer != 0) {
                fighter.subPhase = 0;
                if ((fighter.held & 8) != 0) fighter.facing = 0;
                else
                    fighter.facing = 1;
            } else {
                // AI faces away from its start side, and the partner always faces opposite.
                fighter.pendingFacing = (byte) (fighter.startSide ^ 1);
                fighter.facing = fighter.pendingFacing;
            }
            fighter.partner.facing = (byte) (fighter.facing ^ 1);
            placeAt(40, fighter.animCode);
        } else {
            Fighter fighter1;
            if ((fighter1 = engine.activeFighter).subPhase == 0) {
                if ((fighter1.input & 0xff) != 0) {
                    fighter1.subPhase++;
                    engine.startMove(0, fighter1.facing ^ 1, 12);
                }
                tickTimer();
            } else if ((fighter1.input & 0x8000) != 0) {
                // Facing flips only when the move reports bit 0x8000, and lastFacing follows.
                fighter1.facing ^= 1;
                fighter1.lastFacing = fighter1.facing;
                if (fighter1.isPlayer != 0) {
                    engine.activeFighter.vars[7] = 0;
                    resetStep();
                } else {
                    engine.arena.finishTurn();
                }
            } else {
                tickTimer();
            }
        }
    }

    public final void updateStanding() {
        Fighter fighter;
        if ((
                fighter = engine.activeFighter
        ).side == 0) {
            Fighter fighter1;
            switch ((
                    fighter1 = engine.activeFighter
            ).phase) {
                case 0:
                    fighter1.boxX1 = -29;
                    fighter1.boxY1 = 53;
                    fighter1.boxX2 = 44;
                    fighter1.boxY2 = 16;
                    // The standing branch clears vars[0..3], so selectAnimation shows code 0. A
                    // successful counter goes straight to phase 2 instead, facing away from
                    // startSide.
                    if (fighter1.canAttack == 0 || engine.tryCounter((byte) 0) == 0) {
                        fighter1.phase++;
                        fighter1.vars[0] = 0;
                        fighter1.vars[1] = 0;
                        fighter1.vars[3] = 0;
                        fighter1.vars[2] = 0;
                        selectAnimation();
                        engine.handleKeyAction(null, 37);
                        break;
                    }
                    fighter1.phase = 2;
                    fighter1.facing = (byte) (fighter1.startSide ^ 1);
                    fighter1.animCode = 3;
                    placeAt(34, 3);
                    break;
                case 1:
                    checkWallStep();
                    break;
                case 2:
                    if ((fighter1.input & 0xff) != 0) {
                        fighter1.phase++;
                        engine.startMove(0, fighter1.facing ^ 1, 14);
                        break;
                    }
                    tickTimer();
                    break;
                case 3:
                    tickTimer();
                    // Only input value 2 flips facing, and this happens after the timer tick.
                    if ((fighter1.input & 0xff) == 2) {
                        fighter1.phase++;
                        fighter1.facing ^= 1;
                        fighter1.lastFacing = fighter1.facing;
                        break;
                    }
                    break;
                case 4:
                    if (fighter1.input < 0) {
                        engine.arena.finishTurn();
                    } else {
                        tickTimer();
                    }
                    break;
            }
            return;
        }
        Fighter fighter2;
        switch ((
                fighter2 = engine.activeFighter
        ).action) {

            case 0:
                updateLaunch();
                break;

            case 1:
                switch ((
                        fighter2 = engine.activeFighter
                ).phase) {
                    default:
                        break;

                    case 0:
                        fighter2.phase++;
                        // vars[0] and vars[1] are both 1, so animCode is 1 whatever the counter
                        // is.
                        fighter2.vars[0] = 1;
                        fighter2.vars[1] = 1;
                        fighter2.vars[3] = 0;
                        fighter2.vars[2] = 0;
                        selectAnimation();
                        engine.handleKeyAction(null, 38);
                        break;

                    case 1:
                        checkWallStep();
                        break;
                }
                break;

            case 2:
                switch ((
                        fighter2 = engine.activeFighter
                ).phase) {
                    case 0:
                        fighter2.phase++;
                        fighter2.animCode = 2;
                        placeAt(35, 2);
                        break;

                    case 1:
                        if ((fighter2.input & 0xff) == 0) {
                            fighter2.phase++;
                            if (fighter2.facing != 0) {
                                fighter2.velX = 2048;
                                fighter2.velY = -16;
                            } else {
                                fighter2.velX = -2048;
                                fighter2.velY = 16;
                            }
                            fighter2.accelY = 512;
                            fighter2.jumpTime = 48;
                        }
                        // flagNum and key action 39 are repeated every tick of phase 1.
                        fighter2.flagNum = 1;
                        tickTimer();
                        engine.handleKeyAction(null, 39);
                        break;

                    case 2:
                        // Landing is checked only once accelY has turned negative.
                        if (fighter2.accelY < 0 && engine.hasLanded() != 0) {
                            engine.arena.finishLaunch();
                            break;
                        }
                        tickTimer();
                        engine.applyMotion(engine.activeFighter);
                        break;
                }
                break;

            default:
                break;
        }
    }

    private void updateLaunch() {
        Fighter fighter;
        switch ((
                fighter = engine.activeFighter
        ).phase) {
            case 0:
                fighter.phase++;
                fighter.animCode = 0;
                placeAt(35, 0);
                engine.handleKeyAction(null, 37);
                break;
            case 1:
                if ((fighter.input & 0xff) == 0) {
                    fighter.phase++;
                    if (fighter.facing != 0) {
                        fighter.velX = 3072;
                        fighter.velY = 128;
                    } else {
                        fighter.velX = -3072;
                        fighter.velY = -128;
                    }
                }
                tickTimer();
                break;
            case 2:
                updateDelta();
                // The launch ends once updateDelta has brought velX to 0.
                if (fighter.velX != 0) {
                    tickTimer();
                } else {
                    engine.arena.finishLaunch();
                }
                break;
        }
    }

    public final void updateGroundState() {
        updateOnGround();
    }

    private void updateOnGround() {
        Fighter fighter;
        switch ((
                fighter = engine.activeFighter
        ).action) {
            // Only actions 0..2 act here. Side 0 stands; any other side launches whatever the
            // action.
            case 0:
            case 1:
            case 2:
                if (fighter.side == 0) {
                    switch ((
                            fighter = engine.activeFighter
                    ).phase) {
                        case 0:
                            fighter.phase++;
                            fighter.vars[0] = 0;
                            fighter.vars[1] = 0;
                            fighter.vars[3] = 0;
                            fighter.vars[2] = 0;
                            selectAnimation();
                            engine.handleKeyAction(null, 37);
                            break;

                        case 1:
                            checkWallStep();
                            break;
                    }
                    return;
                }
                updateLaunch();
                break;
        }
    }

    private void checkWallStep() {
        Fighter fighter;
        if ((
                fighter = engine.activeFighter
        ).input < 0) {
            engine.arena.finishStep();
            return;
        }
        // Advancing needs an input, a nonzero vars[3] and arena.canAdvance(); otherwise the timer
        // just ticks.
        if ((fighter.input & 0xff) != 0 &&
                fighter.vars[3] != 0 &&
                engine.arena.canAdvance() != 0) {
            if (engine.arena.shouldSwitch() != 0) {
                engine.arena.switchAction();
                return;
            }
            engine.handleKeyAction(null, 37 + (fighter.action & 3));
            selectAnimation();
        } else {
            tickTimer();
        }
    }


    private void selectAnimation() {
        byte abyte0[] = {
                34, 35, 36, 37
        };
        Fighter fighter;
        // Both values are compared as unsigned 16 bits, so a counter of 0xFFFF counts as 65535,
        // not -1.
        if (((fighter = engine.activeFighter).counter & 0xffff) < (fighter.vars[2] & 0xffff)) {
            fighter.animCode = (byte) fighter.vars[0];
        } else {
            fighter.animCode = (byte) fighter.vars[1];
        }
        placeAt(abyte0[(fighter.stance << 1) + fighter.side], fighter.animCode);
    }

    public final void setMoveAnimation(int index) {
        placeAt(40 + engine.activeFighter.action, index);
    }

}
