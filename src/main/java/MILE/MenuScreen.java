/*
 * Runs the whole front end and game loop as one static state machine on a 128×160 screen: language
 * choice, splash screens, menus, the race, results, name entry and high scores. setState runs the
 * leaving actions of the state just left (prevStates[0]) and then the entering actions of the new
 * state; both lean on the transitions table and on repeatCount, which counts back-to-back entries
 * into the same state. render is called once per frame: it first fires any timed transition, then
 * reads keys, repaints the background if stateDrawn is false, and dispatches to the state's draw
 * method. loadResources and unloadResources keep the loadedGroups bitmask in step with sprites,
 * sounds and fonts; loadResources switches briefly to state -4 so that repaints show a loading
 * bar. save and load write and read progress, settings and high scores in one fixed field order.
 */
package MILE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Every member is static, so all methods share one set of menu, game and loading state.
 */
final class MenuScreen {

	// Per state: [0] state to follow automatically, [1] state for the back key,
	// [2..] state chosen by each menu option.
	static final byte[][] transitions = new byte[][] {
		{ 2, -1, 2 },
		{ 3, -1, 3 },
		{ 2, -1, 1 },
		{ 3, -1, 4, 4 },
		{ 8, 9, 18, 15, 5, 11, 9 },
		{ 5, 4, -1 },
		{ 6, 11, -1 },
		{ 7, -1, 7 },
		{ 8, -1, 8 },
		{ 4, 4, 4, -2 },
		{ 10, -1, 10 },
		{ 4, 4, 11, 11, 17, 6 },
		{ 4, 4, 7, 7, 7, 7 },
		{ 7, 7, 7, 4 },
		{ 14, -1, 14 },
		{ 15, 4, 15, 15, 15, 15 },
		{ 15, -1, 16 },
		{ 17, 11, 11, 11 },
		{ 4, 4, 12 },
		{ 16, -1, 16 }
	};

	/**
	 * Starts at -1 and is -4 while loadResources runs; -2 is the quit state.
	 */
	static int currentState = -1;
	/**
	 * Target for the timed transition that render fires once delayEnd is reached; setState fills
	 * it from column 0 of each state it enters.
	 */
	static int nextState = -1;
	/**
	 * Most recent previous state at index 0. It shifts only when the state changes, so repeated
	 * entries into one state leave the history alone.
	 */
	static int[] prevStates = new int[] { -1, -1, -1, -1 };
	static int[] prevStateCommands = new int[] { 0, 0, 0, 0 };
	/**
	 * Zero on the first entry into a state, then one more for each call that enters the same state
	 * again; results and splash states use it as a step counter.
	 */
	static int repeatCount = 0;
	/**
	 * Number of selectable rows, taken as the transitions row length minus 2; the language grid
	 * and paged text override it.
	 */
	static int optionCount = 0;
	/**
	 * GameCanvas frame number at which render moves to nextState; -1 or 0 means no pending timer.
	 */
	static int delayEnd = 0;
	/**
	 * Highlighted row. The same field holds the page index in states 5 and 6 and the stage index
	 * on the stage list and high score pages.
	 */
	static int selectedOption = 0;

	/**
	 * Source for randomRange.
	 */
	static Random rand = new Random();

	/**
	 * Time in milliseconds of the last name-entry key, used for the one-second multi-tap timeout;
	 * -1 when no timer runs.
	 */
	static long lastKeyPressTime = -1L;
	/**
	 * Key code of the last letter key; a repeat of the same code cycles letters instead of adding
	 * one. -1 and -2 both force the next press to start a new letter.
	 */
	static int lastKeyPressed = -1;
	/**
	 * Index into the letterCodes row of the key being tapped.
	 */
	static int currentLetter = 0;
	/**
	 * True while the name is still the suggested one, so the first delete clears the whole name
	 * instead of one character.
	 */
	static boolean isDeleting = false;

	/**
	 * Name being typed; updateKeyInput keeps it at three characters or fewer.
	 */
	static StringBuffer playerName = new StringBuffer(4);
	/**
	 * Becomes true on the first key handled during name entry; until then the suggested name
	 * blinks.
	 */
	static boolean playerNameEntered = false;
	/**
	 * Row in the current stage's high score table where the new score was inserted, or -1 when no
	 * score was placed.
	 */
	static int playerNamePos = -1;
	/**
	 * Total computed on the results screen and passed to insertHighScore.
	 */
	static int playerScore = 0;
	/**
	 * Suggested name for the next entry and the name written into a new high score row until the
	 * typed one replaces it.
	 */
	static String lastPlayerName = "ACE";
	/**
	 * Cleared whenever the screen needs a full repaint; render redraws the background only while
	 * it is false.
	 */
	static boolean stateDrawn = false;
	/**
	 * 0 makes steering keys depend on the player's direction; 1 always maps the left and right
	 * keys to turning left and right.
	 */
	static int controlMode = 0;

	/**
	 * Font used by drawString, drawText and textWidth; several draw methods switch it before
	 * drawing.
	 */
	static Font currentFont;
	/**
	 * smallFont is used for menus and softkeys, menuFont for boxed text, hudFont for the in-game
	 * display; hudFont is null until group 4 is loaded.
	 */
	static Font smallFont;
	static Font hudFont;
	static Font menuFont;

	/**
	 * One row per stage with four names; resetData copies these rows so the defaults themselves
	 * are not changed.
	 */
	static final String[][] highScoreNamesDefaults =
	{
	{ "DON", "RAP", "LEO", "MIC" },
	{ "RAP", "DON", "MIC", "LEO" },
	{ "LEO", "DON", "MIC", "RAP" },
	{ "MIC", "DON", "LEO", "RAP" } };

	/**
	 * Created by resetData and then overwritten in place by load, which relies on their sizes.
	 */
	static String[][] highScoreNames = null;
	static short[][] highScores = null;
	/**
	 * Set the first time the last stage (index 3) is completed; saved with the other progress.
	 */
	static boolean bonusStageUnlocked = false;
	/**
	 * Rows are in descending order, which insertHighScore assumes when it looks for the first
	 * entry not above the new score.
	 */
	static final short[][] highScoreDefaults =
	{
	{ 1000, 800, 600, 400 },
	{ 1100, 900, 700, 500 },
	{ 1200, 1000, 800, 600 },
	{ 1500, 1300, 1100, 900 } };

	/**
	 * Time limit per stage, in the same units as player.time (tenths of a second as shown by
	 * appendTime): 500 shows as 0:50 on the HUD.
	 */
	static final short[] stageTargets =
	{
	500,
	500,
	700,
	900 };

	/**
	 * Stage 0 starts open; entering state 19 unlocks the next stage. resetData replaces this array
	 * and load fills it.
	 */
	static boolean[] stageLocked =
	{
	false,
	true,
	true,
	true };

	/**
	 * Indexed the same as GameTables.imagePaths; a null slot means that image is not loaded.
	 */
	static Bitmap[] sprites = new Bitmap[GameTables.imagePaths.length];

	/**
	 * Slot 0 is the looping menu music; slots 1 to 4 are loaded with group 4.
	 */
	static SoundPlayer[] sounds = new SoundPlayer[GameTables.soundPaths.length];

	/**
	 * Whether the menu loop should be playing, so handleCommand can restart it on resume.
	 */
	static boolean soundActive = false;

	/**
	 * Four actors created by init; updateGame updates and draws each non-null one every frame.
	 */
	static Actor[] players;

	/**
	 * Same object as players[0].
	 */
	static Actor player;

	/**
	 * Set on the first results step: 1 when lives ran out, 2 when the time limit was used up, 3
	 * otherwise; only 3 goes on to the score tally.
	 */
	static int ending = 0;

	/**
	 * Index 0 to 3 into every per-stage table.
	 */
	static int stage = 0;

	/**
	 * Progress of the current load in roughly percent; drawLoadingBar scales it to pixels.
	 */
	static int currentLoad = 0;

	/**
	 * Bitmask of loaded content: 1, 2, 4 and 8 are image groups with their sounds and fonts, 0x20
	 * is the current stage's map and level.
	 */
	static int loadedGroups = 0;

	/**
	 * Progress added per loaded image, 100 divided by the number of steps counted for the load.
	 */
	static int loadStep = 0;

	/**
	 * Frames left in the start countdown; steering is locked until it reaches zero.
	 */
	static int countdown = 0;

	/**
	 * Left edge of menu text, reset to 32 on every state change and pulled left when the widest
	 * label would pass the 128-pixel edge.
	 */
	static int menuX = 32;

	/**
	 * Counts render calls; timing and blinking use GameCanvas.frameCount instead.
	 */
	static int frameCount = 0;

	/**
	 * Offset of the language flag grid, moved 4 pixels per frame towards the selected flag.
	 */
	static int scrollX = 0;
	static int scrollY = 0;

	/**
	 * True while drawResults repaints step 2 during step 4, so the repaint does not advance the
	 * state again.
	 */
	static boolean redrawing = false;

	// Ten popups of four ints each: x, y, sprite rectangle, age.
	static int[] popups = new int[40];

	/**
	 * Next popup slot; wraps after 10 and overwrites the oldest popup.
	 */
	static int popupIndex = 0;

	/**
	 * -1 is ignored and -3 returns to the most recent previous state. Several branches call
	 * setState again and return early, which skips the final reset of selectedOption.
	 */
	static final void setState(int next) {
		if (next == -1) {
			return;
		}

		stateDrawn = false;

		// Taken from the target's row before any recursion, so a delay set later during entry
		// leads to column 0 of this state; negative targets have no row.
		if (next >= 0 && transitions[next][0] >= 0) {
			nextState = transitions[next][0];
		}
		// Entering any state cancels a pending timer; entry branches that want a delay set it
		// again below.
		delayEnd = -1;
		playerNameEntered = false;
		if (next == -3) {
			setState(prevStates[0]);
			return;
		}
		// Example: in state 15, setState(15) shifts 15 into prevStates[0] and repeatCount becomes
		// 1; a second setState(15) finds prevStates[0] already 15, skips the shift, and
		// repeatCount becomes 2.
		if (prevStates[0] != currentState) {
			System.arraycopy(prevStates, 0, prevStates, 1, prevStates.length - 1);
			System.arraycopy(prevStateCommands, 0, prevStateCommands, 1, prevStateCommands.length - 1);
			prevStates[0] = currentState;
		}

		currentState = next;

		repeatCount = currentState == prevStates[0] ? repeatCount + 1 : 0;

		// Negative states such as -2 have no transitions row.
		if (currentState >= 0) {
			optionCount = transitions[currentState].length - 2;
		}
		menuX = 32;

		// Leaving actions use selectedOption as it stood in the state being left, since the reset
		// happens only at the end.
		switch (prevStates[0]) {
		case 0:
			// The chosen flag picks the language. loadDictionary returns at once if a dictionary
			// is already loaded.
			Strings.language = Strings.LANGUAGE_INDEX[selectedOption];
			loadDictionary();

			GameCanvas.saveRecordStore("tmntff");
			break;
		case 1:
			// repeatCount already counts the new state here, so this is 1 only when state 1 was
			// entered again straight after itself.
			if (repeatCount == 1) {
				unloadResources(1);
			}
			break;
		case 3:
			switch (selectedOption) {
			case 0:
				GameCanvas.effectsEnabled = false;
				break;
			case 1:
				GameCanvas.effectsEnabled = true;
				break;
			default:
				break;
			}

			GameCanvas.saveRecordStore("tmntff");
			break;
		// Every exit from play, including the pause menu, frees the game group; entering state 7
		// loads it again.
		case 7:
			GameCanvas.resetKeys();
			unloadResources(4);
			loadResources(2);
			break;
		case 11:
			// Toggling a setting re-enters state 11, so saving waits until the player leaves the
			// screen.
			if (currentState != 11) {
				GameCanvas.saveRecordStore("tmntff");
			}
			break;
		case 12:
			// selectedOption is -1 when the stage intro of state 18 was showing.
			if (selectedOption == -1) {
				selectedOption = 0;
			}
			if (currentState == 4) {
				break;
			}
			// A locked stage sends the player back to the stage list with the same stage showing,
			// and returning here skips the entry actions of the game state.
			if (stageLocked[selectedOption]) {
				int storedOption = selectedOption;
				setState(12);
				selectedOption = storedOption;
				return;
			}
			stage = selectedOption;
			break;
		case 15:
			// Every option on the high score screen re-enters state 15.
			if (currentState == 15) {
				if (repeatCount == 0) {
					selectedOption = stage;
					return;
				}
				// After name entry, the first confirm on the score page leads on to the main menu.
				if (repeatCount == 1 && prevStates[1] == 16) {
					setState(4);
				}
			}
			break;
		case 16:
			// Fills the row that insertHighScore reserved and keeps the name as the next
			// suggestion.
			if (playerNamePos != -1) {
				lastPlayerName = playerName.toString();
				highScoreNames[stage][playerNamePos] = lastPlayerName;

				GameCanvas.saveRecordStore("tmntff");
			}
			break;
		case 17:
			// Option 1 of the reset question wipes progress and scores.
			if (selectedOption == 1) {
				resetData();

				GameCanvas.saveRecordStore("tmntff");
			}
			break;
		default:
			break;
		}

		// Entering actions for the new state.
		switch (currentState) {
		case -2:
			// Quit: saves, stops the music and tells the canvas to finish the frame and stop.
			GameCanvas.saveRecordStore("tmntff");

			GameCanvas.stopSound(sounds[0]);

			GameCanvas.frameDone = true;
			GameCanvas.quit = true;

			break;
		case 0:
			// The flag screen appears only when there is more than one language; otherwise the
			// state moves straight on to its automatic successor.
			if (Strings.LANGUAGE_INDEX != null && Strings.LANGUAGE_INDEX.length > 1) {
				selectedOption = Strings.language;
				optionCount = Strings.LANGUAGE_INDEX.length;
				break;
			}
			setState(transitions[0][0]);
			return;
		case 1:
			// Moves on to nextState (state 3) after 40 frames.
			delayEnd = GameCanvas.frameCount + 40;
			break;
		case 2:
			// Step 0 waits 40 frames. Column 0 of state 2 is 2 itself, so the timer re-enters
			// state 2, and that second entry (repeatCount 1) moves on to its option target, state
			// 1.
			switch (repeatCount) {
			case 0:
				delayEnd = GameCanvas.frameCount + 40;
				break;
			case 1:
				setState(transitions[currentState][2]);
				break;
			default:
				break;
			}
			break;
		case 3: {
			currentFont = smallFont;
			menuX = 32;
			// Example: with menuX 32 and a widest label of 100 pixels the right edge is 132, so
			// menuX drops by 132 − 128 + 1 (half of spacing 2) to 27.
			int width = Math.max(0, textWidth(16, 0));
			width = Math.max(width, textWidth(16, 1));
			if (menuX + width > 128) {
				menuX -= menuX + width - 128 + (currentFont.spacing >> 1);
			}
			// Frees group 1 and loads the menu group. The return keeps the preselected option
			// instead of resetting it to 0.
			unloadResources(1);
			loadResources(2);

			selectedOption = (GameCanvas.effectsEnabled ? 0 : 1);
			return;
		}
		case 4: {
			menuX = 46;

			loadResources(2);

			// Starts the menu loop once; soundActive stops it from restarting on every return to
			// the menu.
			if (!soundActive) {
				GameCanvas.playSound(sounds[0], -1);
				soundActive = true;
			}

			// The same five labels drawMainMenu draws.
			int width = Math.max(0, textWidth(9, 0));
			width = Math.max(width, textWidth(30, 0));
			width = Math.max(width, textWidth(18, 0));
			width = Math.max(width, textWidth(5, 0));
			width = Math.max(width, textWidth(6, 0));

			if (menuX + width > 128) {
				menuX -= menuX + width - 128 + (currentFont.spacing >> 1);
			}
			break;
		}
		case 5:
		case 6:
			// Built only on the first entry; the sections 29 (state 5) and 1 (state 6) are wrapped
			// into the scratch section 10.
			if (repeatCount == 0) {
				selectedOption = 0;
				int section = currentState == 6 ? 1 : 29;
				Strings.strings[10] = null;
				int width = GameTables.boxRectangle[0][2] - GameTables.boxRectangle[0][0];
				// Each source line is wrapped to the width of box 0; the wrapped lines land in
				// section 10, which the page count then reads.
				for (int i = 0; i < Strings.strings[section].length; i++) {
					Strings.wrapText(menuFont, section, i, 10, width, 9999, 23, true, true);
				}
				// eight lines per page
				optionCount = Strings.strings[10].length / 8 - 1;
				// Example: 20 wrapped lines give 20 / 8 − 1 = 1, and the remainder 4 adds a page,
				// so optionCount is 2 (pages 0 to 2, shown as 1 / 3). The return keeps page 0.
				if (Strings.strings[10].length % 8 > 0) {
					optionCount++;
				}
				return;
			}
			break;
		case 7:
			// 10 is groups 2 and 8 together; the menu assets and music give way to the game group
			// 4.
			GameCanvas.stopSound(sounds[0]);
			soundActive = false;
			unloadResources(10);
			loadResources(4);

			// Resuming from pause keeps the running level and loads the level only if its entries
			// are gone.
			if (prevStates[0] == 13) {
				if (Level.levelEntries == null) {
					Level.loadLevel(GameTables.sceneList[stage][0]);
				}
				return;
			}
			// First entry into a stage clears the 0x20 bit so loadResources reloads the map and
			// level for the stage chosen on the list.
			if (repeatCount == 0) {
				loadedGroups &= ~0x20;
				stage = selectedOption;
				loadResources(32);
			}

			// Positions carry eight fraction bits, so shifting by 8 gives pixels for the camera.
			Level.init();

			GameCanvas.cameraX = 4;
			GameCanvas.cameraY = -160;
			player.active = true;
			player.init();
			player.setAnimation(0, 1, 1);
			player.speed = 0;
			countdown = 40;
			Level.scrollCamera(player.posX >> 8, (player.posY >> 8) - 53, 1);

			break;
		case 9:
			// The question text is wrapped once, on the first entry.
			if (repeatCount == 0) {
				Strings.strings[10] = null;
				for (int i = 0; i < Strings.strings[42].length; i++) {
					Strings.wrapText(menuFont, 42, i, 10, GameTables.boxRectangle[3][2] - GameTables.boxRectangle[3][0], 9999, 23, true, true);
				}
			}
			break;
		case 11: {
			// Unlike the other menus, the full spacing (not half) is subtracted here.
			int width = Math.max(0, textWidth(16, 0));
			width = Math.max(width, textWidth(16, 1));
			width = Math.max(width, textWidth(44, 0));
			width = Math.max(width, textWidth(44, 1));
			width = Math.max(width, textWidth(38, 0));
			width = Math.max(width, textWidth(17, 0));
			width = Math.max(width, textWidth(7, 0));
			if (menuX + width > 128) {
				menuX -= menuX + width - 128 + currentFont.spacing;
			}

			// Confirming re-enters state 11, and the option picked is applied on that re-entry.
			// Control mode returns early so the cursor stays on its row.
			if (repeatCount > 0) {
				switch (selectedOption) {
				case 0:
					GameCanvas.effectsEnabled = !GameCanvas.effectsEnabled;
					if (!GameCanvas.effectsEnabled) {
						soundActive = false;
						GameCanvas.stopSound(sounds[0]);
						break;
					}
					soundActive = true;
					GameCanvas.playSound(sounds[0], -1);
					break;
				case 1:
					controlMode = controlMode == 0 ? 1 : 0;
					return;
				default:
					break;
				}
			}

			break;
		}
		case 14:
			// Results run as steps driven by repeatCount: step 0 writes the message, step 1 waits
			// for a key, step 2 leaves after a failure or shows the tally, step 3 waits 15 frames,
			// step 4 shows the total, step 5 goes to state 19.
			loadResources(8);
			switch (repeatCount) {
			case 0: {
				int width = GameTables.boxRectangle[3][2] - GameTables.boxRectangle[3][0];
				// Out of lives takes priority over the time check.
				if (player.lives <= 0) {
					ending = 1;
					Strings.wrapText(menuFont, 28, 0, 10, width, 9999, 23, true, false);
					Strings.newLine(10);
					Strings.wrapText(menuFont, 37, stage, 10, width, 9999, 23, true, true);
					break;
				}
				// A non-positive remainder means the whole time limit was used.
				if (stageTargets[stage] - player.time <= 0) {
					ending = 2;
					for (int i = 0; i < Strings.strings[49].length; i++) {
						Strings.wrapText(menuFont, 49, i, 10, width, 9999, 23, true, i != 0);
					}
					break;
				}
				ending = 3;
				Strings.wrapText(menuFont, 23, 0, 10, width, 9999, 23, true, false);
				Strings.newLine(10);
				Strings.wrapText(menuFont, 36, stage, 10, width, 9999, 23, true, true);
				break;
			}
			case 2:
				switch (ending) {
				case 1:
				case 2:
					setState(4);
					break;
				default:
					break;
				}
				break;
			// Re-enters state 14 after 15 frames, which makes step 4.
			case 3:
				delayEnd = GameCanvas.frameCount + 15;
				nextState = currentState;
				break;
			case 5:
				setState(19);
				break;
			default:
				break;
			}
			break;
		case 15:
			// Re-entries by confirm keep the page being viewed; arriving from name entry shows the
			// stage just played.
			loadResources(8);
			if (prevStates[0] == 15) {
				return;
			}
			if (prevStates[0] == 16) {
				selectedOption = stage;
				return;
			}
			break;
		case 16:
			// A score that does not reach the table skips name entry and goes back to the menu.
			if (repeatCount == 0) {
				playerNamePos = -1;
				if (!insertHighScore()) {
					setState(4);
					return;
				}
				// The suggested name is shown first; isDeleting lets one delete wipe it entirely.
				playerName.setLength(0);
				playerName.append(lastPlayerName);
				isDeleting = true;
				for (int i = 0; i < Strings.strings[32].length; i++) {
					Strings.wrapText(menuFont, 32, i, 10, 130, 9999, 23, true, i != 0);
				}
				return;
			}
			break;
		case 17:
			if (repeatCount == 0) {
				Strings.strings[10] = null;
				for (int i = 0; i < Strings.strings[39].length; i++) {
					Strings.wrapText(menuFont, 39, i, 10, GameTables.boxRectangle[3][2] - GameTables.boxRectangle[3][0], 9999, 23, true, true);
				}
			}
			break;
		case 18:
			// Builds the stage list texts once: the intro goes to section 10 and each stage's text
			// to sections 11 to 14.
			if (repeatCount == 0) {
				loadResources(8);
				// Ends at the number of open stages minus one, e.g. 1 with two stages open, which
				// picks the intro line.
				int unlockedIndex = -1;
				for (int i = 0; i < stageLocked.length; i++) {
					if (!stageLocked[i]) {
						unlockedIndex++;
					}
				}
				Strings.wrapText(menuFont, 19, Math.max(0, unlockedIndex), 10, GameTables.boxRectangle[3][2] - GameTables.boxRectangle[3][0], 9999, 23, true, false);
				for (int i = 0; i < 4; i++) {
					int locked = 0;
					if (stageLocked[i]) {
						locked = 1;
					}
					Strings.wrapText(menuFont, 19, 4 + i * 2 + locked, 11 + i, GameTables.boxRectangle[3][2] - GameTables.boxRectangle[3][0], 9999, 23, true, false);
				}
				return;
			}
			break;
		case 19:
			// First entry after a successful results screen.
			switch (repeatCount) {
			case 0: {
				int section = 48;
				// The last stage unlocks the bonus once; a repeat finish goes straight to name
				// entry.
				if (stage == 3) {
					if (bonusStageUnlocked) {
						setState(16);
						return;
					}
					bonusStageUnlocked = true;
				} else {
					// Clamped at 3, so an already open next stage also goes straight to name
					// entry.
					int nextStage = Math.min(stage + 1, stageLocked.length - 1);
					if (!stageLocked[nextStage]) {
						setState(16);
						return;
					}
					stageLocked[nextStage] = false;
					section = 47;
				}
				// The unlock is saved before the message is built.
				GameCanvas.saveRecordStore("tmntff");
				for (int i = 0; i < Strings.strings[section].length; i++) {
					Strings.wrapText(menuFont, section, i, 10, GameTables.boxRectangle[3][2] - GameTables.boxRectangle[3][0], 9999, 23, true, i != 0);
				}
				break;
			}
			default:
				break;
			}
			break;
		default:
			break;
		}

		// Reached only by branches that do not return early.
		selectedOption = 0;

	}

	/**
	 * Each key group is cleared from keysPressed once handled, so one press acts once even if
	 * called again in the same frame.
	 */
	static final void handleInput() {
		// Confirm takes the option target; an index past the end of the row falls back to the
		// first option, e.g. option 4 of state 4 reads transitions[4][6].
		if ((GameCanvas.keysPressed & 0x10010) != 0 || (GameCanvas.keysPressed & 0x20) != 0) {
			GameCanvas.keysPressed &= ~0x20;
			GameCanvas.keysPressed &= ~0x10010;

			if (selectedOption + 2 > transitions[currentState].length - 1) {
				setState(transitions[currentState][2]);
			} else {
				setState(transitions[currentState][selectedOption + 2]);
			}
		}
		// Back takes column 1; setState ignores -1, so states without a back target stay put.
		if ((GameCanvas.keysPressed & 0x40) != 0) {
			GameCanvas.keysPressed &= ~0x40;

			// Back is ignored while viewing scores after name entry.
			if (currentState == 15 && prevStates[0] == 16) {
				return;
			}
			setState(transitions[currentState][1]);
		}
		// Right or down moves the selection forward. Menus wrap to the first row; the paged texts
		// stop on the last page, since optionCount there is the last page index.
		if ((GameCanvas.keysPressed & 0x20008) != 0 || (GameCanvas.keysPressed & 0x80002) != 0) {
			GameCanvas.keysPressed &= ~0x20008;
			GameCanvas.keysPressed &= ~0x80002;

			selectedOption++;
			if (selectedOption >= optionCount) {
				if (currentState != 5 && currentState != 6) {
					selectedOption = 0;
				} else {
					selectedOption = optionCount;
				}
			}

			stateDrawn = false;
		}
		// Left or up moves back, wrapping to the last row in menus and stopping at page 0 in paged
		// texts.
		if ((GameCanvas.keysPressed & 0x8004) != 0 || (GameCanvas.keysPressed & 0x2001) != 0) {
			GameCanvas.keysPressed &= ~0x8004;
			GameCanvas.keysPressed &= ~0x2001;

			selectedOption--;
			if (selectedOption < 0) {
				if (currentState != 5 && currentState != 6) {
					selectedOption = optionCount - 1;
				} else {
					selectedOption = 0;
				}
			}

			stateDrawn = false;
		}
	}

	/**
	 * The frame's work runs in order: pending timer, input, background, state drawing, and the
	 * title image for some menus.
	 */
	static final void render() {
		short[] rect = null;
		frameCount++;

		// A fired timer changes state and ends this frame, so the new state draws from the next
		// frame.
		if (delayEnd > 0 && delayEnd <= GameCanvas.frameCount) {
			delayEnd = -1;

			setState(nextState);

			return;
		}

		// These states read keys themselves: the flag grid, the game and name entry.
		switch (currentState) {
		case 0:
		case 7:
		case 16:
			break;
		default:
			handleInput();

			break;
		}
		// The background is painted once per state change, not every frame.
		background: {
			if (!stateDrawn) {
				switch (currentState) {
				case -4:
					drawGradientBox(0, 0, 128, 160, -15570672, 0);
					stateDrawn = true;
					break background;
				// For these states the background is painted only on steps 0 and 2; on other steps
				// stateDrawn stays false.
				case -1:
				case 0:
				case 2:
				case 7:
				case 14:
					if (repeatCount != 0 && repeatCount != 2) {
						break background;
					}
					break;
				default:
					break;
				}
				// Without the menu images the gradient stands in as the background.
				if (sprites[1] == null) {
					drawGradientBox(0, 0, 128, 160, -15570672, 0);
				} else {
					rect = GameTables.screenRectangle[7];
					GameCanvas.drawImage(sprites[rect[4]], rect[5], rect[6]);
				}
				stateDrawn = true;
			}
		}
		switch (currentState) {
		case -4:
			drawLoadingBar();
			break;
		case 0:
			drawChooseLanguage();
			break;
		case 1: {
			if ((GameCanvas.keysPressed & 0x10010) != 0) {
				setState(4);
			}
			// Centred on the screen middle (64, 80) plus the rectangle's own offset.
			short[] logo = GameTables.screenRectangle[2];
			GameCanvas.drawImage(sprites[logo[4]], 64 - (logo[2] >> 1) + logo[5], 80 - (logo[3] >> 1) + logo[6]);

			break;
		}
		case 2:
			// Step 0 clears to white and centres rectangle 4.
			switch (repeatCount) {
			case 0:
				GameCanvas.fillRect(0, 0, 128, 160, 16777215);
				rect = GameTables.screenRectangle[4];
				break;
			default:
				break;
			}

			GameCanvas.drawSpriteRegion(sprites[rect[4]], 64 - (rect[2] >> 1), 80 - (rect[3] >> 1), rect[2], rect[3], rect[0],
					rect[1], 0);
			break;
		case 3:
			drawSoundQuestion();
			break;
		case 4:
			drawMainMenu();
			break;
		case 5:
		case 6:
			drawTextPages();
			break;
		case 7:
			updateGame();
			break;
		case 9:
		case 17:
			drawQuestion();
			break;
		case 11:
			drawSettings();
			break;
		case 12:
		case 18:
			drawStageList();
			break;
		case 13:
			drawPauseMenu();
			break;
		case 14:
			drawResults();
			break;
		case 15:
			drawHighScores();
			break;
		case 16:
			drawEnterName();
			break;
		case 19:
			drawMessage();
			break;
		default:
			break;
		}

		// Only menus not listed here, such as 1, 3, 4, 11 and 13, get the title image, centred at
		// the top; 9 and 17 are excluded too.
		switch (currentState) {
		case -4:
		case -1:
		case 0:
		case 2:
		case 5:
		case 6:
		case 7:
		case 12:
		case 14:
		case 15:
		case 16:
		case 18:
		case 19:
			return;
		default:
			if (currentState != 17) {
				if (currentState == 9) {
					return;
				}
				short[] title = GameTables.screenRectangle[3];
				GameCanvas.drawImage(sprites[title[4]], 64 - (title[2] >> 1), title[6]);
			}
			return;
		}
	}

	static final void drawMainMenu() {
		currentFont = smallFont;
		Font.align = 0;

		int textX = menuX;
		// Rows are 14 pixels apart starting at y 70, matching the labels measured when state 4 was
		// entered.
		drawCursor(textX, 70, selectedOption, 14, 16777215);
		Font.align = 0;
		drawString(9, 0, textX, 70);
		drawString(30, 0, textX, 84);
		drawString(18, 0, textX, 98);
		drawString(5, 0, textX, 112);
		drawString(6, 0, textX, 126);
		drawSoftkey(8, 21);
	}

	/**
	 * The pause menu uses section 22; any other state falls back to section 0.
	 */
	static final void drawPauseMenu() {
		Font.align = 0;
		int section = 0;
		if (currentState == 13) {
			section = 22;
		}
		drawCursor(32, 70, selectedOption, 14, 16777215);
		drawString(section, 0, 32, 70);
		drawString(section, 1, 32, 84);
		drawSoftkey(8, 7);
	}

	/**
	 * The first two rows show the current value of their setting.
	 */
	static final void drawSettings() {
		Font.align = 0;
		int textX = menuX;
		drawCursor(textX, 70, selectedOption, 14, 16777215);
		drawString(16, GameCanvas.effectsEnabled ? 0 : 1, textX, 70);
		drawString(44, controlMode == 0 ? 0 : 1, textX, 84);
		drawString(38, 0, textX, 98);
		drawString(17, 0, textX, 112);
		drawSoftkey(8, 7);
	}

	/**
	 * Shows page selectedOption of the wrapped section 10, eight lines per page, with a page
	 * counter at the bottom.
	 */
	static final void drawTextPages() {
		short[] box = GameTables.boxRectangle[0];
		short textX = box[0];
		drawBox(0);
		currentFont = menuFont;
		Font.align = 1;
		if (currentState == 5) {
			drawString(18, 0, 64, 14);
		} else {
			drawString(17, 0, 64, 14);
		}
		int y = 28;
		Font.align = 0;
		// The last page can be short: 20 lines on page 2 give min(4, 8) = 4.
		int lines = Math.min(Strings.strings[10].length - selectedOption * 8, 8);
		for (int i = 0; i < lines; i++) {
			int line = selectedOption * 8 + i;
			if (Strings.strings[10][line] != null) {
				GameCanvas.sBuffer.setLength(0);
				GameCanvas.sBuffer.append(Strings.strings[10][line]);
				GameCanvas.drawText(menuFont, textX, y);
				y += menuFont.lineHeight;
			}
		}
		// Arrows appear only when there is a page in that direction, e.g. page 0 of 3 reads "  1 /
		// 3 >".
		GameCanvas.sBuffer.setLength(0);
		if (selectedOption > 0) {
			GameCanvas.sBuffer.append("< ");
		} else {
			GameCanvas.sBuffer.append("  ");
		}
		GameCanvas.sBuffer.append(selectedOption + 1);
		GameCanvas.sBuffer.append(" / ");
		GameCanvas.sBuffer.append(optionCount + 1);
		if (selectedOption < optionCount) {
			GameCanvas.sBuffer.append(" >");
		} else {
			GameCanvas.sBuffer.append(" ");
		}
		Font.align = 1;
		GameCanvas.drawText(currentFont, 64, 121);
		drawSoftkey(-1, 7);
	}

	static final void drawEnterName() {
		String[] lines = Strings.strings[10];
		boolean wasEntered = playerNameEntered;
		int keys = GameCanvas.keysPressed;
		// Name entry reads keys here instead of in handleInput.
		updateKeyInput();
		// the first key press replaces the suggested name
		if (!wasEntered && playerNameEntered && (keys & 0x40) == 0) {
			// Replays the same key mask into the emptied name; lastKeyPressed is reset so it
			// becomes the first new letter. A delete press is excluded and acts on the suggested
			// name.
			playerName.setLength(0);
			GameCanvas.keysPressed = keys;
			lastKeyPressed = -1;
			updateKeyInput();
		}
		drawBanner(true, -1, 1);
		drawBox(1);
		short[] box = GameTables.boxRectangle[1];
		int y = box[1] + 4;
		Font.align = 1;
		currentFont = menuFont;
		for (int i = 0; i < lines.length; i++) {
			drawString(10, i, 64, y);
			y += currentFont.lineHeight + 1;
		}
		// One line below the text, but kept at least one line plus 2 pixels above the bottom of
		// box 1.
		int nameY = Math.min(box[1] + box[3] - (currentFont.lineHeight + 2), y + currentFont.lineHeight);
		// The name is always shown once typing started; before that it shows 4 of every 8 frames.
		if (playerNameEntered || !playerNameEntered && (GameCanvas.frameCount & 7) > 3) {
			GameCanvas.sBuffer.setLength(0);
			GameCanvas.sBuffer.append(playerName);
			GameCanvas.drawText(currentFont, 64, nameY);
		}
		// Right softkey: 34 while the suggested name can be cleared, 35 when there are characters
		// to delete, none otherwise.
		int rightKey = -1;
		if (isDeleting) {
			rightKey = 34;
		} else if (playerName.length() > 0) {
			rightKey = 35;
		}
		drawSoftkey(33, rightKey);
	}

	/**
	 * Returns false when the score is below every entry of the stage; otherwise reserves a row and
	 * sets playerNamePos.
	 */
	static final boolean insertHighScore() {
		String[] names = highScoreNames[stage];
		short[] scores = highScores[stage];
		// Rows are in descending order, so the first entry not above the score is the place; ties
		// go above the old score.
		for (int i = 0; i < scores.length; ++i) {
			if (scores[i] <= playerScore) {
				playerNamePos = i;

				// Shifts the lower rows down one and drops the last. Example: {1000, 800, 600,
				// 400} with 700 becomes {1000, 800, 700, 600}, with playerNamePos 2.
				if (i < scores.length - 1) {
					System.arraycopy(scores, i, scores, i + 1, scores.length - i - 1);
					System.arraycopy(names, i, names, i + 1, names.length - i - 1);
				}

				scores[i] = (short) playerScore;
				// Holds the suggested name until the name entered in state 16 replaces it.
				names[i] = lastPlayerName;

				return true;
			}
		}

		return false;
	}

	/**
	 * selectedOption chooses which stage's table is shown.
	 */
	static final void drawHighScores() {
		short[] banner = GameTables.screenRectangle[5];
		String[] names = highScoreNames[selectedOption];
		short[] scores = highScores[selectedOption];
		GameCanvas.fillRect(0, 0, 128, banner[3], 0);
		drawBanner(false, selectedOption, 0);
		drawBox(2);
		Font.align = 1;
		currentFont = menuFont;
		drawString(30, 0, 64, 56);
		int y = 56 + (currentFont.lineHeight + 2);
		// The arrows sit half the title width plus half a line height either side of centre.
		int arrowSpan = drawString(31, selectedOption + 1, 64, y) + currentFont.lineHeight;
		GameCanvas.sBuffer.setLength(0);
		GameCanvas.sBuffer.append("<");
		GameCanvas.drawText(currentFont, 64 - (arrowSpan >> 1), y);
		GameCanvas.sBuffer.setCharAt(0, '>');
		GameCanvas.drawText(currentFont, 64 + (arrowSpan >> 1), y);
		y += 14;
		// Names are right-aligned ending at x 50 and scores left-aligned from x 64, padded to five
		// digits; a hidden row still advances y.
		for (int i = 0; i < 4; i++) {
			// blink the freshly entered name
			if (prevStates[0] == 16 && stage == selectedOption && playerNamePos == i && (GameCanvas.frameCount & 7) > 3) {
				y += 14;
			} else {
				Font.align = 2;
				GameCanvas.sBuffer.setLength(0);
				GameCanvas.sBuffer.append(names[i]);
				GameCanvas.drawText(currentFont, 50, y);
				Font.align = 0;
				formatNumber(scores[i], 5);
				GameCanvas.drawText(currentFont, 64, y);
				y += 14;
			}
		}
		// After name entry the only softkey is confirm, matching the back key being ignored there.
		if (prevStates[0] == 16) {
			drawSoftkey(33, -1);
			return;
		}
		drawSoftkey(-1, 7);
	}

	/**
	 * Option 0 shows row 1 of section 16 and option 1 shows row 0.
	 */
	static final void drawSoundQuestion() {
		currentFont = smallFont;
		Font.align = 0;
		int textX = menuX;
		drawCursor(textX, 70, selectedOption, 14, 16777215);
		drawString(16, 1, textX, 70);
		drawString(16, 0, textX, 84);
		drawSoftkey(8, -1);
	}

	/**
	 * Box 6 with a title is used for the reset question (state 17), box 7 for state 9.
	 */
	static final void drawQuestion() {
		int boxIndex = currentState == 17 ? 6 : 7;
		short[] box = GameTables.boxRectangle[boxIndex];
		String[] lines = Strings.strings[10];
		short top = box[1];
		drawBox(boxIndex);
		Font.align = 1;
		currentFont = menuFont;
		if (currentState == 17) {
			drawString(38, 0, 64, top);
		}
		// Centres the lines in the box: half the box height minus half the text height, starting
		// one line above the box top.
		int y = top - currentFont.lineHeight + ((box[3] >> 1) - (lines.length * menuFont.lineHeight >> 1));
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				GameCanvas.sBuffer.setLength(0);
				GameCanvas.sBuffer.append(lines[i]);
				GameCanvas.drawText(menuFont, 64, y);
				y += menuFont.lineHeight;
			}
		}
		// The two answers from section 0 sit one line below the text; the cursor goes left of the
		// wider answer, centred at x 64.
		int optionY = y + menuFont.lineHeight;
		drawCursor(64 - (Math.max(drawString(0, 0, 64, optionY), drawString(0, 1, 64, optionY + menuFont.lineHeight)) >> 1), optionY,
				selectedOption, menuFont.lineHeight, 0);
		drawSoftkey(8, 7);
	}

	static final void drawLoadingBar() {
		// divideFixed gives 1.28 in 16.16 form (83886), so the bar is about 1.28 × currentLoad
		// pixels: 50 gives 63 and 100 gives 127, centred at x 64.
		int width = multiplyFixed(divideFixed(32768, 25600), currentLoad << 8) >> 8;
		GameCanvas.fillRect(64 - (width >> 1), 145, width, 15, 1273616);
	}

	/**
	 * Draws the language flags as a grid and moves the selection itself; keys are not cleared
	 * here.
	 */
	static final void drawChooseLanguage() {
		short[] flag = GameTables.screenRectangle[57];
		int columns = Strings.LANGUAGE_INDEX.length;
		int column = selectedOption;
		int row = 0;
		// More than three languages are laid out three per row.
		if (Strings.LANGUAGE_INDEX.length > 3) {
			columns = 3;
			column = selectedOption % 3;
			row = selectedOption / 3;
		}
		// The column and row used for scrolling were taken before this move, so scrolling follows
		// the selection one frame later.
		if ((GameCanvas.keysPressed & 0x8004) != 0) {
			selectedOption--;
			if (Strings.LANGUAGE_INDEX.length < 3) {
				if (selectedOption < 0) {
					selectedOption = columns - 1;
				}
			} else if (selectedOption < row * 3) {
				selectedOption = row * 3 + 2;
			}
		} else if ((GameCanvas.keysPressed & 0x20008) != 0) {
			selectedOption++;
			if (Strings.LANGUAGE_INDEX.length < 3) {
				if (selectedOption >= columns) {
					selectedOption = 0;
				}
			} else if (selectedOption > row * 3 + 2) {
				selectedOption = row * 3;
			}
		} else if ((GameCanvas.keysPressed & 0x80002) != 0) {
			if (Strings.LANGUAGE_INDEX.length < 3) {
				selectedOption++;
				if (selectedOption >= Strings.LANGUAGE_INDEX.length) {
					selectedOption = 0;
				}
			} else {
				// Down moves a full row and wraps past the end, e.g. with 7 languages index 5 goes
				// to 8, then 1.
				selectedOption += 3;
				if (selectedOption >= Strings.LANGUAGE_INDEX.length) {
					selectedOption -= Strings.LANGUAGE_INDEX.length;
				}
			}
		} else if ((GameCanvas.keysPressed & 0x2001) != 0) {
			if (Strings.LANGUAGE_INDEX.length < 3) {
				selectedOption--;
				if (selectedOption < 0) {
					selectedOption += Strings.LANGUAGE_INDEX.length - 1;
				}
			} else {
				selectedOption -= 3;
				if (selectedOption < 0) {
					selectedOption += Strings.LANGUAGE_INDEX.length;
				}
			}
		} else if ((GameCanvas.keysPressed & 0x10010) != 0) {
			// Confirm hands over to the shared menu handling, which stores the language when state
			// 0 is left.
			handleInput();
		}
		// scroll the flag grid towards the selected one
		int targetX = -(column * flag[2]) - (flag[2] >> 1);
		int targetY = -(row * flag[3]) - (flag[3] >> 1);
		// The target puts the selected flag's centre at the grid origin; scrolling moves 4 pixels
		// per frame towards it.
		if (scrollX < targetX) {
			scrollX += 4;
		}
		if (scrollX > targetX) {
			scrollX -= 4;
		}
		if (scrollY < targetY) {
			scrollY += 4;
		}
		if (scrollY > targetY) {
			scrollY -= 4;
		}
		GameCanvas.fillRect(0, 0, 128, 160, -15570672);
		for (int i = 0; i < Strings.LANGUAGE_INDEX.length; i++) {
			byte language = Strings.LANGUAGE_INDEX[i];
			// Flags are spaced one and a half flag widths apart horizontally and one height plus
			// half a width vertically.
			int x = GameCanvas.cameraX + (GameCanvas.screenWidth >> 1) + i % columns * (flag[2] + (flag[2] >> 1)) - (flag[2] >> 1) + scrollX;
			int y = GameCanvas.cameraY + (GameCanvas.screenHeight >> 1) + i / columns * (flag[3] + (flag[2] >> 1)) - (flag[3] >> 1) + scrollY;
			GameCanvas.fillRect(x, y, flag[2] + 2, flag[3] + 2, 0);
			// Each language's flag is taken from a strip at language × width.
			GameCanvas.drawSpriteRegion(sprites[flag[4]], x, y, flag[2], flag[3], language * flag[2], flag[1], 0);
			if (i == selectedOption) {
				GameCanvas.drawRect(x - 4, y - 4, flag[2] + 7, flag[3] + 7, 16777215);
			}
		}
	}

	/**
	 * Shows the intro in state 18 and one stage per page in state 12.
	 */
	static final void drawStageList() {
		// -1 selects the intro section 10 and the top banner; the value is put back to 0 before
		// returning.
		if (currentState == 18) {
			selectedOption = -1;
		}
		int section = selectedOption + 1;
		// Stage i reads section 11 + i, built when state 18 was entered.
		String[] lines = Strings.strings[10 + section];
		if (selectedOption < 0) {
			drawBanner(true, -1, 0);
		} else {
			drawBanner(false, selectedOption, 0);
		}
		short[] box = GameTables.boxRectangle[3];
		short top = box[1];
		int y = top + ((box[3] >> 1) - (lines.length * menuFont.lineHeight >> 1));
		drawBox(3);
		Font.align = 1;
		currentFont = menuFont;
		if (selectedOption >= 0) {
			int arrowSpan = drawString(31, selectedOption + 1, 64, box[1]) + currentFont.lineHeight;
			GameCanvas.sBuffer.setLength(0);
			GameCanvas.sBuffer.append("<");
			GameCanvas.drawText(currentFont, 64 - (arrowSpan >> 1), box[1]);
			GameCanvas.sBuffer.setCharAt(0, '>');
			GameCanvas.drawText(currentFont, 64 + (arrowSpan >> 1), box[1]);
		}
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				GameCanvas.sBuffer.setLength(0);
				GameCanvas.sBuffer.append(lines[i]);
				GameCanvas.drawText(menuFont, 64, y);
				y += menuFont.lineHeight;
			}
		}
		if (selectedOption >= 0 && stageLocked[selectedOption]) {
			short[] lock = GameTables.screenRectangle[6];
			int lockX = lock[2] >> 1;
			// The lock icon appears on the right for stages 1 and 3, otherwise at the left.
			if (selectedOption == 3 || selectedOption == 1) {
				lockX = 64 + lock[2];
			}
			if ((GameCanvas.frameCount & 7) > 3) {
				GameCanvas.drawSpriteRegion(sprites[lock[4]], lockX, lock[6], lock[2], lock[3], lock[0], lock[1], 0);
				// Forces a background repaint next frame so the blinking icon is erased again.
				stateDrawn = false;
			}
		}
		// The intro screen only offers confirm and back.
		if (currentState == 18) {
			selectedOption = 0;
			drawSoftkey(33, 7);
			return;
		}
		if (selectedOption >= 0) {
			if (stageLocked[selectedOption]) {
				drawSoftkey(-1, 7);
				return;
			}
			drawSoftkey(20, 7);
		}
	}

	static final void drawBox(int index) {
		short[] box;
		// A null box entry draws nothing.
		if ((box = GameTables.boxRectangle[index]) == null) {
			return;
		}
		short height = box[3];
		// The clip is reset to the full screen before drawing.
		GameCanvas.graphics.setClip(0, 0, 128, 160);
		// shadow first, then the box itself
		GameCanvas.graphics.translate(3, 3);
		GameCanvas.fillRect(box[0] - 2, box[1] - 2, box[2] + 5, height + 5, 0);
		GameCanvas.graphics.translate(-3, -3);
		GameCanvas.fillRect(box[0] - 2, box[1] - 2, box[2] + 5, height + 5, 16777215);
	}

	static final void drawBanner(boolean showTop, int portrait, int y) {
		short[] banner = GameTables.screenRectangle[5];
		int top = 0;
		// The top strip is drawn at y when y is positive, otherwise at 0.
		if (showTop) {
			if (y > 0) {
				top = y;
			}
			GameCanvas.fillRect(0, top, 128, banner[3], 0);
			GameCanvas.fillRect(0, top + 1, 128, banner[3] - 2, 1273616);
			GameCanvas.drawSpriteRegion(sprites[banner[4]], 0, top, banner[2], banner[3], banner[0], banner[1], 0);
		}
		// The portrait strip sits at the bottom for negative y, the top for y 0, and at y for
		// positive y.
		if (portrait != -1) {
			int x = 0;
			int bottom = 160 - banner[3];
			if (y == 0) {
				bottom = 0;
			} else if (y > 0) {
				bottom = y;
			}
			// Even portraits are right-aligned.
			if (portrait % 2 == 0) {
				x = 128 - banner[2];
			}
			GameCanvas.fillRect(0, bottom, 128, banner[3], 0);
			GameCanvas.fillRect(0, bottom + 1, 128, banner[3] - 2, 1273616);
			// Portrait rows follow the banner art in the image, so portrait 2 is read at banner[1]
			// + 3 × height.
			GameCanvas.drawSpriteRegion(sprites[banner[4]], x, bottom, banner[2], banner[3], banner[0], banner[1] + banner[3] * (portrait + 1), 0);
		}
	}

	static final void drawMessage() {
		short[] box = GameTables.boxRectangle[5];
		GameCanvas.fillRect(0, 0, 128, 160, -2013244160);
		drawBanner(true, -1, 1);
		drawBox(5);
		Font.align = 1;
		currentFont = menuFont;
		// The height counts two more lines than the text has.
		int count = Strings.strings[10].length + 2;
		int strHeight = count * currentFont.lineHeight;
		drawTextLines(10, 64, box[1] + (box[3] >> 1) - (strHeight >> 1));
		drawSoftkey(33, -1);
	}

	static final void drawResults() {
		short[] box = GameTables.boxRectangle[5];

		// Steps match the results steps set by setState.
		switch (repeatCount) {
		case 0: {
			if (ending == 2) {
				drawBanner(true, -1, 1);
			} else {
				drawBanner(false, stage, 1);
			}
			drawBox(5);
			Font.align = 1;
			currentFont = menuFont;
			int strHeight = Strings.strings[10].length * currentFont.lineHeight;
			drawTextLines(10, 64, box[1] + (box[3] >> 1) - (strHeight >> 1));
			drawSoftkey(33, -1);

			// Re-entering at once makes step 1, which draws nothing and waits for a key.
			setState(currentState);
			return;
		}
		case 1:
			return;
		case 2: {
			drawBanner(true, -1, 1);
			drawBox(5);
			currentFont = menuFont;
			int y = box[1] + 4;
			Font.align = 1;
			drawString(43, 0, 64, y);
			y += currentFont.lineHeight + 3;
			Font.align = 2;
			drawString(24, 0, 72, y);
			Font.align = 1;
			drawText(":", 76, y);
			// Example: target 700 and time 450 give 2 × 100 = 200 points; an overrun gives 0.
			int timeBonus = Math.max(0, (stageTargets[stage] - player.time) / 100);
			GameCanvas.sBuffer.setLength(0);
			GameCanvas.sBuffer.append(timeBonus);
			GameCanvas.sBuffer.append(" X 100");
			Font.align = 0;
			GameCanvas.drawText(currentFont, 80, y);
			y += currentFont.lineHeight + 3;
			Font.align = 2;
			drawString(25, 0, 72, y);
			Font.align = 1;
			drawText(":", 76, y);
			Font.align = 0;
			GameCanvas.sBuffer.setLength(0);
			GameCanvas.sBuffer.append(player.pickups);
			GameCanvas.sBuffer.append(" X 10");
			GameCanvas.drawText(currentFont, 80, y);
			y += currentFont.lineHeight + 3;
			Font.align = 2;
			drawString(26, 0, 72, y);
			Font.align = 1;
			drawText(":", 76, y);
			Font.align = 0;
			GameCanvas.sBuffer.setLength(0);
			GameCanvas.sBuffer.append(player.bonuses);
			GameCanvas.sBuffer.append(" X 50");
			GameCanvas.drawText(currentFont, 80, y);
			// Advances to step 3, the 15-frame wait, unless this is the repaint from step 4.
			if (!redrawing) {
				setState(currentState);
			}
			// Recomputed on every draw of step 2 from the three tally rows.
			playerScore = 0;
			playerScore += timeBonus * 100;
			playerScore += player.pickups * 10;
			playerScore += player.bonuses * 50;
			return;
		}
		case 3:
			return;
		case 4: {
			// repaint the score lines of step 2, then add the total below them
			repeatCount = 2;
			// render draws step 2 again while redrawing stops it from advancing; the step is then
			// restored.
			stateDrawn = false;
			redrawing = true;
			render();
			repeatCount = 4;
			redrawing = false;
			// Fifth row below the title, leaving one blank row under the three tally rows.
			int y = box[1] + 4 + (currentFont.lineHeight + 3) * 5;
			Font.align = 2;
			drawString(27, 0, 72, y);
			Font.align = 1;
			drawText(":", 76, y);
			Font.align = 0;
			drawText(Integer.toString(playerScore), 80, y);
			drawSoftkey(33, -1);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Starts a popup at the player's pixel position with a sprite chosen by type; age 1 marks the
	 * slot as in use.
	 */
	static final void addPopup(int type) {
		popups[popupIndex * 4 + 0] = player.posX >> 8;
		popups[popupIndex * 4 + 1] = player.posY >> 8;
		int frame;
		// Type 25 uses rectangle 60, type 27 uses 59, any other type uses 58.
		switch (type) {
		case 25:
			frame = 60;
			break;
		case 27:
			frame = 59;
			break;
		default:
			frame = 58;
			break;
		}
		popups[popupIndex * 4 + 2] = frame;
		popups[popupIndex * 4 + 3] = 1;
		popupIndex++;
		// Ten slots; the eleventh popup overwrites the first.
		if (popupIndex >= 10) {
			popupIndex = 0;
		}
	}

	static final void drawPopups() {
		for (int i = 0; i < 10; i++) {
			if (popups[i * 4 + 3] != 0) {
				short[] rect = GameTables.screenRectangle[popups[i * 4 + 2]];
				GameCanvas.drawSpriteTransformed(sprites[rect[4]], popups[i * 4 + 0] - rect[5], popups[i * 4 + 1] - rect[6], rect[2], rect[3], rect[0], rect[1], 0);
				// Each frame a popup rises 20 pixels and ages by one.
				popups[i * 4 + 1] -= 20;
				popups[i * 4 + 3]++;
				// Age runs from 1 to 9 while drawn, so a popup shows for 9 frames.
				if (popups[i * 4 + 3] >= 10) {
					popups[i * 4 + 3] = 0;
				}
			}
		}
	}

	/**
	 * Reads game keys, checks for the finish, then draws the world, HUD and countdown.
	 */
	static final void updateGame() {
		// Back pauses the game.
		if ((GameCanvas.keysPressed & 0x40) != 0) {
			setState(13);
			return;
		}
		// Steering and actions are locked while the countdown runs.
		if (countdown <= 0) {
			player.beginFrame();
			if ((GameCanvas.keysPressed & 0x10010) != 0) {
				player.triggerAt(player.posX, player.posY);
			}
			// In mode 0, directions 0 and 2 steer with left and right, direction 1 with up (left)
			// and down (right), and direction 3 the other way round.
			if (controlMode == 0) {
				// steering keys follow the player's direction
				switch (player.direction) {
				case 0:
				case 2:
					if ((GameCanvas.keysPressed & 0x8004) != 0) {
						player.turnLeft();
					}
					if ((GameCanvas.keysPressed & 0x20008) != 0) {
						player.turnRight();
					}
					break;
				case 1:
					if ((GameCanvas.keysPressed & 0x2001) != 0) {
						player.turnLeft();
					}
					if ((GameCanvas.keysPressed & 0x80002) != 0) {
						player.turnRight();
					}
					break;
				case 3:
					if ((GameCanvas.keysPressed & 0x80002) != 0) {
						player.turnLeft();
					}
					if ((GameCanvas.keysPressed & 0x2001) != 0) {
						player.turnRight();
					}
					break;
				default:
					break;
				}
			} else if (controlMode == 1) {
				if ((GameCanvas.keysPressed & 0x8004) != 0) {
					player.turnLeft();
				}
				if ((GameCanvas.keysPressed & 0x20008) != 0) {
					player.turnRight();
				}
			}
			// The results screen opens only once the player has finished and come to a stop.
			if (player.finished && player.speed == 0) {
				setState(14);
				return;
			}
		}
		// The whole frame is redrawn each time.
		GameCanvas.fillRect(0, 0, 128, 160, 0);
		Level.centerCamera();
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				players[i].update(2, true);
				players[i].draw();
			}
		}
		Level.updateActors();
		Level.drawOverlays();
		drawPopups();
		drawHud();
		if (countdown > 0) {
			// Countdown 40 to 30 shows rectangle 50, 29 to 20 shows 51, 19 to 10 shows 52 and 9 to
			// 1 shows 53.
			int digit = 3 - Math.min(countdown / 10, 3);
			short[] rect = GameTables.screenRectangle[50 + digit];
			int x = 64 - (rect[2] >> 1);
			int y = 80 - (rect[3] >> 1);
			GameCanvas.drawSpriteRegion(sprites[rect[4]], x, y, rect[2], rect[3], rect[0], rect[1], 0);
			countdown--;
			// The race starts when the countdown ends.
			if (countdown <= 0) {
				player.speed = 3072;
			}
		}
	}

	static final void drawHud() {
		// Nothing is drawn until group 4 has loaded the HUD font.
		if (hudFont == null) {
			return;
		}
		short[] rect = GameTables.screenRectangle[54];
		GameCanvas.drawSpriteRegion(sprites[rect[4]], 0, 0, rect[2], rect[3], rect[0], rect[1], 0);
		// One icon per remaining life, from rectangles 38 upwards.
		for (int i = 0; i < player.lives; i++) {
			short[] life = GameTables.screenRectangle[38 + i];
			GameCanvas.drawSpriteRegion(sprites[life[4]], life[5], life[6], life[2], life[3], life[0], life[1], 0);
		}
		drawHints();
		Font.align = 0;
		GameCanvas.sBuffer.setLength(0);
		int timeY = 160 - hudFont.lineHeight - 3;
		// Can go negative after the limit; the display clamps it to zero.
		int timeLeft = stageTargets[stage] - player.time;
		appendTime(Math.max(0, timeLeft));
		// The time blinks while player.timeFlash is positive.
		if (player.timeFlash <= 0 || (GameCanvas.frameCount & 7) <= 3) {
			GameCanvas.drawText(hudFont, 3, timeY);
		}
		int countY = timeY - (hudFont.lineHeight << 1);
		// Warning 66 shows while the time left is between a third of the limit and 50 less, e.g.
		// 300 down to 250 for a limit of 900; warning 65 shows from 0 down to −50.
		if (timeLeft <= stageTargets[stage] / 3 && timeLeft >= stageTargets[stage] / 3 - 50) {
			short[] warning = GameTables.screenRectangle[66];
			if ((GameCanvas.frameCount & 7) >= 3) {
				GameCanvas.drawSpriteRegion(sprites[warning[4]], 128 - warning[2] - warning[5], 160 - warning[3] - warning[6], warning[2], warning[3],
						warning[0], warning[1], 0);
			}
		} else if (timeLeft <= 0 && timeLeft >= -50) {
			short[] warning = GameTables.screenRectangle[65];
			if ((GameCanvas.frameCount & 7) >= 3) {
				GameCanvas.drawSpriteRegion(sprites[warning[4]], 128 - warning[2] - warning[5], 160 - warning[3] - warning[6], warning[2], warning[3],
						warning[0], warning[1], 0);
			}
		}
		short[] icon = GameTables.screenRectangle[9];
		short iconX = icon[5];
		GameCanvas.drawSpriteRegion(sprites[icon[4]], iconX, countY, icon[2], icon[3], icon[0], icon[1], 0);
		int countX = iconX + icon[2];
		Font.align = 0;
		GameCanvas.sBuffer.setLength(0);
		// The item count is drawn two lines above the time, right of its icon.
		GameCanvas.sBuffer.append('x');
		GameCanvas.sBuffer.append(player.itemCount);
		GameCanvas.drawText(hudFont, countX, countY);
		short[] frame = GameTables.screenRectangle[56];
		GameCanvas.drawSpriteRegion(sprites[frame[4]], 128 + frame[5], 160 + frame[6], frame[2], frame[3], frame[0], frame[1], 0);
	}

	static final void drawHints() {
		// Hints appear only while the level reports a block and the player is not busy.
		if (Level.blocked && !player.busy) {
			short[] anchor = GameTables.screenRectangle[45];
			int x = anchor[0] - (anchor[2] >> 1);
			short y = anchor[1];
			if (Level.exitFlags[0]) {
				short[] hint = GameTables.screenRectangle[61];
				GameCanvas.drawSpriteRegion(sprites[hint[4]], x + hint[5], y + hint[6], hint[2], hint[3], hint[0], hint[1], hint[7]);
			}
			if (Level.exitFlags[1]) {
				short[] hint = GameTables.screenRectangle[62];
				GameCanvas.drawSpriteRegion(sprites[hint[4]], x + hint[5], y + hint[6], hint[2], hint[3], hint[0], hint[1], hint[7]);
			}
			if (Level.exitFlags[3]) {
				short[] hint = GameTables.screenRectangle[64];
				GameCanvas.drawSpriteRegion(sprites[hint[4]], x + hint[5], y + hint[6], hint[2], hint[3], hint[0], hint[1], hint[7]);
			}
			// -9 means no hint; other values select rectangle 46 + hintIndex.
			if (player.hintIndex != -9) {
				short[] hint = GameTables.screenRectangle[46 + player.hintIndex];
				GameCanvas.drawSpriteRegion(sprites[hint[4]], x + hint[5], y + hint[6], hint[2], hint[3], hint[0], hint[1], hint[7]);
			}
		}
	}

	// Appends a time given in tenths of a second as m:ss.
	static final void appendTime(int time) {
		int minutes = time / 600;
		GameCanvas.sBuffer.append(minutes);
		GameCanvas.sBuffer.append(':');
		// Example: 1234 tenths gives 2, then 12 % 6 = 0 and 123 % 10 = 3, so "2:03".
		GameCanvas.sBuffer.append(time / 100 % 6);
		GameCanvas.sBuffer.append(time / 10 % 10);
	}

	/**
	 * Pads with leading zeros, e.g. 800 with 5 digits becomes "00800"; longer numbers are left as
	 * they are.
	 */
	static final void formatNumber(int value, int digits) {
		GameCanvas.sBuffer.setLength(0);
		GameCanvas.sBuffer.append(Integer.toString(value));
		while (GameCanvas.sBuffer.length() < digits) {
			GameCanvas.sBuffer.insert(0, '0');
		}
	}

	static final void init() {
		GameCanvas.fps = 14;

		// Defaults come first because load writes into the existing arrays and takes its loop
		// bounds from them.
		resetData();

		players = new Actor[4];
		for (int i = 0; i < 4; ++i) {
			players[i] = new Actor();
			players[i].active = false;
		}

		player = players[0];

		GameCanvas.loadRecordStore("tmntff");
		loadResources(1);

		// Starts at the language screen, which skips itself when only one language exists.
		setState(0);

	}

	static final void handleCommand(int commandAction) {

		switch (commandAction) {
		// Action 1 stops the music and moves a running game to the pause menu.
		case 1:
			if (soundActive) {
				GameCanvas.stopSound(sounds[0]);
			}

			if (currentState == 7) {
				setState(13);
			}
			break;
		// Action 2 restarts the music if it was active.
		case 2:
			if (soundActive) {
				GameCanvas.playSound(sounds[0], -1);
			}
			stateDrawn = false;
			break;
		default:
			break;
		}

		stateDrawn = false;
		GameCanvas.repaintNow();

	}

	static final void resetData() {
		stageLocked = new boolean[] { false, true, true, true };

		controlMode = 0;

		lastPlayerName = "ACE";

		// New arrays each time, so the default tables are not changed.
		highScoreNames = new String[highScoreNamesDefaults.length][highScoreNamesDefaults[0].length];
		for (int i = 0; i < highScoreNamesDefaults.length; ++i) {
			for (int j = 0; j < highScoreNamesDefaults[i].length; ++j) {
				highScoreNames[i][j] = highScoreNamesDefaults[i][j];
			}
		}

		highScores = new short[highScoreDefaults.length][highScoreDefaults[0].length];
		for (int i = 0; i < highScoreDefaults.length; ++i) {
			for (int j = 0; j < highScoreDefaults[i].length; ++j) {
				highScores[i][j] = highScoreDefaults[i][j];
			}
		}

		bonusStageUnlocked = false;
	}

	static final void load(DataInputStream inputstream) throws IOException {

		// The order must match save field for field; table sizes are not stored and come from the
		// arrays in memory.
		GameCanvas.effectsEnabled = inputstream.readBoolean();
		Strings.language = inputstream.readInt();

		for (int i = 0; i < stageLocked.length; ++i) {
			stageLocked[i] = inputstream.readBoolean();
		}

		lastPlayerName = readString(inputstream);

		for (int i = 0; i < highScoreNames.length; ++i) {
			for (int j = 0; j < highScoreNames[i].length; ++j) {
				highScoreNames[i][j] = readString(inputstream);
			}
		}

		for (int i = 0; i < highScores.length; ++i) {
			for (int j = 0; j < highScores[i].length; ++j) {
				highScores[i][j] = inputstream.readShort();
			}
		}

		// Control mode and bonus flag come last, as save writes them.
		controlMode = inputstream.readInt();
		bonusStageUnlocked = inputstream.readBoolean();
	}

	/**
	 * Reads an int length followed by that many chars; the shared buffer is copied out by
	 * toString.
	 */
	static final String readString(DataInputStream inputstream) throws IOException {
		int length = inputstream.readInt();
		GameCanvas.sBuffer.setLength(0);
		for (int i = 0; i < length; ++i) {
			GameCanvas.sBuffer.append(inputstream.readChar());
		}
		return GameCanvas.sBuffer.toString();
	}

	/**
	 * Writes the length as an int and then two bytes per char, the form readString expects.
	 */
	static final void writeString(String stringValue, DataOutputStream outputStream) throws IOException {
		outputStream.writeInt(stringValue.length());
		outputStream.writeChars(stringValue);
	}

	static final void save(DataOutputStream outputStream) throws IOException {

		outputStream.writeBoolean(GameCanvas.effectsEnabled);
		outputStream.writeInt(Strings.language);

		for (int i = 0; i < stageLocked.length; ++i) {
			outputStream.writeBoolean(stageLocked[i]);
		}

		writeString(lastPlayerName, outputStream);

		for (int i = 0; i < highScoreNames.length; ++i) {
			String[] names = highScoreNames[i];
			for (int j = 0; j < names.length; ++j) {
				writeString(names[j], outputStream);
			}
		}

		for (int i = 0; i < highScores.length; ++i) {
			short[] scores = highScores[i];
			for (int j = 0; j < scores.length; ++j) {
				outputStream.writeShort(scores[j]);
			}
		}

		outputStream.writeInt(controlMode);
		outputStream.writeBoolean(bonusStageUnlocked);
	}

	/**
	 * group indexes GameTables.imageGroups; each entry is an index into sprites and imagePaths.
	 */
	static final void setImagesLoaded(int group, boolean isLoad) {
		byte[] images = GameTables.imageGroups[group];
		for (int i = 0; i < images.length; ++i) {
			byte image = images[i];
			if (isLoad) {
				sprites[image] = GameCanvas.loadImage(GameTables.imagePaths[image]);
			} else {
				sprites[image] = GameCanvas.unloadImage(sprites[image]);
			}
			// Each loaded image advances the bar and repaints at once, so the loading screen
			// updates during the load.
			if (isLoad) {
				currentLoad += loadStep;
				GameCanvas.repaintNow();
			}
		}
		// Memory is collected after each group.
		System.gc();
	}

	/**
	 * content is a bitmask of the groups in loadedGroups. Once any requested group is missing,
	 * every requested group is loaded, including ones already flagged.
	 */
	static final void loadResources(int content) {
		// Switching to -4 makes the repaints during loading draw the loading bar; the old state is
		// put back at the end.
		final int state = currentState;
		currentState = -4;
		stateDrawn = false;

		int steps = 0;
		currentLoad = 0;

		// Steps are weighted: group 1 counts 1, group 2 counts 5, groups 4 and 8 count their
		// images, the level counts 6.
		if ((content & 1) != 0 && (loadedGroups & 1) == 0) {
			steps++;
		}
		if ((content & 2) != 0 && (loadedGroups & 2) == 0) {
			steps += 5;
		}
		if ((content & 4) != 0 && (loadedGroups & 4) == 0) {
			steps += GameTables.imageGroups[2].length;
		}
		if ((content & 8) != 0 && (loadedGroups & 8) == 0) {
			steps += GameTables.imageGroups[3].length;
		}
		if ((content & 0x20) != 0 && (loadedGroups & 0x20) == 0) {
			steps += 6;
		}
		if (steps > 0) {
			GameCanvas.repaintNow();

			// Example: 8 steps give 12 per image.
			loadStep = 100 / steps;

			if ((content & 8) != 0) {
				setImagesLoaded(3, true);
				loadedGroups |= 8;
			}
			if ((content & 1) != 0) {
				setImagesLoaded(0, true);
				loadedGroups |= 1;
			}
			if ((content & 2) != 0) {

				if (sounds[0] == null) {
					sounds[0] = GameCanvas.createSound(GameTables.soundPaths[0]);
				}

				// Language 6 uses the fonts at image paths 18 and 19 with a line height of 10.
				if (Strings.language == 6) {
					smallFont = GameCanvas.loadFontByName(GameTables.imagePaths[18]);
					menuFont = GameCanvas.loadFontByName(GameTables.imagePaths[19]);
					smallFont.lineHeight = 10;
					menuFont.lineHeight = 10;
				} else {
					smallFont = GameCanvas.loadFontByName(GameTables.imagePaths[6]);
					menuFont = GameCanvas.loadFontByName(GameTables.imagePaths[7]);
				}

				// Spacing is set after either font choice; menu widths use it.
				smallFont.spacing = 2;
				menuFont.spacing = 1;

				currentFont = smallFont;
				setImagesLoaded(1, true);
				loadedGroups |= 2;
			}
			if ((content & 4) != 0) {
				if (sounds[1] == null) {
					sounds[1] = GameCanvas.createSound(GameTables.soundPaths[1]);
				}

				if (sounds[2] == null) {
					sounds[2] = GameCanvas.createSound(GameTables.soundPaths[2]);
				}

				if (sounds[3] == null) {
					sounds[3] = GameCanvas.createSound(GameTables.soundPaths[3]);
				}

				if (sounds[4] == null) {
					sounds[4] = GameCanvas.createSound(GameTables.soundPaths[4]);
				}

				hudFont = GameCanvas.loadFontByName(GameTables.imagePaths[13]);
				int[] sceneArray = GameTables.sceneList[stage];

				setImagesLoaded(2, true);

				// stage specific images carry the scene number inside their path
				GameCanvas.sBuffer.setLength(0);
				GameCanvas.sBuffer.append(GameTables.imagePaths[8]);
				// 48 is '0', so a scene number 0 to 9 replaces one character of the path.
				GameCanvas.sBuffer.setCharAt(5, (char) (sceneArray[1] + 48));
				sprites[8] = GameCanvas.loadImage(GameCanvas.sBuffer.toString());

				if (GameTables.imagePaths[9] != null) {
					GameCanvas.sBuffer.setLength(0);
					GameCanvas.sBuffer.append(GameTables.imagePaths[9]);
					GameCanvas.sBuffer.setCharAt(2, (char) (sceneArray[1] + 48));
					sprites[9] = GameCanvas.loadImage(GameCanvas.sBuffer.toString());
				}

				GameCanvas.sBuffer.setLength(0);
				GameCanvas.sBuffer.append(GameTables.imagePaths[5]);
				GameCanvas.sBuffer.setCharAt(4, (char) (sceneArray[1] + 48));
				sprites[5] = GameCanvas.loadImage(GameCanvas.sBuffer.toString());

				GameCanvas.sBuffer.setLength(0);
				GameCanvas.sBuffer.append(GameTables.imagePaths[15]);
				GameCanvas.sBuffer.setCharAt(4, (char) (sceneArray[1] + 48));
				sprites[15] = GameCanvas.loadImage(GameCanvas.sBuffer.toString());

				loadedGroups |= 4;
			}
			if ((content & 0x20) != 0) {
				int[] sceneArray = GameTables.sceneList[stage];

				// A failed level load is printed and the group is still marked as loaded.
				try {
					Level.loadMap(sceneArray[1]);
					Level.loadLevel(sceneArray[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				GameCanvas.collectGarbage("level loading");
				loadedGroups |= 0x20;
			}

			currentState = state;
			stateDrawn = false;
			return;
		}
		// Nothing to load: the state comes back without a repaint.
		currentState = state;
	}

	/**
	 * Frees every requested group and clears its bit, whether or not it was loaded.
	 */
	static final void unloadResources(int content) {

		if ((content & 1) != 0) {
			setImagesLoaded(0, false);
			loadedGroups &= ~1;
		}
		if ((content & 2) != 0) {

			sounds[0] = GameCanvas.releaseSound(sounds[0]);

			smallFont = GameCanvas.unloadFont(smallFont);
			menuFont = GameCanvas.unloadFont(menuFont);

			currentFont = null;

			setImagesLoaded(1, false);
			loadedGroups &= ~2;
		}
		if ((content & 4) != 0) {

			sounds[1] = GameCanvas.releaseSound(sounds[1]);
			sounds[2] = GameCanvas.releaseSound(sounds[2]);
			sounds[3] = GameCanvas.releaseSound(sounds[3]);
			sounds[4] = GameCanvas.releaseSound(sounds[4]);

			hudFont = GameCanvas.unloadFont(hudFont);

			// The stage images are loaded outside group 2's list, so they are freed one by one.
			sprites[15] = GameCanvas.unloadImage(sprites[15]);
			sprites[8] = GameCanvas.unloadImage(sprites[8]);
			sprites[9] = GameCanvas.unloadImage(sprites[9]);
			sprites[5] = GameCanvas.unloadImage(sprites[5]);

			setImagesLoaded(2, false);
			loadedGroups &= ~4;
		}
		if ((content & 0x20) != 0) {
			Level.unloadLevel();
			loadedGroups &= ~0x20;
		}
		if ((content & 8) != 0) {
			setImagesLoaded(3, false);
			loadedGroups &= ~8;
		}
		System.gc();
	}

	// Dictionary format: lines separated by newlines, sections separated by '|'.
	static final void loadDictionary() {
		// Loads once per run; later calls, including after a language change, keep the loaded
		// text.
		if (Strings.strings != null)
			return;

		// The file name ends with the language's suffix from Strings.LANGUAGE.
		String dictName = new StringBuffer().append("/dict/d3.").append(Strings.LANGUAGE[Strings.language]).toString();
		StringBuffer line = new StringBuffer();
		Vector sections = null;
		Vector lines = null;
		String[] section = null;

		InputStream is = GameCanvas.openResource(dictName);
		int ch;

		try {
			// Any exception stops reading silently.
			while ((ch = is.read()) != -1) {

				// Carriage returns are dropped so CRLF files split the same way.
				if (ch == '\r') {
					continue;
				}

				if (ch == '\n') {
					if (lines == null) {
						lines = new Vector();
					}

					lines.addElement(line.toString());
					line.setLength(0);
				} else if (ch == '|') {
					// A '|' ends the section; text after the last newline is dropped and an empty
					// section is skipped.
					line.setLength(0);
					if (lines != null && lines.size() > 0) {
						section = new String[lines.size()];
						lines.copyInto(section);
						lines.setSize(0);

						if (sections == null) {
							sections = new Vector(50);
						}
						sections.addElement(section);
					}
				} else {
					line.append((char) ch);
				}
			}

			// The text after the final newline always becomes the last line of the last section,
			// even when empty.
			if (lines == null) {
				lines = new Vector();
			}

			lines.addElement(line.toString());
			line.setLength(0);

			if (lines != null && lines.size() > 0) {
				section = new String[lines.size()];
				lines.copyInto(section);
				lines.setSize(0);

				if (sections == null) {
					sections = new Vector(50);
				}
				sections.addElement(section);
			}

			is.close();

			// Strings.strings is set only if reading reached this point.
			Strings.strings = new String[sections.size()][];
			sections.copyInto(Strings.strings);

		} catch (Exception e) {
		}

		// Adds a space and a fixed text to the first line of section 1.
		GameCanvas.sBuffer.setLength(0);
		GameCanvas.sBuffer.append(Strings.strings[1][0]);
		GameCanvas.sBuffer.append(" ");
		GameCanvas.sBuffer.append("1.0.2");

		Strings.strings[1][0] = GameCanvas.sBuffer.toString();

	}

	/**
	 * Handles name entry keys: finish, delete, and multi-tap letters.
	 */
	static final void updateKeyInput() {
		int code = -1;
		// after a second without input the next press of the same key starts a new letter
		if (lastKeyPressTime != -1L && lastKeyPressTime + 1000L < System.currentTimeMillis()) {
			code = -1;
			lastKeyPressed = -2;
			lastKeyPressTime = -1L;
		}

		if (GameCanvas.keysPressed == 0) {
			return;
		}

		// The finish key takes column 0 of state 16, the score page.
		if ((GameCanvas.keysPressed & 0x20) != 0) {
			GameCanvas.keysPressed = 0;
			setState(transitions[currentState][0]);
			return;
		}

		// Key bits 0x1000 to 0x800000 map to codes 0 to 11; the lowest set bit wins.
		if ((GameCanvas.keysPressed & 0x40) == 0 && (GameCanvas.keysPressed & 0x100) == 0) {
			if ((GameCanvas.keysPressed & 0x1000) != 0) {
				code = 0;
			} else if ((GameCanvas.keysPressed & 0x2000) != 0) {
				code = 1;
			} else if ((GameCanvas.keysPressed & 0x4000) != 0) {
				code = 2;
			} else if ((GameCanvas.keysPressed & 0x8000) != 0) {
				code = 3;
			} else if ((GameCanvas.keysPressed & 0x10000) != 0) {
				code = 4;
			} else if ((GameCanvas.keysPressed & 0x20000) != 0) {
				code = 5;
			} else if ((GameCanvas.keysPressed & 0x40000) != 0) {
				code = 6;
			} else if ((GameCanvas.keysPressed & 0x80000) != 0) {
				code = 7;
			} else if ((GameCanvas.keysPressed & 0x100000) != 0) {
				code = 8;
			} else if ((GameCanvas.keysPressed & 0x200000) != 0) {
				code = 9;
			} else if ((GameCanvas.keysPressed & 0x400000) != 0) {
				code = 10;
			} else if ((GameCanvas.keysPressed & 0x800000) != 0) {
				code = 11;
			}
		} else if (isDeleting) {
			// The first delete on the suggested name clears it entirely.
			playerName.setLength(0);
			isDeleting = false;
		} else if (playerName.length() > 0) {
			// Later deletes remove one character and reset lastKeyPressed so the next key adds a
			// new letter.
			playerName.setLength(playerName.length() - 1);

			lastKeyPressTime = System.currentTimeMillis();
			lastKeyPressed = -1;
		}
		playerNameEntered = true;
		stateDrawn = false;
		// Codes outside the letterCodes table are ignored.
		if (code >= 0 && code < GameTables.letterCodes.length) {
			if (isDeleting) {
				playerName.setLength(0);
				isDeleting = false;
			}
			short[] letters = GameTables.letterCodes[code];

			if (letters.length == 0) {
				return;
			}

			// A new key appends its first letter; a repeat of the same key moves to the next
			// letter.
			if (code != lastKeyPressed) {
				currentLetter = 0;

				// With three characters a new key overwrites the last one, e.g. "ABC" and a new
				// key replace 'C'.
				if (playerName.length() < 3) {
					playerName.append((char) letters[0]);
				}
			} else {
				currentLetter++;
			}
			lastKeyPressed = code;

			// Cycles back to the first letter, e.g. the fourth press on a three-letter key.
			if (currentLetter >= letters.length) {
				currentLetter = 0;
			}

			// The last character is the one being replaced.
			int index = playerName.length() - 1;
			if (index < 0) {
				index = 0;
			}

			// A repeated key on an empty name gets a placeholder to overwrite.
			if (playerName.length() <= 0) {
				playerName.append(' ');
			}

			playerName.setCharAt(index, (char) letters[currentLetter]);
			lastKeyPressTime = System.currentTimeMillis();
		}
	}

	static final void drawCursor(int x, int y, int menuIndex, int size, int color) {
		// A 6×6 square 12 pixels left of the text, centred on row menuIndex with rows size pixels
		// apart.
		GameCanvas.fillRect(x - 12, y + menuIndex * size + (currentFont.lineHeight >> 1) - 3, 6, 6, color);
	}

	static final void drawSoftkey(int leftSection, int rightSection) {
		Font.align = 0;
		currentFont = smallFont;
		// Labels sit one pixel above the bottom edge, left-aligned at x 2 and right-aligned at x
		// 126; a negative section is skipped. currentFont is left as smallFont.
		if (leftSection >= 0) {
			drawString(leftSection, 0, 2, 160 - currentFont.lineHeight - 1);
		}
		Font.align = 2;
		if (rightSection >= 0) {
			drawString(rightSection, 0, 126, 160 - currentFont.lineHeight - 1);
		}
	}

	static final void drawTextLines(int section, int x, int y) {

		if (section < 0) {
			return;
		}

		String[] lines = Strings.strings[section];
		for (int i = 0; i < lines.length; ++i) {
			GameCanvas.sBuffer.setLength(0);
			GameCanvas.sBuffer.append(lines[i]);
			GameCanvas.drawText(currentFont, x, y);
			y += currentFont.lineHeight;
		}
	}

	static final void drawText(String text, int x, int y) {

		GameCanvas.sBuffer.setLength(0);
		GameCanvas.sBuffer.append(text);

		GameCanvas.drawText(currentFont, x, y);
	}

	static final int textWidth(int section, int row) {

		// Returns 0 for a null row or before a font is loaded, so menu widths are not adjusted
		// then.
		if (Strings.strings[section][row] != null && currentFont != null) {
			GameCanvas.sBuffer.setLength(0);
			GameCanvas.sBuffer.append(Strings.strings[section][row]);

			return GameCanvas.measureText(currentFont);
		}

		return 0;
	}

	static final int drawString(int section, int row, int x, int y) {
		if (section < 0) {
			return 0;
		}

		String str = Strings.strings[section][row];
		if (str == null) {
			return 0;
		}

		GameCanvas.sBuffer.setLength(0);
		GameCanvas.sBuffer.append(str);

		// Returns the width reported by GameCanvas.drawText, which callers use to place arrows and
		// the cursor.
		return GameCanvas.drawText(currentFont, x, y);
	}

	static final void drawGradientBox(int x, int y, int width, int height, int begin, int end) {

		// Fills the whole screen with end, then paints 2-pixel bands from the bottom upward.
		GameCanvas.fillRect(0, 0, 128, 160, end);
		int br = (begin >> 0x10) & 0xff, bg = (begin >> 8) & 0xff, bb = (begin >> 0) & 0xff;
		int er = (end >> 0x10) & 0xff, eg = (end >> 8) & 0xff, eb = (end >> 0) & 0xff;
		// The step works out so that each channel at band i is begin + (end − begin) × i / height,
		// e.g. 200 to 0 over 160 gives 100 at i 80.
		int dr = divideFixed(er - br, height << 8);
		int dg = divideFixed(eg - bg, height << 8);
		int db = divideFixed(eb - bb, height << 8);

		int r = 0, g = 0, b = 0;
		int prevColor = begin;

		// Each band uses the colour computed on the previous pass, so the bottom band is begin.
		for (int i = 0; i < height; i += 2) {
			GameCanvas.fillRect(x, y + (height - i), width, 2, prevColor);

			r = Math.max(0, br + multiplyFixed(dr, i << 8));
			g = bg + multiplyFixed(dg, i << 8);
			b = bb + multiplyFixed(db, i << 8);

			if (r < 0)
				r = 0;

			if (g < 0)
				g = 0;

			if (b < 0)
				b = 0;

			// Alpha is forced to full.
			prevColor = 0xff000000 | (r << 0x10) | (g << 8) | (b);
		}

		// The top 4 pixels are the end colour.
		GameCanvas.fillRect(x, y, width, 4, end);
	}

	// 16.16 fixed-point division
	static final int divideFixed(int x, int y) {
		// A zero operand gives 0, which also avoids dividing by zero.
		if (x == 0 || y == 0) {
			return 0;
		}

		// Example: 32768 over 25600 gives 83886, about 1.28 × 65536.
		long num = ((long) x << 32);
		return (int) ((num / y) >> 0x10);

	}

	// 16.16 fixed-point multiplication
	static final int multiplyFixed(int x, int y) {
		// The 64-bit product keeps the high bits before dropping 16 fraction bits, e.g. 83886 ×
		// 12800 gives 16383.
		long l = (long) x * y;
		return (int) (l >> 0x10);
	}

	static final int randomRange(int min, int max) {
		// min equal to or above max returns max.
		if (min >= max)
			return max;
		// The span max − min + 1 includes max, e.g. 4 for 2 to 5; the remainder of nextInt can be
		// negative and is passed through GameCanvas.abs.
		return min + GameCanvas.abs(rand.nextInt() % ((max - min) + 1));
	}
}
