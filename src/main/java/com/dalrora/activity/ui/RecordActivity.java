/*
 * Drives a remote sound recorder from one screen. Taps send text commands through the IMService
 * singleton, and the screen changes only when the device replies through onMsgReceived, which
 * updates the timer, rotation animation, buttons and the state field. Each command shows a
 * progress dialog and schedules an OverTimeTask on mImTimer. A reply cancels that task; otherwise,
 * after 10 seconds, the handler dismisses the dialog and shows an error toast. While listening is
 * on, a broadcast receiver answers each unread-message broadcast by reading the ContentHello table
 * and playing the first row's file with a shared MediaPlayer. onDestroy releases the timers,
 * receiver and player, and a background thread clears the table and the sound cache directory.
 */
package com.dalrora.activity.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mul.Constant;
import com.dalrora.R;
import com.dalrora.activity.BaseActivity;
import com.dalrora.entity.ContentHello;
import com.dalrora.service.IMService;
import com.dalrora.util.ViewClickExtra;
import com.dalrora.view.TimerView;
import com.tencent.mm.sdk.platformtools.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

@SuppressLint("NewApi")
public class RecordActivity extends BaseActivity implements IMService.IMsgReceivedListener {

    /**
     * ERROR_IM_RECORD and PLAY_RECORD are message codes for mHandler; the three S_ values are the
     * recording states kept in state.
     */
    public static final int ERROR_IM_RECORD = 104;
    public static final int PLAY_RECORD = 105;
    public static final int S_INIT = 101;        //初始状态
    public static final int S_RUNNING = 102;        //正在录制
    public static final int S_PAUSE = 103;    //暂停
    private Dialog mProgressDialog;
    private TimerView mTimer;            //计时器
    private TextView mTvRecordName;
    private TextView mRecordState;        //录音状态
    private ImageView mIvRevolve;        //旋转图片
    private ImageView mRecordBack;        //返回
    private ImageView mIvStart;        //状态图片
    private ImageView mIvComplete;        //完成
    private ImageView mIvListen;        //侦听
    private ObjectAnimator mRotateAnim;
    private RelativeLayout mPlayload;
    /**
     * Holds S_INIT, S_RUNNING or S_PAUSE. It is set only from device replies and read by
     * startRecord and completeRecord to choose which command to send.
     */
    private int state;
    private IMService mImService;
    private Timer mImTimer;
    /**
     * At most one timeout is pending: each new command cancels the previous task before scheduling
     * a fresh one.
     */
    private OverTimeTask mOverTask;
    /**
     * Whether device-side listening is on, as reported by the device's last listen or listenoff
     * reply.
     */
    private boolean isPlaying;
    private boolean isReceiverOn;
    private ImageView mPlayLoading;
    private ImageView mPlayRecord;
    private RelativeLayout mRecordLogo;
    private ObjectAnimator mPlayAnim;
    /**
     * Frame animation taken from mPlayRecord's background in onWindowFocusChanged; it stays null
     * until the window first gains focus.
     */
    private AnimationDrawable mAnim;
    /**
     * Refilled on each playRecordFile call; only the first element is ever played.
     */
    private ArrayList<ContentHello> mDatas = new ArrayList<ContentHello>();

    /**
     * Registered only between a "sound record listen" request and the next listenoff request or
     * onDestroy; each matching broadcast triggers a fresh table query and playback.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.reeman.message.unread")) {
                playRecordFile();
            }
        }
    };
    private MediaPlayer mMediaPlayer;
    /**
     * Built during activity construction, so it runs messages on the main thread; the Timer
     * thread's timeout and the playback request both reach the UI through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ERROR_IM_RECORD:
                    // The timeout leaves state unchanged, so the user can simply tap again to
                    // resend.
                    mProgressDialog.dismiss();
                    Toast.makeText(RecordActivity.this, "网络繁忙或录音笔已离线", Toast.LENGTH_SHORT).show();
                    break;
                case PLAY_RECORD:
                    // This case is posted only after playRecordFile found at least one row; index
                    // 0 is the row with the highest type value under that query's ordering.
                    String path = mDatas.get(0).getContent();
                    Log.i("ysan", "播放文件路径 =" + path);
                    try {
                        // The same player is reused for every broadcast; reset returns it to the
                        // idle state that setDataSource requires.
                        mMediaPlayer.reset();    //强制结束当前的MediaPlayer
                        mMediaPlayer.setDataSource(path); //设置播放文件的绝对路径
                        mMediaPlayer.prepareAsync();    //异步准备
                        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()    // 注册一个监听器，在prepareAsync()执行完成后执行 
                        {
                            public void onPrepared(MediaPlayer mp) {
                                mPlayRecord.setVisibility(View.VISIBLE);
                                mAnim.start();
                                mMediaPlayer.start();
                            }
                        });
                        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            public void onCompletion(MediaPlayer mp) {
                                mPlayRecord.setVisibility(View.INVISIBLE);
                            }
                        });
                    } catch (IllegalArgumentException e) {
                        // Failures are only logged; the indicator stays hidden and nothing plays.
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }

        }

    };
    /**
     * One listener serves all four buttons. It registers the activity as the message listener the
     * first time a click finds the service instance available, so each branch below can send
     * commands.
     */
    private ViewClickExtra mListener = new ViewClickExtra() {
        @Override
        public void onClick(View v) {
            super.onClick(v);
            if (mImService == null) {
                mImService = IMService.getInstance();
                mImService.setIMsgReceivedListener(RecordActivity.this);
            }
            switch (v.getId()) {
                case R.id.iv_record_back:
                    onBackPressed();
                    break;
                case R.id.iv_record_complete:
                    completeRecord();
                    break;
                case R.id.iv_record_start:
                    startRecord();
                    break;
                case R.id.iv_listen_record:
                    dealPlayFunc();
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        state = S_INIT;
        mImTimer = new Timer();
        // One player is kept for the activity's lifetime and is released in onDestroy.
        mMediaPlayer = new MediaPlayer();  //在初始化之前创建了一个MediaPlayer对象
        mImService = IMService.getInstance();
        // The service started here exists only later; the first tap then takes it up.
        if (mImService == null) {
            startService(new Intent(RecordActivity.this, IMService.class));
        } else {
            mImService.setIMsgReceivedListener(this);
        }
        initView();
        initDialog();
        initAnimation();
        initEvent();
        // The launching intent may carry an in-progress status in the colon-separated "Recording"
        // format, so the screen can show it without waiting for a device round trip.
        String imMsg = getIntent().getStringExtra("VIDEO_MSG");
        if (imMsg != null) {
            dealRecording(imMsg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Loads every ContentHello row into mDatas and posts PLAY_RECORD only when at least one row
     * exists; an empty table plays nothing. It is reached from the broadcast receiver.
     */
    protected void playRecordFile() {
        //查询录音文件进行播放
        mDatas.clear();
        SQLiteDatabase db = Connector.getDatabase();
        Cursor rawQuery = db.rawQuery("select * from ContentHello order by type desc", null);
        if (rawQuery != null && rawQuery.getCount() > 0) {
            while (rawQuery.moveToNext()) {
                ContentHello msgTable = new ContentHello();
                String time = rawQuery.getString(rawQuery.getColumnIndex("type"));
                String path = rawQuery.getString(rawQuery.getColumnIndex("content"));
                Log.i("AVProgress", "音频保存地址==" + path);
                msgTable.setType(time);
                msgTable.setContent(path);
                mDatas.add(msgTable);
            }
            // Playback setup is posted to the handler rather than done inline, so it happens after
            // mDatas is fully rebuilt.
            mHandler.sendEmptyMessage(PLAY_RECORD);
        }
        // The cursor is closed whether or not any rows were found.
        if (rawQuery != null) {
            rawQuery.close();
        }
    }

    /**
     * A single reusable loading dialog is shown by each command and dismissed by a reply or the
     * timeout; being cancelable lets the user close it early with back.
     */
    private void initDialog() {
        mProgressDialog = new Dialog(this, R.style.progress_dialog);
        mProgressDialog.setContentView(R.layout.progress_dialog);
        mProgressDialog.setCancelable(true);
        mProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msg = (TextView) mProgressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText("加载中...");
    }

    private void initEvent() {
        mRecordBack.setOnClickListener(mListener);
        mIvComplete.setOnClickListener(mListener);
        mIvStart.setOnClickListener(mListener);
        mIvListen.setOnClickListener(mListener);
    }

    /**
     * mRotateAnim spins the disc image once every 1.5 s while recording and is paused and resumed
     * with it; mPlayAnim spins the listening indicator once per second. Both repeat forever with a
     * linear interpolator, so each turn joins the next without easing.
     */
    private void initAnimation() {
        mRotateAnim = ObjectAnimator.ofFloat(mIvRevolve, "rotation", 0f, 360f);
        mRotateAnim.setDuration(1500l);
        mRotateAnim.setRepeatCount(ValueAnimator.INFINITE);
        mRotateAnim.setRepeatMode(ValueAnimator.RESTART);
        LinearInterpolator lr = new LinearInterpolator();
        mRotateAnim.setInterpolator(lr);

        mPlayAnim = ObjectAnimator.ofFloat(mPlayLoading, "rotation", 0f, 360f);
        mPlayAnim.setDuration(1000l);
        // The pivot is given in pixels from the view's top-left corner. For example, at density
        // 2.0, dp2px gives (int) 3.5 = 3 and (int) 83.5 = 83.
        mPlayLoading.setPivotX(dp2px(1.5f));
        mPlayLoading.setPivotY(dp2px(41.5f));
        mPlayAnim.setRepeatCount(ValueAnimator.INFINITE);
        mPlayAnim.setRepeatMode(ValueAnimator.RESTART);
        mPlayAnim.setInterpolator(lr);
    }

    /**
     * The receiver is registered or unregistered when the request is sent, but isPlaying flips
     * only when the device answers "sound record listen" or "sound record listenoff";
     * isReceiverOn follows the receiver itself.
     */
    protected void dealPlayFunc() {
        if (isPlaying) {
            mImService.sendMessage("sound record listenoff");
            if (isReceiverOn) {
                unregisterReceiver(receiver);
                isReceiverOn = false;
            }
        } else {
            mImService.sendMessage("sound record listen");
            IntentFilter filter = new IntentFilter();  //过滤器
            filter.addAction("com.reeman.message.unread");  //定义这个过滤器处理的广播协议
            registerReceiver(receiver, filter);   //注册广播接收者并设定过滤器
            isReceiverOn = true;
        }
        // The timeout is armed just as for the other commands, so a silent device still clears the
        // dialog after 10 seconds.
        mProgressDialog.show();
        if (mOverTask != null)
            mOverTask.cancel();
        mOverTask = new OverTimeTask();
        mImTimer.schedule(mOverTask, 10000);
    }

    private void initView() {
        mIvRevolve = (ImageView) findViewById(R.id.iv_record_revolve);
        mRecordBack = (ImageView) findViewById(R.id.iv_record_back);
        mTimer = (TimerView) findViewById(R.id.tv_record_time);
        mRecordState = (TextView) findViewById(R.id.tv_record_state);
        mIvStart = (ImageView) findViewById(R.id.iv_record_start);
        mIvComplete = (ImageView) findViewById(R.id.iv_record_complete);
        mTvRecordName = (TextView) findViewById(R.id.tv_record_name);
        mIvListen = (ImageView) findViewById(R.id.iv_listen_record);
        mPlayLoading = (ImageView) findViewById(R.id.iv_play_loading);
        mPlayRecord = (ImageView) findViewById(R.id.iv_play_record);
        mPlayload = (RelativeLayout) findViewById(R.id.rl_play_loading);
        mRecordLogo = (RelativeLayout) findViewById(R.id.rl_record_logo);
    }

    /**
     * Runs on every focus change, so the background is reset and mAnim replaced each time;
     * onPrepared starts whichever instance is current.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mPlayRecord.setBackgroundResource(R.anim.play_record_anim);
        mAnim = (AnimationDrawable) mPlayRecord.getBackground();
    }

    @Override
    public void onMsgReceived(String msgrcv) {
        // Any reply, whether recognised below or not, closes the dialog and cancels the pending
        // timeout.
        mProgressDialog.dismiss();
        if (mOverTask != null)
            mOverTask.cancel();
        Log.i("ysan", "收到IM消息 = " + msgrcv);
        if (msgrcv.startsWith("fileName")) {
            mTimer.start();
            mRotateAnim.start();
            mIvComplete.setVisibility(View.VISIBLE);
            // Expects at least three colon-separated fields, with fields 1 and 2 shown as file
            // name and format. For example, "fileName:a:mp3" shows a and mp3.
            String[] s = msgrcv.split(":");
            mRecordState.setText("正在录音");
            mIvStart.setImageResource(R.drawable.record_pause);
            mTvRecordName.setText("文件：" + s[1] + " 格式：" + s[2]);
            mIvListen.setVisibility(View.VISIBLE);
            state = S_RUNNING;
        } else if (msgrcv.equals("sound record pause")) {
            mTimer.stop();
            // pause keeps the current angle, so a later resume continues from where the disc
            // stopped.
            mRotateAnim.pause();
            mRecordState.setText("暂停录音");
            mIvStart.setImageResource(R.drawable.record_continue);
            mPlayload.setVisibility(View.INVISIBLE);
            state = S_PAUSE;
        } else if (msgrcv.equals("sound record restart")) {
            mTimer.start();
            mRotateAnim.resume();
            mRecordState.setText("正在录音");
            mIvStart.setImageResource(R.drawable.record_pause);
            // The listening indicator returns only if listening was on before the pause.
            if (isPlaying)
                mPlayload.setVisibility(View.VISIBLE);
            else
                mPlayload.setVisibility(View.INVISIBLE);
            state = S_RUNNING;
        } else if (msgrcv.equals("sound record stop")) {
            mTimer.stop();
            mIvComplete.setVisibility(View.INVISIBLE);
            mRecordState.setText("录音完成");
            mIvStart.setImageResource(R.drawable.record_start);
            // Stop returns to S_INIT, so the next start tap sends "sound record start" again. The
            // timer is reset, the listen button is hidden and isPlaying is cleared.
            state = S_INIT;
            mTimer.reset();
            mRotateAnim.pause();
            mIvListen.setVisibility(View.GONE);
            mPlayload.setVisibility(View.INVISIBLE);
            isPlaying = false;
        } else if (msgrcv.equals("device is usb")) {
            Toast.makeText(this, "机器在usb状态，请勿操作", Toast.LENGTH_SHORT).show();
        } else if (msgrcv.equals("device record key up")) {
            Toast.makeText(this, "机器录音按键锁定，请勿操作", Toast.LENGTH_SHORT).show();
        } else if (msgrcv.startsWith("Recording")) {
            dealRecording(msgrcv);
        } else if (msgrcv.startsWith("Videoing")) {   //录制视频
            // A video status hands the whole message to VideoActivity and closes this screen.
            Intent videoIntent = new Intent(RecordActivity.this, VideoActivity.class);
            videoIntent.putExtra("RECORD_MSG", msgrcv);
            startActivity(videoIntent);
            finish();
        } else if (msgrcv.equals("sound record listen")) {
            Log.i("ysan", "进入判断");
            // Listening is confirmed only here, by the device's reply; dealPlayFunc just sends the
            // request.
            mIvListen.setImageResource(R.drawable.nolisten);
            mPlayload.setVisibility(View.VISIBLE);
            mPlayAnim.start();
            isPlaying = true;
        } else if (msgrcv.equals("sound record listenoff")) {
            mIvListen.setImageResource(R.drawable.yeslisten);
            mPlayload.setVisibility(View.INVISIBLE);
            isPlaying = false;
        }
    }

    /**
     * Parses a status of the form prefix:name:format:seconds:mode. Field 3 must be an integer, and
     * anything other than "pause" in field 4 means running. For example,
     * "Recording:a:mp3:65:pause" sets the timer to 65000 ms and shows the paused state without
     * starting the timer or rotation. Fewer than five fields, or a non-numeric field 3, throws.
     */
    private void dealRecording(String msgrcv) {
        String[] s = msgrcv.split(":");
        mTvRecordName.setText("文件：" + s[1] + " 格式：" + s[2]);
        mTimer.setCurtime((Integer.parseInt(s[3])) * 1000);
        if (s[4].equals("pause")) {
            mIvComplete.setVisibility(View.VISIBLE);
            mRecordState.setText("暂停录音");
            mIvStart.setImageResource(R.drawable.record_continue);
            state = S_PAUSE;
        } else {
            mTimer.start();
            mRotateAnim.start();
            mRecordState.setText("正在录音");
            mIvComplete.setVisibility(View.VISIBLE);
            mIvStart.setImageResource(R.drawable.record_pause);
            state = S_RUNNING;
        }
        mIvListen.setVisibility(View.VISIBLE);
    }

    /**
     * One button has three meanings, chosen by state: start, pause or restart. state is not
     * changed here; the reply changes it, so repeated taps before a reply resend the same command.
     */
    private void startRecord() {
        if (state == S_INIT) {
            mImService.sendMessage("sound record start");
            Log.i("ysan", "发送消息 = sound record start");
            mProgressDialog.show();
        } else if (state == S_RUNNING) {
            mImService.sendMessage("sound record pause");
            Log.i("ysan", "发送消息 = sound record pause");
            mProgressDialog.show();
        } else if (state == S_PAUSE) {
            mImService.sendMessage("sound record restart");
            Log.i("ysan", "发送消息 = sound record restart");
            mProgressDialog.show();
        }
        // Every path above sends a command, so the timeout is always rearmed.
        if (mOverTask != null)
            mOverTask.cancel();
        mOverTask = new OverTimeTask();
        mImTimer.schedule(mOverTask, 10000);
    }

    /**
     * Stop is sent only while running or paused; in S_INIT a tap does nothing and arms no timeout.
     */
    private void completeRecord() {
        if (state != S_INIT) {
            mImService.sendMessage("sound record stop");
            Log.i("ysan", "发送消息 = sound record stop");
            mProgressDialog.show();
            if (mOverTask != null)
                mOverTask.cancel();
            mOverTask = new OverTimeTask();
            mImTimer.schedule(mOverTask, 10000);
        }
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
     */
    private int dp2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timeout task and the Timer stops any further ERROR_IM_RECORD posts from
        // that thread after teardown starts.
        mRotateAnim.cancel();
        if (mImTimer != null) {
            if (mOverTask != null) {
                mOverTask.cancel();
                mOverTask = null;
            }
            mImTimer.cancel();
            mImTimer = null;
        }
        // Unregisters only while the receiver is registered.
        if (isReceiverOn) {
            unregisterReceiver(receiver);   //取消注册广播接收者
        }
        mMediaPlayer.release();
        // File and database cleanup runs off the main thread. It removes every ContentHello row
        // and the contents of Constant.SOUNDS_CACHE_DIR, and the deletion result is only logged.
        new Thread() {
            public void run() {
                DataSupport.deleteAll(ContentHello.class);
                boolean deleteRecord = deleteFilesInDir(new File(Constant.SOUNDS_CACHE_DIR));
                    Log.i("ysan", "删除结果 = " + deleteRecord);
            }
        }.start();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The visible timer is stopped before the default back handling finishes the activity.
        mTimer.stop();
        super.onBackPressed();
    }

    /**
     * 删除文件夹里面的所有文件
     *
     * @param dir 要删除文件夹的目录
     * @return 是否成功
     */
    private boolean deleteFilesInDir(File dir) {
        // Empties the directory but keeps it. A missing directory counts as success, and a path
        // that is not a directory fails. It stops at the first failed deletion, leaving later
        // entries in place.
        if (null == dir)
            return false;
        if (!dir.exists())
            return true;

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (null == files || files.length == 0)
                return true;
            for (File item : files) {
                if (item.isFile()) {
                    if (!deleteFile(item))
                        return false;
                } else if (item.isDirectory()) {
                    if (!deleteDir(item))
                        return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * 删除一个文件
     *
     * @param file 要删除文件
     * @return 是否成功
     */
    private boolean deleteFile(File file) {
        // A file that does not exist counts as deleted; a directory passed here returns false.
        if (null == file)
            return false;
        if (!file.exists())
            return true;
        if (file.isFile())
            return file.delete();
        else
            return false;
    }

    /**
     * 删除一个文件夹
     *
     * @param dir 文件夹路径
     * @return 是否成功
     */
    private boolean deleteDir(File dir) {
        // Deletes children depth-first and then the directory itself; an empty directory is
        // deleted directly. The first failure aborts the remaining entries.
        if (null == dir)
            return false;
        if (!dir.exists())
            return true;

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (null == files || files.length == 0)
                return dir.delete();
            for (File item : files) {
                if (item.isFile()) {
                    if (!deleteFile(item))
                        return false;
                } else if (item.isDirectory()) {
                    if (!deleteDir(item))
                        return false;
                }
            }
            return dir.delete();
        }

        return false;
    }


    /**
     * Runs on the Timer's background thread, so it only posts to mHandler. A reply that cancels it
     * within 10 seconds prevents the error toast.
     */
    class OverTimeTask extends TimerTask {

        @Override
        public void run() {
            mHandler.sendEmptyMessage(ERROR_IM_RECORD);
        }

    }
}
