/*
 * Shows one contact's details screen. It loads the contact's phone numbers, email and
 * messaging-app data rows from the contacts provider on one background executor, then posts the
 * results to the main thread, which builds the row views. Quick actions fire system intents to
 * call, message, email, view, edit and delete. The video action first checks for installed apps
 * off the main thread, then offers them in a bottom sheet. Favorite and block state arrive through
 * LiveData observers, so toggling only writes to a repository and the screen updates when the
 * observer fires. On Android 13 and later, blocking needs the call screening role; a number chosen
 * before the role is held waits in pendingBlockNumber until onActivityResult or onResume finishes
 * it.
 */
package com.renvobex.zesondialer.activities;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.database.entities.BlockedNumberEntity;
import com.renvobex.zesondialer.repository.BlockedNumberRepository;
import com.renvobex.zesondialer.repository.ContactRepository;
import com.renvobex.zesondialer.repository.SettingsRepository;
import com.renvobex.zesondialer.utils.CallHelper;
import com.renvobex.zesondialer.utils.PhoneNumberFormatter;
import com.renvobex.zesondialer.views.ContactAvatarView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Detail screen for a single contact: lists its phone numbers with per-row
 * call buttons, offers quick actions (message, call, video call via WhatsApp /
 * Telegram, email, favorite), shows WhatsApp / Telegram handles stored on the
 * contact, and provides view, edit, block and delete actions.
 *
 * Favorites are persisted through {@link ContactRepository}; block state is
 * observed from {@link BlockedNumberRepository}.
 */
public class ContactDetailsActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate. A missing contact id becomes -1, which turns off
     * provider queries, favorites, view and delete.
     */
    public static final String EXTRA_CONTACT_ID = "contact_id";
    public static final String EXTRA_NAME = "contact_name";
    public static final String EXTRA_NUMBER = "contact_number";
    public static final String EXTRA_PHOTO_URI = "contact_photo_uri";

    /**
     * MIME types of the contact data rows read by queryServices and hasServiceRow. The DATA1
     * column of such a row is shown as the service value.
     */
    private static final String MIME_WHATSAPP = "vnd.android.cursor.item/vnd.com.whatsapp.profile";
    private static final String MIME_TELEGRAM = "vnd.android.cursor.item/vnd.com.telegram.messenger";
    /**
     * findInstalledPackage tries these names in the order given, so the first variant wins when
     * both are installed.
     */
    private static final String PKG_WHATSAPP = "com.whatsapp";
    private static final String PKG_WHATSAPP_BUSINESS = "com.whatsapp.w4b";
    private static final String PKG_TELEGRAM = "com.telegram.messenger";
    private static final String PKG_TELEGRAM_X = "org.telegram.messenger";

    /**
     * Stays -1 when no id was passed. Provider queries, favorites, viewing and deleting all treat
     * any negative id as "no contact".
     */
    private long contactId = -1L;
    private String number;
    private String name;
    private String photoUri;

    /**
     * Background tasks post their results through this handler, because views may only be touched
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs provider queries, app checks and icon loads in the order they are submitted.
     * onDestroy calls shutdownNow, which interrupts the running task and drops queued ones.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ContactRepository repository;
    private BlockedNumberRepository blockedRepo;
    /** Every dialable number belonging to this contact, primary first. */
    private final List<String> contactNumbers = new ArrayList<>();
    /** normalize()'d forms of every blocked row the database currently holds — kept live via observeBlocked(). */
    private final Set<String> blockedDigits = new HashSet<>();
    /**
     * Only the observer in observeFavorite writes this, so toggleFavorite flips the last value the
     * database reported.
     */
    private boolean favorite = false;
    private ImageView favIcon;
    private TextView favText;
    private ImageView blockIcon;
    private TextView blockText;
    /**
     * Set on the main thread once loading finishes. It is null before that, on the fallback path,
     * or when the contact has no address, and sendEmail then only shows a toast.
     */
    private String emailAddress;

    /** Raw number awaiting a screening-role grant result. */
    private String pendingBlockNumber;

    /**
     * Request code that onActivityResult matches to recognise the result of the role request.
     */
    private static final int REQUEST_BLOCKING_ROLE = 1008;

    /**
     * Set before the availability check is queued and cleared in the posted result, so taps made
     * while a check is running are ignored.
     */
    private boolean videoCheckInProgress = false;

    /**
     * One WhatsApp or Telegram data row. queryServices sets exactly one of the two flags, and
     * openService and renderServices branch on isWhatsApp alone.
     */
    private static final class ServiceRow {
        String name;
        String value;
        boolean isWhatsApp;
        boolean isTelegram;
    }

    /** Phone row: type label plus number. */
    private static final class PhoneRow {
        /**
         * label is display text from labelForType. number is the raw provider value, used for
         * dialing and for duplicate checks.
         */
        String label;
        String number;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_contact_details);

        repository = new ContactRepository(this);
        blockedRepo = new BlockedNumberRepository(this);

        contactId = getIntent().getLongExtra(EXTRA_CONTACT_ID, -1L);
        name = getIntent().getStringExtra(EXTRA_NAME);
        number = getIntent().getStringExtra(EXTRA_NUMBER);
        photoUri = getIntent().getStringExtra(EXTRA_PHOTO_URI);

        // Views must be bound before the observers are registered, because updateFavoriteUi uses
        // favIcon and favText without null checks.
        bindViews();
        observeFavorite();
        observeBlockedNumbers();
        loadContactData();
        animateEntrance();
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    private void bindViews() {
        // Edge-to-edge drawing lets content sit under the system bars, so the root is padded by
        // their top and bottom insets. The insets are returned unconsumed so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.detailsRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, bars.top, 0, bars.bottom);
            return insets;
        });

        ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());
        attachPressFeedback(btnBack);

        ImageButton btnEdit = findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(v -> editContact());
        attachPressFeedback(btnEdit);

        ContactAvatarView avatar = findViewById(R.id.detailsAvatar);
        avatar.setContact(name, photoUri);

        TextView nameView = findViewById(R.id.detailsName);
        // Uses the number as the title when no name was passed; when both are null the title is
        // empty.
        nameView.setText(name == null || name.isEmpty() ? number : name);

        TextView numberView = findViewById(R.id.detailsNumber);
        // An empty string replaces a null number so the formatter is never given null.
        numberView.setText(PhoneNumberFormatter.formatAsDialed(number != null ? number : ""));

        ImageButton btnMessage = findViewById(R.id.btnMessage);
        btnMessage.setOnClickListener(v -> sendMessage());
        attachPressFeedback(btnMessage);

        ImageButton btnCall = findViewById(R.id.btnCall);
        btnCall.setOnClickListener(v -> placeCall());
        attachPressFeedback(btnCall);

        ImageButton btnVideo = findViewById(R.id.btnVideo);
        btnVideo.setOnClickListener(v -> startVideoCall());
        attachPressFeedback(btnVideo);

        ImageButton btnEmail = findViewById(R.id.btnEmail);
        btnEmail.setOnClickListener(v -> sendEmail());
        attachPressFeedback(btnEmail);

        favIcon = findViewById(R.id.favIcon);
        favText = findViewById(R.id.favText);
        LinearLayout btnFavorite = findViewById(R.id.btnFavorite);
        // Clicking only writes the new state to the repository. The icon and text change later,
        // when the favorite observer fires.
        btnFavorite.setOnClickListener(v -> toggleFavorite());

        findViewById(R.id.btnViewContact).setOnClickListener(v -> viewContact());
        findViewById(R.id.btnBlock).setOnClickListener(v -> onBlockRowClick());
        findViewById(R.id.btnDelete).setOnClickListener(v -> deleteContact());

        // Bound last; updateBlockRow returns early while these are null.
        blockIcon = findViewById(R.id.blockIcon);
        blockText = findViewById(R.id.blockText);
    }

    // ---- Data loading (background thread) ----

    private void loadContactData() {
        // All three queries run on the executor. Their results are handed over in one posted
        // runnable, so the phone rows, email and service card appear together.
        executor.execute(() -> {
            // The provider is queried only with a real id and a granted READ_CONTACTS permission;
            // otherwise the fallback below shows just the number from the intent.
            boolean permitted = contactId >= 0
                    && ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED;
            if (permitted) {
                try {
                    ContentResolver cr = getContentResolver();
                    List<PhoneRow> loadedPhones = queryPhones(cr);
                    String loadedEmail = queryEmail(cr);
                    List<ServiceRow> loadedServices = queryServices(cr);
                    mainHandler.post(() -> {
                        renderPhones(loadedPhones);
                        emailAddress = loadedEmail;
                        renderServices(loadedServices);
                    });
                    // Returning here skips the fallback. The fallback runs when not permitted, or
                    // when a RuntimeException escapes the query helpers.
                    return;
                } catch (RuntimeException ignored) {
                    // Permission or provider state changed mid-flight — fall back
                    // to just the number already on the intent.
                }
            }
            // The fallback list holds one row with the default type label and the intent number,
            // or is empty when no number was passed. The service card is hidden by rendering an
            // empty list, and emailAddress stays null.
            List<PhoneRow> fallbackPhones = new ArrayList<>();
            if (number != null && !number.isEmpty()) {
                PhoneRow fallback = new PhoneRow();
                fallback.label = getString(R.string.cd_phone_type_default);
                fallback.number = number;
                fallbackPhones.add(fallback);
            }
            mainHandler.post(() -> {
                renderPhones(fallbackPhones);
                renderServices(new ArrayList<>());
            });
        });
    }

    private List<PhoneRow> queryPhones(ContentResolver cr) {
        List<PhoneRow> rows = new ArrayList<>();
        Cursor c = null;
        try {
            // Sorting by IS_SUPER_PRIMARY descending puts the default number first, and _ID
            // ascending keeps the rest in insertion order. Rendered rows and contactNumbers
            // therefore start with the default number.
            c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.LABEL},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{String.valueOf(contactId)},
                    ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC, "
                            + ContactsContract.CommonDataKinds.Phone._ID + " ASC");
            if (c != null) {
                while (c.moveToNext()) {
                    String rawNumber = c.getString(0);
                    // Rows with no number are skipped so no empty call row is shown.
                    if (rawNumber == null || rawNumber.isEmpty()) continue;
                    PhoneRow row = new PhoneRow();
                    row.number = rawNumber;
                    row.label = labelForType(c.getInt(1), c.getString(2));
                    rows.add(row);
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Any failure while querying or reading is swallowed, so the caller gets the rows read
            // before it, possibly none. The cursor is closed either way.
            if (c != null) c.close();
        }
        return rows;
    }

    /**
     * The custom label is used only when the type is TYPE_CUSTOM and the label is non-empty. Every
     * other case, including a custom type with a blank label, uses the platform's string resource
     * for the type.
     */
    private String labelForType(int type, String customLabel) {
        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM
                && customLabel != null && !customLabel.isEmpty()) {
            return customLabel;
        }
        int res = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type);
        return getString(res);
    }

    private String queryEmail(ContentResolver cr) {
        Cursor c = null;
        try {
            // The query sorts the primary address first and only that first row is read. If its
            // address is null or empty, the method returns null even when later rows have an
            // address.
            c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{String.valueOf(contactId)},
                    ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC");
            if (c != null && c.moveToFirst()) {
                String address = c.getString(0);
                if (address != null && !address.isEmpty()) return address;
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    private List<ServiceRow> queryServices(ContentResolver cr) {
        List<ServiceRow> rows = new ArrayList<>();
        Cursor c = null;
        try {
            // Both MIME types are fetched in one query with no sort order, so service rows appear
            // in provider order.
            c = cr.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.Data.DATA1},
                    ContactsContract.Data.CONTACT_ID + " = ? AND (" + ContactsContract.Data.MIMETYPE
                            + " = ? OR " + ContactsContract.Data.MIMETYPE + " = ?)",
                    new String[]{String.valueOf(contactId), MIME_WHATSAPP, MIME_TELEGRAM},
                    null);
            if (c != null) {
                while (c.moveToNext()) {
                    String mimetype = c.getString(0);
                    String data = c.getString(1);
                    if (data == null || data.isEmpty()) continue;
                    ServiceRow row = new ServiceRow();
                    row.value = data;
                    // Any row that is not WhatsApp is treated as Telegram; the selection only
                    // admits these two types, so nothing else can reach here.
                    if (MIME_WHATSAPP.equals(mimetype)) {
                        row.name = getString(R.string.cd_whatsapp);
                        row.isWhatsApp = true;
                    } else {
                        row.name = getString(R.string.cd_telegram);
                        row.isTelegram = true;
                    }
                    rows.add(row);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return rows;
    }

    // ---- Rendering ----

    private void renderPhones(List<PhoneRow> rows) {
        // The list is rebuilt from scratch and contactNumbers is cleared with it, so both stay in
        // step with the rows being shown.
        LinearLayout container = findViewById(R.id.phoneRowsContainer);
        container.removeAllViews();
        contactNumbers.clear();
        for (PhoneRow row : rows) {
            View item = getLayoutInflater().inflate(R.layout.item_phone_row, container, false);
            TextView label = item.findViewById(R.id.tvPhoneLabel);
            TextView numberView = item.findViewById(R.id.tvPhoneNumber);
            label.setText(row.label);
            numberView.setText(PhoneNumberFormatter.formatAsDialed(row.number));
            ImageButton btnCall = item.findViewById(R.id.btnPhoneCall);
            // Each row dials its own raw number, not the formatted text shown beside it.
            btnCall.setOnClickListener(v -> placeCall(row.number));
            attachPressFeedback(btnCall);
            container.addView(item);
            // Duplicates are caught by exact string match only, so two numbers that differ only in
            // spacing both stay in contactNumbers.
            if (!contactNumbers.contains(row.number)) contactNumbers.add(row.number);
        }
        // The intent number goes first when no loaded row matches it exactly. For example, rows
        // [A, B] and intent number C give [C, A, B], so blocking prefers the number the screen was
        // opened with.
        if (number != null && !number.isEmpty() && !contactNumbers.contains(number)) {
            contactNumbers.add(0, number);
        }
    }

    private void renderServices(List<ServiceRow> rows) {
        LinearLayout card = findViewById(R.id.commCard);
        LinearLayout container = findViewById(R.id.commRowsContainer);
        container.removeAllViews();
        // An empty list, which the fallback path always passes, hides the whole card.
        if (rows.isEmpty()) {
            card.setVisibility(View.GONE);
            return;
        }
        card.setVisibility(View.VISIBLE);
        for (ServiceRow row : rows) {
            View item = getLayoutInflater().inflate(R.layout.item_comm_row, container, false);
            TextView nameView = item.findViewById(R.id.tvServiceName);
            TextView valueView = item.findViewById(R.id.tvServiceValue);
            ImageView iconView = item.findViewById(R.id.ivServiceIcon);
            nameView.setText(row.name);
            valueView.setText(row.value);
            // WhatsApp rows get the message icon and Telegram rows the send icon; loadAppIcon uses
            // the same pair as its fallback.
            iconView.setImageResource(row.isWhatsApp ? R.drawable.ic_message : R.drawable.ic_send);
            ImageButton btnOpen = item.findViewById(R.id.btnServiceOpen);
            btnOpen.setOnClickListener(v -> openService(row));
            attachPressFeedback(btnOpen);
            container.addView(item);
        }
    }

    // ---- Actions ----

    private void placeCall() {
        // The top call button dials only the intent number; with no intent number it does nothing,
        // even when phone rows have loaded.
        placeCall(number);
    }

    private void placeCall(String target) {
        if (target == null || target.isEmpty()) return;
        // Without the call permission the user gets only a toast and no call is attempted.
        if (!CallHelper.hasPermission(this)) {
            Toast.makeText(this, R.string.dialer_no_permission, Toast.LENGTH_SHORT).show();
            return;
        }
        // The default SIM is read from settings on every call. The call is placed first, then the
        // in-call screen opens with this contact's name and photo.
        int simId = new SettingsRepository(this).getDefaultSimId();
        CallHelper.placeCall(this, target, simId);
        CallHelper.openInCallScreen(this, target, name, photoUri);
    }

    private void sendMessage() {
        if (number == null || number.isEmpty()) return;
        // smsto: with ACTION_SENDTO so only messaging apps handle it, with the
        // number as recipient.
        Intent send = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
        // startActivity throws when no app handles the intent; that is caught and shown as a
        // toast.
        try {
            startActivity(send);
        } catch (Exception e) {
            Toast.makeText(this, R.string.incall_add_call_notice, Toast.LENGTH_SHORT).show();
        }
    }

    private void sendEmail() {
        if (emailAddress == null || emailAddress.isEmpty()) {
            Toast.makeText(this, R.string.cd_email_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        // The address is URI-encoded into a mailto: URI, and ACTION_SENDTO limits the choice to
        // email apps.
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(emailAddress)));
        try {
            startActivity(email);
        } catch (Exception e) {
            Toast.makeText(this, R.string.cd_email_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void openService(ServiceRow row) {
        Uri uri;
        if (row.isWhatsApp) {
            // The WhatsApp link's phone parameter is the normalized form of the stored value.
            uri = Uri.parse("https://api.whatsapp.com/send?phone="
                    + PhoneNumberFormatter.normalize(row.value));
        } else {
            String handle = row.value;
            // One leading @ is removed before the Telegram link is built.
            if (handle.startsWith("@")) handle = handle.substring(1);
            uri = Uri.parse("https://t.me/" + Uri.encode(handle));
            // The phone lookup replaces the handle link only when normalize returns the handle
            // unchanged and non-empty; otherwise the link built just above is kept.
            String digits = PhoneNumberFormatter.normalize(handle);
            if (digits.equals(handle) && !digits.isEmpty()) {
                // A purely numeric handle is resolved as a phone number.
                uri = Uri.parse("tg://resolve?phone=" + digits);
            }
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.cd_service_open_failed, row.name), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks WhatsApp and Telegram availability on the background executor,
     * then shows a bottom sheet listing only the available apps. Needs at
     * least 7 digits in the target number.
     */
    private void startVideoCall() {
        // Ignores the tap while an earlier check is still running, so fast taps never queue
        // overlapping sheets.
        if (videoCheckInProgress) return;
        String target = videoTargetNumber();
        String digits = digitsOnly(target);
        // Fewer than 7 digits stops here. For example, "+1 (555) 12" keeps only 1, 5, 5, 5, 1, 2,
        // which is 6 digits, so only a toast is shown.
        if (digits.length() < 7) {
            Toast.makeText(this, R.string.cd_video_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        videoCheckInProgress = true;
        executor.execute(() -> {
            // Both checks run one after the other on the executor, because they call
            // PackageManager and the contacts provider.
            boolean waAvailable = isServiceAvailable(PKG_WHATSAPP, PKG_WHATSAPP_BUSINESS, MIME_WHATSAPP, digits, true);
            boolean tgAvailable = isServiceAvailable(PKG_TELEGRAM, PKG_TELEGRAM_X, MIME_TELEGRAM, digits, false);
            mainHandler.post(() -> {
                videoCheckInProgress = false;
                if (!waAvailable && !tgAvailable) {
                    Toast.makeText(this, R.string.cd_video_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The sheet shows the formatted target, while the deep links use the bare digits.
                showVideoBottomSheet(waAvailable, tgAvailable, digits, PhoneNumberFormatter.formatAsDialed(target));
            });
        });
    }

    /**
     * True only if {@code packageName} (or {@code altPackageName}) is
     * installed, some app answers this contact's deep link, and this contact
     * has a data row of the given mimetype.
     */
    private boolean isServiceAvailable(String packageName, String altPackageName, String mimetype,
                                       String digits, boolean isWhatsApp) {
        // The cheapest test runs first; the provider query in hasServiceRow happens only if a
        // package is installed and the link resolves.
        if (findInstalledPackage(packageName, altPackageName) == null) return false;

        // digits holds only 0-9 after digitsOnly, so it is appended without encoding.
        Uri deepLink = Uri.parse((isWhatsApp ? "https://api.whatsapp.com/send?phone=" : "tg://resolve?phone=") + digits);
        Intent probe = new Intent(Intent.ACTION_VIEW, deepLink);
        // resolveActivity returns null when no activity matches the link, and the service then
        // counts as unavailable.
        if (probe.resolveActivity(getPackageManager()) == null) return false;

        return hasServiceRow(mimetype);
    }

    private boolean hasServiceRow(String mimetype) {
        // Checks the contact, not the digits: any row of the MIME type for this contact counts.
        // With no contact id the answer is false.
        if (contactId < 0) return false;
        boolean found = false;
        Cursor c = null;
        try {
            c = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data._ID},
                    ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{String.valueOf(contactId), mimetype},
                    null);
            // Only row ids are requested; finding at least one row is enough, and a failed query
            // reports false.
            if (c != null && c.getCount() > 0) found = true;
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return found;
    }

    /** The number the video-call sheet should target: prefer the {@code number} already on the intent, fall back to the top of the rendered phone list. */
    private String videoTargetNumber() {
        // Falls back to the first rendered row's displayed text, which is the formatted number;
        // the caller then strips it with digitsOnly.
        if (number != null && !number.isEmpty()) return number;
        LinearLayout container = findViewById(R.id.phoneRowsContainer);
        // Empty while loading is still running or when there are no rows, so startVideoCall shows
        // the unavailable toast.
        if (container == null || container.getChildCount() == 0) return "";
        View firstRow = container.getChildAt(0);
        TextView numberView = firstRow.findViewById(R.id.tvPhoneNumber);
        return numberView != null ? numberView.getText().toString() : "";
    }

    /**
     * Keeps only ASCII 0-9, so "+1 555-0100" becomes "15550100", dropping the plus sign and the
     * separators; null gives an empty string.
     */
    private String digitsOnly(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (ch >= '0' && ch <= '9') sb.append(ch);
        }
        return sb.toString();
    }

    private void showVideoBottomSheet(boolean waAvailable, boolean tgAvailable, String digits, String displayNumber) {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_video_call, null);
        dialog.setContentView(sheetView);
        // Material's own sheet container is looked up to apply the rounded background; if it is
        // not found, the default background stays.
        View sheetContainer = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheetContainer != null) sheetContainer.setBackgroundResource(R.drawable.bg_bottom_sheet);

        LinearLayout container = sheetView.findViewById(R.id.videoAppsContainer);
        // Telegram is added before WhatsApp, so it always appears first when both are available.
        if (tgAvailable) {
            // The package is looked up again on the main thread only to load its icon.
            String pkg = findInstalledPackage(PKG_TELEGRAM, PKG_TELEGRAM_X);
            container.addView(buildVideoAppRow(dialog, pkg, R.string.cd_telegram, digits, displayNumber, false));
        }
        if (waAvailable) {
            String pkg = findInstalledPackage(PKG_WHATSAPP, PKG_WHATSAPP_BUSINESS);
            container.addView(buildVideoAppRow(dialog, pkg, R.string.cd_whatsapp, digits, displayNumber, true));
        }

        dialog.show();
    }

    /**
     * Returns the first name that getPackageInfo finds installed, or null when it throws
     * NameNotFoundException for every name.
     */
    private String findInstalledPackage(String... packageNames) {
        for (String pkg : packageNames) {
            try {
                getPackageManager().getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }

    private View buildVideoAppRow(BottomSheetDialog dialog, String packageName, int nameRes,
                                  String digits, String displayNumber, boolean isWhatsApp) {
        // Inflated with no parent, so the row's root layout attributes are ignored and addView
        // applies the container's default layout params.
        View row = getLayoutInflater().inflate(R.layout.item_video_app_row, null);
        TextView nameView = row.findViewById(R.id.videoAppName);
        TextView numberView = row.findViewById(R.id.videoAppNumber);
        ImageView iconView = row.findViewById(R.id.videoAppIcon);
        nameView.setText(nameRes);
        numberView.setText(displayNumber);
        loadAppIcon(packageName, iconView, isWhatsApp);
        row.setOnClickListener(v -> {
            // The sheet is dismissed before the app launches, so it is gone when the user comes
            // back.
            dialog.dismiss();
            Uri deepLink = Uri.parse((isWhatsApp ? "https://api.whatsapp.com/send?phone=" : "tg://resolve?phone=") + digits);
            launchVideoTarget(new Intent(Intent.ACTION_VIEW, deepLink));
        });
        return row;
    }

    /** Loads the app's own launcher icon — not a bundled logo asset. */
    private void loadAppIcon(String packageName, ImageView target, boolean isWhatsApp) {
        // Icons load on the executor and are set on the main thread. A package that cannot be
        // found gets the same fallback icons as the service rows.
        executor.execute(() -> {
            Drawable icon = null;
            try {
                icon = getPackageManager().getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            final Drawable finalIcon = icon;
            mainHandler.post(() -> {
                if (finalIcon != null) {
                    target.setImageDrawable(finalIcon);
                } else {
                    target.setImageResource(isWhatsApp ? R.drawable.ic_message : R.drawable.ic_send);
                }
            });
        });
    }

    /**
     * If no app accepts the deep link, the failure is shown as the video-unavailable toast.
     */
    private void launchVideoTarget(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.cd_video_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewContact() {
        if (contactId < 0) {
            Toast.makeText(this, R.string.cd_view_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The contact URI is Contacts.CONTENT_URI with the id appended, the same form used by
            // delete and edit.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.cd_view_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteContact() {
        if (contactId < 0) {
            Toast.makeText(this, R.string.cd_delete_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_DELETE,
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)));
            // The same URI is kept, with the contact item MIME type added so the intent matches
            // handlers that filter on that type.
            intent.setDataAndType(intent.getData(), ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.cd_delete_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the system contact editor for this contact, falling back to the
     * insert form pre-filled with this number.
     */
    private void editContact() {
        try {
            // Without a contact id there is no contact to edit, so the insert form opens instead.
            if (contactId < 0) throw new ActivityNotFoundException("No contact to edit");
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)));
            startActivity(intent);
        } catch (Exception e) {
            // No editor claims ACTION_EDIT: open the add-contact form instead,
            // pre-filled with this number.
            Intent insert = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            // The insert form is pre-filled with the intent number only.
            insert.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            try {
                startActivity(insert);
            } catch (Exception ignored) {
                Toast.makeText(this, R.string.incall_add_call_notice, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ---- Favorites (backed by the shared ContactRepository / Room) ----

    private void observeFavorite() {
        // With no id no observer is registered, so favorite stays false and the row keeps its
        // initial look.
        if (contactId < 0) return;
        // The observer is tied to this activity's lifecycle. A null entity means no favorite row
        // exists.
        repository.observeFavorite(contactId).observe(this, entity -> {
            favorite = entity != null;
            updateFavoriteUi();
        });
    }

    private void updateFavoriteUi() {
        favIcon.setImageResource(favorite ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
        favText.setText(favorite ? R.string.cd_unfavorite : R.string.cd_favorite);
    }

    private void toggleFavorite() {
        if (contactId < 0) return;
        // The new state is the opposite of the last value observed. The UI is not changed here; it
        // follows when LiveData reports the write.
        boolean next = !favorite;
        repository.setFavorite(contactId, name, number, photoUri, next);
        Toast.makeText(this, next ? R.string.cd_added_to_favorites : R.string.cd_removed_from_favorites,
                Toast.LENGTH_SHORT).show();
    }

    // ---- Block ----
    // Block state comes from BlockedNumberRepository's LiveData; blocking
    // requires the call screening role on Android 13+.

    private void observeBlockedNumbers() {
        // Each emission rebuilds the whole set, then refreshes the block row.
        blockedRepo.observeBlocked().observe(this, entries -> {
            blockedDigits.clear();
            if (entries != null) {
                for (BlockedNumberEntity e : entries) {
                    // Entries are stored as given; every lookup normalizes the number it checks
                    // first, so this set must already hold normalized forms.
                    blockedDigits.add(e.digits);
                }
            }
            updateBlockRow();
        });
    }

    private void updateBlockRow() {
        if (blockText == null || blockIcon == null) return;
        String primary = primaryBlockTarget();
        // Shows the state of the primary target only. With several numbers, the others' state
        // appears only in the chooser dialog.
        boolean blocked = !primary.isEmpty() && blockedDigits.contains(PhoneNumberFormatter.normalize(primary));
        blockText.setText(blocked ? R.string.cd_unblock_contact : R.string.cd_block_contact);
        blockIcon.setImageTintList(ColorStateList.valueOf(
                ContextCompat.getColor(this,
                        blocked ? R.color.missed_red : R.color.cd_icon)));
    }

    private String primaryBlockTarget() {
        if (number != null && !number.isEmpty()) return number;
        // contactNumbers is empty until renderPhones runs; the empty target makes the row read as
        // not blocked.
        return contactNumbers.isEmpty() ? "" : contactNumbers.get(0);
    }

    private void onBlockRowClick() {
        // Does nothing until phone rows have loaded, or when the contact has no number at all.
        if (contactNumbers.isEmpty()) return;
        if (contactNumbers.size() == 1) {
            toggleBlockNumber(contactNumbers.get(0));
            return;
        }
        String[] items = new String[contactNumbers.size()];
        for (int i = 0; i < contactNumbers.size(); i++) {
            String each = contactNumbers.get(i);
            String formatted = PhoneNumberFormatter.formatAsDialed(each);
            boolean alreadyBlocked = blockedDigits.contains(PhoneNumberFormatter.normalize(each));
            // Blocked numbers get the state hint; the array follows contactNumbers' order, so each
            // dialog position matches its number.
            items[i] = alreadyBlocked
                    ? getString(R.string.cd_block_state_hint, formatted, getString(R.string.cd_block_state_blocked))
                    : formatted;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.cd_choose_number_title)
                .setItems(items, (dialog, which) -> toggleBlockNumber(contactNumbers.get(which)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void toggleBlockNumber(String target) {
        if (target == null || target.isEmpty()) return;
        // Unblocking needs no role; only blocking goes through attemptBlock.
        if (blockedDigits.contains(PhoneNumberFormatter.normalize(target))) {
            blockedRepo.setBlocked(target, name, false);
            Toast.makeText(this, R.string.cd_contact_unblocked, Toast.LENGTH_SHORT).show();
            // blockedDigits has not changed yet at this point, so the row shows its old state
            // until the observer delivers the updated list.
            updateBlockRow();
        } else {
            attemptBlock(target);
        }
    }

    /**
     * Blocks the number directly if the call screening role is held;
     * otherwise explains the role first and remembers the number until the
     * role request returns. Unsupported below Android 13.
     */
    private void attemptBlock(String target) {
        // Below Android 13 blocking is not offered; the user sees only an explanation dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.cd_block_unsupported_title)
                    .setMessage(R.string.cd_block_unsupported_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        if (BlockedNumberRepository.holdsCallScreeningRole(this)) {
            blockedRepo.setBlocked(target, name, true);
            Toast.makeText(this, R.string.cd_contact_blocked, Toast.LENGTH_SHORT).show();
            updateBlockRow();
            return;
        }
        // The number is kept until the role result is known. Cancel clears it so a later resume
        // does not act on it.
        pendingBlockNumber = target;
        new AlertDialog.Builder(this)
                .setTitle(R.string.cd_block_role_title)
                .setMessage(R.string.cd_block_role_message)
                .setPositiveButton(R.string.cd_block_role_continue, (dialog, which) -> launchBlockingRoleRequest())
                .setNegativeButton(R.string.cancel, (dialog, which) -> pendingBlockNumber = null)
                .show();
    }

    /**
     * Only reached after the user taps Continue on {@link #attemptBlock}'s
     * explanation dialog.
     */
    private void launchBlockingRoleRequest() {
        // A null intent means the role cannot be requested, so the pending number is dropped.
        Intent intent = BlockedNumberRepository.createCallScreeningRoleIntent(this);
        if (intent == null) {
            pendingBlockNumber = null;
            Toast.makeText(this, R.string.cd_block_unsupported_title, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The result arrives in onActivityResult. Failing to launch clears the pending number
            // and shows the denial toast.
            startActivityForResult(intent, REQUEST_BLOCKING_ROLE);
        } catch (RuntimeException ex) {
            pendingBlockNumber = null;
            Toast.makeText(this, R.string.cd_block_role_denied, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored and the role is checked directly, so a grant counts whatever
        // resultCode says.
        if (requestCode == REQUEST_BLOCKING_ROLE) {
            completePendingBlockIfPossible();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also re-check on resume in case the activity result was not
        // delivered, so a pending block completes once the role is held.
        completePendingBlockIfPossible();
    }

    private void completePendingBlockIfPossible() {
        // Runs from both onActivityResult and onResume. The first run clears pendingBlockNumber in
        // either branch, so the block or the denial happens only once.
        if (pendingBlockNumber == null) return;
        String target = pendingBlockNumber;
        if (BlockedNumberRepository.holdsCallScreeningRole(this)) {
            pendingBlockNumber = null;
            blockedRepo.setBlocked(target, name, true);
            Toast.makeText(this, R.string.cd_contact_blocked, Toast.LENGTH_SHORT).show();
            updateBlockRow();
        } else {
            pendingBlockNumber = null;
            Toast.makeText(this, R.string.cd_block_role_denied, Toast.LENGTH_LONG).show();
        }
    }

    // ---- Motion (entrance animation + press feedback) ----

    private void animateEntrance() {
        // Start delays are staggered: the avatar starts at 40 ms and the actions card at 680 ms.
        // Each animation lasts 320 ms, so the last one ends at 1000 ms.
        animateIn(R.id.avatarWrap, 40);
        animateIn(R.id.detailsName, 160);
        animateIn(R.id.detailsNumber, 260);
        animateIn(R.id.quickActionsRow, 380);
        animateIn(R.id.phoneCard, 580);
        animateIn(R.id.actionsCard, 680);
    }

    private void animateIn(int viewId, long delayMs) {
        View view = findViewById(viewId);
        if (view == null) return;
        // Each view starts transparent and 24 px lower, then fades and slides into place. Views
        // that are not found are skipped.
        view.setAlpha(0f);
        view.setTranslationY(24f);
        view.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(delayMs)
                .setDuration(320)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    private void attachPressFeedback(View view) {
        // Returning false lets the click listener still fire. On press the view shrinks to 0.92
        // over 80 ms, and on release or cancel it returns to full size over 140 ms.
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(80).start();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
            }
            return false;
        });
    }
}
