/*
 * Gives the UI the contact list from a ContactRepository. The constructor asks for a refresh first
 * and then keeps the observed LiveData, so the same stream serves for the ViewModel's whole life,
 * and later refresh calls update it through the repository.
 */
package com.renvobex.zesondialer.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.renvobex.zesondialer.database.entities.ContactEntity;
import com.renvobex.zesondialer.repository.ContactRepository;

import java.util.List;

public class ContactsViewModel extends AndroidViewModel {
    private final ContactRepository repository;
    private final LiveData<List<ContactEntity>> contacts;

    public ContactsViewModel(@NonNull Application application) {
        super(application);
        repository = new ContactRepository(application);
        repository.refresh();
        contacts = repository.observeContacts();
    }

    public LiveData<List<ContactEntity>> getContacts() {
        return contacts;
    }

    public void refresh() {
        repository.refresh();
    }

    /**
     * Delegates straight to the repository with no caching here.
     */
    public ContactEntity getContactById(long contactId) {
        return repository.getById(contactId);
    }
}
