/*
 * Shows an alarm over the lock screen, wakes the device and plays a tone at full alarm-stream
 * volume while holding audio focus, then puts the audio state back when the user dismisses it.
 * onCreate sets the window flags and wires the button, then startupAlarms reads the title, tone
 * URI and user name from the intent and calls initialiseAudio. initialiseAudio picks the tone,
 * saves the audio state once, raises the volume, asks for focus and plays. Alarms that arrive
 * while the screen is open come in through onNewIntent and wait in intents. exitProcedure, reached
 * from the button or the back key, works through that list one alarm at a time.
 */
package za.co.galdedex.bloodpressurelogger;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class AlarmReceiver extends AppCompatActivity {
    TextView alarmTextview;
    /**
     * Set by startupAlarms and read by initialiseAudio; null or empty selects the default alarm
     * tone.
     */
    String uriString;
    Ringtone ringtoneAlarm;
    AudioManager audioManager;
    /**
     * Together with currentMode and ringerMode, holds the audio state that exitProcedure writes
     * back.
     */
    int currentStreamVolume;
    AudioFocusRequest myAudiofocusRequest;
    ImageView gotItButton;
    PowerManager pm;
    /**
     * A new timed wake lock is made for each alarm shown; exitProcedure releases it if it is still
     * held.
     */
    PowerManager.WakeLock wl;
    int sdk;
    TextView userNameTextView;
    int ringerMode;
    int currentMode;
    /**
     * Intents delivered by onNewIntent, oldest first; exitProcedure takes them from the end.
     */
    ArrayList<Intent> intents;
    /**
     * Replaced on every requestAudioFocus call; exitProcedure abandons whichever one is current.
     */
    AudioManager.OnAudioFocusChangeListener focusChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the window appear above the lock screen, dismiss the keyguard, and turn
        // the screen on and keep it on while the alarm shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Must exist before onNewIntent can queue into it.
        intents = new ArrayList<>();
        sdk = Build.VERSION.SDK_INT;
        setContentView(R.layout.activity_alarm_receiver);
        alarmTextview = findViewById(R.id.alarm_textview);
        gotItButton = findViewById(R.id.alarm_receiver_got_it);
        userNameTextView = findViewById(R.id.alarm_receiver_username);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitProcedure();
            }
        });
        // getIntent is the launching intent; later alarms arrive through onNewIntent instead.
        startupAlarms(getIntent());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    void wakeUpDevice(){
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and ON_AFTER_RELEASE
        // keeps it lit briefly after release.
        wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE
                | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
        // The timeout lets the lock go by itself after 2000 ms, so it may no longer be held when
        // exitProcedure checks it.
        wl.acquire(2000);
    }
    @Override
    public void onBackPressed() {
        // Back behaves like the button, so with alarms queued it moves to the next one rather than
        // closing.
        exitProcedure();
    }

    /**
     * Queued alarms are shown newest first. Volume, mode and ringer mode are restored, and the
     * screen closed, only once the queue is empty. The values restored are the ones saved by the
     * first initialiseAudio call, before any alarm changed them.
     */
    void exitProcedure(){
        // Focus is given up on each dismissal; a queued alarm asks for it again.
        audioManager.abandonAudioFocus(focusChangeListener);
        // Example: alarms A and B arrive while X shows, so intents is [A, B]. The first dismissal
        // shows B, the second shows A, and the third restores the audio state and closes.
        if(intents != null && intents.size() > 0){
            // another alarm arrived while this one was showing: switch to it
            stopAudio();
            // The last entry is shown first and then removed; startupAlarms does not touch the
            // list, so that index still names it.
            startupAlarms(intents.get(intents.size()-1));
            intents.remove(intents.size()-1);
        }else{
            if(ringtoneAlarm.isPlaying())
            {
                ringtoneAlarm.stop();
            }
            if(wl.isHeld()) {
                wl.release();
            }
            try{
                // The flags value 0 changes the volume with no on-screen UI; a failure is printed
                // and the mode, ringer mode and closing still go ahead.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM,currentStreamVolume,0);
            }catch (Exception e){
                e.printStackTrace();
            }

            audioManager.setMode(currentMode);
            audioManager.setRingerMode(ringerMode);
            // finishAndRemoveTask exists from LOLLIPOP on and also drops the task from the recent
            // apps list.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                finish();
            }else {
                finishAndRemoveTask();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.v("IIIII onnewintent ",intent.getStringExtra("ALARM_TITLE"));
        // The new alarm only waits in the list; the current alarm keeps sounding until it is
        // dismissed.
        intents.add(intent);
    }

    void startupAlarms(Intent intent){
        wakeUpDevice();
        alarmTextview.setText(intent.getStringExtra("ALARM_TITLE"));
        uriString = intent.getStringExtra("ALARM_TONE_URI");
        String userName = intent.getStringExtra("ALARM_USER_NAME");
        // A null or empty name leaves the view as it was, so a queued alarm without a name keeps
        // the earlier alarm's name on screen.
        if(userName != null && userName.compareToIgnoreCase("") != 0){
            userNameTextView.setText(String.format("%s\n%s",
                    getString(R.string.alarmFor)
                    ,userName));
        }
        initialiseAudio();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void initialiseAudio(){
        Uri alarmSound;
        // A null or empty URI string falls back to the system default alarm tone; any other value
        // is parsed as given.
        if(uriString == null) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }
        else if (!uriString.isEmpty()){
            alarmSound = Uri.parse(uriString);
        }else {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }

        // getRingtone can return null, which the check further down replaces with the default
        // alarm tone.
        ringtoneAlarm = RingtoneManager.getRingtone(getBaseContext(), alarmSound);

        // The manager is created only on the first alarm, so later alarms skip saving and do not
        // overwrite the saved state with the raised volume.
        if(audioManager == null){
            // The class-based getSystemService overload is available from M on.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                audioManager = getSystemService(AudioManager.class);
            }else{
                audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            }
            // remember the audio state from before the first alarm so it can be restored on exit
            currentStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            currentMode = audioManager.getMode();
            ringerMode =audioManager.getRingerMode();
        }
        if (ringtoneAlarm == null){
            ringtoneAlarm = RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        }
        // The tone plays on the alarm stream, the one turned up below.
        ringtoneAlarm.setStreamType(AudioManager.STREAM_ALARM);
        try{
            // Raises the alarm stream to its maximum; a failure is printed and the tone still
            // plays.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),AudioManager.FLAG_ALLOW_RINGER_MODES);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Focus is requested before playing, and the tone plays whatever the request returns.
        requestAudioFocus();
        playAudio();
    }

    /**
     * Called before switching to a queued alarm, because initialiseAudio replaces ringtoneAlarm
     * and the old tone could no longer be reached to stop it.
     */
    void stopAudio(){
        if(ringtoneAlarm.isPlaying()){
            ringtoneAlarm.stop();
        }
    }

    void requestAudioFocus(){
        // The tone stops only on a permanent AUDIOFOCUS_LOSS and restarts on AUDIOFOCUS_GAIN;
        // other focus changes leave it as it is.
        focusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if(focusChange == AudioManager.AUDIOFOCUS_LOSS){
                        if(ringtoneAlarm.isPlaying()){
                            ringtoneAlarm.stop();
                        }
                    }else if(focusChange == AudioManager.AUDIOFOCUS_GAIN){
                        if(gotItButton != null || gotItButton.getVisibility() == View.VISIBLE) {
                            if (!ringtoneAlarm.isPlaying()) {
                                ringtoneAlarm.play();
                                Log.v("IIII play", " Ringtone");
                            }
                        }
                    }
                }
            };
        audioManager.requestAudioFocus(focusChangeListener,
                // Use the alarm stream.
                AudioManager.STREAM_ALARM,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
    }

    void releaseAudio(){
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tone so it does not outlive the screen, however the activity ends.
        if(ringtoneAlarm != null){
            ringtoneAlarm.stop();
        }
    }
    void playAudio(){
        // Plays only when not already playing, so repeated calls do not restart the tone.
        if(ringtoneAlarm.isPlaying() == false) {
            ringtoneAlarm.play();
            Log.v("IIII play", " Ringtone 2");
        }
    }
}
