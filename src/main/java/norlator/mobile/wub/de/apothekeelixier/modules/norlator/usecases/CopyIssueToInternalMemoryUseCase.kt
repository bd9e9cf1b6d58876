/*
 * Copies a content uri into a file as a Single; start is the same copy with applySchedulers
 * applied.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.norlator.usecases

import android.app.Application
import android.net.Uri
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import java.io.File
import java.io.FileNotFoundException
import javax.inject.Inject

/** Copies a packed issue picked on the device (a content uri) into the app's storage. */
class CopyIssueToInternalMemoryUseCase @Inject constructor(private val application: Application) {

    /**
     * Runs the copy on whichever thread subscribes, and overwrites target.
     */
    fun unscheduledStream(target: File, source: Uri): Single<File> = Single.fromCallable {
        // A null stream from the resolver becomes FileNotFoundException naming the uri.
        val input = application.contentResolver.openInputStream(source) ?: throw FileNotFoundException(source.toString())
        input.use { stream -> target.outputStream().use { stream.copyTo(it) } }
        target
    }

    fun start(target: File, source: Uri): Single<File> = unscheduledStream(target, source).applySchedulers()
}
