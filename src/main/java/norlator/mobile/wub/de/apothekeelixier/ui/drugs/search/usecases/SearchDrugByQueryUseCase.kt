package norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.usecases

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.endpoints.DrugService

/**
 * Drugs whose name or PZN match the text, fetched on io and delivered on the main thread.
 */
class SearchDrugByQueryUseCase(private val drugService: DrugService) {

    fun start(query: String): Single<List<Drug>> =
        drugService.searchDrugs(query)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}
