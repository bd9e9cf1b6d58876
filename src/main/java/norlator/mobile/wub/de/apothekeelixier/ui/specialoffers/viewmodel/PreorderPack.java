/*
 * Fixed choices of how many packs to preorder, each pairing a display string resource, returned
 * through the adapter item interface, with the count it stands for.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.specialoffers.viewmodel;

import androidx.annotation.StringRes;

import norlator.mobile.wub.de.apothekeelixier.ui.commons.EnumAdapter;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public enum PreorderPack implements EnumAdapter.Item {
    PACK1(R.string.preorder_item_amount1, 1),
    PACK2(R.string.preorder_item_amount2, 2),
    PACK3(R.string.preorder_item_amount3, 3),
    PACK4(R.string.preorder_item_amount4, 4),
    PACK5(R.string.preorder_item_amount5, 5);

    private final int textRes;
    private final int amount;

    PreorderPack(@StringRes int res, int amount) {
        this.textRes = res;
        this.amount = amount;
    }

    /**
     * Returns the count the constant was built with, from 1 for PACK1 up to 5 for PACK5.
     */
    public final int getAmount() {
        return amount;
    }

    @Override
    public int getItemText() {
        return textRes;
    }
}
