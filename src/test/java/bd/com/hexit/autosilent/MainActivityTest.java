/*
 * Robolectric tests drive MainActivity's five slots, numbered 0 to 4 in the default shared
 * preferences as date_start_key_N, date_end_key_N and key_switch_N, with Active_service set when
 * any switch is on. Each test stores preferences or grants access first, then builds the activity,
 * because the activity reads both during setup. It then checks labels, checkboxes, toasts and
 * stored values, and whether MyService was started. The helpers grant sound-profile access, read a
 * label's text, and answer the open time picker.
 */
package bd.com.hexit.autosilent;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Without this grant the activity asks for access in a dialog and starts no service, as
     * asksForSoundProfileAccessAndChecksAgainOnReturn shows.
     */
    private void grantAccess() {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
    }

    /**
     * Slot labels hold the window as start and end joined by a hyphen, such as "01:05pm-02:00pm".
     */
    private String label(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sets the time on the picker that is showing and presses its OK button. */
    private void pick(int hour, int minute) {
        // The latest dialog is the picker opened by a label click, or the end picker opened by the
        // previous pick's OK.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the next picker or the toast exists before the caller
        // looks for it.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void opensWithSavedWindowsAndWritesLabelsBack() {
        // Slot 2 shows in textAsor and switch_a; slots never saved fall back to 12:00am for both
        // ends.
        prefs.edit().putString("date_start_key_2", "01:05pm").putString("date_end_key_2", "02:00pm")
                .putBoolean("key_switch_2", true).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // The activity runs fullscreen.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("12:00am-12:00am", label(activity, R.id.textFazar));
        assertEquals("01:05pm-02:00pm", label(activity, R.id.textAsor));
        assertTrue(((CheckBox) activity.findViewById(R.id.switch_a)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.switch_e)).isChecked());
        // Setup writes the default times back for unsaved slots, here slots 0 and 4.
        assertEquals("12:00am", prefs.getString("date_start_key_0", null));
        assertEquals("12:00am", prefs.getString("date_end_key_4", null));
        // The flag is true because slot 2's switch is on.
        assertTrue(prefs.getBoolean("Active_service", false));
    }

    @Test
    public void asksForSoundProfileAccessAndChecksAgainOnReturn() {
        // Slot 0 is on, but access has not been granted.
        prefs.edit().putBoolean("key_switch_0", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("This app needs permission to modify sound profile",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No service starts while access is missing.
        assertNull(shadowOf(app).getNextStartedService());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // OK sends the user to the notification policy access settings and closes the dialog.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(controller.get()).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());

        grantAccess();
        // Coming back checks access again; now it is granted, so MyService starts.
        controller.pause().stop().restart();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void setsQuietWindowFromStartAndEndPickers() {
        grantAccess();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // One click opens the start picker, and its OK opens the end picker, so two picks set one
        // window.
        activity.findViewById(R.id.textJohor).performClick();
        pick(13, 5);
        pick(14, 0);

        // 13:05 shows as "01:05pm" and 14:00 as "02:00pm".
        assertEquals("01:05pm-02:00pm", label(activity, R.id.textJohor));
        assertTrue(((CheckBox) activity.findViewById(R.id.switch_j)).isChecked());
        // Setting a window also ticks the slot's switch; the toast names slot 1 as Dhuhr.
        assertEquals("Activated for Dhuhr", ShadowToast.getTextOfLatestToast());
        assertEquals("01:05pm", prefs.getString("date_start_key_1", null));
        assertEquals("02:00pm", prefs.getString("date_end_key_1", null));
        assertTrue(prefs.getBoolean("key_switch_1", false));
    }

    @Test
    public void rejectsEndNotAfterStartAndReadsTwelveOClockHours() {
        grantAccess();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // A zero-length window is rejected and the label keeps its old text.
        activity.findViewById(R.id.textMagrib).performClick();
        // Start and end are both 9:30, so the end is not after the start.
        pick(9, 30);
        pick(9, 30);
        assertEquals("Wrong Time Format", ShadowToast.getTextOfLatestToast());
        assertEquals("12:00am-12:00am", label(activity, R.id.textMagrib));
        assertFalse(((CheckBox) activity.findViewById(R.id.switch_m)).isChecked());

        // Noon is written as "00:..pm" and still reads as after midnight's "00:..am".
        activity.findViewById(R.id.textEsha).performClick();
        pick(0, 15);
        pick(12, 30);
        // Hour 0 shows as "00:15am" and hour 12 as "00:30pm".
        assertEquals("00:15am-00:30pm", label(activity, R.id.textEsha));
        assertEquals("Activated for Ishaa", ShadowToast.getTextOfLatestToast());

        // The pickers reopen preset to the stored window.
        activity.findViewById(R.id.textEsha).performClick();
        // The reopened start picker shows 0:15, the stored start of the window.
        assertEquals(0, shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog()).getHourOfDay());
        assertEquals(15, shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog()).getMinute());
    }

    @Test
    public void switchesSlotOnAndOff() {
        grantAccess();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Clears services started during setup, so the later check sees only the one the checkbox
        // click starts.
        shadowOf(app).clearStartedServices();
        CheckBox fajr = activity.findViewById(R.id.switch_f);

        fajr.performClick();
        assertEquals("Activated for Fajr", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("key_switch_0", false));
        assertTrue(prefs.getBoolean("Active_service", false));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A second click switches the slot off; no slot is left on, so the flag goes false.
        fajr.performClick();
        assertEquals("Deactivated for Fajr", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("key_switch_0", true));
        assertFalse(prefs.getBoolean("Active_service", true));
    }

    @Test
    public void savesLabelsAndFlagOnLeaving() {
        grantAccess();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView asr = controller.get().findViewById(R.id.textAsor);

        // The label text is what gets saved when the user leaves: pause splits it into the start
        // and end keys.
        asr.setText("03:00pm-04:00pm");
        // Slot 4 on makes pause store Active_service as true.
        prefs.edit().putBoolean("key_switch_4", true).commit();
        controller.pause();
        assertEquals("03:00pm", prefs.getString("date_start_key_2", null));
        assertTrue(prefs.getBoolean("Active_service", false));

        asr.setText("05:00pm-06:00pm");
        // Stopping and restarting saves the label again, this time its end "06:00pm".
        controller.stop().restart();
        assertEquals("06:00pm", prefs.getString("date_end_key_2", null));

        asr.setText("07:00pm-08:00pm");
        prefs.edit().putBoolean("key_switch_4", false).commit();
        // Leaving through pause, stop and destroy saves the label and clears the flag, since no
        // switch is on.
        controller.pause().stop().destroy();
        assertEquals("07:00pm", prefs.getString("date_start_key_2", null));
        assertFalse(prefs.getBoolean("Active_service", true));
    }
}
