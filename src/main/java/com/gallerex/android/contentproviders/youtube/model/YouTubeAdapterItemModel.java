package com.gallerex.android.contentproviders.youtube.model;

import com.gallerex.android.contentproviders.youtube.YouTubeInterface;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.view.widgets.catalog.AbsCatalogItemModel;

/**
 * Defines a model for the item in the {@link com.gallerex.android.contentproviders.youtube.view.YouTubeCatalogItemView}
 * class
 */
public class YouTubeAdapterItemModel extends AbsCatalogItemModel
{
    /**
     * Video id
     */
    public String id;

    /**
     * Video title
     */
    public String title;

    /**
     * Name of the user, uploaded the video
     */
    public String uploader;

    /**
     * Amount of views
     */
    public int viewCount;

    /**
     * Video duration
     */
    public int duration;

    /**
     * Url for low resolution video preview
     */

    public String sdThumbnailUrl;

    /**
     * Url for high resolution video preview
     */

    public String hdThumbnailUrl;

    /**
     * Builds new instance using {@link com.gallerex.android.contentproviders.youtube.YouTubeInterface.YouTubeSearchResponse.Data.Item}
     *
     * @param _item
     *         the object to gather information from
     */
    public YouTubeAdapterItemModel(final YouTubeInterface.YouTubeSearchResponse.Data.Item _item)
    {
        this.id = _item.id;
        this.title = _item.title;
        this.uploader = _item.uploader;
        this.viewCount = _item.viewCount;
        this.duration = _item.duration;
        // A null _item.thumbnail throws NullPointerException here. Only the sqDefault and
        // hqDefault entries are kept.
        this.sdThumbnailUrl = _item.thumbnail.sqDefault;
        this.hdThumbnailUrl = _item.thumbnail.hqDefault;
    }

    public MessageDescriptor toMessage()
    {
        final String videoUrl = "http://www.youtube.com/watch?v=" + id;
        return MessageFactory.newTextMessage(videoUrl, null);
    }
}
