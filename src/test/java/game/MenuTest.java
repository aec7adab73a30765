/*
 * Drives the real menus by key presses in one emulated MIDlet with sound switched on. The tests
 * run in name order, and each starts on the main menu with the first item selected, as the one
 * before it left things.
 */
package game;

import static game.MidletTestSupport.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import z.playw.bubbles.GameMIDlet;

/** The menus from the game's start, one MIDlet run in order: start, music, help, about, cheat, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startGame() {
        start("--propertiesjad", "target/bubbles.jad");
        toMainMenu(true);
    }

    @Test
    public void a1_startShowsTheMainMenu() {
        assertArrayEquals(new String[]{"Play", "Sound On", "High scores", "Help", "About", "Exit"}, GameScreen.menuItems);
        // LEFT twice from item 1 wraps past item 0 to item 5. The last RIGHT wraps back to item 0,
        // where the next test expects to start.
        press(RIGHT);
        assertEquals(1, GameScreen.selectedItem);
        press(LEFT);
        press(LEFT);
        assertEquals(5, GameScreen.selectedItem);
        press(RIGHT);
    }

    @Test
    public void a2_soundOnPlaysTheMenuSongAndSoundOffStopsIt() {
        // Sound was chosen on at start, so the menu song is playing; after the toggle no song
        // plays (-1) and the label changes.
        assertEquals(GameScreen.menuSongId, MusicPlayer.currentSong());
        select("Sound");
        assertEquals(-1, MusicPlayer.currentSong());
        assertEquals("Sound Off", GameScreen.menuItems[1]);
    }

    @Test
    public void a3_helpPagesOpenScrollAndClose() {
        select("Help");
        // The waits show that menuState 8 is the help menu and 11 is the items page; two DOWN
        // presses leave scrollY at 20.
        waitFor("the help menu", () -> GameScreen.menuState == 8);
        select("Instructions");
        waitFor("the instructions page", () -> GameScreen.dialog != null);
        press(RIGHT_SOFT);
        waitFor("the help menu again", () -> GameScreen.dialog == null && GameScreen.menuState == 8);
        select("Items");
        waitFor("the items page", () -> GameScreen.menuState == 11);
        press(DOWN);
        press(DOWN);
        assertEquals(20, GameMIDlet.gameScreen.scrollY);
        press(RIGHT_SOFT);
        waitFor("the help menu after items", () -> GameScreen.menuState == 8);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> GameScreen.menuState == 0);
    }

    @Test
    public void a4_aboutShowsTheNetworkFromTheJad() {
        select("About");
        waitFor("the about page", () -> GameScreen.dialog != null && GameScreen.dialogText != null);
        // The about text must include the Network value from the jad and contain no '~'.
        assertTrue(GameScreen.dialogText, GameScreen.dialogText.contains("localhost:8080"));
        assertFalse(GameScreen.dialogText.contains("~"));
        press(FIRE);
        waitFor("the main menu", () -> GameScreen.dialog == null && GameScreen.menuState == 0);
    }

    @Test
    public void a5_cheatCodeUnlocks() {
        // The unlock must not happen until the last digit of the code is entered.
        for (int digit : GameScreen.cheatCode) {
            assertFalse(GameScreen.cheatUnlocked);
            press('0' + digit);
        }
        assertTrue(GameScreen.cheatUnlocked);
    }

    @Test
    public void a6_exitEndsTheMidlet() {
        select("Exit");
        // Exit stops the loop and removes this MIDlet from the emulator, so this test must run
        // last.
        waitFor("the MIDlet to end", () -> !GameScreen.running && MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
    }
}
