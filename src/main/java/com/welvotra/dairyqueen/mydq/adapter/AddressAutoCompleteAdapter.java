package com.welvotra.dairyqueen.mydq.adapter;

import android.content.Context;
import android.location.Address;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.welvotra.dairyqueen.mydq.tools.AddressLocator;
import com.welvotra.dairyqueen.mydq.tools.ArrayAdapterHelper;

import java.util.List;

/**
 * Suggests US addresses for the text typed into an AutoCompleteTextView, one line each. The row
 * layout's root is a TextView.
 */
public class AddressAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    public AddressAutoCompleteAdapter(Context context, int rowLayoutResId) {
        super(context, rowLayoutResId);
    }

    /**
     * The filter geocodes the text on its own worker thread and replaces the suggestions on the UI
     * thread.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null) {
                    List<Address> addresses = AddressLocator.findUsAddresses(constraint.toString());
                    String[] lines = new String[addresses.size()];
                    for (int i = 0; i < lines.length; i++) {
                        lines[i] = toLine(addresses.get(i));
                    }
                    results.values = lines;
                    results.count = lines.length;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                clear();
                if (results.values != null) {
                    ArrayAdapterHelper.addAll(AddressAutoCompleteAdapter.this, (String[]) results.values);
                }
            }
        };
    }

    /** The address lines joined by commas, e.g. "1 Main St, Springfield, IL 62701, USA". */
    private static String toLine(Address address) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            line.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
        }
        return line.toString();
    }
}
