/*
 * Shows the settings option list above a pharmacy contact button fragment. While no config has
 * loaded, each onStart asks PharmacyManager for the pharmacy. The result builds the list from
 * every SettingsOption, minus TRACKING when tracking is disabled and minus YOUR_PHARMACY when the
 * pharmacy cannot be changed. The option passed as EXTRA_ITEM is marked selected and posted as an
 * ItemEvent, which MasterSettingsFragment turns into the shown content. A failed load opens a
 * retry dialog, and onStop tears down both the request and the dialog.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer

import android.os.Bundle
import android.view.View
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.events.EventManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyAppConfig
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ItemEvent
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentAdder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import norlator.mobile.wub.de.apothekeelixier.utils.AppConfig
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import kotlinx.android.synthetic.main.settings_list_fragment.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class SettingsListFragment : BaseFragment(R.layout.settings_list_fragment) {

    /**
     * Both subscriptions start disposed, so onStop and the replace steps can dispose them
     * unconditionally.
     */
    private var configSubscription = Disposables.disposed()
    private var dialogSubscription = Disposables.disposed()
    /**
     * Becomes true only after options are bound, so a failed or interrupted load is retried on the
     * next onStart.
     */
    private var configLoaded = false

    @Inject
    lateinit var eventManager: EventManager

    @Inject
    lateinit var pharmacyManager: PharmacyManager

    /**
     * Must use the same key as MasterSettingsFragment's EXTRA_ITEM. When it is absent, no row is
     * selected and no event is posted.
     */
    private val initialOptionSelected: SettingsOption? by argument("EXTRA_ITEM")

    private val adapter: TypedViewHolderAdapter<SettingsItem> by lazy {
        TypedViewHolderAdapter.Builder<SettingsItem>()
            .apply {
                addBinding(ItemViewHolderFactory(R.layout.li_settings, SettingsItem::class.java, this@SettingsListFragment))
            }
            .build()
    }

    override fun onStart() {
        super.onStart()
        if (!configLoaded) loadPharmacyConfig()
    }

    override fun onStop() {
        // Disposing the request stops a late result from touching the view. Disposing the dialog
        // handle dismisses any open error dialog.
        configSubscription.dispose()
        dialogSubscription.dispose()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showContactFragment()
    }

    private fun showContactFragment() {
        val contactFragment = ContactButtonsFragment()
        contactFragment.withArguments("EXTRA_ITEM" to ContactTo.PHARMACY)
        FragmentAdder(childFragmentManager,
            contactFragment,
            R.id.contact_fragment,
            addToBackStack = false).show()
    }

    private fun showErrorDialog(message: Int) {
        // Dismisses an earlier error dialog so repeated failures do not stack dialogs.
        dialogSubscription.dispose()
        context?.let {
            val dialog = requireActivity().styledAlertDialog()
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.button_yes) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    // "Yes" retries the load. "No" just closes the dialog and leaves the list
                    // empty until the next onStart.
                    loadPharmacyConfig()
                }
                .setNegativeButton(R.string.button_no) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                .create()
            dialog.show()
            themer.tintDialogs(dialog)
            // Wraps dismissal as a Disposable so onStop or the next error can close this dialog.
            dialogSubscription = Disposables.fromAction { dialog.dismiss() }
        }
    }

    private fun loadPharmacyConfig() {
        // Drops any request still running, so only the newest load can populate the list.
        configSubscription.dispose()
        configSubscription = pharmacyManager
            .pharmacy
            .applySchedulers()
            .subscribe(
                { details -> populateOptions(details.appConfig) },
                { err ->
                    showErrorDialog(R.string.error_loading_pharmacy_configuration)
                    AppLog.e(null, "Error when getting pharmacy", err)
                })
    }

    private fun populateOptions(config: PharmacyAppConfig) {
        // Mutable copy in enum declaration order, so removals below keep the remaining options in
        // that order.
        val options = ArrayList(SettingsOption.values().toList())

        if (!config.tracking.enabled) {
            options.remove(SettingsOption.TRACKING)
        }

        if (!AppConfig.canChangePharmacy()) {
            options.remove(SettingsOption.YOUR_PHARMACY)
        }

        adapter.setItems(options.map {
            val isSelected = it == initialOptionSelected
            if (isSelected) {
                // Posting happens during the mapping, once per successful load, so the host shows
                // the initial option right as the list appears.
                eventManager.post(ItemEvent(it))
            }
            SettingsItem(it, isSelected)
        })

        recycler_view.adapter = adapter
        // Set after the adapter is attached, which stops onStart from loading again.
        configLoaded = true
    }
}
