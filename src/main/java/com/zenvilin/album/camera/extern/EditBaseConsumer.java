/*
 * An RxJava Consumer that keeps a reference to an ActivityExternEditBase; accept ignores every
 * value it receives.
 */
package com.zenvilin.album.camera.extern;

import io.reactivex.functions.Consumer;

public final class EditBaseConsumer implements Consumer {
    public final ActivityExternEditBase editBase;

    public EditBaseConsumer(ActivityExternEditBase editBase) {
        this.editBase = editBase;
    }

    @Override
    public final void accept(Object object) {
    }
}
