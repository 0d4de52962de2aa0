/*
 * Stands for libqvodjpegjni, the phone app's native half of mobile.jni.QVODJpegJni (not part of
 * this project), written from its caller (image.ViewImageActivity.storeCompress, which hands it
 * jpg, jpeg and bmp files):
 *   nativeCompressJPEG(path, outPath, quality, extension): decodes the picture (BMP of 24 or 32
 *   bits, else JPEG) and writes it to outPath as a JPEG of the given quality. Returns 1 when
 *   written, 0 when the new file would be no smaller (none is left, the original is to be used),
 *   -1 on failure. Decoding is handed on to libjpeg, the JPEG to libqvodjpeg.
 */
#include <jni.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <jpeglib.h>

#include "qvodjpeg.h"

struct picture {
	unsigned char *rgb;
	int width, height;
};

struct jpeg_failure {
	struct jpeg_error_mgr mgr;
	jmp_buf back;
};

static void jpeg_failed(j_common_ptr c)
{
	longjmp(((struct jpeg_failure *) c->err)->back, 1);
}

static int read_jpeg(FILE *in, struct picture *p)
{
	struct jpeg_decompress_struct d;
	struct jpeg_failure err;

	d.err = jpeg_std_error(&err.mgr);
	err.mgr.error_exit = jpeg_failed;
	if (setjmp(err.back)) {
		jpeg_destroy_decompress(&d);
		return -1;
	}
	jpeg_create_decompress(&d);
	jpeg_stdio_src(&d, in);
	jpeg_read_header(&d, TRUE);
	d.out_color_space = JCS_RGB;
	jpeg_start_decompress(&d);
	p->width = d.output_width;
	p->height = d.output_height;
	p->rgb = malloc((size_t) p->width * p->height * 3);
	if (p->rgb == NULL)
		longjmp(err.back, 1);
	while (d.output_scanline < d.output_height) {
		JSAMPROW row = p->rgb + (size_t) d.output_scanline * p->width * 3;
		jpeg_read_scanlines(&d, &row, 1);
	}
	jpeg_finish_decompress(&d);
	jpeg_destroy_decompress(&d);
	return 0;
}

static unsigned le(const unsigned char *b, int n)
{
	unsigned v = 0;

	while (n-- > 0)
		v = v << 8 | b[n];
	return v;
}

/* Uncompressed BMP (BI_RGB) of 24 or 32 bits, rows bottom-up or (negative height) top-down. */
static int read_bmp(FILE *in, struct picture *p)
{
	unsigned char h[54], *row;
	int bytes, stride, height, y, x;

	if (fread(h, 1, sizeof h, in) != sizeof h || h[0] != 'B' || h[1] != 'M')
		return -1;
	bytes = le(h + 28, 2) / 8;
	p->width = (int) le(h + 18, 4);
	height = (int) le(h + 22, 4);
	p->height = abs(height);
	if ((bytes != 3 && bytes != 4) || le(h + 30, 4) != 0 || p->width <= 0 || p->height == 0
			|| p->width > 65535 || p->height > 65535 || fseek(in, le(h + 10, 4), SEEK_SET))
		return -1;
	stride = (p->width * bytes + 3) & ~3;
	p->rgb = malloc((size_t) p->width * p->height * 3);
	row = malloc(stride);
	for (y = 0; p->rgb != NULL && row != NULL && y < p->height; y++) {
		unsigned char *out = p->rgb + (size_t) (height > 0 ? p->height - 1 - y : y) * p->width * 3;

		if (fread(row, 1, stride, in) != (size_t) stride)
			break;
		for (x = 0; x < p->width; x++) {
			out[x * 3] = row[x * bytes + 2];
			out[x * 3 + 1] = row[x * bytes + 1];
			out[x * 3 + 2] = row[x * bytes];
		}
	}
	free(row);
	return p->rgb != NULL && y == p->height ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_solletia_nscreen_mobile_jni_QVODJpegJni_nativeCompressJPEG(
		JNIEnv *env, jobject self, jstring fileName, jstring compressFileName, jint quality,
		jstring fileExtend)
{
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	const char *outPath = (*env)->GetStringUTFChars(env, compressFileName, NULL);
	const char *ext = (*env)->GetStringUTFChars(env, fileExtend, NULL);
	struct picture p = { NULL, 0, 0 };
	struct stat src, dst;
	FILE *in = fopen(path, "rb");
	int result = -1;

	if (in != NULL && fstat(fileno(in), &src) == 0
			&& (strcmp(ext, "bmp") == 0 ? read_bmp(in, &p) : read_jpeg(in, &p)) == 0
			&& qvodjpeg_write_rgb(p.rgb, p.width, p.height, p.width * 3, outPath, quality) == 0
			&& stat(outPath, &dst) == 0)
		result = dst.st_size < src.st_size ? 1 : 0;
	if (result != 1)
		remove(outPath);
	if (in != NULL)
		fclose(in);
	free(p.rgb);
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	(*env)->ReleaseStringUTFChars(env, compressFileName, outPath);
	(*env)->ReleaseStringUTFChars(env, fileExtend, ext);
	return result;
}
