/*
 * Static helpers for an OpenGL ES 2.0 context: they read device texture and renderbuffer limits
 * into BaseConfig, pick a renderer precision level from the GL_RENDERER string, compile and link
 * shader programs, fill vertex buffer objects from float data, and turn GL pixel readbacks into
 * oriented Bitmaps through ImageNativeLibrary. Each method that calls GLES20 needs a GL context
 * current on the calling thread. initRendererLevel writes the shared static fields rendererName
 * and rendererLevel. createVboFromArray goes through toFloatBuffer, then createVboFromBuffer,
 * which uploads with uploadBufferData.
 */
package com.zenvilin.android.engine.base.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.os.Build;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.zenvilin.android.engine.base.BaseConfig;
import com.zenvilin.base.util.AppLog.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

/**
 * OpenGL 관련 Global Utility
 */
@SuppressWarnings("ALL")
public class GlUtils {

    /**
     * Holds 2 until initRendererLevel replaces it with the 0, 1 or 2 from getPrecisionForRenderer.
     */
    public static int rendererLevel = 2;
    /**
     * Stays empty until initRendererLevel stores the GL_RENDERER string.
     */
    public static String rendererName = "";

    /**
     * 기기의 3d가속 최대 크기를 판별하고 결정한다.
     */
    public static void queryTextureLimits() {
        // glGetIntegerv writes into an array, so a one-element array is used, and it is reused
        // later for the renderbuffer query.
        int [] maxTexture = new int[1];
        int maxSize;

        //기기 OpenGL 최대 해상도를 판별한다.(이미지 Size)
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTexture, 0);

        if(Build.MODEL.toUpperCase(Locale.US).contains("SM-N900")) {//Note3 모델명
            maxSize = Math.min(maxTexture[0], 8000);
            // maxSize is already no larger than maxTexture[0], so memoryLevel equals maxSize; a
            // 16384 texture limit gives 8000 for both.
            BaseConfig.memoryLevel = Math.min(maxTexture[0], maxSize);
        }else {
            maxSize = Math.min(maxTexture[0], 8000);
            BaseConfig.memoryLevel = Math.min(maxTexture[0], maxSize);
        }

        // deviceLevel starts from the clamped size, while textureLevel keeps the raw limit.
        BaseConfig.deviceLevel = maxSize;
        BaseConfig.textureLevel = maxTexture[0];

        // A zero result falls back to 3000 for deviceLevel and textureLevel, but memoryLevel keeps
        // the 0.
        if(BaseConfig.deviceLevel==0)
            BaseConfig.deviceLevel=3000;

        if(BaseConfig.textureLevel==0)
            BaseConfig.textureLevel=3000;

        Logger.info( "maxSize : " + maxSize + "  maxTexture : " + maxTexture[0]);

        //기기의 최대 Renderbuffer 크기를 가져온다.
        GLES20.glGetIntegerv(GLES20.GL_MAX_RENDERBUFFER_SIZE, maxTexture, 0);
        // The renderbuffer limit can only lower deviceLevel, and a zero result is ignored; with
        // texture 16384 and renderbuffer 4096, deviceLevel goes from 8000 to 4096.
        BaseConfig.deviceLevel = maxTexture[0] == 0 ? BaseConfig.deviceLevel : Math.min(maxTexture[0], BaseConfig.deviceLevel);

        Logger.info("maxSize : " + BaseConfig.deviceLevel + "  maxTexture : " + maxTexture[0]);
    }

    /**
     * Turns a bottom-up int pixel array of at least width*height entries into a Bitmap, rotates it
     * by jpeg_rt, where only 90, 180 and 270 rotate, and mirrors it horizontally only when mirror
     * is true and isBackCam is false.
     */
    public static Bitmap createBitmapWithOrientation(int[] pixsArray, int imagewidth, int imageheight, Bitmap.Config config, int jpeg_rt, boolean mirror, boolean isBackCam)
    {
        Bitmap bitmap = null;

        int i,j,c;
        int[] pixs ;

        pixs = new int[imagewidth*imageheight];

        // 상하 반전하면서 R과 B 채널을 맞바꾼다
        for(j=0 ; j<imageheight ; j++){
            for(i=0 ; i<imagewidth ; i++){
                c = pixsArray[ j*imagewidth + i];
                // Row j is written to row height-1-j; bits 24-31 and 8-15 stay put while bits
                // 16-23 and 0-7 swap, so 0x11443322 comes from 0x11223344, and the mask drops the
                // sign bits that >> brings in.
                pixs[(imageheight-j-1)*imagewidth + i]=(c&0xff00ff00)| ((c<<16)&0x00ff0000)| ((c>>16)&0x000000ff );
            }
        }

        bitmap = Bitmap.createBitmap(pixs, imagewidth , imageheight, config);

        // Rotation and flipping act on the native object, so the result has to be read back with
        // getBitmap after every transform.
        ImageNativeLibrary jniObject = new ImageNativeLibrary(bitmap);
        Logger.d("still","orientation : "+jpeg_rt);

        if(jpeg_rt == 90){
            jniObject.rotateCw90();//90
        }else if(jpeg_rt == 180){
            jniObject.rotate180();//180
        }else if(jpeg_rt == 270){
            jniObject.rotateCcw90();//270
        }

        if (mirror ){
            if(!isBackCam)
            {jniObject.flipHorizontal();}
        }
        bitmap = jniObject.getBitmap();

        return bitmap;
    }

    /**
     * Same flip and channel swap as createBitmapWithOrientation, but only jpeg_rt 270 adds a
     * transform; any other angle returns the swapped, flipped bitmap.
     */
    public static Bitmap createBitmapRotated270(int[] pixsArray, int imagewidth, int imageheight, Bitmap.Config config, int jpeg_rt, boolean bMirror)
    {
        Bitmap bitmap = null;

        int i,j,c;
        int[] pixs;

        pixs = new int[imagewidth*imageheight];

        // 상하 반전하면서 R과 B 채널을 맞바꾼다
        for(j=0 ; j<imageheight ; j++){
            for(i=0 ; i<imagewidth ; i++){
                c = pixsArray[ j*imagewidth + i];
                pixs[(imageheight-j-1)*imagewidth + i]=(c&0xff00ff00)| ((c<<16)&0x00ff0000)| ((c>>16)&0x000000ff );
            }
        }

        bitmap = Bitmap.createBitmap(pixs, imagewidth , imageheight, config);

        ImageNativeLibrary jniObject = new ImageNativeLibrary(bitmap);
        Logger.d("still", "orientation : " + jpeg_rt);

        if(jpeg_rt == 270){
            // A vertical flip followed by a 180-degree rotation gives a horizontal mirror of the
            // image.
            jniObject.flipVertical();
            jniObject.rotate180();//180
        }

        bitmap = jniObject.getBitmap();

        return bitmap;
    }

    /**
     * FloatBuffer의 좌표를 새 VBO에 올리고 VBO id를 리턴한다.
     */
    public static int createVboFromBuffer(FloatBuffer buffer){
        int[] vbo = new int[1];
        // Reserves one buffer name; uploadBufferData then fills it and leaves GL_ARRAY_BUFFER
        // unbound.
        GLES20.glGenBuffers(1, vbo, 0);
        uploadBufferData(vbo[0], buffer);
        return vbo[0];
    }

    /**
     * float 배열의 좌표를 새 VBO에 올리고 VBO id를 리턴한다.
     */
    public static int createVboFromArray(float[] array){
        return createVboFromBuffer(toFloatBuffer(array));
    }

    /**
     * vertex셰이더와 fragment셰이더를 링크해 program을 만든다.
     */
    public  static int createProgram(int vertexShaderID,   int fragmentShaderID)
            throws GLException {
        // Failure raises RuntimeException, not the declared GLException; on link failure the info
        // log is logged and put in the message, and the program is deleted, but the shaders stay
        // with the caller.
        int programId = GLES20.glCreateProgram();
        if (programId == 0) {
            throw new RuntimeException("Could not create program");
        }
        GLES20.glAttachShader(programId, vertexShaderID);
        GLES20.glAttachShader(programId, fragmentShaderID);
        GLES20.glLinkProgram(programId);

        int[] link = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, link, 0);

        if (link[0] != GLES20.GL_TRUE) {
            String infoLog = GLES20.glGetProgramInfoLog(programId);
            Logger.info("Could not link program detail "+infoLog);
            GLES20.glDeleteProgram(programId);
            throw new RuntimeException("Could not link program : "+infoLog);
        }
        return programId;
    }

    /**
     * Checks run in order, so specific models match before their family: "Mali-T760" gives 1 but
     * "Mali-400" gives 0, and "PowerVR SGX 544" gives 0 before the general PowerVR 1; any renderer
     * not matched gives 1.
     */
    private static int getPrecisionForRenderer(String inRendererName) {
        if (inRendererName.contains("Mali-T880"))
            return 1;
        else if (inRendererName.contains("Mali-T760"))
            return 1;
        else if (inRendererName.contains("Mali-T628"))
            return 1;
        else if (inRendererName.contains("Mali-T624"))
            return 1;
        else if (inRendererName.contains("Mali"))
            return 0;
        else if (inRendererName.contains("PowerVR SGX 544"))
            return 0;
        else if (inRendererName.contains("PowerVR"))
            return 1;
        else if (inRendererName.contains("Exynos 8"))
            return 2;
        else if (inRendererName.contains("Exynos 7"))
            return 1;
        else if (inRendererName.contains("Exynos"))
            return 0;
        else if (inRendererName.contains("Adreno 330"))
            return 1;
        else if (inRendererName.contains("Adreno 510"))
            return 1;
        else if (inRendererName.contains("Adreno 320"))
            return 1;
        else if (inRendererName.contains("Adreno 306"))
            return 0;
        else if (inRendererName.contains("Adreno 405"))
            return 0;
        else
            return 1;
    }

    public static void initRendererLevel() {
        // Must run on a thread with a current context so that GL_RENDERER can be read.
        rendererName = GLES20.glGetString(GLES20.GL_RENDERER);
        rendererLevel = getPrecisionForRenderer(rendererName);
    }

    /**
     * Shader Program을 만들어낸다.
     * @param Vertx_Shader Vertex개체 Shader를 받는다.
     * @param Frag_Shader Fragment개체 Shader를 받는다.
     * @return 실패시 0
     */
    public static int createShaderProgram(String Vertx_Shader,String Frag_Shader){

        // Returns 0 rather than throwing when either shader fails to compile or the link fails;
        // each failure is logged.
        int vertx_shader=0;
        int frag_shader=0;
        int Prog_Shader=0;

        int[] iTmp = new int[1];

        //CreateShader
        vertx_shader = compileShader(Vertx_Shader,GLES20.GL_VERTEX_SHADER);
        if(vertx_shader==0){	Logger.error("Vertex Shader Failed");	return 0;	}
        frag_shader = compileShader(Frag_Shader, GLES20.GL_FRAGMENT_SHADER);
        if(frag_shader==0){	Logger.error("Fragment Shader Failed");	return 0;	}

        Prog_Shader = GLES20.glCreateProgram(); //Program Create
        GLES20.glAttachShader(Prog_Shader, vertx_shader);	//Vertex Shader Attach
        GLES20.glAttachShader(Prog_Shader, frag_shader);	//Fragment Shader Attach
        GLES20.glLinkProgram(Prog_Shader);				//Program Link

        GLES20.glGetProgramiv(Prog_Shader, GLES20.GL_LINK_STATUS, iTmp, 0);

        //Check
        if(iTmp[0]<=0){			Logger.error("Linking Failed");		return  0;		}

        //Delete Shader
        GLES20.glDeleteShader(vertx_shader);
        // Deleting shaders still attached only flags them; GL frees them once the program is
        // deleted.
        GLES20.glDeleteShader(frag_shader);

        return  Prog_Shader;
    }

    /**
     * Shader를 Compile하는 함수로 실패시 0
     */
    public static int compileShader(String shaderStr,int type){
        int[] iTmp = new int[1];
        int shader=0;

        // On a compile failure the shader info log is logged and 0 is returned.
        shader = GLES20.glCreateShader(type);

        GLES20.glShaderSource(shader, shaderStr);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, iTmp, 0);

        if(iTmp[0] == 0){
            Logger.error("Compilation\n" + GLES20.glGetShaderInfoLog(shader));
            return 0;
        }

        return shader;
    }

    /**
     * 텍스쳐필터설정함수
     */
    public static void setTextureFilter(int texid,int filterMag,int filterMin){
        // texid is passed as the glTexParameter target, so the settings go to whatever texture is
        // bound to that target; both wrap axes are clamped to the edge.
        GLES20.glTexParameterf(texid, GLES20.GL_TEXTURE_MAG_FILTER,	filterMag);
        GLES20.glTexParameterf(texid, GLES20.GL_TEXTURE_MIN_FILTER, filterMin);
        GLES20.glTexParameteri(texid, GLES20.GL_TEXTURE_WRAP_S,		GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(texid, GLES20.GL_TEXTURE_WRAP_T,		GLES20.GL_CLAMP_TO_EDGE);
    }

    public static FloatBuffer toFloatBuffer(float[] a){
        // Four bytes per float in native order, as GL reads it; 8 floats give 32 bytes, and
        // position goes back to 0 so reading starts at the first float.
        FloatBuffer b = ByteBuffer.allocateDirect(a.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(a).position(0);
        return b;
    }


    public static void uploadBufferData(int bufferId, FloatBuffer buffer){
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
        // The size comes from capacity*4, so the whole buffer is uploaded whatever its position;
        // unbinding afterward keeps later buffer calls from hitting this VBO.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.capacity()*4, buffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Replaces the contents of an existing buffer id instead of generating a new one.
     */
    public static void uploadFloatArray(int bufferId, float[] array){
        uploadBufferData(bufferId, toFloatBuffer(array));
    }

}
