package norlator.mobile.wub.de.apothekeelixier.modules.magazines.business

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.magazines.domain.MagazinesPage
import retrofit2.http.GET
import retrofit2.http.Path

/** The pharmacy's printed magazines on the server. */
interface MagazinesService {

    /** The magazine page of the pharmacy; 404 for an unknown customer number. */
    @GET("pharmacies/{customerNumber}/magazines")
    fun getMagazinesPage(@Path("customerNumber") customerNumber: String): Single<MagazinesPage>
}
