/*
 * Lets the user choose files to return to the caller, either several from recent file messages or
 * one from the system document picker. initData lists file messages whose local copy still exists
 * and leaves out APKs. Ticking rows in ChooseFileAdapter toggles entries in a path-keyed map, and
 * the title's right button copies that map into result. A document picked through
 * ACTION_OPEN_DOCUMENT becomes a single NearlyFile built from content-resolver metadata. In both
 * cases handleResultAndBack returns result as a Serializable list under "result" with RESULT_OK.
 */
package cn.telrenix.im.file;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.telrenix.im.file.databinding.ActChooseFileLayoutBinding;
import cn.telrenix.im.file.entity.GGFileContent;
import cn.telrenix.im.file.entity.NearlyFile;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.utils.WKFileUtils;
import com.chat.base.utils.WKLogUtils;
import com.luck.picture.lib.utils.ToastUtils;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKMsg;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import me.rosuh.filepicker.config.FilePickerManager;

public class ChooseFileActivity extends WKBaseActivity<ActChooseFileLayoutBinding> {
    /**
     * Used to recognise the document-picker reply in onActivityResult.
     */
    private final int PICK_REQUEST_CODE = 10086;
    private List<NearlyFile> result;
    /**
     * Keyed by path, so each file is stored at most once and a second toggle of the same path
     * removes it.
     */
    private HashMap<String, NearlyFile> selected;
    private ChooseFileAdapter chooseFileAdapter;

    @Override
    protected ActChooseFileLayoutBinding getViewBinding() {
        return ActChooseFileLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.choose_file_title);
    }

    @Override
    protected String getRightTvText(TextView textView) {
        return "发送";
    }

    @Override
    protected void rightLayoutClick() {
        // With nothing selected, result keeps the empty list set in initView, so
        // handleResultAndBack does nothing and the screen stays open.
        if (selected.size() > 0) {
            Collection<NearlyFile> nearlyFiles = selected.values();
            result = new ArrayList<>(nearlyFiles);
        }
        handleResultAndBack();
    }

    @Override
    protected void initView() {
        RecyclerView recyclerView = wkVBinding.recyclerView;

        result = new ArrayList<>();
        selected = new HashMap<>();
        chooseFileAdapter = new ChooseFileAdapter(new INearlyFileSelected() {
            @Override
            public void onChange(NearlyFile itemEntity) {

                // The adapter calls this on both check and uncheck, so membership in the map is
                // flipped rather than set from the checkbox state.
                if (selected.containsKey(itemEntity.path)) {
                    selected.remove(itemEntity.path);
                } else {
                    selected.put(itemEntity.path, itemEntity);
                }
                // The send button is dimmed to 0.2 alpha and disabled whenever the selection
                // becomes empty, and restored once anything is selected.
                if (selected.isEmpty()) {
                    titleRightLayout.setAlpha(0.2f);
                    titleRightLayout.setEnabled(false);
                } else {
                    titleRightLayout.setAlpha(1.0f);
                    titleRightLayout.setEnabled(true);
                }
            }
        });
        initAdapter(recyclerView, chooseFileAdapter);
        showTitleRightView();
    }

    @Override
    protected void initData() {
        List<NearlyFile> nearlyFileList = new ArrayList<>();

        // Content type 8: file messages
        List<WKMsg> list = WKIM.getInstance().getMsgManager().getWithContentType(8, 0L, 20);
        if (list != null && !list.isEmpty()) {
            for (WKMsg msg : list) {
                // The message body is cast straight to GGFileContent. Entries without a local
                // path, or whose file no longer exists on disk, are skipped.
                GGFileContent content = (GGFileContent) msg.baseContentMsgModel;
                if (content != null && !TextUtils.isEmpty(content.localPath)) {
                    File file = new File(content.localPath);
                    if (file.exists()) {
                        long size = 0;
                        try {
                            // A fileSize that fails to parse leaves the size at 0 instead of
                            // dropping the file.
                            size = Long.parseLong(content.fileSize);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String filename = content.fileName;
                        // APK files are left out of this list, and the picker path below rejects
                        // them too.
                        if (WKFileUtils.getInstance().isApkFile(filename)) continue;
                        String filetype = WKFileUtils.getInstance().getMIMEType(file);
                        NearlyFile nearlyFile = new NearlyFile(filename, size, filetype, file.getAbsolutePath());
                        nearlyFileList.add(nearlyFile);
                    }
                }
            }
        }
        chooseFileAdapter.setList(nearlyFileList);
    }

    @Override
    protected void initListener() {
        wkVBinding.choosePhoneTv.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, PICK_REQUEST_CODE);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, or a cancelled pick, does nothing here.
        if (requestCode == PICK_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri uri = data.getData();

            // The path comes from WKFileUtils, while the name and size come from the content
            // resolver through getMetaData.
            String realFilePath = WKFileUtils.getInstance().getChooseFileResultPath(this, uri);

            String[] metaData = getMetaData(uri);

            if (metaData == null) {
                ToastUtils.showToast(this, getString(R.string.can_not_read_resp));
                return;
            }

            String fileName = metaData[0];

            // No display name is treated as unreadable, and the user is told so.
            if (fileName == null) {
                ToastUtils.showToast(this, getString(R.string.can_not_read_resp));
                return;
            }
            if (WKFileUtils.getInstance().isApkFile(fileName)) {
                ToastUtils.showToast(this, getString(R.string.apk_not_supported));
                return;
            }
            Intent intent = new Intent();
            NearlyFile file = new NearlyFile();
            Long len = 0L;
            try {
                // A size of "Unknown", or any other value that fails to parse, leaves fileSize at
                // 0.
                len = Long.parseLong(metaData[1]);
            } catch (Exception e) {
            }
            file.fileSize = len;
            file.fileName = fileName;
            // The type here is derived from the file name, whereas initData uses the MIME type of
            // the file on disk.
            file.fileType = WKFileUtils.getInstance().getFileTypeFromName(fileName);
            file.path = realFilePath;
            // A picked document replaces any earlier result, so exactly one file is returned.
            result = new ArrayList<>();
            result.add(file);

            handleResultAndBack();
        }
    }

    private void handleResultAndBack() {
        // Finishes only when there is something to return. An empty or null result leaves the
        // activity open and sets no result.
        if (result != null && result.size() > 0) {
            Intent intent = new Intent();
            intent.putExtra("result", (Serializable) result);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Returns the picker library's chosen paths under the "data" extra, not the "result" list that
     * handleResultAndBack uses.
     */
    private void filePickerHandler() {
        List<String> list = FilePickerManager.obtainData();

        Intent intent = new Intent();
        intent.putStringArrayListExtra("data", (ArrayList<String>) list);

        WKLogUtils.d("dev ---filePickerHandler - " + list.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @SuppressLint("Range")
    public String[] getMetaData(Uri uri) {
        Cursor cursor = ChooseFileActivity.this.getContentResolver().query(uri, null, null, null, null, null);
        String[] result = new String[2];
        try {
            if (cursor != null && cursor.moveToFirst()) {
                result[0] = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (!cursor.isNull(sizeIndex)) {
                    result[1] = cursor.getString(sizeIndex);
                } else {
                    result[1] = "Unknown";
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
