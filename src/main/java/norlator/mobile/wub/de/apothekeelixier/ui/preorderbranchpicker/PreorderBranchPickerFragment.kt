/*
 * A bottom sheet dialog for choosing a preorder branch for one cart, whose id arrives through the
 * fragment arguments. `onAttach` injects the adapter, the view model factory and the device type.
 * `onViewCreated` then attaches the adapter, obtains `PreorderBranchViewModel`, subscribes to its
 * branches, loading and close streams, and asks it to load. A chosen branch goes to `selectBranch`
 * together with the cart id, and a close event dismisses the sheet. On tablets the dialog gets a
 * fixed width taken from a dimension resource.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.preorderbranchpicker

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dagger.android.support.AndroidSupportInjection
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PreorderBranches
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_preorder_branches.uiPreorderBranchList
import kotlinx.android.synthetic.main.fragment_preorder_branches.uiPreorderBranchLoading
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class PreorderBranchPickerFragment : BottomSheetDialogFragment() {

    companion object {

        /**
         * The key written here must match the key read by the `argument` delegate for `cartId`.
         */
        @JvmStatic
        fun newInstance(cartId: Long) = PreorderBranchPickerFragment().apply {
            arguments = Bundle().apply {
                putLong("PreorderBranchPickerFragment.CartId", cartId)
            }
        }
    }

    @Inject
    lateinit var listAdapter: TypedViewHolderAdapter<PreorderBranches.PreorderBranch>

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var deviceType: DeviceType

    private val cartId: Long by argument("PreorderBranchPickerFragment.CartId")

    private lateinit var viewModel: PreorderBranchViewModel

    /**
     * Every observer is tied to `viewLifecycleOwner`, so the subscriptions end when the view is
     * destroyed. This lambda may only be invoked once the view exists, because reading
     * `viewLifecycleOwner` earlier throws `IllegalStateException`.
     */
    private val viewModelObserver: (PreorderBranchViewModel) -> Unit = { vm ->
        vm.branches().observe(viewLifecycleOwner) { branches ->
            listAdapter.setItems(branches)
        }
        vm.loading().observe(viewLifecycleOwner) { loading ->
            uiPreorderBranchLoading.setLoadingVisible(loading)
        }
        vm.closeEvent().observe(viewLifecycleOwner) {
            // Any emission from `closeEvent` dismisses the sheet, whatever its value.
            dismiss()
        }
    }

    /**
     * This lambda reads the lateinit `viewModel`, so calling it before `onViewCreated` has
     * assigned the view model throws.
     */
    val branchSelectedCallback: (PreorderBranches.PreorderBranch) -> Unit = { branch ->
        viewModel.selectBranch(cartId, branch)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        uiPreorderBranchList.adapter = listAdapter

        // bind viewmodel
        viewModel = ViewModelProviders.of(this, viewModelFactory)[PreorderBranchViewModel::class.java]
        // Observers are registered before `loadBranches`, so loading state and results reach the
        // UI.
        viewModelObserver(viewModel)
        viewModel.loadBranches()
    }

    /**
     * On tablets an anonymous `BottomSheetDialog` resizes its window to the dimension width and
     * full height. On phones the default bottom sheet dialog is used.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return if (deviceType.isTablet()) {
            object : BottomSheetDialog(requireContext(), getTheme()) {
                override fun onCreate(savedInstanceState: Bundle?) {
                    // The resize runs after `super.onCreate`, so this `setLayout` is the last one
                    // applied to the window.
                    super.onCreate(savedInstanceState)
                    // When `window` is null, the dialog keeps its default size.
                    window?.let { window ->
                        val width =
                            context.resources.getDimensionPixelSize(R.dimen.preorder_branch_selector_dialog_width)
                        window.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT)
                    }
                }
            }
        } else {
            super.onCreateDialog(savedInstanceState)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injection happens here, before `onCreateDialog` reads `deviceType` and before
        // `onViewCreated` uses `listAdapter` and `viewModelFactory`.
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The view is inflated with `attachToRoot` set to false, because the fragment adds the
        // returned view itself.
        return inflater.inflate(R.layout.fragment_preorder_branches, container, false)
    }
}
