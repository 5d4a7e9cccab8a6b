/*
 * Schedules, cancels and stores the app's daily alarms, keeping the Android alarm system, a
 * per-user alarm preferences file and the user's Firebase alarm node in step. setAlarm registers a
 * daily repeating wake-up and deleteAlarm cancels it, using the same receiver class and request
 * code. writeAlarmsToPreferences clears the user's old index-numbered entries before writing the
 * new list, and records the user id in a separate users file. makeRequestCode picks a code that no
 * alarm in the list uses. checkBootlistener turns the boot receiver on only while alarms exist.
 */
package za.co.galdedex.bloodpressurelogger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.format.Time;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import za.co.galdedex.bloodpressurelogger.DataObjects.Alarms;

public class MyUtilities {


    /**
     * Enables AlarmBootReceiver in the package manager while the list holds at least one alarm and
     * disables it when the list is empty, so the receiver does not run at boot when there is
     * nothing to restore. DONT_KILL_APP keeps the running process alive through the change.
     */
    public static void checkBootlistener(Context context, String caller, ArrayList<Alarms> alarmsArray){
        ComponentName receiver = new ComponentName(context, AlarmBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        if(alarmsArray.size()<1) {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            Log.v(caller, " Boot Listener disabled");
        }else{
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            Log.v(caller, " Boot Listener enabled");
        }
    }
    /**
     * Starts from the number of keys in the alarm preferences file and counts upward until no
     * alarm in the list has that request code. Each pass rescans the whole list, because a bumped
     * code can match an alarm that was already checked. Example with prefs size 14 and list codes
     * [15, 14]: 14 matches and becomes 15; the next pass finds 15 and moves to 16; the third pass
     * finds no match and returns 16.
     */
    static int makeRequestCode(Context mContext, ArrayList<Alarms> mAlarmsArray){

        Boolean run=false;
        SharedPreferences sp = mContext.getSharedPreferences(mContext.getString(R.string.ALARM_PREFERENCES), Context.MODE_PRIVATE);
        Map<String, ?> prefs = sp.getAll();

        int requestCode = prefs.size();

        // Counting restarts at 0 once the key count goes above 20000.
        if(requestCode>20000) requestCode=0;

        while (!run) {
            run=true;
            for (int i = 0; i < mAlarmsArray.size(); i++) {
                try {
                    if (requestCode == mAlarmsArray.get(i).getRequestCode()) {
                        run = false;
                        requestCode++;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    mAlarmsArray.remove(i);
                    break;
                }
            }
        }
        return requestCode;
    }
    /**
     * Keys follow the form ALARM_<index>_<uid>_<FIELD>, where the index is the alarm's position in
     * the list.
     */
    static void writeAlarmsToPreferences(Context mContext, ArrayList<Alarms> alarmsArray){

        // Clearing first removes the higher indices left by a longer earlier list, which this loop
        // would not overwrite.
        clearAlarmsFromPreferences(mContext, alarmsArray);

        SharedPreferences sp = mContext.getSharedPreferences(mContext.getString(R.string.ALARM_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        String uid = FirebaseAuth.getInstance().getUid();

        for(int i = 0; i< alarmsArray.size(); i++){
            editor.putString("ALARM_"+i+"_"+uid+"_REFERENCE",alarmsArray.get(i).getReference());
            editor.putString("ALARM_"+i+"_"+uid+"_TITLE",alarmsArray.get(i).getAlarmString());
            editor.putInt   ("ALARM_"+i+"_"+uid+"_HOUR",alarmsArray.get(i).getTime_hour());
            editor.putInt   ("ALARM_"+i+"_"+uid+"_MINUTE",alarmsArray.get(i).getTime_minute());
            editor.putInt   ("ALARM_"+i+"_"+uid+"_REQUEST_CODE",alarmsArray.get(i).getRequestCode());
            editor.putString("ALARM_"+i+"_"+uid+"_TONE_URI",alarmsArray.get(i).getAlarmToneUri());
            editor.putString("ALARM_"+i+"_"+uid+"_USER_NAME",alarmsArray.get(i).getUserName());

            editor.apply();
        }
        // Adds the uid to the pref_users file if it is not already listed.
        MyUtilities.addUIDKey(uid,mContext);
    }
    /**
     * Walks indices upward from 0 and stops at the first one with no REFERENCE key, so only a run
     * of consecutive indices is removed. contains() reads stored data, not the editor's pending
     * removals. The loop also stops after removing index 100.
     */
    static void clearAlarmsFromPreferences(Context mContext, ArrayList<Alarms> alarmsArray){

        SharedPreferences sp = mContext.getSharedPreferences(mContext.getString(R.string.ALARM_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        String uid = FirebaseAuth.getInstance().getUid();

        int i=0;
        while(sp.contains("ALARM_"+i+"_"+uid+"_REFERENCE")){

            editor.remove("ALARM_"+i+"_"+uid+"_REFERENCE");
            editor.remove("ALARM_"+i+"_"+uid+"_TITLE");
            editor.remove("ALARM_"+i+"_"+uid+"_HOUR");
            editor.remove("ALARM_"+i+"_"+uid+"_MINUTE");
            editor.remove("ALARM_"+i+"_"+uid+"_REQUEST_CODE");
            editor.remove("ALARM_"+i+"_"+uid+"_TONE_URI");
            editor.remove("ALARM_"+i+"_"+uid+"_USER_NAME");
            if(i>99) break;
            i++;
            editor.apply();
            Log.v(sp.getAll().toString(),"");
        }
        editor.apply();
    }
    static void deleteAlarm(Context mContext, final Alarms alarm, DatabaseReference alarmsReference){
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        intent.putExtra("ALARM_TITLE",alarm.getAlarmString());
        String alarmToneUri =alarm.getAlarmToneUri();
        String userName = alarm.getUserName();
        intent.putExtra("ALARM_TONE_URI",alarmToneUri);
        if(userName!=null)
            intent.putExtra("ALARM_USER_NAME",userName);


        // AlarmManager.cancel matches on the intent's target class and the request code, not on
        // its extras, so the alarm must keep the request code it was set with.
        PendingIntent pi = PendingIntent.getActivity(mContext,alarm.getRequestCode(),intent,0);
        alarmManager.cancel(pi);
        Log.v("Alarm deleted","");
        // Also removes the alarm's child node from Firebase, looked up by its stored reference.
        alarmsReference.child(alarm.getReference()).removeValue();
    }
    /**
     * FLAG_UPDATE_CURRENT replaces the extras of a pending intent that already exists with the
     * same request code.
     */
    static void setAlarm(Context mContext, Alarms alarm, int requestCode){
        AlarmManager alarmManager = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        intent.putExtra("ALARM_USER_NAME", alarm.getUserName());
        intent.putExtra("ALARM_TITLE",alarm.getAlarmString());
        intent.putExtra("ALARM_TONE_URI",alarm.getAlarmToneUri());
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(System.currentTimeMillis());

        Time now = new Time();
        now.set(current.getTimeInMillis());
        Time alarmTime = new Time();

        // Only the hour and minute are replaced; the current seconds and milliseconds stay. If the
        // result is earlier than now, it moves one day ahead. Example: at 18:30, an alarm for
        // 07:00 first fires at 07:00 tomorrow and then repeats every day.
        current.set(Calendar.HOUR_OF_DAY, alarm.getTime_hour());
        current.set(Calendar.MINUTE, alarm.getTime_minute());
        alarmTime.set(current.getTimeInMillis());
        if (Time.compare(alarmTime, now) < 0) {
            current.setTimeInMillis(current.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
        }
        Log.v("alarm set","");
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, current.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);

    }
    /**
     * Returns true when the alarm preferences file holds any key at all; the list argument plays
     * no part in the result.
     */
    static boolean isAlarmsSet(Context context, ArrayList<Alarms> alarmsArray){
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.ALARM_PREFERENCES), Context.MODE_PRIVATE);
        Map<String, ?> prefs = sp.getAll();

        if(prefs.size()<1) {
            Log.v("MMMMAP", "No alarms in preferences");
            return false;
        }
        else return true;
    }


    static void addUIDKey(String uid, Context context) {
        SharedPreferences sp = context.getSharedPreferences("pref_users", Context.MODE_PRIVATE);
        Map<String, ?> prefs = sp.getAll();
        if(!prefs.containsValue(uid)) {

            SharedPreferences.Editor editor = sp.edit();
            // The key number is the count of entries already stored, so with two users stored the
            // next one goes under UID_2.
            String key = "UID_"+prefs.size();
            editor.putString(key, uid);
            editor.apply();
            sp.getAll();
        }
    }


    int resolveAlarmConflict(Alarms alarm){

        return alarm.getTime_minute();
    }

}
