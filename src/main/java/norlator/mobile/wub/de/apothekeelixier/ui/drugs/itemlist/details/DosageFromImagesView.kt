/*
 * Shows a dosage form as a heading, a two-column image grid and a text list of size and weight
 * values. Assigning dosageFormImageInfo drives everything: its setter feeds the filtered images to
 * the adapter, sets the heading and rebuilds the dimensions block, reading views through the
 * memoizing findCachedView.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DosageFormImageInfo
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DosageImage
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugDimensions
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import java.text.DecimalFormat
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DosageFromImagesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Declared before the init block, so it is already built when setupImages attaches it. Each
     * DosageImage is bound through DosageImageHolder, which gets this view.
     */
    private val adapter = TypedViewHolderAdapter.Builder<DosageImage>()
        .addBinding(
            DosageImageHolder(
                R.layout.li_leaflet_dosages_image,
                DosageImage::class.java,
                this
            )
        )
        .build()

    init {
        val res = inflate(context, R.layout.li_leaflet_dosages, this)
        setupImages(res)
    }

    /**
     * The initializer stores NO_INFO without running the setter, so the views keep their layout
     * defaults until the first assignment. Only images whose hasImageInfo is true reach the grid.
     */
    var dosageFormImageInfo: DosageFormImageInfo = DosageFormImageInfo.NO_INFO
    set(value) {
        // set value to underlying property
        field = value
        // update
        adapter.setItems(value.images?.filter { it.hasImageInfo })
        (findCachedView(R.id.headingTitle) as AppCompatTextView).text = value.heading
        updateDimensions(value.dimension ?: DrugDimensions.NO_DIMENSIONS)
    }

    /**
     * With no dimensions, the old text stays in place, but the list and its title are hidden
     * together.
     */
    private fun updateDimensions(dimensions: DrugDimensions) {
        val textView = findCachedView(R.id.dimensionsList) as TextView
        if( dimensions.hasAnyDimensions ) {
            textView.text = buildDimensionsText(dimensions)
        }
        textView.setVisible(dimensions.hasAnyDimensions)
        (findCachedView(R.id.dimensionsTitle) as TextView).setVisible(dimensions.hasAnyDimensions)
    }

    /**
     * Non-positive values give an empty string, which buildDimensionsText drops. For example, 8.5
     * is inserted into the label as "8.5".
     */
    private fun formatMeasure(@StringRes labelRes: Int, value: Double) : String {
        return if( value > 0 ) {
            val formatted = decimalFormat.format(value)
            resources.getString(labelRes, formatted)
        } else {
            ""
        }
    }

    private fun formatWeight(@StringRes labelRes: Int, value: Long) : String {
        return if( value > 0 ) {
            val formatted = integerFormat.format(value)
            resources.getString(labelRes, formatted)
        } else {
            ""
        }
    }

    /**
     * Lines run diameter, height, width, length, weight. For example, diameter 8500 and weight
     * 2500 give 8.5 and 2 by integer division, while a weight of 800 truncates to 0 and is left
     * out.
     */
    private fun buildDimensionsText(dimensions: DrugDimensions): String {
        return listOf(
            formatMeasure(R.string.leaflet_measures_diamiter_format, milligramsToGramsExact(dimensions.diameter)),
            formatMeasure(R.string.leaflet_measures_height_format, milligramsToGramsExact(dimensions.height)),
            formatMeasure(R.string.leaflet_measures_width_format, milligramsToGramsExact(dimensions.width)),
            formatMeasure(R.string.leaflet_measures_length_format, milligramsToGramsExact(dimensions.length)),
            formatWeight(R.string.leaflet_measures_weight_format, milligramsToGrams(dimensions.weight))
        ).filterNot { it.isBlank() }.joinToString("\n", transform = { it })
    }

    private fun milligramsToGrams(value: Long) : Long = value / 1000
    private fun milligramsToGramsExact(value: Long) : Double = value / 1000.0

    private fun setupImages(itemView: View) {
        val dosagesContent = itemView.findViewById<FrameLayout>(R.id.dosagesContent)
        val dosagesImages = dosagesContent.findViewById<RecyclerView>(R.id.dosagesImages)
        // The layout must give this RecyclerView a GridLayoutManager, because the next line casts
        // to it to set two columns.
        dosagesImages.adapter = adapter
        (dosagesImages.layoutManager as GridLayoutManager).spanCount = 2
    }

    /**
     * Shared by all instances: ".##" keeps at most two fraction digits, and "#" prints whole
     * numbers only.
     */
    private companion object {
        val decimalFormat = DecimalFormat(".##")
        val integerFormat = DecimalFormat("#")
    }

    // Caches view lookups by id
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Only views that are found get stored, so a missing id is searched again on each call. Don't
     * call this during init, since viewCache's initializer runs afterwards and would reset the
     * map.
     */
    fun findCachedView(id: Int): View? {
        viewCache = viewCache ?: HashMap()
        return viewCache!![id] ?: findViewById<View>(id)?.also { viewCache!![id] = it }
    }
}
