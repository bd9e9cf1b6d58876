/*
 * Lets touches inside the current page's gallery reach the gallery instead of being taken as
 * paging swipes. The page is found by a tag made from a resource id and the current index, and the
 * gallery inside it by id. If either is missing, normal interception applies. The Rect and arrays
 * are reused for every event.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public class ExtViewPager extends ViewPager {

    private final Rect hitRect = new Rect();
    private final int[] galleryAt = new int[2];
    private final int[] pagerAt = new int[2];

    public ExtViewPager(@NonNull Context context) {
        super(context);
    }

    public ExtViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View rootView = getRootView();
        // The tag uses the integer resource id itself, not its text, joined to the page index by
        // an underscore.
        View tag = rootView.findViewWithTag(String.format("%d_%d", R.string.article_tag, this.getCurrentItem()));
        if (tag != null) {
            View viewById = tag.findViewById(R.id.gallery_id);
            if (viewById != null) {
                // The gallery's rectangle in this pager's coordinates, as the event's are: both
                // positions are read in the window.
                viewById.getLocationInWindow(this.galleryAt);
                getLocationInWindow(this.pagerAt);
                int left = this.galleryAt[0] - this.pagerAt[0];
                int top = this.galleryAt[1] - this.pagerAt[1];
                this.hitRect.set(left, top, left + viewById.getWidth(), top + viewById.getHeight());
                // Never intercepting inside the gallery lets it handle the whole gesture,
                // including horizontal swipes.
                if (this.hitRect.contains((int) ev.getX(), (int) ev.getY())) {
                    return false;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
