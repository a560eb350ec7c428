/*
 * Shows one number's call history under a contact header and lets the user call that number back.
 * onCreate reads the name, number and photo URI from the launching intent. It then observes the
 * repository's logs for that number and pushes each emission into HistoryAdapter, which turns the
 * entities into CallLogItem rows. The Call button runs placeCall, which combines the saved default
 * SIM setting with the currently active subscriptions to pick one, or falls back to a selection
 * dialog. placeCallOn then starts the call and opens the in-call screen, using the same name and
 * number fields as the header.
 */
package com.renvobex.zesondialer.activities;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.provider.CallLog;
import android.telecom.PhoneAccountHandle;
import android.telephony.SubscriptionInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.database.entities.CallLogEntity;
import com.renvobex.zesondialer.models.CallLogItem;
import com.renvobex.zesondialer.repository.CallLogRepository;
import com.renvobex.zesondialer.repository.SettingsRepository;
import com.renvobex.zesondialer.utils.CallDurationFormatter;
import com.renvobex.zesondialer.utils.CallHelper;
import com.renvobex.zesondialer.utils.DateTimeUtils;
import com.renvobex.zesondialer.utils.PhoneNumberFormatter;
import com.renvobex.zesondialer.views.ContactAvatarView;

import java.util.ArrayList;
import java.util.List;

/**
 * Call History Detail
 *
 * Upar contact header + Call button, niche us number ki call history.
 */
public class CallHistoryActivity extends AppCompatActivity {

    /**
     * Intent extra keys that callers use to pass the number, display name and photo URI. Only the
     * name gets a default when it is absent; the number and photo may stay null.
     */
    public static final String EXTRA_NUMBER    = "history_number";
    public static final String EXTRA_NAME      = "history_name";
    public static final String EXTRA_PHOTO_URI = "history_photo_uri";

    private String name = "";
    private String number = "";
    private String photoUri;

    /**
     * Created once with the activity, so the same instance receives every LiveData emission.
     * Rebinding relies on submit replacing its whole list.
     */
    private final HistoryAdapter adapter = new HistoryAdapter();

    /**
     * Kept so that a row tap can dismiss the dialog the row belongs to. Each showSimSelection call
     * replaces it.
     */
    private AlertDialog simDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_call_history);

        // Edge-to-edge lets content draw under the system bars, so the root is padded by the bar
        // heights at top and bottom only. Side insets are ignored.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.historyRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, bars.top, 0, bars.bottom);
            return insets;
        });

        name = getIntent().getStringExtra(EXTRA_NAME);
        number = getIntent().getStringExtra(EXTRA_NUMBER);
        photoUri = getIntent().getStringExtra(EXTRA_PHOTO_URI);
        // The name is normalized to empty so the later isEmpty checks work. An empty name makes
        // the header and the in-call screen fall back to the number.
        if (name == null) name = "";

        findViewById(R.id.btnHistoryBack).setOnClickListener(v -> finish());

        // Contact header — naam ho to naam, warna number.
        ContactAvatarView avatar = findViewById(R.id.historyAvatar);
        avatar.setContact(name.isEmpty() ? number : name, photoUri);
        TextView tvName = findViewById(R.id.tvHistoryName);
        tvName.setText(name.isEmpty() ? number : name);
        TextView tvNumberLine = findViewById(R.id.tvHistoryNumber);
        // A null number is passed as empty here and again when observing logs, so neither the
        // formatting nor the query ever receives null.
        tvNumberLine.setText(PhoneNumberFormatter.formatAsDialed(number == null ? "" : number));

        // "Call" button — SIM pick ya single SIM direct.
        findViewById(R.id.btnHistoryCall).setOnClickListener(v -> placeCall());

        RecyclerView rv = findViewById(R.id.rvHistory);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        TextView empty = findViewById(R.id.tvHistoryEmpty);

        // Live history — sirf is number ki, naya call aate hi khud update.
        CallLogRepository repository = new CallLogRepository(this);
        // refresh runs before the observer is attached. The observer is tied to this activity's
        // lifecycle, so updates stop once it is destroyed.
        repository.refresh();
        repository.observeLogsForNumber(number == null ? "" : number).observe(this, logs -> {
            // A null emission is treated as an empty list. This clears the adapter and shows the
            // empty-state text.
            if (logs == null) logs = new ArrayList<>();
            adapter.submit(logs);
            empty.setVisibility(logs.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    // ─────────────────────────────────────────────
    // Call placing
    // Default SIM setting + real-time SIM availability = final SIM choice
    // ─────────────────────────────────────────────

    private void placeCall() {
        // An empty or null number returns silently. A missing call permission and having no active
        // SIM each stop with a toast before any SIM choice is made.
        if (number == null || number.isEmpty()) return;

        if (!CallHelper.hasPermission(this)) {
            Toast.makeText(this, R.string.dialer_no_permission, Toast.LENGTH_SHORT).show();
            return;
        }

        int simChoice = new SettingsRepository(this).getDefaultSimChoice();
        List<SubscriptionInfo> active = CallHelper.getActiveSubscriptions(this);

        if (active.isEmpty()) {
            Toast.makeText(this, R.string.sim_no_active, Toast.LENGTH_SHORT).show();
            return;
        }

        // Koi fixed SIM choice nahi — ek SIM ho to direct, warna sheet dikha do.
        if (simChoice != 1 && simChoice != 2) {
            if (active.size() == 1) {
                placeCallOn(active.get(0).getSubscriptionId());
            } else {
                showSimSelection(active);
            }
            return;
        }

        // Settings store 1 or 2, while SIM slot indices start at 0, so a choice of 2 looks for the
        // subscription in slot 1. Any other value has already taken the branch above.
        int targetSimSlot = simChoice - 1;
        SubscriptionInfo chosen = null;
        for (SubscriptionInfo info : active) {
            if (info.getSimSlotIndex() == targetSimSlot) {
                chosen = info;
                break;
            }
        }

        // The preferred slot has no active subscription, for example choice 2 when only slot 0
        // holds a SIM. The user is told which SIM is missing, and no other SIM is tried.
        if (chosen == null) {
            Toast.makeText(this,
                    getString(R.string.sim_not_available, simChoice),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        placeCallOn(chosen.getSubscriptionId());
    }

    private void placeCallOn(int subscriptionId) {
        // USSD and MMI codes go straight to placeCall with the subscription id and return at once.
        // They skip the account lookup, the failure toast and the in-call screen.
        if (CallHelper.isUssdOrMmiCode(number)) {
            CallHelper.placeCall(this, number, subscriptionId);
            return;
        }

        // Prefers a telecom PhoneAccountHandle that matches the subscription. When none is found,
        // the subscription id is passed directly instead.
        PhoneAccountHandle handle =
                CallHelper.findAccountHandleForSubscription(this, subscriptionId);
        boolean placed = (handle != null)
                ? CallHelper.placeCallOnAccount(this, number, handle)
                : CallHelper.placeCall(this, number, subscriptionId);

        if (!placed) {
            Toast.makeText(this, R.string.dialer_call_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // The in-call screen opens only after a successful placement, with the same name-or-number
        // fallback as the header.
        CallHelper.openInCallScreen(this, number,
                name.isEmpty() ? number : name, photoUri);
    }

    private void showSimSelection(List<SubscriptionInfo> active) {
        // Inflated with a null parent because the dialog supplies the window. Rows are added to
        // the options container in the order of the active list.
        View content = getLayoutInflater().inflate(R.layout.dialog_sim_selection, null);
        LinearLayout container = content.findViewById(R.id.simOptionsContainer);

        for (int i = 0; i < active.size(); i++) {
            SubscriptionInfo sub = active.get(i);
            View row = getLayoutInflater().inflate(R.layout.item_sim_selection, container, false);

            TextView badge = row.findViewById(R.id.simBadge);
            // The badge and title use the row's list position plus one, not the SIM slot index.
            // The first listed subscription therefore shows as 1, whatever slot it sits in.
            badge.setText(String.valueOf(i + 1));

            TextView title = row.findViewById(R.id.simTitle);
            title.setText(getString(R.string.settings_sim_unknown, i + 1));

            TextView carrier = row.findViewById(R.id.simCarrier);
            CharSequence carrierName = carrierNameOf(sub);
            carrier.setText(carrierName);
            carrier.setVisibility(TextUtils.isEmpty(carrierName)
                    ? View.GONE : View.VISIBLE);

            // sub is a fresh variable on each iteration, so every row's lambda keeps its own
            // subscription. The dialog is dismissed before the call is placed.
            row.setOnClickListener(v -> {
                if (simDialog != null) simDialog.dismiss();
                placeCallOn(sub.getSubscriptionId());
            });

            container.addView(row);
        }

        // The builder gets no title or buttons, so all the options come from the inflated content.
        // The background drawable is applied only when the dialog has a window.
        simDialog = new AlertDialog.Builder(this).setView(content).create();
        if (simDialog.getWindow() != null) {
            simDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_sim_dialog);
        }
        simDialog.show();
    }

    private CharSequence carrierNameOf(SubscriptionInfo info) {
        try {
            // Any RuntimeException while reading the carrier name becomes an empty string, which
            // hides the carrier line in that SIM row.
            return info.getCarrierName();
        } catch (RuntimeException e) {
            return "";
        }
    }

    // ─────────────────────────────────────────────
    // History list
    // ─────────────────────────────────────────────

    private static class HistoryAdapter
            extends RecyclerView.Adapter<HistoryAdapter.Holder> {

        /**
         * Display models for the current number, rebuilt in full on each submit. Adapter positions
         * index straight into this list.
         */
        private final List<CallLogItem> items = new ArrayList<>();

        /**
         * Clears the list, refills it from the entities and then calls notifyDataSetChanged, so
         * every visible row rebinds. An empty input leaves zero items.
         */
        void submit(List<CallLogEntity> logs) {
            items.clear();
            for (CallLogEntity e : logs) items.add(CallLogItem.fromEntity(e));
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_call_history, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class Holder extends RecyclerView.ViewHolder {

            private final ImageView typeIcon;
            private final TextView status;
            private final TextView dateTime;
            private final TextView duration;

            Holder(@NonNull View itemView) {
                super(itemView);
                typeIcon = itemView.findViewById(R.id.historyTypeIcon);
                status = itemView.findViewById(R.id.tvHistoryStatus);
                dateTime = itemView.findViewById(R.id.tvHistoryDateTime);
                duration = itemView.findViewById(R.id.tvHistoryDuration);
            }

            void bind(CallLogItem item) {
                int iconRes;
                int colorRes;
                String label;

                // Rejected calls share the missed icon, colour and label. Outgoing calls, and any
                // type not listed here, fall to the default outgoing styling.
                switch (item.callType) {
                    case CallLog.Calls.INCOMING_TYPE:
                        iconRes = R.drawable.ic_call_received;
                        colorRes = R.color.incoming_green;
                        label = itemView.getContext().getString(R.string.call_history_incoming);
                        break;
                    case CallLog.Calls.BLOCKED_TYPE:
                        iconRes = R.drawable.ic_close;
                        colorRes = R.color.missed_red;
                        label = itemView.getContext().getString(R.string.call_history_blocked);
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                    case CallLog.Calls.REJECTED_TYPE:
                        iconRes = R.drawable.ic_call_missed;
                        colorRes = R.color.missed_red;
                        label = itemView.getContext().getString(R.string.call_history_missed);
                        break;
                    default:
                        iconRes = R.drawable.ic_call_made;
                        colorRes = R.color.outgoing_cyan;
                        label = itemView.getContext().getString(R.string.call_history_outgoing);
                        break;
                }

                typeIcon.setImageResource(iconRes);
                // The icon is tinted by call type on every bind, so a recycled holder never keeps
                // the previous row's colour.
                typeIcon.setImageTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.getContext(), colorRes)));
                status.setText(label);

                // The day group and the clock time are joined by two spaces into one line.
                dateTime.setText(DateTimeUtils.formatDayGroup(item.date)
                        + "  " + DateTimeUtils.formatTime(item.date));

                // Only a positive duration is shown. Zero or a negative value takes the blank
                // branch.
                if (item.durationSeconds > 0) {
                    duration.setText(CallDurationFormatter.format(item.durationSeconds));
                    duration.setVisibility(View.VISIBLE);
                } else {
                    // No duration — blank, but keep layout stable.
                    duration.setText("");
                    duration.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
