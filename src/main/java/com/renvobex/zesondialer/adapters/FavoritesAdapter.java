/*
 * Displays favourite contacts in a single row layout, with ListAdapter diffing each submitted list
 * through DIFF. An edit mode shows a remove button on every row. Taps on a row and on its remove
 * button both go to the Listener, which receives the favourite at the holder's current position.
 */
package com.renvobex.zesondialer.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.models.FavoriteContact;
import com.renvobex.zesondialer.views.ContactAvatarView;

import java.util.Objects;

public class FavoritesAdapter extends ListAdapter<FavoriteContact, FavoritesAdapter.FavoriteViewHolder> {

    private final Listener listener;
    private boolean editMode = false;

    public interface Listener {
        void onContactClick(FavoriteContact contact);
        void onDeleteClick(FavoriteContact contact);
    }

    public FavoritesAdapter(Listener listener) {
        super(DIFF);
        this.listener = listener;
    }

    /**
     * Only stored; onBindViewHolder reads it, so rows already on screen change only when they are
     * rebound, and this method requests no refresh itself.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @NonNull
    @Override
    public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorites, parent, false);
        return new FavoriteViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteViewHolder holder, int position) {
        holder.bind(getItem(position), editMode);
    }

    class FavoriteViewHolder extends RecyclerView.ViewHolder {
        private final ContactAvatarView avatar;
        private final TextView name;
        private final ImageButton removeButton;

        FavoriteViewHolder(View v) {
            super(v);
            avatar = v.findViewById(R.id.favoriteAvatar);
            name = v.findViewById(R.id.favoriteName);
            removeButton = v.findViewById(R.id.favoriteRemoveBtn);
            // Both click handlers look up the item at click time rather than capturing it at bind,
            // so they stay correct after the holder is recycled; a row being removed has no
            // position and its taps are ignored.
            v.setOnClickListener(click -> {
                int position = getBindingAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) listener.onContactClick(getItem(position));
            });
            removeButton.setOnClickListener(v2 -> {
                int position = getBindingAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) listener.onDeleteClick(getItem(position));
            });
        }

        void bind(FavoriteContact favorite, boolean isEditMode) {
            avatar.setContact(favorite.name, favorite.photoUri);
            // A null, empty or whitespace-only name falls back to the number, e.g. a blank name
            // with number "555" shows "555".
            String displayName = favorite.name != null && !favorite.name.trim().isEmpty() ? favorite.name : favorite.number;
            name.setText(displayName);
            // GONE, not INVISIBLE, so in normal mode the button takes no space in the row.
            removeButton.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        }
    }

    private static final DiffUtil.ItemCallback<FavoriteContact> DIFF = new DiffUtil.ItemCallback<FavoriteContact>() {
        @Override
        public boolean areItemsTheSame(@NonNull FavoriteContact o, @NonNull FavoriteContact n) {
            // Identity is contactId only, so a favourite whose name or number changes is updated
            // in place rather than removed and re-added.
            return o.contactId == n.contactId;
        }
        @Override
        public boolean areContentsTheSame(@NonNull FavoriteContact o, @NonNull FavoriteContact n) {
            // Number is compared with equals on the old item, so it needs to be non-null. editMode
            // is not part of this check, so a mode change alone never causes DiffUtil to rebind
            // rows.
            return Objects.equals(o.name, n.name)
                    && o.number.equals(n.number)
                    && Objects.equals(o.photoUri, n.photoUri);
        }
    };
}
