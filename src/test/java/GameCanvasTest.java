/*
 * Plays matches of GameCanvas through its frame loop and checks what the fighters, the computer
 * and the round rules do. Each test builds its own game with match. play then feeds one parsed key
 * line to runFrame on every frame and collects the status line plus that frame's drained messages.
 * The assertions read positions through the high half of the fixed-point coordinates, read state
 * ids and health straight off the Fighter objects, or match regexes against the collected lines. A
 * few tests set fields before playing, such as gauge, health, posX or activeFighter, to reach a
 * case directly.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The jobs of a match, played through the engine's frame loop as the program plays them. */
class GameCanvasTest {

    /** A match; with a dummy, player two (the computer) stands still until something hits it. */
    private static GameCanvas match(int one, int two, boolean dummy) {
        // The constructor takes player one's character index first, then player two's.
        GameCanvas game = new GameCanvas(one, two);
        if (dummy) {
            // The wait only has to outlast the frames a test plays; twoRoundsWinTheMatch sets it
            // again before the second round.
            game.playerTwo.wait = 100000;
        }
        return game;
    }

    /** Runs frames of one key line; the fighters' states, one line a frame, with the messages. */
    private static List<String> play(GameCanvas game, String keys, int frames) {
        // Messages are added after the status line of their frame, so the list can be longer than
        // the frame count, and regex searches must tolerate message lines.
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            // The same key line is held on every frame of the call, and an empty string means no
            // key is held.
            game.runFrame(GameCanvas.keysOf(keys));
            lines.add(game.status());
            lines.addAll(game.messages);
            // Draining after each frame makes each message appear exactly once, right after the
            // status of the frame that produced it.
            game.messages.clear();
        }
        return lines;
    }

    private static int x(Fighter f) {
        // Positions are compared by their high half; withHighHalf, used in
        // theScriptPicksItsCommandByRange, writes that half back.
        return GameCanvas.highHalf(f.posX);
    }

    private static int y(Fighter f) {
        return GameCanvas.highHalf(f.posY);
    }

    private static boolean any(List<String> lines, String regex) {
        // String.matches must match the whole line, so patterns that check only part of a line
        // begin or end with .*.
        return lines.stream().anyMatch(l -> l.matches(regex));
    }

    // ---- the start ----

    @Test
    void startsAMatchByIndexAndByName() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One character is given by index and the other by name, so a single run checks both
        // forms; three empty input lines produce three output lines.
        int code = GameCanvas.run(new String[] {"0", GameCanvas.characterName(4)},
                new BufferedReader(new StringReader("\n\n\n")), new PrintStream(out, true));
        assertEquals(0, code);
        String[] lines = out.toString().split("\n");
        assertEquals(3, lines.length);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "3 x=(\\d+) y=40 health=144 facing=1 .* \\| x=(\\d+) y=40 health=144 facing=0 .*").matcher(lines[2]);
        assertTrue(m.matches(), lines[2]);
        assertTrue(Integer.parseInt(m.group(1)) < Integer.parseInt(m.group(2)));
    }

    @Test
    void refusesArgumentsThatNameNoCharacters() throws Exception {
        // run writes its errors to System.err, so the stream is swapped for a buffer and restored
        // in finally, even when an assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            BufferedReader none = new BufferedReader(new StringReader(""));
            // An unknown name, the pair "8" "0" and a lone argument each return exit code 2.
            assertEquals(2, GameCanvas.run(new String[] {"0", "nobody"}, none, System.out));
            assertEquals(2, GameCanvas.run(new String[] {"8", "0"}, none, System.out));
            assertEquals(2, GameCanvas.run(new String[] {"0"}, none, System.out));
        } finally {
            System.setErr(err);
        }
        // The first error line names the bad argument and lists all twelve characters as "index
        // name", from 0 to 11.
        String first = captured.toString().split("\n")[0];
        assertTrue(first.startsWith("unknown character 'nobody'"), first);
        for (int c = 0; c < 12; c++) {
            assertTrue(first.contains(c + " " + GameCanvas.characterName(c)), first);
        }
    }

    // ---- walk, turn, edges, camera, push ----

    @Test
    void walksToTheOpponentAndBackToTheScreenEdge() {
        // Player two is a dummy, so every change of position comes from player one alone.
        GameCanvas game = match(0, 4, true);
        Fighter one = game.playerOne;
        int start = x(one);
        play(game, "right", 1);
        assertTrue(x(one) > start);
        // Forty more frames are enough to reach player two; the next five frames show no progress,
        // so walking stops at the opponent instead of passing through.
        play(game, "right", 40);
        int stopped = x(one);
        play(game, "right", 5);
        assertEquals(stopped, x(one));
        assertTrue(stopped < x(game.playerTwo), "stopped against player two, not through it");
        int camera = game.cameraX;
        // Two hundred frames to the left carry player one past its start, and the camera scrolls
        // after it.
        play(game, "left", 200);
        assertTrue(x(one) < start);
        assertTrue(game.cameraX < camera, "the camera follows");
        int edge = x(one);
        play(game, "left", 5);
        assertEquals(edge, x(one));
        // x minus cameraX is the position on screen, so a value under 40 means player one stopped
        // near the left edge.
        assertTrue(edge - game.cameraX < 40, "stopped at the screen's edge");
    }

    @Test
    void turnsAfterJumpingOverTheOpponent() {
        GameCanvas game = match(0, 4, true);
        // After 28 frames of walking, one frame of "up right" starts a forward jump, holding right
        // carries it over player two, and 30 idle frames let it land and turn to face 0.
        play(game, "right", 28);
        play(game, "up right", 1);
        play(game, "right", 60);
        play(game, "", 30);
        assertTrue(x(game.playerOne) > x(game.playerTwo));
        assertEquals(0, game.playerOne.facing);
    }

    // ---- jump, crouch, wall cling ----

    @Test
    void jumpsAndLandsStanding() {
        GameCanvas game = match(0, 4, true);
        List<String> lines = play(game, "up", 1);
        lines.addAll(play(game, "", 79));
        // The regex accepts a y of 50 to 99 or any three-digit value, at least 10 above the ground
        // line of 40.
        assertTrue(any(lines, "\\d+ x=\\d+ y=(\\d{3}|[5-9]\\d) .*"), "it leaves the ground");
        assertEquals(40, y(game.playerOne));
        play(game, "", 10);
        // stateId 0 is standing and 1 is crouching, as crouchesInPlaceAndStandsUp checks.
        assertEquals(0, game.playerOne.stateId);
    }

    @Test
    void crouchesInPlaceAndStandsUp() {
        GameCanvas game = match(0, 4, true);
        int start = x(game.playerOne);
        play(game, "down", 10);
        assertEquals(1, game.playerOne.stateId);
        assertEquals(start, x(game.playerOne));
        play(game, "", 10);
        assertEquals(0, game.playerOne.stateId);
    }

    @Test
    void characterOnesAttackInAJumpLands() {
        GameCanvas game = match(1, 4, true);
        play(game, "up", 1);
        play(game, "", 20);
        // The punch is pressed 21 frames into the jump; the 120 idle frames that follow must bring
        // character one back to the ground and standing.
        play(game, "lp", 1);
        play(game, "", 120);
        assertEquals(40, y(game.playerOne));
        assertEquals(0, game.playerOne.stateId);
    }

    @Test
    void characterFiveClingsToTheScreenEdgeAndJumpsOff() {
        GameCanvas game = match(5, 4, true);
        Fighter one = game.playerOne;
        // A hundred frames to the left put character five at the screen edge, and edge records
        // that x.
        play(game, "left", 100);
        int edge = x(one);
        play(game, "up left", 1);
        boolean clung = false;
        for (int i = 0; i < 40 && !clung; i++) {
            play(game, "left", 1);
            // The loop ends on the first frame in jump state 2, phase 4, above the ground.
            clung = one.stateId == 2 && one.phase == 4 && y(one) > 40;
        }
        assertTrue(clung);
        int height = y(one);
        // Holding left for three frames keeps both x and height, so it hangs rather than slides.
        play(game, "left", 3);
        assertEquals(edge, x(one));
        assertEquals(height, y(one), "it hangs on the edge");
        // With the keys released it comes off the wall and lands more than 50 to the right of the
        // edge.
        play(game, "", 80);
        assertEquals(40, y(one));
        assertTrue(x(one) > edge + 50, "it jumped off the edge");
    }

    // ---- attacks, hits, guard, knockdown ----

    @Test
    void aLandedHitTakesHealthAndStartsTheReaction() {
        GameCanvas game = match(0, 4, true);
        // Twenty-eight frames of walking put player one within reach of lp; other tests use the
        // same distance.
        play(game, "right", 28);
        List<String> lines = play(game, "lp", 1);
        lines.addAll(play(game, "", 20));
        assertTrue(game.playerTwo.health < GameCanvas.FULL_HEALTH);
        // The regex matches only player two's half of the status line and looks for action 8.
        assertTrue(any(lines, ".*\\| x=\\d+ y=\\d+ health=\\d+ facing=1 action=8 .*"));
        assertTrue(game.playerOne.gauge > 0, "the hit fills the gauge");
    }

    @Test
    void characterTwosCrouchingPunchEnds() {
        GameCanvas game = match(2, 4, true);
        // Crouching first makes the following "down lp" a crouching attack, which is stateId 5;
        // sixty idle frames must return it to 0.
        play(game, "down", 3);
        play(game, "down lp", 1);
        assertEquals(5, game.playerOne.stateId);
        play(game, "", 60);
        assertEquals(0, game.playerOne.stateId);
    }

    @Test
    void anAttackOutOfReachChangesNoHealth() {
        GameCanvas game = match(0, 4, true);
        // From the starting distance lp does not reach, so health stays full.
        play(game, "lp", 1);
        play(game, "", 30);
        assertEquals(GameCanvas.FULL_HEALTH, game.playerTwo.health);
    }

    @Test
    void holdingAwayGuardsTheComputersAttack() {
        GameCanvas game = match(0, 4, false);
        play(game, "", 20);
        // Player two is not a dummy, so it comes in and attacks; holding left, away from it, shows
        // player one guarding (action 4) and then taking a guarded hit (action 9).
        List<String> lines = play(game, "left", 80);
        assertTrue(any(lines, "\\d+ x=\\d+ y=40 health=\\d+ facing=1 action=4 .*"), "it guards");
        assertTrue(any(lines, "\\d+ x=\\d+ y=40 health=\\d+ facing=0 action=9 .*"), "it takes the hit guarded");
        int taken = GameCanvas.FULL_HEALTH - game.playerOne.health;
        // A guarded hit must cost between 1 and 7 health.
        assertTrue(taken > 0 && taken < 8, "guarded damage only: " + taken);
    }

    @Test
    void aSweepKnocksDownAndTheOpponentGetsUp() {
        GameCanvas game = match(0, 4, true);
        play(game, "right", 28);
        // Crouching first makes "down hk" the sweep; reaction 7 may show on any of the next 30
        // frames, so the loop ORs it in.
        play(game, "down", 4);
        play(game, "down hk", 2);
        Fighter two = game.playerTwo;
        boolean down = false;
        for (int i = 0; i < 30; i++) {
            play(game, "down", 1);
            down |= two.reaction == 7;
        }
        assertTrue(down);
        assertEquals(8, two.stateId);
        // After 80 idle frames player two must have left the knocked-down state 8 and be back on
        // the ground.
        play(game, "", 80);
        assertNotEquals(8, two.stateId, "it got up");
        assertEquals(40, y(two));
    }

    // ---- specials, projectiles, throws, supers ----

    @Test
    void aMotionStartsTheSpecial() {
        GameCanvas game = match(0, 4, true);
        // Down, then down-right, then right with lp is the forward motion that enters special
        // state 6.
        play(game, "down", 3);
        play(game, "down right", 3);
        play(game, "right lp", 1);
        assertEquals(6, game.playerOne.stateId);
    }

    @Test
    void characterOnesDashGoesTowardTheOpponent() {
        GameCanvas game = match(1, 4, true);
        int start = x(game.playerOne);
        // "s2" is a key that starts character one's dash; after 13 frames it must have moved more
        // than 16 toward player two.
        play(game, "s2", 1);
        play(game, "", 12);
        assertTrue(x(game.playerOne) > start + 16, "from " + start + " to " + x(game.playerOne));
    }

    @Test
    void aProjectileTravelsAndHits() {
        GameCanvas game = match(3, 6, false);
        // The second player is not a dummy here, so player two can move while the projectile
        // flies.
        List<String> lines = play(game, "s1", 1);
        lines.addAll(play(game, "", 30));
        List<Integer> xs = new ArrayList<>();
        String hit = null;
        for (String line : lines) {
            int at = line.indexOf("projectile of player one x=");
            if (at >= 0) {
                // The text "projectile of player one x=" is 27 characters long, so the substring
                // starts at the number.
                xs.add(Integer.parseInt(line.substring(at + 27).split(" ")[0]));
            } else if (hit == null && !xs.isEmpty()) {
                // hit is the first line without a projectile after one has been seen, which is the
                // first line after the projectile was freed.
                hit = line;
            }
        }
        assertTrue(xs.size() > 3 && xs.get(xs.size() - 1) > xs.get(0), xs.toString());
        for (int i = 1; i < xs.size(); i++) {
            // Every step between consecutive frames equals lastEffect.velX >> 8, so the projectile
            // moves at a constant speed of one step per frame.
            assertEquals(game.lastEffect.velX >> 8, xs.get(i) - xs.get(i - 1), "its speed once a frame: " + xs);
        }
        assertTrue(game.playerTwo.health < GameCanvas.FULL_HEALTH);
        int target = Integer.parseInt(hit.replaceAll(".*\\| x=(\\d+) .*", "$1"));
        // hit's player two x must be at most 50 beyond the projectile's last x.
        assertTrue(target - xs.get(xs.size() - 1) <= 50, "it hits on reaching the opponent: " + xs + " " + hit);
        assertFalse(lines.get(lines.size() - 1).contains("projectile"), "freed once it hit");
    }

    @Test
    void closeUpADirectionAndPunchThrows() {
        GameCanvas game = match(0, 4, true);
        // Forty frames of walking leave player one pressed against the dummy; "right lp" at that
        // range throws it.
        play(game, "right", 40);
        play(game, "right lp", 1);
        play(game, "", 40);
        // A throw costs exactly THROW_DAMAGE and sets reaction 13, not the reaction of a strike.
        assertEquals(GameCanvas.FULL_HEALTH - GameCanvas.THROW_DAMAGE, game.playerTwo.health);
        assertEquals(13, game.playerTwo.reaction, "thrown, not struck");
    }

    @Test
    void theSuperNeedsAFullGaugeAndSpendsIt() {
        GameCanvas game = match(6, 4, true);
        // mp and hk together are the super input; with an empty gauge, action 8 must not start.
        play(game, "mp hk", 1);
        assertNotEquals(8, game.playerOne.action, "refused without gauge");
        game = match(6, 4, true);
        // Once the gauge is full the super starts (action 8) and the gauge drops to 0.
        game.playerOne.gauge = GameCanvas.GAUGE_FULL;
        play(game, "mp hk", 1);
        assertEquals(8, game.playerOne.action);
        assertEquals(0, game.playerOne.gauge);
    }

    // ---- the computer ----

    @Test
    void theComputerClosesInAndAttacks() {
        GameCanvas game = match(0, 4, false);
        int start = x(game.playerTwo);
        // In 300 idle frames the computer must move more than 40 toward player one, show action 5
        // and take health.
        List<String> lines = play(game, "", 300);
        assertTrue(x(game.playerTwo) < start - 40);
        assertTrue(any(lines, ".*\\| x=\\d+ y=\\d+ health=\\d+ facing=0 action=5 .*"));
        assertTrue(game.playerOne.health < GameCanvas.FULL_HEALTH);
    }

    @Test
    void noComputerCharacterFreezesAndEachHits() {
        for (int c = 0; c < 12; c++) {
            GameCanvas game = match(3, c, false);
            String last = "";
            int same = 0;
            boolean hit = false;
            // Each of the twelve computer characters plays up to 1500 frames, or until the match
            // ends, against an idle character three.
            for (int i = 0; i < 1500 && !game.matchOver; i++) {
                int health = game.playerOne.health;
                // Index 1 of the split is player two's half of the status line; 150 identical
                // frames in a row count as a freeze.
                String two = play(game, "", 1).get(0).split(" \\| ")[1];
                same = two.equals(last) ? same + 1 : 0;
                assertTrue(same < 150, "character " + c + " froze at " + two);
                last = two;
                hit |= game.playerOne.health < health;
            }
            assertTrue(hit, "character " + c + " hits player one");
        }
    }

    @Test
    void theComputerLaunchesItsProjectile() {
        for (int c : new int[] {0, 3, 7, 9}) {
            // Characters 0, 3, 7 and 9 must each launch a projectile within 1500 frames while
            // player one holds left.
            List<String> lines = play(match(3, c, false), "left", 1500);
            assertTrue(any(lines, ".*\\| projectile of player two x=\\d+"), "character " + c);
        }
    }

    @Test
    void characterEightLeapsAtPlayerOneAndLands() {
        GameCanvas game = match(3, 8, false);
        Fighter cpu = game.playerTwo;
        int takeOff = -1;
        boolean rose = false;
        // The loop ends once the leap has risen and y is back to 40.
        for (int i = 0; i < 1500 && !(rose && y(cpu) == 40); i++) {
            play(game, "", 1);
            // stateId 5 with launched and stance both nonzero marks the leap; takeOff keeps the
            // gap seen on its first frame.
            if (cpu.stateId == 5 && cpu.launched != 0 && cpu.stance != 0) {
                int gap = Math.abs(x(cpu) - x(game.playerOne));
                takeOff = takeOff < 0 ? gap : takeOff;
                // Rising means being above y=64 while closer to player one than at take-off.
                rose |= y(cpu) > 64 && gap < takeOff;
            }
        }
        assertTrue(rose, "it rises toward player one");
        assertEquals(40, y(cpu), "and lands");
    }

    @Test
    void characterOnesDashEndsAfterItHits() {
        GameCanvas game = match(3, 1, false);
        Fighter cpu = game.playerTwo;
        int hit = 0;
        for (int i = 0; i < 1500 && hit == 0; i++) {
            play(game, "", 1);
            // state[1] between 29 and 31 with substep 3 marks the bounce after the dash hits; the
            // frame is recorded so the loop can stop.
            hit = cpu.stateId == 5 && cpu.state[1] >= 29 && cpu.state[1] <= 31 && cpu.substep == 3 ? game.frame : 0;
        }
        assertTrue(hit > 0, "the dash hits and bounces");
        // The bounce then has up to 120 frames to end.
        for (int i = 0; i < 120 && cpu.stateId == 5 && cpu.substep == 3; i++) {
            play(game, "", 1);
        }
        assertFalse(cpu.stateId == 5 && cpu.substep == 3, "the bounce ends");
    }

    @Test
    void characterSixsSuperDoesNotRepeat() {
        GameCanvas game = match(0, 6, false);
        Fighter cpu = game.playerTwo;
        int supers = 0;
        boolean left = true, inSuper = false;
        for (int i = 0; i < 1500; i++) {
            play(game, "", 1);
            // stateId 5 with launched 2 at phase 0 marks the opening of the super, and inSuper
            // counts a run of such frames only once.
            boolean starts = cpu.stateId == 5 && cpu.launched == 2 && cpu.phase == 0;
            if (starts && !inSuper) {
                assertTrue(left, "another super started at frame " + game.frame + " before the last one ended");
                supers++;
                left = false;
            }
            inSuper = starts;
            // left turns true once the computer leaves stateId 5; a new super must not start
            // before that.
            left |= cpu.stateId != 5;
        }
        assertTrue(supers > 0);
    }

    @Test
    void characterTwosHoldHoldsPlayerOne() {
        GameCanvas game = match(0, 2, false);
        Fighter cpu = game.playerTwo;
        int held = 0;
        for (int i = 0; i < 1500 && held <= 10; i++) {
            play(game, "", 1);
            // held counts consecutive frames of state[1] 34 at substep 1 and resets to 0 on any
            // other frame.
            held = cpu.stateId == 5 && cpu.state[1] == 34 && cpu.substep == 1 ? held + 1 : 0;
        }
        assertTrue(held > 10);
        assertNotEquals(0, game.playerOne.wait, "player one is held");
    }

    @Test
    void characterZeroAsTheComputerThrowsRatherThanStrikes() {
        GameCanvas game = match(3, 0, false);
        Fighter one = game.playerOne;
        int throwsDealt = 0;
        for (int i = 0; i < 1500; i++) {
            int before = one.stateId;
            play(game, "", 1);
            // Checking before != 8 counts each knockdown of player one once, and only while player
            // two is in stateId 5 with mode 3.
            if (game.playerTwo.stateId == 5 && game.playerTwo.mode == 3 && one.stateId == 8 && before != 8) {
                assertEquals(13, one.reaction, "its close throw at frame " + game.frame);
                throwsDealt++;
            }
        }
        assertTrue(throwsDealt > 0);
    }

    @Test
    void theScriptPicksItsCommandByRange() {
        GameCanvas game = match(0, 4, false);
        Fighter cpu = game.playerTwo;
        // refreshBlock acts on activeFighter, so it is set first; queueKind is cleared before each
        // call so that each call picks a command afresh.
        game.activeFighter = cpu;
        cpu.maskIndex = 0;
        cpu.queueKind = 0;
        cpu.posX = GameCanvas.withHighHalf(cpu.posX, x(game.playerOne) + 200);
        game.refreshBlock();
        // Two hundred to the right of player one gives command kind 2; fifty gives kind 5.
        assertEquals(2, cpu.cmdKind, "far: close the distance");
        cpu.queueKind = 0;
        cpu.posX = GameCanvas.withHighHalf(cpu.posX, x(game.playerOne) + 50);
        game.refreshBlock();
        assertEquals(5, cpu.cmdKind, "near: attack");
    }

    @Test
    void theComputerGuardsAnAttackItSeesComing() {
        GameCanvas game = match(0, 3, false);
        List<String> lines = new ArrayList<>();
        // Each of the 15 rounds presses a crouching lp once, then crouches for 39 frames, 40
        // frames in all.
        for (int i = 0; i < 15; i++) {
            lines.addAll(play(game, "down lp", 1));
            lines.addAll(play(game, "down", 39));
        }
        assertTrue(any(lines, ".*\\| x=\\d+ y=40 health=\\d+ facing=1 action=9 .*"));
    }

    // ---- rounds and the match ----

    @Test
    void aKnockOutWinsTheRoundAndTheNextStartsAfresh() {
        GameCanvas game = match(0, 4, false);
        List<String> lines = new ArrayList<>();
        for (int frame = 1; frame < 3000 && game.round == 1; frame++) {
            // The pattern repeats every 12 frames: frames with frame % 12 from 1 to 5 walk right,
            // 0 presses lp and 6 to 11 are idle; for example 12 presses lp, 13 to 17 walk and 18
            // to 23 are idle.
            lines.addAll(play(game, frame % 12 == 0 ? "lp" : frame % 12 < 6 ? "right" : "", 1));
        }
        assertTrue(lines.contains("round 1: player one wins by knock-out"));
        assertEquals(1, game.playerOne.roundsWon);
        assertEquals(2, game.round);
        // Both healths are full again once round 2 has begun.
        assertEquals(GameCanvas.FULL_HEALTH, game.playerOne.health);
        assertEquals(GameCanvas.FULL_HEALTH, game.playerTwo.health);
    }

    @Test
    void whenTimeRunsOutMoreHealthWinsAndATieGoesToPlayerOne() {
        GameCanvas game = match(0, 4, true);
        // ROUND_FRAMES + 1 idle frames with equal health end round 1 on time, and the tie goes to
        // player one.
        assertTrue(play(game, "", GameCanvas.ROUND_FRAMES + 1).contains("round 1: player one wins on time"));
        game = match(0, 4, true);
        // A health of 100 is below player two's full 144, so player two wins on time.
        game.playerOne.health = 100;
        assertTrue(play(game, "", GameCanvas.ROUND_FRAMES + 1).contains("round 1: player two wins on time"));
    }

    @Test
    void bothOutAtOnceIsADoubleKnockOut() {
        GameCanvas game = match(0, 4, true);
        // Both healths fall below zero in the same frame, and neither player gets a round.
        game.playerOne.health = -1;
        game.playerTwo.health = -1;
        assertTrue(play(game, "", 1).contains("round 1: double knock-out"));
        assertEquals(0, game.playerOne.roundsWon + game.playerTwo.roundsWon);
    }

    @Test
    void twoRoundsWinTheMatch() throws Exception {
        GameCanvas game = match(0, 4, true);
        // Each round needs ROUND_FRAMES plus ROUND_END_FRAMES to finish, and the match ends after
        // two won rounds.
        List<String> lines = play(game, "", GameCanvas.ROUND_FRAMES + GameCanvas.ROUND_END_FRAMES);
        game.playerTwo.wait = 100000;
        lines.addAll(play(game, "", GameCanvas.ROUND_FRAMES + GameCanvas.ROUND_END_FRAMES));
        assertTrue(lines.contains("round 2: player one wins on time"));
        assertEquals("player one wins the match", lines.get(lines.size() - 1));
        assertTrue(game.matchOver);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Ten thousand empty input lines are enough for run to play a full match.
        GameCanvas.run(new String[] {"3", "5"}, new BufferedReader(new StringReader("\n".repeat(10000))),
                new PrintStream(out, true));
        String[] printed = out.toString().split("\n");
        String last = printed[printed.length - 1];
        assertTrue(last.matches("player (one|two) wins the match|the match is a draw"), last);
        // The line before the result is the last frame, which must show nonzero x positions for
        // both fighters.
        assertTrue(printed[printed.length - 2].matches("\\d+ x=[1-9]\\d* y=\\d+ .* \\| x=[1-9]\\d* y=\\d+ .*"),
                "the last frame shows where the fighters stood: " + printed[printed.length - 2]);
    }
}
