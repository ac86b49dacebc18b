/**
 * ActionController — per-frame action, contact and turn handling for the active fighter.
 */
public final class ActionController {

    private GameCanvas engine;

    /**
     * Per-frame step of the active fighter: action timer, landing check and
     * the follow-up for kinds 5 and 11.
     */
    public final void stepLiteralDecode() {
        Fighter player = engine.activeFighter;

        // Only a non-zero timer is decremented, so stepFlag is set once, on the frame the timer
        // goes from 1 to 0. A timer already at 0 stays 0 and never sets it.
        if (player.actionTimer != 0 && --player.actionTimer == 0) {
            player.stepFlag = 1;
        }

        engine.updateFighter(engine.activeFighter);

        if (player.velocityX < 0) {
            // A non-zero pushBack result returns before tickTimer, so tickTimer is skipped on this
            // frame.
            if (engine.pushBack() != 0) {
                player.attackPhase = 0;
                player.moveStep = 0;
                player.state = 2;
                player.animCode = 7;
                player.hitFlags = 0;
                player.shiftFlag = 0;
                engine.playAnimation(player, 47);
                placeAt(5, 0);
                return;
            }

            // Kinds 5 and 11 may chain a follow-up once the recover timer has run out.
            if (player.canChain != 0 && player.hitCooldown == 0
                    && (player.kind == 5 || player.kind == 11)) {

                // recoverTimer counts down one per frame while the chain conditions hold. The
                // follow-up is only checked on a frame where it is already 0.
                if (player.recoverTimer != 0) {
                    player.recoverTimer--;
                } else {
                    // This is an unsigned compare of the 16-bit result, so a value with bit 15 set
                    // counts as 32768 or more and passes.
                    if ((engine.highHalf(player.weight) & 0xffff) >= 104) {
                        if (player.velocityY != 0) {
                            byte sign;
                            if ((sign = player.airTime) != 0) {
                                // airTime 1 gives side 0 and airTime 2 gives side 1. Like the
                                // pushBack case, this path returns before tickTimer.
                                player.side = (byte) (sign - 1);
                                player.state = 3;
                                player.actionCode = 6;
                                engine.playAnimation(player, 47);
                                placeAt(38, 0);
                                return;
                            }
                        }
                    }
                }
            }
        }

        // Shared post-step bookkeeping (every frame).
        tickTimer();
    }

    /**
     * Kind-7 hold handling, followed by the regular per-frame step.
     */
    public final void stepMatchDecode() {
        Fighter player = engine.activeFighter;

        // Kind 7 holding: either reset to idle or switch to state 4 and step once.
        if (player.kind == 7 && player.hasHold != 0) {
            if (engine.evaluateHold() < 0) {
                // After resetToIdle the step below still runs once.
                resetToIdle();
            } else {
                player.attackPhase = 1;
                player.moveStep = 1;
                player.state = 4;
                // The unconditional step below runs as well, so this branch steps the fighter
                // twice in one call. actionTimer and recoverTimer can therefore advance by two.
                stepLiteralDecode();
            }
        }

        // Shared post-step bookkeeping (every frame).
        stepLiteralDecode();
    }

    /** finish a block step: settle, then either bank a win or resolve the collision. */
    private void finishBlockStep() {
        Fighter player = engine.activeFighter;

        engine.settleStep();

        // A non-zero restart leaves state, animCode and the position handling untouched.
        if (player.restart != 0) return;

        player.state++;
        player.animCode = 10;

        // Negative position: bank a win and fall back to the resting state.
        if (player.positionX < 0) {
            // Overrides the increment above with state 0, so only non-negative positions keep
            // state + 1 and reach advanceCollision.
            player.wins++;
            player.phaseCounter = 1;
            player.state = 0;
            player.subState = 0;
            player.attackPhase = 0;
            player.moveStep = 0;
            player.exitFlag = 0;
            player.guardCount = 0;
            return;
        }

        engine.advanceCollision();
    }

    /**
     * Pairwise fighter-vs-fighter interaction: reach check on the frame data,
     * then pushback or camera move depending on both fighters' flags.
     */
    public final void copyMatch() {
        // Cleared before any early return, so a skipped interaction always leaves hitFlag 0.
        engine.hitFlag = 0;

        // Both fighters must be interactive.
        if (engine.playerOne.engineFlag == 0 || engine.playerTwo.engineFlag == 0) return;

        byte[] myHit;
        if ((myHit = engine.getFrameData(engine.playerOne)) == null) return;
        byte[] foeHit;
        if ((foeHit = engine.getFrameData(engine.playerTwo)) == null) return;

        // These are further references to the same arrays, not copies.
        byte[] myHitBox   = myHit;
        byte[] foeHitBox  = foeHit;

        // Kind 9 gets its box raised by 24 for the reach check only.
        if (engine.playerTwo.kind == 9) {
            // foeHit and foeHitBox are the same array, so this writes into the array getFrameData
            // returned. Both paths below subtract 24 again, so byte 2 ends unchanged. Byte
            // arithmetic wraps both ways: 110 + 24 stores -122, and -122 - 24 restores 110.
            foeHit[2] += 24;
        }

        byte count = myHitBox[0];

        // Exit unless the boxes are within reach.
        if (checkReachWith(engine.playerOne, engine.playerTwo, myHitBox, foeHitBox, count) == 0) {
            if (engine.playerTwo.kind == 9) {
                foeHit[2] -= 24;
            }
            return;
        }

        if (engine.playerTwo.kind == 9) {
            foeHitBox[2] -= 24;
        }

        if (engine.cameraDelta != 0) {
            engine.hitFlag = 1;
        }

        // Deltas below -8 are clamped to -8.
        int delta;
        // Worked values: -12 gives (-4 & 0xffff) = 65532 > 16, so -8; -5 gives 3 and is kept.
        // Without the cameraDelta < 0 test, any delta of 9 or more (9 + 8 = 17) would also be
        // clamped.
        if ((engine.cameraDelta + 8 & 0xffff) > 16 && engine.cameraDelta < 0) {
            delta = -8;
        } else {
            delta = engine.cameraDelta;
        }

        // combined hit flags of both fighters
        int combinedFlags = engine.playerOne.hitFlags | engine.playerTwo.hitFlags;
        if (combinedFlags != 0) {
            if (engine.playerTwo.airTime == 0) {
                if (engine.playerOne.airTime == 0) {
                    // both flagged → camera move only when both have vertical speed
                    if ((engine.playerOne.hitFlags & engine.playerTwo.hitFlags) != 0) {
                        if (engine.playerOne.velocityY != 0 && engine.playerTwo.velocityY != 0) {
                            engine.moveCamera();
                        } else {
                            shiftBoth(delta);
                        }
                    } else {
                        shiftBoth(delta);
                    }
                } else {
                    int sideOne = engine.getYOffset(engine.playerOne);
                    if (engine.playerTwo.airTime == 0) {
                        // shift playerTwo, sign by playerOne's side
                        if ((sideOne == 1 && delta < 0) || (sideOne != 1 && delta >= 0)) {
                            // Result: sideOne 1 gives a delta >= 0, any other side a delta <= 0.
                            // For example, -8 becomes 8 for side 1; zero stays zero.
                            delta = -delta;
                        }
                        shiftSecond(delta);
                    } else {
                        int sideTwo = engine.getYOffset(engine.playerTwo);
                        if (sideOne == sideTwo) {
                            adjustPosition(sideTwo, delta);
                        }
                    }
                }
            } else {
                int sideTwo = engine.getYOffset(engine.playerTwo);
                if (engine.playerOne.airTime == 0) {
                    // shift playerOne, sign by playerTwo's side
                    if ((sideTwo == 1 && delta >= 0) || (sideTwo != 1 && delta < 0)) {
                        // Opposite sense to the playerTwo case: sideTwo 1 gives a delta <= 0, any
                        // other side >= 0. For example, 8 becomes -8 for side 1.
                        delta = -delta;
                    }
                    shiftFirst(delta);
                } else {
                    int sideOne = engine.getYOffset(engine.playerOne);
                    if (sideOne == sideTwo) {
                        // With both airTime values non-zero, the position is adjusted only when
                        // both getYOffset results are equal.
                        adjustPosition(sideOne, delta);
                    }
                }
            }
        } else {
            engine.moveCamera();
        }
    }

    // Picks the next decision code for the active fighter; returns 0 when nothing is to be done.
    private byte selectMode() {
        Fighter player = engine.activeFighter;

        // A turn owner is already set.
        if (engine.turnOwner != 0) {
            // Return 1 makes the caller dispatch on decision; return 0 makes stepByType clear the
            // phase and go back to state 0 instead.
            player.decision = 1;
            return 1;
        }

        if (engine.clearMoveFlag() != 0) {
            player.decision = 6;
            return 1;
        }

        if (player.targetSide != player.side) {
            player.decision = 2;
        } else if (player.inputMode != 0) {
            if (engine.isCrouching() != 0) {
                player.decision = 4;
            } else {
                player.decision = 5;
                // decision is already written when 0 is returned, so the field changes even when
                // the caller treats the input as unmatched.
                if ((2 & player.hitMaskA) != 0) return 0;
            }
        } else {
            if ((2 & player.hitMaskA) != 0) {
                player.decision = 3;
            } else {
                player.decision = 4;
                if (engine.isCrouching() == 0) return 0;
            }
        }
        return 1;
    }

    // runs the action chosen by selectMode
    private void dispatchMode() {
        Fighter player = engine.activeFighter;

        switch (player.decision) {
            case 0:
                // selectMode never stores 0, so this case runs only for a decision value set
                // outside selectMode.
                resetStep();
                break;

            case 1:
                engine.decideDirection();
                break;

            case 2:
                engine.chooseDirectionB();
                break;

            case 3:
                engine.decideAttack2();
                break;

            case 4:
                engine.decideGuard2();
                break;

            case 5:
                player.idleFrames = 0;
                player.phaseCounter = 1;
                player.state = 1;
                player.moveStep = 0;
                player.subState = 0;
                placeAt(3, 0);
                runMode();
                break;

            case 6:
                restartLoop();
                break;
        }
    }

    /** clear the idle counter, then re-run the engine loop. */
    private void restartLoop() {
        engine.activeFighter.idleFrames = 0;
        engine.runLoop();
    }

    /**
     * Decision main loop: dispatches on the active fighter's order flag and
     * route selector, and runs again while the repeat flag is set.
     */
    public final void runLoop() {
        // Read once: hasOrder and routeSelector come from the fighter active on entry, while mode
        // is re-read from arena.engine on each pass.
        Fighter player = engine.activeFighter;

        do {
            // Cleared at the start of each pass, so a pass repeats only if a callee sets
            // repeatFlag. A continue in a do-while still tests that condition, so it does not
            // restart the loop unconditionally.
            engine.repeatFlag = 0;

            if (player.hasOrder != 0) {
                Arena arena = engine.arena;
                Fighter mode;

                if ((mode = arena.engine.activeFighter).healthMax == 0) {
                    // healthMax acts as a gate here: the runFrame path runs only while it is still
                    // 0.
                    mode.healthMax++;

                    if (mode.stage == 16 && mode.cards == 0) {
                        arena.enterDash();
                        continue;
                    }

                    arena.engine.gameEngine.runFrame();

                    // A negative countdown skips applyActionState; zero or positive falls through
                    // to it.
                    if (mode.countdownTimer < 0) {
                        arena.enterDash();
                        continue;
                    }
                }

                arena.applyActionState(mode);
                continue;
            }

            // main dispatch — selector 0 / 1
            switch (player.routeSelector) {
                case 0: 
                    {
                        Arena arena = engine.arena;
                        Fighter mode;

                        if ((mode = arena.engine.activeFighter).healthMax == 0) {
                            mode.healthMax++;
                            mode.timer2 = 0;
                            arena.engine.gameEngine.runFrame();

                            // A non-zero countdown is cleared and healthMax is bumped a second
                            // time, ending at 2. Route 0 then applies state instead of running the
                            // arena frame; route 1 below does the reverse.
                            if (mode.countdownTimer != 0) {
                                mode.countdownTimer = 0;
                                mode.healthMax++;
                                arena.applyState();
                                break;
                            }
                        }

                        arena.runFrame();
                        break;
                    }

                case 1:
                    {
                        Arena arena = engine.arena;
                        Fighter mode;

                        if ((mode = arena.engine.activeFighter).healthMax == 0) {
                            mode.healthMax++;
                            mode.timer2 = 0;
                            arena.engine.gameEngine.runFrame();

                            if (mode.countdownTimer != 0) {
                                mode.countdownTimer = 0;
                                mode.healthMax++;
                                arena.runFrame();
                                break;
                            }
                        }

                        arena.applyState();
                        break;
                    }
            }

        } while (engine.repeatFlag != 0);
    }

    /**
     * Updates the facing flag when the frame record's byte 11 is 16.
     */
    private void applyCondition(Fighter fa, Fighter fb, byte[] bs) {
        // bs needs at least 12 bytes; a shorter array throws.
        if (bs[11] != 16) return;
        setFlagByOrder(fa, fb);
    }

    /**
     * Sets the second fighter's facing flag from the two positions.
     */
    private void setFlagByOrder(Fighter fa, Fighter fb) {
        // The compare is strict, so equal positions give faceLeft 0.
        if (engine.highHalf(fa.subPos) < engine.highHalf(fb.subPos)) {
            fb.faceLeft = 1;
        } else {
            fb.faceLeft = 0;
        }
    }

    /**
     * Per-frame vertical velocity step; the velocity stops at zero instead of
     * changing sign.
     */
    public final byte updateDelta() {
        Fighter player = engine.activeFighter;

        // Sign mask of the current velocity.
        int restartMask = (player.velocityY < 0) ? 0 : 255;

        // Step the velocity and take the sign mask of the result.
        int newVelocity = player.velocityY - player.prevVelocityY;
        // The two masks are equal exactly when the sign crossed. A non-negative velocity turning
        // negative gives 255 and 255; a negative one turning zero or positive gives 0 and 0. For
        // example, velocityY 3 with prevVelocityY 5 gives -2, which is stopped at 0, while -3 with
        // -1 gives -2, which is kept.
        int signMask    = (newVelocity < 0) ? 255 : 0;

        // Sign changed → stop.
        if ((restartMask ^ signMask) == 0) {
            newVelocity = 0;
        }

        // Store the velocity and add it to the fixed-point position.
        player.velocityY = (short) newVelocity;
        // The velocity is shifted left 8 bits, so -2 subtracts 512 from subPos. The short cast
        // above keeps only the low 16 bits of the difference.
        player.subPos += player.velocityY << 8;

        // Return 1 if still moving, 0 if settled.
        return (player.velocityY != 0) ? (byte) 1 : (byte) 0;
    }

    /**
     * Keeps the 0x3f3 bits of a mask and swaps bits 2 and 3.
     */
    private static short maskFlags(short mask) {
        int m = mask & 0xffff;
        // 0x3f3 keeps bits 0, 1 and 4 to 9 and clears bits 2 and 3 before the swap; bits 10 and up
        // are dropped. For example, 0x0014 becomes 0x0018 and 0x000C stays 0x000C.
        int reflected = (m & 0x3f3);

        // bit 3 sets bit 2
        if ((m & 8) != 0) reflected |= 4;
        // bit 2 sets bit 3
        if ((m & 4) != 0) reflected |= 8;

        return (short) reflected;
    }

    /**
     * Copies each fighter's masks into its cached masks, mirrored when the
     * opponent stands further along.
     */
    public final void mirrorFlags() {
        Fighter one = engine.playerOne;
        Fighter two = engine.playerTwo;

        short oneA = one.hitMaskA;
        short oneB = one.hitMaskB;
        // Strict compares in both directions: equal positions mirror neither fighter, and at most
        // one fighter is mirrored.
        boolean flip = engine.highHalf(two.subPos) > engine.highHalf(one.subPos);
        if (flip) {
            oneA = maskFlags(oneA);
            oneB = maskFlags(oneB);
        }
        one.cachedMaskA = oneA;
        one.cachedMaskB = oneB;

        short twoA = two.hitMaskA;
        short twoB = two.hitMaskB;
        flip = engine.highHalf(one.subPos) > engine.highHalf(two.subPos);
        if (flip) {
            twoA = maskFlags(twoA);
            twoB = maskFlags(twoB);
        }
        two.cachedMaskA = twoA;
        two.cachedMaskB = twoB;
    }

    // player -> phase-2 state with animation 47, AI -> arena reset and fall, then the loop
    final void restartWithReset() {

        Fighter player;
        if ((player = engine.activeFighter).isPlayer != 0) {
            player.idleFrames = 0;
            player.attackPhase = 0;
            player.moveStep = 0;
            player.phaseCounter = 2;
            player.state = 2;
            player.subState = 0;
            player.animCode = 7;
            player.hitFlags = 0;
            player.hitCooldown = 0;
            engine.playAnimation(player, 47);
            placeAt(5, 0);
        } else {
            player.idleFrames = 0;
            engine.arena.resetState();
            engine.arena.enterFall();
            engine.refreshBlock();
            runLoop();
        }
    }

    // player -> clear to phase 0, AI -> arena reset and stance, then the loop
    public final void resetStep() {
        Fighter player;

        if ((player = engine.activeFighter).isPlayer != 0) {
            player.idleFrames = 0;
            handleIdle();
            player.controlFlags |= 2;
            // Copied after bit 1 is set, so flagsCopy includes that bit.
            player.flagsCopy = player.controlFlags;
            player.attackPhase = 0;
            player.moveStep = 0;
            player.phaseCounter = 0;
            player.state = 0;
            player.subState = 0;
            player.hitCooldown = 0;
            runState();
        } else {
            player.idleFrames = 0;
            engine.arena.resetState();
            engine.arena.enterStance();
            engine.refreshBlock();
            runLoop();
        }
    }

    // player -> phase 1 with placeAt(2, 2), AI -> arena reset and standing, then the loop
    public final void resetSeek() {
        Fighter mode;

        if ((mode = engine.activeFighter).isPlayer != 0) {
            mode.idleFrames = 0;
            mode.phaseCounter = 1;
            mode.attackPhase = 0;
            mode.moveStep = 0;
            mode.state = 0;
            mode.subState = 0;
            placeAt(2, 2);
            runMode();
        } else {
            mode.idleFrames = 0;
            engine.arena.resetState();
            engine.arena.enterStanding();
            engine.refreshBlock();
            runLoop();
        }
    }

    /**
     * Makes the given fighter the owner of the next turn.
     */
    private void setSource(Fighter who) {
        // Adding 1 keeps 0 free to mean no owner, which selectMode and orderNodes test.
        engine.turnOwner = (byte) (who.index + 1);
        who.hitCount++;

        // remember whether the owner is player-driven
        engine.playerTurn = (byte) (0 | who.isPlayer);
        engine.turnSide = who.index;
    }

    /**
     * Turn-order resolver: decides which fighter owns the next turn.
     */
    public final void orderNodes() {
        engine.beginTurn();

        // An owner is already set.
        if (engine.turnOwner != 0) {
            if ((engine.playerOne.spawned & engine.playerTwo.spawned) != 0) {
                engine.bothSpawned = 1;
            }
            return;
        }

        // Level flag set → the fighter with the larger position goes first.
        if (engine.levelFlag != 0) {
            engine.playerOne.winOrder = engine.playerOne.positionX;
            engine.playerTwo.winOrder = engine.playerTwo.positionX;
            // Ties go to playerOne.
            if (engine.playerOne.winOrder >= engine.playerTwo.winOrder) {
                setSource(engine.playerOne);
            } else {
                setSource(engine.playerTwo);
            }
            return;
        }

        // When both positions are non-negative, no owner is set in this call.
        if (engine.playerTwo.positionX >= 0) {
            if (engine.playerOne.positionX < 0) {
                engine.logMove(engine.playerTwo, (byte) -3);
                setSource(engine.playerTwo);
            }
            return;
        }

        if (engine.playerOne.positionX >= 0) {
            engine.logMove(engine.playerOne, (byte) -3);
            setSource(engine.playerOne);
            return;
        }

        // Both negative: log playerTwo, then playerOne takes the turn.
        engine.logMove(engine.playerTwo, (byte) -3);
        engine.turnOwner = -1;
        setSource(engine.playerOne);
    }

    /**
     * Sets the sprite for the given code once per spawn.
     */
    public final void applyTransform(byte codeIndex) {
        Fighter player = engine.activeFighter;

        int[] styleByCode = {
            159, 14, 12, 160,    49,  43,  31,  67,   22,  0x12, 50, 109
        };

        // Already seeded → exit.
        if (player.spawned != 0) return;

        // codeIndex must be 0 to 11. The lookup comes after the spawned check, so an
        // already-spawned fighter never indexes the table.
        player.spriteId = (short) styleByCode[codeIndex];

        // The linked fighter's sprite is cleared only when levelFlag is exactly 1.
        if (engine.levelFlag == 1 && player.linked.phaseCounter != 7) {
            player.linked.spriteId = 0;
        }

        if (player.kind == 7) {
            // 5242880 is 0x500000, that is 80 << 16.
            player.weight = 5242880;
        }

        // Kinds 2, 1 and 5 as playerOne trigger the idle hook.
        if (player.kind == 2 && player == engine.playerOne) {
            engine.idleHookB();
        }
        if (player.kind == 1 && player == engine.playerOne) {
            engine.idleHookB();
        }

        if (player.kind == 5 && player == engine.playerOne) {
            engine.idleHookB();
        }

        // Mark seeded → skip on next call.
        player.spawned = 1;
    }

    /**
     * Dispatch the state machine of the active fighter by input mode and state.
     */
    private void stepByType() {
        Fighter fighter;

        // delay timer running → only count it down
        if ((fighter = engine.activeFighter).delayTimer != 0) {
            // Returns before counters[5] and the state switch, so counters[5] pauses while the
            // delay runs.
            fighter.delayTimer--;
            return;
        }

        // counters[5] counts down only while non-zero
        if (fighter.counters[5] != 0) fighter.counters[5]--;

        switch (fighter.inputMode) {

            // mode 0
            case 0: {
                Fighter f1;
                switch ((f1 = engine.activeFighter).state) {
                    
                    // stage 0: animation by stance, then code 32 or 33
                    case 0:
                        // stance & 3 selects animation 37 to 40.
                        engine.playAnimation(null, 37 + (f1.stance & 3));
                        if (f1.crouchFlag != 0) {
                            emitCode(33);
                        } else {
                            emitCode(32);
                        }
                        // The state-0 branches return before tickTimer; only state 1 and unlisted
                        // states reach it.
                        return;

                    // stage 1: act on matching input
                    case 1:
                        // A negative inputBits (sign bit set) skips matching and resets the
                        // fighter.
                        if (f1.inputBits >= 0) {
                            if (hasMatchBits() != 0) {
                                // Without a decision, mode 0 clears the phase, while mode 1 below
                                // copies the stance into moveStyle instead.
                                if (selectMode() == 0) {
                                    clearPhase();
                                    f1.state = 0;
                                } else {
                                    dispatchMode();
                                }
                            }
                        } else {
                            resetStep();
                        }
                        break;
                }
                tickTimer();
                return;
            }

            // mode 1
            case 1: {
                Fighter f1;
                switch ((f1 = engine.activeFighter).state) {
                    
                    // stage 0: animation by stance, then code 34 or 35
                    case 0:
                        engine.playAnimation(null, 37 + (f1.stance & 3));
                        if (f1.crouchFlag == 0) {
                            emitCode(34);
                        } else {
                            emitCode(35);
                        }
                        return;

                    // stage 1: act on matching input
                    case 1:
                        if (f1.inputBits >= 0) {
                            if (hasMatchBits() != 0) {
                                if (selectMode() == 0) {
                                    setCodeBits();
                                    f1.state = 0;
                                } else {
                                    dispatchMode();
                                }
                            }
                        } else {
                            resetSeek();
                        }
                        break;
                }
                tickTimer();
                return;
            }

            case 2:
                emitCode(0);
                return;

            // mode 3: kind 0 runs its own two stages, other kinds use stepPhaseB
            case 3: {
                Fighter f1;
                // Kind-0 states other than 0 and 1 do nothing.
                if ((f1 = engine.activeFighter).kind == 0) {
                    switch (f1.state) {
                        case 0:
                            f1.state++;
                            placeAt(42, f1.moveStyle);
                            return;

                        case 1:
                            stepPhaseA();
                            return;
                    }
                } else {
                    stepPhaseB();
                }
                return;
            }
        }
    }

    /**
     * Runs the three pattern scanners of the active fighter and starts the
     * buffers of every pattern that fired.
     */
    public final void computeTables() {
        short[] sentinelPvs = {2, 2, 4, 112};
        
        // Each sentinel holds three mask nibbles for stages 0 to 2, then the input bits that fire
        // it. 112 is bits 4 to 6 and 896 is bits 7 to 9.
        short[] sentinelPvsDown = {2, 2, 8, 896};

        short[] sentinelPvsAlt = {4, 4, 2, 112};

        byte[] modeDamage = {
            10, 8, 8, 11, 8, 8, 9, 8,
            9, 8, 8, 10, 8, 8, 11, 13,
            8, 15, 9, 8, 10, 12, 8, 8,
            11, 8, 9, 8, 14, 12, 8, 10
        };

         Fighter f1;
        
        // Already seeded → skip.
        if ((f1 = engine.activeFighter).spawned != 0) return;

        // pattern 1
        engine.frameCount = 1;
        engine.viewportY = 2;
        // The scan order is 1, 2, 0, so when several patterns fire, counters[3] ends on the last:
        // 2 beats 1, and 0 beats both only when there is no cache. initBuffers still runs for
        // every pattern whose block it reached. The counter is passed by value.
        scanPattern(sentinelPvsDown, modeDamage, f1.patterns[1], f1.counters[9]);
        if (f1.patterns[1][2] != 0) {
            f1.counters[3] = 1;
            initBuffers(f1.patterns[1]);
        }

        // pattern 2
        engine.frameCount = 0;
        engine.viewportY = 4;
        scanPattern(sentinelPvsAlt, modeDamage, f1.patterns[2], f1.counters[10]);
        if (f1.patterns[2][2] != 0) {
            f1.counters[3] = 2;
            initBuffers(f1.patterns[2]);
        }

        // pattern 0
        engine.frameCount = 0;
        engine.viewportY = 0;
        scanPattern(sentinelPvs, modeDamage, f1.patterns[0], f1.counters[11]);
        if (f1.patterns[0][2] != 0) {
            // only when no cache is set
            if (f1.cache == null) {
                f1.counters[3] = 0;
                initBuffers(f1.patterns[0]);
            }
        }
       
        // pattern 0's fired flag is always cleared.
        f1.patterns[0][2] = 0;
    }

    /**
     * State machine of the active fighter by mode (counters[3] for players,
     * the crouch flag otherwise) and state.
     */
    public final void stepByKind() {
        Fighter fighter;

        int band;
        if ((fighter = engine.activeFighter).isPlayer != 0) {
            // For players the mode is the pattern index that computeTables left in counters[3].
            band = fighter.counters[3];
        } else {
            band = fighter.crouchFlag;
        }

        // players: while the delay timer runs, only count it down
        if (fighter.isPlayer != 0 && fighter.delayTimer != 0) {
            // Non-players ignore delayTimer here.
            fighter.delayTimer--;
            return;
        }

        // mode 0
        if (band == 0) {
            switch (fighter.state) {
                case 0: engine.startSpecialMove2(); return;
                case 1: engine.fireProjectile();    return;
                case 2:
                    if (engine.tickRecovery() == 0) {
                        if (fighter.isPlayer != 0) {
                            resetStep();
                        } else {
                            engine.arena.releaseHold();
                        }
                    }
                    return;
            }
            return;
        }

        // mode 1
        if (band == 1) {
            switch (fighter.state) {
                case 0: engine.startWalk();  return;
                case 1: engine.updateWalk(); return;
                case 2:
                    if (fighter.isPlayer != 0) {
                        resetStep();
                    } else {
                        engine.arena.releaseHold();
                    }
                    return;
            }
            return;
        }

        // other modes
        switch (fighter.state) {
            // Every band other than 0 and 1 uses the slide handlers.
            case 0: engine.startSlide();  return;
            case 1: engine.updateSlide(); return;
            case 2:
                if (fighter.isPlayer != 0) {
                    resetStep();
                } else {
                    engine.arena.releaseHold();
                }
                return;
        }
    }

    // copies mask A into the frame count and returns the masked input word
    private int readDistanceFlags() {
        Fighter player = engine.activeFighter;

        engine.frameCount = player.hitMaskA;

        // 0x3f0 keeps bits 4 to 9, the same bits hasMatchBits tests.
        return player.inputWord & 0x3f0;
    }

    // does the input word contain the bit for the current stance?
    private int hasMatchBits() {
        short[] codes = {16, 32, 64, 128, 256, 512};

        Fighter player;

        // gate 1: low input byte must be non-zero
        if (0 == ((player = engine.activeFighter).inputBits & 0xff)) return 0;

        // gate 2: key 7 must be clear
        if (0 != player.keys.held[7]) return 0;

        // index by stance, offset by crouch flag
        byte stance = player.stance;
        // The index is stance, plus 3 when crouching, so a crouching stance must be 0 to 2 and a
        // standing one 0 to 5. For example, stance 1 tests 32 standing and 256 crouching.
        if (player.crouchFlag != 0) stance += 3;

        if (((codes[stance] & 0xffff) & player.inputWord) == 0) return 0;

        return 1;
    }

    // default idle animation code 0x28
    public final void setWaitState() {
        Fighter player;
        (player = engine.activeFighter).animCode = 40;
    }

    // crouching forces stance 2; the stance becomes the move style
    private int setCodeBits() {
        if (engine.activeFighter.crouchFlag != 0) {
            engine.activeFighter.stance = 2;
        }

        // Runs after the crouch override, so a crouching fighter always gets moveStyle 2. The
        // return value is always 1.
        engine.activeFighter.moveStyle = (byte) engine.activeFighter.stance;

        return 1;
    }

    // advance the state, then place the given code with the move style.
    private void emitCode(int methodId) {
        Fighter p;

        (p = engine.activeFighter).state++;

        // state is advanced first, so placeAt sees the new state.
        placeAt(methodId, p.moveStyle);
    }

    // kind-0 follow-up once the placement has been made.
    public final void stepPhaseA() {
        Fighter p;

        switch ((p = engine.activeFighter).subState) {

            // on input: queue the command for the opposite side
            case 0:
                if (0 != (p.inputBits & 0xff)) {
                    // side ^ 1 flips only bit 0. tickTimer runs whether or not input arrived.
                    engine.queueCommand(0, p.side ^ 1, 13);
                    p.subState++;
                }

                tickTimer();
                return;

            case 1:
                if (p.isPlayer != 0) {
                    flipAndRetry();
                } else {
                    engine.arena.flipDirection();
                }
                return;
        }
    }

    // non-zero kind: set up the counters and place code 42, then hand off
    public final void stepPhaseB() {
        Fighter player;
        switch ((player = engine.activeFighter).state) {

            case 0:
                player.state++;

                // counters 12, 14, 15; counter 12 is negated for side 1
                player.counters[12] = 294912;
                // Any non-zero side negates counter 12, so 294912 (0x48000) becomes -294912.
                // 131072 is 0x20000 and -8192 is -0x2000.
                if (player.side != 0) {
                    player.counters[12] = -player.counters[12];
                }
                player.counters[14] = 131072;
                player.counters[15] = -8192;

                placeAt(42, player.moveStyle);
                return;

            // players go on with stepPhaseC; others pick by kind
            case 1: {
                Fighter fighter;

                if ((fighter = engine.activeFighter).isPlayer != 0) {
                    stepPhaseC();
                    return;
                }

                Arena arena = engine.arena;
                if ((fighter = arena.engine.activeFighter).kind == 0) {
                    arena.engine.audio.stepPhaseA();
                } else {
                    arena.engine.audio.stepPhaseC();
                }
                return;
            }

            default:
                return;
        }
    }

    // four-step follow-up for non-zero kinds.
    public final void stepPhaseC() {
        Fighter fighter;

        switch ((fighter = engine.activeFighter).subState) {
            // wait for the input to be released
            case 0:
                if (0 == (fighter.inputBits & 0xff)) {
                    fighter.subState++;
                }
                tickTimer();
                return;

            // on input: queue the command for the opposite side
            case 1: {
                if (engine.rangeCheck() < 0) {
                    // The pushBack result is ignored here; state 2 advances only when pushBack
                    // returns non-zero.
                    engine.pushBack(); 
                }

                if (0 != (fighter.inputBits & 0xff)) {
                    engine.queueCommand(0, fighter.side ^ 1, 13);
                    fighter.subState++;
                }
                tickTimer();
                return;
            }

            case 2:
                // State 2 returns without tickTimer on every path.
                if (engine.rangeCheck() >= 0) return;
                if (engine.pushBack() == 0) return;
                fighter.subState++;
                return;

            case 3:
                if (fighter.isPlayer != 0) {
                    flipAndRetry();
                } else {
                    engine.arena.flipDirection();
                }
                return;

            default:
                return;
        }
    }

    /**
     * Negative input: flip the side and reset; otherwise just tick.
     */
    private void flipAndRetry() {
        Fighter player;

        if ((player = engine.activeFighter).inputBits < 0) {
            player.side ^= 1;

            // Keeps targetSide equal to side, so selectMode does not pick decision 2 because of
            // the flip itself.
            player.targetSide = player.side;
            resetStep();
        } else {
            tickTimer();
        }
    }

    /**
     * Steps one input pattern scanner; counterBlock[0] is the stage,
     * counterBlock[1] the countdown and counterBlock[2] the fired flag.
     */
    private void scanPattern(short[] coords, byte[] fp,
                             byte[] counterBlock, int cnt) {
        Fighter player = engine.activeFighter;

        // counterBlock must be one of player.patterns[0..2], matched by identity and not by
        // contents. Otherwise the search below ends at -1 and indexing hitLayers throws. Pattern 0
        // maps to 4096 (bit 12), pattern 1 to 16384 (bit 14) and pattern 2 to 8192 (bit 13).
        int[] hitLayers = {4096, 16384, 8192};

        // index of counterBlock among the fighter's patterns
        int srcGate = 2;
        while (srcGate >= 0 && counterBlock != player.patterns[srcGate]) srcGate--;

        // direct trigger through the input word
        if ((player.inputWord & hitLayers[srcGate]) != 0 && engine.checkInterrupt() == 0
                && player.counters[5] != 0) {
            // The direct trigger bypasses the stage sequence and leaves counterBlock[0] and [1] as
            // they were. It needs counters[5] non-zero, which stepByType counts down only on
            // frames without a delay.
            player.attackPhase = 1;
            counterBlock[2] = 1;
            player.stance = 1;
            return;
        }

        switch (counterBlock[0]) {

            // stage 0: mask must match coords[0]
            case 0:
                // cachedMaskA is the mask mirrorFlags produced, so coords are in that frame: when
                // the masks were flipped, a raw 8 compares as 4 and a raw 4 as 8.
                if ((player.cachedMaskA & 0xf) != coords[0]) {
                    counterBlock[0] = 0;
                    counterBlock[2] = 0;
                    return;
                }
                counterBlock[0]++;
                advancePattern(fp, counterBlock);
                return;

            // stage 1: countdown, mask must match coords[1]
            case 1:
                // The countdown is decremented before the test, so a stage given 12 calls expires
                // on the 12th. A counter of 0 on entry goes to -1 and only reaches 0 again after
                // wrapping, 256 calls later.
                if (--counterBlock[1] == 0) {
                    counterBlock[0] = 0;
                    counterBlock[2] = 0;
                    return;
                }
                if ((player.cachedMaskA & 0xf) == coords[1]) {
                    counterBlock[0]++;
                    advancePattern(fp, counterBlock);
                }
                return;

            // stage 2: countdown, mask must match coords[2], input bits from coords[3]
            case 2: {
                if (--counterBlock[1] == 0) {
                    counterBlock[0] = 0;
                    counterBlock[2] = 0;
                    return;
                }
                if ((player.cachedMaskA & 0xf) == coords[2]) {
                    short bits;
                    if ((bits = (short) (coords[3] & 0xffff & player.inputWord)) != 0) {
                        // Matching input bits while still in stage 2 fire at once, skipping stage
                        // 3.
                        applyCondition2(counterBlock, cnt, bits);
                    } else {
                        if ((bits = (short) (coords[3] & 0xffff & 0)) != 0) {
                            applyCondition2(counterBlock, cnt, bits);
                        } else {
                            // advance and rearm the countdown.
                            counterBlock[0]++;
                            // Rearmed to 12, stage 3 checks the input bits on its next 11 calls;
                            // the 12th call decrements to 0 and resets the scanner first.
                            counterBlock[1] = 12;
                        }
                    }
                }
                return;
            }

            // stage 3: countdown, fire on the input bits from coords[3]
            case 3: {
                if (--counterBlock[1] == 0) {
                    counterBlock[0] = 0;
                    counterBlock[2] = 0;
                    return;
                }
                short bits;
                if ((bits = (short) (coords[3] & 0xffff & player.inputWord)) != 0
                        || (bits = (short) (coords[3] & 0xffff & 0)) != 0) {
                    applyCondition2(counterBlock, cnt, bits);
                }
                return;
            }
        }
    }
}
