/*
 * Composes and publishes a post with text, up to nine images or one video, a visibility choice and
 * an optional audience list. Picked media is resolved and checked on a single-thread worker. On
 * publish, items are uploaded one at a time through a chain of uploadNext calls that return to the
 * UI thread, and then a create request is built and sent. Text, visibility, media with upload
 * results, audience, request id and any pending request are saved as a per-user JSON draft in
 * shared preferences and restored on start, so an interrupted publish can resume. The flags
 * publishing and validatingDraft, the preparation helper's busy state and a non-null
 * pendingRequest together lock editing while work is in flight.
 */
package com.chat.uikit.moment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.chat.base.R;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKConfig;
import com.chat.base.config.WKSystemAccount;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChooseContactsMenu;
import com.chat.base.endpoint.entity.VideoCompressMenu;
import com.chat.base.entity.BottomSheetItem;
import com.chat.base.glide.ChooseMimeType;
import com.chat.base.glide.ChooseResult;
import com.chat.base.glide.ChooseResultModel;
import com.chat.base.glide.GlideUtils;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.teemode.TeenModeManager;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKFileUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.databinding.ActMomentComposeLayoutBinding;
import com.chat.uikit.social.SocialMediaPolicy;
import com.chat.uikit.social.SocialMediaUpload;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MomentComposeActivity extends WKBaseActivity<ActMomentComposeLayoutBinding> {

    /**
     * Cap for images only; a video is always the single item in the list.
     */
    private static final int MAX_MEDIA = 9;
    /**
     * Name of the preferences file; inside it the draft key is per user (see draftKey).
     */
    private static final String DRAFT_PREFS = "moment_compose_drafts";

    /**
     * Upload order and the order of media_urls in the request; images and a video are never mixed,
     * which addSelectedMedia and restoreDraft enforce.
     */
    private final List<MediaDraft> media = new ArrayList<>();
    /**
     * Chosen contacts, with system accounts filtered out; createMoment sends all their channel
     * IDs, whatever the visibility.
     */
    private final List<WKChannel> audience = new ArrayList<>();
    private TextView publishTv;
    /**
     * True from the start of publish until success or publishFailed; it blocks edits, back
     * navigation and a second publish.
     */
    private boolean publishing;
    /**
     * Set only after a successful create, so onPause stops rewriting the draft that was just
     * cleared.
     */
    private boolean published;
    /**
     * True while a restored video draft is rechecked on the worker.
     */
    private boolean validatingDraft;
    /**
     * Built once every item has a remote path; while non-null, the text, audience and media are
     * frozen and publish resends this exact request.
     */
    private MomentCreateRequest pendingRequest;
    /**
     * Client request id carried in the create request; it is kept across retries and the draft,
     * and replaced only after a definitive rejection.
     */
    private String requestId = UUID.randomUUID().toString();
    /**
     * One thread, so media checks, duration reads and output validation run strictly in submission
     * order.
     */
    private final ExecutorService mediaWorker = Executors.newSingleThreadExecutor();
    /**
     * Runs selection preparation on the worker and posts its results through runOnUiThread; its
     * busy state feeds inspectingMedia.
     */
    private final MomentMediaPreparation<PreparedSelection> selectionPreparation =
            new MomentMediaPreparation<>(mediaWorker, this::runOnUiThread);

    /**
     * A true result blocks media changes, publishing, audience choice and back navigation.
     */
    private boolean inspectingMedia() {
        return validatingDraft || selectionPreparation.isBusy();
    }

    @Override
    protected ActMomentComposeLayoutBinding getViewBinding() {
        return ActMomentComposeLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText("发布朋友圈");
    }

    @Override
    protected String getRightTvText(TextView textView) {
        // Keeps the title's right text view so later state changes can enable it and switch its
        // label; updatePublishState returns early if the binding is not ready yet.
        publishTv = textView;
        updatePublishState();
        return "发布";
    }

    @Override
    protected void initView() {
        // The draft is restored before rendering so restored media tiles and audience text appear
        // on first layout.
        restoreDraft();
        renderMedia();
        updateAudienceView();
        // Shows the character count against the 5000 limit; the watcher below keeps it current.
        wkVBinding.countTv.setText(wkVBinding.contentEt.length() + " / 5000");
        wkVBinding.contentEt.requestFocus();
    }

    @Override
    protected void initListener() {
        wkVBinding.contentEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                wkVBinding.countTv.setText(s.length() + " / 5000");
                updatePublishState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Only allow (2) and deny (3) need an audience, so the picker entry is shown just for
        // those; the choice itself is saved by later saveDraft calls such as onPause.
        wkVBinding.visibilityGroup.setOnCheckedChangeListener((group, checkedId) -> {
            boolean audienceVisible = checkedId == wkVBinding.allowRb.getId() || checkedId == wkVBinding.denyRb.getId();
            wkVBinding.audienceTv.setVisibility(audienceVisible ? View.VISIBLE : View.GONE);
        });
        wkVBinding.audienceTv.setOnClickListener(v -> chooseAudience());
    }

    @Override
    protected void rightLayoutClick() {
        publish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves on every pause so a backgrounded or killed screen keeps its draft; after success
        // the draft stays cleared.
        if (!published) saveDraft();
    }

    @Override
    public void onBackPressed() {
        // Leaving mid-upload or mid-check is refused with a toast rather than abandoning worker
        // callbacks.
        if (publishing || inspectingMedia()) {
            WKToastUtils.getInstance().showToastNormal("媒体正在处理，请稍候");
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The helper is closed before the worker shuts down; already queued tasks may still
        // finish, and their UI callbacks check isFinishing and isDestroyed.
        selectionPreparation.close();
        mediaWorker.shutdown();
        super.onDestroy();
    }

    private void chooseMedia() {
        // Media cannot change once a pending request exists, because the request already lists the
        // uploaded URLs.
        if (publishing || inspectingMedia()
                || pendingRequest != null) return;
        List<BottomSheetItem> items = new ArrayList<>();
        items.add(new BottomSheetItem("选择图片", R.mipmap.msg_gallery,
                () -> requestMediaPermission(ChooseMimeType.img)));
        // A video may only be picked into an empty list; the add tile is hidden when a video is
        // present, so only images are ever offered next to existing images.
        if (media.isEmpty()) {
            items.add(new BottomSheetItem("选择视频", R.mipmap.msg_camera,
                    () -> requestMediaPermission(ChooseMimeType.video)));
        }
        WKDialogUtils.getInstance().showBottomSheet(this, "图片或视频", false, items);
    }

    private void requestMediaPermission(ChooseMimeType mimeType) {
        if (isFinishing() || isDestroyed() || publishing || inspectingMedia()
                || pendingRequest != null) {
            return;
        }
        // Example: with 4 images already chosen, the picker allows 5 more; a video request always
        // asks for 1, and Math.max keeps the count at 1 or more.
        int remaining = mimeType == ChooseMimeType.video
                ? 1 : MAX_MEDIA - media.size();
        GlideUtils.getInstance().chooseIMG(this, Math.max(1, remaining), false, mimeType,
                false, new GlideUtils.ISelectBack() {
                    @Override
                    public void onBack(List<ChooseResult> paths) {
                        addSelectedMedia(paths);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onImportError(String requestId, String message) {
                        if (!isFinishing() && !isDestroyed()) {
                            WKToastUtils.getInstance()
                                    .showToastNormal("这项媒体暂时无法读取，请重新选择");
                        }
                    }
                });
    }

    private void addSelectedMedia(List<ChooseResult> selected) {
        // State may have changed while the picker was open, so every guard is rechecked here.
        if (isFinishing() || isDestroyed() || publishing || inspectingMedia()
                || pendingRequest != null) return;
        if (selected == null || selected.isEmpty()) return;

        boolean hasVideo = false;
        for (ChooseResult result : selected) {
            if (result != null && result.model == ChooseResultModel.video) {
                hasVideo = true;
                break;
            }
        }
        // A video must be the only item: picking a video with other files, or adding one to
        // existing images, is refused.
        if (hasVideo && (selected.size() != 1 || !media.isEmpty())) {
            WKToastUtils.getInstance().showToastNormal("视频只能单独选择 1 段");
            return;
        }
        // Adding images after a video is refused.
        if (!hasVideo && !media.isEmpty() && media.get(0).video) {
            WKToastUtils.getInstance().showToastNormal("图片和视频不能同时发布");
            return;
        }
        List<MediaDraft> candidates = new ArrayList<>();
        for (ChooseResult result : selected) {
            // Null or empty results are dropped silently; remote paths start empty.
            if (result == null || TextUtils.isEmpty(result.path)) continue;
            candidates.add(new MediaDraft(result.path,
                    result.model == ChooseResultModel.video, ""));
        }
        Context appContext = getApplicationContext();
        // Captured on the UI thread so the worker never reads the media list.
        int remaining = MAX_MEDIA - media.size();
        // On success the accepted items are appended, rendered and saved, and one toast is shown
        // per skipped item; on failure only the button state is refreshed and a toast is shown.
        boolean submitted = selectionPreparation.submit(
                () -> prepareSelectedMedia(candidates, remaining, appContext),
                prepared -> {
                    if (isFinishing() || isDestroyed()) return;
                    media.addAll(prepared.media);
                    renderMedia();
                    saveDraft();
                    for (String message : prepared.messages) {
                        WKToastUtils.getInstance().showToastNormal(message);
                    }
                },
                result -> {
                    if (isFinishing() || isDestroyed()) return;
                    updatePublishState();
                    WKToastUtils.getInstance()
                            .showToastNormal("这项媒体暂时无法读取，请重新选择");
                });
        // Called right after submit so the now-busy helper disables editing and publishing at
        // once.
        updatePublishState();
        if (!submitted) {
            WKToastUtils.getInstance().showToastNormal("媒体正在处理，请稍候");
        }
    }

    private static PreparedSelection prepareSelectedMedia(List<MediaDraft> candidates,
                                                          int remaining, Context context) {
        PreparedSelection result = new PreparedSelection();
        for (MediaDraft candidate : candidates) {
            if (result.media.size() >= remaining) break;
            String path = candidate.localPath;
            try {
                if (path.startsWith("content://")) {
                    path = WKFileUtils.getInstance()
                            .getChooseFileResultPath(context, Uri.parse(path));
                }
                if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
                    result.messages.add("这项媒体暂时无法读取，请重新选择");
                } else if (candidate.video
                        && !SocialMediaPolicy.validDuration(SocialMediaUpload.duration(path))) {
                    result.messages.add("请选择可读取且不超过 60 秒的视频");
                } else {
                    result.media.add(new MediaDraft(path, candidate.video, ""));
                    if (candidate.video) break;
                }
            } catch (Exception ignored) {
                result.messages.add("这项媒体暂时无法读取，请重新选择");
            }
        }
        return result;
    }

    private void chooseAudience() {
        if (publishing || inspectingMedia()
                || pendingRequest != null) return;
        // The current audience is passed as a copy for preselection; the callback replaces the
        // list entirely, and a null result leaves it empty.
        EndpointManager.getInstance().invoke("choose_contacts",
                new ChooseContactsMenu(500, true, false, new ArrayList<>(audience), channels -> {
                    audience.clear();
                    if (channels != null) {
                        for (WKChannel channel : channels) {
                            if (channel != null && !WKSystemAccount.isSystemAccount(channel.channelID)) {
                                audience.add(channel);
                            }
                        }
                    }
                    updateAudienceView();
                    saveDraft();
                }));
    }

    private void updateAudienceView() {
        // Allow (2) and deny (3) are the visibilities that use an audience.
        int visibility = visibility();
        boolean visible = visibility == 2 || visibility == 3;
        wkVBinding.audienceTv.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (audience.isEmpty()) {
            wkVBinding.audienceTv.setText("选择朋友");
            return;
        }
        // A remark is preferred over the name, and entries with neither are skipped from the label
        // but still counted. Example: 5 chosen, 4 named: "已选择 5 人" plus the first three names.
        List<String> names = new ArrayList<>();
        for (WKChannel channel : audience) {
            String name = TextUtils.isEmpty(channel.channelRemark) ? channel.channelName : channel.channelRemark;
            if (!TextUtils.isEmpty(name)) names.add(name);
        }
        wkVBinding.audienceTv.setText("已选择 " + audience.size() + " 人"
                + (names.isEmpty() ? "" : " · " + TextUtils.join("、", names.subList(0, Math.min(3, names.size())))));
    }

    private void publish() {
        // Teen mode is checked first, so even a pending retry is blocked while it is on.
        if (TeenModeManager.getInstance().blockIfEnabled(this,
                getString(R.string.teen_mode_action_moment))) return;
        if (publishing || inspectingMedia()) {
            return;
        }
        // A retry resends the stored request as it is: no reupload, and the current text is not
        // read again.
        if (pendingRequest != null) {
            publishing = true;
            updatePublishState();
            showTitleRightLoading();
            sendMoment(pendingRequest);
            return;
        }
        String content = wkVBinding.contentEt.getText().toString().trim();
        // Content is trimmed, so whitespace-only text with no media is rejected.
        if (content.isEmpty() && media.isEmpty()) {
            WKToastUtils.getInstance().showToastNormal("写点内容或选择图片、视频再发布吧");
            return;
        }
        int visibility = visibility();
        if ((visibility == 2 || visibility == 3) && audience.isEmpty()) {
            WKToastUtils.getInstance().showToastNormal("请先选择可见范围中的朋友");
            return;
        }
        publishing = true;
        updatePublishState();
        showTitleRightLoading();
        // Saved before uploading so the draft reflects the state at the start of the attempt.
        saveDraft();
        uploadNext(0, content, visibility);
    }

    /**
     * One step of the upload chain: items that already have a remote path from an earlier attempt
     * are skipped, others are uploaded, and reaching the end of the list creates the post. Each
     * async step calls back into this method with index + 1.
     */
    private void uploadNext(int index, String content, int visibility) {
        if (isFinishing() || isDestroyed()) return;
        if (index >= media.size()) {
            createMoment(content, visibility);
            return;
        }
        MediaDraft item = media.get(index);
        // A local file removed since selection stops the whole publish with the draft kept.
        if (!new File(item.localPath).isFile()) {
            publishFailed("媒体文件无法读取，请重新选择，草稿已保留");
            return;
        }
        if (item.video) {
            // A video's duration is re-read on the worker on every attempt, even when it was
            // already uploaded.
            mediaWorker.execute(() -> {
                long duration = SocialMediaUpload.duration(item.localPath);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (!SocialMediaPolicy.validDuration(duration)) {
                        publishFailed("草稿视频无法读取或超过 60 秒，请重新选择");
                    } else if (!TextUtils.isEmpty(item.remotePath)) {
                        uploadNext(index + 1, content, visibility);
                    } else {
                        prepareVideo(item, index, content, visibility);
                    }
                });
            });
        } else if (!TextUtils.isEmpty(item.remotePath)) {
            uploadNext(index + 1, content, visibility);
        } else {
            uploadManaged(item, item.localPath, index, content, visibility);
        }
    }

    /**
     * Reuses compressed output cached by an earlier attempt. Otherwise it asks the compressor
     * endpoint and waits for its callback only when the call returns Boolean.TRUE; null, false or
     * an exception falls through to checking the original file uncompressed.
     */
    private void prepareVideo(MediaDraft item, int index, String content, int visibility) {
        if (!TextUtils.isEmpty(item.processedPath)) {
            validateOutputAndUpload(item, item.processedPath, item.compressed, index, content, visibility);
            return;
        }
        try {
            Object compressStarted = EndpointManager.getInstance().invoke("videoCompress",
                    new VideoCompressMenu(item.localPath, (path, compressed) ->
                            validateOutputAndUpload(item, path, compressed, index, content, visibility)));
            if (Boolean.TRUE.equals(compressStarted)) return;
        } catch (RuntimeException error) {
            Log.w("MomentVideoUpload", "Compressor unavailable; checking original", error);
        }
        validateOutputAndUpload(item, item.localPath, false, index, content, visibility);
    }

    private void validateOutputAndUpload(MediaDraft item, String path, boolean compressed,
                                         int index, String content, int visibility) {
        if (isFinishing() || isDestroyed()) return;
        // MomentVideoUpload.prepare gets the original and candidate paths plus the duration reader
        // and returns either an error or the path to upload.
        mediaWorker.execute(() -> {
            MomentVideoUpload.Result result = MomentVideoUpload.prepare(
                    item.localPath, path, compressed, SocialMediaUpload::duration);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (!TextUtils.isEmpty(result.error)) {
                    // On error the cached output is dropped, so the next retry compresses again
                    // instead of reusing a bad file.
                    item.processedPath = "";
                    item.compressed = false;
                    publishFailed(result.error);
                    return;
                }
                // The chosen output is cached and saved before uploading, so a later retry can
                // skip compression.
                item.processedPath = result.path;
                item.compressed = result.compressed;
                saveDraft();
                uploadManaged(item, result.path, index, content, visibility);
            });
        });
    }

    private void uploadManaged(MediaDraft item, String path, int index, String content, int visibility) {
        new SocialMediaUpload().upload(path, item.video, new IRequestResultListener<SocialMediaUpload.Asset>() {
            @Override
            public void onSuccess(SocialMediaUpload.Asset result) {
                if (isFinishing() || isDestroyed()) return;
                // A result is accepted only with an asset id, a path and the matching media type
                // (1 image, 2 video); since && binds tighter than ||, the duration and cover URL
                // checks apply to videos only.
                if (result == null || TextUtils.isEmpty(result.asset_id)
                        || TextUtils.isEmpty(result.path)
                        || result.media_type != (item.video ? 2 : 1)
                        || item.video && (!SocialMediaPolicy.validDuration(result.duration_ms)
                        || TextUtils.isEmpty(result.cover_url))) {
                    publishFailed("媒体处理结果无效，草稿已保留，请重试");
                    return;
                }
                // Results are stored and saved before moving on, so a failure later in the chain
                // keeps this item uploaded.
                item.remotePath = result.path;
                item.assetId = result.asset_id;
                saveDraft();
                uploadNext(index + 1, content, visibility);
            }

            @Override
            public void onFail(int code, String msg) {
                publishFailed("媒体上传没有完成，草稿已保留，请重试");
            }
        });
    }

    private void createMoment(String content, int visibility) {
        MomentCreateRequest request = new MomentCreateRequest();
        request.client_request_id = requestId;
        request.content = content;
        // Type 0 means no media, otherwise it follows the first item: 2 for a video, 1 for images.
        request.media_type = media.isEmpty() ? 0 : (media.get(0).video ? 2 : 1);
        for (MediaDraft item : media) request.media_urls.add(item.remotePath);
        request.visibility = visibility;
        for (WKChannel channel : audience) request.audience_uids.add(channel.channelID);
        // Set and saved before sending, so an interruption leaves a request that publish resends
        // with the same id.
        pendingRequest = request;
        saveDraft();
        updatePublishState();
        sendMoment(request);
    }

    private void sendMoment(MomentCreateRequest request) {
        // When a request is pending, saveDraft commits synchronously, so a false result means the
        // pending request may not be on disk and the send is refused.
        if (!saveDraft()) {
            publishFailed("草稿保存未完成，请检查存储空间后重试");
            return;
        }
        MomentModel.getInstance().create(request, new IRequestResultListener<MomentIdResponse>() {
            @Override
            public void onSuccess(MomentIdResponse result) {
                // On success the draft is cleared and the screen finishes with RESULT_OK.
                publishing = false;
                published = true;
                hideTitleRightLoading();
                clearDraft();
                WKToastUtils.getInstance().showToastSuccess("已发布");
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFail(int code, String msg) {
                if (SocialMediaPolicy.definitiveCreateFailure(code)) {
                    /*
                     * A definitive rejection is not resent with the same request id:
                     * start a fresh request and drop the uploaded media references.
                     */
                    pendingRequest = null;
                    requestId = UUID.randomUUID().toString();
                    for (MediaDraft item : media) {
                        item.remotePath = "";
                        item.assetId = "";
                    }
                    publishFailed("发布被拒绝，草稿已保留，请检查后重试");
                    return;
                }
                // The outcome is unknown: keep the pending request so a retry reuses the same request id.
                publishFailed("发布结果待确认，请重试；会核对同一次发布，草稿已保留");
            }
        });
    }

    private void publishFailed(String message) {
        // Remote paths already set are kept, so a retry skips the uploaded items; the saved draft
        // records them.
        publishing = false;
        hideTitleRightLoading();
        updatePublishState();
        saveDraft();
        WKToastUtils.getInstance().showToastFail(message);
    }

    private void updatePublishState() {
        // Can run before initView through getRightTvText, hence the null checks.
        if (publishTv == null || wkVBinding == null) return;
        boolean hasContent = !wkVBinding.contentEt.getText().toString().trim().isEmpty()
                || !media.isEmpty();
        // SocialMediaPolicy decides whether publishing is enabled from content, pending,
        // publishing and inspection state; the label becomes "重试" while a request is pending.
        boolean enabled = SocialMediaPolicy.canPublish(
                hasContent, pendingRequest != null, publishing, inspectingMedia());
        publishTv.setEnabled(enabled);
        publishTv.setAlpha(enabled ? 1f : 0.35f);
        setRightViewEnabled(enabled);
        publishTv.setText(pendingRequest == null ? "发布" : "重试");

        // Text, audience and the visibility radios lock under the same conditions that block media
        // changes.
        boolean editable = !publishing && !inspectingMedia() && pendingRequest == null;
        wkVBinding.contentEt.setEnabled(editable);
        wkVBinding.audienceTv.setEnabled(editable);
        for (int i = 0; i < wkVBinding.visibilityGroup.getChildCount(); i++) {
            wkVBinding.visibilityGroup.getChildAt(i).setEnabled(editable);
        }
    }

    /**
     * Numbers used in the draft and the request: 1 private, 2 allow, 3 deny, 0 otherwise (the
     * friends option in restoreDraft).
     */
    private int visibility() {
        if (wkVBinding.privateRb.isChecked()) return 1;
        if (wkVBinding.allowRb.isChecked()) return 2;
        if (wkVBinding.denyRb.isChecked()) return 3;
        return 0;
    }

    private void renderMedia() {
        // Tiles are rebuilt from scratch each time, so the index captured by each remove listener
        // always matches the current list.
        wkVBinding.mediaContainer.removeAllViews();
        for (int i = 0; i < media.size(); i++) {
            int index = i;
            MediaDraft item = media.get(index);
            FrameLayout layout = new FrameLayout(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp(92), dp(92));
            layout.setLayoutParams(layoutParams);
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layout.addView(imageView, new FrameLayout.LayoutParams(dp(88), dp(88)));
            GlideUtils.getInstance().showImg(this, new File(item.localPath), imageView);
            if (item.video) {
                TextView playTv = new TextView(this);
                playTv.setText("▶");
                playTv.setTextColor(0xFFFFFFFF);
                playTv.setTextSize(24);
                playTv.setGravity(Gravity.CENTER);
                layout.addView(playTv, new FrameLayout.LayoutParams(dp(88), dp(88)));
            }
            TextView removeTv = new TextView(this);
            removeTv.setText("×");
            removeTv.setTextColor(0xFFFFFFFF);
            removeTv.setTextSize(18);
            removeTv.setGravity(Gravity.CENTER);
            GradientDrawable removeBackground = new GradientDrawable();
            removeBackground.setColor(0xCC202B43);
            removeBackground.setShape(GradientDrawable.OVAL);
            removeTv.setBackground(removeBackground);
            FrameLayout.LayoutParams removeParams = new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.TOP | Gravity.END);
            layout.addView(removeTv, removeParams);
            removeTv.setOnClickListener(v -> {
                // Removal is blocked while work is running or a request is pending, since that
                // request already lists the media.
                if (publishing || inspectingMedia()
                        || pendingRequest != null) return;
                media.remove(index);
                renderMedia();
                saveDraft();
            });
            wkVBinding.mediaContainer.addView(layout);
        }
        // The add tile appears for an empty list or for fewer than nine images, never next to a
        // video.
        boolean canAdd = media.isEmpty() || (!media.get(0).video && media.size() < MAX_MEDIA);
        if (canAdd) {
            TextView addTv = new TextView(this);
            addTv.setText(media.isEmpty() ? "+\n选择媒体" : "+");
            addTv.setTextColor(0xFF397CF4);
            addTv.setTextSize(14);
            addTv.setGravity(Gravity.CENTER);
            GradientDrawable addBackground = new GradientDrawable();
            addBackground.setColor(0xFFFFFFFF);
            addBackground.setCornerRadius(dp(12));
            addBackground.setStroke(dp(1), 0xFFDCE2EC);
            addTv.setBackground(addBackground);
            LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(dp(88), dp(88));
            if (!media.isEmpty()) addParams.leftMargin = dp(8);
            addTv.setLayoutParams(addParams);
            addTv.setOnClickListener(v -> chooseMedia());
            wkVBinding.mediaContainer.addView(addTv);
        }
        // The hint shows the limits when empty, otherwise the video note or the image count out of
        // nine.
        wkVBinding.mediaTipTv.setText(media.isEmpty()
                ? "最多选择 9 张图片或 1 段不超过 60 秒的视频"
                : (media.get(0).video ? "已选择 1 段视频（最长 60 秒）"
                : "已选择 " + media.size() + " / " + MAX_MEDIA + " 张图片"));
        updatePublishState();
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded; for example 92 at density 2.75 gives 253.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String draftKey() {
        // Keyed by the current user id so drafts of different accounts stay apart.
        return "draft_" + WKConfig.getInstance().getUid();
    }

    private SharedPreferences draftPrefs() {
        return getSharedPreferences(DRAFT_PREFS, MODE_PRIVATE);
    }

    /**
     * Returns false if the binding is missing or serialization fails. With a pending request it
     * uses commit and returns its result; otherwise it writes with apply and reports true.
     */
    private boolean saveDraft() {
        if (wkVBinding == null) return false;
        try {
            JSONObject root = new JSONObject();
            root.put("content", wkVBinding.contentEt.getText().toString());
            root.put("visibility", visibility());
            root.put("request_id", requestId);
            if (pendingRequest != null)
                root.put("pending_request", JSON.toJSONString(pendingRequest));
            JSONArray mediaArray = new JSONArray();
            for (MediaDraft item : media) {
                JSONObject object = new JSONObject();
                object.put("local", item.localPath);
                object.put("remote", item.remotePath);
                object.put("video", item.video);
                object.put("asset_id", item.assetId);
                object.put("processed", item.processedPath);
                object.put("compressed", item.compressed);
                mediaArray.put(object);
            }
            root.put("media", mediaArray);
            JSONArray audienceArray = new JSONArray();
            for (WKChannel channel : audience) {
                JSONObject object = new JSONObject();
                object.put("uid", channel.channelID);
                object.put("name", channel.channelName);
                object.put("remark", channel.channelRemark);
                audienceArray.put(object);
            }
            root.put("audience", audienceArray);
            /*
             * A draft with a pending request is written synchronously, so that
             * sending can be refused when the draft could not be stored.
             */
            SharedPreferences.Editor editor = draftPrefs().edit()
                    .putString(draftKey(), root.toString());
            if (pendingRequest != null) return editor.commit();
            editor.apply();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void restoreDraft() {
        String value = draftPrefs().getString(draftKey(), "");
        if (TextUtils.isEmpty(value)) return;
        try {
            JSONObject root = new JSONObject(value);
            // A draft without a stored id gets a fresh one.
            requestId = root.optString("request_id", UUID.randomUUID().toString());
            String pending = root.optString("pending_request");
            if (!TextUtils.isEmpty(pending))
                pendingRequest = JSON.parseObject(pending, MomentCreateRequest.class);
            wkVBinding.contentEt.setText(root.optString("content"));
            int visibility = root.optInt("visibility", 0);
            if (visibility == 1) wkVBinding.privateRb.setChecked(true);
            else if (visibility == 2) wkVBinding.allowRb.setChecked(true);
            else if (visibility == 3) wkVBinding.denyRb.setChecked(true);
            else wkVBinding.friendsRb.setChecked(true);
            JSONArray mediaArray = root.optJSONArray("media");
            if (mediaArray != null) {
                for (int i = 0; i < mediaArray.length(); i++) {
                    JSONObject object = mediaArray.optJSONObject(i);
                    if (object == null) continue;
                    String localPath = object.optString("local");
                    // Items whose local file no longer exists are dropped.
                    if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
                        MediaDraft item = new MediaDraft(localPath, object.optBoolean("video"), "");
                        item.assetId = object.optString("asset_id");
                        // A remote path is restored only together with an asset id; otherwise the
                        // item counts as not uploaded and is uploaded again.
                        if (!TextUtils.isEmpty(item.assetId))
                            item.remotePath = object.optString("remote");
                        item.processedPath = object.optString("processed");
                        item.compressed = object.optBoolean("compressed");
                        media.add(item);
                    }
                }
            }
            int videoCount = 0;
            for (MediaDraft item : media) if (item.video) videoCount++;
            // A restored mix the policy rejects clears all media with a toast, keeping text and
            // audience.
            if (!SocialMediaPolicy.validSelection(media.size() - videoCount, videoCount)) {
                media.clear();
                WKToastUtils.getInstance().showToastNormal("草稿媒体不能混发，请重新选择图片或视频");
            }
            JSONArray audienceArray = root.optJSONArray("audience");
            if (audienceArray != null) {
                for (int i = 0; i < audienceArray.length(); i++) {
                    JSONObject object = audienceArray.optJSONObject(i);
                    if (object == null || TextUtils.isEmpty(object.optString("uid"))) continue;
                    WKChannel channel = new WKChannel(object.optString("uid"), WKChannelType.PERSONAL);
                    channel.channelName = object.optString("name");
                    channel.channelRemark = object.optString("remark");
                    audience.add(channel);
                }
            }
            // Any parse failure below or above clears the whole stored draft.
            revalidateRestoredVideo();
        } catch (Exception e) {
            clearDraft();
        }
    }

    private void revalidateRestoredVideo() {
        // Only a restored video without a pending request is rechecked; a pending request already
        // points at uploaded media.
        if (pendingRequest != null || media.isEmpty() || !media.get(0).video) return;
        MediaDraft item = media.get(0);
        validatingDraft = true;
        mediaWorker.execute(() -> {
            boolean durationValid = SocialMediaPolicy.validDuration(
                    SocialMediaUpload.duration(item.localPath));
            // Cached output counts as valid when there is none, or when the policy accepts its
            // duration, its size against the original, the compressed flag and whether it differs
            // from the original path.
            boolean outputValid = TextUtils.isEmpty(item.processedPath)
                    || SocialMediaPolicy.validOutput(SocialMediaUpload.duration(item.processedPath),
                    new File(item.processedPath).length(), new File(item.localPath).length(),
                    item.compressed, !item.localPath.equals(item.processedPath));
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                validatingDraft = false;
                // Invalid cached output is forgotten so publishing prepares it again; an invalid
                // duration only warns, and the item stays until the user removes it.
                if (!outputValid) {
                    item.processedPath = "";
                    item.compressed = false;
                }
                if (!durationValid) {
                    WKToastUtils.getInstance()
                            .showToastNormal("草稿视频无法读取或超过 60 秒，请移除后重新选择");
                }
                renderMedia();
                saveDraft();
            });
        });
    }

    private void clearDraft() {
        // Written asynchronously with apply.
        draftPrefs().edit().remove(draftKey()).apply();
    }

    /**
     * Built on the worker by prepareSelectedMedia and read on the UI thread: accepted items plus
     * messages to toast.
     */
    private static class PreparedSelection {
        final List<MediaDraft> media = new ArrayList<>();
        final List<String> messages = new ArrayList<>();
    }

    /**
     * localPath and the video flag are fixed at creation; remotePath and assetId are filled by a
     * successful upload, and processedPath with compressed caches the prepared video output
     * between attempts.
     */
    private static class MediaDraft {
        final String localPath;
        final boolean video;
        String remotePath;
        String assetId = "";
        String processedPath = "";
        boolean compressed;

        MediaDraft(String localPath, boolean video, String remotePath) {
            this.localPath = localPath;
            this.video = video;
            this.remotePath = remotePath;
        }
    }
}
