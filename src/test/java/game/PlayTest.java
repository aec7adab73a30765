/*
 * Plays the game inside the running MIDlet. Most tests freeze the loop by setting ended, build a
 * chain by hand with chain, and aim the shooter. They then either call step directly or unfreeze
 * the loop and wait, checking score, bubble count, lives and level. Tests run in name order and
 * share one MIDlet. a3 ends the game on its last life, so a4 and a5 start from Play, and a6
 * continues the game a5 left behind.
 */
package game;

import static game.MidletTestSupport.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.bubbles.GameMIDlet;

/** Play in the running MIDlet, in order: shoot from the menu's Play, rules, lives, game over, levels, pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void startGame() {
        toMainMenu(false);
    }

    /** Stops the game loop (the test steps the game), lays a chain of these colours from cell 40 and aims at bubble target. */
    private static SpriteList[] chain(int target, int shot, int... colors) {
        GameWorld g = GameScreen.game;
        // Sets ended first and waits so that the loop stops stepping before the chain is replaced.
        g.ended = true;
        pause(60);
        SpriteList[] c = new SpriteList[colors.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = new SpriteList();
            c[i].color = colors[i];
            // Bubbles sit 16 cells apart from cell 40; bubble 2, for example, is at cell 72, pos
            // 72 << 8.
            c[i].pos = 40 + 16 * i << 8;
            if (i > 0) {
                c[i].prev = c[i - 1];
                c[i - 1].next = c[i];
            }
        }
        GameWorld.spriteHead = c[0];
        g.ticks = 100;
        if (target >= 0) {
            // Puts the shooter at the target's track x, 20 px below it, with shot as the frame it
            // fires.
            g.pinguX = GameWorld.track(c[target].pos >> 8, 0);
            g.pinguY = GameWorld.track(c[target].pos >> 8, 1) + 20;
            g.pinguFrame = shot;
        }
        return c;
    }

    private static int count() {
        int n = 0;
        for (SpriteList s = GameWorld.spriteHead; s != null; s = s.next) {
            n++;
        }
        return n;
    }

    @Test
    public void a1_playMovesTheShooterAndAShotPopsThree() {
        select("Play");
        waitFor("play", () -> GameScreen.screen == 2 && GameScreen.game != null && GameScreen.game.ticks > 80);
        GameWorld g = GameScreen.game;
        assertEquals(0, GameWorld.levelIndex);
        // Holding RIGHT for 300 ms moves the shooter right from its start; after release it must
        // stay still.
        GameMIDlet.gameScreen.keyPressed(RIGHT);
        pause(300);
        GameMIDlet.gameScreen.keyReleased(RIGHT);
        pause(60);
        int x = g.pinguX;
        assertTrue(x > 140);
        pause(200);
        assertEquals(x, g.pinguX);

        g.ended = true;
        pause(60);
        SpriteList t = GameWorld.spriteHead;
        // Recolours the chain in a 1,2,3 cycle so no neighbours match. Three adjacent bubbles
        // around cell 130 are then set to 0, so one 0 shot joins them and pops four: the shot plus
        // three.
        for (int i = 0; t != null; i++, t = t.next) {
            t.color = 1 + i % 3;
            t.item = -1;
        }
        t = GameWorld.spriteHead;
        while (t.pos >> 8 < 130) {
            t = t.next;
        }
        t.prev.color = t.color = t.next.color = 0;
        int before = count();
        long score = GameScreen.score;
        g.pinguX = GameWorld.track(t.pos >> 8, 0) + 5;
        g.pinguFrame = 0;
        g.ended = false;
        pause(60);
        press(FIRE);
        waitFor("the pop", () -> GameScreen.score > score);
        // 10 points a bubble: the shot and three bubbles give 40, and the chain loses 3.
        assertEquals(score + 40, GameScreen.score);
        assertEquals(before - 3, count());
    }

    @Test
    public void a2_matchesChainReactionsAndItems() {
        GameWorld g = GameScreen.game;
        long score = g.score;
        // A shot of 0 at bubble 2 joins the two 0s, and three pop for 30. Of 8 bubbles, 5 remain,
        // with c4 loose. Over the next steps the gap closes, c1, c4 and c5 (all 1) pop for 60
        // more, and c0 and c6 end up adjacent.
        SpriteList[] c = chain(2, 0, 2, 1, 0, 0, 1, 1, 2);
        g.step();
        assertEquals(score + 30, g.score);
        assertEquals(5, count());
        assertTrue(c[4].loose);
        for (int i = 0; i < 60; i++) {
            g.step();
        }
        assertEquals(score + 90, g.score);
        assertSame(c[0], GameWorld.spriteHead);
        assertSame(c[6], c[0].next);

        c = chain(2, 0, 1, 0, 0, 2, 0, 1, 0);
        // Item 0 on a popped bubble also clears the other 0s, leaving only c0, c3 and c5; it
        // starts a flash, sets bubbleColor from palette row 0 and shows texts[51].
        c[1].item = 0;
        g.step();
        assertEquals(3, count());
        assertTrue(GameWorld.flashEnd > GameWorld.nowMillis);
        short[] rgb = GameMIDlet.paletteTable[0];
        assertEquals(rgb[0] << 16 | rgb[1] << 8 | rgb[2], g.bubbleColor);
        assertEquals(GameMIDlet.texts[51], g.bannerText);

        c = chain(5, 0, 1, 2, 1, 2, 0, 0, 2, 1, 2);
        // Item 1 on a popped bubble leaves 4 of the 10 bubbles and starts a shake.
        c[4].item = 1;
        g.step();
        assertEquals(4, count());
        assertTrue(GameWorld.shakeEnd > GameWorld.nowMillis);

        c = chain(1, 1, 1, 1, 2);
        // Item 2 changes the shooter's frame to colorCount; fired at two 0s, that frame pops
        // three, leaving 2.
        c[0].item = 2;
        g.step();
        assertEquals(GameScreen.colorCount, g.pinguFrame);
        chain(1, g.pinguFrame, 2, 0, 0, 2);
        g.step();
        assertEquals(2, count());

        int lives = GameWorld.lives;
        c = chain(0, 1, 1, 1, 2);
        // Item 6 gives one extra life. Lives are restored and the level restarted so the next test
        // starts from a normal level.
        c[1].item = 6;
        g.step();
        assertEquals(lives + 1, GameWorld.lives);
        GameWorld.lives = lives;
        g.restartLevel();
    }

    @Test
    public void a3_thePinguReachedCostsALifeUnlessCheatingAndTheLastEndsTheGame() {
        GameWorld g = GameScreen.game;
        for (int round = 0; round < 3; round++) {
            // Round 0 costs a life, round 1 with the cheat keeps it, and round 2 starts on one
            // life, so its loss ends the game.
            GameScreen.cheatUnlocked = round == 1;
            int lives = round == 2 ? 1 : GameWorld.lives;
            GameWorld.lives = lives;
            SpriteList[] c = chain(-1, 0, 0, 1, 2);
            for (int i = 0; i < 3; i++) {
                // Puts the chain 40 cells before the track's end so that one step reaches the
                // shooter and sets animPhase to 1.
                c[i].pos = GameWorld.maxCells - 40 + 16 * i << 8;
            }
            g.step();
            assertEquals(1, GameScreen.animPhase);
            g.ended = false;
            waitFor("the pingu to break", () -> g.phase == 4);
            assertTrue(GameScreen.animPhase >= 2);
            if (round < 2) {
                int expected = round == 0 ? lives - 1 : lives;
                waitFor("the level again", () -> g.phase == 0 && count() > 30);
                assertEquals(expected, GameWorld.lives);
                assertEquals(0, GameWorld.levelIndex);
            }
        }
        GameScreen.cheatUnlocked = false;
        waitFor("the main menu", () -> GameScreen.screen == 1 && GameScreen.menuState == 0 && GameScreen.menuItems != null);
        // After game over the level is -1, lives are back to 3 and the score is 0.
        assertEquals(-1, GameWorld.levelIndex);
        assertEquals(3, GameWorld.lives);
        assertEquals(0, GameScreen.score);
    }

    @Test
    public void a4_gameOverWithHighScoresGoesToTheScoreMenu() {
        select("Play");
        waitFor("play", () -> GameScreen.screen == 2 && GameScreen.game != null && GameScreen.game.ticks > 10);
        GameWorld g = GameScreen.game;
        // Forces the high-score path so game over opens the score dialog (menuState 5). It is
        // reset afterwards so later tests don't reach for the network.
        NetworkTask.hasHighscores = true;
        GameWorld.lives = 1;
        SpriteList[] c = chain(-1, 0, 0);
        // A lone bubble at maxCells reaches the end at once, and with one life the game is over,
        // at 1234 points.
        c[0].pos = GameWorld.maxCells << 8;
        g.score = 1234;
        g.ended = false;
        waitFor("the score dialog", () -> GameScreen.dialog != null);
        assertEquals(5, GameScreen.menuState);
        assertEquals(1234, GameScreen.score);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> GameScreen.menuState == 0 && GameScreen.dialog == null);
        assertEquals(-1, GameWorld.levelIndex);
        NetworkTask.hasHighscores = false;
    }

    @Test
    public void a5_aClearedLevelLeadsToTheNextAndTheLastToTheFinale() {
        select("Play");
        waitFor("play", () -> GameScreen.screen == 2 && GameScreen.game != null && GameScreen.game.ticks > 10);
        GameWorld g = GameScreen.game;
        chain(-1, 0, 0);
        // An empty chain counts as cleared. The title screen shows level 2's message, and clearing
        // from a score of 0 leaves 500.
        GameWorld.spriteHead = null;
        g.ended = false;
        waitFor("level complete", () -> g.phase == 3);
        waitFor("the next level's title", () -> GameMIDlet.gameScreen.loading && GameScreen.loadingText == GameMIDlet.texts[38]);
        assertEquals(GameMIDlet.texts[41], GameScreen.titleText);
        assertEquals(GameScreen.formatMessage(44, 2, null), GameScreen.subText);
        assertEquals(500, GameScreen.score);
        press(FIRE);
        waitFor("level 2", () -> !GameMIDlet.gameScreen.loading && g.phase == 0 && GameWorld.levelIndex == 1);
        assertTrue(count() > 40);

        chain(-1, 0, 0);
        // With levelIndex 3 this clear is the last one, so the finale shows and play restarts at
        // level 0 with the score of 1000 kept.
        GameWorld.levelIndex = 3;
        GameWorld.spriteHead = null;
        g.ended = false;
        waitFor("the finale", () -> GameScreen.screen == 3);
        waitFor("level 1 again", () -> GameScreen.screen == 2 && GameScreen.game != null && GameScreen.game.ticks > 10);
        assertEquals(0, GameWorld.levelIndex);
        assertEquals(1000, GameScreen.game.score);
    }

    @Test
    public void a6_pauseContinueAndExitToTheMenuThenContinue() {
        GameWorld g = GameScreen.game;
        press(RIGHT_SOFT);
        waitFor("the game menu", () -> g.ended && GameScreen.menuState == 13);
        long time = GameWorld.nowMillis;
        pause(200);
        // While the game menu is open, nowMillis stays frozen; continuing makes it advance again.
        assertEquals(time, GameWorld.nowMillis);
        press(RIGHT_SOFT);
        waitFor("play again", () -> !g.ended && GameWorld.nowMillis > time + 100);

        press(RIGHT_SOFT);
        waitFor("the game menu again", () -> g.ended && GameScreen.menuState == 13);
        // Three DOWN presses reach the game menu item that exits to the main menu. Play then
        // offers texts[0] and texts[20], and FIRE on the first resumes the same level, lives and
        // score.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor("the main menu", () -> GameScreen.screen == 1 && GameScreen.menuState == 0 && GameScreen.menuItems != null);
        int level = GameWorld.levelIndex;
        int lives = GameWorld.lives;
        select("Play");
        assertArrayEquals(new String[]{GameMIDlet.texts[0], GameMIDlet.texts[20]}, GameScreen.menuItems);
        press(FIRE);
        waitFor("the same game", () -> GameScreen.screen == 2 && GameScreen.game != null && GameScreen.game.ticks > 10);
        assertEquals(level, GameWorld.levelIndex);
        assertEquals(lives, GameWorld.lives);
        assertEquals(g.score, GameScreen.game.score);
    }
}
