package ru.melsatix.android.controller;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import ru.melsatix.android.model.ormlite.DatabaseHelper;
import ru.melsatix.android.model.utils.TasksUtils;

/**
 * The application Robolectric makes for each test in place of App (it takes "Test" + the manifest's
 * application class from the test class path). Robolectric ends every test's App with onTerminate and
 * makes the next one in the same process, which no device does: App.onTerminate would shut down App's
 * static daemon scheduler for good, and the DAOs of the closed database would stay in App's static
 * fields. This ends a test's App so that the next one starts as in a fresh process.
 */
public class TestApp extends App {

    @Override
    public void onTerminate() {
        OpenHelperManager.releaseHelper();
        try {
            for (Field field : App.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()))
                    continue;
                field.setAccessible(true);
                if (field.getName().equals("daemons"))
                    for (Object daemon : (List<?>) field.get(null))
                        ((TasksUtils.PapaDaemon) daemon).cancel(true);
                else if (field.getType() == Dao.class || field.getType() == DatabaseHelper.class)
                    field.set(null, null);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
