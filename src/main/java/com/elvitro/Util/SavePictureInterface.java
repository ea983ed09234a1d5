package com.elvitro.Util;

public interface SavePictureInterface {
    /** The saved file's path, or null when nothing was saved. */
    void onSaved(String path);
}
