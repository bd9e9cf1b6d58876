/*
 * Stores one interaction check with ORMLite. The entry row holds the date, the name and the server
 * result, which GsonPersister stores in a single column. The drugs are InteractionItem rows that
 * point back to this entry. The derived flags read the result to tell which kind of finding, if
 * any, there is.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.persistence.GsonPersister
import java.util.Date

/**
 * One interaction check: its name, date, drugs and the last result from the server.
 */
@DatabaseTable(tableName = InteractionEntry.TABLE_NAME)
class InteractionEntry(@DatabaseField(columnName = COLUMN_DATE)
                       var date: Date? = null,

                       @DatabaseField(columnName = COLUMN_NAME)
                       var name: String = "",

                       items: List<Item> = emptyList()) {

    /**
     * Stays 0 until ORMLite inserts the row and writes the generated id back.
     * InteractionRepository.saveInteraction uses 0 to tell a new entry from a stored one.
     */
    @DatabaseField(generatedId = true, columnName = COLUMN_ID)
    var dbId: Long = 0

    /**
     * eager = true loads the items together with the entry.
     */
    @ForeignCollectionField(eager = true)
    var items: MutableCollection<InteractionItem> = ArrayList()

    @DatabaseField(columnName = COLUMN_INTERACTION, persisterClass = GsonPersister::class)
    var interaction: InteractionResult? = null

    /**
     * Inside init, items is the constructor's List<Item>, not the property. Each Item is wrapped
     * into an InteractionItem linked to this entry.
     */
    init {
        for (item in items) {
            addItem(item)
        }
    }

    fun addItem(item: Item) {
        items.add(InteractionItem(item = item, entry = this))
    }

    /**
     * One drug gives true, and so does none; two or more give false.
     */
    val notEnoughItemsForInteractions: Boolean
        get() = items.size < 2

    val hasSeverity1: Boolean
        get() = !interaction?.severity1.isNullOrEmpty()

    val hasSeverity2: Boolean
        get() = !interaction?.severity2.isNullOrEmpty()

    val hasDubleThreatments: Boolean
        get() = !interaction?.duplicateTreatments.isNullOrEmpty()

    /**
     * With two or more items and a null interaction, every has-flag is false, so this is true.
     */
    val noInteractionsFound: Boolean
        get() = !notEnoughItemsForInteractions && !hasSeverity1 && !hasSeverity2 && !hasDubleThreatments

    companion object {
        const val TABLE_NAME = "interaction_entries"
        const val COLUMN_ID = "_id"
        const val COLUMN_DATE = "date"
        const val COLUMN_NAME = "name"
        const val COLUMN_INTERACTION = "interaction"
    }
}
