// Stand-in for Mojang's profile API: on 127.0.0.1 only, GET <path>/<name> answers {"id", "name"} for a profile of
// the JSON file ([{"name": ..., "uuid": ...}]), 404 otherwise.
// Start: java -cp <stubs jar> standin.ProfileServer <port> <profiles.json>
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the profile JSON once in start, so later edits to the file are not seen, then answers each
 * request by matching the last path segment against the names, ignoring case; unlike Mojang's API,
 * which answers only under its own endpoint path, any path prefix is accepted here.
 */
public final class ProfileServer {

    private ProfileServer() {
    }

    public static HttpServer start(int port, File profiles) throws IOException {
        JsonElement list;
        try (Reader reader = Files.newBufferedReader(profiles.toPath())) {
            list = JsonParser.parseReader(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = null;
            for (JsonElement element : list.getAsJsonArray()) {
                JsonObject profile = element.getAsJsonObject();
                if (profile.get("name").getAsString().equalsIgnoreCase(name)) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("id", profile.get("uuid").getAsString().replace("-", ""));
                    answer.add("name", profile.get("name"));
                    body = answer.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.sendResponseHeaders(body == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK,
                    body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Profile API stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
