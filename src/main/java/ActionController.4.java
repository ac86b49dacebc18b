// Per-frame state dispatch, movement, turn and screen-edge handling for the active fighter.
public final class ActionController {

    private GameCanvas engine;

    private void runState() {
        // Phases from 2 up are not handled here and leave the fighter unchanged.
        switch (engine.activeFighter.phase) {
            case 0:
                startPhase();
                return;
            case 1:
                handleTransition();
                return;
            default:
                return;
        }
    }

    public final void startPhase() {
        var player = engine.activeFighter;
        // phase advances first, so the next runState call goes to handleTransition.
        player.phase++;
        player.airborne = 0;
        player.stunned = 0;
        player.busy = 0;
        final short[] offsets = new short[2];
        // Each move has two step sizes in stepTable, at entries moveId*2 and moveId*2+1. Example:
        // moveId 3 reads entries 6 and 7.
        offsets[0] = engine.stepTable[player.moveId << 1];
        offsets[1] = engine.stepTable[(player.moveId << 1) + 1];
        player.stepOffsets = offsets;
        placeAt(0, player.pose ^ player.facing);
        // A held fighter runs the transition in the same frame and skips the arena's movement
        // update.
        if (player.hold != 0) {
            handleTransition();
            return;
        }
        engine.arena.updateMovement();
    }

    private void handleTransition() {
        final var player = engine.activeFighter;
        updateWalkState();
        // Checks run in priority order, and the first match wins. Movement applies only when none
        // match.
        if (engine.flagK != 0) {
            engine.chooseDirection();
            return;
        }
        if (player.inputDir != player.facing) {
            engine.decideAttack();
            return;
        }
        if ((player.statusFlags & 2) != 0) {
            engine.decideGuard();
            return;
        }
        if (engine.rollSpecialB() != 0) {
            engine.enterHurt();
            return;
        }
        if (engine.isCrouching() != 0) {
            engine.startStep();
            return;
        }
        if (engine.canPunish() != 0) {
            engine.enterBlock();
            return;
        }
        if (engine.clearMoveFlag() != 0) {
            engine.enterKnockdown();
            return;
        }
        applyMovement();
    }

    public final void applyMovement() {
        final int delta;
        final var player = engine.activeFighter;
        // The fighter is re-placed only when pose changed since the last frame.
        if ((player.pose ^ player.lastPose) != 0) {
            player.lastPose = player.pose;
            placeAt(0, player.pose ^ player.facing);
        }
        tickTimer();
        // pose 2 and above never step. This also keeps pose ^ facing inside the two-entry
        // stepOffsets.
        if (player.pose >= 2) {
            return;
        }
        delta = player.stepOffsets[player.pose ^ player.facing];
        // The step is shifted left by 8 before being added to posX, and it is subtracted for
        // facing 1. Example: delta 3 with facing 1 lowers posX by 768.
        player.posX += ((player.facing == 0) ? delta : -delta) << 8;
    }

    private void runMode() {
        final var player = engine.activeFighter;
        // Both phases check knockdown first, unlike handleTransition, where it comes last.
        switch (player.phase) {
            case 0:
                tickTimer();
                if (engine.clearMoveFlag() != 0) {
                    engine.enterKnockdown();
                    return;
                }
                if (engine.flagK != 0) {
                    engine.chooseDirection();
                    return;
                }
                if (player.inputDir != player.facing) {
                    engine.decideAttack();
                    return;
                }
                // In phase 0 this branch always returns, so a status-bit-2 fighter with no special
                // or punish keeps its phase.
                if ((player.statusFlags & 2) != 0) {
                    if (engine.rollSpecialA() != 0) {
                        engine.enterHurt();
                        return;
                    }
                    if (engine.canPunish() != 0) {
                        engine.enterCounter();
                    }
                    return;
                }
                if (engine.rollSpecialB() != 0) {
                    engine.enterHurt();
                    return;
                }
                if (engine.isCrouching() != 0) {
                    engine.startStep();
                    return;
                }
                if (engine.canPunish() != 0) {
                    engine.enterBlock();
                    return;
                }
                enterStateThree();
                return;
            case 1:
                tickTimer();
                if (engine.clearMoveFlag() != 0) {
                    engine.enterKnockdown();
                    return;
                }
                if (engine.flagK != 0) {
                    engine.chooseDirection();
                    return;
                }
                if (player.inputDir != player.facing) {
                    engine.decideAttack();
                    return;
                }
                if ((player.statusFlags & 2) != 0) {
                    if (engine.rollSpecialA() != 0) {
                        engine.enterHurt();
                        return;
                    }
                    if (engine.canPunish() != 0) {
                        engine.enterCounter();
                        return;
                    }
                    // Phase 1 falls back to enterStateTwo, which sets phase 0 when facing is not
                    // 2.
                    enterStateTwo();
                    return;
                }
                if (engine.rollSpecialB() != 0) {
                    engine.enterHurt();
                    return;
                }
                if (engine.isCrouching() != 0) {
                    engine.startStep();
                    return;
                }
                if (engine.canPunish() != 0) {
                    engine.enterBlock();
                    return;
                }
                // A negative command ends the step. Otherwise phase 1 repeats next frame.
                if (player.command < 0) {
                    resetStep();
                    return;
                }
                return;
            default:
        }
    }

    public final void enterStateThree() {
        final var player = engine.activeFighter;
        // The & 0xFF check compares the low byte of command, which stays in 0..255 even when
        // command is negative.
        if ((player.command & 0xFF) != 2) {
            player.phase++;
            // placeAt must not disturb the animation timer
            final short savedTimer = player.animTimer;
            placeAt(3, player.command & 0xFF);
            player.animTimer = (short) savedTimer;
        }
    }

    public final void enterStateTwo() {
        final var player = engine.activeFighter;
        if (player.facing != 2) {
            player.phase = 0;
            final short savedTimer = player.animTimer;
            placeAt(2, player.command & 0xFF);
            player.animTimer = (short) savedTimer;
        }
    }

    public final void enterStateOne() {
        final var player = engine.activeFighter;
        tickTimer();
        // Only a command whose low byte is 0 starts the airborne sequence. stepCount 8 is the
        // countdown that updateMotion uses.
        if ((player.command & 0xFF) == 0) {
            player.phase++;
            player.airborne = 1;
            player.busy = 1;
            player.attackFlag = 0;
            player.stepCount = 8;
        }
    }

    private void tickDelay() {
        // Motion waits while waitTimer is nonzero. Example: a waitTimer of 3 delays motion until
        // the 4th call.
        if (engine.activeFighter.waitTimer != 0) {
            engine.activeFighter.waitTimer--;
        } else {
            updateMotion();
        }
    }

    private void updateMotion() {
        final int tableIndex;
        final var player = engine.activeFighter;
        if (player.stepCount > 0) {
            updateWalkState();
            // While pose still has bit 2 set, keys 4 and 2 pick pose 1 or 0. If both are pressed
            // in the same frame, key 2 is checked last and gives pose 0.
            if (engine.animFrames3[5] == 2 && (player.pose & 2) != 0) {
                if (engine.wasKeyJustPressed(4) != 0) {
                    player.pose = 1;
                }
                if (engine.wasKeyJustPressed(2) != 0) {
                    player.pose = 0;
                }
            }
            // The velocity is chosen once, as soon as pose has bit 2 clear (pose 0 or 1). Until
            // then stepCount just counts down. If it reaches 0 first, no velocity is set.
            if ((player.pose & 2) == 0) {
                // Each facing^pose pair has a 4-entry slot from index 12, and the first two
                // entries are velX and velY. Example: facing 0, pose 1 reads entries 16 and 17.
                // Facing 1 negates both values, and any other facing leaves the velocity
                // unchanged.
                tableIndex = 12 + ((player.facing ^ player.pose) << 2);
                if (player.facing == 1) {
                    player.velX = (short) (0 - engine.hitboxTable[tableIndex]);
                    player.velY = (short) (0 - engine.hitboxTable[tableIndex + 1]);
                } else if (player.facing == 0) {
                    player.velX = engine.hitboxTable[tableIndex];
                    player.velY = engine.hitboxTable[tableIndex + 1];
                }
                placeAt(4, player.pose ^ player.facing);
                // stepCount is zeroed so the velocity is not picked again on later frames.
                player.stepCount = 0;
            } else {
                player.stepCount--;
            }
        }
        engine.applyVelocity(engine.activeFighter);
        // pushBack is only evaluated when accel is negative. Its nonzero result ends the motion in
        // phase 2 with animCode 7.
        if ((player.accel < 0) && engine.pushBack() != 0) {
            player.stunned = 0;
            player.busy = 0;
            player.phase = 2;
            player.animCode = 7;
            player.airborne = 0;
            engine.handleKeyAction(player, 47);
            placeAt(5, 0);
            return;
        }
        // The edge turn needs move 5, flagK clear and lockTimer 0. cooldown must drain to 0 before
        // altitude and velX are examined.
        if (player.moveId == 5 && engine.flagK == 0 && (player.lockTimer == 0)) {
            if (player.cooldown != 0) {
                player.cooldown--;
            } else if ((GameCanvas.highHalf(player.altitude) >= 104) && (player.velX != 0)) {
                int edge, dir = 0;
                // edgeState comes from the previous frame's clamp in processFrame. State 0 (not at
                // an edge) ticks and returns.
                if ((edge = player.edgeState) == 0) {
                    tickTimer();
                    return;
                } else if (--edge != 0) dir = 4;
                else dir = 8;
                if ((player.statusFlags & dir) != 0) {
                    player.facing = (byte) edge;
                    player.phase = 4;
                    player.recoverTimer = 6;
                    engine.handleKeyAction(player, 47);
                    placeAt(38, 0);
                }
            }
        }
        tickTimer();
    }

    public final void startTurn() {
        final var player = engine.activeFighter;
        // The pre-decrement means a recoverTimer of 6 completes the turn on the 6th call.
        if (--player.recoverTimer != 0) {
            return;
        }
        // These values start the move away from the wall. lockTimer 1 and cooldown 9 keep
        // updateMotion from starting another edge turn straight away.
        player.phase = 1;
        player.velX = 1024;
        player.velY = 5;
        player.accel = 1536;
        player.turnRate = 72;
        player.cooldown = 9;
        player.lockTimer = 1;
        player.facing ^= 1;
        // The velocity is set up for facing 1, so it is negated when the flip lands on facing 0.
        // Example: a right-edge fighter (facing 1) flips to 0, and velX becomes -1024.
        if (player.facing == 0) {
            player.velX = (short) -player.velX;
            player.velY = (short) -player.velY;
        }
        placeAt(39, 0);
    }

    public final void processFrame(final Fighter player) {
        PlayerStateMachine multiplayerController;
        int range;
        engine.activeFighter = player;
        // A held fighter only scrolls the camera, but it is still clamped to the screen edges
        // below.
        if (player.hold == 0) {
            // frameSlot must be set here, before the spread loop reads dataAt[..][frameSlot].
            player.frameSlot = engine.comboCount4;
            multiplayerController = engine.arena;
            int j = 0;
            int k = 0;
            Fighter liveBox = multiplayerController.engine.activeFighter;

            // A negative effectIndex means a range of 0. Indexes from 145 up read entry 144, so
            // effectData needs at least 145 entries.
            if (liveBox.effectIndex < 0) {
                range = 0;
            } else if (liveBox.effectIndex < 145) {
                range = multiplayerController.engine.effectData[liveBox.effectIndex];
            } else {
                range = multiplayerController.engine.effectData[144];
            }

            // stepLimit is the largest i in 0..7 with i*10 <= frame, capped at range. Example:
            // frame 35 stops the loop at 4 (40 > 35), the decrement gives 3, and range 2 would
            // lower it to 2. Frames below 10 give 0, and frames of 70 or more give 7.
            int i = 1;
            while (i < 8 && (i * 10) <= multiplayerController.engine.frame) i++;
            i--;
            if (i > range) i = range;

            liveBox.stepLimit = (short) i;

            byte[][] dataAt = multiplayerController.engine.dataAt;
            byte[][] hurtFrames = multiplayerController.engine.hurtFrames;

            // Each of the 8 spreads pairs row b of dataAt with row b of hurtFrames. Both tables
            // need at least 8 rows, and hurtFrames rows need at least 32 entries. The & 31 keeps
            // the random column in 0..31 even when nextInt() is negative.
            for (byte b = 0; b < 8; b = (byte) (b + 1)) {
                liveBox.spreads[b] = (byte) (dataAt[j++][liveBox.frameSlot]
                        + hurtFrames[k++][multiplayerController.engine.random.nextInt() & 31]);

                // Spreads are kept at 1 or more. A sum above 127 wraps negative in the byte cast
                // and is also forced to 1 here.
                if (liveBox.spreads[b] <= 0) liveBox.spreads[b] = 1;
            }

            player.sequenceStep = 0;
            final PlayerStateMachine multiplayerController_gfx = engine.arena;
            switch (multiplayerController_gfx.engine.activeFighter.setupStage) {
                case 0: {
                    // Heavy frame counts per move id, read below after setup. moveId must be in
                    // 0..11 here too.
                    final byte[] heavyFramesByMove = {64, 56, 80, 56, 64, 80, 64, 80, 64, 56, 48, 80};
                    final Fighter current = multiplayerController_gfx.engine.activeFighter;
                    // setupStage advances before loading, so this branch runs once. The next frame
                    // goes to case 1.
                    current.setupStage++;
                    // Assets and the move's cue are only loaded when cameraSpeed is 0. Otherwise
                    // the previously loaded active tables stay in place.
                    if (multiplayerController_gfx.engine.cameraSpeed == 0) {
                        multiplayerController_gfx.engine.audio.playCue((int) current.moveId);
                        final byte moveId = current.moveId;
                        final GameCanvas assets = multiplayerController_gfx.engine;
                        // resource ids per move
                        final int[] motionIds = {1266, 1469, 1706, 1904, 2110, 2308, 2532, 2779, 3028, 3275, 3511, 3758};
                        final int[] frameBase = {1051, 1272, 1475, 1712, 1910, 2116, 2314, 2538, 2785, 3034, 3281, 3517};
                        final int[] pieceBase = {1083, 1304, 1507, 1744, 1942, 2148, 2346, 2570, 2817, 3066, 3313, 3549};
                        final int[] effectBase = {1208, 1417, 1632, 1856, 2060, 2258, 2470, 2703, 2960, 3210, 3455, 3692};
                        final int[] effectPieceBase = {1216, 1425, 1640, 1864, 2068, 2266, 2478, 2711, 2968, 3218, 3463, 3700};
                        final int[][] effectPieceCounts = {{6, 6, 7, 7, 6, 6, 6, 6}, {6, 6, 4, 4, 6, 6, 6, 6},
                                {10, 10, 8, 8, 7, 7, 8, 8}, {6, 6, 5, 5, 4, 4, 5, 5}, {5, 5, 6, 6, 4, 4, 6, 6},
                                {6, 6, 4, 4, 6, 6, 5, 5}, {7, 7, 5, 5, 8, 8, 7, 7}, {10, 10, 9, 9, 8, 8, 7, 7},
                                {8, 8, 8, 6, 6, 6, 9, 9}, {9, 9, 7, 7, 7, 6, 6, 6}, {6, 6, 6, 6, 6, 6, 6, 6},
                                {8, 8, 7, 7, 7, 7, 7, 7}};
                        final int[] paletteIds = {1267, 1470, 1707, 1905, 2111, 2309, 2533, 2780, 3029, 3276, 3512, 3759};
                        final int[] hitIds = {1268, 1471, 1708, 1906, 2112, 2310, 2534, 2781, 3030, 3277, 3513, 3760};
                        final int[] hurtIds = {1269, 1472, 1709, 1907, 2113, 2311, 2535, 2782, 3031, 3278, 3514, 3761};
                        final int[] guardIds = {1270, 1473, 1710, 1908, 2114, 2312, 2536, 2783, 3032, 3279, 3515, 3762};
                        final int[] pushIds = {1271, 1474, 1711, 1909, 2115, 2313, 2537, 2784, 3033, 3280, 3516, 3763};
                        assets.frameData = new byte[32][];
                        assets.framePieces = new byte[32][][];
                        // pieceCounts holds 32 counts per move, at index moveId*32 + frame.
                        // Example: moveId 2, frame 5 reads entry 69.
                        final byte[] pieceCounts = assets.loadBytes(3865);
                        // piece is not reset per frame, so each frame's pieces continue the
                        // numbering after the previous frame's. Example: if frame 0 has 3 pieces
                        // and frame 1 has 2, frame 1 loads pieceBase+3 and pieceBase+4.
                        int piece = 0;
                        for (int frameIndex = 0; frameIndex < 32; frameIndex++) {
                            assets.frameData[frameIndex] = assets.loadBytes(frameBase[moveId] + frameIndex);
                            assets.framePieces[frameIndex] = new byte[pieceCounts[(moveId << 5) + frameIndex]][];
                            int pieceIndex = 0;
                            while (pieceIndex < pieceCounts[(moveId << 5) + frameIndex]) {
                                assets.framePieces[frameIndex][pieceIndex] = assets.loadBytes(pieceBase[moveId] + piece);
                                pieceIndex++;
                                piece++;
                            }
                        }
                        assets.effectFrames = new byte[8][];
                        for (int effectIndex = 0; effectIndex < 8; effectIndex++) {
                            assets.effectFrames[effectIndex] = assets.loadBytes(effectBase[moveId] + effectIndex);
                        }
                        assets.effectPieces = new byte[8][][];
                        // The effect pieces use the same continuous numbering from
                        // effectPieceBase, with counts from the 8-entry row for the move.
                        int effectPiece = 0;
                        for (int effectIndex = 0; effectIndex < 8; effectIndex++) {
                            assets.effectPieces[effectIndex] = new byte[effectPieceCounts[moveId][effectIndex]][];
                            int pieceIndex = 0;
                            while (pieceIndex < effectPieceCounts[moveId][effectIndex]) {
                                assets.effectPieces[effectIndex][pieceIndex] =
                                        assets.loadBytes(effectPieceBase[moveId] + effectPiece);
                                pieceIndex++;
                                effectPiece++;
                            }
                        }
                        assets.activeFrameData = assets.frameData;
                        assets.activeFramePieces = assets.framePieces;
                        assets.activeEffectFrames = assets.effectFrames;
                        assets.activeEffectPieces = assets.effectPieces;
                        assets.motionTable = assets.loadTable(motionIds[moveId]);
                        assets.hitTable = assets.loadTable(hitIds[moveId]);
                        assets.hurtTable = assets.loadTable(hurtIds[moveId]);
                        assets.guardTable = assets.loadTable(guardIds[moveId]);
                        assets.pushTable = assets.loadTable(pushIds[moveId]);
                        assets.palette = assets.loadPalette(paletteIds[moveId]);
                    }
                    multiplayerController_gfx.engine.initPlayerState();
                    current.guardFrames = 2;
                    multiplayerController_gfx.engine.finishSetup();
                    current.comboStep = 0;
                    current.health = 0;
                    current.healthCap = 0;
                    current.holdMask = 0;
                    // pose and lastPose both start at 2. That makes pose ^ lastPose zero, so
                    // applyMovement does not re-place on the first frame, and its pose >= 2 check
                    // skips stepping.
                    current.pose = 2;
                    current.lastPose = (byte) 2;
                    current.heavyFrames = heavyFramesByMove[current.moveId];
                    if (current.moveId == 7) {
                        current.airFrames = 104;
                    } else {
                        current.airFrames = 120;
                    }
                    multiplayerController_gfx.engine.audio.placeAt(1, 0);
                    break;
                }
                case 1:
                    // Any Throwable from this frame's update ends case 1 for the frame without
                    // propagating. The edge clamp below still runs.
                    try {
                        final Fighter current = multiplayerController_gfx.engine.activeFighter;
                        if (multiplayerController_gfx.engine.cameraSpeed == 0 && current.moveId == 8
                                && multiplayerController_gfx.engine.comboCount != 0) {
                            multiplayerController_gfx.engine.resetMode();
                            break;
                        }
                        if (multiplayerController_gfx.engine.flagA != 0) {
                            multiplayerController_gfx.engine.audio.tickTimer();
                            break;
                        }
                        if (current.rechargeTimer != 0) {
                            current.rechargeTimer--;
                        }
                        if (current.bufferTimer != 0) {
                            current.bufferTimer--;
                        }
                        // A negative linked value replaces the whole mode dispatch with
                        // moveTowardOpponent. delayValue is cleared only on the frame delayTimer
                        // counts down from 1 to 0.
                        if (current.linked < 0) {
                            if (current.delayTimer != 0 && --current.delayTimer == 0) {
                                current.delayValue = (short) 0;
                            }
                            multiplayerController_gfx.engine.moveTowardOpponent();
                            break;
                        }
                        multiplayerController_gfx.engine.tickAnimations();
                        // modeKind 7 and 10 skip the audio tick this frame.
                        if ((current.modeKind != 7) && (current.modeKind != 10)) {
                            multiplayerController_gfx.engine.audio.tick();
                        }
                        final Fighter fighterA = multiplayerController_gfx.engine.activeFighter;
                        byte combo;
                        switch (fighterA.modeKind) {
                            case 0:
                                multiplayerController_gfx.stepPhase();
                                break;
                            case 1:
                                multiplayerController_gfx.updateIdle();
                                break;
                            case 2:
                                multiplayerController_gfx.updateAttack();
                                break;
                            case 3: {
                                final PlayerStateMachine machine = multiplayerController_gfx;
                                final Fighter actor = machine.engine.activeFighter;
                                switch (actor.phase) {
                                    case 0:
                                        machine.engine.audio.tickTimer();
                                        if (machine.engine.flagK != 0) {
                                            machine.resetCounters();
                                            break;
                                        } else if (actor.inputDir != actor.facing) {
                                            machine.handleInput();
                                            break;
                                        } else if (actor.leftPressed != 0) {
                                            // phase advances before the combo and request checks.
                                            // Every outcome below, including startPattern,
                                            // therefore leaves phase at 1.
                                            actor.phase++;
                                            combo = machine.engine.checkCombo();
                                            if (combo != 0) {
                                                machine.engine.startPattern(combo);
                                                break;
                                            } else if (actor.farRequest != 0) {
                                                machine.engine.startStun(1);
                                                break;
                                            } else if (actor.rightPressed != 0) {
                                                machine.advanceSequence();
                                                break;
                                            } else if (actor.command < 0) {
                                                machine.enterCrouch();
                                                break;
                                            } else {
                                                // placeAt resets the timer. It is saved and put back
                                                // so the running animation keeps its place.
                                                final short savedTimer = actor.animTimer;
                                                machine.engine.audio.placeAt(7, actor.command & 255);
                                                actor.animTimer = (short) savedTimer;
                                                break;
                                            }
                                        } else if ((actor.leftHeld & 2) == 0) {
                                            machine.resetToIdle();
                                            break;
                                        } else {
                                            combo = machine.engine.checkCombo();
                                            if (combo != 0) {
                                                machine.engine.startPattern(combo);
                                                break;
                                            } else if (actor.farRequest != 0) {
                                                machine.engine.startStun(0);
                                                break;
                                            } else if (actor.rightHeld != 0) {
                                                machine.engine.startStep();
                                                break;
                                            } else if (actor.rightPressed != 0) {
                                                machine.advanceSequence();
                                                break;
                                            } else if (actor.command < 0) {
                                                machine.resetToIdle();
                                                break;
                                            } else {
                                                break;
                                            }
                                        }
                                    case 1:
                                        machine.engine.audio.tickTimer();
                                        if (machine.engine.flagK != 0) {
                                            machine.resetCounters();
                                            break;
                                        } else if (actor.leftPressed != 0) {
                                            combo = machine.engine.checkCombo();
                                            if (combo != 0) {
                                                machine.engine.startPattern(combo);
                                                break;
                                            } else if (actor.farRequest != 0) {
                                                machine.engine.startStun(1);
                                                break;
                                            } else if (actor.rightPressed != 0) {
                                                machine.advanceSequence();
                                                break;
                                            } else if (actor.command < 0) {
                                                machine.enterCrouch();
                                                break;
                                            } else {
                                                break;
                                            }
                                        } else {
                                            combo = machine.engine.checkCombo();
                                            if (combo != 0) {
                                                machine.engine.startPattern(combo);
                                                break;
                                            } else if (actor.farRequest != 0) {
                                                machine.engine.startStun(0);
                                                break;
                                            } else if (actor.rightHeld != 0) {
                                                machine.engine.startStep();
                                                break;
                                            } else if (actor.rightPressed != 0) {
                                                machine.advanceSequence();
                                                break;
                                            } else if (actor.command < 0) {
                                                machine.resetToIdle();
                                                break;
                                            } else {
                                                // phase goes back to 0 before placeAt, and the timer
                                                // is restored as above.
                                                actor.phase = 0;
                                                final short savedTimer = actor.animTimer;
                                                machine.engine.audio.placeAt(6, actor.command & 255);
                                                actor.animTimer = (short) savedTimer;
                                                break;
                                            }
                                        }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 4: {
                                final PlayerStateMachine machine = multiplayerController_gfx;
                                final Fighter actor = machine.engine.activeFighter;
                                switch (actor.phase) {
                                    case 0:
                                        if (machine.engine.flagK != 0) {
                                            machine.resetCounters();
                                            break;
                                        } else if (actor.inputDir != actor.facing) {
                                            machine.handleInput();
                                            break;
                                        } else {
                                            machine.engine.audio.tickTimer();
                                            combo = machine.engine.checkCombo();
                                            if (combo != 0) {
                                                machine.engine.startPattern(combo);
                                                break;
                                            } else if (actor.rightPressed != 0) {
                                                if (actor.pendingFlag != 1) {
                                                    machine.setAnimationState((byte) 0);
                                                    break;
                                                } else {
                                                    machine.handleHoldResult((byte) 0);
                                                    break;
                                                }
                                            } else {
                                                machine.setDirectionState((byte) 2);
                                                break;
                                            }
                                        }
                                    case 1:
                                        machine.engine.audio.tickTimer();
                                        if (actor.command < 0) {
                                            machine.resetToIdle();
                                            break;
                                        } else {
                                            combo = machine.engine.checkCombo();
                                            if (combo != 0) {
                                                machine.engine.startPattern(combo);
                                                break;
                                            } else if (actor.rightPressed != 0) {
                                                machine.setDirectionState((byte) 0);
                                                break;
                                            } else if (actor.pendingFlag != 1) {
                                                machine.setAnimationState((byte) 1);
                                                break;
                                            } else {
                                                machine.handleHoldResult((byte) 0);
                                                break;
                                            }
                                        }
                                    case 2:
                                        machine.engine.audio.tickTimer();
                                        combo = machine.engine.checkCombo();
                                        if (combo != 0) {
                                            machine.engine.startPattern(combo);
                                            break;
                                        } else if (actor.rightPressed != 0) {
                                            if (actor.pendingFlag != 1) {
                                                machine.handleHoldResult((byte) 1);
                                                break;
                                            } else {
                                                machine.setFacingState((byte) 0);
                                                break;
                                            }
                                        } else {
                                            machine.setDirectionState((byte) 2);
                                            break;
                                        }
                                    case 3:
                                        machine.engine.audio.tickTimer();
                                        if (actor.command < 0) {
                                            machine.enterCrouch();
                                            break;
                                        }
                                        combo = machine.engine.checkCombo();
                                        if (combo != 0) {
                                            machine.engine.startPattern(combo);
                                            break;
                                        } else if (actor.rightPressed != 0) {
                                            machine.setDirectionState((byte) 0);
                                            break;
                                        } else if (actor.pendingFlag != 1) {
                                            machine.handleHoldResult((byte) 1);
                                            break;
                                        } else {
                                            machine.setFacingState((byte) 1);
                                            break;
                                        }
                                    case 4:
                                        machine.resetToIdle();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 5:
                                multiplayerController_gfx.dispatchState(
                                        multiplayerController_gfx.engine.activeFighter.moveId);
                                break;
                            case 7:
                                multiplayerController_gfx.engine.audio.clearCues();
                                break;
                            case 8:
                                multiplayerController_gfx.engine.audio.dispatchByMode();
                                break;
                            case 9:
                                multiplayerController_gfx.engine.audio.dispatchByMode();
                                break;
                            case 10:
                                multiplayerController_gfx.engine.audio.dispatchAction();
                                break;
                            default:
                                break;
                        }
                        if (fighterA.setupStage == 1) {
                            // Unlike the linked path, a delayTimer already at 0 also clears
                            // delayValue. So delayValue is zeroed on every frame once the timer
                            // has expired.
                            if (fighterA.delayTimer == 0 || --fighterA.delayTimer == 0) {
                                fighterA.delayValue = (short) 0;
                            }
                            multiplayerController_gfx.engine.backdrop.step();
                        }
                        break;
                    } catch (Throwable th) {
                        break;
                    }
                case 2:
                    multiplayerController_gfx.engine.audio.pauseAll();
                    break;
                default:
                    break;
            }
        } else {
            engine.scrollCamera();
        }

        // keep the fighter inside the visible 320-pixel window
        final Fighter edgeFighter = engine.activeFighter;
        int reach = edgeFighter.reach;
        // For these move ids the reach is cut to two thirds, with integer truncation. Example: 48
        // becomes 32, and 50 becomes 33.
        if (edgeFighter.moveId == 0 || edgeFighter.moveId == 4 || edgeFighter.moveId == 6
                || edgeFighter.moveId >= 10) {
            reach = (reach << 1) / 3;
        }

        // Left bound check. A position exactly on cameraX + reach counts as touching the edge, so
        // it sets edgeState 1 and is rewritten. Only a fighter strictly to the right of the bound
        // gets edgeState 0. Example: cameraX 100 and reach 32 give a bound of 132, so a fighter at
        // 120 is moved to 132 with shift 12.
        if (GameCanvas.highHalf(edgeFighter.posX) > engine.cameraX + reach) {
            edgeFighter.edgeState = 0;
        } else {
            edgeFighter.edgeState = 1;
            final int bound = engine.cameraX + reach;
            final short shift = (short) (bound - GameCanvas.highHalf(edgeFighter.posX));
            // Only the highHalf part of posX is replaced. Whatever withHighHalf keeps in the other
            // part survives the clamp.
            edgeFighter.posX = GameCanvas.withHighHalf(edgeFighter.posX, engine.cameraX + reach);
            // A linked opponent is moved by the same shift, so the pair keeps its spacing while
            // one of them is clamped.
            if (edgeFighter.linked != 0) {
                final Fighter opponent = edgeFighter.opponent;
                opponent.posX = GameCanvas.addToHighHalf(edgeFighter.opponent.posX, shift);
            }
        }

        // The right check runs after the left one and can overwrite both edgeState and posX. If
        // the window is narrower than twice reach, the right bound decides the final position.
        // Example: cameraX 100 and reach 32 give a bound of 388, and a fighter at 395 gets shift
        // -7.
        if (GameCanvas.highHalf(edgeFighter.posX) >= 320 - reach + engine.cameraX) {
            edgeFighter.edgeState = 2;
            final int bound = 320 - reach + engine.cameraX;
            final short shift = (short) (bound - GameCanvas.highHalf(edgeFighter.posX));
            edgeFighter.posX = GameCanvas.withHighHalf(edgeFighter.posX, 320 - reach + engine.cameraX);
            if (edgeFighter.linked != 0) {
                final Fighter opponent = edgeFighter.opponent;
                opponent.posX = GameCanvas.addToHighHalf(edgeFighter.opponent.posX, shift);
            }
        }
    }

    public final void dispatchByMode() {
        // Only stateKind 0 to 2 are dispatched. Any other value does nothing.
        switch (engine.activeFighter.stateKind) {
            case 0:
                engine.enterMode0();
                return;
            case 1:
                engine.enterMode1();
                return;
            case 2:
                engine.enterMode2();
            default:
        }
    }

    public final void dispatchAction() {
        // In phase 0 actionIndex selects the case. Later phases map to 8 and up: phase 1 gives
        // finishBlock, 2 panLeft, 3 panRight and 4 panUp. Other values do nothing.
        final int index = (engine.activeFighter.phase == 0) ? engine.activeFighter.actionIndex : engine.activeFighter.phase + 7;
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:

                final var player = engine.activeFighter;

                // Action indexes 0 and 4 act at once. The others wait for waitTimer to drain
                // first.
                if ((player.actionIndex != 0) && (player.actionIndex != 4) && (player.waitTimer != 0)) {
                    player.waitTimer--;
                    return;
                }
                engine.setDirection(player.actionIndex);

                finishBlock();
                return;
            case 8:
                finishBlock();
                return;
            case 9:
                engine.backdrop.panLeft();
                return;
            case 10:
                engine.backdrop.panRight();
                return;
            case 11:
                engine.backdrop.panUp();
            default:
        }
    }

    public final void resetToIdle() {
        final var player = engine.activeFighter;
        player.stunned = 1;
        player.busy = 1;
        player.phase = 0;
        player.subPhase = 0;
        // Velocity and timer only advance once waitTimer is 0.
        if (player.waitTimer == 0) {
            engine.applyVelocity(engine.activeFighter);
            tickTimer();
        }
    }
}
