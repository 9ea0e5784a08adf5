/*
 * Feeds a sectioned list of contacts, typed phone numbers, chat threads and groups into a
 * LabeledListView, with label rows, a search bar row and a spacing row between them. Each row is a
 * ListItem holding a type code, a payload and the index of the label row it belongs to. Rows are
 * appended to mItems by the add methods, and notifyDataSetChanged then recomputes every row's
 * label index. Search text goes through ContactsFilter, whose result list, while set, replaces
 * mItems for counts, payloads, types and label lookups. reloadThreads rebuilds the thread and
 * group sections and keeps the earlier contact rows after them.
 */
package com.gallerex.android.friends.contacts;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;

import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.utils.StringUtils;
import com.gallerex.android.utils.images.PicassoImageLoader;
import com.gallerex.android.view.widgets.SearchView;
import com.gallerex.android.view.widgets.labeledlist.LabeledListView;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends BaseAdapter implements Filterable, SearchView.OnSearchListener, SectionIndexer {

    /**
     * Negative codes mark structural rows (labels, search bar, spacing) and positive codes mark
     * data rows; getItemViewType returns these codes unchanged.
     */
    public static final int TYPE_HEADER = -1;
    public static final int TYPE_SEARCHBAR = -2;
    public static final int TYPE_HEADER_THUMB = -3;
    public static final int TYPE_SPACING_HEADER = -4;

    public static final int TYPE_CONTACT = 1;
    public static final int TYPE_THREAD = 2;
    public static final int TYPE_NUMBER = 3;
    public static final int TYPE_GROUP_CONTACT = 4;
    /**
     * Eight codes are declared above, one for each row kind, and getViewTypeCount reports this
     * same number.
     */
    private static final int VIEW_TYPE_COUNT = 8;
    /**
     * These sizes are static, so they are shared by every adapter instance; each constructor call
     * overwrites them, and they hold -1 until the first adapter is built.
     */
    public static int contactListItemWidth = -1;
    public static int contactListItemHeight = -1;
    public static int contactListThreadWidth = -1;
    public static int contactListhreadHeight = -1;
    private ContactsFilter mFilter = null;
    /**
     * Null means no search is active and mItems is shown; once set, this list takes the place of
     * mItems in getCount, getItem, getItemHeader and getItemViewType.
     */
    private ArrayList<ListItem> mFilteredItems = null;
    private ArrayList<ListItem> mItems;
    /**
     * Lock taken by addItem, clear, performFiltering and publishResults around their reads and
     * writes of the row lists.
     */
    private Object mItemsLock;
    private Context mContext;
    /**
     * Set by addSearchBar; scroll uses it, and notifyDataSetChanged forwards the refresh to it
     * only when it is not null.
     */
    private LabeledListView mList;
    private ContactListInterface contactListInterface;
    /**
     * Both arrays are rebuilt by getSections; the two index lookups below read them, so
     * getSections has to run before either lookup.
     */
    private int[] mSectionForPosition;
    private int[] mPositionForSection;

    /**
     * Cover URI for the typed-number row, kept across keystrokes so the row shows the same cover;
     * a search that finds real matches resets it to null.
     */
    String mUnknownCoverPhoto = null;

    public ContactsAdapter(Context context, int contactListItemWidth, int contactListItemHeight, int contactListThreadWidth, int contactListhreadHeight) {
        super();

        mItemsLock = new Object();
        mItems = new ArrayList<ListItem>();
        mContext = context;

        ContactsAdapter.contactListItemWidth = contactListItemWidth;
        ContactsAdapter.contactListItemHeight = contactListItemHeight;
        ContactsAdapter.contactListThreadWidth = contactListThreadWidth;
        ContactsAdapter.contactListhreadHeight = contactListhreadHeight;
    }

    @Override
    public void search(String newSearch) {
        getFilter().filter(newSearch);
    }

    @Override
    public void scroll(){
        mList.scrollToTop();
    }

    /**
     * Dropping the filtered list as well makes getCount fall back to the now empty mItems, so the
     * count is 0.
     */
    public void clear() {
        synchronized (mItemsLock) {
            mItems.clear();
            mFilteredItems = null;
        }
        notifyDataSetInvalidated();
    }

    /**
     * Returns the adapter's own list, so any change a caller makes to it changes the rows
     * directly.
     */
    public List<ListItem> getItems(){
        return mItems;
    }


    @Override
    public int getCount() {
        return (mFilteredItems != null ? mFilteredItems.size() : mItems.size());
    }

    /**
     * None of the add methods notifies the list; notifyDataSetChanged has to follow before label
     * indexes are valid and the rows redraw.
     */
    public void addContact(UserDescriptor contact) {
        addItem(contact, TYPE_CONTACT, -1);
    }

    public void addGroupContact(ThreadDescriptor contact, int atPlace) {
        addItem(contact, TYPE_GROUP_CONTACT, atPlace);
    }

    public void addNumber(UserDescriptor numberContact) {
        addItem(numberContact, TYPE_NUMBER, -1);
    }

    public void addHeader(String header) {
        addItem(header, TYPE_HEADER, -1);
    }

    public void addThread(ThreadDescriptor threadDescriptor, int atPlace) {
        addItem(threadDescriptor, TYPE_THREAD, atPlace);
    }

    public void addOrUpdateThread(ThreadDescriptor threadDescriptor) {
        // Any entry whose descriptor equals this one is removed before the descriptor is appended at the end.
        int i = -1;
        // The scan compares with equals on the payload; deleteThread matches on the thread id
        // instead.
        for (int k = 0; k < mItems.size(); k++) {
            if (threadDescriptor.equals(mItems.get(k).mItem)) {
                i = k;
                break;
            }
        }
        // The loop stops at the first equal entry, so only that entry is removed.
        if (i != -1) {
            mItems.remove(i);
        }
        addItem(threadDescriptor, TYPE_THREAD, -1);
    }

    /**
     * The LabeledListView itself is the payload of this row and is also kept in mList.
     */
    public void addSearchBar(LabeledListView item) {
        addItem(item, TYPE_SEARCHBAR, -1);
        mList = item;
    }

    public void addHeaderThumb(LabelThumb.LabelTypes labelTypes) {
        addItem(labelTypes, TYPE_HEADER_THUMB, -1);
    }

    public void addSpacingHeader(long length) {
        addItem(length, TYPE_SPACING_HEADER, -1);
    }


    /**
     * Label index starts at -1 until notifyDataSetChanged assigns it. A negative atPlace appends;
     * otherwise the row is inserted there and later rows shift down, e.g. atPlace 2 in a list of 5
     * rows places it third. An atPlace greater than the size makes ArrayList.add throw
     * IndexOutOfBoundsException.
     */
    private void addItem(Object item, int type, int atPlace) {
        synchronized (mItemsLock) {
            ListItem newItem = new ListItem(type, item, -1);
            if (atPlace < 0) {
                mItems.add(newItem);
            } else {
                mItems.add(atPlace, newItem);
            }
        }
    }

    /**
     * Reads from whichever list is shown and returns -1 for a position outside it.
     */
    public int getItemHeader(int position) {
        int i = -1;
        if (mFilteredItems != null) {
            if (position >= 0 && position < mFilteredItems.size()) {
                i = mFilteredItems.get(position).mHeaderIndex;
            }
        } else if (position >= 0 && position < mItems.size()) {
            i = mItems.get(position).mHeaderIndex;
        }
        return i;
    }

    @Override
    public void notifyDataSetChanged() {
        if (mItems != null && mItems.size() > 0) {
            int lastHeaderIndex = -1;
            int lastSpecialHeaderIndex = -1;
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).mType == TYPE_HEADER || mItems.get(i).mType == TYPE_HEADER_THUMB) {
                    lastHeaderIndex = i;
                    if (lastSpecialHeaderIndex >= 0) {
                        mItems.get(i).mHeaderIndex = 0;
                    } else {
                        mItems.get(i).mHeaderIndex = i;
                    }
                } else {
                    mItems.get(i).mHeaderIndex = lastHeaderIndex;
                }
            }
        }
        if (mList != null) {
            mList.notifyDataSetChanged();
        }
        super.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        Object item = null;
        if (mFilteredItems != null) {
            if (position >= 0 && position < mFilteredItems.size()) {
                item = mFilteredItems.get(position).mItem;
            }
        } else if (position >= 0 && position < mItems.size()) {
            item = mItems.get(position).mItem;
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {
        View view = convertView;
        int type = getItemViewType(position);
        if (view == null || !checkViewType(view, type)) {
            view = createView(type);
        }
        final Object data = getItem(position);
        switch (type) {
            case TYPE_CONTACT:
                ((ContactListItem) view).setViewData((UserDescriptor) data);
                ((ContactListItem) view).setmHeaderIndex(getItemHeader(position));
                break;
            case TYPE_NUMBER:
                ((ContactListItem) view).setViewData((UserDescriptor) data);
                ((ContactListItem) view).setmHeaderIndex(getItemHeader(position));

                // Translation is reset to 0, so a reused number row is drawn at its resting
                // horizontal position.
                view.setTranslationX(0);
                view.invalidate();
                break;
            case TYPE_HEADER:
                ((Label) view).setText((String) data);
                ((Label) view).setmHeaderIndex(getItemHeader(position));
                break;
            case TYPE_THREAD:
                ((ContactListThread) view).setViewData((ThreadDescriptor) data);
                ((ContactListThread) view).setmHeaderIndex(getItemHeader(position));
                ((ContactListThread) view).setContactListInterface(contactListInterface);
                break;
            case TYPE_GROUP_CONTACT:
                ((ContactListGroup) view).setViewData((ThreadDescriptor) data);
                ((ContactListGroup) view).setmHeaderIndex(getItemHeader(position));
                ((ContactListGroup) view).setContactListInterface(contactListInterface);
                break;
            case TYPE_SEARCHBAR:
                ((SearchBar) view).setViewData((LabeledListView) data);
                ((SearchBar) view).setmHeaderIndex(getItemHeader(position));
                break;
            case TYPE_HEADER_THUMB:
                ((LabelThumb) view).setThumb((LabelThumb.LabelTypes) data);
                ((LabelThumb) view).setmHeaderIndex(getItemHeader(position));
                break;
            case TYPE_SPACING_HEADER:
                ((HeaderSize) view).setHeight((Long) data);
                ((HeaderSize) view).setmHeaderIndex(getItemHeader(position));
                break;
            // Any type code outside the eight declared ones ends in IllegalStateException.
            default:
                throw new IllegalStateException();
        }

        return view;
    }

    /**
     * Search bar and spacing rows are obtained through getInstance instead of being constructed;
     * the other kinds get a new view on each call.
     */
    private View createView(int type) {
        ViewGroup view;
        switch (type) {
            case TYPE_CONTACT:
                view = new ContactListItem(mContext);
                break;
            case TYPE_HEADER:
                view = new Label(mContext);
                break;
            case TYPE_THREAD:
                view = new ContactListThread(mContext);
                break;
            case TYPE_GROUP_CONTACT:
                view = new ContactListGroup(mContext);
                break;
            case TYPE_NUMBER:
                view = new ContactListItem(mContext);
                break;
            case TYPE_SEARCHBAR:
                view = SearchBar.getInstance(mContext);
                break;
            case TYPE_HEADER_THUMB:
                view = new LabelThumb(mContext);
                break;
            case TYPE_SPACING_HEADER:
                view = HeaderSize.getInstance(mContext);
                break;
            default:
                throw new IllegalStateException();
        }
        return view;
    }

    /**
     * Returns false for any unknown type, which makes getView create a new view.
     */
    public boolean checkViewType(View view, int type) {
        boolean isType = false;
        switch (type) {
            case TYPE_CONTACT:
                isType = (view instanceof ContactListItem);
                break;
            case TYPE_HEADER:
                isType = (view instanceof Label);
                break;
            case TYPE_THREAD:
                isType = (view instanceof ContactListThread);
                break;
            case TYPE_GROUP_CONTACT:
                isType = (view instanceof ContactListGroup);
                break;
            case TYPE_NUMBER:
                isType = (view instanceof ContactListItem);
                break;
            case TYPE_SEARCHBAR:
                isType = (view instanceof SearchBar);
                break;
            case TYPE_HEADER_THUMB:
                isType = (view instanceof LabelThumb);
                break;
            case TYPE_SPACING_HEADER:
                isType = (view instanceof HeaderSize);
                break;
        }
        return isType;
    }

    /**
     * Stores the height on the spacing row and applies it as the top padding of that row's
     * internal frame.
     */
    public void setHeaderHeight(int newPadding) {
        HeaderSize hs = HeaderSize.getInstance(mContext);
        hs.setmHeaderHeight(newPadding);
        hs.getHeaderInternalFrame().setPadding(0, newPadding, 0, 0);
    }

    /**
     * Padding is measured from the stored height, which this method leaves unchanged: stored 200
     * with diffY 50 gives padding 150, and a later diffY of 80 gives 120, not 70.
     */
    public void onResize(int diffY) {
        HeaderSize hs = HeaderSize.getInstance(mContext);
        int newPadding = hs.getmHeaderHeight() - diffY;
        hs.getHeaderInternalFrame().setPadding(0, newPadding, 0, 0);

    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int type = getItemViewType(position);
        boolean isEnabled = true;
        switch (type) {
            case TYPE_SEARCHBAR:
                isEnabled = false;
                break;
        }
        return isEnabled;
    }

    @Override
    public int getItemViewType(int position) {
        return (mFilteredItems != null ? mFilteredItems.get(position).mType : mItems.get(position).mType);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ContactsFilter();
        }
        return mFilter;
    }

    /**
     * The search bar view comes from createView, which goes through getInstance, and its search
     * field then loses focus.
     */
    public void scrolling() {
        View view = createView(TYPE_SEARCHBAR);
        ((SearchBar) view).removeSearchViewFocus();

    }

    public void cleanSearchBar() {
        View view = createView(TYPE_SEARCHBAR);
        ((SearchBar) view).cleanSearchView();
    }

    /**
     * Removes the first row whose payload is a ThreadDescriptor with this id and returns true.
     * When no row matches, observers are told the data is invalidated and false is returned.
     */
    public boolean deleteThread(long threadId) {
        boolean found = false;
        int itemIndex = -1;
        for (int i = 0; i < mItems.size(); i++) {
            Object item = mItems.get(i).mItem;
            if (item instanceof ThreadDescriptor) {
                if (((ThreadDescriptor) item).getId() == threadId) {
                    itemIndex = i;
                    break;
                }
            }
        }
        if (itemIndex != -1) {
            ListItem result = mItems.remove(itemIndex);
            if (result != null)
                found = true;
        } else
            notifyDataSetInvalidated();
        return found;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return mPositionForSection[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        return mSectionForPosition[position];
    }

    @Override
    public Object[] getSections() {
        ArrayList<Object> sections = new ArrayList<Object>();
        int n = mItems.size();

        mPositionForSection = new int[n];
        mSectionForPosition = new int[n];

        int type;

        for (int i = 0; i < n; i++) {
            type = mItems.get(i).mType;
            if (type == TYPE_HEADER) {
                mPositionForSection[sections.size()] = i;
                String temp = (String) mItems.get(i).mItem;
                // Longer label text is cut to its first character; an empty label string makes
                // substring throw StringIndexOutOfBoundsException.
                String header = (temp.length() != 1) ? temp.substring(0, 1) : temp;
                if (header == null) {
                    header = "!";
                }
                sections.add(header);
            }
            if (type == TYPE_HEADER_THUMB) {
                mPositionForSection[sections.size()] = i;
                LabelThumb.LabelTypes temp = (LabelThumb.LabelTypes) mItems.get(i).mItem;
                String header = String.valueOf(temp);
                // The "@" prefix sets thumb sections apart from the one-letter sections.
                header = "@" + header;
                sections.add(header);
            }
            mSectionForPosition[i] = Math.max(sections.size() - 1, 0);
        }
        return sections.toArray();
    }

    public ArrayList<ListItem> getData() {
        return mItems;
    }

    /**
     * Rebuilds the list in this order: spacing row, CHAT label and recent threads, GROUP label and
     * groups, then every earlier row that is not a thread, group, thumb label or spacing row, in
     * its old order.
     */
    public void reloadThreads(ContactListFragment.InviContactsAndRecentThreads result) {
        ArrayList<ListItem> tmpList = new ArrayList<ListItem>();
        ArrayList<ListItem> items = mItems;

        tmpList.clear();

        // mItems is switched to the new list first because each add method writes into mItems.
        mItems = tmpList;

        int containsThreadsList = -1;
        int count = 0;

        addSpacingHeader(0);

        if (result.recentThreads != null && result.recentThreads.size() > 0) {

            // The thumb label is added once, before the first thread; an empty or null thread list
            // adds neither label nor rows.
            boolean createdHeader = false;
            for (ThreadDescriptor thread : result.recentThreads) {
                if (!createdHeader) {
                    addHeaderThumb(LabelThumb.LabelTypes.CHAT);
                    createdHeader = true;
                }
                addThread(thread, -1);
            }
        }
        if (result.groups != null && result.groups.size() > 0) {
            boolean createdHeader = false;
            for (ThreadDescriptor group : result.groups) {
                if (!createdHeader) {
                    addHeaderThumb(LabelThumb.LabelTypes.GROUP);
                    createdHeader = true;
                }
                addGroupContact(group, -1);
            }
        }


        // keep the previous contacts, drop the previous threads, groups and their headers
        for (ListItem listItem : items) {
            if (listItem.mType == TYPE_THREAD || listItem.mType == TYPE_GROUP_CONTACT || listItem.mType == TYPE_HEADER_THUMB || listItem.mType == TYPE_SPACING_HEADER) {
                if (containsThreadsList == -1) {
                    containsThreadsList = count;
                }
            } else {
                mItems.add(listItem);
            }
            count++;
        }

        // Recomputes label indexes for the rebuilt list and refreshes the views.
        notifyDataSetChanged();
    }

    /**
     * getView passes this interface on to each thread and group view.
     */
    public void setContactListInterface(ContactListInterface contactListInterface) {
        this.contactListInterface = contactListInterface;
    }

    /**
     * Android's Filter calls performFiltering on a worker thread and publishResults on the UI
     * thread.
     */
    private class ContactsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = null;
            if (constraint != null && constraint.length() > 0) {
                String prefix = constraint.toString().toUpperCase().trim();
                String phone = StringUtils.getDialableString(prefix);
                boolean hasPhone = phone.length() > 0;
                FilteredValues values = new FilteredValues();
                if (mItems.size() == 0) {
                    results = values.toFilterResults();
                } else {
                    synchronized (mItemsLock) {
                        int size = mItems.size();
                        int labelsNum = 0;
                        for (int i = 0; i < size; i++) {
                            int type = mItems.get(i).mType;
                            // Spacing and search bar rows are kept for every non-empty query.
                            if (type == TYPE_SPACING_HEADER) {
                                Object o = mItems.get(i).mItem;
                                values.add(o, type);
                            } else if (type == ContactsAdapter.TYPE_SEARCHBAR) {
                                Object o = mItems.get(i).mItem;
                                values.add(o, type);
                            } else {
                                Object o = mItems.get(i).mItem;
                                // Rows whose text is empty are skipped entirely, labels included.
                                String value = o.toString().toUpperCase();
                                if (value.length() == 0) {
                                    continue;
                                }
                                // Labels are kept for now and counted, so the later steps can tell
                                // whether any data row matched.
                                if (type == ContactsAdapter.TYPE_HEADER || type == TYPE_HEADER_THUMB) {
                                    values.add(o, type);
                                    labelsNum++;
                                } else {
                                    // A row matches when its whole text starts with the query,
                                    // when one of its space-separated words does, or, if the query
                                    // has a dialable form, when a word with separators stripped
                                    // contains it. Example: "JOHN SMITH" matches "SM" through its
                                    // second word.
                                    if (value.startsWith(prefix)) {
                                        values.add(o, type);
                                    } else {
                                        final String[] parts = value.split(" ");
                                        for (String part : parts) {
                                            if (part.startsWith(prefix)
                                                    || (hasPhone && PhoneNumberUtils.stripSeparators(part).contains(phone))) {
                                                values.add(o, type);
                                                break;
                                            }
                                        }
                                    }
                                }

                            }
                        }
                        int filteredSize = values.items.size();
                        // nothing but labels matched (besides the spacing and search rows): keep the search bar and offer the typed number
                        if (filteredSize - labelsNum <= 2) {
                            // Example: spacing, search bar and three labels, with no data row
                            // matched, give 5 - 3 = 2, so this branch runs.
                            FilteredValues newValues = new FilteredValues();
                            for (int i = 0; i < filteredSize; i++) {
                                int type = values.items.get(i).mType;
                                // Only the first search bar row is kept; the spacing row and the
                                // labels are dropped here.
                                if (type == ContactsAdapter.TYPE_SEARCHBAR) {
                                    Object o = values.items.get(i).mItem;
                                    newValues.add(o, type);
                                    break;
                                }
                            }
                            // The typed-number row is offered only when the query is equal to its
                            // own dialable form.
                            if (hasPhone && (prefix.equals(phone))) {
                                UserDescriptor user = new UserDescriptor();
                                user.phone = prefix;
                                user.setIsKnownIfInviUser(false);
                                // A cover is picked only when none is cached, so repeated
                                // keystrokes keep the same one.
                                if (org.apache.commons.lang3.StringUtils.isBlank(mUnknownCoverPhoto))
                                    mUnknownCoverPhoto = PicassoImageLoader.CoverPhotoHelper.getInstance().getNextCoverPhotoUri();
                                user.coverUri = mUnknownCoverPhoto;
                                newValues.add(user, TYPE_NUMBER);
                            }
                            values = newValues;

                        } else {
                            // A label survives only if it is not the last row and the row after it
                            // is not a label. Example: [spacing, search, CHAT thumb, GROUP thumb,
                            // group, header "A"] keeps GROUP and drops both CHAT and "A".
                            mUnknownCoverPhoto = null;
                            FilteredValues newValues = new FilteredValues();
                            for (int i = 0; i < filteredSize; i++) {
                                int type = values.items.get(i).mType;
                                Object o = values.items.get(i).mItem;
                                if (type != ContactsAdapter.TYPE_HEADER && type != TYPE_HEADER_THUMB) {
                                    newValues.add(o, type);
                                } else {
                                    if (i + 1 == filteredSize) {
                                        continue;
                                    }
                                    int nextType = values.items.get(i + 1).mType;
                                    if (nextType != ContactsAdapter.TYPE_HEADER && nextType != TYPE_HEADER_THUMB) { //check if the next one is not label
                                        newValues.add(o, type);
                                    }
                                }

                            }
                            values = newValues;
                        }
                    }
                    results = values.toFilterResults();

                }
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (mItemsLock) {
                if (results == null) {
                    mFilteredItems = null;
                } else {
                    FilteredValues values = (FilteredValues) results.values;
                    mFilteredItems = values.items;
                    Log.d("SEARCH", "Searched items, found " + mFilteredItems.size());
                }
            }
            notifyDataSetInvalidated();
        }

        /**
         * Holds the result rows; it travels in FilterResults.values and is unpacked in
         * publishResults.
         */
        private class FilteredValues {

            private ArrayList<ListItem> items;

            public FilteredValues() {

                items = new ArrayList<ListItem>();
            }

            public void add(Object item, Integer type) {
                ListItem newItem = new ListItem(type, item, -1);
                items.add(newItem);
            }

            public void addHeader(String header) {
                add(header, TYPE_HEADER);
            }

            /**
             * Label indexes for the filtered rows are computed here, before the rows are handed to
             * publishResults.
             */
            public FilterResults toFilterResults() {
                FilterResults results = new FilterResults();
                results.values = this;
                results.count = items.size();
                notifyDataSetChanged();
                return results;
            }

            /**
             * Uses the same scheme as the adapter's notifyDataSetChanged, but the indexes are
             * positions within the filtered list, which is what getItemHeader reads while a filter
             * is active.
             */
            public void notifyDataSetChanged() {
                if (items != null && items.size() > 0) {
                    int lastHeaderIndex = -1;
                    int lastSpecialHeaderIndex = -1;
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).mType == TYPE_HEADER || items.get(i).mType == TYPE_HEADER_THUMB) {
                            lastHeaderIndex = i;
                            if (lastSpecialHeaderIndex >= 0) {
                                items.get(i).mHeaderIndex = lastSpecialHeaderIndex;
                            } else {
                                items.get(i).mHeaderIndex = i;
                            }
                        } else {
                            if (items.get(i).mType == TYPE_SEARCHBAR) {
                                items.get(i).mHeaderIndex = lastHeaderIndex;
                            } else {
                                items.get(i).mHeaderIndex = lastHeaderIndex;
                            }
                        }
                    }
                }
            }
        }

    }
}
