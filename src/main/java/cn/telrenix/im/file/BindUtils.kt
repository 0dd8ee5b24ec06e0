/*
 * Picks a badge icon from a file-type string, sets it on the image view and stores the same type
 * as the frame's content description.
 */
package cn.telrenix.im.file

import android.widget.FrameLayout
import android.widget.ImageView

/** The file-type badge of a file row: one icon per family of extensions (see WKFileUtils.getFileTypeFromName). */
class BindUtils {
    companion object {
        fun bindFileTypeView(fileType: String?, fry: FrameLayout, iv: ImageView) {
            // Matching is exact and case-sensitive, so "PDF", an unlisted type or a null type all
            // fall to the generic icon.
            val icon = when (fileType) {
                "pdf" -> R.mipmap.file_type_pdf
                "doc", "docx", "wps" -> R.mipmap.file_type_word
                "xls", "xlsx", "csv" -> R.mipmap.file_type_excel
                "ppt", "pptx" -> R.mipmap.file_type_ppt
                "zip", "rar", "7z", "tar", "gz" -> R.mipmap.file_type_zip
                "txt", "log", "md" -> R.mipmap.file_type_txt
                else -> R.mipmap.file_type_other
            }
            iv.setImageResource(icon)
            // A null type clears the frame's description.
            fry.contentDescription = fileType
        }
    }
}
