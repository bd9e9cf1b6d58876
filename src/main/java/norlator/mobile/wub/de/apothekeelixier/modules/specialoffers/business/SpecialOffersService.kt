package norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.business

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain.Offer
import retrofit2.http.GET
import retrofit2.http.Path

/** The pharmacy's special offers on the server. */
interface SpecialOffersService {

    /** The offers of the pharmacy (empty when it has switched them off); 404 for an unknown customer number. */
    @GET("pharmacies/{customerNumber}/offers")
    fun getOffers(@Path("customerNumber") customerNumber: String): Single<List<Offer>>
}
