/*
 * Turns a pharmacy's weekly opening data and its address into display strings. getOpeningHoursText
 * sorts the days and their slots in place, groups weekdays that share identical formatted slots,
 * and writes each group as day ranges followed by its times. getTodayOpeningText checks the closed
 * dates first, then the slots of the matching weekday. Times arrive as four-digit "HHmm" strings
 * and are reformatted as "HH:mm" through the static formatters shared by both paths.
 */
package norlator.mobile.wub.de.apothekeelixier.utils.hours;

import android.content.Context;

import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.OpeningHours;
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails;
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog;

import org.threeten.bp.LocalDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

import org.threeten.bp.format.DateTimeFormatter;

public class PharmacyHoursFormatter {

    static String datePattern = "yyyy-MM-dd";
    private static SimpleDateFormat compactTimeParser = new SimpleDateFormat("HHmm", Locale.GERMANY);
    private static SimpleDateFormat displayTimeFormatter = new SimpleDateFormat("HH:mm", Locale.GERMANY);

    private static void appendOpeningHours(OpeningHours openingHours, Context context, StringBuilder result) {

        try {
            // A LinkedHashMap keeps groups in insertion order, so once the days are sorted each
            // group is printed in the order of its earliest day.
            Map<String, List<Weekday>> hoursText = new LinkedHashMap<>();

            // Sorting mutates the lists inside the caller's OpeningHours object, not a copy.
            sortOpeningHours(openingHours);

            //group the weekdays by their formatted time slots
            for (OpeningHours.OpeningHoursDay openingHoursDay : openingHours.getOpeningHoursDuringWeek()) {

                // The day value indexes Weekday.values() directly; a value outside that range
                // throws, the catch below logs it, and the result keeps whatever was appended so
                // far.
                Weekday currentDay = Weekday.values()[openingHoursDay.getDay()];
                String formattedSlots = formatSlots(openingHoursDay.getSlots(), context);

                if (hoursText.containsKey(formattedSlots) == false) {
                    hoursText.put(formattedSlots, new ArrayList<>());
                }

                hoursText.get(formattedSlots).add(currentDay);
            }


            boolean firstRow = true;
            for (String elements : hoursText.keySet()) {
                result.append(firstRow ? "" : "\n");

                firstRow = false;

                // Starting at MIN_VALUE means the first day is never taken as a successor and gets
                // no leading comma. For indexes 0, 1, 2, 4 the output is the label for 0, then " -
                // " and the label for 2, then ", " and the label for 4.
                int lastCommitedIndex = Integer.MIN_VALUE;
                String lastDay = null;

                for (Weekday weekday : hoursText.get(elements)) {

                    String dayName = context.getString(weekday.labelResId);

                    //check if current Weekday is direct successor of the previous day
                    if (weekday.index - lastCommitedIndex == 1) {
                        // Inside a run of consecutive days, only the latest day is remembered;
                        // nothing is appended until the run ends.
                        lastDay = dayName;
                    } else {

                        // Close any pending run with its last day before starting a new
                        // comma-separated segment.
                        if (lastDay != null) {
                            result.append(" - ").append(lastDay);
                            lastDay = null;
                        }

                        result.append(lastCommitedIndex < 0 ? "" : ", ").append(dayName);
                    }

                    lastCommitedIndex = weekday.index;
                }

                // Closes a run that lasts until the group's final day.
                if (lastDay != null) {
                    result.append(" - ").append(lastDay);
                }

                // The group's slots follow on the next line; several slots are already separated
                // by newlines from formatSlots.
                result.append("\n").append(elements);
            }

        } catch (Exception e) {
            // Any failure is logged, and the partially built text is returned by
            // getOpeningHoursText.
            AppLog.e(null, "Exception building opening elements for pharmacy", e);
        }
    }

    private static String formatSlots(List<OpeningHours.OpeningHoursDay.TimeSlot> slots, Context context) throws ParseException {
        StringBuilder result = new StringBuilder();

        boolean firstRow = true;

        for (OpeningHours.OpeningHoursDay.TimeSlot slot : slots) {

            result.append(firstRow ? "" : "\n");
            firstRow = false;

            // A malformed open or close string makes parse throw ParseException, which propagates
            // to appendOpeningHours.
            result.append(context.getString(R.string.preorder_open_hours_format, displayTimeFormatter.format(compactTimeParser.parse(slot.getOpen())), displayTimeFormatter.format((compactTimeParser.parse(slot.getClose())))));

        }

        return result.toString();
    }

    /**
     * SneakyThrows lets the ParseException from the time parsing escape without a throws clause.
     */
    @SneakyThrows
    public static String getTodayOpeningText(LocalDate currentDate, OpeningHours openingHours, Context context) {
        // Missing weekly data is an error here rather than a "closed" message.
        if (openingHours.getOpeningHoursDuringWeek().isEmpty()) {
            throw new MissingOpeningElementsException();
        }
        String closed = context.getString(R.string.pharmacy_closed_today);
        List<String> closedDates = openingHours.getClosedDates();
        if (closedDates != null && !closedDates.isEmpty()) {

            for (String element : closedDates) {
                // The early break relies on the dates being in ascending order; a matching date
                // listed after a later date is never reached.
                LocalDate date = LocalDate.parse(element, DateTimeFormatter.ofPattern(datePattern));
                // stop at the first closed date after the current date
                if (date.isAfter(currentDate)) {
                    break;
                }
                if (date.isEqual(currentDate)) {
                    return closed;
                }
            }
        }

        // ordinal() gives 0 for Monday through 6 for Sunday, so getDay must use the same numbering
        // to match.
        int todayIndex = currentDate.getDayOfWeek().ordinal();
        OpeningHours.OpeningHoursDay today = null;

        for (OpeningHours.OpeningHoursDay openingHoursDay : openingHours.getOpeningHoursDuringWeek()) {
            if (openingHoursDay.getDay() == todayIndex) {
                today = openingHoursDay;
                break;
            }
        }

        // A weekday without an entry is reported as closed, the same text as a closed date.
        if (today == null) {
            AppLog.d(null, "Failed to find opening elements for today index= " + todayIndex + ", returning pharmacy closed message.");
            return closed;
        }

        StringBuilder result = new StringBuilder();
        boolean first = true;
        // Slots are joined with the localized "and" word in stored order; they are only sorted if
        // getOpeningHoursText already ran on this object.
        for (OpeningHours.OpeningHoursDay.TimeSlot slot : today.getSlots()) {

            if (!first) {
                String andText = " " + context.getString(R.string.preorder_open_hours_and) + " ";
                result.append(andText);
            }

            first = false;

            result.append(context.getString(R.string.preorder_open_hours_format, displayTimeFormatter.format(compactTimeParser.parse(slot.getOpen())), displayTimeFormatter.format(compactTimeParser.parse(slot.getClose()))));
        }

        return result.toString();
    }

    public static String getOpeningHoursText(OpeningHours openingHours, Context context) {
        StringBuilder result = new StringBuilder();
        PharmacyHoursFormatter.appendOpeningHours(openingHours, context, result);
        return result.toString();
    }

    public static String getAddressText(PharmacyDetails pharmacy, boolean singleLineAddress) {
        StringBuilder result = new StringBuilder();
        List<String> pharmacistNames = pharmacy.getPharmacistNames();

        // The separator choice lets the same code produce either a comma-joined line or a
        // multi-line block.
        String newLine = singleLineAddress ? ", " : "\n";
        // Only the first pharmacist name is shown, prefixed by the profession when one is set.
        if (pharmacistNames.isEmpty() == false) {
            String pharmacist = pharmacistNames.get(0);

            if (pharmacy.getProfession() != null) {
                result.append(pharmacy.getProfession()).append(' ');
            }

            result.append(pharmacist).append(newLine);
        }


        result.append(pharmacy.getStreet())
                .append(newLine)
                .append(pharmacy.getPostalCode())
                .append(' ')
                .append(pharmacy.getCity())
                .append(newLine)
                .append("Tel.: ").append(pharmacy.getPhone());

        // Phone is always appended, but fax only when it is non-null and non-empty.
        if (pharmacy.getFax() != null && pharmacy.getFax().isEmpty() == false) {
            result.append(newLine).append("Fax.: ").append(pharmacy.getFax());
        }

        return result.toString();
    }

    private static void sortOpeningHours(OpeningHours openingHours) {
        // Plain subtraction is enough because day values are small weekday indexes.
        Comparator<OpeningHours.OpeningHoursDay> dayComparator = (left, right) -> left.getDay() - right.getDay();

        Comparator<OpeningHours.OpeningHoursDay.TimeSlot> slotComparator = (left, right) -> {
            // Open times are compared as decimal integers, so "0830" becomes 830 and sorts before
            // "1400" as 1400, matching clock order for four-digit times.
            int leftStartTime = Integer.parseInt(left.getOpen());
            int rightStartTime = Integer.parseInt(right.getOpen());

            return leftStartTime - rightStartTime;
        };

        Collections.sort(openingHours.getOpeningHoursDuringWeek(), dayComparator);

        for (OpeningHours.OpeningHoursDay openingHoursDay : openingHours.getOpeningHoursDuringWeek()) {
            Collections.sort(openingHoursDay.getSlots(), slotComparator);
        }
    }

}
