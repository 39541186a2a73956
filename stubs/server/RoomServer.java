// Stand-in for the game's room and chat server, for runs and tests on this machine only. It serves
// the room list (HTTP GET /websocket-chat/connections: JSON map roomID -> the owner's first
// message, rooms still waiting for a partner), relays each room's messages between its two players
// (WebSocket /websocket-chat/chat/ROOMID) and a puzzle zip (HTTP GET /cotuong/puzzle.zip) built
// from a folder (its files go under puzzle/) or given as a zip.
// Start: java -cp CLASSPATH server.RoomServer [HTTP_PORT=8080] [WS_PORT=8081] [PUZZLE_FOLDER_OR_ZIP]
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RoomServer {
    public static final String ROOMS = "/websocket-chat/connections", CHAT = "/websocket-chat/chat/",
            PUZZLE = "/cotuong/puzzle.zip";

    private static class Room {
        final List<WebSocket> players = new ArrayList<>();
        String owner; // the first message of the room's first player
        boolean paired;
    }

    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final HttpServer http;
    private final WebSocketServer ws;
    private final File puzzles;

    public RoomServer(String host, int httpPort, int wsPort, File puzzles) throws IOException, InterruptedException {
        this.puzzles = puzzles;
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext(ROOMS, ex -> reply(ex, 200, "application/json; charset=utf-8", roomList()));
        http.createContext(PUZZLE, ex -> {
            byte[] zip = puzzleZip();
            reply(ex, zip == null ? 404 : 200, "application/zip", zip == null ? new byte[0] : zip);
        });
        http.start();
        final CountDownLatch started = new CountDownLatch(1);
        ws = new WebSocketServer(new InetSocketAddress(host, wsPort)) {
            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                String path = handshake.getResourceDescriptor();
                if (!path.startsWith(CHAT) || path.length() == CHAT.length()) {
                    conn.close(1008, "no room");
                    return;
                }
                String id = decode(path.substring(CHAT.length()));
                synchronized (rooms) {
                    Room room = rooms.computeIfAbsent(id, k -> new Room());
                    if (room.players.size() >= 2) {
                        conn.close(1008, "room full");
                        return;
                    }
                    room.players.add(conn);
                    room.paired |= room.players.size() == 2;
                    conn.setAttachment(id);
                }
            }

            @Override
            public void onMessage(WebSocket conn, String text) {
                synchronized (rooms) {
                    Room room = rooms.get(conn.<String>getAttachment());
                    if (room == null || !room.players.contains(conn)) return;
                    if (room.owner == null && !room.paired) room.owner = text;
                    for (WebSocket p : room.players) if (p != conn && p.isOpen()) p.send(text);
                }
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                String id = conn.getAttachment();
                synchronized (rooms) {
                    Room room = rooms.get(id);
                    if (room == null || !room.players.remove(conn)) return;
                    // The one left is told, as a SocketMessage with offline set.
                    for (WebSocket p : room.players)
                        if (p.isOpen()) p.send("{\"roomID\":" + quote(id) + ",\"mesasge\":\"\",\"offline\":true}");
                    if (room.players.isEmpty()) rooms.remove(id);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception e) {
                if (conn == null) e.printStackTrace();
            }
        };
        ws.setReuseAddr(true);
        ws.start();
        started.await();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return ws.getPort();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        ws.stop(1000);
    }

    public String roomList() {
        StringBuilder sb = new StringBuilder("{");
        synchronized (rooms) {
            for (Map.Entry<String, Room> e : rooms.entrySet()) {
                Room r = e.getValue();
                if (r.paired || r.owner == null || r.players.size() != 1) continue;
                sb.append(sb.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(r.owner);
            }
        }
        return sb.append('}').toString();
    }

    private byte[] puzzleZip() throws IOException {
        if (puzzles == null || !puzzles.exists()) return null;
        if (puzzles.isFile()) return Files.readAllBytes(puzzles.toPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final Path root = puzzles.toPath();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry("puzzle/" + root.relativize(f).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String quote(String s) {
        return new Gson().toJson(s);
    }

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("host", "127.0.0.1");
        RoomServer s = new RoomServer(host, args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 8081, args.length > 2 ? new File(args[2]) : null);
        System.out.println("Room server stand-in: http://" + host + ":" + s.httpPort() + ROOMS + "?action=getroom , ws://"
                + host + ":" + s.wsPort() + CHAT + "%s , http://" + host + ":" + s.httpPort() + PUZZLE);
    }
}
