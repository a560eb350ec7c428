/*
 * Shows the user's favorite contacts as a name-sorted list and lets them open, add or remove one.
 * The favorites LiveData drives the list, the empty-state view and, while the picker dialog is
 * open, the set of ids the picker marks as already chosen. The contacts LiveData feeds that same
 * picker its sorted contact list. The editMode flag is shared by the row click handler, the Edit
 * button and the back callback, so that while it is on a row tap asks to remove the favorite
 * instead of opening it.
 */
package com.renvobex.zesondialer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.activities.ContactDetailsActivity;
import com.renvobex.zesondialer.adapters.FavoritesAdapter;
import com.renvobex.zesondialer.database.entities.ContactEntity;
import com.renvobex.zesondialer.database.entities.FavoriteEntity;
import com.renvobex.zesondialer.dialogs.AddFavoritesDialog;
import com.renvobex.zesondialer.models.FavoriteContact;
import com.renvobex.zesondialer.viewmodel.ContactsViewModel;
import com.renvobex.zesondialer.viewmodel.FavoritesViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavoritesFragment extends Fragment {

    private FavoritesViewModel viewModel;
    private ContactsViewModel contactsViewModel;
    private FavoritesAdapter adapter;
    private TextView btnEdit;
    /**
     * True while row taps mean "remove"; toggleEditMode and exitEditMode keep it, the button label
     * and the adapter in step.
     */
    private boolean editMode = false;
    /**
     * Non-null only between showPickerDialog and the dialog's dismissal, because the dismiss
     * listener clears it; both observers push data only while it is set.
     */
    private AddFavoritesDialog pickerDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new view starts in normal mode, as its adapter and Edit button do.
        editMode = false;

        RecyclerView rv = view.findViewById(R.id.rvFavorites);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new FavoritesAdapter(new FavoritesAdapter.Listener() {
            @Override public void onContactClick(FavoriteContact contact) {
                // In edit mode a tap on the row asks for removal, just like the delete control.
                if (editMode) confirmDelete(contact);
                else openDetails(contact);
            }
            @Override public void onDeleteClick(FavoriteContact contact) {
                confirmDelete(contact);
            }
        });
        rv.setAdapter(adapter);

        btnEdit = view.findViewById(R.id.btnFavEdit);
        btnEdit.setOnClickListener(v -> toggleEditMode());
        view.findViewById(R.id.btnFavAdd).setOnClickListener(v -> showPickerDialog());

        // Back leaves edit mode first; otherwise it is passed on to the activity.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() {
                        if (editMode) {
                            exitEditMode();
                        } else {
                            // Disabling this callback before re-dispatching stops the dispatcher
                            // from handing the press straight back here. Re-enabling it afterwards
                            // keeps it active for the next press.
                            setEnabled(false);
                            requireActivity().getOnBackPressedDispatcher().onBackPressed();
                            setEnabled(true);
                        }
                    }
                });

        viewModel = new ViewModelProvider(this).get(FavoritesViewModel.class);
        // The view lifecycle owner ends this observation when the view is destroyed, so a
        // recreated view does not get duplicate observers.
        viewModel.getFavorites().observe(getViewLifecycleOwner(), favorites -> {
            List<FavoriteContact> mapped = new ArrayList<>();
            Set<Long> favoriteIds = new HashSet<>();
            if (favorites != null) {
                for (FavoriteEntity e : favorites) {
                    mapped.add(FavoriteContact.fromEntity(e));
                    favoriteIds.add(e.contactId);
                }
                // Sorts by name, ignoring case, with a null name treated as empty; ties fall back
                // to contactId. For example, "bob" (id 7) and "Bob" (id 3) compare equal by name,
                // so id 3 comes first.
                Collections.sort(mapped, (a, b) -> {
                    int c = (a.name == null ? "" : a.name)
                            .compareToIgnoreCase(b.name == null ? "" : b.name);
                    return c != 0 ? c : Long.compare(a.contactId, b.contactId);
                });
            }
            // A null or empty favorites list gives an empty mapped list, which shows
            // emptyFavorites and hides the RecyclerView.
            adapter.submitList(mapped);
            boolean empty = mapped.isEmpty();
            view.findViewById(R.id.emptyFavorites).setVisibility(empty ? View.VISIBLE : View.GONE);
            rv.setVisibility(empty ? View.GONE : View.VISIBLE);

            // Keeps the open picker's marks current, for example right after a contact is added
            // from it.
            if (pickerDialog != null) {
                pickerDialog.setFavoriteIds(favoriteIds);
            }
        });

        // Created once per fragment instance; the field outlives view recreation, so later calls
        // to onViewCreated reuse it.
        if (contactsViewModel == null) {
            contactsViewModel = new ViewModelProvider(this).get(ContactsViewModel.class);
        }
        contactsViewModel.getContacts().observe(getViewLifecycleOwner(), contacts -> {
            if (pickerDialog != null) {
                // Sorts a copy, so the list held by the LiveData is never reordered in place; a
                // null value becomes an empty list.
                List<ContactEntity> list = contacts == null ? new ArrayList<>() : new ArrayList<>(contacts);
                Collections.sort(list, (a, b) -> (a.name == null ? "" : a.name)
                        .compareToIgnoreCase(b.name == null ? "" : b.name));
                pickerDialog.setContacts(list);
            }
        });
    }

    private void toggleEditMode() {
        editMode = !editMode;
        btnEdit.setText(editMode ? R.string.favorites_done : R.string.favorites_edit);
        adapter.setEditMode(editMode);
        // Rebinds every row so each one picks up the new mode.
        adapter.notifyDataSetChanged();
    }

    private void exitEditMode() {
        // Returns early when not in edit mode, so the back handler only touches the UI when there
        // is something to undo.
        if (!editMode) return;
        editMode = false;
        btnEdit.setText(R.string.favorites_edit);
        adapter.setEditMode(false);
        adapter.notifyDataSetChanged();
    }

    private void confirmDelete(FavoriteContact contact) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.favorites_remove_title)
                .setMessage(getString(R.string.favorites_remove_message, contact.name))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (d, w) -> {
                    // The fragment only calls the view model here and leaves the adapter list
                    // untouched.
                    viewModel.removeFavorite(contact.contactId);
                    Toast.makeText(requireContext(), R.string.cd_removed_from_favorites, Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    @Override
    public void onDestroyView() {
        // The picker's window belongs to this view's activity, so it closes with the view.
        if (pickerDialog != null) pickerDialog.dismiss();
        super.onDestroyView();
    }

    private void showPickerDialog() {
        pickerDialog = new AddFavoritesDialog(requireContext(), contact -> {
            viewModel.addFavorite(contact);
            Toast.makeText(requireContext(), R.string.cd_added_to_favorites, Toast.LENGTH_SHORT).show();
        });
        // Clearing the field on dismiss is what stops the observers from pushing data to a closed
        // dialog.
        pickerDialog.setOnDismissListener(d -> pickerDialog = null);
        pickerDialog.show();
        // The observers fire only on change, so the values already cached are pushed right away.
        // The refresh then asks for fresh contacts, which arrive through the contacts observer.
        pushPickerData();
        contactsViewModel.refresh();
    }

    private void pushPickerData() {
        if (pickerDialog == null) return;
        List<ContactEntity> contacts = contactsViewModel.getContacts().getValue();
        // A null or empty contacts value leaves the dialog's list as it was. Likewise, an empty
        // favorites value pushes no id set from here.
        if (contacts != null && !contacts.isEmpty()) {
            List<ContactEntity> sorted = new ArrayList<>(contacts);
            Collections.sort(sorted, (a, b) -> (a.name == null ? "" : a.name)
                    .compareToIgnoreCase(b.name == null ? "" : b.name));
            pickerDialog.setContacts(sorted);
        }
        List<FavoriteEntity> current = viewModel.getFavorites().getValue();
        if (current != null && !current.isEmpty()) {
            Set<Long> favoriteIds = new HashSet<>();
            for (FavoriteEntity f : current) {
                favoriteIds.add(f.contactId);
            }
            pickerDialog.setFavoriteIds(favoriteIds);
        }
    }

    /**
     * Sends the id, name, number and photo uri under these extra keys; the details screen must
     * read the same keys.
     */
    private void openDetails(FavoriteContact contact) {
        Intent intent = new Intent(requireContext(), ContactDetailsActivity.class);
        intent.putExtra("contact_id", contact.contactId);
        intent.putExtra("contact_name", contact.name);
        intent.putExtra("contact_number", contact.number);
        intent.putExtra("contact_photo_uri", contact.photoUri);
        startActivity(intent);
    }
}
