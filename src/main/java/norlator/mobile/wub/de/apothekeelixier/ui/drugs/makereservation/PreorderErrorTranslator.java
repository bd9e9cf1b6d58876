/*
 * Maps a preorder error to string resource ids for a dialog title and a message, and to an
 * ErrorCategory. Each error is given as an integer type plus a string code such as "1-11". The
 * constructor fills three two-level tables, keyed first by type and then by code, for types 2, 3
 * and 5. Callers are expected to ask isErrorKnown first, because getErrorTitle and getErrorMessage
 * throw IllegalArgumentException for any pair without an entry.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation;

import java.util.HashMap;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public class PreorderErrorTranslator {

    /**
     * PERSONAL_DATA covers codes 1-11, 1-13, 1-24 and 1-25 of type 2, and FORM covers the other
     * type 2 codes. LIMIT_REACHED covers code 0-0 under types 3 and 5.
     */
    public enum ErrorCategory {
        FORM,
        PERSONAL_DATA,
        LIMIT_REACHED,
    }

    /**
     * The outer key is the error type and the inner key is the code string; the values are
     * resource ids. Codes are compared as whole strings, so "1-1" and "1-11" are separate entries.
     */
    private final HashMap<Integer, HashMap<String, Integer>> errorMessages = new HashMap<>();
    private final HashMap<Integer, HashMap<String, Integer>> errorTitles = new HashMap<>();
    private final HashMap<Integer, HashMap<String, ErrorCategory>> errorCategories = new HashMap<>();

    /**
     * Each init method fills only its own table, so their order does not matter. All three use the
     * same type and code keys.
     */
    public PreorderErrorTranslator() {
        initErrorTitles();
        initErrorMessages();
        initErrorCategories();
    }

    private void initErrorCategories() {

        //create the form map: code -> category
        HashMap<String, ErrorCategory> formErrorCategories = new HashMap<>();
        formErrorCategories.put("1-1", ErrorCategory.FORM);
        formErrorCategories.put("1-11", ErrorCategory.PERSONAL_DATA);
        formErrorCategories.put("1-13", ErrorCategory.PERSONAL_DATA);
        formErrorCategories.put("1-24", ErrorCategory.PERSONAL_DATA);
        formErrorCategories.put("1-25", ErrorCategory.PERSONAL_DATA);

        formErrorCategories.put("2-1", ErrorCategory.FORM);
        formErrorCategories.put("2-2", ErrorCategory.FORM);
        formErrorCategories.put("3-1", ErrorCategory.FORM);
        formErrorCategories.put("3-2", ErrorCategory.FORM);
        formErrorCategories.put("4-1", ErrorCategory.FORM);
        formErrorCategories.put("4-2", ErrorCategory.FORM);
        formErrorCategories.put("4-3", ErrorCategory.FORM);
        formErrorCategories.put("4-5", ErrorCategory.FORM);
        formErrorCategories.put("5-3", ErrorCategory.FORM);

        // Type 2 holds the fourteen form codes, while types 3 and 5 each hold only code 0-0.
        errorCategories.put(2, formErrorCategories);

        //create the limit reached map:     code -> category
        HashMap<String, ErrorCategory> limitReachedCategories = new HashMap<>();
        limitReachedCategories.put("0-0", ErrorCategory.LIMIT_REACHED);

        errorCategories.put(3, limitReachedCategories);

        //create the limit reached map:     code -> category
        HashMap<String, ErrorCategory> orderLimitReachedCategories = new HashMap<>();
        orderLimitReachedCategories.put("0-0", ErrorCategory.LIMIT_REACHED);

        errorCategories.put(5, orderLimitReachedCategories);
    }

    private void initErrorMessages() {
        // form messages: error code -> message
        HashMap<String, Integer> formErrorMessages = new HashMap<>();
        formErrorMessages.put("1-1", R.string.preorder_error_2_1_1);
        formErrorMessages.put("1-11", R.string.preorder_error_2_1_11);
        formErrorMessages.put("1-13", R.string.preorder_error_2_1_13);
        formErrorMessages.put("1-24", R.string.preorder_error_2_1_24);
        formErrorMessages.put("1-25", R.string.preorder_error_2_1_25);

        formErrorMessages.put("2-1", R.string.preorder_error_2_2_1);
        formErrorMessages.put("2-2", R.string.preorder_error_2_2_2);
        formErrorMessages.put("3-1", R.string.preorder_error_2_3_1);
        formErrorMessages.put("3-2", R.string.preorder_error_2_3_2);
        formErrorMessages.put("4-1", R.string.preorder_error_2_4_1);
        formErrorMessages.put("4-2", R.string.preorder_error_2_4_2);
        formErrorMessages.put("4-3", R.string.preorder_error_2_4_3);
        formErrorMessages.put("4-5", R.string.preorder_error_2_4_5);
        formErrorMessages.put("5-3", R.string.preorder_error_2_5_3);

        errorMessages.put(2, formErrorMessages);

        //limit reached messages: error code -> message
        HashMap<String, Integer> limitReachedErrorMessages = new HashMap<>();
        limitReachedErrorMessages.put("0-0", R.string.preorder_error_3_0_0);

        errorMessages.put(3, limitReachedErrorMessages);

        //limit reached messages for type 5: error code -> message
        HashMap<String, Integer> orderLimitReachedErrorMessages = new HashMap<>();
        // Type 5 has its own resource, so (5, "0-0") and (3, "0-0") resolve to different messages.
        orderLimitReachedErrorMessages.put("0-0", R.string.preorder_error_5_0_0);

        errorMessages.put(5, orderLimitReachedErrorMessages);
    }

    private void initErrorTitles() {
        // form messages: error code -> title
        HashMap<String, Integer> formErrorTitles = new HashMap<>();
        formErrorTitles.put("1-1", R.string.preorder_title_error_2_1_1);
        formErrorTitles.put("1-11", R.string.preorder_title_error_2_1_11);
        formErrorTitles.put("1-13", R.string.preorder_title_error_2_1_13);
        formErrorTitles.put("1-24", R.string.preorder_title_error_2_1_24);
        formErrorTitles.put("1-25", R.string.preorder_title_error_2_1_25);

        formErrorTitles.put("2-1", R.string.preorder_title_error_2_2_1);
        formErrorTitles.put("2-2", R.string.preorder_title_error_2_2_2);
        formErrorTitles.put("3-1", R.string.preorder_title_error_2_3_1);
        formErrorTitles.put("3-2", R.string.preorder_title_error_2_3_2);
        formErrorTitles.put("4-1", R.string.preorder_title_error_2_4_1);
        formErrorTitles.put("4-2", R.string.preorder_title_error_2_4_2);
        formErrorTitles.put("4-3", R.string.preorder_title_error_2_4_3);
        formErrorTitles.put("4-5", R.string.preorder_title_error_2_4_5);
        formErrorTitles.put("5-3", R.string.preorder_title_error_2_5_3);

        errorTitles.put(2, formErrorTitles);

        //limit reached messages: error code -> title
        HashMap<String, Integer> limitReachedErrorTitles = new HashMap<>();
        limitReachedErrorTitles.put("0-0", R.string.preorder_title_error_3_0_0);

        errorTitles.put(3, limitReachedErrorTitles);

        //limit reached messages for type 5: error code -> title
        HashMap<String, Integer> orderLimitReachedErrorTitles = new HashMap<>();
        orderLimitReachedErrorTitles.put("0-0", R.string.preorder_title_error_5_0_0);

        errorTitles.put(5, orderLimitReachedErrorTitles);
    }

    /**
     * Two-step lookup shared by the title and message getters: the type must have a subtable and
     * the code must have an entry, otherwise it throws. For example, (2, "4-3") returns
     * R.string.preorder_error_2_4_3 from the message table. A pair such as (4, "1-1") fails at the
     * first step, since there is no type 4.
     */
    private int lookup(HashMap<Integer, HashMap<String, Integer>> table, int errorType, String errorCode) {
        HashMap<String, Integer> subtable = table.get(errorType);
        if (subtable == null) {
            throw new IllegalArgumentException("Does not have translation for given parameters - " +
                    "check first with isErrorKnown");
        }
        // HashMap.get gives null both for an absent code and for a null key, so a null errorCode
        // also ends in the exception.
        Integer result = subtable.get(errorCode);
        if (result == null) {
            throw new IllegalArgumentException("Does not have translation for given parameters - " +
                    "check first with isErrorKnown");
        }
        return result;
    }

    public int getErrorMessage(int errorType, String errorCode) {
        return lookup(errorMessages, errorType, errorCode);
    }

    public int getErrorTitle(int errorType, String errorCode) {
        return lookup(errorTitles, errorType, errorCode);
    }

    /**
     * True only when both tables know the pair, so a true result means neither getter will throw
     * for it. With the tables as filled, (3, "0-0") is known and (3, "1-1") is not.
     */
    public boolean isErrorKnown(int errorType, String errorCode) {
        // The containsKey check on the outer map guards the get, so an unknown type yields false
        // instead of a NullPointerException.
        boolean titleKnown = errorTitles.containsKey(errorType) && errorTitles.get(errorType).containsKey(errorCode);
        boolean messageKnown = errorMessages.containsKey(errorType) && errorMessages.get(errorType).containsKey(errorCode);
        return messageKnown && titleKnown;
    }
}
