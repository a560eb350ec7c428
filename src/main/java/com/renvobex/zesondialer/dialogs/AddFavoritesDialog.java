/*
 * A full-screen, bottom-anchored dialog lets the user pick a contact to add as a favorite. The
 * caller supplies the data through setContacts and setFavoriteIds. Each search keystroke updates
 * query and reruns applyFilter, which rebuilds the filtered list and submits it to PickerAdapter.
 * The adapter, list and empty view exist only after onCreate, so both setters must be called after
 * the dialog is shown. Tapping a row that is not already a favorite passes it to the Listener, and
 * the dialog does not dismiss itself.
 */
package com.renvobex.zesondialer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.database.entities.ContactEntity;
import com.renvobex.zesondialer.utils.PhoneNumberFormatter;
import com.renvobex.zesondialer.utils.T9SearchHelper;
import com.renvobex.zesondialer.views.ContactAvatarView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AddFavoritesDialog extends Dialog {

    /**
     * Receives the tapped contact; the adapter fires it only for contacts not already in its
     * favorite set.
     */
    public interface Listener {
        void onContactSelected(ContactEntity contact);
    }

    private final Listener listener;
    private final List<ContactEntity> allContacts = new ArrayList<>();
    private final Set<Long> favoriteIds = new HashSet<>();
    private PickerAdapter adapter;
    private RecyclerView list;
    private TextView emptyView;
    /**
     * Trimmed, lowercased search text; an empty string lets every contact through.
     */
    private String query = "";
    /**
     * Stays false until setContacts gets a non-null list, so the empty message is not shown while
     * data is still loading; passing null sets it back to false.
     */
    private boolean dataLoaded = false;

    public AddFavoritesDialog(@NonNull Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_favorites);
        configureWindow();
        bindViews();
    }

    private void configureWindow() {
        Window window = getWindow();
        // Without a window, none of the styling below is applied.
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A transparent background at full size lets the layout draw its own sheet, and bottom
        // gravity anchors it.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.BOTTOM);
        window.setDimAmount(0.35f);
        window.setWindowAnimations(R.style.FavoritesPickerAnim);
        // Resizing for the keyboard keeps the list visible above it while the user types a search.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void bindViews() {
        View root = findViewById(R.id.pickerRoot);
        // The window spans the whole screen, so the root is padded by the system-bar insets to
        // keep content out from under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            androidx.core.graphics.Insets sb =
                    insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, sb.top, 0, sb.bottom);
            return insets;
        });

        findViewById(R.id.btnPickerClose).setOnClickListener(v -> dismiss());

        EditText search = findViewById(R.id.pickerSearch);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Lowercased with the same default locale that matches applies to names, so the
                // case-insensitive comparison lines up.
                query = s == null ? "" : s.toString().trim().toLowerCase(Locale.getDefault());
                applyFilter();
            }
        });

        list = findViewById(R.id.pickerList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new PickerAdapter(contact -> {
            if (listener != null) listener.onContactSelected(contact);
        });
        list.setAdapter(adapter);

        emptyView = findViewById(R.id.pickerEmpty);
        // With no data yet, this hides both the list and the empty message, because dataLoaded is
        // still false.
        applyFilter();
    }

    /**
     * Requires onCreate to have run, since applyFilter uses adapter, emptyView and list, which are
     * null before then.
     */
    public void setContacts(List<ContactEntity> contacts) {
        allContacts.clear();
        if (contacts != null) allContacts.addAll(contacts);
        dataLoaded = contacts != null;
        applyFilter();
    }

    /**
     * ids must be non-null for addAll. notifyDataSetChanged is needed because the diff callback
     * ignores favorite state, so submitting the same list again would not redraw the checkmarks.
     */
    public void setFavoriteIds(Set<Long> ids) {
        favoriteIds.clear();
        favoriteIds.addAll(ids);
        adapter.setFavoriteIds(ids);
        adapter.notifyDataSetChanged();
    }

    private void applyFilter() {
        // A query made only of digits, +, * or # is treated as a number. For example, "555" or
        // "*#" is a number, while "5a" is matched against names.
        boolean isNumeric = !query.isEmpty()
                && query.matches("[0-9+*#]+");
        List<ContactEntity> filtered = new ArrayList<>();
        for (ContactEntity c : allContacts) {
            if (matches(c, query, isNumeric)) filtered.add(c);
        }
        adapter.submitList(filtered);
        // The empty message appears only once data has loaded and nothing matches; the list is
        // hidden whenever the filtered result is empty.
        emptyView.setVisibility(dataLoaded && filtered.isEmpty()
                ? View.VISIBLE : View.GONE);
        list.setVisibility(filtered.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * A numeric query is normalized, then it matches either through T9SearchHelper.matches or as a
     * substring of normalizedNumber. A text query is a substring test on the lowercased name, so
     * "ann" matches "Joanna". A null name or number is treated as "".
     */
    private boolean matches(ContactEntity c, String q, boolean numeric) {
        if (q.isEmpty()) return true;
        if (numeric) {
            String digits = PhoneNumberFormatter.normalize(q);
            String n = c.normalizedNumber != null ? c.normalizedNumber : "";
            return T9SearchHelper.matches(c, digits) || n.contains(digits);
        }
        String name = c.name != null ? c.name : "";
        return name.toLowerCase(Locale.getDefault()).contains(q);
    }

    private static class PickerAdapter
            extends ListAdapter<ContactEntity, PickerAdapter.ViewHolder> {

        private static final androidx.recyclerview.widget.DiffUtil.ItemCallback<ContactEntity>
                DIFF = new androidx.recyclerview.widget.DiffUtil.ItemCallback<ContactEntity>() {
            @Override
            public boolean areItemsTheSame(@NonNull ContactEntity a, @NonNull ContactEntity b) {
                // Rows are identified by id; contents compare only name, number and photoUri, so a
                // change in favorite status alone is not detected by the diff.
                return a.id == b.id;
            }
            @Override
            public boolean areContentsTheSame(@NonNull ContactEntity a, @NonNull ContactEntity b) {
                return java.util.Objects.equals(a.name, b.name)
                        && java.util.Objects.equals(a.number, b.number)
                        && java.util.Objects.equals(a.photoUri, b.photoUri);
            }
        };

        private final Listener listener;
        /**
         * The adapter keeps its own copy, and bind reads this one to decide the checkmark and
         * clickability.
         */
        private final Set<Long> favoriteIds = new HashSet<>();

        PickerAdapter(Listener listener) {
            super(DIFF);
            this.listener = listener;
        }

        void setFavoriteIds(Set<Long> ids) {
            favoriteIds.clear();
            favoriteIds.addAll(ids);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_picker_contact, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.bind(getItem(position));
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private final ContactAvatarView avatar;
            private final TextView name;
            private final ImageView check;

            ViewHolder(@NonNull View v) {
                super(v);
                avatar = v.findViewById(R.id.pickerAvatar);
                name = v.findViewById(R.id.pickerContactName);
                check = v.findViewById(R.id.pickerFavoriteCheck);
            }

            void bind(ContactEntity c) {
                // isFav is captured at bind time, and the click listener uses that captured value,
                // so changes to favorites take effect only after the row is rebound.
                boolean isFav = favoriteIds.contains(c.id);
                avatar.setContact(c.name, c.photoUri);
                boolean hasName = c.name != null && !c.name.trim().isEmpty();
                // Falls back to the number when the name is null or blank.
                name.setText(hasName ? c.name : c.number);
                check.setVisibility(isFav ? View.VISIBLE : View.GONE);
                // Contacts that are already favorites can't be picked again
                itemView.setOnClickListener(v -> {
                    if (listener != null && !isFav) listener.onContactSelected(c);
                });
            }
        }
    }
}
