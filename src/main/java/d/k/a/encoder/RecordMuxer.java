/*
 * Builds an MP4 from a raw PCM file and a raw H.264 file. startMuxer opens the muxer, adds a video
 * track from the saved csd buffers and starts an AAC encoder. muxFiles encodes the PCM in chunks,
 * starts the muxer once the encoder's output format adds the audio track, then writes every
 * recorded video frame. stopMuxer sends end of stream, drains, releases and reports succeeded to
 * the callback. The calls must come in that order because bufferInfo, audioTimeUs and muxerStarted
 * carry state from one to the next.
 */
package d.k.a.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.video.capture.OnFrameAvailableCallback;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class RecordMuxer {
    private static final String TAG = "unity VideoEncoderCore";
    private static final String MIME = "audio/mp4a-latm";
    /**
     * Bytes read per PCM chunk and also the encoder's max input size, so one chunk always fits one
     * input buffer.
     */
    private static final int PCM_SIZE = 5120;
    private static final int ACC_PROFILE = 2;
    private static final int AUDIO_BITRATE = 32000;
    private static final int AUDIO_CHANNEL = 1;
    private static final int AUDIO_SAMPLERATE = 32000;
    private static final int TYPE_PCM = 2;
    /**
     * Length of pcmBuffer; reads never fill more than PCM_SIZE of it.
     */
    private static final int FILE_SIZE = 2097152;
    /**
     * Zero timeout makes output polls return at once instead of waiting.
     */
    private static final int TIMEOUT_US = 0;
    public MediaMuxer muxer;
    public int videoTrack;
    public int audioTrack;
    public MediaCodec audioEncoder;
    public MediaCodec.BufferInfo bufferInfo;
    public int pcmBytesWritten;
    public byte[] pcmBuffer;
    public long audioTimeUs;
    public boolean muxerStarted;

    public long startTimeMs;
    public long endTimeMs;
    /**
     * Cleared by any exception caught in startMuxer or muxFiles and passed to the callback in
     * stopMuxer.
     */
    public boolean succeeded = true;

    /**
     * Uses the per-index getter on API 21 and later, and the legacy buffer array before that.
     */
    public final ByteBuffer getOutputBuffer(MediaCodec codec, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return codec.getOutputBuffer(index);
        else
            return codec.getOutputBuffers()[index];

    }

    public final ByteBuffer getInputBuffer(MediaCodec codec, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return codec.getInputBuffer(index);
        else
            return codec.getInputBuffers()[index];
    }

    /**
     * Audio is muxed first, then video; the muxer starts only on the audio format change, so the
     * video writes depend on that having happened.
     */
    public void muxFiles(String audioPath, String videoPath, List<SampleInfo> frameInfos)   {

        try {
            Log.d(TAG, "Input Audio: " + audioPath);
            Log.d(TAG, "Input Video: " + videoPath);

            File audio = new File(audioPath);
            File video = new File(videoPath);
            FileInputStream pcmStream = new FileInputStream(audio);
            FileInputStream videoStream = new FileInputStream(video);

            int length = 0;
            int trackIndex = 0;
            // Each read returns at most PCM_SIZE bytes, and -1 at end of file ends the loop.
            while ((length = pcmStream.read(pcmBuffer, 0, PCM_SIZE)) != -1) {
                pcmBytesWritten += length;
                // A timeout of -1 waits without limit for a free input buffer.
                int inputBufferIndex = audioEncoder.dequeueInputBuffer(-1);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = getInputBuffer(audioEncoder,inputBufferIndex);
                    inputBuffer.put(pcmBuffer, 0, length);
                    audioEncoder.queueInputBuffer(inputBufferIndex, 0, length, audioTimeUs,0);
                    // Gives the timestamp of the next chunk from the total bytes, at 2 bytes per
                    // sample, 32000 Hz mono. After one 5120-byte chunk this is
                    // 5120*1000000/2/32000 = 80000 us, so the first chunk is queued at 0 and the
                    // second at 80 ms.
                    audioTimeUs = pcmBytesWritten / AUDIO_CHANNEL * 1000000L / TYPE_PCM / AUDIO_SAMPLERATE;
                    Log.d(TAG, "[" + (trackIndex++) + "]: " + "mAudioTime=" + (audioTimeUs / 1000));
                }
                int outputBufferIndex = 0;
                // Drains all ready output: -1 is INFO_TRY_AGAIN_LATER, and other negative codes
                // just loop again.
                while (outputBufferIndex != -1) {
                    outputBufferIndex = audioEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                    if (outputBufferIndex >= 0) {
                        ByteBuffer outBuffer = getOutputBuffer(audioEncoder,outputBufferIndex);
                        // Narrows the buffer to the valid bytes before the muxer reads it.
                        outBuffer.position(bufferInfo.offset);
                        outBuffer.limit(bufferInfo.offset + bufferInfo.size);

                        if (muxerStarted) {
                            muxer.writeSampleData(audioTrack, outBuffer, bufferInfo);
                        }
                        audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = audioEncoder.getOutputFormat();
                        // The video track was added in startMuxer, so both tracks exist before
                        // start, as MediaMuxer requires.
                        audioTrack = muxer.addTrack(newFormat);
                        muxer.start();
                        muxerStarted = true;
                    }
                }
            }
            // Reads the raw file back one frame at a time using the sizes recorded while encoding.
            for (int i = 0; i != frameInfos.size(); i++) {
                SampleInfo sampleInfo = frameInfos.get(i);
                byte[] data = new byte[sampleInfo.getSize()];
                int read = videoStream.read(data);
                if (read == -1) {
                    break;
                }

                bufferInfo.offset = 0;
                bufferInfo.size = sampleInfo.getSize();
                bufferInfo.presentationTimeUs = sampleInfo.getTimestamp();
                bufferInfo.flags = sampleInfo.getFlags();
                // Flags are carried over, so key frames stay marked in the MP4.
                muxer.writeSampleData(videoTrack, ByteBuffer.wrap(data, 0, data.length), bufferInfo);

            }
            pcmStream.close();
            videoStream.close();
            // Only the raw video file is deleted; the PCM file is left in place.
            video.delete();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "muxerRun: " + e.getMessage());
            succeeded = false;
        }
    }

    public void startMuxer(String outputPath,ByteBuffer csd0,ByteBuffer csd1) {
        // 录制时长监测
        startTimeMs = System.currentTimeMillis();

        // 重置数据
        succeeded = true;
        audioTrack=-1;
        pcmBytesWritten = 0;
        audioTimeUs = 0;
        muxerStarted = false;
        pcmBuffer = new byte[FILE_SIZE];
        bufferInfo = new MediaCodec.BufferInfo();

        // 保证文件不存在
        File file = new File(outputPath);
        if (file.exists()) {
            file.delete();
        }
        // 创建 MediaMuxer、音频编码器
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The video track is fixed at 1280x720 with the encoder's csd, and is added now so it
            // exists before the muxer starts.
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
            mediaFormat.setByteBuffer("csd-0", csd0);
            mediaFormat.setByteBuffer("csd-1", csd1);
            mediaFormat.setInteger(MediaFormat.KEY_CAPTURE_RATE, 30);
            videoTrack = muxer.addTrack(mediaFormat);

            // Mono AAC at 32000 Hz, matching the byte-to-time formula in muxFiles.
            MediaFormat audioFormat = MediaFormat.createAudioFormat(MIME, AUDIO_SAMPLERATE, AUDIO_CHANNEL);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, ACC_PROFILE);
            audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, AUDIO_SAMPLERATE);
            audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, AUDIO_CHANNEL);
            audioFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, TYPE_PCM);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
            audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, PCM_SIZE);
            audioEncoder = MediaCodec.createEncoderByType(MIME);
            audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "muxerStart: " + e.getMessage());
            succeeded = false;
        }
    }

    /**
     * The end-of-stream work runs only if the muxer started; release, timing and the callback
     * always run.
     */
    public void stopMuxer(OnFrameAvailableCallback callback) {
        if (muxerStarted) {
            // 录制完成后将缓冲区内的所有数据清空然后通知MediaCodec停止工作
            bufferInfo.offset = 0;
            bufferInfo.size = 0;
            // Adds 1000*1000/30 = 33333 us; the EOS input below takes only the flags from
            // bufferInfo and uses audioTimeUs as its timestamp.
            bufferInfo.presentationTimeUs += 1000 * 1000 / 30;
            bufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            // 0xFFFFFFFF is -1 as an int, so this waits without limit.
            int inputBufferIndex = audioEncoder.dequeueInputBuffer(0xFFFFFFFF);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = getInputBuffer(audioEncoder,inputBufferIndex);
                inputBuffer.clear();
                // Zero-length input flagged END_OF_STREAM tells the encoder that no more PCM will
                // come.
                audioEncoder.queueInputBuffer(inputBufferIndex, 0, 0, audioTimeUs, bufferInfo.flags);
            }
            int outputBufferIndex = 0;
            // The encoder may still be working on the last chunks: wait for its output until the
            // buffer flagged END_OF_STREAM, instead of stopping at the first empty poll.
            boolean ended = false;
            while (!ended) {
                outputBufferIndex = audioEncoder.dequeueOutputBuffer(bufferInfo, 10000);
                if (outputBufferIndex >= 0) {
                    ByteBuffer outBuffer = getOutputBuffer(audioEncoder,outputBufferIndex);
                    outBuffer.position(bufferInfo.offset);
                    outBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    if (bufferInfo.size != 0) {
                        muxer.writeSampleData(audioTrack, outBuffer, bufferInfo);
                    }
                    ended = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
                }
            }
            // stop is only valid after start, which is why it sits inside this check.
            muxer.stop();
        }
        // The muxer is missing when startMuxer could not create it.
        if (muxer != null) {
            muxer.release();
        }
        muxer = null;
        if (audioEncoder != null) {
            audioEncoder.release();
            audioEncoder = null;
        }
        endTimeMs = System.currentTimeMillis();
        long useTimeMs = endTimeMs - startTimeMs;
        callback.onRecordFinish(succeeded);
        Log.e(TAG, "useTime: " + useTimeMs+succeeded);

    }
}
