/*
 * Stand-in for the courier API server, which can't be had here: a small HTTP server on loopback
 * that keeps the couriers of stubs/couriers.json, their tokens, availability, last location,
 * profile photo and earnings in memory and answers the calls listed in shared/JOBS.md. Started
 * with legacy set, it is an older server without the payment search (404), which only gives the
 * whole list.
 */
package br.com.dorbezo.transporte.motoboy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CourierServer {
    static final int PAGE = 3;
    private final HttpServer http;
    private final boolean legacy;
    private final Map<String, JSONObject> couriers = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();

    /** Port 0 takes a free one; see port(). */
    public CourierServer(int port, boolean legacy) throws IOException {
        this.legacy = legacy;
        try {
            JSONArray list = new JSONObject(Files.readString(Paths.get("stubs/couriers.json")))
                    .getJSONArray("couriers");
            for (int i = 0; i < list.length(); ++i) {
                JSONObject courier = list.getJSONObject(i);
                courier.put("available", false);
                couriers.put(courier.getString("account"), courier);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String origin() {
        return "http://127.0.0.1:" + port();
    }

    /** The live record of a courier: its availability, location, photo and earnings. */
    public synchronized JSONObject courier(String account) {
        return couriers.get(account);
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            JSONObject courier = couriers.get(tokens.get(
                    String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "")));
            if (route.equals("POST /api/courier/login")) {
                answer = login(body);
                if (answer == null) {
                    status = 401;
                    answer = error("Telefone ou senha incorretos.");
                }
            } else if (courier == null) {
                status = 401;
                answer = error("Sessão expirada. Entre de novo.");
            } else if (route.equals("GET /api/courier/state")) {
                answer = state(courier);
            } else if (route.equals("PUT /api/courier/status")) {
                courier.put("available", body.getBoolean("available"));
                if (body.has("latitude")) {
                    courier.put("location", new JSONObject().put("latitude", body.getDouble("latitude"))
                            .put("longitude", body.getDouble("longitude"))
                            .put("accuracy", body.optDouble("accuracy")));
                }
                answer = state(courier);
            } else if (route.equals("PUT /api/courier/photo")) {
                byte[] jpeg = Base64.getDecoder().decode(body.getString("jpeg"));
                if (jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8 || (jpeg[2] & 0xff) != 0xff) {
                    status = 400;
                    answer = error("A foto precisa ser um JPEG.");
                } else {
                    courier.put("photo", body.getString("jpeg"));
                    answer = state(courier);
                }
            } else if (route.equals("GET /api/courier/payments")) {
                answer = new JSONObject().put("payments", courier.getJSONArray("earnings"));
            } else if (route.equals("POST /api/courier/payments/search") && !legacy) {
                answer = search(courier.getJSONArray("earnings"), body);
            } else {
                status = 404;
                answer = error("Não encontrado.");
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            answer = error("Pedido inválido.");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private JSONObject login(JSONObject body) throws JSONException {
        for (JSONObject courier : couriers.values()) {
            if (courier.getString("phone").equals(body.optString("phone"))
                    && courier.getString("password").equals(body.optString("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, courier.getString("account"));
                return new JSONObject().put("token", token).put("account", courier.getString("account"));
            }
        }
        return null;
    }

    private static JSONObject state(JSONObject courier) throws JSONException {
        return new JSONObject().put("available", courier.getBoolean("available"))
                .put("name", courier.getString("name"))
                .put("photo", courier.has("photo"))
                .putOpt("location", courier.optJSONObject("location"));
    }

    /**
     * Rows newest (highest id) first, PAGE at a time before beforeId; the totals cover the whole
     * range, whatever the page and confirmedOnly.
     */
    private static JSONObject search(JSONArray earnings, JSONObject query) throws JSONException {
        Instant from = instant(query, "from"), until = instant(query, "until");
        boolean confirmedOnly = query.optBoolean("confirmedOnly");
        long before = query.optLong("beforeId");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < earnings.length(); ++i) rows.add(earnings.getJSONObject(i));
        rows.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        JSONArray page = new JSONArray();
        long total = 0, confirmed = 0, next = 0;
        for (JSONObject earning : rows) {
            JSONObject payment = earning.optJSONObject("payment");
            if (payment == null) continue;
            Instant closed = instant(earning, "closedAt");
            Instant due = instant(payment, "dueAt");
            if (closed == null && due != null) closed = due.minusSeconds(12 * 3600);
            if (from != null && (closed == null || closed.isBefore(from) || !closed.isBefore(until))) continue;
            JSONObject dispute = earning.optJSONObject("dispute");
            boolean contested = earning.optBoolean("contested")
                    || (dispute != null && instant(dispute, "resolvedAt") == null);
            boolean received = instant(payment, "receivedAt") != null && !contested;
            total += payment.optLong("totalCents");
            if (received) confirmed += payment.optLong("totalCents");
            if ((confirmedOnly && !received) || (before > 0 && earning.optLong("id") >= before)) continue;
            if (page.length() < PAGE) page.put(earning);
            else if (next == 0) next = page.getJSONObject(PAGE - 1).optLong("id");
        }
        return new JSONObject().put("payments", page).put("totalCents", total)
                .put("confirmedCents", confirmed).put("nextBeforeId", next);
    }

    private static Instant instant(JSONObject object, String name) {
        try {
            return Instant.parse(object.optString(name));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static JSONObject error(String message) {
        return Api.data("error", message);
    }
}
