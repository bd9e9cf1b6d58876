/*
 * Retrofit interface for a pharmacy's services; the customer number fills the path segment, and
 * the Single emits the parsed list once.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices.model.ServiceItem
import retrofit2.http.GET
import retrofit2.http.Path

/** The server's service catalogue of a pharmacy. */
interface PharmacyServicesService {

    @GET("pharmacies/{customerNumber}/services")
    fun getServices(@Path("customerNumber") customerNumber: String): Single<List<ServiceItem>>
}
