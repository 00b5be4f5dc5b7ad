/*
 * Runs RealNameUserManager.startWithGameWarning() on a Robolectric activity against a local verify
 * service, whose address is passed through the realname.verify.url system property. Players are
 * seeded straight into UserDatabase, and the current one is chosen by the CurrentRealNameUserUUID
 * local value. localHour() shifts the default time zone so the device clock shows a chosen hour,
 * and heartbeat() rewrites the manager's static HEART_BEAT_RATE so that counted play time grows
 * within a test. Dialogs are found by polling the latest AlertDialog for a view id, and a quit is
 * caught by a SecurityManager that counts down exit and refuses it. tearDown restores the zone,
 * the security manager, the heartbeat and the singletons, so no state crosses tests.
 */
package com.common.android.realname;

import static com.common.android.Await.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.common.android.Await;
import com.common.android.R;
import com.common.android.base.BaseInternalManager;
import com.common.android.realname.server.RealNameVerifyServer;
import com.common.android.realname.utils.RealNameApiHelper;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** RealNameUserManager.startWithGameWarning() as the game calls it, on a top Activity. */
@RunWith(RobolectricTestRunner.class)
public class RealNameUserManagerTest {
    /**
     * One minute in milliseconds; play times and the restored heartbeat are written in these
     * units.
     */
    private static final long MIN = 60 * 1000L;
    private static HttpServer server;
    /**
     * Captured when the test instance is built, before any localHour() call, so tearDown can put
     * the original zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Counted down once when blockExit()'s security manager sees an exit attempt.
     */
    private final CountDownLatch exit = new CountDownLatch(1);
    private Activity activity;
    private UserDatabase db;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; startServerUrl() reads the one actually bound.
        server = RealNameVerifyServer.start(0);
        startServerUrl();
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("realname.verify.url");
        server.stop(0);
    }

    @Before
    public void setUp() {
        CustomActivityManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = new UserDatabase(activity);
    }

    @After
    public void tearDown() throws Exception {
        try {
            // destory() throws NullPointerException when the manager was never started, as in the
            // test that only calls verify(); that case is ignored.
            RealNameUserManager.destory();
        } catch (NullPointerException notStarted) {
        }
        // The rate is a static field, so the one-minute rate is put back for the next test.
        heartbeat(MIN);
        // Removes any manager blockExit() installed, so later exits are not refused.
        System.setSecurityManager(null);
        TimeZone.setDefault(zone);
        db.close();
        CustomActivityManager.destroy();
    }

    @Test
    public void newPlayerIsWarnedThenVerifiedByTheServiceAndAnAdultIsNoLongerTimed() throws Exception {
        // Noon gives ordinary limits in limitRules(), and a 100 ms heartbeat makes the guest's
        // play count during the test.
        localHour(12);
        heartbeat(100);
        RealNameUserManager.getInstance().startWithGameWarning();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The warning is the view last added to the content frame; after about three seconds it is
        // hidden.
        View warning = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, warning.getVisibility());
        idle(3100);
        assertEquals(View.GONE, warning.getVisibility());

        AlertDialog dlg = Await.value(() -> dialogWith(R.id.dialog_input_name), 5000);
        EditText name = dlg.findViewById(R.id.dialog_input_name);
        EditText id = dlg.findViewById(R.id.dialog_input_personal_id);
        id.setText("11010519491231002X");
        // With the name still empty, the tap only shows the empty-name toast.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(AppUtils.getString(R.string.realname_dlg_empty_name), ShadowToast.getTextOfLatestToast());
        name.setText("张三");
        id.setText("110105194912310021");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // A bad check character is rejected with a toast, the dialog stays open, and the guest's
        // time has kept counting meanwhile.
        assertEquals(AppUtils.getString(R.string.realname_dlg_error_person_id), ShadowToast.getTextOfLatestToast());
        assertTrue(dlg.isShowing());
        assertTrue("a guest's play is counted", current().getTotalActiveTime() > 0);

        id.setText("11010519491231002X");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // a second tap while the request is pending
        // Waits until the service's pass has been saved onto the current player.
        RealNameUser user = Await.value(() -> "张三".equals(current().getRealName()) ? current() : null, 5000);
        assertEquals("11010519491231002X", user.getID());
        // The age is the number of whole years from 1949-12-31 to today, matching the birth date
        // in the accepted ID.
        assertEquals(Period.between(LocalDate.of(1949, 12, 31), LocalDate.now()).getYears(), (long) user.getAge());
        Await.value(() -> !dlg.isShowing(), 5000);
        // Play time that stays the same across 400 ms, while the heartbeat runs every 100 ms,
        // shows that the verified adult is no longer timed.
        Await.value(() -> {
            long before = current().getTotalActiveTime();
            Thread.sleep(400);
            return current().getTotalActiveTime() == before;
        }, 5000);
    }

    @Test
    public void aPassWithoutAnAgeIsShownAsNotPassedAndLeavesTheGuestUnverified() throws Exception {
        // A one-off service on a free port that answers respCode 0000, respMessage ok and an empty
        // age.
        HttpServer noAge = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noAge.createContext("/", exchange -> {
            byte[] answer = "{\"respCode\":\"0000\",\"respMessage\":\"ok\",\"age\":\"\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        noAge.start();
        System.setProperty("realname.verify.url", "http://127.0.0.1:" + noAge.getAddress().getPort() + "/verify");
        try {
            localHour(12);
            RealNameUserManager.getInstance().startWithGameWarning();
            idle(3100);
            AlertDialog dlg = Await.value(() -> dialogWith(R.id.dialog_input_name), 5000);
            ((EditText) dlg.findViewById(R.id.dialog_input_name)).setText("张三");
            ((EditText) dlg.findViewById(R.id.dialog_input_personal_id)).setText("11010519491231002X");
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ViewGroup content = activity.findViewById(android.R.id.content);
            Await.value(() -> content.findViewById(R.id.msgBannerContentBody) != null, 5000);
            // A pass without an age is shown in the banner as the error text followed by the
            // service's respMessage, and the player stays unverified.
            assertEquals(AppUtils.getString(R.string.realname_dlg_error) + "ok", ((TextView) content.findViewById(R.id.msgBannerContentBody)).getText().toString());
            assertFalse(current().isRealNameVerified());
        } finally {
            // Stops the stub and points the property back at the shared server even when an
            // assertion fails.
            noAge.stop(0);
            startServerUrl();
        }
    }

    @Test
    public void serviceRefusalAndUnreachableServiceReachTheFailedCallback() throws Exception {
        // The shared service refuses this ID with respCode 0001.
        assertEquals("0001", verify("李四", "110105194912310021").respCode);
        // Port 1 is expected to refuse connections; the failure callback then gets a null respCode
        // but still a message, which verify() checks.
        System.setProperty("realname.verify.url", "http://127.0.0.1:1/verify");
        try {
            assertEquals(null, verify("李四", "11010519491231002X").respCode);
        } finally {
            startServerUrl();
        }
    }

    @Test
    public void minorPastTodaysLimitGetsOnlyAQuitButton() throws Exception {
        // A minor at noon who has played 180 minutes today is shown 0 minutes left and can only
        // quit.
        AlertDialog dlg = startMinor(12, today(), 180 * MIN);
        assertEquals(String.format(AppUtils.getString(R.string.avoid_drop_in_dlg_content_child), 0), text(dlg, R.id.dialog_content));
        assertEquals(AppUtils.getString(R.string.avoid_drop_in_dlg_quit), text(dlg, R.id.btnOK));
        assertEquals(View.GONE, dlg.findViewById(R.id.btnCancel).getVisibility());
    }

    @Test
    public void minorsTimeFromAnEarlierDayIsResetAtStart() throws Exception {
        // An active date in the past clears the stored 180 minutes at start, so the dialog shows a
        // full day's allowance, 180 on a listed holiday and 90 otherwise, with an OK button.
        AlertDialog dlg = startMinor(12, "2000-01-01", 180 * MIN);
        assertEquals(String.format(AppUtils.getString(R.string.avoid_drop_in_dlg_content_child), holiday() ? 180 : 90), text(dlg, R.id.dialog_content));
        assertEquals(AppUtils.getString(R.string.avoid_drop_in_dlg_ok), text(dlg, R.id.btnOK));
    }

    @Test
    public void minorInsideTheCurfewIsBlocked() throws Exception {
        // At 23:00 a minor gets the rest-time message and only a quit button, with no time played.
        AlertDialog dlg = startMinor(23, today(), 0);
        assertEquals(AppUtils.getString(R.string.avoid_drop_in_dlg_content_resttime), text(dlg, R.id.dialog_content));
        assertEquals(AppUtils.getString(R.string.avoid_drop_in_dlg_quit), text(dlg, R.id.btnOK));
    }

    @Test
    public void limitRules() throws Exception {
        localHour(12);
        // A current adult is seeded before starting; the other players are seeded afterwards and
        // are only passed to the check.
        seed("成人", 30, 0, true);
        RealNameUserManager m = RealNameUserManager.getInstance();
        m.startWithGameWarning();
        idle(3100);
        RealNameUser adult = seed("成人二", 30, 600 * MIN, false);
        RealNameUser guest = seed("", 0, 59 * MIN, false);
        RealNameUser guestOut = seed("", 0, 60 * MIN, false);
        RealNameUser minor = seed("少年", 12, 89 * MIN, false);
        RealNameUser minorAt90 = seed("少年二", 12, 90 * MIN, false);
        RealNameUser minorAt180 = seed("少年三", 12, 180 * MIN, false);
        // Limits are probed on both sides: a guest at 59 and 60 minutes, and a minor at 89, 90 and
        // 180; the holiday() choice follows the minor's larger allowance on listed holidays.
        assertEquals(90001, m.checkToggleAvoidDropInGame(adult));
        assertEquals(90000, m.checkToggleAvoidDropInGame(guest));
        assertEquals(90003, m.checkToggleAvoidDropInGame(guestOut));
        assertEquals(90000, m.checkToggleAvoidDropInGame(minor));
        assertEquals(holiday() ? 90000 : 90005, m.checkToggleAvoidDropInGame(minorAt90));
        assertEquals(holiday() ? 90004 : 90005, m.checkToggleAvoidDropInGame(minorAt180));
        // The adult's result does not change with the hour; 23:00 and 07:00 give the guest and the
        // minor the same code, while 21:00 does not.
        localHour(23);
        assertEquals(90001, m.checkToggleAvoidDropInGame(adult));
        assertEquals(90002, m.checkToggleAvoidDropInGame(guest));
        assertEquals(90002, m.checkToggleAvoidDropInGame(minor));
        localHour(7);
        assertEquals(90002, m.checkToggleAvoidDropInGame(minor));
        localHour(21);
        assertEquals(90000, m.checkToggleAvoidDropInGame(minor));
    }

    @Test
    public void playerListChangesThePlayerAndQuits() throws Exception {
        seed("成人", 30, 0, true);
        RealNameUser other = seed("另一人", 20, 0, false);
        RealNameUserManager.getInstance().startWithGameWarning();
        idle(3100);
        // The welcome banner's OK opens the player list.
        activity.findViewById(R.id.msgBannerOK).performClick();
        ListView list = Await.value(() -> activity.findViewById(R.id.realNameUsers), 5000);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1); // "成人,另一人"
        AlertDialog dlg = Await.value(() -> dialogWith(R.id.dialog_content), 5000);
        assertEquals(AppUtils.getString(R.string.realname_dlg_change_account), text(dlg, R.id.dialog_content));
        // Installed before confirming, because confirming quits the game.
        blockExit();
        dlg.findViewById(R.id.btnOK).performClick();
        // The switch is saved before the quit, so the current UUID already names the chosen
        // player.
        assertEquals(other.getUid(), BaseInternalManager.getLocalValue("CurrentRealNameUserUUID"));
        assertTrue("the game quits", exit.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void logoutForgetsThePlayerAndQuits() throws Exception {
        seed("成人", 30, 0, true);
        RealNameUserManager.getInstance().startWithGameWarning();
        idle(3100);
        RealNameUserManager.getInstance().logout();
        AlertDialog dlg = Await.value(() -> dialogWith(R.id.dialog_content), 5000);
        assertEquals(AppUtils.getString(R.string.realname_dlg_logout), text(dlg, R.id.dialog_content));
        blockExit();
        dlg.findViewById(R.id.btnOK).performClick();
        // After logout the current UUID reads as an empty string.
        assertEquals("", BaseInternalManager.getLocalValue("CurrentRealNameUserUUID"));
        assertTrue("the game quits", exit.await(5, TimeUnit.SECONDS));
    }

    private AlertDialog startMinor(int hour, String activeDate, long dailyMs) throws Exception {
        localHour(hour);
        // The minor is seeded as current, then its active date is overwritten and the row updated
        // before start, so the manager first sees that date.
        RealNameUser minor = seed("小明", 12, dailyMs, true);
        minor.setActiveDate(activeDate);
        db.updateUser(minor);
        RealNameUserManager.getInstance().startWithGameWarning();
        // idle(3100) covers the start warning, as in the other tests.
        idle(3100);
        idle(6000); // the welcome banner times out into the minor's checks
        return Await.value(() -> dialogWith(R.id.dialog_content), 5000);
    }

    private RealNameUser seed(String name, long age, long playedMs, boolean current) {
        // An empty name makes a guest with no ID, and at age 0 the guest limits apply; any other
        // name gets the same accepted ID.
        RealNameUser user = new RealNameUser();
        user.setUid(UUID.randomUUID().toString());
        user.setRealName(name);
        user.setID(name.isEmpty() ? "" : "11010519491231002X");
        user.setAge(age);
        user.setFirstInTime(System.currentTimeMillis());
        // Today's date, with both daily and total time set to playedMs, so the time counts as
        // today's play.
        user.setActiveDate(today());
        user.setDailyActiveTime(playedMs);
        user.setTotalActiveTime(playedMs);
        db.insertUser(user);
        // Only a player marked current is written to CurrentRealNameUserUUID; a later current seed
        // replaces an earlier one.
        if (current) {
            BaseInternalManager.saveLocalValue("CurrentRealNameUserUUID", user.getUid());
        }
        return user;
    }

    private RealNameUser current() {
        return db.queryUserByUUID(BaseInternalManager.getLocalValue("CurrentRealNameUserUUID"));
    }

    private RealNameApiHelper.VerifiedRealNameUser verify(String name, String id) throws Exception {
        AtomicReference<RealNameApiHelper.VerifiedRealNameUser> failed = new AtomicReference<>();
        // The first argument is passed empty; only the failure callback is expected, and the
        // helper waits up to five seconds for it.
        RealNameApiHelper.verify("", name, id, new RealNameApiHelper.RealNameVerifyListener() {
            public void onRealNameVerifyPassed(RealNameApiHelper.VerifiedRealNameUser u) {
                throw new AssertionError("passed: " + u.respCode);
            }

            public void onRealNameVerifyFailed(RealNameApiHelper.VerifiedRealNameUser u) {
                failed.set(u);
            }
        });
        RealNameApiHelper.VerifiedRealNameUser u = Await.value(failed::get, 5000);
        // Every failure, refused or unreachable, must carry a message.
        assertNotNull(u.respMessage);
        return u;
    }

    private static void startServerUrl() {
        System.setProperty("realname.verify.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/verify");
    }

    /** The code reads the device clock; the test moves the device's zone so that it is `hour` o'clock. */
    private static void localHour(int hour) {
        // Hours from the current UTC hour to the target, folded into -11..12: at 03:00 UTC, hour
        // 12 gives 9; at 20:00 UTC, hour 12 gives floorMod(-8, 24) = 16, reduced to -8.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        if (offset > 12) {
            offset -= 24;
        }
        // Etc/GMT zone names invert the sign, so an offset of 9 becomes Etc/GMT-9 and -8 becomes
        // Etc/GMT+8.
        TimeZone.setDefault(TimeZone.getTimeZone(offset == 0 ? "Etc/GMT" : offset > 0 ? "Etc/GMT-" + offset : "Etc/GMT+" + -offset));
    }

    private static String today() {
        // Formatted in the default zone, so after localHour() it is the date the manager sees.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** The holidays the code lists that can still fall on today's date. */
    private static boolean holiday() {
        // Also uses the default zone's date; only month-day pairs are compared, so any year
        // matches.
        return Arrays.asList("01-01", "05-01", "10-01", "10-02", "10-03").contains(new SimpleDateFormat("MM-dd").format(new Date()));
    }

    private static void heartbeat(long ms) throws Exception {
        // Rewrites a static field, which stays changed across tests until tearDown() resets it.
        Field rate = RealNameUserManager.class.getDeclaredField("HEART_BEAT_RATE");
        rate.setAccessible(true);
        rate.setLong(null, ms);
    }

    /** quitGame() ends the process; here the exit is seen and refused. */
    private void blockExit() {
        System.setSecurityManager(new SecurityManager() {
            // All other permission checks pass, so only exits are refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit.countDown();
                // Throwing stops the exit, so the JVM running the tests survives.
                throw new SecurityException("exit " + status);
            }
        });
    }

    private static AlertDialog dialogWith(int viewId) {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // Null unless the latest dialog is showing and holds viewId, so Await.value keeps waiting
        // until the intended dialog is up.
        return dlg != null && dlg.isShowing() && dlg.findViewById(viewId) != null ? dlg : null;
    }

    private static String text(AlertDialog dlg, int viewId) {
        return ((TextView) dlg.findViewById(viewId)).getText().toString();
    }
}
