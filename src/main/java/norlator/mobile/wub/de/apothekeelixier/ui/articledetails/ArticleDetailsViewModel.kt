/*
 * setArticle loads an article and publishes it with the current text-size flag. toggleTextSize
 * flips the flag and re-publishes a copy of the shown article. onCleared cancels a load that is
 * still running.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.articledetails

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.domain.articles.models.ArticleWithTypes
import norlator.mobile.wub.de.apothekeelixier.modules.articles.business.ArticleService
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleLanguageCodes
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTypes
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/** The article shown full screen, loaded from the content server in its language, and its text size. */
class ArticleDetailsViewModel @Inject constructor(
    private val articleService: ArticleService
) : ViewModel() {

    private val articleData = MutableLiveData<ArticleWithTypes>()

    /**
     * Starts out disposed, so the first dispose in setArticle does nothing.
     */
    private var subscription = Disposables.disposed()

    /**
     * Kept apart from the LiveData, so an article loaded after a toggle still gets the chosen
     * size.
     */
    private var useBigFont = false

    val articleLoaded: LiveData<ArticleWithTypes> get() = articleData

    fun setArticle(id: String, type: ArticleTypes, language: ArticleLanguageCodes) {
        // Cancelling the previous request keeps a slow answer for an older article from replacing
        // the newer one.
        subscription.dispose()
        subscription = articleService.getArticle(type, id, language.locale.language)
            .applySchedulers()
            .subscribe(
                { articleData.value = ArticleWithTypes(type, it, useBigFont) },
                ErrorConsumer("Could not load article $type $id")
            )
    }

    /** Switches between the normal and the big text; the shown article is bound again with it. */
    fun toggleTextSize() {
        useBigFont = !useBigFont
        // Before any article has loaded, only the flag changes and nothing is emitted.
        articleData.value?.let { articleData.value = it.copy(useBigFont = useBigFont) }
    }

    override fun onCleared() {
        // The request is cancelled before the ViewModel's own clearing runs.
        subscription.dispose()
        super.onCleared()
    }
}
