/*
 * Builds filter shader chains: the base pipeline builds each chain, and this class can append two
 * cykik stages and, for type 104, a colour adjuster. The cykik stages (a SparkleFilter fed a mask
 * bitmap, then a ToggleFilter) are created lazily by init, setCykikEnabled or setShaderParameters.
 * createFilter appends them only once they exist and the sparkle stage is enabled, so one of those
 * calls must come first. One shared engine lives in the companion object. getInstance(callback)
 * creates it or re-points it at a new callback, and clearInstance drops it.
 */
package com.zenvilin.album.camera.filter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import com.zenvilin.album.camera.R
import com.zenvilin.android.engine.gl.GlConfig
import com.zenvilin.android.engine.filter.SparkleFilter
import com.zenvilin.android.engine.filter.FilterPipeline
import com.zenvilin.android.engine.filter.Shader
import com.zenvilin.android.engine.filter.ShaderFilter
import com.zenvilin.android.engine.filter.ToggleFilter
import com.zenvilin.base.util.AppLog

class CykikFilterEngine(callback: FilterPipeline.Callback) : FilterPipeline(callback) {
    /**
     * The sparkle stage; its enabled flag alone decides whether createFilter appends both cykik
     * stages.
     */
    private lateinit var cykikShader: SparkleFilter
    /**
     * Added right after cykikShader; setCykikEnabled sets its flag together with cykikShader's.
     */
    private lateinit var cykikTwoInputShader: ToggleFilter
    /**
     * The adjuster from the most recent type-104 chain; null until such a chain has been built.
     */
    private var colorAdjuster: ShaderFilter? = null

    override fun createFilter(
        context: Context,
        filterType: Int,
        lookup1Id: Int,
        lookup2Id: Int,
        lookup1Name: String,
        lookup2Name: String,
        flag: Boolean
    ): Shader {
        // The base chain is built first, so every stage added below runs after the base filters.
        val createFilter = super.createFilter(context, filterType, lookup1Id, lookup2Id, lookup1Name, lookup2Name, flag)
        // If none of init, setCykikEnabled or setShaderParameters has run yet, the chain gets no
        // cykik stages.
        if (::cykikShader.isInitialized && ::cykikTwoInputShader.isInitialized) {
            if (cykikShader.isEnabled()) {
                if (!::cykikShader.isInitialized) {
                    cykikShader = SparkleFilter()
                }
                if (!::cykikTwoInputShader.isInitialized) {
                    cykikTwoInputShader = ToggleFilter()
                }
                cykikShader.prepare()
                val arrayList = ArrayList<Bitmap>()
                val options = BitmapFactory.Options()
                // Decodes the mask at its pixel size instead of scaling it for the screen density.
                options.inScaled = false
                arrayList.add(
                    BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.filter_cykik_mask,
                        options
                    )
                )
                // The mask is decoded again on every chain built while the stages are enabled.
                cykikShader.setBitmaps(arrayList)
                // The same stage objects go into every chain built while enabled, so later
                // strength, point or flag changes reach them all.
                createFilter.addFilter(cykikShader)
                createFilter.addFilter(cykikTwoInputShader)
            }
        }
        if (GlConfig.isDebug) {
            val enabled = GlConfig.isEnabled
        }
        // Applies only to filter type 104. The new adjuster then replaces the stored one.
        if (filterType == 104) {
            val shaderFilter = ShaderFilter()
            shaderFilter.addSimpleShader(ShaderFilter.ShaderType.SHARPEN)
            shaderFilter.addSimpleShader(ShaderFilter.ShaderType.SATURATION)
            shaderFilter.addSimpleShader(ShaderFilter.ShaderType.CONTRAST)
            shaderFilter.addSimpleShader(ShaderFilter.ShaderType.VIBRANCE)
            shaderFilter.setSaturation(1.0f)
            shaderFilter.setContrast(1.0f)
            shaderFilter.setSharpness(0.0f)
            createFilter.addFilter(shaderFilter)
            colorAdjuster = shaderFilter
        }
        return createFilter
    }

    /**
     * Creates the cykik stages, so the chains built from now on carry them while they are enabled.
     */
    fun init(context: Context) {
        if (!::cykikShader.isInitialized) {
            cykikShader = SparkleFilter()
        }
        if (!::cykikTwoInputShader.isInitialized) {
            cykikTwoInputShader = ToggleFilter()
        }
    }

    /**
     * The chain of one filter definition: its type and lookup image (an asset path), at the given
     * strength in percent.
     */
    fun createShader(context: Context, type: Int, path: String, strength: Int, blendMode: Int, params: String, withBeauty: Boolean): Shader {
        // Intensity is set before the chain is built; both lookup ids are 0 and the second lookup
        // name is empty, so only the path names a lookup.
        setFilterIntensity(strength)
        return createFilter(context, type, 0, 0, path, "", withBeauty)
    }

    /**
     * Drops the shared engine, so the next getInstance(callback) builds a new one.
     */
    override fun clearInstance() {
        instance =
            null
    }

    companion object Provider {
        /**
         * Null until getInstance(callback) first runs, and again after clearInstance.
         */
        private var instance: CykikFilterEngine? = null

        fun getInstance(): CykikFilterEngine? {
            return instance
        }

        /**
         * The first call creates the engine; later calls keep the same engine and only replace its
         * callback.
         */
        fun getInstance(callback: FilterPipeline.Callback): CykikFilterEngine {
            if (getInstance() == null) {
                setInstance(CykikFilterEngine(callback))
            } else {
                getInstance()!!.setCallback(callback)
            }
            return getInstance()!!
        }

        private fun setInstance(engine: CykikFilterEngine) {
            instance = engine
        }
    }

    /**
     * Creates the stages if needed, so the flag can be set before any chain is built; createFilter
     * reads cykikShader's flag.
     */
    fun setCykikEnabled(enabled: Boolean) {
        if (!::cykikShader.isInitialized) {
            cykikShader = SparkleFilter()
        }
        if (!::cykikTwoInputShader.isInitialized) {
            cykikTwoInputShader = ToggleFilter()
        }
        cykikShader.setEnabled(enabled)
        cykikTwoInputShader.enabled = enabled
        AppLog.log("Robin filter cykik : $enabled ${cykikShader.isEnabled()}")
    }

    /**
     * Creates the stages if needed, then passes strength and points to the shared sparkle stage.
     */
    fun setShaderParameters(strength: Float, list: ArrayList<PointF>) {
        if (!::cykikShader.isInitialized) {
            cykikShader = SparkleFilter()
        }
        if (!::cykikTwoInputShader.isInitialized) {
            cykikTwoInputShader = ToggleFilter()
        }
        cykikShader.setStrength(strength)
        cykikShader.setPoints(list)
    }
}
