/*
 * Restores a backup in two layers: unscheduledStream opens the document and hands its stream to
 * DataBackuper.restore, and start adds the app's schedulers. Nothing is read until the Completable
 * is subscribed.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer.usecase

import android.app.Application
import android.net.Uri
import io.reactivex.Completable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.persistence.DataBackuper
import java.io.IOException
import javax.inject.Inject

/** Replaces the user's data by the backup in the document at the uri, decrypted with the password. */
class ImportDataUseCase @Inject constructor(
    private val application: Application,
    private val dataBackuper: DataBackuper
) {

    fun unscheduledStream(password: String, uri: Uri): Completable = Completable.fromAction {
        // When the resolver gives no stream, the IOException thrown here reaches the subscriber as
        // the Completable's error.
        val input = application.contentResolver.openInputStream(uri) ?: throw IOException("Cannot read $uri")
        // use closes the stream whether restore finishes or throws.
        input.use { dataBackuper.restore(password, it) }
    }

    fun start(password: String, uri: Uri): Completable = unscheduledStream(password, uri).applySchedulers()
}
