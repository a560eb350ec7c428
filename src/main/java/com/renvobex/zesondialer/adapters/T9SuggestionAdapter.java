/*
 * Lists contact suggestions, each row showing an avatar, name and number, with ListAdapter diffing
 * each submitted list through DIFF. Tapping a row hands its ContactEntity to
 * Listener.onSuggestionClick.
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
import com.renvobex.zesondialer.database.entities.ContactEntity;
import com.renvobex.zesondialer.views.ContactAvatarView;

public class T9SuggestionAdapter extends ListAdapter<ContactEntity, T9SuggestionAdapter.SuggestionViewHolder> {

    private final Listener listener;

    public interface Listener {
        void onSuggestionClick(ContactEntity contact);
    }

    public T9SuggestionAdapter(Listener listener) {
        super(DIFF);
        this.listener = listener;
    }

    @NonNull
    @Override
    public SuggestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_t9_suggestion, parent, false);
        return new SuggestionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SuggestionViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    // Niet 'static', zodat de ViewHolder bij 'listener' kan
    class SuggestionViewHolder extends RecyclerView.ViewHolder {
        private final ContactAvatarView avatar;
        private final TextView name;
        private final TextView number;

        SuggestionViewHolder(View v) {
            super(v);
            avatar = v.findViewById(R.id.t9Avatar);
            name = v.findViewById(R.id.t9Name);
            number = v.findViewById(R.id.t9Number);

            // The item is looked up at click time from the current binding position, so a recycled
            // holder passes on the contact it now shows, not the one it was created for; a row
            // being removed has no position and its tap is ignored.
            v.setOnClickListener(click -> {
                int position = getBindingAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onSuggestionClick(getItem(position));
                }
            });
        }

        void bind(ContactEntity contact) {
            avatar.setContact(contact.name, contact.photoUri);
            // The name is shown as stored, with no fallback to the number, which is always shown
            // on its own line.
            name.setText(contact.name);
            number.setText(contact.number);
        }
    }

    private static final DiffUtil.ItemCallback<ContactEntity> DIFF = new DiffUtil.ItemCallback<ContactEntity>() {
        @Override
        public boolean areItemsTheSame(@NonNull ContactEntity o, @NonNull ContactEntity n) {
            // Identity is the entity id, so an edited contact keeps its row and is only rebound.
            return o.id == n.id;
        }
        @Override
        public boolean areContentsTheSame(@NonNull ContactEntity o, @NonNull ContactEntity n) {
            // Both fields are compared with equals on the old item, so name and number need to be
            // non-null in submitted lists; photoUri is not compared, so a photo change alone
            // leaves the row as it was.
            return o.name.equals(n.name) && o.number.equals(n.number);
        }
    };
}
