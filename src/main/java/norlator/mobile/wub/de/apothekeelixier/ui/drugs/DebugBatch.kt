package norlator.mobile.wub.de.apothekeelixier.ui.drugs

import io.reactivex.functions.Function
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import kotlin.random.Random

/** Test data: [count] copies of a drug, each under a random PZN of 8 or 9 digits. */
class DebugBatch(private val count: Int) : Function<Drug, Iterable<Drug>> {

    override fun apply(drug: Drug): Iterable<Drug> =
        (1..count).map { drug.copy(pzn = Random.nextLong(10_000_000L, 1_000_000_000L).toString()) }
}
