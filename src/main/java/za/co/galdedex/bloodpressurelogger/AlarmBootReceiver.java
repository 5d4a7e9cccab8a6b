/*
 * Restores the daily repeating alarms from shared preferences when the device finishes booting,
 * including a locked boot. Alarms for the current user are stored as ALARM_<i>_<field>. Alarms for
 * each uid listed in the pref_users file are stored as ALARM_<i>_<uid>_<field>. Each alarm read
 * this way is passed to setAlarm, which schedules it through AlarmManager.
 */
package za.co.galdedex.bloodpressurelogger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.Time;

import java.util.Calendar;
import java.util.Map;

public class AlarmBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.compareTo(Intent.ACTION_BOOT_COMPLETED) == 0 ||
                action.compareTo(Intent.ACTION_LOCKED_BOOT_COMPLETED) == 0) {
            //Load alarms from memory
            readAlarmsFromPreferences(context);
        }
    }

    void readAlarmsFromPreferences(Context context) {
        SharedPreferences alarmPreferences = context.getSharedPreferences(
                context.getString(R.string.ALARM_PREFERENCES), Context.MODE_PRIVATE);
        //reschedule each stored alarm of the current user
        int i = 0;
        // Scanning stops at the first index with no REFERENCE key, so only entries numbered
        // without gaps from 0 are restored.
        while (alarmPreferences.contains("ALARM_" + i + "_REFERENCE")) {
            String title = alarmPreferences.getString("ALARM_" + i + "_TITLE", "");
            String tone = alarmPreferences.getString("ALARM_" + i + "_TONE_URI", "");
            String username = alarmPreferences.getString("ALARM_" + i + "_USER_NAME", "");
            // A missing hour or minute defaults to 0 (midnight), and a missing request code
            // defaults to -1.
            setAlarm(
                    alarmPreferences.getInt("ALARM_" + i + "_HOUR", 0),
                    alarmPreferences.getInt("ALARM_" + i + "_MINUTE", 0),
                    title,
                    alarmPreferences.getInt("ALARM_" + i + "_REQUEST_CODE", -1),
                    context,
                    tone,
                    username);
            // The check runs after scheduling, so index 100 is still set before the loop breaks;
            // that is at most 101 alarms per user.
            if (i > 99) break;
            i++;
        }
        //now repeat this for other users
        SharedPreferences sp = context.getSharedPreferences("pref_users", Context.MODE_PRIVATE);
        // The user count is the number of entries in pref_users, and the loop reads keys UID_0 up
        // to UID_(count-1).
        Map<String, ?> users = sp.getAll();
        for (int j = 0; j < users.size(); j++) {
            String uid = users.get("UID_" + j).toString();
            i = 0;
            // Same scan as above, with the user's uid placed between the index and the field name.
            while (alarmPreferences.contains("ALARM_" + i + "_" + uid + "_REFERENCE")) {
                String title = alarmPreferences.getString("ALARM_" + i + "_" + uid + "_TITLE", "");
                String tone = alarmPreferences.getString("ALARM_" + i + "_" + uid + "_TONE_URI", "");
                String username = alarmPreferences.getString("ALARM_" + i + "_" + uid + "_USER_NAME", "");
                setAlarm(
                        alarmPreferences.getInt("ALARM_" + i + "_" + uid + "_HOUR", 0),
                        alarmPreferences.getInt("ALARM_" + i + "_" + uid + "_MINUTE", 0),
                        title,
                        alarmPreferences.getInt("ALARM_" + i + "_" + uid + "_REQUEST_CODE", -1),
                        context,
                        tone,
                        username);
                if (i > 99) break;
                i++;
            }

        }
    }

    private void setAlarm(int hour, int minutes, String title, int requestCode,
                          Context c, String tone, String userName) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(c, AlarmReceiver.class);
        myIntent.putExtra("ALARM_TITLE", title);
        myIntent.putExtra("ALARM_TONE_URI", tone);
        myIntent.putExtra("ALARM_USER_NAME", userName);
        // Distinct request codes give distinct PendingIntents, so each stored alarm keeps its own
        // slot with AlarmManager.
        PendingIntent pendingIntent = PendingIntent.getActivity(c, requestCode, myIntent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        //Check if time is passed
        Time now = new Time();
        // Snapshot of the current moment, used to decide whether today's time has already gone by.
        now.set(calendar.getTimeInMillis());
        //set the time
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        // Only the hour and minute are replaced, so the seconds and milliseconds of the current
        // time remain.
        calendar.set(Calendar.MINUTE, minutes);
        //Check if the time is earlier than now
        Time alarmTime = new Time();
        alarmTime.set(calendar.getTimeInMillis());
        // If today's hour and minute have already passed, the first trigger moves a day later.
        // For example, at 14:30 an 08:00 alarm first fires tomorrow at 08:00.
        if (Time.compare(alarmTime, now) < 0) {
            //set it to next day
            calendar.setTimeInMillis(calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
        }
        // RTC_WAKEUP fires at wall-clock time even when the device is asleep, and then repeats
        // every 24 hours from the first trigger.
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
