package com.renvobex.zesondialer.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.renvobex.zesondialer.repository.SettingsRepository;

import java.util.List;

/**
 * Thin pass-through from the settings screen to SettingsRepository for toggles and default-SIM
 * settings. Nothing is cached: each getter reads the repository and each setter writes straight to
 * it. The default SIM is stored once, as a choice; its subscription id is worked out from it.
 * getSims asks the repository for the SIM list anew on every call.
 */
public class SettingsViewModel extends AndroidViewModel {
    private final SettingsRepository repository;

    public SettingsViewModel(@NonNull Application application) {
        super(application);
        repository = new SettingsRepository(application);
    }

    public boolean isDialPadSoundEnabled() {
        return repository.isDialPadSoundEnabled();
    }

    public void setDialPadSoundEnabled(boolean enabled) {
        repository.setDialPadSoundEnabled(enabled);
    }

    public boolean isVibrationEnabled() {
        return repository.isVibrationEnabled();
    }

    public void setVibrationEnabled(boolean enabled) {
        repository.setVibrationEnabled(enabled);
    }

    public boolean isAutoRedialEnabled() {
        return repository.isAutoRedialEnabled();
    }

    public void setAutoRedialEnabled(boolean enabled) {
        repository.setAutoRedialEnabled(enabled);
    }

    public int getDefaultSimChoice() {
        return repository.getDefaultSimChoice();
    }

    /**
     * The subscription id that getDefaultSimId reports follows from this choice.
     */
    public void setDefaultSimChoice(int choice) {
        repository.setDefaultSimChoice(choice);
    }

    public int getDefaultSimId() {
        return repository.getDefaultSimId();
    }

    public void setDefaultSimId(int subscriptionId) {
        repository.setDefaultSimId(subscriptionId);
    }

    public List<SettingsRepository.SimInfo> getSims() {
        return repository.getSimInfoList();
    }
}
