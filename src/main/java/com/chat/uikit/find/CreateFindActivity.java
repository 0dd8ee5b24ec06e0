/*
 * Screen for adding a discover entry: the user picks an icon image, which is uploaded at once, and
 * types a name and address. The save button then posts all three to FindModel.addDiscover. The
 * image flow runs chooseIMG, then the permission check, then the picker, then uploadFile, which
 * first asks WKUploader for an upload URL and then uploads to it. The resulting remote URL is kept
 * in uploadUrl, the only state shared between the upload callbacks and the save handler. Saving
 * does not wait for an upload that is still running.
 */
package com.chat.uikit.find;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.base.glide.ChooseMimeType;
import com.chat.base.glide.ChooseResult;
import com.chat.base.glide.GlideUtils;
import com.chat.base.net.ud.WKUploader;
import com.chat.base.utils.WKFileUtils;
import com.chat.base.utils.WKPermissions;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActCreateFindLayoutBinding;
import com.chat.uikit.find.service.FindModel;
import com.chat.uikit.utils.UrlUtil;

import java.util.List;
import java.util.Map;

public class CreateFindActivity extends WKBaseActivity<ActCreateFindLayoutBinding> {
    /**
     * Remote URL of the last successfully uploaded icon; it stays null until an upload succeeds
     * and is sent as the icon field on save.
     */
    String uploadUrl;
    @Override
    protected ActCreateFindLayoutBinding getViewBinding() {
        return ActCreateFindLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.find_add_title);
    }

    @Override
    protected void initListener() {
        wkVBinding.addImageIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseIMG();
            }
        });

        wkVBinding.saveBtn.setOnClickListener(v -> {
            String name = wkVBinding.nameET.getText().toString();
            String address = wkVBinding.addressET.getText().toString();
            // Name is checked before address, so with both empty only the name tip is shown;
            // whitespace-only text passes because only isEmpty is tested.
            if(name.isEmpty()) {
                showToast(getString(R.string.save_find_name_tip));
                return;
            }
            if(address.isEmpty()){
                showToast(getString(R.string.save_find_address_tip));
                return;
            }
            // With no finished upload, the icon is sent as an empty string rather than being left
            // out or sent as null.
            if(uploadUrl == null || uploadUrl.isEmpty()) {
                uploadUrl = "";
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name",name);
            jsonObject.put("url",address);
            jsonObject.put("icon",uploadUrl);
            FindModel.getInstance().addDiscover(jsonObject,(code, msg) -> {
                // Only status 200 closes the screen; FindModel reports any request failure as 400
                // with its message, which is toasted here and leaves the form filled in.
                if(code == 200) {
                    finish();
                } else {
                    showToast(msg);
                }
            });
        });
    }


    /**
     * 选择IMG
     */
    private void chooseIMG() {
        String[] permissionStr = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
        // From Android 13 (TIRAMISU) on, the media-specific read permissions are requested instead
        // of READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionStr = new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO"};
        }
        String desc = String.format(getString(R.string.album_permissions_desc), getString(R.string.app_name));
        WKPermissions.getInstance().checkPermissions(new WKPermissions.IPermissionResult() {
            @Override
            public void onResult(boolean result) {
                ChooseMimeType mimeType = ChooseMimeType.img;
                // When permission is refused, no picker is opened and no message is shown here.
                if (result) {
                    GlideUtils.getInstance().chooseIMG(CreateFindActivity.this, 1, false, mimeType, true, new GlideUtils.ISelectBack() {
                        @Override
                        public void onBack(List<ChooseResult> paths) {
                            int size = paths.size();
                            // Each returned path is uploaded separately, and every success
                            // overwrites uploadUrl, so the icon saved is whichever upload finishes
                            // last.
                            for (int i = 0; i < size; i++) {
                                String path = paths.get(i).path;
                               uploadFile(path);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }

            @Override
            public void clickResult(boolean isCancel) {

            }
        }, CreateFindActivity.this, desc, permissionStr);
    }

    private void uploadFile(final String localPath) {
        // The remote file name is the user's uid, a slash, and the name WKFileUtils derives from
        // the local path.
        String path = WKConfig.getInstance().getUid() + "/" + WKFileUtils.getInstance().getName(localPath);
        WKUploader.getInstance().getUploadUrl(path, "discover", new WKUploader.IGetUploadUrl() {
            @Override
            public void onResult(String url) {
                // A null upload URL ends the flow with no message, and uploadUrl keeps its earlier
                // value.
                if (url != null) {
                    // The path and type for the actual upload are read back from the query
                    // parameters of the URL the server returned, not reused from the path built
                    // above.
                    final Map<String, String> params = UrlUtil.getGetUrlParams(url);
                    String path = params.get("path");
                    String type = params.get("type");

                    WKUploader.getInstance().ggUpload(localPath, path, type, new WKUploader.IUploadBack() {
                        @Override
                        public void onSuccess(String url) {
                           // The raw url is stored for saving, while the preview uses the display
                           // form from WKApiConfig.getShowUrl.
                           uploadUrl = url;
                           final String remoteUrl = WKApiConfig.getShowUrl(url);
                            GlideUtils.getInstance().showImg(CreateFindActivity.this,remoteUrl,wkVBinding.addImageIV);
                        }

                        // On upload error, uploadUrl and the preview stay as they were.
                        @Override
                        public void onError() {

                        }
                    });
                }
            }
        });
    }

    /**
     * The empty body means menu providers passed here are not registered for this activity.
     */
    @Override
    public void addMenuProvider(MenuProvider provider, LifecycleOwner owner, Lifecycle.State state) {
    }
}
