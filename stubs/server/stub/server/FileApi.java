package stub.server;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The backend stand-in's file endpoints, as the app's UploadService calls them: the upload address for a path
 * (GET /v1/file/upload), the upload itself (POST /v1/file/upload?type=&path=, multipart part "file"), chunks and
 * their merge for large files (POST /v1/file/upload/chunk and /merge, with upload_id, index, total). Each stored
 * file is answered as {"path": "file/preview/<id>"}, and GET of that path gives its bytes back unchanged. Direct
 * uploads (to the stand-in's own bucket) are NetApi's, which keeps the confirmed object here. Kept in memory.
 */
public final class FileApi {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, byte[]>> chunks = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    FileApi(BackendServer server) {
        server.route("GET", "/v1/file/upload", call -> Map.of("url", server.apiUrl() + "file/upload?type="
                + encode(call.param("type")) + "&path=" + encode(call.param("path"))));
        server.route("POST", "/v1/file/upload", call -> {
            server.accounts.caller(call);
            return store(call.param("path"), filePart(call));
        });
        server.route("POST", "/v1/file/upload/chunk", call -> {
            server.accounts.caller(call);
            chunks.computeIfAbsent(call.param("upload_id"), k -> new ConcurrentHashMap<>())
                    .put(Integer.parseInt(call.param("index")), filePart(call));
            return Map.of("status", 200);
        });
        server.route("POST", "/v1/file/upload/merge", call -> {
            server.accounts.caller(call);
            Map<Integer, byte[]> parts = chunks.remove(String.valueOf(call.param("upload_id")));
            int total = Integer.parseInt(call.param("total"));
            if (parts == null || parts.size() != total) throw BackendServer.Reply.error(400, "chunks missing");
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            for (int i = 0; i < total; i++) {
                if (!parts.containsKey(i)) throw BackendServer.Reply.error(400, "chunk " + i + " missing");
                whole.write(parts.get(i));
            }
            return store(call.param("path"), whole.toByteArray());
        });
        server.route("GET", "/v1/file/preview/{id}", call -> {
            byte[] data = files.get(call.param("id"));
            if (data == null) throw BackendServer.Reply.error(404, "no such file");
            return data;
        });
    }

    /** Keeps the bytes under a new id that ends in the path's last part (its time stamp and extension). */
    Map<String, String> store(String path, byte[] data) {
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        String id = ids.incrementAndGet() + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(id, data);
        return Map.of("path", "file/preview/" + id);
    }

    /** The content of the multipart part named "file". */
    private static byte[] filePart(BackendServer.Call call) {
        String type = String.valueOf(call.header("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) throw BackendServer.Reply.error(400, "multipart body required");
        byte[] delimiter = ("\r\n--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = call.bytes();
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int part = indexOf(data, delimiter, 0);
        while (part >= 0) {
            int headEnd = indexOf(data, blank, part + delimiter.length);
            int next = headEnd < 0 ? -1 : indexOf(data, delimiter, headEnd + blank.length);
            if (next < 0) break;
            String head = new String(data, part, headEnd - part, StandardCharsets.UTF_8);
            if (head.contains("name=\"file\"")) return Arrays.copyOfRange(data, headEnd + blank.length, next);
            part = next;
        }
        throw BackendServer.Reply.error(400, "no part named file");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
