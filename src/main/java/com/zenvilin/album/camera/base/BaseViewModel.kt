/*
 * Gives view models one CompositeDisposable for their Rx subscriptions, disposed in onCleared so
 * that work stops when the model is cleared. Error and loading state are posted to LiveData, so
 * subclasses may report from any thread.
 */
package com.zenvilin.album.camera.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class BaseViewModel : ViewModel() {
    private val errorLiveData = MutableLiveData<Throwable>()
    private val isLoadingLiveData = MutableLiveData<Boolean>(false)
    private val disposables = CompositeDisposable()

    protected fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    /**
     * Also clears the loading flag, so a failure never leaves loading shown.
     */
    protected open fun onError(throwable: Throwable) {
        throwable.printStackTrace()
        errorLiveData.postValue(throwable)
        setLoading(false)
    }

    protected fun setLoading(loading: Boolean) {
        isLoadingLiveData.postValue(loading)
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}
