package norlator.mobile.wub.de.apothekeelixier.modules.drug.endpoints

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * The server's drug data: a drug with its details, by PZN.
 */
interface DrugService {

    @GET("drugs/{pzn}")
    fun getDrug(@Path("pzn") pzn: String?): Single<Drug>
}
