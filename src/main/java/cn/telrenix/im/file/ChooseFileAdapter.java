/*
 * Binds each NearlyFile row with a checkbox, its type, its name and a readable size. The adapter
 * keeps its own set of checked paths so that recycled rows show the right state. Each user toggle
 * is reported to the INearlyFileSelected callback, which ChooseFileActivity uses to flip its own
 * selection.
 */
package cn.telrenix.im.file;

import android.widget.CheckBox;
import android.widget.TextView;

import cn.telrenix.im.file.entity.NearlyFile;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.utils.WKFileUtils;

import java.util.HashSet;
import java.util.Set;

public class ChooseFileAdapter extends BaseQuickAdapter<NearlyFile, BaseViewHolder> {
    private final INearlyFileSelected nearlyFileSelected;
    /**
     * Row check state is kept by path, because recycled row views cannot hold it.
     */
    private final Set<String> checkedPaths = new HashSet<>();

    public ChooseFileAdapter(INearlyFileSelected nearlyFileSelected) {
        super(R.layout.item_choose_file);
        this.nearlyFileSelected = nearlyFileSelected;
    }


    @Override
    protected void convert(BaseViewHolder baseViewHolder, NearlyFile itemEntity) {
        CheckBox checkBox = baseViewHolder.findView(R.id.checkBox);
        // A recycled row shows this item's own state; the old listener is dropped first so that
        // setChecked does not toggle the item the row showed before.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checkedPaths.contains(itemEntity.path));
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) checkedPaths.add(itemEntity.path);
            else checkedPaths.remove(itemEntity.path);
            if (nearlyFileSelected != null) {
                nearlyFileSelected.onChange(itemEntity);
            }
        });
        TextView typeText = baseViewHolder.findView(R.id.typeTv);
        typeText.setText(itemEntity.fileType);
        TextView nameText = baseViewHolder.getView(R.id.nameTv);
        nameText.setText(itemEntity.fileName);
        TextView sizeText = baseViewHolder.getView(R.id.sizeTv);

        // fileSize is shown through readableFileSize, so a size that failed to parse is shown as a
        // zero size.
        sizeText.setText(WKFileUtils.readableFileSize(itemEntity.fileSize));
    }
}
