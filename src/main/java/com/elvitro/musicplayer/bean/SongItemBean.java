/*
 * Song record that is passed between components as a Parcelable. writeToParcel writes the fields
 * in a fixed order, the Parcel constructor reads them back in that same order, and CREATOR is what
 * Android uses to rebuild single objects and arrays.
 */
package com.elvitro.musicplayer.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 歌曲数据
 */

public class SongItemBean implements Parcelable {

    public int id;
    public String title;
    public int duration;
    public String artist;
    public String url;
    public String cover;
    public int click_count;
    public int list_type;
    public boolean online;
    public int sort;
    public int created_at;
    public int updated_at;
    public String[] songs;

    /**
     * The reads must follow writeToParcel's order and types exactly; moving one field on only one
     * side shifts every value after it.
     */
    public SongItemBean(Parcel in) {
        sort = in.readInt();
        artist = in.readString();
        url = in.readString();
        created_at = in.readInt();
        title = in.readString();
        cover = in.readString();
        updated_at = in.readInt();
        // The boolean is stored as a byte, 1 or 0, and any nonzero byte reads as true.
        online = in.readByte() != 0;
        list_type = in.readInt();
        click_count = in.readInt();
        duration = in.readInt();
        id = in.readInt();
        // Pairs with writeStringArray; a null array written there comes back as null.
        songs = in.createStringArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sort);
        dest.writeString(artist);
        dest.writeString(url);
        dest.writeInt(created_at);
        dest.writeString(title);
        dest.writeString(cover);
        dest.writeInt(updated_at);
        dest.writeByte((byte) (online ? 1 : 0));
        dest.writeInt(list_type);
        dest.writeInt(click_count);
        dest.writeInt(duration);
        dest.writeInt(id);
        dest.writeStringArray(songs);
    }

    @Override
    public int describeContents() {
        // Zero means that no file descriptors are written into the parcel.
        return 0;
    }

    public static final Creator<SongItemBean> CREATOR = new Creator<SongItemBean>() {
        @Override
        public SongItemBean createFromParcel(Parcel in) {
            return new SongItemBean(in);
        }

        @Override
        public SongItemBean[] newArray(int size) {
            return new SongItemBean[size];
        }
    };
}
