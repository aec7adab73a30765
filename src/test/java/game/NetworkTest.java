/*
 * Exercises the online high-score flow against a stub HTTP server, compiled at test time and
 * started on a free port. A generated jad points Highscore-URL, Submit-URL and Network at that
 * server. Tests run in name order on one MIDlet and share the server's data, the player's name and
 * the player's id. a1 registers ZED through raw posts and logs in as BOB; the later tests cover a
 * taken name, a refused name, an unknown name, a known id, a stopped server and the web submit.
 * answer waits for a given net message before pressing a key, and typeName enters a name by keypad
 * digits.
 */
package game;

import static game.MidletTestSupport.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import z.playw.bubbles.GameMIDlet;

/** Online high scores against stubs/HighscoreServer.java on a free port, one MIDlet run in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {
    static Class<?> serverClass;
    static HttpServer server;
    static int port;
    static volatile String requested;
    static DialogBox answered;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        Path dir = Files.createTempDirectory("stub");
        // The compiler returns 0 on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(),
                "stubs/HighscoreServer.java"));
        serverClass = new URLClassLoader(new URL[]{dir.toUri().toURL()}).loadClass("HighscoreServer");
        // Port 0 lets the system pick a free port, which is read back to build the URLs.
        server = (HttpServer) serverClass.getMethod("start", int.class).invoke(null, 0);
        port = server.getAddress().getPort();
        String base = "http://localhost:" + port;
        Path jad = dir.resolve("net.jad");
        // A minimal jad naming the MIDlet class and the three properties the game reads.
        Files.writeString(jad, "MIDlet-Name: Bubbles\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n"
                + "MIDlet-1: Bubbles,,z.playw.bubbles.GameMIDlet\nHighscore-URL: " + base + "/hs\nSubmit-URL: " + base
                + "/submit\nNetwork: localhost:" + port + "\n");
        start("--propertiesjad", jad.toString());
        toMainMenu(false);
    }

    /**
     * Writes the same layout as NetworkTask.run: type byte, long id, name length byte, name and
     * body. Returns the whole reply, whose first byte is the result code.
     */
    static byte[] post(int type, long id, String name, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/hs").openConnection();
        c.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        out.writeByte(type);
        out.writeLong(id);
        out.writeByte(name.length());
        out.writeBytes(name);
        out.write(body);
        out.close();
        return c.getInputStream().readAllBytes();
    }

    static String dialogText() throws Exception {
        // text is private in DialogBox, so it is read by reflection.
        Field text = DialogBox.class.getDeclaredField("text");
        text.setAccessible(true);
        DialogBox box = GameScreen.dialog;
        return box == null ? "" : (String) text.get(box);
    }

    /**
     * Waits for a dialog different from the last one answered whose text starts with net message
     * netText, so the same dialog is never answered twice.
     */
    static void answer(int netText, int key) {
        waitFor("net text " + netText, () -> {
            try {
                return GameScreen.dialog != answered && dialogText().startsWith(GameMIDlet.netTexts[netText]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        answered = GameScreen.dialog;
        press(key);
    }

    static void typeName(String digits) {
        // The first digit doubles as the answer to net message 5, the name prompt; the rest are
        // typed, and FIRE confirms. "2266622" ends as BOB, as waitForList shows.
        answer(5, digits.charAt(0));
        for (int i = 1; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
        press(FIRE);
    }

    static void openList(int text, boolean newPlayer) {
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> GameScreen.menuState == 0 && GameScreen.dialog == null);
        if (newPlayer) {
            // Clearing the name and the id makes the game treat the player as new.
            GameMIDlet.playerName.setLength(0);
            NetworkTask.userId = 0;
        }
        select(GameMIDlet.texts[23]);
        waitFor("the lists", () -> GameScreen.menuState == 4);
        select(GameMIDlet.texts[text]);
    }

    static void waitForList(String player) {
        waitFor("the list for " + player, () -> GameScreen.menuState >= 15 && GameScreen.dialog == null
                && GameScreen.headerText != null && GameMIDlet.playerName.toString().equals(player));
    }

    @Test
    public void a1_registerAndFetchAllTime() throws Exception {
        // Type 2 with id 99 registers the name ZED, and the server answers 0. Type 0 then sends a
        // score of 5000 for ZED, whose reply's second byte must be 1, so ZED tops the list.
        assertArrayEquals(new byte[]{0}, post(2, 99, "", "ZED".getBytes()));
        ByteArrayOutputStream score = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(score);
        out.write(new byte[]{1, NetworkTask.gameId, NetworkTask.gameVersion});
        out.writeLong(99);
        out.write(new byte[]{5, 3, 'Z', 'E', 'D'});
        out.writeLong(5000);
        assertEquals(1, post(0, 99, "ZED", score.toByteArray())[1]);
        // Opens the list for texts[69], answers net message 2 with the left soft key, and
        // registers BOB.
        openList(69, false);
        answer(2, LEFT_SOFT);
        typeName("2266622");
        waitForList("BOB");
        GameScreen.ScoreEntry top = GameMIDlet.gameScreen.scores[0];
        assertEquals("ZED 5000 1", top.name + " " + top.score + " " + top.rank);
    }

    static void gameOver(long score) {
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> GameScreen.menuState == 0 && GameScreen.dialog == null);
        select(GameMIDlet.texts[19]);
        waitFor("the game", () -> GameScreen.screen == 2 && GameScreen.game != null);
        // Fakes a finished game by setting the score in both places, plus the menu state and next
        // screen that the game-over flow uses.
        GameScreen.game.score = score;
        GameScreen.score = score;
        GameScreen.menuState = 5;
        GameScreen.nextScreen = 1;
    }

    @Test
    public void a2_gameOverSendsTheScore() {
        gameOver(1234);
        waitFor("the list after the game", () -> GameScreen.menuState == 15 && GameScreen.dialog == null
                && GameScreen.headerText != null && GameMIDlet.gameScreen.scores != null
                && GameMIDlet.gameScreen.scores.length == 2);
        GameScreen.ScoreEntry own = GameMIDlet.gameScreen.scores[1];
        // BOB ranks second, behind ZED's 5000.
        assertEquals("BOB 1234 2", own.name + " " + own.score + " " + own.rank);
        assertTrue(NetworkTask.hasSubmit);
    }

    @Test
    public void a3_takenNameTakesTheSuggestion() {
        // A new player asking for BOB gets net message 11; accepting its offer gives BOB1.
        openList(69, true);
        answer(2, LEFT_SOFT);
        typeName("2266622");
        answer(11, LEFT_SOFT);
        waitForList("BOB1");
    }

    @Test
    public void a4_nameNotAllowedIsAskedAgain() {
        openList(69, true);
        answer(2, LEFT_SOFT);
        // The server refuses this name with net message 10; after FIRE, DOG is typed instead.
        typeName("23644466");
        answer(10, FIRE);
        typeName("36664");
        waitForList("DOG");
    }

    @Test
    public void a5_unknownNameIsRegisteredAgain() {
        // GHOST with the stored id is unknown to the server, so net message 1 leads to registering
        // again, as EVE.
        GameMIDlet.playerName.setLength(0);
        GameMIDlet.playerName.append("GHOST");
        openList(70, false);
        answer(1, LEFT_SOFT);
        typeName("3388833");
        waitForList("EVE");
    }

    @Test
    public void a6_knownPlayerGetsTheNameBack() {
        // With the name cleared but the id kept, net message 13 returns the name EVE, and FIRE
        // accepts it.
        GameMIDlet.playerName.setLength(0);
        openList(69, false);
        answer(2, LEFT_SOFT);
        answer(13, FIRE);
        waitForList("EVE");
    }

    @Test
    public void a7_stoppedServerEndsInTheErrorDialogAndTheMenu() throws Exception {
        // With the server stopped, both the list request and the post-game submit end at net
        // message 7. LEFT_SOFT brings the same message again; RIGHT_SOFT backs out to the main
        // menu.
        server.stop(0);
        try {
            openList(69, false);
            answer(7, LEFT_SOFT);
            answer(7, RIGHT_SOFT);
            waitFor("the main menu", () -> GameScreen.menuState == 0 && GameScreen.dialog == null);
            gameOver(1234);
            answer(7, RIGHT_SOFT);
            answer(7, RIGHT_SOFT);
            waitFor("the main menu", () -> GameScreen.menuState == 0 && GameScreen.dialog == null);
            assertEquals(GameMIDlet.texts[19], GameScreen.menuItems[0]);
        } finally {
            // Restarts the server on the same port so the jad's URLs still work for the next test.
            server = (HttpServer) serverClass.getMethod("start", int.class).invoke(null, port);
        }
    }

    @Test
    public void a8_webSubmitCarriesTheScore() throws Exception {
        MicroEmulator phone = MIDletBridge.getMicroEmulator();
        // Wraps the emulator in a proxy that records the URL given to platformRequest instead of
        // opening it; every other call passes through to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requested = (String) args[0];
                        return false;
                    }
                    return method.invoke(phone, args);
                }));
        // texts[24] leads to net message 16; accepting it requests the submit page and stops the
        // game.
        select(GameMIDlet.texts[24]);
        answer(16, LEFT_SOFT);
        waitFor("the web page request", () -> requested != null && !GameScreen.running);
        assertTrue(requested, requested.startsWith("http://localhost:" + port + "/submit?dat="));
        // Fetches the page directly to check that the stub read the score 1234 from dat.
        String page = new String(new URL(requested).openStream().readAllBytes());
        assertTrue(page, page.contains("score 1234 "));
    }
}
