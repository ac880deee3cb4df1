/*
 * Filter chain that walks the steps built by Shader.prepareAll with routing per filter instead of
 * a plain linear pass. At the start of each draw it reads two gates: the first SkinToneFilter's
 * isSkinEnabled and the first SparkleFilter's isEnabled. With the first gate off, steps tagged
 * SkinToneFilter and both Texel blur filters are skipped. With the second off, SparkleFilter steps
 * are skipped. Two texture ids are kept, one for the main chain and one for the latest
 * SparkleFilter output, and ToggleFilter receives both. The three draw methods differ only in
 * their final target and their vertex source.
 */
package com.zenvilin.android.engine.filter;

import android.opengl.GLES20;
import android.util.Pair;

import com.zenvilin.android.engine.core.FrameBuffer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;

public class MasterFilterGroup extends Shader {
    public MasterFilterGroup(BaseFilter... filters) {
        super(filters);
    }

    public MasterFilterGroup(Collection<BaseFilter> filters) {
        super(filters);
    }


    /**
     * Returns isSkinEnabled of the first step that is a SkinToneFilter instance, or true when no
     * step is. For example, [A, disabled SkinToneFilter, B] gives false.
     */
    private boolean checkSizeGate() {
        boolean bf;

        bf = true;

        for (int i = 0; i < steps.size(); i++) {
            Pair step = (Pair) steps.get(i);
            if (step.first != null && step.first instanceof SkinToneFilter) {
                bf = ((SkinToneFilter) step.first).isSkinEnabled();
                break;
            }
        }

        return bf;
    }

    /**
     * Value of isEnabled on the first SparkleFilter step, or true if there is none. When false,
     * SparkleFilter is skipped and ToggleFilter only draws if it is the last step.
     */
    private boolean checkOverlayGate() {
        boolean bf;

        bf = true;

        for (int i = 0; i < steps.size(); i++) {
            Pair step = (Pair) steps.get(i);
            if (step.first != null && step.first instanceof SparkleFilter) {
                bf = ((SparkleFilter) step.first).isEnabled();
                break;
            }
        }

        return bf;
    }

    /**
     * Each intermediate step draws into its own FrameBuffer, sized by glViewport. A step without a
     * FrameBuffer (the last one, per Shader.prepareAll) binds frameBufferId directly, where 0 is
     * the default framebuffer, and draws with the caller's vertex and texture-coordinate buffers.
     */
    @Override
    public void drawStepsWithBuffers(int textureId, int frameBufferId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {

        // Both gates are read once per call, before any step draws, so a gate change takes effect
        // on the next frame.
        boolean sizeGate = checkSizeGate();
        boolean overlayGate = checkOverlayGate();

        // Two textures: srcTextureId carries the main chain, and destTextureId holds the last
        // SparkleFilter output. Example for [A, SparkleFilter, ToggleFilter]: A writes fbA, so src =
        // fbA. SparkleFilter reads fbA and writes fbE, so dest = fbE. ToggleFilter then draws src
        // fbA with dest fbE to the output.
        int srcTextureId = textureId;
        int destTextureId = textureId;

        for (int i = 0; i < steps.size(); i++) {
            Pair draw = (Pair) steps.get(i);
            if (draw.first != null) {

                boolean handled = false;
                // Routing is by tag: a filter takes the SkinToneFilter or ToggleFilter branch only
                // when its tag equals that class's simple name. All other filters fall through to
                // the generic branch below.
                String tag = ((BaseFilter) draw.first).getTag();
                if (tag != null) {

                    if (tag.equals(SkinToneFilter.class.getSimpleName())) {
                        if (!sizeGate) {
                            continue;
                        }

                        // A SkinToneFilter step reads the original input textureId as its main
                        // texture and the chain so far as its second texture, and its output
                        // replaces the main chain. Example: for [A, SkinToneFilter, B], A draws
                        // the input into fbA, SkinToneFilter draws the input with fbA into fbS,
                        // and B reads fbS.
                        if (draw.second != null) {
                            ((FrameBuffer) draw.second).bind();
                            GLES20.glViewport(0, 0, ((FrameBuffer) draw.second).getWidth(),
                                    ((FrameBuffer) draw.second).getHeight());
                            ((BaseFilter) draw.first).drawFrame(textureId, srcTextureId);

                            srcTextureId = ((FrameBuffer) draw.second).getTextureId();
                        } else {
                            // No glViewport call is made here, so this draw keeps the viewport set
                            // by the previous intermediate step, or by the caller.
                            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
                            ((BaseFilter) draw.first).drawFrameWithTransformBuffer(textureId, srcTextureId, vertexBuffer, textureBuffer);
                        }
                        handled = true;
                    } else if (tag.equals(ToggleFilter.class.getSimpleName())) {
                        // With the gate off there is no SparkleFilter output, so the second
                        // texture passed is 0. When ToggleFilter is not last, it is skipped and
                        // srcTextureId reaches the next step unchanged.
                        if (!overlayGate) {
                            if (draw.second == null) {
                                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
                                ((BaseFilter) draw.first).drawFrame(srcTextureId, 0);
                            }
                            continue;
                        }

                        // With the gate on, ToggleFilter gets the main chain plus the
                        // SparkleFilter output. If no SparkleFilter has drawn yet, destTextureId
                        // still equals the original input textureId.
                        if (draw.second != null) {
                            ((FrameBuffer) draw.second).bind();
                            GLES20.glViewport(0, 0, ((FrameBuffer) draw.second).getWidth(),
                                    ((FrameBuffer) draw.second).getHeight());
                            ((BaseFilter) draw.first).drawFrame(srcTextureId, destTextureId);

                            srcTextureId = ((FrameBuffer) draw.second).getTextureId();
                        } else {
                            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
                            ((BaseFilter) draw.first).drawFrameWithTransformBuffer(srcTextureId, destTextureId, vertexBuffer, textureBuffer);
                        }
                        handled = true;

                    }
                }

                // In the generic branch, the two blur filters are dropped with the skin gate and
                // SparkleFilter with the overlay gate; these checks use the class, not the tag.
                if (!handled) {

                    if (!sizeGate && draw.first != null && draw.first instanceof TexelWidthBlurFilter) {
                        continue;
                    }

                    if (!sizeGate && draw.first != null && draw.first instanceof TexelHeightBlurFilter) {
                        continue;
                    }

                    if (!overlayGate && draw.first != null && draw.first instanceof SparkleFilter) {
                        continue;
                    }

                    // Generic intermediate steps pass srcTextureId as both input and originalId,
                    // so onBindTexture sees the current chain rather than the original input.
                    if (draw.second != null) {
                        ((FrameBuffer) draw.second).bind();
                        GLES20.glViewport(0, 0, ((FrameBuffer) draw.second).getWidth(),
                                ((FrameBuffer) draw.second).getHeight());
                        // Clears the intermediate target before the filter draws into it.
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        ((BaseFilter) draw.first).drawFrame(srcTextureId, srcTextureId);
                        // SparkleFilter output goes to destTextureId, not srcTextureId, so the main
                        // chain bypasses it and ToggleFilter receives it as a second input.
                        if (draw.first != null && draw.first instanceof SparkleFilter) {
                            destTextureId = ((FrameBuffer) draw.second).getTextureId();
                        } else {
                            srcTextureId = ((FrameBuffer) draw.second).getTextureId();
                        }
                    } else {
                        // The step without a FrameBuffer draws straight to frameBufferId, and
                        // srcTextureId is not advanced past it.
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
                        ((BaseFilter) draw.first).drawWithBuffer(srcTextureId, vertexBuffer, textureBuffer);
                    }
                }
            }
        }
    }

    /**
     * Uses the same routing as drawStepsWithBuffers, but the final target is outputFrameBuffer, or
     * the default framebuffer when it is null. Every step draws the quad VBO through drawFrame.
     */
    @Override
    public void drawSteps(int textureId, FrameBuffer outputFrameBuffer) {
        boolean sizeGate = checkSizeGate();
        boolean overlayGate = checkOverlayGate();

        int srcTextureId = textureId;
        int destTextureId = textureId;

        for (int i = 0; i < steps.size(); i++) {
            Pair draw = (Pair) steps.get(i);
            if (draw.first != null) {

                boolean handled = false;
                String tag = ((BaseFilter) draw.first).getTag();
                if (tag != null) {
                    if (tag.equals(SkinToneFilter.class.getSimpleName())) {
                        if (!sizeGate) {
                            continue;
                        }

                        if (draw.second != null) {
                            ((FrameBuffer) draw.second).bind();
                            GLES20.glViewport(0, 0, ((FrameBuffer) draw.second).getWidth(),
                                    ((FrameBuffer) draw.second).getHeight());
                            ((BaseFilter) draw.first).drawFrame(textureId, srcTextureId);

                            srcTextureId = ((FrameBuffer) draw.second).getTextureId();
                        } else {
                            // The output target gets no glViewport call, so the last step draws
                            // with the viewport left by the previous intermediate step, or by the
                            // caller when it is the only step.
                            if (outputFrameBuffer != null) {
                                outputFrameBuffer.bind();
                            } else {
                                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                            }
                            ((BaseFilter) draw.first).drawFrame(textureId, srcTextureId);
                        }
                        handled = true;
                    } else if (tag.equals(ToggleFilter.class.getSimpleName())) {
                        if (!overlayGate) {
                            if (draw.second == null) {
                                if (outputFrameBuffer != null) {
                                    outputFrameBuffer.bind();
                                } else {
                                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                                }
                                ((BaseFilter) draw.first).drawFrame(srcTextureId, 0);
                            }
                            continue;
                        }

                        // An intermediate ToggleFilter's output becomes the new main chain;
                        // destTextureId keeps the SparkleFilter texture for any later
                        // ToggleFilter.
                        if (draw.second != null) {
                            ((FrameBuffer) draw.second).bind();
                            GLES20.glViewport(0, 0, ((FrameBuffer) draw.second).getWidth(),
                                    ((FrameBuffer) draw.second).getHeight());
                            ((BaseFilter) draw.first).drawFrame(srcTextureId, destTextureId);

                            srcTextureId = ((FrameBuffer) draw.second).getTextureId();
                        } else {
                            if (outputFrameBuffer != null) {
                                outputFrameBuffer.bind();
                            } else {
                                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                            }
                            ((BaseFilter) draw.first).drawFrame(srcTextureId, destTextureId);
                        }
                        handled = true;
                    }
                }

                if (!handled) {

                    // Skipping a blur step leaves srcTextureId unchanged, so the next step reads
                    // the texture the blur would have read.
                    if (!sizeGate && draw.first != null && draw.first instanceof TexelWidthBlurFilter) {
                        continue;
                    }

                    if (!sizeGate && draw.first != null && draw.first instanceof TexelHeightBlurFilter) {
                        continue;
                    }

                    if (!overlayGate && draw.first != null && draw.first instanceof SparkleFilter) {
                        continue;
                    }

                    if (draw.second != null) {
                        ((FrameBuffer) draw.second).bind();
                        GLES20.glViewport(0, 0, ((FrameBuffer) draw.second).getWidth(),
                                ((FrameBuffer) draw.second).getHeight());
                        ((BaseFilter) draw.first).drawFrame(srcTextureId, srcTextureId);
                        // Example: for [A, SparkleFilter, B, ToggleFilter], B reads fbA rather
                        // than the SparkleFilter output fbE, and ToggleFilter then draws fbB
                        // together with fbE.
                        if (draw.first != null && draw.first instanceof SparkleFilter) {
                            destTextureId = ((FrameBuffer) draw.second).getTextureId();
                        } else {
                            srcTextureId = ((FrameBuffer) draw.second).getTextureId();
                        }
                    } else {
                        // When this is the last step, its output goes to outputFrameBuffer or to
                        // framebuffer 0.
                        if (outputFrameBuffer != null) {
                            outputFrameBuffer.bind();
                        } else {
                            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                        }
                        ((BaseFilter) draw.first).drawFrame(srcTextureId, srcTextureId);
                    }
                }
            }
        }
    }

    /**
     * Replaces Shader's version, which only forwards a framebuffer id. Here a null
     * outputFrameBuffer binds framebuffer 0, and the SkinToneFilter, ToggleFilter and generic
     * routes all apply. Last steps use the caller's vertex buffers, except ToggleFilter with the
     * overlay gate off, which uses drawFrame and the quad VBO.
     */
    @Override
    public void drawStepsWithBuffersAndFrame(int textureId, FrameBuffer outputFrameBuffer, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        boolean sizeGate = checkSizeGate();
        boolean overlayGate = checkOverlayGate();

        int srcTextureId = textureId;
        int destTextureId = textureId;

        for (int i = 0; i < steps.size(); i++) {
            Pair draw = (Pair) steps.get(i);
            if (draw.first != null) {
                boolean handled = false;
                String tag = ((BaseFilter) draw.first).getTag();
                if (tag != null) {
                    if (tag.equals(SkinToneFilter.class.getSimpleName())) {
                        if (!sizeGate) {
                            continue;
                        }

                        if (draw.second != null) {
                            ((FrameBuffer) draw.second).bind();
                            GLES20.glViewport(0, 0, ((FrameBuffer) draw.second).getWidth(),
                                    ((FrameBuffer) draw.second).getHeight());
                            ((BaseFilter) draw.first).drawFrame(textureId, srcTextureId);

                            // The output of an intermediate SkinToneFilter replaces the main
                            // chain, as in the other two draw methods.
                            srcTextureId = ((FrameBuffer) draw.second).getTextureId();
                        } else {
                            if (outputFrameBuffer != null) {
                                outputFrameBuffer.bind();
                            } else {
                                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                            }

                            ((BaseFilter) draw.first).drawFrameWithTransformBuffer(textureId, srcTextureId, vertexBuffer, textureBuffer);
                        }
                        handled = true;
                    } else if (tag.equals(ToggleFilter.class.getSimpleName())) {
                        // Gate off: ToggleFilter draws only as the last step, and then with
                        // drawFrame, not with the caller's buffers.
                        if (!overlayGate) {
                            if (draw.second == null) {
                                if (outputFrameBuffer != null) {
                                    outputFrameBuffer.bind();
                                } else {
                                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                                }
                                ((BaseFilter) draw.first).drawFrame(srcTextureId, 0);
                            }
                            continue;
                        }

                        if (draw.second != null) {
                            ((FrameBuffer) draw.second).bind();
                            GLES20.glViewport(0, 0, ((FrameBuffer) draw.second).getWidth(),
                                    ((FrameBuffer) draw.second).getHeight());
                            ((BaseFilter) draw.first).drawFrame(srcTextureId, destTextureId);

                            srcTextureId = ((FrameBuffer) draw.second).getTextureId();
                        } else {
                            if (outputFrameBuffer != null) {
                                outputFrameBuffer.bind();
                            } else {
                                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                            }

                            ((BaseFilter) draw.first).drawFrameWithTransformBuffer(srcTextureId, destTextureId, vertexBuffer, textureBuffer);
                        }
                        handled = true;
                    }
                }

                if (!handled) {

                    if (!sizeGate && draw.first != null && draw.first instanceof TexelWidthBlurFilter) {
                        continue;
                    }

                    if (!sizeGate && draw.first != null && draw.first instanceof TexelHeightBlurFilter) {
                        continue;
                    }

                    if (!overlayGate && draw.first != null && draw.first instanceof SparkleFilter) {
                        continue;
                    }

                    // Intermediate generic targets are bound and sized here but not cleared before
                    // drawing.
                    if (draw.second != null) {
                        ((FrameBuffer) draw.second).bind();
                        GLES20.glViewport(0, 0, ((FrameBuffer) draw.second).getWidth(),
                                ((FrameBuffer) draw.second).getHeight());
                        ((BaseFilter) draw.first).drawFrame(srcTextureId, srcTextureId);

                        if (draw.first != null && draw.first instanceof SparkleFilter) {
                            destTextureId = ((FrameBuffer) draw.second).getTextureId();
                        } else {
                            srcTextureId = ((FrameBuffer) draw.second).getTextureId();
                        }
                    } else {
                        // The last generic step draws to outputFrameBuffer, or to framebuffer 0,
                        // using the caller's vertex and texture-coordinate buffers.
                        if (outputFrameBuffer != null) {
                            outputFrameBuffer.bind();
                        } else {
                            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                        }

                        ((BaseFilter) draw.first).drawWithBuffer(srcTextureId, vertexBuffer, textureBuffer);
                    }
                }
            }
        }
    }

    /**
     * Clones each filter through BaseFilter.clone and wraps the copies in a new group. The copy
     * has no steps, so prepareAll must run on the GL thread before it can draw.
     */
    @Override
    public MasterFilterGroup clone() {
        Collection<BaseFilter> arrayList = new ArrayList<>();
        for (BaseFilter next : filters) {
            arrayList.add(next.clone());
        }
        return new MasterFilterGroup(arrayList);
    }
}
