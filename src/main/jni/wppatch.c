/*
 * The WP0000 patch (library "wppatch"): WPPatchAlgorithm.patchNative.
 *
 * The binary data of a diff file, bytes [offset, offset + length) of the patch file, is a
 * BSDIFF40 patch: a 32-byte header ("BSDIFF40", then the lengths of the bzip2-compressed control
 * and diff blocks and the new file's size, each 8 bytes sign-magnitude little-endian), then the
 * control, diff and extra blocks, each one bzip2 stream. Each control triple (x, y, z) adds x diff
 * bytes to the old bytes, copies y extra bytes, then moves the old position by z.
 *
 * No buffer is larger than maxBufferSize: the blocks are worked through in pieces, and the old
 * file is read at the positions that the control block names.
 */
#define _FILE_OFFSET_BITS 64

#include <jni.h>
#include <bzlib.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>

#define WP_OK                  0
#define WP_ERR_OPEN_OLD        1
#define WP_ERR_OPEN_PATCH      2
#define WP_ERR_OPEN_NEW        3
#define WP_ERR_READ            4
#define WP_ERR_WRITE           5
#define WP_ERR_ARGUMENT        6
#define WP_ERR_HEADER          7
#define WP_ERR_BLOCK_SIZE      8
#define WP_ERR_BZ_CORRUPT      9
#define WP_ERR_BZ_TRUNCATED    10
#define WP_ERR_CONTROL_RANGE   11
#define WP_ERR_NO_MEMORY       12

#define HEADER_SIZE 32
#define INPUT_PIECE (64 * 1024)

/* One bzip2 stream, read from [pos, pos + left) of the patch file. */
typedef struct {
    FILE *file;
    int64_t pos;
    int64_t left;
    char *in;
    size_t in_size;
    bz_stream bz;
    int opened;
    int ended;
} Block;

static int64_t offtin(const unsigned char *buf) {
    int64_t y = buf[7] & 0x7F;
    for (int i = 6; i >= 0; i--) {
        y = y * 256 + buf[i];
    }
    return (buf[7] & 0x80) ? -y : y;
}

static int block_open(Block *b, FILE *file, int64_t pos, int64_t length, size_t in_size) {
    memset(b, 0, sizeof(*b));
    b->file = file;
    b->pos = pos;
    b->left = length;
    b->in_size = in_size;
    b->in = malloc(in_size);
    if (b->in == NULL || BZ2_bzDecompressInit(&b->bz, 0, 0) != BZ_OK) {
        return WP_ERR_NO_MEMORY;
    }
    b->opened = 1;
    return WP_OK;
}

static void block_close(Block *b) {
    if (b->opened) {
        BZ2_bzDecompressEnd(&b->bz);
    }
    free(b->in);
}

/* Decompresses exactly n bytes into dst. */
static int block_read(Block *b, unsigned char *dst, size_t n) {
    b->bz.next_out = (char *) dst;
    b->bz.avail_out = (unsigned int) n;
    while (b->bz.avail_out > 0) {
        if (b->ended) {
            return WP_ERR_BZ_CORRUPT;
        }
        if (b->bz.avail_in == 0 && b->left > 0) {
            size_t want = b->left < (int64_t) b->in_size ? (size_t) b->left : b->in_size;
            if (fseeko(b->file, (off_t) b->pos, SEEK_SET) != 0 || fread(b->in, 1, want, b->file) != want) {
                return WP_ERR_READ;
            }
            b->pos += want;
            b->left -= want;
            b->bz.next_in = b->in;
            b->bz.avail_in = (unsigned int) want;
        }
        unsigned int out_before = b->bz.avail_out;
        unsigned int in_before = b->bz.avail_in;
        int ret = BZ2_bzDecompress(&b->bz);
        if (ret == BZ_STREAM_END) {
            b->ended = 1;
        } else if (ret == BZ_MEM_ERROR) {
            return WP_ERR_NO_MEMORY;
        } else if (ret != BZ_OK) {
            return WP_ERR_BZ_CORRUPT;
        } else if (b->bz.avail_out == out_before && b->bz.avail_in == in_before && b->left == 0) {
            return WP_ERR_BZ_TRUNCATED;
        }
    }
    return WP_OK;
}

static int64_t file_size(FILE *file) {
    if (fseeko(file, 0, SEEK_END) != 0) {
        return -1;
    }
    return (int64_t) ftello(file);
}

static int apply(FILE *old, int64_t old_size, Block *ctrl, Block *diff, Block *extra, FILE *out,
                 int64_t new_size, unsigned char *diff_buf, unsigned char *old_buf, size_t piece) {
    int64_t new_pos = 0;
    int64_t old_pos = 0;
    unsigned char triple[24];
    int rc;
    while (new_pos < new_size) {
        if ((rc = block_read(ctrl, triple, sizeof(triple))) != WP_OK) {
            return rc;
        }
        int64_t x = offtin(triple);
        int64_t y = offtin(triple + 8);
        int64_t z = offtin(triple + 16);
        if (x < 0 || y < 0 || x > new_size - new_pos || y > new_size - new_pos - x
                || x > old_size - old_pos) {
            return WP_ERR_CONTROL_RANGE;
        }
        for (int64_t done = 0; done < x;) {
            size_t n = x - done < (int64_t) piece ? (size_t) (x - done) : piece;
            if ((rc = block_read(diff, diff_buf, n)) != WP_OK) {
                return rc;
            }
            if (fseeko(old, (off_t) (old_pos + done), SEEK_SET) != 0 || fread(old_buf, 1, n, old) != n) {
                return WP_ERR_READ;
            }
            for (size_t i = 0; i < n; i++) {
                diff_buf[i] += old_buf[i];
            }
            if (fwrite(diff_buf, 1, n, out) != n) {
                return WP_ERR_WRITE;
            }
            done += n;
        }
        new_pos += x;
        old_pos += x;
        for (int64_t done = 0; done < y;) {
            size_t n = y - done < (int64_t) piece ? (size_t) (y - done) : piece;
            if ((rc = block_read(extra, diff_buf, n)) != WP_OK) {
                return rc;
            }
            if (fwrite(diff_buf, 1, n, out) != n) {
                return WP_ERR_WRITE;
            }
            done += n;
        }
        new_pos += y;
        if (z < -old_pos || z > old_size - old_pos) {
            return WP_ERR_CONTROL_RANGE;
        }
        old_pos += z;
    }
    return WP_OK;
}

static int wp_patch(const char *old_path, const char *patch_path, const char *new_path,
                    int max_buffer_size, int64_t offset, int64_t length) {
    if (max_buffer_size <= 0 || offset < 0 || length < 0) {
        return WP_ERR_ARGUMENT;
    }
    FILE *patch = NULL, *old = NULL, *out = NULL;
    unsigned char *diff_buf = NULL, *old_buf = NULL;
    Block ctrl, diff, extra;
    memset(&ctrl, 0, sizeof(ctrl));
    memset(&diff, 0, sizeof(diff));
    memset(&extra, 0, sizeof(extra));
    int rc;

    if ((patch = fopen(patch_path, "rb")) == NULL) {
        rc = WP_ERR_OPEN_PATCH;
        goto done;
    }
    int64_t patch_size = file_size(patch);
    if (patch_size < 0 || offset > patch_size || length > patch_size - offset) {
        rc = WP_ERR_READ;
        goto done;
    }
    unsigned char header[HEADER_SIZE];
    if (length < HEADER_SIZE) {
        rc = WP_ERR_HEADER;
        goto done;
    }
    if (fseeko(patch, (off_t) offset, SEEK_SET) != 0 || fread(header, 1, HEADER_SIZE, patch) != HEADER_SIZE) {
        rc = WP_ERR_READ;
        goto done;
    }
    int64_t ctrl_len = offtin(header + 8);
    int64_t diff_len = offtin(header + 16);
    int64_t new_size = offtin(header + 24);
    if (memcmp(header, "BSDIFF40", 8) != 0 || ctrl_len < 0 || diff_len < 0 || new_size < 0) {
        rc = WP_ERR_HEADER;
        goto done;
    }
    if (ctrl_len > length - HEADER_SIZE || diff_len > length - HEADER_SIZE - ctrl_len) {
        rc = WP_ERR_BLOCK_SIZE;
        goto done;
    }

    if ((old = fopen(old_path, "rb")) == NULL) {
        rc = WP_ERR_OPEN_OLD;
        goto done;
    }
    int64_t old_size = file_size(old);
    if (old_size < 0) {
        rc = WP_ERR_READ;
        goto done;
    }
    if ((out = fopen(new_path, "wb")) == NULL) {
        rc = WP_ERR_OPEN_NEW;
        goto done;
    }

    size_t piece = new_size < max_buffer_size ? (size_t) (new_size > 0 ? new_size : 1) : (size_t) max_buffer_size;
    size_t in_size = piece < INPUT_PIECE ? piece : INPUT_PIECE;
    int64_t blocks = offset + HEADER_SIZE;
    if ((rc = block_open(&ctrl, patch, blocks, ctrl_len, in_size)) != WP_OK
            || (rc = block_open(&diff, patch, blocks + ctrl_len, diff_len, in_size)) != WP_OK
            || (rc = block_open(&extra, patch, blocks + ctrl_len + diff_len,
                                length - HEADER_SIZE - ctrl_len - diff_len, in_size)) != WP_OK) {
        goto done;
    }
    if ((diff_buf = malloc(piece)) == NULL || (old_buf = malloc(piece)) == NULL) {
        rc = WP_ERR_NO_MEMORY;
        goto done;
    }
    rc = apply(old, old_size, &ctrl, &diff, &extra, out, new_size, diff_buf, old_buf, piece);

done:
    block_close(&ctrl);
    block_close(&diff);
    block_close(&extra);
    free(diff_buf);
    free(old_buf);
    if (out != NULL && fclose(out) != 0 && rc == WP_OK) {
        rc = WP_ERR_WRITE;
    }
    if (old != NULL) {
        fclose(old);
    }
    if (patch != NULL) {
        fclose(patch);
    }
    return rc;
}

JNIEXPORT jint JNICALL Java_com_bytedance_diff_core_algorithms_WPPatchAlgorithm_patchNative(
        JNIEnv *env, jclass clazz, jstring old_name, jstring patch_name, jstring new_name,
        jint max_buffer_size, jint offset, jlong length) {
    if (old_name == NULL || patch_name == NULL || new_name == NULL) {
        return WP_ERR_ARGUMENT;
    }
    const char *old_path = (*env)->GetStringUTFChars(env, old_name, NULL);
    const char *patch_path = (*env)->GetStringUTFChars(env, patch_name, NULL);
    const char *new_path = (*env)->GetStringUTFChars(env, new_name, NULL);
    int rc = WP_ERR_NO_MEMORY;
    if (old_path != NULL && patch_path != NULL && new_path != NULL) {
        rc = wp_patch(old_path, patch_path, new_path, max_buffer_size, offset, length);
    }
    if (old_path != NULL) {
        (*env)->ReleaseStringUTFChars(env, old_name, old_path);
    }
    if (patch_path != NULL) {
        (*env)->ReleaseStringUTFChars(env, patch_name, patch_path);
    }
    if (new_path != NULL) {
        (*env)->ReleaseStringUTFChars(env, new_name, new_path);
    }
    return rc;
}
