package norlator.mobile.wub.de.apothekeelixier.ui.fragments

import io.reactivex.disposables.Disposable

/** A committed fragment transaction: disposing it removes the fragment again. */
class ShowResult(
    private val disposable: Disposable,
    private val commitId: Int
) : Disposable by disposable {

    fun transactionId(): Int = commitId
}
