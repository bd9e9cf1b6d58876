/*
 * Shows issue descriptors in a swipe-to-refresh list and reports how many of them are new. Each
 * resume reloads through the use case, and a swipe clears its cache first. Streamed items are
 * gathered and swapped into the adapter only on completion, after which the new-issue count is
 * posted. A click marks an issue shown and saves it, and a load error opens a retry dialog. Two
 * disposables track the running load and the open dialog, so each new one replaces the old and
 * onDestroyView releases both.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.issuedrawer

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.GetIssueDescriptorsUseCase
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.SaveIssueDescriptorUseCase
import norlator.mobile.wub.de.apothekeelixier.events.EventManager
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.business.NorlatorImageLoader
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_issue_list_drawer.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class IssueDrawerFragment : BaseFragment(R.layout.fragment_issue_list_drawer) {
    /**
     * The adapter is lazy, so the injected fields it reads are touched only when onViewCreated
     * first uses the adapter.
     */
    private val issueAdapter by lazy {
        createIssueAdapter(
                norlatorImageLoader,
                IssueDrawer(requireActivity()) {
                    // The descriptor is marked shown before it is handed to the save use case.
                    it.setShown()
                    saveIssueDescriptorUseCase.start(it).subscribe()
                }
        )
    }

    /**
     * Starts empty so that dispose can be called before any load has run.
     */
    private var descriptorsDisposable: Disposable = Disposables.empty()

    private var dialogDisposable: Disposable = Disposables.empty()

    private fun loadIssueDescriptors(
            forceNetworkLoad: Boolean
    ): io.reactivex.Flowable<IssueDescriptor> {
        // When true, as on a swipe, the use case's cache is cleared before start is called. When
        // false, as on resume, the cache is left alone.
        if (forceNetworkLoad)
            getIssueDescriptorsUseCase.clearCache()

        return getIssueDescriptorsUseCase.start()
    }

    private fun showErrorDialog(e: Throwable, forceNetworkLoad: Boolean) {
        AppLog.e(null, "", e)
        requireActivity().styledAlertDialog()
            .setTitle(R.string.issues_drawer_error_loading_issues)
            .setNegativeButton(R.string.cancel_label) { _, _ ->
                activity!!.finish()
            }
            .setPositiveButton(R.string.alert_dialog_retry) { _, _ ->
                refreshIssues(forceNetworkLoad)
            }
            .show().also { dialog ->
                dialogHelper.register(dialog)

                // Disposing the previous action dismisses the earlier dialog, so only the newest
                // one is tracked.
                dialogDisposable.dispose()
                dialogDisposable = Disposables.fromAction { dialog.dismiss() }
            }
    }

    private fun refreshIssues(
            forceNetworkLoad: Boolean
    ) {
        swipe_refresh_layout.isRefreshing = true

        // A new list is built from the stream. The adapter's list is replaced and notified only
        // when the stream completes.
        val newItems = ArrayList<IssueDescriptor>()

        // Cancels any load still running, so its completion cannot overwrite the list with older
        // results.
        descriptorsDisposable.dispose()

        // The count is kept per emitted item. For example, three descriptors with one new give
        // newItems of size 3 and a count of 1.
        var newIssuesCount = 0

        descriptorsDisposable = loadIssueDescriptors(forceNetworkLoad).subscribe(
            Consumer {
                newItems.add(it)
                if (it.isNewIssue()) newIssuesCount++
            },
            Consumer { error ->
                swipe_refresh_layout.isRefreshing = false

                showErrorDialog(error, forceNetworkLoad)
            },
            Action {
                swipe_refresh_layout.isRefreshing = false

                issueAdapter.items.clear()
                issueAdapter.items.addAll(newItems)
                issueAdapter.notifyDataSetChanged()
                eventManager.postNewIssueCount(newIssuesCount)
            }
        )
    }

    @Inject
    lateinit var eventManager: EventManager

    @Inject
    lateinit var getIssueDescriptorsUseCase: GetIssueDescriptorsUseCase

    @Inject
    lateinit var norlatorImageLoader: NorlatorImageLoader

    @Inject
    lateinit var saveIssueDescriptorUseCase: SaveIssueDescriptorUseCase

    @Inject
    lateinit var deviceType: DeviceType

    override fun onResume() {
        super.onResume()

        refreshIssues(false)
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Gives the adapter a mutable list, which the completion handler in refreshIssues clears
        // and refills.
        issueAdapter.setItems(ArrayList())

        recycler_view.adapter = issueAdapter
        recycler_view.layoutManager = LinearLayoutManager(activity)

        with(swipe_refresh_layout) {
            setOnRefreshListener { refreshIssues(true) }
        }
    }

    override fun onDestroyView() {
        // Disposing here stops stream callbacks from touching the destroyed view and dismisses any
        // open error dialog.
        descriptorsDisposable.dispose()
        dialogDisposable.dispose()

        super.onDestroyView()
    }
}
