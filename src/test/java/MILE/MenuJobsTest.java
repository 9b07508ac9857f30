/*
 * Walks one running game through its menus as JUnit tests, which run in name order from job1
 * onward, each starting in the state the one before it left. Keys go in through Phone, which
 * presses them until MenuScreen reaches an expected state or option. Work on the game's statics
 * that must not race a frame goes through Phone.run. Language 6 is chosen in job1 and kept by
 * every later job; job4 swaps in the English dictionary only inside one Phone.run and puts
 * language 6 back before it returns.
 */
package MILE;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;

// The menu jobs, in the order a user meets them, on one game started as MILEENTRY.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * Turns the text into its windows-1251 bytes and reads each byte back as one ISO-8859-1 char,
     * so a Cyrillic literal compares equal to text held one char per byte of that code page.
     */
    static String cp1251(String s) throws Exception {
        return new String(s.getBytes("windows-1251"), "ISO-8859-1");
    }

    /**
     * The cursor moves only when it is off the option, because select always presses at least once
     * and would first move it away from an option it is already on; then FIRE is pressed until the
     * state is entered.
     */
    static void choose(int option, int state) throws Exception {
        if (MenuScreen.selectedOption != option) {
            Phone.select(Phone.DOWN, option);
        }
        Phone.press(Phone.FIRE, state);
    }

    @Test
    public void job1LanguageLoadsItsDictionaryAndFonts() throws Exception {
        Phone.start();
        assertEquals(2, MenuScreen.optionCount);
        // With two options, LEFT from option 0 lands on option 1, so the cursor wraps at both
        // ends.
        Phone.select(Phone.RIGHT, 1);
        Phone.select(Phone.LEFT, 0);
        Phone.select(Phone.LEFT, 1);
        // FIRE on option 1 is retried until a dictionary has been loaded.
        Phone.press(Phone.FIRE, () -> Strings.strings != null);
        assertEquals(6, Strings.language);
        assertEquals(cp1251("Нет"), Strings.strings[0][0]);
        Phone.state(3);
        // Both fonts must hold a Cyrillic letter at its cp1251 char, or the chosen language could
        // not be drawn.
        assertTrue(MenuScreen.smallFont.characters.indexOf(cp1251("Ж").charAt(0)) >= 0);
        assertTrue(MenuScreen.menuFont.characters.indexOf(cp1251("ж").charAt(0)) >= 0);
    }

    @Test
    public void job2StartScreensThenSoundQuestionThenMenu() throws Exception {
        // The start screens, states 1 and 2, were passed before the sound question.
        assertEquals(1, MenuScreen.prevStates[0]);
        assertEquals(2, MenuScreen.prevStates[1]);
        // Option 1 of the sound question turns effects on and leads to the main menu, state 4.
        choose(1, 4);
        assertTrue(GameCanvas.effectsEnabled);
        assertTrue(MenuScreen.soundActive);
    }

    @Test
    public void job3MainMenuMovesOpensAndAsksToExit() throws Exception {
        assertEquals(5, MenuScreen.optionCount);
        // With five options, UP from 0 wraps to 4 and DOWN from 4 wraps back to 0.
        Phone.select(Phone.UP, 4);
        Phone.select(Phone.DOWN, 0);
        choose(1, 15);
        // Option 1 opened the stage tables, state 15; the right soft key goes back from them, then
        // opens the exit question, state 9, where FIRE on its first option returns to state 4.
        Phone.press(Phone.RIGHT_SOFT, 4);
        Phone.press(Phone.RIGHT_SOFT, 9);
        Phone.press(Phone.FIRE, 4);
    }

    @Test
    public void job4HelpPagesOfEightLinesThatFitTheBox() throws Exception {
        // Option 2 opens help, which needs more than one page for more than eight lines.
        choose(2, 5);
        String[] lines = Strings.strings[10];
        assertTrue(lines.length > 8);
        Phone.run(() -> assertLinesFitTheBox(MenuScreen.menuFont));
        // Pages hold eight lines, so the last page index is the line count rounded up to eights,
        // less one: 20 lines give (20 + 7) / 8 - 1 = 2, and optionCount holds that index.
        int last = (lines.length + 7) / 8 - 1;
        assertEquals(last, MenuScreen.optionCount);
        for (int page = 1; page <= last; page++) {
            Phone.select(Phone.RIGHT, page);
        }
        // RIGHT held for four frames on the last page leaves the cursor there, so paging does not
        // wrap.
        Phone.frames(1);
        GameCanvas.instance.keyPressed(Phone.RIGHT);
        Phone.frames(4);
        GameCanvas.instance.keyReleased(Phone.RIGHT);
        assertEquals(last, MenuScreen.selectedOption);
        Phone.select(Phone.LEFT, last - 1);
        Phone.press(Phone.RIGHT_SOFT, 4);
        // the English help, wrapped as the game wraps it, in the English font
        Phone.run(() -> {
            Strings.strings = null;
            Strings.language = 0;
            MenuScreen.loadDictionary();
            Font font = GameCanvas.loadFontByName(GameTables.imagePaths[7]);
            font.spacing = 1;
            Strings.strings[10] = null;
            for (int i = 0; i < Strings.strings[29].length; i++) {
                // Each paragraph of section 29 is wrapped into section 10 at 119 pixels and 23
                // chars a line, the same limits assertLinesFitTheBox checks.
                Strings.wrapText(font, 29, i, 10, 119, 9999, 23, true, true);
            }
            try {
                assertLinesFitTheBox(font);
            } finally {
                // Language 6 comes back even when the check fails, since the later jobs expect it.
                Strings.strings = null;
                Strings.language = 6;
                MenuScreen.loadDictionary();
            }
        });
    }

    static void assertLinesFitTheBox(Font font) {
        // The width of box 0 is its third value less its first: 121 - 2 = 119 pixels.
        int width = GameTables.boxRectangle[0][2] - GameTables.boxRectangle[0][0];
        for (String line : Strings.strings[10]) {
            // measureText reads GameCanvas.sBuffer, so each line is copied there first.
            GameCanvas.sBuffer.setLength(0);
            GameCanvas.sBuffer.append(line);
            assertTrue(line, line.length() <= 23 && GameCanvas.measureText(font) <= width);
        }
    }

    @Test
    public void job5OptionsSoundControlsResetAndAbout() throws Exception {
        // Option 3 opens the options, state 11; FIRE on the first option toggles effects, and
        // soundActive follows them.
        choose(3, 11);
        Phone.press(Phone.FIRE, () -> !GameCanvas.effectsEnabled);
        assertFalse(MenuScreen.soundActive);
        Phone.press(Phone.FIRE, () -> GameCanvas.effectsEnabled);
        assertTrue(MenuScreen.soundActive);
        Phone.select(Phone.DOWN, 1);
        Phone.press(Phone.FIRE, () -> MenuScreen.controlMode == 1);
        Phone.frames(2);
        // The cursor stays on option 1 after controlMode changes.
        assertEquals(1, MenuScreen.selectedOption);

        // A marked score and an unlocked stage show whether a reset took place.
        MenuScreen.highScores[2][0] = 1;
        MenuScreen.stageLocked[1] = false;
        choose(2, 17);
        // FIRE on the first option of the reset question returns to the options with nothing
        // reset, so the marks and controlMode 1 stay.
        Phone.press(Phone.FIRE, 11);
        assertEquals(1, MenuScreen.highScores[2][0]);
        assertEquals(1, MenuScreen.controlMode);
        choose(2, 17);
        // Option 1 resets: the first stage-2 score is 1200 again, stage 1 is locked and
        // controlMode is 0.
        choose(1, 11);
        assertEquals(1200, MenuScreen.highScores[2][0]);
        assertTrue(MenuScreen.stageLocked[1]);
        assertEquals(0, MenuScreen.controlMode);

        // Option 3 opens the about screen, whose first line ends in the version.
        choose(3, 6);
        assertTrue(Strings.strings[10][0].endsWith(" 1.0.2"));
        Phone.press(Phone.RIGHT_SOFT, 11);
        Phone.press(Phone.RIGHT_SOFT, 4);
    }

    @Test
    public void job6HighScoresOfEachStage() throws Exception {
        // The stage tables open on stage 0; RIGHT from 3 wraps to 0 and LEFT from 0 to 3.
        choose(1, 15);
        assertEquals(0, MenuScreen.selectedOption);
        Phone.select(Phone.RIGHT, 1);
        Phone.select(Phone.RIGHT, 2);
        Phone.select(Phone.RIGHT, 3);
        Phone.select(Phone.RIGHT, 0);
        Phone.select(Phone.LEFT, 3);
        Phone.press(Phone.RIGHT_SOFT, 4);
    }

    @Test
    public void job8SavedSettingsAreReadBackAtTheNextStart() throws Exception {
        Phone.run(() -> {
            try {
                // The settings record is read field by field in the order it is written: booleans,
                // the language as an int, more booleans, then a string through
                // MenuScreen.readString.
                RecordStore store = RecordStore.openRecordStore("tmntff", false);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                store.closeRecordStore();
                assertTrue(in.readBoolean());
                assertEquals(6, in.readInt());
                assertFalse(in.readBoolean());
                assertTrue(in.readBoolean());
                in.readBoolean();
                in.readBoolean();
                assertEquals("ACE", MenuScreen.readString(in));

                // Two values are changed and saved, then cleared by resetData and direct
                // assignments, so only a load from the store can bring them back.
                MenuScreen.controlMode = 1;
                MenuScreen.highScoreNames[3][3] = "XYZ";
                GameCanvas.saveRecordStore("tmntff");
                MenuScreen.resetData();
                GameCanvas.effectsEnabled = false;
                Strings.language = 0;
                GameCanvas.loadRecordStore("tmntff");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            assertTrue(GameCanvas.effectsEnabled);
            assertEquals(6, Strings.language);
            assertEquals(1, MenuScreen.controlMode);
            assertEquals("XYZ", MenuScreen.highScoreNames[3][3]);
            assertEquals(0, MenuScreen.controlMode - 1);
        });
        // a store that can't be opened: the save fails and says so, and the game goes on
        MicroEmulator phone = MIDletBridge.getMicroEmulator();
        // Builds a record store manager whose every method throws RecordStoreException, and an
        // emulator proxy that hands it out from getRecordStoreManager and passes every other call
        // to the real emulator.
        RecordStoreManager unavailable = (RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { RecordStoreManager.class }, (proxy, method, args) -> {
                    throw new RecordStoreException("storage unavailable");
                });
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MicroEmulator.class }, (proxy, method, args) -> method.getName()
                        .equals("getRecordStoreManager") ? unavailable : method.invoke(phone, args)));
        try {
            // The failed save shows as false, not as an exception.
            Phone.run(() -> assertFalse(GameCanvas.saveRecordStore("tmntff")));
        } finally {
            // The real emulator is restored even after a failure, so job9 runs against a working
            // store.
            MIDletBridge.setMicroEmulator(phone);
        }
    }

    @Test
    public void job9ExitNoStaysYesSavesAndEnds() throws Exception {
        // FIRE on the first option of the exit question stays in the main menu.
        Phone.press(Phone.RIGHT_SOFT, 9);
        Phone.press(Phone.FIRE, 4);
        Phone.press(Phone.RIGHT_SOFT, 9);
        Phone.select(Phone.DOWN, 1);
        // The key is pressed once, without the retries of Phone.press, because those wait on
        // frames of a game that is ending; the test waits for the emulator to show another MIDlet
        // instead.
        GameCanvas.instance.keyPressed(Phone.FIRE);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != MILEENTRY.instance);
        assertEquals(-2, MenuScreen.currentState);
        assertTrue(GameCanvas.quit);
    }
}
