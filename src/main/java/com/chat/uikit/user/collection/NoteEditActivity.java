/*
 * Edits the text of one note, which is held as the "content" field of the entity's JSON payload.
 * The entity arrives as the "entity" intent extra and is read in initPresenter. initView shows its
 * content and records it as originalContent. The save button in the title bar appears only while
 * the text differs from that original and is not empty. Saving writes the text back into the
 * payload and sends it with collectionsEdit; on success it fires note_refresh so the notes tab
 * updates the row, then closes the screen.
 */
package com.chat.uikit.user.collection;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActNoteEditLayoutBinding;

import org.json.JSONObject;

public class NoteEditActivity extends WKBaseActivity<ActNoteEditLayoutBinding> {
    private CollectionEntity entity;
    private String originalContent;
    private TextView titleTv;

    @Override
    protected ActNoteEditLayoutBinding getViewBinding() {
        return ActNoteEditLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initPresenter() {
        entity = (CollectionEntity) getIntent().getSerializableExtra("entity");
    }

    @Override
    protected void setTitle(TextView titleTv) {
        this.titleTv = titleTv;
        titleTv.setText(R.string.note_edit_title);
    }

    @Override
    protected void initView() {
        // Without an entity or payload, or with a payload that does not parse, the field stays
        // empty and originalContent stays null.
        if (entity != null && entity.payload != null) {
            try {
                JSONObject jsonObject = new JSONObject(entity.payload);
                String content = jsonObject.optString("content");
                originalContent = content;
                wkVBinding.contentEt.setText(content);
                // Places the cursor after the existing text.
                wkVBinding.contentEt.setSelection(content.length());
                wkVBinding.contentEt.requestFocus();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void rightButtonClick() {
        saveNote();
    }

    @Override
    protected String getRightBtnText(Button rightBtn) {
        return getString(R.string.save);
    }

    private void saveNote() {
        if (entity == null) {
            return;
        }
        String text = wkVBinding.contentEt.getText().toString();
        // Unchanged text closes the screen without a request.
        if (text.equals(originalContent)) {
            // No change
            finish();
            return;
        }
        showTitleRightLoading();
        try {
            // Only the "content" key is replaced; any other fields of the payload are kept.
            JSONObject jsonObject = new JSONObject(entity.payload);
                jsonObject.put("content", text);
                entity.payload = jsonObject.toString();
                CollectionModel.getInstance().collectionsEdit(entity.unique_key, jsonObject.toString(), (code, msg) -> {
                    hideTitleRightLoading();
                    if (200 == code) {
                        WKToastUtils.getInstance().showToast(getString(R.string.save_success));
                        entity.payload = jsonObject.toString();
                        // note_refresh matches on unique_key, so the notes list replaces the
                        // existing row instead of adding another.
                        EndpointManager.getInstance().invoke("note_refresh", entity);
                        finish();
                    } else {
                        WKToastUtils.getInstance().showToast(msg);
                    }
                });

        }catch (Exception e) {
            // A payload that fails to parse ends here: the loading indicator is cleared and
            // nothing is sent.
            hideTitleRightLoading();
            e.printStackTrace();
        }
    }

    @Override
    protected void initListener() {
        wkVBinding.contentEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // With original "abc", typing "abcd" shows the save button, and erasing back to
                // "abc" or to "" hides it again.
                if (!text.equals(originalContent) && !text.isEmpty()) {
                    showTitleRightView();
                } else {
                    hideTitleRightView();
                }
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
    }
}
