/*
 * Immutable row of the call history list. It is built either directly or by copying a Room
 * CallLogEntity field by field, and it offers two derived values: whether the call counts as
 * missed, and the text to show as its title.
 */
package com.renvobex.zesondialer.models;

import android.provider.CallLog.Calls;

import com.renvobex.zesondialer.database.entities.CallLogEntity;

// Модель записи истории звонков — отображение в списке последних звонков
public class CallLogItem {
    public final long id;
    public final String name;           // Имя абонента (если в контактах)
    public final String number;         // Номер телефона
    public final int callType;          // Тип: входящий/исходящий/пропущенный
    public final long date;             // Время звонка (timestamp)
    public final long durationSeconds;  // Длительность в секундах
    public final String photoUri;       // URI фото контакта (или null)
    public final long contactId;        // ID контакта
    public final int simSlotIndex;      // SIM slot

    public CallLogItem(long id, String name, String number,
                       int callType, long date, long durationSeconds,
                       String photoUri, long contactId, int simSlotIndex) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.callType = callType;
        this.date = date;
        this.durationSeconds = durationSeconds;
        this.photoUri = photoUri;
        this.contactId = contactId;
        this.simSlotIndex = simSlotIndex;
    }

    /** Создаёт CallLogItem из Room-сущности. */
    public static CallLogItem fromEntity(CallLogEntity entity) {
        // entity.duration becomes durationSeconds. Several neighbouring parameters share a type
        // (long date and duration; String name, number and photoUri), so a swapped argument here
        // would still compile; the order must follow the constructor.
        return new CallLogItem(
                entity.id,
                entity.name,
                entity.number,
                entity.callType,
                entity.date,
                entity.duration,
                entity.photoUri,
                entity.contactId,
                entity.simSlotIndex
        );
    }

    /** Возвращает true если это пропущенный звонок */
    public boolean isMissed() {
        // Rejected calls count as missed as well, so both types get missed styling; every other
        // call type returns false.
        return callType == Calls.MISSED_TYPE
                || callType == Calls.REJECTED_TYPE;
    }

    /** Возвращает отображаемое имя (имя контакта или номер) */
    public String getDisplayName() {
        // Falls back to the number when the name is null or empty, so it returns null only if both
        // the name and the number are missing.
        return (name != null && !name.isEmpty()) ? name : number;
    }
}
