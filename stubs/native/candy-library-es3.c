/* Stands for libcandy-library-es3.so, the optional GLES 3 companion of candy-library that
 * com.cysavan.android.jni.ImageNativeLibrary tries to load. None of the natives that the Java code
 * declares lives in it. */
