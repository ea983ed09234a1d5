/*
 * Hard-codes a compose request for a manual run: a main video and four clips from external
 * storage, placed at 10, 20, 30 and 40 seconds into the main video, handed to
 * ShortVideoComposeManager with a listener that logs progress and the output path.
 */
package com.elvitro.shortvideo;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.elvitro.shortvideo.inter.ComposeProgressListener;
import com.elvitro.shortvideo.model.ComposeVideoModel;
import com.elvitro.shortvideo.model.VideoFragmentModel;
import com.qiniu.pili.droid.shortvideo.PLMediaFile;

import java.util.ArrayList;

public class ComposeTest {

    public void composeVideo(final Context context){

        String musicPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Movies/";

        //这里指定主视频
        String mainPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/1.mp4";

        String path1 = musicPath+"11.mp4";
        // End is the placement time plus the clip's own length in milliseconds, so a 3000 ms clip
        // gives 13000; compose then resumes the main video at 13000, so the clip takes the place
        // of that stretch of main footage instead of pausing it.
        long endTime1 = new PLMediaFile(path1).getDurationMs() + 10000;

        String path2 = musicPath+"12.mp4";
        long endTime2 = new PLMediaFile(path2).getDurationMs() + 20000;

        String path3 = musicPath+"13.mp4";
        long endTime3 = new PLMediaFile(path3).getDurationMs() + 30000;

        String path4 = musicPath+"14.mp4";
        long endTime4 = new PLMediaFile(path4).getDurationMs() + 40000;

        // Built with the same argument pattern composeVideo(String) uses for clips read from JSON;
        // the list is kept in time order because compose fills the gaps between consecutive
        // entries.
        VideoFragmentModel fragmentModel = new VideoFragmentModel(10000,endTime1,0, path1, false);
        VideoFragmentModel fragmentModel2 = new VideoFragmentModel(20000,endTime2,0, path2, false);
        VideoFragmentModel fragmentModel3 = new VideoFragmentModel(30000,endTime3,0, path3, false);
        VideoFragmentModel fragmentModel4 = new VideoFragmentModel(40000,endTime4,0, path4, false);

        ComposeVideoModel composeModel = new ComposeVideoModel();
        composeModel.programStartTime = System.currentTimeMillis();
        composeModel.fragmentModelList = new ArrayList<VideoFragmentModel>();
        composeModel.fragmentModelList.add(fragmentModel);
        composeModel.fragmentModelList.add(fragmentModel2);
        composeModel.fragmentModelList.add(fragmentModel3);
        composeModel.fragmentModelList.add(fragmentModel4);
        composeModel.mainVideoPath = mainPath;
        // In milliseconds; compose uses it to add the main-video tail after the last clip, and the
        // final stage uses it for the audio mix range.
        composeModel.mainVideoDuration = new PLMediaFile(mainPath).getDurationMs();

        ComposeProgressListener progressListener = new ComposeProgressListener() {
            @Override
            public void onComposeProgress(int progress) {
                Log.e("TAG","progress --- "+progress);
            }

            @Override
            public void onComposeSuccess(String outputPath) {
                Log.e("TAG","progress onComposeSuccess --- "+outputPath);
            }

            @Override
            public void onComposeFailed(String reason) {

            }
        };
        ShortVideoComposeManager composeManager = new ShortVideoComposeManager(context.getApplicationContext(),progressListener);
        // Progress and the result arrive later through the listener, from the SDK's save
        // callbacks.
        composeManager.compose(composeModel);
    }
}
