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

    public ExtViewPager(@NonNull Context context) {
        super(context);
    }

    public ExtViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Touches inside the current page's gallery go to the gallery rather than becoming pager
     * swipes.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View rootView = getRootView();
        // Pages must be tagged with this exact key: the resource id number and the page index,
        // e.g. "<id>_3".
        View tag = rootView.findViewWithTag(String.format("%d_%d", R.string.article_tag, this.getCurrentItem()));
        if (tag != null) {
            View viewById = tag.findViewById(R.id.gallery_id);
            if (viewById != null) {
                viewById.getHitRect(this.hitRect);
                // getHitRect is relative to the gallery's parent, while the event coordinates are
                // relative to this pager.
                if (this.hitRect.contains((int) ev.getX(), (int) ev.getY())) {
                    return false;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
