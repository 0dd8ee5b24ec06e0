/*
 * Shows a received file's type, name and size from the launching intent and drives one button
 * through download, open and save. initView picks the starting state: an existing localPath, or an
 * existing file at the computed download path, makes the button open it; otherwise the button
 * starts a download. startDownload asks for storage permission only below Android 10, then
 * downloadFile fetches into downLocalPath and, on success, switches the button to open and runs
 * fileSave if a save was requested. fileSave copies into public Downloads through MediaStore on
 * Android 10 and above, and fileOpen hands a FileProvider URI to a viewer, whose read grant
 * onDestroy revokes.
 */
package cn.telrenix.im.file;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.telrenix.im.file.databinding.ActFileDetailLayoutBinding;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConstants;
import com.chat.base.entity.PopupMenuItem;
import com.chat.base.net.ud.WKDownloader;
import com.chat.base.net.ud.WKProgressManager;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKFileUtils;
import com.chat.base.utils.WKLogUtils;
import com.chat.base.utils.WKPermissions;
import com.luck.picture.lib.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileDetailActivity extends WKBaseActivity<ActFileDetailLayoutBinding> {

    ProgressBar progressBar;
    Button operation;

    String fileName;
    String url;
    /**
     * Target path of the download, built in initView only when localPath does not exist; it stays
     * null when localPath exists.
     */
    String downLocalPath;
    /**
     * Path that fileOpen opens and fileSave copies from; null until a local copy is known, which
     * fileSave uses to decide whether to download first.
     */
    String openAblePath;
    /**
     * Path shown in the save toast. It is set to localPath when that exists, to the local download
     * below Android 10, or to the public Downloads path after a MediaStore save on Android 10 and
     * above.
     */
    String viewedPath;
    /**
     * Last URI handed to a viewer, kept so onDestroy can revoke its read grant.
     */
    Uri openedUri;
    // A save asked for while the button's download runs; that download's success saves the file.
    boolean saveAfterDownload;

    @Override
    protected ActFileDetailLayoutBinding getViewBinding() {
        return ActFileDetailLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(getString(com.chat.base.R.string.file_title));
    }

    @Override
    protected int getRightIvResourceId(ImageView rightIv) {
        return com.chat.base.R.mipmap.ic_ab_other;
    }

    @Override
    protected void rightLayoutClick() {
        List<PopupMenuItem> list = new ArrayList<>();
        // fileSave downloads first when there is no local copy yet.
        list.add(new PopupMenuItem(getString(R.string.save_file), R.mipmap.msg_download, this::fileSave));
        // The popup is anchored to the title bar's right icon, which initView makes visible.
        ImageView rightIV = findViewById(R.id.titleRightIv);
        WKDialogUtils.getInstance().showScreenPopup(rightIV, list);
    }

    @Override
    protected void initView() {
        // Without this the right icon, and with it the save menu from rightLayoutClick, is not
        // shown.
        showTitleRightView();

        TextView tvFileType = findViewById(R.id.tvFileType);
        TextView tvFileName = findViewById(R.id.tvFileName);
        TextView tvFileSize = findViewById(R.id.tvFileSize);
        progressBar = findViewById(R.id.progressBar);
        operation = findViewById(R.id.operationBtn);
        operation.setBackgroundColor(getResources().getColor(R.color.colorAccent));

        // Any exception in this block skips the rest of setup. For example, a non-numeric fileSize
        // makes Long.parseLong throw, and the button is then left without a click listener. A
        // missing or empty one reads as 0.
        try {
            Intent intent = getIntent();
            fileName = intent.getStringExtra("fileName");
            String fileSize = intent.getStringExtra("fileSize");
            String localPath = intent.getStringExtra("localPath");
            url = intent.getStringExtra("url");

            WKLogUtils.d("guoxc --FileDetailActivity -localPath - " + localPath);

            tvFileType.setText(WKFileUtils.getInstance().getFileTypeFromName(fileName));
            tvFileName.setText(fileName);
            long fileSizeBytes = TextUtils.isEmpty(fileSize) ? 0 : Long.parseLong(fileSize);
            String fileSizeText = FileSizeFormatter.formatFileSize(this, fileSizeBytes);
            tvFileSize.setText(fileSizeText);

            boolean isFileExist = false;
            // An empty or missing localPath, or an exception while checking it, leaves isFileExist
            // false so the download location is tried next.
            if (!TextUtils.isEmpty(localPath)) {
                try {
                    File file = new File(localPath);
                    if (file.exists()) {
                        isFileExist = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // When localPath exists it is opened in place; downLocalPath then stays null and no
            // download listener is set.
            if (isFileExist) {
                setDownloaded(true);

                operation.setOnClickListener((view) -> fileOpen());

                openAblePath = localPath;
                viewedPath = openAblePath;
            } else {
                // The name is url.hashCode() plus the last segment of fileName, so the same URL
                // maps to the same file and a later visit finds the earlier download; for example
                // hash -12345 and fileName "a/b.pdf" give "-12345b.pdf" in the chosen directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10 and above download into the app-specific files directory
                    downLocalPath = WKConstants.fileDir + url.hashCode() + localFileName();
                } else {
                    downLocalPath = WKConstants.chatDownloadFileDir + url.hashCode() + localFileName();
                }

                File fileDownload = new File(downLocalPath);
                // An earlier download is reused. Below Android 10 the toast reports this file; on
                // Android 10 and above viewedPath waits for fileSave's public copy.
                if (fileDownload.exists()) {
                    setDownloaded(true);

                    openAblePath = downLocalPath;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) viewedPath = downLocalPath;
                    operation.setOnClickListener((view) -> fileOpen());
                } else {
                    // Nothing local: the bar shows at 0 and the button downloads; the false
                    // argument means a click only downloads, with no save unless one is pending.
                    setDownloaded(false);

                    WKLogUtils.d("guoxc --FileDetailActivity -url - " + url + " --downLocalPath--" + downLocalPath);
                    operation.setOnClickListener((view) -> startDownload(false));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables the button first, so fileSave can tell that a download is running. On Android 10
     * and above it downloads at once with no permission request; below that it waits for
     * WRITE_EXTERNAL_STORAGE. A refusal re-enables the button and drops any pending save.
     */
    private void startDownload(final boolean isJustSave) {
        operation.setEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            downloadFile(url, downLocalPath, isJustSave);
        } else {
            WKPermissions.getInstance().checkPermissionsV2(new WKPermissions.IPermissionResult() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        downloadFile(url, downLocalPath, isJustSave);
                    } else {
                        operation.setEnabled(true);
                        saveAfterDownload = false;
                    }
                }

                @Override
                public void clickResult(boolean isCancel) {

                }
            }, FileDetailActivity.this, getString(com.chat.base.R.string.file_down_permission_desc), getString(com.chat.base.R.string.file_down_permission_desc), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Download the file to a specified location
     *
     * @param url             Download address
     * @param downLocalPath   local download path
     * @param isDownloadThenSave Whether to download it and then save it
     */
    private void downloadFile(String url, final String downLocalPath, boolean isDownloadThenSave) {
        operation.setText(getString(R.string.download_start));
        // The URL passes through WKApiConfig.getShowUrl first; the path reported to onSuccess is
        // not used, the captured downLocalPath is.
        WKDownloader.Companion.getInstance().download(WKApiConfig.getShowUrl(url), downLocalPath, new WKProgressManager.IProgress() {
            @Override
            public void onProgress(Object tag, final int progress) {
                progressBar.setProgress(progress);
            }

            @Override
            public void onSuccess(Object tag, String path) {
                // The button is re-enabled and now opens the file. The pending-save flag is
                // cleared before fileSave, so a later download does not save again.
                setDownloaded(true);
                operation.setEnabled(true);
                openAblePath = downLocalPath;
                operation.setOnClickListener((view) -> fileOpen());

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) viewedPath = downLocalPath;

                if (isDownloadThenSave || saveAfterDownload) {
                    saveAfterDownload = false;
                    fileSave();
                }
            }

            @Override
            public void onFail(Object tag, String msg) {
                // Failure shows the message, resets the button to download with the bar at 0 and
                // clears any pending save; the existing click listener is kept.
                ToastUtils.showToast(FileDetailActivity.this, msg);
                runOnUiThread(() -> {
                    saveAfterDownload = false;
                    operation.setEnabled(true);
                    setDownloaded(false);
                });
            }
        });
    }

    /**
     * Save files using the new MediaStore API available in Android 29+
     */
    private void fileSave() {
        // Nothing is stored locally yet, so the file is downloaded first; while a download already
        // runs (the button is disabled then), its success saves. onSuccess then calls back into
        // fileSave, which does not loop because openAblePath is set by then.
        if (TextUtils.isEmpty(openAblePath)) {
            if (operation.isEnabled()) startDownload(true);
            else saveAfterDownload = true;
            return;
        }
        // On Android 10 and above the local copy is inserted into the public Downloads collection
        // under the same hash-plus-name used for the download, and viewedPath becomes the path
        // where that entry is expected on disk. Below Android 10 nothing is copied, and the toast
        // reports the local path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            String savedName = url.hashCode() + localFileName();
            values.put(MediaStore.Downloads.DISPLAY_NAME, savedName);
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri externalUri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

            WKFileUtils.getInstance().copyFileToExternalUri(this, openAblePath, externalUri);

            viewedPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), savedName).getPath();
        }

        ToastUtils.showToast(FileDetailActivity.this, getString(R.string.toast_msg_save) + viewedPath);
    }

    /**
     * APK files are refused whether the name or the path identifies them. The URI from
     * Uri.fromFile is replaced at once by a FileProvider URI under the authority packageName +
     * ".fileProvider". If that authority is not declared, getUriForFile throws, and the catch only
     * prints the stack trace.
     */
    private void fileOpen() {
        if (openAblePath != null) {
            if (WKFileUtils.getInstance().isApkFile(fileName) || WKFileUtils.getInstance().isApkFile(openAblePath)) {
                ToastUtils.showToast(FileDetailActivity.this, getString(R.string.apk_not_supported));
                return;
            }

            try {
                File file = new File(openAblePath);
                openedUri = Uri.fromFile(file);

                openedUri = FileProvider.getUriForFile(
                        getApplicationContext(),
                        getPackageName() + ".fileProvider",
                        file);
                if (openedUri == null) {
                    return;
                }

                String type = WKFileUtils.getInstance().getMIMEType(file);

                Intent in = new Intent(Intent.ACTION_VIEW);
                in.setDataAndTypeAndNormalize(openedUri, type);
                // NEW_TASK and the read flag on the intent let the chosen viewer read the content
                // URI; grantUriPermission also grants it to this app's own package.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                grantUriPermission(this.getPackageName(), openedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            WKLogUtils.d("guoxc ---- 能打开的地址为空!");
        }
    }

    /**
     * Strips directories from fileName, so "docs/report.pdf" gives "report.pdf"; a null fileName
     * gives null.
     */
    private String localFileName() {
        return fileName == null ? null : new File(fileName).getName();
    }

    /**
     * The downloaded state hides the bar while keeping its space and labels the button Open.
     * Otherwise the bar shows, reset to 0, with a download-and-open label. No click listener is
     * set here; callers set it.
     */
    private void setDownloaded(boolean isDownloaded) {
        if (isDownloaded) {
            progressBar.setVisibility(View.INVISIBLE);
            operation.setText(getString(com.chat.base.R.string.btn_open));
        } else {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            operation.setText(getString(com.chat.base.R.string.btn_download_and_open));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the URI from the most recent fileOpen is revoked.
        if (openedUri != null) {
            revokeFileReadPermission(this, openedUri);
        }
    }

    /**
     * Static, so a grant can be dropped for any URI; revokeUriPermission removes that read grant
     * from every package it was given to.
     */
    public static void revokeFileReadPermission(Context context, Uri uri) {
        //第二个参数Intent.FLAG_GRANT_READ_URI_PERMISSION表示收回读取uri的权限。
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
