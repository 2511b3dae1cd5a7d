/*
 * Stands in for the native half of the unavailable com.zomato.photofilters library.
 * It is empty on purpose: the build compiles it with gcc into libNativeImageProcessor.so so that
 * System.loadLibrary("NativeImageProcessor") succeeds. All pixel work is done in Kotlin (Filter.kt).
 */
