/*
 * Shows a full-screen cross-promotion interstitial whose video and image creatives are already
 * cached as files in the app's files directory. onCreate takes an id from the launch intent, gets
 * the matching bean from DfpCustomCrossAdBridge, puts the inflated layout in place of the content
 * view, and passes either the NativeCustomFormatAd or the DfpCustomPromo to one of two
 * attachAdsToCurrentActivity overloads that work the same way. When both creatives exist, the
 * video plays first and loops; its close button or back then slides the image in, and the image's
 * close button finishes the activity. Close buttons appear after a configurable delay, through
 * MyHandler message 80001 or a CountDownTimer. A tap on a creative opens the store and then
 * finishes through message 80003. The startTime and resumeCounter fields are shared by both
 * creatives for view-time reporting, and each show, click and close sends an event through AdsMsg.
 */
package com.common.android.ads.platform.multiple.videonative;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.common.android.InternalInterfaceManager;
import com.common.android.R;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.beans.CommonKeyBean;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

import me.drakeet.support.toast.ToastCompat;

/**
 * The launching code must put the id under UNIQUE_ID_KEY and register a bean for it in
 * DfpCustomCrossAdBridge; otherwise onCreate reports an error and finishes. The lifecycle
 * overrides below pause and resume the video and free the handler, timer and views.
 */
public class DfpCustomCrossVideoInterstitialActivity extends AppCompatActivity {
    private static final String TAG = "HouseLog";
    /**
     * Taken from the bean in onCreate. It is sent with every event, and the text before its first
     * "-" also gives the project suffix added to store URLs.
     */
    private String mAdUnitID = null;
    /**
     * Intent extra key for the id that onCreate uses to look up the bean in
     * DfpCustomCrossAdBridge.
     */
    public static final String UNIQUE_ID_KEY = "UNIT_ID";
    private DfpCustomCrossBean bean = null;
    private boolean mAdsShowed = false;
    private VideoView videoview;
    private ImageView imageView;
    /**
     * currentViewTime holds the video position in ms, saved in onPause. It stays -1 until the
     * first pause, and onResume seeks only when it is above 0. totalViewTime adds up the playback
     * position each time replay runs at completion.
     */
    private int currentViewTime = -1, totalViewTime = 0;
    /**
     * Wall-clock ms when the current creative started showing. 0 means it was never set, and both
     * view-time getters then return -1. The video and the image share it, so showing the image
     * overwrites the video's value.
     */
    private long startTime = 0;
    /**
     * Counts onResume calls. The first resume makes it 1, so any pause/resume cycle pushes it to 2
     * and view times are then reported as invalid. Hiding the video resets it to 0.
     */
    private int resumeCounter = 0;
    private TextView label;
    private TextView txtVideoCountDownTimer, txtImgCountDownTimer;
    private String videoName = "";
    private String imageName = "";
    private ImageView videoCloseBtn=null;
    private ImageView imageCloseBtn=null;
    private ImageView fakeCloseBtn = null;
    /**
     * Created lazily in delayShowCloseBtn, which both attach overloads call first. Every later use
     * of handler therefore relies on that call. onDestroy clears and nulls it.
     */
    private MyHandler handler = null;
    /**
     * Set only when a creative click opens the store. onPause then clears CustomActivityManager's
     * record.
     */
    private boolean bDirectlyClose = false;
    /**
     * Set in onPause. The seek-complete listener that the video's prepared callback installs
     * restarts playback after onResume seeks, then clears the flag.
     */
    private boolean isVideoPaused = false;
    private boolean bImageAvailable = false;
    private boolean bVideoAvailable = false;
    /**
     * Only one timer lives at a time: createCountDownTimer cancels the previous one, and onDestroy
     * cancels the current one.
     */
    private CountDownTimer mCountDownTimer;
    private FrameLayout tmpAdsContainer=null;
    private FrameLayout videoAdsContainer=null;
    private FrameLayout imageAdsContainer=null;
    private String mUniqueID=null;
    /**
     * The activity's android.R.id.content frame. Its children are replaced by tmpAdsContainer in
     * onCreate and removed again in onDestroy.
     */
    private ViewGroup adViewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or empty id can't match a bean, so it is reported as "mUnitID_null" and the
        // activity ends.
        mUniqueID = getIntent().getStringExtra(UNIQUE_ID_KEY);
        if (TextUtils.isEmpty(mUniqueID)) {
            finshWithError("mUnitID_null");
            return;
        }


        // A null bean means the bridge holds nothing for this id; that is handled in the else
        // branch below.
        bean = DfpCustomCrossAdBridge.getInstance().getNativeBean(mUniqueID);

        if (bean != null) {
            mAdUnitID = bean.getAdUnit();

            adViewContainer = findViewById(android.R.id.content);
            // The layout is inflated without a parent and then added by hand, so all later
            // findViewById lookups search the tree under tmpAdsContainer once it is attached.
            tmpAdsContainer= (FrameLayout) getLayoutInflater().inflate(R.layout.layout_video_native_interstitial, null);

            imageAdsContainer=tmpAdsContainer.findViewById(R.id.staicAdsContainer);
            videoAdsContainer=tmpAdsContainer.findViewById(R.id.videoAdsContainer);
            txtVideoCountDownTimer=tmpAdsContainer.findViewById(R.id.txtVideoCountDownTimer);
            txtImgCountDownTimer=tmpAdsContainer.findViewById(R.id.txtImgCountDownTimer);
            //add tmpAdsContainer to Activity
            adViewContainer.removeAllViews();
            adViewContainer.addView(tmpAdsContainer);

            // "ads_showed" goes out before the creative files are checked, so it is sent even when
            // attach then finishes with an error.
            Bundle bundle = new Bundle();
            bundle.putString("is_new_creative", "1");
            AdsMsg.sendAdsEventWithExtra("ads_showed", mAdUnitID, bundle);

            // The native custom-format ad takes precedence. The promo object is used only when the
            // bean carries no such ad.
            if (bean.getNativeCustomTemplateAd() != null) {
                attachAdsToCurrentActivity(bean.getNativeCustomTemplateAd());
            } else {
                attachAdsToCurrentActivity(bean.getDfpCustomPromo());
            }

            // Runs after attach so that bVideoAvailable, videoName and imageName are filled. If
            // attach bailed out early, both names are still "" and that is what gets reported.
            sendVisitalShowedEvent();
        } else {
            finshWithError("NativeBean_null");
            return;
        }
    }

    /**
     * Reports the creative that shows first: the video name when a video file exists, otherwise
     * the image name.
     */
    private void sendVisitalShowedEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("ads_id", mAdUnitID);
        if (bVideoAvailable) {
            bundle.putString("creative_name", videoName);
        } else {
            bundle.putString("creative_name", imageName);
        }
        AdsMsg.sendAdsEventWithExtra("vitial_show", bundle);
    }

    /**
     * Sends "cv_ads_show_exception" with the optional reason, then finishes 300 ms later on a
     * fresh main-thread Handler. That Handler is not the activity's MyHandler, so onDestroy does
     * not cancel the callback. The callback also clears BaseInterstitial.isAdsShowing so another
     * interstitial may be shown.
     */
    private void finshWithError(String reason) {
        Bundle bundle=new Bundle();
        if (!TextUtils.isEmpty(reason)) {
           bundle.putString("reason",reason);
        }

        AdsMsg.sendAdsEventWithExtra("cv_ads_show_exception",bundle);

        // The 300 ms delay lets the event be sent before finish runs, even when called from
        // onCreate.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseInterstitial.isAdsShowing = false;
                finish();
            }
        }, 300);
    }

    /**
     * Marks the close as click-driven so onPause clears the activity record, then finishes 500 ms
     * later through message 80003. This gives the store a moment to come up first.
     */
    private void clickAdsCausedClose() {
        bDirectlyClose = true;
        // handler is null only if delayShowCloseBtn never ran. The activity is then not closed
        // from here.
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TLog.d("House","sned Constants.MSG_VIDEO_ADS_WINDOW_CLOSE");
                    handler.sendEmptyMessage(80003);
                }
            },500);
        }
    }

    /**
     * Returns the text after the last "/", e.g. "a/b/clip.mp4" gives "clip.mp4". A URL without "/"
     * yields lastIndexOf -1, so the whole string is returned. A null or empty URL gives "". The
     * result names creatives in events and feeds the extension lookup.
     */
    private String getCustomCrossAdFileName(String url) {
        String filename = "";
        if (!TextUtils.isEmpty(url)) {
            int lastIndex = url.lastIndexOf("/");
            filename = url.substring(lastIndex + 1);
        }
        TLog.d(TAG, "getCustomCrossAdFileName = " + filename);
        return filename;
    }

    /**
     * The name part is taken first, so a dot in a directory segment is never mistaken for an
     * extension. Callers append this to the MD5 of the URL to form the cached file name.
     */
    private String getCustomCrossAdFileExt(String url) {
        String fileExt = "";
        String filename = getCustomCrossAdFileName(url);
        if (filename.contains(".")) {
            // The extension keeps its dot and is lowercased, so "clip.MP4" gives ".mp4". A name
            // without a dot has none.
            fileExt = filename.substring(filename.lastIndexOf("."));
        }
        TLog.d(TAG, "getCustomCrossAdFileExt = " + fileExt);
        return fileExt.toLowerCase();
    }

    private String getClickTargetUrl(NativeCustomFormatAd ad, int targetIndex) {
        if (ad == null) {
            return null;
        }

        String targetUrl = null;
        if (ad.getText("target_txt") != null) {
            String rawData = ad.getText("target_txt").toString();
            if (!TextUtils.isEmpty(rawData)) {
                int index = rawData.indexOf("market://");
                if (index != -1) {
                    targetUrl = rawData.substring(index);
                    if (!TextUtils.isEmpty(targetUrl)) {
                        String[] allTargetUrl=targetUrl.split("\n");
                        if (allTargetUrl.length>0) {
                            // With only one line, the image click (index 1) gets null, and its
                            // handler then shows the "no target url" toast.
                            if (targetIndex<allTargetUrl.length) {
                                targetUrl=allTargetUrl[targetIndex];
                                if (!TextUtils.isEmpty(targetUrl)) {
                                    TLog.d(TAG, "getClickTargetUrl: by index = " + targetIndex+" original url="+targetUrl);
                                    if (!TextUtils.isEmpty(mAdUnitID) && mAdUnitID.contains("-")) {
                                        // The project id is the part of the ad unit id before the
                                        // first "-", after its last "/". For a unit id
                                        // "/123/proj-inter" that is "proj", and the url gets
                                        // "-proj" appended. A unit id without "-" has none.
                                        String projectId = mAdUnitID.substring(0, mAdUnitID.indexOf("-"));
                                        if (!TextUtils.isEmpty(projectId)) {
                                            projectId = projectId.substring(projectId.lastIndexOf("/") + 1);
                                            if (!TextUtils.isEmpty(projectId)) {
                                                targetUrl += "-" + projectId;
                                            }
                                        }
                                    }
                                }
                                TLog.d(TAG, "getClickTargetUrl: by index = " + targetIndex+" url="+targetUrl);
                            } else {
                                targetUrl = null;
                            }
                        } else {
                            targetUrl = null;
                        }
                    } else {
                        targetUrl = null;
                    }
                }
            }
        }
        return targetUrl;
    }

    /**
     * A video counts as available only when its file already exists in getFilesDir. The file name
     * must match the one the attach code plays: MD5 of the URL plus the lowercased extension. Only
     * existence is checked, not size or content.
     */
    private boolean isVideoAvailable(NativeCustomFormatAd ad) {
        boolean bAvailable = false;

        if (ad == null) {
            return false;
        }

        if (ad.getText("video_url") != null) {
            String url = ad.getText("video_url").toString();
            if (TextUtils.isEmpty(url)) {
                return false;
            }

            // The same URL always maps to the same name, so "x/clip.MP4" always looks up
            // "<md5>.mp4". Nothing here downloads the file.
            String filename = MD5Util.encodeByMD5(url) + getCustomCrossAdFileExt(url);
            String filePath = getFilesDir().getAbsolutePath() + File.separator + filename;
            File file = new File(filePath);
            if (file.exists()) {
                bAvailable = true;
            }
        }
        return bAvailable;
    }

    /**
     * Same file check as isVideoAvailable, but for the "image_url" asset. Its result decides
     * whether the image branch and its slide-in run.
     */
    private boolean isImageAvailable(NativeCustomFormatAd ad) {
        boolean bAvailable = false;
        if (ad == null) {
            return false;
        }

        if (ad.getText("image_url") != null) {
            String url = ad.getText("image_url").toString();
            if (TextUtils.isEmpty(url)) {
                return false;
            }

            String filename = MD5Util.encodeByMD5(url) + getCustomCrossAdFileExt(url);
            String filePath = getFilesDir().getAbsolutePath() + File.separator + filename;
            File file = new File(filePath);
            if (file.exists()) {
                bAvailable = true;
            }
        }
        return bAvailable;
    }

    /**
     * Reads the common-key JSON on every call. The fake close button is shown only when
     * showFakeCloseBtn equals "true" in any case; a missing key, bad JSON or any other value keeps
     * it hidden.
     */
    private void checkShowFakeCloseBtnOrNot() {
        String key = InternalInterfaceManager.getInstance().getCommonKeyValue();
        boolean showFakeCloseBtn = false;
        CommonKeyBean commonKeyBean = null;

        if (!TextUtils.isEmpty(key)) {
            commonKeyBean = AppUtils.fromJson(key, CommonKeyBean.class);
            if (commonKeyBean != null && !TextUtils.isEmpty(commonKeyBean.showFakeCloseBtn)) {
                showFakeCloseBtn = "true".equals(commonKeyBean.showFakeCloseBtn.toLowerCase());
            }
        }

        TLog.i(TAG, "show_fake_close_btn = " + showFakeCloseBtn);

        if(tmpAdsContainer!=null){
            fakeCloseBtn=tmpAdsContainer.findViewById(R.id.fakeClose);
            fakeCloseBtn.setVisibility(showFakeCloseBtn ? View.VISIBLE : View.GONE);
        }
    }

    private void createCountDownTimer(final int adFlag, long videoDelay) {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        // adFlag 4 is the image creative, otherwise the video creative
        final TextView label=(adFlag==4)?txtImgCountDownTimer:txtVideoCountDownTimer;
        // Ticks once a second, and onTick shows the remaining time in whole seconds.
        // DecimalFormat("#") rounds to the nearest integer, so 3.6 s left shows "4". The label
        // appears on the first tick if it was hidden.
        mCountDownTimer = new CountDownTimer(videoDelay, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (label != null) {
                    DecimalFormat decimalFormat = new DecimalFormat("#");
                    String value = decimalFormat.format(1.0f * millisUntilFinished / 1000);
                    label.setText(value);
                    if (label.getVisibility() == View.GONE) {
                        label.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFinish() {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                TLog.d("House", "send MSG_VIDEO_ADS_SHOW_CLOSE");
                Message msg = handler.obtainMessage();
                msg.what = 80001;
                msg.obj = adFlag;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Decides when the close button for adFlag (3 video, 4 image) appears. Both paths end in
     * message 80001 with that flag: a plain delayed post, or a visible countdown when
     * showCountDownTimer is "true". The delay defaults to 4500 ms.
     */
    private void delayShowCloseBtn(final int adFlag) {
        String key = InternalInterfaceManager.getInstance().getCommonKeyValue();
        long videoDelay = 4500L;
        boolean showCountDown = false;
        CommonKeyBean commonKeyBean = null;

        // Every other use of handler in this class depends on this lazy creation.
        if (handler == null) {
            handler = new MyHandler(this);
        }

        if (!TextUtils.isEmpty(key)) {
            commonKeyBean = AppUtils.fromJson(key, CommonKeyBean.class);
            // videoDelayTime is in seconds and may be fractional, so "2.5" becomes 2500 ms. An
            // empty value, "-1", unparsable text or a negative result all fall back to 4500 ms.
            if (commonKeyBean != null && !TextUtils.isEmpty(commonKeyBean.videoDelayTime) && !"-1".equals(commonKeyBean.videoDelayTime)) {
                try {
                    videoDelay = (long) (Float.parseFloat(commonKeyBean.videoDelayTime) * 1000);
                } catch (Exception e) {
                    TLog.e(TAG, e.getMessage());
                    videoDelay = 4500L;
                }
                if (videoDelay < 0) {
                    videoDelay = 4500L;
                }
            }

            if (commonKeyBean != null && !TextUtils.isEmpty(commonKeyBean.showCountDownTimer)) {
                showCountDown = "true".equals(commonKeyBean.showCountDownTimer.toLowerCase());
            }
        }

        // Without a countdown the button just appears after videoDelay. With one,
        // createCountDownTimer shows the seconds left and sends the same message when it finishes.
        if (!showCountDown) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TLog.d("House", "sned MSG_VIDEO_ADS_SHOW_CLOSE");
                    Message msg = handler.obtainMessage();
                    msg.what = 80001;
                    msg.obj = adFlag;
                    handler.sendMessage(msg);
                }
            }, videoDelay);
        } else {
            createCountDownTimer(adFlag, videoDelay);
        }
    }

    /**
     * Sets the close button's size and transparency. Size defaults to 30 dp on tablets and 25 dp
     * on phones; a configured size other than -1 replaces it (in dp). Alpha comes from config,
     * with -1 meaning the default 0.6. The size is applied only when the button sits in a
     * FrameLayout.
     */
    private void resetCloseBtnStyle(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        String key = InternalInterfaceManager.getInstance().getCommonKeyValue();
        CommonKeyBean commonKeyBean = null;
        int size = (int) (AppUtils.isTablet(this) ? AppUtils.convertDpToPixel(30) : AppUtils.convertDpToPixel(25));
        float alpha = -1;

        FrameLayout.LayoutParams params = null;

        if (imageView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            TLog.i(TAG, "close btn size1 =" + params.width + "," + params.height);
        }

        if (!TextUtils.isEmpty(key)) {
            commonKeyBean = AppUtils.fromJson(key, CommonKeyBean.class);
            if (commonKeyBean != null) {
                int newSize = commonKeyBean.getAdCloseBtnSize(this);
                if (newSize != -1) {
                    size = (int) (AppUtils.convertDpToPixel(newSize));
                }

                alpha = commonKeyBean.getAdCloseBtnAlpha(this);
            }
        }


        imageView.setAlpha(alpha == -1 ? 0.6f : alpha);
        if (params != null) {
            params.width = size;
            params.height = size;
            imageView.setLayoutParams(params);
        }
        TLog.i(TAG, "close btn size2 =" + params.width + "," + params.height);
    }

    /**
     * adFlag 3 reveals the video close button and 4 the image one, each hiding its own countdown
     * label. Any other flag shows nothing, but both buttons are restyled whatever the flag is.
     */
    private void showCloseBtn(int adFlag) {
        if (adFlag == 3) {
            if (videoCloseBtn != null) {
                TLog.d("House","videoCloseBtn is not null");
                videoCloseBtn.setVisibility(View.VISIBLE);
            }
            if (txtVideoCountDownTimer != null && txtVideoCountDownTimer.getVisibility() == View.VISIBLE) {
                txtVideoCountDownTimer.setVisibility(View.GONE);
            }
        }

        if (adFlag == 4) {
            if (imageCloseBtn != null) {
                TLog.d("House","imageCloseBtn is not null");
                imageCloseBtn.setVisibility(View.VISIBLE);
            }
            if (txtImgCountDownTimer != null && txtImgCountDownTimer.getVisibility() == View.VISIBLE) {
                txtImgCountDownTimer.setVisibility(View.GONE);
            }
        }

        resetCloseBtnStyle(videoCloseBtn);
        resetCloseBtnStyle(imageCloseBtn);
    }

    /**
     * Promo-based overload. The close-button delay for the video starts before any check, so it
     * still runs if this method then bails out. File availability comes from the promo, and click
     * URLs are the promo's URLs plus the project suffix built below.
     */
    private void attachAdsToCurrentActivity(final DfpCustomPromo promo) {

        delayShowCloseBtn(3);

        if (promo == null) {
            finshWithError("nativeAd_null");
            return;
        }

        bImageAvailable = promo.isVitialImageAvailable();
        bVideoAvailable = promo.isVitialVideoAvailable();

        // Only checkAdFilesAvailable decides whether to go on. The flags read above then choose
        // which branches run.
        if (!promo.checkAdFilesAvailable()) {
            //close current activity
            finshWithError("Video_And_Image_Null");
            return;
        }

        String projectId = "";
        if (!TextUtils.isEmpty(mAdUnitID) && mAdUnitID.contains("-")) {
            // Same project-id rule as getClickTargetUrl, but the leading "-" is kept here. A unit
            // id "/123/proj-inter" yields "-proj". With an empty unit id or one without "-" the
            // suffix stays empty.
            projectId = mAdUnitID.substring(0, mAdUnitID.indexOf("-"));
            if (!TextUtils.isEmpty(projectId)) {
                projectId = projectId.substring(projectId.lastIndexOf("/") + 1);
                if (!TextUtils.isEmpty(projectId)) {
                    projectId = "-" + projectId;
                }
            }
        }

        // Copied into a final local so the click listeners created below can capture it.
        final String finalProjectId = projectId;

        if (adViewContainer != null) {
            String downloadUrl;
            FrameLayout.LayoutParams layoutParams;
            int topMargin;

            // Video branch: it sets up the close and click handlers, then plays the cached file in
            // a new VideoView and shows the video container.
            if (bVideoAvailable) {


                //Check show fake close btn or not
                checkShowFakeCloseBtnOrNot();

                downloadUrl = promo.getVideoDownloadUrl();
                videoName = getCustomCrossAdFileName(downloadUrl);

                videoCloseBtn=tmpAdsContainer.findViewById(R.id.close);
                // With an image to follow, closing the video slides the image in instead of ending
                // the activity. Without one, the close event is sent and the activity finishes.
                videoCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bImageAvailable) {
                            showImageAdViewWithAnimation();
                        } else {
                            directlyCloseEvent(3);
                            finish();
                        }
                    }
                });
                // A tap opens the store with the click URL plus suffix, tells the listener, and
                // sends "new_video_clicked" with the view time. The view time is "" when invalid.
                // The activity then closes 500 ms later. An empty click URL only shows a toast.
                videoAdsContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = promo.getVideoClickUrl();
                        if (!TextUtils.isEmpty(url)) {
                            String finalUrl = url + finalProjectId;
                            TLog.i(TAG, "target Url :" + finalUrl);
                            AppUtils.openAppStore(getApplicationContext(), finalUrl);

                            if (bean != null && bean.getListener() != null) {
                                bean.getListener().onCustomCrossAdsClick(mAdUnitID);
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", mAdUnitID);
                            bundle.putString("video_name", videoName);

                            String viewTimeInfo = "";


                            if (getValidVideoViewTime() != -1) {
                                viewTimeInfo += getValidVideoViewTime();
                            }

                            if (!TextUtils.isEmpty(viewTimeInfo)) {
                                TLog.d(TAG, "Valid View time = " + viewTimeInfo + "s");
                            } else {
                                TLog.d(TAG, "InValid View time , Video resumed more times");
                            }

                            bundle.putString("view_time", viewTimeInfo);
                            AdsMsg.sendAdsEventWithExtra("new_video_clicked", bundle);

                            clickAdsCausedClose();
                        } else {
                            ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // The VideoView is built on the application context, not the activity.
                videoview = new VideoView(getApplicationContext());
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                if (AppUtils.isTablet(this)) {
                    topMargin = 0;
                } else {
                    topMargin = (int) AppUtils.convertDpToPixel(30);
                }
                // On phones the video is pushed down 30 dp; tablets get no top margin.
                layoutParams.topMargin = topMargin;
                videoview.setLayoutParams(layoutParams);

                FrameLayout videoContentContainer = findViewById(R.id.videoVideoContent);
                videoContentContainer.addView(videoview);


                String dir = getFilesDir().getAbsolutePath();
                if (!TextUtils.isEmpty(downloadUrl)) {
                    mAdsShowed = true;

                    // The path is built by the same MD5 plus extension rule as the availability
                    // check, so it points at the file that was checked.
                    String filename = MD5Util.encodeByMD5(downloadUrl) + getCustomCrossAdFileExt(downloadUrl);
                    String fullPathName = dir + File.separator + filename;

                    videoview.setVideoPath(fullPathName);
                    videoview.start();

                    startTime = System.currentTimeMillis();

                    if (bean != null && bean.getListener() != null) {
                        bean.getListener().onCustomCrossAdsImpression(mAdUnitID);
                    }
                    // The seek-complete listener is installed only once the player is prepared. It
                    // restarts playback after onResume's seekTo, but only while isVideoPaused is
                    // set.
                    videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                @Override
                                public void onSeekComplete(MediaPlayer mp) {
                                    if (isVideoPaused) {
                                        videoview.start();
                                        isVideoPaused = false;
                                    }
                                }
                            });
                        }
                    });

                    // Each completion calls replay, so the video loops until it is closed.
                    videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            replay();
                        }
                    });

                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog and the completion listener is not called for it.
                    videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            return true;
                        }
                    });

                    // Shows the video container and sends "new_video_showed".
                    hideOrShowAdView(3, View.VISIBLE, videoAdsContainer);
                }
            }

            // Image branch: it loads the cached image now. It shows the image at once only when
            // there is no video; otherwise the video's close button or back reveals it later.
            if (bImageAvailable) {

                downloadUrl = promo.getImageDownloadUrl();
                imageName = getCustomCrossAdFileName(downloadUrl);

                // The image close button always sends the image close event and finishes, since
                // nothing follows the image.
                imageCloseBtn=tmpAdsContainer.findViewById(R.id.imageClose);
                imageCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        directlyCloseEvent(4);
                        finish();
                    }
                });

                // Same click flow as the video, but it sends "new_interstitial_clicked" and the
                // view time since startTime was last reset.
                imageAdsContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = promo.getImageClickUrl();
                        if (!TextUtils.isEmpty(url)) {
                            String finalUrl = url + finalProjectId;
                            TLog.i(TAG, "target Url :" + finalUrl);
                            AppUtils.openAppStore(getApplicationContext(), finalUrl);

                            if (bean != null && bean.getListener() != null) {
                                bean.getListener().onCustomCrossAdsClick(mAdUnitID);
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", mAdUnitID);
                            bundle.putString("name", imageName);

                            String viewTimeInfo = "";


                            if (getValidImageViewTime() != -1) {
                                viewTimeInfo += getValidImageViewTime();
                            }

                            if (!TextUtils.isEmpty(viewTimeInfo)) {
                                TLog.d(TAG, "Valid View time = " + viewTimeInfo + "s");
                            } else {
                                TLog.d(TAG, "InValid View time , Image resumed more times");
                            }

                            bundle.putString("view_time", viewTimeInfo);
                            AdsMsg.sendAdsEventWithExtra("new_interstitial_clicked", bundle);

                            clickAdsCausedClose();

                        } else {
                            ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // imageView is looked up from the activity content, where the inflated layout was
                // added in onCreate.
                imageView = findViewById(R.id.imageView);

                String dir = getFilesDir().getAbsolutePath();
                if (!TextUtils.isEmpty(downloadUrl)) {
                    mAdsShowed = true;
                    String ext = getCustomCrossAdFileExt(downloadUrl);
                    String filename = MD5Util.encodeByMD5(downloadUrl) + ext;
                    String fullPathName = dir + File.separator + filename;


                    // When a video also exists, this overwrites the startTime set at video start.
                    // The impression listener then fires again here, and once more when the image
                    // is shown.
                    startTime = System.currentTimeMillis();

                    if (bean != null && bean.getListener() != null) {
                        bean.getListener().onCustomCrossAdsImpression(mAdUnitID);
                    }

                    //load ads into ImageView
                    Glide.with(this).load(new File(fullPathName)).into(imageView);

                    //if doesn't have available video,show image directly
                    if (!bVideoAvailable) {
                        // Image-only ads skip the video and slide the image in right away.
                        showImageAdViewWithAnimation();
                    }
                }
            }
        }
    }

    /**
     * Overload for a native custom-format ad. Its flow matches the promo version, but availability
     * comes from the "video_url" and "image_url" assets. Click targets come from getClickTargetUrl
     * with index 0 for the video and 1 for the image, and that method already adds the project
     * suffix.
     */
    private void attachAdsToCurrentActivity(final NativeCustomFormatAd ad) {

        // As in the promo overload, the video close timer starts before the null and file checks.
        delayShowCloseBtn(3);

        if (ad == null) {
            finshWithError("nativeAd_null");
            return;
        }

        // These flags can't simply be recomputed later: the listeners and back handling read them
        // as they stand after this point.
        bImageAvailable = isImageAvailable(ad);
        bVideoAvailable = isVideoAvailable(ad);

        if (!bVideoAvailable && !bImageAvailable) {
            finshWithError("Video_And_Image_Null");
            return;
        }

        if (adViewContainer != null) {
            String downloadUrl;
            FrameLayout.LayoutParams layoutParams;
            int topMargin;

            if (bVideoAvailable) {
                // The file is checked again right before use. A file that vanished since the check
                // above ends the activity with "Video_Null".
                if (!isVideoAvailable(ad)) {
                    finshWithError("Video_Null");
                    return;
                }


                //Check show fake close btn or not
                checkShowFakeCloseBtnOrNot();

                // The asset was just seen as non-null by isVideoAvailable, so toString is called
                // without a null check.
                downloadUrl = ad.getText("video_url").toString();
                videoName = getCustomCrossAdFileName(downloadUrl);

                videoCloseBtn=tmpAdsContainer.findViewById(R.id.close);
                videoCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bImageAvailable) {
                            showImageAdViewWithAnimation();
                        } else {
                            directlyCloseEvent(3);
                            finish();
                        }
                    }
                });
                videoAdsContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Index 0 takes the first line of "target_txt". A null or empty result
                        // leads to the "no target url" toast.
                        String url = getClickTargetUrl(ad, 0);
                        if (!TextUtils.isEmpty(url)) {
                            AppUtils.openAppStore(getApplicationContext(), url);

                            if (bean != null && bean.getListener() != null) {
                                bean.getListener().onCustomCrossAdsClick(mAdUnitID);
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", mAdUnitID);
                            bundle.putString("video_name", videoName);

                            String viewTimeInfo = "";


                            if (getValidVideoViewTime() != -1) {
                                viewTimeInfo += getValidVideoViewTime();
                            }

                            if (!TextUtils.isEmpty(viewTimeInfo)) {
                                TLog.d(TAG, "Valid View time = " + viewTimeInfo + "s");
                            } else {
                                TLog.d(TAG, "InValid View time , Video resumed more times");
                            }

                            bundle.putString("view_time", viewTimeInfo);
                            AdsMsg.sendAdsEventWithExtra("new_video_clicked", bundle);

                            clickAdsCausedClose();

                        } else {
                            ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Built the same way as in the promo overload, on the application context.
                videoview = new VideoView(getApplicationContext());
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                if (AppUtils.isTablet(this)) {
                    topMargin = 0;
                } else {
                    topMargin = (int) AppUtils.convertDpToPixel(30);
                }
                layoutParams.topMargin = topMargin;
                videoview.setLayoutParams(layoutParams);

                FrameLayout videoContentContainer = findViewById(R.id.videoVideoContent);
                videoContentContainer.addView(videoview);


                String dir = getFilesDir().getAbsolutePath();
                if (!TextUtils.isEmpty(downloadUrl)) {
                    mAdsShowed = true;
                    //load Ads into videoview

                    String filename = MD5Util.encodeByMD5(downloadUrl) + getCustomCrossAdFileExt(downloadUrl);
                    String fullPathName = dir + File.separator + filename;

                    // The path repeats the availability check's naming, so a file that passed
                    // isVideoAvailable is the one played.
                    videoview.setVideoPath(fullPathName);
                    videoview.start();

                    startTime = System.currentTimeMillis();

                    if (bean != null && bean.getListener() != null) {
                        bean.getListener().onCustomCrossAdsImpression(mAdUnitID);
                    }
                    // Same resume-after-seek wiring as the promo overload.
                    videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                @Override
                                public void onSeekComplete(MediaPlayer mp) {
                                    if (isVideoPaused) {
                                        videoview.start();
                                        isVideoPaused = false;
                                    }
                                }
                            });
                        }
                    });

                    videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            replay();
                        }
                    });

                    // Returning true suppresses VideoView's error dialog and stops the completion
                    // callback for this error.
                    videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            return true;
                        }
                    });

                    hideOrShowAdView(3, View.VISIBLE, videoAdsContainer);
                }
            }

            if (bImageAvailable) {
                // The image file is re-checked right before use. If it is missing, the activity
                // finishes with "Image_Null" even when the video was already set up.
                if (!isImageAvailable(ad)) {
                    finshWithError("Image_Null");
                    return;
                }

                downloadUrl = ad.getText("image_url").toString();
                imageName = getCustomCrossAdFileName(downloadUrl);

                imageCloseBtn=tmpAdsContainer.findViewById(R.id.imageClose);
                imageCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        directlyCloseEvent(4);
                        finish();
                    }
                });

                imageAdsContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Index 1 needs a second line in "target_txt"; otherwise the image click
                        // shows the toast instead of opening the store.
                        String url = getClickTargetUrl(ad, 1);
                        if (!TextUtils.isEmpty(url)) {
                            AppUtils.openAppStore(getApplicationContext(), url);

                            if (bean != null && bean.getListener() != null) {
                                bean.getListener().onCustomCrossAdsClick(mAdUnitID);
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", mAdUnitID);
                            bundle.putString("name", imageName);

                            String viewTimeInfo = "";


                            if (getValidImageViewTime() != -1) {
                                viewTimeInfo += getValidImageViewTime();
                            }

                            if (!TextUtils.isEmpty(viewTimeInfo)) {
                                TLog.d(TAG, "Valid View time = " + viewTimeInfo + "s");
                            } else {
                                TLog.d(TAG, "InValid View time , Image resumed more times");
                            }

                            bundle.putString("view_time", viewTimeInfo);
                            AdsMsg.sendAdsEventWithExtra("new_interstitial_clicked", bundle);

                            clickAdsCausedClose();
                        } else {
                            ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Filled by Glide from the cached file below.
                imageView = findViewById(R.id.imageView);

                String dir = getFilesDir().getAbsolutePath();
                if (!TextUtils.isEmpty(downloadUrl)) {
                    mAdsShowed = true;
                    String ext = getCustomCrossAdFileExt(downloadUrl);
                    String filename = MD5Util.encodeByMD5(downloadUrl) + ext;
                    String fullPathName = dir + File.separator + filename;


                    startTime = System.currentTimeMillis();

                    if (bean != null && bean.getListener() != null) {
                        bean.getListener().onCustomCrossAdsImpression(mAdUnitID);
                    }

                    //load ads into ImageView
                    Glide.with(this).load(new File(fullPathName)).into(imageView);

                    //if doesn't have available video,show image directly
                    if (!bVideoAvailable) {
                        // Without a video, the image is shown straight away and its close timer
                        // starts inside showImageAdViewWithAnimation.
                        showImageAdViewWithAnimation();
                    }
                }
            }
        }
    }

    /**
     * Switches from video to image. It hides the video container, which sends "new_video_closed"
     * with its view time. After 100 ms it shows the image container, which resets startTime and
     * sends "new_interstitial_showed". It then frees the VideoView and slides the image up. The
     * image close delay starts here only when no video was shown.
     */
    private void showImageAdViewWithAnimation() {
        hideOrShowAdView(3, View.GONE, videoAdsContainer);
        // Y goes from one full own height down (1) to its layout place (0), so the image slides up
        // from below over 200 ms.
        TranslateAnimation ctrlAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0);
        ctrlAnimation.setDuration(200);
        // Posted on the image container so the steps run on the UI thread after the video
        // container has been hidden.
        imageAdsContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOrShowAdView(4, View.VISIBLE, imageAdsContainer);
                // For image-only ads the close button is hidden first and then revealed by
                // delayShowCloseBtn(4). After a video, it is left in whatever state it already
                // has.
                if (!bVideoAvailable) {
                    imageCloseBtn.setVisibility(View.GONE);
                    delayShowCloseBtn(4);
                }
                // Freed only after the image is visible, so the screen is never blank between the
                // two creatives.
                releaseVideoView();
                imageAdsContainer.startAnimation(ctrlAnimation);
            }
        }, 100);
    }

    /**
     * Sets view's visibility and sends the matching analytics event. Flags 1, 2 and 4 mean the
     * image and 3 the video; each sends events only when that creative is available. Any other
     * flag changes visibility only.
     */
    private void hideOrShowAdView(int adFlag, int visibility, View view) {
        if (view == null) {
            return;
        }
        view.setVisibility(visibility);
        String viewTimeInfo = "";

        switch (adFlag) {
            case 1:
            case 2:
            case 4:
                // Showing the image restarts startTime, so its view time counts from here. Hiding
                // it reports seconds since then, or "" once resumes made the time invalid.
                if (bImageAvailable) {
                    if (visibility == View.VISIBLE) {
                        startTime = System.currentTimeMillis();

                        if (bean != null && bean.getListener() != null) {
                            bean.getListener().onCustomCrossAdsImpression(mAdUnitID);
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("ads_id", mAdUnitID);
                        bundle.putString("name", imageName);
                        AdsMsg.sendAdsEventWithExtra("new_interstitial_showed", bundle);

                        showFileNameForTest(imageName);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("ads_id", mAdUnitID);
                        bundle.putString("name", imageName);
                        if (getValidImageViewTime() != -1) {
                            viewTimeInfo += getValidImageViewTime();
                        }

                        if (!TextUtils.isEmpty(viewTimeInfo)) {
                            TLog.d(TAG, "Image View time = " + viewTimeInfo + "s");
                        } else {
                            TLog.d(TAG, "InValid View time , Image resumed more times");
                        }

                        bundle.putString("view_time", viewTimeInfo);
                        AdsMsg.sendAdsEventWithExtra("new_interstitial_closed", bundle);
                    }
                }
                break;
            case 3:
                if (bVideoAvailable) {
                    if (visibility == View.VISIBLE) {
                        Bundle bundle = new Bundle();
                        bundle.putString("ads_id", mAdUnitID);
                        bundle.putString("video_name", videoName);
                        AdsMsg.sendAdsEventWithExtra("new_video_showed", bundle);

                        showFileNameForTest(videoName);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("ads_id", mAdUnitID);
                        bundle.putString("video_name", videoName);

                        if (getValidVideoViewTime() != -1) {
                            viewTimeInfo += getValidVideoViewTime();
                        }

                        if (!TextUtils.isEmpty(viewTimeInfo)) {
                            TLog.d(TAG, "Valid View time = " + viewTimeInfo + "s");
                        } else {
                            TLog.d(TAG, "InValid View time , Video resumed more times");
                        }

                        bundle.putString("view_time", viewTimeInfo);
                        AdsMsg.sendAdsEventWithExtra("new_video_closed", bundle);


                        // After the video hides, the resume count starts over so the image's view
                        // time isn't voided by resumes during the video.
                        resumeCounter = 0;
                    }
                }
                break;
        }
    }

    /**
     * Sends the same close events as the hidden path of hideOrShowAdView but leaves visibility
     * alone. The close and back handlers call it right around finishing. Flags 1, 2 and 4 report
     * the image, 3 the video, and any other flag sends nothing.
     */
    private void directlyCloseEvent(int adFlag) {
        String viewTimeInfo = "";
        switch (adFlag) {
            case 1:
            case 2:
            case 4:
                Bundle bundle=new Bundle();
                bundle.putString("ads_id", mAdUnitID);
                bundle.putString("name", imageName);
                if (getValidImageViewTime() != -1) {
                    viewTimeInfo += getValidImageViewTime();
                }

                if (!TextUtils.isEmpty(viewTimeInfo)) {
                    TLog.d(TAG, "Image View time = " + viewTimeInfo + "s");
                } else {
                    TLog.d(TAG, "InValid View time , Image resumed more times");
                }

                bundle.putString("view_time", viewTimeInfo);
                AdsMsg.sendAdsEventWithExtra("new_interstitial_closed", bundle);
                break;
            case 3:
                 bundle = new Bundle();
                bundle.putString("ads_id", mAdUnitID);
                bundle.putString("video_name", videoName);

                if (getValidVideoViewTime() != -1) {
                    viewTimeInfo += getValidVideoViewTime();
                }

                if (!TextUtils.isEmpty(viewTimeInfo)) {
                    TLog.d(TAG, "Valid View time = " + viewTimeInfo + "s");
                } else {
                    TLog.d(TAG, "InValid View time , Video resumed more times");
                }

                bundle.putString("view_time", viewTimeInfo);
                AdsMsg.sendAdsEventWithExtra("new_video_closed", bundle);
                break;
        }
    }

    /**
     * Back does nothing while the video shows without its close button, so the user can't skip the
     * close delay.
     */
    @Override
    public void onBackPressed() {
        // Once the video's close button is visible, back acts like that button: it moves on to the
        // image if there is one, else finishes and reports the video close.
        if (videoAdsContainer != null && videoAdsContainer.getVisibility() == View.VISIBLE) {
            if(videoCloseBtn!=null) {
                if (videoCloseBtn.getVisibility() == View.VISIBLE) {
                    if (bImageAvailable) {
                        showImageAdViewWithAnimation();
                    } else {
                        super.onBackPressed();
                        directlyCloseEvent(3);
                    }
                    return;
                }
            }
        }

        // On the image, back finishes and reports the image close. The event is still sent after
        // super.onBackPressed, since finishing does not end this method.
        if (bImageAvailable && imageAdsContainer != null && imageAdsContainer.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
            directlyCloseEvent(4);
        }
    }

    /**
     * On the first resume currentViewTime is still -1, so nothing seeks. After a pause, seekTo
     * goes back to the saved position, and the seek-complete listener restarts playback.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumeCounter++;

        if (currentViewTime > 0 && videoview != null) {
            TLog.d(TAG, "Seek to " + currentViewTime / 1000 + "s");
            videoview.seekTo(currentViewTime);
        }

    }

    /**
     * Saves the position and pauses the video. The flag set here lets the seek-complete listener
     * resume playback after the next onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (videoview != null) {
            currentViewTime = videoview.getCurrentPosition();
            videoview.pause();
            isVideoPaused = true;
        }

        // Only clicks that led to the store set bDirectlyClose. Plain closes do not clear the
        // record.
        if (bDirectlyClose) {
            CustomActivityManager.getInstance().clearRecord();
        }
    }

    /**
     * Tells the listener about the close first, then frees the video and views.
     */
    @Override
    protected void onDestroy() {
        if (bean != null && bean.getListener() != null) {
            bean.getListener().onCustomCrossAdsClose(mAdUnitID);
        }
        releaseVideoView();
        if (adViewContainer != null) {
            adViewContainer.removeAllViews();
        }
        // Removing all callbacks cancels pending close-button reveals and a queued 80003 finish,
        // so no work runs on the destroyed activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Wraps the base context so the audio and input-method managers come from the application
     * context. Those managers then hold no reference to this activity. Every other service lookup
     * goes to the activity as usual.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        final Context applicationContext = newBase.getApplicationContext();

        Context newContext = new ContextWrapper(newBase) {
            @Override
            public Object getSystemService(String name) {
                if (Context.AUDIO_SERVICE.equals(name) || Context.INPUT_METHOD_SERVICE.equals(name)) {
                    return applicationContext.getSystemService(name);
                } else {
                    return super.getSystemService(name);
                }
            }
        };

        super.attachBaseContext(newContext);
    }

    /**
     * Frees the player, drops its listeners and removes it from its container; nulling the field
     * makes onPause, onResume and replay skip the video afterwards. It relies on videoview still
     * having a FrameLayout parent, which the attach code gives it when it is created.
     */
    private void releaseVideoView() {
        if (videoview != null) {
            videoview.suspend();
            videoview.setOnErrorListener(null);
            videoview.setOnPreparedListener(null);
            videoview.setOnCompletionListener(null);
            // Clearing the whole parent is fine because the VideoView is the only view the attach
            // code adds to that container.
            FrameLayout videoContentContainer = (FrameLayout) videoview.getParent();
            videoContentContainer.removeAllViews();
            videoview = null;
        }
    }

    /**
     * Whole seconds since startTime, using integer division, so 7900 ms gives 7. Returns -1 when
     * startTime was never set or resumeCounter reached 2, i.e. the activity was paused and
     * resumed.
     */
    private long getValidVideoViewTime() {
        long timeInSec = -1;
        if (resumeCounter < 2 && startTime != 0) {
            timeInSec = (System.currentTimeMillis() - startTime) / 1000;
            TLog.d(TAG, "video view total time = " + timeInSec + "s");
        }

        return timeInSec;
    }

    /**
     * Same computation as getValidVideoViewTime. Because the two share startTime, the result
     * counts from whichever creative last reset it.
     */
    private long getValidImageViewTime() {
        long timeInSec = -1;
        if (resumeCounter < 2 && startTime != 0) {
            timeInSec = (System.currentTimeMillis() - startTime) / 1000;
            TLog.d(TAG, "Image view total time = " + timeInSec + "s");
        }

        return timeInSec;
    }

    /**
     * Only in debug builds, it shows the creative name in the label. When a promo exists it adds
     * the promo's frequency, showed count and rank. The bean must be non-null here, which holds
     * because callers run only after onCreate found one.
     */
    private void showFileNameForTest(String name) {

        if (AppUtils.isDebug()) {
            label = findViewById(R.id.label);
            label.setVisibility(View.VISIBLE);

            if (bean.getDfpCustomPromo() != null) {
                // The name is padded with "=" to 40 characters. The padding appears only in the
                // log line, since the label text has every "=" removed. Names of 40 or more
                // characters get no padding.
                int spacesLength = 40 - name.length();

                for (int i = 0; i < spacesLength; i++) {
                    name += "=";
                }

                name += "\n Frequency:";
                name += bean.getDfpCustomPromo().getFrequency();

                name += "\n showed count:";
                name += bean.getDfpCustomPromo().getShowedCounter();

                name += "\n rank:";
                name += bean.getDfpCustomPromo().getRank();
            }
            TLog.e(TAG, "Promo Vitial:" + name.replace("\n", ","));

            label.setText(name.replace("=", ""));
        }
    }

    /**
     * Holds the activity weakly, so delayed messages don't keep a finished activity alive. A
     * message that arrives after the activity has been collected is dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<DfpCustomCrossVideoInterstitialActivity> mActivty;

        public MyHandler(DfpCustomCrossVideoInterstitialActivity act) {
            mActivty = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DfpCustomCrossVideoInterstitialActivity act = mActivty.get();
            if (act != null) {
                switch (msg.what) {
                    // show the close button
                    case 80001:
                        TLog.d("House","received MSG_VIDEO_ADS_SHOW_CLOSE");
                        // For 80001, obj is the boxed adFlag put there by delayShowCloseBtn or the
                        // countdown's onFinish.
                        int flag = (int) msg.obj;
                        act.showCloseBtn(flag);
                        break;
                    // close the ad window
                    case 80003:
                        // For 80003, sent by clickAdsCausedClose once the store has been opened.
                        // Message codes other than these two are ignored.
                        act.finish();
                        break;
                }
            }
        }
    }

    private void removeAdview() {
    }

    /**
     * Called at each completion, so the video loops until it is closed.
     */
    private void replay(){
        if(videoview!=null){
            TLog.d(TAG,"Video replayed!");
            // At completion the current position is about the clip length, so each loop adds one
            // full play to totalViewTime.
            totalViewTime+=videoview.getCurrentPosition();
            videoview.seekTo(0);
            videoview.start();
        }
    }

}
