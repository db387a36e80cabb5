/*
 * audio-jni: the native half of PluginActivity.compressAudio. raw2ogg encodes mono samples in
 * -1..1, as Unity hands them over, as an Ogg Vorbis stream at SAMPLE_RATE and returns the whole
 * stream. An empty array gives a valid stream with no audio.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <vorbis/vorbisenc.h>

#define SAMPLE_RATE 16000
#define CHUNK 1024

typedef struct {
    unsigned char *data;
    size_t length, capacity;
} Buffer;

static int append(Buffer *buffer, const unsigned char *bytes, long length) {
    if (buffer->length + length > buffer->capacity) {
        size_t capacity = buffer->capacity ? buffer->capacity : 4096;
        while (capacity < buffer->length + length) capacity *= 2;
        unsigned char *data = realloc(buffer->data, capacity);
        if (!data) return 0;
        buffer->data = data;
        buffer->capacity = capacity;
    }
    memcpy(buffer->data + buffer->length, bytes, length);
    buffer->length += length;
    return 1;
}

static int appendPage(Buffer *buffer, const ogg_page *page) {
    return append(buffer, page->header, page->header_len) && append(buffer, page->body, page->body_len);
}

/* Hands samples (none at the end of the stream) to the encoder and keeps every page it makes. */
static int encode(vorbis_dsp_state *dsp, vorbis_block *block, ogg_stream_state *stream,
                  Buffer *buffer, const jfloat *samples, int count) {
    ogg_packet packet;
    ogg_page page;
    int ok = 1;

    if (count > 0) {
        float **channels = vorbis_analysis_buffer(dsp, count);
        memcpy(channels[0], samples, count * sizeof(float));
    }
    vorbis_analysis_wrote(dsp, count);
    while (vorbis_analysis_blockout(dsp, block) == 1) {
        vorbis_analysis(block, NULL);
        vorbis_bitrate_addblock(block);
        while (vorbis_bitrate_flushpacket(dsp, &packet)) {
            ogg_stream_packetin(stream, &packet);
            while (ogg_stream_pageout(stream, &page)) ok = ok && appendPage(buffer, &page);
        }
    }
    return ok;
}

JNIEXPORT jbyteArray JNICALL
Java_com_velvirex_plugin_PluginActivity_raw2ogg(JNIEnv *env, jclass clazz, jfloatArray audioData) {
    vorbis_info info;
    vorbis_comment comment;
    vorbis_dsp_state dsp;
    vorbis_block block;
    ogg_stream_state stream;
    ogg_packet header, headerComment, headerCode;
    ogg_page page;
    Buffer buffer = { NULL, 0, 0 };
    jbyteArray result = NULL;
    int ok = 1;

    jsize length = (*env)->GetArrayLength(env, audioData);
    jfloat *samples = (*env)->GetFloatArrayElements(env, audioData, NULL);
    if (!samples) return NULL;

    vorbis_info_init(&info);
    if (vorbis_encode_init_vbr(&info, 1, SAMPLE_RATE, 0.4f) != 0) {
        vorbis_info_clear(&info);
        (*env)->ReleaseFloatArrayElements(env, audioData, samples, JNI_ABORT);
        return NULL;
    }
    vorbis_comment_init(&comment);
    vorbis_analysis_init(&dsp, &info);
    vorbis_block_init(&dsp, &block);
    srand((unsigned)time(NULL));
    ogg_stream_init(&stream, rand());

    vorbis_analysis_headerout(&dsp, &comment, &header, &headerComment, &headerCode);
    ogg_stream_packetin(&stream, &header);
    ogg_stream_packetin(&stream, &headerComment);
    ogg_stream_packetin(&stream, &headerCode);
    while (ogg_stream_flush(&stream, &page)) ok = ok && appendPage(&buffer, &page);

    for (jsize offset = 0; ok && offset < length; offset += CHUNK) {
        int count = length - offset < CHUNK ? length - offset : CHUNK;
        ok = encode(&dsp, &block, &stream, &buffer, samples + offset, count);
    }
    ok = ok && encode(&dsp, &block, &stream, &buffer, NULL, 0);
    while (ok && ogg_stream_flush(&stream, &page)) ok = appendPage(&buffer, &page);

    (*env)->ReleaseFloatArrayElements(env, audioData, samples, JNI_ABORT);
    ogg_stream_clear(&stream);
    vorbis_block_clear(&block);
    vorbis_dsp_clear(&dsp);
    vorbis_comment_clear(&comment);
    vorbis_info_clear(&info);

    if (ok) {
        result = (*env)->NewByteArray(env, (jsize)buffer.length);
        if (result) (*env)->SetByteArrayRegion(env, result, 0, (jsize)buffer.length, (const jbyte *)buffer.data);
    }
    free(buffer.data);
    return result;
}
