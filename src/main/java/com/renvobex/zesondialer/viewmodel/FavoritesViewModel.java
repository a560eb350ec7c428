package com.renvobex.zesondialer.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.renvobex.zesondialer.database.entities.ContactEntity;
import com.renvobex.zesondialer.database.entities.FavoriteEntity;
import com.renvobex.zesondialer.repository.ContactRepository;

import java.util.List;

/**
 * Shows the favorites stream from ContactRepository, refreshed once on creation, and adds or
 * removes a favorite through setFavorite.
 */
public class FavoritesViewModel extends AndroidViewModel {
    private final ContactRepository repository;
    private final LiveData<List<FavoriteEntity>> favorites;

    public FavoritesViewModel(@NonNull Application application) {
        super(application);
        repository = new ContactRepository(application);
        repository.refresh();
        favorites = repository.observeFavorites();
    }

    public LiveData<List<FavoriteEntity>> getFavorites() {
        return favorites;
    }

    /**
     * Removal needs only the id; the name, number and other fields are passed as null together
     * with false.
     */
    public void removeFavorite(long contactId) {
        repository.setFavorite(contactId, null, null, null, false);
    }

    /**
     * Adding passes the whole contact, so the repository has its details to store.
     */
    public void addFavorite(ContactEntity contact) {
        repository.setFavorite(contact, true);
    }
}
