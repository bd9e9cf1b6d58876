package norlator.mobile.wub.de.apothekeelixier.business.photo

import android.content.Context
import java.io.File

/** Where the photos the user takes or picks are kept: the folder "images" of the app's files. */
object ImagePaths {

    private const val FOLDER = "images"

    @Volatile
    private var directory: File? = null

    /** Fixes the folder; called with the app's context before photos are stored or read. */
    @JvmStatic
    fun init(context: Context): File =
        File(context.applicationContext.filesDir, FOLDER).also {
            it.mkdirs()
            directory = it
        }

    /** The full path of a photo file by its name. */
    @JvmStatic
    fun getImagePath(fileName: String): String =
        File(checkNotNull(directory) { "ImagePaths.init was not called" }, fileName).path
}
