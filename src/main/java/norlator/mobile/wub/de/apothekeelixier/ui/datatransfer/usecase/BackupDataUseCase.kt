/*
 * Writes a backup in two layers: unscheduledStream opens the document and hands its stream to
 * DataBackuper.backup, and start adds the app's schedulers. Nothing is opened or written until the
 * Completable is subscribed.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer.usecase

import android.app.Application
import android.net.Uri
import io.reactivex.Completable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.persistence.DataBackuper
import java.io.IOException
import javax.inject.Inject

/** Writes the user's data, encrypted with the password, into the document at the uri. */
class BackupDataUseCase @Inject constructor(
    private val application: Application,
    private val dataBackuper: DataBackuper
) {

    fun unscheduledStream(password: String, uri: Uri): Completable = Completable.fromAction {
        // Mode "wt" truncates the document, so a shorter backup leaves none of an older file's
        // bytes behind. A null stream becomes an IOException, which reaches the subscriber as an
        // error.
        val output = application.contentResolver.openOutputStream(uri, "wt") ?: throw IOException("Cannot write $uri")
        // use closes the stream whether backup returns or throws.
        output.use { dataBackuper.backup(password, it) }
    }

    fun start(password: String, uri: Uri): Completable = unscheduledStream(password, uri).applySchedulers()
}
