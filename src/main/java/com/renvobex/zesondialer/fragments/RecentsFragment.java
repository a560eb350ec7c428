/*
 * Shows the call log grouped under day headers, with an All/Missed filter, a text search, an edit
 * mode for deleting entries and a call button that resolves a SIM. The view model's logs are
 * cached in latestLogs. Any change to the logs, the query or the filter, and every resume, goes
 * through showFiltered, which rebuilds the whole row list from that cache with groupLogs. A call
 * goes from call, through a pinned SIM or a selection dialog, to placeCall. placeCall prefers a
 * phone account matching the subscription and falls back to placing the call by subscription id.
 */
package com.renvobex.zesondialer.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telephony.SubscriptionInfo;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.activities.CallHistoryActivity;
import com.renvobex.zesondialer.activities.MainActivity;
import com.renvobex.zesondialer.adapters.RecentsAdapter;
import com.renvobex.zesondialer.database.entities.CallLogEntity;
import com.renvobex.zesondialer.models.CallLogItem;
import com.renvobex.zesondialer.models.RecentsListItem;
import com.renvobex.zesondialer.repository.SettingsRepository;
import com.renvobex.zesondialer.utils.CallHelper;
import com.renvobex.zesondialer.utils.DateTimeUtils;
import com.renvobex.zesondialer.viewmodel.RecentsViewModel;

import java.util.ArrayList;
import java.util.List;

public class RecentsFragment extends Fragment {

    private RecentsViewModel viewModel;
    private RecentsAdapter adapter;
    private RecyclerView rv;
    private LinearLayout emptyView;
    private TextView segAll;
    private TextView segMissed;
    private TextView btnEdit;
    private ImageButton btnFilter;
    private EditText search;

    /**
     * Trimmed search text; an empty string means every entry matches.
     */
    private String query = "";
    /**
     * 0 shows all calls and 1 shows only missed ones; groupLogs and the segment highlight both
     * read it.
     */
    private int filterMode = 0;
    private boolean editMode = false;
    /**
     * The most recent SIM selection dialog; a row click dismisses it before calling.
     */
    private AlertDialog simDialog;
    /**
     * The last logs from the view model, never null, since null emissions are replaced. Starting
     * empty means an early showFiltered shows the empty state.
     */
    private List<CallLogEntity> latestLogs = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recents, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rv = view.findViewById(R.id.rvRecents);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        emptyView = view.findViewById(R.id.recentsEmpty);
        segAll = view.findViewById(R.id.segAll);
        segMissed = view.findViewById(R.id.segMissed);
        btnEdit = view.findViewById(R.id.btnRecentsEdit);
        btnFilter = view.findViewById(R.id.btnRecentsFilter);
        search = view.findViewById(R.id.recentsSearch);

        adapter = new RecentsAdapter(new RecentsAdapter.Listener() {
            @Override public void onRowClick(RecentsListItem item) {
                // A row with no call has nothing to open or delete, so the tap is ignored.
                if (item.call == null) return;
                if (editMode) confirmDelete(item.call);
                else openCallHistory(item.call);
            }
            @Override public void onCallClick(RecentsListItem item) { call(item.call); }
            @Override public void onDeleteClick(RecentsListItem item) { confirmDelete(item.call); }
            @Override public void onLongClick(RecentsListItem item) { confirmDelete(item.call); }
        });
        rv.setAdapter(adapter);

        // Each segment sets filterMode and then rebuilds the list; the filter menu reaches these
        // handlers through performClick.
        segAll.setOnClickListener(v -> { filterMode = 0; updateSegmentHighlight(); showFiltered(); });
        segMissed.setOnClickListener(v -> { filterMode = 1; updateSegmentHighlight(); showFiltered(); });
        btnEdit.setOnClickListener(v -> {
            editMode = !editMode;
            btnEdit.setText(editMode ? R.string.recents_done : R.string.recents_edit);
            adapter.setEditMode(editMode);
            adapter.notifyDataSetChanged();
        });
        btnFilter.setOnClickListener(v -> showFilterMenu());

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Trimming lets "  ann " match the same entries as "ann".
                query = s == null ? "" : s.toString().trim();
                showFiltered();
            }
        });

        viewModel = new ViewModelProvider(this).get(RecentsViewModel.class);
        viewModel.getLogs().observe(getViewLifecycleOwner(), logs -> {
            latestLogs = logs == null ? new ArrayList<>() : logs;
            showFiltered();
        });

        updateSegmentHighlight();
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is only set in onViewCreated; when it is set, the rows are rebuilt from the
        // cached logs without waiting for a new emission.
        if (adapter != null) {
            showFiltered();
        }
    }

    private void updateSegmentHighlight() {
        applySegmentState(segAll, filterMode == 0);
        applySegmentState(segMissed, filterMode == 1);
    }

    private void applySegmentState(TextView segment, boolean selected) {
        // Resource 0 clears the background of the unselected segment.
        segment.setBackgroundResource(selected ? R.drawable.bg_segment_active : 0);
        segment.setTextColor(getColorRes(selected ? R.color.primary : R.color.text_secondary));
        // Passing the current typeface keeps its family, so only the bold or normal style changes.
        segment.setTypeface(segment.getTypeface(), selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    private int getColorRes(int resId) {
        return ContextCompat.getColor(requireContext(), resId);
    }

    private void showFilterMenu() {
        PopupMenu popup = new PopupMenu(requireContext(), btnFilter);
        // Item ids 1 to 4 are matched in the listener below. Item 4 is only added under
        // MainActivity, and the listener checks the host again before casting.
        popup.getMenu().add(0, 1, 0, R.string.recents_all);
        popup.getMenu().add(0, 2, 0, R.string.recents_missed);
        popup.getMenu().add(0, 3, 0, R.string.recents_clear_all);
        if (getActivity() instanceof MainActivity) {
            popup.getMenu().add(0, 4, 0, R.string.settings_title);
        }
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                // performClick reuses the segment handlers, so filterMode, the highlight and the
                // list change in one place.
                case 1: segAll.performClick(); return true;
                case 2: segMissed.performClick(); return true;
                case 3: confirmClearAll(); return true;
                case 4:
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).openSettings();
                    }
                    return true;
                default: return false;
            }
        });
        popup.show();
    }

    private void showFiltered() {
        updateSegmentHighlight();
        List<RecentsListItem> items = groupLogs(latestLogs);
        adapter.submitList(items);
        boolean empty = items.isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        rv.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Walks the logs in the order given and adds a header whenever the day label differs from the
     * last kept entry's label. Grouping therefore relies on the logs arriving ordered by date; a
     * label that shows up again later gets a second header.
     */
    private List<RecentsListItem> groupLogs(List<CallLogEntity> logs) {
        List<RecentsListItem> items = new ArrayList<>();
        if (logs == null) return items;

        String currentHeader = null;
        for (CallLogEntity e : logs) {
            if (!matchesQuery(e)) continue;
            CallLogItem call = CallLogItem.fromEntity(e);
            // The query and missed filters run before merging, so skipped entries do not split
            // runs. With the Missed filter, "A missed, B answered, A missed" becomes one A row
            // with count 2.
            if (filterMode == 1 && !call.isMissed()) continue;

            String header = DateTimeUtils.formatDayGroup(e.date);
            if (!header.equals(currentHeader)) {
                currentHeader = header;
                items.add(RecentsListItem.header(header));
            }

            // Consecutive calls with the same contact collapse into one row.
            if (!items.isEmpty()) {
                // After a new header the last item is that header, so a day change always starts a
                // fresh call row. Each merge adds one to the count and keeps the first entry's
                // call, so opening or deleting the row acts on that entry alone.
                RecentsListItem last = items.get(items.size() - 1);
                if (last.type == RecentsListItem.TYPE_CALL && sameContact(last.call, call)) {
                    items.set(items.size() - 1, RecentsListItem.call(last.call, last.count + 1));
                    continue;
                }
            }
            items.add(RecentsListItem.call(call));
        }
        return items;
    }

    /**
     * Display name, number (two nulls count as equal) and SIM slot must all match, so the same
     * number on two SIMs gives separate rows.
     */
    private boolean sameContact(CallLogItem a, CallLogItem b) {
        return a.getDisplayName().equals(b.getDisplayName())
                && (a.number == null ? b.number == null : a.number.equals(b.number))
                && a.simSlotIndex == b.simSlotIndex;
    }

    private boolean matchesQuery(CallLogEntity e) {
        // The query is lowercased and matched as a substring of the name or the number; null
        // fields never match. For example, "55" matches the number "+15551234".
        if (query.isEmpty()) return true;
        String q = query.toLowerCase();
        if (e.name != null && e.name.toLowerCase().contains(q)) return true;
        return e.number != null && e.number.toLowerCase().contains(q);
    }

    private void confirmDelete(CallLogItem item) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.recents_delete_entry)
                .setMessage(item.getDisplayName())
                .setPositiveButton(R.string.delete, (d, w) -> viewModel.deleteEntry(item.id))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void confirmClearAll() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.recents_clear_all)
                .setMessage(R.string.recents_clear_all_message)
                .setPositiveButton(R.string.delete, (d, w) -> viewModel.clearAll())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void openCallHistory(CallLogItem item) {
        Intent intent = new Intent(requireContext(), CallHistoryActivity.class);
        intent.putExtra("history_name", item.getDisplayName());
        intent.putExtra("history_number", item.number);
        intent.putExtra("history_photo_uri", item.photoUri);
        startActivity(intent);
        // Called right after startActivity so the fade applies to this transition.
        requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void call(CallLogItem item) {
        // Without call permission nothing else runs and only a toast is shown.
        if (!CallHelper.hasPermission(requireContext())) {
            Toast.makeText(requireContext(), R.string.dialer_no_permission, Toast.LENGTH_SHORT).show();
            return;
        }
        int choice = new SettingsRepository(requireContext()).getDefaultSimChoice();
        List<SubscriptionInfo> subscriptions = CallHelper.getActiveSubscriptions(requireContext());
        if (subscriptions.isEmpty()) {
            Toast.makeText(requireContext(), R.string.sim_no_active, Toast.LENGTH_SHORT).show();
            return;
        }
        // Choices 1 and 2 pin a SIM slot; anything else asks when there is more than one SIM.
        if (choice != 1 && choice != 2) {
            if (subscriptions.size() == 1) {
                placeCall(item, subscriptions.get(0).getSubscriptionId());
            } else {
                showSimSelectionAndCall(item, subscriptions);
            }
            return;
        }

        SubscriptionInfo selected = null;
        // Choice 1 looks for slot 0 and choice 2 for slot 1. If no active subscription sits in
        // that slot, the toast names the choice and no call is placed.
        int slot = choice - 1;
        for (SubscriptionInfo s : subscriptions) {
            if (s.getSimSlotIndex() == slot) {
                selected = s;
                break;
            }
        }
        if (selected == null) {
            Toast.makeText(requireContext(), getString(R.string.sim_not_available, choice), Toast.LENGTH_SHORT).show();
            return;
        }
        placeCall(item, selected.getSubscriptionId());
    }

    private void placeCall(CallLogItem item, int subscriptionId) {
        // USSD and MMI codes are sent by subscription id alone, their result is ignored and no
        // in-call screen opens.
        if (CallHelper.isUssdOrMmiCode(item.number)) {
            CallHelper.placeCall(requireContext(), item.number, subscriptionId);
            return;
        }

        boolean placed;
        PhoneAccountHandle account =
                CallHelper.findAccountHandleForSubscription(requireContext(), subscriptionId);
        // The phone account matched to the subscription is used when one is found; otherwise the
        // call is placed by subscription id.
        if (account != null) {
            placed = CallHelper.placeCallOnAccount(requireContext(), item.number, account);
        } else {
            placed = CallHelper.placeCall(requireContext(), item.number, subscriptionId);
        }
        if (!placed) {
            Toast.makeText(requireContext(), R.string.dialer_call_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The in-call screen opens only after the placement reports success.
        CallHelper.openInCallScreen(requireContext(), item.number, item.getDisplayName(), item.photoUri);
    }

    private void showSimSelectionAndCall(CallLogItem item, List<SubscriptionInfo> subscriptions) {
        View content = getLayoutInflater().inflate(R.layout.dialog_sim_selection, null);
        LinearLayout container = content.findViewById(R.id.simOptionsContainer);

        for (int i = 0; i < subscriptions.size(); i++) {
            SubscriptionInfo sub = subscriptions.get(i);
            View row = getLayoutInflater().inflate(R.layout.item_sim_selection, container, false);
            TextView badge = row.findViewById(R.id.simBadge);
            // The badge and title number the rows by list position, not by getSimSlotIndex, so a
            // SIM in slot 2 can show as 1.
            badge.setText(String.valueOf(i + 1));
            TextView title = row.findViewById(R.id.simTitle);
            title.setText(getString(R.string.settings_sim_unknown, i + 1));
            TextView carrier = row.findViewById(R.id.simCarrier);
            CharSequence name = carrierNameOf(sub);
            carrier.setText(name);
            carrier.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            row.setOnClickListener(v -> {
                // simDialog is assigned below before it is shown, so it is already set by the time
                // a row can be tapped.
                if (simDialog != null) {
                    simDialog.dismiss();
                }
                placeCall(item, sub.getSubscriptionId());
            });
            container.addView(row);
        }

        simDialog = new AlertDialog.Builder(requireContext())
                .setView(content)
                .create();
        // getWindow can be null, so the background is only applied when a window exists.
        if (simDialog.getWindow() != null) {
            simDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_sim_dialog);
        }
        simDialog.show();
    }

    private CharSequence carrierNameOf(SubscriptionInfo sub) {
        // Any RuntimeException yields an empty name, which hides the carrier line in the row.
        try {
            return sub.getCarrierName();
        } catch (RuntimeException e) {
            return "";
        }
    }
}
