package MILE;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

// Starts the game as MicroEmulator's headless phone does, once a JVM, and works it from a test.
final class Phone {
    /**
     * These are the key codes as keyPressed and keyReleased take them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    static void start() throws Exception {
        // The game starts once per JVM, and later calls find it running.
        if (MILEENTRY.instance == null) {
            // Records are kept in memory.
            Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "MILE.MILEENTRY" });
        }
        state(0);
    }

    // from the language screen to the main menu: English, sound off
    static void toMainMenu() throws Exception {
        start();
        press(FIRE, 3);
        press(FIRE, 4);
    }

    static void waitFor(Condition condition) throws Exception {
        // The timeout is 30 seconds, in nanoseconds.
        long end = System.nanoTime() + 30000000000L;
        while (!condition.holds()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out in state " + MenuScreen.currentState);
            }
            Thread.sleep(5);
        }
    }

    // a state once setState has finished entering it
    static void state(int state) throws Exception {
        waitFor(() -> MenuScreen.currentState == state);
        // One more frame passes and the state is checked again, so a state the game only passes
        // through is not taken as reached.
        frames(1);
        waitFor(() -> MenuScreen.currentState == state);
    }

    static void frames(int count) throws Exception {
        int end = GameCanvas.frameCount + count;
        waitFor(() -> GameCanvas.frameCount >= end);
    }

    // a key held for two frames, then let go for two, until the game has done what it should:
    // the game sees a key in the frame it goes down, and a busy phone may paint that frame late
    static void press(int key, Condition done) throws Exception {
        // There are at most five tries of 2 frames held and 6 watched, so 40 frames pass before
        // the press fails.
        for (int i = 0; i < 5; i++) {
            GameCanvas.instance.keyPressed(key);
            frames(2);
            GameCanvas.instance.keyReleased(key);
            for (int frame = 0; frame < 6; frame++) {
                frames(1);
                if (done.holds()) {
                    return;
                }
            }
        }
        throw new AssertionError("key " + key + " had no effect in state " + MenuScreen.currentState);
    }

    // a key that leads to another state
    static void press(int key, int state) throws Exception {
        press(key, () -> MenuScreen.currentState == state);
        state(state);
    }

    // a key that moves the menu's cursor
    static void select(int key, int option) throws Exception {
        press(key, () -> MenuScreen.selectedOption == option);
    }

    // runs on the phone's event thread, between two of the game's frames
    static void run(Runnable body) throws Exception {
        // A one-element array lets the lambda hand back what the body threw.
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MILEENTRY.instance).callSerially(() -> {
            try {
                body.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        // The test thread waits here until the body has run.
        done.await();
        // Assertion errors pass through unchanged. Anything else is wrapped so it still fails the
        // test.
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }
}
