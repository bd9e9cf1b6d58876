package norlator.mobile.wub.de.apothekeelixier.ui.legal

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

/** The server's legal texts of a pharmacy, as HTML. */
interface LegalTextService {

    @GET("pharmacies/{customerNumber}/content/{key}")
    fun getContent(@Path("customerNumber") customerNumber: String, @Path("key") key: String): Single<SimpleContent>
}

/** One legal text: its key and its HTML. */
data class SimpleContent(val key: String, val html: String)
