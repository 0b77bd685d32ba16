/*
 * Carries an item's on-screen size and position as four floats, so they can travel in an Intent or
 * Bundle as a Parcelable; writeToParcel and CREATOR must keep the same field order.
 */
package com.velnenor.entrance.widget;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where on the screen an item was shown (in the widget), so that the detail view can open from
 * there.
 */
public class SonyEntranceItemAnimationInfo implements Parcelable {

    public float mWidth;
    public float mHeight;
    public float mX;
    public float mY;

    public SonyEntranceItemAnimationInfo(float width, float height, float x, float y) {
        mWidth = width;
        mHeight = height;
        mX = x;
        mY = y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order width, height, x, y must match the reads in createFromParcel, since a Parcel
        // holds no field names.
        dest.writeFloat(mWidth);
        dest.writeFloat(mHeight);
        dest.writeFloat(mX);
        dest.writeFloat(mY);
    }

    public static final Creator<SonyEntranceItemAnimationInfo> CREATOR =
            new Creator<SonyEntranceItemAnimationInfo>() {
                @Override
                public SonyEntranceItemAnimationInfo createFromParcel(Parcel in) {
                    // Java evaluates arguments left to right, so the four reads fill the
                    // constructor's width, height, x and y in the order they were written.
                    return new SonyEntranceItemAnimationInfo(in.readFloat(), in.readFloat(),
                            in.readFloat(), in.readFloat());
                }

                @Override
                public SonyEntranceItemAnimationInfo[] newArray(int size) {
                    return new SonyEntranceItemAnimationInfo[size];
                }
            };
}
