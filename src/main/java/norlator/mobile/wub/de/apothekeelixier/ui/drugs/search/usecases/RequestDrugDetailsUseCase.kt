package norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.usecases

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.endpoints.DrugService

/**
 * A new, unsaved drug item for a PZN with the drug and its details from the server, delivered on the main thread.
 */
class RequestDrugDetailsUseCase(private val drugService: DrugService) {

    fun start(pzn: String): Single<Item> =
        drugService.getDrug(pzn)
            .map { drug -> Item().apply { setDrug(drug) } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}
