/*
 * Runs in two steps on WKBaseActivity's hooks. initData loads the image into the crop view, or
 * closes the screen when that fails. The title bar's right button, labelled through
 * getRightBtnText, calls rightButtonClick. That method takes the cropped bitmap, writes it under
 * files/crop and returns its path as the result.
 */
package com.chat.base.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Button;

import com.chat.base.R;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.databinding.ActCutImgLayoutBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Crops an image to a fixed aspect ratio. Extras: "path" (the image), "aspectRatioX" and
 * "aspectRatioY"; the result carries "path", a JPEG of the cropped part in the app's files.
 */
public class WKCropImageActivity extends WKBaseActivity<ActCutImgLayoutBinding> {
    @Override
    protected ActCutImgLayoutBinding getViewBinding() {
        return ActCutImgLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected String getRightBtnText(Button rightBtn) {
        return getString(R.string.crop_image_done);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        // A missing or empty path and a file that cannot be decoded both give null, and both close
        // the screen with a toast.
        Bitmap bitmap = TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            showToast(R.string.crop_image_failed);
            finish();
            return;
        }
        // A missing aspect extra is passed as 0 for that side.
        wkVBinding.cropImageView.setAspectRatio(intent.getIntExtra("aspectRatioX", 0), intent.getIntExtra("aspectRatioY", 0));
        wkVBinding.cropImageView.setImageBitmap(bitmap);
    }

    @Override
    protected void rightButtonClick() {
        Bitmap cropped = wkVBinding.cropImageView.getCroppedImage();
        File dir = new File(getFilesDir(), "crop");
        File out = new File(dir, System.currentTimeMillis() + ".jpg");
        // The folder is created only when it is absent, and a failed mkdirs stops the save just as
        // a null crop does.
        if (cropped == null || (!dir.isDirectory() && !dir.mkdirs())) {
            showToast(R.string.crop_image_failed);
            return;
        }
        try (OutputStream stream = new FileOutputStream(out)) {
            // Written at JPEG quality 90, and try-with-resources closes the stream even when
            // compress throws.
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (Exception e) {
            showToast(R.string.crop_image_failed);
            return;
        }
        // RESULT_OK is set only here, after the file has been fully written.
        setResult(RESULT_OK, new Intent().putExtra("path", out.getAbsolutePath()));
        finish();
    }
}
