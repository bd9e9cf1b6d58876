package norlator.mobile.wub.de.apothekeelixier.persistence

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item

/**
 * The three text fields of an item (name, for whom, note), stored together in [Item.freetext] as JSON.
 * A stored text that is not such JSON is read as the name alone.
 */
data class FreetextParser(@SerializedName("name") val name: String?,
                          @SerializedName("forWhom") val forWhom: String?,
                          @SerializedName("note") val freeText: String?) {

    fun title(): String? = name?.takeIf { it.isNotBlank() }

    fun description(): String? = freeText?.takeIf { it.isNotBlank() }

    /** The stored form; empty when all three fields are blank. */
    fun serialize(): String =
        if (name.isNullOrBlank() && forWhom.isNullOrBlank() && freeText.isNullOrBlank()) ""
        else gson.toJson(this)

    companion object {
        private val gson = Gson()

        fun convert(freetext: String?): FreetextParser {
            if (freetext.isNullOrBlank()) {
                return FreetextParser("", "", "")
            }
            val parsed = try {
                gson.fromJson(freetext, FreetextParser::class.java)
            } catch (e: JsonParseException) {
                null
            }
            return parsed?.run { FreetextParser(name.orEmpty(), forWhom.orEmpty(), freeText.orEmpty()) }
                ?: FreetextParser(freetext, "", "")
        }

        fun of(item: Item): FreetextParser = convert(item.freetext)
    }
}
