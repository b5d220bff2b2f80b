/*
 * Silences the phone during the enabled time ranges stored by MainActivity, then restores the
 * earlier mode afterwards. A timer fires every 10 seconds and posts to a Handler. The handler
 * reloads the five ranges from preferences and checks whether the current clock time lies inside
 * any enabled one. Inside a range, it saves the current ringer mode and interruption filter, sets
 * silent and alarms-only, and marks key_changed. Outside, it restores the saved values once. The
 * service stops itself when the activity clears the Active flag.
 */
package bd.com.hexit.autosilent;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MyService extends Service {
    private static final String TAG = "SERVICE_LOG";

    private Context ctx;

    /**
     * Static, so one timer is shared across service instances. startTimer cancels it before
     * replacing it, so a recreated service does not keep two schedules running.
     */
    private static Timer timer = new Timer();
    SharedPreferences prefs;
    AudioManager audioManager;
    private String Active = "Active_service";
    /**
     * The saved ringer mode, the saved interruption filter and key_changed hold what to restore
     * and whether a restore is pending. key_changed is true only while this service has changed
     * the phone's mode.
     */
    private static final String KEY_RING = "key_ringer_mode";
    private static final String KEY_FILTER = "key_filter";
    /**
     * init refills these ranges on every tick.
     */
    public static Date[] dates_start = new Date[5];
    public static Date[] dates_end = new Date[5];
    String KEY_SWITCH = "key_switch_";
    public Boolean userAuth = false;
    public String pActivity = "";
    private String KEY_changed = "key_changed";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Not using
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.ctx = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        audioManager = (AudioManager) this.ctx.getSystemService(Context.AUDIO_SERVICE);
        // Records the ringer mode at start as the value to restore if none is saved later. A
        // service recreated while it still has the phone silenced keeps the mode saved before.
        if (!prefs.getBoolean(KEY_changed,false)) {
            prefs.edit().putInt(KEY_RING,audioManager.getRingerMode()).apply();
        }
        Log.d("TAG", "startService: created");
        init();
        startTimer();
    }

    private void startTimer() {
        timer.cancel();
        timer = new Timer();
        // The first run happens at once, then every 10 seconds.
        timer.scheduleAtFixedRate(new mainTask(), 0, 10000);
        Log.d(TAG, "startService: done");
    }


    private class mainTask extends TimerTask
    {
        public void run()
        {
            // TimerTask runs on the timer's own thread. The message moves the work to the Handler,
            // which is bound to the main looper because the service creates it on the main thread.
            tickHandler.sendEmptyMessage(0);
        }
    }
    private final Handler tickHandler = new Handler() {
        public void handleMessage(Message msg) {
            boolean flag = false;
            // Reloading on each tick lets edits in the activity take effect within 10 seconds.
            init();
            try {
                Date date = new Date();
                String aa;
                if((date.getHours()/12)==0){
                    aa = "am";
                }else {
                    aa = "pm";
                }
                // Builds the time in the form Lib.getDate parses, so it lands on the same fixed
                // day as the stored ranges. For example, 21:05 gives "9:5pm".
                String s = date.getHours()%12 + ":" + date.getMinutes()+aa;
                date = Lib.getDate(s);
                for (int i=0;i<5;i++){
                    if (!flag) {
                        // Both ends count as inside. Once a slot matches, flag stays true for the
                        // remaining slots. For example, with a range of 05:00am-05:30am, 05:30 is
                        // inside. A null range from a failed parse makes this comparison throw,
                        // and the catch below only logs it.
                        if (((date.before(dates_end[i])) || (date.compareTo(dates_end[i])) == 0) && ((date.after(dates_start[i])) || (date.compareTo(dates_start[i]) == 0)) && (prefs.getBoolean(KEY_SWITCH + i, false))) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    }
                }
                if(flag){
                    NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // The prior mode is saved only when changing away from silent, so a second
                    // tick inside the window cannot overwrite the saved value with silent.
                    if(audioManager.getRingerMode()!=AudioManager.RINGER_MODE_SILENT){
                        prefs.edit().putInt(KEY_RING,audioManager.getRingerMode()).apply();
                        prefs.edit().putBoolean(KEY_changed,true).apply();
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                    // Interruption filters exist from Android M on. Changing them needs the
                    // notification policy access that the activity asks for.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if(notificationManager.getCurrentInterruptionFilter()!=NotificationManager.INTERRUPTION_FILTER_ALARMS){
                            prefs.edit().putInt(KEY_FILTER,notificationManager.getCurrentInterruptionFilter()).apply();
                            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                            prefs.edit().putBoolean(KEY_changed,true).apply();
                        }
                    }
                }else {
                    // A restore happens only after this service has changed the mode, so a silent
                    // mode the user set outside the ranges is left alone.
                    if(prefs.getBoolean(KEY_changed,false)){
                        NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The saved filter is put back only if the filter is still
                            // alarms-only, so a filter the user picked in the meantime is kept.
                            if (notificationManager.getCurrentInterruptionFilter()==NotificationManager.INTERRUPTION_FILTER_ALARMS ){
                                notificationManager.setInterruptionFilter(prefs.getInt(KEY_FILTER,NotificationManager.INTERRUPTION_FILTER_ALL));
                            }
                        }
                        // The saved mode is restored unconditionally. onCreate always saves a mode
                        // first, so the silent default matters only when that preference is
                        // somehow absent.
                        audioManager.setRingerMode(prefs.getInt(KEY_RING,AudioManager.RINGER_MODE_SILENT));
                        // Clearing the flag makes later ticks outside every range do nothing.
                        prefs.edit().putBoolean(KEY_changed,false).apply();
                    }
                }
            }catch (Exception e){
                Log.d(TAG, "handleMessage: error:"+e);
                Log.d(TAG, "handleMessage: Restart");
            }
            NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d(TAG, "handleMessage: "+notificationManager.getCurrentInterruptionFilter());
            }


            Log.d(TAG, "handleMessage: "+flag);
            // With no slot enabled, flag is false, so any pending restore above has already run in
            // this same tick before the service stops.
            if (!prefs.getBoolean(Active,false)){
                stopSelf();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the shared static timer, which ends the ticks.
        timer.cancel();
        Log.d(TAG, "startService: onDestroy");

    }

    /**
     * These keys must match MainActivity's keys, because it writes the ranges this method reads.
     */
    void init(){
        String KEY_start = "date_start_key_";
        String KEY_end = "date_end_key_";
        for (int i=0;i<5;i++){
            // A slot never saved reads as midnight to midnight, as in the activity.
            String temp_start = prefs.getString(KEY_start + i, "12:00am");
            String temp_end = prefs.getString(KEY_end + i, "12:00am");

            dates_start[i] = Lib.getDate(temp_start);
            dates_end[i] = Lib.getDate(temp_end);
        }
    }


}
