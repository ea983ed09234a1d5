/*
 * Encodes frames drawn onto a codec input surface as H.264, appending each drained frame to a raw
 * .264 file in the cache directory and recording its size, flags and timestamp in frameInfos. The
 * first output-format change saves csd-0 and csd-1 and starts a direct MP4 muxer on outputPath.
 * Construct first, call drainEncoder repeatedly while rendering and once with true to finish,
 * then call release. release hands the raw file, frame list, csd buffers and a PCM file to
 * RecordMuxer, which rewrites outputPath with both audio and video.
 */
package d.k.a.encoder;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import com.video.capture.OnFrameAvailableCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoEncoder {
    private static final String TAG = "VideoEncoderCore";

    public String videoPath;

    public Surface inputSurface;
    public MediaMuxer muxer;
    public MediaCodec encoder;
    public MediaCodec.BufferInfo bufferInfo;
    public int trackIndex;
    public boolean muxerStarted;
    /**
     * Only taken around the output-format change, where csd0, csd1, trackIndex and muxerStarted
     * are set.
     */
    public Object lock = new Object();
    public String pcmPath;

    public String outputPath;
    public final BufferedOutputStream videoStream;
    /**
     * One entry per frame written to videoStream, in the same order; RecordMuxer splits the raw
     * file by these sizes, so the two must stay in step.
     */
    public List<SampleInfo> frameInfos;
    /**
     * Saved because config buffers never reach the raw file, so RecordMuxer needs these to
     * describe the video track.
     */
    public ByteBuffer csd0;
    public ByteBuffer csd1;

    @SuppressLint("NewApi")
    public VideoEncoder(int width, int height, int bitRate, String outputPath) throws IOException {
        frameInfos = new ArrayList<>();


        this.outputPath = outputPath;
        // Keeps everything before the first "files", e.g. /x/files/out.mp4 gives /x/, so the PCM
        // and raw files sit in the sibling cache directory; without "files", indexOf is -1 and
        // substring throws.
        String s = outputPath.substring(0, outputPath.indexOf("files"));
        pcmPath = new File(s + "cache/record.pcm").getAbsolutePath();
        videoPath = new StringBuffer(s).append("cache/").append(System.currentTimeMillis()).append(".264").toString();
        File videoFile = new File(videoPath);
        videoStream = new BufferedOutputStream(new FileOutputStream(videoFile));

        bufferInfo = new MediaCodec.BufferInfo();
        /// 1.创建encode
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Surface input: frames arrive through inputSurface instead of queued input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,  MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);  //关键帧间隔时间
        Log.d(TAG, "format: " + format);
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires this between configure and start.
        inputSurface = encoder.createInputSurface();
        encoder.start();
        /// 2.创建MediaMuxer
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Stays -1 until the encoder reports its output format, the first point where the track
        // can be added.
        trackIndex = -1;
        muxerStarted = false;
    }

    /**
     * With endOfStream false, returns at the first 10 ms poll with no output; with true, signals
     * end of input and keeps polling until the END_OF_STREAM buffer arrives.
     */
    @SuppressLint("NewApi")
    public void drainEncoder(boolean endOfStream) {
        Log.d(TAG, "drainEncoder(" + endOfStream + ")");
        if (endOfStream) {
            Log.d(TAG, "sending EOS to encoder");
            encoder.signalEndOfInputStream();
        }

        // Legacy array indexed by the status value; refreshed when the codec reports changed
        // buffers.
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                } else {
                    Log.d(TAG, "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                synchronized (lock) {
                    // A second format change would add a track to an already started muxer.
                    if (muxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat newFormat = encoder.getOutputFormat();
                    csd0 = newFormat.getByteBuffer("csd-0");
                    csd1 = newFormat.getByteBuffer("csd-1");

                    Log.d(TAG, "encoder output format changed: " + newFormat);
                    // now that we have the Magic Goodies, start the muxer
                    trackIndex = muxer.addTrack(newFormat);
                    if (trackIndex >= 0) {
                        muxer.start();
                        muxerStarted = true;
                    }
                }
            } else if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // Zero size makes the next check skip this buffer, so config data reaches
                    // neither the raw file nor frameInfos.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    // Frames drained before the muxer started are dropped entirely.
                    if (muxerStarted) {
                        SampleInfo sampleInfo = new SampleInfo();
                        sampleInfo.setFlags(bufferInfo.flags);
                        // The stored size is also the number of bytes copied into frame, read from
                        // the buffer's offset.
                        sampleInfo.setSize(bufferInfo.size);
                        sampleInfo.setTimestamp(bufferInfo.presentationTimeUs);
                        byte[] frame = new byte[sampleInfo.getSize()];
                        encodedData.position(bufferInfo.offset);
                        encodedData.get(frame);

                        try {
                            videoStream.write(frame);
                            // Listed only once its bytes are in the raw file, which is split by
                            // this list.
                            frameInfos.add(sampleInfo);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                        Log.d(TAG, "sent " + bufferInfo.size + " bytes to muxer, ts=" +
                                bufferInfo.presentationTimeUs);
                    }
                }

                // Returns the buffer to the codec, so all copying and writing must happen before
                // this.
                encoder.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w(TAG, "reached end of stream unexpectedly");
                    } else {
                        Log.d(TAG, "end of stream reached");
                    }
                    break;      // out of while
                }
            }
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }


    /**
     * Closing videoStream first flushes buffered bytes before RecordMuxer reads the raw file back.
     */
    @SuppressLint("NewApi")
    public void release(OnFrameAvailableCallback callback) {
        if (videoStream != null) {
            try {
                videoStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "releasing encoder objects");
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        // This muxer must be stopped and released before RecordMuxer.startMuxer deletes and
        // reopens the same outputPath.
        if (muxer != null) {
            muxer.stop();
            muxer.release();
            muxer = null;
        }
        // Shadows the field; start, mux, stop must run in this order because muxFiles uses the
        // codec and muxer that startMuxer creates, and stopMuxer reports the result to callback.
        RecordMuxer muxer = new RecordMuxer();
        muxer.startMuxer(outputPath, csd0, csd1);
        muxer.muxFiles(pcmPath, videoPath, frameInfos);
        muxer.stopMuxer(callback);
    }
}
