/*
 * Client of the courier API: JSON both ways, the session token as a bearer header. The signed-in
 * session (token and account) lives in this class's own preferences file. The origin is
 * BuildOptions.ORIGIN unless the system property transporte.origin names another.
 */
package br.com.dorbezo.transporte.motoboy;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends JSON requests to the courier server and returns each answer as a parsed JSONObject. signIn
 * posts the phone and password through call and stores the answer's token and account in the
 * private "session" preferences. Every later call reads that token back and sends it as a bearer
 * header, so paths that need a signed-in courier work only after signIn has stored one.
 * scheduleAccount reads the stored account, which callers use to tell whether anyone is signed in.
 */
final class Api {
    /** A non-2xx answer; the message is the server's error, or the status when it gave none. */
    static final class Failure extends IOException {
        /**
         * Kept so callers can branch on one code, as MainActivity.payments does for 404.
         */
        final int status;
        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final SharedPreferences session;

    Api(Context context) {
        // Every Api instance opens the same "session" file, so a token stored through one instance
        // is seen by any other.
        session = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /** The signed-in courier's account, "" when nobody is signed in. */
    String scheduleAccount() {
        return session.getString("account", "");
    }

    void signIn(String phone, String password) throws IOException {
        JSONObject answer = call("POST", "/api/courier/login",
                data("phone", phone, "password", password));
        // optString gives "" for a missing key, so an answer without an account leaves
        // scheduleAccount reporting nobody signed in; commit writes before returning, so the next
        // call already sends the new token.
        session.edit()
                .putString("token", answer.optString("token"))
                .putString("account", answer.optString("account"))
                .commit();
    }

    JSONObject call(String method, String path, JSONObject body) throws IOException {
        // Read on every call, so a test can point the app at another server between calls without
        // a new Api.
        String origin = System.getProperty("transporte.origin", BuildOptions.ORIGIN);
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "application/json");
            String token = session.getString("token", null);
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // A 4xx or 5xx body comes on the error stream; when that stream is null, read returns
            // "" and answer stays null.
            InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject answer = null;
            try {
                // An empty or non-JSON body is not an error here; answer stays null and the status
                // decides what happens.
                answer = new JSONObject(read(input));
            } catch (JSONException ignored) {
            }
            // Any non-2xx status, 3xx included, throws Failure: a 401 with {"error": "Telefone ou
            // senha incorretos."} carries that text, and a 502 with an HTML body carries "Erro 502
            // do servidor.".
            if (status / 100 != 2) {
                String fallback = "Erro " + status + " do servidor.";
                throw new Failure(status, answer == null ? fallback : answer.optString("error", fallback));
            }
            // A 2xx without a JSON object is a plain IOException, not a Failure, so it has no
            // status to branch on.
            if (answer == null) throw new IOException("Resposta inválida do servidor.");
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    /** A JSON object from key/value pairs: data("available", true, "accuracy", 12.5f). */
    static JSONObject data(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            // Pairs are read two at a time and an odd trailing key is dropped: data("a", 1, "b")
            // holds only a; a non-String key throws ClassCastException.
            for (int i = 0; i + 1 < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            // put fails on a NaN or infinite number, which surfaces here as an unchecked
            // exception.
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static String read(InputStream input) throws IOException {
        if (input == null) return "";
        try (InputStream in = input) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole body is held in memory and decoded as UTF-8.
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
