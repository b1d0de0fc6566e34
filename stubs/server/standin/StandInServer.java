// Stand-in for the app's own servers (V1, V2, V4 and the operator's V1 path) and for the directions
// service, which can't be had here. It keeps the taxis, their drivers and the orders of a data
// file (stubs/server/data.json) in memory, changes them as the app asks and answers from them.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StandInServer {
    static class Taxi {
        String id_device, pin, reg_id_gcm, fcm_id, status;
        boolean activated;
        String name_taxi, name, no_kendaraan, no_lambung, jenis_mobil, no_hp, picture;
        double rating;
        int total_rating;
    }

    static class Data {
        String version_code;
        List<Taxi> taxis;
        List<Map<String, String>> orders;
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final List<JsonObject> reports = new ArrayList<>();
    private HttpServer http;

    public StandInServer(String dataFile) throws IOException {
        data = gson.fromJson(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8), Data.class);
    }

    /**
     * Serves on this machine at the port of the app's server setting, until the process ends.
     */
    public static void main(String[] args) throws IOException {
        String server = System.getProperty("taxies.server", "http://localhost:8099/");
        new StandInServer(args.length > 0 ? args[0] : "stubs/server/data.json").start(URI.create(server).getPort());
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * An order of the data file, in the fields of a push message.
     */
    public synchronized Map<String, String> order(String orderId) {
        for (Map<String, String> order : data.orders) {
            if (order.get("order_id").equals(orderId)) {
                return order;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        synchronized (this) {
            JsonElement json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body);
            answer = answer(path, json.getAsJsonObject(), exchange.getRequestURI().getQuery());
        }
        System.out.println("server: " + path + " " + body + " -> " + answer);
        byte[] bytes = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String answer(String path, JsonObject in, String query) {
        Taxi taxi = taxi(text(in, "id_device"));
        switch (path) {
            case "/v2/add_reg_id":
                return register(taxi, in);
            case "/v2/get_driver":
            case "/v1/get_driver":
                if (taxi == null || !taxi.activated) {
                    return result(false, "message", "Taxi not found!");
                }
                JsonObject driver = gson.toJsonTree(taxi).getAsJsonObject();
                driver.remove("pin");
                driver.addProperty("success", true);
                return driver.toString();
            case "/v1/driver_check_version":
                return result(true, "version_code", data.version_code);
            case "/v4/updateFcm":
                if (taxi != null) {
                    taxi.fcm_id = text(in, "fcm_id");
                }
                return result(taxi != null, "message", taxi != null ? "updated" : "Taxi not found!");
            case "/v1/update_status":
                if (taxi != null) {
                    taxi.status = text(in, "status");
                }
                return result(taxi != null, "message", taxi != null ? "updated" : "Taxi not found!");
            case "/v1/report_lost_driver":
            case "/v1/report_emergency":
                in.addProperty("report", path);
                reports.add(in);
                return result(taxi != null, "message", taxi != null ? "reported" : "Taxi not found!");
            case "/v4/order/accept_order":
                return order(taxi, in, "accept");
            case "/v4/order/on_trip_order":
                return order(taxi, in, "start");
            case "/v4/order/complete_order":
                return order(taxi, in, "end");
            case "/v1/operator/response_order":
                return order(taxi, in, text(in, "response"));
            case "/directions/xml":
                return directions(query);
            default:
                return null;
        }
    }

    private String register(Taxi taxi, JsonObject in) {
        String regId = text(in, "reg_id_gcm");
        if (regId == null || regId.isEmpty()) {
            return result(false, "message", "No push id");
        } else if (taxi == null) {
            return result(true, "message", "Taxi not found!");
        } else if (!taxi.pin.equals(text(in, "pin"))) {
            return result(true, "message", "Invalid pin!");
        } else if (taxi.activated) {
            return result(true, "message", "Taxi has been activated!");
        }
        taxi.activated = true;
        taxi.reg_id_gcm = regId;
        return result(true, "message", "success");
    }

    /**
     * Moves an order: waiting, accepted, on_trip, completed; or canceled and expired, which stay.
     */
    private String order(Taxi taxi, JsonObject in, String action) {
        Map<String, String> order = order(text(in, "order_id"));
        if (taxi == null || order == null) {
            return result(false, "order_status", "not found");
        }
        String state = order.get("state");
        boolean mine = taxi.id_device.equals(order.get("taxi"));
        if ("accept".equals(action)) {
            if (state.equals("waiting")) {
                return move(order, taxi, "accepted");
            } else if (state.equals("canceled") || state.equals("expired")) {
                return result(false, "order_status", "canceled or expired");
            }
            return result(false, "order_status", mine ? state : "Has been received");
        } else if (mine && "start".equals(action) && state.equals("accepted")) {
            return move(order, taxi, "on_trip");
        } else if (mine && "end".equals(action) && state.equals("on_trip")) {
            return move(order, taxi, "completed");
        }
        return result(false, "order_status", state);
    }

    private String move(Map<String, String> order, Taxi taxi, String state) {
        order.put("state", state);
        order.put("taxi", taxi.id_device);
        return result(true, "order_status", state);
    }

    /**
     * A route from origin to destination that turns once, at the origin's latitude and the
     * destination's longitude.
     */
    private String directions(String query) {
        String origin = null, destination = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("origin=")) {
                origin = pair.substring(7);
            } else if (pair.startsWith("destination=")) {
                destination = pair.substring(12);
            }
        }
        if (origin == null || destination == null) {
            return "<DirectionsResponse><status>INVALID_REQUEST</status></DirectionsResponse>";
        }
        // Only "lat,lng" pairs are read here, taken as they appear in the query without URL
        // decoding, whereas the Directions service also accepts addresses and place names, which
        // it geocodes.
        String[] from = origin.split(","), to = destination.split(",");
        // Unlike the Directions service, whose steps follow roads and carry a distance, duration,
        // polyline and instructions, each step here holds only its start and end points, and the
        // leg gives no distance or duration.
        return "<DirectionsResponse><status>OK</status><route><leg>"
                + step(from[0], from[1], from[0], to[1]) + step(from[0], to[1], to[0], to[1])
                + "</leg></route></DirectionsResponse>";
    }

    private static String step(String lat1, String lng1, String lat2, String lng2) {
        return "<step><start_location><lat>" + lat1 + "</lat><lng>" + lng1 + "</lng></start_location>"
                + "<end_location><lat>" + lat2 + "</lat><lng>" + lng2 + "</lng></end_location></step>";
    }

    private Taxi taxi(String id) {
        for (Taxi taxi : data.taxis) {
            if (taxi.id_device.equals(id)) {
                return taxi;
            }
        }
        return null;
    }

    private static String text(JsonObject in, String name) {
        return in.has(name) && !in.get(name).isJsonNull() ? in.get(name).getAsString() : null;
    }

    private static String result(boolean success, String name, String value) {
        JsonObject out = new JsonObject();
        out.addProperty("success", success);
        out.addProperty(name, value);
        return out.toString();
    }
}
