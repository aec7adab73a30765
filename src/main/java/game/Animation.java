package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one sheet image and timed animations of them, read from an .aej file (big-endian):
 * short frameCount, {short x, y, w, h} a frame; short animCount, {short length, {short frame, short ms}} an
 * animation; int pngLength and the sheet's PNG bytes.
 */
public final class Animation {
    private short[][] frames;
    private short[][] animations;
    private Image sheet;
    private final boolean centred;
    private final int speed;

    /** sheet null: the sheet stored in data; speed: 10000 plays at the stored durations. */
    public Animation(byte[] data, Image sheet, boolean centred, int speed) {
        this.centred = centred;
        this.speed = speed;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            frames = new short[in.readShort()][4];
            for (int i = 0; i < frames.length; i++) {
                for (int j = 0; j < 4; j++) {
                    frames[i][j] = in.readShort();
                }
            }
            animations = new short[in.readShort()][];
            for (int i = 0; i < animations.length; i++) {
                animations[i] = new short[in.readShort() * 2];
                for (int j = 0; j < animations[i].length; j++) {
                    animations[i][j] = in.readShort();
                }
            }
            if (sheet == null) {
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                sheet = Image.createImage(png, 0, png.length);
            }
            this.sheet = sheet;
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    public int play(Graphics g, int anim, long time, int x, int y, byte transform, boolean loop) {
        short[] steps = animations[anim];
        long total = 0;
        for (int i = 1; i < steps.length; i += 2) {
            total += steps[i];
        }
        long t = time < 0 ? 0 : time * speed / 10000L;
        if (loop && total > 0) {
            t %= total;
        } else if (t >= total) {
            return -1;
        }
        int i = 0;
        while (t >= steps[i + 1] && i + 2 < steps.length) {
            t -= steps[i + 1];
            i += 2;
        }
        drawFrame(g, steps[i], x, y, transform);
        return steps[i];
    }

    public void drawAt(Graphics g, int anim, long time, int x, int y, boolean loop) {
        play(g, anim, time, x, y, (byte) 0, loop);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, byte transform) {
        short[] f = frames[frame];
        g.drawRegion(sheet, f[0], f[1], f[2], f[3], transform, x, y,
                centred ? Graphics.HCENTER | Graphics.VCENTER : Graphics.TOP | Graphics.LEFT);
    }
}
