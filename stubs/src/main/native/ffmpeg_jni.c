/*
 * Stands for libffmpeg_jni, the phone app's native half of mobile.jni.QVODFFmpegJni (not part of
 * this project), written from its callers (audio.utils.VideoFinder):
 *   nativeVideoDuration(path): the video's length in whole seconds, -1 if it cannot be read;
 *   nativeCaptureFrame(path, second, width, height, jpegPath): the first frame at or after the
 *   given second, scaled to width x height, written as a JPEG; 0 on success, -1 on failure.
 * Decoding is handed on to Debian's FFmpeg libraries, the JPEG to libqvodjpeg.
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

#include "qvodjpeg.h"

static AVFormatContext *open_input(JNIEnv *env, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	AVFormatContext *fmt = NULL;

	if (avformat_open_input(&fmt, p, NULL, NULL) < 0)
		fmt = NULL;
	else if (avformat_find_stream_info(fmt, NULL) < 0)
		avformat_close_input(&fmt);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return fmt;
}

JNIEXPORT jint JNICALL Java_com_solletia_nscreen_mobile_jni_QVODFFmpegJni_nativeVideoDuration(
		JNIEnv *env, jclass cls, jstring path)
{
	AVFormatContext *fmt = open_input(env, path);
	jint seconds;

	if (fmt == NULL)
		return -1;
	seconds = fmt->duration == AV_NOPTS_VALUE ? -1 : (jint) (fmt->duration / AV_TIME_BASE);
	avformat_close_input(&fmt);
	return seconds;
}

/* Scales the frame to w x h RGB24 and writes it as a JPEG. */
static int save(AVFrame *frame, int w, int h, const char *out)
{
	struct SwsContext *sws = sws_getContext(frame->width, frame->height, frame->format, w, h,
			AV_PIX_FMT_RGB24, SWS_BILINEAR, NULL, NULL, NULL);
	uint8_t *rgb[4];
	int stride[4];
	int result = -1;

	if (sws == NULL)
		return -1;
	if (av_image_alloc(rgb, stride, w, h, AV_PIX_FMT_RGB24, 1) >= 0) {
		sws_scale(sws, (const uint8_t *const *) frame->data, frame->linesize, 0, frame->height,
				rgb, stride);
		result = qvodjpeg_write_rgb(rgb[0], w, h, stride[0], out, 85);
		av_freep(&rgb[0]);
	}
	sws_freeContext(sws);
	return result;
}

JNIEXPORT jint JNICALL Java_com_solletia_nscreen_mobile_jni_QVODFFmpegJni_nativeCaptureFrame(
		JNIEnv *env, jclass cls, jstring path, jint second, jint width, jint height, jstring jpeg)
{
	AVFormatContext *fmt = open_input(env, path);
	const AVCodec *codec = NULL;
	AVCodecContext *dec = NULL;
	AVPacket *pkt = av_packet_alloc();
	AVFrame *frame = av_frame_alloc();
	AVFrame *last = av_frame_alloc();
	const char *out = (*env)->GetStringUTFChars(env, jpeg, NULL);
	int result = -1, index = -1, got = 0;
	int64_t target;
	AVStream *st;

	if (fmt == NULL || pkt == NULL || frame == NULL || last == NULL)
		goto done;
	index = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0);
	if (index < 0)
		goto done;
	st = fmt->streams[index];
	dec = avcodec_alloc_context3(codec);
	if (dec == NULL || avcodec_parameters_to_context(dec, st->codecpar) < 0
			|| avcodec_open2(dec, codec, NULL) < 0)
		goto done;
	target = av_rescale_q((int64_t) second * AV_TIME_BASE, AV_TIME_BASE_Q, st->time_base);
	if (second > 0)
		av_seek_frame(fmt, index, target, AVSEEK_FLAG_BACKWARD);
	while (!got && av_read_frame(fmt, pkt) >= 0) {
		if (pkt->stream_index == index && avcodec_send_packet(dec, pkt) >= 0) {
			while (!got && avcodec_receive_frame(dec, frame) >= 0) {
				/* decoded from the key frame before the second: skip up to it */
				got = frame->best_effort_timestamp == AV_NOPTS_VALUE
						|| frame->best_effort_timestamp >= target;
				if (got)
					result = save(frame, width, height, out);
				av_frame_unref(last);
				av_frame_ref(last, frame);
			}
		}
		av_packet_unref(pkt);
	}
	if (!got && dec != NULL) { /* the second lies past the end: the last frame decoded */
		avcodec_send_packet(dec, NULL);
		while (avcodec_receive_frame(dec, frame) >= 0) {
			av_frame_unref(last);
			av_frame_ref(last, frame);
		}
		if (last->data[0] != NULL)
			result = save(last, width, height, out);
	}
done:
	(*env)->ReleaseStringUTFChars(env, jpeg, out);
	av_frame_free(&frame);
	av_frame_free(&last);
	av_packet_free(&pkt);
	avcodec_free_context(&dec);
	if (fmt != NULL)
		avformat_close_input(&fmt);
	return result;
}
