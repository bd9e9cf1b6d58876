package norlator.mobile.wub.de.apothekeelixier.modules.preorder.endpoints

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PreorderBranches
import retrofit2.http.GET
import retrofit2.http.Path

/** The server's preorder data of a pharmacy. */
interface PreorderService {

    @GET("pharmacies/{customerNumber}/preorder/branches")
    fun getBranches(@Path("customerNumber") customerNumber: String): Single<PreorderBranches>
}
