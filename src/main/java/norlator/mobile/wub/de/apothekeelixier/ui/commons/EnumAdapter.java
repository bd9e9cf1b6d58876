/*
 * Adapts enum constants that implement Item for spinners and lists, showing each constant's string
 * resource instead of its toString. Every constructor passes its arguments to the matching
 * ArrayAdapter constructor and then to initialize, which sets one layout for both the closed view
 * and dropdown rows and stores the optional text view id. getView and getDropDownView share
 * createItemView, which picks the row text by comparing the layout it was given with the item
 * layout. createDefault gives a ready spinner adapter over all constants of an enum.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.commons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public class EnumAdapter<T extends Enum<T> & EnumAdapter.Item> extends ArrayAdapter<T> {

    private Context context;
    private LayoutInflater inflater;
    private int itemViewResource;
    private int dropDownResource;
    private int textViewResource;

    public EnumAdapter(@NonNull Context context, int resource) {
        super(context, resource);
        initialize(context, resource, 0, Collections.emptyList());
    }

    public EnumAdapter(@NonNull Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        initialize(context, resource, textViewResourceId, Collections.emptyList());
    }

    /**
     * getEnumConstants yields the constants in declaration order, so the rows follow the enum's
     * order.
     */
    public EnumAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull Class<T> type) {
        super(context, resource, textViewResourceId, type.getEnumConstants());
        initialize(context, resource, textViewResourceId, Arrays.asList(type.getEnumConstants()));
    }

    public EnumAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull List<T> items) {
        super(context, resource, textViewResourceId, items);
        initialize(context, resource, textViewResourceId, items);
    }

    public EnumAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull T[] objects) {
        super(context, resource, textViewResourceId, objects);
        initialize(context, resource, textViewResourceId, Arrays.asList(objects));
    }

    public EnumAdapter(@NonNull Context context, int resource, @NonNull Class<T> type) {
        super(context, resource, type.getEnumConstants());
        initialize(context, resource, 0, Arrays.asList(type.getEnumConstants()));
    }

    public EnumAdapter(@NonNull Context context, int resource, @NonNull List<T> items) {
        super(context, resource, items);
        initialize(context, resource, 0, items);
    }

    public EnumAdapter(@NonNull Context context, int resource, @NonNull T[] objects) {
        super(context, resource, objects);
        initialize(context, resource, 0, Arrays.asList(objects));
    }

    public static <E extends Enum<E> & Item> EnumAdapter<E> createDefault(Context context, Class<E> type) {
        // Uses the app's spinner_item for the closed view and then switches dropdown rows to the
        // platform's simple_spinner_dropdown_item.
        EnumAdapter<E> adapter = new EnumAdapter<>(context, R.layout.spinner_item, type.getEnumConstants());

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent, dropDownResource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent, itemViewResource);
    }

    /**
     * Same text as getItemText by default; a subclass can override one of them to show different
     * text in the dropdown.
     */
    protected String getDropdownItemText(int position) {
        return getContext().getString(getItem(position).getItemText());
    }

    protected String getItemText(int position) {
        return getContext().getString(getItem(position).getItemText());
    }

    /**
     * Reuses convertView when given and inflates the layout only when there is nothing to recycle.
     */
    private View createItemView(int position, View convertView, ViewGroup parent, int resource) {
        View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            // An id of 0 means the whole row is the TextView; otherwise the id must exist in the
            // layout, since a null result fails at setText.
            if (textViewResource == 0) {

                text = (TextView) view;
            } else {

                text = view.findViewById(textViewResource);
            }
        } catch (ClassCastException e) {

            throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
        }

        // When both layouts are the same resource, as they are until setDropDownViewResource
        // changes one, dropdown rows also get getItemText.
        text.setText(resource == itemViewResource ? getItemText(position) : getDropdownItemText(position));
        return view;
    }

    private void initialize(Context context, int resource, int textViewResourceId, List<T> objects) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Both layouts start as the same resource; only setDropDownViewResource separates them.
        this.itemViewResource = this.dropDownResource = resource;
        this.textViewResource = textViewResourceId;
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        // Stored here because createItemView reads this field rather than the parent's own
        // dropdown layout.
        this.dropDownResource = resource;
    }

    /**
     * Constants expose a string resource id, resolved against the adapter's context each time a
     * row is drawn.
     */
    public interface Item {
        @StringRes
        int getItemText();
    }
}
