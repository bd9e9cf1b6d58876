/*
 * Shows a fullscreen voice search dialog driven by a VoiceInputViewModel. Its LiveData streams for
 * recognition state, failure, listening, amplitude and results switch the progress bar,
 * visualiser, titles and result list. The observers are bound to the view lifecycle, so they stop
 * when the view is destroyed. A tap on the mic is forwarded to the view model. A tap on a result
 * goes through ResultClickListener, which hands the text to the first Callback found and then
 * closes the dialog. viewModelFactory must be injected before onViewCreated runs.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.search

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.balysv.materialmenu.MaterialMenuDrawable

import norlator.mobile.wub.de.apothekeelixier.ui.base.FullscreenDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.VoiceInputViewModel.RecognitionState
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.SoundVisualisingView

import javax.inject.Inject

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class VoiceInputDialog : FullscreenDialogFragment(R.layout.dialog_voice_input_new) {

    /**
     * Assigned only at the end of onViewCreated; the observers and the mic listener capture the
     * local variable instead.
     */
    private lateinit var viewModel: VoiceInputViewModel

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Built once per dialog on first use, and binds plain String rows through ResultItemBinder,
     * which is given this dialog.
     */
    private val adapter by lazy {
        TypedViewHolderAdapter.Builder<String>().apply {
            addBinding(ResultItemBinder(R.layout.li_voice_search, String::class.java, this@VoiceInputDialog))
        }.build()
    }

    /**
     * Checks the parent fragment, then the target fragment, then the activity, and the first that
     * implements Callback wins. A null result means the chosen text reaches no one.
     */
    private fun findCallback(): Callback? {
        return when {
            parentFragment is Callback -> parentFragment as Callback
            targetFragment is Callback -> targetFragment as Callback
            activity is Callback -> activity as Callback
            else -> null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewModel = ViewModelProviders.of(this, viewModelFactory)[VoiceInputViewModel::class.java]

        viewModel.recognitionState().observe(
            viewLifecycleOwner,
            Observer { state ->
                view.findViewById<ProgressBar>(R.id.loading_progress).setVisible(state == RecognitionState.RECOGNIZING)
                // The visualiser shows in IDLE and LISTENING and the progress bar only in
                // RECOGNIZING. The title reads as results only in RESULTS; every other state gets
                // the listening title.
                view.findViewById<SoundVisualisingView>(R.id.visualiser).setVisible(state == RecognitionState.IDLE || state == RecognitionState.LISTENING)
                view.findViewById<TextView>(R.id.text_results_title).setText(
                    getString(
                        if (state == RecognitionState.RESULTS)
                            R.string.voice_input_title_results
                        else
                            R.string.voice_input_title_listening
                    )
                )
                view.findViewById<RecyclerView>(R.id.recycler_view).setVisible(state == RecognitionState.RESULTS)
                view.findViewById<TextView>(R.id.text_results_subtitle).setVisible(state == RecognitionState.RESULTS)
            }
        )
        // Any failure event shows a long toast and closes the dialog.
        viewModel.recognitionFailed().observe(
            viewLifecycleOwner,
            Observer {
                Toast.makeText(requireContext(), R.string.voice_input_failed, Toast.LENGTH_LONG).show()
                dismiss()
            }
        )
        viewModel.isListening().observe(
            viewLifecycleOwner,
            Observer {
                // Comparing with true makes a null value stop the animations as well.
                if (it == true) {
                    view.findViewById<SoundVisualisingView>(R.id.visualiser)?.startAnimations()
                } else {
                    view.findViewById<SoundVisualisingView>(R.id.visualiser).stopAnimations()
                }
            }
        )
        viewModel.amplitude().observe(
            viewLifecycleOwner,
            Observer {
                // Null amplitudes are skipped, and the value is passed to the visualiser as a
                // Float.
                if (it != null) {
                    view.findViewById<SoundVisualisingView>(R.id.visualiser).setAmp(it.toFloat())
                }
            }
        )
        viewModel.results().observe(
            viewLifecycleOwner,
            Observer {
                if (it != null) {
                    // The no-results text is added to the emitted list itself, so it appears as an
                    // ordinary row. ResultClickListener ignores taps on it by comparing the text.
                    if (it.isEmpty()) {
                        it.add(getString(R.string.no_results))
                    }
                    adapter.setItems(ArrayList(it)) // the adapter gets a copy of the results
                }
            }
        )

        this.viewModel = viewModel

        view.findViewById<ImageView>(R.id.mic_icon).setOnClickListener { viewModel.onMicClicked() }
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }

        val iconColor = ContextCompat.getColor(context!!, R.color.widget_primary)
        // The navigation icon is drawn as an X in the widget_primary colour, matching the dismiss
        // action set just above.
        view.findViewById<Toolbar>(R.id.toolbar).navigationIcon =
            MaterialMenuDrawable(context, iconColor, MaterialMenuDrawable.Stroke.THIN).apply {
                setIconState(MaterialMenuDrawable.IconState.X)
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Attached to each result row, holding that row's text and its holder, through which it
     * reaches the dialog.
     */
    class ResultClickListener(
        val text: String,
        val holder: ResultItemHolder
    ) : View.OnClickListener {

        override fun onClick(view: View) {
            // A real result whose text equals the localized no-results string is ignored in the
            // same way.
            if (text == holder.dialog.getString(R.string.no_results)) {
                return // the "no results" entry is not a search term
            }
            // The callback runs before dismiss. If no Callback is found, the dialog still closes.
            holder.dialog.findCallback()?.onVoiceResult(text)
            holder.dialog.dismiss()
        }

    }

    /**
     * findCallback looks for this on the parent fragment, target fragment or activity;
     * onVoiceResult receives the tapped result text.
     */
    interface Callback {
        fun onVoiceResult(text: String)
    }
}
