/*
 * Stand-in for the app's web API (portal, garbage calendar and push servers), which can't be had
 * here: HTTPS on 127.0.0.1:443 for api.wastecal.example. Each answer is computed from the request
 * and the data files beside this one (configurations/, icons/, collections.json); registrations
 * are kept in memory.
 *
 * Run as a JDK single-file program with org.json on the class path (android-all brings it):
 *   java -cp <class path> stubs/api/ApiServer.java <PKCS12 key store> <password> [<data folder>]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {

    private static final Pattern NOTIFICATIONS = Pattern.compile("/garbage/api/configurations/[^/]+/addresses/([^/]+)/notifications");
    private static final Pattern DEVICES = Pattern.compile("/push/api/mobileApplications/([^/]+)/devices(?:/([^/]+))?");
    private static final int COLLECTIONS_PER_TYPE = 4;

    private final Path data;
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();

    ApiServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        ApiServer api = new ApiServer(Paths.get(args.length > 2 ? args[2] : "stubs/api"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", api::handle);
        server.start();
        System.out.println("API stand-in listening on https://127.0.0.1:443");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        System.out.println(method + " " + exchange.getRequestURI());
        try {
            Matcher notifications = NOTIFICATIONS.matcher(path);
            Matcher devicesPath = DEVICES.matcher(path);
            if ("GET".equals(method) && path.equals("/portal/api/configurations")) {
                String name = query(exchange, "configuration").stream().findFirst().orElse("");
                sendFile(exchange, data.resolve("configurations").resolve(Paths.get(name + ".json").getFileName()), "application/json");
            } else if ("GET".equals(method) && path.startsWith("/portal/icons/")) {
                sendFile(exchange, data.resolve("icons").resolve(Paths.get(path.substring(14)).getFileName()), "image/png");
            } else if ("GET".equals(method) && notifications.matches()) {
                sendNotifications(exchange, notifications.group(1), query(exchange, "garbages[]"));
            } else if ("POST".equals(method) && devicesPath.matches() && devicesPath.group(2) == null) {
                JSONObject device = new JSONObject(body(exchange));
                device.put("mobileApplication", devicesPath.group(1));
                devices.put(device.getString("deviceUuid"), device);
                send(exchange, 201, device.toString(), "application/json");
            } else if ("PATCH".equals(method) && devicesPath.matches() && devicesPath.group(2) != null) {
                JSONObject device = devices.get(devicesPath.group(2));
                if (device == null) {
                    send(exchange, 404, (byte[]) null, null);
                    return;
                }
                JSONObject changes = new JSONObject(body(exchange));
                for (String key : changes.keySet()) {
                    device.put(key, changes.get(key));
                }
                send(exchange, 200, device.toString(), "application/json");
            } else {
                send(exchange, 404, (byte[]) null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 400, (byte[]) null, null);
        }
    }

    /**
     * The next collections of the tour after today, COLLECTIONS_PER_TYPE for each waste type
     * (only the asked types when garbages[] is given), sorted by date, each at its type's time.
     */
    private void sendNotifications(HttpExchange exchange, String tour, List<String> types) throws Exception {
        JSONObject collections = new JSONObject(Files.readString(data.resolve("collections.json")));
        if (!collections.has(tour)) {
            send(exchange, 404, (byte[]) null, null);
            return;
        }
        List<JSONObject> result = new ArrayList<>();
        JSONArray tourTypes = collections.getJSONArray(tour);
        LocalDate today = LocalDate.now();
        for (int i = 0; i < tourTypes.length(); i++) {
            JSONObject type = tourTypes.getJSONObject(i);
            if (!types.isEmpty() && !types.contains(type.getString("identifier"))) {
                continue;
            }
            LocalDate date = today.plusDays(1);
            while (date.getDayOfWeek() != DayOfWeek.valueOf(type.getString("weekday"))) {
                date = date.plusDays(1);
            }
            for (int n = 0; n < COLLECTIONS_PER_TYPE; n++, date = date.plusWeeks(1)) {
                JSONObject notification = new JSONObject();
                notification.put("title", "Waste collection: " + type.getString("name"));
                notification.put("text", type.getString("name") + " is collected on " + date);
                notification.put("date", date.format(DateTimeFormatter.ISO_LOCAL_DATE) + " " + type.getString("time") + ":00");
                result.add(notification);
            }
        }
        result.sort(Comparator.comparing(notification -> notification.optString("date")));
        send(exchange, 200, new JSONArray(result).toString(), "application/json");
    }

    private static List<String> query(HttpExchange exchange, String name) {
        List<String> values = new ArrayList<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2 && URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals(name)) {
                    values.add(URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void sendFile(HttpExchange exchange, Path file, String contentType) throws IOException {
        if (Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file), contentType);
        } else {
            send(exchange, 404, (byte[]) null, null);
        }
    }

    private static void send(HttpExchange exchange, int status, String body, String contentType) throws IOException {
        send(exchange, status, body == null ? null : body.getBytes(StandardCharsets.UTF_8), contentType);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
