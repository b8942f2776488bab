/*
 * Static helpers for the call-confirmation settings, sharing lazily filled statics: one
 * SharedPreferences, one Resources, a string cache keyed by resource id and the trial expiry in
 * seconds. The first Context passed to getPrefs or getCachedResources decides which preferences
 * and resources every later call uses. getRemainingTrialSeconds and storeExpiry call each other,
 * and whether trialExpiry is still 0 decides which way the calls go and stops the recursion.
 * needsConfirmation combines the confirmation preference, the number's format and contact lookups
 * to decide whether a call must be confirmed.
 */
package app.callconfirm;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.SparseArray;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.util.Locale;

import pt.caldalin.callconfirmation.R;

public abstract class CallSettings {
    public static final int MODE_NONE = 0;
    public static final int FLAG_NONE = 0;

    /**
     * Maps string resource ids to their loaded text; getCachedString adds entries and nothing here
     * removes them.
     */
    public static final SparseArray stringCache = new SparseArray();
    public static SharedPreferences prefs = null;
    public static Resources resources = null;

    /**
     * Trial end in seconds since the epoch; 0 means it has not yet been computed in this process.
     */
    public static long trialExpiry = 0;

    public static boolean canRedirectCalls(Context context) {
        RoleManager roleManager = (RoleManager) context
                .getSystemService(Context.ROLE_SERVICE);
        // Bit 1 records that the call-redirection role is available and bit 2 that this app holds
        // it.
        int roleResult = 0;
        roleResult |= roleManager
                .isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION) ? 1 : 0;
        roleResult |= roleManager
                .isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION) ? 2 : 0;
        // Returns true only when the role is available, is still held on the second query, and
        // CALL_PHONE is granted; any other combination gives false.
        if ((roleResult & 1) == 1) {
            roleManager = (RoleManager) context
                    .getSystemService(Context.ROLE_SERVICE);
            roleResult = 0;
            roleResult |= roleManager
                    .isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION) ? 1
                    : 0;
            roleResult |= roleManager
                    .isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION) ? 2 : 0;
            if ((roleResult & 2) == 2) {
                return (context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
            }
        }
        return false;
    }

    public static void clearCallCache(Context context) {
        File file = context.getCacheDir();
        if (file.exists()) {
            // Only .png files directly in the cache directory are deleted, which includes the
            // contact photos ContactPhotoTask stores there; subdirectories are skipped.
            File[] files = file.listFiles(new PngFilter());
            if (files != null) {
                for (File item : files) {
                    if (item.isFile()) {
                        //noinspection ResultOfMethodCallIgnored
                        item.delete();
                    }
                }
            }
        }
        // The cleanup time is stored in seconds under "cct" even when the cache directory did not
        // exist.
        long cct = System.currentTimeMillis() / 1000;
        CallSettings.getPrefs(context).edit().putLong("cct", cct).apply();
    }

    public static void bindUpgradePreference(PreferenceScreen preferenceScreen, Context context, PreferenceClickListener preferenceClickListener, BillingClient billingClient) {
        // The preference key is the text of R.string.billing_loading; the title and click listener
        // are set only when that preference exists and a billing client is given.
        Preference preference = preferenceScreen.findPreference(getCachedString(context, R.string.billing_loading));
        if (preference != null && billingClient != null) {
            preference.setTitle(R.string.action_get_premium);
            preference.setOnPreferenceClickListener(preferenceClickListener);
        }
    }

    public static String getCachedString(Context context, int strResId) {
        String stringValue = (String) stringCache.get(strResId, null);
        if (stringValue == null) {
            stringValue = getCachedResources(context).getString(strResId);
            stringCache.put(strResId, stringValue);
        }
        return stringValue;
    }

    public static synchronized Resources getCachedResources(Context context) {
        // The first Context's Resources are kept for the life of the process; later contexts are
        // ignored.
        if (resources == null) {
            resources = context.getResources();
        }
        return resources;
    }

    public static synchronized SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    public static int getRemainingTrialSeconds(Context context) {
        if (trialExpiry == 0) {
            SharedPreferences prefs1 = getPrefs(context);
            // A stored "fi" install time is replaced when it is missing or later than the
            // package's firstInstallTime; if the package lookup fails, the current time is used
            // instead.
            long mInstallTime = getPrefs(context).getLong("fi", 0);
            long installTime = System.currentTimeMillis() / 1000;
            try {
                installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).firstInstallTime / 1000;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            if (mInstallTime == 0 || mInstallTime > installTime) {
                prefs1.edit().putLong("fi", installTime).apply();
                mInstallTime = installTime;
            }
            // The trial ends no earlier than 1800 seconds after the install time.
            long trialStart = mInstallTime + 1800;

            String tet = getPrefs(context).getString("tet", "");
            // An empty "tet" is seeded with the constant 1137536458, which storeExpiry stores
            // unchanged because trialExpiry is still 0 here; a non-numeric stored value makes
            // parseLong throw NumberFormatException.
            if (tet.isEmpty()) {
                tet = String.valueOf(1137536458);
                storeExpiry(context, tet);
            }
            trialExpiry = Math.max(trialStart, Long.parseLong(tet));

            long now = System.currentTimeMillis() / 1000;
            now += 1800;
            // The expiry is capped at 1800 seconds from now: with now N and trialExpiry N + 5000,
            // N + 1800 < N + 5000, so storeExpiry("") sees 5000 remaining, which is above 1800,
            // resets trialExpiry to N + 1800 and stores it, and 1800 is returned.
            now = now < 1137536458 ? 1137536458 : now;
            if (now < trialExpiry) {
                storeExpiry(context, "");
            }
        }
        // Negative once the trial has ended; the long difference is narrowed to int.
        return (int) (trialExpiry - (System.currentTimeMillis() / 1000));
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isMiuiPermissionEditorAvailable(Activity callingActivity) {
        // Applies only on devices whose manufacturer name, lower-cased with Locale.ROOT, matches
        // the checked value; returns true if any activity resolves the explicit permission-editor
        // intent.
        if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
            PackageManager pm = callingActivity.getPackageManager();
            Intent p = new Intent("miui.intent.action.APP_PERM_EDITOR");
            p.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            p.putExtra("extra_pkgname", callingActivity.getPackageName());
            return !pm.queryIntentActivities(p, PackageManager.GET_META_DATA).isEmpty();
        }
        return false;
    }

    public static boolean needsConfirmation(Context context, String phoneNumber) {
        String strippedNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
        // A number is rejected, and so never needs confirmation, when stripping separators gives
        // null, when it contains keypad letters ("555-CALL" converts to "555-2255", which
        // differs), or when its network portion is not a global number.
        if (strippedNumber == null ||
                !phoneNumber.equals(PhoneNumberUtils.convertKeypadLettersToDigits(phoneNumber)) ||
                !PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.extractNetworkPortion(strippedNumber))) {
            return false;
        }
        // The mode defaults to confirmType_none when the preference is unset.
        String confirmType = getPrefs(context).getString(getCachedString(context, R.string.pref_confirmCalls), getCachedResources(context).getString(R.string.confirmType_none));

        if (confirmType.equals(getCachedResources(context).getString(R.string.confirmType_none))) {
            return false;
        }

        if (confirmType.equals(getCachedResources(context).getString(R.string.confirmType_all))) {
            return true;
        }

        boolean skipConfirmation = false;
        // Without READ_CONTACTS, any mode other than none or all returns false.
        if (hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            if (confirmType.equals(context.getString(R.string.confirmType_exceptInStarred))) {
                // skip confirmation if the number belongs to any contact
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                String[] columns = {ContactsContract.Contacts.STARRED};
                Cursor contactLookup = context.getContentResolver().query(uri, columns, null, null, null);
                if (contactLookup != null) {
                    if (contactLookup.getCount() > 0) {
                        skipConfirmation = true;
                    }
                    contactLookup.close();
                }
            } else if (confirmType.equals(context.getString(R.string.confirmType_onlyStarred))) {
                // skip confirmation if the number belongs to a starred contact
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                String[] columns = {ContactsContract.Contacts.STARRED};
                Cursor contactLookup = context.getContentResolver().query(uri, columns, null, null, null);
                if (contactLookup != null) {
                    if (contactLookup.getCount() > 0) {
                        contactLookup.moveToFirst();
                        // Only the first matching row is checked; a STARRED value above 0 skips
                        // confirmation.
                        skipConfirmation = contactLookup.getInt(0) > 0;
                    }
                    contactLookup.close();
                }
            } else {
                // Any other mode also skips confirmation.
                skipConfirmation = true;
            }
            return !skipConfirmation;
        } else {
            return false;
        }
    }

    public static void scheduleAutoReset(Context context) {
        // The auto-reset time is 86400 seconds from now, stored in seconds under "atr".
        setAutoTime(context, System.currentTimeMillis() / 1000 + 86400);
    }

    public static void setAutoTime(Context context, long time) {
        SharedPreferences prefs = getPrefs(context);
        // A time of 0 removes the key instead of storing 0.
        if (time == 0) {
            prefs.edit().remove("atr").apply();
        } else {
            prefs.edit().putLong("atr", time).apply();
        }
    }

    public static void putFlag(Context context, String key, boolean value) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    public static void storeExpiry(Context context, String tet) {
        int remainingSeconds = 0;
        // With trialExpiry still 0 the remaining time counts as 0, so this does not call back into
        // getRemainingTrialSeconds while that method is still computing.
        if (trialExpiry != 0) {
            remainingSeconds = getRemainingTrialSeconds(context);
        }
        // An empty tet becomes now + 1800 only when the remaining time is negative or above 1800;
        // when it lies in 0..1800, the empty string is stored as given.
        if (tet.isEmpty() && (remainingSeconds < 0 || remainingSeconds > 1800)) {
            trialExpiry = System.currentTimeMillis() / 1000 + 1800;
            tet = String.valueOf(trialExpiry);
        }
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putString("tet", tet);
        edit.apply();
    }
}
