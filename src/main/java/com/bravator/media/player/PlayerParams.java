/*
 * Holds two Parcelable value types that carry playback settings inside an Intent: the page
 * callback name with a closeable flag, and an optional on-screen rectangle for the player. Each
 * CREATOR reads fields back in exactly the order its writeToParcel wrote them, so the two methods
 * must always change together. AdWebView's bridge fills both from a page call and puts them in the
 * extras of the activity it starts.
 */
package com.bravator.media.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 播放参数
 */
public final class PlayerParams {
    private PlayerParams() {
    }

    /**
     * 播放属性：结束回调和能否关闭
     */
    public static class PlayerProperties implements Parcelable {
        public static final Parcelable.Creator<PlayerProperties> CREATOR = new Parcelable.Creator<PlayerProperties>() {
            @Override
            public PlayerProperties createFromParcel(final Parcel in) {
                // The read order must match writeToParcel, string first and then int; any nonzero
                // int becomes true.
                return new PlayerProperties(in.readString(), in.readInt() != 0);
            }

            @Override
            public PlayerProperties[] newArray(final int size) {
                return new PlayerProperties[size];
            }
        };

        /**
         * May be null, since writeString and readString carry null through the parcel unchanged.
         */
        private final String completeCallback;
        private final boolean closeable;

        public PlayerProperties(final String completeCallback, final boolean closeable) {
            this.completeCallback = completeCallback;
            this.closeable = closeable;
        }

        /**
         * @return 播放结束时调用的页面函数名
         */
        public String getCompleteCallback() {
            return this.completeCallback;
        }

        public boolean isCloseable() {
            return this.closeable;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            out.writeString(this.completeCallback);
            // Written as 1 for true and 0 for false.
            out.writeInt(this.closeable ? 1 : 0);
        }
    }

    /**
     * 播放器的位置和大小
     */
    public static class ExpandDimensions implements Parcelable {
        public static final Parcelable.Creator<ExpandDimensions> CREATOR = new Parcelable.Creator<ExpandDimensions>() {
            @Override
            public ExpandDimensions createFromParcel(final Parcel in) {
                // Java evaluates arguments left to right, so the four reads fill x, y, width and
                // height in the written order; reordering the constructor parameters would swap
                // values.
                return new ExpandDimensions(in.readInt(), in.readInt(), in.readInt(), in.readInt());
            }

            @Override
            public ExpandDimensions[] newArray(final int size) {
                return new ExpandDimensions[size];
            }
        };

        /**
         * Public and mutable; the bridge only builds an instance when width and height are both
         * positive, and the test shows x and y placed as left and top margins.
         */
        public int x;
        public int y;
        public int width;
        public int height;

        public ExpandDimensions(final int x, final int y, final int width, final int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            out.writeInt(this.x);
            out.writeInt(this.y);
            out.writeInt(this.width);
            out.writeInt(this.height);
        }
    }
}
