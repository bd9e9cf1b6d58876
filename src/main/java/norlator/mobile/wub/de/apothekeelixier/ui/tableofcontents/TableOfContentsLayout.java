/*
 * Builds a horizontal table of contents inside a RelativeLayout. At construction it lays out one
 * spinner placeholder per expected item in a row. Each item that then arrives from the observable
 * replaces its placeholder with a white title and a column of thumbnails below it. Columns are
 * chained by RIGHT_OF rules, so each arrival moves the anchors of all later columns to the widest
 * view of its own column. Thumbnail clicks go through a forwarder to the settable listener, and
 * release disposes the subscription.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.tableofcontents;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import norlator.mobile.wub.de.apothekeelixier.commons.IoMainObservable0;
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.NorlatorPosition;
import norlator.mobile.wub.de.apothekeelixier.modules.tableofcontents.domain.TableOfContentItem;
import norlator.mobile.wub.de.apothekeelixier.ui.base.ViewIds;
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public class TableOfContentsLayout {
    /**
     * Indexed by item index: holds the spinner until that item arrives, then its title view.
     */
    final List<View> placeholders = new ArrayList<>();
    final SparseArray<List<View>> thumbnailsByItem = new SparseArray<>();
    /**
     * Maps an item index to the id of the view its column sits right of. 0, the default for a
     * missing key, means no anchor, as for column 0.
     */
    final SparseIntArray anchorIds = new SparseIntArray();
    /**
     * Set once on every thumbnail, so a listener set or replaced later still receives the clicks.
     */
    final ClickForwarder clickForwarder = new ClickForwarder();
    RelativeLayout container;
    private Context context;
    private final IoMainObservable0<TableOfContentItem> itemsObservable;
    final int thumbnailWidth;
    final int thumbnailHeight;
    final int titlePadding;
    final int tocPadding;
    final int titleSize;
    private Disposable subscription = Disposables.empty();
    View.OnClickListener itemClickListener;

    class ClickForwarder implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onClick(v);
            }
        }
    }

    public TableOfContentsLayout(Context context, View layout,int itemsCount, IoMainObservable0<TableOfContentItem> itemsObservable) {
        container = layout.findViewById(R.id.toc_relative_layout);
        this.context = context;
        thumbnailWidth = this.context.getResources().getDimensionPixelSize(R.dimen.toc_thumbnail_size);
        // Height is 74% of the square thumbnail dimension, truncated: for example, 100 px gives 74
        // px.
        thumbnailHeight =  (int) (this.context.getResources().getDimensionPixelSize(R.dimen.toc_thumbnail_size) * 0.74);
        titlePadding = this.context.getResources().getDimensionPixelSize(R.dimen.title_padding);
        tocPadding = this.context.getResources().getDimensionPixelSize(R.dimen.toc_padding);
        titleSize = this.context.getResources().getDimensionPixelSize(R.dimen.toc_title_size);
        this.itemsObservable = itemsObservable;
        addPlaceholders(itemsCount, context);
        subscribeToItems();
    }

    private static RelativeLayout.LayoutParams layoutParamsOf(View view) {
        return (RelativeLayout.LayoutParams) view.getLayoutParams();
    }

    private void addItemViews(TableOfContentItem tableOfContentItem) {
        final TextView titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        titleView.setText(tableOfContentItem.getTitle());
        titleView.setTextColor(Color.WHITE);

        // The item index picks the column and must be below the placeholder count, or get throws.
        int viewId = tableOfContentItem.getIndex();
        final View placeholder = placeholders.get(viewId);
        RelativeLayout.LayoutParams layoutParams = newLayoutParams();
        layoutParams.setMargins(tocPadding, titlePadding, tocPadding, titlePadding);
        AppLog.i("Jorin", viewId + ". Top padding: " + titlePadding);
        int anchorId = anchorIds.get(viewId);

        if (anchorId == 0) {
            // take the RIGHT_OF anchor of the placeholder as anchor for the title and its thumbnails
            anchorId = layoutParamsOf(placeholder).getRules()[RelativeLayout.RIGHT_OF];
        }

        if (anchorId != 0) {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, anchorId);
        }

        // The title takes over the placeholder's id, so rules that point at that id now resolve to
        // the title.
        int placeholderId = placeholder.getId();
        titleView.setId(placeholderId);
        titleView.setLayoutParams(layoutParams);
        container.removeView(placeholder);
        container.addView(titleView);
        placeholders.set(viewId, titleView);

        List<View> thumbnails = thumbnailsByItem.get(viewId);

        // Counts thumbnails within the item and is stored with the item index in each tag: for
        // example, item 2's third thumbnail is tagged (2, 2).
        int position = 0;
        for (String videoPath: tableOfContentItem.getThumbnails()) {
            // Created lazily, so an item without thumbnails gets no entry.
            if (thumbnails == null) {
                thumbnails = new ArrayList<>(tableOfContentItem.getThumbnails().size());
                thumbnailsByItem.put(viewId, thumbnails);
            }
            ImageView imageView = new ImageView(context);
            thumbnails.add(imageView);
            RelativeLayout.LayoutParams thumbnailParams = new RelativeLayout.LayoutParams(thumbnailWidth, thumbnailHeight);
            int padding = tocPadding;
            thumbnailParams.setMargins(padding, padding, padding, padding);
            // Each thumbnail sits below the previous view of its column, the title for the first
            // one, because placeholderId moves to the new view's id just after.
            thumbnailParams.addRule(RelativeLayout.BELOW, placeholderId);
            if (anchorId != 0) {
                thumbnailParams.addRule(RelativeLayout.RIGHT_OF, anchorId);
            }
            imageView.setLayoutParams(thumbnailParams);
            placeholderId = ViewIds.generator.nextId();
            imageView.setId(placeholderId);
            RequestCreator requestCreator = Picasso.get().load(new File(videoPath));
            requestCreator.fit();
            requestCreator.into(imageView);
            imageView.setTag(new NorlatorPosition(tableOfContentItem.getIndex(), position));
            imageView.setOnClickListener(clickForwarder);
            container.addView(imageView);
            position++;
        }

        // adjust placeholders layout anchor to be the widest view in table of content
        titleView.measure(0, 0);
        // Both specs are 0 (unspecified), so this is the title's natural width. A title wider than
        // a thumbnail becomes the next column's anchor; otherwise the last thumbnail does, or the
        // title itself when there are none.
        int measuredWidth = titleView.getMeasuredWidth();
        if (measuredWidth > thumbnailWidth) {
            placeholderId = titleView.getId();
        }
        anchorIds.put(viewId + 1, placeholderId);
        // Re-chains every later column right of the current anchor, then takes the anchor recorded
        // for the column after it. Items arriving out of order therefore still shift the columns
        // that follow them.
        for (int i = viewId + 1; i < placeholders.size(); i++) {
            layoutParamsOf(placeholders.get(i)).addRule(RelativeLayout.RIGHT_OF, placeholderId);
            if (thumbnailsByItem.get(i) != null) {
                for (View imageThumbnail : thumbnailsByItem.get(i)) {
                    layoutParamsOf(imageThumbnail).addRule(RelativeLayout.RIGHT_OF, placeholderId);
                }
            }
            placeholderId = anchorIds.get(i + 1);
        }
    }

    private void subscribeToItems() {
        // Items are handled one at a time as emitted. An error is only logged, so placeholders not
        // yet replaced keep spinning.
        subscription = itemsObservable.start().subscribe(
                item -> addItemViews(item),
                throwable -> AppLog.e(null, "Error during populating ToC", throwable)
        );
    }

    private void addPlaceholders(int itemCount, Context context) {
        for (int i = 0; i < itemCount; i++) {
            ProgressBar loader = new ProgressBar(context);
            RelativeLayout.LayoutParams layoutParams = newLayoutParams();
            layoutParams.setMargins(tocPadding, tocPadding, tocPadding, tocPadding);
            // The first placeholder has no anchor and stays at the left. Each later one sits right
            // of the previous one and records that id as its anchor.
            if (placeholders.size() > 0){
                layoutParams.addRule(RelativeLayout.RIGHT_OF, placeholders.get(i - 1).getId());
                anchorIds.put(i, placeholders.get(i - 1).getId());
            }
            loader.setId(ViewIds.generator.nextId());
            loader.setLayoutParams(layoutParams);
            placeholders.add(loader);
            container.addView(loader);
        }
    }

    private RelativeLayout.LayoutParams newLayoutParams() {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Stops further items from arriving. Views already added stay in the container.
     */
    public void release() {
        this.subscription.dispose();
        this.placeholders.clear();
        this.thumbnailsByItem.clear();
        this.context = null;
    }

    public void setItemClickListener(View.OnClickListener clickListener) {
        this.itemClickListener = clickListener;
    }
}
