package bd.com.hexit.autosilent;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Stores all five windows, switched off, as MainActivity does before it starts the service. */
    @Before
    public void setUp() {
        for (int i = 0; i < 5; i++) window(i, "12:00am", "12:00am", false);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    private void window(int slot, String start, String end, boolean on) {
        prefs.edit().putString("date_start_key_" + slot, start).putString("date_end_key_" + slot, end)
                .putBoolean("key_switch_" + slot, on).putBoolean("Active_service", true).commit();
    }

    /** Ticks handled so far: each one ends by logging whether now was inside a window. */
    private long ticks() {
        return ShadowLog.getLogsForTag("SERVICE_LOG").stream()
                .filter(log -> log.msg.equals("handleMessage: true") || log.msg.equals("handleMessage: false")).count();
    }

    /** Runs the main looper, where the timer posts its ticks, until tick number n has been handled. */
    private void awaitTick(long n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (ticks() < n) {
            assertTrue("no tick in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Starts the service, with the intent MainActivity started it with if there is one, and handles
     * its first tick, which the timer fires at once.
     */
    private ServiceController<MyService> startAndTick() throws InterruptedException {
        long n = ticks() + 1;
        ServiceController<MyService> controller =
                Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create();
        awaitTick(n, 2000);
        return controller;
    }

    @Test
    public void silencesInsideWindowAndRestoresOnNextTickOutside() throws InterruptedException {
        window(0, "12:00am", "11:59pm", true);
        Robolectric.setupActivity(MainActivity.class);
        ServiceController<MyService> controller = startAndTick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notifications.getCurrentInterruptionFilter());

        prefs.edit().putBoolean("key_switch_0", false).commit();
        awaitTick(ticks() + 1, 15000);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        controller.destroy();
    }

    @Test
    public void windowIncludesBothEndsOfSwitchedOnSlot() throws InterruptedException {
        while (Calendar.getInstance().get(Calendar.SECOND) >= 55) Thread.sleep(200);
        String now = new SimpleDateFormat("hh:mmaa", Locale.US).format(new Date());
        window(0, now, now, false);
        window(3, now, now, true);
        // A slot that was never saved is passed over.
        prefs.edit().remove("date_start_key_1").remove("date_end_key_1").commit();
        startAndTick().destroy();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void keepsFirstSavedFilterAndRestoresOnlyWhatItChanged() throws InterruptedException {
        // A later tick inside the window, with the alarms-only filter already set by an earlier
        // one, keeps the filter saved before it; so does a service recreated meanwhile with the
        // ringer mode.
        window(1, "12:00am", "11:59pm", true);
        prefs.edit().putInt("key_filter", NotificationManager.INTERRUPTION_FILTER_ALL).putBoolean("key_changed", true)
                .putInt("key_ringer_mode", AudioManager.RINGER_MODE_NORMAL).commit();
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        startAndTick().destroy();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, prefs.getInt("key_filter", -1));

        // Outside every window a filter the user changed meanwhile is left alone.
        prefs.edit().putBoolean("key_switch_1", false).commit();
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        startAndTick().destroy();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertFalse(prefs.getBoolean("key_changed", true));

        // Nothing is put back when the service changed nothing.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        startAndTick().destroy();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void stopsWhenNothingIsOnAndCancelsItsTimer() throws InterruptedException {
        window(2, "12:00am", "11:59pm", true);
        prefs.edit().putBoolean("Active_service", false).commit();
        ServiceController<MyService> controller = Robolectric.buildService(MyService.class);
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        controller.create();
        awaitTick(1, 2000);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        controller.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer")) {
                thread.join(2000);
                assertFalse(thread.getName() + " still runs", thread.isAlive());
            }
        }
    }
}
