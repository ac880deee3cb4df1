/*
 * Base filter for an OpenGL ES 2.0 pass chain. prepare() compiles the vertex and fragment sources
 * into a program and uploads a full-screen quad VBO. The draw methods then bind that program, feed
 * positions and texture coordinates, bind the input texture to unit 0 as sTexture, and draw four
 * vertices as a triangle strip. Subclasses hook in through onPreDraw, onBindTexture,
 * onDrawToBuffer and onPostDraw, which run between binding and drawing. Locations are cached by
 * name until release(), and every draw returns early until prepare() has run on the GL thread.
 */
package com.zenvilin.android.engine.filter;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

import com.zenvilin.android.engine.base.gl.GlUtils;
import com.zenvilin.android.engine.core.FrameBuffer;
import com.zenvilin.base.util.AppLog;

import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * 滤镜基础类。
 */
public class BaseFilter {

    /**
     * Defaults to "BaseFilter" for every subclass, because it names this class rather than
     * getClass(). MasterFilterGroup routes steps by this tag, so a filter reaches a tag-specific
     * branch only after its tag has been replaced.
     */
    protected String tag = BaseFilter.class.getSimpleName();
    /**
     * When false, the draw methods skip binding the input texture and setting sTexture.
     */
    protected boolean textureEnabled = true;
    // 为 true 时 release() 不释放资源
    private boolean keepAlive;

    /**
     * Holds four vertices of five floats each: x, y, z, then u, v. That makes the stride 20 bytes,
     * and texture coordinates start at byte 12. The order top-left, top-right, bottom-left,
     * bottom-right makes a triangle strip that covers clip space, with v = 1 at the top.
     */
    private static final float[] quadVertices = {
            -1.0f, 1.0f, 0.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 0.0f, 1.0f, 1.0f,
            -1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 0.0f
    };
    // 面片vbo
    private int vboId;
    // 着色器源码
    protected String vertexSource;
    protected String fragmentSource;
    private int vertexShaderId;
    private int fragmentShaderId;
    // 程序
    private int programId;
    /**
     * Set by prepare() and cleared by release(); every public draw method returns early while it
     * is false.
     */
    protected boolean prepared;
    /**
     * Set while the filter renders offscreen, between Shader.beginRender and endRender.
     */
    protected boolean offscreen;
    /**
     * Set by markDirty, which Shader.markFiltersDirty calls on every filter in its list.
     */
    protected boolean dirty;

    /**
     * Caches both attribute and uniform locations under one name key. release() clears it, because
     * the locations belong to the program it deletes.
     */
    private final HashMap<String, Integer> uniformLocations =
            new HashMap<>();

    public BaseFilter(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    /**
     * The default sources pass the image through unchanged: the quad position goes straight to
     * gl_Position, and the fragment shader samples sTexture at the interpolated coordinate.
     */
    public BaseFilter() {
        this("attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "gl_Position = aPosition;\n" +
                "vTextureCoord = aTextureCoord.xy;\n" +
                "}\n", "varying mediump vec2 vTextureCoord;\n" +
                "uniform mediump sampler2D sTexture;\n" +
                "void main() {\n" +
                "gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}\n");
    }

    /**
     * Builds a fresh instance through the runtime class's public no-arg constructor, so nothing
     * set after construction (tag, keepAlive, sources given to another constructor) carries over.
     * Returns null when that constructor is missing or throws.
     */
    @Override
    public BaseFilter clone() {
        BaseFilter clone = null;
        try {
            clone = getClass().getConstructor().newInstance();
        } catch (Exception e) {
            // this is fine clone is initialized to null
        }
        return clone;
    }

    /**
     * A program id of 0 means no program is held, both before the first prepare() and after
     * release().
     */
    public boolean isReleased() {
        return programId == 0;
    }

    public void markDirty() {
        dirty = true;
    }

    public void onSizeChanged(int width, int height) {
    }

    /**
     * Calls release() first, so a repeated prepare() builds fresh GL objects. With keepAlive set,
     * release() returns early and prepared stays true, so an already prepared filter keeps its
     * program and this call does nothing.
     */
    public void prepare() {
        release();
        if (!prepared) {
            vertexShaderId = GlUtils.compileShader(vertexSource,
                    GLES20.GL_VERTEX_SHADER);// 顶点着色器
            fragmentShaderId = GlUtils.compileShader(fragmentSource,
                    GLES20.GL_FRAGMENT_SHADER);// 片段着色器
            programId = GlUtils.createProgram(vertexShaderId, fragmentShaderId);// GPU程序
            vboId = GlUtils.createVboFromArray(quadVertices);
            prepared = true;
        }
    }

    protected void onDrawToBuffer(FrameBuffer output) {

    }

    protected final int getVbo() {
        return vboId;
    }

    protected final void useProgram() {
        GLES20.glUseProgram(programId);
    }

    /**
     * Tries the name as an attribute first, then as a uniform, and caches the first hit. A miss
     * returns -1 and is logged but not cached, so it is looked up and logged again on every call.
     */
    protected final int findLocation(String name) {
        Integer i = uniformLocations.get(name);
        if (i != null) {
            return i;
        }

        int j = GLES20.glGetAttribLocation(programId, name);
        if (j == -1) {
            j = GLES20.glGetUniformLocation(programId, name);
        }
        if (j == -1) {
            AppLog.Logger.log(
                    "Could not get attrib or uniform location for " +
                            name);
            return -1;
        }

        uniformLocations.put(name, j);
        return j;
    }

    protected void onBindTexture(int textureId) {

    }

    protected void onPreDraw() {

    }

    protected void onPostDraw() {

    }

    /**
     * 销毁滤镜资源，需要在GL线程中调用
     */
    public void release() {
        // A keepAlive filter keeps its GL objects, its cached locations and its prepared flag.
        if (keepAlive) {
            return;
        }
        if (!isReleased()) {
            AppLog.Logger.log("release !! " + tag + " " + prepared);
            GLES20.glDeleteProgram(programId);
            programId = 0;
            GLES20.glDeleteShader(vertexShaderId);
            vertexShaderId = 0;
            GLES20.glDeleteShader(fragmentShaderId);
            fragmentShaderId = 0;
            GLES20.glDeleteBuffers(1, new int[]{vboId}, 0);
            vboId = 0;
        }
        // Runs even when nothing was held, so after any release() the draws return early until
        // prepare() runs again.
        uniformLocations.clear();
        prepared = false;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String str) {
        this.tag = str;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * Also unbinds GL_ARRAY_BUFFER. Otherwise a later glVertexAttribPointer call with a
     * FloatBuffer, as in drawWithBuffer, would be read as an offset into this VBO instead of
     * client memory.
     */
    private void disableAttribs() {
        GLES20.glDisableVertexAttribArray(findLocation("aPosition"));
        GLES20.glDisableVertexAttribArray(findLocation("aTextureCoord"));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Serves drawFrameWithTransformBuffer, whose inputs never bind the VBO, so it leaves
     * GL_ARRAY_BUFFER as it is.
     */
    private void endDraw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(findLocation("aPosition"));
        GLES20.glDisableVertexAttribArray(findLocation("aTextureCoord"));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * With the VBO bound, the pointer arguments are byte offsets: aPosition reads 3 floats at
     * offset 0 and aTextureCoord reads 2 floats at offset 12, both with the 20-byte stride. A
     * textureId of -1 leaves the input texture unbound.
     */
    private void bindInputs(int textureId) {
        useProgram();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, getVbo());
        GLES20.glEnableVertexAttribArray(findLocation("aPosition"));
        GLES20.glVertexAttribPointer(findLocation("aPosition"), 3, GLES20.GL_FLOAT,
                false, 20, 0);
        GLES20.glEnableVertexAttribArray(findLocation("aTextureCoord"));
        GLES20.glVertexAttribPointer(findLocation("aTextureCoord"), 2, GLES20.GL_FLOAT,
                false, 20, 12);
        if (textureId != -1 && textureEnabled) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(findLocation("sTexture"), 0);
        }
    }

    /**
     * 绘制帧
     *
     * @param textureId  输入纹理
     * @param originalId 原始图像纹理
     */
    @SuppressLint("WrongCall")
    public void drawFrame(int textureId, int originalId) {
        if (!prepared) {
            return;
        }
        bindInputs(textureId);
        // The order matters: subclasses set their uniforms in onPreDraw once the program is in
        // use, and onBindTexture receives the original-image texture as a second input before the
        // draw.
        onPreDraw();
        onBindTexture(originalId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        onPostDraw();
        disableAttribs();
    }

    /**
     * Uses the same hook order as drawFrame, but takes its vertices from caller-supplied
     * client-side buffers instead of the quad VBO, and does not call onPostDraw.
     */
    @SuppressLint("WrongCall")
    public void drawFrameWithTransformBuffer(int textureId, int originalId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        if (!prepared) {
            return;
        }
        bindBuffers(textureId, vertexBuffer, textureBuffer);

        onPreDraw();
        onBindTexture(originalId);

        endDraw();
    }

    /**
     * Positions here are 2 tightly packed floats per vertex, so the vec4 attribute gets z = 0 and
     * w = 1 by default. Each buffer must hold at least 8 floats for the four-vertex draw, and
     * position(0) makes GL read from the start of each buffer.
     */
    private void bindBuffers(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        useProgram();
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(findLocation("aPosition"), 2, GLES20.GL_FLOAT, false, 0,
                vertexBuffer);
        GLES20.glEnableVertexAttribArray(findLocation("aPosition"));
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(findLocation("aTextureCoord"), 2, GLES20.GL_FLOAT, false,
                0, textureBuffer);
        GLES20.glEnableVertexAttribArray(findLocation("aTextureCoord"));

        if (textureId != -1 && textureEnabled) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(findLocation("sTexture"), 0);
        }
    }

    /**
     * Works like drawFrame, except that onDrawToBuffer receives the target FrameBuffer in place of
     * onBindTexture, and onPostDraw is not called. Shader.drawStepsWithBuffers uses it for
     * intermediate steps.
     */
    @SuppressLint("WrongCall")
    public void drawFrameOffscreen(int textureId, FrameBuffer output) {
        if (!prepared) {
            return;
        }
        bindInputs(textureId);
        onPreDraw();
        onDrawToBuffer(output);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        disableAttribs();
    }

    /**
     * 在buffer区域绘制
     *
     * @param textureId    输入纹理
     * @param vertexBuffer  顶点buffer
     * @param textureCoord 纹理坐标
     */
    @SuppressLint("WrongCall")
    public void drawWithBuffer(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureCoord) {
        if (!prepared) {
            return;
        }
        // Binds the same inputs as bindBuffers but calls only the onPreDraw hook; onBindTexture
        // and onPostDraw are not called on this path.
        useProgram();
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(findLocation("aPosition"), 2, GLES20.GL_FLOAT, false, 0,
                vertexBuffer);
        GLES20.glEnableVertexAttribArray(findLocation("aPosition"));
        textureCoord.position(0);
        GLES20.glVertexAttribPointer(findLocation("aTextureCoord"), 2,
                GLES20.GL_FLOAT, false, 0, textureCoord);
        GLES20.glEnableVertexAttribArray(findLocation("aTextureCoord"));

        if (textureId != -1 && textureEnabled) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(findLocation("sTexture"), 0);
        }

        onPreDraw();

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(findLocation("aPosition"));
        GLES20.glDisableVertexAttribArray(findLocation("aTextureCoord"));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
