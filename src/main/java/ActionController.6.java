public final class ActionController {
    private GameCanvas engine;

    private void handleBlockCheck(byte[] buffer, int index, short value) {
        short[] offsets = new short[]{0, 2, 4};
        Fighter fighter = engine.activeFighter;
        // The state slot is marked before the early returns, so it is set even when nothing else
        // happens
        fighter.stateData[index] = 1;
        if (engine.shouldWait() != 0 || fighter.stateData[5] == 0) {
            return;
        }
        engine.checkMoveFlags();
        // stance indexes offsets, so it must be 0, 1 or 2, giving thresholds 0, 2 and 4 against
        // buffer[1]
        if (offsets[fighter.stance] < buffer[1]) {
            buffer[2] = 1;
            return;
        }
        buffer[0] = 0;
        buffer[2] = 0;
    }

    private void fillNoiseSample(byte[] buffer, byte[] buffer2) {
        Fighter fighter = engine.activeFighter;
        // nextInt() & 31 gives 0 to 31, so buffer needs at least 32 entries. The result plus 3 is
        // cut to a byte
        buffer2[1] = (byte) (buffer[engine.random.nextInt() & 31] + 3);
    }

    private void initBuffers(byte[] buffer) {
        Fighter fighter = engine.activeFighter;
        fighter.state = 6;
        fighter.stance = 1;
        fighter.phase = 0;
        fighter.subPhase = 0;
        fighter.stateData[5] = 5;
        buffer[2] = 0;
        fighter.engaged = 1;
        engine.markMoved();
    }

    public final int tryStartSlide() {
        Fighter fighter = engine.activeFighter;
        if (fighter.autoControl == 0) {
            GameCanvas gameCanvas = engine;
            // The key action is 37 plus the low two bits of stance, so it falls between 37 and 40
            gameCanvas.handleKeyAction(null, 37 + (fighter.stance & 3));
        }
        int animIndex;
        if (fighter.side != 0) {
            fighter.action = 5;
            animIndex = 33;
        } else {
            fighter.action = 1;
            animIndex = 32;
        }
        // Under autoControl the slide only sets finishMode 0 and reports 1. Otherwise it advances
        // the phase, places the animation and reports 0
        if (fighter.autoControl != 0) {
            fighter.finishMode = 0;
            return 1;
        }
        fighter.phase++;
        placeAt(animIndex, fighter.action);
        return 0;
    }

    public final int tryRotate() {
        Fighter fighter = engine.activeFighter;
        // stateData[5] stays 5 when the distance check fails and is cleared to 0 only on success
        fighter.stateData[5] = 5;
        if (readDistanceFlags() == 0) {
            return 0;
        }
        engine.checkMoveFlags();
        fighter.stateData[5] = 0;
        int animIndex;
        if (fighter.side == 0) {
            fighter.stance = 0;
            animIndex = 36;
        } else {
            fighter.stance = 1;
            animIndex = 37;
        }
        // The action is stance * 2 + 1, so stance 0 gives action 1 and stance 1 gives action 3
        int actionIndex = fighter.stance << 1;
        fighter.action = (byte) (actionIndex + 1);
        placeAt(animIndex, actionIndex + 1);
        GameCanvas gameCanvas = engine;
        gameCanvas.handleKeyAction(null, 37 + (fighter.stance & 255 & 3));
        return 1;
    }

    public final int tryDropCheck() {
        Fighter fighter = engine.activeFighter;
        // stateData[5] stays 5 when the distance check fails
        fighter.stateData[5] = 5;
        if (readDistanceFlags() == 0) {
            return 0;
        }
        fighter.finishMode = 0;
        engine.checkMoveFlags();
        Fighter current = engine.activeFighter;
        boolean countered;
        if (current.kind == 0 && current.side == 1) {
            countered = false;
        } else if ((engine.frameCount &= 12) == 0) {
            countered = false;
        } else {
            current.boxX = -24;
            current.boxY = 53;
            current.boxWidth = 24;
            current.boxHeight = 16;
            if (engine.tryCounter((byte) 0) == 0) {
                countered = false;
            } else {
                // Facing follows flag bit 4, and side follows kind: 0 for kind 0, 1 otherwise
                if ((current.flags & 4) != 0) {
                    current.facing = 1;
                } else {
                    current.facing = 0;
                }
                if (current.kind == 0) {
                    current.side = 0;
                } else {
                    current.side = 1;
                }
                countered = true;
            }
        }
        if (countered) {
            current.finishMode = 3;
            current.stateData[5] = 0;
            // The action takes the side just set, so it is 0 or 1
            current.action = current.side;
        } else if (tryStartSlide() == 0) {
            return 0;
        }
        return 1;
    }

    public final int tryHold() {
        Fighter fighter = engine.activeFighter;
        fighter.stateData[5] = 5;
        if (readDistanceFlags() == 0) {
            return 0;
        }
        fighter.finishMode = 1;
        engine.checkMoveFlags();
        return setCodeBits();
    }

    private void dispatchState() {
        Fighter activeFighter = engine.activeFighter;
        // While hitStop is nonzero the action is not run; each tick spends one count and keeps
        // stateData[0] set
        if (activeFighter.hitStop != 0) {
            activeFighter.hitStop--;
            activeFighter.stateData[0] = 1;
            return;
        }
        switch (activeFighter.action) {
            case 0: {
                handleIdleTick();
                break;
            }
            case 1: {
                handleIdleTick();
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 16: {
                tryWallKick();
                break;
            }
            case 7: {
                handleIdleTick();
                break;
            }
            case 14:
            case 15: {
                checkCollisionAndSlide();
                break;
            }
            case 26:
            case 27:
            case 28: {
                handleLockDelay();
                break;
            }
            case 29:
            case 30:
            case 31: {
                handleSpawn();
                break;
            }
            case 32: {
                handleIdleTick();
                break;
            }
            case 25: {
                // Phase 0 advances at once and flips both facings unless renderFlags bit 8 is set
                if (activeFighter.phase != 0) {
                    if (activeFighter.phase != 1) {
                        if (activeFighter.phase != 2) {
                            break;
                        }
                        // Turn around and shift the position to the other side
                        if ((activeFighter.animFlags & 65535) == 32768) {
                            // The position moves 26 in the high half toward the new facing, so 100
                            // becomes 126 when facing turns to 1
                            activeFighter.facing ^= 1;
                            if (activeFighter.facing != 0) {
                                activeFighter.posX = GameCanvas.replaceHighHalf(activeFighter.posX, GameCanvas.highHalf(activeFighter.posX) + 26);
                            } else {
                                activeFighter.posX = GameCanvas.replaceHighHalf(activeFighter.posX, GameCanvas.highHalf(activeFighter.posX) - 26);
                            }
                            resetStep();
                            break;
                        }
                        tickTimer();
                        break;
                    } else if ((activeFighter.animFlags & 255) != 0) {
                        activeFighter.phase++;
                        engine.startMove(0, activeFighter.facing ^ 1, 14);
                        if (activeFighter == engine.playerOne) {
                            GameCanvas.idleHookB();
                        }
                    }
                    tickTimer();
                    break;
                } else {
                    activeFighter.phase++;
                    if ((activeFighter.renderFlags & 8) == 0) {
                        activeFighter.targetFacing ^= 1;
                        activeFighter.facing ^= 1;
                        break;
                    }
                    break;
                }
            }
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 33:
            case 34:
            case 35:
            case 36: {
                tickTimer();
                break;
            }
            default: {
                break;
            }
        }
    }

    private void handleIdleTick() {
        Fighter fighter = engine.activeFighter;
        byte special;
        // A special move takes priority over buffered input and the wall kick
        if ((special = checkSpecialMove()) != 0) {
            enterDelay(2);
        } else if ((fighter.animFlags & 255) != 0 && fighter.anim.frameData[7] == 0 && selectMode() != 0 && readInput(fighter.stateData[2] & 1008) != 0) {
            // The flag is set after readInput has consumed it, so the next readInput, inside
            // dispatchMode, reads the buffered stateData[2]
            fighter.stateData[3] = 1;
            dispatchMode();
        } else {
            tryWallKick();
        }
    }

    private void handleSpawn() {
        Fighter fighter = engine.activeFighter;
        switch (fighter.phase) {
            case 3: {
                engine.applyVelocity(fighter);
                if ((fighter.animFlags & 255) == 2) {
                    fighter.phase++;
                    engine.handleKeyAction(fighter, 47);
                }
                tickTimer();
                break;
            }
            case 2: {
                if (fighter.stateData[0] != 0) {
                    enterFallState();
                    break;
                }
                // facing + 1 selects bit 1 when facing is 0 and bit 2 when it is 1, the wall on
                // the facing side. Contact skips phase 3 and goes to phase 4
                if ((fighter.wallContact & fighter.facing + 1) != 0) {
                    fighter.phase += 2;
                } else {
                    if (engine.forceFall != 0) {
                        enterFallState();
                        break;
                    }
                    fighter.stateData[9]--;
                    if (fighter.stateData[9] == 0) {
                        fighter.phase += 2;
                    }
                }
                GameCanvas.moveByVelocity(engine.activeFighter);
                break;
            }
            case 4: {
                fighter.airborne = 0;
                if ((fighter.animFlags & 32768) != 0) {
                    fighter.velX = 0;
                    fighter.airborne = 0;
                    fighter.stateData[0] = 0;
                    resetStep();
                    break;
                }
                tickTimer();
                break;
            }
            case 1: {
                if (fighter.stateData[0] != 0) {
                    fighter.phase++;
                    break;
                }
                fighter.stateData[9]--;
                if (fighter.stateData[9] == 0) {
                    fighter.phase++;
                    // Phase 1 lasts 10 ticks from phase 0's reload, and phase 2 then gets up to 40
                    fighter.stateData[9] = 40;
                    fighter.stateData[0] = 0;
                }
                GameCanvas.moveByVelocity(engine.activeFighter);
                break;
            }
            case 0: {
                if (fighter.stateData[0] != 0) {
                    enterFallState();
                    break;
                }
                if ((fighter.animFlags & 255) == 1) {
                    fighter.phase++;
                    engine.markMoved();
                    fighter.velY = 0;
                    fighter.airborne = 1;
                    fighter.stateData[0] = 0;
                    fighter.stateData[6] = 0;
                    fighter.stateData[7] = 45;
                    fighter.stateData[9] = 10;
                    if (fighter == engine.playerOne) {
                        GameCanvas.idleHookB();
                    }
                }
                tickTimer();
                break;
            }
        }
    }

    private void enterFallState() {
        Fighter fighter = engine.activeFighter;
        fighter.phase = 3;
        // The fall starts at 1024 away from the facing side and decelerates by 32 per tick
        fighter.accelX = -32;
        fighter.velY = 0;
        fighter.accelY = 0;
        if (fighter.facing != 0) {
            fighter.velX = -1024;
        } else {
            fighter.velX = 1024;
        }
    }

    private void handleLockDelay() {
        Fighter fighter = engine.activeFighter;
        switch (fighter.phase) {
            case 0: {
                // This requires bit 15 set and bits 8 to 14 clear in animFlags
                if ((fighter.animFlags & 65280) == 32768) {
                    fighter.phase++;
                    engine.markMoved();
                    // The lock phase counts down from 15 ticks
                    fighter.stateData[11] = 15;
                }
                tickTimer();
                break;
            }
            case 1: {
                // Upper bound of the countdown for each input bit
                int[] limits = {255, 0, 3, 3, 255, 255, 255};
                Fighter activeFighter = engine.activeFighter;
                // When the round is over, the countdown is skipped and the move ends as soon as
                // the animation allows
                if (engine.roundOver != 0) {
                    checkLineClear();
                    break;
                }
                if (activeFighter.animFlags == 4 && activeFighter.contact == 1 && activeFighter == engine.playerOne) {
                    GameCanvas.idleHookB();
                }
                if (engine.flagK == 0) {
                    if (engine.clearMoveFlag() != 0) {
                        restartLoop();
                        break;
                    }
                    byte bitIndex = findBitIndex();
                    // A count above the limit of the held input goes back to 15. A limit of 255
                    // never triggers, while 0 or 3 keeps restarting a count that is still above
                    // it. For example, count 9 with limit 3 becomes 15, then 14 after the
                    // decrement
                    if (activeFighter.stateData[11] > limits[bitIndex]) {
                        activeFighter.stateData[11] = 15;
                    }
                    activeFighter.stateData[11]--;
                    if (activeFighter.stateData[11] != 0) {
                        tickTimer();
                        break;
                    }
                }
                // This is reached when flagK is set or the countdown has run out
                activeFighter.phase++;
                queueAnimation(55, 0);
                break;
            }
            case 2: {
                checkLineClear();
                break;
            }
        }
    }

    private void checkLineClear() {
        Fighter fighter = engine.activeFighter;
        // This requires bit 15 set and bits 8 to 14 clear in animFlags
        if ((fighter.animFlags & 65280) == 32768) {
            // Without flag bit 2 the finish mode is forced to 0, so resolveDirection resets the
            // step
            if ((fighter.flags & 2) == 0) {
                fighter.finishMode = 0;
            }
            resolveDirection();
        } else {
            tickTimer();
        }
    }

    private void dispatchCounterState() {
        Fighter fighter = engine.activeFighter;
        // While hitStop is nonzero the action is not run; each tick spends one count and keeps
        // stateData[0] set
        if (fighter.hitStop != 0) {
            fighter.hitStop--;
            fighter.stateData[0] = 1;
            return;
        }
        switch (fighter.action) {
            case 0: {
                if ((fighter.animFlags & 255) != 0 && fighter.anim.frameData[7] == 0) {
                    if (readInput(fighter.stateData[1] & 64) != 0) {
                        queueAnimation(0, 1);
                        break;
                    }
                } else if ((fighter.animFlags & 32768) == 0) {
                    tickTimer();
                    break;
                }
                resetStep();
                break;
            }
            case 1: {
                tryWallKick();
                break;
            }
            case 2: {
                handleCollisionWait();
                break;
            }
            case 5: {
                handleCollisionWait();
                break;
            }
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 18:
            case 19:
            case 21:
            case 22:
            case 30: {
                tryWallKick();
                break;
            }
            case 20: {
                checkCollisionAndSlide();
                break;
            }
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29: {
                tickTimer();
                break;
            }
            case 34: {
                if (fighter.phase != 0) {
                    if (fighter.phase != 1) {
                        if (fighter.phase != 2) {
                            break;
                        }
                        if ((fighter.animFlags & 255) != 0) {
                            engine.handleKeyAction(fighter, 47);
                            // On landing the vertical high half is fixed at 40
                            fighter.posY = GameCanvas.replaceHighHalf(fighter.posY, 40);
                            resetStep();
                            break;
                        }
                        tickTimer();
                        break;
                    } else {
                        fighter.timer--;
                        // The hold ends when the timer reaches 0 or drainMeter returns nonzero,
                        // standing the fighter up first
                        if (fighter.timer != 0 && engine.drainMeter() == 0) {
                            if (engine.regenMeter() != 0) {
                                fighter.contact = 1;
                            }
                            // The strike is tried only with a low-byte animation flag and contact
                            // 1. Otherwise the fighter keeps following the opponent
                            if ((fighter.animFlags & 255) == 0 || fighter.contact != 1 || engine.strikeAt(10, 0, 0, -256, 39) == 0) {
                                tickTimer();
                                applyOffset();
                                break;
                            }
                            fighter.phase++;
                            queueAnimation(61, 0);
                            break;
                        } else {
                            engine.standUp();
                            fighter.phase++;
                            queueAnimation(61, 0);
                            break;
                        }
                    }
                } else {
                    fighter.phase++;
                    engine.pickPose(35);
                    engine.pickCombo(12, 7);
                    fighter.timer = (byte) (-126);
                    // The table must be in place before applyOffset reads it on the next line
                    engine.cardRects = selectShapeTable();
                    applyOffset();
                    break;
                }
            }
            case 36: {
                handleDrop();
                break;
            }
            case 35:
            case 37: {
                handleDrop();
                break;
            }
            case 31:
            case 32:
            case 33: {
                handleBlink();
                break;
            }
        }
    }

    private void handleCollisionWait() {
        byte special;
        if ((special = checkSpecialMove()) != 0) {
            enterDelay(2);
        } else {
            checkCollisionAndSlide();
        }
    }

    // Places the fighter relative to its opponent using the offsets of the current frame
    public final void applyOffset() {
        Fighter activeFighter = engine.activeFighter;
        Fighter opponent = activeFighter.opponent;
        short[][] cardRects = engine.cardRects;
        // frameData[10] selects the row of cardRects, so engine.cardRects must already hold a
        // table with that many rows. Action 34 sets it in phase 0 before its first applyOffset
        byte frame = activeFighter.anim.frameData[10];
        short offsetX = cardRects[frame][0];
        if (activeFighter.facing != 0) {
            offsetX = (short) (-offsetX);
        }
        // posX becomes the opponent's high half minus offsetX, with offsetX negated when facing is
        // set. For example, opponent at 100 and offset 20 gives 80, or 120 when facing is set
        activeFighter.posX = GameCanvas.replaceHighHalf(activeFighter.posX, (short) -(short) (offsetX - GameCanvas.highHalf(opponent.posX)));
        // The vertical offset is never mirrored, so posY is the opponent's high half minus the
        // row's second value whatever the facing
        activeFighter.posY = GameCanvas.replaceHighHalf(activeFighter.posY, (short) -(short) (cardRects[frame][1] - GameCanvas.highHalf(opponent.posY)));
    }

    public final short[][] selectShapeTable() {
        Fighter activeFighter = engine.activeFighter;
        Fighter opponent = activeFighter.opponent;
        short[][] table;
        // The table set is chosen by this fighter's player index and the row set by the opponent's
        // kind
        if (activeFighter.playerIndex == 0) {
            table = engine.collisionA[opponent.kind];
        } else {
            table = engine.collisionB[opponent.kind];
        }
        return table;
    }

    private void handleBlink() {
        Fighter fighter = engine.activeFighter;
        switch (fighter.phase) {
            case 0: {
                if ((fighter.animFlags & 65280) == 32768) {
                    fighter.phase++;
                    engine.markMoved();
                    fighter.stateData[11] = 15;
                    fighter.stateData[18] = 8;
                }
                countdownTick();
                break;
            }
            case 1: {
                if (engine.roundOver != 0) {
                    resolveDirection();
                    GameCanvas.idleHookA();
                    break;
                }
                if (engine.flagK != 0) {
                    fighter.phase++;
                    // A count of 1 makes phase 2 end on its next tick
                    fighter.stateData[11] = 1;
                    countdownTick();
                    GameCanvas.idleHookA();
                    break;
                }
                if (engine.clearMoveFlag() != 0) {
                    restartLoop();
                    GameCanvas.idleHookA();
                    break;
                }
                // Facing moves toward targetFacing, and bits 4 and 8 of the render and shadow
                // flags toggle with it so both stay mirrored together
                if (fighter.facing != fighter.targetFacing) {
                    fighter.facing ^= 1;
                    fighter.renderFlags ^= 12;
                    fighter.shadowFlags ^= 12;
                }
                fighter.stateData[11]--;
                if (fighter.stateData[11] != 0) {
                    countdownTick();
                    break;
                }
                resolveDirection();
                GameCanvas.idleHookA();
                break;
            }
            case 2: {
                fighter.stateData[11]--;
                if (fighter.stateData[11] == 0) {
                    resetStep();
                    GameCanvas.idleHookA();
                    break;
                }
                countdownTick();
                break;
            }
        }
    }

    private void countdownTick() {
        Fighter activeFighter = engine.activeFighter;
        // Track 4 plays every 8th tick. enterDelay sets the count to 1 so the first tick plays it
        // at once
        activeFighter.stateData[18]--;
        if (activeFighter.stateData[18] == 0) {
            activeFighter.stateData[18] = 8;
            engine.playTrack(4);
        }
        tickTimer();
    }

    private void handleDrop() {
        Fighter fighter = engine.activeFighter;
        switch (fighter.phase) {
            case 0: {
                if (engine.activeFighter == engine.playerOne) {
                    GameCanvas.idleHookB();
                }
                engine.activeFighter.phase++;
                engine.markMoved();
                enterStartPhase();
                break;
            }
            case 1: {
                enterStartPhase();
                break;
            }
            case 2: {
                if (fighter.stateData[0] != 0) {
                    enterLockPhase();
                } else {
                    fighter.stateData[9]--;
                    if (fighter.stateData[9] == 0) {
                        fighter.phase++;
                        fighter.stateData[9] = 40;
                    }
                    if ((fighter.animFlags & 255) != 0 && fighter.contact == 1) {
                        engine.handleKeyAction(null, 38);
                    }
                    tickTimer();
                    GameCanvas.moveByVelocity(engine.activeFighter);
                    break;
                }
                break;
            }
            case 3: {
                if (fighter.stateData[0] != 0) {
                    enterLockPhase();
                } else if ((fighter.wallContact & fighter.facing + 1) != 0) {
                    finishLock();
                } else if (engine.forceFall != 0) {
                    enterLockPhase();
                } else {
                    fighter.stateData[9]--;
                    if (fighter.stateData[9] != 0) {
                        if ((fighter.animFlags & 255) != 0 && fighter.contact == 1) {
                            engine.handleKeyAction(null, 38);
                        }
                        tickTimer();
                        GameCanvas.moveByVelocity(engine.activeFighter);
                    } else {
                        finishLock();
                    }
                }
                break;
            }
            case 4: {
                engine.applyVelocity(fighter);
                if (engine.pushBack() != 0) {
                    finishLock();
                    break;
                }
                if ((fighter.animFlags & 255) != 0 && fighter.contact == 1) {
                    engine.handleKeyAction(null, 38);
                }
                tickTimer();
                break;
            }
        }
    }

    private void enterStartPhase() {
        Fighter fighter = engine.activeFighter;
        fighter.stateData[6] = 0;
        fighter.stateData[7] = 60;
        fighter.airborne = 1;
        if (fighter.stateData[0] != 0) {
            enterLockPhase();
        } else {
            fighter.phase++;
            // Phase 2 lasts 10 ticks, after which phase 3 gets up to 40
            fighter.stateData[9] = 10;
            fighter.velY = 0;
            if ((fighter.animFlags & 255) != 0 && fighter.contact == 1) {
                engine.handleKeyAction(null, 38);
            }
            tickTimer();
        }
    }

    private void enterLockPhase() {
        Fighter fighter = engine.activeFighter;
        // Phase 4 pushes away from the facing side at 512 and launches upward at 2560, slowed by
        // 128 per tick
        fighter.phase = 4;
        if (fighter.facing != 0) {
            fighter.velX = -512;
        } else {
            fighter.velX = 512;
        }
        fighter.accelX = 0;
        fighter.velY = 2560;
        fighter.accelY = 128;
    }

    private void finishLock() {
        engine.handleKeyAction(engine.activeFighter, 47);
        engine.activeFighter.velX = 0;
        engine.activeFighter.stateData[0] = 0;
        restartWithReset();
    }

    // Takes the buffered input if one is pending, else the current one, and masks it
    private short readInput(int mask) {
        Fighter activeFighter = engine.activeFighter;
        int input;
        // A pending buffered input is taken once: the flag is cleared here, so the next call reads
        // stateData[1] again
        if (activeFighter.stateData[3] != 0) {
            activeFighter.stateData[3] = 0;
            input = activeFighter.stateData[2];
        } else {
            input = activeFighter.stateData[1];
        }
        // The unmasked input is stored in the player's slot before masking
        engine.cardWidths[activeFighter.playerIndex] = (short) input;
        return (short) (input & mask);
    }

    private void checkCollisionAndSlide() {
        Fighter fighter = engine.activeFighter;
        if ((fighter.animFlags & 255) != 0 && fighter.anim.frameData[7] == 0 && selectMode() != 0 && readInput(fighter.stateData[2] & 1008) != 0) {
            // The flag is set after readInput has consumed it, so the next readInput, inside
            // dispatchMode, reads the buffered stateData[2]
            fighter.stateData[3] = 1;
            dispatchMode();
        } else {
            tryWallKick();
        }
    }

    private void tryWallKick() {
        Fighter fighter = engine.activeFighter;
        // stateData[10] counts up to 5 tries. After that needsAdjustment is skipped until
        // scheduleAction resets it
        if (fighter.stateData[10] != 5) {
            fighter.stateData[10]++;
            if (needsAdjustment() != 0) {
                startDash();
                return;
            }
        }
        if ((fighter.animFlags & 32768) != 0) {
            resolveDirection();
        } else {
            tickTimer();
        }
    }

    private void resolveDirection() {
        Fighter fighter = engine.activeFighter;
        fighter.stateData[0] = 0;
        fighter.stateData[3] = 0;
        switch (fighter.finishMode) {
            case 0: {
                resetStep();
                break;
            }
            case 1: {
                resetSeek();
                break;
            }
            case 2: {
                break;
            }
        }
    }

    private byte needsAdjustment() {
        Fighter activeFighter = engine.activeFighter;
        // Bit 8192 asks for adjustment unless the engine waits, or state 2 phase 2 has a timer of
        // 5 or more
        if ((activeFighter.statusFlags & 8192) != 0 && engine.shouldWait() == 0 && (activeFighter.state != 2 || activeFighter.phase != 2 || activeFighter.timer < 5)) {
            return 1;
        }
        // Only bits 16, 32 and 64 that changed since prevFlags count
        if (((activeFighter.flags ^ activeFighter.prevFlags) & 112) != 0) {
            engine.applyMoveFlags((activeFighter.flags ^ activeFighter.prevFlags) & 112);
            // Adjustment is refused while waiting, or when stance + 1 exceeds stateData[8], unless
            // stateData[4] is 255
            if ((activeFighter.stance + 1 > activeFighter.stateData[8] && activeFighter.stateData[4] != 255) || engine.shouldWait() != 0) {
                return 0;
            }
            return 1;
        }
        return 0;
    }

    private void startDash() {
        Fighter fighter = engine.activeFighter;
        // The dash runs at 2048 toward the facing side, negated when facing is 0
        fighter.velX = 2048;
        if (fighter.facing == 0) {
            fighter.velX = (short) (-fighter.velX);
        }
        int animIndex;
        if (fighter.kind == 1) {
            animIndex = 30;
        } else {
            animIndex = 36;
        }
        scheduleAction(animIndex);
    }

    private byte checkSpecialMove() {
        Fighter fighter = engine.activeFighter;
        // Bit 4096 forces the special move before any threshold or wait check
        if ((fighter.statusFlags & 4096) != 0) {
            engine.specialFlag = 1;
            return 2;
        }
        int threshold;
        // Kind 1 uses threshold 8 and ignores shouldWait. Others need 10 and give up while waiting
        if (fighter.kind == 1) {
            threshold = 8;
        } else {
            if (engine.shouldWait() != 0) {
                return 0;
            }
            threshold = 10;
        }
        int input = fighter.stateData[1];
        if ((fighter.stateData[1] & 112) == 0) {
            return 0;
        }
        // Bits 16, 32 and 64 pair with the counters in stateData[13], [15] and [17]
        if ((input & 16) != 0 && fighter.stateData[13] >= threshold) {
            return 2;
        }
        if ((input & 32) != 0 && fighter.stateData[15] >= threshold) {
            return 2;
        }
        if ((input & 64) != 0 && fighter.stateData[17] >= threshold) {
            return 2;
        }
        // A stateData[4] of exactly 511 forces the special move whatever the counters hold
        if (fighter.stateData[4] == 511) {
            return 2;
        }
        return 0;
    }

    private void enterDelay(int animIndex) {
        Fighter activeFighter = engine.activeFighter;
        activeFighter.phase = 0;
        // The base index is shifted by kind, so enterDelay(2) schedules 27 for kind 1 and 32
        // otherwise
        if (activeFighter.kind == 1) {
            animIndex += 25;
            if (activeFighter == engine.playerOne) {
                GameCanvas.idleHookB();
            }
        } else {
            activeFighter.stateData[18] = 1;
            animIndex += 30;
        }
        scheduleAction(animIndex);
    }

    public final void scheduleAction(int index) {
        Fighter activeFighter = engine.activeFighter;
        activeFighter.stateData[0] = 0;
        // Under autoControl the action is set directly, and the stateData[10] try count restarts
        // so tryWallKick checks again
        if (activeFighter.autoControl != 0) {
            activeFighter.stateData[10] = 0;
            activeFighter.action = (byte) index;
        } else {
            // Without autoControl the index goes into stateData[1], the slot readInput and
            // checkSpecialMove read as the current input
            activeFighter.stateData[1] = index;
            if (activeFighter.kind == 1) {
                activeFighter.subPhase = 0;
            }
        }
        queueAnimation(index, 0);
    }

    public final void queueAnimation(final int index, final int flags) {
        Fighter activeFighter = engine.activeFighter;
        if (activeFighter.kind == 1) {
            // Kind 1 uses altAnimations and ignores flags. Others add flags to the start parameter
            activeFighter.anim.play(engine.altAnimations[index].sequence, engine.altAnimations[index].params[1]);
        } else {
            activeFighter.anim.play(engine.animations[index].sequence, engine.animations[index].params[1] + flags);
        }
        // The counter is reloaded after play so it matches the new sequence
        reloadCounter(activeFighter);
    }

    // Returns one plus the position of the first input bit that is set, or 0 if none is
    private byte findBitIndex() {
        Fighter activeFighter = engine.activeFighter;
        if ((activeFighter.stateData[1] & 1008) != 0) {
            int index = 0;
            // The loop has no bound, so it relies on frameX holding a mask for each of the bits in
            // 1008. The result indexes limits, which has room only for 0 to 6
            while ((activeFighter.stateData[1] & engine.frameX[index]) == 0) {
                ++index;
            }
            return (byte) (index + 1);
        }
        return 0;
    }
}
