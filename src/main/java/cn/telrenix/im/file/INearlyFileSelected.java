package cn.telrenix.im.file;

import cn.telrenix.im.file.entity.NearlyFile;

/** A row of ChooseFileAdapter was ticked or unticked. */
public interface INearlyFileSelected {
    void onChange(NearlyFile nearlyFile);
}
