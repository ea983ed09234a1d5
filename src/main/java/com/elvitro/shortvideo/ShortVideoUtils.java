/*
 * Sets up the PLShortVideoEnv SDK and extracts the audio of an MP4 into a raw AAC stream with no
 * container. getAacFromMp4 walks the tracks with MediaExtractor. For each audio track it reads
 * every compressed sample, puts a 7-byte ADTS header from addADTStoPacket in front of it and
 * appends the result to the target file. getFreqIndex turns the track's sample rate into the 4-bit
 * index that the header needs, and the channel count goes in as the channel configuration.
 */
package com.elvitro.shortvideo;

import android.app.Application;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.qiniu.pili.droid.shortvideo.PLShortVideoEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 短视频工具
 */
public class ShortVideoUtils {
    private static String TAG = "ShortVideoUtils";

    public static void init(Application application) {
        PLShortVideoEnv.init(application.getApplicationContext());
    }

    /**
     * 为AAC添加ADTS头
     *
     * @param packet    含ADTS头的数据包
     * @param packetLen 数据包总长度
     * @param freqIdx   采样率索引
     * @param chanCfg   声道数
     */
    private static void addADTStoPacket(byte[] packet, int packetLen, int freqIdx, int chanCfg) {
        // fill in ADTS data
        packet[0] = (byte) 0xFF;
        // Bytes 0-1 hold the 12-bit 0xFFF sync word, then ID 1 (MPEG-2), layer 00 and
        // protection_absent 1, so no CRC follows and the header is exactly 7 bytes.
        packet[1] = (byte) 0xF9;
        // The profile field is the object type minus one, so 2-1 = 1 marks AAC LC. The 4-bit rate
        // index and the top bit of the 3-bit channel configuration follow. Example: freqIdx 4 and
        // chanCfg 2 give 64 + 16 + 0 = 80.
        packet[2] = (byte) (((2 - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        // The 13-bit frame length counts header plus payload and spans bytes 3-5. Example: a
        // 378-byte frame with 2 channels gives 128 + (378 >> 11 = 0) = 128.
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        // Length bits 10-3, e.g. 378 >> 3 = 47.
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        // The low three length bits (378 & 7 = 2, so 64), then the top five bits of the 0x7FF
        // buffer-fullness value.
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1f);
        // The last six fullness bits are set, and 00 in the block count means one AAC frame per
        // ADTS frame.
        packet[6] = (byte) 0xFC;
    }

    /**
     * 从mp4中提取aac
     *
     * @param sourceMP4Path mp4路径
     * @param targetAacPath aac输出路径
     */
    public static void getAacFromMp4(String sourceMP4Path, String targetAacPath) {
        File sourceMP4File = new File(sourceMP4Path);
        // Returns without creating the target when the source is missing or is a directory.
        if (!sourceMP4File.exists() || !sourceMP4File.isFile()) {
            Log.e(TAG, "the sourceMP4Path:" + sourceMP4Path + " not exists or is not file");
            return;
        }
        long startSplitTime = System.currentTimeMillis();
        File targetAacFile = new File(targetAacPath);
        try {
            // The target is recreated empty because the stream below opens in append mode. A
            // failure here is only printed, and extraction still goes ahead.
            if (targetAacFile.exists()) {
                targetAacFile.delete();
            }
            targetAacFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        MediaExtractor mediaExtractor = null;
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(sourceMP4Path);
            System.out.println("==========getTrackCount()===================" + mediaExtractor.getTrackCount());
            // Every track whose MIME starts with audio is selected and drained into the same file;
            // other tracks are skipped.
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                if (mediaFormat.getString(MediaFormat.KEY_MIME).startsWith("audio")) {
                    mediaExtractor.selectTrack(i);

                    System.out.println("====audio=====KEY_MIME========="
                            + mediaFormat.getString(MediaFormat.KEY_MIME));
                    System.out.println("====audio=====KEY_CHANNEL_COUNT======="
                            + mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                    System.out.println("====audio=====KEY_SAMPLE_RATE==========="
                            + mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                    System.out.println("====audio=====KEY_DURATION==========="
                            + mediaFormat.getLong(MediaFormat.KEY_DURATION));

                    System.out.println("====audio=====getSampleFlags==========="
                            + mediaExtractor.getSampleFlags());
                    System.out.println("====audio=====getSampleTime==========="
                            + mediaExtractor.getSampleTime());
                    System.out.println("====audio=====getSampleTrackIndex==========="
                            + mediaExtractor.getSampleTrackIndex());

                    int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    int freqIndex = getFreqIndex(mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                    int packetSize = 7;
                    // Each sample is read into this 100 KiB buffer at offset 0 and copied out
                    // before the next read.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(1024 * 100);
                    byte[] audioData = null;
                    FileOutputStream fileOutputStream = null;
                    //带adts头的aac数据
                    byte[] rawAACData = null;
                    try {
                        fileOutputStream = new FileOutputStream(targetAacFile, true);
                        int sampleSizeIndex = -1;
                        // readSampleData returns -1 once no samples remain, which ends the loop.
                        while ((sampleSizeIndex = mediaExtractor.readSampleData(byteBuffer, 0)) >= 0) {
                            audioData = new byte[sampleSizeIndex];
                            byteBuffer.get(audioData);
                            // Frame = 7 header bytes + payload, e.g. a 371-byte sample becomes 378
                            // bytes, and that total goes into the header's length field.
                            rawAACData = new byte[audioData.length + packetSize];
                            //添加ADTS头
                            addADTStoPacket(rawAACData, rawAACData.length, freqIndex, channelCount);
                            System.arraycopy(audioData, 0, rawAACData, packetSize, audioData.length);
                            fileOutputStream.write(rawAACData);
                            // clear resets the buffer for the next read at offset 0, and advance
                            // moves the extractor to the next sample.
                            byteBuffer.clear();
                            mediaExtractor.advance();
                        }
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Closed on a failed read or write too.
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "split aac failed", e);
        } finally {
            if (mediaExtractor != null) {
                mediaExtractor.release();
            }
        }
        long endSplitTime = System.currentTimeMillis();
        Log.e(TAG, "getAacFromMp4 end, spend time " + (endSplitTime - startSplitTime) + " ms");
    }

    /**
     * 通过sampleRate判断出freqIndex
     *
     * @param sampleRate 采样率
     * @return int freqIndex
     */
    private static int getFreqIndex(int sampleRate) {
        // Picks the largest listed rate that is not above the input, so exact rates get their own
        // entry and 45000 gets 4, the same as 44100.
        if (sampleRate >= 96000) {
            return 0;
        } else if (sampleRate >= 88200) {
            return 1;
        } else if (sampleRate >= 64000) {
            return 2;
        } else if (sampleRate >= 48000) {
            return 3;
        } else if (sampleRate >= 44100) {
            return 4;
        } else if (sampleRate >= 32000) {
            return 5;
        } else if (sampleRate >= 24000) {
            return 6;
        } else if (sampleRate >= 22050) {
            return 7;
        } else if (sampleRate >= 16000) {
            return 8;
        } else if (sampleRate >= 12000) {
            return 9;
        } else if (sampleRate >= 11025) {
            return 10;
        } else if (sampleRate >= 8000) {
            return 11;
        } else if (sampleRate >= 7350) {
            return 12;
        } else {
            // Rates below 7350, including zero and negatives, are logged and get 15, which lies
            // outside the listed rates.
            Log.e(TAG, "the samplerate is escape value,the value is " + sampleRate);
            return 15;
        }
    }

}
