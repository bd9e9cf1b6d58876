/*
 * Shows the imprint or privacy text as HTML in a web view. The companion factories store the
 * chosen ContentKeys name in the arguments. onViewCreated gets LegalViewModel from the injected
 * factory and binds an observer to its content through ViewModelObserverBinder. It then asks the
 * view model to load the content for the type read back from the arguments, and each emitted
 * string is loaded into the web view.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.legal

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import norlator.mobile.wub.de.apothekeelixier.domain.content.cache.ReminderViewModel
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment

import io.reactivex.disposables.CompositeDisposable

import javax.inject.Inject

import kotlinx.android.synthetic.main.fragment_settings_simplecontent.*

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class LegalFragment : BaseFragment(R.layout.fragment_settings_simplecontent) {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    @Inject
    lateinit var pharmacyManager: PharmacyManager
    @Inject
    lateinit var simpleContentManager: ReminderViewModel

    private val disposables = CompositeDisposable()
    private lateinit var viewModel: LegalViewModel

    /**
     * The key is read back from the arguments on every access. Both !! require the fragment to be
     * built through imprint() or privacy(), which store the type's name under
     * SIMPLE_FRAGMENT_TYPE.
     */
    private val fragmentType: ContentKeys
        get() = ContentKeys.fromKey(arguments!!.getString(SIMPLE_FRAGMENT_TYPE)!!)

    companion object {
        @JvmStatic
        private fun newInstance(type: ContentKeys): Fragment = LegalFragment().apply{
            arguments = Bundle().also { it.putString(SIMPLE_FRAGMENT_TYPE, type.name) }
        }
        fun imprint(): Fragment = newInstance(ContentKeys.IMPRINT)
        fun privacy(): Fragment = newInstance(ContentKeys.PRIVACY)
    }

    private fun createObserverBinder(): (LegalViewModel) -> Unit = ViewModelObserverBinder()

    private inner class ViewModelObserverBinder : (LegalViewModel) -> Unit {

        override fun invoke(viewModel: LegalViewModel) {
            // The observer is bound to the view's lifecycle. The safe call skips loading
            // if the webview is null.
            viewModel.content.observe(viewLifecycleOwner, Observer {
                val webView = imprint_webview
                // The content is passed as plain HTML with the charset given as the encoding.
                webView?.loadDataWithBaseURL(null, it, "text/html", "UTF-8", null)
            })

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProviders.of(this, viewModelFactory).get(LegalViewModel::class.java)
        // Binding uses viewLifecycleOwner, which exists only once the view is created, so it has
        // to run here rather than in onCreate.
        createObserverBinder().invoke(viewModel)
        viewModel.load(fragmentType)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes whatever subscriptions were collected in disposables when the view is torn
        // down.
        disposables.dispose()
    }
}
