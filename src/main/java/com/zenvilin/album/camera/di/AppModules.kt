/*
 * Declares the Koin definitions the app's screens draw on: two app-wide singletons built from the
 * Android context and five view models. All of them sit in one module, which getModules hands out
 * as a list.
 */
package com.zenvilin.album.camera.di

import com.zenvilin.album.camera.camera.foldable.FoldableAlbumViewModel
import com.zenvilin.album.camera.event.VipViewModel
import com.zenvilin.album.camera.home.DiscoverViewModel
import com.zenvilin.album.camera.home.HomeEventViewModel
import com.zenvilin.album.camera.home.HomeViewModel
import com.zenvilin.album.camera.util.PrefUtil
import com.zenvilin.album.camera.util.StickerPackCheckerUtil
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * What the screens inject: the stored user state, the sticker pack checker and the view models.
 */
object AppModules {
    private val appModule = module {
        // single builds one shared instance on first request and reuses it afterwards.
        single { PrefUtil(androidContext()) }
        single { StickerPackCheckerUtil(androidContext()) }
        // viewModel creates a new instance for each ViewModelStoreOwner, and that instance is kept
        // across configuration changes.
        viewModel { HomeViewModel() }
        viewModel { DiscoverViewModel() }
        viewModel { HomeEventViewModel() }
        viewModel { VipViewModel() }
        viewModel { FoldableAlbumViewModel() }
    }

    @JvmStatic
    fun getModules(): List<Module> = listOf(appModule)
}
