/*
 * Turns all loaded favourite items into a shareable PDF. The items are passed to
 * PdfCreationManager without filtering, and the document is written to a file named after the drug
 * planner string. That file is then wrapped in a content URI inside an ACTION_SEND intent.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.share

import android.content.Context
import android.content.Intent
import android.print.pdf.PrintedPdfDocument

import norlator.mobile.wub.de.apothekeelixier.commons.GenericFileProvider
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.LoadFavouriteItemsUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.pdf.PdfCreationManager

import io.reactivex.Single

import java.io.File

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class PdfShareController(
    private val context: Context,
    private val loadFavouriteItemsUseCase: LoadFavouriteItemsUseCase,
    private val pdfCreationManager: PdfCreationManager
) {

    private val fileName by lazy {
        "${context.getString(R.string.drug_planner)}.pdf"
    }

    fun shareFavouriteDrugs(): Single<Intent> = loadFavouriteItemsUseCase.execute()
        .flatMap { items -> pdfCreationManager.createPdf(items.map { it.item }) }
        .flatMap { writePdfFileAsync(it, fileName) }
        .map { createShareIntent(it) }


    /**
     * The read-URI flag lets the receiving app open the file through the URI from
     * GenericFileProvider.
     */
    private fun createShareIntent(file: File): Intent = Intent()
        .setAction(Intent.ACTION_SEND)
        .setType("application/pdf")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .putExtra(Intent.EXTRA_STREAM, GenericFileProvider.createUri(file, context))


    /**
     * fromCallable defers PdfFileWriter's work until the Single is subscribed, which places it
     * after PDF creation in the chain.
     */
    private fun writePdfFileAsync(document: PrintedPdfDocument, fileName: String): Single<File> =
        Single.fromCallable(PdfFileWriter(fileName, document))

}
