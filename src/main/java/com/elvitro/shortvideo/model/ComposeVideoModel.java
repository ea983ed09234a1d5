package com.elvitro.shortvideo.model;

import java.util.List;

/**
 * One compose job: the main video, the fragments in timeline order, the progress last reported
 * and the files it makes (times in milliseconds).
 */
public class ComposeVideoModel {
    public List<VideoFragmentModel> fragmentModelList;
    public String mainVideoPath;
    public long mainVideoDuration;
    public int composeProgress;
    public String finalComposeVideoPath;
    public String aacFileTmpPath;
    public String composeVideoTmpPath;
    public long programStartTime;
    public long programEndTime;
}
