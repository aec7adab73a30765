/*
 * Boots the game in MicroEmulator's headless device and drives it for the tests. start launches
 * the device only once per JVM, with an in-memory record store and a 240x320 screen; later calls
 * just wait for the game screen. press sends key events straight to the game screen, and waitFor
 * polls a condition. Tests call start or toMainMenu first, then select and press.
 */
package game;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import z.playw.bubbles.GameMIDlet;

/** Starts the game in-process in MicroEmulator's headless phone (one MIDlet a JVM) and presses its keys. */
final class MidletTestSupport {
    /**
     * Negative codes are the soft and direction keys the game screen handles; digit keys are
     * passed as their character codes.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int UP = -1;
    static final int DOWN = -2;

    private MidletTestSupport() {
    }

    static void start(String... extraArgs) {
        // Once a game screen exists the emulator is not started again, so extraArgs passed on a
        // later call are ignored.
        if (GameMIDlet.gameScreen == null) {
            List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320"));
            args.addAll(Arrays.asList(extraArgs));
            args.add("z.playw.bubbles.GameMIDlet");
            Headless.main(args.toArray(new String[0]));
        }
        waitFor("the game screen", () -> GameMIDlet.gameScreen != null && GameScreen.running);
    }

    /** From the start: skips the logo, answers the sound question (F1 on, F2 off), waits for the main menu. */
    static void toMainMenu(boolean sound) {
        start();
        waitFor("the logo", () -> GameScreen.screen == 0 && GameScreen.dialog == null);
        press(FIRE);
        waitFor("the sound question", () -> GameScreen.screen == 1 && GameScreen.menuState == 17
                && !GameMIDlet.gameScreen.loading);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("the main menu", () -> GameScreen.menuState == 0 && GameScreen.menuItems != null);
    }

    /** Moves the main menu's selection to the item that starts with text, then selects it. */
    static void select(String text) {
        // Presses RIGHT at most once per item, so an absent item fails after one full loop instead
        // of cycling forever.
        for (int i = 0; i < GameScreen.menuItems.length && !GameScreen.menuItems[GameScreen.selectedItem].startsWith(text); i++) {
            press(RIGHT);
        }
        if (!GameScreen.menuItems[GameScreen.selectedItem].startsWith(text)) {
            fail("no menu item " + text);
        }
        press(FIRE);
    }

    static void press(int keyCode) {
        GameMIDlet.gameScreen.keyPressed(keyCode);
        GameMIDlet.gameScreen.keyReleased(keyCode);
        // Gives the game loop time to handle each press before the next one arrives.
        pause(120);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 20 seconds, then fails with what.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }
}
