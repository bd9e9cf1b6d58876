/*
 * Adds a list of items to the current preorder cart while a loading indicator is shown, then
 * reports how many were added in a toast and closes. A caller builds the launch intent with
 * createIntent, which wraps the list in a ListParcelWrapper. onCreate unwraps the list and hands
 * it to addItemsToCart. The one running subscription is kept in disposable, so a new run or
 * onDestroy can cancel it.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item;
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderManager;
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity;
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentHelper;
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.LoadingLayout;
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog;
import norlator.mobile.wub.de.apothekeelixier.utils.ListParcelWrapper;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.List;

import javax.inject.Inject;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public class AddToCartActivity extends BaseActivity {

    private static final String EXTRA_ITEM_LIST = "EXTRA_ITEM_LIST";

    @Inject
    PreorderManager preorderManager;

    /**
     * Starts as an empty disposable rather than null, so dispose() in addItemsToCart and onDestroy
     * never meets a null reference.
     */
    private Disposable disposable = Disposables.empty();

    /**
     * The list is wrapped so it travels as a single parcelable extra, which onCreate reads back
     * under the same key.
     */
    public static Intent createIntent(Context context, List<Item> item) {
        return new Intent(context, AddToCartActivity.class)
                .putExtra(EXTRA_ITEM_LIST, new ListParcelWrapper(item));
    }

    private void addItemsToCart(List<Item> items) {
        // Cancels any earlier run so only one subscription is live and two completions cannot both
        // finish the activity.
        disposable.dispose();

        // Each item's Single is subscribed as the item arrives, and count() emits the number of
        // successes once all have completed. For three items the toast shows 3, and an empty list
        // still completes with 0. The first failing Single ends the stream in the error branch
        // instead.
        disposable = io.reactivex.Observable.fromIterable(items)
                .flatMapSingle(item -> preorderManager.addItemToCurrentCart(item))
                .count()
                .subscribe(count -> {
                    Toast.makeText(this,
                            getString(R.string.preorder_added_multiple_drugs_toast, count),
                            Toast.LENGTH_SHORT).show();
                    finish();
                }, error -> {
                    AppLog.e(null, "Error adding to cart", error);
                    // The activity also closes on failure, only logging the error, so the user
                    // sees no toast in that case.
                    finish();
                });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        FragmentHelper.applyTransition(this, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHelper.applyTransition(this, false);

        setContentView(R.layout.activity_add_to_cart);

        LoadingLayout loadingLayout = findViewById(R.id.loading_layout);
        loadingLayout.setLoadingVisible(true);

        // This is null when the intent was not built by createIntent, and getList() would then
        // throw.
        ListParcelWrapper wrapper = getIntent().getParcelableExtra(EXTRA_ITEM_LIST);
        List<Item> items = wrapper.getList();

        addItemsToCart(items);
    }

    @Override
    protected void onDestroy() {
        // Cancels pending work so the callbacks cannot show a toast or call finish() after
        // destruction.
        disposable.dispose();

        super.onDestroy();
    }
}
