/*
 * Checks the run's rules, the text and the score tables directly on the statics of MenuScreen,
 * Level and Actor, each body inside Phone.run so it falls between two frames of a game waiting in
 * its main menu. Levels are built by hand: runner installs entries into Level and restarts the
 * shared MenuScreen.player on them at speed 3072. That is 12 pixels a frame in Actor's
 * pixels-times-256 units, and run drives it with beginFrame, then update. At 12 pixels a frame a
 * 120-pixel section takes 10 frames and a 24-pixel lane cell 2, which sets the frame counts used
 * below.
 */
package MILE;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on, run between two frames of a game that waits in its main menu.
public class RulesTest {
    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        Phone.toMainMenu();
    }

    // a level of hand-made entries, and a runner at the start of its first
    static Actor runner(short[]... entries) {
        Level.levelEntries = entries;
        Level.layerData = new byte[6][];
        Level.init();
        Actor actor = MenuScreen.player;
        actor.active = true;
        actor.init();
        actor.speed = 3072;
        return actor;
    }

    static void run(Actor actor, int frames) {
        for (int i = 0; i < frames; i++) {
            // beginFrame comes first, so a jump's timer drops before update meets the cell.
            actor.beginFrame();
            actor.update(2, true);
        }
    }

    // up: an empty section, then the given one, then an empty one
    static short[] upThrough(int... cells) {
        // Ten header values, the cells, then two zeros; header value 1 is the direction (0, up)
        // and value 2 the section count (3), as Actor reads them, and the last is half the number
        // of cells, which come as pairs of a lane cell and what stands in it.
        short[] entry = new short[12 + cells.length];
        short[] head = { -10, 0, 3, 6, 8, (short) (10 + cells.length), 0, 0, 0, (short) (cells.length / 2) };
        System.arraycopy(head, 0, entry, 0, head.length);
        for (int i = 0; i < cells.length; i++) {
            entry[10 + i] = (short) cells[i];
        }
        return entry;
    }

    @Test
    public void dictionarySectionsAndLines() throws Exception {
        Phone.run(() -> {
            // The English dictionary is loaded afresh: section 0 holds No and Yes, section 1 the
            // version line.
            Strings.strings = null;
            Strings.language = 0;
            MenuScreen.loadDictionary();
            assertTrue(Strings.strings.length >= 50);
            assertArrayEquals(new String[] { "No", "Yes" }, Strings.strings[0]);
            assertEquals("MILE version 1.0.2", Strings.strings[1][0]);
            assertEquals(12, Strings.strings[19].length);
            assertEquals("Harbour", Strings.strings[31][4]);
        });
    }

    @Test
    public void wrappingKeepsWordsWholeAndAppends() throws Exception {
        Phone.run(() -> {
            // Rejoining the lines with single spaces must give the paragraph back, so a line
            // breaks only at one space, which it drops.
            String text = Strings.strings[29][1];
            Strings.strings[10] = null;
            Strings.wrapText(MenuScreen.menuFont, 29, 1, 10, 100, 9999, 23, true, true);
            StringBuilder joined = new StringBuilder();
            for (String line : Strings.strings[10]) {
                assertTrue(line, line.length() <= 23 && !line.startsWith(" "));
                joined.append(joined.length() > 0 ? " " : "").append(line);
            }
            assertEquals(text, joined.toString());
            int lines = Strings.strings[10].length;
            // With the last flag true the wrap appends Yes as one more line; with it false, the
            // next call replaces section 10 by No alone.
            Strings.wrapText(MenuScreen.menuFont, 0, 1, 10, 100, 9999, 23, true, true);
            assertEquals(lines + 1, Strings.strings[10].length);
            assertEquals("Yes", Strings.strings[10][lines]);
            Strings.wrapText(MenuScreen.menuFont, 0, 0, 10, 100, 9999, 23, true, false);
            assertArrayEquals(new String[] { "No" }, Strings.strings[10]);
            // a word longer than a line is broken where the line ends
            Strings.strings[10] = new String[] { "A word of thirty letters: abcdefghijklmnopqrstuvwxyzabcd ends" };
            Strings.wrapText(MenuScreen.menuFont, 10, 0, 10, 100, 9999, 23, true, false);
            assertArrayEquals(new String[] { "A word of thirty", "letters:", "abcdefghijklmnopqrstuvw", "xyzabcd ends" },
                    Strings.strings[10]);
        });
    }

    @Test
    public void aScoreTakesItsPlaceInTheTable() throws Exception {
        Phone.run(() -> {
            // A score equal to one in the table goes above it: 900 lands at index 1, the former
            // 900 and 700 move down one, and the last row drops; 699 is below the lowest, 700, so
            // it is not taken.
            MenuScreen.resetData();
            MenuScreen.stage = 1;
            MenuScreen.playerScore = 900;
            assertTrue(MenuScreen.insertHighScore());
            assertEquals(1, MenuScreen.playerNamePos);
            assertArrayEquals(new short[] { 1100, 900, 900, 700 }, MenuScreen.highScores[1]);
            assertArrayEquals(new String[] { "RAP", "ACE", "DON", "MIC" }, MenuScreen.highScoreNames[1]);
            MenuScreen.playerScore = 699;
            assertFalse(MenuScreen.insertHighScore());
            MenuScreen.resetData();
        });
    }

    @Test
    public void aPickupIsTakenOnceAndLeavesTheLevel() throws Exception {
        Phone.run(() -> {
            // Running up, the lane cell is (2 - step) * 5 + 2 with step = pixels / 24 - 2, so the
            // pickup (25) in cell 17 is met 24 pixels into the middle section, at frame 12, and
            // the bonus (27) in cell 2 at 96 pixels, frame 18.
            short[] entry = upThrough(17, 25, 2, 27);
            Actor actor = runner(entry);
            run(actor, 24);
            assertEquals(1, actor.pickups);
            assertEquals(1, actor.itemCount);
            assertEquals(1, actor.bonuses);
            // Taking an item negates its cell index in the entry, so a restart over the same entry
            // finds no pickup.
            assertEquals(-17, entry[10]);
            assertEquals(-2, entry[12]);
            Level.applyEntry(actor, 0, 1);
            assertEquals(-1, actor.cells[17]);
            actor.init();
            run(actor, 24);
            assertEquals(0, actor.pickups);
        });
    }

    @Test
    public void obstaclesAndEnemiesHitUnlessJumped() throws Exception {
        Phone.run(() -> {
            // Cell 12 is reached 48 pixels into section 1, at frame 14; unjumped, the obstacle
            // costs a life and starts the 14-frame hit timer.
            Actor actor = runner(upThrough(12, 13));
            run(actor, 16);
            assertEquals(2, actor.lives);
            assertTrue(actor.busy && actor.timeFlash > 0);

            actor = runner(upThrough(12, 14));
            run(actor, 11);
            // A jump started after frame 11 lasts five frames, counted down before each update, so
            // at frame 14 it is still at 2 and the obstacle is passed.
            actor.triggerAt(actor.posX, actor.posY);
            run(actor, 5);
            assertEquals(3, actor.lives);

            // Kind 36 in cell 12 puts an enemy in Level.actors[0]; running into it costs a life
            // and leaves it active.
            actor = runner(upThrough(12, 36, -1, 0));
            run(actor, 16);
            assertEquals(2, actor.lives);
            assertTrue(Level.actors[0].active);

            // 111 is 36 + 75, which meet reads as 36; jumped, the enemy is knocked out and no life
            // is lost.
            actor = runner(upThrough(12, 111, -1, 0));
            run(actor, 11);
            actor.triggerAt(actor.posX, actor.posY);
            run(actor, 5);
            assertEquals(3, actor.lives);
            assertFalse(Level.actors[0].active);
        });
    }

    @Test
    public void threeHitsEndTheRun() throws Exception {
        Phone.run(() -> {
            // Five sections holding obstacles of kinds 13, 15 and 16; 60 frames cover all 50
            // frames of the entry.
            Actor actor = runner(new short[] { -10, 0, 5, 8, 12, 14, 18, 20, 0, 1, 12, 13, 0, 0, 0, 1, 12, 15, 0, 0, 0, 1, 12, 16 });
            run(actor, 60);
            assertEquals(0, actor.lives);
            assertTrue(actor.finished);
            // Once finished, update lowers the speed by 512 a frame: 3072 / 512 = 6 frames to a
            // standstill.
            run(actor, 6);
            assertEquals(0, actor.speed);
        });
    }

    @Test
    public void theEndOfAnEntryIsTheGoal() throws Exception {
        Phone.run(() -> {
            // Three empty sections are 360 pixels, 30 frames: after 29 the runner is at 348, and
            // the 30th reaches the end of the last section, which finishes the run.
            Actor actor = runner(upThrough());
            run(actor, 29);
            assertFalse(actor.finished);
            run(actor, 1);
            assertTrue(actor.finished);
            // time counts only while the run is not finished, so it stays fixed while the runner
            // slows to 0.
            int time = actor.time;
            run(actor, 6);
            assertEquals(0, actor.speed);
            assertEquals(time, actor.time);
            assertEquals(3, actor.lives);
        });
    }

    // up into a crossing to the right (entry 1) and the left (entry 2)
    static Actor crossing() {
        // Entry 0 runs up two sections into a junction (-12) that opens right and left but not
        // ahead; entries 1 and 2 lead right and left, one section each.
        return runner(new short[] { -10, 0, 2, 5, 7, 0, 0, -12, 10, 1, 2, 2, 0 },
                new short[] { -10, 1, 1, 4, 1, 0 }, new short[] { -10, 3, 1, 4, 1, 0 });
    }

    @Test
    public void aTurnAskedEarlyIsTakenAtTheCrossing() throws Exception {
        Phone.run(() -> {
            Actor actor = crossing();
            assertTrue(Level.blocked);
            assertTrue(Level.exitFlags[1] && Level.exitFlags[3] && !Level.exitFlags[0]);
            // turnLeft wishes direction 0 + 3 = 3, which is kept and shown as the hint until the
            // junction.
            actor.turnLeft();
            assertTrue(actor.pendingTurn);
            assertEquals(3, actor.hintIndex);
            // The centre of section 1 is 60 pixels in, 180 in all, reached at frame 15, where the
            // wished turn puts the runner on entry 2 heading left; entryHistory keeps the entry it
            // left.
            run(actor, 15);
            assertEquals(2, actor.entry);
            assertEquals(3, actor.direction);
            assertEquals(0, actor.entryHistory[0]);
            assertFalse(actor.pendingTurn);
            // turning ends once progress is back at 0 or above.
            run(actor, 6);
            assertFalse(actor.turning);
        });
    }

    @Test
    public void withoutATurnTheRunnerHaltsAtACrossing() throws Exception {
        Phone.run(() -> {
            Actor actor = crossing();
            // With no turn wished and no way ahead, the runner stops at the centre at frame 15 and
            // stays there, because update returns at once while halted.
            run(actor, 20);
            assertTrue(actor.halted);
            assertEquals(0, actor.entry);
            assertEquals(Actor.CENTRE, actor.progress);
            // A turn wished while halted is taken at once, onto entry 1 heading right.
            actor.turnRight();
            assertFalse(actor.halted);
            assertEquals(1, actor.entry);
            assertEquals(1, actor.direction);
        });
    }

    @Test
    public void aJunctionWithOneWayTurnsByItself() throws Exception {
        Phone.run(() -> {
            // Entry 0 runs right into a junction with one exit, so Level.blocked is false.
            Actor actor = runner(new short[] { -10, 1, 2, 5, 7, 1, 0, -12, 1, 1, 1, 0 }, new short[] { -10, 0, 1, 4, 0, 0 });
            assertFalse(Level.blocked);
            // Entering section 1 at frame 10 with no wish sets the hint from the junction's exit
            // mask: up, 0.
            run(actor, 11);
            assertEquals(0, actor.hintIndex);
            // At the centre, frame 15, the one exit is taken without a wish and without a halt.
            run(actor, 4);
            assertEquals(1, actor.entry);
            assertEquals(0, actor.direction);
            assertFalse(actor.halted);
        });
    }

    @Test
    public void theResultsTellGameOverTimeUpAndComplete() throws Exception {
        Phone.run(() -> {
            // Lives at 0 give ending 1; a time equal to the stage target, in tenths of a second,
            // gives 2, and one tenth under it gives 3, with state 4 set between the checks.
            MenuScreen.stage = 0;
            Actor player = MenuScreen.player;
            player.lives = 0;
            MenuScreen.setState(14);
            assertEquals(1, MenuScreen.ending);
            player.lives = 1;
            player.time = MenuScreen.stageTargets[0];
            MenuScreen.setState(4);
            MenuScreen.setState(14);
            assertEquals(2, MenuScreen.ending);
            player.time = MenuScreen.stageTargets[0] - 1;
            MenuScreen.setState(4);
            MenuScreen.setState(14);
            assertEquals(3, MenuScreen.ending);
            MenuScreen.setState(4);
        });
    }

    @Test
    public void aNewScoreIsNamedAndShownInItsStageTable() throws Exception {
        Phone.run(() -> {
            MenuScreen.stage = 2;
            MenuScreen.playerScore = 5000;
            // 5000 tops stage 2, so name entry, state 16, places the score at index 0 with the
            // suggestion ACE.
            MenuScreen.setState(16);
            assertEquals(0, MenuScreen.playerNamePos);
            assertEquals("ACE", MenuScreen.playerName.toString());
            GameCanvas.keysPressed = 0x40;
            // The first key press clears the suggestion so that a new name is typed from empty.
            MenuScreen.updateKeyInput();
            assertEquals("the suggestion is cleared at once", "", MenuScreen.playerName.toString());
            MenuScreen.playerName.append("ZED");
            // Leaving for the table, state 15, stores the typed name in its row and shows the
            // table of stage 2, option 2.
            MenuScreen.setState(15);
            assertEquals("ZED", MenuScreen.highScoreNames[2][0]);
            assertEquals(2, MenuScreen.selectedOption);
            // Back to the main menu, with the starting tables restored for the other tests.
            MenuScreen.setState(4);
            MenuScreen.resetData();
        });
    }
}
