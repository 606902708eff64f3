package com.daldanex.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A music file. The pickers hand it back as the Parcelable extra "data".
 */
public class Song implements Parcelable {
    public String songName;
    public String path;
    /** Length in milliseconds. */
    public int duration;
    public long size;
    /** Path of the album cover image, or null when there is none. */
    public String album_id;

    public Song() {
    }

    protected Song(Parcel in) {
        songName = in.readString();
        path = in.readString();
        duration = in.readInt();
        size = in.readLong();
        album_id = in.readString();
    }

    public String getPath() {
        return path;
    }

    public int getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(songName);
        dest.writeString(path);
        dest.writeInt(duration);
        dest.writeLong(size);
        dest.writeString(album_id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
