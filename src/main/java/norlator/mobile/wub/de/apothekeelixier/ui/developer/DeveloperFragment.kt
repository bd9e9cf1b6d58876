/*
 * Shows a list of calendar export results on a developer screen. The list view gets an adapter
 * that draws header rows and calendar text rows, and DeveloperViewModel is obtained through the
 * injected factory. Its items and loading LiveData are observed for the lifetime of the view, and
 * then load is called so that results arrive through those observers.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.developer

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_developer.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DeveloperFragment : BaseFragment(R.layout.fragment_developer) {

    @Inject
    lateinit var factory: ViewModelProvider.Factory

    private lateinit var viewModel: DeveloperViewModel

    /**
     * Rows are matched to bindings by item class: Header uses the header layout and
     * CalendarTextResult uses the info layout.
     */
    private val adapter: TypedViewHolderAdapter<CalendarExportResult> = TypedViewHolderAdapter.Builder<CalendarExportResult>()
            .addBinding(DeveloperHeaderItem(R.layout.li_developer_header, CalendarExportResult.Header::class.java))
            .addBinding(DeveloperInfoItem(R.layout.li_developer_info, CalendarExportResult.CalendarTextResult::class.java, this))
            .build()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        uiDeveloperList.adapter = adapter
        viewModel = ViewModelProviders.of(this, factory)[DeveloperViewModel::class.java]
        viewModel.items.observe(viewLifecycleOwner, Observer {
            adapter.setItems(it)
        })
        viewModel.loading.observe(viewLifecycleOwner, Observer {
            uiDeveloperLoadingLayout.setLoadingVisible(it)
        })
        // This is called last so that both observers are already attached when load publishes
        // items and loading state.
        viewModel.load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
