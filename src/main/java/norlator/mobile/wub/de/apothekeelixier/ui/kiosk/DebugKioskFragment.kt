/*
 * A debug screen that lists issue descriptors and opens issues in an IssueDrawer, either from the
 * list, from a typed URL or from a picked file. onStart and the refresh buttons feed reloadIssues,
 * which streams descriptors from GetIssueDescriptorsUseCase into the shared adapter and shows the
 * LoadingLayout until the stream ends. A file import comes back through onActivityResult: the Uri
 * is copied into the app files directory behind a blocking dialog and then opened as a tgz
 * descriptor. Each stream is held in a Disposable field that is disposed before it is replaced, so
 * at most one load and one copy are subscribed at a time.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.kiosk

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.DeleteIssueCacheUseCase
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.GetIssueDescriptorsUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.business.NorlatorImageLoader
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptorDebug
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.persistence.NorlatorSafAccess
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.usecases.CopyIssueToInternalMemoryUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.issuedrawer.IssueDrawer
import norlator.mobile.wub.de.apothekeelixier.ui.issuedrawer.createIssueAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.LoadingLayout
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.io.File
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DebugKioskFragment : BaseFragment(R.layout.fragment_debug_kiosk) {
    @Inject lateinit var norlatorImageLoader: NorlatorImageLoader
    @Inject lateinit var copyElixerIssueToInternalMemoryUseCase: CopyIssueToInternalMemoryUseCase
    @Inject lateinit var norlatorSAFAccess: NorlatorSafAccess
    @Inject lateinit var getIssueDescriptorsUseCase: GetIssueDescriptorsUseCase
    @Inject lateinit var deleteIssueCacheUseCase: DeleteIssueCacheUseCase

    /**
     * Lazy because requireActivity() needs an attached fragment; the first access is the items
     * assignment in onViewCreated.
     */
    private val issueAdapter: TypedViewHolderAdapter<IssueDescriptor> by lazy {
        createIssueAdapter(norlatorImageLoader, IssueDrawer(requireActivity()))
    }
    /**
     * loadDisposable starts empty and copyDisposable starts disposed, so the first dispose() call
     * on either does nothing.
     */
    private var loadDisposable: Disposable = Disposables.empty()
    private var copyDisposable: Disposable = Disposables.disposed()
    private var importDialogDisposable: Disposable = Disposables.empty()

    private fun loadDescriptors(forceNew: Boolean): io.reactivex.Flowable<IssueDescriptor> {
        // clearCache() runs before start() is called, so the returned Flowable is created after
        // the clear.
        if (forceNew) {
            getIssueDescriptorsUseCase.clearCache()
        }

        return getIssueDescriptorsUseCase.start()
    }

    private fun importIssueFromUri(requestCode: Int, uri: Uri) {
        when (requestCode) {
            // Only request code 159 is handled; any other code does nothing.
            159 -> {
                copyDisposable.dispose()
                // doOnSubscribe shows the dialog when the copy starts, and doFinally dismisses it
                // after success, error or disposal, so the dialog never outlives the copy
                // subscription.
                copyDisposable = copyElixerIssueToInternalMemoryUseCase
                    .start(toAppFilesFile(uri), uri)
                    .doOnSubscribe { showImportDialog() }
                    .doFinally { dismissImportDialog() }
                    .subscribe(
                        { file -> openIssue(IssueDescriptorDebug.tgz(file)) },
                        ErrorConsumer("Could not copy to internal memory") {
                            it.printStackTrace()
                            android.widget.Toast.makeText(requireContext(), "Could not copy to internal memory", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    )
            }
        }
    }

    private fun dismissImportDialog() {
        // The Disposable from showImportDialog runs dialog.dismiss() once; later calls do nothing.
        importDialogDisposable.dispose()
    }

    private fun toAppFilesFile(uri: Uri): File {
        val filesDir = requireActivity().filesDir.absolutePath
        // The name comes from uri.hashCode(), so the same Uri always maps to the same file. For
        // example, a hash of -12345 gives "-12345.tar".
        val filePath = uri.hashCode().toString() + ".tar"
        return File(filesDir, filePath)
    }

    private fun openIssue(descriptor: IssueDescriptor) {
        // A new IssueDrawer is built for each open, bound to the current activity.
        IssueDrawer(requireActivity()).open(descriptor)
    }

    private fun showImportDialog() {
        val dialog = requireActivity().styledAlertDialog().run {
            setCancelable(false)
            setTitle("Importing to app cache")
            setView(ProgressBar(requireContext()).apply {
                isIndeterminate = true
            })
            setMessage("Do not go anywhere!")
            create()
        }.also {
            it.show()
        }
        // Wrapping dismiss in a Disposable lets dismissImportDialog close the dialog without
        // keeping a reference to it.
        importDialogDisposable = Disposables.fromAction { dialog.dismiss() }
    }

    private fun clearIssueCache() {
        // The loader stays visible through the deletion and the reload that follows; only an error
        // hides it here.
        requireView()
            .findViewById<LoadingLayout>(R.id.loadingLayout)
            .setLoadingVisible(true)

        // The deletion shares loadDisposable with reloadIssues, so starting it cancels any
        // descriptor load still running.
        loadDisposable.dispose()
        loadDisposable = deleteIssueCacheUseCase
            .start()
            .subscribe(
                {
                    // Once the cache is deleted, the list is reloaded with forceNew set, which
                    // also clears the use case cache.
                    reloadIssues(true)
                },
                {
                    AppLog.e(this@DebugKioskFragment, "", it)
                    requireView()
                        .findViewById<LoadingLayout>(R.id.loadingLayout)
                        .setLoadingVisible(false)
                }
            )
    }

    private fun reloadIssues(forceNew: Boolean) {
        // The old entries are removed and the view is told before loading, so a reload never mixes
        // old and new descriptors.
        issueAdapter.items.clear()
        issueAdapter.notifyDataSetChanged()

        requireView()
            .findViewById<LoadingLayout>(R.id.loadingLayout)
            .setLoadingVisible(true)

        loadDisposable.dispose()
        // Each emitted descriptor is appended without a notify; the list is redrawn once, in the
        // completion callback.
        loadDisposable = loadDescriptors(forceNew).subscribe({
            issueAdapter.items.add(it)
        }, {
            // On error the failure is logged with an empty message and the loader is hidden.
            AppLog.e(this@DebugKioskFragment, "", it)
            requireView()
                .findViewById<LoadingLayout>(R.id.loadingLayout)
                .setLoadingVisible(false)
        }, {
            // One notifyDataSetChanged after completion shows all descriptors added during the
            // stream.
            issueAdapter.notifyDataSetChanged()
            requireView()
                .findViewById<LoadingLayout>(R.id.loadingLayout)
                .setLoadingVisible(false)
        })
    }

    override fun onStart() {
        super.onStart()
        // Runs every time the fragment starts and keeps the use case cache, since forceNew is
        // false.
        reloadIssues(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A fresh list per view, so items from an earlier view are not kept.
        issueAdapter.items = ArrayList()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).let {
            it.adapter = issueAdapter
            it.layoutManager = LinearLayoutManager(activity)
        }

        requireView().findViewById<Button>(R.id.btnRefreshCache).setOnClickListener {
            clearIssueCache()
        }

        requireView().findViewById<Button>(R.id.zuMagazine).setOnClickListener {
            MainActivity.launch(
                requireContext(),
                getString(AppNavigation.MAGAZINES.intentNavigationUri)
            )
        }

        requireView().findViewById<Button>(R.id.btnLoadFromUrl).setOnClickListener {
            requireView()
                .findViewById<EditText>(R.id.inputIssueUrl)
                .let {
                    val url = it.text.toString()
                    // The text is passed as typed, including an empty string.
                    openIssue(IssueDescriptorDebug.url(url))
                }
        }

        requireView().findViewById<Button>(R.id.btnForceRefresh).setOnClickListener {
            // Unlike btnRefreshCache, this only clears the use case cache and reloads, without
            // running the deletion use case.
            reloadIssues(true)
        }

        requireView().findViewById<Button>(R.id.btnLoadFromFile).setOnClickListener {
            norlatorSAFAccess.openFilePicker()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When the intent or its data is null, Uri.EMPTY is passed on; resultCode is not checked.
        val uri: Uri = data?.data ?: Uri.EMPTY
        importIssueFromUri(requestCode, uri)
    }

    override fun onDestroyView() {
        // Disposing here stops pending load, deletion or import callbacks, which call
        // requireView() or requireActivity(), from running after this point.
        loadDisposable.dispose()
        // Disposing the copy also runs its doFinally, which dismisses the import dialog.
        copyDisposable.dispose()
        super.onDestroyView()
    }
}
