package norlator.mobile.wub.de.apothekeelixier.ui.drugs.items

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle
import norlator.mobile.wub.de.apothekeelixier.modules.drug.business.DrugManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item

/** Loads the drug of a stored drug item from the server again and saves the item with it. */
class ReloadDrugItemFromNetworkUseCase(private val drugManager: DrugManager) : IoMainSingle<Item, Item> {

    override fun unscheduledStream(param: Item): Single<Item> =
        drugManager.getDrug(param.drug!!.pzn)
            .flatMap { drug ->
                param.setDrug(drug)
                drugManager.updateItem(param)
            }
}
