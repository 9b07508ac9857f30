package MILE;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

// Starts the game as MicroEmulator's headless phone does, once a JVM, and works it from a test.
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    static void start() throws Exception {
        if (MILEENTRY.instance == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "MILE.MILEENTRY" });
        }
        state(0);
    }

    // from the language screen to the main menu: English, sound off
    static void toMainMenu() throws Exception {
        start();
        press(FIRE);
        state(3);
        press(FIRE);
        state(4);
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + MenuScreen.currentState);
            }
            Thread.sleep(5);
        }
    }

    // a state once setState has finished entering it
    static void state(int state) throws Exception {
        waitFor(() -> MenuScreen.currentState == state);
        frames(1);
        waitFor(() -> MenuScreen.currentState == state);
    }

    static void frames(int count) throws Exception {
        int end = GameCanvas.frameCount + count;
        waitFor(() -> GameCanvas.frameCount >= end);
    }

    // a key held for two frames, then let go for two
    static void press(int key) throws Exception {
        GameCanvas.instance.keyPressed(key);
        frames(2);
        GameCanvas.instance.keyReleased(key);
        frames(2);
    }

    // runs on the phone's event thread, between two of the game's frames
    static void run(Runnable body) throws Exception {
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
        done.await();
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }
}
