package norlator.mobile.wub.de.apothekeelixier.modules.interaction.endpoints

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionResult
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The server's interaction check for a list of PZNs.
 */
interface InteractionService {

    @GET("interactions")
    fun getInteractions(@Query("pzn") pznCodes: List<String>): Single<InteractionResult>
}
