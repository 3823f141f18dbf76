/*
 * JNI library fetalHeart: the native part of HrmeasureAudioDataProcessor.
 *
 * biasedXcorr(data1, data2) takes two arrays of equal length n that hold a signal of n / 2
 * samples zero-padded to n, and returns the biased cross-correlation
 *     r[k] = (1 / N) * sum_i data1[i] * data2[i + k],   N = n / 2,
 * for the lags k = 0 .. N - 1 (the rest of the n entries are 0). The result is also written back
 * into data1, since the caller normalises by data1[0] after the call.
 */
#include <jni.h>
#include <stdlib.h>

static int effective_length(const double *v, int n) {
	while (n > 0 && v[n - 1] == 0.0)
		n--;
	return n;
}

JNIEXPORT jdoubleArray JNICALL
Java_com_sellarel_mcloud_background_fetalheart_HrmeasureAudioDataProcessor_biasedXcorr(
		JNIEnv *env, jobject self, jdoubleArray data1, jdoubleArray data2) {
	int n = (*env)->GetArrayLength(env, data1);
	if ((*env)->GetArrayLength(env, data2) < n)
		n = (*env)->GetArrayLength(env, data2);
	int lags = n / 2;
	double *x = (*env)->GetDoubleArrayElements(env, data1, NULL);
	double *y = (*env)->GetDoubleArrayElements(env, data2, NULL);
	double *r = calloc(n > 0 ? n : 1, sizeof(double));
	int ex = effective_length(x, n);
	int ey = effective_length(y, n);

	for (int k = 0; k < lags; k++) {
		int end = ey - k < ex ? ey - k : ex;
		double sum = 0;
		for (int i = 0; i < end; i++)
			sum += x[i] * y[i + k];
		r[k] = sum / lags;
	}
	for (int i = 0; i < n; i++)
		x[i] = r[i];

	jdoubleArray result = (*env)->NewDoubleArray(env, n);
	(*env)->SetDoubleArrayRegion(env, result, 0, n, r);
	(*env)->ReleaseDoubleArrayElements(env, data2, y, JNI_ABORT);
	(*env)->ReleaseDoubleArrayElements(env, data1, x, 0);
	free(r);
	return result;
}
