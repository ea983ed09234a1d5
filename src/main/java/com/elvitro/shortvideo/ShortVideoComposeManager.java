/*
 * Turns a main video and a list of timed insert clips into one video through two asynchronous
 * stages chained by SDK callbacks: compose() fills the time between inserts with slices of the
 * main video, composeTmpVideo() concatenates every range into a temporary file, and its success
 * callback runs composeFinalVideo(), which lays the main video's extracted audio over that file.
 * One ComposeVideoModel carries paths, durations, timing and the last reported progress through
 * both stages. Progress runs 0–50 in the first stage and 50–100 in the second.
 * composeVideo(String) builds the model from JSON and enters at compose().
 */
package com.elvitro.shortvideo;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.elvitro.shortvideo.inter.ComposeProgressListener;
import com.elvitro.shortvideo.model.ComposeVideoModel;
import com.elvitro.shortvideo.model.VideoFragmentModel;
import com.qiniu.pili.droid.shortvideo.PLMediaFile;
import com.qiniu.pili.droid.shortvideo.PLShortVideoComposer;
import com.qiniu.pili.droid.shortvideo.PLShortVideoEditor;
import com.qiniu.pili.droid.shortvideo.PLVideoEditSetting;
import com.qiniu.pili.droid.shortvideo.PLVideoEncodeSetting;
import com.qiniu.pili.droid.shortvideo.PLVideoRange;
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频合成分两步：
 * 1、使用PLShortVideoComposer 把主视频片段和插入片段拼接成临时视频；
 * 2、使用PLShortVideoEditor 把从主视频中提取的音频混入临时视频，输出最终视频。
 */

public class ShortVideoComposeManager {
    private static String TAG = "ShortVideoComposeManager";
    private Context context;
    /**
     * Public and may be null; each notification below checks it first, so a null listener means
     * the compose runs unobserved.
     */
    public ComposeProgressListener composeProgressListener;

    public ShortVideoComposeManager(Context context, ComposeProgressListener progressListener){
        this.context = context;
        this.composeProgressListener = progressListener;
    }

    /**
     * Forwards progress only when it differs from the value last stored in the model, e.g.
     * first-stage reports of 0.402 and 0.409 both map to 20, so the second is dropped.
     */
    private void callback(int progress , ComposeVideoModel composeVideoModel){
        if (composeProgressListener != null && composeVideoModel.composeProgress != progress){
            composeVideoModel.composeProgress = progress;
            composeProgressListener.onComposeProgress(progress);
        }
    }

    private void composeFinalVideo(ComposeVideoModel composeVideoModel){
        // Both outputs are named by the current millisecond in the external cache dir; their
        // differing extensions keep them apart even when both calls land in the same millisecond.
        String aacAudio = context.getExternalCacheDir().getAbsolutePath()+"/"+System.currentTimeMillis()+".mp3";
        composeVideoModel.finalComposeVideoPath = context.getExternalCacheDir().getAbsolutePath()+"/"+System.currentTimeMillis()+".mp4";

        composeVideoModel.aacFileTmpPath = aacAudio;

        // save() below mixes from aacFileTmpPath, so this call has to leave the main video's audio
        // there first; anything it throws is outside the try below and never reaches
        // onComposeFailed.
        ShortVideoUtils.getAacFromMp4(composeVideoModel.mainVideoPath,composeVideoModel.aacFileTmpPath );

        // 创建一个短视频编辑设置对象
        PLVideoEditSetting setting = new PLVideoEditSetting();
        // 设置需要编辑的视频源
        setting.setSourceFilepath(composeVideoModel.composeVideoTmpPath);
        // 设置编辑完成后的视频数据存放的路径
        setting.setDestFilepath(composeVideoModel.finalComposeVideoPath);
        setting.setGifPreviewEnabled(false);
        // 创建一个短视频编辑对象
        PLShortVideoEditor shortVideoEditor = new PLShortVideoEditor(new GLSurfaceView(context.getApplicationContext()));
        // 设置编辑所需的资源参数设置对象
        shortVideoEditor.setVideoEditSetting(setting);
        // 设置视频编辑保存的监听器
        shortVideoEditor.setVideoSaveListener(new PLVideoSaveListener() {
            @Override
            public void onSaveVideoSuccess(String finalVideoPath) {
                Log.e(TAG,"onSaveVideoSuccess =="+(System.currentTimeMillis() - composeVideoModel.programStartTime));
                composeVideoModel.programEndTime = System.currentTimeMillis();
                // The temporary audio and concatenated files are removed only on this path;
                // failure and cancel leave them on disk.
                deleteTmpFile(composeVideoModel);
                if (composeProgressListener != null) {
                    composeProgressListener.onComposeSuccess(composeVideoModel.finalComposeVideoPath);
                }
            }

            @Override
            public void onSaveVideoFailed(int errorCode) {
                Log.e(TAG,"onSaveVideoFailed =="+errorCode+"       "+(System.currentTimeMillis() - composeVideoModel.programStartTime));
                if (composeProgressListener != null){
                    composeProgressListener.onComposeFailed("合成视频失败：errcode:"+errorCode);
                }
            }

            @Override
            public void onSaveVideoCanceled() {
                Log.e(TAG,"onSaveVideoCanceled ==");
                if (composeProgressListener != null){
                    composeProgressListener.onComposeFailed("取消合成视频");
                }
            }

            @Override
            public void onProgressUpdate(float percentage) {
                // Second stage maps 0..1 onto 50..100, e.g. 0.5 gives 75, continuing where the
                // first stage stopped.
                callback(50+ (int)(percentage*50),composeVideoModel);
            }

        });
        // 设置将另外一条音频与视频原音进行混音
        try {
            shortVideoEditor.setAudioMixFile(composeVideoModel.aacFileTmpPath);
            shortVideoEditor.setAudioMixVolume(0.0f, 1.0f);//视频原音静音，只保留混入的主视频音频
            // The range end is the millisecond duration scaled by 1000, e.g. 60000 becomes
            // 60000000.
            shortVideoEditor.setAudioMixFileRange(0, composeVideoModel.mainVideoDuration * 1000);

            //开始视频保存操作
            shortVideoEditor.save();

        } catch (Throwable e) {
            // Covers setting up the mix and starting save(); a throw here reports failure and
            // leaves the temp files behind.
            Log.e(TAG, "final compose video failed, the exception is : ", e);
            if (composeProgressListener != null){
                composeProgressListener.onComposeFailed("合成视频失败：" + e);
            }
        }
    }

    private void composeTmpVideo(final ComposeVideoModel composeVideoModel){
        final long startTime = System.currentTimeMillis();
        // 创建一个短视频编辑导出合成对象
        PLShortVideoComposer mShortVideoComposer = new PLShortVideoComposer(context);
        // 创建一个需要合成的视频列表
        List<PLVideoRange> ranges = new ArrayList<>();
        // Main slices cut their own start..end from the main video; insert clips play from 0 for
        // end minus start, e.g. an insert at 10000..13000 becomes range 0..3000 of its clip.
        for (VideoFragmentModel model : composeVideoModel.fragmentModelList) {
            PLVideoRange range = new PLVideoRange(model.videoPath);
            if (model.isMainFragment){
                range.setStartTime(model.startTime);
                range.setEndTime(model.endTime);
            }else{
                range.setStartTime(0);
                range.setEndTime(model.endTime - model.startTime);
            }
            ranges.add(range);
        }

        // The concatenated temp file goes under the first external files directory, while the
        // extracted audio and final output go to the external cache dir.
        String cacheDir = ContextCompat.getExternalFilesDirs(context,"")[0].getAbsolutePath();
        composeVideoModel.composeVideoTmpPath = cacheDir+ "/"+ System.currentTimeMillis()+"composeTmp.mp4";
        // 创建视频编码保存的设置项
        PLVideoEncodeSetting setting = new PLVideoEncodeSetting(context);
        setting.setPreferredEncodingSize(1280, 720);//设置编码分辨率
        // 开始将视频列表进行合成并开始导出

        mShortVideoComposer.composeVideoRanges(ranges, composeVideoModel.composeVideoTmpPath,//导出的视频地址
                setting, new PLVideoSaveListener() {
            @Override
            public void onSaveVideoSuccess(String savePath) {
                //合成成功会走这个回调函数
                Log.e(TAG,"success spend time : " + (System.currentTimeMillis() - startTime)+" ms");
                // The second stage starts only from here, so it never runs after a failed or
                // cancelled concatenation.
                composeFinalVideo(composeVideoModel);
            }
            @Override
            public void onSaveVideoFailed(int i) {
                Log.e(TAG, "onSaveVideoFailed " + i);
                if (composeProgressListener != null){
                    composeProgressListener.onComposeFailed("视频拼接失败：errcode:"+i);
                }
            }
            @Override
            public void onSaveVideoCanceled() {
                Log.e(TAG, "onSaveVideoCanceled ");
                if (composeProgressListener != null){
                    composeProgressListener.onComposeFailed("视频拼接取消");
                }
            }
            @Override
            public void onProgressUpdate(float percentage) {
                // First stage reports 0..50, e.g. 0.6 gives 30.
                callback((int)(percentage*50),composeVideoModel);
            }
        });

    }


    /**
     * Deletes only an existing regular file; the result of delete() is ignored, so a file that
     * cannot be removed stays without any report.
     */
    private void deleteFile(String path){
        File file = new File(path);
        if (file.exists() && file.isFile()){
            file.delete();
        }
    }

    private void deleteTmpFile(ComposeVideoModel composeVideoModel){
        deleteFile(composeVideoModel.aacFileTmpPath);
        deleteFile(composeVideoModel.composeVideoTmpPath);
    }

    /**
     * Interleaves the inserts with main-video slices, e.g. a 60000 ms main video with inserts at
     * 10000..13000 and 20000..25000 becomes main 0..10000, insert, main 13000..20000, insert, main
     * 25000..60000; the main footage under each insert window is left out.
     */
    public void compose(ComposeVideoModel composeVideoModel){

        List<VideoFragmentModel> mainFragmentList = new ArrayList<VideoFragmentModel>();
        //这里首先补齐插入段之前主视频的部分，先添加主视频，再添加插入段视频
        for (int i = 0; i < composeVideoModel.fragmentModelList.size(); i++) {

            if (i == 0) {
                // A leading main slice is added only when the first insert does not start at 0.
                if (composeVideoModel.fragmentModelList.get(i).startTime != 0) {
                    VideoFragmentModel fragmentModel = new VideoFragmentModel();
                    fragmentModel.startTime = 0;
                    fragmentModel.endTime = composeVideoModel.fragmentModelList.get(i).startTime;
                    fragmentModel.videoPath = composeVideoModel.mainVideoPath;
                    fragmentModel.isMainFragment = true;
                    mainFragmentList.add(fragmentModel);
                }

                mainFragmentList.add(composeVideoModel.fragmentModelList.get(i));

            } else {
                VideoFragmentModel fragmentModel = new VideoFragmentModel();
                // Each gap runs from the previous insert's end to this insert's start, which
                // relies on the list being in time order.
                fragmentModel.startTime = composeVideoModel.fragmentModelList.get(i - 1).endTime;
                fragmentModel.endTime = composeVideoModel.fragmentModelList.get(i).startTime;
                fragmentModel.videoPath = composeVideoModel.mainVideoPath;
                fragmentModel.isMainFragment = true;
                mainFragmentList.add(fragmentModel);

                mainFragmentList.add(composeVideoModel.fragmentModelList.get(i));
            }
        }
        //再添加最后一个插入段之后主视频剩余的部分
        if (composeVideoModel.mainVideoDuration > composeVideoModel.fragmentModelList.get(composeVideoModel.fragmentModelList.size() - 1).endTime) {
            VideoFragmentModel fragmentModel = new VideoFragmentModel();
            fragmentModel.startTime = composeVideoModel.fragmentModelList.get(composeVideoModel.fragmentModelList.size() - 1).endTime;
            fragmentModel.endTime = composeVideoModel.mainVideoDuration;
            fragmentModel.videoPath = composeVideoModel.mainVideoPath;
            fragmentModel.isMainFragment = true;
            mainFragmentList.add(fragmentModel);
        }


        // Replaces the caller's list in the model, so running compose again on the same model
        // would interleave over the already expanded list.
        composeVideoModel.fragmentModelList = mainFragmentList;//主视频的部分和插入段已按时间顺序排好

        composeTmpVideo(composeVideoModel);
    }


    /**
     * json格式：
     * {
     * "videoPathArr": [
     * {
     * "videoPath": "/storage/emulated/0/1.mp4",//主视频，在第一个位置
     * "startTime": 0,
     * "endTime": 8
     * },
     * {
     * "videoPath": "/storage/emulated/0/Movies/composeVideo.mp4",
     * "startTime": 100,
     * "endTime": 5200.43
     * },
     * {
     * "videoPath": "/storage/emulated/0/Movies/composeVideo.mp4",
     * "startTime": 5200.43,
     * "endTime": 7000
     * },
     * {
     * "videoPath": "/storage/emulated/0/Movies/composeVideo.mp4",
     * "startTime": 7000,
     * "endTime": 9000
     * },
     * {
     * "videoPath": "/storage/emulated/0/Movies/composeVideo.mp4",
     * "startTime": 8340.435,
     * "endTime": 10600
     * }
     * ]
     * }
     *
     */
    public void composeVideo(String json){
        ComposeVideoModel composeModel = new ComposeVideoModel();
        composeModel.fragmentModelList = new ArrayList<VideoFragmentModel>();
        try {
            JSONObject object = new JSONObject(json);
            JSONArray jsonArray = object.getJSONArray("videoPathArr");
            // With an empty array, or one holding only the main entry, compose runs on an empty
            // list and throws IndexOutOfBoundsException: there is nothing to insert, and the
            // listener hears that the compose failed.
            if (jsonArray.length() != 0){
                //第一个是主视频
                composeModel.mainVideoPath = jsonArray.getJSONObject(0).getString("videoPath");
                // Only the main entry's videoPath is read; its startTime and endTime are ignored,
                // and the main duration comes from probing the file.
                composeModel.mainVideoDuration = new PLMediaFile(composeModel.mainVideoPath).getDurationMs();

                for (int i = 0; i < jsonArray.length(); i++) {
                    if (i != 0){
                        String videoPath = jsonArray.getJSONObject(i).getString("videoPath");
                        long start = (long) jsonArray.getJSONObject(i).getDouble("startTime");
                        // JSON times are milliseconds truncated by the long cast, e.g. 5200.43
                        // becomes 5200; endTime is never read, so end is start plus the clip's
                        // probed length, e.g. startTime 100 with a 5000 ms clip gives 100..5100.
                        long end = (long) jsonArray.getJSONObject(i).getDouble("startTime") + new PLMediaFile(videoPath).getDurationMs();
                        VideoFragmentModel fragmentModel = new VideoFragmentModel(start,end,0, videoPath, false);
                        composeModel.fragmentModelList.add(fragmentModel);
                    }
                }
            }
            // Set after parsing and the duration probes, so the elapsed times logged at the end
            // leave that work out.
            composeModel.programStartTime = System.currentTimeMillis();
            compose(composeModel);
        } catch (JSONException | IndexOutOfBoundsException e) {
            // Malformed JSON, missing keys and a request with no clips end here.
            e.printStackTrace();
            // A missing key makes getJSONObject, getString or getDouble throw JSONException, which
            // lands here as a failure report.
            if (composeProgressListener != null){
                composeProgressListener.onComposeFailed("合成视频失败：" + e);
            }
        }
    }
}
