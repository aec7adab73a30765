package game;

import javax.microedition.lcdui.Graphics;

import z.playw.bubbles.GameMIDlet;

/** Modal boxes: each static call runs the screen's keys and repaints on the calling thread until answered. */
public final class DialogBox {
    private static final int MESSAGE = 0;
    private static final int WAITING = 1;
    private static final int INPUT = 2;
    private static final int PAGE = 3;

    private final int type;
    private final String text;
    private final Prompt font;
    private final int color;
    private int mode;
    private int result;
    private int x = 10;
    private int y;
    private int w = 220;
    private int h;
    private boolean noFrame;
    private boolean withBackground;
    private int scroll;
    private int minLength;
    private int maxLength;
    private StringBuffer typed;
    private int lastKey = -1;
    private long lastKeyTime;

    private DialogBox(int type, String text, Prompt font, int color) {
        this.type = type;
        this.text = text;
        this.font = font;
        this.color = color;
        h = font.measure(text.toCharArray(), w - 10).length * font.lineHeight + 10;
        if (type == INPUT) {
            h += font.lineHeight * 2;
        }
        y = (300 - h) / 2;
    }

    private static void run(DialogBox box, Thread thread) {
        GameScreen.dialog = box;
        while (box.result == 0 && (thread == null || thread.isAlive())) {
            GameMIDlet.gameScreen.processKeys();
            GameMIDlet.gameScreen.repaintNow();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        GameScreen.dialog = null;
        GameScreen.redrawAll = true;
    }

    public static int show(String text, Prompt font, int color, int mode) {
        DialogBox box = new DialogBox(MESSAGE, text, font, color);
        box.mode = mode;
        run(box, null);
        return box.result;
    }

    public static void showWaiting(String text, Prompt font, int color, Thread thread) {
        run(new DialogBox(WAITING, text, font, color), thread);
    }

    public static String input(String prompt, Prompt font, int color, int minLength, int maxLength) {
        DialogBox box = new DialogBox(INPUT, prompt, font, color);
        box.minLength = minLength;
        box.maxLength = maxLength;
        box.typed = new StringBuffer();
        run(box, null);
        return box.result == 1 ? box.typed.toString() : "";
    }

    public static void showText(String text, Prompt font, int color, int mode, int w, int h, boolean scrolling,
            boolean noFrame, boolean withBackground) {
        DialogBox box = new DialogBox(PAGE, text, font, color);
        box.mode = mode;
        box.x = (240 - w) / 2;
        box.y = 53;
        box.w = w;
        box.h = h;
        box.noFrame = noFrame;
        box.withBackground = withBackground;
        run(box, null);
    }

    public void handleKey(char c) {
        boolean ok = c == '\0' || c == '\u0002' || c == '5' && type != INPUT;
        switch (type) {
            case MESSAGE:
                if (ok || c == '\u0001') {
                    result = c == '\u0001' && mode == 1 ? 2 : 1;
                }
                return;
            case INPUT:
                if (ok) {
                    if (typed.length() >= minLength) {
                        result = 1;
                    }
                } else if (c == '\u0001') {
                    if (typed.length() == 0) {
                        result = 2;
                    } else {
                        typed.setLength(typed.length() - 1);
                    }
                    lastKey = -1;
                } else if (c >= '0' && c <= '9') {
                    String letters = GameScreen.keys.letters[c - '0'];
                    long now = System.currentTimeMillis();
                    if (c == lastKey && now - lastKeyTime < 1000L && typed.length() > 0) {
                        int next = (letters.indexOf(typed.charAt(typed.length() - 1)) + 1) % letters.length();
                        typed.setCharAt(typed.length() - 1, letters.charAt(next));
                    } else if (typed.length() < maxLength) {
                        typed.append(letters.charAt(0));
                    }
                    lastKey = c;
                    lastKeyTime = now;
                }
                return;
            case PAGE:
                int rows = font.measure(text.toCharArray(), w - 16).length * font.lineHeight;
                if (c == '\u0005' || c == '2') {
                    scroll = Math.max(0, scroll - font.lineHeight);
                } else if (c == '\u0006' || c == '8') {
                    scroll = Math.max(0, Math.min(rows - h + 10, scroll + font.lineHeight));
                } else if (ok || c == '\u0001') {
                    result = 1;
                }
                return;
            default:
                return;
        }
    }

    public void draw(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (GameScreen.background != null) {
            g.drawImage(GameScreen.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (type == PAGE && GameScreen.headerText != null) {
            GameScreen.drawTextBox(g, GameScreen.headerText, 27, 10, 186, 32, true, true, false);
        }
        GameScreen.drawTextBox(g, null, x, y, w, h, false, noFrame, withBackground);
        g.setClip(0, 0, 240, 320);
        if (noFrame) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
            g.setColor(0xffffff);
            g.drawRect(x, y, w - 1, h - 1);
        }
        g.setClip(x + 1, y + 1, w - 2, h - 2);
        font.drawWrapped(g, text, x + 8, y + 5 - scroll, w - 16, type == PAGE ? 10000 : h - 10,
                Graphics.TOP | Graphics.HCENTER);
        if (type == INPUT) {
            font.drawText(g, new StringBuffer(typed.toString()).append('_').toString(), 120, y + h - 5,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.setClip(0, 0, 240, 320);
        if (type != WAITING) {
            GameScreen.drawOkButton(g, 2, 300);
            if (mode == 1 || type == INPUT) {
                GameScreen.drawCancelButton(g, 237, 300);
            } else if (type == PAGE) {
                GameScreen.drawBackButton(g, 237, 300);
            }
        }
    }
}
