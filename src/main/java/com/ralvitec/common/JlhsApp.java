package com.ralvitec.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;

/**
 * The application: holds the save folder and the open screens, loads OpenCV and starts MainService.
 */
public class JlhsApp extends Application {
    private static JlhsApp instance;
    /**
     * The app's files folder, ending in "/"; answer-card pages go under its homework/ folder.
     */
    public static String savePath;
    public static ArrayList<Activity> activityList = new ArrayList<>();
    private static boolean foreground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            dir = getFilesDir();
        }
        savePath = dir.getAbsolutePath() + "/";
        new File(savePath + "homework/").mkdirs();
        nu.pattern.OpenCV.loadLocally();
        startService(new Intent(this, MainService.class));
    }

    public static JlhsApp getApplication() {
        return instance;
    }

    public static synchronized void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * The newest open screen of the given class, or null.
     */
    public static synchronized <T extends Activity> T getActivity(Class<T> cls) {
        for (int i = activityList.size() - 1; i >= 0; i--) {
            Activity activity = activityList.get(i);
            if (activity.isDestroyed()) {
                activityList.remove(i);
            } else if (cls.isInstance(activity)) {
                return cls.cast(activity);
            }
        }
        return null;
    }

    public static synchronized void atomicSetForeground(boolean isForeground) {
        foreground = isForeground;
    }

}
