/* libqvodjpeg stand-in: see qvodjpeg.c. */
#ifndef QVODJPEG_H
#define QVODJPEG_H
/* Writes an RGB24 picture to path as a JPEG; 0 on success, -1 on failure. */
int qvodjpeg_write_rgb(const unsigned char *rgb, int width, int height, int stride,
		const char *path, int quality);
#endif
