/*
 * Builds payment-history queries and reads earning records returned as JSON, with amounts in
 * cents. request makes the filter, recent applies the same filter on the device to a full list
 * marked legacy, and append joins pages loaded with beforeId. Dates parse through instant, so a
 * missing or malformed field reads as null and never throws.
 */
package br.com.dorbezo.transporte.motoboy;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PaymentHistory {
    private PaymentHistory() {
    }

    static JSONObject request(LocalDate start, LocalDate end, ZoneId zone,
                              boolean onlyReceived, long beforeId) {
        JSONObject query = Api.data("confirmedOnly", onlyReceived);
        if (start != null) {
            // The range is half-open in the given zone: from is the start of the first day and
            // until the start of the day after end, so start equal to end covers one whole local
            // day.
            query = Api.data(
                    "confirmedOnly", onlyReceived,
                    "from", start.atStartOfDay(zone).toInstant().toString(),
                    "until", end.plusDays(1).atStartOfDay(zone).toInstant().toString());
        }
        // Zero or negative means the first page, and then no beforeId is sent.
        if (beforeId > 0) {
            try {
                query.put("beforeId", beforeId);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return query;
    }

    static boolean contested(JSONObject earning) {
        JSONObject dispute = earning.optJSONObject("dispute");
        // An earning counts as contested if flagged, or if it has a dispute whose resolvedAt is
        // missing or unparseable.
        return earning.optBoolean("contested")
                || (dispute != null && instant(dispute, "resolvedAt") == null);
    }

    static Instant closedAt(JSONObject earning) {
        Instant closed = instant(earning, "closedAt");
        if (closed != null) return closed;
        JSONObject payment = earning.optJSONObject("payment");
        Instant due = payment == null ? null : instant(payment, "dueAt");
        // Without closedAt, the close time is estimated as 12 hours before the payment's dueAt;
        // with neither it is null.
        return due == null ? null : due.minus(Duration.ofHours(12));
    }

    static JSONObject recent(JSONObject payments, JSONObject query) {
        Instant from = instant(query, "from");
        Instant until = instant(query, "until");
        JSONArray source = payments.optJSONArray("payments");
        JSONArray shown = new JSONArray();
        long total = 0;
        long confirmed = 0;
        for (int i = 0; source != null && i < source.length(); ++i) {
            JSONObject earning = source.optJSONObject(i);
            JSONObject payment = earning == null ? null : earning.optJSONObject("payment");
            if (payment == null) continue;
            Instant closed = closedAt(earning);
            // With a range set, an earning with no close time is left out, as is one closed before
            // from or at or after until.
            if (from != null && (closed == null || closed.isBefore(from)
                    || !closed.isBefore(until))) {
                continue;
            }
            long value = payment.optLong("totalCents");
            boolean received = instant(payment, "receivedAt") != null && !contested(earning);
            total += value;
            if (received) confirmed += value;
            // confirmedOnly limits only the rows shown; the totals still add up every earning in
            // range.
            if (!query.optBoolean("confirmedOnly") || received) shown.put(earning);
        }
        return Api.data("payments", shown, "totalCents", total,
                "confirmedCents", confirmed, "legacy", true);
    }

    static JSONObject append(JSONObject loaded, JSONObject page) {
        JSONArray rows = new JSONArray();
        appendRows(rows, loaded.optJSONArray("payments"));
        appendRows(rows, page.optJSONArray("payments"));
        // Rows are concatenated, with earlier ones first, but totals and nextBeforeId come from
        // the newest page alone and are not summed.
        return Api.data("payments", rows,
                "totalCents", page.optLong("totalCents"),
                "confirmedCents", page.optLong("confirmedCents"),
                "nextBeforeId", page.optLong("nextBeforeId"));
    }

    private static void appendRows(JSONArray destination, JSONArray source) {
        for (int i = 0; source != null && i < source.length(); ++i) {
            destination.put(source.optJSONObject(i));
        }
    }

    private static Instant instant(JSONObject object, String name) {
        try {
            return Instant.parse(object.optString(name));
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }
}
