/*
 * Stands for libffmpeg, the FFmpeg build that the phone app ships (not part of this project).
 * This library only links Debian's FFmpeg libraries (libavformat, libavcodec, libswscale,
 * libavutil), so that System.loadLibrary("ffmpeg") brings them in for libffmpeg_jni.
 */
#include <libavformat/avformat.h>

const char *qvod_ffmpeg_version(void)
{
	return av_version_info();
}
