/*
 * Shows the contact list with letter headers, a search box and a tappable alphabet index strip.
 * ContactsViewModel's LiveData supplies contacts. Every emission and every keystroke runs
 * applyFilter, which filters the contacts, inserts a header each time the first letter changes,
 * submits the rows to ContactsAdapter and rebuilds the index strip from the adapter's current
 * list. Touching the strip turns the finger's vertical position into a letter and jumps to that
 * letter's header. A row tap opens ContactDetailsActivity; the call button places a call on the
 * default SIM and then opens the in-call screen.
 */
package com.renvobex.zesondialer.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.activities.ContactDetailsActivity;
import com.renvobex.zesondialer.adapters.ContactsAdapter;
import com.renvobex.zesondialer.database.entities.ContactEntity;
import com.renvobex.zesondialer.models.Contact;
import com.renvobex.zesondialer.models.ContactsListItem;
import com.renvobex.zesondialer.repository.SettingsRepository;
import com.renvobex.zesondialer.utils.CallHelper;
import com.renvobex.zesondialer.utils.PhoneNumberFormatter;
import com.renvobex.zesondialer.utils.T9SearchHelper;
import com.renvobex.zesondialer.viewmodel.ContactsViewModel;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends Fragment {

    private RecyclerView rv;
    private ContactsAdapter adapter;
    private TextView emptyView;
    private LinearLayout indexStrip;
    private ContactsViewModel viewModel;
    /**
     * Replaced wholesale on each emission. Headers are added whenever a contact's first letter
     * differs from the previous contact's, so contacts must arrive grouped by first letter, or a
     * letter repeats as a header.
     */
    private List<ContactEntity> allContacts = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rv = view.findViewById(R.id.rvContacts);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new ContactsAdapter(new ContactsAdapter.Listener() {
            @Override public void onContactClick(View avatar, Contact contact) {
                openDetails(contact);
            }
            @Override public void onCallClick(Contact contact) {
                call(contact);
            }
        });
        rv.setAdapter(adapter);

        emptyView = view.findViewById(R.id.tvContactsEmpty);
        indexStrip = view.findViewById(R.id.indexStrip);

        ImageButton back = view.findViewById(R.id.btnContactsBack);
        back.setOnClickListener(v ->
                requireActivity().getOnBackPressedDispatcher().onBackPressed());

        ImageButton add = view.findViewById(R.id.btnContactsAdd);
        add.setOnClickListener(v -> openSystemAddContact());

        EditText search = view.findViewById(R.id.tvSearch);
        View searchContainer = view.findViewById(R.id.searchContainer);
        // searchContainer must be a FrameLayout in the layout, or this cast throws.
        animateSearchBackground((android.widget.FrameLayout) searchContainer, search);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Filtering runs on every text change, using the full current text.
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                applyFilter(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        viewModel = new ViewModelProvider(this).get(ContactsViewModel.class);
        // Tied to the view lifecycle so updates stop when the view is destroyed. The current
        // search text is reapplied so a data refresh keeps the user's filter.
        viewModel.getContacts().observe(getViewLifecycleOwner(), contacts -> {
            allContacts = contacts == null ? new ArrayList<>() : contacts;
            applyFilter(search.getText().toString());
        });
    }

    private void applyFilter(String query) {
        String q = query == null ? ""
                : query.trim().toLowerCase(java.util.Locale.getDefault());
        // Digit-only queries such as "012" or "+44" go down the number path; anything with letters
        // is matched against names.
        boolean isNumeric = !q.isEmpty() && q.matches("[0-9+*#]+");

        List<ContactsListItem> items = new ArrayList<>();
        // Example: "Alice", "Amir", "bob" produce header A, Alice, Amir, header B, bob. A contact
        // with a null name falls under "#".
        String currentLetter = null;
        for (ContactEntity c : allContacts) {
            if (!matches(c, q, isNumeric)) continue;
            String letter = firstLetter(c.name);
            if (!letter.equals(currentLetter)) {
                currentLetter = letter;
                items.add(ContactsListItem.header(letter));
            }
            items.add(ContactsListItem.contact(Contact.fromEntity(c)));
        }
        // The strip is rebuilt once the adapter's current list holds the new rows.
        adapter.submitList(items, this::buildIndexStrip);

        // Unlike the picker dialog, the empty message shows whenever there are no rows, including
        // before the first load.
        boolean showEmpty = items.isEmpty();
        emptyView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        rv.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
    }

    private boolean matches(ContactEntity c, String q, boolean numeric) {
        if (q.isEmpty()) return true;
        if (numeric) {
            String digits = PhoneNumberFormatter.normalize(q);
            String n = c.normalizedNumber != null ? c.normalizedNumber : "";
            return T9SearchHelper.matches(c, digits) || n.contains(digits);
        }
        String name = c.name != null ? c.name : "";
        return name.toLowerCase(java.util.Locale.getDefault()).contains(q);
    }

    /**
     * ASCII letters are uppercased and Bengali code points are kept as they are. Everything else,
     * including null, empty, digits and other scripts, maps to "#". For example, "zoe" gives "Z"
     * and "42 Bus" gives "#".
     */
    private String firstLetter(String name) {
        if (name == null || name.isEmpty()) return "#";
        int cp = name.codePointAt(0);
        if (cp >= 'A' && cp <= 'Z') return String.valueOf((char) cp);
        if (cp >= 'a' && cp <= 'z') return String.valueOf((char) Character.toUpperCase(cp));
        // Bengali block keeps its own letter
        if (cp >= 0x0980 && cp <= 0x09FF) return String.valueOf(Character.toChars(cp));
        return "#";
    }

    private void buildIndexStrip() {
        if (indexStrip == null || adapter == null) return;
        indexStrip.removeAllViews();
        // The old touch listener is removed so a stale letter list is not used before the new one
        // is attached after layout.
        indexStrip.setOnTouchListener(null);
        List<ContactsListItem> items = adapter.getCurrentList();
        if (items.isEmpty()) {
            indexStrip.setVisibility(View.GONE);
            return;
        }
        List<String> letters = new ArrayList<>();
        for (ContactsListItem item : items) {
            // Collects the distinct letters of header items in list order; these are what
            // scrollToLetter looks for.
            if (item.type == ContactsListItem.TYPE_HEADER
                    && !letters.contains(item.letter)) {
                letters.add(item.letter);
            }
        }
        if (letters.isEmpty()) {
            indexStrip.setVisibility(View.GONE);
            return;
        }
        indexStrip.setVisibility(View.VISIBLE);
        for (String letter : letters) {
            TextView t = new TextView(requireContext());
            t.setText(letter);
            t.setTextSize(14f);
            t.setTypeface(android.graphics.Typeface.create(
                    "sans-serif", android.graphics.Typeface.NORMAL));
            t.setGravity(Gravity.CENTER);
            t.setTextColor(getResources().getColor(R.color.index_letter, null));
            // Padding is in dp and converted to pixels through the dp helper.
            t.setPadding(dp(3), dp(2), dp(3), dp(2));
            indexStrip.addView(t);
        }
        // Posting waits until the new letter views are laid out, so the first child's height is
        // known when touches are mapped to letters.
        indexStrip.post(() -> attachStripTouch(letters));
    }

    /**
     * On each focus change, the container's current background cross-fades to the focused or plain
     * pill over 140 ms. When focus returns and the background is already a TransitionDrawable,
     * that transition is reversed instead of wrapping it again.
     */
    private void animateSearchBackground(android.widget.FrameLayout container, EditText search) {
        search.setOnFocusChangeListener((v, hasFocus) -> {
            Drawable from = container.getBackground();
            Drawable to = container.getContext().getDrawable(hasFocus
                    ? R.drawable.bg_search_pill_focused
                    : R.drawable.bg_search_pill_plain);
            if (hasFocus && from instanceof TransitionDrawable) {
                ((TransitionDrawable) from).reverseTransition(140);
            } else {
                TransitionDrawable td = new TransitionDrawable(new Drawable[]{from, to});
                td.setCrossFadeEnabled(true);
                container.setBackground(td);
                td.startTransition(140);
            }
        });
    }

    private void attachStripTouch(List<String> letters) {
        if (indexStrip.getChildCount() == 0) return;
        indexStrip.setOnTouchListener(new View.OnTouchListener() {
            // -1 means no letter is selected. It is reset on release so the next touch scrolls
            // again, even to the same letter.
            private int lastIndex = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN
                        || action == MotionEvent.ACTION_MOVE) {
                    // Every letter is assumed to be as tall as the first. With rowHeight 40 and y
                    // 130, idx is 3. A touch past the last row clamps to the last letter.
                    int rowHeight = indexStrip.getChildAt(0).getHeight();
                    int idx = (int) (event.getY() / rowHeight);
                    if (idx < 0 || idx >= letters.size()) {
                        idx = Math.max(0, Math.min(letters.size() - 1, idx));
                    }
                    // Only a change of letter triggers highlighting and scrolling, so MOVE events
                    // within one row do nothing.
                    if (idx >= 0 && idx < letters.size() && idx != lastIndex) {
                        lastIndex = idx;
                        highlightStripLetter(idx);
                        scrollToLetter(letters.get(idx));
                    }
                    // Consuming DOWN keeps MOVE and UP events coming to this listener.
                    return true;
                }
                if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    lastIndex = -1;
                    resetStripHighlight();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The selected letter gets the primary colour and a pill background; every other letter is
     * reset.
     */
    private void highlightStripLetter(int index) {
        for (int i = 0; i < indexStrip.getChildCount(); i++) {
            TextView tv = (TextView) indexStrip.getChildAt(i);
            if (i == index) {
                tv.setTextColor(getResources().getColor(R.color.primary, null));
                tv.setBackgroundResource(R.drawable.bg_index_pill);
            } else {
                tv.setTextColor(getResources().getColor(R.color.index_letter, null));
                tv.setBackgroundResource(0);
            }
        }
    }

    private void resetStripHighlight() {
        for (int i = 0; i < indexStrip.getChildCount(); i++) {
            TextView tv = (TextView) indexStrip.getChildAt(i);
            tv.setTextColor(getResources().getColor(R.color.index_letter, null));
            tv.setBackgroundResource(0);
        }
    }

    /**
     * If starting the insert screen throws, for example when no app handles ACTION_INSERT, a toast
     * is shown instead.
     */
    private void openSystemAddContact() {
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(requireContext(),
                    R.string.contacts_add_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Jumps without animation to the first header item with this letter; if none matches, nothing
     * happens.
     */
    private void scrollToLetter(String letter) {
        List<ContactsListItem> items = adapter.getCurrentList();
        for (int i = 0; i < items.size(); i++) {
            ContactsListItem it = items.get(i);
            if (it.type == ContactsListItem.TYPE_HEADER
                    && it.letter.equals(letter)) {
                rv.scrollToPosition(i);
                return;
            }
        }
    }

    /**
     * The result is truncated: at density 2.75, dp(3) is 8.25, which becomes 8.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private void openDetails(Contact contact) {
        Intent intent = new Intent(requireContext(), ContactDetailsActivity.class);
        intent.putExtra("contact_id", contact.id);
        intent.putExtra("contact_name", contact.name);
        intent.putExtra("contact_number", contact.number);
        intent.putExtra("contact_photo_uri", contact.photoUri);
        startActivity(intent);
    }

    /**
     * Without call permission, the user gets a toast and no call is attempted.
     */
    private void call(Contact contact) {
        if (!CallHelper.hasPermission(requireContext())) {
            Toast.makeText(requireContext(),
                    R.string.dialer_no_permission, Toast.LENGTH_SHORT).show();
            return;
        }
        SettingsRepository settings = new SettingsRepository(requireContext());
        // The default SIM id stored in settings is passed through to placeCall as is.
        int simId = settings.getDefaultSimId();
        CallHelper.placeCall(requireContext(), contact.number, simId);
        // Opened right after placeCall returns, carrying the contact's number, name and photo URI.
        CallHelper.openInCallScreen(requireContext(), contact.number, contact.name, contact.photoUri);
    }
}
