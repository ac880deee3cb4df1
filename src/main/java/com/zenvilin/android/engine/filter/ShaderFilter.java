/*
 * Builds one GLSL ES program from an ordered list of effect passes, then feeds it uniform values
 * and extra textures every frame. The add… methods append a ShaderPass to shaderPasses and raise
 * the matching has… flag. prepare joins the static header, per-pass declaration and per-pass body
 * strings into vertexSource and fragmentSource, runs the base setup and uploads pass bitmaps as
 * textures. onSizeChanged derives per-pixel step sizes from the surface size, and onPreDraw sends
 * each flagged value and binds each pass texture to its unit. clone makes a filter with its own
 * pass bitmaps and step buffer, and release frees pass textures before the base resources.
 */
package com.zenvilin.android.engine.filter;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.zenvilin.android.engine.base.gl.GlUtils;
import com.zenvilin.android.engine.core.BitmapTexture;
import com.zenvilin.android.engine.core.Renderer;
import com.zenvilin.base.util.AppLog.Logger;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * vertexSource, fragmentSource, findLocation, offscreen and tag are not declared here, so they
 * come from BaseFilter; prepare, release, onSizeChanged and onPreDraw override its lifecycle
 * hooks.
 */
public class ShaderFilter extends BaseFilter {

    /**
     * The header, body header and footer strings frame the per-pass pieces. The build methods lay
     * them out as header, pass declarations, body header, pass bodies, footer. They are static, so
     * every instance builds from the same strings as they stand when its prepare runs.
     */
    public static String vertexShaderHeader = "";
    public static String vertexShaderFooter = "";
    public static String vertexShaderBodyHeader = "";
    public static String fragmentShaderHeader = "";
    public static String fragmentShaderBodyHeader = "";
    public static String fragmentShaderFooter = "";

    /**
     * Last surface size given to onSizeChanged. Both stay 0 until then, and setTexelScale uses
     * that to hold off computing the texel steps.
     */
    private int width;
    private int height;
    /**
     * Ordered list of passes. Its order sets the order of the body snippets in the fragment
     * shader; the bodies shown here read and write textureColor, so a later pass works on the
     * colour an earlier one left.
     */
    private ArrayList<ShaderPass> shaderPasses;

    /**
     * Each effect has a declaration string, placed before the fragment body header, and a body
     * string, placed after it in pass order.
     */
    public static String exposureUniformSource = "";
    public static String exposureFunctionSource = "";

    /**
     * Sent to the exposure uniform in onPreDraw, and only while hasExposure is set. setExposure
     * changes it; the new value reaches the GPU on the next draw without a shader rebuild.
     */
    private float exposure = -0.01f;
    private boolean hasExposure;

    public static String contrastUniformSource = "";
    public static String contrastFunctionSource = "";

    /**
     * Sent to the contrast uniform only while hasContrast is set by addShaderWithInt or
     * addSimpleShader.
     */
    private float contrast = 0.9f;
    private boolean hasContrast;

    public static String saturationUniformSource = "";
    public static String saturationFunctionSource = "";

    /**
     * Sent to the saturation uniform while hasSaturation is set; addShaderWithValue can replace it
     * when the pass is added.
     */
    private float saturation = 1.0f;
    private boolean hasSaturation;

    public static String brightnessUniformSource = "";
    public static String brightnessFunctionSource = "";

    /**
     * Sent to the brightness uniform while hasBrightness is set; only addSimpleShader raises that
     * flag.
     */
    private float brightness = 0.0f;
    private boolean hasBrightness;

    public static String lookupUniformSource = "";
    public static String lookupFunctionSource = "";

    /**
     * Declares the LUT sampler and its blend weight under placeholder names. The default
     * constructor renames both in this shared string, so the names the shader sees match the ones
     * onPreDraw looks up.
     */
    public static String lookup2UniformSource = "uniform sampler2D fragTexture;\nuniform lowp float fragVal1;";
    /**
     * Lookup body: contrast 0.9 around 0.5 first, so r 0.6 becomes 0.59. Blue times 255 picks two
     * neighbouring cells of a 16-wide grid: blue 0.5 gives 127.5, so quad1 is row 7, column 15
     * (127 - 112), and quad2 is row 8, column 0 (128 - 128). Red and green set the spot inside
     * each cell. The two samples are mixed by fract(127.5) = 0.5, then mixed with the input by the
     * intensity uniform.
     */
    public static String lookup2FunctionSource = "{\n" +
            "    textureColor =  vec4(((textureColor.rgb - vec3(0.5)) * 0.9 + vec3(0.5)), textureColor.w);\n" +
            "    mediump float blueColor = textureColor.b * 255.0;\n" +
            "    mediump vec2 quad1;\n" +
            "    quad1.y = floor(blueColor / 16.0);\n" +
            "    quad1.x = floor(blueColor) - (quad1.y * 16.0);\n" +
            "    mediump vec2 quad2;\n" +
            "    quad2.y = floor(ceil(blueColor) / 15.999);\n" +
            "    quad2.x = ceil(blueColor) - (quad2.y * 16.0);\n" +
            "    mediump vec2 texPos1;\n" +
            "    texPos1.x = (quad1.x * 0.0625) + 0.0009765625 + (0.06054687 * textureColor.r); // 0.0009765625 : 0.5/512, 0.001953125 : 1/512\n" +
            "    texPos1.y = (quad1.y * 0.0625) + 0.0009765625 + (0.06054687 * textureColor.g);\n" +
            "    mediump vec2 texPos2;\n" +
            "    texPos2.x = (quad2.x * 0.0625) + 0.0009765625 + (0.06054687 * textureColor.r);\n" +
            "    texPos2.y = (quad2.y * 0.0625) + 0.0009765625 + (0.06054687 * textureColor.g);\n" +
            "    mediump vec4 newColor1 = texture2D(fragTexture , texPos1);\n" +
            "    mediump vec4 newColor2 = texture2D(fragTexture , texPos2);\n" +
            "    mediump vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n" +
            "    textureColor = mix(textureColor, vec4(newColor.rgb, textureColor.w), fragVal1);\n" +
            "}";

    /**
     * Sent as lookup_intensity or lookup_intensity2 in onPreDraw, and only for a pass whose
     * sampler name matches and which has a texture id. In the LOOKUP2 body it is the final mix
     * weight: 0 keeps the input colour and 1 takes the looked-up colour.
     */
    private float lookupIntensity = 1.0f;
    private float lookupIntensity2 = 1.0f;

    /**
     * The blend strings pair with bitmap passes from addBitmapShader; each pass's sampler name is
     * set there, not in these strings.
     */
    public static String normalBlendUniformSource = "";
    public static String normalBlendFunctionSource = "";
    public static String lightenBlendUniformSource = "";
    public static String lightenBlendFunctionSource = "";
    public static String overlayBlendUniformSource = "";
    public static String overlayBlendFunctionSource = "";
    public static String multiplyBlendUniformSource = "";
    public static String multiplyBlendFunctionSource = "";
    public static String softLightBlendUniformSource = "";
    public static String softLightBlendFunctionSource = "";
    public static String screenBlendUniformSource = "";
    public static String screenBlendFunctionSource = "";
    public static String hardBlendUniformSource = "";
    public static String hardBlendFunctionSource = "";

    public static String vignetteUniformSource = "";
    public static String vignetteFunctionSource = "";

    public static String stretchUniformSource = "";
    public static String stretchFunctionSource = "";

    public static String crossHatchUniformSource = "";
    public static String crossHatchFunctionSource = "";

    /**
     * GRAYSCALE, CGACOLORSPACE and INVERT have only a body string, so buildFragmentShader adds
     * nothing for them before the body header.
     */
    public static String grayscaleFunctionSource = "";
    public static String cgaFunctionSource = "";

    public static String invertFunctionSource = "";

    public static String pixellateUniformSource = "";
    public static String pixellateFunctionSource = "";

    public static String sketchUniformSource = "";
    public static String sketchFunctionSource = "";

    public static String sharpenUniformSource = "";
    public static String sharpenFunctionSource = "";

    public static String previewVignetteUniformSource = "";
    public static String previewVignetteFunctionSource = "";


    /**
     * Two alternative skin bodies plus one declaration string; buildFragmentShader picks the body
     * from GlUtils.rendererLevel.
     */
    public static String skinSmoothEnabledSource = "";
    public static String skinSmoothDisabledSource = "";
    public static String skinSmoothUniformSource =  "";

    public static String vibranceUniformSource = "uniform lowp float vibrance;";
    /**
     * Vibrance body: amt = (max - average) * (-vibrance * 3). For rgb 0.8, 0.5, 0.2 the average is
     * 0.5 and the max 0.8. With vibrance 0.1, amt = 0.3 * -0.3 = -0.09, so green moves away from
     * the max, to 0.5 + 0.3 * -0.09 = 0.473. A vibrance of 0 gives amt 0 and leaves the colour as
     * it was.
     */
    public static String vibranceFunctionSource = "{\n" +
                                "    lowp float average = (textureColor.r + textureColor.g + textureColor.b) / 3.0;\n" +
                                "    lowp float mx = max(textureColor.r, max(textureColor.g, textureColor.b));\n" +
                                "    lowp float amt = (mx - average) * (-vibrance * 3.0);\n" +
                                "    textureColor.rgb = mix(textureColor.rgb, vec3(mx), amt);\n" +
                                "}\n";

    /**
     * Sent as the int uniform SkinEnable while hasSkinSmooth is set.
     */
    private int skinEnable = 1;
    /**
     * Radius and centre of the SkinExcludeCircle uniforms; the centre defaults to the middle of
     * the texture space.
     */
    private float skinExcludeRadius = 0.5f;
    private PointF skinExcludePoint = new PointF(0.5f, 0.5f);

    /**
     * Texture unit for the next bitmap pass. It starts at 2 in the default constructor and is
     * carried into clones, so cloned passes keep the units their shader setup expects.
     */
    private int nextTextureUnit;

    /**
     * Sent as pixelFractionalWidthOfPixel and pixelAspectRatio; addShaderWithFloats sets both for
     * PIXELLATE.
     */
    private float pixelFractionalWidth = 0.0125f;
    private float pixelAspectRatio = 1.0f;

    /**
     * Cross-hatch spacing and line width; onSizeChanged may raise the spacing to a floor derived
     * from the width.
     */
    private float crossHatchSpacing = 0.03f;
    private float crossHatchLineWidth = 0.003f;

    /**
     * Stretch distortion centre, sent as the vec2 sdCenter, and its strength as sdIntensity.
     */
    private float sdCenterX = 0.5f;
    private float sdCenterY = 0.5f;
    private float sdIntensity = 0.5f;

    private float vignetteCenterX = 0.5f;
    private float vignetteCenterY = 0.5f;
    /**
     * Sent as three separate floats, vignetteColorR, G and B, so any array given here needs at
     * least three elements. addVignetteShader stores the caller's array itself.
     */
    private float[] vignetteColor = { 0, 0, 0 };
    private float vignetteStart = 0.75f;
    private float vignetteEnd = 0.85f;

    /**
     * Multiplier applied to one pixel's size: texelWidth = sobelScale / width, so a scale of 2
     * makes the edge passes sample two pixels away.
     */
    private float sobelScale = 1.0f;
    /**
     * Shared by the SKETCH, SOBELTHRESHOLD and TUNE uniforms; set by onSizeChanged or
     * setTexelScale and copied as they are by clone.
     */
    private float texelWidth;
    private float texelHeight;
    private float sobelThreshold = 0.9f;

    /**
     * TUNE defaults: an edge magnitude of 0.2 or more turns a pixel black, and colours are rounded
     * to steps of 1/10.
     */
    private float tuneThreshold = 0.2f;
    private float tuneQuantizationLevels = 10.0f;

    /**
     * Flags that gate what onPreDraw sends. The add… methods set them to true, and no method in
     * this class clears them.
     */
    private boolean hasStretchDistortion;
    private boolean hasCrossHatch;
    private boolean hasSketch;
    private boolean hasSobelThreshold;
    private boolean hasTune;
    private boolean hasPixellate;
    private boolean hasSharpen;
    private boolean hasVignette;
    private boolean hasVibrance;
    private boolean hasSkinSmooth;

    /**
     * Second vignette with its own uniform names and values, set the same way as the first by
     * addVignetteShader or addSimpleShader.
     */
    private boolean hasPreviewVignette;
    private float previewVignetteCenterX = 0.5f;
    private float previewVignetteCenterY = 0.5f;
    private float[] previewVignetteColor = { 0, 0, 0 };
    private float previewVignetteStart = 0.75f;
    private float previewVignetteEnd = 0.85f;

    /**
     * Sent as simageWidthFactor and simageHeightFactor; these defaults hold until onSizeChanged
     * sets them to one pixel, 1/width and 1/height.
     */
    private float sharpenWidthFactor = 0.004f;
    private float sharpenHeightFactor = 0.004f;
    private float sharpness = 0.0f;

    /**
     * Two floats sent as the vec2 SkinSingleStepOffset. onSizeChanged replaces the buffer with one
     * of 2/width and 2/height.
     */
    private FloatBuffer skinStepOffset = FloatBuffer.wrap(new float[]{0.0025f, 0.0025f});

    /**
     * Default 0 makes the vibrance body leave colours as they were until a value is set.
     */
    private float vibrance = 0.0f;

    // Assembles the vertex shader; edge detecting passes need the neighbour texture coordinates.
    private void buildVertexShader() {

        // The vertex shader is rebuilt from scratch on each call, so a rebuild never keeps code
        // from an earlier pass list.
        vertexSource = vertexShaderHeader + "\n";

        // Only SOBELTHRESHOLD and TUNE need extra vertex declarations; other types leave the
        // vertex shader to the static strings.
        for (int i = 0; i < shaderPasses.size(); i++) {
            ShaderType type = shaderPasses.get(i).type;
            switch (type) {
                case SOBELTHRESHOLD:
                case TUNE:
                    // Texel size uniforms and eight neighbour varyings. Their names must match the
                    // varyings declared in the fragment shader for the same pass types, or the
                    // program cannot link them.
                    vertexSource = vertexSource + "\nuniform mediump float texelWidth;" +
                            "uniform mediump float texelHeight;" +
                            "varying mediump vec2 leftTextureCoordinate;" +
                            "varying mediump vec2 rightTextureCoordinate;" +
                            "varying mediump vec2 topTextureCoordinate;" +
                            "varying mediump vec2 topLeftTextureCoordinate;" +
                            "varying mediump vec2 topRightTextureCoordinate;" +
                            "varying mediump vec2 bottomTextureCoordinate;" +
                            "varying mediump vec2 bottomLeftTextureCoordinate;" +
                            "varying mediump vec2 bottomRightTextureCoordinate;\n";
                    break;
                default:
                    break;
            }
        }
        // The body header separates declarations from statements, so the neighbour coordinates
        // below are computed inside the shader's main code.
        vertexSource = vertexSource + "\n" + vertexShaderBodyHeader + "\n";

        for (int i = 0; i < shaderPasses.size(); i++) {
            ShaderType type = shaderPasses.get(i).type;
            switch (type) {
                case SOBELTHRESHOLD:
                case TUNE:
                    // Neighbour coordinates are vTextureCoord offset by one texel. With texelWidth
                    // 0.001 and texelHeight 0.002, left is coord - (0.001, 0) and topRight is
                    // coord + (0.001, -0.002); top has the smaller y.
                    vertexSource = vertexSource + "\nvec2 widthStep = vec2(texelWidth, 0.0);" +
                            "vec2 heightStep = vec2(0.0, texelHeight);" +
                            "vec2 widthHeightStep = vec2(texelWidth, texelHeight);" +
                            "vec2 widthNegativeHeightStep = vec2(texelWidth, -texelHeight);" +
                            "leftTextureCoordinate = vTextureCoord - widthStep;" +
                            "rightTextureCoordinate = vTextureCoord + widthStep;" +
                            "topTextureCoordinate = vTextureCoord - heightStep;" +
                            "topLeftTextureCoordinate = vTextureCoord - widthHeightStep;" +
                            "topRightTextureCoordinate = vTextureCoord + widthNegativeHeightStep;" +
                            "bottomTextureCoordinate = vTextureCoord + heightStep;" +
                            "bottomLeftTextureCoordinate = vTextureCoord - widthNegativeHeightStep;" +
                            "bottomRightTextureCoordinate = vTextureCoord + widthHeightStep;\n";
                    break;
                default:
                    break;
            }
        }
        // Footer closes the vertex shader after all pass statements.
        vertexSource = vertexSource + "\n" + vertexShaderFooter + "\n";
    }

    // Assembles the fragment shader: first the uniforms of every pass, then their bodies in pass order.
    private void buildFragmentShader() {

        // Built in two loops over the same list, so every declaration comes before the body header
        // and every body after it.
        fragmentSource = fragmentShaderHeader + "\n";

        // First loop: only the uniform and varying declarations, in pass order.
        for (int i = 0; i < shaderPasses.size(); i++) {
            ShaderType type = shaderPasses.get(i).type;
            switch (type) {
                case EXPOSURE:
                    fragmentSource = fragmentSource + exposureUniformSource;
                    break;
                case CONTRAST:
                    fragmentSource = fragmentSource + contrastUniformSource;
                    break;
                case SATURATION:
                    fragmentSource = fragmentSource + saturationUniformSource;
                    break;
                case VIBRANCE:
                    fragmentSource = fragmentSource + vibranceUniformSource;
                    break;
                case BRIGHTENESS:
                    fragmentSource = fragmentSource + brightnessUniformSource;
                    break;
                case SHARPEN:
                    fragmentSource = fragmentSource + sharpenUniformSource;
                    break;
                case VIGNETTE:
                    fragmentSource = fragmentSource + vignetteUniformSource;
                    break;
                case PREVIEW_VIGNETTE:
                    fragmentSource = fragmentSource + previewVignetteUniformSource;
                    break;
                case SKIN_SMOOTH:
                    fragmentSource = fragmentSource + skinSmoothUniformSource;
                    break;
                case STRETCHDISTORTION:
                    fragmentSource = fragmentSource + stretchUniformSource;
                    break;
                case CROSSHATCH:
                    fragmentSource = fragmentSource + crossHatchUniformSource;
                    break;
                case SKETCH:
                    fragmentSource = fragmentSource + sketchUniformSource;
                    break;
                case SOBELTHRESHOLD:
                    // Neighbour varyings plus the threshold uniform for the edge pass. The names
                    // match those written by the vertex shader.
                    fragmentSource = fragmentSource + "\n varying mediump vec2 leftTextureCoordinate;\n" +
                            "varying mediump vec2 rightTextureCoordinate;\n" +
                            "varying mediump vec2 topTextureCoordinate;\n" +
                            "varying mediump vec2 topLeftTextureCoordinate;\n" +
                            "varying mediump vec2 topRightTextureCoordinate;\n" +
                            "varying mediump vec2 bottomTextureCoordinate;\n" +
                            "varying mediump vec2 bottomLeftTextureCoordinate;\n" +
                            "varying mediump vec2 bottomRightTextureCoordinate;\n" +
                            "uniform lowp float sobelThreshold;\n";
                    break;
                case PIXELLATE:
                    fragmentSource = fragmentSource + pixellateUniformSource;
                    break;
                case LOOKUP:
                    fragmentSource = fragmentSource + lookupUniformSource;
                    break;
                case LOOKUP2:
                    fragmentSource = fragmentSource + lookup2UniformSource;
                    break;
                case NORMALBLEND:
                    fragmentSource = fragmentSource + normalBlendUniformSource;
                    break;
                case LIGHTENBLEND:
                    fragmentSource = fragmentSource + lightenBlendUniformSource;
                    break;
                case OVERAYBLEND:
                    fragmentSource = fragmentSource + overlayBlendUniformSource;
                    break;
                case MULTIPLYBLEND:
                    fragmentSource = fragmentSource + multiplyBlendUniformSource;
                    break;
                case SOFTLIGHTBLEND:
                    fragmentSource = fragmentSource + softLightBlendUniformSource;
                    break;
                case SCREENBLEND:
                    fragmentSource = fragmentSource + screenBlendUniformSource;
                    break;
                case HARDBLEND:
                    fragmentSource = fragmentSource + hardBlendUniformSource;
                    break;
                case TUNE:
                    // TUNE declares the same neighbour varyings as SOBELTHRESHOLD, plus its
                    // threshold and quantisation uniforms.
                    fragmentSource = fragmentSource + "\n varying mediump vec2 leftTextureCoordinate;\n" +
                            "varying mediump vec2 rightTextureCoordinate;\n" +
                            "varying mediump vec2 topTextureCoordinate;\n" +
                            "varying mediump vec2 topLeftTextureCoordinate;\n" +
                            "varying mediump vec2 topRightTextureCoordinate;\n" +
                            "varying mediump vec2 bottomTextureCoordinate;\n" +
                            "varying mediump vec2 bottomLeftTextureCoordinate;\n" +
                            "varying mediump vec2 bottomRightTextureCoordinate;\n" +
                            "uniform lowp float tuneThreshold;\n" +
                            "uniform lowp float tuneQuantizationLevels;\n";
                    break;
                default:
                    break;
            }
        }
        // Body header sits between the two loops; everything after it is statements in the
        // shader's main code.
        fragmentSource = fragmentSource + "\n" + fragmentShaderBodyHeader + "\n";

        // Second loop: one body per pass, in list order, each working on the colour left by the
        // bodies before it.
        for (int i = 0; i < shaderPasses.size(); i++) {
            ShaderPass pass = shaderPasses.get(i);
            ShaderType type = pass.type;
            switch (type) {
                case BRIGHTENESS:
                    fragmentSource = fragmentSource + brightnessFunctionSource;
                    break;
                case EXPOSURE:
                    fragmentSource = fragmentSource + exposureFunctionSource;
                    break;
                case CONTRAST:
                    fragmentSource = fragmentSource + contrastFunctionSource;
                    break;
                case SATURATION:
                    fragmentSource = fragmentSource + saturationFunctionSource;
                    break;
                case VIBRANCE:
                    fragmentSource = fragmentSource + vibranceFunctionSource;
                    break;
                case INVERT:
                    fragmentSource = fragmentSource + invertFunctionSource;
                    break;
                case LOOKUP:
                    fragmentSource = fragmentSource + lookupFunctionSource;
                    break;
                case LOOKUP2:
                    fragmentSource = fragmentSource + lookup2FunctionSource;
                    break;
                case NORMALBLEND:
                    fragmentSource = fragmentSource + normalBlendFunctionSource;
                    break;
                case LIGHTENBLEND:
                    fragmentSource = fragmentSource + lightenBlendFunctionSource;
                    break;
                case OVERAYBLEND:
                    fragmentSource = fragmentSource + overlayBlendFunctionSource;
                    break;
                case HARDBLEND:
                    fragmentSource = fragmentSource + hardBlendFunctionSource;
                    break;
                case SOFTLIGHTBLEND:
                    fragmentSource = fragmentSource + softLightBlendFunctionSource;
                    break;
                case MULTIPLYBLEND:
                    fragmentSource = fragmentSource + multiplyBlendFunctionSource;
                    break;
                case SCREENBLEND:
                    fragmentSource = fragmentSource + screenBlendFunctionSource;
                    break;
                case VIGNETTE:
                    fragmentSource = fragmentSource + vignetteFunctionSource;
                    break;
                case STRETCHDISTORTION:
                    fragmentSource = fragmentSource + stretchFunctionSource;
                    break;
                case CROSSHATCH:
                    fragmentSource = fragmentSource + crossHatchFunctionSource;
                    break;
                case SKETCH:
                    fragmentSource = fragmentSource + sketchFunctionSource;
                    break;
                case SOBELTHRESHOLD:
                    // Sobel: h and v weigh the eight neighbour reds, and mag = 1 - edge length.
                    // step gives 1 when mag >= threshold. With threshold 0.9, an edge length of
                    // 0.05 gives mag 0.95 and white, and 0.3 gives 0.7 and black. The alpha is set
                    // to 1.
                    fragmentSource = fragmentSource + "{\n" +
                            "    mediump float bottomLeftIntensity = texture2D(sTexture, bottomLeftTextureCoordinate).r;\n" +
                            "    mediump float topRightIntensity = texture2D(sTexture, topRightTextureCoordinate).r;\n" +
                            "    mediump float topLeftIntensity = texture2D(sTexture, topLeftTextureCoordinate).r;\n" +
                            "    mediump float bottomRightIntensity = texture2D(sTexture, bottomRightTextureCoordinate).r;\n" +
                            "    mediump float leftIntensity = texture2D(sTexture, leftTextureCoordinate).r;\n" +
                            "    mediump float rightIntensity = texture2D(sTexture, rightTextureCoordinate).r;\n" +
                            "    mediump float bottomIntensity = texture2D(sTexture, bottomTextureCoordinate).r;\n" +
                            "    mediump float topIntensity = texture2D(sTexture, topTextureCoordinate).r;\n" +
                            "    mediump float h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;\n" +
                            "    mediump float v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;\n" +
                            "    mediump float mag = 1.0 - length(vec2(h, v));\n" +
                            "    mag = step(sobelThreshold, mag);\n" +
                            "    textureColor = vec4(vec3(mag), 1.0);\n" +
                            "}\n";
                    break;
                case GRAYSCALE:
                    fragmentSource = fragmentSource + grayscaleFunctionSource;
                    break;
                case CGACOLORSPACE:
                    fragmentSource = fragmentSource + cgaFunctionSource;
                    break;
                case PIXELLATE:
                    fragmentSource = fragmentSource + pixellateFunctionSource;
                    break;
                case TUNE:
                    // TUNE rounds each channel to tuneQuantizationLevels steps: with 10, 0.34
                    // becomes floor(3.9) / 10 = 0.3. A pixel whose edge length reaches
                    // tuneThreshold is multiplied by 0, so it becomes black. This body writes
                    // gl_FragColor directly instead of textureColor.
                    fragmentSource = fragmentSource + "{\n" +
                            "lowp float bottomLeftIntensity = texture2D(sTexture, bottomLeftTextureCoordinate).r;" +
                            "lowp float topRightIntensity = texture2D(sTexture, topRightTextureCoordinate).r;" +
                            "lowp float topLeftIntensity = texture2D(sTexture, topLeftTextureCoordinate).r;" +
                            "lowp float bottomRightIntensity = texture2D(sTexture, bottomRightTextureCoordinate).r;" +
                            "lowp float leftIntensity = texture2D(sTexture, leftTextureCoordinate).r;" +
                            "lowp float rightIntensity = texture2D(sTexture, rightTextureCoordinate).r;" +
                            "lowp float bottomIntensity = texture2D(sTexture, bottomTextureCoordinate).r;" +
                            "lowp float topIntensity = texture2D(sTexture, topTextureCoordinate).r;" +
                            "lowp float h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;" +
                            "lowp float v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;" +
                            "lowp float mag = length(vec2(h, v));" +
                            "lowp vec3 posterizedImageColor = floor((textureColor.rgb * tuneQuantizationLevels) + 0.5) / tuneQuantizationLevels;" +
                            "lowp float thresholdTest = 1.0 - step(tuneThreshold, mag);" +
                            "gl_FragColor = vec4(posterizedImageColor * thresholdTest, textureColor.a);" +
                            "}\n";
                    break;
                case SHARPEN:
                    fragmentSource = fragmentSource + sharpenFunctionSource;
                    break;
                case PREVIEW_VIGNETTE:
                    fragmentSource = fragmentSource + previewVignetteFunctionSource;
                    break;
                case SKIN_SMOOTH:
                    Logger.debug("onSurfaceCreated skin smooth " + GlUtils.rendererLevel);
                    // The skin smoothing body is chosen from GlUtils.rendererLevel at build
                    // time, so a level change takes effect only when prepare builds the shader
                    // again.
                    fragmentSource = fragmentSource + (GlUtils.rendererLevel > 0 ? skinSmoothEnabledSource : skinSmoothDisabledSource);
                    break;
                default:
                    break;
            }
        }
        // Footer closes the fragment shader after the last pass body.
        fragmentSource = fragmentSource + "\n" + fragmentShaderFooter + "\n";
    }

    /**
     * The setters only store values. They reach the GPU on the next onPreDraw when the matching
     * flag is set, and none of them rebuilds the shader.
     */
    public void setExposure(float f) {
        this.exposure = f;
    }

    public void setContrast(float f) {
        this.contrast = f;
    }

    public void setSaturation(float f) {
        this.saturation = f;
    }

    public void setBrightness(float f) {
        this.brightness = f;
    }

    /**
     * Sent only while a pass using the lookupTexture sampler has a texture id.
     */
    public void setLookupIntensity(float f) {
        this.lookupIntensity = f;
    }

    /**
     * Sent only while a pass using the lookupTexture2 sampler has a texture id.
     */
    public void setLookupIntensity2(float f) {
        this.lookupIntensity2 = f;
    }

    public void setVignetteStart(float f) {
        this.vignetteStart = f;
    }

    /**
     * A value below one pixel's width can be raised by a later onSizeChanged while a cross-hatch
     * pass exists.
     */
    public void setCrossHatchSpacing(float f) {
        this.crossHatchSpacing = f;
    }

    public void setCrossHatchLineWidth(float f) {
        this.crossHatchLineWidth = f;
    }

    /**
     * The texel size is recomputed only once a positive size is known. Before the first onSizeChanged
     * only sobelScale is stored, and onSizeChanged derives the steps later.
     */
    public void setTexelScale(float f) {
        this.sobelScale = f;
        if (this.width > 0 && this.height > 0) {
            // For width 1080 and scale 1, texelWidth = 1 / 1080, about 0.000926.
            this.texelWidth = this.sobelScale / ((float)this.width);
            this.texelHeight = this.sobelScale / ((float)this.height);
        }
    }

    public void setPixelFractionalWidth(float f) {
        this.pixelFractionalWidth = f;
    }

    /**
     * Sent as the sharpness uniform only while hasSharpen is set.
     */
    public void setSharpness(float f) {
        this.sharpness = f;
    }

    public void setSdIntensity(float f) {
        this.sdIntensity = f;
    }

    /**
     * Sent to the vibrance uniform only while hasVibrance is set; see the vibrance body for how
     * the sign acts.
     */
    public void setVibrance(float f) {
        this.vibrance = f;
    }

    /**
     * The base gets a plain pass-through vertex and fragment pair; prepare builds and assigns
     * vertexSource and fragmentSource from the pass list before it calls super.prepare.
     */
    public ShaderFilter() {
        super(
                "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying mediump vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "gl_Position = aPosition;\n" +
                        "vTextureCoord = aTextureCoord.xy;\n" +
                        "}\n",
                "varying mediump vec2 vTextureCoord;\n" +
                        "uniform mediump sampler2D sTexture;\n" +
                        "void main() {\n" +
                        "gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                        "}\n"
        );
        // A new filter starts with no passes, so prepare would build only the static frame strings
        // until passes are added.
        this.shaderPasses = new ArrayList<>();
        // Bitmap passes take units from 2 upward.
        this.nextTextureUnit = 2;
        // This rewrites the shared static sources, so the renaming affects every instance. After
        // the first constructor call the placeholders are gone, and later calls change nothing.
        // The renamed names match the lookupTexture2 and lookup_intensity2 names that
        // onPreDraw and prepare look up.
        lookup2UniformSource = lookup2UniformSource.replace("fragTexture", "lookupTexture2").replace("fragVal1", "lookup_intensity2");
        lookup2FunctionSource = lookup2FunctionSource.replace("fragTexture", "lookupTexture2").replace("fragVal1", "lookup_intensity2");
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // When the base's offscreen flag is set, the size and every derived step keep their
        // earlier values.
        if (offscreen) {
            return;
        }
        this.width = width;
        this.height = height;
        if (hasCrossHatch) {
            float minSpacing;
            // One pixel's width is the smallest spacing allowed; a zero width uses a fixed
            // fallback instead of dividing by zero.
            if (width != 0) {
                minSpacing = 1.0f / width;
            } else {
                minSpacing = 0.00048828125f;
            }
            // Raising only, never lowering: at width 500 the floor is 0.002, so 0.03 stays and
            // 0.001 becomes 0.002.
            if (this.crossHatchSpacing < minSpacing) {
                this.crossHatchSpacing = minSpacing;
            }
        }
        // The three edge-style passes share one texel size. For example, scale 1 at 720x1280 gives
        // 1/720 and 1/1280.
        if (hasSketch || hasSobelThreshold || hasTune) {
            this.texelWidth = this.sobelScale / width;
            this.texelHeight = this.sobelScale / height;
        }
        // Sharpening samples one pixel away, so the factors are one pixel in texture space.
        if (hasSharpen) {
            this.sharpenWidthFactor = 1.0f / width;
            this.sharpenHeightFactor = 1.0f / height;
        }
        // A new buffer replaces the old one, so a clone that holds the previous buffer is not
        // changed. At width 720 the x step is 2/720, about 0.00278.
        if (hasSkinSmooth) {
            skinStepOffset = FloatBuffer.wrap(new float[]{2.0f / width, 2.0f / height});
        }
    }

    @Override
    public void onPreDraw() {
        // Each block runs only when its pass type was added. Uniforms of absent passes would not
        // exist in the built program.
        if (hasExposure) {
            GLES20.glUniform1f(findLocation("exposure"), exposure);
        }

        if (hasContrast) {
            GLES20.glUniform1f(findLocation("contrast"), contrast);
        }

        if (hasSaturation) {
            GLES20.glUniform1f(findLocation("saturation"), saturation);
        }

        if (hasVibrance) {
            GLES20.glUniform1f(findLocation("vibrance"), vibrance);
        }

        if (hasBrightness) {
            GLES20.glUniform1f(findLocation("brightness"), brightness);
        }

        // Binds each uploaded pass texture to its own unit and points its sampler uniform there.
        // Passes with no texture id, including all passes without a bitmap, are skipped.
        for (ShaderPass pass : shaderPasses) {
            if (pass.textureId != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + pass.textureUnit);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pass.textureId);
                GLES20.glUniform1i(findLocation(pass.uniformName), pass.textureUnit);
                // Lookup passes also carry an intensity, sent with the texture so it is set only
                // when the LUT is bound.
                if (pass.uniformName.equalsIgnoreCase("lookupTexture")) {
                    GLES20.glUniform1f(findLocation("lookup_intensity"), lookupIntensity);
                } else if (pass.uniformName.equalsIgnoreCase("lookupTexture2")) {
                    GLES20.glUniform1f(findLocation("lookup_intensity2"), lookupIntensity2);
                }
            }
        }
        // The vignette colour goes as three floats, read from the first three array elements.
        if (hasVignette) {
            GLES20.glUniform2f(findLocation("vignetteCenter"), vignetteCenterX, vignetteCenterY);
            GLES20.glUniform1f(findLocation("vignetteColorR"), vignetteColor[0]);
            GLES20.glUniform1f(findLocation("vignetteColorG"), vignetteColor[1]);
            GLES20.glUniform1f(findLocation("vignetteColorB"), vignetteColor[2]);
            GLES20.glUniform1f(findLocation("vignetteStart"), vignetteStart);
            GLES20.glUniform1f(findLocation("vignetteEnd"), vignetteEnd);
        }

        if (hasStretchDistortion) {
            GLES20.glUniform2f(findLocation("sdCenter"), sdCenterX, sdCenterY);
            GLES20.glUniform1f(findLocation("sdIntensity"), sdIntensity);
        }

        if (hasCrossHatch) {
            GLES20.glUniform1f(findLocation("crossHatchLineWidth"), crossHatchLineWidth);
            GLES20.glUniform1f(findLocation("crossHatchSpacing"), crossHatchSpacing);
        }

        // SKETCH, SOBELTHRESHOLD and TUNE each send the same texelWidth and texelHeight values, so
        // several of them together send identical numbers.
        if (hasSketch) {
            GLES20.glUniform1f(findLocation("texelWidth"), texelWidth);
            GLES20.glUniform1f(findLocation("texelHeight"), texelHeight);
        }

        if (hasSobelThreshold) {
            GLES20.glUniform1f(findLocation("texelWidth"), texelWidth);
            GLES20.glUniform1f(findLocation("texelHeight"), texelHeight);
            GLES20.glUniform1f(findLocation("sobelThreshold"), sobelThreshold);
        }

        if (hasTune) {
            GLES20.glUniform1f(findLocation("texelWidth"), texelWidth);
            GLES20.glUniform1f(findLocation("texelHeight"), texelHeight);
            GLES20.glUniform1f(findLocation("tuneThreshold"), tuneThreshold);
            GLES20.glUniform1f(findLocation("tuneQuantizationLevels"), tuneQuantizationLevels);
        }

        if (hasPixellate) {
            GLES20.glUniform1f(findLocation("pixelFractionalWidthOfPixel"), pixelFractionalWidth);
            GLES20.glUniform1f(findLocation("pixelAspectRatio"), pixelAspectRatio);
        }

        // Uniform names here differ from the field names; changing either side breaks the match
        // with the sharpen strings.
        if (hasSharpen) {
            GLES20.glUniform1f(findLocation("simageWidthFactor"), sharpenWidthFactor);
            GLES20.glUniform1f(findLocation("simageHeightFactor"), sharpenHeightFactor);
            GLES20.glUniform1f(findLocation("sharpness"), sharpness);
        }

        if (hasPreviewVignette) {
            GLES20.glUniform2f(findLocation("previewVignetteCenter"), previewVignetteCenterX, previewVignetteCenterY);
            GLES20.glUniform1f(findLocation("previewVignetteColorR"), previewVignetteColor[0]);
            GLES20.glUniform1f(findLocation("previewVignetteColorG"), previewVignetteColor[1]);
            GLES20.glUniform1f(findLocation("previewVignetteColorB"), previewVignetteColor[2]);
            GLES20.glUniform1f(findLocation("previewVignetteStart"), previewVignetteStart);
            GLES20.glUniform1f(findLocation("previewVignetteEnd"), previewVignetteEnd);
        }

        // glUniform2fv with count 1 reads two floats from the buffer's current position, which is
        // why clone puts the source buffer back to position 0.
        if (hasSkinSmooth) {
            GLES20.glUniform2fv(findLocation("SkinSingleStepOffset"), 1, skinStepOffset);
            GLES20.glUniform1f(findLocation("SkinExcludeCircleRadius"), skinExcludeRadius);
            GLES20.glUniform2f(findLocation("SkinExcludeCirclePoint"), skinExcludePoint.x, skinExcludePoint.y);
            GLES20.glUniform1i(findLocation("SkinEnable"), skinEnable);
        }
    }

    @Override
    public void prepare() {

        // Both sources are built before the base setup, so the program is made from the current
        // pass list.
        buildVertexShader();
        buildFragmentShader();
        // The shader code is assembled from the current pass list before the base setup runs.
        // Passes added after prepare are not in the code until prepare runs again.
        super.prepare();

        // Logs the flags and pass count at setup.
        Logger.debug("setup "+ hasExposure + " " + hasContrast+ " " + shaderPasses.size());

        for (ShaderPass pass : shaderPasses) {
            Logger.debug("shader SETup Enable " + pass.textureId + " "+ (pass.bitmap != null && !pass.bitmap.isRecycled()));
            // A pass is uploaded only when it has no texture yet and a usable bitmap. Running
            // prepare again does not create a second texture for the same pass.
            if (pass.textureId == -1 && pass.bitmap != null && !pass.bitmap.isRecycled()) {
                // The pass's unit is made active before upload, so the new texture is created
                // while that unit is current.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + pass.textureUnit);
                // Both lookup samplers are uploaded through the native helper, which returns the
                // new texture id.
                if (pass.uniformName.equalsIgnoreCase("lookupTexture")) {
                    pass.textureId = ImageNativeLibrary.glTexImage2D(pass.bitmap, -1);
                }
                else if (pass.uniformName.equalsIgnoreCase("lookupTexture2")) {
                    pass.textureId = ImageNativeLibrary.glTexImage2D(pass.bitmap, -1);
                }
                else {
                    // Other bitmap passes use a BitmapTexture, kept in glTexture so release can
                    // free it as well.
                    pass.glTexture = new BitmapTexture(pass.bitmap, false);
                    // The offscreen mode is set before its prepare so the texture is created in
                    // that mode.
                    if (offscreen) {
                        ((BitmapTexture)pass.glTexture).setOffscreen();
                    }
                    pass.glTexture.prepare();
                    pass.textureId = pass.glTexture.getTextureId();
                }
            }
        }
    }

    @Override
    public void release() {
        // Pass textures are freed before the base resources; each pass resets its id to -1, so a
        // later prepare can upload again.
        for (ShaderPass pass : shaderPasses) {
            pass.release();
        }

        super.release();
    }

    /**
     * Builds a full copy through the long constructor, which clones each pass.
     */
    @Override
    public ShaderFilter clone() {

        // The skin step offset is copied into a new buffer instead of being shared, so a later
        // onSizeChanged on either filter cannot change the other's uniform data.
        FloatBuffer stepOffset = FloatBuffer.allocate(skinStepOffset.capacity());
        // Rewinding first copies both floats from the start. The second rewind puts the source
        // back to position 0, where onPreDraw reads it.
        skinStepOffset.rewind();
        stepOffset.put(skinStepOffset);
        skinStepOffset.rewind();
        // flip sets the copy's limit to the two floats written and its position to 0, ready for
        // glUniform2fv.
        stepOffset.flip();

        // The colour arrays are passed as they are, so source and clone share them; changing an
        // element of one changes both. tag and nextTextureUnit carry over.
        ShaderFilter bf = new ShaderFilter(hasExposure, exposure, hasContrast, contrast, hasSaturation, saturation, hasVibrance, vibrance, hasBrightness, brightness, lookupIntensity, lookupIntensity2,
                hasVignette, vignetteCenterX, vignetteCenterY, vignetteColor, vignetteStart, vignetteEnd,
                hasStretchDistortion, sdCenterX, sdCenterY, sdIntensity,
                hasCrossHatch, crossHatchSpacing, crossHatchLineWidth,
                hasPixellate, pixelFractionalWidth, pixelAspectRatio,
                sobelScale, texelWidth, texelHeight,
                hasSketch, hasSobelThreshold, sobelThreshold,
                hasTune, tuneThreshold, tuneQuantizationLevels,
                hasSharpen, sharpenWidthFactor, sharpenHeightFactor, sharpness, shaderPasses, nextTextureUnit, tag,
                hasPreviewVignette, previewVignetteCenterX, previewVignetteCenterY, previewVignetteColor, previewVignetteStart, previewVignetteEnd, stepOffset, skinExcludeRadius, skinExcludePoint, skinEnable, hasSkinSmooth);

        return bf;
    }

    /**
     * Sets every value directly instead of through the add… methods, so the flags and values come
     * in exactly as given.
     */
    public ShaderFilter(boolean hasExposure, float exposure, boolean hasContrast, float contrast, boolean hasSaturation, float saturation, boolean hasVibrance, float vibrance, boolean hasBrightness, float brightness, float lookupIntensity, float lookupIntensity2, boolean hasVignette, float vignetteCenterX, float vignetteCenterY, float[] vignetteColor, float vignetteStart, float vignetteEnd, boolean hasStretchDistortion, float sdCenterX, float sdCenterY, float sdIntensity, boolean hasCrossHatch, float crossHatchSpacing, float crossHatchLineWidth, boolean hasPixellate, float pixelFractionalWidth, float pixelAspectRatio, float sobelScale, float texelWidth, float texelHeight, boolean hasSketch, boolean hasSobelThreshold, float sobelThreshold, boolean hasTune, float tuneThreshold, float tuneQuantizationLevels, boolean hasSharpen, float sharpenWidthFactor, float sharpenHeightFactor, float sharpness, ArrayList<ShaderPass> passes, int nextTextureUnit, String tag, boolean hasPreviewVignette, float previewVignetteCenterX, float previewVignetteCenterY, float[] previewVignetteColor, float previewVignetteStart, float previewVignetteEnd, FloatBuffer skinStepOffset, float skinExcludeRadius, PointF skinExcludePoint, int skinEnable, boolean hasSkinSmooth) {
        // The same pass-through pair as the default constructor; prepare replaces it with the
        // built sources.
        super("attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "gl_Position = aPosition;\n" +
                "vTextureCoord = aTextureCoord.xy;\n" +
                "}\n",
                "varying mediump vec2 vTextureCoord;\n" +
                        "uniform mediump sampler2D sTexture;\n" +
                        "void main() {\n" +
                        "gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                        "}\n");
        // Copies every flag with its values so the clone's onPreDraw sends the same uniforms.
        this.hasExposure = hasExposure;
        this.exposure = exposure;
        this.hasContrast = hasContrast;
        this.contrast = contrast;
        this.hasSaturation = hasSaturation;
        this.saturation = saturation;
        this.hasVibrance = hasVibrance;
        this.vibrance = vibrance;
        this.hasBrightness = hasBrightness;
        this.brightness = brightness;
        this.lookupIntensity = lookupIntensity;
        this.lookupIntensity2 = lookupIntensity2;
        this.hasVignette = hasVignette;
        this.vignetteCenterX = vignetteCenterX;
        this.vignetteCenterY = vignetteCenterY;
        this.vignetteColor = vignetteColor;
        this.vignetteStart = vignetteStart;
        this.vignetteEnd = vignetteEnd;
        this.hasStretchDistortion = hasStretchDistortion;
        this.sdCenterX = sdCenterX;
        this.sdCenterY = sdCenterY;
        this.sdIntensity = sdIntensity;
        this.hasCrossHatch = hasCrossHatch;
        this.crossHatchSpacing = crossHatchSpacing;
        this.crossHatchLineWidth = crossHatchLineWidth;
        this.hasPixellate = hasPixellate;
        this.pixelFractionalWidth = pixelFractionalWidth;
        this.pixelAspectRatio = pixelAspectRatio;
        // The texel values are copied as they stand, so the clone draws with them before its own
        // onSizeChanged runs.
        this.sobelScale = sobelScale;
        this.texelWidth = texelWidth;
        this.texelHeight = texelHeight;
        this.hasSketch = hasSketch;
        this.hasSobelThreshold = hasSobelThreshold;
        this.sobelThreshold = sobelThreshold;
        this.hasTune = hasTune;
        this.tuneThreshold = tuneThreshold;
        this.tuneQuantizationLevels = tuneQuantizationLevels;
        this.hasSharpen = hasSharpen;
        this.sharpenWidthFactor = sharpenWidthFactor;
        this.sharpenHeightFactor = sharpenHeightFactor;
        this.sharpness = sharpness;
        // A fresh list, so adding passes to one filter does not add them to the other.
        this.shaderPasses = new ArrayList<>();
        for (ShaderPass pass : passes) {
            // Each pass is cloned with textureId -1 and its own bitmap copy, so the new filter
            // uploads its own textures in prepare. Releasing one filter never deletes the other's
            // textures.
            this.shaderPasses.add(pass.clone());
        }

        // Kept so passes added to the clone take units after the ones already in use.
        this.nextTextureUnit = nextTextureUnit;
        this.tag = tag;
        this.hasPreviewVignette = hasPreviewVignette;
        this.previewVignetteCenterX = previewVignetteCenterX;
        this.previewVignetteCenterY = previewVignetteCenterY;
        this.previewVignetteColor = previewVignetteColor;
        this.previewVignetteStart = previewVignetteStart;
        this.previewVignetteEnd = previewVignetteEnd;

        // The buffer is stored as given; clone passes a freshly filled one.
        this.skinStepOffset = skinStepOffset;
        this.skinExcludeRadius = skinExcludeRadius;
        // A new PointF, so changes to the source's point do not reach the clone.
        this.skinExcludePoint = new PointF(skinExcludePoint.x, skinExcludePoint.y);
        this.skinEnable = skinEnable;
        this.hasSkinSmooth = hasSkinSmooth;
    }

    /**
     * Only VIGNETTE and PREVIEW_VIGNETTE are handled; any other type adds nothing and returns
     * null.
     */
    public ShaderPass addVignetteShader(ShaderType type, PointF centre, float[] color, float start, float end) {
        if (type == null) {
            return null;
        }

        Logger.debug("addShader with variables " + type);
        // Pass name is the type name plus the list size at that moment; the fourth pass added as
        // VIGNETTE is named VIGNETTE3.
        final String uniformName = type.name()+shaderPasses.size();

        ShaderPass pass = null;
        switch (type) {
            case VIGNETTE:
                hasVignette = true;
                // Reads centre.x and centre.y here, so the PointF itself is not kept.
                this.vignetteCenterX = centre.x;
                this.vignetteCenterY = centre.y;
                // Stores the caller's array itself, so later changes to it show up in the next
                // draw.
                this.vignetteColor = color;
                this.vignetteStart = start;
                this.vignetteEnd = end;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            case PREVIEW_VIGNETTE:
                hasPreviewVignette = true;
                this.previewVignetteCenterX = centre.x;
                this.previewVignetteCenterY = centre.y;
                this.previewVignetteColor = color;
                this.previewVignetteStart = start;
                this.previewVignetteEnd = end;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
        }
        return pass;
    }

    /**
     * CROSSHATCH takes val2 as spacing and val3 as line width; PIXELLATE takes val2 as fractional
     * width and val3 as aspect ratio. Other types return null without adding a pass.
     */
    public ShaderPass addShaderWithFloats(ShaderType type, int val1, float val2 ,float val3) {
        if (type == null) {
            return null;
        }

        Logger.debug("addShader 2 val " + type);
        // Same naming as the other add methods: type name plus list size.
        final String uniformName = type.name()+shaderPasses.size();

        ShaderPass pass = null;
        switch (type) {
            case CROSSHATCH:
                hasCrossHatch = true;
                this.crossHatchSpacing = val2;
                this.crossHatchLineWidth = val3;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            case PIXELLATE:
                hasPixellate = true;
                this.pixelFractionalWidth = val2;
                this.pixelAspectRatio = val3;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
        }
        // null tells the caller that the type was not one of the handled two.
        return pass;
    }

    /**
     * Adds a pass for seven types and raises their flags, except CGACOLORSPACE, which has no
     * uniforms to send. Other types return null.
     */
    public ShaderPass addShaderWithInt(ShaderType type, int val1) {
        if (type == null) {
            return null;
        }

        Logger.debug("addShader " + type);
        final String uniformName = type.name()+shaderPasses.size();

        ShaderPass pass = null;
        switch (type)
        {
            case EXPOSURE:
                hasExposure = true;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            case CONTRAST:
                hasContrast = true;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            case SKETCH:
                hasSketch = true;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            case SOBELTHRESHOLD:
                hasSobelThreshold = true;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            // No flag, because onPreDraw has nothing to send for this type.
            case CGACOLORSPACE:
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            case STRETCHDISTORTION:
                hasStretchDistortion = true;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            // Raises the flag but keeps the current spacing and line width, unlike
            // addShaderWithFloats.
            case CROSSHATCH:
                hasCrossHatch = true;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
        }
        return pass;
    }
    /****************
     * simple shaders are without extra values and these types are available:
     *  EXPOSURE, CONTRAST, SATURATION, VIBRANCE, GRAYSCALE, INVERT, BRIGHTENESS, SHARPEN, VIGNETTE, PREVIEW_VIGNETTE, SKIN_SMOOTH
     *
     * @param type: ShaderType to add
     *
     * @return newly created shader pass
     *
     * *************/
    public ShaderPass addSimpleShader(ShaderType type) {
        // Values come from the field defaults or setters; only the flags change here. Types not in
        // the list return null.
        if (type == null) {
            return null;
        }

        Logger.debug("addShader " + type);
        final String uniformName = type.name()+shaderPasses.size();

        ShaderPass pass = null;
        switch (type)
        {
            case EXPOSURE:
                hasExposure = true;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            case CONTRAST:
                hasContrast = true;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            case SATURATION:
                hasSaturation= true;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            case VIBRANCE:
                hasVibrance = true;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            // No flag for GRAYSCALE or INVERT, since their bodies use no uniforms.
            case GRAYSCALE:
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            case INVERT:
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            case BRIGHTENESS:
                hasBrightness = true;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            case SHARPEN:
                hasSharpen = true;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            case VIGNETTE:
                hasVignette = true;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            case PREVIEW_VIGNETTE:
                hasPreviewVignette = true;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            // Raising the flag makes onPreDraw send the skin uniforms; the body chosen still
            // depends on the renderer level at prepare.
            case SKIN_SMOOTH:
                hasSkinSmooth = true;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
        }
        return pass;
    }

    /***************
     *
     * shaders with one float value can be added with this method
     *
     *
     * @param type : shader type to create
     * @param value: float value required
     *
     * @return newly created shader pass
     *
     *********/
    public ShaderPass addShaderWithValue(ShaderType type, float value) {
        // Only SATURATION and VIBRANCE take a value; other types return null without adding a
        // pass.
        if (type == null) {
            return null;
        }

        Logger.debug("addShader 1 value " + type);
        final String uniformName = type.name()+shaderPasses.size();

        ShaderPass pass = null;
        switch (type)
        {
            case SATURATION:
                hasSaturation = true;
                // The value replaces the field, so it also replaces any value set earlier through
                // setSaturation.
                saturation = value;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
            case VIBRANCE:
                hasVibrance = true;
                vibrance = value;
                pass = new ShaderPass(uniformName, type);
                shaderPasses.add(pass);
                break;
        }
        return pass;
    }


    /****
     *
     * shader with one bitmap as additional texture are created with this method.
     *
     *
     * @param type: shader type
     * @param bitmap: bitmap to be added to texture
     *
     * @return newly created shader pass
     *
     */
    public ShaderPass addBitmapShader(ShaderType type, Bitmap bitmap) {
        // Each handled type gets a sampler name that the matching blend or lookup strings are
        // expected to declare.
        if (type == null) {
            return null;
        }

        Logger.debug("addShader with bitmap " + type);
        final String uniformName = type.name()+shaderPasses.size();

        ShaderPass pass = null;

        switch (type) {
            case LOOKUP:
                pass = new ShaderPass(uniformName, type);
                // Each bitmap pass takes the next unit, so the first one gets unit 2, the next 3,
                // and so on. The texture id stays -1 until prepare uploads the bitmap.
                pass.setTexture(this.nextTextureUnit++, -1, "lookupTexture", bitmap);
                shaderPasses.add(pass);
                break;
            case LOOKUP2:
                pass = new ShaderPass(uniformName, type);
                // LOOKUP2 uses the sampler name the default constructor wrote into the shared
                // lookup2 strings.
                pass.setTexture(this.nextTextureUnit++, -1, "lookupTexture2", bitmap);
                shaderPasses.add(pass);
                break;
            case NORMALBLEND:
                pass = new ShaderPass(uniformName, type);
                pass.setTexture(this.nextTextureUnit++, -1, "nblendTexture", bitmap);
                shaderPasses.add(pass);
                break;
            case LIGHTENBLEND:
                pass = new ShaderPass(uniformName, type);
                pass.setTexture(this.nextTextureUnit++, -1, "lblendTexture", bitmap);
                shaderPasses.add(pass);
                break;
            case OVERAYBLEND:
                pass = new ShaderPass(uniformName, type);
                pass.setTexture(this.nextTextureUnit++, -1, "oblendTexture", bitmap);
                shaderPasses.add(pass);
                break;
            case SOFTLIGHTBLEND:
                pass = new ShaderPass(uniformName, type);
                pass.setTexture(this.nextTextureUnit++, -1, "slblendTexture", bitmap);
                shaderPasses.add(pass);
                break;
            case HARDBLEND:
                pass = new ShaderPass(uniformName, type);
                pass.setTexture(this.nextTextureUnit++, -1, "hblendTexture", bitmap);
                shaderPasses.add(pass);
                break;
            case MULTIPLYBLEND:
                pass = new ShaderPass(uniformName, type);
                pass.setTexture(this.nextTextureUnit++, -1, "mblendTexture", bitmap);
                shaderPasses.add(pass);
                break;
            case SCREENBLEND:
                pass = new ShaderPass(uniformName, type);
                pass.setTexture(this.nextTextureUnit++, -1, "sblendTexture", bitmap);
                shaderPasses.add(pass);
                break;
        }

        // Logs the assigned unit and sampler name of the new pass.
        Logger.debug("addShader Enable " + pass.textureUnit + " " + pass.uniformName);
        return pass;
    }

    /**
     * One step of the effect chain. Passes made with a bitmap also hold a texture unit, sampler
     * name and, after prepare, a texture id; onPreDraw and prepare read these fields directly.
     */
    public class ShaderPass {
        public ShaderType type;
        /**
         * Source pixels for the pass texture; read by prepare and copied by clone.
         */
        public Bitmap bitmap;
        /**
         * Set only for non-lookup bitmap passes, by prepare, and released with the pass.
         */
        public Renderer glTexture;

        public int textureUnit;
        // -1 means no GL texture has been created for this pass
        public int textureId = -1;
        /**
         * Set only by setTexture; onPreDraw reads it only for passes with a texture id, which only
         * bitmap passes get.
         */
        public String uniformName;
        /**
         * Type name plus list index at creation, as built by the add methods.
         */
        public String name;

        public ShaderPass(String name, ShaderType type) {
            this.name = name;
            this.type = type;
        }

        /**
         * The texture id passed here is -1 in every call in this class, so the upload is left to
         * prepare.
         */
        public void setTexture(int textureUnit, int textureId, String uniformName, Bitmap bitmap) {
            this.textureUnit = textureUnit;
            this.textureId = textureId;
            this.uniformName = uniformName;
            this.bitmap = bitmap;
            // Frees any earlier BitmapTexture before the new bitmap is used.
            if (this.glTexture != null) {
                this.glTexture.release();
            }
        }

        /**
         * Frees both the raw texture id and any BitmapTexture.
         */
        public void release() {
            // The texture is deleted only once, and resetting the id to -1 lets a later prepare
            // upload the bitmap again.
            if (textureId != -1)
            {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = -1;
            }
            if (glTexture != null) {
                glTexture.release();
            }
        }

        /**
         * Used by the copy constructor so each filter owns its passes.
         */
        @Override
        protected ShaderPass clone() {
            ShaderPass pass = new ShaderPass(name, type);
            Bitmap copy = null;
            if (bitmap != null && !bitmap.isRecycled()) {
                Logger.debug("clone shader bitmap");
                // The copy is ARGB_8888 and immutable, made whatever the source config was.
                copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            // A textureId of -1 makes prepare upload the copied bitmap again instead of reusing
            // the source pass's GL texture. A recycled or null source bitmap leaves the copy null,
            // and prepare then skips the upload.
            pass.setTexture(textureUnit, -1, uniformName, copy);
            return pass;
        }
    }

    /**
     * The order of constants has no effect on the built shader; the pass list order does. The
     * spellings BRIGHTENESS and OVERAYBLEND are the names the switches use.
     */
    public enum ShaderType {
        EXPOSURE,
        CONTRAST,
        SATURATION,
        BRIGHTENESS,
        LOOKUP,
        LOOKUP2,
        NORMALBLEND,
        VIGNETTE,
        LIGHTENBLEND,
        OVERAYBLEND,
        MULTIPLYBLEND,
        SOFTLIGHTBLEND,
        SCREENBLEND,
        HARDBLEND,
        STRETCHDISTORTION,
        CROSSHATCH,
        SKETCH,
        SOBELTHRESHOLD,
        GRAYSCALE,
        CGACOLORSPACE,
        INVERT,
        TUNE,
        PIXELLATE,
        SHARPEN,
        PREVIEW_VIGNETTE,
        SKIN_SMOOTH,
        VIBRANCE
    }

}
