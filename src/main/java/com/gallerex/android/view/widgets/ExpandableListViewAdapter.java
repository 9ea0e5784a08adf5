/*
 * Backs an ExpandableListView with an ordered list of groups, each holding items of type T and the
 * View class used to draw them. Groups are appended through create() and keep a reference back to
 * the adapter, so their setters can notify the adapter's observers and share its lock. Group rows
 * are drawn as ListCategory headers, and child rows as instances of the group's item class,
 * created by reflection and then bound. Checked state is kept in a map by item id, apart from item
 * positions. Searching runs ListFilter, which stores a filtered list in each group; size() and
 * getItemAt() then read that list instead of the full one.
 */
package com.gallerex.android.view.widgets;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;

import com.gallerex.android.R;
import com.gallerex.android.friends.ListCategory;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemModel;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExpandableListViewAdapter<T extends ICatalogAdapterItemModel> implements ExpandableListAdapter, Filterable {
   
   private final static String TAG = "ExpandableListViewAdapter";
   
   private Context                           mContext;
   /**
    * Holds the observers registered by the list view; notifyDataSetChanged and
    * notifyDataSetInvalidated go through it.
    */
   private final DataSetObservable           mDataSetObservable        = new DataSetObservable();
   /**
    * Group position is the index in this list, and create() only ever appends to it.
    */
   private ArrayList<ListGroup<T>>           mGroups                   = new ArrayList<ListGroup<T>>();
   private ExpandableListViewAdapter<T>.ListFilter mFilter               = null;
   /**
    * Guards group item lists, filtered lists and iteration over mGroups during filtering;
    * ListGroup locks on it through mAdapter.
    */
   private Object                            mItemsLock                = new Object();
   private boolean                           mMultiChoice              = false;
   /**
    * Keyed by item id, so a check stays on an item when filtering moves it or hides it; items
    * sharing an id share one entry, and the last put wins.
    */
   private HashMap<Long, T>                  mCheckedItemIds           = new HashMap<Long, T>();
   
   public ExpandableListViewAdapter(Context context) {
      this.mContext = context;
   }
   
   /**
    * Does not notify observers; the new group appears at the next refresh.
    */
   public ListGroup<T> create(ArrayList<T> items, 
                              Class<? extends ListGroupItem<T>> itemClass) {
      ListGroup<T> group = new ListGroup<T>(this, items, itemClass);
      synchronized (mItemsLock) {
         mGroups.add(group);
      }
      return group;
   }
   
   public boolean isChecked(int groupPosition, int childPosition) {
      // Resolves the position through the group's filtered list when a filter is active.
      return mCheckedItemIds.containsKey(getChildId(groupPosition, childPosition));
   }
   
   public boolean isChecked(T item) {
      return mCheckedItemIds.containsKey(item.getId());
   }
   
   public void toggleCheck(int groupPosition, int childPosition) {
      setChecked(groupPosition, childPosition, !isChecked(groupPosition, childPosition));
   }
   
   public void toggleCheck(T item) {
      setChecked(item, !isChecked(item));
   }
   
   /**
    * Ids below zero throw IllegalStateException; every accepted change notifies observers so
    * visible rows rebind their check state.
    */
   public void setChecked(T item, boolean checked) {
      Logger.i(TAG, "setChecked: " + item + ", checked=" + checked);
      long itemId = item.getId();
      if (itemId >= 0) {
         if (checked) {
            mCheckedItemIds.put(itemId, item);
         } else {
            mCheckedItemIds.remove(itemId);
         }
         notifyDataSetChanged();
      } else {
         throw new IllegalStateException("setChecked called with invalid item id");
      }
   }
   
   public void setChecked(int groupPosition, int childPosition, boolean isChecked) {
      setChecked(mGroups.get(groupPosition).getItemAt(childPosition), isChecked);
   }
   
   /**
    * Order follows HashMap iteration, not list order.
    */
   public ArrayList<T> getCheckedItems() {
      ArrayList<T> checkedItems = new ArrayList<T>(mCheckedItemIds.size());
      checkedItems.addAll(mCheckedItemIds.values());
      return checkedItems;
   }
   
   public void setMultiChoice(boolean multiChoice) {
      this.mMultiChoice = multiChoice;
   }

   @Override
   public boolean areAllItemsEnabled() {
      return false;
   }

   @SuppressWarnings("unchecked")
   @Override
   public Object getChild(int groupPosition, int childPosition) {
      return mGroups.get(groupPosition).getItemAt(childPosition);
   }

   @Override
   public long getChildId(int groupPosition, int childPosition) {
      return mGroups.get(groupPosition).getItemAt(childPosition).getId();
   }

   @SuppressWarnings("unchecked")
   @Override
   public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
      View view = convertView;
      ListGroup<T> group = mGroups.get(groupPosition);
      Class<?> itemClass = group.getItemClass();
      // Reuses convertView only when its class is exactly the group's item class, because groups
      // may use different row classes.
      if (view == null || view.getClass() != itemClass) {
         try {
            Constructor<?> constructor = itemClass.getConstructor(Context.class);
            view = (View) constructor.newInstance(mContext);
         } catch (Exception e) {
            Logger.e(TAG, e);
            // Any reflection failure, including a constructor that throws, is logged and rethrown
            // as this exception.
            throw new IllegalStateException(itemClass + " is missing a constructor that receives 1 parameter of type Context");
         }
      }
      
      T viewData = group.getItemAt(childPosition);
      // Works because the created instance comes from a class bounded by ListGroupItem and was
      // already cast to View.
      ListGroupItem<T> itemView = (ListGroupItem<T>) view;
      itemView.setViewData(viewData);
      itemView.setCheckable(mMultiChoice);
      // Check state is pushed only in multi-choice mode and only to views that implement
      // Checkable.
      if (mMultiChoice && itemView instanceof Checkable) {
         ((Checkable) itemView).setChecked(isChecked(groupPosition, childPosition));
      }

      // Runs after the default binding, so the callback sees the view already filled and can
      // change it further.
      IListGroupSetViewDataCallback<T> callback = group.getSetViewDataCallback();
      if (callback != null) {
         callback.setViewData(groupPosition, childPosition, view, viewData);
      }
      return view;
   }

   @Override
   public int getChildrenCount(int groupPosition) {
      return mGroups.get(groupPosition).size();
   }

   @Override
   public long getCombinedChildId(long groupId, long childId) {
      // The top bit 0x8000000000000000 marks the id as a child id
      // Mask 0x7FFFFFFF clears the sign bit of the group id
      // The group id goes into the upper bits, the child id into the lower bits
      long ret = 0x8000000000000000L;
      // Example: groupId 3 and childId 7 combine to 0x8000000300000007.
      ret |= (0x7FFFFFFF & groupId) << 32;
      ret |= (0xFFFFFFFF & childId);
      return ret;
   }

   @Override
   public long getCombinedGroupId(long groupId) {
      // Example: groupId 3 gives 0x0000000300000000; the clear top bit tells it apart from a
      // combined child id.
      long ret = (0x7FFFFFFF & groupId) << 32;
      return ret;
   }
   
   @Override
   public ListGroup<T> getGroup(int groupPosition) {
      return mGroups.get(groupPosition);
   }

   @Override
   public int getGroupCount() {
      return mGroups.size();
   }

   /**
    * Counts one header row plus all children for each earlier group, then the target group's own
    * header. Example: group sizes 2 and 4, groupPosition 1, position 0 give (2 + 1) + 0 + 1 = 4.
    * Sizes come from size(), so filtered counts are used. Hidden groups still count their header
    * row.
    */
   public int getFlatPosition(int groupPosition, int position) {
      int flatPosition = 0;
      for (int n = 0; n < groupPosition; ++n) {
         flatPosition += mGroups.get(n).size();
         flatPosition += 1;
      }
      flatPosition += position;
      flatPosition += 1;
      return flatPosition;
   }
   
   @Override
   public long getGroupId(int groupPosition) {
      // The id equals the position, and groups are only appended, so group ids stay stable.
      return groupPosition;
   }
   
   public void search(String prefix) {
      // A null or empty prefix makes performFiltering return null, which clears every group's
      // filter.
      getFilter().filter(prefix);
   }

   @Override
   public View getGroupView(int groupPosition, boolean isExpanded, 
                            View convertView, ViewGroup parent) {
      ViewGroup parentView = null;
      ListGroup<?> group = mGroups.get(groupPosition);
      // A hidden group gets a new zero-size FrameLayout each time instead of a header.
      if (!group.mVisible) {
         parentView = new FrameLayout(mContext);
         parentView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
      } else {
         ListCategory view = null;
         // A FrameLayout convertView is a hidden-group placeholder, so it is not reused as a
         // header.
         if (!(convertView instanceof FrameLayout) && convertView != null) {
            view = (ListCategory)convertView;
         } else {
            view = new ListCategory(mContext);
         }
         view.setText(group.getHeader());
         List<?> items = group.getItems();
         boolean isEmpty = (items == null || items.size() == 0);
         boolean isLoading = group.isLoading();
         // Loading wins over empty, and empty wins over the normal description; emptiness is
         // judged on the unfiltered items.
         String description = isLoading ? mContext.getString(R.string.load_more) :
                      isEmpty   ? group.getEmptyDescription() :
                                  group.getDescription();
         view.setDescription(description);
         // Every time a visible header is bound, its group is expanded again.
         parentView = view;
         ((ExpandableListView) parent).expandGroup(groupPosition);
      }
      return parentView;
   }

   @Override
   public boolean hasStableIds() {
      // Child ids are item ids from getId(), not positions.
      return true;
   }

   @Override
   public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
   }

   @Override
   public boolean isEmpty() {
      // True only when there are no groups, even if every group has no items.
      return mGroups.size() == 0;
   }

   @Override
   public void onGroupCollapsed(int groupPosition) {
      
   }

   @Override
   public void onGroupExpanded(int groupPosition) {
      
   }

   @Override
   public void registerDataSetObserver(DataSetObserver observer) {
      mDataSetObservable.registerObserver(observer);
   }

   @Override
   public void unregisterDataSetObserver(DataSetObserver observer) {
      mDataSetObservable.unregisterObserver(observer);
   }
   
   /**
    * Notifies the attached observers that the underlying data has been invalidated.
    */
   public void notifyDataSetInvalidated() {
      // Makes observers drop their cached state, not just rebind.
      mDataSetObservable.notifyInvalidated();
  }

   public void notifyDataSetChanged() {
       mDataSetObservable.notifyChanged();
   }
   
   @Override
   public Filter getFilter() {
      // Created once on first use and reused for every later search.
      if (mFilter == null) {
         mFilter = new ListFilter();
      }
      return mFilter;
   }
   
   /**
    * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
    * thread; mItemsLock keeps the two apart from the group accessors.
    */
   private class ListFilter extends Filter {
      
      private static final String TAG = "ListFilter";
      
      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
         
         FilterResults newResults = null;
         // A null or empty constraint yields null results, which publishResults treats as "clear
         // filters".
         if (constraint != null && constraint.length() != 0) {      
            // Prefix and item text are both lowercased, so matching ignores case.
            String prefix = constraint.toString().toLowerCase();
            newResults = new Filter.FilterResults();
            ArrayList<ArrayList<T>> allItemsValues = new ArrayList<ArrayList<T>>();
            synchronized (mItemsLock) {
            // Adds one list per group in group order, empty lists included, so index n lines up
            // with mGroups in publishResults.
            for (ListGroup<T> group : mGroups) {
               ArrayList<T> items = new ArrayList<T>();
               List<T> groupItems = group.getItems();
               if (groupItems != null && groupItems.size() != 0) {
                  for (T value : groupItems) {
                     String stringValue = value.toString().toLowerCase();
                     // Example: item "John Smith" with prefix "sm" fails the whole-string test,
                     // but its word "smith" matches, and the break adds the item only once.
                     if (stringValue.startsWith(prefix)) {
                        items.add(value);
                     } else {
                        //check also each word for starting words
                        final String[] words = stringValue.split(" ");
                        for (String word : words) {
                           if (word.startsWith(prefix)) {
                              items.add(value);
                              break;
                           }
                        }
                     }
                  }
               }
               allItemsValues.add(items);
               
            }
            }
            newResults.values = allItemsValues;
         }
         return newResults;
      }
      
      @SuppressWarnings("unchecked")
      @Override
      protected void publishResults(CharSequence prefix, FilterResults results) {
         // Taken so size() and getItemAt() never see some groups filtered and others not.
         synchronized (mItemsLock) {
            try {
               if (results == null) {
                  for (ListGroup<T> group : mGroups) {
                     group.setFilteredItems(null);
                  }
               } else {
                  ArrayList<ArrayList<T>> allItemsValues = (ArrayList<ArrayList<T>>) results.values;
                  // Results are read by group index; any exception is logged and swallowed, and
                  // observers are still invalidated below.
                  for (int n = 0, length = mGroups.size(); n < length; ++n) {
                     ListGroup<T> group = mGroups.get(n);
                     group.setFilteredItems(allItemsValues.get(n));
                  }
               }
            } catch (Exception e) {
               Logger.e(TAG, e);
            }
         }
         // Called after the lock is released.
         notifyDataSetInvalidated();
      }
   };
   
   /**
    * Called from getChildView after the row view has been created and bound.
    */
   public interface IListGroupSetViewDataCallback<T> {
      void setViewData(int groupPosition, int childPosition, 
                       View convertView, T item);
   }
   
   /**
    * getChildView also needs implementations to be View subclasses with a public constructor
    * taking only a Context.
    */
   public interface ListGroupItem<T> {
      void setViewData(T data);
      void setCheckable(boolean checkable);
   }
   
   /**
    * Static, so it keeps an explicit adapter reference for the shared lock and for notifications.
    */
   public static class ListGroup<T> {
      private boolean                  mVisible                 = true;
      private String                   mHeader                  = null;
      private String                   mDescription             = null;
      private String                   mEmptyDescription        = null;
      private List<T>                  mItems                   = null;
      /**
       * Null means no filter; a non-null list, even an empty one, replaces mItems in size() and
       * getItemAt().
       */
      private List<T>                  mFilteredItems           = null;
      private IListGroupSetViewDataCallback<T> 
                                       mSetViewDataCallback     = null;
      /**
       * Starts true, so the header shows the load_more text until setLoading(false) is called.
       */
      private boolean                  mIsLoading               = true;
      private Class<? extends ListGroupItem<T>> mItemClass;
      private ExpandableListViewAdapter<?>      mAdapter;
      
      /**
       * Private, so groups are built only through the adapter's create(), which registers them.
       */
      private ListGroup(ExpandableListViewAdapter<?> adapter, ArrayList<T> items, 
                        Class<? extends ListGroupItem<T>> itemClass) {
         this.mItems = items;
         this.mItemClass = itemClass;
         mAdapter = adapter;
      }
      public ListGroup<T> setViewDataCallback(IListGroupSetViewDataCallback<T> callback) {
         mSetViewDataCallback = callback;
         return this;
      }
      
      /**
       * Notifies observers, since the header description depends on this flag.
       */
      public void setLoading(boolean isLoading) {
         mIsLoading = isLoading;
         mAdapter.notifyDataSetChanged();
      }
      
      public boolean isLoading() {
         return mIsLoading;
      }
      
      IListGroupSetViewDataCallback<T> getSetViewDataCallback() {
         return mSetViewDataCallback;
      }
      
      /**
       * This setter and the visibility and description setters return this for chaining and do not
       * notify observers.
       */
      public ListGroup<T> setHeader(String header) {
         this.mHeader = header;
         return this;
      }
      
      public ListGroup<T> setVisible(boolean visible) {
         this.mVisible = visible;
         return this;
      }
      
      public ListGroup<T> setDescription(String description) {
         this.mDescription = description;
         return this;
      }
      
      public ListGroup<T> setEmptyDescription(String emptyDescription) {
         this.mEmptyDescription = emptyDescription;
         return this;
      }
      
      public String getHeader() {
         return mHeader;
      }
      
      public String getDescription() {
         return mDescription;
      }
      
      public String getEmptyDescription() {
         return mEmptyDescription;
      }
      
      /**
       * An active filtered list stays in place, so size() and getItemAt() keep reading it until
       * the filter is run again or cleared.
       */
      public void setItems(List<T> newItems) {
         synchronized (mAdapter.mItemsLock) {
            this.mItems = newItems;
            mAdapter.notifyDataSetInvalidated();
         }
      }
      
      /**
       * Creates the list on first add; observers get a change notice, not an invalidation.
       */
      public void addItem(T item) {
         synchronized (mAdapter.mItemsLock) {
            if (mItems == null) {
               mItems = new ArrayList<T>();
            }
            mItems.add(item);
            mAdapter.notifyDataSetChanged();
         }
      }
      
      /**
       * Returns the unfiltered list itself, not a copy and not the filtered view.
       */
      public List<T> getItems() {
         return mItems;
      }
      
      public int size() {
         synchronized (mAdapter.mItemsLock) {
            // Example: with 10 items and a filtered list of 3, this returns 3; with no items and
            // no filter, it returns 0.
            return mFilteredItems == null ? (mItems == null ? 0 : mItems.size()) : mFilteredItems.size();
         }
      }
      
      public T getItemAt(int position) {
         synchronized (mAdapter.mItemsLock) {
            return mFilteredItems == null ? mItems.get(position) : mFilteredItems.get(position);
         }
      }
      
      public Class<? extends ListGroupItem<T>> getItemClass() {
         return mItemClass;
      }
      
      /**
       * Package-private and called from ListFilter.publishResults under the same lock.
       */
      void setFilteredItems(List<T> filteredItems) {
         synchronized (mAdapter.mItemsLock) {
            this.mFilteredItems = filteredItems;
         }
      }
      
   }
}
