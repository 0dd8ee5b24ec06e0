package cn.telrenix.im.file;

import android.widget.CheckBox;
import android.widget.TextView;

import cn.telrenix.im.file.entity.NearlyFile;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.utils.WKFileUtils;

/**
 * Rows for recent files, each with a checkbox. Every toggle reports the row's item to the
 * selection callback.
 */
public class ChooseFileAdapter extends BaseQuickAdapter<NearlyFile, BaseViewHolder> {
    private final INearlyFileSelected nearlyFileSelected;

    public ChooseFileAdapter(INearlyFileSelected nearlyFileSelected) {
        super(R.layout.item_choose_file);
        this.nearlyFileSelected = nearlyFileSelected;
    }


    @Override
    protected void convert(BaseViewHolder baseViewHolder, NearlyFile itemEntity) {
        CheckBox checkBox = baseViewHolder.findView(R.id.checkBox);
        // The listener fires on both check and uncheck. The callback toggles by path rather than
        // reading isChecked.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (nearlyFileSelected != null) {
                nearlyFileSelected.onChange(itemEntity);
            }
        });
        TextView typeText = baseViewHolder.findView(R.id.typeTv);
        typeText.setText(itemEntity.fileType);
        TextView nameText = baseViewHolder.getView(R.id.nameTv);
        nameText.setText(itemEntity.fileName);
        TextView sizeText = baseViewHolder.getView(R.id.sizeTv);

        sizeText.setText(WKFileUtils.readableFileSize(itemEntity.fileSize));
    }
}
