package com.video.capture;

/**
 * Marks the game's activity that hosts the camera preview.
 */
public interface IVideoProcess {
}
