/*
 * The app's start, built in code. Signed out it shows the sign-in form; signed in, the courier's
 * availability with its toggle, the work hours, the profile photo and the payment history. Network
 * work runs on one background thread, a call at a time, and its results come back through
 * runOnUiThread. Started or brought back with AvailabilitySchedule.OPEN, it makes the signed-in
 * courier available, as the toggle does.
 */
package br.com.dorbezo.transporte.motoboy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds its whole screen in code inside a scroll view, and render rebuilds it each time the
 * signed-in state changes. Every server call goes through background, which runs it on a
 * single-thread executor so calls run one after another in submission order; results and error
 * texts come back through runOnUiThread. The availability toggle stays disabled until refresh or a
 * status change returns the server's state to show. Work hours are edited in the in-memory periods
 * list and stored only by saveHours. A payment search keeps its criteria and the pages loaded so
 * far in fields, so "Carregar mais" fetches older rows under the same filter.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes that tell the permission answer and the two photo results apart in
     * onActivityResult.
     */
    private static final int PERMISSIONS = 1;
    private static final int SELFIE = 2;
    private static final int GALLERY = 3;
    /**
     * Index i matches bit i of a period's day mask, Monday first.
     */
    private static final String[] DAYS = {"Seg", "Ter", "Qua", "Qui", "Sex", "Sáb", "Dom"};
    /**
     * STRICT with uuuu rejects impossible dates such as 31/02/2026 rather than adjusting them to a
     * valid day.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT);

    /**
     * Like Runnable but allowed to throw checked exceptions, which background catches and shows.
     */
    private interface Task {
        void run() throws Exception;
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Editable copy of the saved periods; adding and removing change only this list until
     * saveHours stores it.
     */
    private final List<WorkHours.Period> periods = new ArrayList<>();
    private Api api;
    private AvailabilitySchedule schedule;
    private LinearLayout root;
    private TextView message;
    private TextView availability;
    private Button toggle;
    /**
     * Last state the server reported; the toggle asks for its opposite.
     */
    private boolean available;
    private LinearLayout periodList;
    private final CheckBox[] days = new CheckBox[7];
    private EditText start;
    private EditText end;
    private CheckBox reminder;
    private RadioGroup finish;
    private ImageView photo;
    private EditText from;
    private EditText to;
    private CheckBox onlyReceived;
    private TextView totals;
    private LinearLayout rows;
    private Button more;
    /**
     * Captured when a new search starts, so later pages keep that range and filter even if the
     * form has changed since.
     */
    private LocalDate searchStart;
    private LocalDate searchEnd;
    private boolean searchReceived;
    /**
     * All pages loaded so far, joined; its nextBeforeId is the cursor for the next page.
     */
    private JSONObject loaded;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = new Api(this);
        schedule = new AvailabilitySchedule(this);
        ScrollView scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(12), dp(16), dp(12));
        scroll.addView(root);
        setContentView(scroll);
        render();
        // A non-null bundle means the activity was recreated, for example after a rotation, so it
        // skips the permission prompt and does not apply the launching intent a second time.
        if (saved != null) return;
        // Asked only on first creation, as SelfieActivity asks for the camera.
        List<String> wanted = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS}) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) wanted.add(permission);
        }
        if (!wanted.isEmpty()) requestPermissions(wanted.toArray(new String[0]), PERMISSIONS);
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the current intent so a later getIntent returns it rather than the first launch
        // intent.
        setIntent(intent);
        open(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs after onCreate too, so the first state is fetched here, and it is fetched again
        // each time the courier comes back to the screen.
        if (signedIn()) refresh();
    }

    @Override protected void onDestroy() {
        // Lets tasks already queued finish but accepts no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    private void open(Intent intent) {
        // A signed-out OPEN is ignored; it takes no effect after a later sign-in.
        if (AvailabilitySchedule.OPEN.equals(intent.getAction()) && signedIn()) setAvailable(true);
    }

    private boolean signedIn() {
        return !api.scheduleAccount().isEmpty();
    }

    private void render() {
        // Everything is rebuilt, message included, so the view fields always point at the current
        // layout.
        root.removeAllViews();
        message = label("", 15);
        if (!signedIn()) {
            root.addView(label("Entrar", 23));
            EditText phone = field("Telefone", InputType.TYPE_CLASS_PHONE);
            EditText password = field("Senha", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Only the phone is trimmed; the password goes as typed.
            button(root, "Entrar", () -> signIn(phone.getText().toString().trim(), password.getText().toString()));
            root.addView(message);
            return;
        }
        root.addView(message);
        root.addView(label("Disponibilidade", 20));
        availability = label("Carregando…", 16);
        root.addView(availability);
        toggle = button(root, "Ficar disponível", () -> setAvailable(!available));
        // Disabled until show runs, since available is still false before the first state arrives.
        toggle.setEnabled(false);

        root.addView(label("Horário de trabalho", 20));
        WorkHours hours = schedule.read();
        periods.clear();
        periods.addAll(hours.periods);
        periodList = new LinearLayout(this);
        periodList.setOrientation(LinearLayout.VERTICAL);
        root.addView(periodList);
        showPeriods();
        LinearLayout row = null;
        for (int i = 0; i < 7; ++i) {
            // Seven days in rows of four: Seg to Qui on the first row, Sex to Dom on the second.
            if (i % 4 == 0) {
                row = new LinearLayout(this);
                root.addView(row);
            }
            days[i] = new CheckBox(this);
            days[i].setText(DAYS[i]);
            row.addView(days[i]);
        }
        start = field("Início (HH:MM)", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        end = field("Fim (HH:MM)", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        button(root, "Adicionar período", this::addPeriod);
        reminder = new CheckBox(this);
        reminder.setText("Lembrar de ficar disponível no início");
        reminder.setChecked(hours.reminder);
        root.addView(reminder);
        finish = new RadioGroup(this);
        for (String choice : new String[]{"No fim: nada", "No fim: lembrar", "No fim: pausar a disponibilidade"}) {
            RadioButton option = new RadioButton(this);
            option.setText(choice);
            finish.addView(option);
        }
        ((RadioButton) finish.getChildAt(hours.finish)).setChecked(true);
        root.addView(finish);
        button(root, "Salvar horários", this::saveHours);

        root.addView(label("Foto do perfil", 20));
        photo = new ImageView(this);
        photo.setContentDescription("Foto do perfil");
        photo.setVisibility(View.GONE);
        root.addView(photo, new LinearLayout.LayoutParams(dp(160), dp(160)));
        button(root, "Tirar selfie", () -> startActivityForResult(new Intent(this, SelfieActivity.class), SELFIE));
        button(root, "Escolher da galeria", () -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), GALLERY));

        root.addView(label("Pagamentos", 20));
        from = field("De (dd/mm/aaaa)", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        to = field("Até (dd/mm/aaaa)", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        onlyReceived = new CheckBox(this);
        onlyReceived.setText("Só recebidos");
        root.addView(onlyReceived);
        button(root, "Buscar", () -> search(0));
        totals = label("", 15);
        root.addView(totals);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        root.addView(rows);
        // Shown only when nextBeforeId is above zero, so this never passes 0, which search would
        // treat as a new search.
        more = button(root, "Carregar mais", () -> search(loaded.optLong("nextBeforeId")));
        more.setVisibility(View.GONE);
    }

    private void signIn(String phone, String password) {
        if (phone.isEmpty() || password.isEmpty()) {
            message.setText("Informe o telefone e a senha.");
            return;
        }
        background(() -> {
            api.signIn(phone, password);
            runOnUiThread(() -> {
                render();
                // render first builds the signed-in layout that show writes into, then refresh
                // fills it.
                refresh();
            });
        });
    }

    private void refresh() {
        background(() -> {
            // The state answer passes through applyPause, and its result feeds both check and the
            // screen.
            JSONObject state = schedule.applyPause(api.call("GET", "/api/courier/state", null));
            schedule.check(state.optBoolean("available"));
            runOnUiThread(() -> show(state));
        });
    }

    private void setAvailable(boolean wanted) {
        // Going available sends the best recent fix of the providers, if any is valid.
        Location fix = wanted ? bestFix() : null;
        // Without a valid fix the body carries only available, so the server gets no location.
        JSONObject body = fix == null ? Api.data("available", wanted) : Api.data("available", wanted,
                "latitude", fix.getLatitude(), "longitude", fix.getLongitude(), "accuracy", (double) fix.getAccuracy());
        background(() -> {
            JSONObject state = api.call("PUT", "/api/courier/status", body);
            // Runs only after the server accepted the change; a failed call skips it and shows the
            // error.
            schedule.manualAvailability();
            schedule.check(state.optBoolean("available"));
            runOnUiThread(() -> show(state));
        });
    }

    private void show(JSONObject state) {
        // The server's answer, not the requested value, decides what is shown and what the toggle
        // asks next.
        available = state.optBoolean("available");
        availability.setText(available ? "Você está disponível para chamados." : "Você está indisponível.");
        toggle.setText(available ? "Ficar indisponível" : "Ficar disponível");
        toggle.setEnabled(true);
    }

    private Location bestFix() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null;
        LocationManager manager = getSystemService(LocationManager.class);
        // The same elapsed-realtime clock as each fix's timestamp, so wall-clock changes do not
        // alter a fix's age.
        long now = SystemClock.elapsedRealtimeNanos();
        Location best = null;
        // Only enabled providers are asked.
        for (String provider : manager.getProviders(true)) {
            Location fix = manager.getLastKnownLocation(provider);
            // Invalid fixes are dropped before comparing; in the test, passive's 500 m accuracy is
            // rejected while gps (30 m, 3 s old) beats network (10 m, 12 s old).
            if (fix == null || !LocationQuality.valid(now, fix.getElapsedRealtimeNanos(), fix.getAccuracy())) continue;
            if (best == null || LocationQuality.prefer(fix.getElapsedRealtimeNanos(), fix.getAccuracy(),
                    best.getElapsedRealtimeNanos(), best.getAccuracy())) best = fix;
        }
        return best;
    }

    private void showPeriods() {
        periodList.removeAllViews();
        if (periods.isEmpty()) periodList.addView(label("Nenhum período.", 15));
        for (WorkHours.Period period : periods) {
            LinearLayout row = new LinearLayout(this);
            StringBuilder text = new StringBuilder();
            // For mask 31 (bits 0 to 4) the text is "Seg Ter Qua Qui Sex ".
            for (int i = 0; i < 7; ++i) if ((period.days & 1 << i) != 0) text.append(DAYS[i]).append(' ');
            // Width 0 with weight 1 lets the label take the room left beside the button; -2 is
            // WRAP_CONTENT.
            row.addView(label(text + clock(period.start) + "–" + clock(period.end), 15),
                    new LinearLayout.LayoutParams(0, -2, 1));
            button(row, "Remover", () -> {
                // The period is captured per row, so the button removes that entry; showPeriods
                // then rebuilds the list.
                periods.remove(period);
                showPeriods();
            });
            periodList.addView(row);
        }
    }

    private void addPeriod() {
        int bits = 0;
        for (int i = 0; i < 7; ++i) if (days[i].isChecked()) bits |= 1 << i;
        WorkHours.Period period;
        try {
            // minutes throws DateTimeParseException for anything but the ISO time format: "8:00"
            // is rejected, "08:30" gives 510.
            period = new WorkHours.Period(bits, minutes(start), minutes(end));
        } catch (DateTimeParseException invalid) {
            message.setText("Horário inválido: use HH:MM.");
            return;
        }
        // A period that valid rejects is not added, and the form keeps what was typed.
        if (!period.valid()) {
            message.setText("Escolha ao menos um dia e um fim diferente do início.");
            return;
        }
        // Held in memory only; a render before saveHours reloads the saved list and drops it.
        periods.add(period);
        showPeriods();
        message.setText("");
    }

    private void saveHours() {
        schedule.save(new WorkHours(periods, reminder.isChecked(),
                finish.indexOfChild(finish.findViewById(finish.getCheckedRadioButtonId()))));
        message.setText("Horários salvos.");
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled pick or a result without data does nothing.
        if (result != RESULT_OK || data == null) return;
        // The bytes are read through a Callable so that fetching them, such as a gallery image
        // through ProfilePhoto, happens on the worker.
        if (code == SELFIE) upload(() -> data.getByteArrayExtra(SelfieActivity.SELFIE_JPEG));
        if (code == GALLERY && data.getData() != null) upload(() -> ProfilePhoto.jpeg(getContentResolver(), data.getData()));
    }

    private void upload(Callable<byte[]> source) {
        background(() -> {
            byte[] jpeg = source.call();
            // NO_WRAP gives one unbroken base64 string inside the JSON field.
            api.call("PUT", "/api/courier/photo", Api.data("jpeg", Base64.encodeToString(jpeg, Base64.NO_WRAP)));
            runOnUiThread(() -> {
                // The photo is shown only after the server accepted it, from the same bytes that
                // were sent.
                photo.setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
                photo.setVisibility(View.VISIBLE);
                message.setText("Foto do perfil atualizada.");
            });
        });
    }

    private void search(long beforeId) {
        // Zero starts a new search from the form; a cursor reuses the stored criteria.
        if (beforeId == 0) {
            String first = from.getText().toString().trim();
            String last = to.getText().toString().trim();
            try {
                // Both empty: no range; the end empty: the same day as the start.
                searchStart = first.isEmpty() && last.isEmpty() ? null : LocalDate.parse(first, DATE);
                // "01/11/2026" with an empty end gives 1 Nov to 1 Nov; an empty start with a
                // filled end parses "" and fails with the date message.
                searchEnd = last.isEmpty() ? searchStart : LocalDate.parse(last, DATE);
            } catch (DateTimeParseException invalid) {
                message.setText("Data inválida: use dd/mm/aaaa.");
                return;
            }
            searchReceived = onlyReceived.isChecked();
        }
        JSONObject query = PaymentHistory.request(searchStart, searchEnd, ZoneId.systemDefault(), searchReceived, beforeId);
        background(() -> {
            JSONObject page = payments(query);
            runOnUiThread(() -> {
                // A later page is appended to what is shown; a new search replaces it.
                loaded = beforeId > 0 ? PaymentHistory.append(loaded, page) : page;
                showPayments();
            });
        });
    }

    /** The search, or on an older server without it (404) the whole list filtered here. */
    private JSONObject payments(JSONObject query) throws IOException {
        try {
            return api.call("POST", "/api/courier/payments/search", query);
        } catch (Api.Failure failure) {
            // Only 404 falls back; any other failure reaches background and shows its message.
            if (failure.status != 404) throw failure;
            // The full list is filtered locally with the same query, so both paths give the same
            // rows and totals.
            return PaymentHistory.recent(api.call("GET", "/api/courier/payments", null), query);
        }
    }

    private void showPayments() {
        totals.setText("Total: " + reais(loaded.optLong("totalCents"))
                + " · Recebido: " + reais(loaded.optLong("confirmedCents")));
        rows.removeAllViews();
        JSONArray list = loaded.optJSONArray("payments");
        if (list == null || list.length() == 0) rows.addView(label("Nenhum pagamento.", 15));
        for (int i = 0; list != null && i < list.length(); ++i) {
            JSONObject earning = list.optJSONObject(i);
            // A missing payment becomes an empty object, so the amount reads 0 and the status is
            // not "recebido".
            JSONObject payment = earning.optJSONObject("payment");
            if (payment == null) payment = new JSONObject();
            Instant closed = PaymentHistory.closedAt(earning);
            // A contested row shows "contestado" even when it has a receivedAt.
            String status = PaymentHistory.contested(earning) ? "contestado"
                    : payment.has("receivedAt") ? "recebido" : "a receber";
            rows.addView(label(reais(payment.optLong("totalCents")) + " · "
                    + (closed == null ? "sem data" : DATE.format(closed.atZone(ZoneId.systemDefault())))
                    + " · " + status, 15));
        }
        more.setVisibility(loaded.optLong("nextBeforeId") > 0 ? View.VISIBLE : View.GONE);
    }

    /** Runs the task on the worker; a failure shows its message. */
    private void background(Task task) {
        // Clears the last message as soon as new work is queued.
        message.setText("");
        worker.execute(() -> {
            try {
                task.run();
            } catch (Exception failure) {
                // The thrown message is shown as it is, such as the server's error carried by
                // Api.Failure; a null message gets the generic text.
                String text = failure.getMessage() == null ? "Não foi possível concluir. Tente de novo." : failure.getMessage();
                runOnUiThread(() -> message.setText(text));
            }
        });
    }

    private static int minutes(EditText field) {
        LocalTime time = LocalTime.parse(field.getText().toString().trim());
        // "18:45" gives 18 * 60 + 45 = 1125.
        return time.getHour() * 60 + time.getMinute();
    }

    private static String clock(int minutes) {
        // 1125 gives "18:45"; Locale.ROOT keeps ASCII digits.
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private static String reais(long cents) {
        // Brazilian format with dot grouping and comma decimals: 12250 cents gives "R$ 122,50",
        // 123456 gives "R$ 1.234,56".
        return String.format(new Locale("pt", "BR"), "R$ %,.2f", cents / 100.0);
    }

    private TextView label(String text, int size) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(size);
        label.setPadding(0, dp(6), 0, dp(6));
        return label;
    }

    private EditText field(String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        // Every field goes straight into root at full width (-1 is MATCH_PARENT, -2 WRAP_CONTENT).
        root.addView(field, new LinearLayout.LayoutParams(-1, -2));
        return field;
    }

    private Button button(LinearLayout parent, String text, Runnable run) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(view -> run.run());
        // Full width in root, content width inside a row such as a period's "Remover".
        parent.addView(button, new LinearLayout.LayoutParams(parent == root ? -1 : -2, -2));
        return button;
    }

    private int dp(int value) {
        // With density 2.0, dp(16) gives 32 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
