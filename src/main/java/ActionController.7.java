public final class ActionController {

    private GameCanvas engine;

    // Looks up the 8-byte record for the active fighter's current move in the
    // table for its side. A record with a non-zero first byte needs the meter
    // to be at most that value; otherwise the hit box is set from the record
    // and must pass the engine's check. On success the record's frame values
    // are stored for the fighter and 1 is returned.
    final byte tryLoadTile() {
        final byte[] recRegular = {
            0, -32, 53, 32, 16, 0, 34, 0,
            96, 0, 0, 0, 0, 2, 30, 0,
            0, -32, 53, 32, 16, 0, 34, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
        };
        final byte[] recSpecial = {
            0, 0, 0, 0, 0, 0, 0, 0,
            96, 0, 0, 0, 0, 2, 30, 0,
            0, -32, 53, 32, 16, 0, 34, 0,
            0, 0, 80, 64, 64, 0, 34, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
        };
        final byte[] recCrouch = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, -32, 53, 32, 16, 0, 25, 0,
            0, -32, 53, 32, 16, 0, 25, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            96, 0, 0, 0, 0, 2, 6, 0,
            0, -32, 53, 32, 16, 0, 25, 0
        };
        final byte[] recSpecialCrouch = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 80, 64, 64, 0, 25, 0,
            0, 0, 80, 64, 64, 0, 25, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            96, 0, 0, 0, 0, 2, 6, 0,
            0, 0, 80, 64, 64, 0, 25, 0
        };
        byte[] table;
        byte code = 0;
        int tileData = 0;

        Fighter me;
        // Airborne fighters draw from the move tables, indexed by the input bit. Grounded fighters
        // draw from the special tables, indexed by stance.
        if ((me = engine.activeFighter).inAir != 0) {
            if ((me.inputMask & 0xf) == 0 || (me.inputMask & 2) != 0 ||
                    (me.slots[1] & 0x10 | 0x20 | 0x40 | 0x100 | 0x200) == 0) {
                return 0;
            }
            code = findBitIndex();
            if (code == 0) {
                return 0;
            }
            // findBitIndex is 1-based and each record is 8 bytes. For example, code 1 reads bytes
            // 0-7 and code 3 reads bytes 16-23.
            tileData = (code - 1) << 3;
            table = (me.side == 1) ? recCrouch : recRegular;
        } else {
            if (me.actionType != 0 || me.readyFlag == 0) {
                return 0;
            }
            // actionType is 0 here because of the check above, so only stance picks the record.
            // For example, stance 1 gives (0 + 3) << 3 = 24, which is bytes 24-31.
            tileData = (me.actionType + me.stance * 3) << 3;
            table = (me.side == 1) ? recSpecialCrouch : recSpecial;
        }

        final byte[] rec = new byte[8];
        for (int i = 0; i < 8; i++) {
            rec[i] = table[tileData + i];
        }

        // All-zero rows act as empty entries. A record with byte 6 equal to 0 is never used,
        // whatever its other bytes hold.
        if (rec[6] == 0) {
            return 0;
        }

        // A non-zero byte 0 gates on the meter, read as an unsigned 16-bit value, and skips the
        // hit-box check entirely.
        if (rec[0] != 0) {
            if (rec[0] < (me.meter & 0xffff)) {
                return 0;
            }
        } else {
            // The box is written before the engine check, as tryRoll and tryBounce also do. It
            // stays written even when the check fails.
            me.boxA = rec[1];
            me.boxB = rec[2];
            me.boxC = rec[3];
            me.boxD = rec[4];
            if (engine.tryCounter((byte) 0) == 0) {
                return 0;
            }
        }

        engine.frameData[me.index] = rec[5];
        engine.frameY[me.index] = rec[6];
        // Only hit-box records put a grounded fighter back to action type 0. Meter records leave
        // actionType as it was.
        if (rec[0] == 0) {
            if (me.inAir == 0) {
                me.actionType = 0;
            }
        }
        return 1;
    }

    // Trigger a known-range effect for the active fighter and schedule
    // the corresponding animation frame.
    public final void applyFrameResult() {
        Fighter me = engine.activeFighter;

        if (engine.frameData[me.index] != 0) {
            // The byte is read as 1..255, then one is taken off and the low two bits are kept, so
            // the effect id is always 37..40. For example, 1 gives 37, 2 gives 38 and 5 gives 37.
            engine.spawnEffect(null, (((engine.frameData[me.index] & 0xff) - 1) & 3) + 37);
        }
        // The action is scheduled even when frameData is 0 and no effect was spawned.
        scheduleAction((int) engine.frameY[me.index]);
    }

    // Picks the 4-int entry for the fighter's current stance from the table
    // of the given move and side, stores its frame values and applies them.
    public final void selectTile(final int code) {
        int[] tilesRight = {0xFF, 3, 2, 2, 0xFF, 3, 2, 2, 0xFF, 3, 2, 2, 0x39, 1, 8, 8, 0x39, 1, 8, 8, 0x39, 1, 8, 8};
        int[] tilePart2 = {0xFF, 1, 14, 14, 0xFF, 1, 14, 14, 0xFF, 1, 14, 14, 0xFF, 3, 11, 11, 0xFF, 3, 11, 11, 0xFF, 3,
                11, 11};
        int[] tilePart3 = {0xFF, 1, 17, 17, 0xFF, 1, 17, 17, 0xFF, 1, 17, 17, 0xFF, 3, 24, 24, 0xFF, 3, 24, 24, 0xFF, 3,
                24, 24};
        final int[][] tilesGroupA = {tilesRight, tilePart2, tilePart3, tilePart3};
        int[] tileOther = {0x28, 1, 2, 2, 0x28, 1, 2, 2, 0x28, 1, 2, 2, 0x2E, 2, 8, 8, 0x2E, 2, 8, 8, 0x2E, 2, 8, 8};
        int[] part1 = {0xFF, 1, 20, 20, 0xFF, 1, 20, 20, 0xFF, 1, 20, 20, 0xFF, 3, 12, 12, 0xFF, 3, 12, 12, 0xFF, 3,
                12, 12};
        int[] part2b = {0xFF, 2, 15, 15, 0xFF, 2, 15, 15, 0xFF, 2, 15, 15, 0xFF, 3, 28, 28, 0xFF, 3, 28, 28, 0xFF, 3,
                28, 28};
        int[] part3 = {0xFF, 2, 17, 17, 0xFF, 2, 17, 17, 0xFF, 2, 17, 17, 0xFF, 3, 29, 29, 0xFF, 3, 29, 29, 0xFF, 3,
                29, 29};
        final int[][] tilesGroupB = {tileOther, part1, part2b, part3};

        Fighter me;
        int[] tiles;
        if ((me = engine.activeFighter).side == 1) {
            // code selects one of four tables: 0 from tryStand, 1 from tryWalk, 2 from tryCrouch.
            // In group A, code 3 reuses the code 2 table.
            tiles = tilesGroupA[code];
        } else {
            tiles = tilesGroupB[code];
        }

        int index;
        if (me.inAir != 0) {
            me.slots[2] = engine.cardWidths[me.index];
            int bit;
            // first bit of the card mask that is set
            for (bit = 0; (me.slots[2] & engine.frameX[bit]) == 0; bit++) {
            }
            // Each entry is 4 ints, so bit 2 gives index 8. slots[2] must share a bit with some
            // frameX entry, because the loop has no other stop.
            index = bit << 2;
        } else {
            // The shift applies to the whole sum. For example, subStance 1 and stance 1 give (1 +
            // 3) << 2 = 16.
            index = me.subStance + me.stance * 3 << 2;
        }

        // Within an entry, int 2 becomes frameY and int 1 becomes frameData. Ints 0 and 3 are not
        // read here.
        engine.frameY[me.index] = (byte) tiles[index + 2];
        engine.frameY[me.index] = engine.frameY[me.index];
        // frameData must be stored before applyFrameResult, which reads it.
        engine.frameData[me.index] = (byte) tiles[index + 1];
        applyFrameResult();
    }

    public final int tryCrouch() {
        (engine.activeFighter).actionType = 2;
        engine.activeFighter.slots[10] = 0;

        if (readInput(1008) == 0) {
            return 0;
        } else {
            selectTile(2);
        }

        return 1;
    }

    // Updates the input trackers kept in the fighter's slots: slots 6-8 step
    // through a hold/release sequence, slots 12-17 count repeated presses of
    // three buttons, and slot 4 gets a new random value while none of those
    // buttons is held.
    public final int updateAnimation() {
        Fighter me;
        // slots[5] is a one-time setup flag and is set to 1 at the end of the block.
        if ((me = engine.activeFighter).slots[5] == 0) {
            me.slots[7] = 60;
            me.slots[6] = 0;
            me.slots[10] = 0;
            me.slots[3] = 0;
            me.slots[4] = 0;

            if (me.side == 1) {
                // Side 1 starts the repeat timers at 1, so the first frame without a press reloads
                // them to 15 or 10. On the other side they start at 0 and drop below zero. Their
                // counts are then not cleared until a press reloads the timer.
                me.slots[12] = 1;
                me.slots[13] = 0;
                me.slots[14] = 1;
                me.slots[15] = 0;
                me.slots[16] = 1;
                me.slots[17] = 0;
            } else {
                me.slots[12] = 0;
                me.slots[13] = 0;
                me.slots[14] = 0;
                me.slots[15] = 0;
                me.slots[16] = 0;
                me.slots[17] = 0;
            }

            me.slots[5] = 1;
        }

        // The button checks below read this frame's copy in slots[1].
        me.slots[1] = me.inputCopy;

        Fighter path2Me = engine.activeFighter;

        // In state 0, bit 8 must be held until slots[7] reaches 0. That takes 60 frames after
        // setup or a return to state 0. After any frame without bit 8 held, it takes only one
        // frame. State 1 waits for release, then gives a 16-frame window.
        switch (path2Me.slots[6]) {

            case 0:
                path2Me.slots[8] = 0;
                if ((path2Me.input & 8) == 0) {
                    path2Me.slots[7] = 1;
                } else {
                    path2Me.slots[7]--;
                    if (path2Me.slots[7] == 0) {
                        path2Me.slots[6]++;
                    }
                }
                break;

            case 1:
                if ((path2Me.input & 8) == 0) {
                    path2Me.slots[6]++;
                    path2Me.slots[7] = 16;
                }
                break;

            // If bit 4 is pressed inside the window, the tracker enters state 3 with slots[8] = 3.
            // If not, it returns to state 0 with a 60-frame hold.
            case 2:
                if ((path2Me.input & 4) == 0) {
                    path2Me.slots[7]--;
                    if (path2Me.slots[7] == 0) {
                        path2Me.slots[6] = 0;
                        path2Me.slots[7] = 60;
                    }
                } else {
                    path2Me.slots[6]++;
                    path2Me.slots[7] = 8;
                    path2Me.slots[8] = 3;
                }
                break;

            // slots[8] counts down after 8 frames and then every 4 frames. That is 8 + 4 + 4 = 16
            // frames back to state 0.
            case 3:
                path2Me.slots[7]--;
                if (path2Me.slots[7] == 0) {
                    path2Me.slots[7] = 4;
                    path2Me.slots[8]--;
                    if (path2Me.slots[8] == 0) {
                        path2Me.slots[6] = 0;
                        path2Me.slots[7] = 60;
                    }
                }
                break;

            default:
                break;
        }

        // Each press of bit 16 adds to slots[13] and reloads a 15-frame window. If no press comes
        // within the window, the count is cleared. Bits 32 and 64 below use a 10-frame window.
        if ((me.slots[1] & 16) == 0) {
            me.slots[12]--;
            if (me.slots[12] == 0) {
                me.slots[13] = 0;
                me.slots[12] = 15;
            }
        } else {
            me.slots[13]++;
            me.slots[12] = 15;
        }

        if ((me.slots[1] & 32) == 0) {
            me.slots[14]--;
            if (me.slots[14] == 0) {
                me.slots[15] = 0;
                me.slots[14] = 10;
            }
        } else {
            me.slots[15]++;
            me.slots[14] = 10;
        }

        if ((me.slots[1] & 64) == 0) {
            me.slots[16]--;
            if (me.slots[16] == 0) {
                me.slots[17] = 0;
                me.slots[16] = 10;
            }
        } else {
            me.slots[17]++;
            me.slots[16] = 10;
        }

        // 112 is 16 | 32 | 64, so a new value is drawn only while none of the three buttons is
        // held. Two random bytes are masked to 9 bits, giving 0..511.
        if ((me.slots[1] & 112) == 0) {
            me.slots[4] = 0;
            me.slots[4] |= (engine.random.nextInt() & 255) << 8;
            me.slots[4] |= engine.random.nextInt() & 255;
            me.slots[4] &= 511;
        }

        return 0;
    }

    public final int tryStand() {
        (engine.activeFighter).actionType = 0;
        engine.activeFighter.slots[10] = 0;

        final int bits = engine.activeFighter.slots[1];
        // Input is recorded before any of the move checks run.
        engine.recordInput(bits);
        // The order sets priority: dash first, then special move, then a table record, then the
        // input-based tile.
        if (needsAdjustment() != 0) {
            startDash();
            return 1;
        } else if (checkSpecialMove() != 0) {
            enterDelay(2);
            return 1;
        } else if (tryLoadTile() != 0) {
            applyFrameResult();
        } else {
            if (readInput(1008) == 0) {
                return 0;
            } else {
                selectTile(0);
            }
        }

        return 1;
    }

    public final int tryWalk() {
        (engine.activeFighter).actionType = 1;

        if (needsAdjustment() != 0) {
            startDash();
            return 1;
        } else if (checkSpecialMove() != 0) {
            enterDelay(2);
            return 1;
        }

        engine.activeFighter.slots[10] = 0;
        if (readInput(1008) == 0) {
            return 0;
        } else {
            selectTile(1);
        }

        return 1;
    }

    // Runs one step of the active fighter's current action, chosen by its
    // action type, stance and move id.
    private void runState2() {
        Fighter me;
        // While frozen, nothing else runs, not even the stepCount increment.
        if ((me = engine.activeFighter).freezeTimer != 0) {
            me.freezeTimer--;
            return;
        }

        engine.stepCount++;

        switch (me.actionType) {

            case 0: {
                if (me.stance == 0) {
                    Fighter meRef;
                    // moveId 7 is the value tryRoll sets on success.
                    if (me.moveId == 7) {
                        switch ((meRef = engine.activeFighter).phase) {
                            case 0:
                                meRef.phase++;
                                // Facing becomes 0 only when input bit 4 is held at the start.
                                if ((meRef.inputMask & 4) != 0) {
                                    meRef.facing = 0;
                                } else {
                                    meRef.facing = 1;
                                }

                                placeAt(32, meRef.moveId);
                                return;
                            case 1:
                                if (beginTurn() != 0) {
                                    meRef.phase++;
                                }
                                return;
                            case 2:
                                if (meRef.vertical < 0) {
                                    meRef.prevFacing = meRef.facing;
                                    engine.stepCount = 0;
                                    resetStep();
                                } else {
                                    tickTimer();
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }

                    switch ((meRef = engine.activeFighter).phase) {
                        case 0:
                            meRef.phase++;
                            placeAt(32, meRef.moveId);
                            return;
                        case 1:
                            if (meRef.vertical < 0) {
                                engine.stepCount = 0;
                                resetStep();
                            } else {
                                // These are bits set now but not in the previous input. For
                                // example, prev 0x10 and mask 0x30 give 0x20.
                                int pressed = (meRef.inputPrev ^ 0xffff) & meRef.inputMask;
                                // A chain needs three things: a non-zero low byte of vertical,
                                // flags[7] clear, and a fresh press of bit 16. The stance-1 branch
                                // needs bit 128 instead.
                                if (((meRef.vertical & 255) != 0) && meRef.extended.flags[7] == 0 && ((pressed & 16) != 0)) {
                                    if (selectMode() != 0) {
                                        dispatchMode();
                                    } else {
                                        // With no mode to follow, the partner's chain flag is
                                        // cleared and the move restarts from id 0.
                                        meRef.partner.chainFlag = 0;
                                        meRef.moveId = 0;
                                        placeAt(32, meRef.moveId);
                                        engine.spawnEffect(null, 37);
                                    }
                                } else {
                                    tickTimer();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }

                switch (engine.activeFighter.phase) {
                    case 0:
                        engine.activeFighter.phase++;
                        placeAt(33, engine.activeFighter.moveId);
                        return;
                    case 1:
                        Fighter meRef2;
                        if ((meRef2 = engine.activeFighter).vertical < 0) {
                            engine.stepCount = 0;
                            resetStep();
                        } else {
                            int pressed = (meRef2.inputPrev ^ 0xffff) & meRef2.inputMask;
                            if (((meRef2.vertical & 255) != 0) && meRef2.extended.flags[7] == 0 && ((pressed & 128) != 0)) {
                                if (selectMode() != 0) {
                                    dispatchMode();
                                } else {
                                    meRef2.partner.chainFlag = 0;
                                    placeAt(33, meRef2.moveId);
                                    engine.spawnEffect(null, 37);
                                }
                            } else {
                                tickTimer();
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            }

            case 1: {
                if (me.stance == 0) {
                    Fighter meRef;
                    switch ((meRef = engine.activeFighter).phase) {
                        case 0:
                            meRef.phase++;
                            placeAt(34, meRef.moveId);
                            return;
                        case 1:
                            if (meRef.vertical < 0) {
                                engine.stepCount = 0;
                                resetSeek();
                            } else {
                                int pressed = (meRef.inputPrev ^ 0xffff) & meRef.inputMask;
                                if (((meRef.vertical & 255) != 0) && meRef.extended.flags[7] == 0 && ((pressed & 16) != 0)) {
                                    if (selectMode() != 0) {
                                        dispatchMode();
                                    } else {
                                        meRef.partner.chainFlag = 0;
                                        placeAt(34, meRef.moveId);
                                        engine.spawnEffect(null, 37);
                                    }
                                } else {
                                    tickTimer();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                updateCrouch();
                return;
            }

            case 2: {
                Fighter meRef;
                switch ((meRef = engine.activeFighter).moveId) {
                    case 1:
                        updateSlide();
                        break;
                    default:
                        break;
                }
                return;
            }

            default:
                return;
        }
    }

    public final int beginTurn() {
        Fighter meRef;
        if (((meRef = engine.activeFighter).vertical & 255) == 0) {
            tickTimer();
            return 0;
        } else {
            // Both fighters freeze for 12 frames. runState2 skips its whole step for them during
            // that time.
            meRef.freezeTimer = 12;
            meRef.partner.freezeTimer = 12;
            if (meRef.facing != 0) {
                // The horizontal value's sign follows facing: +128 when facing is non-zero, -128
                // otherwise.
                engine.addAttack(1, meRef.facing, 13, 2, 128, 0, 46);
            } else {
                engine.addAttack(1, meRef.facing, 13, 2, -128, 0, 46);
            }
            return 1;
        }
    }

    public final void updateCrouch() {
        Fighter meRef;
        switch (((meRef = engine.activeFighter).phase)) {
            case 0:
                meRef.moveId = 2;
                placeAt(35, meRef.moveId);
                if (meRef.inAir == 0) tickTimer();
                meRef.phase++;
                break;
            case 1:
                int frameEvent;
                // A low byte of 1 gives effect 38 and anything above 1 gives 39. A low byte of 0
                // gives no effect.
                if ((frameEvent = (meRef.vertical & 255) - 1) == 0) {
                    engine.spawnEffect(null, 38);
                } else if (frameEvent > 0) {
                    engine.spawnEffect(null, 39);
                }

                if (meRef.vertical < 0) {
                    if (meRef.inAir != 0) {
                        engine.stepCount = 0;
                        resetSeek();
                    } else {
                        engine.arena.finishCrouch();
                    }
                } else {
                    tickTimer();
                }
            default:
                break;
        }
    }

    public final void updateSlide() {
        Fighter meRef;
        switch (((meRef = engine.activeFighter).phase)) {
            case 0:
                meRef = engine.activeFighter;
                ++meRef.phase;
                meRef.freezeTimer = 12;
                meRef.prevFacing = meRef.facing;
                if (meRef.inAir != 0) {
                    // 0xD covers bits 1, 4 and 8. Facing flips only when bit 1 or 8 is held
                    // without bit 4.
                    if ((0xD & meRef.input) != 0 && (meRef.input & 4) == 0) {
                        meRef.facing = (byte) (meRef.facing ^ 1);
                    }
                } else {
                    meRef.facing = (byte) (meRef.dirBit ^ 1);
                }

                // Upward speed is dropped first, so after the subtraction velY is always at most
                // -256.
                if (meRef.velY >= 0) {
                    meRef.velY = 0;
                }

                meRef.velY -= 256;
                meRef.posY += 64;
                meRef.velX = 0;
                this.placeAt(41, meRef.moveId);
                this.engine.applyVelocity(this.engine.activeFighter);
                break;

            case 1:
                meRef = engine.activeFighter;
                tickTimer();
                this.engine.applyVelocity(this.engine.activeFighter);

                // Phase 1 repeats until the engine reports landing, then switches to action 43.
                if (this.engine.hasLanded() != 0) {
                    meRef.phase++;
                    placeAt(43, 0);
                }
                break;

            case 2:
                meRef = engine.activeFighter;
                meRef.phase++;
                meRef.freezeTimer = 12;
                meRef.partner.freezeTimer = 12;
                if (meRef.facing != 0) {
                    this.engine.addAttack(5, meRef.facing, 15, 2, 16, 60, 46);
                } else {
                    this.engine.addAttack(5, meRef.facing, 15, 2, -16, 60, 46);
                }
                break;

            case 3:
                meRef = engine.activeFighter;
                tickTimer();
                if (meRef.vertical < 0) {
                    if (meRef.inAir != 0) {
                        engine.stepCount = 0;
                        resetStep();
                    } else {
                        meRef.spin = 0;
                        engine.arena.finishAction();
                    }
                }
                break;

            default:
                break;
        }
    }

    public final void updateAirborne() {
        Fighter meRef;
        byte moveByte;
        if ((meRef = engine.activeFighter).inAir != 0) {
            moveByte = engine.jumpMoveId;
        } else {
            // On the ground the level is always 1.
            meRef.subStance = 1;
            moveByte = meRef.subStance;
        }

        switch (meRef.phase) {
            case 0:
                if (meRef == engine.playerOne) {
                    GameCanvas.idleHookB();
                }
                meRef.phase++;
                placeAt(38, moveByte);
                break;

            case 1:
                // Phases 0 and 1 continue below. The projectile is launched once the high byte of
                // vertical is exactly 1, that is 0x100 to 0x1FF.
                break;

            case 2:
                if (meRef.vertical < 0) {
                    meRef.phase++;
                    meRef.counter = 15;
                }
                tickTimer();
                return;

            case 3:
                meRef.counter--;
                if (meRef.counter != 0) {
                    tickTimer();
                    return;
                }

                if (meRef.inAir != 0) {
                    engine.stepCount = 0;
                    resetStep();
                    return;
                }
                engine.arena.finishAction();
                return;

            default:
                return;
        }

        if ((meRef.vertical & 0xff00) == 256) {
            ExtendedState effect;
            // If no effect slot is free, the phase still advances without a projectile.
            if ((effect = engine.acquireEffect()) != null) {
                engine.activeProjectile = effect;
                effect.active = 1;
                effect.life = 3;
                effect.px = meRef.px;
                effect.py = meRef.py;
                effect.dir = meRef.facing;
                effect.level = moveByte;
                effect.owner = meRef;
                meRef.effect = effect;
            }

            meRef.phase++;
        }

        tickTimer();
    }

    public final void updateFall() {
        Fighter meRef;
        switch (((meRef = engine.activeFighter).phase)) {
            case 0:
                if (meRef.inAir != 0) {
                    placeAt(39, engine.fallMoveId);
                } else {
                    meRef.subStance = 1;
                    placeAt(39, 2);
                }

                meRef.phase++;
                if (meRef.inAir == 0) {
                    return;
                }
            // In the air, phase 0 continues into the launch code on the same frame. On the ground
            // it returns, and the launch runs on the next call.
            case 1:
                break;

            case 2:
                if ((meRef.vertical & 0xff00) != 256) {
                    // Effect 39 fires while velY still equals the 2304 set at launch.
                    if (meRef.velY == 2304) {
                        engine.spawnEffect(null, 39);
                    }

                    engine.applyVelocity(engine.activeFighter);

                    // A landing counts only while velY is negative.
                    if (meRef.velY < 0 && engine.hasLanded() != 0) {
                        meRef.landed = 0;
                        if (meRef.inAir != 0) {
                            engine.stepCount = 0;
                            restartWithReset();
                        } else {
                            engine.arena.finishFall();
                        }
                    }
                }
                tickTimer();
                return;
            default:
                return;
        }

        meRef.phase++;
        if (meRef.facing != 0) {
            meRef.velX = 384;
        } else {
            meRef.velX = -384;
        }
        meRef.accel = 0;

        meRef.velY = 2304;
        meRef.posY = 96;
        meRef.landed = 1;

        tickTimer();
    }

    private byte checkGround() {
        if (engine.canAct() == 0) {
            return 0;
        }
        return 1;
    }

    public final int tryJumpStart() {
        byte code;
        if ((code = checkGround()) == 0) {
            return 0;
        }

        if (code < 0) {
            return code;
        }

        (engine.activeFighter).actionType = 0;
        if (engine.activeFighter.stance == 0) {
            // In stance 0, a direction bit (1, 4 or 8) tries a roll. A successful roll returns 1
            // without moveId 0, effect 37 or idleHookA.
            if ((engine.activeFighter.inputMask & 13) == 0 || tryRoll() == 0) {
                engine.activeFighter.moveId = 0;
                engine.spawnEffect(null, 37);
            } else {
                return 1;
            }
        } else {
            engine.activeFighter.moveId = 0;
            engine.spawnEffect(null, 37);
        }

        GameCanvas.idleHookA();
        return 1;
    }

    public final int tryRoll() {
        (engine.activeFighter).boxA = -22;
        engine.activeFighter.boxB = 53;
        engine.activeFighter.boxC = 22;
        engine.activeFighter.boxD = 16;

        if (engine.tryCounter((byte) 0) != 0) {
            engine.activeFighter.moveId = 7;
            return 1;
        } else {
            return 0;
        }
    }

    public final int tryStep() {
        byte code;
        if ((code = checkGround()) == 0) {
            return 0;
        }
        if (code < 0) {
            return code;
        }
        (engine.activeFighter).actionType = 1;
        (engine.activeFighter).moveId = (engine.activeFighter).subStance;
        if ((engine.activeFighter).stance == 0) {
            engine.spawnEffect(null, 37 + ((engine.activeFighter).moveId & 3));
        } else {
            // In the non-zero stance, moveId 2 starts without an effect.
            if ((engine.activeFighter).moveId != 2) {
                engine.spawnEffect(null, 37 + ((engine.activeFighter).moveId & 3));
            }
        }
        return 1;
    }

    public final int tryAttack() {
        byte code;
        if ((code = checkGround()) == 0) {
            return 0;
        }
        if (code < 0) {
            return code;
        }
        (engine.activeFighter).actionType = 2;
        engine.useFar = 0;
        // tryBounce returns only 0 or -1, so this branch runs when no bounce was taken. On a
        // bounce, useFar is 1 and -1 is returned.
        if ((0xE & engine.activeFighter.inputMask) == 0 || tryBounce() >= 0) {
            if ((engine.activeFighter).stance == 0) {
                (engine.activeFighter).moveId = 3;
                engine.spawnEffect(null, 37);
                placeAt(36, 3);
            } else {
                (engine.activeFighter).moveId = 3;
                engine.spawnEffect(null, 38);
                placeAt(37, 3);
            }
            return 1;
        }
        engine.useFar = 1;
        return -1;
    }

    public final byte tryBounce() {
        (engine.activeFighter).boxA = -22;
        engine.activeFighter.boxB = 56;
        engine.activeFighter.boxC = 37;
        engine.activeFighter.boxD = 36;

        Fighter me = engine.activeFighter;
        byte flag;
        // The height above 40 must be at least 32 when velY is not negative, and 48 otherwise. For
        // example, a high half of 80 gives 40, which passes at 32 but not at 48.
        if ((GameCanvas.highHalf(me.py) & 0xffff) - 40 >= (me.velY >= 0 ? 32 : 48)) {
            flag = 1;
        } else flag = 0;
        if (flag != 0) {
            if (engine.tryCounter((byte) 1) != 0) {
                engine.activeFighter.moveId = 1;
                engine.activeFighter.moveState = 5;
                engine.activeFighter.phase = 0;
                engine.activeFighter.moveSub = 0;
                return -1;
            }
        }

        return 0;
    }
}
