package com.gallerex.android.utils.crop;

/**
 * One image of an {@link IImageList}.
 */
public interface IImage {
}
