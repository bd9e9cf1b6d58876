/*
 * Builds an A4 PDF from drug items by filling a page layout with one view per item, rasterising
 * that layout to a bitmap and drawing the bitmap scaled and centred onto a PDF page. createPdf
 * does all the work inside a Single, so the synchronous Picasso image loads in bindItemView run on
 * whatever thread subscribes. Page 0 uses its own first-page layout, and later pages share one
 * layout. Pages are started and finished one after another on the same document, so rendering must
 * stay sequential.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.print.PrintAttributes
import android.print.pdf.PrintedPdfDocument
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.squareup.picasso.Picasso

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.getImageUrl
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser
import norlator.mobile.wub.de.apothekeelixier.ui.commons.toBitmap
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemTitleProvider

import io.reactivex.Single

import kotlin.math.min

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class PdfCreationManager(private val context: Context) {

    /**
     * The bitmap size in pixels comes from dimension resources, and drawScaledBitmap later fits
     * that bitmap to the real page canvas, so the two sizes need not match.
     */
    private val pageWidth by lazy { context.resources.getDimensionPixelOffset(R.dimen.pdf_width) }
    private val pageHeight by lazy { context.resources.getDimensionPixelOffset(R.dimen.pdf_height) }
    private val drugItemFormatter by lazy { ItemTitleProvider(context) }
    private val layoutInflater by lazy { LayoutInflater.from(context) }


    // The first page holds up to 6 items, every following page up to 8.
    fun createPdf(items: List<Item>): Single<PrintedPdfDocument> = Single.fromCallable {
        // Example with 20 items: page 0 gets 6, and the other 14 are chunked into 8 and 6 for
        // pages 1 and 2. An empty list still yields one empty first page.
        createDocument().apply {
            renderPage(this, items.take(6), 0)
            items.drop(6).chunked(8).forEachIndexed { index, items ->
                renderPage(this, items, index + 1)
            }
        }
    }

    private fun addItemViews(pageContainer: LinearLayout, items: List<Item>) {
        items.forEachIndexed { index, next ->
            val itemView = layoutInflater.inflate(R.layout.pdf_page_item, pageContainer, false)
            itemView.bindItemView(next)
            pageContainer.addView(itemView)
            // Separators go only between items, never after the last one, so 3 items get 2
            // separators.
            if (index < items.size - 1) {
                pageContainer.addView(layoutInflater.inflate(R.layout.pdf_page_separator, pageContainer, false))
            }
        }
    }

    private fun View.bindItemView(item: Item) {
        try {
            // Picasso's get() loads synchronously. A null bitmap or any exception falls back to
            // the pill icon.
            Picasso.get().load(item.getImageUrl()).get()?.let {
                this.findViewById<ImageView>(R.id.pdfPageItemImage).setImageBitmap(it)
            } ?: this.findViewById<ImageView>(R.id.pdfPageItemImage).setImageResource(R.drawable.ic_pills)
        } catch (e: Exception) {
            this.findViewById<ImageView>(R.id.pdfPageItemImage).setImageResource(R.drawable.ic_pills)
        }

        findViewById<TextView>(R.id.pdfPageItemTitle).text = drugItemFormatter.getItemTitle(item)
        findViewById<TextView>(R.id.pdfPageItemForWhom).text = FreetextParser.convert(item.freetext).forWhom

        // For items without a drug, the PZN, count and vendor views keep whatever text the layout
        // defines.
        item.drug?.let {
            findViewById<TextView>(R.id.pdfPageItemPzn).text = it.pzn?.let { pzn -> "PZN-$pzn" }
            findViewById<TextView>(R.id.pdfPageItemCount).text = context.getString(R.string.package_units, it.packageSize, it.packageUnit)
            findViewById<TextView>(R.id.pdfPageItemVendor).text = context.getString(R.string.drug_vendor, it.vendorName)
        }
    }

    private fun createDocument(): PrintedPdfDocument {
        val documentAttributes = PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4).setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build()

        return PrintedPdfDocument(context, documentAttributes)
    }

    private fun drawScaledBitmap(bitmap: Bitmap, page: PdfDocument.Page) {
        val from = Rect(0, 0, bitmap.width, bitmap.height)
        val scaleX = page.canvas.width.toFloat() / from.width()
        val scaleY = page.canvas.height.toFloat() / from.height()
        // Taking the smaller factor keeps the aspect ratio. For a 1000x2000 bitmap on a 500x800
        // canvas, scaleX is 0.5 and scaleY is 0.4, so the target is 400x800 with left 50, right
        // 450, top 0 and bottom 800.
        val scale = min(scaleX, scaleY)
        val left = page.canvas.width / 2f - (from.width() * scale / 2)
        val right = page.canvas.width / 2f + (from.width() * scale / 2)
        val top = page.canvas.height / 2f - (from.height() * scale / 2)
        val bottom = page.canvas.height / 2f + (from.height() * scale / 2)
        val to = RectF(left, top, right, bottom)

        page.canvas.drawBitmap(bitmap, from, to, null)
    }

    private fun renderPageBitmap(items: List<Item>, pageId: Int): Bitmap {
        // The layout is inflated without a parent, and toBitmap receives the resource dimensions
        // to size it.
        return layoutInflater.inflate(
                if (pageId == 0) R.layout.pdf_first_page_view else R.layout.pdf_page_view,
                null,
                false)
                .also { addItemViews(it.findViewById<LinearLayout>(R.id.pdfPageContainer), items) }
                .toBitmap(pageWidth, pageHeight)
    }


    private fun renderPage(document: PrintedPdfDocument, items: List<Item>, pageId: Int) {
        val bitmap: Bitmap = renderPageBitmap(items, pageId)
        // pageId doubles as the PDF page number. The page must be finished before the next
        // startPage call.
        val page: PdfDocument.Page = document.startPage(pageId)
        drawScaledBitmap(bitmap, page)
        document.finishPage(page)
    }

}
