/*
 * Keeps one user's app data backed up in Android SharedPreferences and in a Firebase Realtime
 * Database node keyed by a per-install user ID. updateContent stamps the current time, stores the
 * content encrypted locally and uploads it with that timestamp. dataSync and the manual restore
 * path read the server profile and, when its timestamp differs from the local one, overwrite the
 * local timestamp, content and user ID. A single shared instance holds the database references,
 * the preference file name and the user ID, chosen at construction between a release set and a
 * test set. Database reads are asynchronous, so results reach callers only through the sync,
 * restore and manual-restore listeners.
 */
package com.common.android.datasync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DataBackupHelper {
    
    private static final String TAG = "DataBackupHelper";
    /**
     * Error codes are sent to the restore listener as the errorCode field of a JSON string by
     * notifyUnityRestoreFailed; they are strings, not numbers.
     */
    public final static String ERR_USER_ID_NULL = "0";
    public final static String ERR_USER_ID_NOT_FOUND = "1";
    public final static String ERR_USER_DATA_NOT_FOUND = "2";
    public final static String ERR_USER_DATA_WRONG = "3";
    public final static String ERR_UNKONWN = "4";
    public final static String ERR_BEYOND_RESTORE_TIMES = "5";
    /**
     * The test file name is chosen when Utils.isDebug returns true, or when a subclass passes
     * debug as true.
     */
    private final static String prefNameRelease = "userSys";
    private final static String prefNameTest = "userSysTest";
    /**
     * Preference keys: t holds the last content timestamp as a long, v the encrypted content and u
     * the user ID. tKey and uKey are protected, so subclasses read and write the same entries.
     */
    protected String tKey = "t";
    private String vKey = "v";
    protected String uKey = "u";
    private String mSeparator = "&&";
    /**
     * Set to the package name by every constructor; its second half is the key that AESUtil uses
     * for the stored content.
     */
    private String mKey = null;
    /**
     * Both getInstance overloads share this field, so whichever runs first decides which
     * constructor built the instance; destroy clears it.
     */
    private static DataBackupHelper instance;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mGPAccountsRef;
    private DatabaseReference mUserRef;
    private DatabaseReference mManualRestoreRef;
    /**
     * syncListener is told when a dataSync read ends; restoreListener receives restore success and
     * every failure code.
     */
    private DataBackupSyncListener syncListener;
    private RestoreListener restoreListener;

    private String mUserID = null;
    private String mFullPath = null;
    /**
     * False from the start of dataSync until a server read or the no-account shortcut finishes; a
     * cancelled read leaves it false.
     */
    protected boolean bSynced = false;
    private String mCurrentAccount = null;
    private String mDir = null;
    private String mFileName = null;
    private String prefName = prefNameRelease;
    private Context context;
    
    /**
     * True for null, empty, or the text null in any letter case, so a user ID stored as that text
     * is replaced like a missing one.
     */
    private boolean checkNull(final String str) {
        if (TextUtils.isEmpty(str)) {
            return true;
        } else {
            return "null".equals(str.toLowerCase());
        }
    }

    public void setSyncListener(DataBackupSyncListener dataBackupSyncListener) {
        syncListener = dataBackupSyncListener;
    }

    public void setRestoreListener(RestoreListener restoreListener) {
        this.restoreListener = restoreListener;
    }

    public RestoreListener getRestoreListener() {
        return restoreListener;
    }

    private DataBackupHelper() {
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();

        // mKey must be set first, because the folder name, the content key and the package hash
        // all derive from it.
        this.mKey = appContext.getApplicationInfo().packageName;
        this.mCurrentAccount = getCurrentAccount();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        final DatabaseReference rootRef = mFirebaseDatabase.getReference("Android");
        // The debug build uses prefName userSysTest, database path Android/ZZTest and the
        // .DataBackupTest folder; the release build uses userSys, Android and .DataBackup.
        if (Utils.isDebug(appContext)) {
            prefName = prefNameTest;

            final DatabaseReference androidRef = rootRef.child("ZZTest");
            mGPAccountsRef = androidRef.child("Accounts");
            mUserRef = androidRef.child("User");
            mManualRestoreRef = androidRef.child("ManualResotreInfo");

            String sdCardRoot = String.valueOf(Environment.getExternalStorageDirectory());
            // Second half of the package name; for com.demo.game, length 13, 13 / 2 = 6 and
            // substring(6) gives mo.game, which is then passed to AESUtil.encrypt with the full
            // name.
            String folder = mKey.substring(mKey.length() / 2);
            this.mDir = sdCardRoot + "/.DataBackupTest/" + AESUtil.encrypt(folder, mKey);
            // The file name is the same for every app; only the folder differs per package.
            this.mFileName = AESUtil.MD5("BAK");
            this.mFullPath = mDir + File.separator + mFileName;
        } else {
            final DatabaseReference androidRef = rootRef;
            mGPAccountsRef = androidRef.child("Accounts");
            mUserRef = androidRef.child("User");
            mManualRestoreRef = androidRef.child("ManualResotreInfo");

            String sdCardRoot = String.valueOf(Environment.getExternalStorageDirectory());
            String folder = mKey.substring(mKey.length() / 2);
            this.mDir = sdCardRoot + "/.DataBackup/" + AESUtil.encrypt(folder, mKey);
            this.mFileName = AESUtil.MD5("BAK");
            this.mFullPath = mDir + File.separator + mFileName;
        }

        // A missing or null user ID gets a random UUID saved under u. Because apply updates the
        // in-memory preferences at once, the getUserID call below reads the new value, and
        // Analytics receives it.
        mUserID = getUserID();
        if (checkNull(mUserID)) {
            mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, mUserID);
        }
        updateUserID(getUserID());
    }

    @Deprecated
    private DataBackupHelper(Context context) {
        // Same steps as the no-argument constructor, but the debug check and package name come
        // from the given context. Its application context is kept, while the other methods still
        // use CustomActivityManager's application context.
        this.context = context.getApplicationContext();
        this.mKey = context.getApplicationInfo().packageName;
        this.mCurrentAccount = getCurrentAccount();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        final DatabaseReference rootRef = mFirebaseDatabase.getReference("Android");
        if (Utils.isDebug(context)) {
            prefName = prefNameTest;

            final DatabaseReference androidRef = rootRef.child("ZZTest");
            mGPAccountsRef = androidRef.child("Accounts");
            mUserRef = androidRef.child("User");
            mManualRestoreRef = androidRef.child("ManualResotreInfo");

            String sdCardRoot = String.valueOf(Environment.getExternalStorageDirectory());
            String folder = mKey.substring(mKey.length() / 2);
            this.mDir = sdCardRoot + "/.DataBackupTest/" + AESUtil.encrypt(folder, mKey);
            this.mFileName = AESUtil.MD5("BAK");
            this.mFullPath = mDir + File.separator + mFileName;
        } else {
            final DatabaseReference androidRef = rootRef;
            mGPAccountsRef = androidRef.child("Accounts");
            mUserRef = androidRef.child("User");
            mManualRestoreRef = androidRef.child("ManualResotreInfo");

            String sdCardRoot = String.valueOf(Environment.getExternalStorageDirectory());
            String folder = mKey.substring(mKey.length() / 2);
            this.mDir = sdCardRoot + "/.DataBackup/" + AESUtil.encrypt(folder, mKey);
            this.mFileName = AESUtil.MD5("BAK");
            this.mFullPath = mDir + File.separator + mFileName;
        }

        mUserID = getUserID();
        if (checkNull(mUserID)) {
            mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, mUserID);
        }
        updateUserID(getUserID());
    }

    /**
     * For a subclass with another transport: the key, preference file and user ID as above, without
     * the Realtime Database references and the backup folder.
     */
    protected DataBackupHelper(boolean debug) {
        // Leaves mDir, mFullPath and every database reference null, so isLocalFileExist returns
        // false for such an instance.
        this.mKey = CustomActivityManager.getInstance().getApplicationContext().getApplicationInfo().packageName;
        if (debug) {
            prefName = prefNameTest;
        }
        mUserID = getUserID();
        if (checkNull(mUserID)) {
            mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, mUserID);
        }
        updateUserID(getUserID());
    }

    @Deprecated
    public static DataBackupHelper getInstance(Context context) {
        // The context is ignored once an instance exists, because both overloads share one field.
        if (instance == null) {
            synchronized (DataBackupHelper.class) {
                if (instance == null)
                    instance = new DataBackupHelper(context);
            }
        }
        return instance;
    }

    public static DataBackupHelper getInstance() {
        // Checks again inside the class lock so that two first calls do not both construct an
        // instance.
        if (instance == null) {
            synchronized (DataBackupHelper.class) {
                if (instance == null)
                    instance = new DataBackupHelper();
            }
        }
        return instance;
    }

    public static void destroy() {
        // Drops the listener and database references of the current instance before forgetting it.
        // The next getInstance builds a new one and reruns the user ID and path setup.
        if (instance != null) {
            instance.setSyncListener(null);
            instance.mFirebaseDatabase = null;
            instance.mGPAccountsRef = null;
            instance.mUserRef = null;
        }
        instance = null;
    }

    // marker for "no account available"
    private final static String ERR_ACCOUNT = "NONE";

    /**
     * This always returns ERR_ACCOUNT, so isAccountLoggedin() is false and the Accounts
     * branches in dataSync and updateContent are skipped.
     */
    public String getCurrentAccount() {
        return ERR_ACCOUNT;
    }

    public void dataManualRestore(String userid) {
        // Restores another install's data by user ID; the outcome arrives through the listener set
        // with setRestoreListener.
        checkManualRestoreInfo(userid);
    }

    protected void doManualRestore(final String userid, final ManualRestoreListener manualRestoreListener) {
        // Passes the instance's restore listener, so the final success or no-data failure goes
        // there. The manual listener fires only when the server timestamp differs from the local
        // one.
        readFromUserRef(userid, null, null, restoreListener, manualRestoreListener);
    }

    protected void notifyUnityRestoreFailed(String errorCode) {
        // Does nothing when no restore listener is set; otherwise sends a JSON string such as
        // {"errorCode":"5"} to onRestoreFailed.
        if (getRestoreListener() != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("errorCode", errorCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            getRestoreListener().onRestoreFailed(json.toString());
        }
    }

    protected void checkManualRestoreInfo(final String userID) {
        // An empty ID fails at once with ERR_USER_ID_NOT_FOUND, before any database call.
        if (TextUtils.isEmpty(userID)) {
            notifyUnityRestoreFailed(ERR_USER_ID_NOT_FOUND);
            return;
        }
        // Reads the ManualResotreInfo record of this user once, then restores, refuses with
        // ERR_BEYOND_RESTORE_TIMES, or checks whether the user exists.
        final DatabaseReference tmpInfoRef = mManualRestoreRef.child(userID);
        tmpInfoRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ManualRestroeInfo manualRestroeInfo = dataSnapshot.getValue(ManualRestroeInfo.class);
                if (manualRestroeInfo != null) {
                    // canRestore decides from the stored record whether another restore is
                    // allowed. The count is raised and written back only after readFromUserRef has
                    // actually replaced local data, so a restore that finds equal timestamps is
                    // not counted.
                    if (manualRestroeInfo.canRestore()) {
                        doManualRestore(userID, new ManualRestoreListener() {
                            @Override
                            public void onManualRestoreCompleted(String userid) {
                                manualRestroeInfo.countRestore();
                                tmpInfoRef.setValue(manualRestroeInfo);
                            }
                        });

                    } else {
                        notifyUnityRestoreFailed(ERR_BEYOND_RESTORE_TIMES);
                    }

                } else {
                    // No restore record exists yet. The user node must exist, otherwise
                    // ERR_USER_ID_NOT_FOUND is reported. A found user gets a record with count 1,
                    // and the user's data is then read as in any other restore.
                    final DatabaseReference tmpUserRef = mUserRef.child(userID);
                    tmpUserRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() == null) {
                                notifyUnityRestoreFailed(ERR_USER_ID_NOT_FOUND);
                            } else {
                                // The new record starts at count 1 and is written before the
                                // restore, which runs with no manual listener, so this first
                                // restore is not counted twice.
                                ManualRestroeInfo manualRestroeInfo = new ManualRestroeInfo();
                                manualRestroeInfo.setFirstrstoretime(System.currentTimeMillis());
                                manualRestroeInfo.setRestorecount(1);
                                tmpInfoRef.setValue(manualRestroeInfo);
                                doManualRestore(userID, null);
                            }
                            // Removed after the first snapshot, so later changes to the user node
                            // do not start the restore again.
                            tmpUserRef.removeEventListener(this);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            notifyUnityRestoreFailed(ERR_UNKONWN);
                        }
                    });
                }
                // Removed after the chosen branch has started its own asynchronous reads. The
                // later setValue from countRestore on this node would otherwise fire this listener
                // again and trigger another restore.
                tmpInfoRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                notifyUnityRestoreFailed(ERR_UNKONWN);
            }
        });
    }

    public void dataSync() {
        // Pulls the server profile into local preferences. With a saved positive timestamp it
        // reads the profile of the saved user ID. Otherwise it needs an account to look up the
        // user ID under Accounts.
        bSynced = false;
        mCurrentAccount = getCurrentAccount();
        if (!isSharePrefenceExist()) {
            // With no saved timestamp and no account there is no user ID to look up, so the sync
            // is reported finished without any read.
            if (ERR_ACCOUNT.equals(mCurrentAccount)) {
                TLog.e(TAG, "NO account & userid info, can not sync from server");
                bSynced = true;
                if (syncListener != null) {
                    syncListener.onSyncFinished();
                }
                return;
            }
            Context appContext = CustomActivityManager.getInstance().getApplicationContext();

            // The account and package name are MD5-hashed to form Accounts/account hash/package
            // hash, the same path where updateContent writes the user ID.
            String account = AESUtil.MD5(mCurrentAccount);
            String appPkgName = AESUtil.MD5(appContext.getApplicationInfo().packageName);
            final DatabaseReference childRef = mGPAccountsRef.child(account).child(appPkgName);
            childRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String userID = dataSnapshot.getValue(String.class);
                    // A found user ID becomes the current one and its profile is read; without
                    // one, the sync is reported finished.
                    if (!TextUtils.isEmpty(userID)) {
                        updateUserID(userID);
                        readFromUserRef(userID, null, syncListener, null, null);
                        childRef.removeEventListener(this);
                    } else {
                        TLog.i(TAG, "no gp account info,may be sync will failed ");
                        bSynced = true;
                        if (syncListener != null) {
                            syncListener.onSyncFinished();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    TLog.e("", databaseError.getDetails());
                }
            });
        } else { // sharePrefs exist
            mUserID = getUserID();
            updateUserID(mUserID);
            readFromUserRef(mUserID, null, syncListener, null, null);
        }
    }

    private void updateUserID(String userID) {
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        // Skips empty IDs and a missing application context; otherwise the ID becomes the current
        // one and also the Firebase Analytics user ID.
        if (!TextUtils.isEmpty(userID) && appContext != null) {
            mUserID = userID;
            FirebaseAnalytics.getInstance(appContext).setUserId(mUserID);
        }
    }

    /**
     * Reads the user's profile once. When the server timestamp differs from the local one in
     * either direction, it overwrites the local timestamp, encrypted content and user ID with the
     * server's; equal timestamps change nothing.
     */
    protected void readFromUserRef(final String userId, final File localFile, final DataBackupSyncListener dataBackupSyncListener, final RestoreListener restoreListener, final ManualRestoreListener manualRestoreListener) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // Read before the listener is added, so the comparison uses the timestamp as it was when
        // the read began. It is -1 when none is saved, so a fresh install takes the server copy:
        // local -1 and server 5000 differ, and 5000 is saved under t.
        Long localTime = getTimestamp();
        final DatabaseReference userChildRef = mUserRef.child(userId);
        userChildRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node gives null, which is handled below as no data on the server.
                UserProfile user = dataSnapshot.getValue(UserProfile.class);
                if (user != null) {
                    if (!TextUtils.isEmpty(userId)) {
                        Long serverTimestamp = user.getTimestamp();
                        if (!localTime.equals(serverTimestamp)) {
                            // 保存 timeStamp
                            saveToSharePreferences(tKey, serverTimestamp);
                            encryptContentToLocal(user.getProfile());
                            saveToSharePreferences(uKey, userId);
                            TLog.i(TAG, "local data was older than server,sync from Firebase DB ");
                            if (manualRestoreListener != null) {
                                manualRestoreListener.onManualRestoreCompleted(userId);
                            }
                        } else {
                            TLog.i(TAG, "local data was same with server,no need to sync ");
                        }
                        // Removing the listener after the first snapshot makes this a one-shot
                        // read, as it is below when no profile exists.
                        userChildRef.removeEventListener(this);
                        // Success is reported whether or not local data changed.
                        if (restoreListener != null) {
                            restoreListener.onRestoreSuccess();
                        }
                    }
                } else {
                    userChildRef.removeEventListener(this);
                    if (restoreListener != null) {
                        restoreListener.onRestoreFailed("no data in server");
                    }
                }
                // Both the found and the missing cases mark the sync done and notify the sync
                // listener; a cancelled read does neither.
                bSynced = true;
                TLog.i(TAG, "Firebase DB sync finished");
                if (dataBackupSyncListener != null)
                    dataBackupSyncListener.onSyncFinished();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                TLog.i(TAG, "Firebase DB sync finished,but cancelled");
                if (restoreListener != null) {
                    restoreListener.onRestoreFailed("cancelled");
                }
            }
        });
    }

    public boolean isSynced() {
        return bSynced;
    }

    private void creatLocalFileDirs() {
        // Creates mDir and any missing parents. An empty mDir is skipped, and a failed mkdirs is
        // not reported.
        if (!TextUtils.isEmpty(mDir)) {
            File dirs = new File(mDir);
            if (!dirs.exists()) {
                dirs.mkdirs();
            }
        }

    }

    protected void encryptContentToLocal(String orginData) {
        // Empty content is logged and not saved, which leaves the earlier v entry in place.
        if (TextUtils.isEmpty(orginData)) {
            TLog.e(TAG, "orginData can not be null");
            return;
        }
        // encrypt data
        String afterEncrypt = AESUtil.encrypt(mKey.substring(mKey.length() / 2), orginData);
        saveToSharePreferences(vKey, afterEncrypt);
    }

    public boolean isAccountLoggedin() {
        // Depends only on getCurrentAccount, not on the accounts present on the device.
        return !ERR_ACCOUNT.equals(getCurrentAccount());
    }

    // System "add account" screen, limited to Google accounts
    public void goAccountSetting() {
        final Context appContext = CustomActivityManager.getInstance().getApplicationContext();

        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        final Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
        appContext.startActivity(intent);
    }

    /**
     * Records new content: first the timestamp and encrypted copy locally, then the upload. The
     * upload takes its content from getContentValues, so it sends what was stored, decrypted
     * again. Empty content stores nothing new, so the previous content goes up with the new time.
     */
    public void updateContent(String content) {
        Long nowMills = System.currentTimeMillis();
        // timeStamp
        saveToSharePreferences(tKey, nowMills);

        // encrypt data
        encryptContentToLocal(content);

        mCurrentAccount = getCurrentAccount();
        // Uses the field rather than rereading preferences; a null ID, or the text null, gets a
        // fresh UUID that is saved before Analytics is updated.
        if (checkNull(mUserID)) {
            mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, mUserID);
        }
        updateUserID(getUserID());
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();

        // With an account, the user ID is also written under Accounts so that dataSync on another
        // install can find it; both writes only log their outcome.
        if (!ERR_ACCOUNT.equals(mCurrentAccount)) {
            if (mUserID != null) {
                String account = AESUtil.MD5(mCurrentAccount);
                String appPkgName = AESUtil.MD5(appContext.getApplicationInfo().packageName);
                GPAccount gpAccount = new GPAccount(account, mUserID, appPkgName);
                mGPAccountsRef.child(gpAccount.getAccount()).child(gpAccount.getAppPkgName())
                .setValue(gpAccount.getUserID())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        TLog.e(TAG, "1-->onSuccess");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        TLog.e(TAG, "1-->" + e.getMessage());
                    }
                });

                mUserRef.child(mUserID).setValue(new UserProfile(getContentValues(), nowMills))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        TLog.e(TAG, "2-->onSuccess");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        TLog.e(TAG, "2-->" + e.getMessage());
                    }
                });
            }
        } else {
            if (mUserID != null) {
                // Without an account only the profile is written, through the protected
                // writeUserProfile, which a subclass may override.
                writeUserProfile(mUserID, new UserProfile(getContentValues(), nowMills));
            }
        }
    }

    protected void writeUserProfile(String userId, UserProfile profile) {
        // Writes without a completion listener, so the caller learns of no failure.
        mUserRef.child(userId).setValue(profile);
    }

    /**
     * Returns the decrypted content, or the stored value unchanged when it is null or empty.
     * Callers must therefore handle null before anything has been saved.
     */
    public String getContentValues() {
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        SharedPreferences pref = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        String afterEncrypt = pref.getString(vKey, null);
        if (!TextUtils.isEmpty(afterEncrypt)) {
            return AESUtil.decrypt(mKey.substring(mKey.length() / 2), afterEncrypt);
        }
        return afterEncrypt;
    }

    public long getTimestamp() {
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        SharedPreferences pref = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // Returns -1 when no timestamp has been saved.
        return pref.getLong(tKey, -1L);
    }

    public boolean isSharePrefenceExist() {
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        SharedPreferences pref = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // True only after a positive timestamp has been saved, which updateContent and
        // readFromUserRef do; a saved user ID alone does not count.
        return pref.getLong(tKey, -1L) > 0;
    }

    public String getUserID() {
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        SharedPreferences pref = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // Also overwrites the mUserID field with the stored value, including null when none is
        // saved.
        mUserID = pref.getString(uKey, null);
        return mUserID;
    }

    public boolean isLocalFileExist() {
        // True only when the backup file exists and is not empty; false when mFullPath was never
        // set.
        if (!TextUtils.isEmpty(mFullPath)) {
            File fp = new File(mFullPath);
            return fp.exists() && fp.length() > 0;
        }
        return false;
    }

    /**
     * Stores Boolean, Float, Integer, Long or String values; any other type is logged but not
     * stored. apply writes to disk in the background but updates in-memory values at once, which
     * the constructors rely on when they reread the user ID.
     */
    protected void saveToSharePreferences(String key, Object value) {
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        TLog.d(TAG, "save:KEY = " + key + ",Value = " + value.toString());

        SharedPreferences pref = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        }
        editor.apply();
    }

    /**
     * Serializes the whole preference map from getAll into dst with Java object serialization.
     * Returns true only when writeObject finished, and flushes and closes any opened stream either
     * way.
     */
    private boolean saveSharedPreferencesToFile(Context context, File dst) {
        boolean res = false;
        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new FileOutputStream(dst));
            SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            output.writeObject(pref.getAll());

            res = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Warning: This will overwrite all existing preferences with those from the
     * backup file.
     *
     * @param srcFile
     * @return true for success, else false.
     */
    @SuppressWarnings({"unchecked"})
    private boolean loadSharedPreferencesFromFile(Context context, File srcFile) {
        boolean res = false;
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(srcFile));
            SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = pref.edit();
            // clear and the puts share one editor that is applied only at the end. A file that
            // fails to open or deserialize therefore leaves the current preferences as they were,
            // and entries of other types are dropped.
            prefEditor.clear();
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();
                TLog.d(TAG, "read:KEY = " + key + ",Value = " + v.toString());
                if (v instanceof Boolean) {
                    prefEditor.putBoolean(key, ((Boolean) v).booleanValue());
                } else if (v instanceof Float) {
                    prefEditor.putFloat(key, ((Float) v).floatValue());
                } else if (v instanceof Integer) {
                    prefEditor.putInt(key, ((Integer) v).intValue());
                } else if (v instanceof Long) {
                    prefEditor.putLong(key, ((Long) v).longValue());
                } else if (v instanceof String) {
                    prefEditor.putString(key, ((String) v));
                }
            }
            prefEditor.apply();
            res = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return res;
    }
}
