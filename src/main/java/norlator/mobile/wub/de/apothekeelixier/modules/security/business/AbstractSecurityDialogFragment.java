/*
 * Base dialog for security checks such as a pattern entry, which subclasses fill in by supplying
 * the number of attempts left and a refreshState step run on every onResume. A
 * SecurityStrategyResultListener must be set before cancelResult or showResetDialog runs, or they
 * throw IllegalStateException. While the fragment exists, the host activity's soft input mode is
 * switched to ADJUST_PAN and put back in onDestroy. resetSubscription holds the dismissal of the
 * open reset-confirmation dialog, so that dialog is closed when a new one replaces it or the
 * fragment is destroyed.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.security.business;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public abstract class AbstractSecurityDialogFragment extends BaseDialogFragment {

    protected SecurityStrategyResultListener resultListener;
    protected Disposable resetSubscription = Disposables.disposed();

    private TextView attemptsText;
    private View attemptsHint;

    /**
     * -1 means no mode was recorded, and onDestroy then leaves the window unchanged.
     */
    private int savedSoftInputMode = -1;

    /**
     * Does nothing when the fragment is not attached to an activity or the activity has no window.
     */
    private void applySoftInputMode(int mode) {
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                window.setSoftInputMode(mode);
            }
        }
    }

    /**
     * Returns -1 in the same unattached or windowless cases, which matches the "nothing recorded"
     * value of savedSoftInputMode.
     */
    private int currentSoftInputMode() {
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                return window.getAttributes().softInputMode;
            }
        }
        return -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshState();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Not cancelable, so back presses and outside touches cannot close the check; leaving
        // needs cancelResult or a reset.
        setCancelable(false);
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog's content is set, which is why it happens
        // here right after creation.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    protected void cancelResult() {
        if (resultListener != null) {
            resultListener.onCancel();
        } else {
            throw new IllegalStateException("PatternResultListener is not set!");
        }
    }

    protected void showResetDialog() {
        if (resultListener == null) {
            throw new IllegalStateException("PatternResultListener is not set!");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), androidx.appcompat.R.style.Theme_AppCompat_DayNight_Dialog);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.security_data_reset_confirm_message);
        builder.setCancelable(false);
        // Confirming reports the reset to the listener, then closes the alert and this security
        // dialog together.
        builder.setPositiveButton(R.string.button_yes, (dialog, which) -> {
            resultListener.onReset();
            dialog.cancel();
            dismiss();
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        getThemer().tintDialogs(alertDialog);

        // Disposing runs the stored action, so an alert still open from an earlier call is
        // dismissed; the initial disposed() value makes the first call a no-op.
        resetSubscription.dispose();
        resetSubscription = Disposables.fromAction(alertDialog::dismiss);
    }

    protected abstract int getAttemptsLeft();

    protected void setAttemptsViews(TextView attemptsText, View attemptsHint) {
        this.attemptsText = attemptsText;
        this.attemptsHint = attemptsHint;
    }

    protected abstract void refreshState();

    public AbstractSecurityDialogFragment setResultListener(SecurityStrategyResultListener resultListener) {
        this.resultListener = resultListener;
        return this;
    }

    /**
     * Needs setAttemptsViews to have been called first, otherwise attemptsText is null. With 3
     * attempts left the text is enabled and the hint hidden; at 0 the text is disabled and the
     * hint shown.
     */
    protected void updateAttemptsText() {
        boolean areAttemptsLeft = getAttemptsLeft() > 0;
        attemptsText.setText(getString(R.string.security_attempts_left_message, getAttemptsLeft()));
        attemptsText.setEnabled(areAttemptsLeft);
        attemptsHint.setVisibility(areAttemptsLeft ? View.GONE : View.VISIBLE);
    }

    @CallSuper
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Record the current mode before overriding it, so onDestroy can put it back.
        savedSoftInputMode = currentSoftInputMode();
        applySoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a reset alert that is still on screen so it does not outlive this fragment.
        resetSubscription.dispose();
        if (savedSoftInputMode != -1) {
            applySoftInputMode(savedSoftInputMode);
        }
    }
}
