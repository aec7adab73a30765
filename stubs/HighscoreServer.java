// A plain stand-in for the game's high-score server: it keeps names and scores in memory and answers the game's
// protocol (POST /hs) and the web submit page (GET /submit?dat=HEX) from what it is sent.
// Run: java stubs/HighscoreServer.java 8080   (port 0 picks a free one; the address is printed)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * start binds an HttpServer on localhost and sends each /hs body through answer, which switches on
 * the leading type byte: 3 looks up the stored name, 2 hands the remaining bytes, upper-cased, to
 * register, and 0 and 1 first require the sent name to match the stored one, then record a score
 * and list the top five, or just list. All shared state sits in one instance's names map and
 * scores list, and answer is synchronized, so requests reach that state one at a time. An
 * IOException while reading a body replaces the whole reply with the bytes 6 and 1. The /submit
 * handler is static and never touches that state: it decrypts each full 8-byte block with decrypt,
 * checks the fixed trailing fields and echoes the rest back as HTML.
 */
public class HighscoreServer {
    static final int[] KEY = {0, 0, 0, 0}; // mirrors GameScreen.cipherKey
    static final String[] BLOCKED = {"ADMIN", "ROOT", "SERVER"};

    final Map<Long, String> names = new HashMap<>();
    final List<long[]> scores = new ArrayList<>(); // {player id, score, epoch day}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("high-score stand-in at http://localhost:" + server.getAddress().getPort() + "/hs");
    }

    public static HttpServer start(int port) throws IOException {
        HighscoreServer state = new HighscoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/hs", ex -> reply(ex, 200, "application/octet-stream",
                state.answer(ex.getRequestBody().readAllBytes())));
        server.createContext("/submit", ex -> page(ex, ex.getRequestURI().getQuery()));
        server.start();
        return server;
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // request: byte type, long player id, byte length + player name, then the game's own bytes for that type
    synchronized byte[] answer(byte[] body) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        try {
            int type = in.read();
            long id = in.readLong();
            String name = readString(in);
            String known = names.get(id);
            if (type == 3) {
                out.write(known == null ? 0 : 4);
                if (known != null) {
                    writeString(out, known);
                }
            } else if (type == 2) {
                register(id, new String(in.readAllBytes()).toUpperCase(), out);
            } else if ((type == 0 || type == 1) && !name.equalsIgnoreCase(known)) {
                out.write(7);
            } else if (type == 1) {
                in.readByte();
                int mode = in.readByte();
                out.write(0);
                list(out, id, mode, in.readByte());
            } else if (type == 0) {
                in.skipNBytes(12);
                readString(in);
                scores.add(new long[]{id, in.readLong(), LocalDate.now().toEpochDay()});
                out.write(0);
                list(out, id, 1, 5);
            } else {
                out.write(1);
            }
            System.out.println("type " + type + " from " + name + " -> " + bytes.toByteArray()[0]);
        } catch (IOException e) {
            bytes.reset();
            bytes.write(6);
            bytes.write(1);
        }
        return bytes.toByteArray();
    }

    void register(long id, String name, DataOutputStream out) throws IOException {
        boolean blocked = !name.matches("[A-Z0-9]{3,8}");
        for (String word : BLOCKED) {
            blocked |= name.contains(word);
        }
        if (blocked) {
            out.write(2);
        } else if (names.containsValue(name) && !name.equals(names.get(id))) {
            String free = name;
            for (int n = 1; names.containsValue(free); n++) {
                free = name.substring(0, Math.min(name.length(), 8 - String.valueOf(n).length())) + n;
            }
            out.write(3);
            writeString(out, free);
        } else {
            names.put(id, name);
            out.write(0);
        }
    }

    // byte count, int (own 1-based rank + 1, or 0), count x (name, 3-byte tag: the score's weekday, long score);
    // the top `count`, plus the player's own best last when it lies below them
    void list(DataOutputStream out, long id, int mode, int count) throws IOException {
        long today = LocalDate.now().toEpochDay();
        Map<Long, long[]> best = new HashMap<>();
        for (long[] s : scores) {
            if (mode != 2 || s[2] == today) {
                best.merge(s[0], new long[]{s[1], s[2]}, (a, b) -> a[0] >= b[0] ? a : b);
            }
        }
        List<Long> ids = new ArrayList<>(best.keySet());
        ids.sort((a, b) -> Long.compare(best.get(b)[0], best.get(a)[0]));
        int own = ids.indexOf(id);
        List<Long> shown = new ArrayList<>(ids.subList(0, Math.min(count, ids.size())));
        if (own >= count) {
            shown.add(id);
        }
        out.writeByte(shown.size());
        out.writeInt(own < 0 ? 0 : own + 2);
        for (long player : shown) {
            writeString(out, names.get(player));
            out.write(LocalDate.ofEpochDay(best.get(player)[1]).getDayOfWeek().name().substring(0, 3).getBytes());
            out.writeLong(best.get(player)[0]);
        }
    }

    // dat = hex of XTEA-encrypted (short game id, long score, int play seconds, 68, 1, int 1001), zero padded
    static void page(HttpExchange ex, String query) throws IOException {
        try {
            byte[] data = HexFormat.of().parseHex(query.substring(query.indexOf("dat=") + 4));
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i + 8 <= data.length; i += 8) {
                decrypt(buffer, i);
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            short game = in.readShort();
            long score = in.readLong();
            int seconds = in.readInt();
            if (in.read() != 68 || in.read() != 1 || in.readInt() != 1001) {
                throw new IOException("not a score");
            }
            reply(ex, 200, "text/html", ("<html><body><h1>Score submitted</h1><p>Game " + game + ": score " + score
                    + " in " + seconds + " s</p></body></html>").getBytes());
        } catch (Exception e) {
            reply(ex, 400, "text/html", ("<html><body><h1>Bad score data</h1><p>" + e + "</p></body></html>")
                    .getBytes());
        }
    }

    // GameScreen.cipherBlock(data, offset, true): XTEA on one little-endian 8-byte block
    static void decrypt(ByteBuffer data, int offset) {
        int left = data.getInt(offset);
        int right = data.getInt(offset + 4);
        int sum = -957401312;
        for (int round = 0; round < 32; round++) {
            right -= (left << 4 ^ left >> 5) + left ^ sum + KEY[sum >> 11 & 3];
            sum += 1640531527;
            left -= (right << 4 ^ right >> 5) + right ^ sum + KEY[sum & 3];
        }
        data.putInt(offset, left).putInt(offset + 4, right);
    }

    static String readString(DataInputStream in) throws IOException {
        return new String(in.readNBytes(in.readUnsignedByte()));
    }

    static void writeString(DataOutputStream out, String text) throws IOException {
        out.writeByte(text.length());
        out.write(text.getBytes());
    }
}
