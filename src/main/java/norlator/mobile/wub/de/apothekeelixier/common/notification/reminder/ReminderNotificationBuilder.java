/*
 * Builds one grouped reminder notification that lists each due drug as its own line and opens the
 * reminders screen in MainActivity when tapped. The constructor prepares the tap action, icons and
 * auto-cancel. Each addReminder call adds a line to the shared InboxStyle and raises
 * reminderCount. build then turns that count into a plural title and attaches the collected lines,
 * so all reminders must be added before build is called.
 */
package norlator.mobile.wub.de.apothekeelixier.common.notification.reminder;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.core.app.NotificationCompat;

import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.ReminderNotificationData;
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.DosageFormatter;
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity;
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public class ReminderNotificationBuilder {
    private final NotificationCompat.Builder builder;
    private final NotificationCompat.InboxStyle inboxStyle;
    private final Context context;
    private final DosageFormatter formatter;
    /**
     * Counts addReminder calls; build uses it both to pick the plural form and as the number shown
     * in the title, so with no reminders the title is built for 0.
     */
    private int reminderCount = 0;

    public ReminderNotificationBuilder(Context context) {
        this.context = context;
        this.formatter = new DosageFormatter(context);

        // FLAG_CANCEL_CURRENT cancels any earlier pending intent that matches request code 100 and
        // this intent, so a tap always carries the intent created here.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                100,
                createIntent(context),
                PendingIntent.FLAG_CANCEL_CURRENT);

        builder = new NotificationCompat.Builder(context, "AdjustDrugInventoryService_NOTIFICATION_CHANNEL");
        builder.setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher);

        inboxStyle = new NotificationCompat.InboxStyle();
    }

    private Intent createIntent(Context context) {
        // setFlags replaces every flag already set on the intent from MainActivity.createIntent,
        // leaving only NEW_TASK and CLEAR_TOP.
        return MainActivity.createIntent(context,
                context.getString(AppNavigation.REMINDERS.getIntentNavigationUri()),
                true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public ReminderNotificationBuilder addReminder(ReminderNotificationData reminderNotificationData) {
        ++reminderCount;
        // The drug name always starts the line; the formatted dose is appended only when getDosage
        // is non-null, after being narrowed from Double to float.
        SpannableStringBuilder lineSpans = new SpannableStringBuilder(reminderNotificationData.getDrugName());
        Double doseAmount = reminderNotificationData.getDosage();
        if (doseAmount != null) {
            lineSpans.append(" ")
                    .append(formatter.formatDosageWithAmount(doseAmount.floatValue(), false));
        }
        // Only the name range is coloured: a name "Aspirin" spans 0 to 7, so any dose text after
        // it keeps the style's default colour.
        lineSpans.setSpan(new ForegroundColorSpan(Color.BLACK), 0, reminderNotificationData.getDrugName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        inboxStyle.addLine(lineSpans);
        return this;
    }

    public Notification build() {
        builder.setContentTitle(context.getResources().getQuantityString(R.plurals.notification_reminder_title, reminderCount, reminderCount));
        builder.setStyle(inboxStyle);
        return builder.build();
    }

    public ReminderNotificationBuilder withContentText(String body) {
        builder.setChannelId(body);
        return this;
    }

    public ReminderNotificationBuilder withSound(Uri soundUri) {
        builder.setSound(soundUri);
        return this;
    }
}
