/*
 * Chooses the preview view for an attachment row by MIME type and gives the adapter a matching
 * view-type number, so a recycled row is reused only for the same kind of preview. The types are
 * audio 0, MMS 1 and anything else 2, which is why the count is 3.
 */
package com.gallerex.android.chat.model.previews;

import android.content.Context;

import com.gallerex.android.chat.model.AbsChatItemModel;
import com.gallerex.android.chat.views.IChatAdapterViewFactory;
import com.gallerex.android.model.descriptors.AttachmentDescriptor;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemView;

public class AttachmentViewFactory implements IChatAdapterViewFactory<AttachmentDescriptor> {

    @Override
    public ICatalogAdapterItemView<? extends AbsChatItemModel> createView(Context context, AbsChatItemModel item) {
        AttachmentDescriptor attachment = (AttachmentDescriptor)item;
        String mime = attachment.getMimeType();
        // Audio and MMS get their previews; every other type falls back to UnsupportedPreview.
        // getMimeType() must not return null here.
        if ("application/vnd.wap.mms-message".equals(mime))
            return new MmsPreview(context);
        return mime.startsWith("audio") ? new AudioPreview(context) : new UnsupportedPreview(context);
    }

    @Override
    public int getItemTypeCount() {
        return 3;
    }

    @Override
    public int getItemType(AbsChatItemModel item) {
        AttachmentDescriptor attachment = (AttachmentDescriptor)item;
        int type;
        String mime = attachment.getMimeType();
        // An MMS MIME type does not start with "audio", so checking audio first gives the same
        // split as createView's opposite order.
        if (mime.startsWith("audio"))
            type = 0;
        else if ("application/vnd.wap.mms-message".equals(mime))
            type = 1;
        else
            type = 2;
        return type;
    }

}
