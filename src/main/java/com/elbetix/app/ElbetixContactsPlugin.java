/*
 * Gives the web layer access to the device's contacts and a way to hand a contact to the system
 * Contacts app. access and requestAccess report the READ_CONTACTS state as granted and blocked
 * flags; requestAccess asks the user first through the "contacts" alias and answers in
 * accessCallback. list requires that permission, reads phone, email, organization and event rows
 * in one query on a background thread, and folds them into one JSON object per contact, with add
 * removing duplicate phones and emails. pickSystem and save need no permission: pickSystem reads
 * the single entry the user chooses in picked, and save prefills the Contacts app's insert screen.
 */
package com.elbetix.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
        name = "ElbetixContacts",
        permissions = {
                @Permission(
                        alias = "contacts",
                        strings = { Manifest.permission.READ_CONTACTS })
        })
public class ElbetixContactsPlugin extends Plugin {

    // Builds the {granted, blocked} pair from the current permission state, so every access method
    // answers in the same shape.
    private JSObject accessResult() {
        JSObject out = new JSObject();
        PermissionState state = getPermissionState("contacts");
        out.put("granted", state == PermissionState.GRANTED);
        // Android has no "permanently denied" flag: a DENIED state for which
        // no rationale should be shown is reported as blocked.
        Activity a = getActivity();
        // With no activity attached, blocked stays false, because the rationale check needs one.
        boolean blocked =
                state == PermissionState.DENIED
                        && a != null
                        && !a.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
        out.put("blocked", blocked);
        return out;
    }

    @PluginMethod
    public void access(PluginCall call) {
        call.resolve(accessResult());
    }

    @PluginMethod
    public void requestAccess(PluginCall call) {
        // An existing grant resolves at once without showing a permission dialog.
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            call.resolve(accessResult());
            return;
        }
        // Capacitor runs accessCallback with this same call once the user has answered the dialog.
        requestPermissionForAlias("contacts", call, "accessCallback");
    }

    @PermissionCallback
    private void accessCallback(PluginCall call) {
        // Resolves with whatever state the dialog left, so a refusal is reported as granted false
        // rather than as a rejection.
        call.resolve(accessResult());
    }

    @PluginMethod
    public void list(PluginCall call) {
        // list never asks for permission itself; the caller must have gone through requestAccess
        // first.
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            call.reject("Contacts access is needed", "NO_ACCESS");
            return;
        }
        // The query and the folding of rows run on a new thread, and the call is resolved or
        // rejected from there.
        new Thread(
                        () -> {
                            try {
                                ContentResolver resolver = getContext().getContentResolver();
                                // A LinkedHashMap keeps contacts in first-seen order, which
                                // follows the query's localized name sort, and it merges the
                                // several data rows of one contact id into one object.
                                Map<Long, JSObject> byId = new LinkedHashMap<>();
                                // The four placeholders are filled in order from args, limiting
                                // rows to the phone, email, organization and event kinds.
                                String sel =
                                        ContactsContract.Data.MIMETYPE
                                                + " IN (?, ?, ?, ?)";
                                String[] args = {
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                                    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
                                };
                                // The getters below read these columns by index 0 to 5, so this
                                // order must stay in step with them.
                                String[] proj = {
                                    ContactsContract.Data.CONTACT_ID,
                                    ContactsContract.Data.DISPLAY_NAME,
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.Data.DATA1,
                                    ContactsContract.Data.DATA2,
                                    ContactsContract.Data.DATA3
                                };
                                // try-with-resources closes the cursor even when a row throws; a
                                // null cursor just yields no contacts.
                                try (Cursor cur =
                                        resolver.query(
                                                ContactsContract.Data.CONTENT_URI,
                                                proj,
                                                sel,
                                                args,
                                                ContactsContract.Data.DISPLAY_NAME
                                                        + " COLLATE LOCALIZED ASC")) {
                                    if (cur != null) {
                                        while (cur.moveToNext()) {
                                            long id = cur.getLong(0);
                                            String name = cur.getString(1);
                                            String mime = cur.getString(2);
                                            String data1 = cur.getString(3);
                                            // Blank rows are skipped before any object is made, so
                                            // a contact whose rows are all blank never appears.
                                            if (data1 == null || data1.trim().isEmpty()) continue;
                                            // The first kept row of an id creates the object with
                                            // empty phone and email arrays and fixes its name.
                                            JSObject c = byId.get(id);
                                            if (c == null) {
                                                c = new JSObject();
                                                c.put("id", String.valueOf(id));
                                                c.put("name", name != null ? name : "");
                                                c.put("phones", new JSONArray());
                                                c.put("emails", new JSONArray());
                                                byId.put(id, c);
                                            }
                                            // A null type column becomes the custom type,
                                            // so the label comes from DATA3.
                                            add(c, mime, data1.trim(),
                                                    cur.isNull(4) ? ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM : cur.getInt(4),
                                                    cur.getString(5));
                                        }
                                    }
                                }
                                // Only contacts with a phone, an email or a birthday are returned;
                                // a contact with just an organization row is dropped.
                                JSArray contacts = new JSArray();
                                for (JSObject c : byId.values()) {
                                    boolean hasAny = c.getJSONArray("phones").length() > 0
                                            || c.getJSONArray("emails").length() > 0
                                            || c.has("birthday");
                                    if (hasAny) contacts.put(c);
                                }
                                JSObject out = new JSObject();
                                out.put("contacts", contacts);
                                call.resolve(out);
                            } catch (Exception e) {
                                // Any failure, including a JSON error from add, rejects with its
                                // message or a fixed fallback text.
                                call.reject(e.getMessage() != null ? e.getMessage() : "Could not read contacts");
                            }
                        })
                .start();
    }

    // Each row is routed by its MIME type: phones are deduped by digits, emails ignoring case, and
    // for birthday and organization the first row wins; other event types and rows match no branch
    // and change nothing.
    private void add(JSObject c, String mime, String data1, int type, String custom) throws Exception {
        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
            JSONArray phones = c.getJSONArray("phones");
            // The same number can appear more than once in different
            // formatting — dedupe by digits.
            String digits = digits(data1);
            // For example "+1 (555) 010-2000" and "+15550102000" both reduce to "+15550102000", so
            // the second row is dropped.
            for (int i = 0; i < phones.length(); i++) {
                if (digits(phones.getJSONObject(i).getString("number")).equals(digits)) return;
            }
            JSONObject p = new JSONObject();
            // The stored number keeps the trimmed formatting of the first row seen, not the digits
            // used for matching.
            p.put("number", data1);
            // getTypeLabel turns the type into a display label; for the custom type it uses the
            // DATA3 text passed as custom.
            p.put(
                    "label",
                    ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                    getContext().getResources(), type, custom)
                            .toString());
            phones.put(p);
        } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)) {
            JSONArray emails = c.getJSONArray("emails");
            for (int i = 0; i < emails.length(); i++) {
                // Addresses differing only in letter case count as the same, and the first
                // spelling is kept.
                if (emails.getJSONObject(i).getString("address").equalsIgnoreCase(data1)) return;
            }
            JSONObject e = new JSONObject();
            e.put("address", data1);
            e.put(
                    "label",
                    ContactsContract.CommonDataKinds.Email.getTypeLabel(
                                    getContext().getResources(), type, custom)
                            .toString());
            emails.put(e);
        } else if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mime)
                && type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
                && !c.has("birthday")) {
            // The birthday is stored as the raw DATA1 text, unparsed.
            c.put("birthday", data1);
        } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mime)
                && !c.has("org")) {
            // Only DATA1 is taken, and a later organization row for the same contact is ignored.
            c.put("org", data1);
        }
    }

    private static String digits(String number) {
        // Keeps digits and plus signs and strips everything else, so spaces, dashes and brackets
        // do not affect matching.
        return number.replaceAll("[^0-9+]", "");
    }

    // ---- Contact picker (no permission needed; the user grants access) ----

    /**
     * One-contact import via the system Contacts picker, which needs no
     * runtime permission — it is just an activity-result flow.
     */
    @PluginMethod
    public void pickSystem(PluginCall call) {
        // Picking from the phone data URI makes the user choose one phone entry, and the returned
        // URI points at that row.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        try {
            // Capacitor delivers the activity result to picked, found by this name, along with the
            // saved call.
            startActivityForResult(call, intent, "picked");
        } catch (ActivityNotFoundException e) {
            call.reject("This phone has no contacts app to pick from", "NO_PICKER");
        }
    }

    @ActivityCallback
    private void picked(PluginCall call, ActivityResult result) {
        // Without a call there is nobody to answer, so the result is dropped.
        if (call == null) return;
        JSObject out = new JSObject();
        Uri uri = result.getData() != null ? result.getData().getData() : null;
        // A cancel or a result with no URI resolves an empty object, so the caller checks for a
        // contact key instead of catching an error.
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            call.resolve(out); // cancelled picker -> empty result, no error
            return;
        }
        String[] proj = {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL
        };
        // Only the first row of the returned URI is read.
        try (Cursor cur = getContext().getContentResolver().query(uri, proj, null, null, null)) {
            if (cur != null && cur.moveToFirst()) {
                JSObject c = new JSObject();
                // The object matches list's contact shape without an id: one phone entry and an
                // empty email array.
                c.put("name", cur.getString(0) != null ? cur.getString(0) : "");
                JSONArray phones = new JSONArray();
                JSONObject p = new JSONObject();
                p.put("number", cur.getString(1));
                p.put(
                        "label",
                        ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                        getContext().getResources(),
                                        cur.isNull(2) ? ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM : cur.getInt(2),
                                        cur.getString(3))
                                .toString());
                phones.put(p);
                c.put("phones", phones);
                c.put("emails", new JSONArray());
                out.put("contact", c);
            }
        } catch (Exception e) {
            // Returning here keeps the call from being answered a second time by the resolve
            // below.
            call.reject(e.getMessage() != null ? e.getMessage() : "Could not read the contact");
            return;
        }
        // An empty cursor also ends here, resolving an empty object just like a cancel.
        call.resolve(out);
    }

    // ---- Save to the device's Contacts app (no Android write permission) ----

    /**
     * Opens the device's own Contacts app pre-filled with the given contact
     * (ACTION_INSERT). This needs no android.permission of its own — the
     * user confirms the save in the system app.
     */
    @PluginMethod
    public void save(PluginCall call) {
        try {
            // ACTION_INSERT with the raw contact type opens the Contacts app's new-contact screen
            // rather than writing a row directly.
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, call.getString("name", ""));
            String org = call.getString("org");
            // The company extra is added only when org was passed.
            if (org != null) intent.putExtra(ContactsContract.Intents.Insert.COMPANY, org);

            // Each phone and email becomes one ContentValues row in the Insert.DATA extra; phones
            // are always typed mobile and emails other.
            ArrayList<ContentValues> data = new ArrayList<>();
            JSArray phones = call.getArray("phones", new JSArray());
            for (int i = 0; i < phones.length(); i++) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                // A phone entry without a number throws here and ends in the generic rejection
                // below.
                row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phones.getJSONObject(i).getString("number"));
                row.put(
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                data.add(row);
            }
            JSArray emails = call.getArray("emails", new JSArray());
            for (int i = 0; i < emails.length(); i++) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Email.ADDRESS, emails.getJSONObject(i).getString("address"));
                row.put(
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
                data.add(row);
            }
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
            // The flag lets startActivity work from a context that may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            // Resolves as soon as the screen opens; whether the user then saves is not reported
            // back.
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("This phone has no contacts app to save to", "NO_CONTACTS_APP");
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "Could not open Contacts");
        }
    }
}
