/*
 * Lazily created singleton whose onDone and requestUpdates have empty bodies, so requestUpdates
 * never calls either listener it receives.
 */
package com.zenvilin.album.camera.save;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class TaskHelper {

	private static TaskHelper instance;
	private TaskHelper(){}
	public static TaskHelper getInstance(){
		if(instance == null){
			instance = new TaskHelper();
		}
		return instance;
	}

	public void onDone() {
	}

	public void requestUpdates(OnSuccessListener<Void> listenerSuccess, OnFailureListener listenerFailure){
	}
}
