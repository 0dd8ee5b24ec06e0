package me.rosuh.filepicker.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidFilePicker (me.rosuh:AndroidFilePicker), which no registry here serves: only the member
 * ChooseFileActivity calls. This project has no such picker screen, so nothing is ever picked through it and
 * obtainData gives the (empty) list of paths picked.
 */
public final class FilePickerManager {
    private static final List<String> picked = new ArrayList<>();

    private FilePickerManager() {
    }

    /** The paths of the files picked last; a list of the caller's own. */
    public static List<String> obtainData() {
        return new ArrayList<>(picked);
    }
}
