package MILE;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The menu jobs, in the order a user meets them, on one game started as MILEENTRY.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    static String cp1251(String s) throws Exception {
        return new String(s.getBytes("windows-1251"), "ISO-8859-1");
    }

    static void choose(int option) throws Exception {
        while (MenuScreen.selectedOption != option) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void job1LanguageLoadsItsDictionaryAndFonts() throws Exception {
        Phone.start();
        assertEquals(2, MenuScreen.maxFrameCount);
        Phone.press(Phone.RIGHT);
        assertEquals(1, MenuScreen.selectedOption);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(1, MenuScreen.selectedOption);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Strings.strings != null);
        assertEquals(6, Strings.language);
        assertEquals(cp1251("Нет"), Strings.strings[0][0]);
        Phone.state(3);
        assertTrue(MenuScreen.smallFont.characters.indexOf(cp1251("Ж").charAt(0)) >= 0);
        assertTrue(MenuScreen.menuFont.characters.indexOf(cp1251("ж").charAt(0)) >= 0);
    }

    @Test
    public void job2StartScreensThenSoundQuestionThenMenu() throws Exception {
        assertEquals(1, MenuScreen.prevStates[0]);
        assertEquals(2, MenuScreen.prevStates[1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.state(4);
        assertTrue(GameCanvas.effectsEnabled);
        assertTrue(MenuScreen.soundActive);
    }

    @Test
    public void job3MainMenuMovesOpensAndAsksToExit() throws Exception {
        assertEquals(5, MenuScreen.maxFrameCount);
        Phone.press(Phone.UP);
        assertEquals(4, MenuScreen.selectedOption);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, MenuScreen.selectedOption);
        Phone.press(Phone.FIRE);
        Phone.state(15);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.state(4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.state(9);
        Phone.press(Phone.FIRE);
        Phone.state(4);
    }

    @Test
    public void job4HelpPagesOfEightLines() throws Exception {
        choose(2);
        Phone.state(5);
        String[] lines = Strings.strings[10];
        assertTrue(lines.length > 8);
        for (String line : lines) {
            assertTrue(line, line.length() <= 23);
        }
        assertEquals((lines.length + 7) / 8 - 1, MenuScreen.maxFrameCount);
        Phone.press(Phone.RIGHT);
        assertEquals(1, MenuScreen.selectedOption);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(MenuScreen.maxFrameCount, MenuScreen.selectedOption);
        Phone.press(Phone.LEFT);
        assertEquals(MenuScreen.maxFrameCount - 1, MenuScreen.selectedOption);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.state(4);
    }

    @Test
    public void job5OptionsSoundControlsResetAndAbout() throws Exception {
        choose(3);
        Phone.state(11);
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.effectsEnabled);
        assertFalse(MenuScreen.soundActive);
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.effectsEnabled);
        assertTrue(MenuScreen.soundActive);
        choose(1);
        assertEquals(1, MenuScreen.controlMode);
        assertEquals(1, MenuScreen.selectedOption);

        MenuScreen.highScores[2][0] = 1;
        MenuScreen.stageLocked[1] = false;
        choose(2);
        Phone.state(17);
        Phone.press(Phone.FIRE);
        Phone.state(11);
        assertEquals(1, MenuScreen.highScores[2][0]);
        assertEquals(1, MenuScreen.controlMode);
        choose(2);
        Phone.state(17);
        choose(1);
        Phone.state(11);
        assertEquals(1200, MenuScreen.highScores[2][0]);
        assertTrue(MenuScreen.stageLocked[1]);
        assertEquals(0, MenuScreen.controlMode);

        choose(3);
        Phone.state(6);
        assertTrue(Strings.strings[10][0].endsWith(" 1.0.2"));
        assertTrue(MenuScreen.maxFrameCount >= 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.state(11);
        choose(1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.state(4);
    }

    @Test
    public void job6HighScoresOfEachStage() throws Exception {
        choose(1);
        Phone.state(15);
        assertEquals(0, MenuScreen.selectedOption);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(3, MenuScreen.selectedOption);
        Phone.press(Phone.RIGHT);
        assertEquals(0, MenuScreen.selectedOption);
        Phone.press(Phone.LEFT);
        assertEquals(3, MenuScreen.selectedOption);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.state(4);
    }

    @Test
    public void job8SavedSettingsAreReadBackAtTheNextStart() throws Exception {
        Phone.run(() -> {
            try {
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
    }

    @Test
    public void job9ExitNoStaysYesSavesAndEnds() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.state(9);
        Phone.press(Phone.FIRE);
        Phone.state(4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.state(9);
        Phone.press(Phone.DOWN);
        GameCanvas.instance.keyPressed(Phone.FIRE);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != MILEENTRY.instance);
        assertEquals(-2, MenuScreen.currentState);
        assertTrue(GameCanvas.quit);
    }
}
