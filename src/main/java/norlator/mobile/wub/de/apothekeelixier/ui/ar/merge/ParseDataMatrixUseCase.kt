/*
 * The XML is parsed synchronously inside the Single into a list of entries. Each entry is then
 * loaded one after another, and the loaded items are merged into a FoundMedicationPlanItems. A
 * malformed document fails the Single before any request is made. Only HTTP errors for single PZNs
 * are absorbed; any other failure ends the whole parse.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.ar.merge

import android.util.Xml
import io.reactivex.Observable
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle
import norlator.mobile.wub.de.apothekeelixier.modules.ar.models.FoundMedicationPlanItems
import norlator.mobile.wub.de.apothekeelixier.modules.drug.endpoints.DrugService
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser
import norlator.mobile.wub.de.apothekeelixier.utils.retrofit.NoInternetException
import org.xmlpull.v1.XmlPullParser
import retrofit2.HttpException
import java.io.IOException
import java.io.StringReader

/**
 * Reads the German medication plan (the XML in its DataMatrix code): each medication (`M`) with a
 * PZN (`p`) becomes a drug item loaded from the server, one without a PZN but with a trade name
 * (`a`) a note item; dosage (`m`, `d`, `v`, `h`, `t`), hint (`i`) and reason (`r`) become the
 * item's note. PZNs the server does not know are counted. Without a connection the Single fails
 * with [NoInternetException].
 */
class ParseDataMatrixUseCase(private val drugService: DrugService) : IoMainSingle<FoundMedicationPlanItems, String> {

    /**
     * At least one of pzn and name is non-null, because parse adds an entry only then. The note
     * may be empty.
     */
    private class Entry(val pzn: String?, val name: String?, val note: String)

    /**
     * A null item marks a PZN the server rejected with an HTTP error; it is counted, not shown.
     */
    private class Loaded(val item: Item?)

    /**
     * concatMapSingle sends one drug request at a time and keeps the plan's order. Items already
     * loaded are lost if a later request fails. The items are folded through ItemMerger from an
     * empty list, and the nulls are counted as unknown PZNs.
     */
    override fun unscheduledStream(param: String): Single<FoundMedicationPlanItems> =
        Single.fromCallable { parse(param) }
            .flatMap { entries ->
                Observable.fromIterable(entries)
                    .concatMapSingle { load(it) }
                    .toList()
            }
            .map { loaded ->
                FoundMedicationPlanItems(
                    loaded.mapNotNull { it.item }.fold(emptyList(), ItemMerger()),
                    loaded.count { it.item == null }
                )
            }

    private fun load(entry: Entry): Single<Loaded> {
        val pzn = entry.pzn
        return if (pzn == null) {
            // The item has no drug: the trade name goes first, then an empty second field, then
            // the note.
            Single.just(Loaded(Item(FreetextParser(entry.name, "", entry.note).serialize())))
        } else {
            // An HttpException (such as an unknown PZN) becomes Loaded(null). An IOException is
            // rethrown as NoInternetException. Any other error passes through unchanged.
            drugService.getDrug(pzn)
                .map { drug ->
                    Loaded(Item().apply {
                        setDrug(drug)
                        // The drug supplies the name, so the free text carries only the note.
                        freetext = FreetextParser("", "", entry.note).serialize()
                    })
                }
                .onErrorResumeNext { error: Throwable ->
                    when (error) {
                        is HttpException -> Single.just(Loaded(null))
                        is IOException -> Single.error(NoInternetException(error))
                        else -> Single.error(error)
                    }
                }
        }
    }

    private fun parse(xml: String): List<Entry> {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        val entries = mutableListOf<Entry>()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "M") {
                // A blank attribute counts as missing, so p="" with a trade name still gives a
                // note item.
                val pzn = parser.getAttributeValue(null, "p")?.takeIf { it.isNotBlank() }
                val name = parser.getAttributeValue(null, "a")?.takeIf { it.isNotBlank() }
                // An M element with neither a PZN nor a trade name is skipped.
                if (pzn != null || name != null) {
                    // noteOf reads the attributes of the current start tag, so it must run before
                    // parser.next moves on.
                    entries.add(Entry(pzn, name, noteOf(parser)))
                }
            }
            event = parser.next()
        }
        return entries
    }

    private fun noteOf(parser: XmlPullParser): String {
        // The dosage is read in the order m, d, v, h, with a missing value read as "0". For
        // example, m="1" h="1" gives "1-0-0-1". If all four are zero or missing there is no dosage
        // text, and t, when present, replaces the dosage text.
        val dosage = listOf("m", "d", "v", "h").map { parser.getAttributeValue(null, it) ?: "0" }
        val dosageText = parser.getAttributeValue(null, "t")
            ?: dosage.takeIf { values -> values.any { it != "0" } }?.joinToString("-")
        // The parts that are present and not blank are joined by line breaks. For example, m="1"
        // and i="with food" give "1-0-0-0\nwith food". An M with none of these gives an empty
        // note.
        return listOfNotNull(
            dosageText,
            parser.getAttributeValue(null, "i"),
            parser.getAttributeValue(null, "r")
        ).filter { it.isNotBlank() }.joinToString("\n")
    }
}
