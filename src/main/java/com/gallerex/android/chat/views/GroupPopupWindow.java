/*
 * Popup that lists group members in two lists, active and inactive, centered over a parent view.
 * init inflates the tooltip layout and sizes the window. setActiveList and setInactiveList then
 * bind each list to its own adapter instance, and show displays the popup. Both adapters render
 * rows the same way and differ only in the selected state they give to each row's text.
 */
package com.gallerex.android.chat.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.chat.views.status.GroupActiveState;
import com.gallerex.android.utils.DisplayUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class GroupPopupWindow extends PopupWindow {

    private ListView activeList;
    private ListView inactiveList;
    private SimpleDateFormat sdf;
    private Context mContext;
    private GroupStatusAdapter activeAdapter;
    private GroupStatusAdapter inactiveAdapter;
    
    /**
     * Every row's TextView gets the same selected state: true in the active list and false in the
     * inactive list. This lets the row layout style the two groups differently.
     */
    private class GroupStatusAdapter extends BaseAdapter {

        private List<GroupActiveState> mList;
        private boolean mIsSelected;
        
        public GroupStatusAdapter(List<GroupActiveState> list, boolean isSelected) {
            mList = list;
            mIsSelected = isSelected;
        }
        
        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the element's hashCode.
            return mList.get(position).hashCode();
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            // Reuses a recycled row when one is given. With a null root, the row layout's own root
            // layout params are not applied.
            if (v == null) {
                v = LayoutInflater.from(mContext).inflate(R.layout.group_status, null);
            }
            
            TextView tv = (TextView) v.findViewById(R.id.tv_status);
            GroupActiveState state = mList.get(pos);
            
            tv.setText(state.getName());
            tv.setSelected(mIsSelected);
            
            return v;
        }
    }
    
    public GroupPopupWindow(Context context) {
        super(context);
        
        mContext = context;
        
        init();
    }
    
    private void init() {
        setContentView(LayoutInflater.from(mContext).inflate(R.layout.group_indicator_tooltip, null));
        // The height is a fixed 500 px, and the width is the display width less 50 px, so a 1080
        // px screen gives 1030.
        setHeight(500);
        setWidth(DisplayUtils.getDisplayMetrics().widthPixels - 50);
        setBackgroundDrawable(null);
        
        activeList = (ListView) getContentView().findViewById(R.id.active_list_view);
        inactiveList = (ListView) getContentView().findViewById(R.id.inactive_list_view);
        sdf = new SimpleDateFormat("h:mma");
    }
    
    /**
     * Placed at the center of the parent's window with no offset.
     */
    public void show(View parent) {
        showAtLocation(parent, Gravity.CENTER, 0, 0);
    }
    
    /**
     * Only the first call's list is bound to the adapter. Later calls just notify it, so changes
     * show only if callers keep mutating that same list instance.
     */
    public void setActiveList(List<GroupActiveState> groupActiveList) {
        if (activeAdapter == null) {
            activeAdapter = new GroupStatusAdapter(groupActiveList, true);
            
            activeList.setAdapter(activeAdapter);
        }
       activeAdapter.notifyDataSetChanged();
    }
    
    public void setInactiveList(List<GroupActiveState> groupInactiveList) {
        if (inactiveAdapter == null) {
            inactiveAdapter = new GroupStatusAdapter(groupInactiveList, false);
            
            inactiveList.setAdapter(inactiveAdapter);
        }
        inactiveAdapter.notifyDataSetChanged();
    }
}
