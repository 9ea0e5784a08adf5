package com.gallerex.android.contentproviders.youtube.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.contentproviders.youtube.model.YouTubeAdapterItemModel;
import com.gallerex.android.utils.images.ImageLoader;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemView;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Defines Item View which shows information about youtube video
 */
public class YouTubeCatalogItemView extends RelativeLayout implements ICatalogAdapterItemView<YouTubeAdapterItemModel>
{
    /**
     * Preview image
     */
    private ImageView mThumbnail;

    /**
     * Video description
     */
    private TextView mDescription;

    /**
     * View count
     */
    private TextView mViewCount;

    /**
     * title
     */
    private TextView mTitle;

    /**
     * Name of the uploader user
     */
    private TextView mUploader;

    /**
     * Duration of the video
     */
    private TextView mDuration;

    /**
     * Builds new instance
     *
     * @param _context
     *         the application context
     */
    public YouTubeCatalogItemView(Context _context)
    {
        super(_context);
        // Inflated with this view as the root and attached to it, so the layout's children become
        // children of this view and the findViewById calls below can reach them.
        LayoutInflater.from(_context).inflate(R.layout.youtube_catalog_item, this, true);
        setBackgroundColor(getResources().getColor(R.color.black));
        this.mThumbnail = (ImageView) findViewById(R.id.image);
        this.mDuration = (TextView) findViewById(R.id.duration);
        this.mTitle = (TextView) findViewById(R.id.title);
        this.mUploader = (TextView) findViewById(R.id.name);
        this.mViewCount = (TextView) findViewById(R.id.views);
    }

    @Override
    public void set(final YouTubeAdapterItemModel _descriptor, final int _adapterPosition)
    {
        mTitle.setText(_descriptor.title);
        mUploader.setText(_descriptor.uploader);
        // The grouped count fills the placeholder in the youtube_view_count_string resource.
        mViewCount.setText(getResources().getString(R.string.youtube_view_count_string,
                formatViewCount(_descriptor.viewCount)));
        mDuration.setText(formatTime(_descriptor.duration));
        // Only the low-resolution thumbnail is shown here; hdThumbnailUrl is not read.
        ImageLoader.getInstance().loadHttpImage(_descriptor.sdThumbnailUrl, mThumbnail);
    }

    /**
     * Formats the value from the seconds to the mm:ss string, prefixed with the hours when there are any
     *
     * @param seconds
     *         amount of seconds
     *
     * @return formatted String
     */
    private String formatTime(int seconds)
    {
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // DateFormat.format reads the number as milliseconds since the epoch. UTC keeps the device
        // offset from shifting it, so 125 seconds gives "02:05".
        String str = format.format(Long.valueOf(seconds * 1000L));
        if (seconds >= 3600)
        {
            str = (seconds / 3600) + ":" + str;
        }
        return str;
    }

    /**
     * Formats the amount of views to a string with digit grouping: 1,234,123,567
     *
     * @param _viewCount
     *         integer value
     *
     * @return string
     */
    private String formatViewCount(int _viewCount)
    {
        // The grouping separator follows the default locale, so 1234567 may show as "1,234,567" or
        // "1.234.567".
        return String.format("%,d", _viewCount);
    }

    @Override
    public void transformToGroupMessage()
    {

    }
}
