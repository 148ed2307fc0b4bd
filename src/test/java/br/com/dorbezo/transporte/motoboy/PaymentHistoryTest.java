/*
 * Payment history from MainActivity against the stand-in, as a current server with the search and
 * as an older one with the whole list only; then PaymentHistory's rules.
 */
package br.com.dorbezo.transporte.motoboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the payment history through MainActivity's form against the CourierServer from AppTest,
 * reading back the totals line and rows beginning with "R$ ". The November tests cover the
 * received filter, the rows shown for a range and paging with "Carregar mais"; the December test
 * repeats a search against a server built to lack the search route, so MainActivity takes its
 * local fallback, and expects identical output. The last test calls PaymentHistory directly for
 * the range bounds, close times, disputes and the local filter.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentHistoryTest extends AppTest {
    @Test public void aRangeWithOnlyReceivedShowsThoseRowsAndTheRangesTotals() throws Exception {
        MainActivity activity = signedIn();
        type(activity, "De (dd/mm/aaaa)", "31/02/2026");
        click(activity, "Buscar");
        // The strict date format rejects 31 February before any request is sent.
        assertNotNull(find(activity, "Data inválida: use dd/mm/aaaa."));
        List<String> rows = search(activity, "01/11/2026", "30/11/2026", true);
        // The totals cover the whole range while only received rows are listed: the rows add up to
        // 18 + 32 + 45 = 95 reais, the received total, against a range total of 122,50.
        assertEquals(List.of("Total: R$ 122,50 · Recebido: R$ 95,00", "R$ 18,00 · 29/11/2026 · recebido",
                "R$ 32,00 · 10/11/2026 · recebido", "R$ 45,00 · 02/11/2026 · recebido"), rows);
        // One page holds all rows, so there is no cursor and the button stays hidden.
        assertNull(find(activity, "Carregar mais"));
    }

    @Test public void loadMoreJoinsPagesUntilTheLast() throws Exception {
        MainActivity activity = signedIn();
        // Four strings are the totals line plus three rows on the first page.
        assertEquals(4, search(activity, "", "", false).size());
        click(activity, "Carregar mais");
        until(() -> find(activity, "R$ 27,50 · 20/11/2026 · a receber") != null);
        click(activity, "Carregar mais");
        // The second extra page reaches the oldest November row, and with no cursor left the
        // button hides.
        until(() -> find(activity, "R$ 45,00 · 02/11/2026 · recebido") != null);
        assertNull(find(activity, "Carregar mais"));
        // After every page the totals read R$ 279,00 in all and R$ 134,00 received.
        assertNotNull(find(activity, "Total: R$ 279,00 · Recebido: R$ 134,00"));
        assertNotNull(find(activity, "R$ 51,00 · 01/12/2026 · contestado"));
    }

    @Test public void anOlderServerGivesTheSameRowsAndTotalsAsTheSearch() throws Exception {
        List<String> searched = search(signedIn(), "01/12/2026", "31/12/2026", true);
        assertEquals(List.of("Total: R$ 156,50 · Recebido: R$ 39,00", "R$ 39,00 · 08/12/2026 · recebido"), searched);
        server.stop();
        // The second argument builds a server without the search route, so the search answers 404
        // and MainActivity filters the full list.
        server = new CourierServer(0, true);
        System.setProperty("transporte.origin", server.origin());
        // The property must point at the new server, and a new sign-in stores a session against
        // it, before the same search is repeated.
        assertEquals(searched, search(signedIn(), "01/12/2026", "31/12/2026", true));
    }

    @Test public void theRangeIsHalfOpenInTheZoneAndDisputesAndCloseTimesFollowTheRules() throws Exception {
        ZoneId zone = ZoneId.of("America/Sao_Paulo");
        JSONObject query = PaymentHistory.request(LocalDate.of(2026, 12, 1), LocalDate.of(2026, 12, 1), zone, false, 9);
        // In São Paulo, 3 hours behind UTC, 1 Dec starts at 03:00Z, and until is the start of the
        // next day, so the end day is included and the range is half-open.
        assertEquals("2026-12-01T03:00:00Z", query.getString("from"));
        assertEquals("2026-12-02T03:00:00Z", query.getString("until"));
        assertEquals(9, query.getLong("beforeId"));
        // A cursor of 0 leaves beforeId out of the request.
        assertFalse(PaymentHistory.request(null, null, zone, true, 0).has("beforeId"));

        JSONObject noClose = new JSONObject("{payment: {totalCents: 100, dueAt: '2026-12-02T12:00:00Z'}}");
        // Without closedAt the expected close time is midnight UTC on the dueAt date.
        assertEquals(Instant.parse("2026-12-02T00:00:00Z"), PaymentHistory.closedAt(noClose));
        assertTrue(PaymentHistory.contested(new JSONObject("{dispute: {}}")));
        // An open dispute counts as contested; one with resolvedAt does not.
        assertFalse(PaymentHistory.contested(new JSONObject("{dispute: {resolvedAt: '2026-12-03T00:00:00Z'}}")));

        // Closed at until: left out; at from: kept; contested though received: not confirmed.
        JSONObject list = new JSONObject().put("payments", new JSONArray()
                .put(new JSONObject("{closedAt: '2026-12-02T03:00:00Z', payment: {totalCents: 1}}"))
                .put(new JSONObject("{closedAt: '2026-12-01T03:00:00Z', contested: true, payment: {totalCents: 20, receivedAt: '2026-12-01T09:00:00Z'}}"))
                .put(noClose));
        JSONObject recent = PaymentHistory.recent(list, query);
        // 100 + 20 = 120: the row closed exactly at until is left out and the one at from is kept.
        assertEquals(120, recent.getLong("totalCents"));
        // The only received row is contested, so nothing counts as confirmed.
        assertEquals(0, recent.getLong("confirmedCents"));
        assertEquals(2, recent.getJSONArray("payments").length());
    }

    /** Fills the form, searches and returns the totals and the rows shown. */
    private static List<String> search(MainActivity activity, String from, String to, boolean onlyReceived) throws Exception {
        // Sets every view whose hint matches, so the fields keep nothing from an earlier search.
        type(activity, "De (dd/mm/aaaa)", from);
        type(activity, "Até (dd/mm/aaaa)", to);
        // Each test has a fresh activity, so one click leaves the box checked.
        if (onlyReceived) click(activity, "Só recebidos");
        click(activity, "Buscar");
        // Waits for either the empty label or a totals line, since both mean the result arrived.
        until(() -> find(activity, "Nenhum pagamento.") != null || views(activity, TextView.class).stream()
                .anyMatch(view -> view.getText().toString().startsWith("Total:")));
        List<String> shown = new ArrayList<>();
        for (TextView view : views(activity, TextView.class)) {
            String text = view.getText().toString();
            if (text.startsWith("Total:") || text.startsWith("R$ ")) shown.add(text);
        }
        return shown;
    }
}
