package norlator.mobile.wub.de.apothekeelixier.ui.ar.merge

import io.reactivex.Completable
import norlator.mobile.wub.de.apothekeelixier.modules.drug.business.DrugManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.leaflets.business.LeafletsHistoryManager

/**
 * Loads the drug of a scanned PZN, saves it and puts it first among the recent leaflets, which
 * the leaflet screen then opens. Fails when the server does not know the PZN.
 */
class NavigateToLeafletUseCase(
    private val drugManager: DrugManager,
    private val leafletsHistoryManager: LeafletsHistoryManager
) {

    fun navigate(pzn: String): Completable =
        drugManager.getDrug(pzn)
            .flatMap { drug -> drugManager.updateItem(Item().apply { setDrug(drug) }) }
            .flatMapCompletable { item -> leafletsHistoryManager.save(item).doOnComplete { leafletsHistoryManager.markOpened(item) } }
}
