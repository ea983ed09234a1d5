/*
 * Renders camera frames into an offscreen texture and feeds that texture to video recorders. start
 * builds the GL objects in order (shader sources, external OES texture, program and its locations,
 * vertex buffers, framebuffer), then opens the camera and wraps the OES texture in a
 * SurfaceTexture that reports to this object. Each new frame reaches onFrameAvailable, which runs
 * drawFrame to copy the frame with a full-screen quad and then handleRecordingState. The public
 * recording methods only set recordingActive and recordingState, and the next drawn frame acts on
 * them.
 */
package app.camera.preview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;
import android.view.OrientationEventListener;

import app.camera.preview.recorder.VideoRecorder;

import com.video.capture.IVideoProcess;
import com.video.capture.OnFrameAvailableCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Stack;

/**
 * 相机预览渲染器
 */
@SuppressLint("NewApi")
public final class PreviewRenderer implements SurfaceTexture.OnFrameAvailableListener {

    public static PreviewRenderer instance;

    /**
     * Float counts: 4 vertices of 3 position floats and 4 vertices of 2 uv floats; at 4 bytes per
     * float they give 48 and 32 byte buffers.
     */
    private static final int VERT_BUFFER_SIZE = 12;
    private static final int UV_BUFFER_SIZE = 8;
    private static final int OES_TEXTURE = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    private static final int OES_REQUIRED_TEXTURE_IMAGE_UNITS = GLES11Ext.GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES;

    /**
     * Recording states that handleRecordingState reads together with recordingActive.
     */
    private static final int NO_RECORD = 0;
    private static final int RECORDING = 1;
    private static final int RECORDING_BAK = 2;
    private static final int RECORDING_PAUSED = 3;
    private static final int RECORDING_REQUEST_END = 4;
    private static final int RECORDING_ERROR = 5;

    public int program;
    public int positionAttrib;
    public int uvAttrib;
    public int matrixUniform;
    public String vertexShaderSource;
    public String fragmentShaderSource;
    public int fragmentShader;
    public int vertexShader;
    /**
     * Vertex array object and its two buffers (positions first, then uvs), created only when
     * useVao is set.
     */
    public int vao;
    public int[] vbos = new int[2];
    public int linkedProgram;
    /**
     * start sets this to true, so drawFrame draws through the VAO. When it is false, drawFrame
     * passes the client-side FloatBuffers on every frame.
     */
    public boolean useVao;
    public FloatBuffer vertexBuffer;
    public FloatBuffer uvBuffer;

    public FloatBuffer transformBuffer;
    public float[] transformMatrix = null;
    public int textureId;
    public SurfaceTexture surfaceTexture;

    public CameraController cameraController;

    /**
     * start reads these for the framebuffer, and each new recorder reads them again, so a change
     * after start affects recordings but not the framebuffer.
     */
    public int previewWidth = 720;
    public int previewHeight = 1280;

    public IVideoProcess videoProcess;
    public Activity activity;
    public int lastOrientation = -1;
    /**
     * Camera choice given to openCamera: 1 opens a front camera, and other values open a back
     * camera.
     */
    public int rotation = -1;
    public OrientationEventListener mOrientationListener;

    public int videoWidthPx;
    public int videoHeightPx;
    public int framebuffer;
    public int framebufferTexture;

    public boolean blendEnabled;
    public boolean depthEnabled;
    public boolean cullEnabled;
    public int currentProgram;

    public OnFrameAvailableCallback frameCallback;
    /**
     * Recorders created by handleRecordingState; only the top one receives frames, and stop halts
     * every one.
     */
    public Stack<VideoRecorder> recorderStack;
    public boolean recordingActive;
    public int recordingState;
    public String outputPath;

    /**
     * Checks once without a lock and again while holding the CameraController.class monitor, so
     * only the first caller that finds instance null creates it.
     */
    public static PreviewRenderer getInstance(){
        if (instance == null){
            synchronized (CameraController.class){
                if (instance == null){
                    instance = new PreviewRenderer();
                }
            }
        }

        return instance;
    }

    /**
     * Takes effect on the next drawn frame: the inactive RECORDING_REQUEST_END case pops and stops
     * the top recorder, which writes the file, and resets the state to NO_RECORD.
     */
    public void finishRecording() {
        recordingActive = false;
        recordingState = RECORDING_REQUEST_END;
    }

    public void setFrameCallback(OnFrameAvailableCallback callback) {
        frameCallback = callback;
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * On the next frame, NO_RECORD with recordingActive true creates a recorder writing to
     * filePath and moves the state to RECORDING.
     */
    public void startRecording(String filePath) {
        outputPath = filePath;
        recordingState = NO_RECORD;
        recordingActive = true;
    }

    /**
     * Releases the camera and detaches the frame listener but keeps the SurfaceTexture and GL
     * objects. resume then finds the controller null and opens a new one on the same texture.
     */
    public void releaseAll() {
        if (cameraController != null){
            cameraController.release();
            cameraController = null;
        }

        if (surfaceTexture != null){
            surfaceTexture.setOnFrameAvailableListener(null);
        }
    }

    /**
     * The next frame takes the inactive RECORDING_ERROR branch, which pops and stops the top
     * recorder and returns the state to NO_RECORD.
     */
    public void stopRecording() {
        recordingActive = false;
        recordingState = RECORDING_ERROR;
    }

    /**
     * Returns a linked program id. It returns 0 if either shader fails to compile, glCreateProgram
     * returns 0, or linking fails, and a program that fails to link is logged and deleted.
     */
    public int createProgram(String vertexSource, String fragmentSource){
        int vs = compileShaderChecked(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vs == 0){
            return 0;
        }

        int fs = compileShaderChecked(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fs == 0){
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program != 0){
            GLES20.glAttachShader(program, vs);
            GLES20.glAttachShader(program, fs);
            GLES20.glLinkProgram(program);

            int[] checkVal = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, checkVal, 0);

            if (checkVal[0] != GLES20.GL_TRUE){
                //1 表示错误
                logGlError(1, "Could not link program:" + GLES20.glGetProgramInfoLog(program));

                //失败后，将该program 作为无效的program删除
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }

        return program;
    }

    /**
     * Returns the compiled shader id, or 0 when creation or compilation fails; on a failed compile
     * the info log is written before the shader is deleted.
     */
    public int compileShaderChecked(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);

        if (shader != 0){
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);

            int[] checkVal = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, checkVal, 0);

            if (checkVal[0] == GLES20.GL_FALSE){
                logGlError(1, "Could not compile shader:" + shaderType);
                logGlError(1, "GLES20 Error:" + GLES20.glGetShaderInfoLog(shader));

                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }

        return shader;
    }

    /**
     * Runs inside onFrameAvailable, so the GL context must be current there. saveGlState sends
     * drawing into the offscreen framebuffer when one exists. Buffer bindings and the depth, cull
     * and blend flags are then cleared, so leftover state cannot discard or blend the quad.
     */
    public void drawFrame() {
        if (surfaceTexture == null) {
            return;
        }

        saveGlState();
        checkGlError("1");

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthMask(false);

        checkGlError("2");

        // The program must be in use before glUniformMatrix4fv below, because uniform calls apply
        // to the current program.
        GLES20.glUseProgram(linkedProgram);

        checkGlError("3");

        if (!useVao){

            //启用顶点属性，并设置顶点属性指针
            GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
            GLES20.glEnableVertexAttribArray(positionAttrib);

            GLES20.glVertexAttribPointer(uvAttrib, 2, GLES20.GL_FLOAT, false, 8, uvBuffer);
            GLES20.glEnableVertexAttribArray(uvAttrib);
        }

        checkGlError("5");

        // Whatever count the external target reports, the switch only activates other units first.
        // The call after it leaves GL_TEXTURE0 active, the unit the unset sampler uniform reads.
        IntBuffer intBuffer = IntBuffer.allocate(1);

        //OES_TEXTURE = 36197   GL_TEXTURE_EXTERNAL_OES  OpenGL ES 外部纹理
        //OES_REQUIRED_TEXTURE_IMAGE_UNITS = 36200  GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES  外部纹理所需的纹理单元数量
        GLES20.glGetTexParameteriv(OES_TEXTURE, OES_REQUIRED_TEXTURE_IMAGE_UNITS, intBuffer);
        switch (intBuffer.get(0)){
            case 3:      // 需要 3 个纹理单元
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);  // 激活纹理单元 GL_TEXTURE2
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);  // 激活纹理单元 GL_TEXTURE1
                break;
            case 2:      // 需要 2 个纹理单元
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);  // 激活纹理单元 GL_TEXTURE1
                break;
        }

        //GLES20.GL_TEXTURE0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);  // 激活一个纹理的单元

        checkGlError("6");

        //需要调用 updateTexImage 将纹理更新为最新的相机帧
        //而调用该方法时，必须处于 OpenGL context
        surfaceTexture.updateTexImage();
        // updateTexImage binds the newest frame to the external target on the active unit, which
        // is why textureId is never bound explicitly here.
        checkGlError("7");

        //获取transform变换矩阵
        transformMatrix = new float[16];
        // getTransformMatrix matches the frame just latched by updateTexImage, so it must come
        // after that call.
        surfaceTexture.getTransformMatrix(transformMatrix);
        checkGlError("8");

        //填充 FloatBuffer
        transformBuffer = createFloatBuffer(transformMatrix);
        //glUniformMatrix4fv(int location, int count, boolean transpose, Buffer value)
        //location是指要更改值的uniform变量所在的位置= matrixUniform
        //count指定数组的变量的个数=1
        //transpose指是否需要转置=false
        //value     存储矩阵数据的缓冲区=transformBuffer
        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, transformBuffer);

        // Four vertices drawn as a strip make two triangles covering clip space from -1 to 1, so
        // the frame fills the whole viewport.
        if (useVao){
            //绑定 vao
            GLES30.glBindVertexArray(vao);
            //GL_TRIANGLE_STRIP -- 三角形条带
            GLES20.glDrawArrays(5, 0, 4);
            //绘制完成后，将当前绑定的 VAO 恢复为默认状态
            GLES30.glBindVertexArray(0);
        }
        else {
            //GL_TRIANGLE_STRIP -- 三角形条带
            GLES20.glDrawArrays(5, 0, 4);
        }

        //解绑纹理，关闭顶点属性
        GLES20.glBindTexture(OES_TEXTURE, 0);  //纹理目标，纹理名称
        GLES20.glDisableVertexAttribArray(uvAttrib); //关闭顶点属性
        GLES20.glDisableVertexAttribArray(positionAttrib); //关闭顶点属性
        GLES20.glUseProgram(0);

        checkGlError("9");

        restoreGlState();

        checkGlError("10");

        handleRecordingState();
    }

    /**
     * Builds a direct buffer in native byte order, which GL calls taking a Buffer require. At 4
     * bytes per float, a 16-float matrix takes 64 bytes, and the position is reset to 0 so GL
     * reads from the start.
     */
    public final FloatBuffer createFloatBuffer(float[] coords){
        //创建一个bytebuffer  size = coords.length * (Float.SIZE / Byte.SIZE)
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(coords);
        fb.position(0);

        return fb;
    }

    /**
     * Positions and uvs pair up by index: (-1,-1) gets uv (0,0) and (1,1) gets (1,1), so each
     * screen corner samples the matching texture corner before the matrix applies. With useVao,
     * the attribute locations are recorded into the VAO here, so they must already be known; start
     * calls initProgramLocations first.
     */
    public final void setupVertexBuffers(){
        float[] posCoords = new float[]{
                -1.0f, -1.0f, 0.0f,
                -1.0f, +1.0f, 0.0f,
                +1.0f, -1.0f, 0.0f,
                +1.0f, +1.0f, 0.0f,
        };

        float[] texCoords = new float[]{
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 0.0f,
                1.0f, 1.0f
        };

        vertexBuffer = createFloatBuffer(posCoords);
        uvBuffer = createFloatBuffer(texCoords);

        if (useVao){
            int[] vaos = new int[1];
            GLES30.glGenVertexArrays(1, IntBuffer.wrap(vaos));
            vao = vaos[0];
            GLES30.glBindVertexArray(vao);

            int[] vbos = new int[2];
            GLES30.glGenBuffers(2, IntBuffer.wrap(vbos));
            this.vbos[0] = vbos[0];
            this.vbos[1] = vbos[1];

            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, this.vbos[0]);
            GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, VERT_BUFFER_SIZE * (Float.SIZE / Byte.SIZE), vertexBuffer, GLES30.GL_STATIC_DRAW);
            GLES30.glVertexAttribPointer(positionAttrib,3, GLES30.GL_FLOAT,false, 0, 0);
            GLES30.glEnableVertexAttribArray(positionAttrib);

            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, this.vbos[1]);
            GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, UV_BUFFER_SIZE * (Float.SIZE / Byte.SIZE), uvBuffer, GLES30.GL_STATIC_DRAW);
            GLES30.glVertexAttribPointer(uvAttrib, 2,GLES30.GL_FLOAT,false, 0, 0);
            GLES30.glEnableVertexAttribArray(uvAttrib);

            GLES30.glBindVertexArray(0);

        }
    }

    /**
     * Neither compile nor link status is queried here, unlike createProgram, and linkedProgram
     * takes the new id whenever glCreateProgram returns one. The shaders are detached and deleted
     * after linking, and the linked program keeps working without them.
     */
    public final void linkProgram(){
        vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

        //创建空 OpenGL ES 着色器程序对象，并返回可引用它的值  GLES20.glCreateProgram()
        int program = GLES20.glCreateProgram();
        if (program > 0){

            // glAttachShader()将着色器对象连接到程序对象
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);

            // glLinkProgram() 链接程序对象中连接的着色器，生成可执行程序
            GLES20.glLinkProgram(program);

            linkedProgram = program;

            //glDetachShader 从程序对象分离着色器对象。
            // 从程序对象分离后，需要删除着色器对象
            GLES20.glDetachShader(linkedProgram, vertexShader);
            GLES20.glDetachShader(linkedProgram, fragmentShader);

            // GLES20.glDeleteShader(int shader)  删除单个着色器对象
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
        }
    }

    /**
     * Creates the texture that the SurfaceTexture in start wraps. The OES_EGL_image_external
     * extension permits only clamp-to-edge wrapping on this target.
     */
    public final void createOesTexture(){
        IntBuffer texBuffer = IntBuffer.allocate(1);
        GLES20.glGenTextures(1, texBuffer);

        textureId = texBuffer.get(0);

        //OES_TEXTURE = 36197   GL_TEXTURE_EXTERNAL_OES  用于定义OpenGL ES 外部纹理的常量
        GLES20.glBindTexture(OES_TEXTURE, textureId);

        //glTexParameteri设置纹理参数。
        //9729 　　GL_LINEAR
        //指定纹理缩小和放大时的过滤方式
        GLES20.glTexParameteri(OES_TEXTURE, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);  //线性过滤
        GLES20.glTexParameteri(OES_TEXTURE, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        //10242 s轴的纹理包装方式 ；  33071 GL_CLAMP_TO_EDGE 超出部分采用纹理边缘的颜色
        GLES20.glTexParameteri(OES_TEXTURE, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(OES_TEXTURE, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        //解绑
        GLES20.glBindTexture(OES_TEXTURE, 0);
    }

    /**
     * Allocates an empty RGBA texture of width × height (720 × 1280 by default), attaches it as
     * colour attachment 0 and clears it to opaque black. One IntBuffer serves both glGen calls
     * because get(0) does not advance its position.
     */
    public final void createFramebuffer(int width, int height){
        videoWidthPx = width;
        videoHeightPx = height;

        IntBuffer intBuffer = IntBuffer.allocate(1);
        //GLES20.glGenFramebuffers 生成framebuffer
        GLES20.glGenFramebuffers(1, intBuffer);
        framebuffer = intBuffer.get(0);

        GLES20.glGenTextures(1, intBuffer);
        framebufferTexture = intBuffer.get(0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, framebufferTexture);  //3553 -> GL_TEXTURE_2D

        //自定义的纹理 GL_RGBA
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, videoWidthPx, videoHeightPx, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);  //10241 GL_TEXTURE_MIN_FILTER 缩小过滤
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);  // 10240 GL_TEXTURE_MAG_FILTER 放大滤波器
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE); //10242 GL_TEXTURE_WRAP_S 水平方向环绕方式  33071 GL_CLAMP_TO_EDGE
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        //glFramebufferTexture2D 将一个二维的纹理图片附加到帧缓存上的某一个附加点
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                framebufferTexture, 0);

        //清空颜色
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        //使用当前清除值，清除颜色、深度和模板缓冲区
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);

        //解绑
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Each glGetError after a delete consumes any flag raised there, so the next checkGlError does
     * not report it. Ids are zeroed, so a repeated call skips the deletes.
     */
    public final void releaseGlResources(){

        deleteTexture();
        deleteFramebuffer();

        if (linkedProgram > 0){
            GLES20.glDeleteProgram(linkedProgram);
            linkedProgram = 0;
        }

        if (useVao){
            if (vao > 0){
                //GLES30.glDeleteVertexArrays() 删除顶点数组对象
                GLES30.glDeleteVertexArrays(1, new int[]{vao}, 0);
                GLES30.glGetError();
                vao = 0;
            }

            if (vbos[0] > 0){
                //GLES30.glDeleteBuffers()  删除多个缓冲区对象
                GLES30.glDeleteBuffers(2, new int[]{vbos[0], vbos[1]}, 0);
                GLES30.glGetError();
                vbos[0] = 0;
                vbos[1] = 0;
            }
        }

        vertexBuffer = null;
        uvBuffer = null;
        transformBuffer = null;
    }

    public final void deleteTexture(){
        if (textureId > 0){
            //GLES20.glDeleteTextures 删除纹理信息
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            GLES20.glGetError();
            textureId = 0;
        }
    }

    /**
     * Detaches the texture and deletes the framebuffer while it is bound, then binds the default
     * framebuffer. The attached texture is deleted separately below.
     */
    public final void deleteFramebuffer(){

        //framebuffer 不为 0
        if (framebuffer != 0){
            //GLES20.glBindFramebuffer 绑定给定帧缓冲区对象。
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);

            //将一个二维的纹理图片附加到帧缓存上的某一个附加点
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, 0, 0);

            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            GLES20.glGetError();
            framebuffer = 0;

            //绑定给定帧缓冲区对象。  === 0   现在绑定默认帧缓冲区
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glGetError();
        }

        if (framebufferTexture != 0){
            GLES20.glDeleteTextures(1, new int[]{framebufferTexture}, 0);
            GLES20.glGetError();
            framebufferTexture = 0;
        }
    }

    /**
     * Does nothing without a framebuffer, matching saveGlState. It binds framebuffer 0 and
     * renderbuffer 0, not whatever was bound before, and restores the flags and the program saved
     * there.
     */
    public final void restoreGlState(){
        if (framebuffer != 0){
            if (blendEnabled){
                GLES20.glEnable(GLES20.GL_BLEND);
            }
            else {
                GLES20.glDisable(GLES20.GL_BLEND);
            }

            if (depthEnabled){
                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            }
            else {
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            }

            if (cullEnabled){
                GLES20.glEnable(GLES20.GL_CULL_FACE);
            }
            else {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
            }

            //将默认帧缓冲区绑定为 0
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
            GLES20.glUseProgram(currentProgram);
        }
    }

    public final void logGlError(int logType, Object id){
        if (logType != 0){
            Log.e("MediaController", "glError:" + logType + "---" + id);
        }
    }

    /**
     * Returns the shader id after compiling, or 0 when creation fails; compile status is not
     * queried.
     */
    public final int compileShader(int shaderType, String source){
        int shader = GLES20.glCreateShader(shaderType);

        if (shader > 0){
            //加载着色器多个源代码字符串。
            GLES20.glShaderSource(shader, source);

            //编译着色器对象
            GLES20.glCompileShader(shader);
        }

        return shader;
    }

    /**
     * The vertex stage passes positions through and transforms each uv by textureMat. vertexUV
     * gets only two floats per vertex, so GL fills z and w with 0 and 1 and the matrix's
     * translation column applies. The fragment stage samples the external camera texture, which
     * needs the image-external extension.
     */
    public final void initShaderSources(){
        vertexShaderSource = "";
        vertexShaderSource = vertexShaderSource + "#version 100\n";
        vertexShaderSource = vertexShaderSource + "precision mediump float;\n";
        vertexShaderSource = vertexShaderSource + "attribute vec4 vertexPosition;\n";
        vertexShaderSource = vertexShaderSource + "attribute vec4 vertexUV;\n";
        vertexShaderSource = vertexShaderSource + "uniform mat4 textureMat;\n";
        vertexShaderSource = vertexShaderSource + "varying highp vec2 out_uv;\n";
        vertexShaderSource = vertexShaderSource + "\n";
        vertexShaderSource = vertexShaderSource + "void main()\n";
        vertexShaderSource = vertexShaderSource + "{\n";
        vertexShaderSource = vertexShaderSource + "\tgl_Position = vec4(vertexPosition.xy, 0.0, 1.0);\n";
        vertexShaderSource = vertexShaderSource + "\tout_uv = (textureMat * vertexUV).xy;\n";
        vertexShaderSource = vertexShaderSource + "}\n";


        fragmentShaderSource = "";
        fragmentShaderSource = fragmentShaderSource + "#version 100\n";
        fragmentShaderSource = fragmentShaderSource + "#extension GL_OES_EGL_image_external : require\n";
        fragmentShaderSource = fragmentShaderSource + "uniform samplerExternalOES texture;\n";
        fragmentShaderSource = fragmentShaderSource + "varying highp vec2 out_uv;\n";
        fragmentShaderSource = fragmentShaderSource + "\n";
        fragmentShaderSource = fragmentShaderSource + "void main()\n";
        fragmentShaderSource = fragmentShaderSource + "{\n";
        fragmentShaderSource = fragmentShaderSource + "\tgl_FragColor.rgba = texture2D(texture, out_uv).rgba;\n";
        fragmentShaderSource = fragmentShaderSource + "}\n";
    }

    /**
     * Needs linkProgram first: the locations are those of the program that draws. If linking
     * failed, the lookups give -1.
     */
    public final void initProgramLocations(){
        program = linkedProgram;

        //获取顶点属性的位置
        positionAttrib = GLES20.glGetAttribLocation(program, "vertexPosition");
        uvAttrib = GLES20.glGetAttribLocation(program, "vertexUV");
        //找到shader中的 textureMat  纹理变换矩阵
        matrixUniform = GLES20.glGetUniformLocation(program, "textureMat");
    }

    //保存OpenGL状态
    public final void saveGlState(){
        // Acts only once a framebuffer exists. It saves the blend, depth and cull flags and the
        // current program; a value of 1 from glGetBooleanv means GL_TRUE. It then binds the
        // offscreen framebuffer, turns off scissoring and sets the viewport to the framebuffer
        // size.
        if (framebuffer != 0){
            IntBuffer intBuffer = IntBuffer.allocate(8);

            //获取当前状态
            GLES20.glGetBooleanv(GLES20.GL_BLEND, intBuffer);
            blendEnabled = (intBuffer.get(0) == 1);

            GLES20.glGetBooleanv(GLES20.GL_DEPTH_TEST, intBuffer);
            depthEnabled = (intBuffer.get(0) == 1);

            GLES20.glGetBooleanv(GLES20.GL_CULL_FACE, intBuffer);
            cullEnabled = (intBuffer.get(0) == 1);

            GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, intBuffer);
            //GL_CURRENT_PROGRAM  当前使用的着色器程序
            currentProgram = intBuffer.get(0);

            //GLES20.GL_FRAMEBUFFER_BINDING 当前绑定的帧缓冲
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, intBuffer);
            intBuffer.get(0);

            //GLES20.GL_RENDERBUFFER_BINDING 当前绑定的渲染缓冲
            GLES20.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, intBuffer);
            intBuffer.get(0);

            //绑定离屏帧缓冲，关闭剪裁测试并设置视口
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            GLES20.glViewport(0, 0, videoWidthPx, videoHeightPx);
        }
    }

    /**
     * Each glGetError call returns and clears one pending error, so the loop drains them all and
     * logs each in hex under the step label.
     */
    public final void checkGlError(String msg){
        while (true){
            //返回错误代码
            int error = GLES20.glGetError();
            if (error == GLES20.GL_NO_ERROR){
                return;
            }

            //由错误码转换为16进制字符串
            Log.e("MediaController", msg + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * The next frame pauses the top recorder, if one exists, and sets RECORDING_ERROR while
     * recordingActive stays true. In that state handleRecordingState neither feeds nor pops the
     * recorder until another recording method changes the flags.
     */
    public void pauseRecording() {
        recordingState = RECORDING_PAUSED;
        recordingActive = true;
    }

    /**
     * Recorders are stopped, which finishes their files, and dropped first; the camera is released
     * before its SurfaceTexture. releaseTexImage and releaseGlResources need the GL context current.
     */
    public void stop(){
        if (recorderStack != null){
            for (VideoRecorder recorder : recorderStack) {
                recorder.stopRecording();
            }
            recorderStack.clear();
            recorderStack = null;
        }

        if (recordingActive){
            recordingActive = false;
            recordingState =RECORDING_ERROR;
        }

        if (cameraController != null){
            // release also clears CameraController's shared instance, while this field keeps
            // pointing at the released controller.
            cameraController.release();
        }

        // Detaching the listener stops further onFrameAvailable calls. Once surfaceTexture is
        // null, drawFrame returns at its first check.
        if (surfaceTexture != null){
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.releaseTexImage();
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (mOrientationListener != null){
            mOrientationListener.disable();
        }

        releaseGlResources();
    }

    /**
     * drawFrame needs the GL context that created textureId to be current on this callback's
     * thread. frameCallback is called without a null check, so setFrameCallback must run before
     * frames arrive.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        if (surfaceTexture != null){
            EGL14.eglGetCurrentContext();
            EGL14.eglGetCurrentDisplay();
            drawFrame();

            frameCallback.onFrameAvailable();
        }
    }

    public int getFramebufferTexture() {
        return framebufferTexture;
    }

    /**
     * activity must implement IVideoProcess, since it is cast unchecked, and the GL context must
     * be current because GL objects are created before the camera opens. startPreviewWithTexture
     * starts preview, then bindPreviewTexture repeats the parameter, orientation and texture setup
     * on the running camera.
     */
    public void start(Activity activity, int rotation) {
        this.rotation = rotation;
        videoProcess = (IVideoProcess) activity;
        this.activity = activity;
        useVao = true;

        initShaderSources();

        //创建 OES 纹理
        createOesTexture();

        linkProgram();
        initProgramLocations();

        setupVertexBuffers();

        //初始化FrameBuffer
        createFramebuffer(previewWidth, previewHeight);

        //打开相机
        cameraController = CameraController.getInstance();
        cameraController.openCamera(rotation);

        //将textureId传入，此时将Camera的输入数据经过SurfaceTexture交给OES纹理来直接处理了
        //画面渲染在OES纹理上
        surfaceTexture = new SurfaceTexture(textureId);

        //surfaceTexture 有新数据时回调 onFrameAvailable
        surfaceTexture.setOnFrameAvailableListener(this);

        //开启预览===使用绑定 SurfaceTexture，这样Camera即可对接到流数据
        cameraController.startPreviewWithTexture(activity, surfaceTexture);
        //再次绑定 SurfaceTexture
        cameraController.bindPreviewTexture(activity, surfaceTexture);

        recorderStack = new Stack<VideoRecorder>();

        //监听屏幕方向变化
        mOrientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL){

            //手机翻转的时候调用
            @Override
            public void onOrientationChanged(int orientation) {
                //-1 表示无法检测方向，其余取值范围 0~359
                if (orientation != -1){
                    // lastOrientation starts at -1, so a first reading of 0 gives 1 and is
                    // ignored, while 30 gives 31 and triggers. The difference is not wrapped, so
                    // 355 to 5 counts as 350. The orientation applied comes from the display
                    // rotation, not this sensor angle.
                    int abs = Math.abs(lastOrientation - orientation);
                    //方向变化超过 20 度时更新
                    if (abs > 20){

                        //如果相机不为空，更新预览方向
                        if (cameraController != null){
                            cameraController.updateDisplayOrientation(activity);
                        }

                        //记录本次方向
                        lastOrientation = orientation;
                    }
                }

            }
        };

        //如果设备可以检测方向
        if (mOrientationListener.canDetectOrientation()){
            mOrientationListener.enable();
        }
        else {
            mOrientationListener.disable();
        }
    }

    public void switchCamera(Activity activity) {
        // Binding uses this.activity, the one stored by start. Without a controller only rotation
        // flips: (0+1)%2 = 1 and (1+1)%2 = 0, so the next openCamera from resume picks the other
        // facing; from -1 it becomes 0, a back camera.
        if (cameraController != null){
            //切换摄像头
            cameraController.switchCamera();

            //绑定 SurfaceTexture
            cameraController.bindPreviewTexture(this.activity, surfaceTexture);

            //刷新预览
            cameraController.startPreview();
        }
        else {
            int currentCamId = (this.rotation + 1) % 2;
            this.rotation = currentCamId;
        }
    }

    //根据录制状态驱动录制器，并在录制中把当前帧交给录制器
    public final void handleRecordingState(){
        // The top recorder, which every transition acts on; null when the stack is empty or gone.
        VideoRecorder recorder;
        if (recorderStack != null && !recorderStack.empty()){
            recorder = recorderStack.peek();
        }
        else {
            recorder = null;
        }

        // Active branch: NO_RECORD creates and starts a recorder, and RECORDING_PAUSED pauses the
        // top one. Inactive branch: REQUEST_END and ERROR pop and stop the top recorder and return
        // to NO_RECORD, while the other states wait.
        if (recordingActive){
            switch (recordingState){
                case NO_RECORD:
                    // Width and height are swapped: the default 720 × 1280 preview records as 1280
                    // wide and 720 high at 1500000 bits per second, with the current EGL context
                    // passed in.
                    recorder = new VideoRecorder(activity);
                    recorder.setFrameCallback(frameCallback);
                    recorder.setVideoSize(previewHeight, previewWidth);
                    recorder.startRecording(new VideoRecorder.EncoderConfig(outputPath, previewHeight, previewWidth,
                            1500000, EGL14.eglGetCurrentContext(), null));
                    recorderStack.push(recorder);
                    recordingState = RECORDING;
                    break;
                case RECORDING:
                    break;
                case RECORDING_BAK:
                    recorder.updateSharedContext(EGL14.eglGetCurrentContext());
                    recorder.resumeRecording();
                    recordingState = RECORDING;
                    break;
                case RECORDING_PAUSED:
                    // Before any recording has started there is nothing to pause.
                    if (recorder != null) {
                        recorder.pauseRecording();
                    }
                    recordingState = RECORDING_ERROR;
                    break;
                case RECORDING_REQUEST_END:
                    recorder.resumeRecording();
                    recordingState = RECORDING;
                    break;
                case RECORDING_ERROR:
                    break;
                default:
                    throw new RuntimeException("unknown recording status " + recordingState);
            }
        }
        else {
            switch (recordingState){
                case NO_RECORD:
                case RECORDING:
                case RECORDING_BAK:
                case RECORDING_PAUSED:
                    break;
                case RECORDING_REQUEST_END:
                case RECORDING_ERROR:
                    //结束并移除当前录制器
                    if (recorderStack != null && !recorderStack.empty()){
                        recorder = recorderStack.pop();
                        recorder.stopRecording();
                    }
                    recordingState = NO_RECORD;
                    break;
                default:
                    throw new RuntimeException("unknown recording status " + recordingState);
            }
        }

        // Frames go out only while recording is active and the state is RECORDING, including the
        // frame on which the recorder was created. The recorder gets the offscreen texture, not
        // the OES camera texture.
        if (recorder != null && recordingActive && recordingState == RECORDING){
            recorder.setTextureId(framebufferTexture);
            recorder.frameAvailable(surfaceTexture);
        }
    }

    /**
     * Opens a camera only when no controller exists, as after releaseAll; startPreviewWithTexture
     * returns early if surfaceTexture is null. It then re-attaches the frame listener and restarts
     * preview.
     */
    public void resume(Activity activity, int frameRate) {

        //如果相机处于未开启状态
        if (cameraController == null){
            cameraController = CameraController.getInstance();
            cameraController.openCamera(rotation);
            cameraController.startPreviewWithTexture(activity, surfaceTexture);
            cameraController.bindPreviewTexture(activity, surfaceTexture);
        }

        //如果 surfaceTexture 不为空
        if (surfaceTexture != null){
            surfaceTexture.setOnFrameAvailableListener(this);
        }

        //如果相机不为空
        if (cameraController != null){
            cameraController.startPreview();
        }
    }

    public void dispose() {

    }
}
