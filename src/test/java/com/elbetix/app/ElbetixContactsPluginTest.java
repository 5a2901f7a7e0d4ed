/*
 * Tests the ElbetixContacts plugin against DeviceContacts, a content provider registered under the
 * contacts authority whose query returns whatever cursor a test stored for that exact URI. The
 * tests cover the permission flow (a first check, a denied request, then a granted one), how list
 * merges one contact's data rows, the system picker result for a single phone row, and save, which
 * opens the contact editor prefilled through an Insert intent.
 */
package com.elbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ElbetixContactsPluginTest {
  /** The device's contacts provider as a test fills it: a cursor per URI. */
  public static class DeviceContacts extends ContentProvider {
    /**
     * The map is static and keyed by exact URI; a URI with no entry makes query return null.
     */
    static final Map<Uri, Cursor> rows = new HashMap<>();
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows.get(uri); }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  private MainActivity app;

  @Before
  public void start() throws Exception {
    app = AppHost.start();
    // The provider is registered after the activity has started, and every plugin call in these
    // tests comes after this point.
    Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
  }

  @Test
  public void accessDeniedWithoutRationaleIsBlockedAndAGrantAnswersAtOnce() throws Exception {
    // With READ_CONTACTS not granted and no request made yet, access reports neither granted nor
    // blocked, and list is rejected with the code NO_ACCESS.
    assertEquals("{\"granted\":false,\"blocked\":false}", AppHost.resolved(app, "ElbetixContacts", "access", "{}").toString());
    assertEquals("NO_ACCESS", AppHost.rejected(app, "ElbetixContacts", "list", "{}").getString("code"));
    // requestAccess is posted without waiting because it answers only once a permission result
    // reaches the activity. The test waits for the request to be made and then feeds it a denial.
    String asked = AppHost.post(app, "ElbetixContacts", "requestAccess", "{}");
    ShadowActivity screen = shadowOf(app);
    AppHost.until(() -> screen.getLastRequestedPermission() != null);
    app.onRequestPermissionsResult(screen.getLastRequestedPermission().requestCode,
      new String[] { Manifest.permission.READ_CONTACTS }, new int[] { PackageManager.PERMISSION_DENIED });
    // A denial with no rationale to show answers blocked true.
    assertEquals("{\"granted\":false,\"blocked\":true}", AppHost.awaitSent(app, asked).getJSONObject("data").toString());
    shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    // Once the permission is held, a fresh requestAccess resolves granted without another
    // permission request.
    assertTrue(AppHost.resolved(app, "ElbetixContacts", "requestAccess", "{}").getBoolean("granted"));
  }

  @Test
  public void listMergesEachContactsRows() throws Exception {
    shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    // data2 is the ContactsContract type code and data3 the custom label for phone, email and
    // event rows.
    MatrixCursor data = new MatrixCursor(new String[] { "contact_id", "display_name", "mimetype", "data1", "data2", "data3" });
    // Contact 1's two phone rows differ only in formatting, and its two emails only in letter
    // case. The expected result keeps only the first of each: phone type 2 gives the label Mobile,
    // and the type-0 email keeps its custom label Work.
    data.addRow(new Object[] { 1, "Ann", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1 555-0100", 2, null });
    data.addRow(new Object[] { 1, "Ann", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+15550100", 1, null });
    data.addRow(new Object[] { 1, "Ann", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "Ann@x.org", 0, "Work" });
    data.addRow(new Object[] { 1, "Ann", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ann@X.org", 1, null });
    // Type 3 events are birthdays, and of the two only the first one read is kept.
    data.addRow(new Object[] { 1, "Ann", CommonDataKinds.Event.CONTENT_ITEM_TYPE, "1990-01-02", 3, null });
    data.addRow(new Object[] { 1, "Ann", CommonDataKinds.Event.CONTENT_ITEM_TYPE, "1991-03-04", 3, null });
    data.addRow(new Object[] { 1, "Ann", CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Acme", null, null });
    // Contact 2 has only an organisation row and contact 3 only a blank phone number, and neither
    // appears in the expected list.
    data.addRow(new Object[] { 2, "Bo", CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Only org", null, null });
    data.addRow(new Object[] { 3, "Cy", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, " ", 2, null });
    DeviceContacts.rows.put(ContactsContract.Data.CONTENT_URI, data);
    assertEquals(new JSONObject("{contacts: [{id: '1', name: 'Ann', phones: [{number: '+1 555-0100', label: 'Mobile'}],"
      + " emails: [{address: 'Ann@x.org', label: 'Work'}], birthday: '1990-01-02', org: 'Acme'}]}").toString(),
      AppHost.resolved(app, "ElbetixContacts", "list", "{}").toString());
  }

  /**
   * Posts pickSystem and waits until it has started an ACTION_PICK activity for result. It then
   * hands that activity the given result code and data, and waits for the answer tied to this
   * call.
   */
  private JSONObject pick(int result, Intent data) throws Exception {
    String id = AppHost.post(app, "ElbetixContacts", "pickSystem", "{}");
    ShadowActivity screen = shadowOf(app);
    AppHost.until(() -> screen.peekNextStartedActivityForResult() != null);
    Intent picker = screen.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, picker.getAction());
    screen.receiveResult(picker, result, data);
    return AppHost.awaitSent(app, id).getJSONObject("data");
  }

  @Test
  public void pickResolvesThePickedPhoneAndSaveOpensThePrefilledEditor() throws Exception {
    // A cancelled pick resolves without a contact instead of rejecting.
    assertFalse(pick(Activity.RESULT_CANCELED, null).has("contact"));
    Uri row = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "5");
    MatrixCursor phone = new MatrixCursor(new String[] { "display_name", "data1", "data2", "data3" });
    // Type 0 is the custom type, so the phone keeps its own label Boat.
    phone.addRow(new Object[] { "Ann", "+1 555-0100", 0, "Boat" });
    DeviceContacts.rows.put(row, phone);
    assertEquals(new JSONObject("{name: 'Ann', phones: [{number: '+1 555-0100', label: 'Boat'}], emails: []}").toString(),
      pick(Activity.RESULT_OK, new Intent().setData(row)).getJSONObject("contact").toString());

    // The phone row comes before the email row in the Insert.DATA list, and the index checks below
    // depend on that order.
    AppHost.resolved(app, "ElbetixContacts", "save", "{name: 'Ann', org: 'Acme', phones: [{number: '123'}], emails: [{address: 'a@x.org'}]}");
    Intent editor = shadowOf(app.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSERT, editor.getAction());
    assertEquals("Ann", editor.getStringExtra(ContactsContract.Intents.Insert.NAME));
    assertEquals("Acme", editor.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
    java.util.ArrayList<ContentValues> rows = editor.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
    assertEquals("123", rows.get(0).getAsString(CommonDataKinds.Phone.NUMBER));
    assertEquals("a@x.org", rows.get(1).getAsString(CommonDataKinds.Email.ADDRESS));
  }
}
