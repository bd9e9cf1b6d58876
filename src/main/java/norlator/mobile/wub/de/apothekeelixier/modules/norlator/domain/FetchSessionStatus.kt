/*
 * Steps emitted by IssueLoader.fetch, in the order Started, IssueFile, IssueManifest,
 * ArticleIssueManifest, one ArticleComplete per article, Done; a failure ends with Error.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain

/** Progress of loading an issue. */
sealed class FetchSessionStatus {
    object Started : FetchSessionStatus()
    object IssueManifest : FetchSessionStatus()
    object ArticleIssueManifest : FetchSessionStatus()
    object IssueFile : FetchSessionStatus()
    object ArticleComplete : FetchSessionStatus()
    object Done : FetchSessionStatus()
    data class Error(val error: Throwable) : FetchSessionStatus()
}
