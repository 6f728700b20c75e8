package com.E.L.I.lab.dev3939.andapps101;

import android.content.Context;

import java.util.Arrays;

public class AppUtils {

    /**
     * The string resource id of the application's label (0 when it has none).
     */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given id, or the application's label when the id is not a resource.
     */
    public static String getAppName(Context context, int id) {
        if (id > 0) {
            return context.getString(id);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * The position of a screen's class name in R.array.app_screen_classes, or -1.
     */
    public static int getActivityIndex(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.app_screen_classes)).indexOf(className);
    }

    /**
     * The title of the screen at that position (string SimpleName_activity_title), or the app name
     * when the position or the title is unknown.
     */
    public static String getActivityName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.app_screen_classes);
        if (index >= 0 && index < classNames.length) {
            String simpleName = classNames[index].substring(classNames[index].lastIndexOf('.') + 1);
            int titleId = context.getResources().getIdentifier(simpleName + "_activity_title", "string",
                    context.getPackageName());
            if (titleId != 0) {
                return context.getString(titleId);
            }
        }
        return getAppName(context, getAppNameId(context));
    }
}
