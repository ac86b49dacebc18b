public final class ActionController {
    private GameCanvas engine;

    public final void updateLeap() {
        Fighter fighter = engine.activeFighter;
        switch (fighter.step) {
            case 0:
                {
                    // Vertical target offsets per opponent character, by opponent state
                    byte[] standOffsets = {81, 76, 71, 82, 81, 74, 97, 85, 78, 105, 94, 97};
                    byte[] flaggedOffsets = {60, 54, 48, 53, 60, 57, 58, 56, 48, 53, 62, 10};
                    byte[] airOffsets = {53, 64, 65, 66, 53, 73, 87, 70, 91, 109, 69, 104};
                    // Each table holds 12 entries, so opponent.characterId must stay within 0..11.
                    Fighter opponent = fighter.opponent;
                    fighter.step++;
                    // Shift binds looser than subtraction, so the pixel gap itself is shifted and
                    // then cut to 90%. A gap of 40 gives 320, then 288.
                    fighter.velX = (short) (GameCanvas.highHalf(opponent.posX) - GameCanvas.highHalf(fighter.posX) << 3);
                    fighter.velX = (short) (fighter.velX * 90 / 100);
                    if (opponent.inAir != 0) {
                        int targetY = airOffsets[opponent.characterId] + GameCanvas.highHalf(opponent.posY);
                        fighter.velY = (short) (targetY - GameCanvas.highHalf(fighter.posY));
                        fighter.velY = (short) (fighter.velY * 80 / 100);
                    } else if (opponent.stats.flags[12] != 0) {
                        int targetY = flaggedOffsets[opponent.characterId] + GameCanvas.highHalf(opponent.posY);
                        fighter.velY = (short) (targetY - GameCanvas.highHalf(fighter.posY));
                    } else {
                        int targetY = standOffsets[opponent.characterId] + GameCanvas.highHalf(opponent.posY);
                        fighter.velY = (short) (targetY - GameCanvas.highHalf(fighter.posY));
                    }
                    // The shift applies to every branch, but only the airborne target was first
                    // cut to 80%. A rise of 31 gives 248, or 24 and then 192 when airborne.
                    fighter.velY <<= 3;
                    fighter.gravity = 1024;
                    fighter.landState = 0;
                    // vars[8] selects the gravity phase in applyVelocity and vars[9] selects the
                    // branch in step 5, so both are reset for each leap.
                    fighter.vars[8] = 0;
                    fighter.vars[9] = 0;
                    placeAt(43, 0);
                    return;
                }
            case 1:
                // Stays on this step, ticking the timer, until the low byte of input is zero.
                if ((fighter.input & 0xff) == 0) {
                    fighter.step++;
                    fighter.inAir = 1;
                }
                tickTimer();
                return;
            case 2:
                applyVelocity();
                // On landing, onLanding takes over and the wall and input checks are skipped for
                // this frame.
                if (engine.hasLanded() != 0) {
                    engine.arena.onLanding();
                    return;
                }
                if (fighter.hitWall != 0) {
                    fighter.velX = 0;
                }
                if ((fighter.input & 0xff) != 0) {
                    fighter.step++;
                    return;
                }
                tickTimer();
                return;
            case 3:
                applyVelocity();
                if (engine.hasLanded() != 0) {
                    engine.arena.onLanding();
                    return;
                }
                if (fighter.hitWall != 0) {
                    fighter.velX = 0;
                }
                // landState was cleared in step 0, so only a nonzero value set during the fall
                // moves on to step 4.
                if (fighter.landState != 0) {
                    fighter.step++;
                    fighter.landingFlag = 1;
                    fighter.waitFrames = 0;
                    tickTimer();
                }
                return;
            case 4:
                // input < 0 tests the sign bit. Until it is set, the fighter only ticks the timer.
                if (fighter.input < 0) {
                    fighter.step++;
                    fighter.subStep = 0;
                    if (fighter.landState >= 0) {
                        // The dash needs a height of at least 64, opponent.statusFlag clear and
                        // landState not negative. Otherwise the short hop below is used.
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
                                fighter.vars[9] = 2;
                                // The mask makes this an unsigned compare of the height. Below 112
                                // gives 1280, otherwise 1792.
                                if ((GameCanvas.highHalf(fighter.posY) & 0xffff) < 112) {
                                    fighter.velX = 1280;
                                } else {
                                    fighter.velX = 1792;
                                }
                                fighter.dashVel = 44;
                                fighter.velY = 2048;
                                fighter.gravity = 128;
                            } else {
                                fighter.vars[9] = 1;
                                if ((GameCanvas.highHalf(fighter.posY) & 0xffff) < 112) {
                                    fighter.velX = 1280;
                                } else {
                                    fighter.velX = 1792;
                                }
                                fighter.dashVel = 80;
                                fighter.velY = 2048;
                                fighter.gravity = 128;
                            }
                            // The speeds above are positive and are negated whenever backward and
                            // facing differ. The vars[9] value of 2 or 1 picks the branch taken in
                            // step 5.
                            if ((backward ^ fighter.facing) != 0) {
                                fighter.velX = (short) -fighter.velX;
                                fighter.dashVel = (short) -fighter.dashVel;
                            }
                            // The second argument is 3 for a backward dash and 2 for a forward
                            // one.
                            placeAt(43, backward + 2);
                            fighter.subStep = 0;
                            return;
                        }
                    }
                    byte zone;
                    if ((zone = getZone()) >= 0) {
                        // Near an edge, facing is set to the opposite of the zone, so zone 0 gives
                        // facing 1.
                        fighter.facing = (byte) (zone ^ 1);
                    }
                    // vars[9] of 0 sends step 5 to the plain fall branch.
                    fighter.vars[9] = 0;
                    fighter.velX = -128;
                    fighter.dashVel = 5;
                    fighter.velY = 0;
                    fighter.gravity = 72;
                    placeAt(43, 1);
                    return;
                }
                tickTimer();
                return;
            case 5:
                switch (fighter.vars[9]) {
                    case 0:
                        engine.applyVelocity(engine.activeFighter);
                        if (fighter.hitWall != 0) {
                            fighter.velX = 0;
                        }
                        // Landing is only tested once velY is negative. A landing ends the frame
                        // without tickTimer.
                        if (fighter.velY < 0 && engine.hasLanded() != 0) {
                            engine.arena.onLanding();
                            break;
                        }
                        tickTimer();
                        return;
                    case 1:
                        // While waitFrames is nonzero it is counted down and nothing else runs
                        // that frame.
                        if (fighter.waitFrames != 0) {
                            fighter.waitFrames--;
                            break;
                        }
                        switch (fighter.subStep) {
                            case 0:
                                if ((fighter.input & 0xff) != 0) {
                                    fighter.subStep++;
                                }
                                tickTimer();
                                break;
                            case 1:
                                engine.applyVelocity(engine.activeFighter);
                                if (fighter.hitWall != 0) {
                                    fighter.velX = 0;
                                }
                                if (engine.hasLanded() != 0) {
                                    engine.arena.onLanding();
                                    break;
                                }
                                tickTimer();
                                break;
                            default:
                                break;
                        }
                        return;
                    case 2:
                        if (fighter.waitFrames != 0) {
                            fighter.waitFrames--;
                            break;
                        }
                        switch (fighter.subStep) {
                            case 0:
                                if ((fighter.input & 0xff) == 0) {
                                    fighter.subStep++;
                                }
                                tickTimer();
                                break;
                            case 1:
                                engine.applyVelocity(engine.activeFighter);
                                if (engine.hasLanded() != 0) {
                                    fighter.subStep++;
                                    // Facing is taken from lastFacing, not from the current
                                    // facing. It is flipped again and saved in subStep 2 before
                                    // startPhase.
                                    fighter.facing = (byte) (fighter.lastFacing ^ 1);
                                    fighter.inAir = 0;
                                    engine.handleKeyAction(fighter, 47);
                                    placeAt(43, 4);
                                    break;
                                }
                                // In flight the timer only advances while the low input byte is
                                // zero.
                                if ((fighter.input & 0xff) == 0) {
                                    tickTimer();
                                }
                                break;
                            case 2:
                                if (fighter.input < 0) {
                                    fighter.facing ^= 1;
                                    fighter.lastFacing = fighter.facing;
                                    engine.arena.startPhase();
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
     * While vars[8] is 0, gravity is added and shrinks by 64 per call. Once it drops below 0 it is
     * clamped to 0 and vars[8] is raised. After that, gravity is subtracted and grows by 64 per
     * call with no limit. Starting from 1024, the first phase adds 1024, 960, ... 64, 0 and ends
     * on the 17th call.
     */
    private void applyVelocity() {
        (this.engine.activeFighter).posX += (this.engine.activeFighter).velX << 8;
        (this.engine.activeFighter).posY += (this.engine.activeFighter).velY << 8;

        if ((this.engine.activeFighter).vars[8]
                == 0) {
            (this.engine.activeFighter).posY +=
                    (this.engine.activeFighter).gravity << 8;

            (this.engine.activeFighter).gravity -= 64;

            if ((this.engine.activeFighter).gravity < 0) {
                (this.engine.activeFighter).gravity = 0;

                ++(this.engine.activeFighter).vars[8];
            }
        }
        else {
            (this.engine.activeFighter).posY -=
                    (this.engine.activeFighter).gravity << 8;

            (this.engine.activeFighter).gravity += 64;
        }
    }

    public final void startWaiting() {
        // Only moveKind 0 enters the waiting action.
        if ((this.engine.activeFighter).moveKind != 0) {
            return;
        }

        (this.engine.activeFighter).actionState = 0;
        (this.engine.activeFighter).actionArg = 0;
        this.engine.handleKeyAction(null, 37);

        // actionArg is cleared before handleKeyAction and read after it.
        placeAt(35, (this.engine.activeFighter).actionArg);
    }

    public final void updateBehaviour() {
        if ((this.engine.activeFighter).moveKind == 0) {
            switch ((this.engine.activeFighter).step) {
                case 0:
                    (this.engine.activeFighter).step++;
                    (this.engine.activeFighter).delay = (byte) ((this.engine.random.nextInt() % 3 + 1) * 20);
                    placeAt(36, 0);
                    tickTimer();
                    return;

                case 1:
                    if (((this.engine.activeFighter).input & 255) != 0) {
                        tickTimer();
                        return;
                    }
                    if ((this.engine.activeFighter).delay == 0) {
                        (this.engine.activeFighter).delay--;
                        return;
                    }
                    (this.engine.activeFighter).step++;
                    this.engine.handleKeyAction(null, 39);
                    tickTimer();
                    return;

                case 2:
                    if (((this.engine.activeFighter).input & 32768) == 0) {
                        tickTimer();
                    }
                    else {
                        this.engine.arena.startPhase();
                    }
                    break;

                default:
                    break;
            }
        } else {
            switch ((this.engine.activeFighter).step) {
                case 0:
                    (this.engine.activeFighter).step++;
                    (this.engine.activeFighter).velX = 2048;

                    if ((this.engine.activeFighter).facing == 0) {
                        (this.engine.activeFighter).velX = (short) (-(this.engine.activeFighter).velX);
                    }

                    (this.engine.activeFighter).dashVel = 0;
                    (this.engine.activeFighter).velY = 0;
                    (this.engine.activeFighter).gravity = 0;
                    (this.engine.activeFighter).vars[0] = 128;
                    (this.engine.activeFighter).vars[1] =
                            GameCanvas.highHalf((this.engine.activeFighter).posX);
                    if ((this.engine.activeFighter).moveKind == 2) {
                        (this.engine.activeFighter).actionState = 1;
                        placeAt(38, 1);
                    } else {
                        (this.engine.activeFighter).actionState = 1;
                        placeAt(37, 1);
                    }
                    this.engine.handleKeyAction(null, 39);

                    this.engine.applyVelocity((this.engine.activeFighter));
                    break;

                case 1:
                    label46:
                    {
                        int distance = 0;
                        if ((this.engine.activeFighter).hitWall != 0) {
                        } else {
                            // Distance covered in the facing direction since step 0, measured from
                            // vars[1].
                            distance = (this.engine.activeFighter).facing != 0
                                    ? GameCanvas.highHalf((this.engine.activeFighter).posX)
                                    - (this.engine.activeFighter).vars[1]
                                    : -(GameCanvas.highHalf((this.engine.activeFighter).posX)
                                    - (this.engine.activeFighter).vars[1]);
                            // The dash ends on a wall, once distance reaches vars[0], or once
                            // idleTime is 80 or less. dashVel then takes the facing's sign.
                            if (distance >= (this.engine.activeFighter).vars[0]
                                    || (this.engine.activeFighter).idleTime <= 80) {
                            } else {
                                this.engine.applyVelocity((this.engine.activeFighter));

                                break label46;
                            }
                        }

                        (this.engine.activeFighter).step++;
                        if ((this.engine.activeFighter).facing != 0)
                        {
                            (this.engine.activeFighter).dashVel = 160;
                        } else {
                            (this.engine.activeFighter).dashVel = -160;
                        }

                        this.engine.applyVelocity((this.engine.activeFighter));

                        tickTimer();
                    }

                    break;

                case 2:
                    // Keeps moving while velX still has the facing's sign, with zero counting as
                    // positive. Once it crosses over, this waits for input bit 15.
                    if ((this.engine.activeFighter).facing != 0
                            && (this.engine.activeFighter).velX >= 0
                            || (this.engine.activeFighter).facing == 0
                            && (this.engine.activeFighter).velX < 0) {
                        this.engine.applyVelocity((this.engine.activeFighter));

                        tickTimer();
                    }
                    else {
                        if (((this.engine.activeFighter).input & 32768) == 0) {
                            tickTimer();
                        }
                        else {
                            this.engine.arena.startPhase();
                        }
                    }

                    break;

                default:
                    break;
            }
        }
    }

    public final void updateFinish() {
        if ((this.engine.activeFighter).step == 0) {
            (this.engine.activeFighter).step++;
            (this.engine.activeFighter).actionState = 2;
            (this.engine.activeFighter).actionArg = 1;

            this.engine.handleKeyAction(null, 39);
            placeAt(34, 1);
            tickTimer();

        } else {
            // Bit 15 of input ends the finish through enterStateTwo. Until then only the timer
            // advances.
            if (((this.engine.activeFighter).input & 32768) != 0) {
                this.engine.arena.enterStateTwo();

            } else {
                tickTimer();
            }
        }
    }

    public final void updateRelease() {
        if ((this.engine.activeFighter).step
                == 0) {
            (this.engine.activeFighter).step++;
            (this.engine.activeFighter).actionState = 0;
            (this.engine.activeFighter).actionArg = 0;

            this.engine.handleKeyAction(null, 37);
            if ((this.engine.activeFighter).moveKind == 0) {
                // The placeAt target is 32 for moveKind 0 and 33 for any other kind.
                placeAt(32, (this.engine.activeFighter).actionArg);
            } else {
                placeAt(33, (this.engine.activeFighter).actionArg);
            }

            tickTimer();
        } else {
            if (((this.engine.activeFighter).input & 32768) != 0) {
                this.engine.arena.startPhase();

                return;
            }
            if (((this.engine.activeFighter).input & 255) != 0) {
                // A nonzero copyMatch with a zero stepLiteralDecode resets step to 0, so the setup
                // above runs again next frame. A nonzero stepLiteralDecode runs stepMatchDecode
                // and skips tickTimer.
                if (this.engine.arena.copyMatch() != 0) {
                    if (this.engine.arena.stepLiteralDecode()
                            != 0) {
                        this.engine.arena.stepMatchDecode();

                        return;
                    }

                    (this.engine.activeFighter).step = 0;
                }
            }

            tickTimer();
        }
    }
}
