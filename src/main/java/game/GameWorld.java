package game;

import javax.microedition.lcdui.Graphics;

import z.playw.bubbles.GameMIDlet;

/** The game: levels, the bubble chain on its track, the shooter, items, and the level's end. */
public final class GameWorld {
    static final int SPACING = 16 << 8;
    static final int SHOOTER_Y = 296;
    static final int DEAD = Integer.MIN_VALUE;
    static final int[][] TRACKS = {
        {-12, 56, 216, 56, 216, 112, 24, 112, 24, 168, 216, 168, 216, 224, 120, 224},
        {252, 48, 24, 48, 24, 100, 216, 100, 216, 152, 24, 152, 24, 204, 216, 204, 216, 248, 120, 248},
        {-12, 90, 40, 44, 90, 90, 140, 44, 190, 90, 224, 56, 224, 150, 16, 150, 16, 204, 208, 204, 208, 250, 110, 250},
        {-12, 44, 224, 44, 224, 250, 16, 250, 16, 96, 176, 96, 176, 200, 64, 200, 64, 148, 128, 148}
    };
    // colours, chain length, speed (1/256 cells a tick), background
    static final int[][] LEVELS = {{3, 40, 80, 0}, {4, 50, 90, 1}, {4, 60, 100, 2}, {5, 70, 110, 3}};
    static final int[] ITEM_TEXTS = {51, 56, 55, 52, 53, 54, 50};

    public static int levelIndex = -1;
    public static boolean restart;
    public static int lives = 3;
    public static int[] pathPoints;
    public static int maxCells;
    public static SpriteList spriteHead;
    public static long nowMillis;
    public static long lastTick;
    public static long flashEnd = -10000L;
    public static long shakeEnd = -10000L;
    public static int backgroundIndex;
    public static int pendingPhase;

    public boolean ended;
    public int phase;
    public long score;
    public int fillPercent;
    public int iconFrame;
    public int pinguX;
    public int pinguY;
    public int pinguFrame;
    public int bubbleColor;
    public long[] coinTimers = new long[3];
    public int coinCount = 3;
    public int[] coinXY = new int[6];
    public int[][][] effects = new int[8][][];
    public int[] effectKinds = new int[8];
    public int[] itemSlots = new int[5];
    public String bannerText;
    public int bannerX = 20;
    public int bannerY;
    public int bannerW = 200;
    public StringBuffer[] labelText = new StringBuffer[5];
    public int[] labelX = new int[5];
    public int[] labelY = new int[5];
    public StringBuffer summaryText = new StringBuffer();
    public int summaryX = 120;
    public int summaryY;
    public int frameIndex;

    int speed;
    int ticks;
    int moveDir;
    int combo;
    int popped;
    int total;
    int bonus;
    long slowEnd;
    long reverseEnd;
    boolean alarm;

    public GameWorld() {
        score = GameScreen.score;
        pendingPhase = 0;
        for (int i = 0; i < 5; i++) {
            labelText[i] = new StringBuffer();
        }
        restartLevel();
    }

    public static void newSession() {
        lives = 3;
        levelIndex = -1;
        GameScreen.score = 0;
        title(0);
    }

    static void title(int level) {
        GameScreen.titleText = GameMIDlet.texts[40 + level];
        GameScreen.subText = GameScreen.formatMessage(44, level + 1, null);
    }

    public static void quit() {
        spriteHead = null;
    }

    public static long fromFixed(long value, int bits) {
        return value >> bits;
    }

    public static int lerp(int a, int b, long t0, long t1, long t) {
        if (t <= t0) {
            return a;
        }
        if (t >= t1) {
            return b;
        }
        return a + (int) ((b - a) * (t - t0) / (t1 - t0));
    }

    public static int sqrt(int n) {
        int root = 0;
        int bit = 1 << 30;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    static int track(int cell, int axis) {
        if (cell >= maxCells) {
            cell = maxCells - 1;
        }
        if (cell < 0) {
            cell = 0;
        }
        int i = cell / 11 << 1;
        return lerp(pathPoints[i + axis], pathPoints[i + 2 + axis], 0L, 11L, cell % 11);
    }

    static int random(int n) {
        return GameMIDlet.random.nextInt(n);
    }

    public void pause() {
        ended = true;
        GameScreen.menuState = 13;
        GameMIDlet.gameScreen.refreshMenu();
    }

    public void restartLevel() {
        ended = false;
        moveDir = 0;
        GameScreen.keys.clear();
        if (!restart) {
            return;
        }
        restart = false;
        if (++levelIndex >= TRACKS.length) {
            levelIndex = 0;
        }
        title(levelIndex);
        int[] way = TRACKS[levelIndex];
        int[] level = LEVELS[levelIndex];
        int[] points = new int[600];
        points[0] = way[0];
        points[1] = way[1];
        int n = 2;
        int carry = 0;
        for (int i = 2; i < way.length; i += 2) {
            int dx = way[i] - way[i - 2];
            int dy = way[i + 1] - way[i - 1];
            int len = sqrt(dx * dx + dy * dy);
            int d = 11 - carry;
            for (; d <= len; d += 11) {
                points[n++] = way[i - 2] + dx * d / len;
                points[n++] = way[i - 1] + dy * d / len;
            }
            carry = len - d + 11;
        }
        if (carry > 0) {
            points[n++] = way[way.length - 2];
            points[n++] = way[way.length - 1];
        }
        pathPoints = new int[n];
        System.arraycopy(points, 0, pathPoints, 0, n);
        maxCells = 11 * (n / 2 - 1);
        speed = level[2];
        backgroundIndex = level[3];
        int colors = Math.min(level[0], GameScreen.colorCount);
        SpriteList front = null;
        int color = 0;
        for (int i = 0; i < level[1]; i++) {
            SpriteList s = new SpriteList();
            s.pos = -i * SPACING;
            if (random(2) == 0) {
                color = random(colors);
            }
            s.color = color;
            s.item = random(8) == 0 ? random(7) : -1;
            s.next = front;
            if (front != null) {
                front.prev = s;
            }
            front = s;
        }
        spriteHead = front;
        total = level[1];
        popped = 0;
        fillPercent = 0;
        for (int i = 0; i < 8; i++) {
            effectKinds[i] = -1;
        }
        for (int i = 0; i < 5; i++) {
            labelY[i] = 0;
            itemSlots[i] = maxCells;
        }
        for (int i = 0; i < 3; i++) {
            coinTimers[i] = -10000L;
        }
        bannerY = 0;
        summaryY = 0;
        slowEnd = 0;
        reverseEnd = 0;
        alarm = false;
        ticks = 0;
        pinguX = 120;
        pinguY = SHOOTER_Y;
        iconFrame = pick();
        pinguFrame = pick();
        Graphics h = GameScreen.hudImage.getGraphics();
        GameScreen.drawStageImage(h);
        h.setColor(0x102040);
        h.fillRect(0, 0, 240, 30);
        h.drawImage(GameScreen.headImage, 26, 2, Graphics.TOP | Graphics.LEFT);
        GameScreen.resetPhase();
        phase = 0;
    }

    public void step() {
        nowMillis += 20;
        GameScreen.score = score;
        if (pendingPhase != 0) {
            phase = pendingPhase;
            pendingPhase = 0;
        }
        ticks++;
        for (int k = 0; k < 8; k++) {
            if (effectKinds[k] != -1) {
                boolean alive = false;
                int[][] set = effects[k];
                for (int j = 0; j < set.length; j++) {
                    int[] p = set[j];
                    if (p[4] > 0) {
                        p[4] -= 20;
                        if (effectKinds[k] == 1) {
                            p[0] += p[2];
                            p[1] += p[3];
                        }
                        alive |= p[4] > 0;
                    }
                }
                if (!alive) {
                    effectKinds[k] = -1;
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            if (labelY[i] > 0) {
                labelY[i] -= 2;
            }
        }
        if (bannerY > 0) {
            bannerY--;
        }
        switch (phase) {
            case 3:
                complete();
                break;
            case 4:
                lose();
                break;
            case 5:
                break;
            default:
                play();
                break;
        }
    }

    private void play() {
        KeyInput keys = GameScreen.keys;
        while (keys.hasNext) {
            char c = keys.nextChar();
            int d = c == '\u0003' || c == '4' ? -1 : c == '\u0004' || c == '6' ? 1 : 0;
            if (keys.kind == 0) {
                if (c == '\u0001') {
                    pause();
                    return;
                }
                if (d != 0) {
                    moveDir = d;
                } else if ((c == '\0' || c == '5') && pinguY >= SHOOTER_Y) {
                    pinguY = SHOOTER_Y - 1;
                }
            } else if (d == moveDir) {
                moveDir = 0;
            }
        }
        if (pinguY >= SHOOTER_Y) {
            pinguX = Math.max(8, Math.min(232, pinguX + moveDir * 4));
        } else {
            fly();
        }
        int v = ticks < 60 ? 1024 : speed;
        if (slowEnd > nowMillis) {
            v >>= 1;
        }
        if (reverseEnd > nowMillis) {
            v = -speed;
        }
        if (move(v)) {
            return;
        }
        if (spriteHead == null) {
            phase = 3;
            ticks = 0;
            bonus = 0;
            summaryText.setLength(0);
            summaryY = 170;
            return;
        }
        SpriteList front = spriteHead;
        while (front.next != null) {
            front = front.next;
        }
        int cell = front.pos >> 8;
        if (cell >= maxCells) {
            GameScreen.phaseFinished = false;
            GameScreen.setPhase(2);
            ticks = 0;
            phase = 4;
        } else if (cell > maxCells - 60) {
            if (!alarm) {
                alarm = true;
                GameScreen.phaseFinished = false;
                GameScreen.setPhase(1);
            }
        } else if (cell < maxCells - 90) {
            alarm = false;
        }
    }

    private void fly() {
        pinguY -= 8;
        for (int i = 0; i < 3; i++) {
            if (coinTimers[i] >= nowMillis && Math.abs(coinXY[2 * i] - pinguX) < 14
                    && Math.abs(coinXY[2 * i + 1] - pinguY) < 14) {
                coinTimers[i] = -10000L;
                score += 100;
                label(pinguX, pinguY, 100);
            }
        }
        for (SpriteList hit = spriteHead; hit != null; hit = hit.next) {
            int cell = hit.pos >> 8;
            if (cell >= 0 && cell < maxCells && distance(cell, pinguX, pinguY) < 256) {
                SpriteList n = new SpriteList();
                n.color = pinguFrame < GameScreen.colorCount ? pinguFrame : hit.color;
                boolean ahead = distance(cell + 8, pinguX, pinguY) <= distance(cell - 8, pinguX, pinguY);
                SpriteList a = ahead ? hit : hit.prev;
                SpriteList b = ahead ? hit.next : hit;
                n.prev = a;
                n.next = b;
                if (a == null) {
                    spriteHead = n;
                } else {
                    a.next = n;
                }
                if (b != null) {
                    b.prev = n;
                }
                n.pos = ahead ? hit.pos + SPACING : hit.pos;
                if (!ahead) {
                    n.loose = hit.loose;
                    hit.loose = false;
                }
                total++;
                reload();
                combo = 1;
                match(n);
                return;
            }
        }
        if (pinguY < 0) {
            reload();
        }
    }

    private static int distance(int cell, int x, int y) {
        int dx = track(cell, 0) - x;
        int dy = track(cell, 1) - y;
        return dx * dx + dy * dy;
    }

    private void reload() {
        pinguY = SHOOTER_Y;
        pinguFrame = iconFrame;
        if (pinguFrame < GameScreen.colorCount && (present() & 1 << pinguFrame) == 0) {
            pinguFrame = pick();
        }
        iconFrame = pick();
    }

    private static int present() {
        int mask = 0;
        for (SpriteList s = spriteHead; s != null; s = s.next) {
            mask |= 1 << s.color;
        }
        return mask;
    }

    private static int pick() {
        int mask = present();
        int count = 0;
        for (int c = 0; c < 8; c++) {
            count += mask >> c & 1;
        }
        if (count == 0) {
            return 0;
        }
        int k = random(count);
        for (int c = 0; ; c++) {
            if ((mask >> c & 1) == 1 && k-- == 0) {
                return c;
            }
        }
    }

    private boolean move(int v) {
        SpriteList s = spriteHead;
        if (s == null) {
            return false;
        }
        s.pos += v;
        for (; s.next != null; s = s.next) {
            SpriteList b = s.next;
            if (b.loose) {
                if (b.color == s.color) {
                    b.pos -= 768;
                }
                if (b.pos - s.pos <= SPACING) {
                    b.loose = false;
                    b.pos = s.pos + SPACING;
                    if (b.color == s.color) {
                        combo++;
                        if (match(b)) {
                            return true;
                        }
                    }
                }
            } else {
                b.pos = s.pos + SPACING;
            }
        }
        return false;
    }

    private boolean match(SpriteList b) {
        SpriteList first = b;
        SpriteList last = b;
        int n = 1;
        while (!first.loose && first.prev != null && first.prev.color == b.color) {
            first = first.prev;
            n++;
        }
        while (last.next != null && !last.next.loose && last.next.color == b.color) {
            last = last.next;
            n++;
        }
        if (n < 3) {
            return false;
        }
        int cell = b.pos >> 8;
        score += n * 10 * (combo - 1);
        label(track(cell, 0), track(cell, 1), n * 10 * combo);
        for (SpriteList s = first; ; s = s.next) {
            remove(s);
            if (s == last) {
                return true;
            }
        }
    }

    private void label(int x, int y, int points) {
        for (int i = 0; i < 5; i++) {
            if (labelY[i] <= 0) {
                labelText[i].setLength(0);
                labelText[i].append('+').append(points);
                labelX[i] = x;
                labelY[i] = y;
                return;
            }
        }
    }

    private int[][] effect(int kind, int count) {
        int[][] set = new int[count][5];
        for (int k = 0; k < 8; k++) {
            if (effectKinds[k] == -1) {
                effects[k] = set;
                effectKinds[k] = kind;
                break;
            }
        }
        return set;
    }

    private static void particle(int[] p, int x, int y, int dx, int dy) {
        p[0] = x << 10;
        p[1] = y << 10;
        p[2] = dx;
        p[3] = dy;
        p[4] = 500;
    }

    private void remove(SpriteList s) {
        if (s.pos == DEAD) {
            return;
        }
        int cell = s.pos >> 8;
        int x = track(cell, 0);
        int y = track(cell, 1);
        s.pos = DEAD;
        SpriteList p = s.prev;
        SpriteList n = s.next;
        if (p == null) {
            spriteHead = n;
        } else {
            p.next = n;
        }
        if (n != null) {
            n.prev = p;
            n.loose = p != null;
        }
        popped++;
        score += 10;
        fillPercent = Math.min(100, popped * 100 / total);
        int[][] sparks = effect(1, 6);
        for (int j = 0; j < 6; j++) {
            particle(sparks[j], x, y, random(6145) - 3072, random(6145) - 3072);
        }
        if (s.item < 0) {
            return;
        }
        bannerText = GameMIDlet.texts[ITEM_TEXTS[s.item]];
        bannerY = 150;
        switch (s.item) {
            case 0: {
                short[] rgb = GameMIDlet.paletteTable[s.color];
                bubbleColor = rgb[0] << 16 | rgb[1] << 8 | rgb[2];
                flashEnd = nowMillis + 400;
                int[][] bolts = effect(0, 11);
                int k = 0;
                SpriteList next;
                for (SpriteList t = spriteHead; t != null; t = next) {
                    next = t.next;
                    if (t.color == s.color && t.pos != DEAD) {
                        if (k < 11) {
                            cell = t.pos >> 8;
                            particle(bolts[k++], track(cell, 0), track(cell, 1), random(21) - 10, -10);
                        }
                        remove(t);
                    }
                }
                break;
            }
            case 1: {
                shakeEnd = nowMillis + 500;
                SpriteList next;
                for (SpriteList t = spriteHead; t != null; t = next) {
                    next = t.next;
                    if (t.pos != DEAD && distance(t.pos >> 8, x, y) < 1600) {
                        remove(t);
                    }
                }
                break;
            }
            case 2:
                if (pinguY < SHOOTER_Y) {
                    iconFrame = GameScreen.colorCount;
                } else {
                    pinguFrame = GameScreen.colorCount;
                }
                break;
            case 3:
                slowEnd = nowMillis + 10000;
                break;
            case 4:
                reverseEnd = nowMillis + 3000;
                break;
            case 5:
                for (int i = 0; i < 3; i++) {
                    coinTimers[i] = nowMillis + 10000;
                    coinXY[2 * i] = 20 + random(200);
                    coinXY[2 * i + 1] = 60 + random(180);
                }
                break;
            default:
                lives++;
                break;
        }
    }

    private void complete() {
        for (int i = 0; i < 5; i++) {
            if (ticks == 12 * i + 1) {
                itemSlots[i] = 0;
            } else if (itemSlots[i] < maxCells) {
                itemSlots[i] += maxCells / 80 + 1;
                if (itemSlots[i] >= maxCells) {
                    bonus += 100;
                    score += 100;
                    summaryText.setLength(0);
                    summaryText.append(GameScreen.formatMessage(47, bonus, null));
                }
            }
        }
        if (ticks <= 150) {
            return;
        }
        GameScreen.score = score;
        restart = true;
        if (levelIndex == TRACKS.length - 1) {
            title(0);
            GameScreen.nextScreen = 3;
            phase = 5;
            return;
        }
        title(levelIndex + 1);
        GameMIDlet.gameScreen.startLoading(1, true);
        GameScreen.resetGame();
    }

    private void lose() {
        for (SpriteList s = spriteHead; s != null; s = s.next) {
            s.pos += 1024;
        }
        if ((GameScreen.animPhase != 3 || GameScreen.pinguY >> 10 <= 330) && ticks <= 150) {
            return;
        }
        if (GameScreen.cheatUnlocked || --lives > 0) {
            levelIndex--;
            restart = true;
            restartLevel();
            return;
        }
        if (NetworkTask.hasHighscores) {
            GameScreen.menuState = 5;
        } else {
            newSession();
            GameScreen.menuState = 0;
        }
        GameScreen.nextScreen = 1;
        phase = 5;
    }
}
