package norlator.mobile.wub.de.apothekeelixier.modules.photo.business

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import norlator.mobile.wub.de.apothekeelixier.business.photo.ImagePaths
import norlator.mobile.wub.de.apothekeelixier.commons.GenericFileProvider
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Takes a photo with the camera app or picks one from the gallery, on behalf of [fragment], and
 * keeps the picture as a file of [ImagePaths].
 */
class PhotoManager(private val fragment: Fragment) {

    private val imageFolder: File get() = ImagePaths.init(fragment.requireContext())

    /** Starts the camera app writing into a new file, which is returned (its path is kept by the caller). */
    fun dispatchTakePictureIntent(requestCode: Int): File {
        val file = File(imageFolder, newFileName())
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, GenericFileProvider.createUri(file, fragment.requireContext()))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        fragment.startActivityForResult(intent, requestCode)
        return file
    }

    /** Starts the gallery to pick a picture. */
    fun dispatchGalleryIntent(requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        fragment.startActivityForResult(intent, requestCode)
    }

    /** The camera wrote into [file]. */
    fun handlePhotoResult(data: Intent?, file: File): File = file

    /** Copies the picked picture into the image folder; null when it cannot be read. */
    fun handleGalleryResult(data: Intent?): File? {
        val uri: Uri = data?.data ?: return null
        val file = File(imageFolder, newFileName())
        return try {
            val input = fragment.requireContext().contentResolver.openInputStream(uri) ?: return null
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            file
        } catch (e: IOException) {
            file.delete()
            null
        } catch (e: SecurityException) {
            null
        }
    }

    private fun newFileName(): String =
        "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.GERMAN).format(Date()) + ".jpg"
}
