/*
 * Plays the first stage end to end through the shared static state of MenuScreen, GameCanvas and
 * the player Actor: choosing a stage, pausing and resuming, steering to the goal, scoring, and
 * entering a high-score name. Each step depends on the state the previous one left behind, so the
 * steps only work in this order.
 */
package MILE;

import static org.junit.Assert.*;

import org.junit.Test;

// A whole run of the first stage, from the main menu to the high-score table, as a user plays it.
public class RunTest {
    @Test
    public void playTheFirstStageToTheHighScoreTable() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE, 18);
        assertEquals("Four stages wait for", Strings.strings[10][0]);
        Phone.press(Phone.FIRE, 12);
        // Moving right to the second stage, which is still locked, so pressing fire there should
        // leave the selection where it is.
        Phone.select(Phone.RIGHT, 1);
        GameCanvas.instance.keyPressed(Phone.FIRE);
        Phone.frames(4);
        GameCanvas.instance.keyReleased(Phone.FIRE);
        Phone.state(12);
        assertEquals("a locked stage refuses", 1, MenuScreen.selectedOption);
        Phone.select(Phone.LEFT, 0);
        Phone.press(Phone.FIRE, 7);
        Actor player = MenuScreen.player;
        assertEquals(0, player.speed);
        Phone.waitFor(() -> player.speed == 3072);

        // hiding the window pauses the stage, showing it keeps the pause until Continue
        Phone.frames(5);
        Phone.run(() -> GameCanvas.instance.hideNotify());
        Phone.state(13);
        int progress = player.progress;
        Phone.run(() -> GameCanvas.instance.showNotify());
        Phone.frames(5);
        // While paused the state stays 13 and the player does not move, even after the window is
        // shown again.
        assertEquals(13, MenuScreen.currentState);
        assertEquals(progress, player.progress);
        Phone.press(Phone.FIRE, 7);
        // Progress is counted as whole sections plus the offset, so moving into a new section
        // still counts as going forward.
        assertTrue(player.entryIndex * Actor.SECTION + player.progress > progress);

        // right at the crossing, then the one way up, then the goal
        Phone.press(Phone.RIGHT, () -> player.pendingTurn);
        Phone.waitFor(() -> player.entry == 1);
        Phone.waitFor(() -> player.entry == 3);
        Phone.state(14);
        assertTrue(player.finished);
        assertEquals(1, player.lives);
        assertEquals(3, MenuScreen.ending);

        Phone.press(Phone.FIRE, () -> MenuScreen.repeatCount >= 2);
        Phone.waitFor(() -> MenuScreen.repeatCount == 4);
        // Integer division drops leftover time, so a target of 30000 and a time of 27450 give 2550
        // / 100 * 100 = 2500, before adding the pickup and bonus points.
        int expected = (MenuScreen.stageTargets[0] - player.time) / 100 * 100 + player.pickups * 10 + player.bonuses * 50;
        assertEquals(expected, MenuScreen.playerScore);
        assertTrue(player.pickups > 0 && player.bonuses > 0);
        Phone.press(Phone.FIRE, 19);
        assertFalse(MenuScreen.stageLocked[1]);

        Phone.press(Phone.FIRE, 16);
        int place = MenuScreen.playerNamePos;
        assertEquals(MenuScreen.playerScore, MenuScreen.highScores[0][place]);
        // Pressing '2' once gives A and twice gives B; '3' then adds D, and the right soft key
        // deletes it.
        Phone.press('2', () -> "A".equals(MenuScreen.playerName.toString()));
        Phone.press('2', () -> "B".equals(MenuScreen.playerName.toString()));
        Phone.press('3', () -> "BD".equals(MenuScreen.playerName.toString()));
        Phone.press(Phone.RIGHT_SOFT, () -> "B".equals(MenuScreen.playerName.toString()));
        Phone.press(Phone.LEFT_SOFT, 15);
        assertEquals(0, MenuScreen.selectedOption);
        // The name goes into the same slot where the score was placed.
        assertEquals("B", MenuScreen.highScoreNames[0][place]);
        assertEquals("B", MenuScreen.lastPlayerName);
        Phone.press(Phone.FIRE, 4);
    }
}
