package norlator.mobile.wub.de.apothekeelixier.modules.drug.endpoints

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The server's drug data: drugs found by a text, and a drug with its details by PZN.
 */
interface DrugService {

    @GET("drugs")
    fun searchDrugs(@Query("query") query: String): Single<List<Drug>>

    @GET("drugs/{pzn}")
    fun getDrug(@Path("pzn") pzn: String?): Single<Drug>
}
