/*
 * Shows the call log as date header rows and call rows, with ListAdapter diffing each submitted
 * list through DIFF. A call row shows an avatar, name, SIM label, relative time, missed marker,
 * repeat count and a type icon. Its trailing button either calls or deletes, depending on editMode
 * at bind time. Taps, long presses and button presses all go to the Listener, which receives the
 * item at the holder's current position.
 */
package com.renvobex.zesondialer.adapters;

import android.content.res.ColorStateList;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.models.RecentsListItem;
import com.renvobex.zesondialer.utils.DateTimeUtils;
import com.renvobex.zesondialer.views.ContactAvatarView;

public class RecentsAdapter extends ListAdapter<RecentsListItem, RecyclerView.ViewHolder> {

    private final Listener listener;
    /**
     * Read by CallViewHolder.bind, which also picks the button's click action, so a mode change
     * reaches visible rows only when they are rebound; setEditMode triggers no refresh.
     */
    private boolean editMode = false;

    public interface Listener {
        void onCallClick(RecentsListItem item);      // voor bellen icon
        void onRowClick(RecentsListItem item);       // tap op rij
        void onLongClick(RecentsListItem item);      // long press
        void onDeleteClick(RecentsListItem item);  // voor edit modus verwijderen icon
    }

    public RecentsAdapter(Listener listener) {
        super(DIFF);
        this.listener = listener;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type is the view type; TYPE_HEADER means header and any other value means a
        // call row.
        return getItem(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        // TYPE_HEADER is a date header
        if (viewType == RecentsListItem.TYPE_HEADER) {
            return new HeaderViewHolder(inf.inflate(R.layout.item_recents_header, parent, false));
        }
        // Every other type ends up here.
        return new CallViewHolder(inf.inflate(R.layout.item_recents, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecentsListItem item = getItem(position);
        // The holder class matches the item's type because both come from getItemViewType for the
        // same position.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(item.headerText);
        } else {
            ((CallViewHolder) holder).bind(item);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView text;
        HeaderViewHolder(View v) {
            super(v);
            text = v.findViewById(R.id.tvRecentsDate);
        }
        void bind(String header) { text.setText(header); }
    }

    class CallViewHolder extends RecyclerView.ViewHolder {
        private final ContactAvatarView avatar;
        private final TextView name;
        private final TextView sim;
        private final TextView meta;
        private final TextView count;
        private final TextView time;
        private final ImageView typeIcon;
        private final ImageButton callBtn;

        CallViewHolder(View v) {
            super(v);
            avatar = v.findViewById(R.id.recentsAvatar);
            name = v.findViewById(R.id.recentsName);
            sim = v.findViewById(R.id.recentsSim);
            meta = v.findViewById(R.id.recentsMeta);
            count = v.findViewById(R.id.recentsCount);
            time = v.findViewById(R.id.recentsTime);
            typeIcon = v.findViewById(R.id.recentsTypeIcon);
            callBtn = v.findViewById(R.id.recentsCallBtn);

            // tap row
            v.setOnClickListener(c -> {
                // The item is resolved at click time, so recycled holders report the call they now
                // display; a row being removed has no position and its tap is ignored.
                int position = getBindingAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) listener.onRowClick(getItem(position));
            });

            // long press
            v.setOnLongClickListener(c -> {
                int position = getBindingAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) listener.onLongClick(getItem(position));
                // Returning true consumes the long press, so the row's normal click does not also
                // fire afterwards.
                return true;
            });
        }

        void bind(RecentsListItem item) {
            // The same display name feeds both the avatar and the name text, so the two always
            // agree.
            avatar.setContact(item.call.getDisplayName(), item.call.photoUri);
            name.setText(item.call.getDisplayName());

            // SIM tekst: toon alleen bij SIM-slot 0 of 1
            int simSlot = item.call.simSlotIndex;
            // Slot 0 shows "SIM 1" and slot 1 shows "SIM 2"; any other index, such as a negative
            // one, hides the label.
            if (simSlot == 0 || simSlot == 1) {
                sim.setText("SIM " + (simSlot + 1));
                sim.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared as well as hidden so a recycled holder carries no stale
                // label.
                sim.setText("");
                sim.setVisibility(View.GONE);
            }

            // Relative time
            time.setText(DateTimeUtils.formatRelativeLabel(item.call.date));

            // Meta (Missed)
            // The marker comes from isMissed, independent of the icon switch below, and is either
            // "Missed" or empty.
            meta.setText(item.call.isMissed() ? "Missed" : "");

            // Count
            if (item.count > 1) {
                // A count of 3 shows "(3)"; a count of 1 or less hides the label and clears its
                // text.
                count.setText("(" + item.count + ")");
                count.setVisibility(View.VISIBLE);
            } else {
                count.setText("");
                count.setVisibility(View.GONE);
            }

            // Type icon + color
            int iconRes, colorRes;
            // Missed and rejected calls share the missed icon, blocked calls get a close icon in
            // the same red, and any unlisted type falls back to the outgoing look.
            switch (item.call.callType) {
                case CallLog.Calls.INCOMING_TYPE:
                    iconRes = R.drawable.ic_call_received;
                    colorRes = R.color.incoming_green;
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    iconRes = R.drawable.ic_call_made;
                    colorRes = R.color.outgoing_cyan;
                    break;
                case CallLog.Calls.MISSED_TYPE:
                case CallLog.Calls.REJECTED_TYPE:
                    iconRes = R.drawable.ic_call_missed;
                    colorRes = R.color.missed_red;
                    break;
                case CallLog.Calls.BLOCKED_TYPE:
                    iconRes = R.drawable.ic_close;
                    colorRes = R.color.missed_red;
                    break;
                default:
                    iconRes = R.drawable.ic_call_made;
                    colorRes = R.color.outgoing_cyan;
                    break;
            }
            typeIcon.setImageResource(iconRes);
            // The colour is resolved through the row's context on every bind, so the tint follows
            // the current theme resources.
            typeIcon.setImageTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(itemView.getContext(), colorRes)));

            // Call button mode
            if (editMode) {
                // The click listener is replaced on every bind, so the button's action always
                // matches the mode that was in effect at the last bind.
                callBtn.setImageResource(R.drawable.ic_delete);
                callBtn.setImageTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.getContext(), R.color.missed_red)));
                callBtn.setOnClickListener(b -> {
                    int position = getBindingAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) listener.onDeleteClick(getItem(position));
                });
            } else {
                callBtn.setImageResource(R.drawable.ic_call);
                callBtn.setImageTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.getContext(), R.color.accent_call)));
                callBtn.setOnClickListener(b -> {
                    int position = getBindingAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) listener.onCallClick(getItem(position));
                });
            }
        }
    }

    /**
     * Items of different types never match; headers are identified by their text and calls by call
     * id.
     */
    public static final DiffUtil.ItemCallback<RecentsListItem> DIFF = new DiffUtil.ItemCallback<RecentsListItem>() {
        @Override
        public boolean areItemsTheSame(@NonNull RecentsListItem o, @NonNull RecentsListItem n) {
            if (o.type != n.type) return false;
            if (o.type == RecentsListItem.TYPE_HEADER) return o.headerText.equals(n.headerText);
            return o.call.id == n.call.id;
        }

        @Override
        public boolean areContentsTheSame(@NonNull RecentsListItem o, @NonNull RecentsListItem n) {
            // A header's content is its text. A call's content covers date, duration, type, SIM
            // slot and group count; display name and photo are not compared, so a change to only
            // those does not rebind the row, and neither does a change of editMode.
            if (o.type == RecentsListItem.TYPE_HEADER) return o.headerText.equals(n.headerText);
            return o.call.id == n.call.id
                    && o.call.date == n.call.date
                    && o.call.durationSeconds == n.call.durationSeconds
                    && o.call.callType == n.call.callType
                    && o.call.simSlotIndex == n.call.simSlotIndex
                    && o.count == n.count;
        }
    };
}
