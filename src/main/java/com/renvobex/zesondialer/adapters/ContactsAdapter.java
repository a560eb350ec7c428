/*
 * Displays a mixed list of letter section headers and contact rows in a RecyclerView, with
 * ListAdapter diffing each submitted list through DIFF. getItemViewType passes on each item's
 * type. onCreateViewHolder uses that type to inflate a header or a contact layout, and
 * onBindViewHolder fills in either the letter or the contact. Tapping a contact row sends the
 * tapped view and its contact to the Listener.
 */
package com.renvobex.zesondialer.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.models.Contact;
import com.renvobex.zesondialer.models.ContactsListItem;
import com.renvobex.zesondialer.views.ContactAvatarView;

import java.util.Objects;

public class ContactsAdapter extends ListAdapter<ContactsListItem, RecyclerView.ViewHolder> {

    /**
     * May be null; every click handler checks it first, so a null listener leaves rows inert.
     */
    private final Listener listener;

    public interface Listener {
        void onContactClick(View anchorView, Contact contact);
        void onCallClick(Contact contact);
    }

    public ContactsAdapter(Listener listener) {
        super(DIFF);
        this.listener = listener;
    }

    /**
     * The item's type field is used directly as the view type; onCreateViewHolder only
     * distinguishes TYPE_HEADER from everything else.
     */
    @Override
    public int getItemViewType(int position) { return getItem(position).type; }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        // TYPE_HEADER is a section header
        if (viewType == ContactsListItem.TYPE_HEADER) {
            return new HeaderViewHolder(inf.inflate(R.layout.item_contact_header, parent, false));
        }
        // Any other type falls through to a contact row.
        return new ContactViewHolder(inf.inflate(R.layout.item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ContactsListItem item = getItem(position);
        // Dispatch goes by holder class rather than item.type, which is consistent because the
        // holder was created from that same type.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(item.letter);
        } else {
            ((ContactViewHolder) holder).bind(item.contact);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView text;
        HeaderViewHolder(View v) {
            super(v);
            text = v.findViewById(R.id.tvSectionLetter);
        }
        void bind(String letter) { text.setText(letter); }
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {
        private final ContactAvatarView avatar;
        private final TextView name;

        ContactViewHolder(View v) {
            super(v);
            avatar = v.findViewById(R.id.contactAvatar);
            name = v.findViewById(R.id.contactName);
            // Set once per holder, but the item is looked up at click time from the current
            // binding position, so a recycled holder reports the contact it now shows; a row being
            // removed has no position and its tap is ignored.
            v.setOnClickListener(click -> {
                int position = getBindingAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onContactClick(click, getItem(position).contact);
                }
            });
        }

        void bind(Contact contact) {
            // The avatar receives the raw name even when the text below falls back to the number.
            avatar.setContact(contact.name, contact.photoUri);
            // A null, empty or whitespace-only name shows the number instead, e.g. name "  " with
            // number "123" displays "123".
            String display = contact.name != null && !contact.name.trim().isEmpty() ? contact.name : contact.number;
            name.setText(display);
        }
    }

    /**
     * Items of different types never match; headers are identified by their letter and contacts by
     * id.
     */
    private static final DiffUtil.ItemCallback<ContactsListItem> DIFF = new DiffUtil.ItemCallback<ContactsListItem>() {
        @Override
        public boolean areItemsTheSame(@NonNull ContactsListItem o, @NonNull ContactsListItem n) {
            if (o.type != n.type) return false;
            if (o.type == ContactsListItem.TYPE_HEADER) return o.letter.equals(n.letter);
            return o.contact.id == n.contact.id;
        }
        @Override
        public boolean areContentsTheSame(@NonNull ContactsListItem o, @NonNull ContactsListItem n) {
            // A header's only content is its letter, which areItemsTheSame already compared, so
            // matching headers are always equal in content.
            if (o.type == ContactsListItem.TYPE_HEADER) return true;
            // Name and photoUri are compared null-safely, but number uses equals on the old item,
            // so contacts in submitted lists need a non-null number.
            return Objects.equals(o.contact.name, n.contact.name)
                    && o.contact.number.equals(n.contact.number)
                    && Objects.equals(o.contact.photoUri, n.contact.photoUri);
        }
    };
}
