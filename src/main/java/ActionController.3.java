/**
 * Drives one simulation tick for the engine's active fighter through a nested state machine. It
 * keeps only the engine reference.
 */
public final class ActionController {

    private GameEngine eng;

    /**
     * Order per tick: filter input by kind and state, count down cooldownC, run actSpecial, then
     * either animate only or update timers and dispatch on brainState. flagL2 is reset at the end.
     * eng and its active fighter must be non-null.
     */
    public final void tick() {
        // Input masks per fighter kind, chosen by airborne and held-key state.
        int[] standMasks = {543, 207, 287, 159, 543, 543, 559, 543};
        int[] airMasks = {287, 543, 543, 287, 287, 207, 335, 159};
        int[] heldMasks = {543, 543, 543, 543, 543, 543, 543, 543};
        // The fighter is captured before actSpecial and the handlers run. The timer, status and
        // prev steps below use this captured fighter, while the state dispatch re-reads
        // eng.activeFighter.
        Fighter fighter = eng.activeFighter;
        int mask;
        // The airborne table wins over the held-key table. Bit 2 of keysHeld only matters on the
        // ground. All eight held masks are 543, so that case does not depend on kind.
        if (fighter.airborne != 0) {
            mask = airMasks[fighter.fighterKind];
        } else if ((fighter.keysHeld & 2) != 0) {
            mask = heldMasks[fighter.fighterKind];
        } else {
            mask = standMasks[fighter.fighterKind];
        }
        // The mask tables are indexed by fighterKind, so the kind must be 0..7 or the lookup
        // throws. The bits of 28672 are added to every mask, so this filter never clears them for
        // any kind or state.
        mask |= 28672;
        // Filtering happens before actSpecial and the state handlers, so none of them sees a key
        // bit the current mask removed from the pressed, held or released sets.
        fighter.keysPressed &= mask;
        fighter.keysHeld &= mask;
        fighter.keysReleased &= mask;
        // cooldownC counts down by one per tick and stops at zero, even while flagA is set.
        if (fighter.cooldownC != 0) {
            fighter.cooldownC--;
        }
        eng.actSpecial();
        // While flagA is set the fighter only animates. The recover, blink and status timers stay
        // frozen and no state handler runs. Input filtering, cooldownC and actSpecial still run
        // every tick.
        if (eng.flagA != 0) {
            animate();
        } else {
            if (fighter.recoverTimer != 0) {
                fighter.recoverTimer--;
            }
            if (fighter.blinkTimer != 0) {
                fighter.blinkTimer--;
            }
            if (fighter.health < 0) {
                // On this path a zero status timer leaves the effect in place. Only a timer
                // counting down to zero clears it. The state machine is not run for a fighter
                // whose health is below zero.
                if (fighter.statusTimer != 0 && --fighter.statusTimer == 0) {
                    fighter.statusEffect = 0;
                }
                eng.updateDefeated();
            } else {
                modeSwitch:
                switch (fighter.brainState) {
                    case 0:
                        updateIdle();
                        break;
                    case 1:
                        updateWalk();
                        break;
                    case 2: {
                        switch (eng.activeFighter.inner) {
                            case 0:
                                enterGuard();
                                break;
                            case 1: {
                                Fighter current = eng.activeFighter;
                                switch (eng.resolveGuard()) {
                                    case 0:
                                        holdGuard();
                                        break;
                                    case 1:
                                        current.inner = 3;
                                        current.busy = 1;
                                        current.committed = 1;
                                        guardCounter();
                                        break;
                                    default:
                                        // Any result other than 0 or 1 resets inner and step to 0,
                                        // so the next tick re-enters the guard through enterGuard.
                                        // While waitTimer is nonzero the fighter neither moves nor
                                        // animates.
                                        current.busy = 1;
                                        current.committed = 1;
                                        current.inner = 0;
                                        current.step = 0;
                                        if (current.waitTimer != 0) {
                                            current.waitTimer--;
                                            break;
                                        }
                                        eng.moveFighter(eng.activeFighter);
                                        animate();
                                        break;
                                }
                                break;
                            }
                            case 2: {
                                Fighter current = eng.activeFighter;
                                if (eng.flagK != 0) {
                                    eng.chooseDirection();
                                    break;
                                }
                                // A change of facing since lastFacing is handled before any key or
                                // random check.
                                if (current.lastFacing != current.facing) {
                                    eng.fight();
                                    break;
                                }
                                if ((2 & current.keysHeld) != 0) {
                                    // Holding bit 2 resets the counter every tick, so the
                                    // countdown to idle below only runs while the key is released.
                                    current.counter = 0;
                                    if (eng.randomA() != 0) {
                                        eng.dash();
                                        break;
                                    }
                                    if (eng.guard() != 0) {
                                        eng.monsterWalk();
                                        break;
                                    }
                                    eng.monsterIdle();
                                    break;
                                }
                                if (eng.randomC() != 0) {
                                    eng.dash();
                                    break;
                                }
                                if (eng.checkRange() != 0) {
                                    eng.triggerBlock();
                                    break;
                                }
                                if (eng.guard() != 0) {
                                    eng.counterAttack();
                                    break;
                                }
                                // The fighter returns to idle only on the tick the decrement lands
                                // exactly on zero.
                                if (--current.counter == 0) {
                                    returnToIdle();
                                }
                                break;
                            }
                            case 3:
                                guardCounter();
                                break;
                            case 4:
                                leaveGuard();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 3: {
                        Fighter current = eng.activeFighter;
                        switch (current.inner) {
                            case 0:
                                animate();
                                if (eng.flagK != 0) {
                                    eng.chooseDirection();
                                    break;
                                }
                                if ((2 & current.keysHeld) != 0) {
                                    current.inner++;
                                    if (eng.randomA() != 0) {
                                        eng.dash();
                                        break;
                                    }
                                    if (eng.guard() != 0) {
                                        eng.monsterWalk();
                                        break;
                                    }
                                    if (current.animFlags < 0) {
                                        returnToCrouch();
                                        break;
                                    }
                                    // frameTime is saved around setAnimation and restored
                                    // afterwards, so swapping between animations 6 and 7 keeps the
                                    // running frame time. The low byte of animFlags is passed as
                                    // the second argument.
                                    short savedFrame = current.frameTime;
                                    setAnimation(7, current.animFlags & 0xff);
                                    current.frameTime = (short) savedFrame;
                                    break;
                                }
                                // With bit 2 released, bit 4 or bit 8 of keysHeld ends this state
                                // at once, ahead of the dash, block and counter checks.
                                if ((current.keysHeld & 0xc) != 0) {
                                    returnToIdle();
                                    break;
                                }
                                if (eng.randomC() != 0) {
                                    eng.dash();
                                    break;
                                }
                                if (eng.checkRange() != 0) {
                                    eng.triggerBlock();
                                    break;
                                }
                                if (eng.guard() != 0) {
                                    eng.counterAttack();
                                    break;
                                }
                                if (current.animFlags < 0) {
                                    returnToIdle();
                                }
                                break;
                            case 1: {
                                animate();
                                if (eng.flagK != 0) {
                                    eng.chooseDirection();
                                    break;
                                }
                                if ((2 & current.keysHeld) != 0) {
                                    if (eng.randomA() != 0) {
                                        eng.dash();
                                        break;
                                    }
                                    if (eng.guard() != 0) {
                                        eng.monsterWalk();
                                        break;
                                    }
                                    if (current.animFlags < 0) {
                                        returnToCrouch();
                                    }
                                    break;
                                }
                                if (eng.randomC() != 0) {
                                    eng.dash();
                                    break;
                                }
                                if (eng.checkRange() != 0) {
                                    eng.triggerBlock();
                                    break;
                                }
                                if (eng.guard() != 0) {
                                    eng.monsterWalk();
                                    break;
                                }
                                if (current.animFlags < 0) {
                                    returnToIdle();
                                    break;
                                }
                                current.inner = 0;
                                // Same frame-time preservation as the swap to animation 7. This
                                // path also resets inner to 0.
                                short savedFrame = current.frameTime;
                                setAnimation(6, current.animFlags & 0xff);
                                current.frameTime = (short) savedFrame;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 4: {
                        Fighter current = eng.activeFighter;
                        switch (current.inner) {
                            case 0:
                                if (eng.flagK != 0) {
                                    eng.chooseDirection();
                                    break;
                                }
                                if (current.lastFacing != current.facing) {
                                    eng.fight();
                                    break;
                                }
                                // Inner stages 0 and 2 check facing before animating. Stages 1 and
                                // 3 animate first and return once animFlags goes negative.
                                animate();
                                if (eng.guard() != 0) {
                                    if ((2 & current.keysHeld) != 0) {
                                        strikeLow((byte) 0);
                                        break;
                                    }
                                    strikeMid((byte) 0);
                                    break;
                                }
                                strikeCancel((byte) 2);
                                break;
                            case 1:
                                animate();
                                // A negative animFlags ends the strike chain before any follow-up
                                // is chosen.
                                if (current.animFlags < 0) {
                                    returnToIdle();
                                    break;
                                }
                                if (eng.guard() != 0) {
                                    strikeCancel((byte) 0);
                                    break;
                                }
                                if ((2 & current.keysHeld) != 0) {
                                    strikeLow((byte) 1);
                                    break;
                                }
                                strikeMid((byte) 0);
                                break;
                            case 2:
                                animate();
                                if (eng.guard() != 0) {
                                    if ((2 & current.keysHeld) != 0) {
                                        strikeMid((byte) 1);
                                        break;
                                    }
                                    strikeHigh((byte) 0);
                                    break;
                                }
                                strikeCancel((byte) 2);
                                break;
                            case 3:
                                animate();
                                if (current.animFlags < 0) {
                                    returnToCrouch();
                                    break;
                                }
                                if (eng.guard() != 0) {
                                    strikeCancel((byte) 0);
                                    break;
                                }
                                if ((2 & current.keysHeld) != 0) {
                                    strikeMid((byte) 1);
                                    break;
                                }
                                strikeHigh((byte) 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 5: {
                        // busy is set before the partner check, so it is 1 on both paths.
                        eng.activeFighter.busy = 1;
                        if (eng.activeFighter.isPartner != 0) {
                            eng.arena.runPartner(eng.activeFighter0.fighterKind);
                            break;
                        }
                        // Outside a partner, the handler is chosen by playerFighter's kind, not
                        // the active fighter's. Kinds 0 and 4 share one handler, and kinds above 7
                        // do nothing.
                        switch (eng.playerFighter.fighterKind) {
                            case 0:
                                specialKind0();
                                break;
                            case 1:
                                actKind1();
                                break;
                            case 2:
                                actKind2();
                                break;
                            case 3:
                                actKind3();
                                break;
                            case 4:
                                specialKind0();
                                break;
                            case 5: {
                                Fighter current = eng.activeFighter;
                                if (current.waitTimer != 0) {
                                    // While waiting, params[13] mirrors the remaining wait. It is
                                    // not updated on the tick the wait reaches zero. Example: a
                                    // wait of 3 gives params[13] = 2, then 1, then the wait hits 0
                                    // and params[13] stays 1. The move itself resumes on the
                                    // following tick.
                                    if (--current.waitTimer != 0) {
                                        current.params[13] = current.waitTimer;
                                    }
                                    break;
                                }
                                // params[3] counts down once per tick after the wait is over and
                                // stops at zero.
                                if (current.params[3] != 0) {
                                    current.params[3]--;
                                }
                                switch (current.moveType) {
                                    case 0: {
                                        if (current.moveVariant == 0) {
                                            // Power levels below 6 use powerMove. Levels 6 and up
                                            // run the staged sequence below.
                                            if (current.powerLevel < 6) {
                                                powerMove();
                                                break;
                                            }
                                            switch (current.inner) {
                                                case 0:
                                                    current.inner++;
                                                    if ((current.keysHeld & 8) != 0) {
                                                        current.facing = 1;
                                                    } else {
                                                        current.facing = 0;
                                                    }
                                                    setAnimation(32, current.powerLevel);
                                                    if (current == eng.playerFighter) {
                                                        GameEngine.onPlayerSpecial();
                                                    }
                                                    break;
                                                case 1:
                                                    animate();
                                                    if ((current.animFlags & 0x80) != 0) {
                                                        current.inner++;
                                                        current.lastFacing = current.facing;
                                                        // Stage 2 holds for 10 ticks without animating: the
                                                        // counter is decremented on each of them, and inner
                                                        // advances on the tenth.
                                                        current.counter = 10;
                                                        eng.spawnEffect(6, current.facing, 13);
                                                    }
                                                    break;
                                                case 2:
                                                    // If the counter were already zero on entry, the
                                                    // decrement would go below zero and this test would
                                                    // not advance the stage.
                                                    if (--current.counter == 0) {
                                                        current.inner++;
                                                    }
                                                    break;
                                                case 3:
                                                    animate();
                                                    if (current.animFlags < 0) {
                                                        returnToIdle();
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
                                        if (current.moveVariant == 0) {
                                            switch (current.inner) {
                                                case 0:
                                                    current.inner++;
                                                    if ((current.keysHeld & 8) != 0) {
                                                        current.facing = 1;
                                                    } else {
                                                        current.facing = 0;
                                                    }
                                                    // The 12-tick wait is consumed by the waitTimer
                                                    // check at the top of this kind before stage 1 runs.
                                                    current.waitTimer = 12;
                                                    if (current == eng.playerFighter) {
                                                        GameEngine.onPlayerSpecial();
                                                    }
                                                    break;
                                                case 1:
                                                    eng.moveFighter(eng.activeFighter);
                                                    // A landing only counts while moving down, so
                                                    // touching the ground with zero or upward velocity
                                                    // keeps the fighter in this stage.
                                                    if (current.velocityY < 0 && eng.isOnGround() != 0) {
                                                        current.inner++;
                                                        setAnimation(36, 8);
                                                        current.lastFacing = current.facing;
                                                        eng.spawnEffect(6, current.facing, 14);
                                                        break;
                                                    }
                                                    if ((current.animFlags & 0x80) != 0) {
                                                        // This hands the fighter over to brainState 2 at
                                                        // inner 3. From the next tick it runs guardCounter
                                                        // there with busy cleared.
                                                        current.brainState = 2;
                                                        current.inner = 3;
                                                        current.step = 0;
                                                        current.busy = 0;
                                                        current.lastFacing = current.facing;
                                                        eng.spawnEffect(4, current.facing, 14);
                                                        break;
                                                    }
                                                    animate();
                                                    break;
                                                case 2:
                                                    current.inner++;
                                                    break;
                                                case 3:
                                                    if (current.animFlags < 0) {
                                                        returnToIdle();
                                                        break;
                                                    }
                                                    animate();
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
                                Fighter current = eng.activeFighter;
                                if (current.waitTimer != 0) {
                                    current.waitTimer--;
                                    break;
                                }
                                if (current.params[5] != 0) {
                                    current.params[5]--;
                                }
                                if (current.moveType == 0) {
                                    if (current.moveVariant == 0) {
                                        // With variant 0, power levels above 8 do nothing on this
                                        // tick and the fighter stays in this state.
                                        switch (current.powerLevel) {
                                            case 0:
                                            case 1:
                                            case 2:
                                            case 3:
                                                lightMove();
                                                break;
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7:
                                                heavyMove();
                                                break;
                                            case 8:
                                                if (current.inner != 0) {
                                                    if (--current.counter != 0) {
                                                        // Sound every ten frames while the move lasts.
                                                        if ((current.counter + 1) % 10 == 0) {
                                                            eng.playSound(current, 60);
                                                        }
                                                        animate();
                                                        break;
                                                    }
                                                    GameEngine.stopFlash();
                                                    returnToIdle();
                                                    break;
                                                }
                                                current.inner++;
                                                // After this start tick the move lasts 60 ticks. The
                                                // sound test fires when the counter drops to 59, 49,
                                                // 39, 29, 19 and 9, six sounds in all. On the 60th
                                                // tick the counter reaches 0, the flash started here
                                                // is stopped and the fighter returns to idle.
                                                current.counter = 60;
                                                setAnimation(32, current.powerLevel);
                                                eng.startFlash();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // With a nonzero variant, levels 0..5 are light and 6..7 are
                                    // heavy. Levels above 7 do nothing.
                                    switch (current.powerLevel) {
                                        case 0:
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                            lightMove();
                                            break;
                                        case 6:
                                        case 7:
                                            heavyMove();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                lightMove();
                                break;
                            }
                            case 7: {
                                Fighter current = eng.activeFighter;
                                if (current.waitTimer != 0) {
                                    current.waitTimer--;
                                    break;
                                }
                                if (eng.activeFighter.params[7] != 0) {
                                    eng.activeFighter.params[7]--;
                                }
                                switch (current.moveType) {
                                    case 0: {
                                        switch (current.inner) {
                                            case 0:
                                                if (current.moveVariant == 0) {
                                                    current.inner++;
                                                    setAnimation(32, current.powerLevel);
                                                } else {
                                                    current.inner++;
                                                    setAnimation(33, current.powerLevel);
                                                }
                                                // voiceSeed & 3 is always 0..3, even for a negative
                                                // seed, so the sound id is one of 37..40.
                                                eng.playSound(null, 37 + (current.voiceSeed & 3));
                                                break;
                                            case 1:
                                                if (current.animFlags < 0) {
                                                    eng.activeFighter.params[7] = 0;
                                                    returnToIdle();
                                                    // Leaving through the label skips the animate() call
                                                    // after this inner switch, so the fighter gets no
                                                    // animation step on the tick it returns to idle. The
                                                    // prev/status step after the state switch still
                                                    // runs. A plain break here would animate the fighter
                                                    // after returnToIdle.
                                                    break modeSwitch;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        animate();
                                        break;
                                    }
                                    case 1: {
                                        if (current.moveVariant == 0) {
                                            if (current.inner == 0) {
                                                eng.playSound(null, 37 + (current.voiceSeed & 3));
                                                current.inner++;
                                                setAnimation(34, current.powerLevel);
                                            } else if (eng.activeFighter.animFlags < 0) {
                                                eng.activeFighter.params[7] = 0;
                                                returnToCrouch();
                                            }
                                            // animate() runs on every tick here, including the
                                            // tick returnToCrouch is called. This differs from
                                            // moveType 0, which skips it after returnToIdle.
                                            animate();
                                            break;
                                        }
                                        airPowerMove();
                                        break;
                                    }
                                    case 2: {
                                        // The byte cast passes only the low 8 bits of params[0].
                                        // For example, 300 arrives as 44.
                                        GameEngine.steer(current, current.homingTarget, (byte) eng.activeFighter.params[0]);
                                        if (eng.isOnGround() != 0) {
                                            // airborne is cleared before land() runs.
                                            current.airborne = 0;
                                            eng.playSound(current, 47);
                                            land();
                                            break;
                                        }
                                        animate();
                                        break;
                                    }
                                    case 3:
                                        finalPowerMove();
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
                        if (eng.activeFighter.isPartner != 0) {
                            PartnerController partner = eng.arena;
                            // The partner dispatch uses activeFighter0's kind, which here may be
                            // 0..11. Kinds 0 and 4 share runStandard, and kinds above 11 do
                            // nothing.
                            switch (eng.activeFighter0.fighterKind) {
                                case 0:
                                    partner.eng.director.runStandard();
                                    break;
                                case 1:
                                    partner.superKind1();
                                    break;
                                case 2:
                                    partner.superKind2();
                                    break;
                                case 3:
                                    partner.superKind3();
                                    break;
                                case 4:
                                    partner.eng.director.runStandard();
                                    break;
                                case 5:
                                    partner.superKind5();
                                    break;
                                case 6:
                                    partner.superKind6();
                                    break;
                                case 7:
                                    partner.superKind7();
                                    break;
                                case 8:
                                    partner.superKind8();
                                    break;
                                case 9:
                                    partner.superKind9();
                                    break;
                                case 10:
                                    partner.eng.director.runAlternate();
                                    break;
                                case 11:
                                    partner.superKind11();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        switch (eng.playerFighter.fighterKind) {
                            case 0:
                                superKind0();
                                break;
                            case 1:
                                actKind1();
                                break;
                            case 2:
                                actKind2();
                                break;
                            case 3: {
                                Fighter current = eng.activeFighter;
                                if (current.waitTimer != 0) {
                                    current.waitTimer--;
                                    break;
                                }
                                // The variant is read from the engine, not from the fighter.
                                switch (eng.superVariant) {
                                    case 0:
                                        superKind3();
                                        break;
                                    case 1:
                                        superKind3Alt();
                                        break;
                                    case 2:
                                        actKind3();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 4:
                                superKind0();
                                break;
                            case 5: {
                                Fighter current = eng.activeFighter;
                                if (current.waitTimer != 0) {
                                    current.waitTimer--;
                                    break;
                                }
                                switch (current.params[14]) {
                                    case 0:
                                        superKind5();
                                        break;
                                    case 1: {
                                        switch (current.inner) {
                                            case 0:
                                                // Stage 0 waits for any bit in the high byte of
                                                // animFlags. On that tick it starts the flash, sets
                                                // params[19] to 15 and calls holdSuper at once
                                                // instead of animating.
                                                if ((current.animFlags & 0xff00) != 0) {
                                                    current.inner++;
                                                    eng.startFlash();
                                                    current.params[19] = 15;
                                                    holdSuper();
                                                    break;
                                                }
                                                animate();
                                                break;
                                            case 1:
                                                holdSuper();
                                                break;
                                            case 2:
                                                if ((current.animFlags & 0xff00) != 0) {
                                                    returnToIdle();
                                                    break;
                                                }
                                                animate();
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
                                Fighter current = eng.activeFighter;
                                if (current.waitTimer != 0) {
                                    current.waitTimer--;
                                    break;
                                }
                                switch (current.inner) {
                                    case 0:
                                        current.inner++;
                                        setAnimation(38, 0);
                                        eng.startFlash();
                                        if (current == eng.playerFighter) {
                                            GameEngine.onPlayerSpecial();
                                        }
                                        break;
                                    case 1:
                                        // The launch waits for a nonzero low byte of animFlags.
                                        // animate() still runs on the launch tick itself.
                                        if ((current.animFlags & 0xff) != 0) {
                                            current.inner++;
                                            current.airborne = 1;
                                            current.velocityX = 256;
                                            current.velocityZ = 0;
                                            current.velocityY = 2048;
                                            current.weight = 72;
                                            // The launch direction is mirrored by params[7], not
                                            // by facing. The second hop below is mirrored by
                                            // facing instead.
                                            if (current.params[7] != 0) {
                                                current.velocityX = (short) -current.velocityX;
                                            }
                                        }
                                        animate();
                                        break;
                                    case 2:
                                        eng.moveFighter(eng.activeFighter);
                                        // While velocityY is zero or upward the fighter only
                                        // animates. Landing is checked only on the way down.
                                        if (current.velocityY >= 0) {
                                            animate();
                                            break;
                                        }
                                        if (eng.isOnGround() == 0) {
                                            if ((current.animFlags & 0xff) != 0) {
                                                // Clearing all of animFlags stops this sound from
                                                // repeating until the animation sets the low byte
                                                // again.
                                                current.animFlags = (short) 0;
                                                eng.playSound(current, 38);
                                            }
                                            animate();
                                            break;
                                        }
                                        current.inner++;
                                        setAnimation(38, 1);
                                        break;
                                    case 3: {
                                        current.inner++;
                                        Fighter linked = current.linkedFighter;
                                        current.waitTimer = 12;
                                        // Both this fighter and its linked fighter get a 12-tick
                                        // wait, and the waitTimer check at the top of this kind
                                        // freezes this fighter for those ticks. linkedFighter must
                                        // be non-null here.
                                        linked.waitTimer = 12;
                                        eng.spawnProjectile(1, current.facing, 16, current.params[4], 0, 0, 46);
                                        current.velocityX = 640;
                                        current.velocityY = 768;
                                        current.velocityZ = 0;
                                        current.weight = 72;
                                        if (current.facing != 0) {
                                            current.velocityX = (short) -current.velocityX;
                                        }
                                        break;
                                    }
                                    case 4:
                                        current.inner++;
                                        // This stage does not move the fighter. The next stage
                                        // moves it until it lands while descending, with no
                                        // animate call.
                                        current.frameTime = 1;
                                        animate();
                                        break;
                                    case 5:
                                        eng.moveFighter(eng.activeFighter);
                                        if (current.velocityY < 0 && eng.isOnGround() != 0) {
                                            land();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 7: {
                                switch (eng.activeFighter.inner) {
                                    case 0:
                                        eng.startLinkedAction();
                                        break;
                                    case 1:
                                        eng.updateLinkedAction(eng.activeFighter.params[4]);
                                        break;
                                    case 2:
                                        // Stage 2 polls the linked action for params[4] every
                                        // tick. It clears params[7] and returns to idle only when
                                        // the action is no longer running.
                                        if (eng.linkedActionRunning(eng.activeFighter.params[4]) == 0) {
                                            eng.activeFighter.params[7] = 0;
                                            returnToIdle();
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
                        updateReaction();
                        break;
                    case 9:
                        updateReaction();
                        break;
                    case 10:
                        updateRecovery();
                        break;
                    default:
                        break;
                }
                if (fighter.prev == 1) {
                    // With prev == 1, a status timer already at zero clears the effect at once.
                    // Otherwise it is decremented and clears the effect when it reaches zero.
                    // tickBees runs on every such tick.
                    if (fighter.statusTimer == 0 || --fighter.statusTimer == 0) {
                        fighter.statusEffect = 0;
                    }
                    eng.effects.tickBees();
                }
            }
        }
        // flagL2 is cleared last on the animate-only path, the defeated path and the alive path
        // alike, whenever the tick returns normally.
        eng.flagL2 = 0;
    }
}
