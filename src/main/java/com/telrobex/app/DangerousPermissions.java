/*
 * Tracks the runtime grant state of four dangerous permissions in two static maps, one keyed by
 * request code and one by permission name, which share the same Permission objects. init must run
 * first: it stores the context and fills both maps with each permission's current grant state.
 * request and requestAll start the system prompt and mark entries as requested.
 * onRequestPermissionsResult must be fed the activity's permission callback; it writes grant
 * results back into the shared objects, so later get calls answer from the cache without asking
 * the system again.
 */
package com.telrobex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.telrobex.JniApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helper class that handles processing run-time permission checks for Android 6.0+
 * 1) A call to DangerousPermissions#init once indicates what permissions
 *    to look for. This immediately checks if we have permission from the
 *    user or not.
 * 2) A call to DangerousPermissions#request will kick off the android
 *    permission request process if the permission hasn't already been
 *    granted or requested, showing the rationale first when android asks for it.
 * 3) All requests are processed in DangerousPermissions#onRequestPermissionsResult
 *    These results are cached off to make checking for a permission quick later.
 */
public class DangerousPermissions{
    /**
     * Request codes passed to requestPermissions and echoed back in the result callback; all but
     * REQUEST_ALL are also keys of the permissions map, while REQUEST_ALL only marks a batch
     * request from requestAll.
     */
    public static class Codes {
        public static final int GET_ACCOUNTS = 1;
        public static final int ACCESS_FINE_LOCATION = 2;
        public static final int READ_PHONE_STATE = 3;
        public static final int WRITE_EXTERNAL_STORAGE = 4;
        public static final int REQUEST_ALL = 5;
    }

    /**
     * Mutable cached state for one permission: allowed is the last known grant state, and
     * requested stops request from prompting for it a second time.
     */
    public static class Permission{
        public String name;
        public boolean allowed;
        public boolean requested;
        public String title;
        public String rationale;
    }


    /**
     * Both maps stay null until init runs, so get and request throw NullPointerException before
     * then.
     */
    static HashMap<Integer, Permission> permissions;
    static HashMap<String, Permission> permissionsByString;
    static Context context;

    /**
     * Returns null for REQUEST_ALL or any code that init did not register.
     */
    public static Permission get(int id){ return permissions.get(id); }

    public static void init(Context appContext){
        context = appContext;
        // The maps are built only once, so a later init call only swaps the context and does not
        // re-check grant states.
        if(permissions == null) {
            permissions = new HashMap<Integer, Permission>();
            permissionsByString = new HashMap<String, Permission>();
            addPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, Codes.ACCESS_FINE_LOCATION, "Use location services", "To grant hometown bonus based on in-game location.");
            addPermission(android.Manifest.permission.GET_ACCOUNTS, Codes.GET_ACCOUNTS, "Read accounts on Device", "Pls.");
            addPermission(android.Manifest.permission.READ_PHONE_STATE, Codes.READ_PHONE_STATE, "", "");
            addPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Codes.WRITE_EXTERNAL_STORAGE, "Write to a local file", "To save game data locally. (Improves load times)");
        }
    }

    /**
     * Only init calls this, after context is set; a repeated code or name would replace the
     * earlier entry in that map.
     */
    static void addPermission(String name, int code, String title, String rationale){
        Permission p = new Permission();
        p.name = name;
        p.title = title;
        p.rationale = rationale;

        // always allowed up to lollipop mr1: android versions up to this one do not require run-time permissions
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
            p.allowed = ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
            // requested starts equal to allowed, so a permission already granted counts as asked
            // and request returns false for it, while a denied one stays open for exactly one
            // prompt.
            p.requested = p.allowed;
        }else{
            p.requested = true;
            p.allowed = true;
        }
        permissions.put(code, p);
        permissionsByString.put(name, p);
    }

    /**
     * Returns true only when it started a prompt, either directly or behind a rationale dialog; in
     * the dialog case requestPermissions runs only when OK is pressed.
     */
    public static boolean request(int code, final Activity currentActivity){
        Permission p = permissions.get(code);

        // successfully requested
        if(p != null && !p.allowed && !p.requested){
            // Set before any prompt or dialog appears, so a second call made while either is open
            // returns false.
            p.requested = true;

            final String[] permissionRequests = new String[]{ p.name };

            // show a rationale
            if(ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, p.name)){
                // The rationale dialog uses the title and text given to addPermission.
                AlertDialog.Builder b = new AlertDialog.Builder(currentActivity);
                b.setMessage(p.rationale);
                b.setTitle(p.title);
                b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(currentActivity, permissionRequests, code);
                    }
                });
                b.show();
            }else{
                ActivityCompat.requestPermissions(currentActivity, permissionRequests, code);
            }
            return true;
        }
        return false; // unknown, already allowed or already requested
    }

    /**
     * Batch results are matched by name, because requestAll sends only the names not yet allowed,
     * so index i does not map to a fixed code; single results are matched by request code.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        JniApp.log("onRequestPermissionsResult()");
        JniApp.log("permsRequestCode: " + requestCode);
        JniApp.log("Codes.REQUEST_ALL: " + Codes.REQUEST_ALL);

        if(requestCode == Codes.REQUEST_ALL){
            JniApp.log("handling response from DangerousPermissions.requestAll()");
            for(int i = 0; i < permissions.length; i++){
                JniApp.log("trying to handle response for " + permissions[i]);
                Permission p = permissionsByString.get(permissions[i]);
                if(p != null) {
                    JniApp.log("found a permission name " + permissions[i]);
                    p.allowed = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    JniApp.log("permission is now allowed? " + p.allowed);
                }
            }
            return;
        }

        // Qualified with the class name because the permissions parameter hides the static map.
        Permission p = DangerousPermissions.permissions.get(requestCode);
        if(p == null)
            return;

        // request asks for one permission at a time, so only the first result is read.
        p.allowed = grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Collects the four permissions that are not yet allowed, marks all four as requested, and
     * asks for the missing ones in one prompt with code REQUEST_ALL. For example, if only location
     * is granted, the other three are asked together. Returns false when nothing is missing or
     * when an exception was caught.
     */
    public static boolean requestAll(Activity currentActivity){
        try {
            int[] permissionsList = new int[] { Codes.GET_ACCOUNTS,
                                                Codes.ACCESS_FINE_LOCATION,
                                                Codes.READ_PHONE_STATE,
                                                Codes.WRITE_EXTERNAL_STORAGE };
            List<String> permissionsNotAllowed = new ArrayList<String>();
            for (int perm : permissionsList) {
                Permission p = DangerousPermissions.permissions.get(perm);
                // If init has not run, the null map throws here, and the catch below logs it and
                // returns false.
                if (!p.allowed)
                    permissionsNotAllowed.add(p.name);
                p.requested = true; // every permission counts as requested from here on
            }

            // nothing to request here!
            if (permissionsNotAllowed.size() == 0) return false;

            ActivityCompat.requestPermissions(currentActivity, permissionsNotAllowed
                                                                    .toArray(new String[permissionsNotAllowed.size()]),
                                                                     Codes.REQUEST_ALL);
            return true;
        }catch(Exception e) {
            JniApp.warn("----------------------------------------------------");
            JniApp.warn("Exception while connecting to google play services");
            JniApp.warn(e.getMessage());
            JniApp.warn("----------------------------------------------------");
            return false;
        }
    }
}
