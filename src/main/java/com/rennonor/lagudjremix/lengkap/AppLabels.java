package com.rennonor.lagudjremix.lengkap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * The labels of the app's launcher screens, the names the app goes by.
 */
public class AppLabels {

    /**
     * @return The index of the calling screen among the launcher screens, 0 when it is none.
     */
    public static int getDefaultIndex(Context context) {
        List<ResolveInfo> launchers = getLaunchers(context);
        for (int i = 0; i < launchers.size(); i++) {
            if (launchers.get(i).activityInfo.name.equals(context.getClass().getName())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * @return The label of launcher screen index, or the app's label for an index out of range.
     */
    public static String getLabel(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> launchers = getLaunchers(context);
        if (index >= 0 && index < launchers.size()) {
            return launchers.get(index).loadLabel(packageManager).toString();
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }

    private static List<ResolveInfo> getLaunchers(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }
}
