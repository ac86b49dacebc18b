/**
 * Runs one fighter's per-frame logic on two layers: a command layer (applyActionState, keyed by
 * cmdKind and cmdStep) that latchCommand loads from the queued next* fields, and a behaviour layer
 * (dispatchState, keyed by kind and then mode, stance, phase and substep) that places animations,
 * moves the fighter and plays sounds. Nearly every method reads engine.activeFighter rather than
 * taking a fighter, so the engine must point that field at the right fighter before calling in.
 * Most paths end by calling releaseHold, releaseCrouch or releaseToLanding, which clear holdFlag
 * and cancelArmed, re-enter the standing, crouching or landing state and run its first update in
 * the same frame. Cancels go through checkStamina, checkCanAct and advanceAction, in that order,
 * so a cancel spends a count before the next action is chosen. releaseResources drops the tables
 * and images that several handlers index, so those handlers must not run again until the data is
 * reloaded.
 */
public final class PlayerStateMachine
{
    /**
     * Shared engine holding the active fighter, the controller, the random source and the lookup
     * tables; the constructor replaces the initial null.
     */
    public GameCanvas engine = null;

    public PlayerStateMachine( GameCanvas c )
    {
        engine = c;
    }

    /**
     * One command step per frame: the active fighter is captured first, the engine begins its
     * update, and then only that fighter's cmdKind chooses the command handler.
     */
    public final void runFrame()
    {
        Fighter f = engine.activeFighter;
        engine.beginUpdate();
        applyActionState( f );
    }

    /**
     * Per-frame handler of the character (kind), 0 to 11. Most first count down wait and do
     * nothing else while it is non-zero, then pick a handler from mode, stance and step. A break
     * in this switch leaves the method just as a return does. Other kinds do nothing.
     */
    public final void dispatchState( byte kind )
    {
        Fighter f;
        switch( kind )
        {
        // Kinds 0 and 4 share handleNeutral, and kinds 1 and 2 share handleStartup, so those pairs
        // behave the same here.
        case 0:
            handleNeutral();
            return;
        case 1:
            handleStartup();
            return;
        case 2:
            handleStartup();
            return;
        case 3:
        {
            f = engine.activeFighter;
            // While wait is non-zero the frame only spends one wait tick; mode, phase and
            // animation are left untouched.
            if( f.wait != 0 )
            {
                f.wait--;
                break;
            }
            // Only on the first step: a launched fighter with a non-zero stance, or with no linked
            // object, is moved to mode 3 so the updateBlockStance branch runs instead of the mode
            // it came with.
            if( f.phase == 0 && f.launched != 0 && ( f.stance != 0 || f.linked == null ) )
                f.mode = 3;
            // Modes 0 to 3 are handled; any other mode leaves the frame without effect.
            switch( f.mode )
            {
            case 0:
            {
                f = engine.activeFighter;
                // Stance 0 plays animation 32 in two steps; the other stances use animation 33
                // below.
                if( f.stance == 0 )
                {
                    switch( f.phase )
                    {
                    case 0:
                        // A throw attempt needs canSpecial. On success the fighter turns away from
                        // faceDir and keeps its current action; otherwise action resets to 0 and
                        // sound key 37 plays.
                        if( f.canSpecial != 0 && engine.controller.tryThrow() != 0 )
                        {
                            f.facing = (byte) ( f.faceDir ^ 1 );
                        }
                        else
                        {
                            f.action = 0;
                            engine.playSound( null, 37 );
                        }
                        // Both outcomes place animation 32 with the chosen action and tick once
                        // before moving to step 1.
                        engine.controller.placeAt( 32, f.action );
                        engine.controller.tickTimer();
                        f.phase++;
                        break;
                    case 1:
                        // In step 1 any action except 7 ends on a negative frameCode by returning
                        // to standing; before that, startWalk may cancel into the next action.
                        if( f.action != 7 )
                        {
                            if( f.frameCode < 0 )
                                releaseHold();
                            else
                                startWalk();
                            break;
                        }
                        // animation 7 waits for the animator before it can be released
                        switch( f.substep )
                        {
                        case 0:
                            // Substep 0 waits until beginTurn reports non-zero; only then does
                            // substep 1 start watching frameCode.
                            if( engine.controller.beginTurn() != 0 )
                                f.substep++;
                            break;
                        case 1:
                            if( f.frameCode < 0 )
                            {
                                f.substep = 0;
                                // lastDir is brought in line with facing before the release, so
                                // updateMovement does not read the earlier turn as a fresh
                                // direction change and call handleInput.
                                f.lastDir = f.facing;
                                releaseHold();
                                break;
                            }
                            // While frameCode stays non-negative the animation keeps running
                            // through tickTimer.
                            engine.controller.tickTimer();
                            break;
                        }
                        break;
                    }
                }
                else
                {
                    // Non-zero stance: the same two steps, but animation 33 with action 0 and no
                    // throw check.
                    switch( f.phase )
                    {
                    case 0:
                        f.phase++;
                        f.action = 0;
                        engine.playSound( null, 37 );
                        engine.controller.placeAt( 33, 0 );
                        engine.controller.tickTimer();
                        break;
                    case 1:
                        if( f.frameCode < 0 )
                            releaseHold();
                        else
                            startWalk();
                        break;
                    }
                }
                return;
            }
            case 1:
            {
                f = engine.activeFighter;
                // Mode 1 uses animation 34 for stance 0 and ends in the crouching state, so a
                // crouch attack does not stand the fighter up.
                if( f.stance == 0 )
                {
                    switch( f.phase )
                    {
                    case 0:
                        f.action = 0;
                        engine.playSound( null, 37 );
                        engine.controller.placeAt( 34, 0 );
                        engine.controller.tickTimer();
                        f.phase++;
                        break;
                    case 1:
                        if( f.frameCode < 0 )
                            releaseCrouch();
                        else
                            startWalk();
                        break;
                    }
                }
                else
                {
                    // With a non-zero stance the controller runs mode 1 entirely, including its
                    // own step handling.
                    engine.controller.updateCrouch();
                }
                return;
            }
            case 2:
            {
                f = engine.activeFighter;
                // Mode 2 acts only for stance 1; any other stance does nothing here.
                if( f.stance == 1 )
                    engine.controller.updateSlide();
                return;
            }
            case 3:
            {
                updateBlockStance();
                return;
            }
            }
            return;
        }
        case 4:
            handleNeutral();
            return;
        case 5:
        {
            f = engine.activeFighter;
            // The wait countdown runs before the launched check, so a launched fighter starts
            // handleCrush only once the wait is spent.
            if( f.wait != 0 )
            {
                f.wait--;
                // state[13] mirrors the remaining wait but is never set to 0 here. A wait of 3
                // leaves 2, then 1, and state[13] keeps 1 after the wait runs out.
                if( f.wait != 0 )
                    f.state[13] = f.wait;
                break;
            }
            // Launched fighters go to handleCrush on every frame and never reach the mode switch.
            if( f.launched != 0 )
            {
                handleCrush();
                break;
            }
            switch( f.mode )
            {
            case 0:
            {
                f = engine.activeFighter;
                if( f.stance == 0 )
                {
                    switch( f.phase )
                    {
                    case 0:
                        // In throw range with canSpecial, step 0 jumps straight to step 2 and
                        // skips the ground special. action becomes variant + 5, for example 6 for
                        // variant 1.
                        if( f.canSpecial != 0 && engine.controller.inThrowRange() != 0 )
                        {
                            f.phase = 2;
                            f.facing = f.faceDir;
                            f.action = (byte) ( f.variant + 5 );
                            engine.controller.placeAt( 32, f.action );
                            // idleHookB runs only for playerOne here and at each call site below
                            // that has the same test.
                            if( f == engine.playerOne )
                            {
                                GameCanvas.idleHookB();
                            }
                            break;
                        }
                        // Otherwise step 1 runs the ground special. stance is 0 in this branch, so
                        // state[2] = 21 + 0 * 15 = 21, and state[11] = 1 lets updateGroundSpecial
                        // replay the special on a cancel.
                        f.phase++;
                        f.state[0] = 1;
                        f.state[1] = 1;
                        f.state[11] = 1;
                        f.state[2] = 21 + f.stance * 15;
                        engine.playSound( null, 37 );
                        engine.beginSpecial();
                        break;
                    case 1:
                        updateGroundSpecial();
                        break;
                    case 2:
                        // Step 2 places animation 32 again with the throw action and waits one
                        // frame before step 3 starts ticking.
                        f.phase++;
                        engine.controller.placeAt( 32, f.action );
                        break;
                    case 3:
                        engine.controller.tickTimer();
                        // Bit 7 of frameCode marks the throw's contact frame; the hit is sent on
                        // that frame alone because phase moves on at once.
                        if( ( f.frameCode & 0x0080 ) != 0 )
                        {
                            f.phase++;
                            f.lastDir = f.facing;
                            // Ten frames pass in step 4 before step 5 starts watching for a
                            // negative frameCode.
                            f.countdown = 10;
                            // The throw hit goes out along facing, and lastDir has just been
                            // synced so the turn is not read as new input.
                            engine.throwHit( 6, f.facing, 13 );
                        }
                        break;
                    case 4:
                        // The countdown of 10 set in step 3 reaches 0 on the tenth call here,
                        // which moves the throw on to step 5.
                        f.countdown--;
                        if( f.countdown == 0 )
                            f.phase++;
                        break;
                    case 5:
                        engine.controller.tickTimer();
                        if( f.frameCode < 0 )
                            releaseHold();
                        break;
                    }
                }
                else
                {
                    // Non-zero stance always uses variant 2. Step 1 runs the special; step 0 and
                    // any other step (reset to 0 first) fall through to the start below and end on
                    // step 1.
                    f.variant = 2;
                    switch( f.phase )
                    {
                    case 0:
                        break;
                    case 1:
                        updateGroundSpecial();
                        return;
                    default:
                        f.phase = 0;
                        break;
                    }
                    f.phase++;
                    f.state[0] = 7;
                    f.state[1] = 7;
                    // state[11] = 0 means updateGroundSpecial never replays this special; a cancel
                    // can only come from checkCanAct in other paths.
                    f.state[11] = 0;
                    f.state[2] = 41;
                    engine.playSound( null, 39 );
                    engine.beginSpecial();
                }
                return;
            }
            case 1:
            {
                f = engine.activeFighter;
                // Mode 1 uses variant 0 for stance 0 and 2 otherwise, and only variant 0 allows a
                // replay through state[11].
                switch( f.phase )
                {
                case 0:
                    f.phase++;
                    if( f.stance == 0 )
                        f.variant = 0;
                    else
                        f.variant = 2;
                    f.state[0] = f.variant;
                    f.state[1] = f.variant;
                    if( f.variant == 0 )
                        f.state[11] = 1;
                    else
                        f.state[11] = 0;
                    f.state[2] = 0;
                    // variant & 3 selects the key: variant 0 plays 37 and variant 2 plays 39.
                    engine.playSound( null, 37 + ( f.variant & 3 ) );
                    engine.beginSpecial();
                    break;
                case 1:
                    updateGroundSpecial();
                    break;
                }
                return;
            }
            case 2:
            {
                f = engine.activeFighter;
                // Mode 2 with canSpecial runs a three-step leap; without it the controller's
                // altPowerMove handles the whole mode.
                if( f.canSpecial != 0 )
                {
                    switch( f.phase )
                    {
                    case 0:
                        f.phase++;
                        // wait = 12 makes the next 12 frames only count down wait at the top of
                        // kind 5, so step 1 starts on the thirteenth frame.
                        f.wait = 12;
                        f.facing = f.faceDir;
                        engine.controller.placeAt( 36, 6 );
                        if( f == engine.playerOne )
                        {
                            GameCanvas.idleHookB();
                        }
                        break;
                    case 1:
                        // Velocity is applied before the landing test, so hasLanded sees the new
                        // position for this frame.
                        engine.applyVelocity( engine.activeFighter );
                        // Landing counts only while falling (negative velY). It places animation
                        // 36 at 8 and sends a hit along facing.
                        if( f.velY < 0 && engine.hasLanded() != 0 )
                        {
                            f.phase++;
                            engine.controller.placeAt( 36, 8 );
                            f.lastDir = f.facing;
                            engine.throwHit( 6, f.facing, 14 );
                            break;
                        }
                        // Bit 7 of frameCode before landing hands the fighter to stateId 2 at
                        // phase 4 and clears the lock, hold and scripted flags, so the leap ends
                        // in that state instead of step 2.
                        if( ( f.frameCode & 0x80 ) != 0 )
                        {
                            f.stateId = 2;
                            f.phase = 4;
                            f.substep = 0;
                            f.moveLocked = 0;
                            f.holdFlag = 0;
                            f.scripted = 0;
                            f.lastDir = f.facing;
                            engine.throwHit( 4, f.facing, 14 );
                            break;
                        }
                        engine.controller.tickTimer();
                        break;
                    case 2:
                        // Step 2 waits for a negative frameCode, then clears scripted and stunFlag
                        // before the landing release so the landing state does not start with a
                        // stun set.
                        if( f.frameCode < 0 )
                        {
                            f.scripted = 0;
                            f.stunFlag = 0;
                            releaseToLanding();
                            break;
                        }
                        engine.controller.tickTimer();
                        break;
                    }
                }
                else
                {
                    engine.controller.altPowerMove();
                }
                return;
            }
            }
            return;
        }
        case 6:
        {
            f = engine.activeFighter;
            // Kind 6 counts wait down before anything else, like kinds 3 and 5.
            if( f.wait != 0 )
            {
                f.wait--;
                break;
            }
            // Launched fighters use handleGrab every frame.
            if( f.launched != 0 )
            {
                handleGrab();
                break;
            }
            if( f.mode == 0 )
            {
                f = engine.activeFighter;
                if( f.stance == 0 )
                {
                    switch( f.phase )
                    {
                    case 0:
                        // A close target with canSpecial skips to step 4 with action 6, facing
                        // away from faceDir.
                        if( f.canSpecial != 0 && engine.controller.checkCloseTarget() != 0 )
                        {
                            f.phase = 4;
                            f.facing = (byte) ( f.faceDir ^ 1 );
                            f.action = 6;
                            engine.controller.placeAt( 32, 6 );
                            if( f == engine.playerOne )
                            {
                                GameCanvas.idleHookB();
                            }
                            break;
                        }
                        // state[9] and state[10] are both 2, so startFall picks action 2 whatever
                        // the distance; state[11] = 0 disables replays in updateAirSpecial.
                        f.phase++;
                        f.state[9] = 2;
                        f.state[10] = 2;
                        f.state[11] = 0;
                        f.state[12] = 0;
                        engine.playSound( null, 38 );
                        startFall();
                        break;
                    case 1:
                        updateAirSpecial();
                        break;
                    case 4:
                    {
                        // Step 4 waits for a non-zero low byte of frameCode, ticking the animation
                        // until then.
                        if( ( f.frameCode & 0xff ) == 0 )
                        {
                            engine.controller.tickTimer();
                            break;
                        }
                        f.phase++;
                        Fighter opponent = f.opponent;
                        // Both fighters get a 12-frame wait on contact. The effect is spawned 119
                        // units ahead of the fighter on its facing side, with the effect turned
                        // the other way (facing ^ 1).
                        f.wait = 12;
                        opponent.wait = 12;
                        f.lastDir = f.facing;
                        int offset;
                        if( f.facing == 0 )
                            offset = 119;
                        else
                            offset = -119;
                        engine.spawnEffect( 0, f.facing ^ 1, 13, 2, offset, 0, 46 );
                        // Step 5 counts 20 frames before frameTimer is set.
                        f.countdown = 20;
                        break;
                    }
                    case 5:
                        // countdown starts at 20, so frameTimer is forced to 1 and the animation
                        // ticked on the twentieth call of step 5.
                        f.countdown--;
                        if( f.countdown == 0 )
                        {
                            f.phase++;
                            f.frameTimer = 1;
                            engine.controller.tickTimer();
                        }
                        break;
                    case 6:
                        // Step 6 keeps ticking until frameCode turns negative, then returns to
                        // standing.
                        if( f.frameCode >= 0 )
                        {
                            engine.controller.tickTimer();
                            break;
                        }
                        releaseHold();
                        break;
                    }
                }
                else
                {
                    switch( f.phase )
                    {
                    case 0:
                        f.phase++;
                        // Non-zero stance: state[9] and state[10] are both 4, so the action is 4
                        // either way, and the sound key is 39.
                        f.state[9] = 4;
                        f.state[10] = 4;
                        f.state[11] = 0;
                        f.state[12] = 56;
                        engine.playSound( null, 39 );
                        startFall();
                        break;
                    case 1:
                        updateAirSpecial();
                        break;
                    }
                }
            }
            else
            {
                // Mode other than 0 with stance 0: variant 0, replay allowed through state[11] =
                // 1, action 0; any step other than 0 hands the frame to updateAirSpecial.
                f = engine.activeFighter;
                if( f.stance == 0 )
                {
                    f.variant = 0;
                    if( f.phase != 0 )
                    {
                        updateAirSpecial();
                        break;
                    }
                    f.phase++;
                    f.state[9] = 0;
                    f.state[10] = 0;
                    f.state[11] = 1;
                    f.state[12] = 0;
                    engine.playSound( null, 37 );
                    startFall();
                }
                else
                {
                    switch( f.phase )
                    {
                    case 0:
                        f.phase++;
                        // variant is set to 2 just before the test, so state[11] always becomes 0
                        // here and the sound key is 37 + 2 = 39.
                        f.variant = 2;
                        f.state[9] = 2;
                        f.state[10] = 2;
                        if( f.variant == 0 )
                            f.state[11] = 1;
                        else
                            f.state[11] = 0;
                        f.state[12] = 0;
                        engine.playSound( null, 37 + ( f.variant & 3 ) );
                        startFall();
                        break;
                    case 1:
                        updateAirSpecial();
                        break;
                    }
                }
            }
            // Falls out of the switch, which ends dispatchState like a return.
            break;
        }
        case 7:
        {
            // Kind 7 also counts wait down before looking at the first step.
            f = engine.activeFighter;
            if( f.wait != 0 )
            {
                f.wait--;
                break;
            }
            // On the first step, a launched fighter with no linked object goes to mode 4
            // (handleLanding). Otherwise updateAttack on controller runs before the mode handler below.
            if( f.phase == 0 )
            {
                if( f.launched != 0 && f.linked == null )
                    f.mode = 4;
                else
                    engine.controller.updateAttack();
            }
            switch( f.mode )
            {
            case 0:
            {
                f = engine.activeFighter;
                // Once started, mode 0 releases on bit 15 of frameCode; tickTimer still runs on
                // that frame after releaseHold.
                if( f.phase != 0 )
                {
                    if( ( f.frameCode & 0x8000 ) != 0 )
                        releaseHold();
                    engine.controller.tickTimer();
                    return;
                }
                if( f.stance == 0 )
                {
                    // Stance 0 uses action 0 on animation 32 with key 37; other stances use action
                    // 10 on animation 33 with key 39 and variant 2.
                    f.variant = 0;
                    f.action = 0;
                    engine.playSound( null, 37 + ( f.variant & 3 ) );
                    f.phase++;
                    engine.controller.placeAt( 32, f.action );
                }
                else
                {
                    f.action = 10;
                    f.variant = 2;
                    engine.playSound( null, 39 );
                    f.phase++;
                    engine.controller.placeAt( 33, f.action );
                }
                engine.controller.tickTimer();
                return;
            }
            case 1:
            {
                f = engine.activeFighter;
                if( f.stance == 0 )
                {
                    // Mode 1, stance 0: step 0 places animation 34 with action 1 and returns
                    // without a tick; later steps end in the crouching state on a negative
                    // frameCode.
                    if( f.phase == 0 )
                    {
                        f.action = 1;
                        f.variant = 0;
                        engine.playSound( null, 37 );
                        f.phase++;
                        engine.controller.placeAt( 34, f.action );
                        return;
                    }
                    if( f.frameCode < 0 )
                    {
                        releaseCrouch();
                        return;
                    }
                    engine.controller.tickTimer();
                    return;
                }
                // Other stances set variant 2 and, on step 0 only, action 5, then the controller's
                // updateSpecialMove runs every frame.
                f.variant = 2;
                if( f.phase == 0 )
                {
                    f.action = 5;
                }
                engine.controller.updateSpecialMove();
                return;
            }
            case 2:
                // Mode 2 pins step at 2 every frame until hasLanded reports contact.
                f.phase = 2;
                if( engine.hasLanded() == 0 )
                {
                    engine.controller.tickTimer();
                    return;
                }
                // On landing airborne and stunFlag are cleared and sound key 47 plays for the
                // fighter before the landing release.
                f.airborne = 0;
                f.stunFlag = 0;
                engine.playSound( f, 47 );
                releaseToLanding();
                return;
            case 3:
            {
                // Mode 3 is handled entirely by the controller's updateTurnAround.
                engine.controller.updateTurnAround();
                return;
            }
            case 4:
            {
                handleLanding();
                return;
            }
            }
            return;
        }
        case 8:
        {
            // Unlike kinds 3, 5, 6 and 7, the launched check comes before the wait, so a launched
            // fighter runs handleSlam even while waiting; handleSlam keeps its own wait count for
            // stance 0.
            f = engine.activeFighter;
            if( f.launched != 0 )
            {
                handleSlam();
                break;
            }
            if( f.wait != 0 )
            {
                f.wait--;
                // As in kind 5, state[7] keeps the last non-zero wait and is not cleared when the
                // wait ends.
                if( f.wait != 0 )
                    f.state[7] = f.wait;
                break;
            }
            // Modes 0 and 1 are run by the controller; other modes do nothing.
            switch( f.mode )
            {
            case 0:
            {
                engine.controller.updateStanding();
                return;
            }
            case 1:
            {
                engine.controller.updateGroundState();
                return;
            }
            }
            return;
        }
        case 9:
        {
            f = engine.activeFighter;
            if( f.wait != 0 )
            {
                f.wait--;
                break;
            }
            // On the first step a launched fighter with stance 2, or with no linked object, is
            // moved to mode 4 (handleRoll).
            if( f.phase == 0 && f.launched != 0 && ( f.stance == 2 || f.linked == null ) )
                f.mode = 4;
            switch( f.mode )
            {
            // Modes 0 and 1 share updateBlockAnim, which picks the animation from mode itself.
            case 0:
                updateBlockAnim();
                return;
            case 1:
                updateBlockAnim();
                return;
            case 2:
                startBlockCounter();
                return;
            // Mode 3 does nothing on purpose of the switch; the frame simply ends.
            case 3:
                return;
            case 4:
                handleRoll();
                return;
            }
            return;
        }
        case 10:
        {
            f = engine.activeFighter;
            if( f.wait != 0 )
            {
                f.wait--;
                break;
            }
            // Any launched fighter on the first step is moved to mode 3, the controller's
            // updateBehaviour.
            if( f.phase == 0 && f.launched != 0 )
                f.mode = 3;
            switch( f.mode )
            {
            case 0:
                engine.controller.updateRelease();
                return;
            case 1:
                engine.controller.updateFinish();
                return;
            case 2:
                engine.controller.startWaiting();
                return;
            case 3:
                engine.controller.updateBehaviour();
                break;
            }
            return;
        }
        case 11:
        {
            f = engine.activeFighter;
            // A non-zero state[3] routes every frame to updateMove. The finishAnd* helpers zero
            // it to end the move.
            if( f.state[3] != 0 )
            {
                updateMove();
                return;
            }
            switch( f.phase )
            {
            case 0:
            {
                f.phase++;
                f.substep = 0;
                byte move;
                // phase is already 1 here, so a found special or a recovery move started below is
                // run by updateMove on later frames. A special from findSpecialMove takes priority
                // over the launched and mode paths.
                if( ( move = findSpecialMove() ) != 0 )
                {
                    playMove( (int) move );
                    break;
                }
                if( f.launched != 0 )
                {
                    // Launched stance 0 uses velX of ±1280 along facing, no horizontal drag, velY
                    // 2048 with accelY 256, then move 11.
                    switch( f.stance )
                    {
                    case 0:
                        if( f.facing != 0 )
                            f.velX = 1280;
                        else
                            f.velX = -1280;
                        f.accelX = 0;
                        f.velY = 2048;
                        f.accelY = 256;
                        playMove( 11 );
                        break;
                    case 1:
                    case 2:
                        // Stances 1 and 2 use a slower horizontal speed of ±896 with accelX of the
                        // same sign (±5), a lower accelY of 88, and unlock movement before move
                        // 12. Other stances set nothing.
                        if( f.facing != 0 )
                        {
                            f.velX = 896;
                            f.accelX = 5;
                        }
                        else
                        {
                            f.velX = -896;
                            f.accelX = -5;
                        }
                        f.velY = 2048;
                        f.accelY = 88;
                        f.moveLocked = 0;
                        playMove( 12 );
                        break;
                    }
                }
                else
                {
                    // Without launched, mode 0 and mode 1 each use their own recovery table, and
                    // mode 2 chooses between two tables by velX.
                    switch( f.mode )
                    {
                    case 0:
                        recoverWith( 0 );
                        break;
                    case 1:
                        recoverWith( 1 );
                        break;
                    case 2:
                        chooseRecovery();
                        break;
                    }
                }
                return;
            }
            case 1:
                // From step 1 on, updateMove runs each frame until one of the finishAnd* helpers
                // or a state change takes over.
                updateMove();
                break;
            }
            break;
        }
        }
    }

    /**
     * Step 1 of movement command 2: refreshes moveBits from the engine's hit flags on each frame,
     * then runs the shared pending check that may end the command.
     */
    private void updateFlags()
    {
        Fighter f;
        f = engine.activeFighter;
        f.moveBits = engine.getHitFlags();
        checkPending();
    }

    /**
     * Runs one command step for the active fighter without beginUpdate, unlike runFrame.
     */
    public final void applyState()
    {
        applyActionState( engine.activeFighter );
    }

    /**
     * Command 0 step 4. While distance is at least limit (both compared as unsigned 16-bit), each
     * call spends one moveCount; the command then ends on the call that reaches 0. A distance
     * below limit ends the command at once. With moveCount 60 and the fighter always at or beyond
     * limit, the sixtieth call ends it.
     */
    private void tickCounter()
    {
        Fighter f;
        f = engine.activeFighter;
        if( ( f.distance & 0xFFFF ) >= ( f.limit & 0xFFFF ) )
        {
            f.moveCount--;
            if( f.moveCount != 0 )
            {
                finishBranch( 1 );
                return;
            }
        }
        finishBranch( 0 );
    }

    /**
     * A non-zero keep keeps the command on its current step and calls setDefeated only when canAct is
     * non-zero. Zero ends the action and marks the engine state dirty.
     */
    private void finishBranch( int keep )
    {
        if( keep != 0 )
        {
            // With canAct at zero the command simply stays on its step for this frame.
            if( engine.canAct() == 0 )
                return;
            engine.setDefeated();
        }
        else
        {
            endAction();
        }
    }

    /**
     * Used when the round is over: clears resetMark and lastKey before the engine runs its
     * command.
     */
    public final void resetCounters()
    {
        Fighter f;
        f = engine.activeFighter;
        f.resetMark = 0;
        f.lastKey = 0;
        engine.runCommand();
    }

    /**
     * Reacts to a direction change. dir is reset to lastDir first, so later frames no longer see
     * the change. Priority is then: combo, guard (the guard order, or action 3 step 1), stun, guard order, bit 1
     * of moveBits (action 3 step 0), and finally idle.
     */
    public final void handleInput()
    {
        Fighter f;
        f = engine.activeFighter;
        f.facing = f.lastDir;
        byte pattern;
        if( ( pattern = engine.checkCombo() ) != 0 )
        {
            engine.startPattern( pattern );
            return;
        }
        if( f.guardFlag != 0 )
        {
            if( f.guardOrder != 0 )
            {
                startCpuGuard();
            }
            else
            {
                // A guard without a guard order starts stateId 3 at step 1 with animation 7, while
                // bit 1 of moveBits below starts the same state at step 0 with animation 6.
                f.stateId = 3;
                f.phase = 1;
                f.substep = 0;
                engine.controller.placeAt( 7, 0 );
            }
            return;
        }

        // Stun is checked only after guard, so a guarding fighter with stunFlag set takes the
        // guard path.
        if( f.stunFlag != 0 )
        {
            engine.startJump();
            return;
        }
        if( f.guardOrder != 0 )
        {
            startCpuGuard();
            return;
        }
        if( ( f.moveBits & 2 ) != 0 )
        {
            f.stateId = 3;
            f.phase = 0;
            f.substep = 0;
            engine.controller.placeAt( 6, 0 );
            return;
        }
        resetToIdle();
    }

    /**
     * Priority is combo, then the guard order; otherwise action 1 step 0.
     */
    final void handleHoldCheck()
    {
        Fighter f;
        f = engine.activeFighter;
        byte pattern;
        if( ( pattern = engine.checkCombo() ) != 0 )
        {
            engine.startPattern( pattern );
            return;
        }
        if( f.guardOrder != 0 )
        {
            startCpuGuard();
            return;
        }
        else
        {
            f.stateId = 1;
            f.phase = 0;
            f.substep = 0;
            engine.controller.placeAt( 2, 0 );
            return;
        }
    }

    /**
     * Guard type 2 begins the short guard at step 1; other types enter the guard.
     */
    public final void startCpuGuard()
    {
        // guardType is read from the active fighter; only the short guard sets its phase here, the
        // other path leaves phase to enterCpuGuard.
        if( engine.activeFighter.guardType == 2 )
        {
            engine.beginShortGuard();
            engine.activeFighter.phase = 1;
            return;
        }
        else
        {
            engine.enterCpuGuard();
            return;
        }
    }

    /**
     * Drops the queued command kind and restarts cmdStep at 0.
     */
    private void clearQueue()
    {
        engine.activeFighter.queueKind = 0;
        engine.activeFighter.cmdStep = 0;
    }

    /**
     * With gateMode 0 and zone different from homeZone, cmdFlag is cleared and the queue dropped;
     * otherwise only cmdStep restarts and queueKind survives.
     */
    private void maybeClearCounter()
    {
        if( engine.activeFighter.gateMode == 0
         && engine.activeFighter.zone != engine.activeFighter.homeZone )
        {
            engine.activeFighter.cmdFlag = 0;
            clearQueue();
            return;
        }
        else
        {
            engine.activeFighter.cmdStep = 0;
            return;
        }
    }

    /**
     * Clears holds, guard order and gate state and sets bit 1 of moveBits before deciding how much of
     * the queue to drop.
     */
    public final void resetState()
    {
        Fighter f;
        f = engine.activeFighter;
        f.cooldownCounter = 0;
        f.holdCounter = 0;
        f.cooldown = 0;
        f.holdFlag = 0;
        f.stunFlag = 0;
        f.scripted = 0;
        f.guardOrder = 0;
        f.throwHold = 0;
        f.gateFlag = 0;
        f.moveBits |= 2;
        byte selector;
        // The selector comes from speedBase when gateMode is set, from critState when altState is
        // set, and from blockState otherwise; only one of them is read.
        if( f.gateMode != 0 )
            selector = f.speedBase;
        else if( f.altState != 0 )
            selector = f.critState;
        else
            selector = f.blockState;
        // selector / 2 truncates toward zero, so -1, 0 and 1 all select case 0. 2 and 3 clear the queue,
        // 4 and 5 roll engine.blockTimer, and any other value leaves the queue untouched.
        switch( selector / 2 )
        {
        default:
            return;

        case 0:
            maybeClearCounter();
            return;

        case 1:
            clearQueue();
            return;

        case 2:
        {
            // engine.blockTimer is passed as the mask table to checkRandomMask; a hit keeps
            // queueKind through maybeClearCounter, a miss drops the queue.
            int counters[] = engine.blockTimer;
            if( engine.checkRandomMask( counters ) != 0 )
                maybeClearCounter();
            else
                clearQueue();
            break;
        }
        }
    }

    /**
     * Clears the guard order and ends the command, which also clears queueKind; used by command 7
     * steps 1 and 2.
     */
    private void clearGuard()
    {
        Fighter f = engine.activeFighter;
        f.guardOrder = 0;
        endAction();
    }

    /**
     * Returns 1 while a guard command may keep holding. When cancelMask is zero, a non-zero
     * cursor.state[16] on the opponent (or on its linked object, for the grab kinds above) ends the
     * hold at once. Each call with guardOrder and throwReady set spends one tick of cancelTimer.
     * With the 60 set by command 7, the step-0 call leaves 59, and step 1 clears the guard order on its
     * 59th call at the latest.
     */
    private byte checkCancel()
    {
        Fighter f = engine.activeFighter;
        if( f.cancelMask == 0 )
        {
            byte flag;
            // Bit test on grabKind: 0x2007 has bits 0, 1, 2 and 13 set, so only those grab kinds
            // read the pose through opponent.linked. Java uses only the low 5 bits of a shift
            // count, so the -1 that latchCommand stores becomes 1 << 31 and never matches.
            if( ( 0x2007 & 1 << f.grabKind ) != 0 && f.opponent.linked != null )
                flag = f.opponent.linked.cursor.state[16];
            else
                flag = f.opponent.cursor.state[16];
            if( flag != 0 )
                return 0;
        }
        // The timer is spent only while both guardOrder and throwReady are set; without throwReady
        // the call returns 0 and the guard ends on that check.
        if( f.guardOrder != 0
         && f.throwReady != 0 )
        {
            f.cancelTimer--;
            if( f.cancelTimer != 0 )
                return 1;
        }
        return 0;
    }

    /**
     * Step 0 starts the phase and step 1 updates movement; other steps do nothing.
     */
    public final void updateStance()
    {
        Fighter f = engine.activeFighter;
        switch( f.phase )
        {
        default:
            break;

        case 0:
            // Step 0 is handed to the controller's startPhase; it is expected to move phase on,
            // since updateStance itself never changes it.
            engine.controller.startPhase();
            break;

        case 1:
            updateMovement();
            break;
        }
    }

    /**
     * pose records moveBits before any branch, with the walk direction turned round: moveBits 0
     * walks toward smaller x, and pose 1 does. The checks run in fixed priority: round over,
     * direction change, guard, combo, hold, stun, guard order, pending dash, then state one.
     */
    public final void updateMovement()
    {
        Fighter f = engine.activeFighter;
        f.pose = ( f.moveBits & 2 ) != 0 ? f.moveBits : (byte) ( f.moveBits ^ 1 );
        // Round end is checked first, so no other input can start anything once roundOver is set.
        if( engine.roundOver != 0 )
        {
            resetCounters();
            return;
        }
        // A direction change (facing no longer equal to lastDir) goes to handleInput, which resets
        // facing back to lastDir.
        if( f.lastDir != f.facing )
        {
            handleInput();
            return;
        }
        if( f.guardFlag != 0 )
        {
            handleHoldCheck();
            return;
        }
        byte pattern;
        if( ( pattern = engine.checkCombo() ) != 0 )
            engine.startPattern( pattern );
        else if( f.holdFlag != 0 )
            engine.startStun( 0 );
        else if( f.stunFlag != 0 )
            engine.startJump();
        else if( f.guardOrder != 0 )
            startCpuGuard();
        else if( engine.takeKnockdownRequest() != 0 )
            engine.enterKnockdown();
        else
            engine.controller.applyMovement();
        return;
    }

    /**
     * In step 0 a guarding fighter without hold or guard order stays put, while step 1 hands it to
     * crouchAgain. Without guard, step 0 goes to startStandUp, and step 1 returns to idle
     * only on a negative frameCode.
     */
    public final void updateCrouchState()
    {
        Fighter f;
        f = engine.activeFighter;
        switch( f.phase )
        {
        case 0:
        {
            // Both steps tick the animation before any check, so the crouch animation advances
            // even on the frame it is left.
            engine.controller.tickTimer();
            if( engine.roundOver != 0 )
            {
                resetCounters();
                return;
            }
            if( f.lastDir != f.facing )
            {
                handleInput();
                return;
            }
            byte pattern;
            if( ( pattern = engine.checkCombo() ) != 0 )
            {
                engine.startPattern( pattern );
                return;
            }
            // In step 0 a guarding fighter without hold or guard order falls to the break and
            // stays in step 0 with the animation ticking.
            if( f.guardFlag != 0 )
            {
                if( f.holdFlag != 0 )
                {
                    engine.startStun( 1 );
                    return;
                }
                if( f.guardOrder != 0 )
                {
                    startCpuGuard();
                    return;
                }
            }
            else
            {
                if( f.holdFlag != 0 )
                {
                    engine.startStun( 0 );
                    return;
                }
                if( f.stunFlag != 0 )
                {
                    engine.startJump();
                    return;
                }
                if( f.guardOrder != 0 )
                {
                    startCpuGuard();
                    return;
                }
                // Without guard and without any other input, step 0 hands over to the controller's
                // startStandUp, which owns the rest of the stand-up.
                engine.controller.startStandUp();
            }
            break;
        }

        case 1:
        {
            engine.controller.tickTimer();
            if( engine.roundOver != 0 )
            {
                resetCounters();
                return;
            }
            if( f.lastDir != f.facing )
            {
                handleInput();
                return;
            }
            byte pattern;
            if( ( pattern = engine.checkCombo() ) != 0 )
            {
                engine.startPattern( pattern );
                return;
            }
            if( f.guardFlag != 0 )
            {
                if( f.holdFlag != 0 )
                {
                    engine.startStun( 1 );
                    return;
                }
                if( f.guardOrder != 0 )
                {
                    startCpuGuard();
                    return;
                }
                engine.controller.crouchAgain();
            }
            else
            {
                if( f.holdFlag != 0 )
                {
                    engine.startStun( 0 );
                    return;
                }
                if( f.stunFlag != 0 )
                {
                    engine.startJump();
                    return;
                }
                if( f.guardOrder != 0 )
                {
                    startCpuGuard();
                    return;
                }
                if( f.frameCode < 0 )
                    resetToIdle();
            }
            break;
        }
        }
        return;
    }

    /**
     * Steps of the jump and landing state: 0 takes off, 1 flies (with extra range checks while
     * scripted), 3 turns, 4 spends wait before flying on, and step 2 (the landing set up by
     * enterLandingState) runs the shared input checks below. Unknown steps return at once.
     */
    public final void updateJumpState()
    {
        Fighter f;
        f = engine.activeFighter;
        switch( f.phase )
        {
        default:
            return;

        case 0:
            engine.controller.takeOff();
            return;

        case 1:
            // Unscripted flight just steps along its arc; scripted flight keeps holding while the
            // target is out of range.
            if( f.scripted == 0 )
            {
                engine.controller.stepJumpFlight();
                return;
            }
            // Opponent height is compared as unsigned 16-bit high halves, so a posY high half
            // under 56 selects the low-opponent checks.
            if( ( GameCanvas.highHalf( f.opponent.posY ) & 0xFFFF ) < 56 )
            {
                // A horizontal or vertical distance beyond rangeX or rangeY keeps the flight
                // holding.
                if( ( f.rangeX & 0xFFFF ) < ( f.distance & 0xFFFF ) || ( f.rangeY & 0xFFFF ) < ( f.distanceY & 0xFFFF ) )
                {
                    engine.controller.stepFlightWithHold();
                    return;
                }
                // Rising (velY not negative) while the fighter's own height is still under
                // rangeCap also keeps holding.
                if( f.velY >= 0 && ( f.rangeCap & 0xFFFF ) > ( GameCanvas.highHalf( f.posY ) & 0xFFFF ) )
                {
                    engine.controller.stepFlightWithHold();
                    return;
                }
            }
            else
            if( ( f.pushLimit & 0xFFFF ) < ( f.distance & 0xFFFF ) )
            {
                engine.controller.stepFlightWithHold();
                return;
            }
            // In range: a negative stepCount returns to idle; otherwise movement is locked with
            // moveStep 1 and the jump goes on in step 4.
            if( engine.stepCount() < 0 )
            {
                engine.controller.resetToIdle();
                return;
            } else
            {
                f.moveLocked = 1;
                f.moveStep = 1;
                f.phase = 4;
                engine.controller.stepJumpFlight();
                return;
            }

        case 2:
            break;

        case 3:
            engine.controller.startTurn();
            return;

        case 4:
            // Step 4 spends any wait first, so stepJumpFlight resumes only on the frame after wait
            // reaches 0.
            if( f.wait != 0 )
                f.wait--;
            else
                engine.controller.stepJumpFlight();
            return;
        }
        // Only step 2 gets here, through the break; round over and direction change are checked
        // before guard, as in updateMovement.
        if( engine.roundOver != 0 )
        {
            resetCounters();
            return;
        }
        if( f.lastDir != f.facing )
        {
            handleInput();
            return;
        }
        if( f.guardFlag != 0 )
        {
            byte pattern;
            if( ( pattern = engine.checkCombo() ) != 0 )
            {
                engine.startPattern( pattern );
                return;
            }
            // A guard clears the landing countdown before the hold, stun or guard-order handoff.
            f.countdown = 0;
            if( f.holdFlag != 0 )
                engine.startStun( 1 );
            else if( f.guardOrder != 0 )
                startCpuGuard();
            else
                handleHoldCheck();
            return;
        }
        byte pattern;
        if( ( pattern = engine.checkCombo() ) != 0 )
            engine.startPattern( pattern );
        else if( f.holdFlag != 0 )
            engine.startStun( 0 );
        else if( f.stunFlag != 0 )
            engine.startJump();
        else if( f.guardOrder != 0 )
            startCpuGuard();
        else
        {
            // countdown is clamped to 7 before the tick, so a fighter with no other input returns
            // to idle after at most seven calls. enterLandingState sets exactly 7, and its first call
            // already counts.
            if( f.countdown >= 8 )
                f.countdown = 7;
            f.countdown--;
            if( f.countdown == 0 )
                resetToIdle();
        }
        return;
    }

    /**
     * Returns 1 when the active fighter is within reach + 16 of fighter horizontally. Further
     * away, it measures from a point fighter.reach ahead of fighter along its facing (fighter's
     * own x when stationary) and returns 1 only when that gap is at most reaches[i] and fighter
     * faces the active fighter's side. Example: reach 20, x 150 against fighter at x 100 with
     * reach 30 and facing 1: 50 is not under 36, the point is 130, the gap 20 and side 1, so 1 is
     * returned when reachTable[i] is at least 20.
     */
    public final byte checkNearby( int i, Fighter fighter )
    {
        Fighter f = engine.activeFighter;
        int j = GameCanvas.highHalf( f.posX ) - GameCanvas.highHalf( fighter.posX );
        if( j < 0 )
            j = -j;
        // Distances are whole-unit high halves of the 16.16 positions; the near test is a plain
        // signed comparison.
        if( f.reach + 16 <= j )
        {
            short reaches[] = engine.reachTable;
            int k;
            if( fighter.stationary != 0 )
                k = 0;
            else
            if( fighter.facing != 0 )
                k = fighter.reach;
            else
                k = -fighter.reach;
            k += GameCanvas.highHalf( fighter.posX );
            int side;
            j = GameCanvas.highHalf( f.posX ) - k;
            // side 0 means the active fighter is at smaller x than the reach point and side 1 at
            // larger or equal x; it must match fighter.facing.
            if( j < 0 )
            {
                side = 0;
                j = -j;
            }
            else
            {
                side = 1;
            }
            if( j > reaches[i] || fighter.facing != side )
                return 0;
        }
        return 1;
    }

    /**
     * Enters the standing state and runs its first update in the same frame, so a standing fighter
     * with pending input reacts without a one-frame gap.
     */
    public final void resetToIdle()
    {
        enterStance();
        updateStance();
    }

    /**
     * Clears the hold and cancel arm before standing, so checkStamina and checkSlide see the
     * action as finished.
     */
    public final void releaseHold()
    {
        Fighter fighter = engine.activeFighter;
        fighter.holdFlag = 0;
        fighter.cancelArmed = 0;
        resetToIdle();
    }

    /**
     * Bit 1 of pose is set before lastPose copies it.
     */
    public final void enterStance()
    {
        Fighter f = engine.activeFighter;
        // beginState runs before the fields are reset; stepPhase runs last, after stateId 0 and
        // phase 0 are in place.
        engine.controller.beginState();
        f.pose |= 2;
        f.lastPose = f.pose;
        f.moveLocked = 0;
        f.moveStep = 0;
        f.stateId = 0;
        f.phase = 0;
        f.substep = 0;
        engine.controller.stepPhase();
    }

    /**
     * The new state runs its first updateCrouchState in the same frame.
     */
    public final void enterCrouch()
    {
        enterCrouchState();
        updateCrouchState();
    }

    /**
     * Crouching counterpart of releaseHold: hold and cancel arm are cleared before the crouch
     * state starts.
     */
    public final void releaseCrouch()
    {
        Fighter fighter = engine.activeFighter;
        fighter.holdFlag = 0;
        fighter.cancelArmed = 0;
        enterCrouch();
    }

    /**
     * Puts the fighter in stateId 1 at step 0 with animation 2; the caller decides whether
     * updateCrouchState runs now.
     */
    public final void enterCrouchState()
    {
        Fighter f = engine.activeFighter;
        engine.controller.beginState();
        f.stateId = 1;
        f.moveLocked = 0;
        f.moveStep = 0;
        f.phase = 0;
        f.substep = 0;
        engine.controller.placeAt( 2, 2 );
        engine.controller.stepPhase();
    }

    /**
     * Landing counterpart of releaseHold, used after jumps and airborne specials touch down.
     */
    public final void releaseToLanding()
    {
        Fighter fighter = engine.activeFighter;
        fighter.holdFlag = 0;
        fighter.cancelArmed = 0;
        enterLanding();
    }

    /**
     * updateJumpState runs at once with step 2, so the fall countdown starts on this frame.
     */
    private void enterLanding()
    {
        enterLandingState();
        updateJumpState();
    }

    /**
     * Step 2 with countdown 7 feeds the shared path of updateJumpState.
     */
    public final void enterLandingState()
    {
        Fighter f = engine.activeFighter;
        engine.controller.beginState();
        f.moveLocked = 0;
        f.moveStep = 0;
        f.stateId = 2;
        f.phase = 2;
        f.substep = 0;
        f.countdown = 7;
        // airborne and hitCooldown are cleared, and sound key 47 plays for the fighter, before
        // animation 5 is placed.
        f.airborne = 0;
        f.hitCooldown = 0;
        engine.playSound( f, 47 );
        engine.controller.placeAt( 5, 0 );
        engine.controller.stepPhase();
    }

    /**
     * A non-zero cursor.state[12] picks the crouch release; otherwise the standing one.
     */
    public final void handleGuard()
    {
        if( engine.activeFighter.cursor.state[12] != 0 )
        {
            releaseCrouch();
            return;
        }
        releaseHold();
    }

    /**
     * Step 1 of commands 5 and 6: the command holds while holdFlag stays set and ends on the first
     * frame something has cleared it, such as releaseHold or finishAndHold.
     */
    private void checkSlide()
    {
        Fighter f = engine.activeFighter;
        if( f.holdFlag == 0 )
            endAction();
    }

    /**
     * table holds 0, 0, 1, 1. A guard type other than 1 reads table[b], and type 1 reads table[b +
     * 1], so b must stay in 0 to 2. For example, b = 1 gives 0 for the crouching guard and 1 for the
     * standing one.
     */
    public final void startGuardAnim( byte b )
    {
        // table is rebuilt on every call; only indices 2 and 3 are set, the rest stay 0.
        byte table[] = new byte[4];
        table[2] = 1;
        table[3] = 1;
        Fighter f = engine.activeFighter;
        if( f.guardType != 1 )
        {
            playCrouchGuard( table[b] );
            return;
        }
        playStandGuard( table[b + 1] );
    }

    /**
     * b must be 0 or 1, and step becomes b. frameTimer is saved and restored so placing the
     * animation cannot change it.
     */
    public final void playStandGuard( byte b )
    {
        byte anims[] = { 9, 10 };
        Fighter f = engine.activeFighter;
        f.phase = b;
        short saved = f.frameTimer;
        // The low byte of frameCode is passed on as the second placeAt argument.
        engine.controller.placeAt( anims[b], f.frameCode & 0xff );
        f.frameTimer = saved;
        afterGuardAnim( (byte) 0 );
    }

    /**
     * b must be 0 or 1, and step becomes b + 2, keeping the crouching guard apart from the standing one.
     * frameTimer is kept as in playStandGuard.
     */
    public final void playCrouchGuard( byte b )
    {
        byte anims[] = { 11, 12 };
        Fighter f = engine.activeFighter;
        f.phase = (byte) ( b + 2 );
        short saved = f.frameTimer;
        engine.controller.placeAt( anims[b], f.frameCode & 0xff );
        f.frameTimer = saved;
        afterGuardAnim( (byte) 1 );
    }

    /**
     * The crouching guard passes 1 and the standing guard 0. A hold picks the stun variant from it; otherwise a
     * stun leads to handleGuard.
     */
    public final void afterGuardAnim( byte b )
    {
        Fighter f = engine.activeFighter;
        if( f.holdFlag != 0 )
        {
            // A non-zero b (crouching) picks startStun(1) and zero picks startStun(0).
            if( b != 0 )
            {
                engine.startStun( 1 );
                return;
            }
            engine.startStun( 0 );
            return;
        }
        if( f.stunFlag != 0 )
            engine.startJump();
    }

    /**
     * Full end of a command: queueKind is cleared before the shared reset, so nothing stays
     * queued.
     */
    public final void endAction()
    {
        engine.activeFighter.queueKind = 0;
        endActionInner();
    }

    /**
     * queueKind is left alone here so latchCommand can keep the value it has just loaded;
     * endAction clears it first.
     */
    private void endActionInner()
    {
        Fighter f;
        f = engine.activeFighter;
        f.cmdStep = 0;
        f.holdFlag = 0;
        f.guardOrder = 0;
        f.throwHold = 0;
        f.stunFlag = 0;
        // Setting bit 1 of moveBits after the clears matches what resetState and command 0 step 0
        // do.
        f.moveBits |= 2;
        engine.stateDirty = 1;
        return;
    }

    /**
     * Only an opponent with airborne can keep the command. It does so once its posY has reached
     * jumpPeak, or once its height high half exceeds heightLimit (compared unsigned).
     */
    private void checkOpponentHeight()
    {
        Fighter f = engine.activeFighter;
        Fighter opponent = f.opponent;
        if( opponent.airborne != 0 )
        {
            if( opponent.jumpPeak <= opponent.posY )
            {
                finishBranch( 1 );
                return;
            }
            if( ( f.heightLimit & 0xFFFF ) < ( GameCanvas.highHalf( opponent.posY ) & 0xFFFF ) )
            {
                finishBranch( 1 );
                return;
            }
        }
        finishBranch( 0 );
    }

    /**
     * The command is kept only while cursor.state[3] to state[6] of the opponent are all zero; any
     * non-zero entry ends it.
     */
    private void checkOpponentPose()
    {
        Fighter f = engine.activeFighter;
        Fighter opponent = f.opponent;
        if( opponent.cursor.state[3] == 0
         && opponent.cursor.state[4] == 0
         && opponent.cursor.state[5] == 0
         && opponent.cursor.state[6] == 0 )
            finishBranch( 1 );
        else
            finishBranch( 0 );
    }

    /**
     * The command is kept while a linked object exists and ends on the first frame linked is null.
     */
    private void checkLinked()
    {
        Fighter f = engine.activeFighter;
        if( f.linked != null )
            finishBranch( 1 );
        else
            finishBranch( 0 );
    }

    /**
     * With moveCount n at the first call, the nth call ends the command. Command 0 step 0 makes
     * the first call in the same frame, so a delay of 3 ends on the third frame.
     */
    private void checkMoveCount()
    {
        Fighter f = engine.activeFighter;
        f.moveCount--;
        if( f.moveCount != 0 )
            finishBranch( 1 );
        else
            finishBranch( 0 );
    }

    /**
     * Per-frame check for movement commands 1 and 2. A hit, a hit pause, or a hitWall that
     * matches moveBits ends the command. Otherwise the command stays on its step, and setDefeated
     * runs when canAct reports non-zero.
     */
    private void checkPending()
    {
        Fighter f = engine.activeFighter;
        // A reported hit or a running hit pause skips the wall test and goes straight to
        // endAction.
        if( engine.checkHit() == 0 && engine.hitPause == 0 )
        {
            int i = f.hitWall;
            if( i == 0 )
            {
                if( engine.canAct() != 0 )
                    engine.setDefeated();
                return;
            }
            // --i changes only the local copy; hitWall itself is untouched. A hitWall of k is
            // compared with moveBits k - 1, so hitWall 2 falls through to endAction only when
            // moveBits is 1.
            if( f.moveBits != --i )
            {
                if( engine.canAct() != 0 )
                    engine.setDefeated();
                return;
            }
        }
        endAction();
    }

    /**
     * Chooses nextAction for advanceAction and returns 1 when one applies: 1 round over, 2
     * direction change, 3 guard, 4 stun, 5 the stand path used while cursor.state[12] is set.
     * nextAction keeps its last assignment even when 0 is returned.
     */
    public final byte checkCanAct()
    {
        Fighter f = engine.activeFighter;
        // Own cursor.state[12] selects a separate path: direction change is never checked there,
        // and nextAction 2 is only an intermediate value that stun or stand overwrite. For
        // example, with guardFlag set and guardHold 0 it returns 0 with nextAction 5.
        if( f.cursor.state[12] != 0 )
        {
            if( engine.roundOver != 0 )
            {
                f.nextAction = 1;
                return 1;
            }
            f.nextAction = 2;
            if( f.stunFlag != 0 )
            {
                f.nextAction = 4;
                return 1;
            }
            f.nextAction = 5;
            if( f.guardFlag == 0 )
                return 1;
            if( f.guardHold == 0 )
                return 0;
            if( f.opponent.cursor.state[12] != 0 )
                return 0;
            f.guardFlag = 1;
            return 1;
        }
        if( engine.roundOver != 0 )
        {
            f.nextAction = 1;
            return 1;
        }
        if( f.lastDir != f.facing )
        {
            f.nextAction = 2;
            return 1;
        }
        // nextAction is set to 3 before the guard test, so a return of 0 later still leaves 4 in
        // it.
        f.nextAction = 3;
        if( f.guardFlag != 0 )
            return 1;
        // guardHold turns into guardFlag only while the opponent's cursor.state[12] is non-zero.
        if( f.guardHold != 0 && f.opponent.cursor.state[12] != 0 )
        {
            f.guardFlag = 1;
            return 1;
        }
        f.nextAction = 4;
        if( f.stunFlag != 0 )
            return 1;
        return 0;
    }

    /**
     * Values outside 0 to 5 do nothing. Case 5 enters action 1 step 1 and runs updateCrouchState in the
     * same frame.
     */
    public final void advanceAction()
    {
        Fighter f = engine.activeFighter;
        switch( f.nextAction )
        {
        default:
            return;

        case 0:
            // Case 0 is never chosen by checkCanAct, which writes 1 to 5 only.
            resetToIdle();
            return;

        case 1:
            resetCounters();
            return;

        case 2:
            handleInput();
            return;

        case 3:
            handleHoldCheck();
            return;

        case 4:
            engine.startJump();
            return;

        case 5:
            // Case 5 enters stateId 1 at step 1 with animation 3 directly, skipping the crouch's
            // step 0.
            engine.controller.beginState();
            f.stateId = 1;
            f.phase = 1;
            f.moveLocked = 0;
            f.moveStep = 0;
            f.substep = 0;
            engine.controller.placeAt( 3, 0 );
            engine.controller.stepPhase();
            updateCrouchState();
            return;
        }
    }

    /**
     * When cancelArmed is off or cancelCount has run out, cancelArmed is cleared and 0 is returned. A
     * success spends one cancel and clears the opponent's roundsWon.
     */
    public final byte checkStamina()
    {
        int masks[] = engine.counterMask;
        Fighter f = engine.activeFighter;
        if( f.cancelArmed != 0
         && f.cancelCount != 0 )
        {
            // A random bit index 0 to 31 is tested against counterMask[maskIndex]; a mask with k
            // bits set passes on k of the 32 possible indices. A failed draw returns 0 but keeps
            // cancelArmed and cancelCount unchanged.
            if( ( 1 << ( engine.random.nextInt() & 31 ) & masks[f.maskIndex] ) != 0 )
            {
                f.cancelCount--;
                // The opponent's roundsWon is cleared on each successful cancel.
                f.opponent.roundsWon = 0;
                return 1;
            }
        }
        else
        {
            f.cancelArmed = 0;
        }
        return 0;
    }

    /**
     * Runs one step of the current command. Step 0 of each kind initialises and usually runs the
     * first check in the same frame. The command then stays on a later step until it calls
     * endAction. Only fighter.cmdKind is read from the argument; every step acts on
     * engine.activeFighter. Unknown kinds and steps do nothing.
     */
    public final void applyActionState( Fighter fighter )
    {
        Fighter f;
        // Only the argument's cmdKind is read; all later reads and writes go through
        // engine.activeFighter.
        switch( fighter.cmdKind )
        {
        default:
            return;

        case 0:
        {
            f = engine.activeFighter;
            switch( f.cmdStep )
            {
            default:
                return;

            // Step 0 advances cmdStep first, so each branch below lands on the step it adds to
            // that 1.
            case 0:
                f.cmdStep++;
                f.stunFlag = 0;
                f.holdFlag = 0;
                f.guardOrder = 0;
                f.throwHold = 0;
                f.moveBits |= 2;
                // A negative cmdArg picks the wait by its flag bits in priority order: bit 0
                // (distance), bit 6 (opponent height), bit 1 (opponent pose), bit 2 (random
                // count), then linked object, else the command ends at once.
                if( f.cmdArg < 0 )
                {
                    if( ( f.cmdArg & 1 ) != 0 )
                    {
                        f.cmdStep = 4;
                        f.limit = (short) ( f.cmdArg2 & 0xFF );
                        // moveCount is 60, 80, 100 or 120, from the low two random bits.
                        f.moveCount = (byte) ( 60 + 20 * ( engine.random.nextInt() & 3 ) );
                        tickCounter();
                    }
                    else
                    if( ( f.cmdArg & 0x40 ) != 0 )
                    {
                        // cmdStep becomes 1 + 2 = 3, the height check; heightLimit is cmdArg2
                        // above GameCanvas.GROUND.
                        f.cmdStep += 2;
                        f.heightLimit = (short) ( f.cmdArg2 + GameCanvas.GROUND );
                        if( f.opponent.airborne != 0 )
                        {
                            checkOpponentHeight();
                            return;
                        }
                        // A grounded opponent skips the height check this frame; the command stays
                        // on step 3 and only setDefeated may run.
                        if( engine.canAct() != 0 )
                            engine.setDefeated();
                    }
                    else
                    if( ( f.cmdArg & 2 ) != 0 )
                    {
                        f.cmdStep = 5;
                        checkOpponentPose();
                    }
                    else
                    if( ( f.cmdArg & 4 ) != 0 )
                    {
                        // Bit 2 gives a count of 30, 35, 40 or 45 but leaves cmdStep at 1, so
                        // checkMoveCount starts on the next frame rather than this one.
                        f.moveCount = (byte) ( 30 + 5 * ( engine.random.nextInt() & 3 ) );
                    }
                    else
                    if( f.linked != null )
                    {
                        // cmdStep becomes 2, so later frames keep calling checkLinked.
                        f.cmdStep++;
                        checkLinked();
                    }
                    else
                    {
                        endAction();
                    }
                }
                else
                {
                    // A non-negative cmdArg is an index into delayTable; the first count is spent
                    // in this same frame.
                    f.moveCount = f.delayTable[f.cmdArg];
                    checkMoveCount();
                }
                return;

            case 1:
                checkMoveCount();
                return;

            case 2:
                checkLinked();
                return;

            case 3:
                checkOpponentHeight();
                return;

            case 4:
                tickCounter();
                return;

            case 5:
                checkOpponentPose();
                break;
            }
            return;
        }

        case 1:
        {
            // Distance per low nibble of cmdArg, rebuilt on each call; all 16 entries are positive
            // and the sign is applied from moveBits below.
            byte distances[] = {
                8, 16, 32, 40, 63, 80, 16, 24, 16, 8,
                24, 16, 8, 24, 24, 8
            };
            f = engine.activeFighter;
            switch( f.cmdStep )
            {
            default:
                return;

            case 0:
                f.cmdStep++;
                f.guardFlag = 0;
                f.stunFlag = 0;
                if( f.cmdArg < 0 )
                    f.moveBits = 1;
                else
                    f.moveBits = 0;
                // moveBits holds the move side here: 1 for a negative cmdArg, flipped again when
                // facing is non-zero.
                if( f.facing != 0 )
                    f.moveBits ^= 1;
                int distance;
                // With bit 6 set, the distance is a random one of the 32 animData entries in the
                // row chosen by the low 3 bits (row 2 covers indices 64 to 95). Otherwise the low
                // nibble indexes distances.
                if( ( f.cmdArg & 0x40 ) != 0 )
                    distance = engine.animData[( ( f.cmdArg & 7 ) << 5 ) + ( engine.random.nextInt() & 0x1F )];
                else
                    distance = distances[f.cmdArg & 0xF];
                // moveBits 0 moves toward smaller x. For example, cmdArg 3 with facing 0 gives -40,
                // so targetX sits 40 below the fighter's current x.
                if( f.moveBits == 0 )
                    distance = -distance;
                f.targetX = (short) ( distance + GameCanvas.highHalf( f.posX ) );
                // The first pending check runs in the same frame as the setup, so a hit already
                // reported ends the command at once.
                checkPending();
                return;

            case 1:
                checkPending();
                break;
            }
            return;
        }

        case 2:
        {
            f = engine.activeFighter;
            switch( f.cmdStep )
            {
            default:
                return;

            case 0:
                f.cmdStep++;
                f.guardFlag = 0;
                f.stunFlag = 0;
                // A non-zero cmdArg2 gives targetY of ±(cmdArg2 & 0xFF), negative when cmdArg is
                // negative; fighters of kind 9 aim 16 lower.
                if( f.cmdArg2 != 0 )
                {
                    if( f.cmdArg < 0 )
                        f.targetY = (short) ( -( f.cmdArg2 & 0xFF ) );
                    else
                        f.targetY = (short) ( 0xFF & f.cmdArg2 );
                    if( f.kind == 9 )
                        f.targetY -= 16;
                }
                else
                {
                    // Otherwise the step comes from cmdArg itself or, with bit 6, from a random
                    // fontData entry in row cmdArg & 7; a negative cmdArg forces the sign bit on
                    // the drawn value.
                    int ch = f.cmdArg;
                    if( ( ch & 0x40 ) != 0 )
                    {
                        ch = engine.fontData[( ( f.cmdArg & 7 ) << 5 ) + ( engine.random.nextInt() & 0x1F )];
                        if( f.cmdArg < 0 )
                            ch |= 0x80;
                    }
                    // targetY is 16 times (low nibble + 1), so 16 to 256 in steps of 16; for
                    // example ch 0x83 gives -64.
                    if( ( ch & 0x80 ) != 0 )
                        f.targetY = (short) ( -( 16 * ( ( ch & 0xF ) + 1 ) ) );
                    else
                        f.targetY = (short) ( 16 * ( ( ch & 0xF ) + 1 ) );
                }
                f.moveBits = engine.getHitFlags();
                updateFlags();
                return;

            case 1:
                updateFlags();
                break;
            }
            return;
        }

        case 3:
        {
            f = engine.activeFighter;
            // Command 3 finishes in a single call: a zero cmdArg turns guard on and any other
            // value turns it off, and guardHold is cleared either way.
            if( f.cmdArg != 0 )
                f.guardFlag = 0;
            else
                f.guardFlag = 1;
            f.guardHold = 0;
            endAction();
            return;
        }

        case 4:
        {
            f = engine.activeFighter;
            switch( f.cmdStep )
            {
            default:
                return;

            // Command 4 step 0 copies the four arguments into cmdHigh, cmdLow, pushLimit and
            // rangeX and sets stunFlag; steps 1 and 2 then track airborne.
            case 0:
                f.armored = 0;
                f.cmdStep++;
                f.stunFlag = 1;
                f.guardFlag = 0;
                f.launched = 0;
                f.canSpecial = 0;
                f.scripted = 0;
                f.cmdHigh = f.cmdArg;
                f.cmdLow = f.cmdArg2;
                f.pushLimit = f.cmdDamage;
                f.rangeX = f.cmdTime;
                // faceDir is 0 when the fighter's x high half (unsigned) is beyond 640 and 1
                // otherwise; commands 5 and 6 use the same rule.
                if( ( GameCanvas.highHalf( f.posX ) & 0xFFFF ) > 640 )
                    f.faceDir = 0;
                else
                    f.faceDir = 1;
                // The high nibble of cmdArg is kept only as a flag; cmdHigh keeps the low nibble.
                int i = f.cmdHigh & 0xF0;
                f.cmdHigh &= 0xF;
                if( i != 0 )
                {
                    // With bit 4 of cmdLow, a failed checkRandomMask on selectMask returns early:
                    // cmdStep is already 1, scripted stays 0, and mode, variant and stance are not
                    // set.
                    if( ( f.cmdLow & 0x10 ) != 0
                     && engine.checkRandomMask( engine.selectMask ) == 0 )
                        return;
                    if( ( f.cmdLow & 0x80 ) != 0 )
                        f.canSpecial = 1;
                    f.scripted = 1;
                    f.mode = 2;
                    // variant is half the low nibble of cmdLow; for example cmdLow 0x87 gives
                    // variant 3 and, through bit 7, canSpecial.
                    f.variant = (byte) ( ( f.cmdLow & 0xF ) / 2 );
                    // Bit 5 of cmdArg chooses stance 1; otherwise stance 0.
                    if( ( f.cmdArg & 0x20 ) != 0 )
                    {
                        f.stance = 1;
                        return;
                    }
                    f.stance = 0;
                }
                return;

            // Steps 1 and 2 wait for airborne to rise and then fall before the stun is dropped and
            // the command ends.
            case 1:
                if( f.airborne != 0 )
                    f.cmdStep++;
                return;

            case 2:
                if( f.airborne == 0 )
                {
                    f.stunFlag = 0;
                    endAction();
                }
                break;
            }
            return;
        }

        case 5:
        {
            f = engine.activeFighter;
            switch( f.cmdStep )
            {
            default:
                return;

            case 0:
                f.cmdStep++;
                // holdFlag set here is what checkSlide waits on in step 1.
                f.holdFlag = 1;
                if( ( GameCanvas.highHalf( f.posX ) & 0xFFFF ) > 640 )
                    f.faceDir = 0;
                else
                    f.faceDir = 1;
                // With gateMode 0 and guardHold, guardFlag copies whether the opponent's
                // cursor.state[12] is non-zero; otherwise guardFlag keeps its value.
                if( f.gateMode == 0 && f.guardHold != 0 )
                    if( f.opponent.cursor.state[12] != 0 )
                        f.guardFlag = 1;
                    else
                        f.guardFlag = 0;
                f.stance = 0;
                f.canSpecial = 0;
                f.cancelArmed = 0;
                f.launched = 0;
                f.armored = 0;
                // Ranges of cmdArg: a negative value enables specials with variant from the low 7
                // bits. 0 to 63 is halved into variant. 64 to 79 arms cancelArmed with cmdArg2 - 1
                // cancels. 80 and up selects a launched stance instead. For example, 70 gives
                // variant 3, and cmdArg2 of 4 gives 3 cancels.
                if( f.cmdArg < 0 )
                {
                    f.canSpecial = 1;
                    f.variant = (byte) ( ( f.cmdArg & 0x7F ) / 2 );
                }
                else
                if( f.cmdArg < 64 )
                {
                    f.variant = (byte) ( f.cmdArg / 2 );
                }
                else
                if( f.cmdArg < 80 )
                {
                    f.variant = (byte) ( ( f.cmdArg & 0xF ) / 2 );
                    f.cancelCount = (byte) ( f.cmdArg2 - 1 );
                    f.cancelArmed = 1;
                }
                else
                {
                    // From 80 up, stance comes from the low nibble and variant from cmdArg2,
                    // holdTime takes cmdDamage, and launched = 2 routes the kind's handler to its
                    // launched path.
                    f.stance = (byte) ( ( f.cmdArg & 0xF ) / 2 );
                    f.variant = (byte) ( f.cmdArg2 / 2 );
                    f.holdTime = f.cmdDamage;
                    f.launched = 2;
                    return;
                }
                return;

            case 1:
                checkSlide();
                break;
            }
            return;
        }

        case 6:
        {
            f = engine.activeFighter;
            switch( f.cmdStep )
            {
            default:
                return;

            case 0:
                f.cmdStep++;
                f.holdFlag = 1;
                if( ( GameCanvas.highHalf( f.posX ) & 0xFFFF ) > 640 )
                    f.faceDir = 0;
                else
                    f.faceDir = 1;
                if( f.gateMode == 0 && f.guardHold != 0 )
                    if( f.opponent.cursor.state[12] != 0 )
                        f.guardFlag = 1;
                    else
                        f.guardFlag = 0;
                f.stance = 1;
                f.canSpecial = 0;
                f.cancelArmed = 0;
                f.launched = 0;
                // Kind 8 fighters are armored in this command; command 5 always clears armored.
                if( f.kind == 8 )
                    f.armored = 1;
                if( f.cmdArg < 0 )
                    f.canSpecial = 1;
                // The sign bit only enables specials here; the low 7 bits choose between a plain
                // variant and an armed cancel, and cancelCount takes cmdArg2 as it is, where
                // command 5 stores cmdArg2 - 1.
                if( ( f.cmdArg & 0x7F ) < 64 )
                {
                    f.variant = (byte) ( ( f.cmdArg & 0x7F ) / 2 );
                    return;
                }
                f.variant = (byte) ( ( f.cmdArg & 0xF ) / 2 );
                f.cancelCount = f.cmdArg2;
                f.cancelArmed = 1;
                return;

            case 1:
                checkSlide();
                break;
            }
            return;
        }

        case 7:
        {
            f = engine.activeFighter;
            switch( f.cmdStep )
            {
            default:
                return;

            case 0:
                f.cmdStep++;
                f.guardOrder = 1;
                f.cancelMask = 0;
                // Bit 7 of cmdArg is the cancel mask and the low 7 bits are the guard type.
                f.cancelMask = (byte) ( f.cmdArg & 0x80 );
                f.guardType = (byte) ( f.cmdArg & 0x7F );
                f.throwHold = 0;
                // 60 ticks of cancelTimer; checkCancel spends one per call while guardOrder and
                // throwReady are set.
                f.cancelTimer = 60;
                // If the guard order cannot hold even on its first check, it jumps to step 2 and is
                // cleared on the next frame.
                if( checkCancel() == 0 )
                {
                    f.guardOrder = 0;
                    f.cmdStep = 2;
                }
                return;

            case 1:
                // Step 1 keeps the guard order while checkCancel returns 1 and clears it with the
                // command on the first 0.
                if( checkCancel() == 0 )
                    clearGuard();
                return;

            case 2:
                clearGuard();
                break;
            }
            return;
        }
        }
    }

    /**
     * Latches the queued next* command into the current slot. It restarts at step 0 with gate,
     * guard and stun state cleared and grabKind reset.
     */
    public final void latchCommand()
    {
        Fighter f;
        f = engine.activeFighter;
        // Every field of the current command, including queueKind and altState, is overwritten
        // from its next* twin; cmdIndex restarts at 0.
        f.cmdKind = f.nextCmdKind;
        f.cmdArg = f.nextCmdArg;
        f.cmdArg2 = f.nextCmdArg2;
        f.cmdDamage = f.nextCmdDamage;
        f.cmdTime = f.nextCmdTime;
        f.altState = f.nextAltState;
        f.queueKind = f.nextQueueKind;
        f.cmdIndex = 0;
        f.gateFlag = 0;
        f.cmdStep = 0;
        f.gateMode = 0;
        f.guardOrder = 0;
        f.stunFlag = 0;
        // grabKind -1 means no grab kind, as the bit test in checkCancel never matches it.
        f.grabKind = -1;
        // The inner reset keeps the queueKind just latched; endAction would clear it.
        endActionInner();
    }

    /**
     * While waiting, state[16] is set to 1 every frame. On the first step, a launched fighter
     * with a stance or no linked object switches to mode 4. Otherwise mode 0 with variant and
     * canSpecial probes a special-input box and may switch to mode 3. Launched fighters always go
     * to releaseGrab, whatever the mode, and mode 2 does nothing.
     */
    private void handleNeutral()
    {
        Fighter f = engine.activeFighter;
        if( f.wait != 0 )
        {
            f.wait--;
            f.state[16] = 1;
            return;
        }
        // Only the first step decides mode; later frames keep the mode that was chosen.
        if( f.phase == 0 )
        {
            int newMode;
            if( f.launched != 0 && ( f.stance != 0 || f.linked == null ) )
            {
                f.mode = 4;
                newMode = 4;
            }
            else
            {
                newMode = 0;
            }
            if( newMode == 0 )
            {
                // A mode 0 fighter with variant and canSpecial tests the box 24 units behind to 24
                // ahead and 53 by 16 in size, as the four box fields are read by opponentInBox
                // with argument 0.
                if( f.mode == 0 && f.variant != 0 && f.canSpecial != 0 )
                {
                    f.boxX = -24;
                    f.boxY = 53;
                    f.boxW = 24;
                    f.boxH = 16;
                    if( engine.opponentInBox( (byte)0 ) != 0 )
                    {
                        f.mode = 3;
                        // action takes stance and mode 3 switches to the throw branch below on
                        // this same frame.
                        f.action = f.stance;
                        // facing and pose both take faceDir.
                        f.facing = f.pose = f.faceDir;
                        GameCanvas.idleHookA();
                    }
                }
            }
        }
        // Launched fighters are handed to the controller's stepSpecialMove every frame, before
        // mode is read.
        if( f.launched != 0 )
        {
            engine.controller.stepSpecialMove();
            return;
        }
        switch( f.mode )
        {
        case 0:
        {
            f = engine.activeFighter;
            if( f.phase == 0 )
            {
                // Mode 0 step 0 goes to tryStartSlide, and the timer is still ticked afterwards.
                engine.controller.tryStartSlide();
            } else
            {
                // Bit 15 of frameCode ends the move by standing up; otherwise a cancel through
                // handleSpecialJump may start the next action, and the timer ticks either way.
                if( ( f.frameCode & 0x8000 ) != 0 )
                {
                    releaseHold();
                    return;
                }
                if( handleSpecialJump() != 0 )
                    advanceAction();
            }
            engine.controller.tickTimer();
            return;
        }
        case 1:
        {
            f = engine.activeFighter;
            if( f.phase == 0 )
            {
                int anim;
                // Stance 0 uses animation 34 with variant 0 and key 37; other stances use
                // animation 35 with variant 2 and key 39.
                if( f.stance == 0 )
                {
                    anim = 34;
                    f.variant = 0;
                } else
                {
                    anim = 35;
                    f.variant = 2;
                }
                f.action = f.variant;
                engine.playSound( null, 37 + ( f.variant & 3 ) );
                engine.controller.placeAt( anim, f.action );
                f.phase++;
            } else
            {
                // Mode 1 ends by crouching rather than standing.
                if( ( f.frameCode & 0x8000 ) != 0 )
                {
                    releaseCrouch();
                    return;
                }
                if( handleSpecialJump() != 0 )
                    advanceAction();
            }
            engine.controller.tickTimer();
            return;
        }
        case 3:
        {
            f = engine.activeFighter;
            // Kind 0 places animation 42 with action 0 on step 0 and then runs stepThrow; other
            // kinds use startRisingThrow every frame. Mode 2 has no case and does nothing.
            if( f.kind == 0 )
            {
                if( f.phase == 0 )
                {
                    f.phase++;
                    f.action = 0;
                    engine.controller.placeAt( 42, f.action );
                    return;
                }
                engine.controller.stepThrow();
                return;
            }
            engine.controller.startRisingThrow();
            return;
        }
        case 4:
        {
            engine.controller.stepSpecialMove();
            return;
        }
        }
    }

    /**
     * action is 2 * variant + 1, so 1 for stance 0 and 3 otherwise; the key action is 37 or 38.
     */
    public final void handleFlip()
    {
        Fighter f;
        f = engine.activeFighter;
        if( f.stance == 0 )
            f.variant = 0;
        else
            f.variant = 1;
        f.action = (byte)( ( f.variant << 1 ) + 1 );
        engine.playSound( null, 37 + ( f.variant & 3 ) );
        if( f.stance != 0 )
        {
            engine.controller.placeAt( 37, f.action );
            return;
        }
        engine.controller.placeAt( 36, f.action );
    }

    /**
     * Waits for bit 15 of frameCode, then flips facing and copies the new value into lastDir
     * before standing, so the turn is not seen later as a direction change.
     */
    public final void faceDirection()
    {
        Fighter f = engine.activeFighter;
        if( ( f.frameCode & 0x8000 ) != 0 )
        {
            f.lastDir = f.facing ^= 1;
            releaseHold();
            return;
        } else
        {
            engine.controller.tickTimer();
            return;
        }
    }

    /**
     * Returns checkCanAct's answer only when the low byte of frameCode is non-zero and a cancel
     * succeeds. phase is set to 0 before asking, so when checkCanAct returns 0 the handler's step
     * 0 runs again on the next frame.
     */
    private byte handleSpecialJump()
    {
        Fighter f = engine.activeFighter;
        if( ( f.frameCode & 0xff ) != 0 && checkStamina() != 0 )
        {
            f.phase = 0;
            return checkCanAct();
        } else
        {
            return 0;
        }
    }

    /**
     * state[1] picks the behaviour, and values not listed do nothing. Wait frames set state[0]
     * to 1.
     */
    public final void handleDash()
    {
        Fighter f;
        f = engine.activeFighter;
        if( f.wait != 0 )
        {
            f.wait--;
            f.state[0] = 1;
            return;
        }
        switch( f.state[1] )
        {
        case 0:
        case 1:
        case 7:
        case 14:
        case 15:
        case 32:
            checkCancelOrEnd();
            return;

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
        case 16:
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
        case 36:
            endOnAnimFinish();
            return;

        case 25:
            f = engine.activeFighter;
            switch( f.substep )
            {
            case 0:
                f.substep++;
                // Substep 0 faces away from faceDir and returns without ticking.
                f.lastDir = (byte) ( f.faceDir ^ 1 );
                f.facing = (byte) ( f.faceDir ^ 1 );
                return;

            case 1:
                // The frame event sends a hit along facing ^ 1 and moves to substep 2; the timer
                // ticks either way.
                if( ( f.frameCode & 0xFF ) != 0 )
                {
                    f.substep++;
                    engine.throwHit( 0, f.facing ^ 1, 14 );
                    if( f == engine.playerOne )
                    {
                        GameCanvas.idleHookB();
                    }
                }
                engine.controller.tickTimer();
                return;

            case 2:
                if( ( f.frameCode & 0x8000 ) != 0 )
                {
                    // At the end, both facing and lastDir flip and the fighter is moved 40 units
                    // along the new facing.
                    f.lastDir ^= 1;
                    f.facing ^= 1;
                    if( f.facing != 0 )
                        f.posX = GameCanvas.addHighHalf( f.posX, 40 );
                    else
                        f.posX = GameCanvas.subHighHalf( f.posX, 40 );
                    endSpecial();
                    return;
                }
                engine.controller.tickTimer();
                return;
            }
            return;

        case 26:
        case 27:
        case 28:
            handleHoldState();
            return;

        case 29:
        case 30:
        case 31:
            updateDive();
            return;
        }
        return;
    }

    /**
     * Substeps 1 and 2 share the tail below. state[0] starts a bounce. Reaching the wall on the
     * dir side (hitWall == dir + 1), or the 40-frame state[9] running out, stops the movement
     * and goes to substep 4.
     */
    private void updateDive()
    {
        Fighter f = engine.activeFighter;
        switch( f.substep )
        {
        case 0:
            // A bounce request in state[0] before take-off skips the glide and goes straight to
            // the closing substep 4.
            if( f.state[0] != 0 )
            {
                f.substep = 4;
                f.state[0] = 0;
                return;
            }
            // The glide starts on a frame event: 40 frames in state[9], no vertical speed,
            // airborne set.
            if( ( f.frameCode & 0xff ) != 0 )
            {
                f.substep++;
                f.state[9] = 40;
                f.velY = 0;
                f.state[0] = 0;
                f.airborne = 1;
            }
            engine.controller.tickTimer();
            return;

        case 1:
            if( engine.hitPause != 0 )
            {
                startDiveBounce();
                return;
            }
            break;

        case 2:
            break;

        case 3:
            engine.applyVelocity( engine.activeFighter );
            // Substep 3 applies the bounce velocity until the low byte of frameCode equals 2,
            // which starts the closing substep with sound key 47.
            if( ( f.frameCode & 0xff ) == 2 )
            {
                f.substep++;
                engine.playSound( f, 47 );
            }
            engine.controller.tickTimer();
            return;

        case 4:
            // airborne is cleared on every closing frame, and velocity and state[0] only when bit
            // 15 ends the special.
            f.airborne = 0;
            if( ( f.frameCode & 0x8000 ) != 0 )
            {
                f.velX = 0;
                f.airborne = 0;
                f.state[0] = 0;
                endSpecial();
                return;
            }
            engine.controller.tickTimer();
            return;

        default:
            return;
        }
        if( f.state[0] != 0 )
        {
            startDiveBounce();
            return;
        }
        // || short-circuits, so state[9] is not counted down on a frame the wall is reached.
        if( f.hitWall == f.facing + 1 || --f.state[9] == 0 )
        {
            f.state[0] = 0;
            f.substep = 4;
            f.velX = 0;
        }
        // The glide moves by velocity through GameCanvas, not through applyVelocity, so gravity
        // fields are not applied here.
        GameCanvas.moveByVelocity( engine.activeFighter );
    }

    /**
     * Bounce back at 1024 against facing, with accelX -32 whatever the direction and no vertical
     * motion; substep 3 applies it.
     */
    private void startDiveBounce()
    {
        Fighter f = engine.activeFighter;
        f.substep = 3;
        f.accelX = -32;
        f.velY = 0;
        f.accelY = 0;
        if( f.facing != 0 )
        {
            f.velX = -1024;
            return;
        }
        f.velX = 1024;
    }

    /**
     * Substep 0 holds until state[11] runs out or the round ends, then queues animation 55;
     * substep 1 waits for the high byte of frameCode to be exactly 0x80 before ending the special.
     */
    private void handleHoldState()
    {
        Fighter f = engine.activeFighter;
        switch( f.substep )
        {
        default:
            return;

        case 0:
            // A round end skips straight to the closing animation; otherwise state[11] counts
            // down.
            if( engine.roundOver == 0 && --f.state[11] > 0 )
            {
                // idleHookB fires for player one when the frame event 4 arrives on the first timer
                // frame.
                if( ( f.frameCode & 0xff ) == 4 && f.frameTimer == 1 && f == engine.playerOne )
                {
                    GameCanvas.idleHookB();
                }
                engine.controller.tickTimer();
                return;
            }
            f.substep++;
            engine.controller.queueAnimation( 55, 0 );
            return;

        case 1:
            if( ( f.frameCode & 0xff00 ) == 32768 )
            {
                endSpecial();
                return;
            }
            engine.controller.tickTimer();
            return;
        }
    }

    /**
     * Same layout as handleDash with its own mapping of state[1].
     */
    public final void handleSuper()
    {
        Fighter f;
        f = engine.activeFighter;
        if( f.wait != 0 )
        {
            f.wait--;
            f.state[0] = 1;
            return;
        }
        switch( f.state[1] )
        {
        case 0:
        case 2:
        case 5:
        case 18:
        case 20:
            checkCancelOrEnd();
            return;

        case 1:
        case 3:
        case 4:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 19:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
            endOnAnimFinish();
            return;

        case 31:
        case 32:
        case 33:
            handleLaunch();
            return;

        case 34:
            f = engine.activeFighter;
            switch( f.substep )
            {
            case 0:
                // Substep 0 starts hold cue 35, holds the opponent, sets the countdown and loads
                // the shape table into engine.cardRects before the first offset is applied.
                f.substep++;
                engine.startHoldCue( 35 );
                engine.holdOpponent( 12, 7 );
                f.countdown = -126;
                engine.cardRects = engine.controller.selectShapeTable();
                engine.controller.applyOffset();
                return;

            case 1:
                // The loop stops when countdown reaches 0 or the engine reports an interruption;
                // releaseHeld then runs.
                f.countdown--;
                if( f.countdown != 0 && engine.isInterrupted() == 0 )
                {
                    if( engine.isSqueezeFrame() != 0 )
                        f.frameTimer = 1;
                    // A squeeze is tried only after isSqueezeFrame has set frameTimer to 1, and
                    // only with a frame event. A failed squeeze keeps the loop going.
                    if( ( f.frameCode & 0xff ) != 0 && f.frameTimer == 1 && engine.squeezeHeld( 10, 0, 0, -256, 39 ) != 0 )
                    {
                        f.substep++;
                        engine.controller.queueAnimation( 61, 0 );
                        return;
                    }
                    engine.controller.tickTimer();
                    engine.controller.applyOffset();
                    return;
                }
                // Timeout or interruption releases the held opponent before animation 61, while a
                // successful squeeze above skips releaseHeld.
                engine.releaseHeld();
                f.substep++;
                engine.controller.queueAnimation( 61, 0 );
                break;

            case 2:
                // The final frame event plays key 47, puts the fighter's y back on
                // GameCanvas.GROUND and ends the special.
                if( ( f.frameCode & 0xff ) != 0 )
                {
                    engine.playSound( f, 47 );
                    f.posY = GameCanvas.withHighHalf( f.posY, GameCanvas.GROUND );
                    endSpecial();
                    break;
                }
                engine.controller.tickTimer();
                break;
            }
            return;

        case 35:
        case 36:
        case 37:
            updateAirCharge();
            return;
        }
    }

    /**
     * Substep 0 sets airborne and either bounces on state[0] or starts a 40-frame glide; the glide
     * (substeps 1 and 2) shares the tail below, and substep 3 flies the bounce until landing.
     */
    private void updateAirCharge()
    {
        Fighter f = engine.activeFighter;
        switch( f.substep )
        {
        case 0:
            f.airborne = 1;
            if( f.state[0] != 0 )
            {
                startAirBounce();
                return;
            }
            f.substep++;
            f.state[9] = 40;
            f.velY = 0;
            if( ( f.frameCode & 0xff ) != 0 && f.frameTimer == 1 )
                engine.playSound( null, 38 );
            engine.controller.tickTimer();
            return;

        case 1:
            // A hit pause in substep 1 also reaches the tail below, where the same hit pause
            // starts a bounce on this frame.
            if( engine.hitPause != 0 )
            {
                f.substep++;
                f.state[9] = 2;
            }
            break;

        case 2:
            break;

        case 3:
            engine.applyVelocity( engine.activeFighter );
            // The bounce ends on landing through landAndJump, which clears state[0] and enters the
            // landing state.
            if( engine.hasLanded() != 0 )
            {
                landAndJump();
                return;
            }
            if( ( f.frameCode & 0xff ) != 0 && f.frameTimer == 1 )
                engine.playSound( null, 38 );
            engine.controller.tickTimer();
            return;

        default:
            return;
        }
        if( f.state[0] != 0 )
        {
            startAirBounce();
            return;
        }
        // Reaching the wall on the dir side lands at once. Otherwise a hit pause bounces, and
        // state[9] counts the glide.
        if( f.hitWall != f.facing + 1 )
        {
            if( engine.hitPause != 0 )
            {
                startAirBounce();
                return;
            }
            if( --f.state[9] != 0 )
            {
                if( ( f.frameCode & 0xff ) != 0 && f.frameTimer == 1 )
                    engine.playSound( null, 38 );
                engine.controller.tickTimer();
                GameCanvas.moveByVelocity( engine.activeFighter );
                return;
            }
        }
        landAndJump();
    }

    /**
     * Bounce at 512 against facing (negative when facing is non-zero), with vertical speed 2560
     * and accelY 128; substep 3 applies it until landing.
     */
    private void startAirBounce()
    {
        Fighter f = engine.activeFighter;
        f.substep = 3;
        f.velX = 512;
        f.accelX = 0;
        f.velY = 2560;
        f.accelY = 128;
        if( f.facing != 0 )
            f.velX = (short) -f.velX;
    }

    /**
     * Landing sound key 47 plays for the fighter before state[0] is cleared and the landing state
     * starts.
     */
    private void landAndJump()
    {
        Fighter f = engine.activeFighter;
        engine.playSound( f, 47 );
        f.state[0] = 0;
        releaseToLanding();
    }

    /**
     * Substeps 0 and 1 share the countdown of state[11]. A round end moves to substep 2 with 20
     * frames left, and zero ends the special.
     */
    private void handleLaunch()
    {
        Fighter f = engine.activeFighter;
        switch( f.substep )
        {
        default:
            return;

        case 0:
            f.substep++;
            // Substep 0 sets state[18] and then runs the same countdown as substep 1 on this
            // frame.
            f.state[18] = 1;
            break;

        case 1:
            break;

        case 2:
            // Substep 2 ignores round end and just counts its 20 frames before ending the special.
            syncDirection();
            f.state[11]--;
            if( f.state[11] != 0 )
            {
                engine.controller.countdownTick();
                return;
            }
            GameCanvas.idleHookA();
            endSpecial();
            return;
        }
        syncDirection();
        f.state[11]--;
        if( f.state[11] != 0 )
        {
            if( engine.roundOver != 0 )
            {
                f.substep++;
                // The round end switches to substep 2 with 20 frames, so the launch closes after
                // at most 20 more calls.
                f.state[11] = 20;
            }
            engine.controller.countdownTick();
            return;
        }
        GameCanvas.idleHookA();
        endSpecial();
    }

    /**
     * Step 0 tries the controller's tile first; failing that, a non-launched fighter selects tile
     * 0, 1 or 2 by mode, and a launched one schedules an animation chosen from kind and stance.
     * Later steps belong to handleDash for kind 1 and to handleSuper for all other kinds.
     */
    private void handleStartup()
    {
        Fighter f = engine.activeFighter;
        if( f.phase == 0 )
        {
            f.phase++;
            f.substep = 0;
            if( engine.controller.tryLoadTile() != 0 )
            {
                engine.controller.applyFrameResult();
            }
            else
            {
                if( f.launched == 0 )
                {
                    switch( f.mode )
                    {
                    case 0:
                        engine.controller.selectTile( 0 );
                        return;
                    case 1:
                        engine.controller.selectTile( 1 );
                        return;
                    case 2:
                        engine.controller.selectTile( 2 );
                        break;
                    }
                    return;
                }
                int anim;
                if( f.stance == 0 )
                {
                    if( f.kind == 1 )
                        anim = 26;
                    else
                        anim = 31;
                    // Stance 0 holds for holdTime frames through state[11]. Other stances get
                    // velX 2048 along dir.
                    f.state[11] = f.holdTime;
                }
                else
                {
                    if( f.kind == 1 )
                        anim = 29;
                    else
                        anim = 35;
                    f.velX = 2048;
                    if( f.facing == 0 )
                        f.velX = (short) -f.velX;
                }
                f.variant = 1;
                // The scheduled action is one past the chosen animation number; for example kind 1
                // with stance 0 schedules 27.
                engine.controller.scheduleAction( anim + 1 );
            }
        }
        else
        {
            if( f.kind == 1 )
            {
                handleDash();
                return;
            }
            handleSuper();
        }
    }

    /**
     * Selects tile 2 and always returns 1.
     */
    public final byte startGuardStance()
    {
        engine.controller.selectTile( 2 );
        return 1;
    }

    /**
     * A cancel needs a frame event, a successful checkStamina and an action from checkCanAct,
     * tested in that order, so a cancel count is spent only on a frame event. Otherwise the move
     * waits for its animation to end.
     */
    private void checkCancelOrEnd()
    {
        Fighter f = engine.activeFighter;
        if( ( f.frameCode & 0xff ) != 0 && checkStamina() != 0 && checkCanAct() != 0 )
        {
            advanceAction();
            return;
        }
        endOnAnimFinish();
    }

    /**
     * Until bit 15 of frameCode, the animation just ticks. Mode 0 then stands and mode 1 crouches;
     * modes 2 and 3 only clear hold, cancel arm and state[0] and keep ticking in the same state.
     */
    private void endOnAnimFinish()
    {
        Fighter f = engine.activeFighter;
        if( ( f.frameCode & 0x8000 ) == 0 )
        {
            engine.controller.tickTimer();
            return;
        }
        switch( f.mode )
        {
        case 0:
            f.state[0] = 0;
            releaseHold();
            return;
        case 1:
            f.state[0] = 0;
            releaseCrouch();
            return;
        case 2:
        case 3:
            f.holdFlag = 0;
            f.cancelArmed = 0;
            f.state[0] = 0;
            engine.controller.tickTimer();
            return;
        default:
            return;
        }
    }

    /**
     * Clears state[0] so the bounce flag does not carry into the standing state.
     */
    private void endSpecial()
    {
        Fighter f = engine.activeFighter;
        f.state[0] = 0;
        releaseHold();
    }

    /**
     * With facing and lastDir both 0 or 1, one flip makes facing equal lastDir.
     */
    private void syncDirection()
    {
        Fighter f = engine.activeFighter;
        if( f.facing != f.lastDir )
            f.facing ^= 1;
    }

    /**
     * On a frame event with a successful cancel, checkCanAct's action starts at once; without one,
     * phase resets to 0 so the calling handler restarts its step 0 on the next frame. The timer
     * ticks unless the new action started.
     */
    private void startWalk()
    {
        Fighter f = engine.activeFighter;
        if( ( f.frameCode & 0xff ) != 0 && checkStamina() != 0 )
        {
            if( checkCanAct() != 0 )
            {
                advanceAction();
                return;
            }
            f.phase = 0;
        }
        engine.controller.tickTimer();
    }

    /**
     * Stance 0 hands the frame to updateAirborne and other stances to updateFall.
     */
    public final void updateBlockStance()
    {
        Fighter f = engine.activeFighter;
        if( f.stance == 0 )
        {
            engine.controller.updateAirborne();
            return;
        }
        engine.controller.updateFall();
    }

    /**
     * A negative frameCode releases through handleGuard. A nonzero low byte with state[11] and
     * checkStamina either advances to the action from checkCanAct or replays the special with the
     * key for variant.
     */
    private void updateGroundSpecial()
    {
        Fighter f = engine.activeFighter;
        if( f.frameCode < 0 )
        {
            handleGuard();
            return;
        }
        // A replay needs all three conditions; checkStamina is only consulted on a frame event
        // with state[11] set, so no cancel count is spent otherwise.
        if( ( f.frameCode & 0xff ) != 0 && f.state[11] != 0 && checkStamina() != 0 )
        {
            if( checkCanAct() != 0 )
            {
                advanceAction();
                return;
            }
            // Without a new action the special restarts with the sound for its variant.
            engine.playSound( null, 37 + ( f.variant & 3 ) );
            engine.beginSpecial();
            return;
        }
        engine.controller.tickTimer();
    }

    /**
     * For stances other than 0, state[3] counts down from holdTime, and a round end releases at
     * once.
     */
    public final void handleCrush()
    {
        Fighter f = engine.activeFighter;
        if( f.stance == 0 )
        {
            engine.controller.updateAttackSequence();
            return;
        }
        switch( f.phase )
        {
        case 0:
            f.phase++;
            // state[3] is loaded from holdTime; step 1 then releases on the holdTime-th call, for
            // example the thirtieth for holdTime 30, unless the round ends first.
            f.state[3] = f.holdTime;
            f.variant = 1;
            engine.controller.placeAt( 44, 1 );
            if( f == engine.playerOne )
            {
                GameCanvas.idleHookB();
            }
            return;
        case 1:
            // idleHookB also fires for player one on the frame frameCode turns negative, before
            // the hold count is checked.
            if( f.frameCode < 0 && f == engine.playerOne )
            {
                GameCanvas.idleHookB();
            }
            if( engine.roundOver == 0 && --f.state[3] != 0 )
            {
                engine.controller.tickTimer();
                break;
            }
            releaseHold();
            break;
        }
    }

    /**
     * Airborne counterpart of updateGroundSpecial: bit 15 of frameCode releases through
     * handleGuard, and a replay restarts through startFall instead of beginSpecial.
     */
    private void updateAirSpecial()
    {
        Fighter f = engine.activeFighter;
        if( ( f.frameCode & 0x8000 ) != 0 )
        {
            handleGuard();
            return;
        }
        if( ( f.frameCode & 0xff ) != 0 && f.state[11] != 0 && checkStamina() != 0 )
        {
            if( checkCanAct() != 0 )
            {
                advanceAction();
                return;
            }
            engine.playSound( null, 37 + ( f.variant & 3 ) );
            startFall();
            return;
        }
        engine.controller.tickTimer();
    }

    /**
     * Non-zero stance runs a six-step leap grab; stance 0 runs a 60-frame hold with a screen
     * flash.
     */
    public final void handleGrab()
    {
        Fighter f = engine.activeFighter;
        if( f.stance != 0 )
        {
            switch( f.phase )
            {
            case 0:
                // state[4] is set before the box test and later passed to spawnEffect. The box is
                // 37 units behind to 37 ahead, 53 by 16 in size; an opponent outside it ends the
                // grab through handleGuard.
                f.state[4] = 1;
                f.boxX = -37;
                f.boxY = 53;
                f.boxW = 37;
                f.boxH = 16;
                if( engine.opponentInBox( (byte) 0 ) == 0 )
                {
                    handleGuard();
                    return;
                }
                f.phase++;
                engine.controller.placeAt( 38, 0 );
                if( f == engine.playerOne )
                {
                    GameCanvas.idleHookB();
                }
                return;
            case 1:
                // The jump starts on a frame event with horizontal speed 256 and vertical speed
                // 2048 at accelY 72.
                if( ( f.frameCode & 0xff ) != 0 )
                {
                    f.phase++;
                    f.airborne = 1;
                    f.velX = 256;
                    f.accelX = 0;
                    f.velY = 2048;
                    f.accelY = 72;
                    // A non-zero state[7] reverses the jump.
                    if( f.state[7] != 0 )
                        f.velX = (short) -f.velX;
                }
                // The same frame event is consumed by zeroing frameCode, and sound key 38 plays
                // instead of a timer tick.
                if( ( f.frameCode & 0xff ) != 0 )
                {
                    f.frameCode = 0;
                    engine.playSound( f, 38 );
                    break;
                }
                engine.controller.tickTimer();
                return;
            case 2:
                engine.applyVelocity( f );
                // Landing counts only while falling; it places animation 38 at 1 and moves to the
                // impact step.
                if( f.velY < 0 && engine.hasLanded() != 0 )
                {
                    f.phase++;
                    engine.controller.placeAt( 38, 1 );
                    return;
                }
                if( ( f.frameCode & 0xff ) != 0 )
                {
                    f.frameCode = 0;
                    engine.playSound( f, 38 );
                    return;
                }
                engine.controller.tickTimer();
                return;
            case 3:
            {
                f.phase++;
                // Impact: both fighters wait 12 frames, the screen shakes, an effect is spawned
                // along facing, and the fighter recoils at 640 against facing with vertical speed
                // 768.
                Fighter opponent = f.opponent;
                f.wait = 12;
                opponent.wait = 12;
                GameCanvas.shakeScreen();
                engine.spawnEffect( 1, f.facing, 144, f.state[4], 0, 0, 46 );
                f.velX = 640;
                f.velY = 768;
                f.accelX = 0;
                f.accelY = 72;
                if( f.facing != 0 )
                    f.velX = (short) -f.velX;
                return;
            }
            case 4:
                f.phase++;
                // frameTimer is forced to 1 before the tick, once, and step 5 then flies the
                // recoil until landing.
                f.frameTimer = 1;
                engine.controller.tickTimer();
                return;
            case 5:
                engine.applyVelocity( f );
                if( f.velY < 0 && engine.hasLanded() != 0 )
                    releaseToLanding();
                break;
            }
            return;
        }
        if( f.phase == 0 )
        {
            GameCanvas.idleHookA();
            f.phase++;
            // Stance 0 holds for 60 frames: the countdown reaches 0 on the sixtieth later call,
            // which stands the fighter up.
            f.countdown = 60;
            f.action = 8;
            engine.controller.placeAt( 32, 8 );
            engine.flashScreen();
            if( f == engine.playerOne )
            {
                GameCanvas.idleHookB();
            }
            return;
        }
        if( --f.countdown == 0 )
        {
            releaseHold();
            return;
        }
        // Sound key 60 repeats whenever the low 4 bits of engine.frame are zero, so once every 16
        // frames.
        if( ( engine.frame & 0xf ) == 0 )
            engine.playSound( f, 60 );
        engine.controller.tickTimer();
    }

    /**
     * action comes from state[9] while elapsed is under state[12], and from state[10]
     * afterwards. index is mode * 2 + stance, so both must be 0 or 1; mode 1 with stance 0 gives
     * 34.
     */
    private void startFall()
    {
        Fighter f = engine.activeFighter;
        // Signed comparison of distance with state[12].
        if( f.distance < f.state[12] )
            f.action = (byte) f.state[9];
        else
            f.action = (byte) f.state[10];
        short anims[] = { 32, 33, 34, 35 };
        int index = ( f.mode << 1 ) + f.stance;
        engine.controller.placeAt( anims[index], f.action );
    }

    /**
     * state[4], set from stance in step 0, marks a grab for the later steps.
     */
    public final void handleLanding()
    {
        Fighter f = engine.activeFighter;
        int grabbed;
        // Read before step 0 writes state[4], so this reflects the value from the previous frame.
        if( f.state[4] == 0 )
            grabbed = 0;
        else
            grabbed = 1;
        switch( f.phase )
        {
        case 0:
            f.state[4] = f.stance;
            engine.startLinkedAction();
            return;
        case 1:
            engine.updateLinkedAction( grabbed );
            return;
        case 2:
            if( engine.linkedActionRunning( grabbed ) == 0 )
                releaseHold();
            break;
        }
    }

    /**
     * Other stances go to updateLeap. For stance 0, state[7] mirrors the wait while it runs, and
     * the frame the wait ends does nothing more. From step 3 the slide stops after 240 units or at
     * the wall on the dir side.
     */
    public final void handleSlam()
    {
        Fighter f = engine.activeFighter;
        if( f.stance != 0 )
        {
            engine.controller.updateLeap();
            return;
        }
        // The frame the wait reaches 0 skips both the state[7] update and the step switch.
        if( f.wait != 0 )
        {
            if( --f.wait != 0 )
            {
                f.state[7] = f.wait;
                return;
            }
        }
        else
        {
            switch( f.phase )
            {
            case 0:
                // Step 0 sets variant 1 and move animation 0, then waits for a negative frameCode
                // in step 1.
                f.variant = 1;
                f.phase++;
                engine.controller.setMoveAnimation( 0 );
                return;
            case 1:
                if( f.frameCode < 0 )
                {
                    f.phase++;
                    // Slide start: velX ±1792 along facing, velY 1024 with accelY 192, a 240-unit
                    // limit in state[6] and the starting x high half in state[5].
                    if( f.facing != 0 )
                        f.velX = 1792;
                    else
                        f.velX = -1792;
                    f.accelX = 0;
                    f.velY = 1024;
                    f.accelY = 192;
                    f.state[6] = 240;
                    f.airborne = 1;
                    f.state[5] = GameCanvas.highHalf( f.posX );
                    engine.controller.setMoveAnimation( 1 );
                    return;
                }
                engine.controller.tickTimer();
                return;
            case 2:
                // Once falling, the vertical motion stops, the slide animation starts and depth
                // grows by 2.
                if( f.velY < 0 )
                {
                    f.phase++;
                    f.velY = 0;
                    f.accelY = 0;
                    engine.controller.setMoveAnimation( 2 );
                    f.depth += 2;
                }
                engine.applyVelocity( engine.activeFighter );
                return;
            case 3:
            {
                // Distance from the x where the slide began, compared unsigned against state[6].
                int distance = GameCanvas.highHalf( f.posX ) - f.state[5];
                if( distance < 0 )
                    distance = -distance;
                // The slide ends when the unsigned travel reaches state[6] or the wall on the
                // facing side is hit; accelY 192 then drops the fighter in step 4.
                if( ( f.state[6] & 0xffff ) <= ( distance & 0xffff ) || f.hitWall == f.facing + 1 || 0 == f.facing + 1 )
                {
                    f.phase++;
                    f.accelY = 192;
                    engine.controller.setMoveAnimation( 1 );
                }
                engine.controller.tickTimer();
                engine.applyVelocity( engine.activeFighter );
                return;
            }
            case 4:
                // Step 4 lands through releaseToLanding; before that only velocity is applied,
                // without a timer tick.
                if( engine.hasLanded() != 0 )
                {
                    releaseToLanding();
                    return;
                }
                engine.applyVelocity( engine.activeFighter );
                return;
            default:
                break;
            }
        }
    }

    /**
     * Step 0 chooses the animation: mode 0 uses 33 with variant 1 for stance 0 and 34 with variant
     * 2 for other stances, and other modes use 35 with variant 0. action copies variant. Later
     * steps stand on a negative frameCode.
     */
    private void updateBlockAnim()
    {
        Fighter f = engine.activeFighter;
        if( f.phase != 0 )
        {
            if( f.frameCode < 0 )
            {
                releaseHold();
                return;
            }
            engine.controller.tickTimer();
            return;
        }
        int anim;
        if( f.mode == 0 )
        {
            if( f.stance == 0 )
            {
                anim = 33;
                f.variant = 1;
            }
            else
            {
                anim = 34;
                f.variant = 2;
            }
        }
        else
        {
            anim = 35;
            f.variant = 0;
        }
        f.phase++;
        f.action = f.variant;
        engine.controller.placeAt( anim, f.action );
    }

    /**
     * Places animation 36 with action 1, plays key 38, sets the opponent's airState to 2 and
     * always returns 1.
     */
    public final int startBlockCounter()
    {
        Fighter f = engine.activeFighter;
        f.variant = 1;
        f.action = f.variant;
        engine.controller.placeAt( 36, f.action );
        engine.playSound( null, 37 + ( f.variant & 3 ) );
        f.opponent.airState = 2;
        return 1;
    }

    /**
     * Stances 0 and 1 throw an effect; other stances run the roll below.
     */
    public final void handleRoll()
    {
        Fighter f = engine.activeFighter;
        if( f.stance == 0 )
        {
            throwEffect();
            return;
        }
        if( f.stance == 1 )
        {
            throwEffect();
            return;
        }
        switch( f.phase )
        {
        case 0:
            f.phase++;
            engine.playSound( f, 118 );
            // fixed-point arc: [2] horizontal speed, [3] its change, [4] vertical speed, [5] its change
            f.state[1] = 1;
            // In 16.16 fixed point this is 21.0 horizontal falling by 3.0 per frame, and 7.0
            // vertical falling by 0.375 per frame. state[1] of 1 makes key action 119 fire on the
            // first moving frame.
            f.state[2] = 1376256;
            f.state[3] = -196608;
            f.state[4] = 458752;
            f.state[5] = -24576;
            f.variant = 1;
            engine.controller.placeAt( 38, f.variant );
            return;
        case 1:
            switch( f.substep )
            {
            case 0:
                // Substep 0 ticks first and then waits for a frame whose low byte is zero before
                // the fighter becomes airborne.
                engine.controller.tickTimer();
                if( ( f.frameCode & 0xff ) == 0 )
                {
                    f.substep++;
                    f.airborne = 1;
                }
                return;
            case 1:
                // Masking off the fraction leaves the sign, so this tests state[2] < 0. With
                // speed 21.0 falling by 3.0 a frame, the fighter moves 21, 18, ..., 3, 0 over
                // eight frames, and the ninth frame sees -3.0 and starts the drop.
                if( ( f.state[2] & ~0xffff ) < 0 )
                {
                    f.substep++;
                }
                else
                {
                    // Vertical and horizontal speeds are integrated by hand here, not through
                    // applyVelocity; the horizontal sign comes from facing.
                    f.posY += f.state[4];
                    f.state[4] += f.state[5];
                    if( f.facing != 0 )
                        f.posX += f.state[2];
                    else
                        f.posX -= f.state[2];
                    f.state[2] += f.state[3];
                    if( --f.state[1] == 0 )
                        engine.playSound( f, 119 );
                }
                engine.controller.tickTimer();
                return;
            case 2:
                f.posY += f.state[4];
                // The drop ends on landing while vertical speed is negative; until then a frame
                // event holds the animation without a tick.
                if( ( f.state[4] += f.state[5] ) < 0 && engine.hasLanded() != 0 )
                {
                    f.substep++;
                    f.airborne = 0;
                    engine.playSound( f, 47 );
                }
                else if( ( f.frameCode & 0xff ) != 0 )
                {
                    return;
                }
                engine.controller.tickTimer();
                return;
            case 3:
                // A negative frameCode after landing moves to step 2, which stands the fighter up
                // on the next frame.
                if( f.frameCode < 0 )
                {
                    f.phase++;
                    f.substep = 0;
                    return;
                }
                engine.controller.tickTimer();
                return;
            default:
                return;
            }
        case 2:
            releaseHold();
            break;
        }
    }

    /**
     * On a negative frameCode the effect is spawned and linked to the fighter. If allocEffect returns
     * null, no effect is made, but the 25-frame countdown still runs.
     */
    private void throwEffect()
    {
        Fighter f = engine.activeFighter;
        switch( f.phase )
        {
        case 0:
            f.phase++;
            engine.controller.placeAt( 37, f.stance );
            return;
        case 1:
            if( f.frameCode < 0 )
            {
                f.phase++;
                ExtendedState effect;
                if( ( effect = engine.allocEffect() ) != null )
                {
                    engine.lastEffect = effect;
                    f.variant = 1;
                    effect.active = 1;
                    effect.effectType = 4;
                    effect.posX = f.posX;
                    effect.posY = f.posY;
                    effect.facing = f.facing;
                    effect.animVariant = f.variant;
                    effect.animStance = f.stance;
                    effect.owner = f;
                    f.linked = effect;
                    engine.playSound( f, 118 );
                }
                f.countdown = 25;
            }
            engine.controller.tickTimer();
            return;
        case 2:
            if( --f.countdown != 0 )
            {
                engine.controller.tickTimer();
                return;
            }
            releaseHold();
            return;
        default:
            return;
        }
    }

    /**
     * airState is 0 while velY is negative and 2 otherwise. Movement applies only while the low
     * byte of frameCode is zero.
     */
    private void updateAirLanding()
    {
        Fighter f = engine.activeFighter;
        if( f.velY < 0 )
        {
            f.airState = 0;
            if( engine.hasLanded() != 0 )
            {
                finishAndJump();
                return;
            }
        }
        else
        {
            f.airState = 2;
        }
        if( ( f.frameCode & 0xff ) == 0 )
            engine.applyVelocity( f );
        engine.controller.tickTimer();
    }

    /**
     * Advances substep on a frame whose low byte of frameCode is zero; the timer ticks either way.
     */
    private void advanceOnAnimGap()
    {
        Fighter f = engine.activeFighter;
        if( ( f.frameCode & 0xff ) == 0 )
            f.substep++;
        engine.controller.tickTimer();
    }

    /**
     * Flies the recoil: airState follows the sign of velY, landing clears canSpecial and ends
     * through finishAndJump, and a special found on a frame with a zero low byte switches to move
     * 9.
     */
    private void updateRecoilFall()
    {
        Fighter f = engine.activeFighter;
        if( f.velY < 0 )
            f.airState = 0;
        else
            f.airState = 2;
        engine.applyVelocity( f );
        if( engine.hasLanded() != 0 )
        {
            f.canSpecial = 0;
            finishAndJump();
            return;
        }
        if( ( f.frameCode & 0xff ) == 0 && findSpecialMove() != 0 )
        {
            // substep moves from 1 to 4. Near the ground (y high half under 64, unsigned) the
            // fighter is put on GameCanvas.GROUND and substep drops to 2 with a small hop, so the
            // countdown of 8 runs in substep 2 first.
            f.substep += 3;
            f.facing = f.lastDir = (byte) ( f.faceDir ^ 1 );
            if( ( GameCanvas.highHalf( f.posY ) & 0xffff ) < 64 )
            {
                f.posY = GameCanvas.withHighHalf( f.posY, GameCanvas.GROUND );
                f.substep -= 2;
                if( f.facing == 0 )
                    f.velX = 16;
                else
                    f.velX = -16;
                f.accelX = 0;
                f.velY = 1536;
                f.accelY = 128;
            }
            f.countdown = 8;
            setMove( 9 );
            return;
        }
        engine.controller.tickTimer();
    }

    /**
     * Applies velocity and moves on one substep as soon as velY turns negative; the timer ticks
     * either way.
     */
    private void waitForFall()
    {
        Fighter f = engine.activeFighter;
        engine.applyVelocity( f );
        if( f.velY < 0 )
            f.substep++;
        engine.controller.tickTimer();
    }

    /**
     * Mode 1, or no canSpecial, returns 0. A launched fighter uses the entry at 8 (move 9),
     * airborne the entry at 0 (move 8), and otherwise the entry at 16 (move 10). Only the last one
     * checks input mode 0.
     */
    public final byte findSpecialMove()
    {
        // three 8-byte entries: box left, top, right, bottom, input mode, move id
        byte table[] = new byte[24];
        table[0] = -38;
        table[1] = 53;
        table[2] = 34;
        table[3] = 27;
        table[4] = 1;
        table[5] = 8;
        table[9] = 53;
        table[10] = 60;
        table[11] = 16;
        table[12] = 1;
        table[13] = 9;
        table[16] = -31;
        table[17] = 53;
        table[18] = 30;
        table[19] = 16;
        table[21] = 10;
        byte entry[] = new byte[8];
        Fighter f = engine.activeFighter;
        // Mode 1 never searches, and neither does a fighter without canSpecial.
        if( f.mode != 1 && f.canSpecial != 0 )
        {
            if( f.launched != 0 )
            {
                for( int i = 0; i < 8; i++ )
                    entry[i] = table[i + 8];
            }
            else if( f.airborne != 0 )
            {
                for( int i = 0; i < 8; i++ )
                    entry[i] = table[i + 0];
            }
            else
            {
                for( int i = 0; i < 8; i++ )
                    entry[i] = table[i + 16];
            }
            // An entry with move id 0 matches nothing; all three entries here carry non-zero ids.
            if( entry[5] != 0 )
            {
                f.boxX = (short) entry[0];
                f.boxY = (short) entry[1];
                f.boxW = (short) entry[2];
                f.boxH = (short) entry[3];
                // Input mode 1 asks opponentInBox with argument 1 and mode 0 with argument 0; only
                // the grounded entry at 16 has mode 0.
                if( entry[4] != 0 )
                {
                    if( engine.opponentInBox( (byte) 1 ) != 0 )
                        return entry[5];
                }
                else if( engine.opponentInBox( (byte) 0 ) != 0 )
                {
                    return entry[5];
                }
            }
        }
        return 0;
    }

    /**
     * A moving fighter uses table 3 and a still one table 2; both refer to the same third row
     * list.
     */
    public final void chooseRecovery()
    {
        Fighter f = engine.activeFighter;
        if( f.velX != 0 )
        {
            recoverWith( 3 );
            return;
        }
        recoverWith( 2 );
    }

    /**
     * Picks a two-byte entry from one of the four tables and plays its move; table must be 0 to 3.
     */
    private void recoverWith( int table )
    {
        byte first[] = { 3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1 };
        byte second[] = { 1, 3, 1, 3, 1, 3, 2, 5, 2, 5, 2, 5 };
        byte third[] = { 1, 7, 1, 7, 1, 7, 1, 7, 1, 7, 1, 7 };
        byte tables[][] = { first, second, third, third };
        Fighter f = engine.activeFighter;
        // each entry is a sound index (1-based, 0 for none) followed by a move id
        int index = f.variant + f.stance * 3 << 1;
        byte entry[] = new byte[2];
        entry[0] = tables[table][index];
        entry[1] = tables[table][index + 1];
        byte move;
        if( ( move = entry[1] ) != 0 )
        {
            byte sound;
            if( ( sound = entry[0] ) != 0 )
                engine.playSound( null, 37 + ( ( sound & 0xff ) - 1 & 3 ) );
            playMove( (int) move );
            return;
        }
        // Only an entry with move 0 reaches this mode switch, and it finishes the move without
        // playing anything.
        switch( f.mode )
        {
        case 0:
            finishAndStand();
            return;
        case 1:
            finishAndCrouch();
            return;
        case 2:
            finishAndHold();
            break;
        default:
            break;
        }
    }

    /**
     * Loads the frames of moveDefs[move] and refreshes the pose; state[0] is left unchanged.
     */
    private void setMove( int move )
    {
        Fighter f = engine.activeFighter;
        // moveDefs[move].state[1] is passed to setTable along with its table, and reloadCounter
        // then refreshes the fighter's counter from the new frames.
        f.cursor.setTable( engine.moveDefs[move].table, engine.moveDefs[move].state[1] );
        ActionController.reloadCounter( f );
    }

    /**
     * state[0] records the move so updateMove dispatches on it.
     */
    public final void playMove( int move )
    {
        Fighter f = engine.activeFighter;
        f.state[0] = move;
        setMove( move );
    }

    /**
     * Dispatches on state[0] once wait has run out. Ids not listed do nothing.
     */
    public final void updateMove()
    {
        Fighter f = engine.activeFighter;
        // wait is spent before the move dispatch, so frame-driven moves freeze while it runs.
        if( f.wait != 0 )
        {
            f.wait--;
            return;
        }
        switch( f.state[0] )
        {
        // Moves 1 to 4, 6 and 7 only wait for their animation to loop and then finish by mode.
        case 1:
        case 2:
        case 3:
        case 4:
            endOnLoopEnd();
            return;
        case 5:
            switch( f.substep )
            {
            case 0:
                // Move 5 dashes along facing at 2560 with accelX 128 of the same sign and no
                // vertical motion.
                f.substep++;
                f.velY = 0;
                f.accelY = 0;
                if( f.facing != 0 )
                {
                    f.velX = 2560;
                    f.accelX = 128;
                }
                else
                {
                    f.velX = -2560;
                    f.accelX = -128;
                }
                engine.controller.tickTimer();
                return;
            case 1:
                // While the low byte of frameCode is set and velX is non-zero, velocity is applied
                // without a timer tick; a set high byte later stands the fighter up.
                if( ( f.frameCode & 0xff ) != 0 && f.velX != 0 )
                {
                    engine.applyVelocity( engine.activeFighter );
                    break;
                }
                if( ( f.frameCode & 0xff00 ) != 0 )
                {
                    finishAndStand();
                    break;
                }
                engine.controller.tickTimer();
                break;
            }
            return;
        case 6:
        case 7:
            endOnLoopEnd();
            return;
        case 8:
            switch( f.substep )
            {
            case 0:
                f.substep++;
                // Move 8 first faces faceDir, then waits out two animation gaps before flying.
                f.lastDir = f.faceDir;
                f.facing = f.faceDir;
                advanceOnAnimGap();
                return;
            case 1:
                advanceOnAnimGap();
                return;
            case 2:
                // On a frame with a zero low byte the fighter flies; landing there clears stunFlag
                // and loads move 40. Any other frame, or the landing frame, sends a hit along
                // facing and moves to substep 3.
                if( ( f.frameCode & 0xff ) == 0 )
                {
                    engine.applyVelocity( engine.activeFighter );
                    if( engine.hasLanded() == 0 )
                    {
                        engine.controller.tickTimer();
                        return;
                    }
                    f.stunFlag = 0;
                    setMove( 40 );
                }
                f.substep++;
                engine.throwHit( 0, f.facing, 12 );
                return;
            case 3:
                engine.applyVelocity( engine.activeFighter );
                if( engine.hasLanded() == 0 )
                {
                    engine.controller.tickTimer();
                    break;
                }
                // Substep 3 flies until landing, then clears the stun and enters the landing
                // state.
                f.stunFlag = 0;
                finishAndJump();
                break;
            }
            return;
        case 9:
            switch( f.substep )
            {
            case 0:
                f.substep++;
                // Move 9 re-enables specials with variant 1 and stance 0, loads frames 39, faces
                // along velX and plays key 117 before the first recoil frame.
                f.canSpecial = 1;
                f.variant = 1;
                f.stance = 0;
                setMove( 39 );
                if( f.velX < 0 )
                    f.facing = 0;
                else
                    f.facing = 1;
                engine.playSound( f, 117 );
                updateRecoilFall();
                return;
            case 1:
                updateRecoilFall();
                return;
            case 2:
                // Substep 2 spends the countdown of 8 from updateRecoilFall, then waits for a fall
                // like substep 3.
                if( --f.countdown == 0 )
                {
                    f.substep++;
                    waitForFall();
                }
                return;
            case 3:
                waitForFall();
                return;
            case 4:
                // Substep 4 stops all motion and waits for a frame event before the drop in
                // substep 5.
                f.velX = 0;
                f.accelX = 0;
                f.velY = 0;
                if( ( f.frameCode & 0xff ) != 0 )
                {
                    f.substep++;
                    break;
                }
                engine.controller.tickTimer();
                return;
            case 5:
            {
                // Substep 5 falls until landing, then snaps to GameCanvas.GROUND, shakes the
                // screen and spawns an effect 64 units on the facing side.
                if( engine.hasLanded() == 0 )
                {
                    engine.applyVelocity( engine.activeFighter );
                    return;
                }
                f.substep++;
                f.posY = GameCanvas.withHighHalf( f.posY, GameCanvas.GROUND );
                int offset;
                if( f.facing == 0 )
                    offset = -64;
                else
                    offset = 64;
                GameCanvas.shakeScreen();
                engine.spawnEffect( 1, f.facing, 13, 2, offset, 0, 46 );
                return;
            }
            case 6:
                // A non-zero high byte of frameCode ends the move standing, with lastDir synced so
                // no turn is seen.
                if( ( f.frameCode & 0xff00 ) != 0 )
                {
                    f.lastDir = f.facing;
                    finishAndStand();
                    return;
                }
                engine.controller.tickTimer();
                break;
            }
            return;
        case 10:
            switch( f.substep )
            {
            case 0:
                f.substep++;
                // Move 10 faces away from faceDir, waits for a frame event to spawn an effect 64
                // units on the facing side, then stands on a set high byte.
                f.lastDir = (byte) ( f.faceDir ^ 1 );
                f.facing = (byte) ( f.faceDir ^ 1 );
                return;
            case 1:
                if( ( f.frameCode & 0xff ) != 0 )
                {
                    f.substep++;
                    int offset;
                    if( f.facing == 0 )
                        offset = -64;
                    else
                        offset = 64;
                    engine.spawnEffect( 1, f.facing, 12, 2, offset, 0, 46 );
                    break;
                }
                engine.controller.tickTimer();
                return;
            case 2:
                if( ( f.frameCode & 0xff00 ) != 0 )
                {
                    f.lastDir = f.facing;
                    finishAndStand();
                    break;
                }
                engine.controller.tickTimer();
                break;
            }
            return;
        case 11:
            switch( f.substep )
            {
            case 0:
                // Move 11 becomes airborne with key 39 on a frame whose low byte is zero, then
                // flies until a frame event puts the fighter back on the ground.
                if( ( f.frameCode & 0xff ) == 0 )
                {
                    f.substep++;
                    f.airborne = 1;
                    engine.playSound( f, 39 );
                }
                engine.controller.tickTimer();
                return;
            case 1:
                if( ( f.frameCode & 0xff ) != 0 )
                {
                    f.substep++;
                    f.posY = GameCanvas.withHighHalf( f.posY, GameCanvas.GROUND );
                    f.airborne = 0;
                }
                engine.applyVelocity( engine.activeFighter );
                // A landing also snaps y to GameCanvas.GROUND, in addition to the frame event
                // above.
                if( engine.hasLanded() != 0 )
                {
                    f.posY = GameCanvas.withHighHalf( f.posY, GameCanvas.GROUND );
                }
                engine.controller.tickTimer();
                return;
            case 2:
                if( ( f.frameCode & 0xff00 ) != 0 )
                {
                    finishAndStand();
                    break;
                }
                engine.controller.tickTimer();
                break;
            }
            return;
        case 12:
            switch( f.substep )
            {
            case 0:
                // Move 12 becomes airborne on a frame event and then hands over to move 13 at
                // substep 0.
                if( ( f.frameCode & 0xff ) != 0 )
                {
                    f.substep++;
                    f.airborne = 1;
                }
                engine.controller.tickTimer();
                return;
            case 1:
                f.substep = 0;
                // Changing state[0] hands the next frame to move 13 at substep 0.
                f.state[0] = 13;
                setMove( 13 );
                break;
            }
            return;
        case 13:
            switch( f.substep )
            {
            case 0:
                // Substep 0 clears recoil and jumps straight to substep 2, then runs the tail on
                // this frame; substep 3 lands through finishAndJump and substeps 1 and 4 or more
                // do nothing.
                f = engine.activeFighter;
                f.recoil = 0;
                f.substep++;
                f.substep++;
                break;
            case 2:
                break;
            case 3:
                engine.applyVelocity( engine.activeFighter );
                if( engine.hasLanded() != 0 )
                {
                    finishAndJump();
                }
            default:
                return;
            }
            f.recoil = 0;
            // A round end stops horizontal motion, moves substep to 3, loads frames 41 and falls
            // with accelY 176 until landing.
            if( engine.roundOver != 0 )
            {
                f.substep++;
                f.velX = 0;
                f.velY = 0;
                f.accelX = 0;
                f.accelY = 176;
                setMove( 41 );
                return;
            }
            // jump towards the opponent
            f.moveLocked = 1;
            // Addition binds before the shift, so the speed is eight times the gap in whole units;
            // an opponent 40 units ahead gives velX 320. velY adds 5120 to eight times the height
            // gap.
            f.velX = (short) ( GameCanvas.highHalf( f.opponent.posX ) - GameCanvas.highHalf( f.posX ) << 3 );
            f.velY = (short) ( GameCanvas.highHalf( f.opponent.posY ) - GameCanvas.highHalf( f.posY ) << 3 );
            f.accelX = 0;
            f.accelY = 320;
            f.velY += 5120;
            f.substep = 0;
            // Only state[0] changes here, so the next frame starts move 15 (stance 1) or move 9
            // at substep 0.
            if( f.stance == 1 )
                f.state[0] = 15;
            else
                f.state[0] = 9;
            // airState 2 is set before the handoff, and the timer ticks once on this frame.
            f.airState = 2;
            engine.controller.tickTimer();
            return;
        case 14:
            // Move 14 simply stands the fighter up.
            releaseHold();
            return;
        case 15:
            switch( f.substep )
            {
            case 0:
            {
                f.substep++;
                f.moveLocked = 1;
                Fighter opponent = f.opponent;
                // Move 15 aims at the opponent the same way as move 13, faces along velX, plays
                // key 117 and loads frames 15.
                f.velX = (short) ( ( GameCanvas.highHalf( opponent.posX ) - GameCanvas.highHalf( f.posX ) ) << 3 );
                f.velY = (short) ( ( GameCanvas.highHalf( opponent.posY ) - GameCanvas.highHalf( f.posY ) ) << 3 );
                f.accelX = 0;
                f.accelY = 320;
                f.velY += 5120;
                if( f.velX < 0 )
                    f.facing = 0;
                else
                    f.facing = 1;
                engine.playSound( f, 117 );
                f.airState = 2;
                setMove( 15 );
                return;
            }
            case 1:
            {
                f.airState = 2;
                // On a falling frame with a non-zero high byte, an opponent under 64 units away
                // horizontally and 128 vertically moves the fighter to substep 2 at frame 1 of the
                // cursor.
                if( ( f.frameCode & 0xff00 ) != 0 && f.velY < 0 )
                {
                    f.airState = 0;
                    Fighter opponent = f.opponent;
                    int dx = GameCanvas.highHalf( f.posX ) - GameCanvas.highHalf( opponent.posX );
                    if( dx < 0 )
                        dx = -dx;
                    if( dx < 64 )
                    {
                        int dy = GameCanvas.highHalf( f.posY ) - GameCanvas.highHalf( opponent.posY );
                        if( dy < 0 )
                            dy = -dy;
                        if( dy < 128 )
                        {
                            f.substep++;
                            f.cursor.setFrame( 1 );
                            ActionController.reloadCounter( f );
                            return;
                        }
                    }
                }
                // Otherwise the air landing runs, which sets airState from velY and finishes on
                // landing.
                updateAirLanding();
                return;
            }
            case 2:
                updateAirLanding();
                break;
            }
            return;
        default:
            return;
        }
    }

    /**
     * Nothing happens until a negative frameCode; then the mode picks the finish.
     */
    private void endOnLoopEnd()
    {
        // Finishing by mode: 0 stands, 1 crouches, and 2 or 3 only clear the hold and keep
        // ticking.
        Fighter f = engine.activeFighter;
        if( f.frameCode < 0 )
        {
            switch( f.mode )
            {
            case 0:
                finishAndStand();
                return;
            case 1:
                finishAndCrouch();
                return;
            case 2:
            case 3:
                finishAndHold();
                return;
            default:
                return;
            }
        }
        engine.controller.tickTimer();
    }

    /**
     * Zeroing state[3] stops state 11 from routing to updateMove.
     */
    private void finishAndStand()
    {
        Fighter f = engine.activeFighter;
        f.state[3] = 0;
        releaseHold();
    }

    /**
     * Crouching finish; zeroing state[3] stops state 11 from routing to updateMove.
     */
    private void finishAndCrouch()
    {
        Fighter f = engine.activeFighter;
        f.state[3] = 0;
        releaseCrouch();
    }

    /**
     * Landing finish; zeroing state[3] stops state 11 from routing to updateMove.
     */
    private void finishAndJump()
    {
        Fighter f = engine.activeFighter;
        f.state[3] = 0;
        releaseToLanding();
    }

    /**
     * Hold finish: clears holdFlag and state[3] and keeps ticking in the current state, so
     * commands waiting in checkSlide end on the next check.
     */
    private void finishAndHold()
    {
        Fighter f = engine.activeFighter;
        f.holdFlag = 0;
        f.state[3] = 0;
        engine.controller.tickTimer();
    }

    /**
     * Frees engine.tempFighter's sound, voice and three images, marks both sound ids -1, and nulls
     * the engine's and the fighter's loaded tables. Afterwards setMove, checkNearby, checkStamina,
     * resetState and command 4 index tables that are now null, so none of them may run until the
     * data is loaded again.
     */
    public final void releaseResources()
    {
        Fighter t = engine.tempFighter;
        engine.releaseSound( t.soundId );
        engine.releaseSound( t.voiceId );
        t.soundId = -1;
        t.voiceId = -1;
        engine.releaseImage( t.imageIds[0] );
        engine.releaseImage( t.imageIds[1] );
        engine.releaseImage( t.imageIds[2] );
        engine.stageImage = null;
        engine.stageOverlay = null;
        engine.backgroundImage = null;
        engine.hudImage = null;
        engine.fontImage = null;
        engine.effectImages = null;
        engine.portraitImages = null;
        engine.spriteSheet = null;
        engine.spriteFrames = null;
        engine.attackTable = null;
        engine.defenseTable = null;
        engine.comboTable = null;
        engine.specialTable = null;
        engine.throwTable = null;
        engine.reactionTable = null;
        t.frameData = null;
        t.frameOffsets = null;
        t.frameBoxes = null;
        t.frameSizes = null;
        t.frameFlags = null;
        t.frameTimes = null;
        t.hitBoxes = null;
        t.hurtBoxes = null;
        t.pushBoxes = null;
        t.moveList = null;
        t.moveInputs = null;
        t.moveFrames = null;
        engine.aiMoveTable = null;
        engine.aiWeightTable = null;
        engine.aiRangeTable = null;
        engine.aiDelayTable = null;
        engine.hitSparkTable = null;
        engine.blockSparkTable = null;
        engine.soundTable = null;
        engine.voiceTable = null;
        engine.damageTable = null;
        engine.selectMask = null;
        engine.guardMask = null;
        engine.blockTimer = null;
        engine.counterMask = null;
        engine.reachTable = null;
        engine.shadowImage = null;
        engine.shadowFrames = null;
        engine.moveDefs = null;
        engine.textLines = null;
        engine.textWidths = null;
        engine.textOffsets = null;
        t.scriptTable = null;
        t.scriptArgs = null;
        t.cpuPattern = null;
        t.comboChain = null;
        t.chainTable = null;
        t.cursor.table = null;
        // The step fields and gate state of tempFighter restart at 0 along with its position and
        // animation counters.
        t.setupStage = 0;
        t.stateId = 0;
        t.phase = 0;
        t.substep = 0;
        t.animFrame = 0;
        t.posX = 0;
        t.animTimer = 0;
        t.gateFlag = 0;
        t.gateMode = 0;
    }

}
