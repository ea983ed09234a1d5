/*
 * Runs a full-screen audio delay calibration screen backed by the native delaycal library.
 * onCreate copies the audio3.mp3 asset into the cache directory on a background thread and hands
 * that cache path to the native create. It then listens for volume changes through a settings
 * observer, and for headset plugs and the calibration-done action through a broadcast receiver.
 * These listeners rewrite the prompt, show or hide the start button and record a low-volume state
 * in mode. Pressing the button runs testDelay, and the done broadcast shows success and closes the
 * screen two seconds later. onDestroy removes both listeners and calls stopCal.
 */
package com.elvitro.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitro.Util.LogG;
import com.elvitro.base.BaseActivity;
import com.elvitro.nursery.R;
import com.elvitro.widgets.CustomStatusView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DelayCalActivity extends BaseActivity implements View.OnClickListener{

    private CustomStatusView statusView;
    private TextView mButton;
    private TextView mTextView;

    static {
        // Runs when the class is initialised, so the native methods are bound before onCreate
        // calls create.
        System.loadLibrary("delaycal");
    }

    //校准
    public native void testDelay();
    public native void stopCal();
    public native void create(String midi);

    /**
     * 0 means the normal prompt with a visible start button, and 2 means the volume is below 30%
     * of the maximum. onCreate and the volume observer set it, and a headset unplug reads it.
     */
    public int mode;

    /** Set once testDelay has started; the run ends with the screen. */
    private boolean calibrating;


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This action marks calibration as done. The success state stays on screen for 2000
            // ms, then the activity finishes.
            if("message_broadcastreceiver_action_delay_cal".equals(action)){
                mTextView.setText("声音已校准");
                statusView.loadSuccess();

                mTextView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                },2000);

            }else if(Intent.ACTION_HEADSET_PLUG.equals(action)){
                // The extra is 1 for plugged and 0 for unplugged; without it nothing changes. This
                // branch updates the prompt whether or not calibrating is set.
                if(intent.hasExtra("state")){
                    int state = intent.getIntExtra("state",0);
                    // A plugged headset hides the start button at any volume.
                    if(state ==1){
                        mTextView.setText(R.string.delay_text_headset);
                        mButton.setVisibility(View.INVISIBLE);
                    }else if(state ==0){
                        // On unplug the prompt falls back to what mode last recorded, so a low
                        // volume keeps the button hidden.
                        if(mode ==2){
                            mTextView.setText(R.string.delay_text_volume);
                            mButton.setVisibility(View.INVISIBLE);
                        }else{
                            mTextView.setText(R.string.delay_text_normal);
                            mButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

        }
    };


    private SettingsContentObserver mObserver;
    private int mMaxVolume;

    private void registerVolumeChangeReceiver() {
        // The Handler is made on the main thread during onCreate, so onChange runs there and may
        // update the views.
        mObserver = new SettingsContentObserver(this, new Handler());
        // Watching all of Settings.System with its descendants fires onChange on any system
        // setting change, so the observer rereads the music volume each time.
        getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                mObserver);

    }

    private void unregisterVolumeChangeReceiver() {

        getApplicationContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * An inner class, so it reads and writes the activity's views, mMaxVolume, mode and
     * calibrating directly.
     */
    public class SettingsContentObserver extends ContentObserver
    {
        public Context context;

        public SettingsContentObserver(Context c, Handler handler)
        {
            super(handler);
            context=c;
        }

        @Override
        public boolean deliverSelfNotifications()
        {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            // A running calibration keeps its prompt, and its start button stays hidden.
            if (calibrating) return;
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);


            // The same 30% rule as onCreate: with a maximum of 15 the limit is 4.5, so volumes 0-4
            // give mode 2 and 5 or more give mode 0.
            if(currentVolume < mMaxVolume * 0.3){
                mTextView.setText(R.string.delay_text_volume);
                mButton.setVisibility(View.INVISIBLE);
                mode = 2;
            }else{
                mTextView.setText(R.string.delay_text_normal);
                mButton.setVisibility(View.VISIBLE);
                mode =0;
            }
            LogG.dv("currVolume:"+currentVolume);
        }
    }

    private void saveMp3Music(final String audiofile) {

        // The asset is copied only once, and an existing cached file is kept. The copy runs on a
        // background thread, so this returns before the file is written; it is written under
        // another name and renamed when whole, so a broken copy is made again next time.
        final File musicfile = new File(UnityUtil.getCacheDirectory(DelayCalActivity.this), audiofile);
        if (musicfile.exists()) {
            return;
        }
        final File partfile = new File(musicfile.getPath() + ".part");
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;

                OutputStream os = null;
                try {
                    is = getAssets().open(audiofile);
                    os = new FileOutputStream(partfile);
                    byte[] buffer = new byte[1024];
                    int tmp = -1;
                    // Copies in 1 KiB chunks and writes only the count read each time, so the last
                    // short chunk is not padded.
                    while ((tmp = is.read(buffer)) != -1) {
                        os.write(buffer, 0, tmp);
                    }
                    os.flush();
                    os.close();
                    partfile.renameTo(musicfile);
                    LogG.dv("添加完成");

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closes the streams when a read or write threw before the explicit close.
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (os != null) {
                            os.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }).start();
    }




    /**
     * Left empty so the back key does nothing. The screen closes only through the delay_finish
     * button or the done broadcast.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View view) {
        int id =view.getId();
        switch (id){
            case R.id.btn_delay_cal:
                // Shows the loading state and hides the button before the native test begins.
                statusView.setVisibility(View.VISIBLE);
                statusView.loadLoading();
                mTextView.setText(R.string.delay_text_ing);
                mButton.setVisibility(View.INVISIBLE);
                calibrating = true;
                testDelay();
                break;
            case R.id.delay_finish:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setHideVirtualKey(getWindow());


        setContentView(R.layout.activity_delay_cal);
        saveMp3Music("audio3.mp3");
        // mode starts at normal, and the layout's own prompt and button stay unless the check
        // below finds the volume low.
        mode =0;
        statusView = (CustomStatusView) findViewById(R.id.img_right);
        ImageView   bottom_animation = (ImageView) findViewById(R.id.bottom_animation);
        mButton = (TextView) findViewById(R.id.btn_delay_cal);

        mButton.setOnClickListener(this);
        findViewById(R.id.delay_finish).setOnClickListener(this);


        mTextView = (TextView) findViewById(R.id.delay_text);

        // The bottom image's drawable must be an AnimationDrawable; it loops for as long as the
        // screen is up.
        AnimationDrawable drawable = (AnimationDrawable) bottom_animation.getDrawable();
        drawable.setOneShot(false);
        drawable.start();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currvolume =  audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        LogG.dv("volume"+currvolume+mMaxVolume);
        if(currvolume < mMaxVolume*0.3){
            mTextView.setText(R.string.delay_text_volume);
            mButton.setVisibility(View.INVISIBLE);
            mode = 2;
        }
        IntentFilter intentFilter = new IntentFilter();



        // One receiver handles both the calibration-done action and headset plug changes.
        intentFilter.addAction("message_broadcastreceiver_action_delay_cal");
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mReceiver,intentFilter);

        registerVolumeChangeReceiver();
        // create gets the path of the cached copy started by saveMp3Music above, and that copy
        // runs on its own thread.
        File file = new File(UnityUtil.getCacheDirectory(this),"audio3.mp3");
        create(file.getAbsolutePath());



    }



    @Override
    public void onDestroy() {
        // Undoes both registrations from onCreate, then calls stopCal, even when testDelay was
        // never started.
        unregisterReceiver(mReceiver);
        unregisterVolumeChangeReceiver();
        stopCal();

        super.onDestroy();
    }



    public void setHideVirtualKey(Window window){
        // Immersive sticky mode exists only from KitKat. Older versions use low-profile mode with
        // hidden navigation, which the system shows again when the user touches the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }else{
            window
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                           );
        }
    }

}
