/*
 * Shows the table of contents as an untitled dialog with a transparent background, pinned to the
 * window's top-left corner, whose content a TableOfContentsLayout builds and fills from the given
 * item stream. Item clicks go straight to the layout. A double tap anywhere on the dialog is only
 * reported to the close listener, which decides whether to close. Dismissing the dialog releases
 * the layout, which ends its subscription.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.tableofcontents;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.view.GestureDetectorCompat;

import norlator.mobile.wub.de.apothekeelixier.commons.IoMainObservable0;
import norlator.mobile.wub.de.apothekeelixier.modules.tableofcontents.domain.TableOfContentItem;
import norlator.mobile.wub.de.apothekeelixier.ui.commons.DoubleTapListener;
import norlator.mobile.wub.de.apothekeelixier.ui.commons.GestureListener;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public class TableOfContentsDialog extends Dialog implements DialogInterface.OnDismissListener {

    TableOfContentsLayout layout;
    DialogCloseListener closeListener;
    GestureDetectorCompat gestureDetector;

    public TableOfContentsDialog(@NonNull Context context, int numElements, View.OnClickListener clickListener, DialogCloseListener closeListener, IoMainObservable0<TableOfContentItem> observable) {
        super(context);
        setOnDismissListener(this);
        View view = LayoutInflater.from(context).inflate(R.layout.toc_dialog_layout, null);
        layout = new TableOfContentsLayout(context, view, numElements, observable);
        layout.setItemClickListener(clickListener);
        this.closeListener = closeListener;
        // The title feature has to be requested before setContentView below, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(view);
        getWindow().getAttributes().gravity = Gravity.LEFT | Gravity.TOP;
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureListener());
        gestureDetector.setOnDoubleTapListener(new DoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (TableOfContentsDialog.this.closeListener != null) {
                    closeListener.onTocClosed();
                }
                // Returning false leaves the double tap unconsumed.
                return false;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch goes to the detector first, so double taps are seen even when a child view
        // consumes the event. The detector's result is ignored, and normal dispatch always
        // follows.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        layout.release();
    }

    public interface DialogCloseListener{
        void onTocClosed();
    }
}
