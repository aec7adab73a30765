/*
 * Draws a bubble at its place on the track, as one node of a doubly linked chain. pos is fixed
 * point, and pos >> 8 is the track cell; for example, pos 10240 is cell 40.
 */
package game;

import javax.microedition.lcdui.Graphics;

/** A bubble of the chain: its track position (1/256 cells), colour and item. */
public final class SpriteList {
    static final byte[] ITEM_FRAMES = {1, 2, 0, 4, 3, 7, 8};

    public SpriteList next;
    SpriteList prev;
    int pos;
    int color;
    int item = -1;
    boolean loose;

    public void draw(Graphics g, boolean top) {
        int cell = pos >> 8;
        // Bubbles before cell 0 or at or past maxCells are not drawn.
        if (cell < 0 || cell >= GameWorld.maxCells) {
            return;
        }
        int x = GameWorld.track(cell, 0);
        int y = GameWorld.track(cell, 1);
        drawIcon(g, x, y, color);
        // Item 1 animates from the bomb tile set; any other item maps through ITEM_FRAMES to an
        // item frame. Items are drawn only when top is true.
        if (top && item == 1) {
            GameScreen.bombTileSet.drawAt(g, 0, GameWorld.nowMillis, x, y, true);
        } else if (top && item >= 0) {
            GameScreen.itemTileSet.play(g, ITEM_FRAMES[item], GameWorld.nowMillis, x, y, (byte) 0, true);
        }
    }

    public static void drawIcon(Graphics g, int x, int y, int frame) {
        // Any frame index past the single-colour bubble images draws the multi bubble.
        g.drawImage(frame < GameScreen.bubbles.length ? GameScreen.bubbles[frame] : GameScreen.multiBubble, x, y,
                Graphics.HCENTER | Graphics.VCENTER);
    }
}
