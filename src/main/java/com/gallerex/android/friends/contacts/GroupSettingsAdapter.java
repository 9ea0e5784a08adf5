/*
 * Backs the contact picker list. It holds the contacts, a set of selected users and a mode that
 * switches between showing all contacts and showing only the selected ones. In NORMAL mode rows
 * come from data, which the filter replaces with matching subsets of originalData. In MEMBERS_ONLY
 * mode rows come from tempData, a copy of the selection that the same filter narrows. Selection is
 * stored in a HashSet, so membership depends on UserDescriptor's equals and hashCode.
 */
package com.gallerex.android.friends.contacts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.gallerex.android.R;
import com.gallerex.android.model.descriptors.UserDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class GroupSettingsAdapter extends BaseAdapter implements
        StickyListHeadersAdapter, Filterable {
    private Context context;
    private PickContactsFilter filter;
    /**
     * Full contact list, captured by the first getFilter call and null until then.
     */
    private ArrayList<UserDescriptor> originalData;
    /**
     * Rows shown in NORMAL mode; after filtering this can be a subset list rather than the full
     * one.
     */
    private ArrayList<UserDescriptor> data;
    /**
     * Rows shown in MEMBERS_ONLY mode; switchMode sets it to null on return to NORMAL.
     */
    private ArrayList<UserDescriptor> tempData;
    /**
     * Selected users, kept through mode switches and filtering.
     */
    private HashSet<UserDescriptor> selectedItems;

    private Mode adapterMode;

    public enum Mode {NORMAL, MEMBERS_ONLY};

    public GroupSettingsAdapter(Context context) {
        this.context = context;
        data = new ArrayList<>();
        selectedItems = new HashSet<>();
        adapterMode = Mode.NORMAL;
    }

    @Override
    public int getCount() {
        // tempData is non-null in MEMBERS_ONLY mode because switchMode assigns it whenever it
        // enters that mode.
        return isNormalMode() ? data.size() : tempData.size();
    }

    @Override
    public UserDescriptor getItem(int position) {
        return isNormalMode() ? data.get(position) : tempData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return isNormalMode() ? data.get(position).getId() : tempData.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row gets its check-mark stub inflated once; a recycled row already has it.
        if (convertView == null) {
            convertView = new ContactListItem(context);
            ((ViewStub)convertView.findViewById(R.id.contact_check_stub)).inflate();
        }
        final UserDescriptor item = getItem(position);
        ((ContactListItem) convertView).setBlockClickListeners(true);
        ((ContactListItem) convertView).setViewData(item);
        // The activated state marks rows in members-only mode and the selected state marks chosen
        // users, so the row can style each.
        convertView.setActivated(!isNormalMode());
        convertView.setSelected(selectedItems.contains(item));

        return convertView;
    }

    public boolean addAll(Collection<? extends UserDescriptor> items) {
        // Once a filter exists, data is pointed back at the full list before appending, so new
        // contacts go into originalData rather than into a filtered subset.
        if (originalData != null) {
            data = originalData;
        }
        return data.addAll(items);
    }

    public void clear() {
        if (originalData != null) {
            data = originalData;
        }
        data.clear();
        selectedItems.clear();
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {
        // A new Label is built on every call; the view passed in is not reused.
        Label result = new Label(this.context);
        result.setText(getHeaderTitle(position).toString());

        return result;
    }

    @Override
    public long getHeaderId(int position) {
        // The id is the header character's code, so consecutive rows with the same initial share a
        // header; for example, both Anna and Alex map to 'A', which is 65.
        return getHeaderTitle(position);
    }

    private Character getHeaderTitle(int position) {
        // A blank name maps to a space, and a name starting with a digit such as 7 maps to '#'.
        Character c = StringUtils.isBlank(getItem(position).displayName) ? ' ' : getItem(position).displayName.charAt(0);
        if (StringUtils.isNumeric(c.toString())) {
            c = '#';
        }

        return c;
    }

    public boolean toggleItem(int position) {
        boolean result;

        UserDescriptor item = getItem(position);
        // Deselecting in members-only mode also removes the row, because that view lists only
        // selected users. Selecting returns the result of the HashSet add.
        if(selectedItems.contains(item)) {
            if(!isNormalMode()) {
                tempData.remove(item);
            }
            selectedItems.remove(item);

            result = true;
        } else {
            result = selectedItems.add(getItem(position));
        }

        return result;
    }

    public boolean isSelected(int position) {
        return selectedItems.contains(getItem(position));
    }

    public boolean markItem(UserDescriptor user, boolean selected) {
        return selected ? selectedItems.add(user) : selectedItems.remove(user);
    }

    /**
     * Returns the selected users in list order, walking the full list once a filter has captured
     * it; users marked through markItem but absent from that list are left out.
     */
    public ArrayList<UserDescriptor> getSelectedItems() {
        final ArrayList<UserDescriptor> result = new ArrayList<>();

        if(selectedItems.size() != 0) {
            ArrayList<UserDescriptor> list = originalData == null ? data : originalData;
            for(UserDescriptor entry : list) {
                if(selectedItems.contains(entry)) {
                    result.add(entry);
                }
            }
        }

        return result;
    }

    public int getSelectedItemsCount() {
        return selectedItems.size();
    }

    @Override
    public android.widget.Filter getFilter() {
        PickContactsFilter filter;
        if (this.filter != null) {
            filter = this.filter;
        } else {
            // The first call stores the current data as originalData; the filter reads that list
            // and never changes it.
            originalData = data;
            filter = new PickContactsFilter();
            this.filter = filter;

        }

        return filter;
    }

    private class PickContactsFilter extends android.widget.Filter {

        /**
         * Runs on the Filter's worker thread; publishResults then runs on the UI thread.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            if (StringUtils.isBlank(constraint)) {
                // A blank query returns the full list itself, not a copy.
                results.values = originalData;
                results.count = originalData.size();
            } else {
                String query = constraint.toString().trim();

                final ArrayList<UserDescriptor> list = new ArrayList<>();
                for (int i = 0; i < originalData.size(); i++) {
                    final UserDescriptor item = originalData.get(i);

                    // The trimmed query is matched anywhere in the display name, ignoring case;
                    // for example, "ann" matches "Joanna".
                    if (StringUtils.containsIgnoreCase(item.displayName, query)) {
                        list.add(item);
                    }

                }

                results.values = list;
                results.count = list.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            if(isNormalMode()) {
                // refresh only if the list actually changed
                if (data != results.values) {
                    data = (ArrayList<UserDescriptor>) results.values;

                    notifyDataSetChanged();
                }
            } else {
                // In members-only mode, only filtered users that are still selected are kept.
                ArrayList<UserDescriptor> res = (ArrayList<UserDescriptor>) results.values;
                tempData.clear();

                if(res != null && res.size() > 0) {
                    for(UserDescriptor user : res) {
                        if(selectedItems.contains(user)) {
                            tempData.add(user);
                        }
                    }
                }

                notifyDataSetChanged();
            }

        }

    }

    public boolean switchMode(Mode mode) {
        boolean result;

        // Makes no change and returns false when the adapter is already in that mode. Entering
        // MEMBERS_ONLY copies the whole selection in the HashSet's iteration order, without
        // applying the current query.
        if(adapterMode.equals(mode)) {
            result = false;
        } else {
            if(Mode.NORMAL.equals(mode)) {
                tempData = null;
            } else {
                tempData = new ArrayList<>(selectedItems);
            }
            adapterMode = mode;
            result = true;
        }

        return result;
    }

    private boolean isNormalMode() {
        return Mode.NORMAL.equals(adapterMode);
    }
}
