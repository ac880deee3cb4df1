/*
 * Ordered filter chain. filters holds the configured filters, and steps holds what the draw
 * methods walk. prepareAll builds steps by pairing each filter with an intermediate FrameBuffer,
 * except the last filter, which gets null and draws to the caller's target. Each intermediate
 * output texture becomes the next step's input. Editing filters swaps in a new ArrayList and
 * leaves steps alone until the next prepareAll, and steps is a CopyOnWriteArrayList, so draws
 * iterate a snapshot. The expected order on the GL thread is prepareAll, onSizeChanged, the draws,
 * then releaseAll.
 */
package com.zenvilin.android.engine.filter;

import android.opengl.GLES20;
import android.util.Pair;

import com.zenvilin.android.engine.core.FrameBuffer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 滤镜链，处理多个滤镜，可用于处理复杂效果
 */
public class Shader {
    /**
     * The add and remove methods replace this with a copy instead of changing it in place, so the
     * fixed-size Arrays.asList view from the varargs constructor is never modified.
     */
    protected Collection<BaseFilter> filters;
    protected final CopyOnWriteArrayList<Pair<BaseFilter, FrameBuffer>> steps = new CopyOnWriteArrayList<>();
    /**
     * Texture id of the most recent intermediate output. drawStepsWithBuffers and drawSteps share
     * it and reset it at the start of each call.
     */
    private int currentTexture;

    public Shader(Collection<BaseFilter> filters) {
        this.filters = filters;
    }

    public Shader(BaseFilter... baseFilterArr) {
        this(Arrays.asList(baseFilterArr));
    }

    public Shader() {
        this.filters = new ArrayList<>();
    }

    /**
     * contains uses equals, so with BaseFilter's inherited equals the same instance is added only
     * once.
     */
    public void addFilter(BaseFilter baseFilter) {
        if (baseFilter != null) {
            Collection<BaseFilter> arrayList = new ArrayList<>(this.filters);
            if (!arrayList.contains(baseFilter)) {
                arrayList.add(baseFilter);
            }
            this.filters = arrayList;
        }
    }

    public void addFilters(BaseFilter... baseFilters) {
        if (baseFilters != null) {
            Collection<BaseFilter> filterList = new ArrayList<>(this.filters);
            int i = 0;
            while (i < baseFilters.length) {
                if (!filterList.contains(baseFilters[i])) {
                    filterList.add(baseFilters[i]);
                }
                i += 1;
            }
            this.filters = filterList;
        }
    }

    /**
     * Unlike addFilter, this skips the duplicate check. The List cast holds because coll is a new
     * ArrayList.
     */
    public void addFilterFirst(BaseFilter filter) {
        if (filter != null) {
            Collection<BaseFilter> coll = new ArrayList<>(filters);
            ((List<BaseFilter>) coll).add(0, filter);
            filters = coll;
        }
    }

    /**
     * Returns a plain Shader holding freshly constructed copies of the filters with keepAlive
     * cleared. MasterFilterGroup overrides this to keep its own type.
     */
    @Override
    public Shader clone() {
        if (filters == null) {
            return null;
        }
        Collection<BaseFilter> arrayList = new ArrayList<>();
        Iterator<BaseFilter> iterator = filters.iterator();
        while (iterator.hasNext()) {
            BaseFilter baseFilter = iterator.next();
            baseFilter = baseFilter.clone();
            baseFilter.setKeepAlive(false);
            arrayList.add(baseFilter);
        }
        return new Shader(arrayList);
    }

    public void drawStepsWithBuffers(int textureId, int frameBufferId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        this.currentTexture = textureId;
        // A step with a FrameBuffer but no filter still advances currentTexture to that buffer's
        // texture.
        for (Pair<BaseFilter, FrameBuffer> step : this.steps) {
            if (step.second != null) {
                if (step.first != null) {
                    step.second.bind();
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    // No glViewport call is made here, so intermediate draws use whatever viewport
                    // is already set.
                    step.first.drawFrameOffscreen(this.currentTexture, step.second);
                }
                this.currentTexture = step.second.getTextureId();
            } else {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
                if (step.first != null) {
                    step.first.drawWithBuffer(this.currentTexture, vertexBuffer, textureBuffer);
                }
            }
        }
    }

    public void drawSteps(int textureId, FrameBuffer outputFrameBuffer) {
        currentTexture = textureId;
        for (Pair<BaseFilter, FrameBuffer> step : steps) {
            if (step.second != null) {
                if (step.first != null) {
                    step.second.bind();
                    GLES20.glViewport(0, 0, step.second.getWidth(), step.second.getHeight());
                    // The second argument is always the original textureId, so every filter's
                    // onBindTexture sees the unprocessed input.
                    step.first.drawFrame(currentTexture, textureId);
                }
                currentTexture = step.second.getTextureId();
            } else {
                if (outputFrameBuffer != null) {
                    outputFrameBuffer.bind();
                } else {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                }
                if (step.first != null) {
                    step.first.drawFrame(currentTexture, textureId);
                }
            }
        }
    }

    /**
     * A null frameBuffer maps to id 0, the default framebuffer.
     */
    public void drawStepsWithBuffersAndFrame(int textureId, FrameBuffer frameBuffer, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        int i = 0;
        if (frameBuffer != null) {
            i = frameBuffer.getFrameBufferId();
        }
        drawStepsWithBuffers(textureId, i, vertexBuffer, textureBuffer);
    }

    /**
     * Copies filters into a list so it can be indexed; an index outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public BaseFilter getFilter(int index) {
        if (filters != null) {
            return new ArrayList<>(filters).get(index);
        }
        return null;
    }

    /**
     * Releases each step's filter (unless it is keepAlive) and its FrameBuffer, then empties
     * steps. filters is kept, so prepareAll can rebuild. An exception stops the loop and is
     * swallowed before steps is cleared.
     */
    public void releaseAll() {
        try {
            for (Pair<BaseFilter, FrameBuffer> pair : steps) {
                BaseFilter baseFilter = pair.first;
                if (baseFilter != null) {
                    baseFilter.release();
                }
                FrameBuffer frameBuffer = pair.second;
                if (frameBuffer != null) {
                    frameBuffer.release();
                }
            }
            steps.clear();
        } catch (Exception e) {
        }
    }

    public void removeFilter(BaseFilter baseFilter) {
        if (baseFilter != null) {
            Collection<BaseFilter> arrayList = new ArrayList<>(this.filters);
            if (arrayList.contains(baseFilter)) {
                arrayList.remove(baseFilter);
            }
            this.filters = arrayList;
        }
    }

    /**
     * Reaches only the filters and FrameBuffers currently in steps, so it must run again after
     * each prepareAll to size the new buffers.
     */
    public void onSizeChanged(int width, int height) {
        for (Pair<BaseFilter, FrameBuffer> pair : this.steps) {
            if (pair.first != null) {
                pair.first.onSizeChanged(width, height);
            }
            if (pair.second != null) {
                pair.second.setSize(width, height);
            }
        }
    }

    /**
     * Always returns 0.
     */
    public int markFiltersDirty() {
        Iterator<BaseFilter> it = filters.iterator();
        while (it.hasNext()) {
            it.next().markDirty();
        }
        return 0;
    }

    /**
     * Releases only the old FrameBuffers, since each filter's prepare() releases and rebuilds its
     * own program. Example: three filters give (f1, fb), (f2, fb), (f3, null). A single filter
     * gets null and draws straight to the output, and an empty list gives no steps.
     */
    public void prepareAll() {
        Collection<BaseFilter> collection = filters;
        if (collection != null) {
            FrameBuffer frameBuffer;
            int size = collection.size();
            int i = 0;
            for (Pair<BaseFilter, FrameBuffer> step : steps) {
                if (step.second != null) {
                    step.second.release();
                }
            }
            steps.clear();
            Iterator<BaseFilter> iterator = filters.iterator();
            while (iterator.hasNext()) {
                BaseFilter baseFilter = iterator.next();
                baseFilter.prepare();
                i++;
                // 最后一个滤镜直接输出，不需要中间帧缓冲
                if (i < size) {
                    frameBuffer = new FrameBuffer();
                } else {
                    frameBuffer = null;
                }
                steps.add(Pair.create(baseFilter, frameBuffer));
            }
        }
    }

    /**
     * Marks every filter as drawing offscreen, for rendering a photo outside the preview.
     */
    public void beginRender() {
        // Flags filters rather than steps, so filters added since the last prepareAll are flagged
        // too.
        for (BaseFilter filter : filters) {
            filter.offscreen = true;
        }
    }

    public void endRender() {
        for (BaseFilter filter : filters) {
            filter.offscreen = false;
        }
    }

    public int getFilterCount() {
        Collection<BaseFilter> collection = filters;
        if (collection == null) {
            return 0;
        }
        return collection.size();
    }
}
