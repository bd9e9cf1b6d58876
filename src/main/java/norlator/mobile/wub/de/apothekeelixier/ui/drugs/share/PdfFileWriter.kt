package norlator.mobile.wub.de.apothekeelixier.ui.drugs.share

import android.print.pdf.PrintedPdfDocument
import norlator.mobile.wub.de.apothekeelixier.App
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Callable

/**
 * Writes the document into the app's cache directory (the root of the file provider's shared files)
 * and closes it. An earlier file of the same name is replaced.
 */
class PdfFileWriter(private val fileName: String, private val document: PrintedPdfDocument) : Callable<File> {

    override fun call(): File {
        val file = File(App.instance().cacheDir, fileName)
        try {
            FileOutputStream(file).use { document.writeTo(it) }
        } finally {
            document.close()
        }
        return file
    }
}
