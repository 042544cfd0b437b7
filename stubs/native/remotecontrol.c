/* Stand-in for the drone's native library libremotecontrol (JNI). */
#include <jni.h>
