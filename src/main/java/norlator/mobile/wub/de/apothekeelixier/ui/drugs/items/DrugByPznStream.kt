/*
 * Looks up a drug by the PZN of the given item's drug, returning the search use case's unscheduled
 * Single for that PZN.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.items

import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.commons.usecase.SearchDrugByPznUseCase
import io.reactivex.Single

class DrugByPznStream(private val searchDrugByPznUseCase: SearchDrugByPznUseCase) : IoMainSingle<Drug, Item> {
    override fun unscheduledStream(item: Item): Single<Drug> {
        // Both item.drug and its pzn must be set; if either is null, `!!` throws before any Single
        // is built.
        return searchDrugByPznUseCase.unscheduledStream(item.drug!!.pzn!!)
    }
}
