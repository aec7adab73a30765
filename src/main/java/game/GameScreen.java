package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.bubbles.GameMIDlet;

public final class GameScreen extends Canvas {
    private static final int SCREEN_LOGO = 0;
    private static final int SCREEN_MENU = 1;
    private static final int SCREEN_GAME = 2;
    private static final int SCREEN_TITLE = 3;

    public static final int[] cheatCode = {8, 7, 8, 7, 8, 4, 8, 6, 7};
    public static KeyInput keys = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
    public static long score;
    public static int screen = SCREEN_LOGO;
    public static int nextScreen = SCREEN_LOGO;
    public static int selectedItem;
    public static int menuState;
    public static int extraState;
    public static DialogBox dialog;
    public static GameMIDlet midlet;
    public static GameWorld game;
    public static boolean running;
    public long lastTickTime;
    public static Image wayBubble;
    public static Image background;
    public Image arrowsImage;
    public Animation coinTileSet;
    public static Image splash;
    public static Image hudImage;
    public static Image buttonImage;
    public static Image bubbleImage;
    public static Image headImage;
    public static Image arrowImage;
    public static boolean timedWait;
    public static boolean blink;
    public volatile boolean loading = false;
    public static long fadeStart = -1L;
    public static boolean redrawAll;
    public static String[] menuItems;
    public static String headerText;
    public static String dialogText;
    public static String titleText;
    public static String loadingText;
    public static String subText;
    public long stateStart;
    public long lastFrameTime;
    public long frameDelta;
    public static Image multiBubble;
    public static Image[] bubbles;
    public static int colorCount = GameMIDlet.paletteTable.length;
    public static Animation explosionTileSet;
    public static Animation itemTileSet;
    public static Animation bombTileSet;
    public static Animation pinguAnim;
    public int bubbleTimeout = 0;
    public int bubbleOffset = 0;
    public int bubbleGoingUp = -1;
    public int timeAccumulator;
    public int lastPinguX;
    public int lastPinguY;
    public StringBuffer textPool = new StringBuffer();
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int logoX;
    public int logoY;
    public int slideOffset;
    public int panelExtra;
    public int panelDrop;
    public int logoDrift;
    public long slideSpeed;
    public Image zedImage;
    public Image logoImage;
    public static int progressMax;
    public static int progress;
    public static int animPhase;
    public static int pinguY;
    public static int pieceY1;
    public static int pieceY2;
    public static int pieceY3;
    public static boolean phaseFinished;
    public static long phaseStart;
    public static boolean musicPlaying;
    public int cheatIndex;
    public static boolean cheatUnlocked = false;
    public static boolean paused = false;
    public static int menuSongId;
    public static int gameSongId;
    public int[] curveLeft = new int[320];
    public int[] curveMiddle = new int[320];
    public int[] curveRight = new int[320];
    public int scrollY;
    public int scrollMax;
    public int currentBackground = 1;
    public static int textOffset = 0;
    public int shakeX = 0;
    public int shakeY = 0;
    public long lastSongStart;
    // block cipher key
    public static int[] cipherKey = {0x00000000, 0x00000000, 0x00000000, 0x00000000};
    public static String serverCode;
    public ScoreEntry[] scores;
    public static int requestMode;
    public int gapCount;
    public int visibleCount;

    static final class ScoreEntry {
        public int rank;
        public String code;
        public String name;
        public long score;
    }

    public GameScreen(GameMIDlet midlet) {
        super.setFullScreenMode(true);
        GameScreen.midlet = midlet;
        changeScreen();
    }

    private static void playSong(int songId, boolean force) {
        if (musicPlaying) {
            stopMusic();
            MusicPlayer.instance().play(songId, false);
        }
    }

    private static void stopMusic() {
        MusicPlayer.instance().stop();
    }

    public final void hideNotify() {
        if (game != null && !loading) {
            game.pause();
        }
    }

    public final void showNotify() {
    }

    public final void keyPressed(int key) {
        keys.press(key);
    }

    public final void keyReleased(int key) {
        keys.release(key);
    }

    private static void paintSprites(Graphics g, boolean top) {
        SpriteList sprite = GameWorld.spriteHead;
        while (sprite != null) {
            sprite.draw(g, top);
            sprite = sprite.next;
        }
    }

    private void generateCurves() {
        curveLeft[0] = Math.abs(GameMIDlet.random.nextInt() % 240);
        curveMiddle[0] = curveLeft[0];
        curveRight[0] = curveLeft[0];

        int y1 = Math.abs(GameMIDlet.random.nextInt() % 318) + 2;
        int y2 = Math.abs(GameMIDlet.random.nextInt() % 318) + 2;
        int y3 = y1 + (Math.abs(GameMIDlet.random.nextInt() % 320) >> 1) + 1;
        int y4 = y2 + (Math.abs(GameMIDlet.random.nextInt() % 320) >> 1) + 1;

        for (int y = 1; y < 320; y++) {
            curveLeft[y] = curveLeft[y - 1] + GameMIDlet.random.nextInt() % 2;
            curveMiddle[y] = -1;
            curveRight[y] = -1;
        }

        //curve 2
        curveMiddle[y1] = curveLeft[y1];
        for (int y = y1 + 1; y < 320; y++) {
            curveMiddle[y] = curveMiddle[y - 1] + GameMIDlet.random.nextInt() % 2;
        }

        //curve 3
        curveRight[y2] = curveLeft[y2];
        for (int y = y2 + 1; y < 320; y++) {
            curveRight[y] = curveRight[y - 1] + GameMIDlet.random.nextInt() % 2;
        }

        for (int y = y3; y < 320; y++) {
            curveMiddle[y] = -1;
        }

        for (int y = y4; y < 320; y++) {
            curveRight[y] = -1;
        }
    }

    private void drawCurves(Graphics g, int color) {
        for (int i = 1; i < 320; i++) {
            if (curveLeft[i] >= 2 && curveLeft[i] < 238) {
                g.setColor(color);
                g.drawLine(curveLeft[i] - 2, i, curveLeft[i] - 2, i);
                g.drawLine(curveLeft[i] + 2, i, curveLeft[i] + 2, i);
                g.drawLine(curveLeft[i] - 1, i, curveLeft[i] - 1, i);
                g.drawLine(curveLeft[i] + 1, i, curveLeft[i] + 1, i);
                g.setColor(-1);
                g.drawLine(curveLeft[i], i, curveLeft[i], i);
            }

            if (curveMiddle[i] >= 2 && curveMiddle[i] < 238) {
                g.setColor(color);
                g.drawLine(curveMiddle[i] - 2, i, curveMiddle[i] - 2, i);
                g.drawLine(curveMiddle[i] + 2, i, curveMiddle[i] + 2, i);
                g.drawLine(curveMiddle[i] - 1, i, curveMiddle[i] - 1, i);
                g.drawLine(curveMiddle[i] + 1, i, curveMiddle[i] + 1, i);
                g.setColor(-1);
                g.drawLine(curveMiddle[i], i, curveMiddle[i], i);
            }

            if (curveRight[i] >= 2 && curveRight[i] < 238) {
                g.setColor(color);
                g.drawLine(curveRight[i] - 2, i, curveRight[i] - 2, i);
                g.drawLine(curveRight[i] + 2, i, curveRight[i] + 2, i);
                g.drawLine(curveRight[i] - 1, i, curveRight[i] - 1, i);
                g.drawLine(curveRight[i] + 1, i, curveRight[i] + 1, i);
                g.setColor(-1);
                g.drawLine(curveRight[i], i, curveRight[i], i);
            }
        }
    }

    private void checkCheat(int key) {
        if (!cheatUnlocked && menuState == 0) {
            if (cheatCode[cheatIndex] == key) {
                cheatIndex++;
                if (cheatIndex == cheatCode.length) {
                    cheatUnlocked = true;
                    return;
                }
            } else {
                cheatIndex = 0;
            }
        }
    }

    private static void drawEffects(Graphics g) {
        for (int i = 0; i < game.effects.length; i++) {
            if (game.effectKinds[i] != -1) {
                int[][] particles = game.effects[i];
                for (int j = 0; j < particles.length; j++) {
                    int[] particle = particles[j];
                    int life = particle[4];
                    if (life > 0) {
                        int x = (int) GameWorld.fromFixed(particle[0], 10);
                        int y = (int) GameWorld.fromFixed(particle[1], 10);
                        if (x > 0 && x < 239 && y > 0 && y < 319) {
                            switch (game.effectKinds[i]) {
                                case 0: {
                                    if (j > 10) {
                                        return;
                                    }
                                    int xp = x;
                                    int yp = y;
                                    int dx = particle[2];
                                    int dy = particle[3];
                                    int len = GameWorld.sqrt(dx * dx + dy * dy);
                                    int step = 0;
                                    int color = 24831;
                                    if (len != 0) {
                                        for (int k = 0; k < 3; k++) {
                                            if (step != 30) {
                                                step = Math.abs(GameMIDlet.random.nextInt() % (30 - step));
                                            }
                                            color += 12288;
                                            g.setColor(color);
                                            int jitterX;
                                            while ((jitterX = GameMIDlet.random.nextInt() % 10) == 0) {
                                            }
                                            int jitterY;
                                            while ((jitterY = GameMIDlet.random.nextInt() % 10) == 0) {
                                            }
                                            int x2 = xp + step * dx / len + jitterX;
                                            int y2 = yp + step * dy / len + jitterY;
                                            g.drawLine(xp, yp, x2, y2);
                                            xp = x2;
                                            yp = y2;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    g.setColor(GameWorld.lerp(16776960, 16711680, 0L, 500L, 500 - life));
                                    g.drawLine(x, y, x + (int) GameWorld.fromFixed(particle[2], 10),
                                            y + (int) GameWorld.fromFixed(particle[3], 10));
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    private static byte[] loadBytes(String name) {
        byte[] data = null;
        int attempt = 0;
        while (attempt < 10) {
            try {
                data = ResourceLoader.instance().readBytes(name);
            } catch (OutOfMemoryError oome) {
                collectGarbage();
                attempt++;
                continue;
            } catch (IllegalArgumentException iae) {
                collectGarbage();
                attempt++;
                continue;
            }
            break;
        }
        progress++;
        return data;
    }

    private static Image loadImage(String name) {
        Image img = null;
        int attempt = 0;
        while (attempt < 10) {
            try {
                img = ResourceLoader.instance().readImage(name);
            } catch (OutOfMemoryError oome) {
                collectGarbage();
                attempt++;
                continue;
            } catch (IllegalArgumentException iae) {
                collectGarbage();
                attempt++;
                continue;
            }
            break;
        }
        progress++;
        return img;
    }

    private static void collectGarbage() {
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseResources() {
        switch (screen) {
            case SCREEN_LOGO:
                zedImage = null;
                logoImage = null;
                break;
            case SCREEN_MENU:
                background = null;
                arrowsImage = null;
                headerText = null;
                menuItems = null;
                dialogText = null;
                break;
            case SCREEN_GAME:
                coinTileSet = null;
                headImage = null;
                pinguAnim = null;
                arrowImage = null;
                explosionTileSet = null;
                bombTileSet = null;
                bubbles = null;
                wayBubble = null;
                multiBubble = null;
                hudImage = null;
                game = null;
                break;
            case SCREEN_TITLE:
                splash = null;
                break;
            default:
                break;
        }
        collectGarbage();
    }

    private static String getSoundText() {
        StringBuffer soundText = new StringBuffer(GameMIDlet.texts[30]).append(" ");
        if (musicPlaying) {
            soundText.append(GameMIDlet.texts[31]);
        } else {
            soundText.append(GameMIDlet.texts[32]);
        }
        return soundText.toString();
    }

    private void drawCredits(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        drawTextBox(g, null, 6, 53, 226, 204, false, true, true);
        g.setClip(0, 0, 240, 320);
        g.setColor(14075034);
        g.fillRect(212, 73, 5, 164);
        g.setColor(0);
        int barHeight = 164 - scrollMax;
        if (barHeight <= 0) {
            barHeight = 1;
        }
        g.fillRect(213, 73 + 164 * scrollY / (scrollMax + 10), 3, barHeight);
        g.setColor(scrollY <= 0 ? 0 : 14075034);
        g.fillRect(211, 68, 7, 1);
        g.fillRect(212, 67, 5, 1);
        g.fillRect(213, 66, 3, 1);
        g.fillRect(214, 65, 1, 1);
        g.setColor(scrollY >= scrollMax ? 0 : 14075034);
        g.fillRect(211, 242, 7, 1);
        g.fillRect(212, 243, 5, 1);
        g.fillRect(213, 244, 3, 1);
        g.fillRect(214, 245, 1, 1);
        g.setClip(15, 58, 208, 194);
        StringBuffer line = new StringBuffer();
        int entry = 0;
        String text = GameMIDlet.texts[35];
        int y = 58 - scrollY;
        for (int i = 0; i < text.length() && y < 253; i++) {
            char c = text.charAt(i);
            if (c != '~' && i != text.length() - 1) {
                line.append(c);
            } else {
                if (!line.toString().equals("")) {
                    if (y + 62 > 58) {
                        int item = -1;
                        switch (entry) {
                            case 1:
                                item = 1;
                                break;
                            case 2:
                                item = 2;
                                break;
                            case 3:
                                item = 0;
                                break;
                            case 4:
                                item = 4;
                                break;
                            case 5:
                                item = 3;
                                break;
                            case 6:
                                item = 7;
                                break;
                            case 7:
                                item = 8;
                                break;
                            default:
                                break;
                        }
                        if (item >= 0) {
                            g.drawImage(bubbleImage, 40, y + 61, Graphics.HCENTER | Graphics.VCENTER);
                            itemTileSet.play(g, item, System.currentTimeMillis(), 40, y + 61, (byte) 0, true);
                        }
                        GameMIDlet.menuFont.drawWrapped(g, line.toString(), 85, y + 3, 122, 117,
                                Graphics.VCENTER | Graphics.LEFT);
                    }
                    entry++;
                    y += 123;
                }
                line.delete(0, line.length());
            }
        }
        g.setClip(0, 0, 240, 320);
        drawBackButton(g, 237, 300);
        if (headerText != null) {
            drawTextBox(g, headerText, 27, 10, 186, 32, true, true, false);
        }
    }

    private void drawHighScores(Graphics g) {
        drawTextBox(g, null, 13, 53, 212, 204, false, true, true);
        g.setClip(15, 58, 208, 194);
        int y = 58 - scrollY;
        int lastRank = 0;
        for (int i = 0; i < visibleCount && y < 253; i++, y += 62) {
            int rank = scores[i].rank;
            if (rank > lastRank + 1) {
                GameMIDlet.menuFont.drawWrapped(g, ". . .", 13, y + 3, 212, 56, Graphics.HCENTER | Graphics.VCENTER);
                y += 62;
            }
            if (y + 62 > 58) {
                String code = scores[i].code;
                String name = scores[i].name;
                long points = scores[i].score;
                StringBuffer rankText = new StringBuffer().append(rank).append(".").append("\n").append(code);
                StringBuffer scoreText = new StringBuffer().append(name).append("\n").append(points);
                if (GameMIDlet.playerName.toString().equals(name)) {
                    g.setColor(10040217);
                    g.fillRect(17, y + 2, 75, 58);
                    g.fillRect(84, y + 2, 137, 58);
                }
                g.setColor(16777215);
                g.drawRect(17, y + 2, 71, 58);
                GameMIDlet.menuFont.drawWrapped(g, rankText.toString(), 23, y + 5, 65, 56,
                        Graphics.VCENTER | Graphics.LEFT);
                g.drawRect(88, y + 2, 133, 58);
                GameMIDlet.menuFont.drawWrapped(g, scoreText.toString(), 88, y + 5, 127, 56,
                        Graphics.VCENTER | Graphics.RIGHT);
                g.setColor(0);
                g.drawRect(18, y + 3, 69, 56);
                g.drawRect(89, y + 3, 131, 56);
            }
            lastRank = rank;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(16776960);
        g.fillRect(116, 259, 7, 1);
        g.fillRect(117, 260, 5, 1);
        g.fillRect(118, 261, 3, 1);
        g.fillRect(119, 262, 1, 1);
        g.fillRect(116, 51, 7, 1);
        g.fillRect(117, 50, 5, 1);
        g.fillRect(118, 49, 3, 1);
        g.fillRect(119, 48, 1, 1);
        drawBackButton(g, 237, 300);
    }

    private void setBackground(int backgroundId) {
        if (currentBackground != backgroundId) {
            currentBackground = backgroundId;
            String filename;
            switch (backgroundId) {
                case 1:
                    filename = "menuBkg.png";
                    break;
                default:
                    filename = "5.png";
                    break;
            }
            background = loadImage(filename);
        }
    }

    public final void refreshMenu() {
        textOffset = 0;
        headerText = null;
        menuItems = null;
        redrawAll = true;
        selectedItem = 0;
        switch (menuState) {
            case 0: {
                setBackground(1);
                if (musicPlaying) {
                    if (MusicPlayer.currentSong() != menuSongId) {
                        playSong(menuSongId, false);
                    }
                }
                cheatIndex = 0;
                Vector vector = new Vector();
                vector.insertElementAt(GameMIDlet.texts[19], vector.size());
                vector.insertElementAt(getSoundText(), vector.size());
                if (NetworkTask.hasHighscores) {
                    vector.insertElementAt(GameMIDlet.texts[23], vector.size());
                }
                if (NetworkTask.hasSubmit) {
                    vector.insertElementAt(GameMIDlet.texts[24], vector.size());
                }
                vector.insertElementAt(GameMIDlet.texts[25], vector.size());
                vector.insertElementAt(GameMIDlet.texts[29], vector.size());
                vector.insertElementAt(GameMIDlet.texts[2], vector.size());
                menuItems = new String[vector.size()];
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i] = (String) vector.elementAt(i);
                }
                return;
            }
            case 1:
                setBackground(1);
                if (GameWorld.levelIndex > -1) {
                    menuItems = new String[]{GameMIDlet.texts[0], GameMIDlet.texts[20]};
                    return;
                }
                if (GameWorld.levelIndex < 0) {
                    GameWorld.restart = true;
                }
                nextScreen = SCREEN_GAME;
                return;
            case 2:
                setBackground(1);
                return;
            case 4:
                setBackground(1);
                menuItems = new String[]{GameMIDlet.texts[69], GameMIDlet.texts[70]};
                return;
            case 5:
                setBackground(1);
                enterCode(GameMIDlet.playerName, GameMIDlet.netTexts, GameMIDlet.menuFont, 6967606);
                if (menuState != 0) {
                    requestMode = 1;
                    try {
                        sendScore(GameMIDlet.playerName, GameMIDlet.netTexts, GameMIDlet.menuFont, 6967606);
                        menuState = 15;
                    } catch (Exception e) {
                        menuState = 0;
                    }
                }
                GameWorld.newSession();
                GameWorld.restart = true;
                if (menuState != 15) {
                    menuState = 0;
                }
                refreshMenu();
                return;
            case 7: {
                setBackground(1);
                if (DialogBox.show(GameMIDlet.netTexts[16], GameMIDlet.menuFont, 6967606, 1) == 1) {
                    try {
                        submitScore();
                    } catch (Exception e) {
                        DialogBox.show(new StringBuffer().append("-6: ").append(GameMIDlet.netTexts[7]).toString(),
                                GameMIDlet.menuFont, 6967606, 0);
                    }
                }
                menuState = 0;
                refreshMenu();
                break;
            }
            case 8:
                setBackground(1);
                menuItems = new String[]{GameMIDlet.texts[26], GameMIDlet.texts[27], GameMIDlet.texts[28]};
                return;
            case 9:
                setBackground(2);
                headerText = GameMIDlet.texts[25];
                DialogBox.showText(GameMIDlet.texts[33], GameMIDlet.menuFont, 6967606, 0, 212, 204, false, true, false);
                menuState = 8;
                refreshMenu();
                return;
            case 10:
                setBackground(2);
                headerText = GameMIDlet.texts[25];
                DialogBox.showText(GameMIDlet.texts[34], GameMIDlet.menuFont, 6967606, 0, 212, 204, false, true, false);
                menuState = 8;
                refreshMenu();
                return;
            case 11:
                setBackground(2);
                headerText = GameMIDlet.texts[25];
                scrollY = 0;
                scrollMax = 861;
                return;
            case 12:
                setBackground(2);
                headerText = GameMIDlet.texts[29];
                dialogText = GameMIDlet.formatText(GameMIDlet.texts[36], "~", midlet.network);
                DialogBox.showText(dialogText, GameMIDlet.menuFont, 6967606, 0, 230, 160, false, true, false);
                dialogText = null;
                menuState = 0;
                refreshMenu();
                return;
            case 13:
                setBackground(1);
                menuItems = new String[]{GameMIDlet.texts[0], getSoundText(), GameMIDlet.texts[25], GameMIDlet.texts[2]};
                return;
            case 15:
                setBackground(2);
                enterCode(GameMIDlet.playerName, GameMIDlet.netTexts, GameMIDlet.menuFont, 6967606);
                if (menuState != 0) {
                    requestMode = 1;
                    try {
                        fetchHighScores(GameMIDlet.playerName, GameMIDlet.netTexts, GameMIDlet.menuFont, 6967606);
                        if (scores != null) {
                            scrollMax = 62 * (scores.length + gapCount - 3);
                            if (scrollMax < 0) {
                                scrollMax = 0;
                            }
                            scrollY = 0;
                        }
                        headerText = GameMIDlet.texts[23];
                        return;
                    } catch (Exception e) {
                        menuState = 0;
                        refreshMenu();
                        return;
                    }
                }
                break;
            case 16:
                setBackground(2);
                enterCode(GameMIDlet.playerName, GameMIDlet.netTexts, GameMIDlet.menuFont, 6967606);
                if (menuState != 0) {
                    try {
                        requestMode = 2;
                        fetchHighScores(GameMIDlet.playerName, GameMIDlet.netTexts, GameMIDlet.menuFont, 6967606);
                        if (scores != null) {
                            scrollMax = 62 * (scores.length + gapCount - 3);
                            if (scrollMax < 0) {
                                scrollMax = 0;
                            }
                            scrollY = 0;
                        }
                        headerText = GameMIDlet.texts[23];
                        return;
                    } catch (Exception e) {
                        menuState = 0;
                        refreshMenu();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initLogoScreen() {
        zedImage = loadImage("zed.png");
        logoImage = loadImage("logo.png");
        panelX = -25;
        panelY = 73;
        if (panelY < zedImage.getHeight()) {
            panelY = zedImage.getHeight() + 4;
        }
        panelWidth = 246;
        panelHeight = 198;
        slideOffset = panelWidth << 10;
        slideSpeed = slideOffset / 50L;
        logoX = (239 - logoImage.getWidth()) / 2;
        if (logoX < 0) {
            logoX = 0;
        }
        logoY = panelY + (panelHeight - logoImage.getHeight()) / 2;
        stateStart = System.currentTimeMillis();
    }

    public static void loadResources() {
        bubbleImage = loadImage("blueBubble.png");
        buttonImage = loadImage("okCancel.png");
        itemTileSet = new Animation(loadBytes("items.aej"), null, true, 10000);
        loadSongs();
    }

    private static void loadSongs() {
        menuSongId = MusicPlayer.songId("menu.mid");
        gameSongId = MusicPlayer.songId("game.mid");
    }

    public static final void resetGame() {
        keys.clear();
        progress = progressMax;
        loadingText = GameMIDlet.texts[38];
        while (GameMIDlet.gameScreen.loading) {
            if (fadeStart == -1L) {
                // blink the prompt every 500 ms while waiting
                if ((System.currentTimeMillis() / 500L & 1L) == 1L) {
                    blink = true;
                    continue;
                }
                blink = false;
            }
        }

        GameWorld.lastTick = GameWorld.nowMillis;
        GameWorld.flashEnd = -10000L;
        GameWorld.shakeEnd = -10000L;

        if (game != null && game.coinTimers != null) {
            for (int i = 0; i < game.coinCount; i++) {
                game.coinTimers[i] = -10000L;
            }
        }

        loadingText = null;
        splash = null;

        if (game != null) {
            game.restartLevel();
        }
    }

    public static String formatMessage(int index, int value, String text) {
        StringBuffer stringBuffer = new StringBuffer();
        String part;
        for (; (part = GameMIDlet.texts[index]).equals(""); index++) {
        }
        char first;
        while ((first = part.charAt(0)) != '%') {
            if (first == '$') {
                switch (part.charAt(1) - 48) {
                    case 0:
                        stringBuffer.append(" ").append(value).append(" ");
                        break;
                    case 1:
                        stringBuffer.append(" ").append(text).append(" ");
                        break;
                    default:
                        break;
                }
            } else {
                stringBuffer.append(part);
            }
            do {
                index++;
            } while ((part = GameMIDlet.texts[index]).equals(""));
        }
        return stringBuffer.toString();
    }

    public final void startLoading(int maxProgress, boolean timed) {
        keys.clear();
        splash = null;
        blink = true;
        timedWait = timed;
        progressMax = maxProgress;
        progress = 0;
        loading = true;
        fadeStart = -1L;
        if (GameMIDlet.texts != null) {
            loadingText = GameMIDlet.texts[37];
        }
        Thread loader = new Thread() {
            public final void run() {
                while (loading) {
                    if (timedWait) {
                        if (fadeStart != -1L && fadeStart + 1500L < System.currentTimeMillis()) {
                            loading = false;
                            keys.clear();
                        } else {
                            processKeys();
                        }
                        if (loading && GameMIDlet.gameScreen != null) {
                            GameMIDlet.gameScreen.repaintNow();
                        }
                    } else if (progress >= progressMax) {
                        loading = false;
                    }
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        loader.start();
    }

    public final void enterScreen() {
        switch (screen) {
            case SCREEN_LOGO:
                initLogoScreen();
                return;
            case SCREEN_MENU:
                startLoading(3, false);
                background = loadImage("menuBkg.png");
                arrowsImage = loadImage("arrows.png");
                resetGame();
                refreshMenu();
                return;
            case SCREEN_GAME: {
                stopMusic();
                startLoading(15, false);
                coinTileSet = new Animation(loadBytes("coin.aej"), null, true, 10000);
                explosionTileSet = new Animation(loadBytes("explosions.aej"), null, true, 10000);
                bombTileSet = new Animation(loadBytes("bombs.aej"), null, true, 10000);
                headImage = loadImage("head.png");
                arrowImage = loadImage("arrow.png");
                pinguAnim = new Animation(loadBytes("pingu.aej"), null, true, 10000);
                byte[] bubbleBytes = loadBytes("blueBubble.png");
                wayBubble = loadImage("way.png");
                multiBubble = loadImage("multiColor.png");
                bubbles = new Image[colorCount];
                bubbles[0] = bubbleImage;
                int colorEntries = GameMIDlet.paletteTable[0].length;
                short[][] recolorData = new short[colorEntries / 3][4];
                for (int i = 1; i < colorCount; i++) {
                    int j = 0;
                    int k = 0;
                    while (j < colorEntries) {
                        recolorData[k][0] = GameMIDlet.findColor(bubbleBytes,
                                new short[]{GameMIDlet.paletteTable[0][j], GameMIDlet.paletteTable[0][j + 1],
                                        GameMIDlet.paletteTable[0][j + 2]});
                        recolorData[k][1] = GameMIDlet.paletteTable[i][j];
                        recolorData[k][2] = GameMIDlet.paletteTable[i][j + 1];
                        recolorData[k][3] = GameMIDlet.paletteTable[i][j + 2];
                        j += 3;
                        k++;
                    }
                    byte[] recolored = GameMIDlet.recolor(bubbleBytes, recolorData);
                    if (recolored != null) {
                        bubbles[i] = Image.createImage(recolored, 0, recolored.length);
                    }
                }
                hudImage = Image.createImage(240, 320);
                resetGame();
                game = new GameWorld();
                return;
            }
            case SCREEN_TITLE:
                stateStart = System.currentTimeMillis() + 5000L;
                splash = null;
                break;
            default:
                break;
        }
    }

    public static final void drawStageImage(Graphics g) {
        splash = loadImage(new StringBuffer().append(GameWorld.backgroundIndex + 1).append(".png").toString());
        g.drawImage(splash, 0, 0, Graphics.TOP | Graphics.LEFT);
        splash = null;
    }

    private void drawLives(Graphics g) {
        textPool.delete(0, textPool.length());
        textPool.append("x");
        textPool.append(GameWorld.lives);
        GameMIDlet.menuFont.drawText(g, textPool.toString(), 49, 10, Graphics.TOP | Graphics.LEFT);
    }

    private void drawCoins(Graphics g) {
        for (int i = 0; i < game.coinCount; i++) {
            if (game.coinTimers[i] >= GameWorld.nowMillis
                    && (game.coinTimers[i] - 5000L >= GameWorld.nowMillis || (System.currentTimeMillis() / 500L & 1L) == 1L)) {
                int index = i << 1;
                int xPos = game.coinXY[index];
                int yPos = game.coinXY[index + 1];
                coinTileSet.drawAt(g, 0, GameWorld.nowMillis, xPos, yPos, true);
            }
        }
    }

    public static final void setPhase(int phase) {
        animPhase = phase;
        phaseStart = System.currentTimeMillis();
    }

    public static final void resetPhase() {
        if (GameWorld.pathPoints != null) {
            pinguY = GameWorld.pathPoints[GameWorld.pathPoints.length - 1] << 10;
            pieceY1 = pinguY + 10;
            pieceY2 = pieceY1;
            pieceY3 = pieceY1;
        }
        phaseFinished = true;
        setPhase(0);
        GameWorld.flashEnd = -10000L;
        GameWorld.shakeEnd = -10000L;
        if (game != null) {
            if (game.coinTimers != null) {
                for (int i = 0; i < game.coinCount; i++) {
                    game.coinTimers[i] = -10000L;
                }
            }
            game.frameIndex = 0;
        }
    }

    private void drawPhase(Graphics g) {
        int x = GameWorld.pathPoints[GameWorld.pathPoints.length - 2];
        switch (animPhase) {
            case 2: {
                pieceY1 = (int) (pieceY1 + 280L * frameDelta);
                pieceY2 = (int) (pieceY2 + 300L * frameDelta);
                pieceY3 = (int) (pieceY3 + 260L * frameDelta);
                int offScreen = 0;
                int y1 = (int) GameWorld.fromFixed(pieceY1, 10);
                if (y1 > 319) {
                    offScreen++;
                } else {
                    pinguAnim.drawFrame(g, 13, x - 12, y1, (byte) 0);
                }
                int y2 = (int) GameWorld.fromFixed(pieceY2, 10);
                if (y2 > 319) {
                    offScreen++;
                } else {
                    pinguAnim.drawFrame(g, 14, x - 5, y2, (byte) 0);
                }
                int y3 = (int) GameWorld.fromFixed(pieceY3, 10);
                if (y3 > 319) {
                    offScreen++;
                } else {
                    pinguAnim.drawFrame(g, 15, x + 5, y3, (byte) 0);
                }
                if (offScreen >= 3) {
                    phaseFinished = true;
                    setPhase(3);
                }
                break;
            }
            case 3:
                pinguY = (int) (pinguY + 200L * frameDelta);
                break;
            default:
                break;
        }
        int y = (int) GameWorld.fromFixed(pinguY, 10);
        if (pinguAnim.play(g, animPhase, System.currentTimeMillis() - phaseStart, x, y, (byte) 0, phaseFinished) == -1) {
            switch (animPhase) {
                case 0:
                    return;
                case 1:
                    phaseFinished = true;
                    setPhase(0);
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawMessages(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (game.bannerY > 0) {
            GameMIDlet.font.drawWrapped(g, game.bannerText, game.bannerX, game.bannerY, game.bannerW, 320,
                    Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < 5; i++) {
            int x = game.labelX[i];
            int y = game.labelY[i];
            if (y > 0 && (y > 80 || (320 / y & 1) == 1)) {
                GameMIDlet.font.drawText(g, game.labelText[i].toString(), x, y, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        if (game.summaryY > 0) {
            GameMIDlet.font.drawText(g, game.summaryText.toString(), game.summaryX, game.summaryY,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private void drawHud(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        textPool.delete(0, textPool.length());
        int divisor = 100000;
        if (score == 0L) {
            textPool.append("000000");
        } else {
            // pad the score with leading zeros
            while (score / divisor == 0L) {
                divisor /= 10;
                textPool.append("0");
            }
            textPool.append(score);
        }
        GameMIDlet.font.drawText(g, textPool.toString(), 158, 10, Graphics.TOP | Graphics.LEFT);
        SpriteList.drawIcon(g, 120, 15, game.iconFrame);
        g.drawImage(arrowImage, 120, 15, Graphics.VCENTER | Graphics.RIGHT);
        drawLives(g);
        g.setClip(0, 0, 240, 320);
    }

    private void updateSlide() {
        if (panelY + 5 - (panelDrop >> 10) > 0) {
            if (slideOffset > 0) {
                slideOffset = (int) (slideOffset - slideSpeed);
                if (slideOffset < 0) {
                    slideOffset = 0;
                    return;
                }
            } else if (System.currentTimeMillis() - stateStart > 2000L) {
                if (panelX + panelWidth + (panelExtra >> 10) < 250) {
                    panelExtra = (int) (panelExtra + (slideSpeed >> 1));
                    return;
                }
                panelDrop = (int) (panelDrop + (slideSpeed >> 1));
                return;
            }
        } else {
            logoDrift = (int) (logoDrift + (slideSpeed << 1));
            if (logoX - (slideOffset >> 10) + (logoDrift >> 10) > 240) {
                nextScreen = SCREEN_MENU;
                menuState = 17;
            }
        }
    }

    public static void drawOkButton(Graphics g, int px, int py) {
        g.setClip(px, py, 17, 17);
        g.drawImage(buttonImage, px, py, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawCancelButton(Graphics g, int px, int py) {
        g.setClip(px - 17, py, 17, 17);
        g.drawImage(buttonImage, px - 17 - 17 + 1, py, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawBackButton(Graphics g, int px, int py) {
        g.setClip(px - 17, py, 17, 17);
        g.drawImage(buttonImage, px - 17 - 34, py, Graphics.TOP | Graphics.LEFT);
    }

    private void drawArrows(Graphics g) {
        boolean arrowStatus = (System.currentTimeMillis() / 350L & 1L) == 1L;
        int arrowPos = 19;
        if (arrowStatus) {
            arrowPos -= 3;
        }
        g.setClip(arrowPos, 290, 8, 11);
        g.drawImage(arrowsImage, arrowPos, 290, Graphics.TOP | Graphics.LEFT);
        arrowPos = 211;
        if (arrowStatus) {
            arrowPos += 3;
        }
        g.setClip(arrowPos, 290, 8, 11);
        g.drawImage(arrowsImage, arrowPos - 8, 290, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawTextBox(Graphics g, String text, int x, int y, int w, int h, boolean scrolling,
            boolean noFrame, boolean withBackground) {
        g.setClip(x, y, w, h);
        if (!noFrame) {
            g.setColor(0);
            g.drawLine(x, y, x + w, y);
            g.setColor(16777215);
            g.drawLine(x, y + 1, x + w, y + 1);
            g.setColor(26265);
            g.fillRect(x, y + 2, w, h - 4);
            g.setColor(16777215);
            g.drawLine(x, y + h - 2, x + w, y + h - 2);
            g.setColor(0);
            g.drawLine(x, y + h - 1, x + w, y + h - 1);
        } else if (withBackground) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(x, y, w, h);
        }

        // draw the text
        if (text != null) {
            if (scrolling) {
                x += 5;
                w -= 10;

                // text wider than the box scrolls as a marquee
                short[][] size = GameMIDlet.font.measure(text.toCharArray(), Integer.MAX_VALUE);
                short textWidth = size[0][2];
                if (textWidth > w - 4) {
                    int yt = y + (3 + (GameMIDlet.font.lineHeight >> 1));
                    int loopWidth = textWidth + GameMIDlet.font.measure(" - ".toCharArray(), 240)[0][2];
                    g.setClip(x, yt, w, h);
                    int dx = (int) GameWorld.fromFixed(textOffset, 10);
                    if (dx < 80) {
                        dx = 0;
                    } else {
                        dx -= 80;
                    }
                    int textX = x - dx % loopWidth;
                    GameMIDlet.font.drawText(g, text, textX, yt, Graphics.TOP | Graphics.LEFT);
                    GameMIDlet.font.drawText(g, new StringBuffer().append(" - ").append(text).toString(), textX + size[0][2],
                            yt, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                g.setClip(0, 0, 240, 320);
                GameMIDlet.font.drawWrapped(g, text, x + 2, y + 2, w - 4, h - 4, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.setClip(0, 0, 240, 320);
                GameMIDlet.font.drawWrapped(g, text, x + 2, y + 2, w - 4, h - 4, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    private void drawMenu(Graphics g) {
        if (redrawAll) {
            drawGame(g);
            g.setClip(0, 0, 240, 320);
            for (int i = 0; i < 239; i += 2) {
                for (int j = 0; j < 319; j += 2) {
                    g.drawLine(i, j, i, j);
                }
            }
            redrawAll = false;
        }

        switch (menuState) {
            case 9:
            case 10:
                return;
            case 11:
                drawCredits(g);
                return;
            default:
                g.setClip(0, 0, 240, 320);
                if (menuItems != null) {
                    int boxHeight = menuItems.length * 46 + 10;
                    drawTextBox(g, null, 34, 63, 172, boxHeight, false, false, false);
                    g.setClip(34, 63, 172, boxHeight);
                    int itemY = 68;
                    for (int i = 0; i < menuItems.length; i++) {
                        GameMIDlet.font.drawWrapped(g, menuItems[i], 34, itemY, 172, 46,
                                Graphics.HCENTER | Graphics.VCENTER);
                        if (i == selectedItem) {
                            g.setColor(14075034);
                            g.drawLine(39, itemY + 16, 201, itemY + 16);
                            g.drawLine(39, itemY + GameMIDlet.font.lineHeight + 16, 201,
                                    itemY + GameMIDlet.font.lineHeight + 16);
                        }
                        itemY += 46;
                    }
                }
                drawOkButton(g, 2, 300);
                drawBackButton(g, 237, 300);
                return;
        }
    }

    private void drawMenuScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
        if (headerText != null) {
            drawTextBox(g, headerText, 27, 10, 186, 32, true, true, false);
        }
        g.setClip(0, 0, 240, 320);
        if (menuItems != null && selectedItem >= 0 && selectedItem < menuItems.length) {
            drawTextBox(g, null, 0, 279, 240, 32, true, false, false);
            drawTextBox(g, menuItems[selectedItem], 27, 279, 186, 32, true, true, false);
            drawArrows(g);
        }
        switch (menuState) {
            case 0:
                drawOkButton(g, 2, 300);
                return;
            case 15:
            case 16:
                break;
            default:
                drawOkButton(g, 2, 300);
                break;
        }
        drawBackButton(g, 237, 300);
    }

    private void drawScreen(Graphics g) {
        switch (menuState) {
            case 2:
                drawMenuScreen(g);
                drawTextBox(g, GameMIDlet.texts[21], 17, 57, 206, 212, false, false, false);
                return;
            case 9:
            case 10:
            case 12:
                return;
            case 11:
                drawCredits(g);
                return;
            case 15:
            case 16:
                if (scores != null) {
                    drawHighScores(g);
                    if (headerText != null) {
                        drawTextBox(g, headerText, 27, 10, 186, 32, true, true, false);
                    }
                    return;
                }
                break;
            case 17:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                GameMIDlet.menuFont.drawWrapped(g, GameMIDlet.texts[18], 0, 0, 240, 320,
                        Graphics.HCENTER | Graphics.VCENTER);
                GameMIDlet.menuFont.drawText(g, GameMIDlet.texts[31], 2, 300, Graphics.TOP | Graphics.LEFT);
                GameMIDlet.menuFont.drawText(g, GameMIDlet.texts[32], 238, 300, Graphics.TOP | Graphics.RIGHT);
                return;
            default:
                break;
        }
        drawMenuScreen(g);
    }

    private static void drawProgressGradient(Graphics g) {
        int width = game.fillPercent * 240 / 100;
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < width; i++) {
            g.setColor(16711680 + (0xff00 & GameWorld.lerp(255, 0, 0L, 240L, i) << 8));
            g.drawLine(i, 0, i, 3);
        }
    }

    private void drawGame(Graphics g) {
        switch (game.phase) {
            case 3:
                drawHud(g);
                drawCoins(g);
                drawPhase(g);
                paintSprites(g, true);
                drawProgressGradient(g);
                if (GameWorld.spriteHead == null) {
                    for (int i = 0; i < game.itemSlots.length; i++) {
                        int value = game.itemSlots[i];
                        if (value < GameWorld.maxCells) {
                            int position = (value % 11 << 10) / 11;
                            int segmentStart = value / 11 << 1;
                            int x = GameWorld.lerp(GameWorld.pathPoints[segmentStart],
                                    GameWorld.pathPoints[segmentStart + 2], 0L, 1024L, position);
                            int y = GameWorld.lerp(GameWorld.pathPoints[segmentStart + 1],
                                    GameWorld.pathPoints[segmentStart + 3], 0L, 1024L, position);
                            explosionTileSet.play(g, 0, GameWorld.nowMillis, x, y, (byte) 0, true);
                        }
                    }
                }
                drawMessages(g);
                if ((System.currentTimeMillis() / 500L & 1L) == 1L) {
                    GameMIDlet.font.drawWrapped(g, GameMIDlet.texts[11], 10, 50, 220, 92,
                            Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;
            case 4:
                drawHud(g);
                drawCoins(g);
                drawPhase(g);
                paintSprites(g, false);
                if (GameWorld.lives <= 1) {
                    GameMIDlet.font.drawWrapped(g, GameMIDlet.texts[10], 10, 50, 220, 92,
                            Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;
            default:
                if (GameWorld.levelIndex >= 0) {
                    if (GameWorld.shakeEnd >= GameWorld.nowMillis) {
                        shakeX = GameMIDlet.random.nextInt() % 3;
                        shakeY = GameMIDlet.random.nextInt() % 3;
                        g.translate(shakeX, shakeY);
                    }
                    drawHud(g);
                    drawProgressGradient(g);
                    if (++bubbleTimeout >= 3) {
                        bubbleOffset += bubbleGoingUp;
                        if (bubbleOffset >= 5) {
                            bubbleGoingUp = -1;
                            bubbleOffset--;
                        } else if (bubbleOffset < 0) {
                            bubbleGoingUp = 1;
                            bubbleOffset += 2;
                        }
                        bubbleTimeout = 0;
                    }
                    int direction = -bubbleGoingUp;
                    int frame = bubbleOffset;
                    for (int i = 0; i < GameWorld.pathPoints.length; i += 2) {
                        int xCoord = GameWorld.pathPoints[i] - 6;
                        int yCoord = GameWorld.pathPoints[i + 1] - 6;
                        g.clipRect(xCoord, yCoord, 12, 12);
                        frame += direction;
                        if (frame >= 5) {
                            direction = -1;
                            frame--;
                        } else if (frame < 0) {
                            direction = 1;
                            frame += 2;
                        }
                        g.drawImage(wayBubble, xCoord - 12 * frame, yCoord, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, 240, 320);
                    }
                    g.setClip(0, 0, 240, 320);
                    drawCoins(g);
                    drawPhase(g);
                    paintSprites(g, true);
                    SpriteList.drawIcon(g, game.pinguX, game.pinguY, game.pinguFrame); // pingu
                    if (Math.abs(game.pinguX - lastPinguX) > 15 || game.pinguY - lastPinguY > 15) {
                        lastPinguX = game.pinguX;
                        lastPinguY = game.pinguY - 10;
                    }
                    drawEffects(g);
                    if (GameWorld.flashEnd >= GameWorld.nowMillis) {
                        generateCurves();
                        drawCurves(g, game.bubbleColor);
                    }
                    drawMessages(g);
                }
                break;
        }
    }

    private void drawSlide(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(-6697984);
        g.fillRect(0, 0, 240, 320);

        int zedY = 0;
        if (panelY + 5 - (panelDrop >> 10) < zedImage.getHeight()) {
            zedY = panelY + 5 - (panelDrop >> 10) - zedImage.getHeight();
        }

        g.drawImage(zedImage, logoX - (slideOffset >> 10) + (logoDrift >> 10), zedY, Graphics.TOP | Graphics.LEFT);
        g.setColor(-16777216);
        g.fillRoundRect(panelX - (slideOffset >> 10), panelY + 5 - (panelDrop >> 10), panelWidth + (panelExtra >> 10),
                panelHeight + (panelDrop >> 10 << 1), 19, 19);
        g.drawImage(logoImage, logoX - (slideOffset >> 10) + (logoDrift >> 10), logoY, 0);
    }

    private static void drawLoadProgress(Graphics g) {
        if (progress >= progressMax) {
            return;
        }
        int width = 162 * progress / progressMax;
        g.setColor(65280);
        g.fillRect(39, 312, width, 2);
    }

    private void drawLoading(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(28354);
        g.fillRect(0, 0, 240, 320);
        if (splash == null) {
            splash = loadImage("5.png");
        }
        if (splash != null) {
            g.drawImage(splash, 0, 319, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (titleText != null) {
            g.setClip(0, 0, 240, 320);
            GameMIDlet.font.drawWrapped(g, titleText, 27, 93, 186, 32, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setClip(0, 0, 240, 320);
        drawLoadProgress(g);
        if (subText != null) {
            GameMIDlet.menuFont.drawWrapped(g, subText, 27, 123, 186, 92, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (loadingText != null && blink && fadeStart == -1L) {
            GameMIDlet.menuFont.drawWrapped(g, loadingText, 34, 255, 172, 64, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (fadeStart + 1500L >= System.currentTimeMillis()) {
            int fadeValue = GameWorld.lerp(0, 73, fadeStart, fadeStart + 500L, System.currentTimeMillis());
            g.setColor(0);
            g.fillRect(0, 0, 240, fadeValue);
            g.fillRect(0, 319 - fadeValue, 240, fadeValue);
            g.setColor(16777215);
            g.drawLine(0, fadeValue, 240, fadeValue);
            g.drawLine(0, 319 - fadeValue, 240, 319 - fadeValue);
        }
    }

    private static void drawTitle(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (splash == null) {
            splash = loadImage("5.png");
        }
        g.drawImage(splash, 0, 319, Graphics.BOTTOM | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
        GameMIDlet.menuFont.drawWrapped(g, GameMIDlet.texts[68], 17, 22, 206, 102, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void paint(Graphics g) {
        if (shakeX != 0 || shakeY != 0) {
            g.translate(-shakeX, -shakeY);
            shakeX = 0;
            shakeY = 0;
        }
        if (loading) {
            drawLoading(g);
            return;
        }
        if (dialog != null) {
            dialog.draw(g);
            return;
        }
        frameDelta = System.currentTimeMillis() - lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        switch (screen) {
            case SCREEN_LOGO:
                drawSlide(g);
                return;
            case SCREEN_MENU:
                drawScreen(g);
                return;
            case SCREEN_GAME:
                if (!game.ended) {
                    drawGame(g);
                    return;
                }
                drawMenu(g);
                return;
            case SCREEN_TITLE:
                drawTitle(g);
                break;
            default:
                break;
        }
    }

    public final void processKeys() {
        while (keys.hasNext) {
            char key = keys.nextChar();
            switch (keys.kind) {
                case 0: {
                    if (loading) {
                        if (progress >= progressMax && fadeStart + 1500L < System.currentTimeMillis()) {
                            fadeStart = System.currentTimeMillis();
                            blink = false;
                        }
                        continue;
                    }
                    if (dialog != null) {
                        dialog.handleKey(key);
                        continue;
                    }
                    int newState;
                    switch (screen) {
                        case SCREEN_LOGO:
                            nextScreen = SCREEN_MENU;
                            newState = 17;
                            break;
                        case SCREEN_MENU: {
                            if (menuState == 0) {
                                checkCheat(key - 48);
                            }
                            switch (key) {
                                case '\0':
                                case '\u0002':
                                case '5':
                                    if (menuState == 17) {
                                        musicPlaying = true;
                                        menuState = 0;
                                        refreshMenu();
                                        continue;
                                    }
                                    selectMenuItem();
                                    continue;
                                case '\u0001':
                                    if (menuState == 17) {
                                        musicPlaying = false;
                                        menuState = 0;
                                        refreshMenu();
                                        continue;
                                    }
                                    switch (menuState) {
                                        case 11:
                                            menuState = 8;
                                            refreshMenu();
                                            continue;
                                        default:
                                            if (menuState != 0) {
                                                menuState = 0;
                                                refreshMenu();
                                            }
                                            continue;
                                    }
                                case '\u0003':
                                case '4':
                                    if (menuItems != null && menuItems.length > 1) {
                                        textOffset = 0;
                                        selectedItem = (selectedItem - 1 + menuItems.length) % menuItems.length;
                                    }
                                    continue;
                                case '\u0004':
                                case '6':
                                    if (menuItems != null && menuItems.length > 1) {
                                        textOffset = 0;
                                        selectedItem = (selectedItem + 1) % menuItems.length;
                                    }
                                    continue;
                                case '\u0005':
                                case '2':
                                    if (menuState != 15 && menuState != 16 && menuState != 11) {
                                        continue;
                                    }
                                    scrollY -= 10;
                                    if (scrollY < 0) {
                                        scrollY = 0;
                                    }
                                    continue;
                                case '\u0006':
                                case '8':
                                    if (menuState != 15 && menuState != 16 && menuState != 11) {
                                        continue;
                                    }
                                    scrollY += 10;
                                    if (scrollY > scrollMax) {
                                        scrollY = scrollMax;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        default:
                            switch (key) {
                                case '\0':
                                case '\u0002':
                                case '5':
                                    selectMenuItem();
                                    continue;
                                case '\u0001':
                                    switch (menuState) {
                                        case 11:
                                            newState = 8;
                                            break;
                                        case 13:
                                            game.restartLevel();
                                            continue;
                                        default:
                                            newState = 13;
                                            break;
                                    }
                                    break;
                                case '\u0005':
                                case '2':
                                    if (menuItems != null) {
                                        selectedItem = (selectedItem - 1 + menuItems.length) % menuItems.length;
                                    }
                                    if (menuState == 11) {
                                        scrollY -= 10;
                                        if (scrollY < 0) {
                                            scrollY = 0;
                                        }
                                    }
                                    continue;
                                case '\u0006':
                                case '8':
                                    if (menuItems != null) {
                                        selectedItem = (selectedItem + 1) % menuItems.length;
                                    }
                                    if (menuState == 11) {
                                        scrollY += 10;
                                        if (scrollY > scrollMax) {
                                            scrollY = scrollMax;
                                        }
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                            break;
                    }
                    menuState = newState;
                    refreshMenu();
                    continue;
                }
                default:
                    continue;
            }
        }
    }

    private void selectMenuItem() {
        switch (screen) {
            case SCREEN_MENU: {
                switch (menuState) {
                    case 0:
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[19])) {
                            menuState = 1;
                            break;
                        }
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[30])) {
                            musicPlaying = !musicPlaying;
                            if (musicPlaying) {
                                if (MusicPlayer.currentSong() != menuSongId) {
                                    playSong(menuSongId, true);
                                }
                            } else {
                                stopMusic();
                            }
                            break;
                        }
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[23])) {
                            if (NetworkTask.hasHighscores) {
                                menuState = 4;
                                break;
                            }
                            return;
                        }
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[24])) {
                            if (NetworkTask.hasSubmit) {
                                menuState = 7;
                                break;
                            }
                            return;
                        }
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[25])) {
                            menuState = 8;
                            break;
                        }
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[29])) {
                            menuState = 12;
                            break;
                        }
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[2])) {
                            running = false;
                            GameWorld.quit();
                            return;
                        }
                        return;
                    case 1:
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[0])) {
                            GameWorld.levelIndex--;
                            GameWorld.restart = true;
                            nextScreen = SCREEN_GAME;
                            return;
                        }
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[20])) {
                            menuState = 2;
                            break;
                        }
                        return;
                    case 2:
                        GameWorld.newSession();
                        GameWorld.restart = true;
                        nextScreen = SCREEN_GAME;
                        return;
                    case 4:
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[69])) {
                            menuState = 15;
                            break;
                        }
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[70])) {
                            menuState = 16;
                            break;
                        }
                        return;
                    case 8:
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[26])) {
                            menuState = 9;
                            break;
                        }
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[27])) {
                            menuState = 10;
                            break;
                        }
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[28])) {
                            menuState = 11;
                            break;
                        }
                        return;
                    case 15:
                    case 16:
                        menuState = 0;
                        break;
                    default:
                        return;
                }
                refreshMenu();
                return;
            }
            default:
                switch (menuState) {
                    case 8:
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[26])) {
                            menuState = 9;
                            refreshMenu();
                            return;
                        }
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[27])) {
                            menuState = 10;
                            refreshMenu();
                            return;
                        }
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[28])) {
                            menuState = 11;
                            refreshMenu();
                            return;
                        }
                        break;
                    case 11:
                        menuState = 8;
                        refreshMenu();
                        return;
                    default:
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[0])) {
                            game.restartLevel();
                            return;
                        }
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[30])) {
                            musicPlaying = !musicPlaying;
                            if (!musicPlaying) {
                                stopMusic();
                            } else {
                                if (MusicPlayer.currentSong() != gameSongId) {
                                    playSong(gameSongId, false);
                                    lastSongStart = System.currentTimeMillis();
                                }
                            }
                            refreshMenu();
                            return;
                        }
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[25])) {
                            menuState = 8;
                            refreshMenu();
                            return;
                        }
                        if (menuItems[selectedItem].startsWith(GameMIDlet.texts[2])) {
                            score = game.score;
                            GameWorld.pendingPhase = 5;
                            nextScreen = SCREEN_MENU;
                            menuState = 0;
                        }
                        break;
                }
                break;
        }
    }

    private static void submitScore() throws Exception {
        int prefix = Integer.parseInt(NetworkTask.scoreCode.substring(0, 3));
        byte[] code = hexToBytes(NetworkTask.scoreCode.substring(3));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeShort(prefix);
        output.write(code);
        output.write(68);
        output.write(1);
        output.writeInt(1001);
        String data = toHex(encrypt(bytes.toByteArray()), false);
        midlet.platformRequest(new StringBuffer().append(NetworkTask.getUrl(1)).append("?dat=").append(data).toString());
        running = false;
    }

    private static byte[] hexToBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int pos = i * 2;
            data[i] = (byte) Integer.parseInt(hex.substring(pos, pos + 2), 16);
        }
        return data;
    }

    // pads to whole 8-byte blocks and encrypts each block
    private static byte[] encrypt(byte[] data) {
        int blocks = data.length / 8;
        if (data.length % 8 > 0) {
            blocks++;
        }
        byte[] padded = new byte[blocks * 8];
        byte[] result = new byte[padded.length];
        System.arraycopy(data, 0, padded, 0, data.length);
        for (int i = 0; i < blocks; i++) {
            System.arraycopy(cipherBlock(padded, i * 8, false), 0, result, i * 8, 8);
        }
        return result;
    }

    // XTEA block cipher on one 8-byte little-endian block
    private static byte[] cipherBlock(byte[] data, int offset, boolean decrypt) {
        int left = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | data[offset++] << 24;
        int right = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | data[offset] << 24;
        int rounds = 32;
        if (!decrypt) {
            int sum = 0;
            while (rounds-- > 0) {
                left += (right << 4 ^ right >> 5) + right ^ sum + cipherKey[sum & 3];
                sum -= 1640531527;
                right += (left << 4 ^ left >> 5) + left ^ sum + cipherKey[sum >> 11 & 3];
            }
        } else {
            int sum = -957401312;
            while (rounds-- > 0) {
                right -= (left << 4 ^ left >> 5) + left ^ sum + cipherKey[sum >> 11 & 3];
                sum += 1640531527;
                left -= (right << 4 ^ right >> 5) + right ^ sum + cipherKey[sum & 3];
            }
        }
        byte[] block = new byte[8];
        block[0] = (byte) left;
        block[1] = (byte) (left >>> 8);
        block[2] = (byte) (left >>> 16);
        block[3] = (byte) (left >>> 24);
        block[4] = (byte) right;
        block[5] = (byte) (right >>> 8);
        block[6] = (byte) (right >>> 16);
        block[7] = (byte) (right >>> 24);
        return block;
    }

    private static String toHex(byte[] data, boolean spaced) {
        StringBuffer buffer = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            int value = data[i] & 0xff;
            if (value < 16) {
                buffer.append('0');
            }
            buffer.append(Integer.toHexString(value));
            if (spaced) {
                buffer.append(' ');
            }
        }
        return buffer.toString().toUpperCase();
    }

    private void enterCode(StringBuffer buffer, String[] dialogText, Prompt font, int color) {
        if (GameMIDlet.playerName.toString().equals("")) {
            if (DialogBox.show(GameMIDlet.netTexts[2], GameMIDlet.menuFont, 6967606, 1) == 2) {
                GameWorld.newSession();
                GameWorld.restart = true;
                menuState = 0;
                refreshMenu();
                return;
            }
            try {
                boolean done = false;
                while (!done) {
                    NetworkTask request = new NetworkTask(3, new ByteArrayOutputStream());
                    Thread thread = new Thread(request);
                    thread.start();
                    DialogBox.showWaiting(dialogText[8], font, color, thread);
                    if (request.resultCode == 0) {
                        done = true;
                        buffer.delete(0, buffer.length());
                        if (request.input != null) {
                            request.input.close();
                        }
                        if (request.connection != null) {
                            request.connection.close();
                        }
                        System.gc();
                        requestName(GameMIDlet.playerName, GameMIDlet.netTexts, GameMIDlet.menuFont, 6967606);
                        continue;
                    }
                    try {
                        done = handleTransferResult(buffer, request, dialogText, font, color);
                    } finally {
                        if (request.input != null) {
                            request.input.close();
                        }
                        if (request.connection != null) {
                            request.connection.close();
                        }
                    }
                    System.gc();
                }
            } catch (Exception e) {
                DialogBox.show(new StringBuffer().append("-6: ").append(dialogText[7]).toString(), font, color, 0);
                GameWorld.restart = true;
                menuState = 0;
                refreshMenu();
            }
        }
    }

    private void requestCode(StringBuffer buffer, String[] dialogText, Prompt font, int color) {
        try {
            boolean done = false;
            while (!done) {
                NetworkTask request = new NetworkTask(2, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                request.output.write(serverCode.getBytes());
                thread.start();
                DialogBox.showWaiting(dialogText[6], font, color, thread);
                try {
                    boolean finished;
                    if (request.resultCode == 0) {
                        buffer.delete(0, buffer.length());
                        buffer.insert(0, serverCode);
                        GameMIDlet.saveState();
                        finished = true;
                    } else {
                        finished = handleTransferResult(buffer, request, dialogText, font, color);
                    }
                    done = finished;
                } finally {
                    if (request.input != null) {
                        request.input.close();
                    }
                    if (request.connection != null) {
                        request.connection.close();
                    }
                }
                System.gc();
            }
        } catch (Exception e) {
            DialogBox.show(new StringBuffer().append("-6: ").append(dialogText[7]).toString(), font, color, 0);
            menuState = 0;
            refreshMenu();
        }
    }

    private boolean handleTransferResult(StringBuffer buffer, NetworkTask request, String[] dialogText, Prompt font,
            int color) throws Exception {
        switch (request.resultCode) {
            case 1:
                DialogBox.show(dialogText[9], font, color, 0);
                menuState = 0;
                refreshMenu();
                return true;
            case 2:
                DialogBox.show(dialogText[10], font, color, 0);
                requestName(buffer, dialogText, font, color);
                return true;
            case 3: {
                String responseUpper = NetworkTask.readString(request.input).toUpperCase();
                if (DialogBox.show(new StringBuffer().append(dialogText[11]).append(" ").append(responseUpper).toString(),
                        font, color, 1) == 2) {
                    requestName(buffer, dialogText, font, color);
                    return true;
                }
                serverCode = responseUpper;
                break;
            }
            case 4: {
                String code = NetworkTask.readString(request.input).toUpperCase();
                DialogBox.show(new StringBuffer().append(dialogText[13]).append(" ").append(code).toString(), font, color, 0);
                buffer.delete(0, buffer.length());
                buffer.insert(0, code);
                GameMIDlet.saveState();
                return true;
            }
            case 5:
                DialogBox.show(dialogText[12], font, color, 0);
                serverCode = "";
                menuState = 0;
                refreshMenu();
                return true;
            case 6:
                if (DialogBox.show(new StringBuffer().append(String.valueOf((byte) request.input.read())).append(": ")
                        .append(dialogText[7]).append(". ").append(dialogText[14]).toString(), font, color, 1) == 2) {
                    serverCode = "";
                    menuState = 0;
                    refreshMenu();
                    return true;
                }
                break;
            case 7:
                if (DialogBox.show(dialogText[1], font, color, 1) == 1) {
                    buffer.delete(0, buffer.length());
                    GameMIDlet.saveState();
                    requestName(buffer, dialogText, font, color);
                } else {
                    serverCode = "";
                    buffer.delete(0, buffer.length());
                    GameMIDlet.saveState();
                    menuState = 0;
                    refreshMenu();
                }
                return true;
            default:
                if (DialogBox.show(new StringBuffer().append(dialogText[7]).append(". ").append(dialogText[14]).toString(),
                        font, color, 1) == 2) {
                    serverCode = "";
                    menuState = 0;
                    refreshMenu();
                    return true;
                }
                break;
        }
        return false;
    }

    private void sendScore(StringBuffer buffer, String[] dialogText, Prompt font, int color) throws Exception {
        try {
            boolean done = false;
            while (!done) {
                NetworkTask request = new NetworkTask(0, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                DataOutputStream output = new DataOutputStream(request.output);
                writeScoreHeader(output);
                thread.start();
                DialogBox.showWaiting(dialogText[6], font, color, thread);
                output.close();
                try {
                    boolean finished;
                    if (request.resultCode == 0) {
                        readHighScores(new DataInputStream(request.input), request);
                        GameMIDlet.saveState();
                        finished = true;
                    } else {
                        finished = handleTransferResult(buffer, request, dialogText, font, color);
                    }
                    done = finished;
                } finally {
                    if (request.input != null) {
                        request.input.close();
                    }
                    if (request.connection != null) {
                        request.connection.close();
                    }
                }
                System.gc();
            }
        } catch (Exception e) {
            DialogBox.show(new StringBuffer().append("-6: ").append(dialogText[7]).toString(), font, color, 0);
            throw e;
        }
    }

    private void fetchHighScores(StringBuffer buffer, String[] dialogText, Prompt font, int color) throws Exception {
        try {
            boolean done = false;
            while (!done) {
                NetworkTask request = new NetworkTask(1, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                DataOutputStream output = new DataOutputStream(request.output);
                writeRequestHeader(output);
                thread.start();
                DialogBox.showWaiting(dialogText[6], font, color, thread);
                output.close();
                try {
                    boolean finished;
                    if (request.resultCode == 0) {
                        DataInputStream input = new DataInputStream(request.input);
                        if (request.resultCode == 0) {
                            readHighScores(input, request);
                        } else {
                            handleTransferResult(buffer, request, dialogText, font, color);
                        }
                        finished = true;
                    } else {
                        finished = handleTransferResult(buffer, request, dialogText, font, color);
                    }
                    done = finished;
                } finally {
                    if (request.input != null) {
                        request.input.close();
                    }
                    if (request.connection != null) {
                        request.connection.close();
                    }
                }
                System.gc();
            }
        } catch (Exception e) {
            DialogBox.show(new StringBuffer().append("-6: ").append(dialogText[7]).toString(), font, color, 0);
            throw e;
        }
    }

    private void requestName(StringBuffer buffer, String[] dialogText, Prompt font, int color) {
        serverCode = DialogBox.input(dialogText[5], font, color, 3, 8);
        if (!serverCode.equals("")) {
            requestCode(buffer, dialogText, font, color);
            return;
        }
        menuState = 0;
        refreshMenu();
    }

    private static void writeScoreHeader(DataOutputStream output) throws IOException {
        output.writeByte(1);
        NetworkTask.prepare();
        output.writeByte(NetworkTask.gameId);
        output.writeByte(NetworkTask.gameVersion);
        output.writeLong(NetworkTask.userId);
        output.writeByte(5);
        output.writeByte(NetworkTask.userCode.length());
        output.write(NetworkTask.userCode.getBytes());
        output.writeLong(score);
    }

    private static void writeRequestHeader(DataOutputStream output) throws IOException {
        output.writeByte(2);
        output.writeByte(requestMode);
        output.writeByte(5);
    }

    private void readHighScores(DataInputStream input, NetworkTask request) throws IOException {
        gapCount = 0;
        byte count = input.readByte();
        if (count <= 0) {
            scores = null;
            return;
        }
        visibleCount = 0;
        int playerRank = input.readInt() - 1;
        scores = new ScoreEntry[count];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = new ScoreEntry();
            scores[i].rank = i + 1;
            scores[i].name = NetworkTask.readString(request.input);
            byte[] code = new byte[3];
            input.readFully(code);
            scores[i].code = new String(code);
            scores[i].score = input.readLong();
            visibleCount++;
        }
        // the last entry holds the player's own rank outside the list
        if (playerRank > count) {
            scores[count - 1].rank = playerRank;
            gapCount++;
            visibleCount = Math.min(6, scores.length);
        }
    }

    private long elapsedSinceLastTick() {
        long now = System.currentTimeMillis();
        long delta = now - lastTickTime;
        if (loading) {
            delta = 0L;
        }
        lastTickTime = now;
        if (delta < 60L) {
            return delta;
        }
        return 60L;
    }

    private void changeScreen() {
        if (screen != nextScreen) {
            keys.clear();
            if (screen == SCREEN_GAME) {
                NetworkTask.saveTime(GameWorld.nowMillis);
            }
            releaseResources();
            screen = nextScreen;
            enterScreen();
        }
    }

    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    public final void runLoop() {
        running = true;
        lastTickTime = System.currentTimeMillis();
        stateStart = lastTickTime;
        timeAccumulator = 0;
        while (running) {
            switch (screen) {
                case SCREEN_LOGO:
                    processKeys();
                    updateSlide();
                    break;
                case SCREEN_MENU:
                    textOffset = (int) (textOffset + frameDelta * 50L);
                    processKeys();
                    break;
                case SCREEN_TITLE:
                    if (stateStart <= System.currentTimeMillis()) {
                        GameWorld.levelIndex = -1;
                        GameWorld.restart = true;
                        nextScreen = SCREEN_GAME;
                    }
                    break;
                default:
                    if (!game.ended) {
                        if (musicPlaying && lastSongStart + 55000L < System.currentTimeMillis()) {
                            playSong(gameSongId, false);
                            lastSongStart = System.currentTimeMillis();
                        }
                        // fixed 20 ms simulation steps
                        timeAccumulator = (int) (timeAccumulator + elapsedSinceLastTick());
                        while (timeAccumulator > 20 && game.phase != 5 && running && !game.ended) {
                            game.step();
                            timeAccumulator -= 20;
                        }
                        break;
                    }
                    processKeys();
                    break;
            }
            changeScreen();
            if (running) {
                repaintNow();
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        stopMusic();
    }
}
