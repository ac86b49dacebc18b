/**
 * Runs the active fighter's current action step by step and handles hit, reach and position checks.
 */
public final class ActionController {

    private GameCanvas canvas;

    public ActionController(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void runActionStep() {
        // On the first phase of any action, the opponent is told which action has started before
        // the action's own handling runs.
        if (canvas.activeFighter.phase == 0) {
            canvas.handleKeyAction(canvas.activeFighter.opponent, canvas.activeFighter.action);
        }
        switch (canvas.activeFighter.action) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 10:
            case 11:
            case 16:
            case 18:
            case 19: {
                Backdrop backdrop = canvas.backdrop;
                byte[] animIds = {13, 14, 14, 75, 16, 17, 14, 14, 14, 14, 13, 14, 13, 13, 13, 13, 13, 13, 13, 14};
                byte[] moveTable = new byte[24];
                moveTable[0] = 2;
                moveTable[1] = -2;
                moveTable[2] = 2;
                moveTable[3] = -2;
                moveTable[4] = 2;
                moveTable[5] = -2;
                moveTable[6] = 1;
                moveTable[7] = -1;
                moveTable[8] = 1;
                moveTable[9] = -1;
                moveTable[10] = 1;
                moveTable[11] = -1;
                moveTable[12] = 1;
                moveTable[13] = -1;
                moveTable[14] = 17;
                byte[] shortSteps = {4, 4, 4, 4, 3, 3, 3, 2, 1, 1, 1, -1};
                byte[] longSteps = {8, 8, 8, 7, 7, 7, 6, 5, 5, 4, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, -1};
                byte[][] stepTables = {shortSteps, backdrop.canvas.musicData, longSteps};
                Fighter fighter = backdrop.canvas.activeFighter;
                switch (fighter.phase) {
                    case 0: {
                        fighter.phase++;
                        if (fighter.action == 6) {
                            fighter.variant = 0;
                        } else if (fighter.action == 10) {
                            fighter.variant = 2;
                        } else if (fighter.action == 11) {
                            fighter.variant = 0;
                        }
                        fighter.moveTable = moveTable;
                        fighter.offset = 0;
                        // variant picks the step table: 0 is the short one, 1 is musicData and 2
                        // is the long one. Actions 6, 10 and 11 force a variant, and every other
                        // action keeps the variant it already had.
                        fighter.offsets = stepTables[fighter.variant];
                        fighter.moveIndex = 0;
                        // For action 11, counter selects a pair further into animIds. For example,
                        // counter 1 gives index 13. counter must stay at 4 or below to remain
                        // inside the 20 entries.
                        int animIndex = fighter.action;
                        fighter.mirror = (byte) (fighter.facing ^ 1);
                        if (fighter.action == 11) {
                            animIndex += fighter.counter << 1;
                        }
                        backdrop.canvas.audio.placeAt(animIds[animIndex], fighter.variant);
                        if (fighter.variant == 2) {
                            if (fighter.action == 0) {
                                ExtendedState effect = backdrop.canvas.findFreeEffectSlot();
                                if (effect != null) {
                                    effect.phase = 0;
                                    effect.active = 1;
                                    effect.timer = 35;
                                    effect.flip = (byte) (backdrop.canvas.random.nextInt() & 1);
                                    effect.delegate = fighter;
                                }
                            } else {
                                fighter.getClass();
                            }
                        }
                        return;
                    }
                    case 1: {
                        // The entries before the 17 terminator cancel in pairs and sum to zero, so
                        // offset ends where it started.
                        for (int i = 0; i < 24 && fighter.moveTable[i] != 17; i++) {
                            fighter.offset += fighter.moveTable[i];
                        }
                        if (fighter.wait != 0) {
                            fighter.wait--;
                            return;
                        }
                        int step = fighter.offsets[fighter.moveIndex];
                        // Every step table ends with a negative entry, and reaching it ends the
                        // movement.
                        if (step < 0) {
                            fighter.hitLock = 0;
                            fighter.offset = 0;
                            // With state[11] set, the fighter returns to row 4 and to phase 2 or
                            // 0. Only when lockFlag is clear are the arena, tables and loop also
                            // reset and rerun.
                            if (fighter.cursor.state[11] != 0) {
                                ActionController controller = backdrop.canvas.audio;
                                Fighter current = controller.canvas.activeFighter;
                                if (current.lockFlag != 0) {
                                    current.offset = 0;
                                    current.stateRow = 4;
                                    if (current.cursor.state[12] != 0) {
                                        current.phase = 2;
                                    } else {
                                        current.phase = 0;
                                    }
                                    return;
                                }
                                current.offset = 0;
                                controller.canvas.arena.reset();
                                current.stateRow = 4;
                                if (current.cursor.state[12] != 0) {
                                    current.phase = 2;
                                } else {
                                    current.phase = 0;
                                }
                                controller.canvas.computeTables();
                                controller.runLoop();
                                return;
                            }
                            if (fighter.cursor.state[12] != 0) {
                                backdrop.canvas.audio.resetSeek();
                                return;
                            }
                            backdrop.canvas.audio.resetStep();
                            return;
                        }
                        fighter.moveIndex++;
                        int direction;
                        // Steps in the tables are positive, and the sign is taken from facing. A
                        // fighter with facing 0 moves by the negated step and counts input
                        // direction 1 as "toward".
                        if (fighter.facing != 0) {
                            direction = 2;
                        } else {
                            step = -step;
                            direction = 1;
                        }
                        if (fighter.checkFlag == 0 && (fighter.inputDir == direction || direction == 0)) {
                            // the move pushes the opponent instead of the fighter itself
                            fighter.opponent.posX = GameCanvas.addHighHalf(fighter.opponent.posX, -step);
                        } else {
                            fighter.posX = GameCanvas.addHighHalf(fighter.posX, step);
                            // When the move flag was set, the fighter goes straight to knockdown,
                            // skipping the physics and animation tick.
                            if (backdrop.canvas.clearMoveFlag() != 0) {
                                backdrop.canvas.enterKnockdown();
                                return;
                            }
                        }
                        backdrop.canvas.advancePhysics();
                        backdrop.canvas.audio.tickTimer();
                        return;
                    }
                    default:
                        break;
                }
                return;
            }
            case 7: {
                Backdrop backdrop = canvas.backdrop;
                Fighter fighter = backdrop.canvas.activeFighter;
                switch (fighter.phase) {
                    case 0:
                        fighter.phase++;
                        fighter.mirror = (byte) (fighter.facing ^ 1);
                        backdrop.canvas.audio.placeAt(18, 0);
                        return;
                    case 1:
                        if (fighter.wait != 0) {
                            fighter.wait--;
                            return;
                        }
                        backdrop.advanceStep();
                        return;
                    case 2:
                        // held records that a hold window was counted this tick. A new 12-tick
                        // hold starts only when a direction is pressed and nothing was held.
                        if (fighter.holdTimer != 0) {
                            fighter.held = 1;
                            fighter.holdTimer--;
                        }
                        if (fighter.holdTimer == 0) {
                            backdrop.canvas.settleFighter(backdrop.canvas.activeFighter);
                            byte direction = fighter.inputDir != 0 ? fighter.inputDir : (byte) 0;
                            if (direction != 0 && fighter.held == 0) {
                                backdrop.canvas.handleKeyAction(fighter, 46);
                                fighter.holdTimer = 12;
                                fighter.pending = 0;
                                // Only a positive velocity is cleared, while a zero or negative
                                // one is kept.
                                if (fighter.velocity > 0) {
                                    fighter.velocity = 0;
                                }
                            }
                            if (backdrop.canvas.pushBack() != 0) {
                                fighter.phase++;
                                fighter.animTimer = 10;
                                fighter.flashTimer = 0;
                                backdrop.canvas.handleKeyAction(fighter, 46);
                                backdrop.canvas.audio.placeAt(18, 1);
                                backdrop.canvas.refreshSprites();
                                // The move is logged only while both fighters still have
                                // non-negative health.
                                if (backdrop.canvas.playerOne.health >= 0 && backdrop.canvas.playerTwo.health >= 0) {
                                    backdrop.canvas.logMove(fighter.opponent, (byte) -1);
                                }
                            } else {
                                backdrop.handleDirection(direction);
                            }
                            return;
                        }
                        break;
                    case 3:
                        backdrop.stepLeft();
                        return;
                    case 4:
                        backdrop.stepRight();
                        return;
                    case 5:
                        backdrop.stepWait();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 8: {
                Backdrop backdrop = canvas.backdrop;
                Fighter fighter = backdrop.canvas.activeFighter;
                switch (fighter.phase) {
                    case 0:
                        fighter.phase++;
                        fighter.delayTimer = 0;
                        fighter.mirror = (byte) (fighter.facing ^ 1);
                        backdrop.canvas.audio.placeAt(22, 0);
                        return;
                    case 1:
                        if (fighter.wait != 0) {
                            fighter.wait--;
                            return;
                        }
                        backdrop.advanceStep();
                        // Each step of this action also lowers the fighter by 16 in the high half
                        // of posY.
                        fighter.posY = GameCanvas.addHighHalf(fighter.posY, 16);
                        return;
                    case 2:
                        if (fighter.holdTimer != 0) {
                            fighter.held = 1;
                            fighter.holdTimer--;
                        }
                        if (fighter.holdTimer == 0) {
                            backdrop.canvas.settleFighter(backdrop.canvas.activeFighter);
                            byte direction = fighter.inputDir != 0 ? fighter.inputDir : (byte) 0;
                            if (direction != 0 && fighter.held == 0) {
                                fighter.holdTimer = 12;
                                fighter.pending = 0;
                                if (fighter.velocity > 0) {
                                    fighter.velocity = 0;
                                }
                            }
                            if (backdrop.canvas.pushBack() != 0) {
                                // The mask limits the random index to 0..31, so bonusTable needs
                                // at least 32 entries.
                                fighter.seed = backdrop.canvas.bonusTable[backdrop.canvas.random.nextInt() & 0x1f];
                                fighter.hitLock = 0;
                                backdrop.canvas.audio.restartWithReset();
                                break;
                            }
                            backdrop.handleDirection(direction);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 9:
            case 12:
            case 17: {
                Backdrop backdrop = canvas.backdrop;
                Fighter fighter = backdrop.canvas.activeFighter;
                switch (fighter.phase) {
                    case 0:
                        backdrop.setState((byte) 1);
                        // Action 12 sets exitKind 1 and action 17 sets exitKind 2. Action 9 leaves
                        // exitKind as it was.
                        if (fighter.action == 12) {
                            fighter.exitKind = 1;
                        } else if (fighter.action == 17) {
                            fighter.exitKind = 2;
                        }
                        backdrop.resetTimer();
                        return;
                    case 1:
                        backdrop.resetTimer();
                        return;
                    case 2:
                        backdrop.stepLeft();
                        return;
                    case 3:
                        backdrop.stepRight();
                        return;
                    case 4:
                        backdrop.stepWait();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 13: {
                Backdrop backdrop = canvas.backdrop;
                Fighter fighter = backdrop.canvas.activeFighter;
                switch (fighter.phase) {
                    case 0:
                        fighter.phase++;
                        fighter.animTimer = 60;
                        backdrop.canvas.audio.placeAt(23, 0);
                        return;
                    case 1:
                        // The pre-decrement ends this phase on the 60th tick. The animation timer
                        // advances on the 59 ticks before that.
                        if (--fighter.animTimer != 0) {
                            backdrop.canvas.audio.tickTimer();
                            break;
                        }
                        backdrop.setState((byte) 2);
                        fighter.velocity = 0;
                        fighter.pending = 0;
                        fighter.wait = 0;
                        backdrop.canvas.resetPlayers();
                        fighter.phase++;
                        backdrop.canvas.audio.placeAt(23, 0);
                        backdrop.canvas.computeRound();
                        return;
                    case 2:
                        backdrop.canvas.resetPlayers();
                        // This phase holds until velocity turns negative, and the next phase holds
                        // until stall reaches zero.
                        if (fighter.velocity < 0) {
                            fighter.phase++;
                            backdrop.canvas.audio.placeAt(19, 0);
                        }
                        backdrop.canvas.computeRound();
                        return;
                    case 3:
                        backdrop.canvas.resetPlayers();
                        if (fighter.stall == 0) {
                            fighter.phase++;
                            fighter.animTimer = 10;
                            backdrop.canvas.refreshSprites();
                            break;
                        }
                        backdrop.canvas.computeRound();
                        return;
                    case 4:
                        backdrop.stepLeft();
                        return;
                    case 5:
                        backdrop.stepRight();
                        return;
                    case 6:
                        backdrop.stepWait();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 14: {
                Backdrop backdrop = canvas.backdrop;
                Fighter fighter = backdrop.canvas.activeFighter;
                switch (fighter.phase) {
                    case 0:
                        backdrop.setState((byte) 4);
                        fighter.pending = 0;
                        backdrop.resetTimer();
                        return;
                    case 1:
                        backdrop.resetTimer();
                        return;
                    case 2:
                        backdrop.stepLeft();
                        return;
                    case 3:
                        backdrop.stepRight();
                        return;
                    case 4:
                        backdrop.stepWait();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 15: {
                Backdrop backdrop = canvas.backdrop;
                Fighter fighter = backdrop.canvas.activeFighter;
                switch (fighter.phase) {
                    case 0:
                        backdrop.setState((byte) 8);
                        fighter.pending = 0;
                        backdrop.resetTimer();
                        return;
                    case 1:
                        backdrop.resetTimer();
                        return;
                    case 2:
                        backdrop.stepLeft();
                        return;
                    case 3:
                        backdrop.stepRight();
                        return;
                    case 4:
                        backdrop.stepWait();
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

    public final void applyHit(Fighter attacker, Fighter target) {
        byte range;
        byte[] spriteSet = GameCanvas.getSpriteSet(attacker);
        if (spriteSet == null) {
            target.lastRange = 0;
            return;
        }
        // Only a target that is not busy, not paused and not hit-locked can be struck.
        if (target.busy == 0 && target.pause == 0 && target.hitLock == 0) {
            if (spriteSet[5] < 0) {
                range = 1;
            } else {
                range = spriteSet[5];
            }
            // One attack range value hits a target at most once in a row. lastRange is cleared
            // when the attacker has no sprite set, which re-arms the check.
            if (target.lastRange != range) {
                // While recoverTimer runs, attacks of types 11 and 13 cannot land. A landed hit of
                // either type starts the 18-tick window again.
                if ((spriteSet[11] == 11 || spriteSet[11] == 13) && target.recoverTimer != 0) {
                    return;
                }
                if (canvas.checkHitBoxes(attacker, target, spriteSet) != 0) {
                    if (spriteSet[11] == 11 || spriteSet[11] == 13) {
                        target.recoverTimer = 18;
                    }
                    target.getClass();
                    if (spriteSet[5] < 0) {
                        target.lastRange = 1;
                    } else {
                        target.lastRange = spriteSet[5];
                    }
                    target.lastAttack = spriteSet[8];
                    // Both fighters freeze for 14 ticks, and the runActionStep phase-1 handler
                    // counts this down before moving again.
                    attacker.wait = 14;
                    target.wait = 14;
                    target.facing = attacker.mirror;
                    if (attacker.kind == 4) {
                        applyCondition(attacker, target, spriteSet);
                    } else if (attacker.kind != 11) {
                        switch (attacker.kind) {
                            case 0:
                                applyCondition(attacker, target, spriteSet);
                                break;
                            case 1:
                                if (spriteSet[11] == 11) {
                                    setFlagByOrder(attacker, target);
                                }
                                break;
                            case 2:
                                if (spriteSet[11] == 13) {
                                    setFlagByOrder(attacker, target);
                                }
                                break;
                            case 4:
                                if ((attacker.frameCode & 0xff) == 79 && spriteSet[11] == 10) {
                                    setFlagByOrder(attacker, target);
                                }
                                break;
                            case 5:
                                if (spriteSet[11] != 11 && spriteSet[11] != 16) {
                                    break;
                                }
                                setFlagByOrder(attacker, target);
                                break;
                            case 6:
                                if (spriteSet[11] == 10) {
                                    setFlagByOrder(attacker, target);
                                }
                                break;
                            case 8:
                                if ((attacker.frameCode & 0xff) == 23) {
                                    target.facing ^= 1;
                                }
                                break;
                            case 11:
                                target.facing = attacker.altX;
                                break;
                            default:
                                break;
                        }
                    }
                    canvas.stepFighter(attacker, target, spriteSet, (byte) 0);
                    canvas.resolveHit(attacker, target, spriteSet);
                    // Score is added only when resolveHit has left the target's hitTimer at zero.
                    if (target.hitTimer == 0) {
                        canvas.addScore((byte) canvas.p2Health, attacker.side);
                    }
                }
            }
        }
    }

    /**
     * A negative frame code moves the cursor by state[2] instead of by one. The reload that
     * follows leaves a non-negative range value at a positive multiple of three, so the countdown
     * can reach zero again.
     */
    public final void tickTimer() {
        Fighter fighter = canvas.activeFighter;
        fighter.frameTimer = (short) (fighter.frameTimer - 1);
        if (fighter.frameTimer != 0) {
            return;
        }
        if (fighter.frameCode < 0) {
            fighter.cursor.adjustIndex(fighter.cursor.state[2]);
        } else {
            fighter.cursor.adjustIndex(1);
        }
        reloadCounter(fighter);
    }

    /**
     * The fighter's side selects the animation table, and row and column index into it. The frame
     * timer is reloaded from the new position.
     */
    public final void placeAt(int row, int column) {
        TableCursor[][] tables;
        Fighter fighter = canvas.activeFighter;
        if (fighter.side != 0) {
            tables = canvas.animTable2;
        } else {
            tables = canvas.animTable1;
        }
        fighter.cursor.setTable(tables[row][column].table, tables[row][column].state[1]);
        reloadCounter(fighter);
    }

    public static void reloadCounter(Fighter fighter) {
        // Skips every cursor entry whose low value is 1 and high value is 0. The frame code and
        // timer are only ever loaded from an entry that is not that pair.
        while (fighter.cursor.rangeLow == 1 && fighter.cursor.rangeHigh == 0) {
            fighter.cursor.adjustIndex(1);
        }
        fighter.frameCode = fighter.cursor.rangeHigh;
        fighter.frameTimer = fighter.cursor.rangeLow;
        // Rounds the loaded count to the nearest multiple of three, never below three. For
        // example, 7 gives 6, 8 gives 9, and 0, 1 or 2 gives 3.
        fighter.frameTimer /= 3;
        // round the frame count to a multiple of three
        if (fighter.frameTimer <= 0 || fighter.cursor.rangeLow % 3 >= 2) {
            fighter.frameTimer++;
        }
        fighter.frameTimer *= 3;
        fighter.frameAux = fighter.cursor.rangeMid;
    }

    public final void updateMode() {
        Fighter fighter = canvas.activeFighter;
        fighter.getClass();
        // Kind 2 never runs the jumping step, because its row 3 becomes row 4 before dispatch.
        if (fighter.kind == 2 && fighter.stateRow == 3) {
            fighter.stateRow = 4;
        }
        // Rows 0, 2 and 6 share the standing step, and any other row does nothing.
        switch (fighter.stateRow) {
            case 0:
                canvas.stepStanding();
                return;
            case 1:
                canvas.stepWalking();
                return;
            case 2:
                canvas.stepStanding();
                return;
            case 3:
                canvas.stepJumping();
                return;
            case 4:
                canvas.stepDashing();
                return;
            case 5:
                canvas.stepCrouching();
                return;
            case 6:
                canvas.stepStanding();
                return;
            default:
                return;
        }
    }

    public final void updateDistance() {
        // The vertical difference is cut to 16 bits before taking its absolute value, and both
        // fighters share the result.
        int distance = (short) (GameCanvas.highHalf(canvas.playerTwo.posY) - GameCanvas.highHalf(canvas.playerOne.posY));
        if (distance < 0) {
            distance = -distance;
        }
        canvas.playerOne.distanceCopy = (short) distance;
        canvas.playerTwo.distanceCopy = (short) distance;
        // Both directions are computed because each side subtracts the other's reach.
        computeGap(canvas.playerOne, canvas.playerTwo);
        computeGap(canvas.playerTwo, canvas.playerOne);
    }

    /**
     * The gap is the horizontal distance minus the other fighter's reach, floored at zero.
     * Distance 50 with reach 20 gives 30, and distance 10 gives 0. Kind 9 then adds 16.
     */
    private void computeGap(Fighter fighter, Fighter other) {
        int distance = GameCanvas.highHalf(other.posX) - GameCanvas.highHalf(fighter.posX);
        if (distance < 0) {
            distance = -distance;
        }
        int gap = distance - other.reach;
        if (gap < 0) {
            gap = 0;
        }
        fighter.gap = (short) gap;
        if (fighter.kind == 9) {
            fighter.gap = (short) (fighter.gap + 16);
        }
    }

    public final byte checkBounds() {
        Fighter fighter = canvas.activeFighter;
        Fighter opponent = fighter.opponent;
        int reachX = fighter.reachX;
        if (fighter.mirror != 0) {
            reachX = -reachX;
        }
        int offsetX = reachX + (GameCanvas.highHalf(fighter.posX) - GameCanvas.highHalf(opponent.posX));
        int halfWidth = fighter.reachY + opponent.reachXOther;
        // This is a single unsigned 16-bit test for |offsetX| <= halfWidth. An offset below
        // -halfWidth wraps to a large value and fails the same test. With halfWidth 10, offsetX
        // -12 gives 65534 > 20, a miss, while offsetX 5 gives 15 <= 20, an overlap.
        if ((halfWidth << 1 & 0xffff) < (offsetX + halfWidth & 0xffff)) {
            return 0;
        }
        int top = GameCanvas.highHalf(fighter.posY) + fighter.reachYOffset;
        int offsetY = top - (GameCanvas.highHalf(opponent.posY) + opponent.reachYOffsetOther);
        short halfHeight = fighter.guardHeight;
        if ((halfHeight << 1 & 0xffff) < (offsetY + halfHeight & 0xffff)) {
            return 0;
        }
        return 1;
    }

    private void beginMove(byte index) {
        byte[] moveAnims = {11, 12};
        Fighter fighter = canvas.activeFighter;
        fighter.phase = (byte) (index + 2);
        // The frame countdown is saved across placeAt, so changing the animation does not restart
        // the current frame's timing.
        short savedTimer = fighter.frameTimer;
        placeAt(moveAnims[index], fighter.frameCode & 0xff);
        fighter.frameTimer = savedTimer;
        finishStep((byte) 1);
    }

    /**
     * Kind 0 rolls special B and kind 1 rolls special A. Any nonzero roll sends the fighter to
     * hurt and skips the crouch check.
     */
    private void finishStep(byte kind) {
        byte rolled = 0;
        switch (kind) {
            case 0:
                rolled = canvas.rollSpecialB();
                break;
            case 1:
                rolled = canvas.rollSpecialA();
                break;
            default:
                break;
        }
        if (rolled != 0) {
            canvas.enterHurt();
            return;
        }
        if (canvas.isCrouching() != 0) {
            canvas.startStep();
        }
    }

    /**
     * Flag bit 1 chooses a move over a step. The move reads indices[index] and the step reads
     * indices[index + 1], so index must be 2 or less.
     */
    private void startStep(byte index) {
        byte[] indices = {0, 0, 1, 1};
        if ((2 & canvas.activeFighter.flags) != 0) {
            beginMove(indices[index]);
            return;
        }
        beginStep(indices[index + 1]);
    }

    private void beginStep(byte index) {
        byte[] stepAnims = {9, 10};
        Fighter fighter = canvas.activeFighter;
        fighter.phase = (byte) (index + 0);
        // The frame countdown is kept as in beginMove. Phase becomes 0 or 1, while beginMove uses
        // 2 or 3.
        short savedTimer = fighter.frameTimer;
        placeAt(stepAnims[index], fighter.frameCode & 0xff);
        fighter.frameTimer = savedTimer;
        finishStep((byte) 0);
    }

    public final byte checkReach(Fighter fighter, Fighter other, byte[] attackBox, byte[] targetBox) {
        int reach;
        if (attackBox.length > 4) {
            // A negative byte 5 is read unsigned and then negated, so -16 gives reach -240.
            // Otherwise byte 0 is the reach. The last two checks in applyHit turn a negative byte
            // 5 into range 1 instead.
            if (attackBox[5] < 0) {
                reach = -(attackBox[5] & 0xff);
            } else {
                reach = attackBox[0];
            }
        } else {
            reach = attackBox[0];
        }
        return checkReachWith(fighter, other, attackBox, targetBox, reach);
    }

    private byte checkReachWith(Fighter fighter, Fighter other, byte[] attackBox, byte[] targetBox, int reach) {
        // A mirrored fighter projects its box to the left, and kind 9 extends the box 24 more
        // units in the facing direction. Line 695 treats the target the same way.
        if (fighter.mirror != 0) {
            canvas.boxX1 = (short) (GameCanvas.highHalf(fighter.posX) - reach);
            if (fighter.kind == 9) {
                canvas.boxX1 = (short) (canvas.boxX1 - 24);
            }
        } else {
            canvas.boxX1 = (short) (GameCanvas.highHalf(fighter.posX) + reach);
            if (fighter.kind == 9) {
                canvas.boxX1 = (short) (canvas.boxX1 + 24);
            }
        }
        if (other.mirror != 0) {
            canvas.boxX2 = (short) (GameCanvas.highHalf(other.posX) - targetBox[0]);
            if (other.kind == 9) {
                canvas.boxX2 = (short) (canvas.boxX2 - 24);
            }
        } else {
            canvas.boxX2 = (short) (GameCanvas.highHalf(other.posX) + targetBox[0]);
            if (other.kind == 9) {
                canvas.boxX2 = (short) (canvas.boxX2 + 24);
            }
        }
        int halfWidth = attackBox[2] + targetBox[2];
        int dx = canvas.boxX1 - canvas.boxX2;
        // This is the same unsigned range test as in checkBounds. The boxes overlap only while dx
        // lies within plus or minus halfWidth.
        if ((halfWidth << 1 & 0xffff) < (dx + halfWidth & 0xffff)) {
            return 0;
        }
        // Stores the overlap depth with the opposite sign to dx. With halfWidth 10, dx -4 stores 6
        // and dx 4 stores -6.
        if (dx < 0) {
            canvas.cameraDelta = (short) (dx + halfWidth);
        } else {
            canvas.cameraDelta = (short) (dx - halfWidth);
        }
        canvas.boxY1 = (short) (attackBox[1] + GameCanvas.highHalf(fighter.posY));
        canvas.boxY2 = (short) (targetBox[1] + GameCanvas.highHalf(other.posY));
        int halfHeight = attackBox[3] + targetBox[3];
        int dy = canvas.boxY1 - canvas.boxY2;
        if ((halfHeight << 1 & 0xffff) < (dy + halfHeight & 0xffff)) {
            return 0;
        }
        // Vertical overlap depth follows the same sign rule as cameraDelta.
        if (dy < 0) {
            canvas.animIndex = (short) (dy + halfHeight);
        } else {
            canvas.animIndex = (short) (dy - halfHeight);
        }
        return 1;
    }

    private void adjustPosition(int mode, int amount) {
        if (GameCanvas.highHalf(canvas.playerOne.posX) < GameCanvas.highHalf(canvas.playerTwo.posY)) {
            if ((mode != 1 || amount >= 0) && (mode == 1 || amount < 0)) {
                shiftSecond(amount);
                return;
            } else {
                shiftSecond(-amount);
                return;
            }
        }
        if ((mode != 1 || amount < 0) && (mode == 1 || amount >= 0)) {
            shiftFirst(amount);
        } else {
            shiftFirst(-amount);
        }
    }

    private void shiftFirst(int amount) {
        canvas.playerOne.posX = GameCanvas.subHighHalf(canvas.playerOne.posX, amount);
        if (canvas.cameraDelta < 0) {
            Fighter first = canvas.playerOne;
            Fighter second = canvas.playerTwo;
        } else {
            Fighter first = canvas.playerOne;
            Fighter second = canvas.playerTwo;
        }
    }

    private void shiftBoth(int amount) {
        // The arithmetic shift rounds down, so 5 moves each fighter 2 and -5 moves each fighter
        // -3. An odd amount loses one unit in total.
        int half = amount >> 1;
        canvas.playerOne.posX = GameCanvas.subHighHalf(canvas.playerOne.posX, half);
        canvas.playerTwo.posX = GameCanvas.addHighHalf(canvas.playerTwo.posX, half);
        canvas.setDirection(half);
    }

    private void shiftSecond(int amount) {
        canvas.playerTwo.posX = GameCanvas.addHighHalf(canvas.playerTwo.posX, amount);
        canvas.setDirection(amount);
    }
}
