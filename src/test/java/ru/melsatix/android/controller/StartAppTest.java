package ru.melsatix.android.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.melsatix.android.AppTestBase;
import ru.melsatix.android.controller.activities.FirstNotTabletActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the app starts from the manifest's launcher activity, shows what's new once, then the home screen. */
public class StartAppTest extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherShowsWhatsNewThenOpensHome() throws Exception {
        Intent launch = App.getContext().getPackageManager().getLaunchIntentForPackage("ru.melsatix");
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> start = Robolectric.buildActivity(launcher, launch).setup();
        System.out.println("Start screen shows:\n" + textOf(start.get().getWindow().getDecorView()));

        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertTrue(whatsNew.isShowing());
        System.out.println("Dialog shows:\n" + textOf(whatsNew.getWindow().getDecorView()));
        whatsNew.cancel();

        Intent next = nextStarted();
        System.out.println("Next screen: " + next.getComponent().getClassName());
        assertEquals(FirstNotTabletActivity.class.getName(), next.getComponent().getClassName());
    }
}
