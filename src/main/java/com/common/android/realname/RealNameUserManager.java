/*
 * Enforces real-name verification and play-time limits for the current player, whose record is
 * found through a UUID kept under the local value "CurrentRealNameUserUUID" and stored in a
 * UserDatabase. startWithGameWarning shows a three-second warning overlay and then runs init. init
 * picks a welcome banner, a player list or the verification dialog depending on whether the record
 * exists, is verified and is adult. A java.util.Timer adds HEART_BEAT_RATE to the record's daily
 * and total time on each foreground tick, classifies the player with checkToggleAvoidDropInGame
 * and posts the result code to a main-looper Handler, which stops the timer or shows a blocking
 * dialog. Player switches and logout store the new UUID, or clear it, and then call quitGame,
 * which tears the singleton down through destory and exits the process, so the next launch's init
 * reads the new key.
 */
package com.common.android.realname;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.android.InternalInterfaceManager;
import com.common.android.R;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.realname.utils.IDCardUtils;
import com.common.android.realname.utils.RealNameApiHelper;
import com.common.android.realname.utils.RealNameUtils;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.drakeet.support.toast.ToastCompat;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * Singleton holding all anti-addiction state; the limit fields are static, while the user, timers,
 * handler and dialogs live on the instance and are dropped by releaseAll.
 */
public class RealNameUserManager {


    // NTP server
    public static final String TIME_SERVER = "time-a.nist.gov";
    /**
     * Created lazily by getInstance and set back to null by destory, after which the next
     * getInstance builds a fresh, uninitialised manager.
     */
    private static RealNameUserManager instance;
    /**
     * Record of the current player; init and the UI flows set it on the main thread, and the Timer
     * thread replaces it on every tick by re-reading the database.
     */
    private RealNameUser mCurrentUser;
    /**
     * Main-looper handler that turns the integer codes from checkToggleAvoidDropInGame into
     * dialogs; it is null before init and after releaseAll.
     */
    private Handler mHandler;
    /**
     * Heartbeat timer; null while stopped, and replaced rather than reused because a cancelled
     * java.util.Timer cannot schedule again.
     */
    private Timer mAvoidDropInGameTimer;
    private boolean bTest = true;
    /**
     * Opened on the first init and closed by releaseAll; most methods below read it without a null
     * check, so they expect init to have run.
     */
    private UserDatabase mUserDatabase;
    /**
     * Holds the most recent countdown only: startWithGameWarning and each showMessageBanner
     * overwrite it, and a banner button cancels whichever countdown is stored at the moment of the
     * click.
     */
    private CountDownTimer mCountDownTimer;
    private static String TAG = "RealNameUserManager";

    /**
     * Returns the singleton, creating it on first use; creation itself shows nothing and starts no
     * timer.
     */
    public static RealNameUserManager getInstance() {
        createInstance();
        return instance;
    }



    /**
     * Double-checked creation: the second null test inside the class lock stops two threads that
     * both saw null from each building an instance.
     */
    private static void createInstance() {
        if (instance == null) {
            synchronized (RealNameUserManager.class) {
                if (instance == null) {
                    instance = new RealNameUserManager();
                }
            }
        }
    }

    /**
     * Decides what the player sees after the warning overlay: verified adults get a welcome banner
     * and no timer, verified minors get a banner leading to the play-time popup, known guests get
     * either the guest flow or a chooser of stored players, and a first launch creates a guest
     * record and asks for verification.
     */
    private void init() {
        // 调试沙盒模式下缩短心跳与时长限制
        if (AppUtils.isDebug() && RealNameUtils.isSandboxForRealNameVerify()) {
            // In a debug build with the sandbox flag these static limits are overwritten, giving a
            // 10 s heartbeat, a 60 s guest limit and a 90 s weekday limit; being static, the
            // values stay for the rest of the process.
            HEART_BEAT_RATE = 10 * 1000l;
            LIMIT_ONE_HOUR = 60 * 1000l;
            LIMIT_ONE_HALF_HOUR = (long) (60 * 1000l * 1.5);
        }

        // The handler must exist before the branches below, since the guest-timeout branch posts
        // 90003 to it straight away.
        initHandler();

        // The database is opened with the application context, not the top activity, so it does
        // not hold on to an activity.
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        if (mUserDatabase == null) {
            mUserDatabase = new UserDatabase(appContext);
        }

        // The UUID persists across launches, which is how the same database record is found again;
        // a first launch, or one after logout cleared the key, gets a new random UUID.
        String currentRealNameUserUUID = BaseInternalManager.getLocalValue("CurrentRealNameUserUUID");
        if (TextUtils.isEmpty(currentRealNameUserUUID)) {
            currentRealNameUserUUID = UUID.randomUUID().toString();
            BaseInternalManager.saveLocalValue("CurrentRealNameUserUUID", currentRealNameUserUUID);
        }
        // A null result means no record exists for this UUID, which sends control to the
        // first-entry branch at the end.
        mCurrentUser = mUserDatabase.queryUserByUUID(currentRealNameUserUUID);
        if (mCurrentUser != null) {
            if (mCurrentUser.isRealNameVerified()) {
                // The active date is stored as yyyy-MM-dd from getTime, the same format used for
                // new records and for the guest branches.
                mUserDatabase.updateUserActiveDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(getTime())), mCurrentUser.getUid());
//                anti addiction time'll be stop
                if (mCurrentUser.isAdult()) {
                    // A verified adult has no limits, so the heartbeat is stopped; the 5 s banner
                    // then offers the player list, and since its cancel listener is null, "thanks"
                    // or the banner timing out does nothing more.
                    stopAvoidDropInGameTimer();
                    //显示挑选用户列表
                    showMessageBanner(5*1000l, String.format(AppUtils.getString(R.string.realname_msg_welcome_back), "用户:"+mCurrentUser.getUid().substring(0, 8)),
                            AppUtils.getString(R.string.avoid_drop_in_dlg_title3),
                            new CustomViewClickListener() {
                                @Override
                                public void onCustomViewClick() {
                                    // showPlayerList(true, null) shows the new-player button, and
                                    // cancelling the list returns without starting any timer.
                                    BaseApplication.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showPlayerList(true, null);
                                        }
                                    });
                                }
                            },
                            AppUtils.getString(R.string.realname_dlg_thanks),
                            null);
                } else {
                    // Same banner for a verified minor, but the list's cancel, the banner's
                    // "thanks" button and the banner timing out all run realNameChildrenInitLogic,
                    // so the heartbeat and the remaining-time popup start unless another flow ends
                    // in quitGame.
                    showMessageBanner(5*1000l, String.format(AppUtils.getString(R.string.realname_msg_welcome_back), "用户:"+mCurrentUser.getUid().substring(0, 8)),
                            AppUtils.getString(R.string.avoid_drop_in_dlg_title3),
                            new CustomViewClickListener() {
                                @Override
                                public void onCustomViewClick() {
                                    BaseApplication.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showPlayerList(true, new CustomViewClickListener() {
                                                @Override
                                                public void onCustomViewClick() {
                                                    realNameChildrenInitLogic();
                                                }
                                            });
                                        }
                                    });
                                }
                            },
                            AppUtils.getString(R.string.realname_dlg_thanks),
                            new CustomViewClickListener() {
                                @Override
                                public void onCustomViewClick() {
                                    realNameChildrenInitLogic();
                                }
                            });
                }
            } else {
                //唯一标识存在，但是未实名认证
                if (TextUtils.isEmpty(mUserDatabase.queryUserRealNames())) {
                    // An unverified record with no stored real names at all: a 2 s banner with no
                    // buttons, whose expiry calls nothing, followed by the guest logic inline.
                    showMessageBanner(2000l, String.format(AppUtils.getString(R.string.realname_msg_welcome_back), AppUtils.getString(R.string.realname_msg_welcome_guest)),
                            null,
                            null,
                            null,
                            null);
                    // The heartbeat starts before the timeout check so a guest who stays after the
                    // dialog keeps accruing time.
                    startAvoidDropInGameTimer();
                    // A guest who has used the whole LIMIT_ONE_HOUR gets the 90003 dialog at once
                    // instead of waiting for the next heartbeat tick.
                    if (isGuestModeTimeout()) {
                        if (mHandler != null) {
                            Message message = mHandler.obtainMessage();
                            message.what = 90003;
                            mHandler.sendMessage(message);
                        }
                    } else {
                        goVerifyRealName();
                    }
                    // 更新活跃时间
                    String nowTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date(getTime()));
                    // Refreshes the record's active date to today.
                    mUserDatabase.updateUserActiveDate(nowTime, mCurrentUser.getUid());
                } else {
                    // 显示挑选用户列表
                    showMessageBanner(5*1000l, String.format(AppUtils.getString(R.string.realname_msg_welcome_back), AppUtils.getString(R.string.realname_msg_welcome_guest)),
                            AppUtils.getString(R.string.avoid_drop_in_dlg_title3),
                            new CustomViewClickListener() {
                                @Override
                                public void onCustomViewClick() {
                                    BaseApplication.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // showPlayerList(false, ...) hides the new-player
                                            // button, since this record is already an unverified
                                            // guest; cancelling the list, like the banner's
                                            // "thanks" or timeout, falls back to
                                            // guestModeInitLogic.
                                            showPlayerList(false, new CustomViewClickListener() {
                                                @Override
                                                public void onCustomViewClick() {
                                                    guestModeInitLogic();
                                                }
                                            });
                                        }
                                    });
                                }
                            },
                            AppUtils.getString(R.string.realname_dlg_thanks),
                            new CustomViewClickListener() {
                                @Override
                                public void onCustomViewClick() {
                                    guestModeInitLogic();
                                }
                            });
                }
            }
        } else {
            // 第一次进入游戏
            //防沉迷定时器启动
            startAvoidDropInGameTimer();
            // 注册游客模式
            addNewUser2Database();
            // 弹窗提示实名认证
            goVerifyRealName();
        }
    }

    /**
     * Entry point for a verified minor once the welcome banner or player list is dismissed: the
     * heartbeat starts, then the remaining daily time or the night-rest dialog is shown.
     */
    private void realNameChildrenInitLogic() {
        //防沉迷定时器启动
        startAvoidDropInGameTimer();
        // 未成年人模式提示游戏时长
        showRealNameChildrenPopup();
    }

    /**
     * Entry point for an unverified guest who has dismissed the chooser; it repeats the inline
     * guest steps in init: start the heartbeat, show 90003 if the hour is used up or else the
     * verification dialog, then refresh the active date.
     */
    private void guestModeInitLogic() {
        //防沉迷定时器启动
        startAvoidDropInGameTimer();
        //游客时长已用完则提示，否则继续提示实名认证
        if (isGuestModeTimeout()) {
            if (mHandler != null) {
                Message message = mHandler.obtainMessage();
                message.what = 90003;
                mHandler.sendMessage(message);
            }
        } else {
            goVerifyRealName();
        }
        // 更新活跃时间
        String nowTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date(getTime()));
        mUserDatabase.updateUserActiveDate(nowTime, mCurrentUser.getUid());
    }

    /**
     * Builds the handler once; the codes it handles are those returned by
     * checkToggleAvoidDropInGame, and any other code, including 90000, matches no case and shows
     * nothing.
     */
    private void initHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Defaults for the dialog title and quit label; case 90003 replaces the title
                    // with its own.
                    String main_title = AppUtils.getString(R.string.avoid_drop_in_dlg_title);
                    String str_quit = AppUtils.getString(R.string.avoid_drop_in_dlg_quit);
                    switch (msg.what) {
                        // Posted by a heartbeat tick after the player became a verified adult, so
                        // the timer is stopped from the main thread.
                        case 90001: // 实名成年,可以触发关闭防沉迷
                            TLog.i(TAG, "实名成年,可以触发关闭防沉迷");
                            stopAvoidDropInGameTimer();
                            break;
                        case 90002: // 触发防沉迷：夜间时间
                            TLog.i(TAG, "触发防沉迷：夜间时间");
                            String restMessage = AppUtils.getString(R.string.avoid_drop_in_dlg_content_resttime);
                            // Night-rest dialog: its only button quits the game, and popupDialog
                            // makes it non-cancelable, so the player cannot continue until the
                            // rest window ends.
                            popupDialog(main_title, restMessage, str_quit, new CustomViewClickListener() {
                                @Override
                                public void onCustomViewClick() {
                                    quitGame();
                                }
                            }, null, null);
                            break;
                        case 90003: //  触发防沉迷：游客模式已经超过一小时体验游戏时间
                            TLog.i(TAG, "触发防沉迷：游客模式已经超过一小时体验游戏时间");
                            main_title = AppUtils.getString(R.string.avoid_drop_in_dlg_title2);
                            // The remaining-minutes argument is fixed at 0 because this code is
                            // only produced once the guest limit is reached.
                            Integer time = 0;
                            String guestMessage = String.format(AppUtils.getString(R.string.avoid_drop_in_dlg_content_guest), time);
                            String str_ok = AppUtils.getString(R.string.avoid_drop_in_dlg_verify);
                            String str_cancel = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
                            // The confirm button opens the verification dialog and the cancel
                            // button quits; once verification succeeds, later ticks stop returning
                            // 90003.
                            popupDialog(main_title, guestMessage, str_ok, new CustomViewClickListener() {
                                @Override
                                public void onCustomViewClick() {
                                    goVerifyRealName();
                                }
                            }, str_cancel, new CustomViewClickListener() {
                                @Override
                                public void onCustomViewClick() {
                                    quitGame();
                                }
                            });
                            break;
                        // No break: 90004 falls through into 90005, so a holiday timeout logs both
                        // lines and shows the same child dialog with 0 minutes left and only a
                        // quit button.
                        case 90004: // 触发防沉迷：未成年节假日模式已经超过三小时游戏时间
                            TLog.i(TAG, "触发防沉迷：未成年节假日模式已经超过三小时游戏时间");
                        case 90005: // 触发防沉迷：未成年平常日模式已经超过一小时游戏时间
                            TLog.i(TAG, "触发防沉迷：未成年平常日模式已经超过一小时游戏时间");
                            Integer childTime = 0;
                            String childMessage = String.format(AppUtils.getString(R.string.avoid_drop_in_dlg_content_child), childTime);
                            popupDialog(main_title, childMessage, str_quit, new CustomViewClickListener() {
                                @Override
                                public void onCustomViewClick() {
                                    quitGame();
                                }
                            }, null, null);
                            break;
                    }
                }
            };
        }
    }


    /**
     * Exits the process from a pool thread after one second, which lets the tapped dialog or
     * banner finish closing before teardown.
     */
    private void quitGame() {
        BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // destory stops timers, drops the handler and closes the database before
                // System.exit, so no heartbeat write is left running during exit.
                destory();
                System.exit(1);
            }
        });

    }

    /**
     * Each foreground tick adds exactly this amount, so counted play time grows in steps of one
     * heartbeat: 60 000 ms normally, 10 000 ms in the debug sandbox.
     */
    private static long HEART_BEAT_RATE = 60 * 1000l;      // 每次心跳的时间间隔
    /**
     * Guest total limit and the unit for the holiday limit: 3 600 000 ms, so the holiday check
     * compares against 3 × 3 600 000 = 10 800 000 ms.
     */
    private static long LIMIT_ONE_HOUR = 60 * 60 * 1000l;         // 一小时限制
    /**
     * Weekday limit for a verified minor: 3 600 000 × 1.5 = 5 400 000 ms, computed as a double and
     * cast back to long.
     */
    private static long LIMIT_ONE_HALF_HOUR = (long) (60 * 60 * 1000l * 1.5); // 一个半小时限制

    /**
     * Restarts the heartbeat; the task runs on the Timer's own thread, and only the handler
     * message moves the result to the main thread.
     */
    private void startAvoidDropInGameTimer() {

        // Stopping first means the several callers (init branches, the child and guest logic, the
        // new-player flow) never leave two timers counting the same time twice.
        stopAvoidDropInGameTimer();
        mAvoidDropInGameTimer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                TLog.i(TAG, "mAvoidDropInGameTimer running....");
                String currentRealNameUserUUID = BaseInternalManager.getLocalValue("CurrentRealNameUserUUID");
                // The UUID is re-read on every tick, so a change to the stored key is picked up
                // without restarting the timer.
                mCurrentUser = mUserDatabase.queryUserByUUID(currentRealNameUserUUID);

                if (mUserDatabase != null && mCurrentUser != null) {
//                    不在后台
                    if (CustomActivityManager.getInstance().isAppBackground()) {
                        //后台
                    } else {
                        //更新活跃时间
                        mUserDatabase.updateUserDailyActiveTime(HEART_BEAT_RATE, mCurrentUser.getUid());
                        //更新登录总时间
                        mUserDatabase.updateUserTotalActiveTime(HEART_BEAT_RATE, mCurrentUser.getUid());
                        //判断实名状态
                        int type = checkToggleAvoidDropInGame(mCurrentUser);
                        // mHandler is null after releaseAll, so a tick that fires during teardown
                        // posts nothing. It is read once, as releaseAll may clear it meanwhile.
                        Handler handler = mHandler;
                        if (handler != null) {
                            Message message = handler.obtainMessage();
                            // The code from checkToggleAvoidDropInGame becomes the message's what;
                            // 90000 (within limits) reaches the handler but matches no case.
                            message.what = type;
                            handler.sendMessage(message);
                        }
                    }
                }
            }
        };


        // The first tick fires one heartbeat after start and then every heartbeat; time spent
        // before the first tick is not counted.
        if (bTest) {
            mAvoidDropInGameTimer.schedule(timerTask, HEART_BEAT_RATE, HEART_BEAT_RATE);
        } else {
            mAvoidDropInGameTimer.schedule(timerTask, HEART_BEAT_RATE, HEART_BEAT_RATE);
        }
    }

    /**
     * Safe to call when already stopped; after cancel the field is cleared so a later start builds
     * a new Timer.
     */
    private void stopAvoidDropInGameTimer() {
        if (mAvoidDropInGameTimer != null) {
            mAvoidDropInGameTimer.cancel();
            mAvoidDropInGameTimer = null;
        }
    }

    /**
     * Builds a guest record for the UUID currently stored under the local key, so callers must
     * save a new UUID before calling; empty names and ID and zero age and times mark it as
     * unverified.
     */
    private void addNewUser2Database() {
        RealNameUser realNameUser = new RealNameUser();
        realNameUser.setUid(BaseInternalManager.getLocalValue("CurrentRealNameUserUUID"));
        realNameUser.setNickName("");
        realNameUser.setRealName("");
        realNameUser.setID("");
        realNameUser.setAge(0l);
        // The first-entry time and the active date come from the same getTime value, so the date
        // string always matches the stored timestamp.
        realNameUser.setFirstInTime(getTime());
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd");
        String theday = dataFormat.format(new java.util.Date(realNameUser.getFirstInTime()));
        realNameUser.setActiveDate(theday);
        realNameUser.setDailyActiveTime(0l);
        realNameUser.setTotalActiveTime(0l);
        // With no database open the record is silently not written.
        if (mUserDatabase != null) {
            mUserDatabase.insertUser(realNameUser);
        }
    }

    /**
     * Maps a player to a handler code; the checks run in order, so an adult verified player
     * returns 90001 before the night-rest test, while guests and minors are both stopped by night
     * rest before their own time limits are looked at.
     */
    public int checkToggleAvoidDropInGame(RealNameUser realNameUser) {
        if (realNameUser.isRealNameVerified() && realNameUser.isAdult()) {
            return 90001;
        }
        // Night rest applies to every player who is not a verified adult, guests included.
        if (isRestDurationTime()) {
            return 90002;
        }
        if (!realNameUser.isRealNameVerified()) {
            // Guests are limited by total time over all days; for example a total of 3 600 000 ms
            // in normal mode reaches the limit and returns 90003.
            Long totalActiveTime = mUserDatabase.queryUserTotalActiveTime(realNameUser.getUid());
            //游客模式限制1小时
            if (totalActiveTime >= LIMIT_ONE_HOUR) {
                return 90003;
            }
        } else {
            // Verified minors are limited by today's time only, read from the database rather than
            // from the record passed in.
            Long todayActiveTime = mUserDatabase.queryUserDailyActiveTime(realNameUser.getUid());
            boolean isHoliday = isStatutoryholiday();
            //节假日限制3小时
            if (isHoliday) {
                // Holiday limit is three hours: a daily time of 10 800 000 ms or more returns
                // 90004.
                if (todayActiveTime >= LIMIT_ONE_HOUR * 3) {
                    return 90004;
                }
            }
            //非节假日, 1.5小时
            else {
                // Weekday limit is one and a half hours: for example 5 400 000 ms returns 90005,
                // while 5 340 000 ms still returns 90000.
                if (todayActiveTime >= LIMIT_ONE_HALF_HOUR) {
                    return 90005;
                }
            }
        }
        // Within limits; the handler ignores this code.
        return 90000;
    }

   /**
    * The single dialog slot shared by popupDialog and goVerifyRealName; both refuse to open a new
    * dialog while the one held here is showing.
    */
   private AlertDialog mDialog = null;
    /**
     * Shows a non-cancelable two-button dialog on the top activity after a one-second delay; a
     * null or empty button title hides that button, and a null listener makes the button just
     * close the dialog.
     */
    private synchronized void popupDialog(final String title, final String msg, final String titleOk, final CustomViewClickListener okClickListener, final String titleCancel, final CustomViewClickListener cancelClickListener) {
        // Set for the whole one-second delay, so a second call made in that window, such as the
        // next heartbeat message, is dropped rather than queued.
        if(mPrepareShowDlg) return;
        mPrepareShowDlg = true;
        // The flag is reset on each early return; otherwise every later call would be dropped for
        // good.
        if(mDialog != null && mDialog.isShowing()){
            mPrepareShowDlg = false;
            return;
        }
        // The activity is captured now, before the delay, and the dialog is built on it even if
        // another activity has come to the front by then.
        final Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
        if (topActivity == null) {
            mPrepareShowDlg = false;
            return;
        }
        BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the UI thread just before the dialog is created, so from here
                        // on the isShowing check takes over the job of blocking duplicates.
                        mPrepareShowDlg = false;
                        final AlertDialog.Builder builder = new AlertDialog.Builder(topActivity, R.style.StackedAlertDialogStyle);
                        LayoutInflater inflater = LayoutInflater.from(topActivity);
                        View view = inflater.inflate(R.layout.dlg_layout_avoid_drop_in, null);
                        TextView dialog_title = view.findViewById(R.id.dialog_title);
                        TextView dialog_content = view.findViewById(R.id.dialog_content);
                        TextView btnOK = view.findViewById(R.id.btnOK);
                        TextView btnCancel = view.findViewById(R.id.btnCancel);
                        dialog_title.setText(title);
                        dialog_content.setText(msg);

                        // With no title the title view is removed and the message is centred
                        // instead.
                        if (TextUtils.isEmpty(title)) {
                            dialog_content.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            dialog_title.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(titleCancel)) {
                            btnCancel.setText(titleCancel);
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog is dismissed and the slot cleared before the
                                    // listener runs, so a listener that opens another dialog, such
                                    // as goVerifyRealName, is not blocked by the isShowing check.
                                    mDialog.dismiss();
                                    mDialog = null;
                                    if (cancelClickListener != null) {
                                        cancelClickListener.onCustomViewClick();
                                    }
                                }
                            });
                        } else {
                            btnCancel.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(titleOk)) {
                            btnOK.setText(titleOk);
                            btnOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Same order as the cancel button: close and clear first, then
                                    // call the listener.
                                    mDialog.dismiss();
                                    mDialog = null;
                                    if (okClickListener != null) {
                                        okClickListener.onCustomViewClick();
                                    }
                                }
                            });
                        } else {
                            btnOK.setVisibility(View.GONE);
                        }
                        builder.setView(view);
                        // Back key and outside touches do not close the dialog; only the buttons
                        // do.
                        builder.setCancelable(false);
                        mDialog = builder.create();
                        if (mDialog.isShowing()) {
                            return;
                        }
                        mDialog.show();
                    }
                });
            }
        });
    }

    /**
     * Shows the guest-mode dialog after a two-second delay; its confirm opens verification, and
     * its cancel quits only when the computed value is 0.
     */
    private void showGuestPopup(){
        BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title2);
                        String guestFormat = AppUtils.getString(R.string.avoid_drop_in_dlg_content_guest);
                        Long limit_oneHour = 60 * 60 * 1000l;
                        String currentRealNameUserUUID = BaseInternalManager.getLocalValue("CurrentRealNameUserUUID");
                        Long time = limit_oneHour / 60 / 1000 - mUserDatabase.queryUserTotalActiveTime(currentRealNameUserUUID);
                        String msg = String.format(guestFormat, time);
                        String str_ok = AppUtils.getString(R.string.avoid_drop_in_dlg_verify);
                        String str_cancel = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
                        popupDialog(title, msg, str_ok, new CustomViewClickListener() {
                            @Override
                            public void onCustomViewClick() {
                                goVerifyRealName();
                            }
                        }, str_cancel, new CustomViewClickListener() {
                            @Override
                            public void onCustomViewClick() {
                                if (time == 0)
                                    quitGame();
                            }
                        });
                    }
                });
            }
        });

    }


    /**
     * For a verified minor, shows the night-rest dialog through the handler inside the rest
     * window, otherwise a popup with the minutes left today.
     */
    private void showRealNameChildrenPopup(){

        // Night rest takes priority, matching the order in checkToggleAvoidDropInGame.
        if(isRestDurationTime()){
            if (mHandler != null) {
                Message message = mHandler.obtainMessage();
                message.what = 90002;
                mHandler.sendMessage(message);
            }
        }else{
            String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title);
            String childFormat = AppUtils.getString(R.string.avoid_drop_in_dlg_content_child);
            Long dailyActiveTime =  mUserDatabase.queryUserDailyActiveTime(BaseInternalManager.getLocalValue("CurrentRealNameUserUUID"));
            Long timeLimit = (long) (LIMIT_ONE_HOUR * 1.5);
            if (isStatutoryholiday()) {
                timeLimit = timeLimit * 2l;
            }
            // Minutes left: with a weekday limit of 5 400 000 ms and 3 600 000 ms played, (5 400
            // 000 − 3 600 000) / 1000 / 60 = 30; on a holiday the limit doubles to 10 800 000 ms.
            Long time = (timeLimit - dailyActiveTime) / 1000 /60;
            // Time already over the limit gives a negative value, which is clamped to 0 for
            // display.
            if(time < 0l){
                time = 0l;
            }
            String msg = String.format(childFormat, time);
            String str_ok = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
            // With no time left the single button becomes "quit" and its click exits the game;
            // otherwise the button just closes the popup.
            if(time == 0){
                str_ok = AppUtils.getString(R.string.avoid_drop_in_dlg_quit);
            }
            final long finalTime = time;
            popupDialog(title, msg, str_ok, new CustomViewClickListener() {
                @Override
                public void onCustomViewClick() {
                    if (finalTime == 0)
                        quitGame();
                }
            }, null, null);
        }


    }


    /**
     * After one second, opens the name and ID dialog on the top activity unless another dialog in
     * the slot is showing; confirm sends the input for verification, and cancel closes it and
     * quits if the guest hour is used up.
     */
    private void goVerifyRealName(){

        BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mDialog != null && mDialog.isShowing()){
                            return;
                        }
                        // With no activity in front nothing is shown, and nothing retries later.
                        final Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
                        if (topActivity == null) {
                            return;
                        }

                        final AlertDialog.Builder builder = new AlertDialog.Builder(topActivity, R.style.StackedAlertDialogStyle);
                        LayoutInflater inflater = LayoutInflater.from(topActivity);
                        View view = inflater.inflate(R.layout.dlg_layout_realname, null);
                        EditText dlgRealName = view.findViewById(R.id.dialog_input_name);
                        EditText dlgPersonalId = view.findViewById(R.id.dialog_input_personal_id);
                        FrameLayout dlgProgress = view.findViewById(R.id.dlg_progress);
                        // Restricts ID input to the digits and 'X' and asks for the phone keypad,
                        // which offers digits only.
                        dlgPersonalId.setKeyListener(new NumberKeyListener() {
                            @Override
                            protected char[] getAcceptedChars() {
                                char[] numberChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'X'};
                                return numberChars;
                            }

                            @Override
                            public int getInputType() {
                                return android.text.InputType.TYPE_CLASS_PHONE;
                            }
                        });

                        builder.setView(view);
                        builder.setCancelable(false);
                        // Listeners are null here because the real ones are set after show(),
                        // where they can keep the dialog open.
                        builder.setPositiveButton(AppUtils.getString(R.string.realname_dlg_ok), null);
                        builder.setNegativeButton(AppUtils.getString(R.string.realname_dlg_cancel), null);
                        mDialog = builder.create();
                        if (mDialog.isShowing()) {
                            return;
                        }
                        // AlertDialog buttons exist only after show(), and a listener set on the
                        // button itself replaces the default one that would close the dialog on
                        // any click, so invalid input or a running request leaves it open.
                        mDialog.show();
                        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String realname = dlgRealName.getText().toString();
                                String id = dlgPersonalId.getText().toString();
                                // Input is checked locally first; while a request is running,
                                // further taps send nothing.
                                if (!mIsChecking && checkRealNameInfo(realname, id)) {
                                    // The request result arrives through the listener; the dialog
                                    // closes only in the passed callback, whatever the response
                                    // code.
                                    RealNameApiHelper.verify(RealNameUtils.getAliApiCode(), realname, id, new RealNameApiHelper.RealNameVerifyListener() {
                                        @Override
                                        public void onRealNameVerifyPassed(final RealNameApiHelper.VerifiedRealNameUser userInfo) {
                                            // Without a success code and an age the user is not
                                            // verified: the error banner shows and nothing is stored.
                                            final boolean verified = "0000".equals(userInfo.respCode) && !TextUtils.isEmpty(userInfo.age);
                                            BaseApplication.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mIsChecking = false;
                                                    dlgProgress.setVisibility(View.GONE);
                                                    //提示认证结果
                                                    if (verified) {
                                                        showMessageBanner(2000l,
                                                                AppUtils.getString(R.string.realname_dlg_success),
                                                                null, null,
                                                                null,null);
                                                    } else {
                                                        showMessageBanner(2000l,
                                                                AppUtils.getString(R.string.realname_dlg_error) + userInfo.respMessage,
                                                                null, null,
                                                                null, null);
                                                    }
                                                    // Runs after the banner call in the same UI task, so
                                                    // the result banner appears as the dialog closes.
                                                    mDialog.dismiss();
                                                    mDialog = null;
                                                }
                                            });
                                            if (!verified) {
                                                return;
                                            }
                                            // If this ID is already on record, that record becomes
                                            // current: the guest record for the current UUID is
                                            // deleted and the key points to the existing record,
                                            // so the guest's counted time is dropped.
                                            RealNameUser queriedUser = mUserDatabase.queryUserByPersonalID(id);
                                            if (queriedUser != null) {
                                                mCurrentUser = queriedUser;
                                                String currentRealNameUserUUID = BaseInternalManager.getLocalValue("CurrentRealNameUserUUID");
                                                mUserDatabase.deleteByUUID(currentRealNameUserUUID);
                                                BaseInternalManager.saveLocalValue("CurrentRealNameUserUUID", queriedUser.getUid());
                                            } else {
                                                // Otherwise the current guest record is reloaded and
                                                // updated in place with the verified details.
                                                String currentRealNameUserUUID = BaseInternalManager.getLocalValue("CurrentRealNameUserUUID");
                                                mCurrentUser = mUserDatabase.queryUserByUUID(currentRealNameUserUUID);
                                            }
                                            if(mCurrentUser != null ){
                                                //更新真名信息
                                                mCurrentUser.setAge((long) Integer.parseInt(userInfo.age));
                                                mCurrentUser.setRealName(realname);
                                                mCurrentUser.setID(id);
                                                mUserDatabase.updateUser(mCurrentUser);
                                            }
                                        }

                                        @Override
                                        public void onRealNameVerifyFailed(final RealNameApiHelper.VerifiedRealNameUser userInfo) {
                                            BaseApplication.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mIsChecking = false;
                                                    dlgProgress.setVisibility(View.GONE);
                                                    showMessageBanner(2000l,
                                                            AppUtils.getString(R.string.realname_dlg_failed) + "\n" + userInfo.respMessage,
                                                            null, null,
                                                            null, null);
                                                }
                                            });
                                        }
                                    });
                                    // mIsChecking is set after verify() is called. While it is
                                    // true the confirm and cancel buttons do nothing, so no second
                                    // request is sent and the dialog cannot be closed during one.
                                    mIsChecking = true;
                                    // The progress view is shown through the UI thread after the
                                    // request has been sent and the flag set.
                                    BaseApplication.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dlgProgress.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }
                        });
                        mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancelling is ignored during a request; otherwise the dialog
                                // closes and a guest whose hour is already used up is sent to
                                // quitGame.
                                if(!mIsChecking){
                                    mDialog.dismiss();
                                    mDialog = null;
                                    // 游客模式实名提醒，点击取消，判断游客时间查看，是否退出游戏
                                    if(isGuestModeTimeout())
                                        quitGame();
                                }
                            }
                        });
                    }
                });
            }
        });


    }

    /**
     * Reads the stored record, not mCurrentUser, and returns true only for an existing unverified
     * record whose total time has reached LIMIT_ONE_HOUR; verified or missing records return
     * false.
     */
    private boolean isGuestModeTimeout(){
        RealNameUser realNameUser = mUserDatabase.queryUserByUUID(BaseInternalManager.getLocalValue("CurrentRealNameUserUUID"));
        if(realNameUser != null){
            if(!realNameUser.isRealNameVerified()){
                // For example 3 600 000 − 3 660 000 = −60 000, which is ≤ 0 and so counts as timed
                // out.
                Long time = LIMIT_ONE_HOUR - realNameUser.getTotalActiveTime();
                if(time <= 0){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * True from sending a verification request until its callback runs on the UI thread; it blocks
     * both dialog buttons meanwhile.
     */
    private boolean mIsChecking = false;
    /**
     * True during popupDialog's one-second delay; see the early return at the top of that method.
     */
    private boolean mPrepareShowDlg = false;
    /**
     * Returns true when the name and ID may be sent for verification, and otherwise shows a toast
     * naming the first problem: empty name, then empty ID, then an invalid ID.
     */
    private boolean checkRealNameInfo(String realname, String id) {

        // Inputs accepted by IDCardUtils.isTester skip every check below, including the need for a
        // top activity.
        if(IDCardUtils.isTester(realname, id)){
            return true;
        }

        // Without an activity for the toast the input is rejected outright.
        final Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
        if (topActivity == null) {
            return false;
        }
        String info = "";
        if (TextUtils.isEmpty(realname)) {
            info = AppUtils.getString(R.string.realname_dlg_empty_name);
        } else {
            if (TextUtils.isEmpty(id)) {
                info = AppUtils.getString(R.string.realname_dlg_empty_person_id);
            } else {
                try {
                    if (!IDCardUtils.IDCardValidate(id)) {
                        info = AppUtils.getString(R.string.realname_dlg_error_person_id);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // Any message means rejection; the toast is posted to the UI thread because this may run
        // from a click or another thread.
        if (!TextUtils.isEmpty(info)) {
            final String finalInfo = info;
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.makeText(topActivity, finalInfo, Toast.LENGTH_SHORT
                    ).show();
                }
            });

            return false;
        }
        return true;
    }


    /**
     * Night rest runs from 22:00 to 08:00 by the clock from getTime, in the device's time zone.
     */
    private boolean isRestDurationTime() {
        //夜间休息时间22：00 ——  8：00
        return isCurrentInTimeScope(22,0,8,0);
    }

    /**
     * Returns whether the current time lies between two clock times, where a begin time at or
     * after the end time means a window that crosses midnight.
     */
    public static boolean isCurrentInTimeScope(int beginHour, int beginMin,
                                               int endHour, int endMin) {
        boolean result = false;
        // One day in milliseconds, 86 400 000, used to move the window start back or forward by a
        // day.
        final long aDayInMillis = 1000 * 60 * 60 * 24;
        final long currentTimeMillis = getTime();

        // All three Time values start from the same instant, so the start and end keep today's
        // date and the current seconds, with only hour and minute replaced.
        Time now = new Time();
        now.set(currentTimeMillis);

        Time startTime = new Time();
        startTime.set(currentTimeMillis);
        startTime.hour = beginHour;
        startTime.minute = beginMin;

        Time endTime = new Time();
        endTime.set(currentTimeMillis);
        endTime.hour = endHour;
        endTime.minute = endMin;

        // Crossing midnight, for 22:00 to 08:00: at 03:00 the start moves to 22:00 yesterday, and
        // 03:00 lies between that and 08:00 today, so true; at 23:30 the first test fails but
        // 23:30 is not before 22:00 today, so true; at 12:00 both fail.
        if (!startTime.before(endTime)) {
            // 跨天的特殊情况（比如22:00-8:00）
            startTime.set(startTime.toMillis(true) - aDayInMillis);
            result = !now.before(startTime) && !now.after(endTime); // startTime <= now <= endTime
            Time startTimeInThisDay = new Time();
            startTimeInThisDay.set(startTime.toMillis(true) + aDayInMillis);
            if (!now.before(startTimeInThisDay)) {
                result = true;
            }
        } else {
            // 普通情况(比如 8:00 - 14:00)
            result = !now.before(startTime) && !now.after(endTime); // startTime <= now <= endTime
        }
        // In the plain case both ends are inclusive, so 08:00 exactly still counts as inside a
        // 22:00 to 08:00 window.
        return result;
    }

    /**
     * Returns true if today, by getTime, appears in the built-in list, either as a full yyyy-MM-dd
     * date or as a yearly MM-dd entry.
     */
    private boolean isStatutoryholiday() {
        // Both strings come from the same Date, so the full date and the month-day always describe
        // the same day.
        Date date = new Date(getTime());
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        String theday = dataFormat.format(date);
        String todayMD = sdf.format(date);
        StringBuffer sb = new StringBuffer();
        //清明节
        sb.append("2018-04-05").append(",");
        sb.append("2019-04-05").append(",");
        sb.append("2020-04-04").append(",");
        sb.append("2021-04-04").append(",");
        sb.append("2022-04-05").append(",");
        //春节节假日
        sb.append("2019-02-04").append(",");
        sb.append("2019-02-05").append(",");
        sb.append("2019-02-06").append(",");

        sb.append("2020-01-24").append(",");
        sb.append("2020-01-25").append(",");
        sb.append("2020-01-26").append(",");

        sb.append("2021-02-11").append(",");
        sb.append("2021-02-12").append(",");
        sb.append("2021-02-13").append(",");

        sb.append("2022-01-31").append(",");
        sb.append("2022-02-01").append(",");
        sb.append("2022-02-02").append(",");

        sb.append("2023-01-21").append(",");
        sb.append("2023-01-22").append(",");
        sb.append("2023-01-23").append(",");
        //端午节
        sb.append("2018-06-18").append(",");
        sb.append("2019-06-07").append(",");
        sb.append("2020-06-25").append(",");
        sb.append("2021-06-14").append(",");
        sb.append("2022-06-03").append(",");
        //中秋节
        sb.append("2018-09-24").append(",");
        sb.append("2019-09-13").append(",");
        sb.append("2020-10-01").append(",");
        sb.append("2021-09-21").append(",");
        sb.append("2022-09-10").append(",");
        //国庆节、元旦节、五一劳动节
        sb.append("01-01").append(",");
        sb.append("05-01").append(",");
        sb.append("10-01").append(",");
        sb.append("10-02").append(",");
        sb.append("10-03");

        // A match is a substring test against this comma-joined list with the full date, or a
        // whole-entry match with the month-day, so a dated entry holds only in its own year.
        String statutoryholiday = sb.toString();

        if(statutoryholiday.contains(theday) || ("," + statutoryholiday + ",").contains("," + todayMD + ",")){
            return true;
        }
        return false;
    }

    /**
     * Asks the NTP server for the time with a five-second timeout and returns the server's receive
     * timestamp in Java milliseconds; lookup and network failures are thrown to the caller.
     */
    public static long getNetworkTime() throws Exception {
        NTPUDPClient client = new NTPUDPClient();
        // We want to timeout if a response takes longer than 5 seconds
        client.setDefaultTimeout(5000);

        try {
            InetAddress inetAddress = InetAddress.getByName(TIME_SERVER);
            TimeInfo timeInfo = client.getTime(inetAddress);
            return timeInfo.getMessage().getReceiveTimeStamp().getTime();   //server time
        } finally {
            // The UDP client is closed in finally, so its socket is released on failure as well.
            client.close();
        }
    }

    /**
     * The single clock used by every date and limit check here; it returns the device time and
     * logs it as a formatted date.
     */
    public static long getTime(){
        Long now = System.currentTimeMillis();

        String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now));

        TLog.i(TAG, "Current Date is :" + currentDate);

        return now;
    }

    /**
     * This is the only caller of init(); getInstance() by itself starts no checks or
     * timers.
     */
    public synchronized void startWithGameWarning(){


        final Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
        // No top activity means nothing is shown and init never runs for this call.
        if (topActivity == null) {
            return;
        }
        ViewGroup rootView = topActivity.findViewById(android.R.id.content);

        if(rootView != null){

            final View realNameView = LayoutInflater.from(topActivity)
                    .inflate(R.layout.layout_game_warning, rootView, false);
            // The overlay is clickable, so it takes all touches and the game beneath cannot be
            // used during the three seconds.
            realNameView.setClickable(true);
            rootView.addView(realNameView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // A three-second countdown whose ticks do nothing; only onFinish matters, and it runs
            // on the thread that started the timer.
            mCountDownTimer = new CountDownTimer(3 * 1000l, 50) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    realNameView.setVisibility(View.GONE);
                    // init runs only after the overlay is hidden, so its banners and dialogs
                    // appear over the game rather than the warning.
                    init();
                }
            };
            mCountDownTimer.start();


        }
    }

    /**
     * Overlays a list of stored real names on the top activity; picking one goes to changePlayer,
     * the cancel button hides the list and calls cancelListener, and the optional new-player
     * button starts a fresh guest.
     */
    public synchronized void showPlayerList(boolean bShowNewUserBtn, final CustomViewClickListener cancelListener) {

        final Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }
        // Names come back as one comma-joined string; an empty result shows nothing and
        // cancelListener is not called.
        String realNames = mUserDatabase.queryUserRealNames();
        if(TextUtils.isEmpty(realNames)){
            return;
        }
        ViewGroup rootView = topActivity.findViewById(android.R.id.content);
        if(rootView != null){

            final View realNameView = LayoutInflater.from(topActivity)
                    .inflate(R.layout.layout_change_player, rootView, false);
            realNameView.setClickable(true);
            rootView.addView(realNameView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final ViewGroup realNameContent = realNameView.findViewById(R.id.realNameContent);
            // The panel starts invisible and, 100 ms later, slides down from one panel-height
            // above its place over 200 ms.
            realNameContent.setVisibility(View.INVISIBLE);
            TranslateAnimation ctrlAnimationIn = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            ctrlAnimationIn.setDuration(200);
            realNameContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    realNameContent.setVisibility(View.VISIBLE);
                    realNameContent.startAnimation(ctrlAnimationIn);
                }
            }, 100);
            TextView realNameNew = realNameView.findViewById(R.id.realNameNew);
            if(bShowNewUserBtn){
                realNameNew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title3);
                        String str_ok = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
                        String str_cancel = AppUtils.getString(R.string.realname_dlg_cancel);
                        popupDialog(title, AppUtils.getString(R.string.realname_dlg_change_account2), str_ok, new CustomViewClickListener() {
                            @Override
                            public void onCustomViewClick() {
                                // Confirmed: hide the list, store a new UUID before
                                // addNewUser2Database reads it, load that record, restart the
                                // heartbeat for it and ask for verification; the previous record
                                // stays in the database.
                                realNameView.setVisibility(View.GONE);
                                String newRealNameUserUUID = UUID.randomUUID().toString();
                                BaseInternalManager.saveLocalValue("CurrentRealNameUserUUID", newRealNameUserUUID);
                                addNewUser2Database();
                                mCurrentUser = mUserDatabase.queryUserByUUID(newRealNameUserUUID);
                                startAvoidDropInGameTimer();
                                goVerifyRealName();
                            }
                        }, str_cancel, cancelListener);
                    }
                });
            }else{
                realNameNew.setVisibility(View.GONE);
            }
            TextView realNameCancel = realNameView.findViewById(R.id.realNameCancel);
            realNameCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    realNameView.setVisibility(View.GONE);
                    if (cancelListener != null) {
                        cancelListener.onCustomViewClick();
                    }
                }
            });
            // Each name becomes one row; a row's position indexes the same array in the click
            // handler.
            String[] userList = realNames.split(",");
            ListView realNameUsers = realNameView.findViewById(R.id.realNameUsers);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(topActivity, android.R.layout.simple_list_item_1, userList);
            realNameUsers.setAdapter(adapter);
            realNameUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String realName = userList[position];
                    // The list stays on screen while changePlayer asks for confirmation.
                    changePlayer(realName, cancelListener);
                }
            });
        }

    }


    /**
     * Shows a sliding banner with optional OK and cancel buttons for duration milliseconds; a
     * button click hides it and runs its listener, while expiry hides it and runs only the cancel
     * listener, so callers pass their fallback action as cancelClickListener.
     */
    public void showMessageBanner(final long duration, final String msg, final String ok, final CustomViewClickListener okClickListener, final String cancel, final CustomViewClickListener cancelClickListener){
        final Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }
        // Everything from the view lookup onward runs on the UI thread, so this may be called from
        // any thread.
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup rootView = topActivity.findViewById(android.R.id.content);

                if (rootView != null) {

                    final View realNameView = LayoutInflater.from(topActivity)
                            .inflate(R.layout.layout_msg_banner, rootView, false);
                    realNameView.setClickable(true);
                    // Full-screen and clickable, so the banner blocks touches to the game until it
                    // is hidden.
                    rootView.addView(realNameView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    final ViewGroup msgBannerContent = realNameView.findViewById(R.id.msgBannerContent);
                    msgBannerContent.setVisibility(View.INVISIBLE);

                    TextView msgBannerContentBody = realNameView.findViewById(R.id.msgBannerContentBody);
                    msgBannerContentBody.setText(msg);

                    TranslateAnimation ctrlAnimationIn = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, -1.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f);
                    ctrlAnimationIn.setDuration(200);
                    msgBannerContent.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            msgBannerContent.setVisibility(View.VISIBLE);
                            msgBannerContent.startAnimation(ctrlAnimationIn);
                        }
                    }, 100);
                    // An empty OK label hides the button, and the tick handler below then leaves
                    // its text alone.
                    final TextView btnOK = realNameView.findViewById(R.id.msgBannerOK);
                    if (TextUtils.isEmpty(ok)) {
                        btnOK.setVisibility(View.GONE);
                    } else {
                        btnOK.setText(ok);
                        btnOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                realNameView.setVisibility(View.GONE);
                                // Cancels the shared countdown field, which is this banner's timer
                                // unless a later banner or the warning overlay has replaced it.
                                mCountDownTimer.cancel();
                                if (okClickListener != null) {
                                    okClickListener.onCustomViewClick();
                                }
                            }
                        });
                    }
                    TextView btnCancel = realNameView.findViewById(R.id.msgBannerCancel);
                    if (TextUtils.isEmpty(cancel)) {
                        btnCancel.setVisibility(View.GONE);
                    } else {
                        btnCancel.setText(cancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                realNameView.setVisibility(View.GONE);
                                mCountDownTimer.cancel();
                                if (cancelClickListener != null) {
                                    cancelClickListener.onCustomViewClick();
                                }
                            }
                        });
                    }
                    // Ticks every 50 ms so the countdown in the OK label stays current.
                    mCountDownTimer = new CountDownTimer(duration, 50) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (!TextUtils.isEmpty(ok)) {
                                // The label shows whole seconds rounded up: with 4 950 ms left, 4
                                // 950 / 1000 + 1 = 5, giving "label(5)s".
                                btnOK.setText(String.format(ok + "(%d)s",(millisUntilFinished / 1000) + 1));
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Expiry is treated as cancel: the cancel listener runs even when the
                            // cancel button was hidden for an empty label.
                            realNameView.setVisibility(View.GONE);
                            if (cancelClickListener != null) {
                                cancelClickListener.onCustomViewClick();
                            }
                        }
                    };
                    mCountDownTimer.start();
                }
            }
        });
    }

    /**
     * Switches to the stored player with this real name after confirmation; the switch is made by
     * saving that player's UUID and quitting, so it takes effect at the next launch.
     */
    public void changePlayer(String realName, CustomViewClickListener cancelListener) {
        if(TextUtils.isEmpty(realName)){
            Log.e(TAG, "changePlayer: Player real name can not be a null obect!");
            return;
        }
        // Choosing the current player only shows a toast.
        if(mCurrentUser != null && realName.equals(mCurrentUser.getRealName())){
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.makeText(CustomActivityManager.getInstance().getTopActivity(),AppUtils.getString(R.string.realname_msg_already_current_user),
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        //更换用户
        final RealNameUser user = mUserDatabase.queryUserByRealName(realName);
        // No record with that name means nothing happens; otherwise cancel in the dialog runs
        // cancelListener.
        if(user != null){
            String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title3);
            String str_ok = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
            String str_cancel = AppUtils.getString(R.string.realname_dlg_cancel);
            popupDialog(title, AppUtils.getString(R.string.realname_dlg_change_account), str_ok, new CustomViewClickListener() {
                @Override
                public void onCustomViewClick() {
                    // The UUID is saved before quitGame starts so that it is in place when the
                    // next launch runs init.
                    BaseInternalManager.saveLocalValue("CurrentRealNameUserUUID", user.getUid());

                    quitGame();
                }
            }, str_cancel, cancelListener);
        }


    }

    /**
     * After confirmation, clears the stored UUID and quits, so the next launch's init makes a new
     * UUID and treats the player as a first-time guest.
     */
    public void logout(){
        String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title4);
        String str_ok = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
        String str_cancel = AppUtils.getString(R.string.realname_dlg_cancel);
        popupDialog(title, AppUtils.getString(R.string.realname_dlg_logout), str_ok, new CustomViewClickListener() {
            @Override
            public void onCustomViewClick() {
                InternalInterfaceManager.cleanLocalValuce("CurrentRealNameUserUUID");
                quitGame();
            }
        }, str_cancel, null);
    }

    /**
     * The handler is cleared before the Timer is stopped, so a tick that reads it afterwards
     * posts nothing. The database is closed last, and the instance cannot be used afterwards.
     */
    private void releaseAll(){
        if(mCountDownTimer != null){
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        if(mHandler != null){
            // Drops queued codes, so no limit dialog appears after teardown.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        stopAvoidDropInGameTimer();
        // Closed last, after the heartbeat is stopped, so no tick writes to a closed database.
        mUserDatabase.close();
    }

    /**
     * Releases the singleton's resources and forgets it; a null instance makes this a no-op.
     */
    public static void destory(){
        if(instance != null){
            instance.releaseAll();
            instance = null;
        }
    }

    /**
     * Callback for buttons in dialogs, banners and the player list; implementations run on
     * whichever thread fires the click or timer.
     */
    private interface CustomViewClickListener {
        void onCustomViewClick();
    }

}
