/*
 * Holds the ingredients, states, leaflets, dosage images and package family of one drug, keyed by
 * PZN. Every field except the PZN is stored as a JSON column through GsonPersister. The has… flags
 * read only these fields and tell screens which sections to show. hasMetaData joins five of them
 * into one answer.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local

import android.os.Parcelable
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import kotlinx.android.parcel.Parcelize
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.api.ProductLeaflet
import norlator.mobile.wub.de.apothekeelixier.persistence.GsonPersister

/**
 * Leaflet and metadata of a drug, stored by PZN; the nested values are kept as JSON columns.
 */
@DatabaseTable(tableName = DrugDetails.TABLE_NAME)
@Parcelize
data class DrugDetails(@DatabaseField(id = true, columnName = COLUMN_PZN)
                       var pzn: String? = null,

                       @DatabaseField(persisterClass = GsonPersister::class)
                       var sellingState: SellingState? = null,

                       @DatabaseField(persisterClass = GsonPersister::class)
                       var distributionState: DistributionState? = null,

                       @DatabaseField(persisterClass = GsonPersister::class)
                       var vendor: List<String> = emptyList(),

                       @DatabaseField(persisterClass = GsonPersister::class)
                       var activeIngredients: List<Ingredient> = emptyList(),

                       @DatabaseField(persisterClass = GsonPersister::class)
                       var otherIngredients: List<Ingredient> = emptyList(),

                       @DatabaseField(persisterClass = GsonPersister::class)
                       var dosageForm: DosageForm? = null,

                       @DatabaseField(persisterClass = GsonPersister::class)
                       var dosageFormImages: List<DosageFormImageInfo>? = null,

                       @DatabaseField(persisterClass = GsonPersister::class)
                       var productLeaflet: List<ProductLeaflet>? = null,

                       @DatabaseField(persisterClass = GsonPersister::class)
                       var productFams: List<ProductFam> = emptyList()) : Parcelable {

    // True only for distribution state id 1. A null state or any other id counts as not in
    // distribution.
    val isInDistribution: Boolean
        get() = distributionState?.id == DistributionState.IN_DISTRIBUTION

    // Needs at least two entries in productFams; an empty list or a single package gives false.
    val hasMultiplePackages: Boolean
        get() = productFams.size > 1

    // A null list and an empty list both count as no leaflet.
    val hasProductLeaflet: Boolean
        get() = !productLeaflet.isNullOrEmpty()

    val hasDistributionState: Boolean
        get() = distributionState != null

    // Checks only that the list has entries, not that any of them carries images or measures.
    val hasDosageInfo: Boolean
        get() = !dosageFormImages.isNullOrEmpty()

    val hasVendorInfo: Boolean
        get() = vendor.isNotEmpty()

    val hasSellingState: Boolean
        get() = sellingState != null

    // An ingredient counts only when its name is not blank; for example [Ingredient(null, "5 mg")]
    // gives false.
    val hasActiveIngredients: Boolean
        get() = activeIngredients.any { it.hasInfo }

    val hasOtherIngredients: Boolean
        get() = otherIngredients.any { it.hasInfo }

    // A null dosage form, a null name and a blank name all give false.
    val hasDosage: Boolean
        get() = !dosageForm?.name.isNullOrBlank()

    // Any one of the five flags is enough. Leaflets, distribution state, dosage images and
    // packages do not count here.
    val hasMetaData: Boolean
        get() = hasVendorInfo || hasSellingState || hasActiveIngredients || hasOtherIngredients || hasDosage

    /** Selling state: id 3 is prescription only, id 4 a narcotic. */
    @Parcelize
    data class SellingState(val id: Int = 0, val title: String? = null) : Parcelable

    /** Distribution state: id 1 in distribution, 2 discontinued, 3 withdrawn. */
    @Parcelize
    data class DistributionState(val id: Int = 0) : Parcelable {
        companion object {
            /**
             * Compared with DistributionState.id in isInDistribution.
             */
            const val IN_DISTRIBUTION = 1
        }
    }

    // Only the name decides hasInfo; an amount without a name is ignored.
    @Parcelize
    data class Ingredient(val name: String? = null, val amount: String? = null) : Parcelable {
        val hasInfo: Boolean
            get() = !name.isNullOrBlank()
    }

    @Parcelize
    data class DosageForm(val name: String? = null) : Parcelable

    /** One package of the product family, with its own PZN. */
    @Parcelize
    data class ProductFam(val pzn: String? = null) : Parcelable

    // The table and id annotations above read these constants, so changing them also changes the
    // stored table or column name.
    companion object {
        const val TABLE_NAME = "drug_details"
        const val COLUMN_PZN = "pzn"
    }
}
