/*
 * Holds a width and height pair that the Picasso loader resizes images to.
 */
package com.gallerex.android.utils.images;

public class Size {

    public int widthSize;
    public int heightSize;

    public Size(int widthSize, int heightSize){
        this.widthSize = widthSize;
        this.heightSize = heightSize;
    }
}
