/*
 * Debug screen that stress-fills local storage: it fetches the drug whose PZN is typed in, expands
 * it into 100, 1,000 or 10,000 copies with random PZNs, and saves each as a favourite item. A
 * loading overlay covers the screen until the batch finishes or fails. Each click clears the
 * disposables first, cancelling any batch already running, and onDestroy disposes them.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.drug.business.DrugManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.LoadingLayout

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.Random
import javax.inject.Inject

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DebugActivity : BaseActivity() {
    private val disposables = CompositeDisposable()
    private val random: Random by lazy { Random() }

    @Inject
    lateinit var mDrugManager: DrugManager

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setContentView(R.layout.activity_debug)
        // clear() cancels the previous batch but keeps the container usable; dispose() in
        // onDestroy does not.
        findViewById<Button>(R.id.debug_100_btn).setOnClickListener { disposables.clear(); disposables.add(insertBatch(BATCH_SMALL)) }
        findViewById<Button>(R.id.debug_1k_btn).setOnClickListener { disposables.clear(); disposables.add(insertBatch(BATCH_MEDIUM)) }
        findViewById<Button>(R.id.debug_10k_btn).setOnClickListener { disposables.clear(); disposables.add(insertBatch(BATCH_LARGE)) }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }


    private fun insertBatch(count: Int): Disposable {
        findViewById<LoadingLayout>(R.id.debug_loading_layout)!!.setLoadingVisible(true)
        // Each drug yielded by DebugBatch(count) becomes one saved item; count() waits for every
        // save and then emits once, which ends the loading state.
        return mDrugManager.getDrug(findViewById<EditText>(R.id.debug_pzn_edit).text.toString())
                .flattenAsObservable(DebugBatch(count))
                .flatMapSingle { mDrugManager.updateItem(buildItemOf(it)) }
                .count()
                .applySchedulers()
                .subscribe(Consumer {
                    findViewById<LoadingLayout>(R.id.debug_loading_layout).setLoadingVisible(false)
                }, Consumer {
                    Toast.makeText(this, "Error ${it.message}", Toast.LENGTH_LONG).show()
                    findViewById<LoadingLayout>(R.id.debug_loading_layout).setLoadingVisible(false)
                })
    }

    /**
     * nextInt(99999999) gives 0 to 99999998, so the result runs from "10000000" to "109999998",
     * eight or nine digits.
     */
    private fun randomPzn() = (random.nextInt(99999999) + 10000000).toString()

    private fun buildItemOf(it: Drug): Item =
        Item().apply {
            // Only the PZN differs from the fetched drug, so each copy is a new entry.
            drug = it.copy(randomPzn())
            itemType = Item.ItemType.DRUG
            isFavorite = true
        }

    companion object {
        private const val BATCH_SMALL = 100
        private const val BATCH_MEDIUM = 1000
        private const val BATCH_LARGE = 10000

        fun start(context: Context) {
            val intent = Intent(context, DebugActivity::class.java)
            context.startActivity(intent)
        }
    }
}
