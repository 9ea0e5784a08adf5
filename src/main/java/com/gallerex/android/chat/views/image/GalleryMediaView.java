/*
 * Media view that shows the device gallery as a grid of thumbnails in InviGalleryFragment. onShow
 * starts a background fetch of thumbnail paths. Its result replaces the thumbnail list, refreshes
 * the grid and rebuilds a matching list of media views. Tapping a cell opens that list in the
 * media controller's pager at the tapped position. Long-pressing a cell shares a new picture
 * message for that image and records the cell as the shadow view.
 */
package com.gallerex.android.chat.views.image;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.MediaController;
import com.gallerex.android.chat.MediaViewFactory;
import com.gallerex.android.chat.views.IMediaView;
import com.gallerex.android.chat.views.addmenu.AppMediaView;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.images.GalleryUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryMediaView extends AppMediaView {

    private static final String TAG = "GalleryMediaView";
    /**
     * Created lazily by getFragment. onShow dereferences it, so getFragment must have run first.
     */
    private InviGalleryFragment mInviGalleryFragment;

    @Override
    public void onShow(MediaController mediaContainer) {

        // fetch images
        mInviGalleryFragment.fetchImages();

    }

    @Override
    public void onHide() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void setFullScreen(boolean isFullScreen) {
    }

    @Override
    public boolean isHandlingScreenOrientation() {
        return true;
    }

    @Override
    public Fragment getFragment() {
        if (mInviGalleryFragment == null) {
            mInviGalleryFragment = new InviGalleryFragment();
        }
        return mInviGalleryFragment;
    }

    @Override
    public int getType() {
        return MediaViewFactory.MediaViewType.TYPE_GALLERY;
    }

    @Override
    public View getShadowView() {
        // Returns null until the fragment exists or until a cell has been long-pressed.
        return mInviGalleryFragment == null ? null : mInviGalleryFragment.getShadowView();
    }

    @Override
    public boolean canVerticalScroll() {
        return false;
    }

    @Override
    public int getAppPosition() {
        return 2;
    }

    @Override
    public boolean canShowEducation() {
        return false;
    }

    @Override
    public String getAnalyticsEventByType() {
        return "media_viewer_launch_gallery";
    }

    public static class InviGalleryFragment extends Fragment {

        private GridView mGridView;
        private View mShadowView;
        /**
         * Starts empty, so the grid shows nothing until the first fetch completes. It is replaced
         * wholesale, never appended to.
         */
        private List<String> mThumbnails = new ArrayList<String>();
        private ImageAdapter mImageAdapter = new ImageAdapter();
        private MediaController mMediaController;
        /**
         * Built in the same order as mThumbnails, so grid position i and pager index i refer to
         * the same image.
         */
        private List<IMediaView> mediaViewList;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.gallery_media_view, null, false);
            mGridView = (GridView) v.findViewById(R.id.gallery_grid_view);
            mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Remembers the pressed cell so the outer view's getShadowView can return it.
                    mShadowView = view;
                    String uri = mThumbnails.get(i);
                    MessageDescriptor message = MessageFactory.newPictureMessage(uri, null, null);
                    // A fresh descriptor gets a timestamp as its transient id, and it is shared
                    // with the forwarded flag set to false.
                    message.setLocalTransientId(System.currentTimeMillis());
                    getMediaController().shareMessage(message, false);
                    return true;
                }
            });

            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // This call must come first because it initialises mMediaController through
                    // getMediaController, which setViewPagerToCurrentImage reads directly.
                    addAllImagesToViewPager();
                    setViewPagerToCurrentImage(i);
                }
            });

            mGridView.setAdapter(mImageAdapter);

            return v;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // At this point mThumbnails is usually still empty, so this mainly resets
            // mediaViewList. The list is rebuilt again when the fetch finishes.
            prepareImagesForViewPager();
        }

        private void fetchImages() {
            new GalleryImageFetcherTask().execute();
        }

        private MediaController getMediaController() {
            if (mMediaController == null) {
                // Requires the fragment to be attached to a MainNavigationActivity. The controller
                // is cached after the first lookup.
                MainNavigationActivity a = (MainNavigationActivity) getActivity();
                mMediaController = a.getChatMediaController();
            }
            return mMediaController;
        }

        private void prepareImagesForViewPager() {
            mediaViewList = new ArrayList<IMediaView>();

            // load all images that don't have a descriptor into the Viewpager
            for (String uri : mThumbnails) {
                // Gallery entries are plain file paths, so the file scheme is prefixed to form a
                // URI. No message descriptor is passed.
                IMediaView imv = MediaViewFactory.createRichMediaView(7, null, "file://" + uri);
                mediaViewList.add(imv);
            }

            Log.d(TAG, "Finished preparing images for gallery");
        }

        private void addAllImagesToViewPager() {
            getMediaController().openMediaViewWithNonMessageViews(mediaViewList);
        }

        private void setViewPagerToCurrentImage(int position) {
            // Uses the field directly rather than getMediaController, so it relies on
            // addAllImagesToViewPager having set it.
            mMediaController.setCurrentItem(position);
        }

        public View getShadowView() {
            return mShadowView;
        }

        private class GalleryImageFetcherTask extends AsyncTask<Void, Void, List<String>> {

            @Override
            protected List<String> doInBackground(Void... voids) {
                Log.d(TAG, "Fetching all thumbnails from device gallery");
                return GalleryUtils.getAllThumbnailsFromDeviceGallery();
            }

            @Override
            protected void onPostExecute(List<String> result) {
                Log.d(TAG, "Got " + result.size() + " images from device");
                // Swaps the list before notifying the adapter, then rebuilds the media views so
                // tap positions keep matching the new grid.
                mThumbnails = result;
                mImageAdapter.notifyDataSetChanged();
                prepareImagesForViewPager();
            }
        }

        private class ImageAdapter extends BaseAdapter {

            /**
             * Each cell is a square of this size, and thumbnails are decoded to the same size.
             */
            private final int itemSize = DisplayUtils.dipToPixels(88);

            @Override
            public int getCount() {
                return mThumbnails.size();
            }

            @Override
            public Object getItem(int i) {
                return mThumbnails.get(i);
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                String thumbnailUri = mThumbnails.get(i);
                ImageView imageView;
                // A new cell gets the fixed square layout. A recycled cell has its old bitmap
                // cleared before the new load begins.
                if (convertView == null) {
                    imageView = new ImageView(getActivity());
                    imageView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
                } else {
                    imageView = (ImageView) convertView;
                    imageView.setImageBitmap(null);
                }
                // Loads the file resized and center-cropped to fill the square, showing a solid
                // color until it arrives.
                InviPicasso.get()
                        .load(new File(thumbnailUri))
                        .resize(itemSize, itemSize)
                        .centerCrop()
                        .placeholder(R.color.invi_blue)
                        .into(imageView);

                return imageView;
            }
        }
    }
}
