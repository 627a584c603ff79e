/*
 * Backs a school auto-complete list that filters by name while ignoring accents and case, and
 * highlights the typed text in each shown name. The Filter runs performFiltering on a worker
 * thread against a full copy of the list, then swaps shownSchools on the UI thread in
 * publishResults. It also stores the stripped query that getView hands to highlightMatches.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dalmemex.client.R;
import com.dalmemex.client.forums.data.ForumSchool;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class ForumSchoolListAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;

    /**
     * Full copy made on the first filter run. After that, filters always start from it, not from
     * the narrowed shownSchools.
     */
    private List<ForumSchool> allSchools;
    /**
     * What the list shows now; starts as the caller's list itself and is replaced by each filter
     * result.
     */
    private List<ForumSchool> shownSchools;
    /**
     * Stripped, lower-cased query of the last filter, or null before any filter or when the
     * constraint was null.
     */
    private String filterText;

    private SchoolFilter schoolFilter;

    // guards the copy of the full list that the filter works on
    private final Object lock = new Object();

    public ForumSchoolListAdapter(Context context, List<ForumSchool> schools) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        shownSchools = schools;
    }

    @Override
    public int getCount() {
        return shownSchools.size();
    }

    @Override
    public ForumSchool getItem(int position) {
        return shownSchools.get(position);
    }

    public int getPosition(ForumSchool school) {
        return shownSchools.indexOf(school);
    }

    @Override
    public long getItemId(int position) {
        return shownSchools.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_school_auto_complete, parent, false);
        }
        ForumSchool school = shownSchools.get(position);
        // The highlight color comes from the row view's resources.
        CharSequence name = this.highlightMatches(filterText, school.name,
                convertView.getResources().getColor(R.color.md_orange_100));

        ((TextView)convertView.findViewById(R.id.school_name))
                .setText(name);
        ((TextView)convertView.findViewById(R.id.school_user_count))
                .setText(school.getUserCountText());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (schoolFilter == null) {
            schoolFilter = new SchoolFilter();
        }
        return schoolFilter;
    }

    /**
     * Highlights every occurrence of term in text with a background color.
     */
    private CharSequence highlightMatches(String term, String text, int customColor) {
        CharSequence ret = text;
        if (!TextUtils.isEmpty(term)) {
            // strip accents before matching
            String normalized = Normalizer.normalize(text, Normalizer.Form.NFD);
            normalized = normalized
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
            if (normalized.indexOf(term) >= 0) {
                Spannable spannable = new SpannableString(text);
                // Steps past each match so matches never overlap: term "aa" in "aaaa" highlights
                // at 0 and 2.
                for (int start = normalized.indexOf(term); start >= 0;
                     start = normalized.indexOf(term, start + term.length())) {
                    BackgroundColorSpan customSpan =
                            new BackgroundColorSpan(customColor);
                    // Positions come from the stripped string but the spans go on the original
                    // text. Clamping keeps a span inside the original when the two lengths differ.
                    int safeStart = Math.min(start, text.length());
                    spannable.setSpan(customSpan,
                            safeStart, Math.min(safeStart + term.length(), text.length()),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ret = spannable;
            }
        }
        return ret;
    }

    private class SchoolFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The snapshot is taken once, on the first filter run.
            if (allSchools == null) {
                synchronized (lock) {
                    allSchools = new ArrayList<ForumSchool>(shownSchools);
                }
            }

            // An empty query restores the full list.
            if (prefix == null || prefix.length() == 0) {
                results.values = allSchools;
                results.count = allSchools.size();
            } else {
                ArrayList<ForumSchool> filteredSchools =
                        new ArrayList<ForumSchool>();
                prefix = Normalizer.normalize(prefix, Normalizer.Form.NFD);
                String prefixString = prefix.toString().replaceAll("\\p{InCombiningDiacriticalMarks}+",
                        "").toLowerCase();

                synchronized (lock) {
                    List<ForumSchool> values = allSchools;

                    for (ForumSchool value : values) {
                        String valueText = Normalizer.normalize(value.name, Normalizer.Form.NFD);
                        // The original name is joined to its stripped, lower-cased form, so a
                        // query can match either. For example, "Élan" becomes "Élan élan" before
                        // stripping and "Élan elan" after it, and "ela" is found.
                        valueText = value.name + " " + valueText.replaceAll("\\p{InCombiningDiacriticalMarks}+",
                                "").toLowerCase();

                        if (valueText.contains(prefixString)) {
                            filteredSchools.add(value);
                        }
                    }
                }

                results.values = filteredSchools;
                results.count = filteredSchools.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            shownSchools = (List<ForumSchool>) results.values;
            // Stored accent-stripped and in lower case for highlightMatches, which searches the
            // stripped, lower-cased name.
            filterText = constraint == null ? null : Normalizer.normalize(constraint, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
            // Redraws rows with the new list and the new highlight term.
            notifyDataSetChanged();
        }
    }
}
