/*
 * Stands for libqvodjpeg, the phone's native JPEG library (not part of this project), as far as
 * libffmpeg_jni uses it: writing a captured RGB frame as a JPEG file. It hands the work on to
 * libjpeg (Debian: libjpeg62-turbo-dev).
 */
#include <stdio.h>
#include <jpeglib.h>

#include "qvodjpeg.h"

int qvodjpeg_write_rgb(const unsigned char *rgb, int width, int height, int stride,
		const char *path, int quality)
{
	struct jpeg_compress_struct c;
	struct jpeg_error_mgr err;
	FILE *out = fopen(path, "wb");
	int y;

	if (out == NULL)
		return -1;
	c.err = jpeg_std_error(&err);
	jpeg_create_compress(&c);
	jpeg_stdio_dest(&c, out);
	c.image_width = width;
	c.image_height = height;
	c.input_components = 3;
	c.in_color_space = JCS_RGB;
	jpeg_set_defaults(&c);
	jpeg_set_quality(&c, quality, TRUE);
	jpeg_start_compress(&c, TRUE);
	for (y = 0; y < height; y++) {
		JSAMPROW row = (JSAMPROW) (rgb + (size_t) y * stride);
		jpeg_write_scanlines(&c, &row, 1);
	}
	jpeg_finish_compress(&c);
	jpeg_destroy_compress(&c);
	return fclose(out) == 0 ? 0 : -1;
}
