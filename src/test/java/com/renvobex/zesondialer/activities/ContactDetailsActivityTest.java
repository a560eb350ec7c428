/*
 * Contact details (J11) for a contact read from the contacts stand-in: phone rows with their type
 * labels and call buttons, email, message, WhatsApp/Telegram rows, the video sheet, the favorite
 * toggle through Room, the system view/edit/delete intents and blocking on SDK 35 with and without
 * the call-screening role.
 */
package com.renvobex.zesondialer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.TestHost;
import com.renvobex.zesondialer.repository.BlockedNumberRepository;
import com.renvobex.zesondialer.repository.ContactRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * setUp gives Zed two phone rows (MOBILE from addContact and WORK as TYPE_WORK), one email row,
 * and WhatsApp and Telegram data rows, and it registers one SIM. open starts the activity and
 * waits until the phone-rows container holds the expected number of children, which marks the end
 * of the background load. click runs one click, drains the main looper and returns the activity it
 * started. Favorite and blocked state are read from Room on a worker thread through inRoom. Tests
 * that need a contact with no email and a single number add Bob instead.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsActivityTest {

    /**
     * Two different numbers let each call button, and each blocking choice, be told apart by the
     * number it acts on.
     */
    private static final String MOBILE = "+12125550177";
    private static final String WORK = "+12125550188";

    private long zedId;

    @Before
    public void setUp() {
        TestHost.start();
        TestHost.addSim(1, 0);
        // The id is kept so that every later data row inserted through insert is attached to Zed.
        zedId = TestHost.addContact("Zed", MOBILE);
        insert(Phone.CONTENT_URI, Phone.NUMBER, WORK, Phone.TYPE, Phone.TYPE_WORK);
        insert(Email.CONTENT_URI, Email.ADDRESS, "zed@example.com");
        // DATA1 holds a phone number for the WhatsApp row and a username for the Telegram row.
        // These are the values the service links are built from.
        insert(Data.CONTENT_URI, Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.whatsapp.profile",
                Data.DATA1, MOBILE);
        insert(Data.CONTENT_URI, Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.telegram.messenger",
                Data.DATA1, "@zed");
    }

    /** Inserts a data row of Zed from column/value pairs. */
    private void insert(Uri uri, Object... pairs) {
        // pairs must alternate column name and value. An odd count fails on pairs[i + 1], and
        // every value is stored in its string form.
        ContentValues row = new ContentValues();
        row.put(Data.CONTACT_ID, zedId);
        for (int i = 0; i < pairs.length; i += 2) {
            row.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        TestHost.app().getContentResolver().insert(uri, row);
    }

    private static Activity open(long id, String name, String number, int phoneRows) {
        Intent intent = new Intent(TestHost.app(), ContactDetailsActivity.class)
                .putExtra(ContactDetailsActivity.EXTRA_CONTACT_ID, id)
                .putExtra(ContactDetailsActivity.EXTRA_NAME, name)
                .putExtra(ContactDetailsActivity.EXTRA_NUMBER, number);
        Activity activity = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        ViewGroup rows = activity.findViewById(R.id.phoneRowsContainer);
        // waitFor gives up after five seconds, so a wrong phoneRows count fails the test here and
        // not at a later assertion.
        TestHost.waitFor(() -> rows.getChildCount() == phoneRows);
        return activity;
    }

    private Activity openZed() {
        // Zed has two rows in setUp: MOBILE and WORK.
        return open(zedId, "Zed", MOBILE, 2);
    }

    private static Intent click(Activity activity, View view) {
        view.performClick();
        // idle(0) runs only the tasks already posted to the main looper, without moving the clock.
        // The result is null if no activity was started.
        TestHost.idle(0);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs a Room read off the main thread, where Room allows it. */
    private static boolean inRoom(Callable<Boolean> read) throws Exception {
        // get blocks until the read finishes and wraps any failure in an ExecutionException, which
        // the test rethrows.
        return Executors.newSingleThreadExecutor().submit(read).get();
    }

    private static boolean blocked(String number) throws Exception {
        return inRoom(() -> new BlockedNumberRepository(TestHost.app()).isBlockedSync(number));
    }

    @Test
    public void phoneRowsShowTypeLabelsAndEachCallButtonCallsItsNumber() {
        Activity activity = openZed();
        ViewGroup rows = activity.findViewById(R.id.phoneRowsContainer);
        // Row labels follow the order in which the numbers were inserted and use the platform's
        // type label strings.
        assertEquals(activity.getString(Phone.getTypeLabelResource(Phone.TYPE_MOBILE)),
                text(rows.getChildAt(0), R.id.tvPhoneLabel));
        assertEquals(activity.getString(Phone.getTypeLabelResource(Phone.TYPE_WORK)),
                text(rows.getChildAt(1), R.id.tvPhoneLabel));

        ShadowTelecomManager telecom = shadowOf(TestHost.app().getSystemService(TelecomManager.class));
        // The WORK button is clicked first, then MOBILE, so getLastOutgoingCall changes between
        // the two checks and each button is shown to dial its own number.
        Intent inCall = click(activity, rows.getChildAt(1).findViewById(R.id.btnPhoneCall));
        assertEquals(WORK, telecom.getLastOutgoingCall().address.getSchemeSpecificPart());
        assertEquals(InCallActivity.class.getName(), inCall.getComponent().getClassName());
        click(activity, rows.getChildAt(0).findViewById(R.id.btnPhoneCall));
        assertEquals(MOBILE, telecom.getLastOutgoingCall().address.getSchemeSpecificPart());
    }

    @Test
    public void customTypeShowsItsOwnLabelUnlessBlank() {
        // Both custom rows are inserted before opening, so open waits for four rows. The blank
        // label must fall back to the platform's generic custom label.
        insert(Phone.CONTENT_URI, Phone.NUMBER, "555-0101", Phone.TYPE, Phone.TYPE_CUSTOM,
                Phone.LABEL, "Boat");
        insert(Phone.CONTENT_URI, Phone.NUMBER, "555-0102", Phone.TYPE, Phone.TYPE_CUSTOM,
                Phone.LABEL, "");
        ViewGroup rows = open(zedId, "Zed", MOBILE, 4).findViewById(R.id.phoneRowsContainer);
        assertEquals("Boat", text(rows.getChildAt(2), R.id.tvPhoneLabel));
        assertEquals(TestHost.app().getString(Phone.getTypeLabelResource(Phone.TYPE_CUSTOM)),
                text(rows.getChildAt(3), R.id.tvPhoneLabel));
    }

    @Test
    public void emailMessageAndServiceRowsSendTheirIntents() {
        Activity activity = openZed();
        Intent email = click(activity, activity.findViewById(R.id.btnEmail));
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The data string is decoded because the address may be percent-encoded in the Uri.
        assertEquals("mailto:zed@example.com", Uri.decode(email.getDataString()));
        Intent sms = click(activity, activity.findViewById(R.id.btnMessage));
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + MOBILE, Uri.decode(sms.getDataString()));

        ViewGroup services = activity.findViewById(R.id.commRowsContainer);
        // Only the WhatsApp and Telegram rows from setUp should appear here.
        assertEquals(2, services.getChildCount());
        List<String> links = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View row = services.getChildAt(i);
            Intent open = click(activity, row.findViewById(R.id.btnServiceOpen));
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            links.add(text(row, R.id.tvServiceName) + " " + open.getDataString());
        }
        // The WhatsApp link carries the stored number with its '+', and the Telegram link drops
        // the '@' from "@zed".
        assertEquals(List.of("WhatsApp https://api.whatsapp.com/send?phone=" + MOBILE,
                "Telegram https://t.me/zed"), links);
    }

    @Test
    public void withoutEmailOrVideoAppTheActionsSayUnavailable() {
        // Bob has no email row, so the email click shows the unavailable toast right away.
        long bob = TestHost.addContact("Bob", "555-0101");
        Activity activity = open(bob, "Bob", "555-0101", 1);
        activity.findViewById(R.id.btnEmail).performClick();
        assertEquals(activity.getString(R.string.cd_email_unavailable), ShadowToast.getTextOfLatestToast());

        activity = openZed();
        // Clears the earlier toast, so the count of one below counts only the toast from the video
        // click. That toast comes asynchronously, which is why the test waits for it.
        ShadowToast.reset();
        activity.findViewById(R.id.btnVideo).performClick();
        TestHost.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(activity.getString(R.string.cd_video_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoSheetListsAnInstalledAppWithADataRowAndOpensIt() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        whatsApp.applicationInfo = new ApplicationInfo();
        whatsApp.applicationInfo.packageName = "com.whatsapp";
        // The WhatsApp package is installed and a handler is registered for this exact link, which
        // has no '+' in the number. Together with Zed's WhatsApp data row, this is what lets the
        // sheet list the app.
        shadowOf(TestHost.app().getPackageManager()).installPackage(whatsApp);
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://api.whatsapp.com/send?phone=12125550177"));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.whatsapp";
        handler.activityInfo.name = "com.whatsapp.Conversation";
        shadowOf(TestHost.app().getPackageManager()).addResolveInfoForIntent(link, handler);

        Activity activity = openZed();
        activity.findViewById(R.id.btnVideo).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup apps = sheet.findViewById(R.id.videoAppsContainer);
        assertEquals(1, apps.getChildCount());
        assertEquals("WhatsApp", text(apps.getChildAt(0), R.id.videoAppName));

        // Clicking the app row should both close the sheet and start an intent with this link.
        Intent opened = click(activity, apps.getChildAt(0));
        assertFalse(sheet.isShowing());
        assertEquals(link.getDataString(), opened.getDataString());
    }

    @Test
    public void favoriteTogglesThroughRoomAndTheRowFollows() throws Exception {
        Activity activity = openZed();
        TextView favText = activity.findViewById(R.id.favText);
        ContactRepository repository = new ContactRepository(activity);
        // The toggle writes to Room off the main thread, so the test waits for the row text to
        // change before checking the stored flag.
        activity.findViewById(R.id.btnFavorite).performClick();
        TestHost.waitFor(() -> favText.getText().toString().equals(activity.getString(R.string.cd_unfavorite)));
        assertEquals(activity.getString(R.string.cd_added_to_favorites), ShadowToast.getTextOfLatestToast());
        assertTrue(inRoom(() -> repository.isFavorite(zedId)));

        activity.findViewById(R.id.btnFavorite).performClick();
        TestHost.waitFor(() -> favText.getText().toString().equals(activity.getString(R.string.cd_favorite)));
        assertFalse(inRoom(() -> repository.isFavorite(zedId)));
    }

    @Test
    public void viewEditAndDeleteSendTheSystemIntents() {
        Activity activity = openZed();
        // The view, edit and delete intents are all expected to point at Zed's contact URI, built
        // from the id.
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(zedId));
        Intent view = click(activity, activity.findViewById(R.id.btnViewContact));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(contact, view.getData());
        Intent edit = click(activity, activity.findViewById(R.id.btnEdit));
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(contact, edit.getData());
        Intent delete = click(activity, activity.findViewById(R.id.btnDelete));
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(contact, delete.getData());
        // Delete also sets the MIME type of a single contact.
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, delete.getType());

        // Opened with a number alone, edit opens the insert form with that number.
        Activity numberOnly = open(-1, null, "555-0199", 1);
        Intent insert = click(numberOnly, numberOnly.findViewById(R.id.btnEdit));
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("555-0199", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    /** Picks the chooser's item at position and returns the items the chooser listed. */
    private static List<String> choose(Activity activity, int position) {
        // With the screening role held, Block opens a list dialog with one item for each of the
        // contact's numbers. The items are read as strings before one is clicked.
        activity.findViewById(R.id.btnBlock).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = chooser.getListView();
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            listed.add(String.valueOf(items.getAdapter().getItem(i)));
        }
        // performItemClick calls the dialog's item listener as a tap would, here with no view.
        items.performItemClick(null, position, position);
        TestHost.idle(0);
        return listed;
    }

    @Test
    public void blockWithScreeningRoleBlocksTheChosenNumberAndUnblockRemovesIt() throws Exception {
        // The role is granted before the activity opens, so Block goes straight to the chooser.
        shadowOf(TestHost.app().getSystemService(RoleManager.class))
                .addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        Activity activity = openZed();
        TextView blockText = activity.findViewById(R.id.blockText);

        // Choosing item 0 blocks MOBILE alone, and WORK stays unblocked.
        List<String> listed = choose(activity, 0);
        assertEquals(2, listed.size());
        TestHost.waitFor(() -> blockText.getText().toString()
                .equals(activity.getString(R.string.cd_unblock_contact)));
        assertTrue(blocked(MOBILE));
        assertFalse(blocked(WORK));

        listed = choose(activity, 0);
        // Once MOBILE is blocked, its item carries the blocked-state text in parentheses and
        // WORK's item has none. Picking it again unblocks it.
        assertTrue(listed.get(0).endsWith("(" + activity.getString(R.string.cd_block_state_blocked) + ")"));
        assertFalse(listed.get(1).contains("("));
        TestHost.waitFor(() -> blockText.getText().toString()
                .equals(activity.getString(R.string.cd_block_contact)));
        assertFalse(blocked(MOBILE));
    }

    @Test
    public void blockWithoutScreeningRoleOffersTheRoleAndBlocksOnceGranted() throws Exception {
        long bob = TestHost.addContact("Bob", "555-0101");
        Activity activity = open(bob, "Bob", "555-0101", 1);
        activity.findViewById(R.id.btnBlock).performClick();
        AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        // Without the role, Block first shows an explanation dialog. Its positive button requests
        // the call-screening role through startActivityForResult, and nothing is blocked yet.
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(0);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ROLE_CALL_SCREENING, request.getStringExtra(Intent.EXTRA_ROLE_NAME));
        assertFalse(blocked("555-0101"));

        shadowOf(TestHost.app().getSystemService(RoleManager.class))
                .addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        // After the role is held and RESULT_OK arrives, Bob's only number is blocked without any
        // further tap.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        TextView blockText = activity.findViewById(R.id.blockText);
        TestHost.waitFor(() -> blockText.getText().toString()
                .equals(activity.getString(R.string.cd_unblock_contact)));
        assertTrue(blocked("555-0101"));
    }
}
