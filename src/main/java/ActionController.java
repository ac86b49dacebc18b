/**
 * Runs the active fighter's current action step by step and handles hit, reach and position checks.
 */
public final class ActionController {

    private GameCanvas engine;

    public ActionController(GameCanvas canvas) {
        this.engine = canvas;
    }

    public final void runActionStep() {
        // On the first phase of any action, the opponent is told which action has started before
        // the action's own handling runs.
        if (engine.activeFighter.phase == 0) {
            engine.playSound(engine.activeFighter.opponent, engine.activeFighter.reaction);
        }
        switch (engine.activeFighter.reaction) {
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
                Backdrop backdrop = engine.backdrop;
                byte[] animIds = {13, 14, 14, 15, 16, 17, 14, 14, 14, 14, 13, 14, 13, 13, 13, 13, 13, 13, 13, 14};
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
                byte[][] stepTables = {shortSteps, backdrop.canvas.mediumSteps, longSteps};
                Fighter fighter = backdrop.canvas.activeFighter;
                switch (fighter.phase) {
                    case 0: {
                        fighter.phase++;
                        if (fighter.reaction == 6) {
                            fighter.variant = 0;
                        } else if (fighter.reaction == 10) {
                            fighter.variant = 2;
                        } else if (fighter.reaction == 11) {
                            fighter.variant = 0;
                        }
                        fighter.moveTable = moveTable;
                        fighter.offset = 0;
                        // variant picks the step table: 0 is the short one, 1 is mediumSteps and 2
                        // is the long one. Actions 6, 10 and 11 force a variant, and every other
                        // action keeps the variant it already had.
                        fighter.offsets = stepTables[fighter.variant];
                        fighter.moveIndex = 0;
                        // For action 11, counter selects a pair further into animIds. For example,
                        // counter 1 gives index 13. counter must stay at 4 or below to remain
                        // inside the 20 entries.
                        int animIndex = fighter.reaction;
                        fighter.mirror = (byte) (fighter.facing ^ 1);
                        if (fighter.reaction == 11) {
                            animIndex += fighter.counter << 1;
                        }
                        backdrop.canvas.controller.placeAt(animIds[animIndex], fighter.variant);
                        if (fighter.variant == 2) {
                            if (fighter.reaction == 0) {
                                ExtendedState effect = backdrop.canvas.allocEffect();
                                if (effect != null) {
                                    effect.phase = 0;
                                    effect.active = 1;
                                    effect.timer = 35;
                                    effect.facing = (byte) (backdrop.canvas.random.nextInt() & 1);
                                    effect.owner = fighter;
                                }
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
                            // 0. Only when isPlayer is clear are the state machine, tables and loop also
                            // reset and rerun.
                            if (fighter.cursor.state[11] != 0) {
                                ActionController controller = backdrop.canvas.controller;
                                Fighter current = controller.engine.activeFighter;
                                if (current.isPlayer != 0) {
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
                                controller.engine.stateMachine.resetState();
                                current.stateRow = 4;
                                if (current.cursor.state[12] != 0) {
                                    current.phase = 2;
                                } else {
                                    current.phase = 0;
                                }
                                controller.engine.refreshBlock();
                                controller.runLoop();
                                return;
                            }
                            if (fighter.cursor.state[12] != 0) {
                                backdrop.canvas.controller.returnToCrouch();
                                return;
                            }
                            backdrop.canvas.controller.returnToStance();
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
                        if (fighter.checkFlag == 0 && (fighter.hitWall == direction || direction == 0)) {
                            // the move pushes the opponent instead of the fighter itself
                            fighter.opponent.posX = GameCanvas.addHighHalf(fighter.opponent.posX, -step);
                        } else {
                            fighter.posX = GameCanvas.addHighHalf(fighter.posX, step);
                            // When the move flag was set, the fighter goes straight to knockdown,
                            // skipping the physics and animation tick.
                            if (backdrop.canvas.takeKnockdownRequest() != 0) {
                                backdrop.canvas.enterKnockdown();
                                return;
                            }
                        }
                        backdrop.canvas.advancePhysics();
                        backdrop.canvas.controller.tickTimer();
                        return;
                    }
                    default:
                        break;
                }
                return;
            }
            case 7: {
                Backdrop backdrop = engine.backdrop;
                Fighter fighter = backdrop.canvas.activeFighter;
                switch (fighter.phase) {
                    case 0:
                        fighter.phase++;
                        fighter.mirror = (byte) (fighter.facing ^ 1);
                        backdrop.canvas.controller.placeAt(18, 0);
                        return;
                    case 1:
                        if (fighter.wait != 0) {
                            fighter.wait--;
                            return;
                        }
                        backdrop.launch();
                        return;
                    case 2:
                        // held records that a hold window was counted this tick. A new 12-tick
                        // hold starts only when a direction is pressed and nothing was held.
                        if (fighter.holdTimer != 0) {
                            fighter.held = 1;
                            fighter.holdTimer--;
                        }
                        if (fighter.holdTimer == 0) {
                            backdrop.canvas.applyVelocity(backdrop.canvas.activeFighter);
                            byte direction = fighter.hitWall;
                            if (direction != 0 && fighter.held == 0) {
                                backdrop.canvas.playSound(fighter, 46);
                                fighter.holdTimer = 12;
                                fighter.pending = 0;
                                // Only a positive velocity is cleared, while a zero or negative
                                // one is kept.
                                if (fighter.velY > 0) {
                                    fighter.velY = 0;
                                }
                            }
                            if (backdrop.canvas.hasLanded() != 0) {
                                fighter.phase++;
                                fighter.animTimer = 10;
                                fighter.flashTimer = 0;
                                backdrop.canvas.playSound(fighter, 46);
                                backdrop.canvas.controller.placeAt(18, 1);
                                backdrop.canvas.refreshSprites();
                                // The move is logged only while both fighters still have
                                // non-negative health.
                                if (backdrop.canvas.playerOne.health >= 0 && backdrop.canvas.playerTwo.health >= 0) {
                                    backdrop.canvas.logMove(fighter.opponent, (byte) -1);
                                }
                            } else {
                                backdrop.bounceOffEdge(direction);
                            }
                            return;
                        }
                        break;
                    case 3:
                        backdrop.lieDown();
                        return;
                    case 4:
                        backdrop.getUp();
                        return;
                    case 5:
                        backdrop.standUp();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 8: {
                Backdrop backdrop = engine.backdrop;
                Fighter fighter = backdrop.canvas.activeFighter;
                switch (fighter.phase) {
                    case 0:
                        fighter.phase++;
                        fighter.delayTimer = 0;
                        fighter.mirror = (byte) (fighter.facing ^ 1);
                        backdrop.canvas.controller.placeAt(22, 0);
                        return;
                    case 1:
                        if (fighter.wait != 0) {
                            fighter.wait--;
                            return;
                        }
                        backdrop.launch();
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
                            backdrop.canvas.applyVelocity(backdrop.canvas.activeFighter);
                            byte direction = fighter.hitWall;
                            if (direction != 0 && fighter.held == 0) {
                                fighter.holdTimer = 12;
                                fighter.pending = 0;
                                if (fighter.velY > 0) {
                                    fighter.velY = 0;
                                }
                            }
                            if (backdrop.canvas.hasLanded() != 0) {
                                // The mask limits the random index to 0..31, so bonusTable needs
                                // at least 32 entries.
                                fighter.seed = backdrop.canvas.bonusTable[backdrop.canvas.random.nextInt() & 0x1f];
                                fighter.hitLock = 0;
                                backdrop.canvas.controller.returnToLanding();
                                break;
                            }
                            backdrop.bounceOffEdge(direction);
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
                Backdrop backdrop = engine.backdrop;
                Fighter fighter = backdrop.canvas.activeFighter;
                switch (fighter.phase) {
                    case 0:
                        backdrop.startHeld((byte) 1);
                        // Action 12 sets exitKind 1 and action 17 sets exitKind 2. Action 9 leaves
                        // exitKind as it was.
                        if (fighter.reaction == 12) {
                            fighter.exitKind = 1;
                        } else if (fighter.reaction == 17) {
                            fighter.exitKind = 2;
                        }
                        backdrop.throwArc();
                        return;
                    case 1:
                        backdrop.throwArc();
                        return;
                    case 2:
                        backdrop.lieDown();
                        return;
                    case 3:
                        backdrop.getUp();
                        return;
                    case 4:
                        backdrop.standUp();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 13: {
                Backdrop backdrop = engine.backdrop;
                Fighter fighter = backdrop.canvas.activeFighter;
                switch (fighter.phase) {
                    case 0:
                        fighter.phase++;
                        fighter.animTimer = 60;
                        backdrop.canvas.controller.placeAt(23, 0);
                        return;
                    case 1:
                        // The pre-decrement ends this phase on the 60th tick. The animation timer
                        // advances on the 59 ticks before that.
                        if (--fighter.animTimer != 0) {
                            backdrop.canvas.controller.tickTimer();
                            break;
                        }
                        backdrop.startHeld((byte) 2);
                        fighter.velY = 0;
                        fighter.pending = 0;
                        fighter.wait = 0;
                        backdrop.canvas.fallFromHold();
                        fighter.phase++;
                        backdrop.canvas.controller.placeAt(23, 0);
                        backdrop.canvas.landFromDrop();
                        return;
                    case 2:
                        backdrop.canvas.fallFromHold();
                        // This phase holds until velocity turns negative, and the next phase holds
                        // until stall reaches zero.
                        if (fighter.velY < 0) {
                            fighter.phase++;
                            backdrop.canvas.controller.placeAt(19, 0);
                        }
                        backdrop.canvas.landFromDrop();
                        return;
                    case 3:
                        backdrop.canvas.fallFromHold();
                        if (fighter.stall == 0) {
                            fighter.phase++;
                            fighter.animTimer = 10;
                            backdrop.canvas.refreshSprites();
                            break;
                        }
                        backdrop.canvas.landFromDrop();
                        return;
                    case 4:
                        backdrop.lieDown();
                        return;
                    case 5:
                        backdrop.getUp();
                        return;
                    case 6:
                        backdrop.standUp();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 14: {
                Backdrop backdrop = engine.backdrop;
                Fighter fighter = backdrop.canvas.activeFighter;
                switch (fighter.phase) {
                    case 0:
                        backdrop.startHeld((byte) 4);
                        fighter.pending = 0;
                        backdrop.throwArc();
                        return;
                    case 1:
                        backdrop.throwArc();
                        return;
                    case 2:
                        backdrop.lieDown();
                        return;
                    case 3:
                        backdrop.getUp();
                        return;
                    case 4:
                        backdrop.standUp();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 15: {
                Backdrop backdrop = engine.backdrop;
                Fighter fighter = backdrop.canvas.activeFighter;
                switch (fighter.phase) {
                    case 0:
                        backdrop.startHeld((byte) 8);
                        fighter.pending = 0;
                        backdrop.throwArc();
                        return;
                    case 1:
                        backdrop.throwArc();
                        return;
                    case 2:
                        backdrop.lieDown();
                        return;
                    case 3:
                        backdrop.getUp();
                        return;
                    case 4:
                        backdrop.standUp();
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
        byte[] attack = engine.getAttack(attacker);
        if (attack == null) {
            target.lastRange = 0;
            return;
        }
        // Only a target that is not busy, not paused and not hit-locked can be struck.
        if (target.busy == 0 && target.pause == 0 && target.hitLock == 0) {
            if (attack[5] < 0) {
                range = 1;
            } else {
                range = attack[5];
            }
            // One attack range value hits a target at most once in a row. lastRange is cleared
            // when the attacker has no sprite set, which re-arms the check.
            if (target.lastRange != range) {
                // While recoverTimer runs, attacks of types 11 and 13 cannot land. A landed hit of
                // either type starts the 18-tick window again.
                if ((attack[11] == 11 || attack[11] == 13) && target.recoverTimer != 0) {
                    return;
                }
                if (engine.checkHitBoxes(attacker, target, attack) != 0) {
                    if (attack[11] == 11 || attack[11] == 13) {
                        target.recoverTimer = 18;
                    }
                    if (attack[5] < 0) {
                        target.lastRange = 1;
                    } else {
                        target.lastRange = attack[5];
                    }
                    target.lastAttack = attack[8];
                    // Both fighters freeze for 14 ticks, and the runActionStep phase-1 handler
                    // counts this down before moving again.
                    attacker.wait = 14;
                    target.wait = 14;
                    target.facing = attacker.mirror;
                    if (attacker.kind == 4) {
                        applyCondition(attacker, target, attack);
                    } else if (attacker.kind != 11) {
                        switch (attacker.kind) {
                            case 0:
                                applyCondition(attacker, target, attack);
                                break;
                            case 1:
                                if (attack[11] == 11) {
                                    setFlagByOrder(attacker, target);
                                }
                                break;
                            case 2:
                                if (attack[11] == 13) {
                                    setFlagByOrder(attacker, target);
                                }
                                break;
                            case 4:
                                if ((attacker.frameCode & 0xff) == 79 && attack[11] == 10) {
                                    setFlagByOrder(attacker, target);
                                }
                                break;
                            case 5:
                                if (attack[11] != 11 && attack[11] != 16) {
                                    break;
                                }
                                setFlagByOrder(attacker, target);
                                break;
                            case 6:
                                if (attack[11] == 10) {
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
                    engine.stepFighter(attacker, target, attack, (byte) 0);
                    engine.resolveHit(attacker, target, attack);
                    // Score is added only when resolveHit has left the target's hitTimer at zero.
                    if (target.hitTimer == 0) {
                        engine.addScore(engine.lastDamage, attacker.playerIndex);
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
        Fighter fighter = engine.activeFighter;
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
        Fighter fighter = engine.activeFighter;
        if (fighter.playerIndex != 0) {
            tables = engine.animTable2;
        } else {
            tables = engine.animTable1;
        }
        fighter.cursor.setTable(tables[row][column].table, tables[row][column].state[1]);
        reloadCounter(fighter);
    }

    public static void reloadCounter(Fighter fighter) {
        // Skips every cursor entry whose low value is 1 and high value is 0. The frame code and
        // timer are only ever loaded from an entry that is not that pair.
        while (fighter.cursor.frameTime == 1 && fighter.cursor.frameCode == 0) {
            fighter.cursor.adjustIndex(1);
        }
        fighter.frameCode = fighter.cursor.frameCode;
        fighter.frameTimer = fighter.cursor.frameTime;
        // Rounds the loaded count to the nearest multiple of three, never below three. For
        // example, 7 gives 6, 8 gives 9, and 0, 1 or 2 gives 3.
        fighter.frameTimer /= 3;
        // round the frame count to a multiple of three
        if (fighter.frameTimer <= 0 || fighter.cursor.frameTime % 3 >= 2) {
            fighter.frameTimer++;
        }
        fighter.frameTimer *= 3;
        fighter.frameAux = fighter.cursor.frameAux;
    }

    public final void updateMode() {
        Fighter fighter = engine.activeFighter;
        // Kind 2 never runs the jumping step, because its row 3 becomes row 4 before dispatch.
        if (fighter.kind == 2 && fighter.stateRow == 3) {
            fighter.stateRow = 4;
        }
        // Rows 0, 2 and 6 share the standing step, and any other row does nothing.
        switch (fighter.stateRow) {
            case 0:
                engine.stepStanding();
                return;
            case 1:
                engine.stepWalking();
                return;
            case 2:
                engine.stepStanding();
                return;
            case 3:
                engine.stepJumping();
                return;
            case 4:
                engine.stepDashing();
                return;
            case 5:
                engine.stepCrouching();
                return;
            case 6:
                engine.stepStanding();
                return;
            default:
                return;
        }
    }

    public final void updateDistance() {
        // The vertical difference is cut to 16 bits before taking its absolute value, and both
        // fighters share the result.
        int distance = (short) (GameCanvas.highHalf(engine.playerTwo.posY) - GameCanvas.highHalf(engine.playerOne.posY));
        if (distance < 0) {
            distance = -distance;
        }
        engine.playerOne.distanceY = (short) distance;
        engine.playerTwo.distanceY = (short) distance;
        // Both directions are computed because each side subtracts the other's reach.
        computeGap(engine.playerOne, engine.playerTwo);
        computeGap(engine.playerTwo, engine.playerOne);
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
        fighter.distance = (short) gap;
        if (fighter.kind == 9) {
            fighter.distance = (short) (fighter.distance + 16);
        }
    }

    public final byte checkBounds() {
        Fighter fighter = engine.activeFighter;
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
        Fighter fighter = engine.activeFighter;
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
                rolled = engine.wantsStandAttack();
                break;
            case 1:
                rolled = engine.wantsCrouchAttack();
                break;
            default:
                break;
        }
        if (rolled != 0) {
            engine.startNormalMove();
            return;
        }
        if (engine.wantsJump() != 0) {
            engine.startJump();
        }
    }

    /**
     * Flag bit 1 chooses a move over a step. The move reads indices[index] and the step reads
     * indices[index + 1], so index must be 2 or less.
     */
    final void startStep(byte index) {
        byte[] indices = {0, 0, 1, 1};
        if ((2 & engine.activeFighter.keysHeld) != 0) {
            beginMove(indices[index]);
            return;
        }
        beginStep(indices[index + 1]);
    }

    private void beginStep(byte index) {
        byte[] stepAnims = {9, 10};
        Fighter fighter = engine.activeFighter;
        fighter.phase = index;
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
        // units in the facing direction. The target is treated the same way below.
        if (fighter.mirror != 0) {
            engine.boxX1 = (short) (GameCanvas.highHalf(fighter.posX) - reach);
            if (fighter.kind == 9) {
                engine.boxX1 = (short) (engine.boxX1 - 24);
            }
        } else {
            engine.boxX1 = (short) (GameCanvas.highHalf(fighter.posX) + reach);
            if (fighter.kind == 9) {
                engine.boxX1 = (short) (engine.boxX1 + 24);
            }
        }
        if (other.mirror != 0) {
            engine.boxX2 = (short) (GameCanvas.highHalf(other.posX) - targetBox[0]);
            if (other.kind == 9) {
                engine.boxX2 = (short) (engine.boxX2 - 24);
            }
        } else {
            engine.boxX2 = (short) (GameCanvas.highHalf(other.posX) + targetBox[0]);
            if (other.kind == 9) {
                engine.boxX2 = (short) (engine.boxX2 + 24);
            }
        }
        int halfWidth = attackBox[2] + targetBox[2];
        int dx = engine.boxX1 - engine.boxX2;
        // This is the same unsigned range test as in checkBounds. The boxes overlap only while dx
        // lies within plus or minus halfWidth.
        if ((halfWidth << 1 & 0xffff) < (dx + halfWidth & 0xffff)) {
            return 0;
        }
        // Stores the overlap depth with the opposite sign to dx. With halfWidth 10, dx -4 stores 6
        // and dx 4 stores -6.
        if (dx < 0) {
            engine.overlapX = (short) (dx + halfWidth);
        } else {
            engine.overlapX = (short) (dx - halfWidth);
        }
        engine.boxY1 = (short) (attackBox[1] + GameCanvas.highHalf(fighter.posY));
        engine.boxY2 = (short) (targetBox[1] + GameCanvas.highHalf(other.posY));
        int halfHeight = attackBox[3] + targetBox[3];
        int dy = engine.boxY1 - engine.boxY2;
        if ((halfHeight << 1 & 0xffff) < (dy + halfHeight & 0xffff)) {
            return 0;
        }
        // Vertical overlap depth follows the same sign rule as overlapX.
        if (dy < 0) {
            engine.overlapY = (short) (dy + halfHeight);
        } else {
            engine.overlapY = (short) (dy - halfHeight);
        }
        return 1;
    }

    private void adjustPosition(int mode, int amount) {
        if (GameCanvas.highHalf(engine.playerOne.posX) < GameCanvas.highHalf(engine.playerTwo.posX)) {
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
        engine.playerOne.posX = GameCanvas.subHighHalf(engine.playerOne.posX, amount);
    }

    private void shiftBoth(int amount) {
        // The arithmetic shift rounds down, so 5 moves each fighter 2 and -5 moves each fighter
        // -3. An odd amount loses one unit in total.
        int half = amount >> 1;
        engine.playerOne.posX = GameCanvas.subHighHalf(engine.playerOne.posX, half);
        engine.playerTwo.posX = GameCanvas.addHighHalf(engine.playerTwo.posX, half);
        engine.scrollCameraBy(half);
    }

    private void shiftSecond(int amount) {
        engine.playerTwo.posX = GameCanvas.addHighHalf(engine.playerTwo.posX, amount);
        engine.scrollCameraBy(amount);
    }

	// Rows are indexed by character 0..11 and columns by image slot 0..2. Slots 0 and 1 share
	// the character file, and slot 2 always comes from img_title.dat.
	static final String[][] imageFiles = new String[][]{{"img_ryu.dat", "img_ryu.dat", "img_title.dat"}, {"img_honda.dat", "img_honda.dat", "img_title.dat"}, {"img_blanka.dat", "img_blanka.dat", "img_title.dat"}, {"img_guile.dat", "img_guile.dat", "img_title.dat"}, {"img_ken.dat", "img_ken.dat", "img_title.dat"}, {"img_cunli.dat", "img_cunli.dat", "img_title.dat"}, {"img_zengief.dat", "img_zengief.dat", "img_title.dat"}, {"img_dhalsim.dat", "img_dhalsim.dat", "img_title.dat"}, {"img_vega.dat", "img_vega.dat", "img_title.dat"}, {"img_sagat.dat", "img_sagat.dat", "img_title.dat"}, {"img_bison.dat", "img_bison.dat", "img_title.dat"}, {"img_balrog.dat", "img_balrog.dat", "img_title.dat"}};

	public final void loadPortraits(int character, int player)
	{
		// Slot 2's index differs per character, while slots 0 and 1 always use 0 and 1.
		int[][] imageIndices = new int[][]{{0, 1, 22}, {0, 1, 19}, {0, 1, 2}, {0, 1, 18}, {0, 1, 20}, {0, 1, 3}, {0, 1, 27}, {0, 1, 5}, {0, 1, 25}, {0, 1, 23}, {0, 1, 1}, {0, 1, 0}};

		// Bit 0 of colorFlags selects the variant. When it is clear the third loadImage argument
		// is 0, otherwise it is character + 1, so no character maps to 0 in that case.
		for(int i = 0; i < 3; ++i)
		{
			if(player != 0)
			{
				if((this.engine.playerTwo.colorFlags & 1) == 0)
				{
					this.engine.playerTwo.imageIds[i] = this.engine.loadImage(imageIndices[character][i], imageFiles[character][i], 0, true);
				}
				else
				{
					this.engine.playerTwo.imageIds[i] = this.engine.loadImage(imageIndices[character][i], imageFiles[character][i], character + 1, true);
				}
			}
			else if((this.engine.playerOne.colorFlags & 1) == 0)
			{
				this.engine.playerOne.imageIds[i] = this.engine.loadImage(imageIndices[character][i], imageFiles[character][i], 0, true);
			}
			else
			{
				this.engine.playerOne.imageIds[i] = this.engine.loadImage(imageIndices[character][i], imageFiles[character][i], character + 1, true);
			}
		}

	}

	public final void startMatch()
	{
		// setupStage rises on every call, even when setup is skipped because cameraSpeed is
		// non-zero.
		++this.engine.activeFighter.setupStage;
		if(this.engine.cameraSpeed == 0)
		{
			this.setupCharacter(this.engine.activeFighter.kind);
		}

		this.engine.initPlayerState();
		// 2 means bit 1 set with direction bit 0 clear, the same encoding updateWalkState
		// produces.
		this.engine.activeFighter.pose = 2;
		this.engine.activeFighter.lastPose = 2;
		this.placeAt(1, 0);
	}

	public final void setupCharacter(int character)
	{
		int[] actionGroupCounts = new int[]{43, 33, 32, 45, 44, 47, 41, 42, 44, 39, 40, 40};
		int[] gaugeRowCounts = new int[]{2, 3, 1, 4, 2, 2, 12, 2, 1, 1, 1, 3};
		int[] rows0Counts = new int[]{45, 38, 33, 38, 45, 38, 32, 40, 9, 11, 14, 11};
		int[] rows1Counts = new int[]{29, 25, 21, 24, 29, 27, 18, 16, 10, 10, 10, 9};
		int[] rows2Counts = new int[]{26, 24, 20, 20, 26, 28, 17, 12, 9, 9, 6, 12};
		int[] rows3Counts = new int[]{2, 2, 3, 3, 2, 2, 2, 2, 3, 4, 3, 4};
		int[] rows4Counts = new int[]{48, 60, 49, 40, 48, 63, 40, 38, 18, 22, 20, 11};
		int[] rows5Counts = new int[]{6, 6, 6, 4, 6, 4, 5, 7, 6, 4, 4, 4};

		Fighter fighter;
		(fighter = this.engine.activeFighter).packedData = this.engine.readPackedEntry(character + 3841);
		fighter.intData = this.engine.readIntArray(character + 3853);
		// The sprite is built from imageIds[2], the img_title.dat slot that loadPortraits fills,
		// so portraits must be loaded for this fighter first.
		fighter.spriteId = this.engine.allocSprite(fighter.imageIds[2]);
		this.engine.addSpriteFlags(fighter.spriteId, 8192);
		this.engine.setSpriteScale(fighter.spriteId, 50, 100);
		// Only the outer array is created; each group stays null until the per-character loader
		// below fills it. Case 2 indexes groups directly, so it depends on loadLevel(2) having
		// created them.
		this.engine.actionFrames = new TableCursor[actionGroupCounts[character]][];

		if(fighter.playerIndex == 0)
		{
			// The alias is the same array object, so everything the loader binds later is what
			// animTable1 or animTable2 sees below.
			this.engine.altSpriteGroups = this.engine.actionFrames;
		}
		else
		{
			this.engine.moveSets = this.engine.actionFrames;
		}

		switch(character)
		{
			case 0:
				this.engine.loadFrames(0);
				this.engine.bindActionFrames();
				break;
			case 1:
				this.engine.buildLayoutTwo();
				break;
			case 2:
				this.engine.loadLevel(2);
				this.engine.actionFrames[0][0].setTable(this.engine.spriteData[24], 0);
				this.engine.actionFrames[0][1].setTable(this.engine.spriteData[25], 0);
				this.engine.actionFrames[0][2].setTable(this.engine.spriteData[3], 0);
				this.engine.actionFrames[0][3].setTable(this.engine.spriteData[3], 0);
				this.engine.actionFrames[1][0].setTable(this.engine.spriteData[3], 0);
				this.engine.actionFrames[2][0].setTable(this.engine.spriteData[4], 0);
				this.engine.actionFrames[2][1].setTable(this.engine.spriteData[4], 1);
				this.engine.actionFrames[2][2].setTable(this.engine.spriteData[4], 2);
				this.engine.actionFrames[3][0].setTable(this.engine.spriteData[5], 0);
				this.engine.actionFrames[3][1].setTable(this.engine.spriteData[5], 1);
				this.engine.actionFrames[3][2].setTable(this.engine.spriteData[5], 2);
				this.engine.actionFrames[4][0].setTable(this.engine.spriteData[21], 0);
				this.engine.actionFrames[4][1].setTable(this.engine.spriteData[22], 0);
				this.engine.actionFrames[4][2].setTable(this.engine.spriteData[22], 0);
				this.engine.actionFrames[4][3].setTable(this.engine.spriteData[22], 0);
				this.engine.actionFrames[5][0].setTable(this.engine.spriteData[23], 0);
				this.engine.actionFrames[6][0].setTable(this.engine.spriteData[7], 0);
				this.engine.actionFrames[6][1].setTable(this.engine.spriteData[7], 1);
				this.engine.actionFrames[6][2].setTable(this.engine.spriteData[7], 2);
				this.engine.actionFrames[6][3].setTable(this.engine.spriteData[7], 3);
				this.engine.actionFrames[6][4].setTable(this.engine.spriteData[7], 4);
				this.engine.actionFrames[7][0].setTable(this.engine.spriteData[6], 0);
				this.engine.actionFrames[7][1].setTable(this.engine.spriteData[6], 1);
				this.engine.actionFrames[7][2].setTable(this.engine.spriteData[6], 2);
				this.engine.actionFrames[7][3].setTable(this.engine.spriteData[6], 3);
				this.engine.actionFrames[7][4].setTable(this.engine.spriteData[6], 4);
				this.engine.actionFrames[8][0].setTable(this.engine.spriteData[22], 10);
				this.engine.actionFrames[9][0].setTable(this.engine.spriteData[17], 0);
				this.engine.actionFrames[9][1].setTable(this.engine.spriteData[17], 1);
				this.engine.actionFrames[10][0].setTable(this.engine.spriteData[18], 0);
				this.engine.actionFrames[10][1].setTable(this.engine.spriteData[18], 1);
				this.engine.actionFrames[11][0].setTable(this.engine.spriteData[19], 0);
				this.engine.actionFrames[11][1].setTable(this.engine.spriteData[19], 1);
				this.engine.actionFrames[12][0].setTable(this.engine.spriteData[20], 0);
				this.engine.actionFrames[12][1].setTable(this.engine.spriteData[20], 1);
				this.engine.actionFrames[13][0].setTable(this.engine.spriteData[13], 0);
				this.engine.actionFrames[13][1].setTable(this.engine.spriteData[15], 0);
				this.engine.actionFrames[13][2].setTable(this.engine.spriteData[16], 0);
				this.engine.actionFrames[14][0].setTable(this.engine.spriteData[10], 0);
				this.engine.actionFrames[14][1].setTable(this.engine.spriteData[11], 0);
				this.engine.actionFrames[14][2].setTable(this.engine.spriteData[12], 0);
				this.engine.actionFrames[15][0].setTable(this.engine.spriteData[17], 1);
				this.engine.actionFrames[15][1].setTable(this.engine.spriteData[17], 1);
				this.engine.actionFrames[15][2].setTable(this.engine.spriteData[17], 1);
				this.engine.actionFrames[16][0].setTable(this.engine.spriteData[19], 1);
				this.engine.actionFrames[16][1].setTable(this.engine.spriteData[19], 1);
				this.engine.actionFrames[16][2].setTable(this.engine.spriteData[19], 1);
				this.engine.actionFrames[17][0].setTable(this.engine.spriteData[46], 0);
				this.engine.actionFrames[17][1].setTable(this.engine.spriteData[47], 0);
				this.engine.actionFrames[17][2].setTable(this.engine.spriteData[48], 0);
				this.engine.actionFrames[18][0].setTable(this.engine.spriteData[36], 0);
				this.engine.actionFrames[18][1].setTable(this.engine.spriteData[37], 0);
				this.engine.actionFrames[19][0].setTable(this.engine.spriteData[41], 0);
				this.engine.actionFrames[19][1].setTable(this.engine.spriteData[42], 0);
				this.engine.actionFrames[19][2].setTable(this.engine.spriteData[43], 0);
				this.engine.actionFrames[19][3].setTable(this.engine.spriteData[44], 0);
				this.engine.actionFrames[20][0].setTable(this.engine.spriteData[49], 0);
				this.engine.actionFrames[21][0].setTable(this.engine.spriteData[40], 0);
				this.engine.actionFrames[22][0].setTable(this.engine.spriteData[50], 0);
				this.engine.actionFrames[23][0].setTable(this.engine.spriteData[55], 0);
				// Groups 24 to 27 differ only in slot 0. Slots 1 to 3 reuse tables 42-44, as group
				// 19 does.
				this.engine.actionFrames[24][0].setTable(this.engine.spriteData[41], 2);
				this.engine.actionFrames[24][1].setTable(this.engine.spriteData[42], 0);
				this.engine.actionFrames[24][2].setTable(this.engine.spriteData[43], 0);
				this.engine.actionFrames[24][3].setTable(this.engine.spriteData[44], 0);
				this.engine.actionFrames[25][0].setTable(this.engine.spriteData[9], 0);
				this.engine.actionFrames[25][1].setTable(this.engine.spriteData[42], 0);
				this.engine.actionFrames[25][2].setTable(this.engine.spriteData[43], 0);
				this.engine.actionFrames[25][3].setTable(this.engine.spriteData[44], 0);
				this.engine.actionFrames[26][0].setTable(this.engine.spriteData[14], 0);
				this.engine.actionFrames[26][1].setTable(this.engine.spriteData[42], 0);
				this.engine.actionFrames[26][2].setTable(this.engine.spriteData[43], 0);
				this.engine.actionFrames[26][3].setTable(this.engine.spriteData[44], 0);
				this.engine.actionFrames[27][0].setTable(this.engine.spriteData[1], 0);
				this.engine.actionFrames[27][1].setTable(this.engine.spriteData[42], 0);
				this.engine.actionFrames[27][2].setTable(this.engine.spriteData[43], 0);
				this.engine.actionFrames[27][3].setTable(this.engine.spriteData[44], 0);
				this.engine.actionFrames[28][0].setTable(this.engine.spriteData[8], 0);
				this.engine.actionFrames[29][0].setTable(this.engine.spriteData[51], 0);
				this.engine.actionFrames[30][0].setTable(this.engine.spriteData[17], 1);
				// Group 31 steps through positions 0 to 26 of table 0, so that table needs at
				// least 27 entries.
				this.engine.actionFrames[31][0].setTable(this.engine.spriteData[0], 0);
				this.engine.actionFrames[31][1].setTable(this.engine.spriteData[0], 1);
				this.engine.actionFrames[31][2].setTable(this.engine.spriteData[0], 2);
				this.engine.actionFrames[31][3].setTable(this.engine.spriteData[0], 3);
				this.engine.actionFrames[31][4].setTable(this.engine.spriteData[0], 4);
				this.engine.actionFrames[31][5].setTable(this.engine.spriteData[0], 5);
				this.engine.actionFrames[31][6].setTable(this.engine.spriteData[0], 6);
				this.engine.actionFrames[31][7].setTable(this.engine.spriteData[0], 7);
				this.engine.actionFrames[31][8].setTable(this.engine.spriteData[0], 8);
				this.engine.actionFrames[31][9].setTable(this.engine.spriteData[0], 9);
				this.engine.actionFrames[31][10].setTable(this.engine.spriteData[0], 10);
				this.engine.actionFrames[31][11].setTable(this.engine.spriteData[0], 11);
				this.engine.actionFrames[31][12].setTable(this.engine.spriteData[0], 12);
				this.engine.actionFrames[31][13].setTable(this.engine.spriteData[0], 13);
				this.engine.actionFrames[31][14].setTable(this.engine.spriteData[0], 14);
				this.engine.actionFrames[31][15].setTable(this.engine.spriteData[0], 15);
				this.engine.actionFrames[31][16].setTable(this.engine.spriteData[0], 16);
				this.engine.actionFrames[31][17].setTable(this.engine.spriteData[0], 17);
				this.engine.actionFrames[31][18].setTable(this.engine.spriteData[0], 18);
				this.engine.actionFrames[31][19].setTable(this.engine.spriteData[0], 19);
				this.engine.actionFrames[31][20].setTable(this.engine.spriteData[0], 20);
				this.engine.actionFrames[31][21].setTable(this.engine.spriteData[0], 21);
				this.engine.actionFrames[31][22].setTable(this.engine.spriteData[0], 22);
				this.engine.actionFrames[31][23].setTable(this.engine.spriteData[0], 23);
				this.engine.actionFrames[31][24].setTable(this.engine.spriteData[0], 24);
				this.engine.actionFrames[31][25].setTable(this.engine.spriteData[0], 25);
				this.engine.actionFrames[31][26].setTable(this.engine.spriteData[0], 26);
				// All 70 cursors are created first, so slots that get no table below still exist
				// as bare cursors rather than null.
				this.engine.animA = new TableCursor[70];

				for(int i = 0; i < this.engine.animA.length; ++i)
				{
					this.engine.animA[i] = new TableCursor();
				}

				this.engine.animA[2].setTable(this.engine.spriteData[28], 0);
				this.engine.animA[8].setTable(this.engine.spriteData[31], 0);
				this.engine.animA[12].setTable(this.engine.spriteData[30], 0);
				this.engine.animA[15].setTable(this.engine.spriteData[45], 0);
				this.engine.animA[20].setTable(this.engine.spriteData[29], 0);
				this.engine.animA[28].setTable(this.engine.spriteData[26], 0);
				this.engine.animA[30].setTable(this.engine.spriteData[27], 0);
				this.engine.animA[31].setTable(this.engine.spriteData[33], 0);
				this.engine.animA[32].setTable(this.engine.spriteData[34], 0);
				this.engine.animA[33].setTable(this.engine.spriteData[35], 0);
				this.engine.animA[34].setTable(this.engine.spriteData[38], 0);
				this.engine.animA[35].setTable(this.engine.spriteData[52], 0);
				this.engine.animA[36].setTable(this.engine.spriteData[53], 0);
				this.engine.animA[37].setTable(this.engine.spriteData[54], 0);
				this.engine.animA[38].setTable(this.engine.spriteData[2], 0);
				this.engine.animA[39].setTable(this.engine.spriteData[3], 0);
				this.engine.animA[40].setTable(this.engine.spriteData[4], 0);
				this.engine.animA[41].setTable(this.engine.spriteData[5], 0);
				this.engine.animA[42].setTable(this.engine.spriteData[2], 0);
				this.engine.animA[43].setTable(this.engine.spriteData[21], 0);
				this.engine.animA[44].setTable(this.engine.spriteData[22], 0);
				this.engine.animA[45].setTable(this.engine.spriteData[23], 0);
				this.engine.animA[46].setTable(this.engine.spriteData[22], 10);
				this.engine.animA[47].setTable(this.engine.spriteData[7], 0);
				this.engine.animA[48].setTable(this.engine.spriteData[6], 0);
				this.engine.animA[49].setTable(this.engine.spriteData[12], 0);
				this.engine.animA[50].setTable(this.engine.spriteData[36], 0);
				this.engine.animA[51].setTable(this.engine.spriteData[16], 0);
				this.engine.animA[52].setTable(this.engine.spriteData[48], 0);
				this.engine.animA[53].setTable(this.engine.spriteData[24], 0);
				this.engine.animA[54].setTable(this.engine.spriteData[25], 0);
				this.engine.animA[55].setTable(this.engine.spriteData[40], 0);
				this.engine.animA[56].setTable(this.engine.spriteData[41], 0);
				this.engine.animA[57].setTable(this.engine.spriteData[50], 0);
				this.engine.animA[58].setTable(this.engine.spriteData[49], 0);
				this.engine.animA[59].setTable(this.engine.spriteData[8], 0);
				this.engine.animA[60].setTable(this.engine.spriteData[51], 0);
				this.engine.animA[61].setTable(this.engine.spriteData[39], 0);
				this.engine.animA[62].setTable(this.engine.spriteData[17], 0);
				this.engine.animA[63].setTable(this.engine.spriteData[17], 1);
				this.engine.animA[64].setTable(this.engine.spriteData[18], 0);
				this.engine.animA[65].setTable(this.engine.spriteData[18], 1);
				this.engine.animA[66].setTable(this.engine.spriteData[19], 0);
				this.engine.animA[67].setTable(this.engine.spriteData[19], 1);
				this.engine.animA[68].setTable(this.engine.spriteData[20], 0);
				this.engine.animA[69].setTable(this.engine.spriteData[20], 1);
				break;
			case 3:
				this.engine.loadFrames(3);
				this.engine.buildLayoutThree();
				break;
			case 4:
				this.engine.loadFrames(0);
				this.engine.buildLayoutOne();
				break;
			case 5:
				this.engine.bindAnimSet5();
				break;
			case 6:
				this.engine.bindAnimSet6();
				break;
			case 7:
				this.engine.loadFrames(1);
				this.engine.loadFrames(2);
				this.engine.bindAnimSet7();
				break;
			case 8:
				this.engine.loadLevelOne();
				break;
			case 9:
				this.engine.loadFrames(4);
				this.engine.loadLevelTwo();
				break;
			case 10:
				this.engine.loadLevelThree();
				break;
			case 11:
				this.engine.initSprites();
				break;
			default:
				break;
		}

		byte[][] gaugeRows = new byte[gaugeRowCounts[character]][];

		int row;
		int col;
		for(row = 0; row < gaugeRowCounts[character]; ++row)
		{
			// Each row is sized gaugeData.length divided by the row count, but only its first 4
			// bytes are copied. Row r takes gaugeData[4r..4r+3], so gaugeData needs at least 4
			// bytes per row. With 3 rows, rows 0 to 2 read bytes 0 to 11.
			gaugeRows[row] = new byte[this.engine.gaugeData.length / gaugeRowCounts[character]];

			for(col = 0; col < 4; ++col)
			{
				gaugeRows[row][col] = this.engine.gaugeData[(row << 2) + col];
			}
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.gaugeRowsOne = gaugeRows;
		}
		else
		{
			this.engine.gaugeRowsTwo = gaugeRows;
		}

		short[][][] hitBoxes = new short[12][][];

		for(row = 0; row < 12; ++row)
		{
			// Each hitRanges row is cut into boxes of 4 shorts, and any remainder is dropped. A
			// row of 10 shorts gives 2 boxes, and its last 2 values are ignored.
			hitBoxes[row] = new short[this.engine.hitRanges[row].length / 4][4];

			for(col = 0; col < this.engine.hitRanges[row].length / 4; ++col)
			{
				for(int k = 0; k < 4; ++k)
				{
					hitBoxes[row][col][k] = this.engine.hitRanges[row][(col << 2) + k];
				}
			}
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.collisionA = hitBoxes;
		}
		else
		{
			this.engine.collisionB = hitBoxes;
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.animTable1 = this.engine.altSpriteGroups;
		}
		else
		{
			this.engine.animTable2 = this.engine.moveSets;
		}

		int count0 = rows0Counts[character];
		int count1 = rows1Counts[character];
		int count2 = rows2Counts[character];
		int count3 = rows3Counts[character];
		int count4 = rows4Counts[character];
		int count5 = rows5Counts[character];
		byte[][] rows = new byte[count0][];

		int index;
		for(index = 0; index < count0; ++index)
		{
			rows[index] = new byte[4];

			for(int k = 0; k < 4; ++k)
			{
				rows[index][k] = this.engine.mapRows[0][(index << 2) + k];
			}
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.mapRows0One = rows;
		}
		else
		{
			this.engine.mapRows0Two = rows;
		}

		rows = new byte[count1][];

		for(index = 0; index < count1; ++index)
		{
			rows[index] = new byte[4];

			for(int k = 0; k < 4; ++k)
			{
				rows[index][k] = this.engine.mapRows[1][(index << 2) + k];
			}
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.animFrames = rows;
		}
		else
		{
			this.engine.mapRows1Two = rows;
		}

		rows = new byte[count2][];

		for(index = 0; index < count2; ++index)
		{
			rows[index] = new byte[4];

			for(int k = 0; k < 4; ++k)
			{
				rows[index][k] = this.engine.mapRows[2][(index << 2) + k];
			}
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.mapRows2One = rows;
		}
		else
		{
			this.engine.mapRows2Two = rows;
		}

		rows = new byte[count3][];

		for(index = 0; index < count3; ++index)
		{
			rows[index] = new byte[4];

			for(int k = 0; k < 4; ++k)
			{
				rows[index][k] = this.engine.mapRows[3][(index << 2) + k];
			}
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.animTables = rows;
		}
		else
		{
			this.engine.crouchFrames = rows;
		}

		rows = new byte[count4][0];

		for(index = 0; index < count4; ++index)
		{
			// Table 4 uses 12-byte entries, while tables 0-3 and 5 use 4-byte ones. Entry i starts
			// at i * 12, so 48 entries read 576 bytes of mapRows[4].
			rows[index] = new byte[12];

			for(int k = 0; k < 12; ++k)
			{
				rows[index][k] = this.engine.mapRows[4][index * 12 + k];
			}
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.mapRows4One = rows;
		}
		else
		{
			this.engine.mapRows4Two = rows;
		}

		rows = new byte[count5][];

		for(index = 0; index < count5; ++index)
		{
			rows[index] = new byte[4];

			for(int k = 0; k < 4; ++k)
			{
				rows[index][k] = this.engine.mapRows[5][(index << 2) + k];
			}
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.mapRows5One = rows;
		}
		else
		{
			this.engine.idleFrames = rows;
		}

		// Only characters 0, 3, 4, 7 and 9 replace this player's animations entry; the others
		// leave the previous entry in place. The animCache slots used match the loadFrames
		// arguments in the first switch.
		switch(character)
		{
			case 0:
				this.engine.animations[fighter.playerIndex] = new TableCursor[2][];
				this.engine.animations[fighter.playerIndex][0] = this.engine.animCache[0];
				break;
			case 3:
				this.engine.animations[fighter.playerIndex] = new TableCursor[2][];
				this.engine.animations[fighter.playerIndex][0] = this.engine.animCache[3];
				break;
			case 4:
				this.engine.animations[fighter.playerIndex] = new TableCursor[2][];
				this.engine.animations[fighter.playerIndex][0] = this.engine.animCache[0];
				break;
			case 7:
				this.engine.animations[fighter.playerIndex] = new TableCursor[2][];
				this.engine.animations[fighter.playerIndex][0] = this.engine.animCache[1];
				this.engine.animations[fighter.playerIndex][1] = this.engine.animCache[2];
				break;
			case 9:
				this.engine.animations[fighter.playerIndex] = new TableCursor[2][];
				this.engine.animations[fighter.playerIndex][0] = this.engine.animCache[4];
				break;
			default:
		}
	}

	public final void updateIdleTimer(Fighter fighter)
	{
		// The cooldown counts down to 0 and stops there.
		if(fighter.cooldownTimer != 0)
		{
			--fighter.cooldownTimer;
		}

		// The fighter counts as idle only when it stands on the ground (GROUND) and input bit 0 is clear. One
		// of these must also hold: none of bits 0-3 is set, bit 1 is set, bits 2 and 3 are both
		// clear, or holdFlag is non-zero.
		if(GameCanvas.highHalf(fighter.posY) == GameCanvas.GROUND && (fighter.keysHeld & 1) == 0 && ((fighter.keysHeld & 15) == 0 || (fighter.keysHeld & 2) != 0 || (fighter.keysHeld & 12) == 0 || fighter.holdFlag != 0))
		{
			if(fighter.idleTimer != 0)
			{
				--fighter.idleTimer;
			}

			// After the else branch has zeroed the timer, the first qualifying call sets
			// idleAnimFlag at once. The countdown only paces the repeats after that.
			if(fighter.idleTimer == 0)
			{
				fighter.idleAnimFlag = 1;
				// The timer restarts at 60 plus 20 times nextInt(6), counted in calls to this
				// method. For example, a draw of 2 gives 100. idleAnimFlag is never cleared
				// here, so it stays 1 until the fighter fails the condition.
				fighter.idleTimer = (short)(60 + this.engine.random.nextInt(6) * 20);
			}

		}
		else
		{
			fighter.idleAnimFlag = 0;
			fighter.idleTimer = 0;
		}
	}

	public final void chooseFacing()
	{
		// leadFlag is 1 only when playerOne's gauge level is lower. autoPlay keeps the last
		// decision so a tie can reuse it. If either fighter is out of play, both are forced to 0.
		this.engine.leadFlag = 0;
		if(this.engine.playerOne.inPlay == 0 || this.engine.playerTwo.inPlay == 0)
		{
			this.engine.autoPlay = this.engine.leadFlag;
		}
		else if(this.engine.playerOne.gauge == this.engine.playerTwo.gauge)
		{
			// On equal levels the previous decision carries over unchanged.
			this.engine.leadFlag = this.engine.autoPlay;
		}
		else
		{
			if(this.engine.playerOne.gauge < this.engine.playerTwo.gauge)
			{
				this.engine.leadFlag = 1;
			}

			this.engine.autoPlay = this.engine.leadFlag;
		}
	}

	/**
	 * Side changes only when the horizontal gap (playerTwo minus playerOne, high halves) falls
	 * outside -24..24. Adding 24 and masking with 0xffff turns any negative sum into a large
	 * value, so one compare checks both bounds. A gap of 10 gives 34 and sides stay; 25 gives 49
	 * and -30 gives 65530, so both reassign.
	 */
	public final void assignSides() {
		// Sides are only reassigned once the fighters are far enough apart
		if(((GameCanvas.highHalf(this.engine.playerTwo.posX) - GameCanvas.highHalf(this.engine.playerOne.posX) + 24) & 0xffff) > 48)
		{
			// A gap of zero never gets here, so equal positions never pick a side.
			if(GameCanvas.highHalf(this.engine.playerTwo.posX) < GameCanvas.highHalf(this.engine.playerOne.posX))
			{
				this.engine.playerOne.side = 0;
				this.engine.playerTwo.side = 1;
			}
			else
			{
				this.engine.playerOne.side = 1;
				this.engine.playerTwo.side = 0;
			}

		}
	}

	public final void updateDeltas() {
		// prevPosX is not updated here. This must run before it is overwritten with posX, or the
		// deltas read 0.
		this.engine.playerOne.deltaX = this.engine.playerOne.posX - this.engine.playerOne.prevPosX;
		this.engine.playerTwo.deltaX = this.engine.playerTwo.posX - this.engine.playerTwo.prevPosX;
	}

	public final void updateWalkState()
	{
		// Bit 8 wins when bits 8 and 4 are both held.
		if((this.engine.activeFighter.keysHeld & 8) != 0)
		{
			this.engine.activeFighter.pose = 1;
		}
		else if((this.engine.activeFighter.keysHeld & 4) != 0)
		{
			this.engine.activeFighter.pose = 0;
		}
		else
		{
			// With no direction held, bit 1 is added and bit 0 keeps the last direction. A value
			// of 1 becomes 3, and 0 becomes 2.
			this.engine.activeFighter.pose |= 2;
		}

	}

    /**
     * Order per tick: filter input by kind and state, count down cooldownC, run actSpecial, then
     * either animate only or update timers and dispatch on stateId. flagL2 is reset at the end.
     * engine and its active fighter must be non-null.
     */
    public final void tick() {
        // Input masks per fighter kind, chosen by airborne and held-key state.
        int[] standMasks = {543, 207, 287, 159, 543, 543, 559, 543};
        int[] airMasks = {287, 543, 543, 287, 287, 207, 335, 159};
        int[] heldMasks = {543, 543, 543, 543, 543, 543, 543, 543};
        // The fighter is captured before actSpecial and the handlers run. The timer, status and
        // prev steps below use this captured fighter, while the state dispatch re-reads
        // engine.activeFighter.
        Fighter fighter = engine.activeFighter;
        int mask;
        // The airborne table wins over the held-key table. Bit 2 of keysHeld only matters on the
        // ground. All eight held masks are 543, so that case does not depend on kind.
        if (fighter.airborne != 0) {
            mask = airMasks[fighter.kind];
        } else if ((fighter.keysHeld & 2) != 0) {
            mask = heldMasks[fighter.kind];
        } else {
            mask = standMasks[fighter.kind];
        }
        // The mask tables are indexed by kind, so the kind must be 0..7 or the lookup
        // throws. The bits of 28672 are added to every mask, so this filter never clears them for
        // any kind or state.
        mask |= 28672;
        // Filtering happens before actSpecial and the state handlers, so none of them sees a key
        // bit the current mask removed from the pressed, held or released sets.
        fighter.inputEdge &= mask;
        fighter.keysHeld &= mask;
        fighter.keysReleased &= mask;
        // cooldownC counts down by one per tick and stops at zero, even while flagA is set.
        if (fighter.cooldownC != 0) {
            fighter.cooldownC--;
        }
        engine.actSpecial();
        // While flagA is set the fighter only animates. The recover, blink and status timers stay
        // frozen and no state handler runs. Input filtering, cooldownC and actSpecial still run
        // every tick.
        if (engine.flagA != 0) {
            tickTimer();
        } else {
            if (fighter.recoverTimer != 0) {
                fighter.recoverTimer--;
            }
            if (fighter.blinkTimer != 0) {
                fighter.blinkTimer--;
            }
            if (fighter.linkState < 0) {
                // On this path a zero status timer leaves the effect in place. Only a timer
                // counting down to zero clears it. The state machine is not run for a fighter
                // whose linkState is below zero.
                if (fighter.statusTimer != 0 && --fighter.statusTimer == 0) {
                    fighter.statusEffect = 0;
                }
                engine.carryHeld();
            } else {
                modeSwitch:
                switch (fighter.stateId) {
                    case 0:
                        runStance();
                        break;
                    case 1:
                        runCrouch();
                        break;
                    case 2: {
                        switch (engine.activeFighter.phase) {
                            case 0:
                                takeOff();
                                break;
                            case 1: {
                                Fighter current = engine.activeFighter;
                                switch (engine.airAttack()) {
                                    case 0:
                                        tickDelay();
                                        break;
                                    case 1:
                                        current.phase = 3;
                                        current.moveLocked = 1;
                                        current.moveStep = 1;
                                        tickDelay();
                                        break;
                                    default:
                                        // Any result other than 0 or 1 resets inner and step to 0,
                                        // so the next tick re-enters the guard through enterGuard.
                                        // While wait is nonzero the fighter neither moves nor
                                        // animates.
                                        current.moveLocked = 1;
                                        current.moveStep = 1;
                                        current.phase = 0;
                                        current.substep = 0;
                                        if (current.wait != 0) {
                                            current.wait--;
                                            break;
                                        }
                                        engine.applyVelocity(engine.activeFighter);
                                        tickTimer();
                                        break;
                                }
                                break;
                            }
                            case 2: {
                                Fighter current = engine.activeFighter;
                                if (engine.roundOver != 0) {
                                    engine.stateMachine.resetCounters();
                                    break;
                                }
                                // A change of facing since lastDir is handled before any key or
                                // random check.
                                if (current.lastDir != current.facing) {
                                    engine.stateMachine.handleInput();
                                    break;
                                }
                                if ((2 & current.keysHeld) != 0) {
                                    // Holding bit 2 resets the counter every tick, so the
                                    // countdown to idle below only runs while the key is released.
                                    current.countdown = 0;
                                    if (engine.checkCombo() != 0) {
                                        engine.dash();
                                        break;
                                    }
                                    if (engine.wantsGuard() != 0) {
                                        engine.enterCounter();
                                        break;
                                    }
                                    engine.stateMachine.handleHoldCheck();
                                    break;
                                }
                                if (engine.checkCombo() != 0) {
                                    engine.dash();
                                    break;
                                }
                                if (engine.wantsStandAttack() != 0) {
                                    engine.startNormalMove();
                                    break;
                                }
                                if (engine.wantsGuard() != 0) {
                                    engine.enterBlock();
                                    break;
                                }
                                // The fighter returns to idle only on the tick the decrement lands
                                // exactly on zero.
                                if (--current.countdown == 0) {
                                    returnToStance();
                                }
                                break;
                            }
                            case 3:
                                tickDelay();
                                break;
                            case 4:
                                startTurn();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 3: {
                        Fighter current = engine.activeFighter;
                        switch (current.phase) {
                            case 0:
                                tickTimer();
                                if (engine.roundOver != 0) {
                                    engine.stateMachine.resetCounters();
                                    break;
                                }
                                if ((2 & current.keysHeld) != 0) {
                                    current.phase++;
                                    if (engine.checkCombo() != 0) {
                                        engine.dash();
                                        break;
                                    }
                                    if (engine.wantsGuard() != 0) {
                                        engine.enterCounter();
                                        break;
                                    }
                                    if (current.frameCode < 0) {
                                        returnToCrouch();
                                        break;
                                    }
                                    // frameTimer is saved around placeAt and restored
                                    // afterwards, so swapping between animations 6 and 7 keeps the
                                    // running frame time. The low byte of frameCode is passed as
                                    // the second argument.
                                    short savedFrame = current.frameTimer;
                                    placeAt(7, current.frameCode & 0xff);
                                    current.frameTimer = savedFrame;
                                    break;
                                }
                                // With bit 2 released, bit 4 or bit 8 of keysHeld ends this state
                                // at once, ahead of the dash, block and counter checks.
                                if ((current.keysHeld & 0xc) != 0) {
                                    returnToStance();
                                    break;
                                }
                                if (engine.checkCombo() != 0) {
                                    engine.dash();
                                    break;
                                }
                                if (engine.wantsStandAttack() != 0) {
                                    engine.startNormalMove();
                                    break;
                                }
                                if (engine.wantsGuard() != 0) {
                                    engine.enterBlock();
                                    break;
                                }
                                if (current.frameCode < 0) {
                                    returnToStance();
                                }
                                break;
                            case 1: {
                                tickTimer();
                                if (engine.roundOver != 0) {
                                    engine.stateMachine.resetCounters();
                                    break;
                                }
                                if ((2 & current.keysHeld) != 0) {
                                    if (engine.checkCombo() != 0) {
                                        engine.dash();
                                        break;
                                    }
                                    if (engine.wantsGuard() != 0) {
                                        engine.enterCounter();
                                        break;
                                    }
                                    if (current.frameCode < 0) {
                                        returnToCrouch();
                                    }
                                    break;
                                }
                                if (engine.checkCombo() != 0) {
                                    engine.dash();
                                    break;
                                }
                                if (engine.wantsStandAttack() != 0) {
                                    engine.startNormalMove();
                                    break;
                                }
                                if (engine.wantsGuard() != 0) {
                                    engine.enterCounter();
                                    break;
                                }
                                if (current.frameCode < 0) {
                                    returnToStance();
                                    break;
                                }
                                current.phase = 0;
                                // Same frame-time preservation as the swap to animation 7. This
                                // path also resets inner to 0.
                                short savedFrame = current.frameTimer;
                                placeAt(6, current.frameCode & 0xff);
                                current.frameTimer = savedFrame;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 4: {
                        Fighter current = engine.activeFighter;
                        switch (current.phase) {
                            case 0:
                                if (engine.roundOver != 0) {
                                    engine.stateMachine.resetCounters();
                                    break;
                                }
                                if (current.lastDir != current.facing) {
                                    engine.stateMachine.handleInput();
                                    break;
                                }
                                // Inner stages 0 and 2 check facing before animating. Stages 1 and
                                // 3 animate first and return once frameCode goes negative.
                                tickTimer();
                                if (engine.wantsGuard() != 0) {
                                    if ((2 & current.keysHeld) != 0) {
                                        beginMove((byte) 0);
                                        break;
                                    }
                                    finishStep((byte) 0);
                                    break;
                                }
                                startStep((byte) 2);
                                break;
                            case 1:
                                tickTimer();
                                // A negative frameCode ends the guard before any follow-up
                                // is chosen.
                                if (current.frameCode < 0) {
                                    returnToStance();
                                    break;
                                }
                                if (engine.wantsGuard() != 0) {
                                    startStep((byte) 0);
                                    break;
                                }
                                if ((2 & current.keysHeld) != 0) {
                                    beginMove((byte) 1);
                                    break;
                                }
                                finishStep((byte) 0);
                                break;
                            case 2:
                                tickTimer();
                                if (engine.wantsGuard() != 0) {
                                    if ((2 & current.keysHeld) != 0) {
                                        finishStep((byte) 1);
                                        break;
                                    }
                                    beginStep((byte) 0);
                                    break;
                                }
                                startStep((byte) 2);
                                break;
                            case 3:
                                tickTimer();
                                if (current.frameCode < 0) {
                                    returnToCrouch();
                                    break;
                                }
                                if (engine.wantsGuard() != 0) {
                                    startStep((byte) 0);
                                    break;
                                }
                                if ((2 & current.keysHeld) != 0) {
                                    finishStep((byte) 1);
                                    break;
                                }
                                beginStep((byte) 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 5: {
                        // busy is set before the partner check, so it is 1 on both paths.
                        engine.activeFighter.moveLocked = 1;
                        if (engine.activeFighter.isPartner != 0) {
                            engine.stateMachine.dispatchState(engine.activeFighter.kind);
                            break;
                        }
                        // Outside a partner, the handler is chosen by the active fighter's kind.
                        // Kinds 0 and 4 share one handler, and kinds above 7 do nothing.
                        switch (engine.activeFighter.kind) {
                            case 0:
                                stepNormalMove();
                                break;
                            case 1:
                                dispatchState();
                                break;
                            case 2:
                                dispatchCounterState();
                                break;
                            case 3:
                                runState2();
                                break;
                            case 4:
                                stepNormalMove();
                                break;
                            case 5: {
                                Fighter current = engine.activeFighter;
                                if (current.wait != 0) {
                                    // While waiting, state[13] mirrors the remaining wait. It is
                                    // not updated on the tick the wait reaches zero. Example: a
                                    // wait of 3 gives state[13] = 2, then 1, then the wait hits 0
                                    // and state[13] stays 1. The move itself resumes on the
                                    // following tick.
                                    if (--current.wait != 0) {
                                        current.state[13] = current.wait;
                                    }
                                    break;
                                }
                                // state[3] counts down once per tick after the wait is over and
                                // stops at zero.
                                if (current.state[3] != 0) {
                                    current.state[3]--;
                                }
                                switch (current.mode) {
                                    case 0: {
                                        if (current.stance == 0) {
                                            // Power levels below 6 use powerMove. Levels 6 and up
                                            // run the staged sequence below.
                                            if (current.action < 6) {
                                                powerMove();
                                                break;
                                            }
                                            switch (current.phase) {
                                                case 0:
                                                    current.phase++;
                                                    if ((current.keysHeld & 8) != 0) {
                                                        current.facing = 1;
                                                    } else {
                                                        current.facing = 0;
                                                    }
                                                    placeAt(32, current.action);
                                                    if (current == engine.playerOne) {
                                                        GameCanvas.onPlayerSpecial();
                                                    }
                                                    break;
                                                case 1:
                                                    tickTimer();
                                                    if ((current.frameCode & 0x80) != 0) {
                                                        current.phase++;
                                                        current.lastDir = current.facing;
                                                        // Stage 2 holds for 10 ticks without animating: the
                                                        // counter is decremented on each of them, and inner
                                                        // advances on the tenth.
                                                        current.countdown = 10;
                                                        engine.throwHit(6, current.facing, 13);
                                                    }
                                                    break;
                                                case 2:
                                                    // If the counter were already zero on entry, the
                                                    // decrement would go below zero and this test would
                                                    // not advance the stage.
                                                    if (--current.countdown == 0) {
                                                        current.phase++;
                                                    }
                                                    break;
                                                case 3:
                                                    tickTimer();
                                                    if (current.frameCode < 0) {
                                                        returnToStance();
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        powerMove();
                                        break;
                                    }
                                    case 1:
                                        powerMove();
                                        break;
                                    case 2:
                                        if (current.stance == 0) {
                                            switch (current.phase) {
                                                case 0:
                                                    current.phase++;
                                                    if ((current.keysHeld & 8) != 0) {
                                                        current.facing = 1;
                                                    } else {
                                                        current.facing = 0;
                                                    }
                                                    // The 12-tick wait is consumed by the wait
                                                    // check at the top of this kind before stage 1 runs.
                                                    current.wait = 12;
                                                    if (current == engine.playerOne) {
                                                        GameCanvas.onPlayerSpecial();
                                                    }
                                                    break;
                                                case 1:
                                                    engine.applyVelocity(engine.activeFighter);
                                                    // A landing only counts while moving down, so
                                                    // touching the ground with zero or upward velocity
                                                    // keeps the fighter in this stage.
                                                    if (current.velY < 0 && engine.hasLanded() != 0) {
                                                        current.phase++;
                                                        placeAt(36, 8);
                                                        current.lastDir = current.facing;
                                                        engine.throwHit(6, current.facing, 14);
                                                        break;
                                                    }
                                                    if ((current.frameCode & 0x80) != 0) {
                                                        // This hands the fighter over to stateId 2 at
                                                        // inner 3. From the next tick it runs guardCounter
                                                        // there with busy cleared.
                                                        current.stateId = 2;
                                                        current.phase = 3;
                                                        current.substep = 0;
                                                        current.moveLocked = 0;
                                                        current.lastDir = current.facing;
                                                        engine.throwHit(4, current.facing, 14);
                                                        break;
                                                    }
                                                    tickTimer();
                                                    break;
                                                case 2:
                                                    current.phase++;
                                                    break;
                                                case 3:
                                                    if (current.frameCode < 0) {
                                                        returnToStance();
                                                        break;
                                                    }
                                                    tickTimer();
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        altPowerMove();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 6: {
                                Fighter current = engine.activeFighter;
                                if (current.wait != 0) {
                                    current.wait--;
                                    break;
                                }
                                if (current.state[5] != 0) {
                                    current.state[5]--;
                                }
                                if (current.mode == 0) {
                                    if (current.stance == 0) {
                                        // With variant 0, power levels above 8 do nothing on this
                                        // tick and the fighter stays in this state.
                                        switch (current.action) {
                                            case 0:
                                            case 1:
                                            case 2:
                                            case 3:
                                                updateMovement();
                                                break;
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7:
                                                updateTurn();
                                                break;
                                            case 8:
                                                if (current.phase != 0) {
                                                    if (--current.countdown != 0) {
                                                        // Sound every ten frames while the move lasts.
                                                        if ((current.countdown + 1) % 10 == 0) {
                                                            engine.playSound(current, 60);
                                                        }
                                                        tickTimer();
                                                        break;
                                                    }
                                                    GameCanvas.stopFlash();
                                                    returnToStance();
                                                    break;
                                                }
                                                current.phase++;
                                                // After this start tick the move lasts 60 ticks. The
                                                // sound test fires when the counter drops to 59, 49,
                                                // 39, 29, 19 and 9, six sounds in all. On the 60th
                                                // tick the counter reaches 0, the flash started here
                                                // is stopped and the fighter returns to idle.
                                                current.countdown = 60;
                                                placeAt(32, current.action);
                                                engine.startFlash();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // With a nonzero variant, levels 0..5 are light and 6..7 are
                                    // heavy. Levels above 7 do nothing.
                                    switch (current.action) {
                                        case 0:
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                            updateMovement();
                                            break;
                                        case 6:
                                        case 7:
                                            updateTurn();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                updateMovement();
                                break;
                            }
                            case 7: {
                                Fighter current = engine.activeFighter;
                                if (current.wait != 0) {
                                    current.wait--;
                                    break;
                                }
                                if (engine.activeFighter.state[7] != 0) {
                                    engine.activeFighter.state[7]--;
                                }
                                switch (current.mode) {
                                    case 0: {
                                        switch (current.phase) {
                                            case 0:
                                                if (current.stance == 0) {
                                                    current.phase++;
                                                    placeAt(32, current.action);
                                                } else {
                                                    current.phase++;
                                                    placeAt(33, current.action);
                                                }
                                                // variant & 3 is always 0..3, even for a negative
                                                // seed, so the sound id is one of 37..40.
                                                engine.playSound(null, 37 + (current.variant & 3));
                                                break;
                                            case 1:
                                                if (current.frameCode < 0) {
                                                    engine.activeFighter.state[7] = 0;
                                                    returnToStance();
                                                    // Leaving through the label skips the tickTimer() call
                                                    // after this inner switch, so the fighter gets no
                                                    // animation step on the tick it returns to idle. The
                                                    // prev/status step after the state switch still
                                                    // runs. A plain break here would animate the fighter
                                                    // after returnToStance.
                                                    break modeSwitch;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        tickTimer();
                                        break;
                                    }
                                    case 1: {
                                        if (current.stance == 0) {
                                            if (current.phase == 0) {
                                                engine.playSound(null, 37 + (current.variant & 3));
                                                current.phase++;
                                                placeAt(34, current.action);
                                            } else if (engine.activeFighter.frameCode < 0) {
                                                engine.activeFighter.state[7] = 0;
                                                returnToCrouch();
                                            }
                                            // tickTimer() runs on every tick here, including the
                                            // tick returnToCrouch is called. This differs from
                                            // mode 0, which skips it after returnToStance.
                                            tickTimer();
                                            break;
                                        }
                                        updateSpecialMove();
                                        break;
                                    }
                                    case 2: {
                                        // The byte cast passes only the low 8 bits of state[0].
                                        // For example, 300 arrives as 44.
                                        GameCanvas.steer(current, current.opponent, (byte) engine.activeFighter.state[0]);
                                        if (engine.hasLanded() != 0) {
                                            // airborne is cleared before land() runs.
                                            current.airborne = 0;
                                            engine.playSound(current, 47);
                                            returnToLanding();
                                            break;
                                        }
                                        tickTimer();
                                        break;
                                    }
                                    case 3:
                                        updateTurnAround();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 6: {
                        if (engine.activeFighter.isPartner != 0) {
                            PlayerStateMachine partner = engine.stateMachine;
                            // The partner dispatch uses the active fighter's kind, which here may be
                            // 0..11. Kinds 0 and 4 share one handler, and kinds above 11 do
                            // nothing.
                            switch (engine.activeFighter.kind) {
                                case 0:
                                    partner.dispatchState(engine.activeFighter.kind);
                                    break;
                                case 1:
                                    partner.dispatchState((byte) 1);
                                    break;
                                case 2:
                                    partner.dispatchState((byte) 2);
                                    break;
                                case 3:
                                    partner.dispatchState((byte) 3);
                                    break;
                                case 4:
                                    partner.dispatchState(engine.activeFighter.kind);
                                    break;
                                case 5:
                                    partner.dispatchState((byte) 5);
                                    break;
                                case 6:
                                    partner.dispatchState((byte) 6);
                                    break;
                                case 7:
                                    partner.dispatchState((byte) 7);
                                    break;
                                case 8:
                                    partner.dispatchState((byte) 8);
                                    break;
                                case 9:
                                    partner.dispatchState((byte) 9);
                                    break;
                                case 10:
                                    partner.dispatchState((byte) 10);
                                    break;
                                case 11:
                                    partner.dispatchState((byte) 11);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        switch (engine.activeFighter.kind) {
                            case 0:
                                stepSpecialMove();
                                break;
                            case 1:
                                dispatchState();
                                break;
                            case 2:
                                dispatchCounterState();
                                break;
                            case 3: {
                                Fighter current = engine.activeFighter;
                                if (current.wait != 0) {
                                    current.wait--;
                                    break;
                                }
                                // The variant is read from the engine, not from the fighter.
                                switch (engine.nextA) {
                                    case 0:
                                        updateAirborne();
                                        break;
                                    case 1:
                                        updateFall();
                                        break;
                                    case 2:
                                        runState2();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 4:
                                stepSpecialMove();
                                break;
                            case 5: {
                                Fighter current = engine.activeFighter;
                                if (current.wait != 0) {
                                    current.wait--;
                                    break;
                                }
                                switch (current.state[14]) {
                                    case 0:
                                        updateAttackSequence();
                                        break;
                                    case 1: {
                                        switch (current.phase) {
                                            case 0:
                                                // Stage 0 waits for any bit in the high byte of
                                                // input. On that tick it starts the flash, sets
                                                // state[19] to 15 and calls holdSuper at once
                                                // instead of animating.
                                                if ((current.frameCode & 0xff00) != 0) {
                                                    current.phase++;
                                                    engine.startFlash();
                                                    current.state[19] = 15;
                                                    updateBodyAction();
                                                    break;
                                                }
                                                tickTimer();
                                                break;
                                            case 1:
                                                updateBodyAction();
                                                break;
                                            case 2:
                                                if ((current.frameCode & 0xff00) != 0) {
                                                    returnToStance();
                                                    break;
                                                }
                                                tickTimer();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 6: {
                                Fighter current = engine.activeFighter;
                                if (current.wait != 0) {
                                    current.wait--;
                                    break;
                                }
                                switch (current.phase) {
                                    case 0:
                                        current.phase++;
                                        placeAt(38, 0);
                                        engine.startFlash();
                                        if (current == engine.playerOne) {
                                            GameCanvas.onPlayerSpecial();
                                        }
                                        break;
                                    case 1:
                                        // The launch waits for a nonzero low byte of frameCode.
                                        // tickTimer() still runs on the launch tick itself.
                                        if ((current.frameCode & 0xff) != 0) {
                                            current.phase++;
                                            current.airborne = 1;
                                            current.velX = 256;
                                            current.accelX = 0;
                                            current.velY = 2048;
                                            current.accelY = 72;
                                            // The launch direction is mirrored by state[7], not
                                            // by facing. The second hop below is mirrored by
                                            // facing instead.
                                            if (current.state[7] != 0) {
                                                current.velX = (short) -current.velX;
                                            }
                                        }
                                        tickTimer();
                                        break;
                                    case 2:
                                        engine.applyVelocity(engine.activeFighter);
                                        // While velY is zero or upward the fighter only
                                        // animates. Landing is checked only on the way down.
                                        if (current.velY >= 0) {
                                            tickTimer();
                                            break;
                                        }
                                        if (engine.hasLanded() == 0) {
                                            if ((current.frameCode & 0xff) != 0) {
                                                // Clearing all of input stops this sound from
                                                // repeating until the animation sets the low byte
                                                // again.
                                                current.frameCode = (short) 0;
                                                engine.playSound(current, 38);
                                            }
                                            tickTimer();
                                            break;
                                        }
                                        current.phase++;
                                        placeAt(38, 1);
                                        break;
                                    case 3: {
                                        current.phase++;
                                        Fighter linked = current.opponent;
                                        current.wait = 12;
                                        // Both this fighter and its linked fighter get a 12-tick
                                        // wait, and the wait check at the top of this kind
                                        // freezes this fighter for those ticks. opponent must
                                        // be non-null here.
                                        linked.wait = 12;
                                        engine.spawnEffect(1, current.facing, 16, current.state[4], 0, 0, 46);
                                        current.velX = 640;
                                        current.velY = 768;
                                        current.accelX = 0;
                                        current.accelY = 72;
                                        if (current.facing != 0) {
                                            current.velX = (short) -current.velX;
                                        }
                                        break;
                                    }
                                    case 4:
                                        current.phase++;
                                        // This stage does not move the fighter. The next stage
                                        // moves it until it lands while descending, with no
                                        // animate call.
                                        current.frameTimer = 1;
                                        tickTimer();
                                        break;
                                    case 5:
                                        engine.applyVelocity(engine.activeFighter);
                                        if (current.velY < 0 && engine.hasLanded() != 0) {
                                            returnToLanding();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 7: {
                                switch (engine.activeFighter.phase) {
                                    case 0:
                                        engine.startLinkedAction();
                                        break;
                                    case 1:
                                        engine.updateLinkedAction(engine.activeFighter.state[4]);
                                        break;
                                    case 2:
                                        // Stage 2 polls the linked action for state[4] every
                                        // tick. It clears state[7] and returns to idle only when
                                        // the action is no longer running.
                                        if (engine.linkedActionRunning(engine.activeFighter.state[4]) == 0) {
                                            engine.activeFighter.state[7] = 0;
                                            returnToStance();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 7:
                        // Any Throwable from updateScripted is swallowed. The tick then continues
                        // to the prev/status step and the flagL2 reset as if the handler had
                        // returned.
                        try {
                            updateScripted();
                            break;
                        } catch (Throwable e) {
                            break;
                        }
                    case 8:
                        dispatchByMode();
                        break;
                    case 9:
                        dispatchByMode();
                        break;
                    case 10:
                        dispatchAction();
                        break;
                    default:
                        break;
                }
                if (fighter.setupStage == 1) {
                    // With setupStage 1, a status timer already at zero clears the effect at once.
                    // Otherwise it is decremented and clears the effect when it reaches zero.
                    // backdrop.step runs on every such tick.
                    if (fighter.statusTimer == 0 || --fighter.statusTimer == 0) {
                        fighter.statusEffect = 0;
                    }
                    engine.backdrop.drawStatus();
                }
            }
        }
        // flagL2 is cleared last on the animate-only path, the defeated path and the alive path
        // alike, whenever the tick returns normally.
        engine.flagL2 = 0;
    }

    // Per-frame state dispatch, movement, turn and screen-edge handling for the active fighter.
    private void runStance() {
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
        // phase advances first, so the next runStance call goes to handleTransition.
        player.phase++;
        player.airborne = 0;
        player.moveLocked = 0;
        player.moveStep = 0;
        final short[] offsets = new short[2];
        // Each move has two step sizes in stepTable, at entries kind*2 and kind*2+1. Example:
        // kind 3 reads entries 6 and 7.
        offsets[0] = engine.stepTable[player.kind << 1];
        offsets[1] = engine.stepTable[(player.kind << 1) + 1];
        player.stepOffsets = offsets;
        placeAt(0, player.pose ^ player.facing);
        // A held fighter runs the transition in the same frame and skips the state machine's movement
        // update.
        if (player.isPlayer != 0) {
            handleTransition();
            return;
        }
        engine.stateMachine.updateMovement();
    }

    private void handleTransition() {
        final var player = engine.activeFighter;
        updateWalkState();
        // Checks run in priority order, and the first match wins. Movement applies only when none
        // match.
        if (engine.roundOver != 0) {
            engine.stateMachine.resetCounters();
            return;
        }
        if (player.lastDir != player.facing) {
            engine.stateMachine.handleInput();
            return;
        }
        if ((player.keysHeld & 2) != 0) {
            engine.stateMachine.handleHoldCheck();
            return;
        }
        if (engine.wantsStandAttack() != 0) {
            engine.startNormalMove();
            return;
        }
        if (engine.wantsJump() != 0) {
            engine.startJump();
            return;
        }
        if (engine.wantsGuard() != 0) {
            engine.enterBlock();
            return;
        }
        if (engine.takeKnockdownRequest() != 0) {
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

    private void runCrouch() {
        final var player = engine.activeFighter;
        // Both phases check knockdown first, unlike handleTransition, where it comes last.
        switch (player.phase) {
            case 0:
                tickTimer();
                if (engine.takeKnockdownRequest() != 0) {
                    engine.enterKnockdown();
                    return;
                }
                if (engine.roundOver != 0) {
                    engine.stateMachine.resetCounters();
                    return;
                }
                if (player.lastDir != player.facing) {
                    engine.stateMachine.handleInput();
                    return;
                }
                // In phase 0 this branch always returns, so a status-bit-2 fighter with no special
                // or punish keeps its phase.
                if ((player.keysHeld & 2) != 0) {
                    if (engine.wantsCrouchAttack() != 0) {
                        engine.startNormalMove();
                        return;
                    }
                    if (engine.wantsGuard() != 0) {
                        engine.enterCounter();
                    }
                    return;
                }
                if (engine.wantsStandAttack() != 0) {
                    engine.startNormalMove();
                    return;
                }
                if (engine.wantsJump() != 0) {
                    engine.startJump();
                    return;
                }
                if (engine.wantsGuard() != 0) {
                    engine.enterBlock();
                    return;
                }
                startStandUp();
                return;
            case 1:
                tickTimer();
                if (engine.takeKnockdownRequest() != 0) {
                    engine.enterKnockdown();
                    return;
                }
                if (engine.roundOver != 0) {
                    engine.stateMachine.resetCounters();
                    return;
                }
                if (player.lastDir != player.facing) {
                    engine.stateMachine.handleInput();
                    return;
                }
                if ((player.keysHeld & 2) != 0) {
                    if (engine.wantsCrouchAttack() != 0) {
                        engine.startNormalMove();
                        return;
                    }
                    if (engine.wantsGuard() != 0) {
                        engine.enterCounter();
                        return;
                    }
                    // Phase 1 falls back to crouchAgain, which sets phase 0 when facing is not
                    // 2.
                    crouchAgain();
                    return;
                }
                if (engine.wantsStandAttack() != 0) {
                    engine.startNormalMove();
                    return;
                }
                if (engine.wantsJump() != 0) {
                    engine.startJump();
                    return;
                }
                if (engine.wantsGuard() != 0) {
                    engine.enterBlock();
                    return;
                }
                // A negative command ends the step. Otherwise phase 1 repeats next frame.
                if (player.frameCode < 0) {
                    returnToStance();
                    return;
                }
                return;
            default:
        }
    }

    public final void startStandUp() {
        final var player = engine.activeFighter;
        // The & 0xFF check compares the low byte of frameCode, which stays in 0..255 even when
        // frameCode is negative.
        if ((player.frameCode & 0xFF) != 2) {
            player.phase++;
            // placeAt must not disturb the animation timer
            final short savedTimer = player.frameTimer;
            placeAt(3, player.frameCode & 0xFF);
            player.frameTimer = savedTimer;
        }
    }

    public final void crouchAgain() {
        final var player = engine.activeFighter;
        if (player.facing != 2) {
            player.phase = 0;
            final short savedTimer = player.frameTimer;
            placeAt(2, player.frameCode & 0xFF);
            player.frameTimer = savedTimer;
        }
    }

    public final void takeOff() {
        final var player = engine.activeFighter;
        tickTimer();
        // Only a frameCode whose low byte is 0 starts the airborne sequence. stepCount 8 is the
        // countdown that updateMotion uses.
        if ((player.frameCode & 0xFF) == 0) {
            player.phase++;
            player.airborne = 1;
            player.moveStep = 1;
            player.attackFlag = 0;
            player.stepCount = 8;
        }
    }

    private void tickDelay() {
        // Motion waits while wait is nonzero. Example: a wait of 3 delays motion until
        // the 4th call.
        if (engine.activeFighter.wait != 0) {
            engine.activeFighter.wait--;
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
                // entries are velX and accelX. Example: facing 0, pose 1 reads entries 16 and 17.
                // Facing 1 negates both values, and any other facing leaves the velocity
                // unchanged.
                tableIndex = 12 + ((player.facing ^ player.pose) << 2);
                if (player.facing == 1) {
                    player.velX = (short) (0 - engine.hitboxTable[tableIndex]);
                    player.accelX = (short) (0 - engine.hitboxTable[tableIndex + 1]);
                } else if (player.facing == 0) {
                    player.velX = engine.hitboxTable[tableIndex];
                    player.accelX = engine.hitboxTable[tableIndex + 1];
                }
                placeAt(4, player.pose ^ player.facing);
                // stepCount is zeroed so the velocity is not picked again on later frames.
                player.stepCount = 0;
            } else {
                player.stepCount--;
            }
        }
        engine.applyVelocity(engine.activeFighter);
        // hasLanded is only evaluated when accel is negative. Its nonzero result ends the motion in
        // phase 2 with countdown 7.
        if ((player.velY < 0) && engine.hasLanded() != 0) {
            player.moveLocked = 0;
            player.moveStep = 0;
            player.phase = 2;
            player.countdown = 7;
            player.airborne = 0;
            engine.playSound(player, 47);
            placeAt(5, 0);
            return;
        }
        // The edge turn needs move 5, roundOver clear and hitCooldown 0. cooldown must drain to 0 before
        // altitude and velX are examined.
        if (player.kind == 5 && engine.roundOver == 0 && (player.hitCooldown == 0)) {
            if (player.cooldown != 0) {
                player.cooldown--;
            } else if ((GameCanvas.highHalf(player.posY) >= 104) && (player.velX != 0)) {
                int edge, dir = 0;
                // hitWall comes from the previous frame's clamp in processFrame. State 0 (not at
                // an edge) ticks and returns.
                if ((edge = player.hitWall) == 0) {
                    tickTimer();
                    return;
                } else if (--edge != 0) dir = 4;
                else dir = 8;
                if ((player.keysHeld & dir) != 0) {
                    player.facing = (byte) edge;
                    player.phase = 4;
                    player.actionCode = 6;
                    engine.playSound(player, 47);
                    placeAt(38, 0);
                }
            }
        }
        tickTimer();
    }

    public final void startTurn() {
        final var player = engine.activeFighter;
        // The pre-decrement means a actionCode of 6 completes the turn on the 6th call.
        if (--player.actionCode != 0) {
            return;
        }
        // These values start the move away from the wall. hitCooldown 1 and cooldown 9 keep
        // updateMotion from starting another edge turn straight away.
        player.phase = 1;
        player.velX = 1024;
        player.accelX = 5;
        player.velY = 1536;
        player.accelY = 72;
        player.cooldown = 9;
        player.hitCooldown = 1;
        player.facing ^= 1;
        // The velocity is set up for facing 1, so it is negated when the flip lands on facing 0.
        // Example: a right-edge fighter (facing 1) flips to 0, and velX becomes -1024.
        if (player.facing == 0) {
            player.velX = (short) -player.velX;
            player.accelX = (short) -player.accelX;
        }
        placeAt(39, 0);
    }

    public final void processFrame(final Fighter player) {
        int range;
        engine.activeFighter = player;
        // A held fighter only scrolls the camera, but it is still clamped to the screen edges
        // below.
        if (player.isPlayer == 0) {
            // frameSlot must be set here, before the spread loop reads dataAt[..][frameSlot].
            player.frameSlot = engine.comboCount4;
            int j = 0;
            int k = 0;

            // A negative effectIndex means a range of 0. Indexes from 145 up read entry 144, so
            // effectData needs at least 145 entries.
            if (player.effectIndex < 0) {
                range = 0;
            } else if (player.effectIndex < 145) {
                range = engine.effectData[player.effectIndex];
            } else {
                range = engine.effectData[144];
            }

            // stepLimit is the largest i in 0..7 with i*10 <= frame, capped at range. Example:
            // frame 35 stops the loop at 4 (40 > 35), the decrement gives 3, and range 2 would
            // lower it to 2. Frames below 10 give 0, and frames of 70 or more give 7.
            int i = 1;
            while (i < 8 && (i * 10) <= engine.frame) i++;
            i--;
            if (i > range) i = range;

            player.stepLimit = (short) i;

            byte[][] dataAt = engine.dataAt;
            byte[][] hurtFrames = engine.hurtFrames;

            // Each of the 8 spreads pairs row b of dataAt with row b of hurtFrames. Both tables
            // need at least 8 rows, and hurtFrames rows need at least 32 entries. The & 31 keeps
            // the random column in 0..31 even when nextInt() is negative.
            for (byte b = 0; b < 8; b = (byte) (b + 1)) {
                player.spreads[b] = (byte) (dataAt[j++][player.frameSlot]
                        + hurtFrames[k++][engine.random.nextInt() & 31]);

                // Spreads are kept at 1 or more. A sum above 127 wraps negative in the byte cast
                // and is also forced to 1 here.
                if (player.spreads[b] <= 0) player.spreads[b] = 1;
            }

            player.sequenceStep = 0;
            switch (engine.activeFighter.setupStage) {
                case 0: {
                    // Heavy frame counts per character, read below after setup. kind must be in
                    // 0..11 here too.
                    final byte[] heavyFramesByCharacter = {64, 56, 80, 56, 64, 80, 64, 80, 64, 56, 48, 80};
                    final Fighter current = engine.activeFighter;
                    // setupStage advances before loading, so this branch runs once. The next frame
                    // goes to case 1.
                    current.setupStage++;
                    // Assets and the character's cue are only loaded when cameraSpeed is 0. Otherwise
                    // the previously loaded active tables stay in place.
                    if (engine.cameraSpeed == 0) {
                        playCue(current.kind);
                        final byte character = current.kind;
                        // resource ids per character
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
                        engine.frameData = new byte[32][];
                        engine.framePieces = new byte[32][][];
                        // pieceCounts holds 32 counts per character, at index kind*32 + frame.
                        // Example: kind 2, frame 5 reads entry 69.
                        final byte[] pieceCounts = engine.loadBytes(3865);
                        // piece is not reset per frame, so each frame's pieces continue the
                        // numbering after the previous frame's. Example: if frame 0 has 3 pieces
                        // and frame 1 has 2, frame 1 loads pieceBase+3 and pieceBase+4.
                        int piece = 0;
                        for (int frameIndex = 0; frameIndex < 32; frameIndex++) {
                            engine.frameData[frameIndex] = engine.loadBytes(frameBase[character] + frameIndex);
                            engine.framePieces[frameIndex] = new byte[pieceCounts[(character << 5) + frameIndex]][];
                            int pieceIndex = 0;
                            while (pieceIndex < pieceCounts[(character << 5) + frameIndex]) {
                                engine.framePieces[frameIndex][pieceIndex] = engine.loadBytes(pieceBase[character] + piece);
                                pieceIndex++;
                                piece++;
                            }
                        }
                        engine.effectFrames = new byte[8][];
                        for (int effectIndex = 0; effectIndex < 8; effectIndex++) {
                            engine.effectFrames[effectIndex] = engine.loadBytes(effectBase[character] + effectIndex);
                        }
                        engine.effectPieces = new byte[8][][];
                        // The effect pieces use the same continuous numbering from
                        // effectPieceBase, with counts from the 8-entry row for the character.
                        int effectPiece = 0;
                        for (int effectIndex = 0; effectIndex < 8; effectIndex++) {
                            engine.effectPieces[effectIndex] = new byte[effectPieceCounts[character][effectIndex]][];
                            int pieceIndex = 0;
                            while (pieceIndex < effectPieceCounts[character][effectIndex]) {
                                engine.effectPieces[effectIndex][pieceIndex] =
                                        engine.loadBytes(effectPieceBase[character] + effectPiece);
                                pieceIndex++;
                                effectPiece++;
                            }
                        }
                        engine.activeFrameData = engine.frameData;
                        engine.activeFramePieces = engine.framePieces;
                        engine.activeEffectFrames = engine.effectFrames;
                        engine.activeEffectPieces = engine.effectPieces;
                        engine.motionTable = engine.loadTable(motionIds[character]);
                        engine.hitTable = engine.loadTable(hitIds[character]);
                        engine.hurtTable = engine.loadTable(hurtIds[character]);
                        engine.guardTable = engine.loadTable(guardIds[character]);
                        engine.pushTable = engine.loadTable(pushIds[character]);
                        engine.palette = engine.loadPalette(paletteIds[character]);
                    }
                    engine.initPlayerState();
                    current.guardFrames = 2;
                    engine.finishSetup();
                    current.comboStep = 0;
                    current.health = 0;
                    current.healthCap = 0;
                    current.holdMask = 0;
                    // pose and lastPose both start at 2. That makes pose ^ lastPose zero, so
                    // applyMovement does not re-place on the first frame, and its pose >= 2 check
                    // skips stepping.
                    current.pose = 2;
                    current.lastPose = (byte) 2;
                    current.heavyFrames = heavyFramesByCharacter[current.kind];
                    if (current.kind == 7) {
                        current.airFrames = 104;
                    } else {
                        current.airFrames = 120;
                    }
                    placeAt(1, 0);
                    break;
                }
                case 1:
                    // Any Throwable from this frame's update ends case 1 for the frame without
                    // propagating. The edge clamp below still runs.
                    try {
                        final Fighter current = engine.activeFighter;
                        if (engine.cameraSpeed == 0 && current.kind == 8
                                && engine.comboCount != 0) {
                            engine.resetMode();
                            break;
                        }
                        if (engine.flagA != 0) {
                            tickTimer();
                            break;
                        }
                        if (current.recoverTimer != 0) {
                            current.recoverTimer--;
                        }
                        if (current.blinkTimer != 0) {
                            current.blinkTimer--;
                        }
                        // A negative linkState value replaces the whole mode dispatch with
                        // carryHeld. statusEffect is cleared only on the frame statusTimer
                        // counts down from 1 to 0.
                        if (current.linkState < 0) {
                            if (current.statusTimer != 0 && --current.statusTimer == 0) {
                                current.statusEffect = (short) 0;
                            }
                            engine.carryHeld();
                            break;
                        }
                        engine.tickAnimations();
                        // stateId 7 and 10 skip the AI step this frame.
                        if ((current.stateId != 7) && (current.stateId != 10)) {
                            engine.stateMachine.runFrame();
                        }
                        byte combo;
                        switch (current.stateId) {
                            case 0:
                                engine.stateMachine.updateStance();
                                break;
                            case 1:
                                engine.stateMachine.updateCrouchState();
                                break;
                            case 2:
                                engine.stateMachine.updateJumpState();
                                break;
                            case 3: {
                                final Fighter actor = engine.activeFighter;
                                switch (actor.phase) {
                                    case 0:
                                        tickTimer();
                                        if (engine.roundOver != 0) {
                                            engine.stateMachine.resetCounters();
                                            break;
                                        } else if (actor.lastDir != actor.facing) {
                                            engine.stateMachine.handleInput();
                                            break;
                                        } else if (actor.guardFlag != 0) {
                                            // phase advances before the combo and request checks.
                                            // Every outcome below, including startPattern,
                                            // therefore leaves phase at 1.
                                            actor.phase++;
                                            combo = engine.checkCombo();
                                            if (combo != 0) {
                                                engine.startPattern(combo);
                                                break;
                                            } else if (actor.holdFlag != 0) {
                                                engine.startStun(1);
                                                break;
                                            } else if (actor.guardOrder != 0) {
                                                engine.stateMachine.startCpuGuard();
                                                break;
                                            } else if (actor.frameCode < 0) {
                                                engine.stateMachine.enterCrouch();
                                                break;
                                            } else {
                                                // placeAt resets the timer. It is saved and put back
                                                // so the running animation keeps its place.
                                                final short savedTimer = actor.frameTimer;
                                                placeAt(7, actor.frameCode & 255);
                                                actor.frameTimer = savedTimer;
                                                break;
                                            }
                                        } else if ((actor.moveBits & 2) == 0) {
                                            engine.stateMachine.resetToIdle();
                                            break;
                                        } else {
                                            combo = engine.checkCombo();
                                            if (combo != 0) {
                                                engine.startPattern(combo);
                                                break;
                                            } else if (actor.holdFlag != 0) {
                                                engine.startStun(0);
                                                break;
                                            } else if (actor.stunFlag != 0) {
                                                engine.startJump();
                                                break;
                                            } else if (actor.guardOrder != 0) {
                                                engine.stateMachine.startCpuGuard();
                                                break;
                                            } else if (actor.frameCode < 0) {
                                                engine.stateMachine.resetToIdle();
                                                break;
                                            } else {
                                                break;
                                            }
                                        }
                                    case 1:
                                        tickTimer();
                                        if (engine.roundOver != 0) {
                                            engine.stateMachine.resetCounters();
                                            break;
                                        } else if (actor.guardFlag != 0) {
                                            combo = engine.checkCombo();
                                            if (combo != 0) {
                                                engine.startPattern(combo);
                                                break;
                                            } else if (actor.holdFlag != 0) {
                                                engine.startStun(1);
                                                break;
                                            } else if (actor.guardOrder != 0) {
                                                engine.stateMachine.startCpuGuard();
                                                break;
                                            } else if (actor.frameCode < 0) {
                                                engine.stateMachine.enterCrouch();
                                                break;
                                            } else {
                                                break;
                                            }
                                        } else {
                                            combo = engine.checkCombo();
                                            if (combo != 0) {
                                                engine.startPattern(combo);
                                                break;
                                            } else if (actor.holdFlag != 0) {
                                                engine.startStun(0);
                                                break;
                                            } else if (actor.stunFlag != 0) {
                                                engine.startJump();
                                                break;
                                            } else if (actor.guardOrder != 0) {
                                                engine.stateMachine.startCpuGuard();
                                                break;
                                            } else if (actor.frameCode < 0) {
                                                engine.stateMachine.resetToIdle();
                                                break;
                                            } else {
                                                // phase goes back to 0 before placeAt, and the timer
                                                // is restored as above.
                                                actor.phase = 0;
                                                final short savedTimer = actor.frameTimer;
                                                placeAt(6, actor.frameCode & 255);
                                                actor.frameTimer = savedTimer;
                                                break;
                                            }
                                        }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 4: {
                                final Fighter actor = engine.activeFighter;
                                switch (actor.phase) {
                                    case 0:
                                        if (engine.roundOver != 0) {
                                            engine.stateMachine.resetCounters();
                                            break;
                                        } else if (actor.lastDir != actor.facing) {
                                            engine.stateMachine.handleInput();
                                            break;
                                        } else {
                                            tickTimer();
                                            combo = engine.checkCombo();
                                            if (combo != 0) {
                                                engine.startPattern(combo);
                                                break;
                                            } else if (actor.guardOrder != 0) {
                                                if (actor.guardType != 1) {
                                                    engine.stateMachine.playCrouchGuard((byte) 0);
                                                    break;
                                                } else {
                                                    engine.stateMachine.afterGuardAnim((byte) 0);
                                                    break;
                                                }
                                            } else {
                                                engine.stateMachine.startGuardAnim((byte) 2);
                                                break;
                                            }
                                        }
                                    case 1:
                                        tickTimer();
                                        if (actor.frameCode < 0) {
                                            engine.stateMachine.resetToIdle();
                                            break;
                                        } else {
                                            combo = engine.checkCombo();
                                            if (combo != 0) {
                                                engine.startPattern(combo);
                                                break;
                                            } else if (actor.guardOrder != 0) {
                                                engine.stateMachine.startGuardAnim((byte) 0);
                                                break;
                                            } else if (actor.guardType != 1) {
                                                engine.stateMachine.playCrouchGuard((byte) 1);
                                                break;
                                            } else {
                                                engine.stateMachine.afterGuardAnim((byte) 0);
                                                break;
                                            }
                                        }
                                    case 2:
                                        tickTimer();
                                        combo = engine.checkCombo();
                                        if (combo != 0) {
                                            engine.startPattern(combo);
                                            break;
                                        } else if (actor.guardOrder != 0) {
                                            if (actor.guardType != 1) {
                                                engine.stateMachine.afterGuardAnim((byte) 1);
                                                break;
                                            } else {
                                                engine.stateMachine.playStandGuard((byte) 0);
                                                break;
                                            }
                                        } else {
                                            engine.stateMachine.startGuardAnim((byte) 2);
                                            break;
                                        }
                                    case 3:
                                        tickTimer();
                                        if (actor.frameCode < 0) {
                                            engine.stateMachine.enterCrouch();
                                            break;
                                        }
                                        combo = engine.checkCombo();
                                        if (combo != 0) {
                                            engine.startPattern(combo);
                                            break;
                                        } else if (actor.guardOrder != 0) {
                                            engine.stateMachine.startGuardAnim((byte) 0);
                                            break;
                                        } else if (actor.guardType != 1) {
                                            engine.stateMachine.afterGuardAnim((byte) 1);
                                            break;
                                        } else {
                                            engine.stateMachine.playStandGuard((byte) 1);
                                            break;
                                        }
                                    case 4:
                                        engine.stateMachine.resetToIdle();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 5:
                                engine.stateMachine.dispatchState(
                                        engine.activeFighter.kind);
                                break;
                            case 7:
                                updateScripted();
                                break;
                            case 8:
                                dispatchByMode();
                                break;
                            case 9:
                                dispatchByMode();
                                break;
                            case 10:
                                dispatchAction();
                                break;
                            default:
                                break;
                        }
                        if (current.setupStage == 1) {
                            // Unlike the linked path, a statusTimer already at 0 also clears
                            // statusEffect. So statusEffect is zeroed on every frame once the timer
                            // has expired.
                            if (current.statusTimer == 0 || --current.statusTimer == 0) {
                                current.statusEffect = (short) 0;
                            }
                            engine.backdrop.drawStatus();
                        }
                        break;
                    } catch (Throwable th) {
                        break;
                    }
                case 2:
                    stopInPlace();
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
        if (edgeFighter.kind == 0 || edgeFighter.kind == 4 || edgeFighter.kind == 6
                || edgeFighter.kind >= 10) {
            reach = (reach << 1) / 3;
        }

        // Left bound check. A position exactly on cameraX + reach counts as touching the edge, so
        // it sets hitWall 1 and is rewritten. Only a fighter strictly to the right of the bound
        // gets hitWall 0. Example: cameraX 100 and reach 32 give a bound of 132, so a fighter at
        // 120 is moved to 132 with shift 12.
        if (GameCanvas.highHalf(edgeFighter.posX) > engine.cameraX + reach) {
            edgeFighter.hitWall = 0;
        } else {
            edgeFighter.hitWall = 1;
            final int bound = engine.cameraX + reach;
            final short shift = (short) (bound - GameCanvas.highHalf(edgeFighter.posX));
            // Only the highHalf part of posX is replaced. Whatever withHighHalf keeps in the other
            // part survives the clamp.
            edgeFighter.posX = GameCanvas.withHighHalf(edgeFighter.posX, engine.cameraX + reach);
            // A linked opponent is moved by the same shift, so the pair keeps its spacing while
            // one of them is clamped.
            if (edgeFighter.linkState != 0) {
                final Fighter opponent = edgeFighter.opponent;
                opponent.posX = GameCanvas.addHighHalf(edgeFighter.opponent.posX, shift);
            }
        }

        // The right check runs after the left one and can overwrite both hitWall and posX. If
        // the window is narrower than twice reach, the right bound decides the final position.
        // Example: cameraX 100 and reach 32 give a bound of 388, and a fighter at 395 gets shift
        // -7.
        if (GameCanvas.highHalf(edgeFighter.posX) >= 320 - reach + engine.cameraX) {
            edgeFighter.hitWall = 2;
            final int bound = 320 - reach + engine.cameraX;
            final short shift = (short) (bound - GameCanvas.highHalf(edgeFighter.posX));
            edgeFighter.posX = GameCanvas.withHighHalf(edgeFighter.posX, 320 - reach + engine.cameraX);
            if (edgeFighter.linkState != 0) {
                final Fighter opponent = edgeFighter.opponent;
                opponent.posX = GameCanvas.addHighHalf(edgeFighter.opponent.posX, shift);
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
        // finishBlockStep, 2 lieDown, 3 getUp and 4 standUp. Other values do nothing.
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

                // Action indexes 0 and 4 act at once. The others wait for wait to drain
                // first.
                if ((player.actionIndex != 0) && (player.actionIndex != 4) && (player.wait != 0)) {
                    player.wait--;
                    return;
                }
                engine.scrollCameraBy(player.actionIndex);

                finishBlockStep();
                return;
            case 8:
                finishBlockStep();
                return;
            case 9:
                engine.backdrop.lieDown();
                return;
            case 10:
                engine.backdrop.getUp();
                return;
            case 11:
                engine.backdrop.standUp();
            default:
        }
    }

    public final void resetToIdle() {
        final var player = engine.activeFighter;
        player.moveLocked = 1;
        player.moveStep = 1;
        player.phase = 0;
        player.substep = 0;
        // Velocity and timer only advance once wait is 0.
        if (player.wait == 0) {
            engine.applyVelocity(engine.activeFighter);
            tickTimer();
        }
    }

    /**
     * Per-frame step of the active fighter: action timer, landing check and
     * the follow-up for kinds 5 and 11.
     */
    public final void stepJumpFlight() {
        Fighter player = engine.activeFighter;

        // Only a non-zero timer is decremented, so stepFlag is set once, on the frame the timer
        // goes from 1 to 0. A timer already at 0 stays 0 and never sets it.
        if (player.actionTimer != 0 && --player.actionTimer == 0) {
            player.stepFlag = 1;
        }

        engine.applyVelocity(engine.activeFighter);

        if (player.velY < 0) {
            // A non-zero hasLanded result returns before tickTimer, so tickTimer is skipped on this
            // frame.
            if (engine.hasLanded() != 0) {
                player.moveLocked = 0;
                player.moveStep = 0;
                player.phase = 2;
                player.countdown = 7;
                player.airborne = 0;
                player.shiftFlag = 0;
                engine.playSound(player, 47);
                placeAt(5, 0);
                return;
            }

            // Kinds 5 and 11 may chain a follow-up once the recover timer has run out.
            if (player.canChain != 0 && player.hitCooldown == 0
                    && (player.kind == 5 || player.kind == 11)) {

                // cooldown counts down one per frame while the chain conditions hold. The
                // follow-up is only checked on a frame where it is already 0.
                if (player.cooldown != 0) {
                    player.cooldown--;
                } else {
                    // This is an unsigned compare of the 16-bit result, so a value with bit 15 set
                    // counts as 32768 or more and passes.
                    if ((GameCanvas.highHalf(player.posY) & 0xffff) >= 104) {
                        if (player.velX != 0) {
                            byte sign;
                            if ((sign = player.hitWall) != 0) {
                                // hitWall 1 gives side 0 and hitWall 2 gives side 1. Like the
                                // hasLanded case, this path returns before tickTimer.
                                player.facing = (byte) (sign - 1);
                                player.phase = 3;
                                player.actionCode = 6;
                                engine.playSound(player, 47);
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
    public final void stepFlightWithHold() {
        Fighter player = engine.activeFighter;

        // Kind 7 holding: either reset to idle or switch to state 4 and step once.
        if (player.kind == 7 && player.hasHold != 0) {
            if (engine.evaluateHold() < 0) {
                // After resetToIdle the step below still runs once.
                resetToIdle();
            } else {
                player.moveLocked = 1;
                player.moveStep = 1;
                player.phase = 4;
                // This branch steps the fighter here and returns, so it steps once in one call.
                stepJumpFlight();
                return;
            }
        }

        // Shared post-step bookkeeping (every frame).
        stepJumpFlight();
    }

    /** finish a block step: settle, then either bank a win or resolve the collision. */
    private void finishBlockStep() {
        Fighter player = engine.activeFighter;

        engine.settleStep();

        // A non-zero restart leaves state, countdown and the position handling untouched.
        if (player.inFlight != 0) return;

        player.phase++;
        player.countdown = 10;

        // Negative position: bank a win and fall back to the resting state.
        if (player.health < 0) {
            // Overrides the increment above with state 0, so only non-negative positions keep
            // state + 1 and reach advanceCollision.
            player.wins++;
            player.stateId = 1;
            player.phase = 0;
            player.substep = 0;
            player.moveLocked = 0;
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
    public final void pushApart() {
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

        if (engine.overlapX != 0) {
            engine.hitFlag = 1;
        }

        // Deltas below -8 are clamped to -8.
        int delta;
        // Worked values: -12 gives (-4 & 0xffff) = 65532 > 16, so -8; -5 gives 3 and is kept.
        // Without the overlapX < 0 test, any delta of 9 or more (9 + 8 = 17) would also be
        // clamped.
        if ((engine.overlapX + 8 & 0xffff) > 16 && engine.overlapX < 0) {
            delta = -8;
        } else {
            delta = engine.overlapX;
        }

        // combined hit flags of both fighters
        int combinedFlags = engine.playerOne.airborne | engine.playerTwo.airborne;
        if (combinedFlags != 0) {
            if (engine.playerTwo.hitWall == 0) {
                if (engine.playerOne.hitWall == 0) {
                    // both flagged → camera move only when both have vertical speed
                    if ((engine.playerOne.airborne & engine.playerTwo.airborne) != 0) {
                        if (engine.playerOne.velX != 0 && engine.playerTwo.velX != 0) {
                            engine.pushByOverlap();
                        } else {
                            shiftBoth(delta);
                        }
                    } else {
                        shiftBoth(delta);
                    }
                } else {
                    int sideOne = engine.getYOffset(engine.playerOne);
                    if (engine.playerTwo.hitWall == 0) {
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
                if (engine.playerOne.hitWall == 0) {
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
                        // With both hitWall values non-zero, the position is adjusted only when
                        // both getYOffset results are equal.
                        adjustPosition(sideOne, delta);
                    }
                }
            }
        } else {
            engine.pushByOverlap();
        }
    }

    // Picks the next decision code for the active fighter; returns 0 when nothing is to be done.
    private byte selectMode() {
        Fighter player = engine.activeFighter;

        // A turn owner is already set.
        if (engine.roundWinner != 0) {
            // Return 1 makes the caller dispatch on decision; return 0 makes stepNormalMove clear the
            // phase and go back to state 0 instead.
            player.nextAction = 1;
            return 1;
        }

        if (engine.takeKnockdownRequest() != 0) {
            player.nextAction = 6;
            return 1;
        }

        if (player.lastDir != player.facing) {
            player.nextAction = 2;
        } else if (player.mode != 0) {
            if (engine.wantsJump() != 0) {
                player.nextAction = 4;
            } else {
                player.nextAction = 5;
                // decision is already written when 0 is returned, so the field changes even when
                // the caller treats the input as unmatched.
                if ((2 & player.keysHeld) != 0) return 0;
            }
        } else {
            if ((2 & player.keysHeld) != 0) {
                player.nextAction = 3;
            } else {
                player.nextAction = 4;
                if (engine.wantsJump() == 0) return 0;
            }
        }
        return 1;
    }

    // runs the action chosen by selectMode
    private void dispatchMode() {
        Fighter player = engine.activeFighter;

        switch (player.nextAction) {
            case 0:
                // selectMode never stores 0, so this case runs only for a decision value set
                // outside selectMode.
                returnToStance();
                break;

            case 1:
                engine.stateMachine.resetCounters();
                break;

            case 2:
                engine.stateMachine.handleInput();
                break;

            case 3:
                engine.stateMachine.handleHoldCheck();
                break;

            case 4:
                engine.startJump();
                break;

            case 5:
                player.idleFrames = 0;
                player.stateId = 1;
                player.phase = 1;
                player.moveStep = 0;
                player.substep = 0;
                placeAt(3, 0);
                runCrouch();
                break;

            case 6:
                restartLoop();
                break;
        }
    }

    /** clear the idle counter, then re-run the engine loop. */
    private void restartLoop() {
        engine.activeFighter.idleFrames = 0;
        runLoop();
    }

    /**
     * Decision main loop: dispatches on the active fighter's order flag and
     * route selector, and runs again while the repeat flag is set.
     */
    public final void runLoop() {
        // Read once: hasOrder and routeSelector come from the fighter active on entry, while the
        // active fighter is re-read from the engine on each pass.
        Fighter player = engine.activeFighter;

        do {
            // Cleared at the start of each pass, so a pass repeats only if a callee sets
            // repeatFlag. A continue in a do-while still tests that condition, so it does not
            // restart the loop unconditionally.
            engine.repeatFlag = 0;

            if (player.hasOrder != 0) {
                Fighter active;

                if ((active = engine.activeFighter).startupGate == 0) {
                    // startupGate acts as a gate here: the runFrame path runs only while it is still
                    // 0.
                    active.startupGate++;

                    if (active.stage == 16 && active.cards == 0) {
                        engine.enterKnockdown();
                        continue;
                    }

                    engine.stateMachine.runFrame();

                    // A negative countdown skips applyActionState; zero or positive falls through
                    // to it.
                    if (active.countdownTimer < 0) {
                        engine.enterKnockdown();
                        continue;
                    }
                }

                engine.stateMachine.applyActionState(active);
                continue;
            }

            // main dispatch — selector 0 / 1
            switch (player.routeSelector) {
                case 0: 
                    {
                        Fighter active;

                        if ((active = engine.activeFighter).startupGate == 0) {
                            active.startupGate++;
                            active.timer2 = 0;
                            engine.stateMachine.runFrame();

                            // A non-zero countdown is cleared and startupGate is bumped a second
                            // time, ending at 2. Route 0 then applies state instead of running the
                            // state machine's frame; route 1 below does the reverse.
                            if (active.countdownTimer != 0) {
                                active.countdownTimer = 0;
                                active.startupGate++;
                                engine.stateMachine.applyState();
                                break;
                            }
                        }

                        engine.stateMachine.runFrame();
                        break;
                    }

                case 1:
                    {
                        Fighter active;

                        if ((active = engine.activeFighter).startupGate == 0) {
                            active.startupGate++;
                            active.timer2 = 0;
                            engine.stateMachine.runFrame();

                            if (active.countdownTimer != 0) {
                                active.countdownTimer = 0;
                                active.startupGate++;
                                engine.stateMachine.runFrame();
                                break;
                            }
                        }

                        engine.stateMachine.applyState();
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
        if (GameCanvas.highHalf(fa.posX) < GameCanvas.highHalf(fb.posX)) {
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
        int restartMask = (player.velX < 0) ? 0 : 255;

        // Step the velocity and take the sign mask of the result.
        int newVelocity = player.velX - player.accelX;
        // The two masks are equal exactly when the sign crossed. A non-negative velocity turning
        // negative gives 255 and 255; a negative one turning zero or positive gives 0 and 0. For
        // example, velX 3 with accelX 5 gives -2, which is stopped at 0, while -3 with
        // -1 gives -2, which is kept.
        int signMask    = (newVelocity < 0) ? 255 : 0;

        // Sign changed → stop.
        if ((restartMask ^ signMask) == 0) {
            newVelocity = 0;
        }

        // Store the velocity and add it to the fixed-point position.
        player.velX = (short) newVelocity;
        // The velocity is shifted left 8 bits, so -2 subtracts 512 from posX. The short cast
        // above keeps only the low 16 bits of the difference.
        player.posX += player.velX << 8;

        // Return 1 if still moving, 0 if settled.
        return (player.velX != 0) ? (byte) 1 : (byte) 0;
    }

    /**
     * Keeps the 0x3f3 bits of a mask and swaps bits 2 and 3.
     */
    private static short mirrorKeys(short mask) {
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
     * opponent stands at smaller x, so that bit 2 always points toward the opponent.
     */
    public final void updateRelativeKeys() {
        Fighter one = engine.playerOne;
        Fighter two = engine.playerTwo;

        short oneA = one.keysHeld;
        short oneB = one.hitMaskB;
        // Strict compares in both directions: equal positions mirror neither fighter, and at most
        // one fighter is mirrored.
        boolean flip = GameCanvas.highHalf(two.posX) < GameCanvas.highHalf(one.posX);
        if (flip) {
            oneA = mirrorKeys(oneA);
            oneB = mirrorKeys(oneB);
        }
        one.relativeKeys = oneA;
        one.cachedMaskB = oneB;

        short twoA = two.keysHeld;
        short twoB = two.hitMaskB;
        flip = GameCanvas.highHalf(one.posX) < GameCanvas.highHalf(two.posX);
        if (flip) {
            twoA = mirrorKeys(twoA);
            twoB = mirrorKeys(twoB);
        }
        two.relativeKeys = twoA;
        two.cachedMaskB = twoB;
    }

    // player -> phase-2 state with animation 47, AI -> state machine reset and fall, then the loop
    final void returnToLanding() {

        Fighter player;
        if ((player = engine.activeFighter).isPlayer != 0) {
            player.idleFrames = 0;
            player.moveLocked = 0;
            player.moveStep = 0;
            player.stateId = 2;
            player.phase = 2;
            player.substep = 0;
            player.countdown = 7;
            player.airborne = 0;
            player.hitCooldown = 0;
            engine.playSound(player, 47);
            placeAt(5, 0);
        } else {
            player.idleFrames = 0;
            engine.stateMachine.resetState();
            engine.stateMachine.enterLandingState();
            engine.refreshBlock();
            runLoop();
        }
    }

    // player -> clear to phase 0, AI -> state machine reset and stance, then the loop
    public final void returnToStance() {
        Fighter player;

        if ((player = engine.activeFighter).isPlayer != 0) {
            player.idleFrames = 0;
            beginState();
            player.pose |= 2;
            // Copied after bit 1 is set, so lastPose includes that bit.
            player.lastPose = player.pose;
            player.moveLocked = 0;
            player.moveStep = 0;
            player.stateId = 0;
            player.phase = 0;
            player.substep = 0;
            player.hitCooldown = 0;
            runStance();
        } else {
            player.idleFrames = 0;
            engine.stateMachine.resetState();
            engine.stateMachine.enterStance();
            engine.refreshBlock();
            runLoop();
        }
    }

    // player -> phase 1 with placeAt(2, 2), AI -> state machine reset and standing, then the loop
    public final void returnToCrouch() {
        Fighter player;

        if ((player = engine.activeFighter).isPlayer != 0) {
            player.idleFrames = 0;
            player.stateId = 1;
            player.moveLocked = 0;
            player.moveStep = 0;
            player.phase = 0;
            player.substep = 0;
            placeAt(2, 2);
            runCrouch();
        } else {
            player.idleFrames = 0;
            engine.stateMachine.resetState();
            engine.stateMachine.enterCrouchState();
            engine.refreshBlock();
            runLoop();
        }
    }

    /**
     * Makes the given fighter the owner of the next turn.
     */
    private void setRoundWinner(Fighter who) {
        // Adding 1 keeps 0 free to mean no owner, which selectMode and decideRound test.
        engine.roundWinner = (byte) (who.playerIndex + 1);
        who.roundsWon++;

        // remember whether the owner is player-driven
        engine.playerTurn = (byte) who.isPlayer;
        engine.winnerSide = who.playerIndex;
    }

    /**
     * Turn-order resolver: decides which fighter owns the next turn.
     */
    public final void decideRound() {
        engine.tickRoundClock();

        // An owner is already set.
        if (engine.roundWinner != 0) {
            if ((engine.playerOne.spawned & engine.playerTwo.spawned) != 0) {
                engine.bothSpawned = 1;
            }
            return;
        }

        // Level flag set → the fighter with the larger position goes first.
        if (engine.timeUp != 0) {
            engine.playerOne.winOrder = engine.playerOne.health;
            engine.playerTwo.winOrder = engine.playerTwo.health;
            // Ties go to playerOne.
            if (engine.playerOne.winOrder >= engine.playerTwo.winOrder) {
                setRoundWinner(engine.playerOne);
            } else {
                setRoundWinner(engine.playerTwo);
            }
            return;
        }

        // When both positions are non-negative, no owner is set in this call.
        if (engine.playerTwo.health >= 0) {
            if (engine.playerOne.health < 0) {
                engine.logMove(engine.playerTwo, (byte) -3);
                setRoundWinner(engine.playerTwo);
            }
            return;
        }

        if (engine.playerOne.health >= 0) {
            engine.logMove(engine.playerOne, (byte) -3);
            setRoundWinner(engine.playerOne);
            return;
        }

        // Both negative: log playerTwo and mark the round a double knock-out (roundWinner -1), which
        // no fighter owns.
        engine.logMove(engine.playerTwo, (byte) -3);
        engine.roundWinner = -1;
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

        // The linked fighter's sprite is cleared only when timeUp is exactly 1.
        if (engine.timeUp == 1 && player.linked.stateId != 7) {
            player.linked.spriteId = 0;
        }

        if (player.kind == 7) {
            // 5242880 is 0x500000, that is 80 << 16.
            player.posY = 5242880;
        }

        // Kinds 2, 1 and 5 as playerOne trigger the idle hook.
        if (player.kind == 2 && player == engine.playerOne) {
            GameCanvas.idleHookB();
        }
        if (player.kind == 1 && player == engine.playerOne) {
            GameCanvas.idleHookB();
        }

        if (player.kind == 5 && player == engine.playerOne) {
            GameCanvas.idleHookB();
        }

        // Mark seeded → skip on next call.
        player.spawned = 1;
    }

    /**
     * Dispatch the state machine of the active fighter by input mode and state.
     */
    private void stepNormalMove() {
        Fighter fighter;

        // delay timer running → only count it down
        if ((fighter = engine.activeFighter).wait != 0) {
            // Returns before state[5] and the state switch, so state[5] pauses while the
            // delay runs.
            fighter.wait--;
            return;
        }

        // state[5] counts down only while non-zero
        if (fighter.state[5] != 0) fighter.state[5]--;

        switch (fighter.mode) {

            // mode 0
            case 0: {
                Fighter f1;
                switch ((f1 = engine.activeFighter).phase) {
                    
                    // stage 0: animation by stance, then code 32 or 33
                    case 0:
                        // stance & 3 selects animation 37 to 40.
                        engine.playSound(null, 37 + (f1.variant & 3));
                        if (f1.stance != 0) {
                            emitCode(33);
                        } else {
                            emitCode(32);
                        }
                        // The state-0 branches return before tickTimer; only state 1 and unlisted
                        // states reach it.
                        return;

                    // stage 1: act on matching input
                    case 1:
                        // A negative frameCode (sign bit set) skips matching and resets the
                        // fighter.
                        if (f1.frameCode >= 0) {
                            if (hasMatchBits() != 0) {
                                // Without a decision, mode 0 clears the phase, while mode 1 below
                                // copies the stance into action instead.
                                if (selectMode() == 0) {
                                    setGroupColumn();
                                    f1.phase = 0;
                                } else {
                                    dispatchMode();
                                }
                            }
                        } else {
                            returnToStance();
                        }
                        break;
                }
                tickTimer();
                return;
            }

            // mode 1
            case 1: {
                Fighter f1;
                switch ((f1 = engine.activeFighter).phase) {
                    
                    // stage 0: animation by stance, then code 34 or 35
                    case 0:
                        engine.playSound(null, 37 + (f1.variant & 3));
                        if (f1.stance == 0) {
                            emitCode(34);
                        } else {
                            emitCode(35);
                        }
                        return;

                    // stage 1: act on matching input
                    case 1:
                        if (f1.frameCode >= 0) {
                            if (hasMatchBits() != 0) {
                                if (selectMode() == 0) {
                                    setCodeBits();
                                    f1.phase = 0;
                                } else {
                                    dispatchMode();
                                }
                            }
                        } else {
                            returnToCrouch();
                        }
                        break;
                }
                tickTimer();
                return;
            }

            case 2:
                emitCode(0);
                return;

            // mode 3: kind 0 runs its own two stages, other kinds use startRisingThrow
            case 3: {
                Fighter f1;
                // Kind-0 states other than 0 and 1 do nothing.
                if ((f1 = engine.activeFighter).kind == 0) {
                    switch (f1.phase) {
                        case 0:
                            f1.phase++;
                            placeAt(42, f1.action);
                            return;

                        case 1:
                            stepThrow();
                            return;
                    }
                } else {
                    startRisingThrow();
                }
                return;
            }
        }
    }

    /**
     * Runs the three pattern scanners of the active fighter and starts the
     * buffers of every pattern that fired.
     */
    public final void scanPatterns() {
        short[] downForwardPunch = {2, 2, 4, 112};
        
        // Each motion holds three mask nibbles for stages 0 to 2, then the input bits that fire
        // it. 112 is bits 4 to 6 and 896 is bits 7 to 9.
        short[] downBackKick = {2, 2, 8, 896};

        short[] forwardDownPunch = {4, 4, 2, 112};

        byte[] windows = {
            10, 8, 8, 11, 8, 8, 9, 8,
            9, 8, 8, 10, 8, 8, 11, 13,
            8, 15, 9, 8, 10, 12, 8, 8,
            11, 8, 9, 8, 14, 12, 8, 10
        };

        Fighter fighter;
        
        // Already seeded → skip.
        if ((fighter = engine.activeFighter).spawned != 0) return;

        // pattern 1
        engine.heldKeys = 1;
        engine.viewportY = 2;
        // The scan order is 1, 2, 0, so when several patterns fire, state[3] ends on the last:
        // 2 beats 1, and 0 beats both only when there is no cache. startPatternSpecial still runs for
        // every pattern whose block it reached. The counter is passed by value.
        scanPattern(downBackKick, windows, fighter.patterns[1], fighter.state[9]);
        if (fighter.patterns[1][2] != 0) {
            fighter.state[3] = 1;
            startPatternSpecial(fighter.patterns[1]);
        }

        // pattern 2
        engine.heldKeys = 0;
        engine.viewportY = 4;
        scanPattern(forwardDownPunch, windows, fighter.patterns[2], fighter.state[10]);
        if (fighter.patterns[2][2] != 0) {
            fighter.state[3] = 2;
            startPatternSpecial(fighter.patterns[2]);
        }

        // pattern 0
        engine.heldKeys = 0;
        engine.viewportY = 0;
        scanPattern(downForwardPunch, windows, fighter.patterns[0], fighter.state[11]);
        if (fighter.patterns[0][2] != 0) {
            // only when no cache is set
            if (fighter.linked == null) {
                fighter.state[3] = 0;
                startPatternSpecial(fighter.patterns[0]);
            }
        }
       
        // pattern 0's fired flag is always cleared.
        fighter.patterns[0][2] = 0;
    }

    /**
     * State machine of the active fighter by mode (state[3] for players,
     * the crouch flag otherwise) and state.
     */
    public final void stepSpecialMove() {
        Fighter fighter;

        int band;
        if ((fighter = engine.activeFighter).isPlayer != 0) {
            // For players the mode is the pattern index that scanPatterns left in state[3].
            band = fighter.state[3];
        } else {
            band = fighter.stance;
        }

        // players: while the delay timer runs, only count it down
        if (fighter.isPlayer != 0 && fighter.wait != 0) {
            // Non-players ignore wait here.
            fighter.wait--;
            return;
        }

        // mode 0
        if (band == 0) {
            switch (fighter.phase) {
                case 0: engine.startSpecialMove2(); return;
                case 1: engine.fireProjectile();    return;
                case 2:
                    if (engine.tickRecovery() == 0) {
                        if (fighter.isPlayer != 0) {
                            returnToStance();
                        } else {
                            engine.stateMachine.releaseHold();
                        }
                    }
                    return;
            }
            return;
        }

        // mode 1
        if (band == 1) {
            switch (fighter.phase) {
                case 0: engine.startWalk();  return;
                case 1: engine.updateWalk(); return;
                case 2:
                    if (fighter.isPlayer != 0) {
                        returnToStance();
                    } else {
                        engine.stateMachine.releaseHold();
                    }
                    return;
            }
            return;
        }

        // other modes
        switch (fighter.phase) {
            // Every band other than 0 and 1 uses the slide handlers.
            case 0: engine.startSlide();  return;
            case 1: engine.updateSlide(); return;
            case 2:
                if (fighter.isPlayer != 0) {
                    returnToStance();
                } else {
                    engine.stateMachine.releaseHold();
                }
                return;
        }
    }

    // copies the held keys into heldKeys and returns the buttons newly pressed
    private int readButtons() {
        Fighter player = engine.activeFighter;

        engine.heldKeys = player.keysHeld;

        // 0x3f0 keeps bits 4 to 9, the same bits hasMatchBits tests.
        return player.inputEdge & 0x3f0;
    }

    // was the button of the current strength and group newly pressed?
    private int hasMatchBits() {
        short[] buttonBits = {16, 32, 64, 128, 256, 512};

        Fighter player;

        // gate 1: low frameCode byte must be non-zero
        if (0 == ((player = engine.activeFighter).frameCode & 0xff)) return 0;

        // gate 2: key 7 must be clear
        if (0 != player.cursor.state[7]) return 0;

        // index by strength, offset by the button group
        byte button = player.variant;
        // The index is the strength, plus 3 for the kicks (stance 1). For example, strength 1
        // tests 32 for a punch and 256 for a kick.
        if (player.stance != 0) button += 3;

        if (((buttonBits[button] & 0xffff) & player.inputEdge) == 0) return 0;

        return 1;
    }

    // default idle animation code 0x28
    public final void setWaitState() {
        Fighter player;
        (player = engine.activeFighter).countdown = 40;
    }

    // crouching forces stance 2; the stance becomes the move style
    private int setCodeBits() {
        if (engine.activeFighter.stance != 0) {
            engine.activeFighter.variant = 2;
        }

        // Runs after the crouch override, so a crouching fighter always gets action 2. The
        // return value is always 1.
        engine.activeFighter.action = engine.activeFighter.variant;

        return 1;
    }

    // advance the state, then place the given code with the move style.
    private void emitCode(int methodId) {
        Fighter p;

        (p = engine.activeFighter).phase++;

        // state is advanced first, so placeAt sees the new state.
        placeAt(methodId, p.action);
    }

    // kind-0 follow-up once the placement has been made.
    public final void stepThrow() {
        Fighter p;

        switch ((p = engine.activeFighter).substep) {

            // on a frame event: the throw's hit, with the opponent turned to the other side
            case 0:
                if (0 != (p.frameCode & 0xff)) {
                    // side ^ 1 flips only bit 0. tickTimer runs whether or not input arrived.
                    engine.throwHit(0, p.facing ^ 1, 13);
                    p.substep++;
                }

                tickTimer();
                return;

            case 1:
                if (p.isPlayer != 0) {
                    flipAndRetry();
                } else {
                    engine.stateMachine.faceDirection();
                }
                return;
        }
    }

    // non-zero kind: set up the counters and place code 42, then hand off
    public final void startRisingThrow() {
        Fighter player;
        switch ((player = engine.activeFighter).phase) {

            case 0:
                player.phase++;

                // counters 12, 14, 15; counter 12 is negated for side 1
                player.state[12] = 294912;
                // Any non-zero side negates counter 12, so 294912 (0x48000) becomes -294912.
                // 131072 is 0x20000 and -8192 is -0x2000.
                if (player.facing != 0) {
                    player.state[12] = -player.state[12];
                }
                player.state[14] = 131072;
                player.state[15] = -8192;

                placeAt(42, player.action);
                return;

            // players go on with stepRisingThrow; others pick by kind
            case 1: {
                Fighter fighter;

                if ((fighter = engine.activeFighter).isPlayer != 0) {
                    stepRisingThrow();
                    return;
                }

                if ((fighter = engine.activeFighter).kind == 0) {
                    stepThrow();
                } else {
                    stepRisingThrow();
                }
                return;
            }

            default:
                return;
        }
    }

    // four-step follow-up for non-zero kinds.
    public final void stepRisingThrow() {
        Fighter fighter;

        switch ((fighter = engine.activeFighter).substep) {
            // wait for the input to be released
            case 0:
                if (0 == (fighter.frameCode & 0xff)) {
                    fighter.substep++;
                }
                tickTimer();
                return;

            // on a frame event: the throw's hit, with the opponent turned to the other side
            case 1: {
                if (engine.risingThrowFlight() < 0) {
                    // The hasLanded result is ignored here; state 2 advances only when hasLanded
                    // returns non-zero.
                    engine.hasLanded(); 
                }

                if (0 != (fighter.frameCode & 0xff)) {
                    engine.throwHit(0, fighter.facing ^ 1, 13);
                    fighter.substep++;
                }
                tickTimer();
                return;
            }

            case 2:
                // State 2 returns without tickTimer on every path.
                if (engine.risingThrowFlight() >= 0) return;
                if (engine.hasLanded() == 0) return;
                fighter.substep++;
                return;

            case 3:
                if (fighter.isPlayer != 0) {
                    flipAndRetry();
                } else {
                    engine.stateMachine.faceDirection();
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

        if ((player = engine.activeFighter).frameCode < 0) {
            player.facing ^= 1;

            // Keeps lastDir equal to side, so selectMode does not pick decision 2 because of
            // the flip itself.
            player.lastDir = player.facing;
            returnToStance();
        } else {
            tickTimer();
        }
    }

    /**
     * Steps one input pattern scanner; counterBlock[0] is the stage,
     * counterBlock[1] the countdown and counterBlock[2] the fired flag.
     */
    private void scanPattern(short[] motion, byte[] windows,
                             byte[] counterBlock, int slot) {
        Fighter player = engine.activeFighter;

        // counterBlock must be one of player.patterns[0..2], matched by identity and not by
        // contents. Otherwise the search below ends at -1 and indexing shortcutKeys throws. Pattern 0
        // maps to 4096 (bit 12), pattern 1 to 16384 (bit 14) and pattern 2 to 8192 (bit 13).
        int[] shortcutKeys = {4096, 16384, 8192};

        // index of counterBlock among the fighter's patterns
        int patternIndex = 2;
        while (patternIndex >= 0 && counterBlock != player.patterns[patternIndex]) patternIndex--;

        // direct trigger through the input word
        if ((player.inputEdge & shortcutKeys[patternIndex]) != 0 && engine.shouldWait() == 0
                && player.state[5] != 0) {
            // The direct trigger bypasses the stage sequence and leaves counterBlock[0] and [1] as
            // they were. It needs state[5] non-zero, which stepNormalMove counts down only on
            // frames without a delay.
            player.moveLocked = 1;
            counterBlock[2] = 1;
            player.variant = 1;
            return;
        }

        switch (counterBlock[0]) {

            // stage 0: mask must match motion[0]
            case 0:
                // relativeKeys is the mask updateRelativeKeys produced, so motion is in that frame:
                // when the masks were flipped, a raw 8 compares as 4 and a raw 4 as 8.
                if ((player.relativeKeys & 0xf) != motion[0]) {
                    counterBlock[0] = 0;
                    counterBlock[2] = 0;
                    return;
                }
                counterBlock[0]++;
                drawPatternWindow(windows, counterBlock);
                return;

            // stage 1: countdown, mask must match motion[1]
            case 1:
                // The countdown is decremented before the test, so a stage given 12 calls expires
                // on the 12th. A counter of 0 on entry goes to -1 and only reaches 0 again after
                // wrapping, 256 calls later.
                if (--counterBlock[1] == 0) {
                    counterBlock[0] = 0;
                    counterBlock[2] = 0;
                    return;
                }
                if ((player.relativeKeys & 0xf) == motion[1]) {
                    counterBlock[0]++;
                    drawPatternWindow(windows, counterBlock);
                }
                return;

            // stage 2: countdown, mask must match motion[2], input bits from motion[3]
            case 2: {
                if (--counterBlock[1] == 0) {
                    counterBlock[0] = 0;
                    counterBlock[2] = 0;
                    return;
                }
                if ((player.relativeKeys & 0xf) == motion[2]) {
                    short bits;
                    if ((bits = (short) (motion[3] & 0xffff & player.inputEdge)) != 0) {
                        // Matching input bits while still in stage 2 fire at once, skipping stage
                        // 3.
                        tryFirePattern(counterBlock, slot);
                    } else {
                        // advance and rearm the countdown.
                        counterBlock[0]++;
                        // Rearmed to 12, stage 3 checks the input bits on its next 11 calls;
                        // the 12th call decrements to 0 and resets the scanner first.
                        counterBlock[1] = 12;
                    }
                }
                return;
            }

            // stage 3: countdown, fire on the input bits from motion[3]
            case 3: {
                if (--counterBlock[1] == 0) {
                    counterBlock[0] = 0;
                    counterBlock[2] = 0;
                    return;
                }
                short bits;
                if ((bits = (short) (motion[3] & 0xffff & player.inputEdge)) != 0) {
                    tryFirePattern(counterBlock, slot);
                }
                return;
            }
        }
    }

    private void tryFirePattern(byte[] counterBlock, int slot) {
        short[] thresholds = new short[]{0, 2, 4};
        Fighter fighter = engine.activeFighter;
        // The state slot is marked before the early returns, so it is set even when nothing else
        // happens
        fighter.state[slot] = 1;
        if (engine.shouldWait() != 0 || fighter.state[5] == 0) {
            return;
        }
        engine.checkMoveFlags();
        // The strength (variant) indexes thresholds, so it must be 0, 1 or 2, giving thresholds 0, 2
        // and 4 against counterBlock[1]
        if (thresholds[fighter.variant] < counterBlock[1]) {
            counterBlock[2] = 1;
            return;
        }
        counterBlock[0] = 0;
        counterBlock[2] = 0;
    }

    private void drawPatternWindow(byte[] windows, byte[] counterBlock) {
        // nextInt() & 31 gives 0 to 31, so windows needs at least 32 entries. The result plus 3 is
        // cut to a byte
        counterBlock[1] = (byte) (windows[engine.random.nextInt() & 31] + 3);
    }

    private void startPatternSpecial(byte[] counterBlock) {
        Fighter fighter = engine.activeFighter;
        fighter.stateId = 6;
        fighter.variant = 1;
        fighter.phase = 0;
        fighter.substep = 0;
        fighter.state[5] = 5;
        counterBlock[2] = 0;
        fighter.engaged = 1;
        engine.markMoved();
    }

    public final int tryStartSlide() {
        Fighter fighter = engine.activeFighter;
        if (fighter.isPlayer == 0) {
            GameCanvas gameCanvas = engine;
            // The key action is 37 plus the low two bits of stance, so it falls between 37 and 40
            gameCanvas.playSound(null, 37 + (fighter.variant & 3));
        }
        int animIndex;
        if (fighter.stance != 0) {
            fighter.action = 5;
            animIndex = 33;
        } else {
            fighter.action = 1;
            animIndex = 32;
        }
        // Under isPlayer the slide only sets mode 0 and reports 1. Otherwise it advances
        // the phase, places the animation and reports 0
        if (fighter.isPlayer != 0) {
            fighter.mode = 0;
            return 1;
        }
        fighter.phase++;
        placeAt(animIndex, fighter.action);
        return 0;
    }

    public final int pickAirMove() {
        Fighter fighter = engine.activeFighter;
        // state[5] stays 5 when the distance check fails and is cleared to 0 only on success
        fighter.state[5] = 5;
        if (readButtons() == 0) {
            return 0;
        }
        engine.checkMoveFlags();
        fighter.state[5] = 0;
        int animIndex;
        if (fighter.stance == 0) {
            fighter.variant = 0;
            animIndex = 36;
        } else {
            fighter.variant = 1;
            animIndex = 37;
        }
        // The action is stance * 2 + 1, so stance 0 gives action 1 and stance 1 gives action 3
        int actionIndex = fighter.variant << 1;
        fighter.action = (byte) (actionIndex + 1);
        placeAt(animIndex, actionIndex + 1);
        GameCanvas gameCanvas = engine;
        gameCanvas.playSound(null, 37 + (fighter.variant & 255 & 3));
        return 1;
    }

    public final int pickStandMove() {
        Fighter fighter = engine.activeFighter;
        // state[5] stays 5 when the distance check fails
        fighter.state[5] = 5;
        if (readButtons() == 0) {
            return 0;
        }
        fighter.mode = 0;
        engine.checkMoveFlags();
        Fighter current = engine.activeFighter;
        boolean countered;
        if (current.kind == 0 && current.stance == 1) {
            countered = false;
        } else if ((engine.heldKeys &= 12) == 0) {
            countered = false;
        } else {
            current.boxX = -24;
            current.boxY = 53;
            current.boxW = 24;
            current.boxH = 16;
            if (engine.opponentInBox((byte) 0) == 0) {
                countered = false;
            } else {
                // Facing follows flag bit 4, and side follows kind: 0 for kind 0, 1 otherwise
                if ((current.keysHeld & 4) != 0) {
                    current.facing = 1;
                } else {
                    current.facing = 0;
                }
                if (current.kind == 0) {
                    current.stance = 0;
                } else {
                    current.stance = 1;
                }
                countered = true;
            }
        }
        if (countered) {
            current.mode = 3;
            current.state[5] = 0;
            // The action takes the side just set, so it is 0 or 1
            current.action = current.stance;
        } else if (tryStartSlide() == 0) {
            return 0;
        }
        return 1;
    }

    public final int pickCrouchMove() {
        Fighter fighter = engine.activeFighter;
        fighter.state[5] = 5;
        if (readButtons() == 0) {
            return 0;
        }
        fighter.mode = 1;
        engine.checkMoveFlags();
        return setCodeBits();
    }

    private void dispatchState() {
        Fighter activeFighter = engine.activeFighter;
        // While wait is nonzero the action is not run; each tick spends one count and keeps
        // state[0] set
        if (activeFighter.wait != 0) {
            activeFighter.wait--;
            activeFighter.state[0] = 1;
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
                        if ((activeFighter.frameCode & 65535) == 32768) {
                            // The position moves 26 in the high half toward the new facing, so 100
                            // becomes 126 when facing turns to 1
                            activeFighter.facing ^= 1;
                            if (activeFighter.facing != 0) {
                                activeFighter.posX = GameCanvas.withHighHalf(activeFighter.posX, GameCanvas.highHalf(activeFighter.posX) + 26);
                            } else {
                                activeFighter.posX = GameCanvas.withHighHalf(activeFighter.posX, GameCanvas.highHalf(activeFighter.posX) - 26);
                            }
                            returnToStance();
                            break;
                        }
                        tickTimer();
                        break;
                    } else if ((activeFighter.frameCode & 255) != 0) {
                        activeFighter.phase++;
                        engine.throwHit(0, activeFighter.facing ^ 1, 14);
                        if (activeFighter == engine.playerOne) {
                            GameCanvas.idleHookB();
                        }
                    }
                    tickTimer();
                    break;
                } else {
                    activeFighter.phase++;
                    if ((activeFighter.renderFlags & 8) == 0) {
                        activeFighter.lastDir ^= 1;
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
        } else if ((fighter.frameCode & 255) != 0 && fighter.cursor.state[7] == 0 && selectMode() != 0 && readInput(fighter.state[2] & 1008) != 0) {
            // The flag is set after readInput has consumed it, so the next readInput, inside
            // dispatchMode, reads the buffered state[2]
            fighter.state[3] = 1;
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
                if ((fighter.frameCode & 255) == 2) {
                    fighter.phase++;
                    engine.playSound(fighter, 47);
                }
                tickTimer();
                break;
            }
            case 2: {
                if (fighter.state[0] != 0) {
                    enterFallState();
                    break;
                }
                // facing + 1 selects bit 1 when facing is 0 and bit 2 when it is 1, the wall on
                // the facing side. Contact skips phase 3 and goes to phase 4
                if ((fighter.hitWall & fighter.facing + 1) != 0) {
                    fighter.phase += 2;
                } else {
                    if (engine.forceFall != 0) {
                        enterFallState();
                        break;
                    }
                    fighter.state[9]--;
                    if (fighter.state[9] == 0) {
                        fighter.phase += 2;
                    }
                }
                GameCanvas.moveByVelocity(engine.activeFighter);
                break;
            }
            case 4: {
                fighter.airborne = 0;
                if ((fighter.frameCode & 32768) != 0) {
                    fighter.velX = 0;
                    fighter.airborne = 0;
                    fighter.state[0] = 0;
                    returnToStance();
                    break;
                }
                tickTimer();
                break;
            }
            case 1: {
                if (fighter.state[0] != 0) {
                    fighter.phase++;
                    break;
                }
                fighter.state[9]--;
                if (fighter.state[9] == 0) {
                    fighter.phase++;
                    // Phase 1 lasts 10 ticks from phase 0's reload, and phase 2 then gets up to 40
                    fighter.state[9] = 40;
                    fighter.state[0] = 0;
                }
                GameCanvas.moveByVelocity(engine.activeFighter);
                break;
            }
            case 0: {
                if (fighter.state[0] != 0) {
                    enterFallState();
                    break;
                }
                if ((fighter.frameCode & 255) == 1) {
                    fighter.phase++;
                    engine.markMoved();
                    fighter.velY = 0;
                    fighter.airborne = 1;
                    fighter.state[0] = 0;
                    fighter.state[6] = 0;
                    fighter.state[7] = 45;
                    fighter.state[9] = 10;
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
                // This requires bit 15 set and bits 8 to 14 clear in input
                if ((fighter.frameCode & 65280) == 32768) {
                    fighter.phase++;
                    engine.markMoved();
                    // The lock phase counts down from 15 ticks
                    fighter.state[11] = 15;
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
                if (activeFighter.frameCode == 4 && activeFighter.frameTimer == 1 && activeFighter == engine.playerOne) {
                    GameCanvas.idleHookB();
                }
                if (engine.roundOver == 0) {
                    if (engine.takeKnockdownRequest() != 0) {
                        restartLoop();
                        break;
                    }
                    byte bitIndex = findBitIndex();
                    // A count above the limit of the held input goes back to 15. A limit of 255
                    // never triggers, while 0 or 3 keeps restarting a count that is still above
                    // it. For example, count 9 with limit 3 becomes 15, then 14 after the
                    // decrement
                    if (activeFighter.state[11] > limits[bitIndex]) {
                        activeFighter.state[11] = 15;
                    }
                    activeFighter.state[11]--;
                    if (activeFighter.state[11] != 0) {
                        tickTimer();
                        break;
                    }
                }
                // This is reached when roundOver is set or the countdown has run out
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
        // This requires bit 15 set and bits 8 to 14 clear in input
        if ((fighter.frameCode & 65280) == 32768) {
            // Without flag bit 2 the finish mode is forced to 0, so resolveDirection resets the
            // step
            if ((fighter.keysHeld & 2) == 0) {
                fighter.mode = 0;
            }
            resolveDirection();
        } else {
            tickTimer();
        }
    }

    private void dispatchCounterState() {
        Fighter fighter = engine.activeFighter;
        // While wait is nonzero the action is not run; each tick spends one count and keeps
        // state[0] set
        if (fighter.wait != 0) {
            fighter.wait--;
            fighter.state[0] = 1;
            return;
        }
        switch (fighter.action) {
            case 0: {
                if ((fighter.frameCode & 255) != 0 && fighter.cursor.state[7] == 0) {
                    if (readInput(fighter.state[1] & 64) != 0) {
                        queueAnimation(0, 1);
                        break;
                    }
                } else if ((fighter.frameCode & 32768) == 0) {
                    tickTimer();
                    break;
                }
                returnToStance();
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
                        if ((fighter.frameCode & 255) != 0) {
                            engine.playSound(fighter, 47);
                            // On landing the vertical high half is fixed at 40
                            fighter.posY = GameCanvas.withHighHalf(fighter.posY, GameCanvas.GROUND);
                            returnToStance();
                            break;
                        }
                        tickTimer();
                        break;
                    } else {
                        fighter.countdown--;
                        // The hold ends when the timer reaches 0 or drainMeter returns nonzero,
                        // standing the fighter up first
                        if (fighter.countdown != 0 && engine.isInterrupted() == 0) {
                            if (engine.isSqueezeFrame() != 0) {
                                fighter.frameTimer = 1;
                            }
                            // The strike is tried only with a low-byte animation flag and contact
                            // 1. Otherwise the fighter keeps following the opponent
                            if ((fighter.frameCode & 255) == 0 || fighter.frameTimer != 1 || engine.squeezeHeld(10, 0, 0, -256, 39) == 0) {
                                tickTimer();
                                applyOffset();
                                break;
                            }
                            fighter.phase++;
                            queueAnimation(61, 0);
                            break;
                        } else {
                            engine.releaseHeld();
                            fighter.phase++;
                            queueAnimation(61, 0);
                            break;
                        }
                    }
                } else {
                    fighter.phase++;
                    engine.startHoldCue(35);
                    engine.holdOpponent(12, 7);
                    fighter.countdown = (byte) (-126);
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
        byte frame = activeFighter.cursor.state[10];
        short offsetX = cardRects[frame][0];
        if (activeFighter.facing != 0) {
            offsetX = (short) (-offsetX);
        }
        // posX becomes the opponent's high half minus offsetX, with offsetX negated when facing is
        // set. For example, opponent at 100 and offset 20 gives 80, or 120 when facing is set
        activeFighter.posX = GameCanvas.withHighHalf(activeFighter.posX, (short) -(short) (offsetX - GameCanvas.highHalf(opponent.posX)));
        // The vertical offset is never mirrored, so posY is the opponent's high half minus the
        // row's second value whatever the facing
        activeFighter.posY = GameCanvas.withHighHalf(activeFighter.posY, (short) -(short) (cardRects[frame][1] - GameCanvas.highHalf(opponent.posY)));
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
                if ((fighter.frameCode & 65280) == 32768) {
                    fighter.phase++;
                    engine.markMoved();
                    fighter.state[11] = 15;
                    fighter.state[18] = 8;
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
                if (engine.roundOver != 0) {
                    fighter.phase++;
                    // A count of 1 makes phase 2 end on its next tick
                    fighter.state[11] = 1;
                    countdownTick();
                    GameCanvas.idleHookA();
                    break;
                }
                if (engine.takeKnockdownRequest() != 0) {
                    restartLoop();
                    GameCanvas.idleHookA();
                    break;
                }
                // Facing moves toward lastDir, and bits 4 and 8 of the render and shadow
                // flags toggle with it so both stay mirrored together
                if (fighter.facing != fighter.lastDir) {
                    fighter.facing ^= 1;
                    fighter.renderFlags ^= 12;
                    fighter.shadowFlags ^= 12;
                }
                fighter.state[11]--;
                if (fighter.state[11] != 0) {
                    countdownTick();
                    break;
                }
                resolveDirection();
                GameCanvas.idleHookA();
                break;
            }
            case 2: {
                fighter.state[11]--;
                if (fighter.state[11] == 0) {
                    returnToStance();
                    GameCanvas.idleHookA();
                    break;
                }
                countdownTick();
                break;
            }
        }
    }

    final void countdownTick() {
        Fighter activeFighter = engine.activeFighter;
        // Track 4 plays every 8th tick. enterDelay sets the count to 1 so the first tick plays it
        // at once
        activeFighter.state[18]--;
        if (activeFighter.state[18] == 0) {
            activeFighter.state[18] = 8;
            engine.playSound(null, 4);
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
                if (fighter.state[0] != 0) {
                    enterLockPhase();
                } else {
                    fighter.state[9]--;
                    if (fighter.state[9] == 0) {
                        fighter.phase++;
                        fighter.state[9] = 40;
                    }
                    if ((fighter.frameCode & 255) != 0 && fighter.frameTimer == 1) {
                        engine.playSound(null, 38);
                    }
                    tickTimer();
                    GameCanvas.moveByVelocity(engine.activeFighter);
                    break;
                }
                break;
            }
            case 3: {
                if (fighter.state[0] != 0) {
                    enterLockPhase();
                } else if ((fighter.hitWall & fighter.facing + 1) != 0) {
                    finishLock();
                } else if (engine.forceFall != 0) {
                    enterLockPhase();
                } else {
                    fighter.state[9]--;
                    if (fighter.state[9] != 0) {
                        if ((fighter.frameCode & 255) != 0 && fighter.frameTimer == 1) {
                            engine.playSound(null, 38);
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
                if (engine.hasLanded() != 0) {
                    finishLock();
                    break;
                }
                if ((fighter.frameCode & 255) != 0 && fighter.frameTimer == 1) {
                    engine.playSound(null, 38);
                }
                tickTimer();
                break;
            }
        }
    }

    private void enterStartPhase() {
        Fighter fighter = engine.activeFighter;
        fighter.state[6] = 0;
        fighter.state[7] = 60;
        fighter.airborne = 1;
        if (fighter.state[0] != 0) {
            enterLockPhase();
        } else {
            fighter.phase++;
            // Phase 2 lasts 10 ticks, after which phase 3 gets up to 40
            fighter.state[9] = 10;
            fighter.velY = 0;
            if ((fighter.frameCode & 255) != 0 && fighter.frameTimer == 1) {
                engine.playSound(null, 38);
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
        engine.playSound(engine.activeFighter, 47);
        engine.activeFighter.velX = 0;
        engine.activeFighter.state[0] = 0;
        returnToLanding();
    }

    // Takes the buffered input if one is pending, else the current one, and masks it
    private short readInput(int mask) {
        Fighter activeFighter = engine.activeFighter;
        int input;
        // A pending buffered input is taken once: the flag is cleared here, so the next call reads
        // state[1] again
        if (activeFighter.state[3] != 0) {
            activeFighter.state[3] = 0;
            input = activeFighter.state[2];
        } else {
            input = activeFighter.state[1];
        }
        // The unmasked input is stored in the player's slot before masking
        engine.rawInput[activeFighter.playerIndex] = (short) input;
        return (short) (input & mask);
    }

    private void checkCollisionAndSlide() {
        Fighter fighter = engine.activeFighter;
        if ((fighter.frameCode & 255) != 0 && fighter.cursor.state[7] == 0 && selectMode() != 0 && readInput(fighter.state[2] & 1008) != 0) {
            // The flag is set after readInput has consumed it, so the next readInput, inside
            // dispatchMode, reads the buffered state[2]
            fighter.state[3] = 1;
            dispatchMode();
        } else {
            tryWallKick();
        }
    }

    private void tryWallKick() {
        Fighter fighter = engine.activeFighter;
        // state[10] counts up to 5 tries. After that needsAdjustment is skipped until
        // scheduleAction resets it
        if (fighter.state[10] != 5) {
            fighter.state[10]++;
            if (needsAdjustment() != 0) {
                startDash();
                return;
            }
        }
        if ((fighter.frameCode & 32768) != 0) {
            resolveDirection();
        } else {
            tickTimer();
        }
    }

    private void resolveDirection() {
        Fighter fighter = engine.activeFighter;
        fighter.state[0] = 0;
        fighter.state[3] = 0;
        switch (fighter.mode) {
            case 0: {
                returnToStance();
                break;
            }
            case 1: {
                returnToCrouch();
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
        if ((activeFighter.inputEdge & 8192) != 0 && engine.shouldWait() == 0 && (activeFighter.stateId != 2 || activeFighter.phase != 2 || activeFighter.countdown < 5)) {
            return 1;
        }
        // Only bits 16, 32 and 64 that changed since prevKeys count
        if (((activeFighter.keysHeld ^ activeFighter.prevKeys) & 112) != 0) {
            engine.applyMoveFlags((activeFighter.keysHeld ^ activeFighter.prevKeys) & 112);
            // Adjustment is refused while waiting, or when stance + 1 exceeds state[8], unless
            // state[4] is 255
            if ((activeFighter.variant + 1 > activeFighter.state[8] && activeFighter.state[4] != 255) || engine.shouldWait() != 0) {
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
        if ((fighter.inputEdge & 4096) != 0) {
            engine.cancelFlag = 1;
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
        int input = fighter.state[1];
        if ((fighter.state[1] & 112) == 0) {
            return 0;
        }
        // Bits 16, 32 and 64 pair with the counters in state[13], [15] and [17]
        if ((input & 16) != 0 && fighter.state[13] >= threshold) {
            return 2;
        }
        if ((input & 32) != 0 && fighter.state[15] >= threshold) {
            return 2;
        }
        if ((input & 64) != 0 && fighter.state[17] >= threshold) {
            return 2;
        }
        // A state[4] of exactly 511 forces the special move whatever the counters hold
        if (fighter.state[4] == 511) {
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
            activeFighter.state[18] = 1;
            animIndex += 30;
        }
        scheduleAction(animIndex);
    }

    public final void scheduleAction(int index) {
        Fighter activeFighter = engine.activeFighter;
        activeFighter.state[0] = 0;
        // Under isPlayer the action is set directly, and the state[10] try count restarts
        // so tryWallKick checks again
        if (activeFighter.isPlayer != 0) {
            activeFighter.state[10] = 0;
            activeFighter.action = (byte) index;
        } else {
            // Without isPlayer the index goes into state[1], the slot readInput and
            // checkSpecialMove read as the current input
            activeFighter.state[1] = index;
            if (activeFighter.kind == 1) {
                activeFighter.substep = 0;
            }
        }
        queueAnimation(index, 0);
    }

    public final void queueAnimation(final int index, final int flags) {
        Fighter activeFighter = engine.activeFighter;
        if (activeFighter.kind == 1) {
            // Kind 1 uses altAnimations and ignores flags. Others add flags to the start parameter
            activeFighter.cursor.setTable(engine.altAnimations[index].table, engine.altAnimations[index].state[1]);
        } else {
            activeFighter.cursor.setTable(engine.moveDefs[index].table, engine.moveDefs[index].state[1] + flags);
        }
        // The counter is reloaded after play so it matches the new sequence
        reloadCounter(activeFighter);
    }

    // Returns one plus the position of the first input bit that is set, or 0 if none is
    private byte findBitIndex() {
        Fighter activeFighter = engine.activeFighter;
        if ((activeFighter.state[1] & 1008) != 0) {
            int index = 0;
            // The loop has no bound, so it relies on buttonMasks holding a mask for each of the bits in
            // 1008. The result indexes limits, which has room only for 0 to 6
            while ((activeFighter.state[1] & engine.buttonMasks[index]) == 0) {
                ++index;
            }
            return (byte) (index + 1);
        }
        return 0;
    }

    // Looks up the 8-byte record for the active fighter's current move in the
    // table for its character. A record with a non-zero first byte needs the distance
    // to be at most that value; otherwise the hit box is set from the record
    // and must pass the engine's check. On success the record's frame values
    // are stored for the fighter and 1 is returned.
    final byte tryLoadTile() {
        final byte[] recHuman = {
            0, -32, 53, 32, 16, 0, 34, 0,
            96, 0, 0, 0, 0, 2, 30, 0,
            0, -32, 53, 32, 16, 0, 34, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
        };
        final byte[] recCpu = {
            0, 0, 0, 0, 0, 0, 0, 0,
            96, 0, 0, 0, 0, 2, 30, 0,
            0, -32, 53, 32, 16, 0, 34, 0,
            0, 0, 80, 64, 64, 0, 34, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
        };
        final byte[] recHumanKind1 = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, -32, 53, 32, 16, 0, 25, 0,
            0, -32, 53, 32, 16, 0, 25, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            96, 0, 0, 0, 0, 2, 6, 0,
            0, -32, 53, 32, 16, 0, 25, 0
        };
        final byte[] recCpuKind1 = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 80, 64, 64, 0, 25, 0,
            0, 0, 80, 64, 64, 0, 25, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            96, 0, 0, 0, 0, 2, 6, 0,
            0, 0, 80, 64, 64, 0, 25, 0
        };
        byte[] table;
        byte code = 0;
        int recordOffset = 0;

        Fighter me;
        // A human draws from its tables by the input bit, the computer
        // from its own tables by stance.
        if ((me = engine.activeFighter).isPlayer != 0) {
            if ((me.keysHeld & 0xf) == 0 || (me.keysHeld & 2) != 0 ||
                    (me.state[1] & (0x10 | 0x20 | 0x40 | 0x100 | 0x200)) == 0) {
                return 0;
            }
            code = findBitIndex();
            if (code == 0) {
                return 0;
            }
            // findBitIndex is 1-based and each record is 8 bytes. For example, code 1 reads bytes
            // 0-7 and code 3 reads bytes 16-23.
            recordOffset = (code - 1) << 3;
            table = (me.kind == 1) ? recHumanKind1 : recHuman;
        } else {
            if (me.mode != 0 || me.canSpecial == 0) {
                return 0;
            }
            // Three records to a stance, one per strength, as selectTile picks its tiles. For
            // example, variant 2 standing gives 2 << 3 = 16, which is bytes 16-23.
            recordOffset = (me.variant + me.stance * 3) << 3;
            table = (me.kind == 1) ? recCpuKind1 : recCpu;
        }

        final byte[] rec = new byte[8];
        for (int i = 0; i < 8; i++) {
            rec[i] = table[recordOffset + i];
        }

        // All-zero rows act as empty entries. A record with byte 6 equal to 0 is never used,
        // whatever its other bytes hold.
        if (rec[6] == 0) {
            return 0;
        }

        // A non-zero byte 0 gates on the distance to the opponent, read as an unsigned 16-bit
        // value, and skips the hit-box check entirely.
        if (rec[0] != 0) {
            if (rec[0] < (me.distance & 0xffff)) {
                return 0;
            }
        } else {
            // The box is written before the engine check, as tryThrow and tryAirThrow also do. It
            // stays written even when the check fails.
            me.boxX = rec[1];
            me.boxY = rec[2];
            me.boxW = rec[3];
            me.boxH = rec[4];
            if (engine.opponentInBox((byte) 0) == 0) {
                return 0;
            }
        }

        engine.frameSound[me.playerIndex] = rec[5];
        engine.frameY[me.playerIndex] = rec[6];
        // Only hit-box records put a grounded fighter back to action type 0. Meter records leave
        // mode as it was.
        if (rec[0] == 0) {
            if (me.isPlayer == 0) {
                me.mode = 0;
            }
        }
        return 1;
    }

    // Trigger a known-range effect for the active fighter and schedule
    // the corresponding animation frame.
    public final void applyFrameResult() {
        Fighter me = engine.activeFighter;

        if (engine.frameSound[me.playerIndex] != 0) {
            // The byte is read as 1..255, then one is taken off and the low two bits are kept, so
            // the effect id is always 37..40. For example, 1 gives 37, 2 gives 38 and 5 gives 37.
            engine.playSound(null, (((engine.frameSound[me.playerIndex] & 0xff) - 1) & 3) + 37);
        }
        // The action is scheduled even when frameData is 0 and no effect was spawned.
        scheduleAction((int) engine.frameY[me.playerIndex]);
    }

    // Picks the 4-int entry for the fighter's current stance from the table
    // of the given move and character, stores its frame values and applies them.
    public final void selectTile(final int code) {
        int[] standTilesA = {0xFF, 3, 2, 2, 0xFF, 3, 2, 2, 0xFF, 3, 2, 2, 0x39, 1, 8, 8, 0x39, 1, 8, 8, 0x39, 1, 8, 8};
        int[] crouchTilesA = {0xFF, 1, 14, 14, 0xFF, 1, 14, 14, 0xFF, 1, 14, 14, 0xFF, 3, 11, 11, 0xFF, 3, 11, 11, 0xFF, 3,
                11, 11};
        int[] airTilesA = {0xFF, 1, 17, 17, 0xFF, 1, 17, 17, 0xFF, 1, 17, 17, 0xFF, 3, 24, 24, 0xFF, 3, 24, 24, 0xFF, 3,
                24, 24};
        final int[][] tilesGroupA = {standTilesA, crouchTilesA, airTilesA, airTilesA};
        int[] standTilesB = {0x28, 1, 2, 2, 0x28, 1, 2, 2, 0x28, 1, 2, 2, 0x2E, 2, 8, 8, 0x2E, 2, 8, 8, 0x2E, 2, 8, 8};
        int[] crouchTilesB = {0xFF, 1, 20, 20, 0xFF, 1, 20, 20, 0xFF, 1, 20, 20, 0xFF, 3, 12, 12, 0xFF, 3, 12, 12, 0xFF, 3,
                12, 12};
        int[] airTilesB = {0xFF, 2, 15, 15, 0xFF, 2, 15, 15, 0xFF, 2, 15, 15, 0xFF, 3, 28, 28, 0xFF, 3, 28, 28, 0xFF, 3,
                28, 28};
        int[] extraTilesB = {0xFF, 2, 17, 17, 0xFF, 2, 17, 17, 0xFF, 2, 17, 17, 0xFF, 3, 29, 29, 0xFF, 3, 29, 29, 0xFF, 3,
                29, 29};
        final int[][] tilesGroupB = {standTilesB, crouchTilesB, airTilesB, extraTilesB};

        Fighter me;
        int[] tiles;
        if ((me = engine.activeFighter).kind == 1) {
            // code selects one of four tables: 0 from tryStand, 1 from tryCrouch, 2 from tryAir.
            // In group A, code 3 reuses the code 2 table.
            tiles = tilesGroupA[code];
        } else {
            tiles = tilesGroupB[code];
        }

        int index;
        if (me.isPlayer != 0) {
            me.state[2] = engine.rawInput[me.playerIndex];
            int bit;
            // first bit of the card mask that is set
            for (bit = 0; (me.state[2] & engine.buttonMasks[bit]) == 0; bit++) {
            }
            // Each entry is 4 ints, so bit 2 gives index 8. state[2] must share a bit with some
            // buttonMasks entry, because the loop has no other stop.
            index = bit << 2;
        } else {
            // The shift applies to the whole sum. For example, variant 1 and stance 1 give (1 +
            // 3) << 2 = 16.
            index = me.variant + me.stance * 3 << 2;
        }

        // Within an entry, int 2 becomes frameY and int 1 becomes frameData. Ints 0 and 3 are not
        // read here.
        engine.frameY[me.playerIndex] = (byte) tiles[index + 2];
        // frameData must be stored before applyFrameResult, which reads it.
        engine.frameSound[me.playerIndex] = (byte) tiles[index + 1];
        applyFrameResult();
    }

    public final int tryAir() {
        (engine.activeFighter).mode = 2;
        engine.activeFighter.state[10] = 0;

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
    public final int updateInputTrackers() {
        Fighter me;
        // state[5] is a one-time setup flag and is set to 1 at the end of the block.
        if ((me = engine.activeFighter).state[5] == 0) {
            me.state[7] = 60;
            me.state[6] = 0;
            me.state[10] = 0;
            me.state[3] = 0;
            me.state[4] = 0;

            if (me.kind == 1) {
                // Character 1 starts the repeat timers at 1, so the first frame without a press
                // reloads them to 15 or 10. For character 2 they start at 0 and drop below zero.
                // Their counts are then not cleared until a press reloads the timer.
                me.state[12] = 1;
                me.state[13] = 0;
                me.state[14] = 1;
                me.state[15] = 0;
                me.state[16] = 1;
                me.state[17] = 0;
            } else {
                me.state[12] = 0;
                me.state[13] = 0;
                me.state[14] = 0;
                me.state[15] = 0;
                me.state[16] = 0;
                me.state[17] = 0;
            }

            me.state[5] = 1;
        }

        // The button checks below read this frame's copy in state[1].
        me.state[1] = me.inputEdge;


        // In state 0, bit 8 must be held until state[7] reaches 0. That takes 60 frames after
        // setup or a return to state 0. After any frame without bit 8 held, it takes only one
        // frame. State 1 waits for release, then gives a 16-frame window.
        switch (me.state[6]) {

            case 0:
                me.state[8] = 0;
                if ((me.relativeKeys & 8) == 0) {
                    me.state[7] = 1;
                } else {
                    me.state[7]--;
                    if (me.state[7] == 0) {
                        me.state[6]++;
                    }
                }
                break;

            case 1:
                if ((me.relativeKeys & 8) == 0) {
                    me.state[6]++;
                    me.state[7] = 16;
                }
                break;

            // If bit 4 is pressed inside the window, the tracker enters state 3 with state[8] = 3.
            // If not, it returns to state 0 with a 60-frame hold.
            case 2:
                if ((me.relativeKeys & 4) == 0) {
                    me.state[7]--;
                    if (me.state[7] == 0) {
                        me.state[6] = 0;
                        me.state[7] = 60;
                    }
                } else {
                    me.state[6]++;
                    me.state[7] = 8;
                    me.state[8] = 3;
                }
                break;

            // state[8] counts down after 8 frames and then every 4 frames. That is 8 + 4 + 4 = 16
            // frames back to state 0.
            case 3:
                me.state[7]--;
                if (me.state[7] == 0) {
                    me.state[7] = 4;
                    me.state[8]--;
                    if (me.state[8] == 0) {
                        me.state[6] = 0;
                        me.state[7] = 60;
                    }
                }
                break;

            default:
                break;
        }

        // Each press of bit 16 adds to state[13] and reloads a 15-frame window. If no press comes
        // within the window, the count is cleared. Bits 32 and 64 below use a 10-frame window.
        if ((me.state[1] & 16) == 0) {
            me.state[12]--;
            if (me.state[12] == 0) {
                me.state[13] = 0;
                me.state[12] = 15;
            }
        } else {
            me.state[13]++;
            me.state[12] = 15;
        }

        if ((me.state[1] & 32) == 0) {
            me.state[14]--;
            if (me.state[14] == 0) {
                me.state[15] = 0;
                me.state[14] = 10;
            }
        } else {
            me.state[15]++;
            me.state[14] = 10;
        }

        if ((me.state[1] & 64) == 0) {
            me.state[16]--;
            if (me.state[16] == 0) {
                me.state[17] = 0;
                me.state[16] = 10;
            }
        } else {
            me.state[17]++;
            me.state[16] = 10;
        }

        // 112 is 16 | 32 | 64, so a new value is drawn only while none of the three buttons is
        // held. Two random bytes are masked to 9 bits, giving 0..511.
        if ((me.state[1] & 112) == 0) {
            me.state[4] = 0;
            me.state[4] |= (engine.random.nextInt() & 255) << 8;
            me.state[4] |= engine.random.nextInt() & 255;
            me.state[4] &= 511;
        }

        return 0;
    }

    public final int tryStand() {
        (engine.activeFighter).mode = 0;
        engine.activeFighter.state[10] = 0;

        final int bits = engine.activeFighter.state[1];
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

    public final int tryCrouch() {
        (engine.activeFighter).mode = 1;

        if (needsAdjustment() != 0) {
            startDash();
            return 1;
        } else if (checkSpecialMove() != 0) {
            enterDelay(2);
            return 1;
        }

        engine.activeFighter.state[10] = 0;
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
        if ((me = engine.activeFighter).wait != 0) {
            me.wait--;
            return;
        }

        engine.stepCount++;

        switch (me.mode) {

            case 0: {
                if (me.stance == 0) {
                    Fighter meRef;
                    // action 7 is the value tryThrow sets on success.
                    if (me.action == 7) {
                        switch ((meRef = engine.activeFighter).phase) {
                            case 0:
                                meRef.phase++;
                                // Facing becomes 0 only when input bit 4 is held at the start.
                                if ((meRef.keysHeld & 4) != 0) {
                                    meRef.facing = 0;
                                } else {
                                    meRef.facing = 1;
                                }

                                placeAt(32, meRef.action);
                                return;
                            case 1:
                                if (beginTurn() != 0) {
                                    meRef.phase++;
                                }
                                return;
                            case 2:
                                if (meRef.frameCode < 0) {
                                    meRef.lastDir = meRef.facing;
                                    engine.stepCount = 0;
                                    returnToStance();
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
                            placeAt(32, meRef.action);
                            return;
                        case 1:
                            if (meRef.frameCode < 0) {
                                engine.stepCount = 0;
                                returnToStance();
                            } else {
                                // These are bits set now but not in the previous input. For
                                // example, prev 0x10 and mask 0x30 give 0x20.
                                int pressed = (meRef.prevKeys ^ 0xffff) & meRef.keysHeld;
                                // A chain needs three things: a non-zero low byte of vertical,
                                // flags[7] clear, and a fresh press of bit 16. The stance-1 branch
                                // needs bit 128 instead.
                                if (((meRef.frameCode & 255) != 0) && meRef.cursor.state[7] == 0 && ((pressed & 16) != 0)) {
                                    if (selectMode() != 0) {
                                        dispatchMode();
                                    } else {
                                        // With no mode to follow, the partner's chain flag is
                                        // cleared and the move restarts from id 0.
                                        meRef.opponent.chainFlag = 0;
                                        meRef.action = 0;
                                        placeAt(32, meRef.action);
                                        engine.playSound(null, 37);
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
                        placeAt(33, engine.activeFighter.action);
                        return;
                    case 1:
                        Fighter meRef2;
                        if ((meRef2 = engine.activeFighter).frameCode < 0) {
                            engine.stepCount = 0;
                            returnToStance();
                        } else {
                            int pressed = (meRef2.prevKeys ^ 0xffff) & meRef2.keysHeld;
                            if (((meRef2.frameCode & 255) != 0) && meRef2.cursor.state[7] == 0 && ((pressed & 128) != 0)) {
                                if (selectMode() != 0) {
                                    dispatchMode();
                                } else {
                                    meRef2.opponent.chainFlag = 0;
                                    placeAt(33, meRef2.action);
                                    engine.playSound(null, 37);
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
                            placeAt(34, meRef.action);
                            return;
                        case 1:
                            if (meRef.frameCode < 0) {
                                engine.stepCount = 0;
                                returnToCrouch();
                            } else {
                                int pressed = (meRef.prevKeys ^ 0xffff) & meRef.keysHeld;
                                if (((meRef.frameCode & 255) != 0) && meRef.cursor.state[7] == 0 && ((pressed & 16) != 0)) {
                                    if (selectMode() != 0) {
                                        dispatchMode();
                                    } else {
                                        meRef.opponent.chainFlag = 0;
                                        placeAt(34, meRef.action);
                                        engine.playSound(null, 37);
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
                switch ((meRef = engine.activeFighter).action) {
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
        if (((meRef = engine.activeFighter).frameCode & 255) == 0) {
            tickTimer();
            return 0;
        } else {
            // Both fighters freeze for 12 frames. runState2 skips its whole step for them during
            // that time.
            meRef.wait = 12;
            meRef.opponent.wait = 12;
            if (meRef.facing != 0) {
                // The horizontal value's sign follows facing: +128 when facing is non-zero, -128
                // otherwise.
                engine.spawnEffect(1, meRef.facing, 13, 2, 128, 0, 46);
            } else {
                engine.spawnEffect(1, meRef.facing, 13, 2, -128, 0, 46);
            }
            return 1;
        }
    }

    public final void updateCrouch() {
        Fighter meRef;
        switch (((meRef = engine.activeFighter).phase)) {
            case 0:
                meRef.action = 2;
                placeAt(35, meRef.action);
                if (meRef.isPlayer == 0) tickTimer();
                meRef.phase++;
                break;
            case 1:
                int frameEvent;
                // A low byte of 1 gives effect 38 and anything above 1 gives 39. A low byte of 0
                // gives no effect.
                if ((frameEvent = (meRef.frameCode & 255) - 1) == 0) {
                    engine.playSound(null, 38);
                } else if (frameEvent > 0) {
                    engine.playSound(null, 39);
                }

                if (meRef.frameCode < 0) {
                    if (meRef.isPlayer != 0) {
                        engine.stepCount = 0;
                        returnToCrouch();
                    } else {
                        engine.stateMachine.releaseCrouch();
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
                meRef.wait = 12;
                meRef.lastDir = meRef.facing;
                if (meRef.isPlayer != 0) {
                    // 0xD covers bits 1, 4 and 8. Facing flips only when bit 1 or 8 is held
                    // without bit 4.
                    if ((0xD & meRef.relativeKeys) != 0 && (meRef.relativeKeys & 4) == 0) {
                        meRef.facing = (byte) (meRef.facing ^ 1);
                    }
                } else {
                    meRef.facing = (byte) (meRef.faceDir ^ 1);
                }

                // Upward speed is dropped first, so after the subtraction velY is always at most
                // -256.
                if (meRef.velY >= 0) {
                    meRef.velY = 0;
                }

                meRef.velY -= 256;
                meRef.accelY += 64;
                meRef.velX = 0;
                this.placeAt(41, meRef.action);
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
                meRef.wait = 12;
                meRef.opponent.wait = 12;
                if (meRef.facing != 0) {
                    this.engine.spawnEffect(5, meRef.facing, 15, 2, 16, 60, 46);
                } else {
                    this.engine.spawnEffect(5, meRef.facing, 15, 2, -16, 60, 46);
                }
                break;

            case 3:
                meRef = engine.activeFighter;
                tickTimer();
                if (meRef.frameCode < 0) {
                    if (meRef.isPlayer != 0) {
                        engine.stepCount = 0;
                        returnToStance();
                    } else {
                        meRef.spin = 0;
                        engine.stateMachine.releaseHold();
                    }
                }
                break;

            default:
                break;
        }
    }

    public final void updateAirborne() {
        Fighter meRef;
        byte strength;
        if ((meRef = engine.activeFighter).isPlayer != 0) {
            strength = engine.savedStrength;
        } else {
            // On the ground the level is always 1.
            meRef.variant = 1;
            strength = meRef.variant;
        }

        switch (meRef.phase) {
            case 0:
                if (meRef == engine.playerOne) {
                    GameCanvas.idleHookB();
                }
                meRef.phase++;
                placeAt(38, strength);
                break;

            case 1:
                // Phases 0 and 1 continue below. The projectile is launched once the high byte of
                // vertical is exactly 1, that is 0x100 to 0x1FF.
                break;

            case 2:
                if (meRef.frameCode < 0) {
                    meRef.phase++;
                    meRef.countdown = 15;
                }
                tickTimer();
                return;

            case 3:
                meRef.countdown--;
                if (meRef.countdown != 0) {
                    tickTimer();
                    return;
                }

                if (meRef.isPlayer != 0) {
                    engine.stepCount = 0;
                    returnToStance();
                    return;
                }
                engine.stateMachine.releaseHold();
                return;

            default:
                return;
        }

        if ((meRef.frameCode & 0xff00) == 256) {
            ExtendedState effect;
            // If no effect slot is free, the phase still advances without a projectile.
            if ((effect = engine.allocEffect()) != null) {
                engine.lastEffect = effect;
                effect.active = 1;
                effect.effectType = 3;
                effect.posX = meRef.posX;
                effect.posY = meRef.posY;
                effect.facing = meRef.facing;
                effect.animVariant = strength;
                effect.owner = meRef;
                meRef.linked = effect;
            }

            meRef.phase++;
        }

        tickTimer();
    }

    public final void updateFall() {
        Fighter meRef;
        switch (((meRef = engine.activeFighter).phase)) {
            case 0:
                if (meRef.isPlayer != 0) {
                    placeAt(39, engine.vStrength);
                } else {
                    meRef.variant = 1;
                    placeAt(39, 2);
                }

                meRef.phase++;
                if (meRef.isPlayer == 0) {
                    return;
                }
            // In the air, phase 0 continues into the launch code on the same frame. On the ground
            // it returns, and the launch runs on the next call.
            case 1:
                break;

            case 2:
                if ((meRef.frameCode & 0xff00) != 256) {
                    // Effect 39 fires while velY still equals the 2304 set at launch.
                    if (meRef.velY == 2304) {
                        engine.playSound(null, 39);
                    }

                    engine.applyVelocity(engine.activeFighter);

                    // A landing counts only while velY is negative.
                    if (meRef.velY < 0 && engine.hasLanded() != 0) {
                        meRef.airborne = 0;
                        if (meRef.isPlayer != 0) {
                            engine.stepCount = 0;
                            returnToLanding();
                        } else {
                            engine.stateMachine.releaseToLanding();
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
        meRef.accelX = 0;

        meRef.velY = 2304;
        meRef.accelY = 96;
        meRef.airborne = 1;

        tickTimer();
    }

    private byte checkGround() {
        if (engine.canAct() == 0) {
            return 0;
        }
        return 1;
    }

    public final int tryStandAttack() {
        byte code;
        if ((code = checkGround()) == 0) {
            return 0;
        }

        if (code < 0) {
            return code;
        }

        (engine.activeFighter).mode = 0;
        if (engine.activeFighter.stance == 0) {
            // In stance 0, a direction bit (1, 4 or 8) tries a roll. A successful roll returns 1
            // without action 0, effect 37 or idleHookA.
            if ((engine.activeFighter.keysHeld & 13) == 0 || tryThrow() == 0) {
                engine.activeFighter.action = 0;
                engine.playSound(null, 37);
            } else {
                return 1;
            }
        } else {
            engine.activeFighter.action = 0;
            engine.playSound(null, 37);
        }

        GameCanvas.idleHookA();
        return 1;
    }

    public final int tryThrow() {
        (engine.activeFighter).boxX = -22;
        engine.activeFighter.boxY = 53;
        engine.activeFighter.boxW = 22;
        engine.activeFighter.boxH = 16;

        if (engine.opponentInBox((byte) 0) != 0) {
            engine.activeFighter.action = 7;
            return 1;
        } else {
            return 0;
        }
    }

    public final int tryCrouchAttack() {
        byte code;
        if ((code = checkGround()) == 0) {
            return 0;
        }
        if (code < 0) {
            return code;
        }
        (engine.activeFighter).mode = 1;
        (engine.activeFighter).action = (engine.activeFighter).variant;
        if ((engine.activeFighter).stance == 0) {
            engine.playSound(null, 37 + ((engine.activeFighter).action & 3));
        } else {
            // In the non-zero stance, action 2 starts without an effect.
            if ((engine.activeFighter).action != 2) {
                engine.playSound(null, 37 + ((engine.activeFighter).action & 3));
            }
        }
        return 1;
    }

    public final int tryAirAttack() {
        byte code;
        if ((code = checkGround()) == 0) {
            return 0;
        }
        if (code < 0) {
            return code;
        }
        (engine.activeFighter).mode = 2;
        engine.useFar = 0;
        // tryAirThrow returns only 0 or -1, so this branch runs when no bounce was taken. On a
        // bounce, useFar is 1 and -1 is returned.
        if ((0xE & engine.activeFighter.keysHeld) == 0 || tryAirThrow() >= 0) {
            if ((engine.activeFighter).stance == 0) {
                (engine.activeFighter).action = 3;
                engine.playSound(null, 37);
                placeAt(36, 3);
            } else {
                (engine.activeFighter).action = 3;
                engine.playSound(null, 38);
                placeAt(37, 3);
            }
            return 1;
        }
        engine.useFar = 1;
        return -1;
    }

    public final byte tryAirThrow() {
        (engine.activeFighter).boxX = -22;
        engine.activeFighter.boxY = 56;
        engine.activeFighter.boxW = 37;
        engine.activeFighter.boxH = 36;

        Fighter me = engine.activeFighter;
        byte flag;
        // The height above the ground must be at least 32 when velY is not negative, and 48 otherwise. For
        // example, a high half of 80 gives 40, which passes at 32 but not at 48.
        if ((GameCanvas.highHalf(me.posY) & 0xffff) - GameCanvas.GROUND >= (me.velY >= 0 ? 32 : 48)) {
            flag = 1;
        } else flag = 0;
        if (flag != 0) {
            if (engine.opponentInBox((byte) 1) != 0) {
                engine.activeFighter.action = 1;
                engine.activeFighter.stateId = 5;
                engine.activeFighter.phase = 0;
                engine.activeFighter.substep = 0;
                return -1;
            }
        }

        return 0;
    }

    // Fighter action state logic: input scanning for dashes and crouches, special-move
    // commits, the attack sequence and the stand/jump/spin move selection.
    /** Runs the horizontal (dash) and vertical (crouch) input scanners for the current fighter. */
    public final int scanCharges() {
        Fighter fi = engine.activeFighter;
        int strength;

        // ---- horizontal scanner: dashes ----
        if ((fi.inputEdge & 0x1000) != 0) {
            engine.hStrength = 1;
            tryStartRecovery();
        } else {
            switch (engine.hStep) {
                case 0: engine.hStep++; engine.hWait = 1; engine.hDelay = 0; engine.hCount = 0; break;
                case 1:
                    if ((fi.relativeKeys & 8) == 0) { engine.hWait = 1; break; }
                    if (--engine.hWait == 0) engine.hStep++;
                    break;
                case 2:
                    // A release of bit 8 is ignored while the fighter is stunned, kind 0, grounded
                    // and in action 6. tryStartCrouch sets stunned to 1, which feeds this test.
                    if ((fi.relativeKeys & 8) == 0
                            && (fi.moveLocked == 0 || fi.mode != 0
                                    || fi.stance != 0 || fi.action != 6)) {
                        engine.hStep++; engine.hDelay = 14;
                    }
                    break;
                case 3:
                    // hDelay is 14 on entry and is decremented before the test, so input is
                    // checked on 13 frames. The low nibble of relativeKeys must equal 4 exactly, so
                    // any other direction bit on the same frame fails.
                    if (--engine.hDelay == 0) { engine.hStep = 0; break; } // grace window expired
                    if ((fi.relativeKeys & 0xf) == 4) {
                        if ((fi.inputEdge & 0x70) != 0) { tryStartRecovery(); break; }
                        engine.hStep++; engine.hTimer = 8; engine.hCount = 3;
                    }
                    break;
                case 4: {
                    int buttons;
                    if ((buttons = fi.inputEdge & 0x70) != 0) {
                        if ((buttons & 0x10) != 0) { strength = 0; }
                        else if ((buttons & 0x20) != 0) { strength = 1; }
                        else { strength = 2; }
                        engine.hStrength = (byte) strength;
                        // hCount falls as the window runs, so fewer buttons still commit later on.
                        // With hCount 2 only 0x10 and 0x20 commit, and with hCount 1 only 0x10
                        // does. A button past its limit may take the airborne branch below
                        // instead.
                        if (++strength > engine.hCount) {
                            // This branch puts the fighter back on the ground and queues nextA 2
                            // without calling applyState, unlike tryStartRecovery. stepCount must
                            // be 1 to 4 here, while tryStartRecovery accepts anything up to 5.
                            if (engine.shouldWait() == 0 && fi.linked == null
                                    && (fi.frameCode & 0xFF) != 36 && (fi.frameCode & 0xFF) != 66
                                    && fi.stance == 1 && engine.stepCount < 5
                                    && engine.stepCount != 0) {
                                fi.stance = 0; fi.stateId = 6; fi.phase = 0; fi.substep = 0;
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
        if ((fi.inputEdge & 0x2000) != 0) {
            engine.vStrength = 2;
            tryStartCrouch();
        } else {
            switch (engine.vStep) {
                case 0: engine.vStep++; engine.vWait = 1; engine.vDelay = 0; engine.vCount = 0; break;
                case 1:
                    if ((fi.relativeKeys & 2) == 0) { engine.vWait = 1; break; }
                    if (--engine.vWait == 0) engine.vStep++;
                    break;
                case 2:
                    if ((fi.relativeKeys & 2) == 0) { engine.vStep++; engine.vDelay = 16; }
                    break;
                case 3:
                    // This is the same pattern with vDelay 16, so 15 frames are checked. Here any
                    // frame with bit 1 of relativeKeys counts, whatever other bits are set.
                    if (--engine.vDelay == 0) { engine.vStep = 0; break; } // grace window expired
                    if ((fi.relativeKeys & 1) != 0) {
                        engine.vDelay = 2;
                        if ((fi.inputEdge & 0x380) != 0) { tryStartCrouch(); break; }
                        engine.vTimer = 8; engine.vCount = 3; engine.vStep++;
                    }
                    break;
                case 4: {
                    if (engine.vDelay > 0) engine.vDelay--;
                    int buttons;
                    if ((buttons = fi.inputEdge & 0x380) != 0) {
                        // Button order matches the horizontal scanner: 0x80 maps to 0, 0x100 to 1
                        // and 0x200 to 2. A button commits while strength+1 is within vCount, which
                        // tickCrouchTimer lowers over the same 12-call window.
                        if ((buttons & 0x80) != 0) { strength = 0; }
                        else if ((buttons & 0x100) != 0) { strength = 1; }
                        else { strength = 2; }
                        engine.vStrength = (byte) strength;
                        if (++strength <= engine.vCount) { tryStartCrouch(); break; }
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
        Fighter fi = engine.activeFighter;
        // A commit needs no owner and stepCount of at most 5. hStep is cleared so the scanner
        // restarts, and hStrength is copied to savedStrength before applyState runs.
        if (engine.shouldWait() == 0 && fi.linked == null
                && (fi.frameCode & 0xFF) != 66 && engine.stepCount <= 5) {
            fi.stateId = 6; fi.phase = 0; fi.substep = 0;
            engine.hStep = 0;
            engine.nextA = 0;
            engine.savedStrength = engine.hStrength;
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
        Fighter fi = engine.activeFighter;
        // Unlike tryStartRecovery there is no owner test, but facing 36 is also refused. stunned
        // is set to 1, which step 2 of the horizontal scanner reads.
        if (engine.shouldWait() == 0 && (fi.frameCode & 0xFF) != 36
                && (fi.frameCode & 0xFF) != 66 && engine.stepCount <= 5) {
            fi.stateId = 6; fi.phase = 0; fi.substep = 0;
            engine.vStep = 0;
            fi.moveLocked = 1;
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
        if ((fi = engine.activeFighter).frameCode < 0 && fi == engine.playerOne) {
            GameCanvas.idleHookB();
        }
        // During hitFreeze or pauseFrames the whole countdown is skipped, and the code falls
        // through to the recovery pose on that same frame.
        if (engine.hitPause == 0 && engine.pauseFrames == 0) {
            if (engine.takeKnockdownRequest() != 0) { restartLoop(); return; }
            if ((fi.state[17] & 0x380) != 0) {
                engine.pressButtons(fi.state[17] & 0x380);
                fi.variant = 1;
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
                    placeAt(44, 1);
                    reloadCounter(fi);
                    return;
                }
            }
            if (--fi.state[19] != 0) { tickTimer(); return; }
        }
        fi.phase++;
        placeAt(44, 3);                                                 // recovery pose
    }

    /** Arms a special action and restarts its pose. */
    private void startSpecialAction() {
        Fighter fi = engine.activeFighter;
        fi.state[20] = 1;
        fi.stateId = 6; fi.phase = 0; fi.substep = 0;
        fi.moveLocked = 1;
        fi.state[14] = 1; placeAt(44, 1);
        if (fi == engine.playerOne) { GameCanvas.idleHookB(); }
    }

    /** Entry state: plays the stance, then refreshes the status once the animation ends. */
    private void updateEntryPhase() {
        Fighter fi = engine.activeFighter;
        switch (fi.phase) {
            case 0: fi.phase++; engine.playStance(); return;
            case 1: if (fi.frameCode < 0) engine.refreshStatus(); else tickTimer(); return;
            default: return;
        }
    }

    /** Walking state; starts the recovery dash when state[13] is set. */
    public final void startWalking() {
        Fighter fi = engine.activeFighter;
        if (fi.state[13] == 0) {
            engine.applyVelocity(engine.activeFighter);
            if (fi.velY < 0 && engine.hasLanded() != 0) {
                if (fi.isPlayer != 0) { returnToLanding(); return; }
                fi.maskLo = 0; engine.stateMachine.releaseToLanding(); return;
            }
            if (fi.frameCode == 1) return;
            tickTimer();
            return;
        }
        // ---- first frame of the recovery dash ----
        fi.stateId = 2; fi.phase = 1; fi.substep = 0;
        if (fi.isPlayer == 0) { fi.animId = 35; fi.animOffset = 0; }
        fi.moveLocked = 0; fi.active = 1;
        short prevVelX = fi.velX;
        fi.velX = 1024; fi.velY = 1536; fi.accelX = 5; fi.accelY = 72;     // dash velocity + gravity
        if (engine.keepsDirection() == 0) {
            // With a zero previous velX the direction comes from side, and only velX is negated. A
            // negative previous velX flips both velX and accelX.
            if (prevVelX == 0) {
                if (fi.facing == 0) { fi.velX = (short) -fi.velX; return; }
            } else if (prevVelX < 0) {
                fi.velX = (short) -fi.velX; fi.accelX = (short) -fi.accelX;
            }
        }
    }

    /** Attack sequence: wind-up, spinning arc frames, recovery and landing. */
    public final void updateAttackSequence() {
        Fighter fi = engine.activeFighter;
        int ix = fi.phase;
        // AI fighters read one case ahead: step 0 lands on case 1, so the pose 41 and state[5] = 1
        // from case 0 are not set for them here.
        if (fi.isPlayer != 0) ix++;
        switch (ix) {
            case 0: fi.phase++; fi.state[5] = 1; placeAt(41, 0); break;
            case 1: break;
            case 2: fi.phase++; playAnimationFrame(); return;
            case 3: if (fi.velY < 0) { fi.velY = 0; fi.accelY = 0; } stepAnimation(); return;
            case 4:
                // stepAnimation raises step when a slot ends below the minimum speed, and this
                // step-- cancels that raise. When no raise happened, step moves back one, so ix 3
                // runs next frame. state[4] counts down only on ix 4 frames.
                if (--fi.state[4] != 0) { stepAnimation(); fi.phase--; return; }
                fi.phase++; fi.frame = 12; engine.applyVelocity(engine.activeFighter);
                return;
            case 5:
                // frame starts at 12, so the first 12 decrements leave bit 0x80 clear. From the
                // 13th (value -1) on, landing is tested every frame, and velY and accelY are reset
                // to -1024 and -96 until it lands.
                if ((--fi.frame & 0x80) != 0) {
                    if (engine.hasLanded() != 0) {
                        fi.phase++; engine.playSound(fi, 47);
                        placeAt(43, 0); tickTimer(); return;
                    }
                    fi.velY = -1024; fi.accelY = -96;
                }
                if (--fi.state[8] != 0) { engine.applyVelocity(engine.activeFighter); return; }
                // Unlike stepAnimation, this speeds the arc back up by state[10] per slot. The
                // speed is capped at the start value kept in state[7].
                fi.state[9]++; fi.state[9] &= 7; fi.state[6] += fi.state[10];
                if (fi.state[6] > fi.state[7]) fi.state[6] = fi.state[7];
                playAnimationFrame(); return;
            case 6:
                if (fi.frameCode < 0) {
                    fi.ready = 0;
                    if (fi.isPlayer != 0) { finishStand(); return; }
                    engine.stateMachine.releaseHold(); return;
                }
                tickTimer(); return;
            default: return;
        }
        if (fi.frameCode < 0) {
            // Example: state[6] 1152 gives 1152 >> 8 = 4 frames per slot. stepAnimation subtracts
            // 80 per slot, so after 12 slots it would reach 192 and is clamped to 256, one frame
            // per slot.
            fi.phase++; fi.state[9] = 0; fi.state[6] = 1152; fi.state[10] = 80; fi.state[4] = 16;
            fi.state[7] = fi.state[6]; fi.velX = 896; fi.accelX = 0; fi.velY = 1536; fi.accelY = 128;
            engine.applyState(); fi.ready = 1;
            if (fi == engine.playerOne) { GameCanvas.idleHookB(); }
            if (fi.facing == 0) fi.velX = (short) -fi.velX;
        }
        tickTimer();
    }

    /** Arc-motion frame: sets the frame duration and pose from the current slot. */
    private void playAnimationFrame() {
        byte[] poses = {42, 45, 46};
        Fighter fi = engine.activeFighter;
        fi.state[8] = fi.state[6] >> 8;
        // state[5] indexes a three-entry table, so it must be 0, 1 or 2 here; 1 selects pose 45.
        placeAt(poses[fi.state[5]], fi.state[9]);
        if (fi.frameCode < 0) engine.playSound(fi, 37);
        engine.applyVelocity(engine.activeFighter);
    }

    /** Arc timer: advances the slot and slows down until the minimum speed is reached. */
    private void stepAnimation() {
        Fighter fi = engine.activeFighter;
        if (--fi.state[8] != 0) { engine.applyVelocity(engine.activeFighter); return; }
        // state[9] cycles through eight slots, 0 to 7.
        fi.state[9]++; fi.state[9] &= 7; fi.state[6] -= fi.state[10];
        if (fi.state[6] < 256) { fi.phase++; fi.state[6] = 256; }
        playAnimationFrame();
    }

    /** Selects the standing-kind action; returns 0 when the fighter cannot act. */
    public final byte updateStandAction() {
        Fighter fi = engine.activeFighter;
        // When the fighter cannot act, state[3] is set to 5. startAttackSequence and the special
        // commit in updateInputBuffers act only while state[3] is nonzero.
        if (engine.canAct() == 0) { fi.state[3] = 5; return 0; }
        fi.state[27] = 0; fi.mode = 0;
        if (fi.stance == 0) {
            if ((fi.keysHeld & 0xd) != 0 && inThrowRange() != 0) {
                fi.action = 6;
            } else {
                fi.action = 1;
                fi.state[27] = 1; fi.state[28] = 21; fi.state[29] = 0; fi.state[30] = 1; fi.state[31] = 16;
                engine.playSound(null, 37);
            }
        } else {
            fi.action = 7;
            engine.playSound(null, 39);
        }
        return 1;
    }

    /** Sets the check box and tests for a target at close distance. */
    public final int inThrowRange() {
        Fighter fi = engine.activeFighter;
        // The box fields are written before the distance test, so they change even when the test
        // fails.
        fi.boxX = -32; fi.boxY = 53; fi.boxW = 32; fi.boxH = 16;
        if ((fi.distance & 0xffff) < 35 && engine.opponentInBox((byte) 0) != 0) return 1;
        return 0;
    }

    /** Selects the crouching action from the action slot. */
    public final byte updateCrouchAction() {
        Fighter fi = engine.activeFighter;
        if (engine.canAct() == 0) { fi.state[3] = 5; return 0; }
        fi.mode = 1;
        fi.action = fi.variant;
        if (fi.action == 0) {
            fi.state[27] = 1; fi.state[28] = 51; fi.state[29] = 0; fi.state[30] = 0;
            if (fi.stance != 0) fi.state[31] = 128; else fi.state[31] = 16;
        }
        engine.playSound(null, 37 + (fi.variant & 3));
        return 1;
    }

    /** Selects the air action; returns -1 when a throw was started. */
    public final byte updateAirAction() {
        Fighter fi = engine.activeFighter;
        if (engine.canAct() == 0) { fi.state[3] = 5; return 0; }
        fi.mode = 2;
        if (fi.stance == 0) {
            fi.state[15] = 0;
            fi.boxX = -22; fi.boxY = 56; fi.boxW = 53; fi.boxH = 46;
            if (engine.canThrow() != 0 && (fi.keysHeld & 0xe) != 0 && engine.opponentInBox((byte) 1) != 0) {
                fi.state[15] = 1; fi.action = 6;
            } else {
                fi.action = 5;
                engine.playSound(null, 39);
            }
            placeAt(36, fi.action);
        } else {
            fi.state[15] = 0;
            fi.action = 5;
            engine.playSound(null, 37);
            placeAt(37, fi.action);
        }
        // A throw sets mode 5 and returns -1; every other path returns 1 with mode untouched.
        if (fi.state[15] != 0) { fi.stateId = 5; return -1; }
        return 1;
    }

    /** Scans the button and direction buffers for attack and special-move inputs. */
    public final void updateInputBuffers() {
        Fighter fi = engine.activeFighter;
        scan: {
            if ((fi.inputEdge & 0x2000) != 0) {
                startAttackSequence();
            } else {
                switch (fi.state[12]) {
                    case 0:
                        // The sequence is bit 2 of keysHeld held on two consecutive frames, then
                        // released, then bit 1 within 15 frames of the release. state[1] 16 is
                        // decremented before the test.
                        if ((fi.keysHeld & 2) != 0) { fi.state[12]++; fi.state[0] = 1; }
                        break scan;
                    case 1:
                        if ((fi.keysHeld & 2) == 0) { fi.state[12] = 0; break scan; }
                        if (--fi.state[0] == 0) fi.state[12]++;
                        break scan;
                    case 2:
                        if ((fi.keysHeld & 2) == 0) { fi.state[12]++; fi.state[1] = 16; }
                        break scan;
                    case 3:
                        if (--fi.state[1] == 0) { fi.state[12] = 0; break scan; }
                        if ((fi.keysHeld & 1) != 0) {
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
                    if ((fi.inputEdge & 0x380) != 0) startAttackSequence();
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
                fi.state[17] = fi.inputEdge;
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
                if (engine.shouldWait() == 0 && fi.state[3] != 0) {
                    if ((fi.inputEdge & 0x1000) != 0) { startSpecialAction(); return; }
                    fi.state[32] = 0;
                    int buttons = fi.state[17];
                    if ((0x380 & buttons) != 0 && fi.state[26] >= 10) startSpecialAction();
                    break;
                }
                return;
            default:
                break;
        }
    }

    /** Starts the attack sequence when the fighter is free. */
    private void startAttackSequence() {
        Fighter fi = engine.activeFighter;
        if (engine.shouldWait() == 0 && fi.state[3] != 0) {
            // state[12] and state[1] are cleared so updateInputBuffers starts a fresh scan.
            // state[5] 1 selects pose 45 in playAnimationFrame.
            fi.stateId = 6; fi.phase = 0; fi.substep = 0;
            fi.state[14] = 0;
            fi.moveLocked = 1;
            fi.state[5] = 1;
            fi.state[12] = 0;
            fi.state[1] = 0;
            fi.posY = GameCanvas.withHighHalf(fi.posY, GameCanvas.GROUND);
            placeAt(41, 0);
        }
    }

    /** Selects the standing move for the action slot. */
    public final int selectStandingMove() {
        Fighter fi = engine.activeFighter;
        // Bit 0x2000 bypasses canAct: it clears airborne and kind and starts the super move even
        // when the fighter cannot act.
        if ((fi.inputEdge & 0x2000) != 0) {
            engine.cancelFlag = 1;
            fi.state[13] = 0; fi.stance = 0; fi.mode = 0; fi.variant = 1;
            startSuperMove();
            return 1;
        }
        if (engine.canAct() == 0) { fi.state[5] = 5; return 0; }
        fi.state[13] = 0;
        fi.mode = 0;
        if (fi.stance != 0) {
            switch (fi.variant) {
                case 0:
                    engine.playSound(null, 37);
                    fi.action = 0;
                    if (fi.distance <= 32) fi.action = 1;
                    return 1;
                case 1:
                    fi.boxX = -37; fi.boxY = 53; fi.boxW = 37; fi.boxH = 16;
                    engine.playSound(null, 38);
                    fi.action = 3;
                    return 1;
                case 2:
                    engine.playSound(null, 39);
                    fi.action = 4;
                    return 1;
                default:
                    return 0;
            }
        }
        if ((fi.inputEdge & 0x70) == 0) {
            switch (fi.variant) {
                case 0: return startLightMove();
                case 1: return startMediumMove();
                case 2: return startHeavyMove();
                default: return 0;
            }
        }
        // A super move needs a direction bit from 0x70, a button from 0x380, moveTable[15][1] not
        // blocked and isMoveReady returning 0. Any other result falls back to the same slot move
        // as the plain cases.
        if ((fi.inputEdge & 0x70) != 0 && (fi.inputEdge & 0x380) != 0 && engine.isMoveBlocked(engine.moveTable[15][1]) == 0) {
            if (engine.isMoveReady(engine.moveTable[15][1]) == 0) {
                startSuperMove();
                return 1;
            }
            switch (fi.variant) {
                case 0: return startLightMove();
                case 1: return startMediumMove();
                case 2: return startHeavyMove();
                default: return 0;
            }
        }
        switch (fi.variant) {
            case 0: return startLightMove();
            case 1: return startMediumMove();
            case 2: return startHeavyMove();
            default: return 0;
        }
    }

    private int startLightMove() {
        Fighter fi = engine.activeFighter;
        engine.playSound(null, 37);
        fi.action = 1;
        // The distance is masked to its low 16 bits here, as in inThrowRange, while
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
        Fighter fi = engine.activeFighter;
        if (tryCloseMove() != 0) return 1;
        engine.playSound(null, 38);
        fi.action = 2;
        return 1;
    }

    private int startHeavyMove() {
        Fighter fi = engine.activeFighter;
        if (tryCloseMove() != 0) return 1;
        engine.playSound(null, 39);
        fi.action = 3;
        return 1;
    }

    /** Switches to the close-range action when a direction is held and a target is near. */
    private int tryCloseMove() {
        Fighter fi = engine.activeFighter;
        if ((fi.keysHeld & 0xd) != 0 && checkCloseTarget() != 0) {
            fi.action = 6;
            return 1;
        }
        return 0;
    }

    /** Sets the check box and tests for a target within close distance. */
    public final int checkCloseTarget() {
        Fighter fi = engine.activeFighter;
        fi.boxX = -37; fi.boxY = 53; fi.boxW = 37; fi.boxH = 16;
        if (fi.distance <= 40 && engine.opponentInBox((byte) 0) != 0) return 1;
        return 0;
    }

    /** Selects the crouching move for the action slot. */
    public final int selectCrouchingMove() {
        Fighter fi = engine.activeFighter;
        if ((fi.inputEdge & 0x2000) != 0) {
            engine.cancelFlag = 1;
            fi.state[13] = 0; fi.stance = 0; fi.mode = 0; fi.variant = 1;
            startSuperMove();
            return 1;
        }
        if (engine.canAct() == 0) return 0;
        fi.state[13] = 0;
        fi.mode = 1;
        if (fi.stance == 0) {
            if ((fi.inputEdge & 0x70) != 0 && (fi.inputEdge & 0x380) != 0 && engine.isMoveBlocked(engine.moveTable[15][1]) == 0) {
                engine.cancelFlag = 1;
                fi.state[13] = 0; fi.stance = 0; fi.mode = 0; fi.variant = 1;
                startSuperMove();
                return 1;
            }
            switch (fi.variant) {
                case 0:
                    engine.playSound(null, 37);
                    fi.action = 0;
                    fi.state[13] = 1;
                    fi.state[15] = 0;
                    fi.state[16] = 0;
                    fi.state[17] = 0;
                    fi.state[14] = 16;
                    return 16;
                case 1:
                    engine.playSound(null, 38);
                    fi.action = 1;
                    return 1;
                case 2:
                    engine.playSound(null, 39);
                    fi.action = 2;
                    return 1;
                default:
                    return 0;
            }
        }
        // For slots 0 to 2 this gives effects 37 to 39, the same ones the grounded cases use per
        // slot.
        engine.playSound(null, 37 + (fi.variant & 3));
        fi.state[13] = 0;
        if ((fi.action = fi.variant) == 0) return 1;
        fi.state[13] = 0;
        fi.state[15] = 0;
        fi.state[16] = 0;
        fi.state[17] = 0;
        fi.state[14] = 512;
        return 1;
    }

    /** Selects the air move for the action slot. */
    public final int selectAirMove() {
        Fighter fi = engine.activeFighter;
        if (engine.canAct() == 0) return 0;
        fi.mode = 2;
        if (fi.stance == 0) {
            fi.state[13] = 0;
            engine.playSound(null, 39);
            fi.action = 6;
            placeAt(36, fi.action);
            return 1;
        }
        int slot = fi.variant;
        engine.playSound(null, 37 + (slot & 3));
        // Airborne spin actions are slot + 3, so slots 0, 1 and 2 give actions 3, 4 and 5.
        slot += 3;
        fi.action = (byte) slot;
        placeAt(37, fi.action);
        return 1;
    }

    /** Starts a grab when a target is inside the grab box. */
    final byte tryGrabMove() {
        Fighter fi = engine.activeFighter;
        // The box is written even when no grab starts, and the method returns 1 either way. A held
        // keysHeld bit 8 sets state[7] to 0, otherwise it is set to 1.
        fi.boxX = -32; fi.boxY = 56; fi.boxW = 56; fi.boxH = 63;
        if (engine.shouldWait() == 0 && fi.state[5] != 0 && engine.opponentInBox((byte) 0) != 0) {
            fi.posY = GameCanvas.withHighHalf(fi.posY, GameCanvas.GROUND);
            if ((fi.inputEdge & 0x1000) != 0) engine.cancelFlag = 1;
            if ((fi.keysHeld & 8) != 0) fi.state[7] = 0; else fi.state[7] = 1;
            fi.stateId = 6;
            fi.state[1] = 0;
            fi.phase = 0;
            fi.substep = 0;
            fi.moveLocked = 1;
        }
        return 1;
    }

    private byte startSuperMove() {
        Fighter fi = engine.activeFighter;
        engine.comboLock = 0;
        fi.action = 8;
        if (fi == engine.playerOne) { GameCanvas.idleHookB(); }
        return 1;
    }

    // Steps the active fighter's input-sequence state kept in state[1] and state[3].
    public final int updateState() {
        // This flag overrides the sequence: the countdown is forced to 6 and the shortcut special runs
        // instead of any state.
        if ((engine.activeFighter.inputEdge & 0x1000) != 0) {
            Fighter fighter;
            (
                    fighter = engine.activeFighter
            ).state[3] = 6;
            return startShortcutSpecial();
        }
        switch (engine.activeFighter.state[1]) {
            case 0:
                return startAction();
            case 1:
                Fighter fighter1;
                // state[3] is the input window that startAction sets to 24. When it runs out, the
                // sequence restarts and is retried at once in the same tick, still returning 0.
                if (--(
                        fighter1 = engine.activeFighter
                ).state[3] == 0) {
                    resetState();
                    startAction();
                    return 0;
                }
                int dirKeys;
                // Only the low four bits of prevKeys count; with none of them set, the window keeps
                // running.
                if ((dirKeys = fighter1.prevKeys & 0xf) == 0) return 0;
                switch (dirKeys) {
                    case 1:
                        fighter1.state[1] = 4;
                        fighter1.state[3] = 0;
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
                // Any of the 0x70 flag bits during state 4 ends it as a hit, with state[4] marked.
                if (((fighter2 = engine.activeFighter).inputEdge & 0x70) != 0) {
                    fighter2.state[4] = 1;
                    return startShortcutSpecial();
                }
                Fighter fighter3;
                (
                        fighter3 = engine.activeFighter
                ).state[3]++;
                // state[3] counts up from 0 here; the sequence resets after 14 ticks.
                return fighter3.state[3] >= 14 ? resetState() : 0;
        }
        // Values of state[1] outside 0..4 leave the state unchanged.
        return 0;
    }

    /**
     * With nothing pressed the sequence resets. Bit 2 moves state 0 to 1 and opens a 24-tick
     * window; any other key keeps state 0. Returns 1 only when the sequence starts.
     */
    private byte startAction() {
        Fighter fighter;
        if ((fighter = engine.activeFighter).prevKeys == 0)
            return resetState();
        if ((fighter.prevKeys & 2) == 0) {
            return 0;
        } else {
            fighter.state[2] = 6;
            fighter.state[1]++;
            Fighter fighter1;
            (
                    fighter1 = engine.activeFighter
            ).state[3] = 24;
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
        ).state[1]++;
        return 0;
    }

    private byte resetState() {
        Fighter fighter;
        (
                fighter = engine.activeFighter
        ).state[1] = 0;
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
                if (((fighter1 = engine.activeFighter).frameCode & 0x8000) != 0) {
                    if (fighter1.cursor.state[12] != 0) {
                        returnToCrouch();
                    } else {
                        returnToStance();
                    }
                }
                // Needs keys that are held but not newly pressed this tick, masked by state[14].
                // Execution reaches here even after returnToCrouch or returnToStance.
                if (fighter1.state[13] != 0 && (fighter1.frameCode & 0xff) != 0 && fighter1.cursor.state[7] == 0 && (~fighter1.prevKeys & fighter1.keysHeld & fighter1.state[14]) != 0) {
                    if (selectMode() != 0) {
                        dispatchMode();
                        break;
                    }
                    engine.playSound(null, 37 + (fighter1.stance & 3));
                    fighter1.opponent.chainFlag = 0;
                    // Reaching the counter threshold state[15] picks state[17]; below it, state[16].
                    if (fighter1.distance >= fighter1.state[15])
                        fighter1.action = (byte) fighter1.state[17];
                    else
                        fighter1.action = (byte) fighter1.state[16];
                    setAnimationFrame();
                    break;
                }
                tickTimer();
                break;
        }
    }

    private void setAnimationFrame() {
        // stance * 2 + side must be 0..3, e.g. stance 1 with side 1 selects 35.
        placeAt((new short[]{32, 33, 34, 35})[(engine.activeFighter.mode << 1) + engine.activeFighter.stance], engine.activeFighter.action);
    }

    private void updateTurn() {
        Fighter fighter;
        switch ((
                fighter = engine.activeFighter
        ).phase) {
            case 0:
                fighter.phase++;
                // Held bit 8 faces 0, otherwise 1.
                if ((fighter.keysHeld & 8) != 0) fighter.facing = 0;
                else
                    fighter.facing = 1;
                placeAt(32, fighter.action);
                // Only the main fighter triggers idleHookB.
                if (fighter == engine.playerOne) GameCanvas.idleHookB();
                break;
            case 1:
                Fighter fighter1;
                if (((fighter1 = engine.activeFighter).frameCode & 0xff) == 0) {
                    tickTimer();
                    break;
                }
                fighter1.phase++;
                Fighter fighter2 = fighter1.opponent;
                // Both fighters get the same 12-tick animation time. The sign of 119 follows the
                // facing.
                fighter1.wait = 12;
                fighter2.wait = 12;
                fighter1.lastDir = fighter1.facing;
                int dx;
                if (fighter1.facing == 0) dx = 119;
                else dx = -119;
                engine.spawnEffect(0, fighter1.facing ^ 1, 13, 2, dx, 0, 46);
                fighter1.countdown = 20;
                break;
            case 2:
                // With delay 20, the decrement before the test gives exactly 20 ticks.
                if (--fighter.countdown != 0) break;
                fighter.phase++;
                fighter.frameTimer = 1;
                tickTimer();
                break;
            case 3:
                // A negative frameCode (sign bit set) ends the turn.
                if (fighter.frameCode >= 0) tickTimer();
                else returnToStance();
                break;
        }
    }

    private int readControls() {
        Fighter fighter = engine.activeFighter;
        engine.heldKeys = fighter.keysHeld;
        // Also copies held keys into heldKeys as a side effect. Returns only flag bits 0x3f0.
        return fighter.inputEdge & 0x3f0;
    }

    public final int tryBeginStandingAttack() {
        Fighter fighter = engine.activeFighter;
        // state[7] is set even when no control bits are present and 0 is returned.
        engine.activeFighter.state[7] = 1;
        if (readControls() == 0) {
            return 0;
        }
        fighter.mode = 0;
        engine.checkMoveFlags();
        fighter = engine.activeFighter;
        if (tryCloseThrow() != 0) {
            fighter = engine.activeFighter;
            fighter.mode = (byte) 3;
            engine.activeFighter.state[7] = 0;
            fighter.variant = 2;
            // action 2 >> 1 gives action 1.
            fighter.action = (byte) (fighter.variant >> 1);
            return 1;
        }
        // Standing codes are even: action * 2, and on side != 0 doubled plus 2, e.g. action 1 gives 2,
        // then 6.
        fighter.action = (byte) (fighter.variant << 1);
        if (fighter.stance != 0) {
            fighter.action = (byte) (fighter.action + fighter.action);
            fighter.action = (byte) (fighter.action + 2);
        }
        fighter.mode = 0;
        return 1;
    }

    public final int tryBeginCrouchingAttack() {
        Fighter fighter = engine.activeFighter;
        engine.activeFighter.state[7] = 1;
        if (readControls() == 0) {
            return 0;
        }
        engine.checkMoveFlags();
        fighter.mode = 1;
        fighter = engine.activeFighter;
        // Crouching codes are odd, e.g. action 2 gives 5.
        fighter.action = (byte) (fighter.variant << 1);
        fighter.action++;
        fighter.mode = 1;
        return 1;
    }

    public final byte tryCloseThrow() {
        Fighter fighter = engine.activeFighter;
        if (fighter.isPlayer != 0) {
            // Narrows heldKeys in place to bits 4 and 8 of the held keys that readControls copied
            // into it, so readControls must run first.
            if ((engine.heldKeys &= 0xc) == 0) return 0;
        } else {
            if (fighter.canSpecial == 0)
                return 0;
            if (fighter.mode != 0)
                return 0;
        }
        // Both players and AI can throw only on side 0. The box is written before opponentInBox is
        // called.
        if (fighter.stance != 0)
            return 0;
        fighter.boxX = -28;
        fighter.boxY = 53;
        fighter.boxW = 28;
        fighter.boxH = 16;
        if (engine.opponentInBox((byte) 0) == 0)
            return 0;
        // Only the AI path sets stance and action here; for a player, tryBeginStandingAttack sets them
        // itself.
        if (fighter.isPlayer == 0) {
            fighter.mode = (byte) 3;
            fighter.action = 1;
        }
        return 1;
    }

    public final int tryBeginAirAttack() {
        engine.activeFighter.state[7] = 1;
        if (readControls() == 0) {
            return 0;
        }
        engine.checkMoveFlags();
        Fighter fighter = engine.activeFighter;
        int column = fighter.variant << 1;
        fighter.action = (byte) column;
        int row;
        if (fighter.stance == 0) {
            row = 36;
        } else {
            row = 37;
        }
        placeAt(row, column);
        return 1;
    }

    public final void runMotionScripts() {
        short downForward[] = {
                2, 4, 112
        };
        short backForward[] = {
                8, 4, 112
        };
        byte windows[] = {
                10, 8, 8, 11, 8, 8, 9, 8, 9, 8, 8, 10, 8, 8, 11, 13,
                8, 15, 9, 8, 10, 12, 8, 8, 11, 8, 9, 8, 14, 12, 8, 10
        };
        Fighter fighter;
        if ((
                fighter = engine.activeFighter
        ).cycle == 0) {
            // The second script (backForward, patterns[1]) runs first, and script 0 runs only if it did
            // not fire. state[4] records which one fired: 1 or 0. Everything runs only when cycle
            // is 0.
            engine.startBonus = backForward;
            engine.hitTable = windows;
            engine.throwTable = fighter.patterns[1];
            runMotionScript(backForward, windows, fighter.patterns[1]);
            if (fighter.patterns[1][2] != 0) {
                engine.activeFighter.state[4] = 1;
                startFiredSpecial(fighter.patterns[1]);
            } else {
                engine.startBonus = downForward;
                engine.hitTable = windows;
                engine.throwTable = fighter.patterns[0];
                runMotionScript(downForward, windows, fighter.patterns[0]);
                if (fighter.patterns[0][2] != 0) {
                    engine.activeFighter.state[4] = 0;
                    startFiredSpecial(fighter.patterns[0]);
                }
            }
        }
    }

    /**
     * script must be fighter.patterns[0] or fighter.patterns[1] itself, since the loop matches by
     * reference; its index picks flag bit 4096 or 8192. Slot layout: [0] script step 0..2, [1]
     * tick countdown, [2] fired flag, [3] position in motion.
     */
    private void runMotionScript(short motion[], byte windows[], byte script[]) {
        Fighter fighter = engine.activeFighter;
        int shortcutKeys[] = {4096, 8192};
        int i;
        for (i = 1; i >= 0 && script != fighter.patterns[i]; i--) ;
        // When the script's own flag bit is set, the script is skipped: a pending move freezes it,
        // and otherwise it fires at once (moveLocked, fired flag, action 1). If shouldWait() is
        // nonzero or state[7] is clear, it falls through to the normal script.
        if ((fighter.inputEdge & shortcutKeys[i]) != 0) {
            if (fighter.linked != null) return;
            if (engine.shouldWait() == 0 && engine.activeFighter.state[7] != 0) {
                fighter.moveLocked = 1;
                script[2] = 1;
                fighter.variant = 1;
                return;
            }
        }
        switch (script[0]) {
            case 0:
                if (motion[0] == 0) {
                    resetScript(script);
                    return;
                }
                if ((fighter.relativeKeys & 0xf) != motion[0]) {
                    resetScript(script);
                    return;
                }
                script[0]++;
                script[3]++;
                drawScriptWindow(windows, script);
                return;
            case 1:
                if (--script[1] == 0) {
                    resetScript(script);
                    return;
                }
                // A matching key advances the pattern. If the next entry has bits in 0x3f0 that
                // are already set in flags, the script may fire now; if those bits are not set
                // yet, step 2 waits for them. With backForward {8, 4, 112}: 8 starts step 1, 4 matches
                // at index 1, and 112 & 0x3f0 is nonzero, so index 2 holds the flag mask for step
                // 2.
                if ((fighter.relativeKeys & 0xf) == motion[script[3]]) {
                    int buttons;
                    if ((buttons = motion[script[3] + 1] & 0x3f0) != 0) {
                        if ((buttons & 0xffff & fighter.inputEdge) != 0) {
                            tryFireScript(script);
                            return;
                        }
                        script[0]++;
                    }
                    script[3]++;
                    drawScriptWindow(windows, script);
                }
                return;
            case 2:
                if (--script[1] == 0) {
                    resetScript(script);
                    return;
                }
                if ((motion[script[3]] & 0x3f0 & fighter.inputEdge) != 0)
                    tryFireScript(script);
                return;
        }
    }

    private void startFiredSpecial(byte script[]) {
        Fighter fighter;
        (
                fighter = engine.activeFighter
        ).stateId = 6;
        fighter.phase = 0;
        fighter.substep = 0;
        // Clears the fired flag that triggered this, so the fall starts once per firing.
        script[2] = 0;
        engine.activeFighter.state[7] = 1;
        engine.markMoved();
    }

    private void tryFireScript(byte script[]) {
        short thresholds[] = {0, 2, 4};
        Fighter fighter;
        if ((fighter = engine.activeFighter).linked != null)
            return;
        // With shouldWait() nonzero or state[7] clear, nothing changes, and the script keeps
        // counting down in its current step.
        if (engine.shouldWait() == 0 && engine.activeFighter.state[7] != 0) {
            engine.checkMoveFlags();
            // Fires only if more ticks remain than the action's threshold, e.g. action 2 needs a
            // countdown above 4; otherwise the script restarts. action must be 0..2 to index
            // thresholds.
            if (thresholds[fighter.variant] < script[1]) {
                script[2] = 1;
                fighter.moveLocked = 1;
            } else {
                resetScript(script);
            }
        }
    }

    private void resetScript(byte script[]) {
        // The countdown in [1] is kept, and it is redrawn on the next match in step 0.
        script[0] = 0;
        script[3] = 0;
        script[2] = 0;
    }

    private void drawScriptWindow(byte windows[], byte script[]) {
        // nextInt() & 0x1f is 0..31 even for negative values, so windows needs at least 32 entries.
        script[1] = windows[engine.random.nextInt() & 0x1f];
    }

    public final void updateSpecialMove() {
        Fighter fighter;
        switch ((
                fighter = engine.activeFighter
        ).phase) {
            case 0:
                fighter.phase++;
                // 917504 is 14 * 65536 and -65536 is -1 * 65536. posX therefore moves by 14, 13,
                // ... 0 times 65536 over 15 ticks, and then state[8] goes negative and the phase
                // ends.
                engine.activeFighter.state[9] = -65536;
                engine.activeFighter.state[8] = 917504;
                engine.playSound(null, 39);
                placeAt(35, fighter.action);
                break;
            case 1:
                Fighter fighter1;
                if (((fighter1 = engine.activeFighter).frameCode & 0xff) != 0)
                    fighter1.phase++;
                tickTimer();
                break;
            case 2:
                if (fighter.facing == 0)
                    fighter.posX -= engine.activeFighter.state[8];
                else
                    fighter.posX += engine.activeFighter.state[8];
                engine.activeFighter.state[8] += engine.activeFighter.state[9];
                if (engine.activeFighter.state[8] < 0)
                    fighter.phase++;
                // The pending flag is polled only once in four ticks, when the low camera byte
                // plus phaseOffset is a multiple of 4.
                if (((engine.cameraX2 & 0xff) + fighter.phaseOffset & 3) == 0)
                    if (fighter.isPlayer != 0) {
                        if (fighter.pendingFlag != 0) {
                            fighter.pendingFlag = 0;
                            engine.enterKnockdown();
                        }
                    } else if (fighter.pendingFlag != 0) {
                        fighter.pendingFlag = 0;
                        engine.enterKnockdown();
                    }
                break;
            case 3:
                if ((fighter.frameCode & 0x8000) != 0) {
                    if (fighter.isPlayer != 0) {
                        engine.activeFighter.state[7] = 0;
                        returnToCrouch();
                        break;
                    } else {
                        engine.stateMachine.releaseCrouch();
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
                fighter.substep = 0;
                if ((fighter.keysHeld & 8) != 0) fighter.facing = 0;
                else
                    fighter.facing = 1;
            } else {
                // AI faces away from its start side, and the partner always faces opposite.
                fighter.pendingFacing = (byte) (fighter.faceDir ^ 1);
                fighter.facing = fighter.pendingFacing;
            }
            fighter.opponent.facing = (byte) (fighter.facing ^ 1);
            placeAt(40, fighter.action);
        } else {
            Fighter fighter1;
            if ((fighter1 = engine.activeFighter).substep == 0) {
                if ((fighter1.frameCode & 0xff) != 0) {
                    fighter1.substep++;
                    engine.throwHit(0, fighter1.facing ^ 1, 12);
                }
                tickTimer();
            } else if ((fighter1.frameCode & 0x8000) != 0) {
                // Facing flips only when the move reports bit 0x8000, and lastDir follows.
                fighter1.facing ^= 1;
                fighter1.lastDir = fighter1.facing;
                if (fighter1.isPlayer != 0) {
                    engine.activeFighter.state[7] = 0;
                    returnToStance();
                } else {
                    engine.stateMachine.releaseHold();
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
        ).stance == 0) {
            Fighter fighter1;
            switch ((
                    fighter1 = engine.activeFighter
            ).phase) {
                case 0:
                    fighter1.boxX = -29;
                    fighter1.boxY = 53;
                    fighter1.boxW = 44;
                    fighter1.boxH = 16;
                    // The standing branch clears state[0..3], so selectAnimation shows code 0. A
                    // successful counter goes straight to phase 2 instead, facing away from
                    // faceDir.
                    if (fighter1.canSpecial == 0 || engine.opponentInBox((byte) 0) == 0) {
                        fighter1.phase++;
                        fighter1.state[0] = 0;
                        fighter1.state[1] = 0;
                        fighter1.state[3] = 0;
                        fighter1.state[2] = 0;
                        selectAnimation();
                        engine.playSound(null, 37);
                        break;
                    }
                    fighter1.phase = 2;
                    fighter1.facing = (byte) (fighter1.faceDir ^ 1);
                    fighter1.action = 3;
                    placeAt(34, 3);
                    break;
                case 1:
                    checkWallStep();
                    break;
                case 2:
                    if ((fighter1.frameCode & 0xff) != 0) {
                        fighter1.phase++;
                        engine.throwHit(0, fighter1.facing ^ 1, 14);
                        break;
                    }
                    tickTimer();
                    break;
                case 3:
                    tickTimer();
                    // Only input value 2 flips facing, and this happens after the timer tick.
                    if ((fighter1.frameCode & 0xff) == 2) {
                        fighter1.phase++;
                        fighter1.facing ^= 1;
                        fighter1.lastDir = fighter1.facing;
                        break;
                    }
                    break;
                case 4:
                    if (fighter1.frameCode < 0) {
                        engine.stateMachine.releaseHold();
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
        ).variant) {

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
                        // state[0] and state[1] are both 1, so action is 1 whatever the counter
                        // is.
                        fighter2.state[0] = 1;
                        fighter2.state[1] = 1;
                        fighter2.state[3] = 0;
                        fighter2.state[2] = 0;
                        selectAnimation();
                        engine.playSound(null, 38);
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
                        fighter2.action = 2;
                        placeAt(35, 2);
                        break;

                    case 1:
                        if ((fighter2.frameCode & 0xff) == 0) {
                            fighter2.phase++;
                            if (fighter2.facing != 0) {
                                fighter2.velX = 2048;
                                fighter2.accelX = -16;
                            } else {
                                fighter2.velX = -2048;
                                fighter2.accelX = 16;
                            }
                            fighter2.velY = 512;
                            fighter2.accelY = 48;
                        }
                        // flagNum and key action 39 are repeated every tick of phase 1.
                        fighter2.flagNum = 1;
                        tickTimer();
                        engine.playSound(null, 39);
                        break;

                    case 2:
                        // Landing is checked only once velY has turned negative.
                        if (fighter2.velY < 0 && engine.hasLanded() != 0) {
                            engine.stateMachine.releaseHold();
                            break;
                        }
                        tickTimer();
                        engine.applyVelocity(engine.activeFighter);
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
                fighter.action = 0;
                placeAt(35, 0);
                engine.playSound(null, 37);
                break;
            case 1:
                if ((fighter.frameCode & 0xff) == 0) {
                    fighter.phase++;
                    if (fighter.facing != 0) {
                        fighter.velX = 3072;
                        fighter.accelX = 128;
                    } else {
                        fighter.velX = -3072;
                        fighter.accelX = -128;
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
                    engine.stateMachine.releaseHold();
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
        ).variant) {
            // Only actions 0..2 act here. Side 0 stands; any other side launches whatever the
            // action.
            case 0:
            case 1:
            case 2:
                if (fighter.stance == 0) {
                    switch ((
                            fighter = engine.activeFighter
                    ).phase) {
                        case 0:
                            fighter.phase++;
                            fighter.state[0] = 0;
                            fighter.state[1] = 0;
                            fighter.state[3] = 0;
                            fighter.state[2] = 0;
                            selectAnimation();
                            engine.playSound(null, 37);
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
        ).frameCode < 0) {
            engine.stateMachine.releaseHold();
            return;
        }
        // Advancing needs an input, a nonzero state[3] and stateMachine.checkStamina(); otherwise the timer
        // just ticks.
        if ((fighter.frameCode & 0xff) != 0 &&
                fighter.state[3] != 0 &&
                engine.stateMachine.checkStamina() != 0) {
            if (engine.stateMachine.checkCanAct() != 0) {
                engine.stateMachine.advanceAction();
                return;
            }
            engine.playSound(null, 37 + (fighter.variant & 3));
            selectAnimation();
        } else {
            tickTimer();
        }
    }

    private void selectAnimation() {
        byte rows[] = {
                34, 35, 36, 37
        };
        Fighter fighter;
        // Both values are compared as unsigned 16 bits, so a counter of 0xFFFF counts as 65535,
        // not -1.
        if (((fighter = engine.activeFighter).distance & 0xffff) < (fighter.state[2] & 0xffff)) {
            fighter.action = (byte) fighter.state[0];
        } else {
            fighter.action = (byte) fighter.state[1];
        }
        placeAt(rows[(fighter.mode << 1) + fighter.stance], fighter.action);
    }

    public final void setMoveAnimation(int index) {
        placeAt(40 + engine.activeFighter.variant, index);
    }

    public final void updateLeap() {
        Fighter fighter = engine.activeFighter;
        switch (fighter.phase) {
            case 0:
                {
                    // Vertical target offsets per opponent character, by opponent state
                    byte[] standOffsets = {81, 76, 71, 82, 81, 74, 97, 85, 78, 105, 94, 97};
                    byte[] flaggedOffsets = {60, 54, 48, 53, 60, 57, 58, 56, 48, 53, 62, 10};
                    byte[] airOffsets = {53, 64, 65, 66, 53, 73, 87, 70, 91, 109, 69, 104};
                    // Each table holds 12 entries, so opponent.kind must stay within 0..11.
                    Fighter opponent = fighter.opponent;
                    fighter.phase++;
                    // Shift binds looser than subtraction, so the pixel gap itself is shifted and
                    // then cut to 90%. A gap of 40 gives 320, then 288.
                    fighter.velX = (short) (GameCanvas.highHalf(opponent.posX) - GameCanvas.highHalf(fighter.posX) << 3);
                    fighter.velX = (short) (fighter.velX * 90 / 100);
                    if (opponent.airborne != 0) {
                        int targetY = airOffsets[opponent.kind] + GameCanvas.highHalf(opponent.posY);
                        fighter.velY = (short) (targetY - GameCanvas.highHalf(fighter.posY));
                        fighter.velY = (short) (fighter.velY * 80 / 100);
                    } else if (opponent.cursor.state[12] != 0) {
                        int targetY = flaggedOffsets[opponent.kind] + GameCanvas.highHalf(opponent.posY);
                        fighter.velY = (short) (targetY - GameCanvas.highHalf(fighter.posY));
                    } else {
                        int targetY = standOffsets[opponent.kind] + GameCanvas.highHalf(opponent.posY);
                        fighter.velY = (short) (targetY - GameCanvas.highHalf(fighter.posY));
                    }
                    // The shift applies to every branch, but only the airborne target was first
                    // cut to 80%. A rise of 31 gives 248, or 24 and then 192 when airborne.
                    fighter.velY <<= 3;
                    fighter.accelY = 1024;
                    fighter.chainFlag = 0;
                    // state[8] selects the gravity phase in applyVelocity and state[9] selects the
                    // branch in step 5, so both are reset for each leap.
                    fighter.state[8] = 0;
                    fighter.state[9] = 0;
                    placeAt(43, 0);
                    return;
                }
            case 1:
                // Stays on this step, ticking the timer, until the low byte of frameCode is zero.
                if ((fighter.frameCode & 0xff) == 0) {
                    fighter.phase++;
                    fighter.airborne = 1;
                }
                tickTimer();
                return;
            case 2:
                applyLeapVelocity();
                // On landing, onLanding takes over and the wall and input checks are skipped for
                // this frame.
                if (engine.hasLanded() != 0) {
                    engine.stateMachine.releaseToLanding();
                    return;
                }
                if (fighter.hitWall != 0) {
                    fighter.velX = 0;
                }
                if ((fighter.frameCode & 0xff) != 0) {
                    fighter.phase++;
                    return;
                }
                tickTimer();
                return;
            case 3:
                applyLeapVelocity();
                if (engine.hasLanded() != 0) {
                    engine.stateMachine.releaseToLanding();
                    return;
                }
                if (fighter.hitWall != 0) {
                    fighter.velX = 0;
                }
                // chainFlag was cleared in step 0, so only a hit landed during the fall moves on
                // to step 4.
                if (fighter.chainFlag != 0) {
                    fighter.phase++;
                    fighter.landingFlag = 1;
                    fighter.wait = 0;
                    tickTimer();
                }
                return;
            case 4:
                // frameCode < 0 tests the sign bit. Until it is set, the fighter only ticks the timer.
                if (fighter.frameCode < 0) {
                    fighter.phase++;
                    fighter.substep = 0;
                    if (fighter.chainFlag >= 0) {
                        // The dash needs a height of at least 64, opponent.statusFlag clear and
                        // chainFlag not negative. Otherwise the short hop below is used.
                        if (64 <= GameCanvas.highHalf(fighter.posY) && fighter.opponent.statusFlag == 0) {
                            byte zone;
                            int backward;
                            if ((zone = getZone()) < 0) {
                                // Away from both edges: pick a direction at random
                                if ((0x5555 & 1 << (engine.random.nextInt() & 0xf)) != 0) {
                                    backward = 1;
                                } else {
                                    backward = 0;
                                }
                            } else if (fighter.facing != zone) {
                                backward = 1;
                            } else {
                                backward = 0;
                            }
                            if (backward != 0) {
                                fighter.state[9] = 2;
                                // The mask makes this an unsigned compare of the height. Below 112
                                // gives 1280, otherwise 1792.
                                if ((GameCanvas.highHalf(fighter.posY) & 0xffff) < 112) {
                                    fighter.velX = 1280;
                                } else {
                                    fighter.velX = 1792;
                                }
                                fighter.accelX = 44;
                                fighter.velY = 2048;
                                fighter.accelY = 128;
                            } else {
                                fighter.state[9] = 1;
                                if ((GameCanvas.highHalf(fighter.posY) & 0xffff) < 112) {
                                    fighter.velX = 1280;
                                } else {
                                    fighter.velX = 1792;
                                }
                                fighter.accelX = 80;
                                fighter.velY = 2048;
                                fighter.accelY = 128;
                            }
                            // The speeds above are positive and are negated whenever backward and
                            // facing differ. The state[9] value of 2 or 1 picks the branch taken in
                            // step 5.
                            if ((backward ^ fighter.facing) != 0) {
                                fighter.velX = (short) -fighter.velX;
                                fighter.accelX = (short) -fighter.accelX;
                            }
                            // The second argument is 3 for a backward dash and 2 for a forward
                            // one.
                            placeAt(43, backward + 2);
                            fighter.substep = 0;
                            return;
                        }
                    }
                    byte zone;
                    if ((zone = getZone()) >= 0) {
                        // Near an edge, facing is set to the opposite of the zone, so zone 0 gives
                        // facing 1.
                        fighter.facing = (byte) (zone ^ 1);
                    }
                    // state[9] of 0 sends step 5 to the plain fall branch.
                    fighter.state[9] = 0;
                    fighter.velX = -128;
                    fighter.accelX = 5;
                    fighter.velY = 0;
                    fighter.accelY = 72;
                    placeAt(43, 1);
                    return;
                }
                tickTimer();
                return;
            case 5:
                switch (fighter.state[9]) {
                    case 0:
                        engine.applyVelocity(engine.activeFighter);
                        if (fighter.hitWall != 0) {
                            fighter.velX = 0;
                        }
                        // Landing is only tested once velY is negative. A landing ends the frame
                        // without tickTimer.
                        if (fighter.velY < 0 && engine.hasLanded() != 0) {
                            engine.stateMachine.releaseToLanding();
                            break;
                        }
                        tickTimer();
                        return;
                    case 1:
                        // While wait is nonzero it is counted down and nothing else runs
                        // that frame.
                        if (fighter.wait != 0) {
                            fighter.wait--;
                            break;
                        }
                        switch (fighter.substep) {
                            case 0:
                                if ((fighter.frameCode & 0xff) != 0) {
                                    fighter.substep++;
                                }
                                tickTimer();
                                break;
                            case 1:
                                engine.applyVelocity(engine.activeFighter);
                                if (fighter.hitWall != 0) {
                                    fighter.velX = 0;
                                }
                                if (engine.hasLanded() != 0) {
                                    engine.stateMachine.releaseToLanding();
                                    break;
                                }
                                tickTimer();
                                break;
                            default:
                                break;
                        }
                        return;
                    case 2:
                        if (fighter.wait != 0) {
                            fighter.wait--;
                            break;
                        }
                        switch (fighter.substep) {
                            case 0:
                                if ((fighter.frameCode & 0xff) == 0) {
                                    fighter.substep++;
                                }
                                tickTimer();
                                break;
                            case 1:
                                engine.applyVelocity(engine.activeFighter);
                                if (engine.hasLanded() != 0) {
                                    fighter.substep++;
                                    // Facing is taken from lastDir, not from the current
                                    // facing. It is flipped again and saved in substep 2 before
                                    // startPhase.
                                    fighter.facing = (byte) (fighter.lastDir ^ 1);
                                    fighter.airborne = 0;
                                    engine.playSound(fighter, 47);
                                    placeAt(43, 4);
                                    break;
                                }
                                // In flight the timer only advances while the low frameCode byte is
                                // zero.
                                if ((fighter.frameCode & 0xff) == 0) {
                                    tickTimer();
                                }
                                break;
                            case 2:
                                if (fighter.frameCode < 0) {
                                    fighter.facing ^= 1;
                                    fighter.lastDir = fighter.facing;
                                    engine.stateMachine.releaseHold();
                                    break;
                                }
                                tickTimer();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return;
            default:
                return;
        }
    }

    // 0 when near the left screen edge, 1 when near the right edge, else -1
    private byte getZone() {
        if (GameCanvas.highHalf((this.engine.activeFighter).posX)
                < this.engine.cameraX + 96) {
            return 0;
        }
        if (GameCanvas.highHalf((this.engine.activeFighter).posX)
                > 96 + this.engine.cameraX + (320 - 192)) {
            return 1;
        }
        return -1;
    }

    /**
     * While state[8] is 0, gravity is added and shrinks by 64 per call. Once it drops below 0 it is
     * clamped to 0 and state[8] is raised. After that, gravity is subtracted and grows by 64 per
     * call with no limit. Starting from 1024, the first phase adds 1024, 960, ... 64, 0 and ends
     * on the 17th call.
     */
    private void applyLeapVelocity() {
        (this.engine.activeFighter).posX += (this.engine.activeFighter).velX << 8;
        (this.engine.activeFighter).posY += (this.engine.activeFighter).velY << 8;

        if ((this.engine.activeFighter).state[8]
                == 0) {
            (this.engine.activeFighter).posY +=
                    (this.engine.activeFighter).accelY << 8;

            (this.engine.activeFighter).accelY -= 64;

            if ((this.engine.activeFighter).accelY < 0) {
                (this.engine.activeFighter).accelY = 0;

                ++(this.engine.activeFighter).state[8];
            }
        }
        else {
            (this.engine.activeFighter).posY -=
                    (this.engine.activeFighter).accelY << 8;

            (this.engine.activeFighter).accelY += 64;
        }
    }

    public final void startWaiting() {
        // Only stance 0 enters the waiting action.
        if ((this.engine.activeFighter).stance != 0) {
            return;
        }

        (this.engine.activeFighter).variant = 0;
        (this.engine.activeFighter).action = 0;
        this.engine.playSound(null, 37);

        // action is cleared before playSound and read after it.
        placeAt(35, (this.engine.activeFighter).action);
    }

    public final void updateBehaviour() {
        if ((this.engine.activeFighter).stance == 0) {
            switch ((this.engine.activeFighter).phase) {
                case 0:
                    (this.engine.activeFighter).phase++;
                    (this.engine.activeFighter).countdown = (byte) ((this.engine.random.nextInt(3) + 1) * 20);
                    placeAt(36, 0);
                    tickTimer();
                    return;

                case 1:
                    if (((this.engine.activeFighter).frameCode & 255) != 0) {
                        tickTimer();
                        return;
                    }
                    if ((this.engine.activeFighter).countdown != 0) {
                        (this.engine.activeFighter).countdown--;
                        return;
                    }
                    (this.engine.activeFighter).phase++;
                    this.engine.playSound(null, 39);
                    tickTimer();
                    return;

                case 2:
                    if (((this.engine.activeFighter).frameCode & 32768) == 0) {
                        tickTimer();
                    }
                    else {
                        this.engine.stateMachine.releaseHold();
                    }
                    break;

                default:
                    break;
            }
        } else {
            switch ((this.engine.activeFighter).phase) {
                case 0:
                    (this.engine.activeFighter).phase++;
                    (this.engine.activeFighter).velX = 2048;

                    if ((this.engine.activeFighter).facing == 0) {
                        (this.engine.activeFighter).velX = (short) (-(this.engine.activeFighter).velX);
                    }

                    (this.engine.activeFighter).accelX = 0;
                    (this.engine.activeFighter).velY = 0;
                    (this.engine.activeFighter).accelY = 0;
                    (this.engine.activeFighter).state[0] = 128;
                    (this.engine.activeFighter).state[1] =
                            GameCanvas.highHalf((this.engine.activeFighter).posX);
                    if ((this.engine.activeFighter).stance == 2) {
                        (this.engine.activeFighter).variant = 1;
                        placeAt(38, 1);
                    } else {
                        (this.engine.activeFighter).variant = 1;
                        placeAt(37, 1);
                    }
                    this.engine.playSound(null, 39);

                    this.engine.applyVelocity((this.engine.activeFighter));
                    break;

                case 1:
                    label46:
                    {
                        int distance = 0;
                        if ((this.engine.activeFighter).hitWall != 0) {
                        } else {
                            // Distance covered in the facing direction since step 0, measured from
                            // state[1].
                            distance = (this.engine.activeFighter).facing != 0
                                    ? GameCanvas.highHalf((this.engine.activeFighter).posX)
                                    - (this.engine.activeFighter).state[1]
                                    : -(GameCanvas.highHalf((this.engine.activeFighter).posX)
                                    - (this.engine.activeFighter).state[1]);
                            // The dash ends on a wall, once distance reaches state[0], or once
                            // the gap is 80 or less. accelX then takes the facing's sign.
                            if (distance >= (this.engine.activeFighter).state[0]
                                    || (this.engine.activeFighter).distance <= 80) {
                            } else {
                                this.engine.applyVelocity((this.engine.activeFighter));

                                break label46;
                            }
                        }

                        (this.engine.activeFighter).phase++;
                        if ((this.engine.activeFighter).facing != 0)
                        {
                            (this.engine.activeFighter).accelX = 160;
                        } else {
                            (this.engine.activeFighter).accelX = -160;
                        }

                        this.engine.applyVelocity((this.engine.activeFighter));

                        tickTimer();
                    }

                    break;

                case 2:
                    // Keeps moving while velX still has the facing's sign, with zero counting as
                    // positive. Once it crosses over, this waits for frameCode bit 15.
                    if ((this.engine.activeFighter).facing != 0
                            && (this.engine.activeFighter).velX >= 0
                            || (this.engine.activeFighter).facing == 0
                            && (this.engine.activeFighter).velX < 0) {
                        this.engine.applyVelocity((this.engine.activeFighter));

                        tickTimer();
                    }
                    else {
                        if (((this.engine.activeFighter).frameCode & 32768) == 0) {
                            tickTimer();
                        }
                        else {
                            this.engine.stateMachine.releaseHold();
                        }
                    }

                    break;

                default:
                    break;
            }
        }
    }

    public final void updateFinish() {
        if ((this.engine.activeFighter).phase == 0) {
            (this.engine.activeFighter).phase++;
            (this.engine.activeFighter).variant = 2;
            (this.engine.activeFighter).action = 1;

            this.engine.playSound(null, 39);
            placeAt(34, 1);
            tickTimer();

        } else {
            // Bit 15 of frameCode ends the finish through releaseCrouch. Until then only the timer
            // advances.
            if (((this.engine.activeFighter).frameCode & 32768) != 0) {
                this.engine.stateMachine.releaseCrouch();

            } else {
                tickTimer();
            }
        }
    }

    public final void updateRelease() {
        if ((this.engine.activeFighter).phase
                == 0) {
            (this.engine.activeFighter).phase++;
            (this.engine.activeFighter).variant = 0;
            (this.engine.activeFighter).action = 0;

            this.engine.playSound(null, 37);
            if ((this.engine.activeFighter).stance == 0) {
                // The placeAt target is 32 for stance 0 and 33 for any other kind.
                placeAt(32, (this.engine.activeFighter).action);
            } else {
                placeAt(33, (this.engine.activeFighter).action);
            }

            tickTimer();
        } else {
            if (((this.engine.activeFighter).frameCode & 32768) != 0) {
                this.engine.stateMachine.releaseHold();

                return;
            }
            if (((this.engine.activeFighter).frameCode & 255) != 0) {
                // A nonzero pushApart with a zero stepJumpFlight resets step to 0, so the setup
                // above runs again next frame. A nonzero stepJumpFlight runs stepFlightWithHold
                // and skips tickTimer.
                if (this.engine.stateMachine.checkStamina() != 0) {
                    if (this.engine.stateMachine.checkCanAct()
                            != 0) {
                        this.engine.stateMachine.advanceAction();

                        return;
                    }

                    (this.engine.activeFighter).phase = 0;
                }
            }

            tickTimer();
        }
    }

    /** Character 5's move in the air inside state 5: its air row plays until it lands. */
    final void altPowerMove() {
        Fighter f = engine.activeFighter;
        if (f.phase == 0) {
            f.phase++;
            placeAt(36 + f.stance, f.action);
        }
        engine.applyVelocity(f);
        if (f.velY < 0 && engine.hasLanded() != 0) {
            returnToLanding();
            return;
        }
        tickTimer();
    }

    /** A new state starts with its idle counter at 0. */
    final void beginState() {
        engine.activeFighter.idleFrames = 0;
    }

    /** Without a follow-up, a replayed move of mode 0 takes the column of its button group. */
    final void setGroupColumn() {
        Fighter f = engine.activeFighter;
        f.action = (byte) (f.stance != 0 ? 5 : 1);
    }

    /** A human's flying attack ends in the stance. */
    final void finishStand() {
        engine.stepCount = 0;
        returnToStance();
    }

    /** setupStage 2 is a paused fighter: it stops where it is. */
    final void stopInPlace() {
        Fighter f = engine.activeFighter;
        f.velX = 0;
        f.velY = 0;
    }

    /** The music of the character that is being set up: only its cue id is kept. */
    final void playCue(int character) {
        engine.playSound(null, 128 + character);
    }

    /**
     * Character 5's normal move in state 5: phase 0 places the row of its mode and button group
     * at its column; phase 1 plays it, repeats it on a frame event when its multi-hit slot
     * (state[27], buttons in state[31]) asks for it, and returns to the stance or the crouch at
     * its end.
     */
    final void powerMove() {
        Fighter f = engine.activeFighter;
        if (f.phase == 0) {
            f.phase++;
            placeAt(32 + 2 * f.mode + f.stance, f.action);
            return;
        }
        if (f.frameCode < 0) {
            if (f.mode != 0) {
                returnToCrouch();
            } else {
                returnToStance();
            }
            return;
        }
        if ((f.frameCode & 0xff) != 0 && f.state[27] != 0 && (f.inputEdge & f.state[31]) != 0) {
            engine.playSound(null, 37 + f.variant);
            placeAt(32 + 2 * f.mode + f.stance, f.action);
            return;
        }
        tickTimer();
    }

    /**
     * The hook after a PlayerStateMachine state has placed its first animation: its caller runs
     * the state on, and beginState has already cleared the idle counter.
     */
    final void stepPhase() {
    }

    /**
     * The CPU's first step of a move of character 7: a close throw when tryCloseThrow allows one,
     * else the column of its strength, as tryBeginStandingAttack and tryBeginCrouchingAttack give a human.
     */
    final void updateAttack() {
        Fighter f = engine.activeFighter;
        if (tryCloseThrow() != 0) {
            return;
        }
        f.action = (byte) (f.variant << 1);
        if (f.mode != 0) {
            f.action++;
        } else if (f.stance != 0) {
            f.action = (byte) (f.action + f.action + 2);
        }
    }

    /** The shortcut key's special: state 6 from its first phase, as startFiredSpecial starts it without a script. */
    final int startShortcutSpecial() {
        Fighter f = engine.activeFighter;
        f.stateId = 6;
        f.phase = 0;
        f.substep = 0;
        f.state[7] = 1;
        engine.markMoved();
        return 1;
    }

    /** State 7, a scripted pose: its animation plays and ends in the stance. */
    final void updateScripted() {
        if (engine.activeFighter.frameCode < 0) {
            returnToStance();
            return;
        }
        tickTimer();
    }

}
