/*
 * Stand-in for the native library behind UCMapView.getCertID (not the shipped one).
 * Built by the Maven build with gcc into target/native/libcertid.so (see pom.xml, "certid").
 * getCertID(context) returns the SHA-1 digest of the first signing certificate PackageManager reports
 * for context's package, as upper-case hex pairs joined by ':' (AB:CD:...), or null when the package
 * has no signature or cannot be looked up. All work goes through JNI calls into the Java/Android API.
 */
#include <jni.h>
#include <stdio.h>

static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject arg) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
	return m ? (*env)->CallObjectMethod(env, obj, m, arg) : NULL;
}

JNIEXPORT jstring JNICALL
Java_cn_braverex_ucmap_openGIS_UCMapView_getCertID(JNIEnv *env, jclass clazz, jobject context) {
	if (context == NULL) return NULL;
	jobject pm = call(env, context, "getPackageManager", "()Landroid/content/pm/PackageManager;", NULL);
	jobject name = call(env, context, "getPackageName", "()Ljava/lang/String;", NULL);
	if ((*env)->ExceptionCheck(env) || pm == NULL || name == NULL) goto fail;
	jclass pmc = (*env)->FindClass(env, "android/content/pm/PackageManager");
	if (pmc == NULL) goto fail;
	jint flag = (*env)->GetStaticIntField(env, pmc,
			(*env)->GetStaticFieldID(env, pmc, "GET_SIGNATURES", "I"));
	jmethodID gpi = (*env)->GetMethodID(env, pmc, "getPackageInfo",
			"(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;");
	if ((*env)->ExceptionCheck(env) || gpi == NULL) goto fail;
	jobject info = (*env)->CallObjectMethod(env, pm, gpi, name, flag);
	if ((*env)->ExceptionCheck(env) || info == NULL) goto fail;
	jfieldID sf = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "signatures",
			"[Landroid/content/pm/Signature;");
	if (sf == NULL) goto fail;
	jobjectArray sigs = (jobjectArray) (*env)->GetObjectField(env, info, sf);
	if (sigs == NULL || (*env)->GetArrayLength(env, sigs) == 0) return NULL;
	jobject sig0 = (*env)->GetObjectArrayElement(env, sigs, 0);
	if (sig0 == NULL) return NULL;
	jbyteArray der = (jbyteArray) call(env, sig0, "toByteArray", "()[B", NULL);
	if ((*env)->ExceptionCheck(env) || der == NULL) goto fail;

	jclass mdc = (*env)->FindClass(env, "java/security/MessageDigest");
	if (mdc == NULL) goto fail;
	jmethodID getInstance = (*env)->GetStaticMethodID(env, mdc, "getInstance",
			"(Ljava/lang/String;)Ljava/security/MessageDigest;");
	jobject md = (*env)->CallStaticObjectMethod(env, mdc, getInstance, (*env)->NewStringUTF(env, "SHA-1"));
	if ((*env)->ExceptionCheck(env) || md == NULL) goto fail;
	jbyteArray dig = (jbyteArray) call(env, md, "digest", "([B)[B", der);
	if ((*env)->ExceptionCheck(env) || dig == NULL) goto fail;

	jsize n = (*env)->GetArrayLength(env, dig);
	jbyte *b = (*env)->GetByteArrayElements(env, dig, NULL);
	char hex[3 * 64 + 1];
	int len = 0;
	for (jsize i = 0; i < n && i < 64; i++)
		len += snprintf(hex + len, sizeof(hex) - len, i ? ":%02X" : "%02X", (unsigned char) b[i]);
	hex[len] = 0;
	(*env)->ReleaseByteArrayElements(env, dig, b, JNI_ABORT);
	return (*env)->NewStringUTF(env, hex);
fail:
	/* NameNotFoundException and any other Java failure: no identifier. */
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
	return NULL;
}
