package com.zenvilin.album.camera.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import f.a.t.a
import f.a.t.b

open class BaseViewModel : ViewModel() {
    private val errorLiveData = MutableLiveData<Throwable>()
    private val isLoadingLiveData = MutableLiveData<Boolean>(false)
    /**
     * Holds every subscription added through addDisposable until onCleared releases them.
     */
    private val disposables = a()

    protected fun addDisposable(disposable: b) {
        disposables.d(disposable)
    }

    /**
     * Besides publishing the error, this clears the loading flag so a failed request does not
     * leave loading stuck on.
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
        disposables.f()
        super.onCleared()
    }
}
