/*
 * Carries one crop request across a process boundary as a Parcelable. writeToParcel writes the
 * point list, the mode and then the two flags as ints 1 or 0, and the private Parcel constructor
 * reads them back in that same order, so the two must change together. CREATOR is what
 * Parcel.readParcelable and Bundle use to rebuild the object.
 */
package com.teltario.smartcrop;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A crop request as the client sends it under the "data" key: the outline's points in screen
 * pixels, the crop mode and the two flags that takeScreenshot takes.
 */
public class CropperData implements Parcelable {

    public ArrayList<Point> points = new ArrayList<Point>();
    public int mode;
    public boolean needAnimation;
    public boolean statusBarVisible;

    public CropperData() {
    }

    private CropperData(Parcel in) {
        // Fills the points list already created by the field initializer rather than replacing it.
        in.readTypedList(points, Point.CREATOR);
        mode = in.readInt();
        needAnimation = in.readInt() != 0;
        statusBarVisible = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(points);
        dest.writeInt(mode);
        dest.writeInt(needAnimation ? 1 : 0);
        dest.writeInt(statusBarVisible ? 1 : 0);
    }

    public static final Creator<CropperData> CREATOR = new Creator<CropperData>() {
        @Override
        public CropperData createFromParcel(Parcel in) {
            return new CropperData(in);
        }

        @Override
        public CropperData[] newArray(int size) {
            return new CropperData[size];
        }
    };
}
