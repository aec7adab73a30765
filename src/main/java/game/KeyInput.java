package game;

/** Key events from the Canvas as a queue of characters; also holds the multi-tap letters of each digit key. */
public final class KeyInput {
    public String[] letters = new String[10];
    public boolean hasNext;
    public int kind;
    private final int[] queue = new int[32];
    private int head;
    private int tail;

    public KeyInput(String layout) {
        int start = 0;
        for (int i = 0; i < 10; i++) {
            int end = layout.indexOf('^', start);
            if (end < 0) {
                end = layout.length();
            }
            letters[i] = layout.substring(start, end);
            start = end + 1;
        }
    }

    public synchronized void press(int keyCode) {
        add(keyCode, 0);
    }

    public synchronized void release(int keyCode) {
        add(keyCode, 1);
    }

    private void add(int keyCode, int eventKind) {
        char c;
        if (keyCode >= '0' && keyCode <= '9') {
            c = (char) keyCode;
        } else {
            switch (keyCode) {
                case -5:
                    c = '\0';
                    break;
                case -7:
                    c = '\u0001';
                    break;
                case -6:
                    c = '\u0002';
                    break;
                case -3:
                    c = '\u0003';
                    break;
                case -4:
                    c = '\u0004';
                    break;
                case -1:
                    c = '\u0005';
                    break;
                case -2:
                    c = '\u0006';
                    break;
                default:
                    return;
            }
        }
        if ((tail + 1) % queue.length != head) {
            queue[tail] = c | eventKind << 16;
            tail = (tail + 1) % queue.length;
            hasNext = true;
        }
    }

    public synchronized char nextChar() {
        int event = queue[head];
        head = (head + 1) % queue.length;
        hasNext = head != tail;
        kind = event >> 16;
        return (char) (event & 0xffff);
    }

    public synchronized void clear() {
        head = tail;
        hasNext = false;
    }
}
