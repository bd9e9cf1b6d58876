/*
 * Shows a full-screen dialog listing medication items, each paired with a Boolean flag, and lets
 * the user add them or send feedback. The item list comes in through the fragment arguments. It is
 * handed to a fragment-scoped MedPlanViewModel in onCreate, and that view model then drives the
 * screen through four LiveData streams: the list contents, whether the add button is enabled, the
 * loading overlay, and a request to switch to MyDrugsScreen. The toolbar menu composes a feedback
 * email, and the toolbar navigation icon closes the dialog.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.medplan

import norlator.mobile.wub.de.apothekeelixier.utils.sendEmail
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.DrugSubtitleExtractor
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemTitleProvider
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemComparator
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.LoadingLayout
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class MedPlanFragment : BaseDialogFragment(R.layout.fragment_med_plan) {

    @Inject
    lateinit var titleExtractor: ItemTitleProvider

    @Inject
    lateinit var subtitleExtractor: DrugSubtitleExtractor

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var myDrugsScreen: MyDrugsScreen

    private lateinit var viewModel: MedPlanViewModel

    // items passed in through the fragment arguments
    val items: List<Item> by argument("medplanfragment.items")

    /**
     * Runs once, from onCreate through also(). Observers use the fragment as lifecycle owner, so
     * they are registered before any view exists. LiveData only delivers values once the owner is
     * STARTED, and onViewCreated runs before onStart, so the requireView() lookups below find
     * their views.
     */
    private val viewModelObserver: (MedPlanViewModel) -> Unit = { viewModel ->
        viewModel.items.observe(this,
            Observer {
                adapter.setItems(it)
            })
        viewModel.addItemsEnabled.observe(this,
            Observer {
                requireView().findViewById<AppCompatTextView>(R.id.uiMedPlanAddItems)
                    .isEnabled = it
            })
        viewModel.loading.observe(this,
            Observer {
                requireView().findViewById<LoadingLayout>(R.id.uiMedPlanLoading)
                    .setLoadingVisible(it)
            })
        viewModel.navigateToMyDrugs.observe(this,
            Observer {
                // Closes this dialog before showing the drugs screen; the AllowingStateLoss
                // variant does not throw if the instance state is already saved.
                dismissAllowingStateLoss()

                myDrugsScreen.show()
            })
    }

    /**
     * Built when the fragment is constructed, so the same adapter instance is attached in
     * onViewCreated and fed by the items observer. Rows are Pair<Boolean, Item>; list updates are
     * compared through MedPlanItemDiffer, and the holder factory receives this fragment.
     */
    private val adapter =
        TypedViewHolderAdapter.Builder<Pair<Boolean, Item>>()
            .setItemComparator(ItemComparator(MedPlanItemDiffer))
            .addBinding(
                MedPlanItemHolderFactory(
                    layoutId = R.layout.li_med_plan,
                    parentUiModelClazz = Pair::class.java,
                    this
                )
            )
            .build()

    override fun onStart() {
        super.onStart()

        // The dialog window exists only after the dialog is created, so it is sized here rather
        // than in onCreate; the !! throws if the fragment has no dialog. MATCH_PARENT on both axes
        // makes the dialog full screen, and the transparent background leaves drawing to the
        // layout.
        val window = dialog?.window!!
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT)
        window.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.uiMedPlanRecycler).adapter = adapter

        // toolbar
        requireView().findViewById<Toolbar>(R.id.uiMedPlanToolbar).run {
            inflateMenu(R.menu.med_plan_menu)

            // Every menu item ends up here; the listener returns sendFeedback's true, marking the
            // click as handled.
            setOnMenuItemClickListener {
                sendFeedback()
            }
            setNavigationOnClickListener {
                dismissAllowingStateLoss()
            }
        }

        // buttons
        requireView().findViewById<AppCompatTextView>(R.id.uiMedPlanAddItems)
            .setOnClickListener {
                viewModel.addItems()
            }

        // themer
        themer.tintToolbars(requireView().findViewById(R.id.uiMedPlanToolbar))
        themer.styleButton(requireView().findViewById(R.id.uiMedPlanAddItems))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Android only accepts window features before content is set, and onCreateDialog runs
            // before that; this removes the dialog title bar.
            window!!.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the same view model instance survives configuration changes
        // and is looked up again on each recreation.
        this.viewModel =
            ViewModelProviders.of(this, viewModelFactory)[MedPlanViewModel::class.java]
                .also(viewModelObserver)

        // initialize if needed
        viewModel.initialize(items)
    }

    /**
     * Reads the address and subject from string resources and passes them to sendEmail; always
     * returns true for the menu listener. context!! throws if the fragment is detached.
     */
    private fun sendFeedback(): Boolean {
        val feedbackAddress = this.context!!.getString(R.string.settings_feedback_address)
        val feedbackSubject = this.context!!.getString(R.string.med_plan_feedback_subject)

        sendEmail(this.context!!, feedbackAddress, feedbackSubject)

        return true
    }

    companion object {

        /**
         * Stores the list under the same key that the items delegate reads, so the two keys must
         * stay identical.
         */
        @JvmStatic
        fun newInstance(items: List<Item>) =
            MedPlanFragment()
                .apply { withArguments("medplanfragment.items" to items) }
    }
}
