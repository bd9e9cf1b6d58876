package norlator.mobile.wub.de.apothekeelixier.modules.preorder.endpoints

import io.reactivex.Completable
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PreorderBranches
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Reservation
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The server's preorder data of a pharmacy. */
interface PreorderService {

    @GET("pharmacies/{customerNumber}/preorder/branches")
    fun getBranches(@Path("customerNumber") customerNumber: String): Single<PreorderBranches>

    /** Sends a reservation; a refused one answers with an error body (OrderErrorResponse). */
    @POST("pharmacies/{customerNumber}/preorders")
    fun sendReservation(@Path("customerNumber") customerNumber: String, @Body reservation: Reservation): Completable
}
