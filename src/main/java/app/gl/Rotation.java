/*
 * Lists the four orientations in clockwise 90-degree steps.
 */
package app.gl;

public enum Rotation {
    NORMAL,//正常状态下没有旋转
    ROTATION_90,//顺时针旋转90度
    ROTATION_180,//旋转180度
    ROTATION_270,//顺时针旋转270度
}
