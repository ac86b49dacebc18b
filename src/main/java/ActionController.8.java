// Fighter action state logic: input scanning for dashes and crouches, special-move
// commits, the attack sequence and the stand/jump/spin move selection.
// Members used here but declared elsewhere in this class:
//   public final void tickTimer()
//   public final void placeAt(int i1, int i2)
//   public static void reloadCounter(Fighter fighter)
//   private void restartLoop()
//   final void tryStand()
//   public final void finishStand()
public final class ActionController {
    private GameEngine engine;

    /** Runs the horizontal (dash) and vertical (crouch) input scanners for the current fighter. */
    public final int updateGroundState2() {
        Fighter fi = engine.current;
        int d;

        // ---- horizontal scanner: dashes ----
        if ((fi.input & 0x1000) != 0) {
            engine.hDir = 1;
            tryStartRecovery();
        } else {
            switch (engine.hStep) {
                case 0: engine.hStep++; engine.hWait = 1; engine.hDelay = 0; engine.hCount = 0; break;
                case 1:
                    if ((fi.inputEdge & 8) == 0) { engine.hWait = 1; break; }
                    if (--engine.hWait == 0) engine.hStep++;
                    break;
                case 2:
                    // A release of bit 8 is ignored while the fighter is stunned, kind 0, grounded
                    // and in action 6. tryStartCrouch sets stunned to 1, which feeds this test.
                    if ((fi.inputEdge & 8) == 0
                            && (fi.stunned == 0 || fi.kind != 0
                                    || fi.airborne != 0 || fi.action != 6)) {
                        engine.hStep++; engine.hDelay = 14;
                    }
                    break;
                case 3:
                    // hDelay is 14 on entry and is decremented before the test, so input is
                    // checked on 13 frames. The low nibble of inputEdge must equal 4 exactly, so
                    // any other direction bit on the same frame fails.
                    if (--engine.hDelay == 0) { engine.hStep = 0; break; } // grace window expired
                    if ((fi.inputEdge & 0xf) == 4) {
                        if ((fi.input & 0x70) != 0) { tryStartRecovery(); break; }
                        engine.hStep++; engine.hTimer = 8; engine.hCount = 3;
                    }
                    break;
                case 4: {
                    int ctrl;
                    if ((ctrl = fi.input & 0x70) != 0) {
                        if ((ctrl & 0x10) != 0) { d = 0; }
                        else if ((ctrl & 0x20) != 0) { d = 1; }
                        else { d = 2; }
                        engine.hDir = (byte) d;
                        // hCount falls as the window runs, so fewer buttons still commit later on.
                        // With hCount 2 only 0x10 and 0x20 commit, and with hCount 1 only 0x10
                        // does. A button past its limit may take the airborne branch below
                        // instead.
                        if (++d > engine.hCount) {
                            // This branch puts the fighter back on the ground and queues nextA 2
                            // without calling applyState, unlike tryStartRecovery. stepCount must
                            // be 1 to 4 here, while tryStartRecovery accepts anything up to 5.
                            if (engine.busyState() == 0 && fi.owner == null
                                    && (fi.facing & 0xFF) != 36 && (fi.facing & 0xFF) != 66
                                    && fi.airborne == 1 && engine.stepCount < 5
                                    && engine.stepCount != 0) {
                                fi.airborne = 0; fi.mode = 6; fi.step = 0; fi.sub = 0;
                                engine.hStep = 0; engine.nextA = 2;
                            }
                            tickStateTimer(); break;
                        }
                        tryStartRecovery(); break;
                    }
                    tickStateTimer(); break;
                }
                default: break;
            }
        }

        // ---- vertical scanner: crouch ----
        if ((fi.input & 0x2000) != 0) {
            engine.vDir = 2;
            tryStartCrouch();
        } else {
            switch (engine.vStep) {
                case 0: engine.vStep++; engine.vWait = 1; engine.vDelay = 0; engine.vCount = 0; break;
                case 1:
                    if ((fi.inputEdge & 2) == 0) { engine.vWait = 1; break; }
                    if (--engine.vWait == 0) engine.vStep++;
                    break;
                case 2:
                    if ((fi.inputEdge & 2) == 0) { engine.vStep++; engine.vDelay = 16; }
                    break;
                case 3:
                    // This is the same pattern with vDelay 16, so 15 frames are checked. Here any
                    // frame with bit 1 of inputEdge counts, whatever other bits are set.
                    if (--engine.vDelay == 0) { engine.vStep = 0; break; } // grace window expired
                    if ((fi.inputEdge & 1) != 0) {
                        engine.vDelay = 2;
                        if ((fi.input & 0x380) != 0) { tryStartCrouch(); break; }
                        engine.vTimer = 8; engine.vCount = 3; engine.vStep++;
                    }
                    break;
                case 4: {
                    if (engine.vDelay > 0) engine.vDelay--;
                    int buttons;
                    if ((buttons = fi.input & 0x380) != 0) {
                        // Button order matches the horizontal scanner: 0x80 maps to 0, 0x100 to 1
                        // and 0x200 to 2. A button commits while d+1 is within vCount, which
                        // tickCrouchTimer lowers over the same 12-call window.
                        if ((buttons & 0x80) != 0) { d = 0; }
                        else if ((buttons & 0x100) != 0) { d = 1; }
                        else { d = 2; }
                        engine.vDir = (byte) d;
                        if (++d <= engine.vCount) { tryStartCrouch(); break; }
                    }
                    tickCrouchTimer(); break;
                }
                default: break;
            }
        }

        return 0;
    }

    /** Commits the horizontal move when the fighter is free, otherwise ticks the scanner timer. */
    private void tryStartRecovery() {
        Fighter fi = engine.current;
        // A commit needs no owner and stepCount of at most 5. hStep is cleared so the scanner
        // restarts, and hDir is copied to savedDir before applyState runs.
        if (engine.busyState() == 0 && fi.owner == null
                && (fi.facing & 0xFF) != 66 && engine.stepCount <= 5) {
            fi.mode = 6; fi.step = 0; fi.sub = 0;
            engine.hStep = 0;
            engine.nextA = 0;
            engine.savedDir = engine.hDir;
            engine.applyState();
            return;
        }
        tickStateTimer();
    }

    /** Horizontal scanner charge-window ticker. */
    private void tickStateTimer() {
        // Window length: hTimer 8 runs out on the 8th call, then hCount drops 3→2→1→0 every two
        // calls, so the scanner resets after 12 calls. This runs whatever hStep is, so a blocked
        // commit in steps 0 to 3 also decrements hTimer.
        if (--engine.hTimer != 0) return;
        if (--engine.hCount != 0) { engine.hTimer = 2; return; }
        engine.hStep = 0;
    }

    /** Commits the crouch when the fighter is free, otherwise ticks the scanner timer. */
    private void tryStartCrouch() {
        Fighter fi = engine.current;
        // Unlike tryStartRecovery there is no owner test, but facing 36 is also refused. stunned
        // is set to 1, which step 2 of the horizontal scanner reads.
        if (engine.busyState() == 0 && (fi.facing & 0xFF) != 36
                && (fi.facing & 0xFF) != 66 && engine.stepCount <= 5) {
            fi.mode = 6; fi.step = 0; fi.sub = 0;
            engine.vStep = 0;
            fi.stunned = 1;
            engine.nextA = 1; engine.nextB = 2;
            engine.applyState();
            return;
        }
        tickCrouchTimer();
    }

    /** Vertical scanner charge-window ticker. */
    private void tickCrouchTimer() {
        if (--engine.vTimer == 0) {
            if (--engine.vCount != 0) { engine.vTimer = 2; return; }
            engine.vStep = 0;
        }
    }

    /** Body-action state: button commits, watchdog countdown and recovery pose. */
    private void updateBodyAction() {
        byte[] limits = new byte[4];
        limits[1] = 5;
        limits[2] = 10;
        Fighter fi;
        if ((fi = engine.current).facing < 0 && fi == engine.player) {
            GameEngine canvas = engine; byte sprite = fi.spriteId; GameEngine.idleHookB();
        }
        // During hitFreeze or pauseFrames the whole countdown is skipped, and the code falls
        // through to the recovery pose on that same frame.
        if (engine.hitFreeze == 0 && engine.pauseFrames == 0) {
            if (engine.needsRestart() != 0) { restartLoop(); return; }
            if ((fi.state[17] & 0x380) != 0) {
                engine.pressButtons(fi.state[17] & 0x380);
                fi.actionSlot = 1;
                // Holding buttons keeps re-arming state[19] at 15 only while it is above 5. Once
                // it has counted down to 5 or below, presses no longer reset it. Example: ten
                // button-free frames take it from 15 to 5, and it then reaches 0 after five more
                // non-frozen frames whatever the input.
                if (fi.state[19] > limits[1]) {                        // watchdog expired
                    fi.state[19] = 15;
                    // state[20] stays 1 after the first expiry, so later expiries only tick the
                    // timer instead of placing pose 1 again and reloading the counter.
                    if (fi.state[20] == 1) { tickTimer(); return; }     // already flagged
                    fi.state[20] = 1;
                    short facing = fi.facing;
                    placeAt(44, 1);
                    reloadCounter(fi);
                    return;
                }
            }
            if (--fi.state[19] != 0) { tickTimer(); return; }
        }
        fi.step++;
        placeAt(44, 3);                                                 // recovery pose
    }

    /** Arms a special action and restarts its pose. */
    private void startSpecialAction(int i1) {
        Fighter fi = engine.current;
        fi.state[20] = 1;
        fi.mode = 6; fi.step = 0; fi.sub = 0;
        fi.stunned = 1;
        fi.state[14] = 1; placeAt(44, 1);
        if (fi == engine.player) { GameEngine canvas = engine; byte sprite = fi.spriteId; GameEngine.idleHookB(); }
    }

    /** Entry state: plays the stance, then refreshes the status once the animation ends. */
    private void updateEntryPhase() {
        Fighter fi = engine.current;
        switch (fi.step) {
            case 0: fi.step++; engine.playStance(); return;
            case 1: if (fi.facing < 0) engine.refreshStatus(); else tickTimer(); return;
            default: return;
        }
    }

    /** Walking state; starts the recovery dash when state[13] is set. */
    public final void startWalking() {
        Fighter fi = engine.current;
        if (fi.state[13] == 0) {
            engine.moveFighter(engine.current);
            if (fi.velY < 0 && engine.hasLanded() != 0) {
                if (fi.ai != 0) { tryStand(); return; }
                fi.maskLo = 0; engine.stateMachine.resumeIdle(); return;
            }
            if (fi.facing == 1) return;
            tickTimer();
            return;
        }
        // ---- first frame of the recovery dash ----
        fi.mode = 2; fi.step = 1; fi.sub = 0;
        if (fi.ai == 0) { fi.animId = 35; fi.animOffset = 0; }
        fi.stunned = 0; fi.active = 1;
        short s0 = fi.velX;
        fi.velX = 1024; fi.velY = 1536; fi.accX = 5; fi.accY = 72;     // dash velocity + gravity
        if (engine.keepsDirection() == 0) {
            // With a zero previous velX the direction comes from side, and only velX is negated. A
            // negative previous velX flips both velX and accX.
            if (s0 == 0) {
                if (fi.side == 0) { fi.velX = (short) -fi.velX; return; }
            } else if (s0 < 0) {
                fi.velX = (short) -fi.velX; fi.accX = (short) -fi.accX;
            }
        }
    }

    /** Attack sequence: wind-up, spinning arc frames, recovery and landing. */
    public final void updateAttackSequence() {
        Fighter fi = engine.current;
        int ix = fi.step;
        // AI fighters read one case ahead: step 0 lands on case 1, so the pose 41 and state[5] = 1
        // from case 0 are not set for them here.
        if (fi.ai != 0) ix++;
        switch (ix) {
            case 0: fi.step++; fi.state[5] = 1; placeAt(41, 0); break;
            case 1: break;
            case 2: fi.step++; playAnimationFrame(); return;
            case 3: if (fi.velY < 0) { fi.velY = 0; fi.accY = 0; } stepAnimation(); return;
            case 4:
                // stepAnimation raises step when a slot ends below the minimum speed, and this
                // step-- cancels that raise. When no raise happened, step moves back one, so ix 3
                // runs next frame. state[4] counts down only on ix 4 frames.
                if (--fi.state[4] != 0) { stepAnimation(); fi.step--; return; }
                fi.step++; fi.frame = 12; engine.moveFighter(engine.current);
                return;
            case 5:
                // frame starts at 12, so the first 12 decrements leave bit 0x80 clear. From the
                // 13th (value -1) on, landing is tested every frame, and velY and accY are reset
                // to -1024 and -96 until it lands.
                if ((--fi.frame & 0x80) != 0) {
                    if (engine.hasLanded() != 0) {
                        fi.step++; engine.playEffect(fi, 47);
                        placeAt(43, 0); tickTimer(); return;
                    }
                    fi.velY = -1024; fi.accY = -96;
                }
                if (--fi.state[8] != 0) { engine.moveFighter(engine.current); return; }
                // Unlike stepAnimation, this speeds the arc back up by state[10] per slot. The
                // speed is capped at the start value kept in state[7].
                fi.state[9]++; fi.state[9] &= 7; fi.state[6] += fi.state[10];
                if (fi.state[6] > fi.state[7]) fi.state[6] = fi.state[7];
                playAnimationFrame(); return;
            case 6:
                if (fi.facing < 0) {
                    fi.ready = 0;
                    if (fi.ai != 0) { finishStand(); return; }
                    engine.stateMachine.finishAction(); return;
                }
                tickTimer(); return;
            default: return;
        }
        if (fi.facing < 0) {
            // Example: state[6] 1152 gives 1152 >> 8 = 4 frames per slot. stepAnimation subtracts
            // 80 per slot, so after 12 slots it would reach 192 and is clamped to 256, one frame
            // per slot.
            fi.step++; fi.state[9] = 0; fi.state[6] = 1152; fi.state[10] = 80; fi.state[4] = 16;
            fi.state[7] = fi.state[6]; fi.velX = 896; fi.accX = 0; fi.velY = 1536; fi.accY = 128;
            engine.applyState(); fi.ready = 1;
            if (fi == engine.player) { GameEngine canvas = engine; byte sprite = fi.spriteId; GameEngine.idleHookB(); }
            if (fi.side == 0) fi.velX = (short) -fi.velX;
        }
        tickTimer();
    }

    /** Arc-motion frame: sets the frame duration and pose from the current slot. */
    private void playAnimationFrame() {
        byte[] poses = {42, 45, 46};
        Fighter fi = engine.current;
        fi.state[8] = fi.state[6] >> 8;
        // state[5] indexes a three-entry table, so it must be 0, 1 or 2 here; 1 selects pose 45.
        placeAt(poses[fi.state[5]], fi.state[9]);
        if (fi.facing < 0) engine.playEffect(fi, 37);
        engine.moveFighter(engine.current);
    }

    /** Arc timer: advances the slot and slows down until the minimum speed is reached. */
    private void stepAnimation() {
        Fighter fi = engine.current;
        if (--fi.state[8] != 0) { engine.moveFighter(engine.current); return; }
        // state[9] cycles through eight slots, 0 to 7.
        fi.state[9]++; fi.state[9] &= 7; fi.state[6] -= fi.state[10];
        if (fi.state[6] < 256) { fi.step++; fi.state[6] = 256; }
        playAnimationFrame();
    }

    /** Selects the standing-kind action; returns 0 when the fighter cannot act. */
    public final byte updateStandAction() {
        Fighter fi = engine.current;
        // When the fighter cannot act, state[3] is set to 5. startAttackSequence and the special
        // commit in updateInputBuffers act only while state[3] is nonzero.
        if (engine.canAct() == 0) { fi.state[3] = 5; return 0; }
        fi.state[27] = 0; fi.kind = 0;
        if (fi.airborne == 0) {
            if ((fi.heldInput & 0xd) != 0 && checkCeilingClear() != 0) {
                fi.action = 6;
            } else {
                fi.action = 1;
                fi.state[27] = 1; fi.state[28] = 21; fi.state[29] = 0; fi.state[30] = 1; fi.state[31] = 16;
                engine.playEffect(null, 37);
            }
        } else {
            fi.action = 7;
            engine.playEffect(null, 39);
        }
        return 1;
    }

    /** Sets the check box and tests for a target at close distance. */
    public final int checkCeilingClear() {
        Fighter fi = engine.current;
        // The box fields are written before the distance test, so they change even when the test
        // fails.
        fi.boxX = -32; fi.boxY = 53; fi.boxW = 32; fi.boxH = 16;
        if ((fi.distance & 0xffff) < 35 && engine.findTarget((byte) 0) != 0) return 1;
        return 0;
    }

    /** Selects the jump-kind action from the action slot. */
    public final byte updateJumpAction() {
        Fighter fi = engine.current;
        if (engine.canAct() == 0) { fi.state[3] = 5; return 0; }
        fi.kind = 1;
        fi.action = fi.actionSlot;
        if (fi.action == 0) {
            fi.state[27] = 1; fi.state[28] = 51; fi.state[29] = 0; fi.state[30] = 0;
            if (fi.airborne != 0) fi.state[31] = 128; else fi.state[31] = 16;
        }
        engine.playEffect(null, 37 + (fi.actionSlot & 3));
        return 1;
    }

    /** Selects the spin-kind action; returns -1 when a throw was started. */
    public final byte updateSpinAction() {
        Fighter fi = engine.current;
        if (engine.canAct() == 0) { fi.state[3] = 5; return 0; }
        fi.kind = 2;
        if (fi.airborne == 0) {
            fi.state[15] = 0;
            fi.boxX = -22; fi.boxY = 56; fi.boxW = 53; fi.boxH = 46;
            if (engine.canThrow() != 0 && (fi.heldInput & 0xe) != 0 && engine.findTarget((byte) 1) != 0) {
                fi.state[15] = 1; fi.action = 6;
            } else {
                fi.action = 5;
                engine.playEffect(null, 39);
            }
            placeAt(36, fi.action);
        } else {
            fi.state[15] = 0;
            fi.action = 5;
            engine.playEffect(null, 37);
            placeAt(37, fi.action);
        }
        // A throw sets mode 5 and returns -1; every other path returns 1 with mode untouched.
        if (fi.state[15] != 0) { fi.mode = 5; return -1; }
        return 1;
    }

    /** Scans the button and direction buffers for attack and special-move inputs. */
    public final void updateInputBuffers() {
        Fighter fi = engine.current;
        scan: {
            if ((fi.input & 0x2000) != 0) {
                startAttackSequence(1);
            } else {
                switch (fi.state[12]) {
                    case 0:
                        // The sequence is bit 2 of heldInput held on two consecutive frames, then
                        // released, then bit 1 within 15 frames of the release. state[1] 16 is
                        // decremented before the test.
                        if ((fi.heldInput & 2) != 0) { fi.state[12]++; fi.state[0] = 1; }
                        break scan;
                    case 1:
                        if ((fi.heldInput & 2) == 0) { fi.state[12] = 0; break scan; }
                        if (--fi.state[0] == 0) fi.state[12]++;
                        break scan;
                    case 2:
                        if ((fi.heldInput & 2) == 0) { fi.state[12]++; fi.state[1] = 16; }
                        break scan;
                    case 3:
                        if (--fi.state[1] == 0) { fi.state[12] = 0; break scan; }
                        if ((fi.heldInput & 1) != 0) {
                            // The plain break leaves the switch, so state[2] goes from -1 to 0 on
                            // this same frame. Buttons are accepted while state[2] is 0 to 10,
                            // which is 11 frames, and the 12th frame resets the scanner. If
                            // startAttackSequence cannot start, state[12] stays 4 and later frames
                            // retry.
                            fi.state[12]++; fi.state[2] = -1; fi.state[1] = 3;
                            break;
                        }
                        break scan;
                    case 4:
                        break;
                    default:
                        break scan;
                }
                fi.state[2]++;
                fi.state[1]--;
                if (fi.state[2] <= 10) {
                    if ((fi.input & 0x380) != 0) startAttackSequence(1);
                } else {
                    fi.state[12] = 0;
                }
            }
        }
        switch (fi.state[18]) {
            case 0:
                fi.state[18]++;
                fi.state[21] = 1; fi.state[22] = 0; fi.state[23] = 1;
                fi.state[24] = 0; fi.state[25] = 1; fi.state[26] = 0;
                return;
            case 1:
                // state[17] is the per-frame button snapshot that updateBodyAction reads.
                fi.state[17] = fi.input;
                // state[26] counts frames with a button, and 15 button-free frames in a row clear
                // it. Example: presses on 10 frames with gaps shorter than 15 reach the 10 needed
                // below. Right after setup state[25] is 1, so a button-free first frame clears it
                // at once.
                if ((fi.state[17] & 0x380) != 0) {
                    fi.state[26]++; fi.state[25] = 15;
                } else if (--fi.state[25] == 0) {
                    fi.state[26] = 0; fi.state[25] = 15;
                }
                // Both commits need busyState 0 and state[3] nonzero, otherwise the method returns
                // before the press-count check. Bit 0x1000 commits at once, without the count.
                if (engine.busyState() == 0 && fi.state[3] != 0) {
                    if ((fi.input & 0x1000) != 0) { startSpecialAction(1); return; }
                    fi.state[32] = 0;
                    int buttons = fi.state[17];
                    if ((0x380 & buttons) != 0 && fi.state[26] >= 10) startSpecialAction(1);
                    break;
                }
                return;
            default:
                break;
        }
    }

    /** Starts the attack sequence when the fighter is free. */
    private void startAttackSequence(int i1) {
        Fighter fi = engine.current;
        if (engine.busyState() == 0 && fi.state[3] != 0) {
            // state[12] and state[1] are cleared so updateInputBuffers starts a fresh scan.
            // state[5] 1 selects pose 45 in playAnimationFrame.
            fi.mode = 6; fi.step = 0; fi.sub = 0;
            fi.state[14] = 0;
            fi.stunned = 1;
            fi.state[5] = 1;
            fi.state[12] = 0;
            fi.state[1] = 0;
            GameEngine canvas = engine;
            fi.flags = GameEngine.withFlag(fi.flags, 40);
            placeAt(41, 0);
        }
    }

    /** Selects the standing move for the action slot. */
    public final int selectStandingMove() {
        Fighter fi = engine.current;
        // Bit 0x2000 bypasses canAct: it clears airborne and kind and starts the super move even
        // when the fighter cannot act.
        if ((fi.input & 0x2000) != 0) {
            engine.cancelFlag = 1;
            fi.state[13] = 0; fi.airborne = 0; fi.kind = 0; fi.actionSlot = 1;
            startSuperMove();
            return 1;
        }
        if (engine.canAct() == 0) { fi.state[5] = 5; return 0; }
        fi.state[13] = 0;
        fi.kind = 0;
        if (fi.airborne != 0) {
            switch (fi.actionSlot) {
                case 0:
                    engine.playEffect(null, 37);
                    fi.action = 0;
                    if (fi.distance <= 32) fi.action = 1;
                    return 1;
                case 1:
                    fi.boxX = -37; fi.boxY = 53; fi.boxW = 37; fi.boxH = 16;
                    engine.playEffect(null, 38);
                    fi.action = 3;
                    return 1;
                case 2:
                    engine.playEffect(null, 39);
                    fi.action = 4;
                    return 1;
                default:
                    return 0;
            }
        }
        if ((fi.input & 0x70) == 0) {
            switch (fi.actionSlot) {
                case 0: return startLightMove();
                case 1: return startMediumMove();
                case 2: return startHeavyMove();
                default: return 0;
            }
        }
        // A super move needs a direction bit from 0x70, a button from 0x380, moveTable[15][1] not
        // blocked and isMoveReady returning 0. Any other result falls back to the same slot move
        // as the plain cases.
        if ((fi.input & 0x70) != 0 && (fi.input & 0x380) != 0 && engine.isMoveBlocked(engine.moveTable[15][1]) == 0) {
            if (engine.isMoveReady(engine.moveTable[15][1]) == 0) {
                startSuperMove();
                return 1;
            }
            switch (fi.actionSlot) {
                case 0: return startLightMove();
                case 1: return startMediumMove();
                case 2: return startHeavyMove();
                default: return 0;
            }
        }
        switch (fi.actionSlot) {
            case 0: return startLightMove();
            case 1: return startMediumMove();
            case 2: return startHeavyMove();
            default: return 0;
        }
    }

    private int startLightMove() {
        Fighter fi = engine.current;
        engine.playEffect(null, 37);
        fi.action = 1;
        // The distance is masked to its low 16 bits here, as in checkCeilingClear, while
        // checkCloseTarget compares it unmasked.
        if ((fi.distance & 0xffff) <= 40) fi.action = 0;
        fi.state[13] = 1;
        fi.state[15] = 40;
        fi.state[16] = 0;
        fi.state[17] = 1;
        fi.state[14] = 16;
        return 1;
    }

    private int startMediumMove() {
        Fighter fi = engine.current;
        if (tryCloseMove() != 0) return 1;
        engine.playEffect(null, 38);
        fi.action = 2;
        return 1;
    }

    private int startHeavyMove() {
        Fighter fi = engine.current;
        if (tryCloseMove() != 0) return 1;
        engine.playEffect(null, 39);
        fi.action = 3;
        return 1;
    }

    /** Switches to the close-range action when a direction is held and a target is near. */
    private int tryCloseMove() {
        Fighter fi = engine.current;
        if ((fi.heldInput & 0xd) != 0 && checkCloseTarget() != 0) {
            fi.action = 6;
            return 1;
        }
        return 0;
    }

    /** Sets the check box and tests for a target within close distance. */
    public final int checkCloseTarget() {
        Fighter fi = engine.current;
        fi.boxX = -37; fi.boxY = 53; fi.boxW = 37; fi.boxH = 16;
        if (fi.distance <= 40 && engine.findTarget((byte) 0) != 0) return 1;
        return 0;
    }

    /** Selects the jumping move for the action slot. */
    public final int selectJumpingMove() {
        Fighter fi = engine.current;
        if ((fi.input & 0x2000) != 0) {
            engine.cancelFlag = 1;
            fi.state[13] = 0; fi.airborne = 0; fi.kind = 0; fi.actionSlot = 1;
            startSuperMove();
            return 1;
        }
        if (engine.canAct() == 0) return 0;
        fi.state[13] = 0;
        fi.kind = 1;
        if (fi.airborne == 0) {
            if ((fi.input & 0x70) != 0 && (fi.input & 0x380) != 0 && engine.isMoveBlocked(engine.moveTable[15][1]) == 0) {
                engine.cancelFlag = 1;
                fi.state[13] = 0; fi.airborne = 0; fi.kind = 0; fi.actionSlot = 1;
                startSuperMove();
                return 1;
            }
            switch (fi.actionSlot) {
                case 0:
                    engine.playEffect(null, 37);
                    fi.action = 0;
                    fi.state[13] = 1;
                    fi.state[15] = 0;
                    fi.state[16] = 0;
                    fi.state[17] = 0;
                    fi.state[14] = 16;
                    return 16;
                case 1:
                    engine.playEffect(null, 38);
                    fi.action = 1;
                    return 1;
                case 2:
                    engine.playEffect(null, 39);
                    fi.action = 2;
                    return 1;
                default:
                    return 0;
            }
        }
        // For slots 0 to 2 this gives effects 37 to 39, the same ones the grounded cases use per
        // slot.
        engine.playEffect(null, 37 + (fi.actionSlot & 3));
        fi.state[13] = 0;
        if ((fi.action = fi.actionSlot) == 0) return 1;
        fi.state[13] = 0;
        fi.state[15] = 0;
        fi.state[16] = 0;
        fi.state[17] = 0;
        fi.state[14] = 512;
        return 1;
    }

    /** Selects the spin move for the action slot. */
    public final int selectSpinMove() {
        Fighter fi = engine.current;
        if (engine.canAct() == 0) return 0;
        fi.kind = 2;
        if (fi.airborne == 0) {
            fi.state[13] = 0;
            engine.playEffect(null, 39);
            fi.action = 6;
            placeAt(36, fi.action);
            return 1;
        }
        int slot = fi.actionSlot;
        engine.playEffect(null, 37 + (slot & 3));
        // Airborne spin actions are slot + 3, so slots 0, 1 and 2 give actions 3, 4 and 5.
        slot += 3;
        fi.action = (byte) slot;
        placeAt(37, fi.action);
        return 1;
    }

    /** Starts a grab when a target is inside the grab box. */
    private byte tryGrabMove() {
        Fighter fi = engine.current;
        // The box is written even when no grab starts, and the method returns 1 either way. A held
        // heldInput bit 8 sets state[7] to 0, otherwise it is set to 1.
        fi.boxX = -32; fi.boxY = 56; fi.boxW = 56; fi.boxH = 63;
        if (engine.busyState() == 0 && fi.state[5] != 0 && engine.findTarget((byte) 0) != 0) {
            GameEngine canvas = engine;
            fi.flags = GameEngine.withFlag(fi.flags, 40);
            if ((fi.input & 0x1000) != 0) engine.cancelFlag = 1;
            if ((fi.heldInput & 8) != 0) fi.state[7] = 0; else fi.state[7] = 1;
            fi.mode = 6;
            fi.state[1] = 0;
            fi.step = 0;
            fi.sub = 0;
            fi.stunned = 1;
        }
        return 1;
    }

    private byte startSuperMove() {
        Fighter fi = engine.current;
        engine.comboLock = 0;
        fi.action = 8;
        if (fi == engine.player) { GameEngine canvas = engine; byte sprite = fi.spriteId; GameEngine.idleHookB(); }
        return 1;
    }
}
