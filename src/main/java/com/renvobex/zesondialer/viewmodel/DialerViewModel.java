/*
 * Backs the dial pad. It pairs a contact stream from ContactRepository with pass-through reads of
 * settings from SettingsRepository. Contacts are refreshed once on creation and observed through a
 * single LiveData. The settings getters read the repository on every call, so a change made
 * elsewhere shows up on the next call.
 */
package com.renvobex.zesondialer.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.renvobex.zesondialer.database.entities.ContactEntity;
import com.renvobex.zesondialer.repository.ContactRepository;
import com.renvobex.zesondialer.repository.SettingsRepository;

import java.util.List;

public class DialerViewModel extends AndroidViewModel {
    private final ContactRepository contactRepository;
    private final SettingsRepository settingsRepository;
    private final LiveData<List<ContactEntity>> contacts;

    public DialerViewModel(@NonNull Application application) {
        super(application);
        contactRepository = new ContactRepository(application);
        settingsRepository = new SettingsRepository(application);
        // The refresh is requested before observeContacts so that the stream reflects current
        // contacts.
        contactRepository.refresh();
        contacts = contactRepository.observeContacts();
    }

    public LiveData<List<ContactEntity>> getContacts() {
        return contacts;
    }

    public boolean isDialPadSoundEnabled() {
        return settingsRepository.isDialPadSoundEnabled();
    }

    public boolean isVibrationEnabled() {
        return settingsRepository.isVibrationEnabled();
    }

    public boolean isAutoRedialEnabled() {
        return settingsRepository.isAutoRedialEnabled();
    }

    public String getLastDialedNumber() {
        return settingsRepository.getLastDialedNumber();
    }

    /**
     * The value is passed through unchanged, including null, and this dialed number is what
     * getLastDialedNumber later returns.
     */
    public void rememberDialedNumber(@Nullable String number) {
        settingsRepository.setLastDialedNumber(number);
    }

    public int getDefaultSimId() {
        return settingsRepository.getDefaultSimId();
    }
}
