package com.renvobex.zesondialer.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.renvobex.zesondialer.database.entities.CallLogEntity;
import com.renvobex.zesondialer.repository.CallLogRepository;

import java.util.List;

/**
 * Exposes call-log entries from CallLogRepository, refreshed once on creation, and forwards
 * deletion of a single entry or of all entries to the repository. The observed LiveData is
 * expected to reflect those changes.
 */
public class RecentsViewModel extends AndroidViewModel {
    private final CallLogRepository repository;
    private final LiveData<List<CallLogEntity>> logs;

    public RecentsViewModel(@NonNull Application application) {
        super(application);
        repository = new CallLogRepository(application);
        repository.refresh();
        logs = repository.observeLogs();
    }

    public LiveData<List<CallLogEntity>> getLogs() {
        return logs;
    }

    public void deleteEntry(long id) {
        repository.deleteById(id);
    }

    public void clearAll() {
        repository.clearAll();
    }
}
