/*
 * Shows a fixed number of images that share one image key in a RecyclerView. Each bound position
 * gets its own ImageFetcher, which is given the shared size, load mode, loader options and
 * callback and asked to load that position out of itemCount into the row's ImageView.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.cache;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    private String imageKey;
    /**
     * Fixed at construction; getItemCount returns it and no shown method changes it.
     */
    private int itemCount;
    private Rect size;
    private ImageWorker.ImageWorkerCallback callback;
    private ImageWorker.ImageLoader imageOptions;
    private Context context;
    private int loadMode;

    public ImageAdapter(Context context, Rect size, String imageKey, int imageCount, int loadMode, ImageWorker.ImageLoader imageOptions, ImageWorker.ImageWorkerCallback callback) {
        this.context = context;
        this.itemCount = imageCount;
        this.imageKey = imageKey;
        this.size = size;
        this.loadMode = loadMode;
        this.imageOptions = imageOptions;
        this.callback = callback;
    }

    @Override
    public void onBindViewHolder(@NonNull ImageAdapter.ImageViewHolder holder, int position) {
        // A fresh fetcher is created for every bind, and the position lets it tell which image
        // under imageKey belongs to this row.
        ImageFetcher imageFetcher = ImageFetcher.create(context);
        imageFetcher.setCallback(callback);
        imageFetcher
                .setImageSize(size.width(), size.height())
                .loadImage(imageKey, holder.imageView, position, itemCount, loadMode, imageOptions);
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public ImageAdapter.ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new image view
        ImageView view = (ImageView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_image_view, parent, false);

        // The layout's root must be an ImageView, since the cast above throws ClassCastException
        // otherwise.
        ImageAdapter.ImageViewHolder vh = new ImageAdapter.ImageViewHolder(view);
        return vh;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Keeps the row's ImageView so onBindViewHolder can hand it straight to the fetcher.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public ImageViewHolder(ImageView v) {
            super(v);
            imageView = v;
        }
    }
}
