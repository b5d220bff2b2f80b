/*
 * Lets the user set five daily time ranges, each shown as "start-end" in a text view with a
 * checkbox that enables it. Ranges and checkbox states go to default SharedPreferences under keys
 * that end in the slot index 0 to 4, and MyService reads those same keys. init loads saved values
 * into the views, and update writes the text views back and sets the Active flag. update also
 * starts MyService when at least one slot is enabled. changeTime chains a start picker and an end
 * picker through Lib.temp. checkPermission asks for notification policy access on Android N and
 * later before the service is started.
 */
package bd.com.hexit.autosilent;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MainActivity extends AppCompatActivity {
    SharedPreferences prefs;
    TextView textFazar,textjohor,textAsor,textMagrib,textEsha;
    CheckBox switchFazar,switchjohor,switchAsor,switchMagrib,switchEsha;
    /**
     * Indexed by slot 0 to 4, which must match the "0" to "4" tags on the views, since listeners
     * and changeTime index by tag.
     */
    TextView[] textViews = new TextView[5];
    CheckBox[] switches = new CheckBox[5];
    /**
     * The slot index is appended to each key, for example "date_start_key_2". MyService builds the
     * same strings, so it reads exactly what this activity writes.
     */
    String KEY_start = "date_start_key_";
    String KEY_end = "date_end_key_";
    String KEY_SWITCH = "key_switch_";
    Intent service;

    /**
     * MyService checks this flag after every tick and stops itself when it is false.
     */
    private String Active = "Active_service";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the call fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        textFazar = findViewById(R.id.textFazar);
        textjohor = findViewById(R.id.textJohor);
        textAsor = findViewById(R.id.textAsor);
        textMagrib = findViewById(R.id.textMagrib);
        textEsha = findViewById(R.id.textEsha);

        switchFazar = findViewById(R.id.switch_f);
        switchjohor = findViewById(R.id.switch_j);
        switchAsor = findViewById(R.id.switch_a);
        switchMagrib = findViewById(R.id.switch_m);
        switchEsha = findViewById(R.id.switch_e);
        textViews = new TextView[]{textFazar, textjohor, textAsor, textMagrib, textEsha};
        switches = new CheckBox[]{switchFazar, switchjohor, switchAsor, switchMagrib, switchEsha};
        service = new Intent(MainActivity.this, MyService.class);
        // init must run before update. init fills the text views from preferences, and update then
        // writes those texts back. The other order would overwrite the saved ranges with the
        // layout's placeholder text.
        init();
        update();
        checkPermission();


    }
    /**
     * On Android N and later without notification policy access, this shows a dialog that cannot
     * be dismissed and whose button opens the access settings screen. Otherwise it starts the
     * service. onRestart calls it again, so coming back from that screen starts the service once
     * access is granted.
     */
    void checkPermission(){
        final NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.isNotificationPolicyAccessGranted()) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
            builder1.setMessage("This app needs permission to modify sound profile");
            builder1.setCancelable(false);
            builder1.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                            startActivity(intent);
                            dialog.cancel();

                        }
                    });

            AlertDialog alert11 = builder1.create();
            alert11.show();

        }else{
            // The service starts even with no slot enabled. update has already set Active, so with
            // no slot on the service stops itself on its first tick.
            startService(service);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        checkPermission();
        update();
    }

    @Override
    protected void onPause() {
        super.onPause();
        update();
    }

    @Override
    protected void onDestroy() {
        // The latest texts and the Active flag are stored while the views still exist.
        update();
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Each text view must hold a '-' between start and end, because a text without one makes
     * temp[1] throw. For example, "05:00am - 05:30am" stores "05:00am" as start and "05:30am" as
     * end after trimming.
     */
    void update(){
        String[] allData = new String[]{textFazar.getText().toString(),textjohor.getText().toString(),textAsor.getText().toString(),textMagrib.getText().toString(),textEsha.getText().toString()};
        for (int i=0;i<5;i++){
            String[] temp = allData[i].split("-");
            prefs.edit().putString(KEY_start + i, temp[0].trim()).apply();
            prefs.edit().putString(KEY_end + i, temp[1].trim()).apply();
        }
        // This ends up true when any of the five stored switches is on. Once one is found, the
        // loop stops reading the rest.
        boolean isMinOneActive =false;

        for (int i=0;i<5;i++){
            if (!isMinOneActive){
                isMinOneActive = prefs.getBoolean(KEY_SWITCH + i, false);
            }
        }
        Log.d("serviceStop", "update: isMIN : "+isMinOneActive);
        // With nothing enabled, only the flag is cleared, and the running service stops itself on
        // its next tick.
        if(!isMinOneActive){
            Log.d("serviceStop", "update: Stop");
            prefs.edit().putBoolean(Active,false).apply();
        }else if (!isServiceRunning(MyService.class)){
            prefs.edit().putBoolean(Active,true).apply();
            // Without notification policy access the service is left to checkPermission.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted()) {
                startService(service);
            }
        }else {
            prefs.edit().putBoolean(Active,true).apply();
        }

    }
    /**
     * Compares the class name of each service reported by ActivityManager with the given class.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Click handler for a range row. The view's tag, "0" to "4", picks the text view. The start
     * picker opens preset to the saved start. Choosing a start opens the end picker preset to the
     * saved end. The end picker then checks the range and stores it. A tag outside "0" to "4"
     * leaves tv null.
     */
    public void changeTime(View v){
        TextView tv = null;
        if ((v.getTag().toString()).equalsIgnoreCase("0")){
            tv = textFazar;
        }else if ((v.getTag().toString()).equalsIgnoreCase("1")){
            tv = textjohor;
        }else if ((v.getTag().toString()).equalsIgnoreCase("2")){
            tv = textAsor;
        }else if ((v.getTag().toString()).equalsIgnoreCase("3")){
            tv = textMagrib;
        }else if ((v.getTag().toString()).equalsIgnoreCase("4")){
            tv = textEsha;
        }

        // A slot that was never saved opens at "12:00am", which is midnight.
        String start_time = prefs.getString(KEY_start+v.getTag(),"12:00am");
        Date st = Lib.getDate(start_time);
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(st);
        // HOUR_OF_DAY gives 0 to 23, as TimePickerDialog expects. For example, "09:30pm" presets
        // 21:30.
        int hour_s  = calendar. get(Calendar.HOUR_OF_DAY);
        int minute_s  = calendar. get(Calendar.MINUTE);
        Log.d("sdfgsdf", "changeTime: "+hour_s+"  "+minute_s+"  "+st);
        String end_time = prefs.getString(KEY_end+v.getTag(),"12:00am");
        Date ed = Lib.getDate(end_time);
        // The deprecated Date getters also give local 0 to 23 hours, matching the start values
        // above.
        int hour_e  = ed.getHours();
        int minute_e  = ed.getMinutes();
        final TextView finalTv = tv;
        final TimePickerDialog mTimePicker2;
        mTimePicker2 = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                String aa;
                // Integer division gives 0 for hours 0 to 11 (am) and 1 for hours 12 to 23 (pm).
                // The hour is then written as selectedHour%12, so 12:15 becomes "00:15pm" and
                // 21:05 becomes "09:05pm".
                if((selectedHour/12)==0){
                    aa = "am";
                }else {
                    aa = "pm";
                }
                // The end is appended only while temp still ends with '-', meaning a start was
                // just picked. A second call for the same start keeps the first end.
                if (Lib.temp.lastIndexOf('-')==Lib.temp.length()-1){
                    Lib.temp +=String.format("%02d:%02d%s",selectedHour%12,selectedMinute,aa);
                }
                Log.d("temp", "onTimeSet: "+Lib.temp);
                String[] s = Lib.temp.split("-");
                Date d1 = Lib.getDate(s[0].trim());
                Date d2 = Lib.getDate(s[1].trim());
                // The comparison is strict, so equal times, or an end earlier than the start (for
                // example 11:00pm-01:00am), are rejected. In that case the text and the switch
                // stay unchanged.
                if(d1.before(d2)){
                    // The text view's own tag must also be "0" to "4", because it indexes
                    // switches.
                    int tag = Integer.parseInt(finalTv.getTag().toString());
                    // If this changes the box, the listener from init saves the switch and runs
                    // update before the new text is set. The update at the end of this callback is
                    // what stores the new range.
                    switches[tag].setChecked(true);
                    String salatName = "";

                    if(tag==0){
                        salatName = "Fajr";
                    }else if(tag==1){
                        salatName = "Dhuhr";
                    }else if(tag==2){
                        salatName = "Asr";
                    }else if(tag==3){
                        salatName = "Magrib";
                    }else if(tag==4){
                        salatName = "Ishaa";
                    }

                    Toast.makeText(getBaseContext(),"Activated for "+salatName,Toast.LENGTH_SHORT).show();
                    finalTv.setText(Lib.temp);
                }else {
                    Log.d("Wrong", "onTimeSet: "+d1+"  "+d2);
                    Toast.makeText(getBaseContext(),"Wrong Time Format",Toast.LENGTH_SHORT).show();
                }
                update();

            }
        },hour_e,minute_e,false);
        mTimePicker2.setTitle("Select End Time");
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                String aa;
                if((selectedHour/12)==0){
                    aa = "am";
                }else {
                    aa = "pm";
                }
                // Replaces any earlier range. For example, 5:30 becomes "05:30am-".
                Lib.temp = String.format("%02d:%02d%s-",selectedHour%12,selectedMinute,aa);
                Log.d("temp", "onTimeSet: "+Lib.temp);
                mTimePicker2.setTitle("Select End Time");
                // The end picker is reached only through a chosen start, so cancelling the start
                // dialog leaves everything as it was.
                mTimePicker2.show();

            }
        }, hour_s, minute_s, false);//No 24 hour time
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.text, null);
        TextView texts = dialogView.findViewById(R.id.textss);
        texts.setText("Start Time");
        // The inflated custom titles, "Start Time" and "End Time", take the place of the dialogs'
        // plain titles.
        mTimePicker.setCustomTitle(dialogView);
        View dialogView2 = inflater.inflate(R.layout.text, null);
        TextView texts2 = dialogView2.findViewById(R.id.textss);
        texts2.setText("End Time");
        mTimePicker2.setCustomTitle(dialogView2);
        mTimePicker.show();
        // This runs as soon as the start dialog opens, before any pick, so it only re-saves the
        // ranges as they stand.
        update();
    }
    /**
     * Only shows an activated or deactivated toast chosen by the box's tag. Storing the state is
     * left to the listener set in init.
     */
    public void switchChange(View v){
        final CheckBox c = (CheckBox) v;
        String s = "";
        if(v.getTag().toString().equalsIgnoreCase("0")){
            s = "Fajr";
        }else if(v.getTag().toString().equalsIgnoreCase("1")){
            s= "Dhuhr";
        }else  if(v.getTag().toString().equalsIgnoreCase("2")){
            s = "Asr";
        }else if(v.getTag().toString().equalsIgnoreCase("3")){
            s = "Magrib";
        }else if(v.getTag().toString().equalsIgnoreCase("4")){
            s = "Ishaa";
        }
        if(c.isChecked()) Toast.makeText(MainActivity.this,"Activated for "+s,Toast.LENGTH_SHORT).show();
        else Toast.makeText(MainActivity.this,"Deactivated for "+s,Toast.LENGTH_SHORT).show();
    }
    /**
     * For each slot, the box is restored before its listener is attached, so restoring does not
     * fire the listener or call update. The text view is filled only when both ends were saved.
     */
    void init(){
        for (int i=0;i<5;i++){
            switches[i].setChecked(prefs.getBoolean(KEY_SWITCH+i,false));
            switches[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The key comes from the box's tag, so checkbox tags must be "0" to "4" to
                    // match the activity's and the service's keys.
                    prefs.edit().putBoolean(KEY_SWITCH+buttonView.getTag().toString(),isChecked).apply();
                    update();
                    Log.d("switch", "switchChange: "+isChecked);
                }
            });
            // "null" is the not-saved marker. If either end is missing, the layout text stays in
            // place.
            String start_t = prefs.getString(KEY_start + i, "null");
            String end_t = prefs.getString(KEY_end + i, "null");

            if (!(start_t.equalsIgnoreCase("null") || end_t.equalsIgnoreCase("null"))) {
                textViews[i].setText(start_t + "-" + end_t);
            }
        }
    }


}
