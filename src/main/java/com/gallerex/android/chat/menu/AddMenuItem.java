/*
 * Model for one add-menu entry: icon and label resource ids plus an optional Limitation.
 * AddMenuItemView shows the limitation's text and uses its flag to enable or disable the label.
 */
package com.gallerex.android.chat.menu;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.view.widgets.catalog.AbsCatalogItemModel;

public class AddMenuItem extends AbsCatalogItemModel {

	public static class Limitation {
		
		/**
		 * These are built when Limitation is first loaded, so the application instance must
		 * already exist to read the strings.
		 */
		public static final Limitation COMING_SOON	 = new Limitation(InviApplication.getInstance().getString(R.string.menu_coming_soon), false);
		public static final Limitation REGISTER		 = new Limitation(InviApplication.getInstance().getString(R.string.menu_register), true);
		public static final Limitation INVI_ONLY	 = new Limitation(InviApplication.getInstance().getString(R.string.menu_invi_only), false);

		public String text;
		public boolean enabled;
		
		
		public Limitation(String text, boolean enabled) {
			this.text = text;
			this.enabled = enabled;
		}
	}
	
	
	public final int iconResId, labelResId;
	public Limitation limitation = null;
	
	
	public AddMenuItem(int id, int iconResId, int labelResId) {
		super(id);
		this.iconResId = iconResId;
		this.labelResId = labelResId;
	}
}
