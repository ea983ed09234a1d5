package com.elvitro.shortvideo.inter;

/**
 * Compose progress 0-100, then the composed file or why it failed.
 */
public interface ComposeProgressListener {
    void onComposeProgress(int progress);

    void onComposeSuccess(String outputPath);

    void onComposeFailed(String reason);
}
