package norlator.mobile.wub.de.apothekeelixier.modules.norlator.business

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import retrofit2.http.GET

/** The magazine kiosk's issues on the server. */
interface IssueService {

    /** The issues on offer, newest first (issueId, format, resolution). */
    @GET("issues")
    fun getIssues(): Single<List<IssueDescriptor>>
}
