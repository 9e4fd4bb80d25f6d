/*
 * Handles the status broadcast from a package install session. Success and failure are only
 * logged. A pending-user-action status launches the system confirmation screen carried in the
 * broadcast. When the status extra is absent it defaults to -999, which matches neither pending
 * nor success, so it takes the failure branch.
 */
package com.allenia.vektorvpn;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

public final class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra("android.content.pm.extra.STATUS", -999);
        String statusMessage = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
        Log.i("VektorUpdate", "результат установки: status=" + status + " msg=" + statusMessage);
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            if (status != PackageInstaller.STATUS_SUCCESS) {
                Log.e("VektorUpdate", "установка не удалась: " + statusMessage);
                return;
            }
            Log.i("VektorUpdate", "APK успешно установлен");
            return;
        }
        Intent confirmIntent = intent.getParcelableExtra("android.intent.extra.INTENT");
        if (confirmIntent != null) {
            ComponentName target = confirmIntent.resolveActivity(context.getPackageManager());
            // A confirmation intent that resolves to an activity inside this app's own package is
            // logged and refused instead of started. An intent that resolves to nothing passes
            // this check.
            if (target != null && context.getPackageName().equals(target.getPackageName())) {
                Log.e("VektorUpdate", "неожиданный получатель подтверждения: " + target.flattenToShortString());
                return;
            }
            // URI grant flags are stripped so that starting the intent hands on no URI
            // permissions. NEW_TASK is needed because a receiver's context is not an activity.
            confirmIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(confirmIntent);
        }
    }
}
