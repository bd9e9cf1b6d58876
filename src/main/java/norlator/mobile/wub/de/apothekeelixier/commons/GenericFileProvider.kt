/*
 * Turns a File into a Uri that can be handed to other apps: a plain file URI up to API 21, and a
 * FileProvider content URI with a fixed authority after that.
 */
package norlator.mobile.wub.de.apothekeelixier.commons

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

class GenericFileProvider : FileProvider() {

    companion object {
        @JvmStatic
        fun createUri(file: File, context:Context) : Uri {
            return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
                Uri.fromFile(file)
            else
                FileProvider.getUriForFile(context, "com.example.pharmacy.fileprovider", file)
        }
    }
}
