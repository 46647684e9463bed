/*
 * Shows an alarm from the AlarmInfo passed in the alarmInfo extra. It wakes the screen, plays the
 * chosen ringtone and holds a dim screen wake lock while in the foreground. On the lock screen it
 * shows the full alarm layout over the wallpaper; otherwise it shows a non-cancelable dialog. Both
 * offer delay, which mutes until putOut minutes from now, and dismiss, which clears mute and opens
 * ServerMonitorPlusActivity. A Timer stops the sound and finishes the activity after continueRing
 * milliseconds if the user does nothing.
 */
package com.telmelio.servermonitorplus.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.entity.AlarmInfo;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * 如果有接收到異常訊息，會從這邊開始啟用
 * 會判斷當前畫面為解鎖狀態還是鎖屏狀態需做出對應的提示
 *
 */
public class AlarmClockActivity extends Activity
{
    private MediaPlayer mp = null;
    /**
     * Static, so one lock is shared by every instance; a second acquire is skipped while it is
     * set.
     */
    private static PowerManager.WakeLock mWakeLock;
    public static final String PREFS_NAME = "com.telmelio.servermonitor";
    private TextView alarmTitle;//提示標題
    private TextView alarmMessage;//異常訊息如：web:msnbc,類型1,DOWN訊息..
    private TextView alarmDelay;	//(延後N分)
    /**
     * Minutes added to the current time when the user delays; also shown in the delay label.
     */
    private int putOut;				//延後多少分鐘
    private TextView alarmDismiss;
    public String ring;					//來賦值字串，要播放的音樂Uri;
    private Uri uri;        			//需要播放的Uri
    /**
     * Timer delay in ms before the activity closes itself. If no AlarmInfo arrives it stays 0 and
     * the timer fires at once.
     */
    private int continueRing;			//運行多少ms之後便會關閉此activity
    private String siteMessage;			//傳過來要報警的內容;
    private int sitePriority;    		//報警的優先級
    /**
     * Marks passed to saveNextAlarmTime: 0 clears mute and any other value saves a next alarm
     * time.
     */
    private int clickDismiss=0;  //關閉提示
    private int clickMute=1;

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //如果目前的手機鎖屏狀態是鎖著的，顯示該Activity
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Lets the window show over the lock screen, turn the screen on and dismiss a keyguard
        // that needs no credentials.
        winParams.flags |= (WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        //在Intent容器中抓取該Activity發出的Intent帶出的值getSerializableExtra();
        Intent intentWithSite=getIntent();
        AlarmInfo alarmInfo=(AlarmInfo)intentWithSite.getSerializableExtra("alarmInfo");
        // Without AlarmInfo nothing plays and the message, delay minutes and timeout keep their
        // default values.
        if (alarmInfo != null) {
            //给報警信息赋值
            sitePriority    =alarmInfo.getPriority();
            siteMessage     =alarmInfo.getAlarmContent();
            continueRing    =alarmInfo.getContinueRing();       //响铃多少ms后自己挂断
            putOut          =alarmInfo.getMuteTime();           //延后多长时间
            ring=alarmInfo.getRingtone();   //来赋值，要播放的音乐ring

            //开始播放铃聲; a null ringtone is the "Silent" choice and plays nothing
            uri = ring == null ? null : Uri.parse(ring);
            if(uri!=null)
                startMedia(uri);
        }

        //抓取鎖屏服務 可判斷當前畫面為解鎖狀態還鎖屏狀態
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // If the keyguard service is unavailable, neither the layout nor the dialog is shown.
        if(km!=null){
            // When the lock screen is showing, a dialog cannot be shown, so the full alarm layout
            // is used instead. Without a lock screen an alert dialog is shown over this
            // translucent activity.
            boolean showingLocked = km.inKeyguardRestrictedInputMode();

            //如果成立找到輸入狀態,则说明屏幕锁住了.开启新Activity
            if(showingLocked)
            {
                // The wallpaper becomes the window background so the alarm layout sits over the
                // user's lock image.
                setContentView(R.layout.activity_alarm_clock);
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(AlarmClockActivity.this);
                Drawable wallPaper = wallpaperManager.getDrawable();
                win.setBackgroundDrawable(wallPaper);

                //findview,設置監聽事件Listener,..
                findView();
                setListener();
                // Starts the auto-close timer for the locked path; createDialog schedules its own.
                stopRing();
            }
            //如果屏幕没有锁住,弹出提示框
            else
            {
                createDialog(siteMessage);
            }
        }

    }

    private void findView()
    {
        alarmDelay 			=(TextView)this.findViewById(R.id.delay);
        alarmDismiss 		=(TextView)this.findViewById(R.id.dismiss);
        alarmMessage 		=(TextView)this.findViewById(R.id.message);
        alarmTitle 			=(TextView)this.findViewById(R.id.title);

        alarmTitle.setText(getString(R.string.app_name)+" "+ getString(R.string.alert));			//文字提示
        alarmMessage.setText(siteMessage);													//訊息內容
        alarmDelay.setText(getString(R.string.delay)+" "+putOut+" "+getString(R.string.minute)	);		//字串表示:延後N分鐘
        alarmDismiss.setText(R.string.dismiss);
    }

    private void setListener()
    {

        /**
         * 點選關閉提示
         * 或 N 分鐘後再提示
         */
        //關閉提示
        alarmDismiss.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {   if(mp!=null)
                mp.stop();
                // Dismiss clears mute, so later alarms ring without waiting.
                saveNextAlarmTime(putOut,clickDismiss);    //保存下次要響鈴的時間
                Intent main = new Intent(AlarmClockActivity.this,ServerMonitorPlusActivity.class);
                startActivity(main);
                AlarmClockActivity.this.finish();
            }
        });

        //延後
        alarmDelay.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {   if(mp!=null)
                mp.stop();
                // Delay mutes until putOut minutes from now and returns without opening the main
                // screen.
                saveNextAlarmTime(putOut,clickMute);//保存下次要響鈴的時間
                AlarmClockActivity.this.finish();
            }

        });

    }

    /**
     *開始播放語音
     */
    private void startMedia(Uri uri)
    {
        // prepare runs synchronously on the UI thread. Any failure in loading or starting is only
        // printed, and mp stays non-null.
        mp = new MediaPlayer();
        try
        {
            mp.setDataSource(AlarmClockActivity.this, uri);
            mp.prepare();
            mp.start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     *鎖屏不能顯示dialog
     *顯示dialog出報警信息
     */
    private void createDialog(String siteMessage)
    {
        // The dialog belongs to this activity's window, so it needs no system alert window
        // permission.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                AlarmClockActivity.this);
        //字串表示:警告:
        final AlertDialog dialog = builder
                .setTitle(getString(R.string.app_name)+" "+ getString(R.string.alert))
                .setMessage(siteMessage)

                .setPositiveButton(getString(R.string.delay)+" "+putOut+" "+getString(R.string.minute), new DialogInterface.OnClickListener()
                {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void onClick(DialogInterface dialog,int whichButton)
                    {   if(mp!=null)
                        mp.stop();
                    saveNextAlarmTime(putOut,clickMute);    //保存下次要響鈴的時間
                    dialog.dismiss();
                    AlarmClockActivity.this.finish();
                }
                })

                .setNegativeButton(getString(R.string.dismiss), new DialogInterface.OnClickListener()
                {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void onClick(DialogInterface dialog,int whichButton)
                    {   if(mp!=null)
                        mp.stop();
                    saveNextAlarmTime(putOut,clickDismiss);    //保存下次要響鈴的時間
                    dialog.dismiss();
                    Intent main = new Intent(AlarmClockActivity.this,ServerMonitorPlusActivity.class);
                    startActivity(main);
                    AlarmClockActivity.this.finish();
                }
                }).create();
        // Not cancelable, so Back or an outside tap cannot close it without one of the two choices
        // being saved.
        dialog.setCancelable(false);

        if (!dialog.isShowing())
        {
            dialog.show();
        }
        // Runs on the Timer's own thread, not the UI thread. Closing this way saves nothing to
        // preferences.
        new Timer().schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if(mp!=null)
                    mp.stop();
                if(dialog.isShowing())
                {
                    dialog.dismiss();
                }
                AlarmClockActivity.this.finish();
                return;
            }
        }, continueRing);

    }

    /**
     *保存下次要響鈴的時間
     */
    public void saveNextAlarmTime(int mute ,int mark)
    {
        SharedPreferences mSharedPreferences = getSharedPreferences("com.telmelio.servermonitorplus.xml", MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        /*	mark==0
         *	關閉靜音
         */
        if (mark == 0)
        {
            // With mute cleared, next_alarm_time is left as it was.
            editor.putBoolean("use_mute", false);
            editor.apply();
        }
        /*
         *	mark!=0(和上面那段配合就是除了等於0以外的)
         *	保存關閉後，下次要響鈴的時間
         */
        else
        {
            Calendar current =Calendar.getInstance();
            // For example, a delay of 5 at 10:00 stores the epoch milliseconds of 10:05 with
            // use_mute set to true.
            current.add(Calendar.MINUTE, mute);
            long nextAlarmTime = current.getTimeInMillis();

            editor.putBoolean("use_mute", true);
            editor.putLong("next_alarm_time", nextAlarmTime);
            editor.apply();
        }
    }
    //設定延時關閉報警activity
    private void stopRing()
    {
        // Closes the lock screen layout after continueRing ms, stopping any sound first.
        new Timer().schedule(new TimerTask()
        {
            public void run()
            {
                if(mp!=null)
                    mp.stop();
                AlarmClockActivity.this.finish();
            }
        }, continueRing);
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // Holding the lock while in the foreground keeps the screen on, dimmed, for as long as the
        // alarm is visible.
        acquireWakeLock();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Released on every pause and set to null so the next resume builds a new lock.
        releaseWakeLock();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * 为了防止报警时候CPU未进入正常状态的操作
     * SCREEN_DIM_WAKE_LOCK:保持屏幕亮着（可变暗），ACQUIRE_CAUSES_WAKEUP:获取时点亮屏幕。
     * 进入程序，获取锁
     */
    private void acquireWakeLock()
    {
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, and SCREEN_DIM_WAKE_LOCK
        // keeps it on but allows dimming.
        if (mWakeLock == null)
        {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass()
                    .getCanonicalName());
            mWakeLock.acquire();
        }
    }

    /**
     * 离开程序，释放锁
     */
    private void releaseWakeLock()
    {
        // The isHeld check skips a lock that is no longer held.
        if (mWakeLock != null && mWakeLock.isHeld())
        {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the sound if the activity is destroyed some other way than the dismiss, delay or
        // timer paths.
        if(mp!=null)
            mp.stop();
    }
}
