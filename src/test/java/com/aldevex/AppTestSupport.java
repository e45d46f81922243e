package com.aldevex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.util.MlsSwitchHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared by the tests that run the app against the stub server (port 18080, as res/values names it). */
final class AppTestSupport {
    private static final List<ActivityController<HsMapActivity>> maps = new ArrayList<>();

    private AppTestSupport() {
    }

    /** A map screen, which closeMaps closes: one left resumed would take a later test's events (PushEventBus). */
    static HsMapActivity openMap() {
        ActivityController<HsMapActivity> map = Robolectric.buildActivity(HsMapActivity.class).setup();
        maps.add(map);
        return map.get();
    }

    static void closeMaps() {
        maps.forEach(map -> map.pause().stop().destroy());
        maps.clear();
    }

    /**
     * The map's list shows a listing of the current MLS at this row. Results that came before the MLS list was loaded
     * show only the other MLSs' rows, which switch the MLS when tapped, until the next search.
     */
    static boolean listShows(PropertyRecyclerAdapter adapter, int index) {
        return adapter.getAnnotations().size() > index
                && adapter.getAnnotations().get(index).getMlsId() == MlsSwitchHelper.getInstance().getCurrentMlsId();
    }

    /** Android starts the services that the app asks for; Robolectric only records the requests. */
    static void runStartedServices(Application app) throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    /** A screen's view: its own, or its dialog's while the dialog shows (FragmentNavigator.showDialog). */
    static View viewOf(Fragment fragment) {
        if (fragment.getView() != null) {
            return fragment.getView();
        }
        Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** Lets the main looper and the background tasks (server calls) run until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
