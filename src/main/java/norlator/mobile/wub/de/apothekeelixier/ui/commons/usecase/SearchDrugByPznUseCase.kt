package norlator.mobile.wub.de.apothekeelixier.ui.commons.usecase

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.endpoints.DrugService

/** The drug of a PZN with its details from the server. */
class SearchDrugByPznUseCase(private val drugService: DrugService) : IoMainSingle<Drug, String> {

    override fun unscheduledStream(param: String): Single<Drug> = drugService.getDrug(param)
}
