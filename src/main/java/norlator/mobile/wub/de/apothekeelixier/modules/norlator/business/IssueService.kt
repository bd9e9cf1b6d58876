package norlator.mobile.wub.de.apothekeelixier.modules.norlator.business

import io.reactivex.Single
import okhttp3.ResponseBody
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Streaming

/** The magazine kiosk's issues on the server. */
interface IssueService {

    /** The issues on offer, newest first (issueId, format, resolution). */
    @GET("issues")
    fun getIssues(): Single<List<IssueDescriptor>>

    /** The packed issue (gzipped tar of its manifest issue.json, pictures and audio). */
    @Streaming
    @GET("issues/{issueId}/tgz")
    fun getIssueFile(@Path("issueId") issueId: String): Call<ResponseBody>
}
