/*
 * Plays a chat video, either a local file or a remote URL, in a full-screen player, and offers
 * saving it to the album and forwarding its message. onCreate checks any preview lease and reads
 * the intent, then resolvePlayback asks MediaCdnPlaybackResolver for a CDN URL with a 5-second
 * timeout before the player starts. The playbackAttempt counter, playbackSession and the social
 * expiry time decide whether a callback is still current: player events, resolver results and
 * download results that arrive for an older attempt, an older session or expired media are
 * dropped. For social media, a Handler timer and every player event check the expiry, and
 * expirePlayback stops playback once it passes.
 */
package com.chat.video;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.chat.base.WKBaseApplication;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChatChooseContacts;
import com.chat.base.endpoint.entity.ChooseChatMenu;
import com.chat.base.entity.BottomSheetItem;
import com.chat.base.glide.GlideUtils;
import com.chat.base.net.MediaCdnPlaybackResolver;
import com.chat.base.net.ud.WKDownloader;
import com.chat.base.net.ud.WKProgressManager;
import com.chat.base.utils.MediaPreviewFiles;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKFileUtils;
import com.chat.base.utils.WKLogUtils;
import com.chat.base.utils.WKReader;
import com.chat.base.utils.WKTimeUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.base.utils.permission.PermissionInterceptor;
import com.chat.base.utils.systembar.WKStatusBarUtils;
import com.google.android.material.snackbar.Snackbar;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.shuyu.gsyvideoplayer.GSYBaseActivityDetail;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.cache.ProxyCacheManager;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKMsgSetting;
import com.lorvevan.wukongim.interfaces.IRefreshMsg;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import okhttp3.Call;

public class PlayVideoActivity extends GSYBaseActivityDetail<VideoPlayer> {
    String playUrl;
    String coverImg;
    VideoPlayer detailPlayer;
    private String clientMsgNo;
    private String messageId;
    private WKMsg msg;
    private final Handler expiryHandler = new Handler(Looper.getMainLooper());

    /**
     * Session generation captured in onCreate. Any later change in WKConfig's generation makes
     * pending playback, resolution and save callbacks stop.
     */
    private long playbackSession;
    /**
     * The remote URL as it was before CDN resolution. Both fallback paths return to it.
     */
    private String originalPlayUrl;
    private String resolvedCdnUrl;
    /**
     * The resolver call in flight, with its timeout. cancelResolution clears both.
     */
    private Call resolutionCall;
    private Runnable resolutionTimeout;
    /**
     * Increased by every cancelResolution. Callbacks carry the value they started with, and
     * playbackCurrent rejects them once it no longer matches.
     */
    private long playbackAttempt;
    private boolean socialMedia;
    /**
     * Expiry time in epoch seconds. Zero or less means the media never expires.
     */
    private long mediaExpiresAt;
    /**
     * Lease claimed from MediaPreviewFiles in onCreate. releasePreview gives it back and clears
     * it.
     */
    private String previewLeaseId;
    /**
     * URL and target path of the album download in progress. While they are set, a second save is
     * refused, and onDestroy cancels the download and deletes the partial file.
     */
    private String activeSaveURL;
    private String activeSavePath;
    /**
     * cdnFallbackUsed means playback has already switched back to the original URL, so it can
     * happen at most once per resolution. cdnSelected means the resolver picked a CDN URL that is
     * playing now. resolutionDelivered lets only the first of resolver result or timeout act.
     */
    private boolean cdnFallbackUsed;
    private boolean cdnSelected;
    private boolean resolutionDelivered;

    /**
     * Registered with WKConfig in onCreate and removed in onDestroy. It is posted to the main
     * thread because the listener may fire elsewhere. If the session generation has changed, it
     * stops resolution, the player and the preview lease.
     */
    private final Runnable playbackSessionChanged =
            () -> expiryHandler.post(() -> {
                if (isFinishing()
                        || isDestroyed()
                        || playbackSession
                        == WKConfig.getInstance().getSessionGeneration()) {
                    return;
                }
                cancelResolution();
                if (detailPlayer != null) {
                    detailPlayer.getCurrentPlayer().release();
                }
                releasePreview();
            });

    /**
     * Runs from the expiry timer, onResume, player events and the save dialog. It does nothing
     * unless socialExpired is true, so calling it early is harmless.
     */
    private final Runnable expirePlayback = () -> {
        if (!socialExpired()) {
            return;
        }
        cancelResolution();
        detailPlayer.getCurrentPlayer().release();
        TextView error = findViewById(R.id.socialVideoErrorTv);
        error.setText("媒体已超过保存期限");
        error.setVisibility(View.VISIBLE);
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_play_video_layout);
        // A preview lease must be claimable, and its file path must equal the "url" extra exactly.
        // Either failure closes the screen before anything is set up.
        String offeredLease = getIntent().getStringExtra("mediaPreviewLeaseId");
        if (offeredLease != null) {
            File owned = MediaPreviewFiles.claim(offeredLease);
            if (owned == null) {
                finish();
                return;
            }
            previewLeaseId = offeredLease;
            if (!owned.getAbsolutePath().equals(getIntent().getStringExtra("url"))) {
                finish();
                return;
            }
        }
        detailPlayer = findViewById(R.id.player);
        socialMedia = getIntent().getBooleanExtra("socialMedia", false);
        mediaExpiresAt = getIntent().getLongExtra("mediaExpiresAt", 0L);
        View close = findViewById(R.id.socialVideoCloseTv);
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(v -> finish());
        detailPlayer.getTitleTextView().setVisibility(View.GONE);
        detailPlayer.getBackButton().setVisibility(View.VISIBLE);
        detailPlayer.getBackButton().setOnClickListener(v ->
        {
            onBackPressed();
        });

        initView();

        // initView finishes the activity when the url extra is empty, so setup stops here in that
        // case.
        if (isFinishing()) return;
        View save = findViewById(R.id.saveVideoTv);
        // When msg.flame is 1, the save button is hidden, and the long-click handlers also refuse
        // to save.
        save.setVisibility(msg != null && msg.flame == 1 ? View.GONE : View.VISIBLE);
        save.setOnClickListener(v ->
        {
            showSaveDialog(videoSaveSource());
        });
        // The generation is captured before the listener is registered, so the listener compares
        // against this value.
        playbackSession = WKConfig.getInstance().getSessionGeneration();
        WKConfig.getInstance().addBusinessSessionListener(playbackSessionChanged);
        if (socialExpired()) {
            expirePlayback.run();
            return;
        }
        resolvePlayback();
        scheduleExpiry();

    }

    private void resolvePlayback() {
        cancelResolution();
        originalPlayUrl = playUrl;
        cdnFallbackUsed = false;
        cdnSelected = false;
        resolutionDelivered = false;
        long attempt = playbackAttempt;
        if (!playUrl.startsWith("http") && !playUrl.startsWith("HTTP")) {
            resolutionDelivered = true;
            startResolvedPlayback(attempt);
            return;
        }
        resolutionTimeout = () -> resolutionExpired(attempt);
        expiryHandler.postDelayed(resolutionTimeout, 5_000L);
        resolutionCall =
                MediaCdnPlaybackResolver.resolve(originalPlayUrl, result -> expiryHandler.post(() -> {
                    if (!playbackCurrent(attempt) || resolutionDelivered) {
                        return;
                    }
                    resolutionDelivered = true;
                    if (resolutionTimeout != null) {
                        expiryHandler.removeCallbacks(resolutionTimeout);
                    }
                    resolutionTimeout = null;
                    resolutionCall = null;
                    playUrl = result.url;
                    cdnSelected = result.cdn;
                    // resolvedCdnUrl is kept so that later errors or prepare events from this CDN
                    // URL can be recognised after falling back.
                    resolvedCdnUrl = result.cdn ? result.url : null;
                    startResolvedPlayback(attempt);
                }));
    }

    /**
     * On timeout, the resolver call is cancelled and the original URL plays. cdnFallbackUsed is
     * set so tryCdnFallback will not switch URLs again. cancelResolution increments
     * playbackAttempt, so playback starts with the new value, not the stale attempt argument.
     */
    private void resolutionExpired(long attempt) {
        if (!playbackCurrent(attempt) || resolutionDelivered) {
            return;
        }
        cancelResolution();
        resolutionDelivered = true;
        cdnSelected = false;
        cdnFallbackUsed = true;
        playUrl = originalPlayUrl;
        startResolvedPlayback(playbackAttempt);
    }

    /**
     * A callback is current only when its attempt matches, the activity is alive, social media has
     * not expired and the session generation is unchanged.
     */
    private boolean playbackCurrent(long attempt) {
        return attempt == playbackAttempt
                && !isFinishing()
                && !isDestroyed()
                && !socialExpired()
                && playbackSession
                == WKConfig.getInstance().getSessionGeneration();
    }

    /**
     * initVideoBuilderMode builds the player from getGSYVideoOptionBuilder, which reads playUrl,
     * so playUrl must already hold the chosen URL.
     */
    private void startResolvedPlayback(long attempt) {
        if (!playbackCurrent(attempt)) {
            return;
        }

        initVideoBuilderMode();
        if (socialMedia) {
            detailPlayer.getFullscreenButton().setVisibility(View.GONE);
        }
        detailPlayer.startPlayLogic();
    }

    /**
     * Returning true means the error is handled and the default error path is skipped. A failure
     * reported for the CDN URL after fallback comes from the released CDN player and is swallowed.
     * Otherwise, a CDN URL that has not yet fallen back is replaced by the original URL.
     * playbackAttempt is not incremented here, so the restarted playback stays current.
     */
    private boolean tryCdnFallback(String failedUrl) {
        if (!playbackCurrent(playbackAttempt)) {
            return false;
        }
        if (cdnFallbackUsed && resolvedCdnUrl != null && resolvedCdnUrl.equals(failedUrl)) {
            return true;
        }
        if (!cdnSelected || cdnFallbackUsed) {
            return false;
        }
        cdnFallbackUsed = true;
        cdnSelected = false;
        playUrl = originalPlayUrl;
        detailPlayer.getCurrentPlayer().release();
        startResolvedPlayback(playbackAttempt);
        return true;
    }

    /**
     * Incrementing playbackAttempt invalidates every pending resolver callback, timeout and player
     * event tied to the previous attempt, even if the resolver call cannot be cancelled in time.
     */
    private void cancelResolution() {
        playbackAttempt++;
        if (resolutionTimeout != null) {
            expiryHandler.removeCallbacks(resolutionTimeout);
        }
        resolutionTimeout = null;
        if (resolutionCall != null) {
            resolutionCall.cancel();
        }
        resolutionCall = null;
    }

    private void initView() {
        if (getIntent().hasExtra("clientMsgNo")) {
            clientMsgNo = getIntent().getStringExtra("clientMsgNo");
        }
        if (getIntent().hasExtra("messageId")) {
            messageId = getIntent().getStringExtra("messageId");
        }
        // getMsg looks the message up by clientMsgNo first, then by messageId.
        msg = getMsg();
        coverImg = getIntent().getStringExtra("coverImg");
        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            WKToastUtils.getInstance().showToast(getString(R.string.video_deleted));
            finish();
            return;
        }
        playUrl = url;
        // Local paths are turned into file URIs for the player. showSaveDialog strips the
        // "file:///" prefix to get the path back.
        if (!url.startsWith("HTTP") && !url.startsWith("http")) {
            playUrl = "file:///" + url;
        }
        detailPlayer.setLongClick(() ->
        {
            // The same flame rule as the save button: long press does nothing for these messages.
            if (msg != null && msg.flame == 1) return;
            showSaveDialog(videoSaveSource());
        });

        Window window = this.getWindow();
        if (window == null) return;
        WKStatusBarUtils.transparentStatusBar(window);
        WKStatusBarUtils.setStatusBarColor(window, ContextCompat.getColor(this, R.color.black), 0);
        WKStatusBarUtils.setLightMode(window);
        if (!TextUtils.isEmpty(playUrl)) {
            // This closes the player when the message being shown is revoked. The listener key
            // "play_video" is removed in finish().
            WKIM.getInstance().getMsgManager().addOnRefreshMsgListener("play_video", new IRefreshMsg() {
                @Override
                public void onRefresh(WKMsg wkMsg, boolean left) {
                    if (wkMsg != null && !TextUtils.isEmpty(wkMsg.clientMsgNO) && wkMsg.clientMsgNO.equals(clientMsgNo)) {

                        if (wkMsg.remoteExtra.revoke == 1) {
                            WKToastUtils.getInstance().showToast(getString(R.string.can_not_play_video_with_revoke));
                            finish();
                        }

                    }

                }
            });
        }
    }

    /**
     * The player instance GSYBaseActivityDetail drives. getGSYVideoOptionBuilder supplies its
     * options.
     */
    @Override
    public VideoPlayer getGSYVideoPlayer() {
        return detailPlayer;
    }

    @Override
    public GSYVideoOptionBuilder getGSYVideoOptionBuilder() {
        // The thumbnail view shows coverImg until playback starts. It gets the same long-press
        // save action as the player.
        ImageView imageView = new ImageView(this);
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (msg != null && msg.flame == 1) return false;
                showSaveDialog(videoSaveSource());
                return false;
            }
        });
        ViewCompat.setTransitionName(detailPlayer, "coverIv");
        GlideUtils.getInstance().showImg(this, coverImg, imageView);
        // Social media is cached only in the app cache directory and not cached while playing.
        // Other videos use the persistent directory, and for them cachePreview reports whether the
        // URL is already fully cached. That check only matches lowercase "http".
        File playbackCache = socialMedia ? getCacheDir() : getPlaybackCacheDirectory();
        if (!socialMedia && playUrl.startsWith("http")) {
            boolean fullyCached =
                    ProxyCacheManager.instance().cachePreview(
                            this,
                            playbackCache,
                            playUrl
                    );
            WKLogUtils.d("video playback persistent cache hit=" + fullyCached);
        }
        // The URL set here is the current playUrl, which is either the CDN URL or the original
        // after fallback.
        return new GSYVideoOptionBuilder()
                .setThumbImageView(imageView)
                .setUrl(playUrl)
                .setCacheWithPlay(!socialMedia)
                .setCachePath(playbackCache)
                .setVideoTitle("")
                .setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setSeekRatio(1);
    }

    /**
     * Uses the external files directory, or an internal directory with the same name when external
     * storage is unavailable. A failed mkdirs is only logged, and the path is still returned.
     */
    private File getPlaybackCacheDirectory() {
        File parent =
                getExternalFilesDir("video_playback_cache");
        if (parent == null) {
            parent = new File(getFilesDir(), "video_playback_cache");
        }
        if (!parent.exists() && !parent.mkdirs()) {
            WKLogUtils.e(
                    "Unable to create persistent video cache: "
                            + parent.getAbsolutePath()
            );
        }
        // These are static settings on ProxyCacheManager, so they apply to every player in the
        // process. 512 * 1024 * 1024 = 536,870,912 bytes, and -1 is passed as the file count.
        ProxyCacheManager.DEFAULT_MAX_SIZE = 512 * 1024 * 1024;
        ProxyCacheManager.DEFAULT_MAX_COUNT = -1;
        return parent;
    }

    /**
     * Intentionally empty, so full-screen clicks do nothing here.
     */
    @Override
    public void clickForFullScreen() {
    }

    /**
     * Auto rotation is turned off for social media, which also hides its full-screen button.
     */
    @Override
    public boolean getDetailOrientationRotateAuto() {
        return !socialMedia;
    }

    @Override
    public void onBackPressed() {
        // Social media closes directly instead of going through the base class back handling.
        if (socialMedia) {
            finish();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Compares whole seconds. For example, with mediaExpiresAt 1000 and a clock of 1,000,000 ms,
     * 1000 >= 1000, so the media has expired.
     */
    private boolean socialExpired() {
        return socialMedia && mediaExpiresAt > 0 && System.currentTimeMillis() / 1000L >= mediaExpiresAt;
    }

    /**
     * Replaces any earlier timer. The delay is the expiry in milliseconds minus now, clamped at 0.
     * For example, mediaExpiresAt 2000 at 1,995,000 ms gives 5,000 ms.
     */
    private void scheduleExpiry() {
        expiryHandler.removeCallbacks(expirePlayback);
        if (!socialMedia || mediaExpiresAt <= 0) return;
        expiryHandler.postDelayed(expirePlayback, Math.max(0, mediaExpiresAt * 1000L - System.currentTimeMillis()));
    }

    /**
     * Checks the wall clock again on resume, because Handler delays are measured in uptime, which
     * does not advance during deep sleep. Otherwise the timer is re-armed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (socialExpired()) expirePlayback.run();
        else scheduleExpiry();
    }

    @Override
    protected void onDestroy() {
        // An unfinished album download is cancelled, and its partial file is removed.
        if (activeSaveURL != null && activeSavePath != null) {
            WKDownloader.Companion.getInstance().cancel(activeSaveURL, activeSavePath);
            new File(activeSavePath).delete();
            activeSaveURL = null;
            activeSavePath = null;
        }
        releasePreview();
        cancelResolution();
        WKConfig.getInstance().removeBusinessSessionListener(playbackSessionChanged);
        expiryHandler.removeCallbacks(expirePlayback);
        if (socialMedia && detailPlayer != null) detailPlayer.getCurrentPlayer().release();
        super.onDestroy();

    }

    /**
     * Expiry is checked first. Errors from stale attempts, or errors turned into a CDN fallback,
     * never reach the base handler. For social media, a visible message replaces the player error.
     */
    @Override
    public void onPlayError(String url, Object... objects) {
        if (socialExpired()) {
            expirePlayback.run();
            return;
        }
        if (!playbackCurrent(playbackAttempt) || tryCdnFallback(url)) {
            return;
        }
        super.onPlayError(url, objects);
        if (socialMedia) {
            TextView error = findViewById(R.id.socialVideoErrorTv);
            error.setText(socialExpired() ? "媒体已超过保存期限" : "视频暂时无法播放，请关闭后重试");
            error.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPrepared(String url, Object... objects) {
        if (socialExpired()) {
            expirePlayback.run();
            return;
        }
        // After fallback, a prepare event for the CDN URL comes from the abandoned player and must
        // not show it.
        if (!playbackCurrent(playbackAttempt)
                || (cdnFallbackUsed
                && resolvedCdnUrl != null
                && resolvedCdnUrl.equals(url))) {
            return;
        }
        super.onPrepared(url, objects);
        if (socialMedia) {
            findViewById(R.id.socialVideoErrorTv).setVisibility(View.GONE);
        }
        // Expiry is checked again because the media may have expired while preparing.
        if (socialExpired()) {
            expirePlayback.run();
            return;
        }

    }

    private String videoSaveSource() {
        if (TextUtils.isEmpty(playUrl)
                || (!playUrl.startsWith("http") && !playUrl.startsWith("HTTP"))) {
            return playUrl;
        }
        return TextUtils.isEmpty(originalPlayUrl) ? playUrl : originalPlayUrl;
    }

    // 保存视频到相册
    private void saveVideoFile(File file) {
        // Below Android Q, the legacy storage permission must be granted before writing to the
        // album. From Q onward, the write goes ahead directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            runOnUiThread(() -> XXPermissions.with(this)
                    .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                    .interceptor(new PermissionInterceptor("将视频保存到手机相册"))
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean allGranted) {
                            if (allGranted) {
                                writeVideoFile(file);
                            } else {
                                WKToastUtils.getInstance().showToastNormal("未获得相册保存权限");
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean neverAsk) {
                            WKToastUtils.getInstance().showToastNormal("未获得相册保存权限");
                        }
                    }));
        } else {
            writeVideoFile(file);
        }
    }

    /**
     * Rechecked because the permission prompt or download may finish after the activity closed,
     * the media expired or the session changed.
     */
    private void writeVideoFile(File file) {
        if (isFinishing()
                || isDestroyed()
                || socialExpired()
                || playbackSession
                != WKConfig.getInstance().getSessionGeneration()) {
            return;
        }
        new Thread(() -> {
            // An empty or missing file counts as a failure without calling saveVideoToAlbum. The
            // copy runs on a separate thread, and the toast returns to the UI thread.
            boolean saved =
                    file.isFile()
                            && file.length() > 0
                            && WKFileUtils
                            .getInstance()
                            .saveVideoToAlbum(
                                    PlayVideoActivity.this,
                                    file.getAbsolutePath()
                            );
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                WKToastUtils.getInstance().showToastNormal(
                        saved
                                ? getString(R.string.saved_album)
                                : "保存失败，请检查相册权限或存储空间"
                );
            });
        }, "video-album-save").start();
    }

    /**
     * Only one download may be active, tracked by activeSaveURL. An empty source is reported as a
     * download error.
     */
    private void showSaveDialog(String url) {
        if (socialExpired()) {
            expirePlayback.run();
            return;
        }
        if (activeSaveURL != null) {
            WKToastUtils.getInstance().showToastNormal("视频正在下载");
            return;
        }
        if (TextUtils.isEmpty(url)) {
            WKToastUtils.getInstance().showToastNormal(getString(R.string.download_err));
            return;
        }
        List<BottomSheetItem> list = new ArrayList<>();
        list.add(new BottomSheetItem(getString(R.string.save_video), R.mipmap.msg_download, new BottomSheetItem.IBottomSheetClick() {
            @Override
            public void onClick() {
                if (url.startsWith("http") || url.startsWith("HTTP")) {
                    // Remote URLs must pass VideoSavePolicy before any download starts.
                    if (!VideoSavePolicy.allowedRemote(url)) {
                        WKToastUtils.getInstance().showToastNormal("视频地址未获授权，无法保存");
                        return;
                    }
                    String path = Objects.requireNonNull(getExternalFilesDir("video")).getAbsolutePath() + WKBaseApplication.getInstance().getFileDir() + "/";
                    WKFileUtils.getInstance().createFileDir(path);
                    // A random file name keeps concurrent or repeated saves from overwriting each
                    // other.
                    String filePath = path + UUID.randomUUID() + ".mp4";
                    activeSaveURL = url;
                    activeSavePath = filePath;
                    WKDownloader.Companion.getInstance().download(url, filePath, new WKProgressManager.IProgress() {
                        @Override
                        public void onProgress(Object tag, int progress) {
                        }

                        @Override
                        public void onSuccess(Object tag, String s) {
                            // The active fields are cleared first so that a new save is allowed.
                            // The downloaded file is deleted if the result arrives too late to
                            // use.
                            activeSaveURL = null;
                            activeSavePath = null;
                            File file = new File(filePath);
                            if (isFinishing()
                                    || isDestroyed()
                                    || socialExpired()
                                    || playbackSession
                                    != WKConfig.getInstance().getSessionGeneration()) {
                                file.delete();
                                return;
                            }
                            saveVideoFile(file);

                        }

                        @Override
                        public void onFail(Object tag, String s) {
                            activeSaveURL = null;
                            activeSavePath = null;
                            new File(filePath).delete();
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            WKToastUtils.getInstance().showToastNormal(getString(R.string.download_err));

                        }
                    });
                } else {
                    File file = new File(url.startsWith("file:///") ? url.substring("file:///".length()) : url);
                    saveVideoFile(file);
                }
            }
        }));
        if (msg != null) {
            list.add(new BottomSheetItem(getString(R.string.forward), R.mipmap.msg_forward, new BottomSheetItem.IBottomSheetClick() {
                @Override
                public void onClick() {
                    // msg is checked again because it can change between showing the sheet and the
                    // tap.
                    if (msg == null || msg.baseContentMsgModel == null) return;
                    EndpointManager.getInstance().invoke("chat_show_choose_chat", new ChooseChatMenu(new ChatChooseContacts(channelList -> {
                        WKMessageContent wkMessageContent = msg.baseContentMsgModel;
                        if (WKReader.isNotEmpty(channelList)) {
                            for (WKChannel wkChannel : channelList) {
                                // The same content object is reused for every chosen channel. Its
                                // mentions are cleared so a forward does not mention anyone, and
                                // each send uses that channel's receipt setting.
                                wkMessageContent.mentionAll = 0;
                                wkMessageContent.mentionInfo = null;
                                WKMsgSetting wkMsgSetting = new WKMsgSetting();
                                wkMsgSetting.receipt = wkChannel.receipt;
                                WKIM.getInstance().getMsgManager().sendMessage(wkMessageContent, wkMsgSetting, wkChannel.channelID, wkChannel.channelType);
                            }
                            View viewGroup = findViewById(android.R.id.content);
                            // The snackbar shows for 1000 ms with an empty action that does
                            // nothing.
                            Snackbar.make(viewGroup, getString(R.string.str_forward), 1000).setAction("", v -> {
                            }).show();
                        }
                    }), msg.baseContentMsgModel));
                }
            }));
        }
        WKDialogUtils.getInstance().showBottomSheet(this, getString(R.string.wk_video), false, true, list);
    }

    @Override
    public void finish() {
        // Releasing the lease and cancelling resolution here, as well as in onDestroy, stops
        // pending callbacks as soon as the screen starts closing.
        releasePreview();
        cancelResolution();
        super.finish();
        WKIM.getInstance().getMsgManager().removeRefreshMsgListener("play_video");
        if (!TextUtils.isEmpty(clientMsgNo)) {

            // When msg.flame is 1 and msg.viewed is still 0, the message is marked viewed with the
            // current time, and the "video_viewed" endpoint is notified.
            if (msg != null && msg.flame == 1 && msg.viewed == 0) {
                WKIM.getInstance().getMsgManager().updateViewedAt(1, WKTimeUtils.getInstance().getCurrentMills(), clientMsgNo);
                EndpointManager.getInstance().invoke("video_viewed", clientMsgNo);
            }
        }
    }

    /**
     * Called from finish, onDestroy and the session listener. Clearing the id means later calls
     * pass null instead of the same lease again.
     */
    private void releasePreview() {
        MediaPreviewFiles.release(previewLeaseId);
        previewLeaseId = null;
    }

    /**
     * Also stores the result in the msg field. A message found by clientMsgNo takes priority over
     * one found by messageId.
     */
    private WKMsg getMsg() {
        if (!TextUtils.isEmpty(clientMsgNo)) {
            msg = WKIM.getInstance().getMsgManager().getWithClientMsgNO(clientMsgNo);
        }
        if (msg == null) {
            msg = WKIM.getInstance().getMsgManager().getWithMessageID(messageId);
        }
        return msg;
    }
}
