/* Stand-in for the engine's audio part behind UnivAudio: albums (data: "# ---- audio ----"), the
 * soup of chunks from the content server (audio index, chunk files, batches), MP3 track lists. */
#include "univ.h"
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

#define FN(name) Java_com_zensanex_android_UnivAudio_##name
#define AUDIO_HOST "audio.example"
#define INDEX_FILE "audio-index.txt"
#define NAME_FIELD 16                   /* a batch entry: 16-byte name, 4-byte length, data */

/* Everything below is shared by the app's threads (SoupManager, downloads, main). */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
#define LOCK pthread_mutex_lock(&lock)
#define UNLOCK pthread_mutex_unlock(&lock)

/* ---- albums, from the data file ----
 * album <id> <flags> <hours> <underlying> <free sample> <title> <now playing> <file stem>
 *       <subtitle> <product code> <offer title> <offer body>     ('-' = empty)
 * flags: f free, s in the soup, d deduplicate, u subscription, t text purchase. */
typedef struct { int id, under, sample, hours[16], nhours; char flags[12]; char *s[7]; } Album;
#define MAXALBUMS 64
static Album albums[MAXALBUMS];
static int nalbums;
static const char *albums_from;         /* univ_data they were read from */

static char *field(const char *s) { return (!s || !strcmp(s, "-")) ? NULL : strdup(s); }

static void on_album(int argc, char **argv, void *ctx)
{
    (void)ctx;
    if (argc < 13 || nalbums >= MAXALBUMS) return;
    Album *a = &albums[nalbums++];
    memset(a, 0, sizeof *a);
    a->id = atoi(argv[1]);
    snprintf(a->flags, sizeof a->flags, "%s", strcmp(argv[2], "-") ? argv[2] : "");
    for (char *p = argv[3]; *p && a->nhours < 16; p++)
        if (*p >= '0' && *p <= '9') { a->hours[a->nhours++] = (int)strtol(p, &p, 10); p--; }
    a->under = atoi(argv[4]);
    a->sample = atoi(argv[5]);
    for (int i = 0; i < 7; i++) a->s[i] = field(argv[6 + i]);
}

static void load_albums(void)
{
    if (albums_from == univ_data) return;
    for (int i = 0; i < nalbums; i++) for (int k = 0; k < 7; k++) free(albums[i].s[k]);
    nalbums = 0;
    if (univ_data) univ_records("album", on_album, NULL);
    albums_from = univ_data;
}

static int has(const Album *a, char flag) { return a && strchr(a->flags, flag) != NULL; }

/* The page's own album: the first listed for this hour code, or 0. */
static int album_for_hour(int hour)
{
    load_albums();
    for (int i = 0; i < nalbums; i++)
        for (int k = 0; k < albums[i].nhours; k++)
            if (albums[i].hours[k] == hour) return albums[i].id;
    return 0;
}

/* Album 0 stands for the album of the page shown (univ_hour). */
static int resolve(int id) { return id ? id : album_for_hour(univ_hour); }

static Album *album(int id)
{
    load_albums();
    id = resolve(id);
    for (int i = 0; i < nalbums; i++) if (albums[i].id == id) return &albums[i];
    return NULL;
}

/* ---- directories and files ---- */
static char *soup_dir, *cache_dir, *index_dir;

/* A file of the soup: "" the index, else the chunk's MP3; unset directories give a path that
 * cannot be created. Malloc'd. */
static char *path_in(const char *dir, const char *name, const char *ext)
{
    const char *d = dir ? dir : "/dev/null";
    char *p = malloc(strlen(d) + strlen(name) + strlen(ext) + 2);
    sprintf(p, "%s/%s%s", d, name, ext);
    return p;
}
static char *soup_path(const char *key)
{
    return *key ? path_in(soup_dir, key, ".mp3") : path_in(index_dir, INDEX_FILE, "");
}

static long file_size(const char *path)
{
    struct stat st;
    return stat(path, &st) == 0 && S_ISREG(st.st_mode) ? (long)st.st_size : -1;
}

static int valid_chunk_name(const char *s)
{
    size_t n = s ? strlen(s) : 0;
    if (n < 1 || n > NAME_FIELD || !strcmp(s, "chunks")) return 0;
    for (size_t i = 0; i < n; i++)
        if (!((s[i] >= 'a' && s[i] <= 'z') || (s[i] >= 'A' && s[i] <= 'Z') ||
              (s[i] >= '0' && s[i] <= '9') || s[i] == '-' || s[i] == '_')) return 0;
    return 1;
}

static int write_all(int fd, const char *buf, size_t n, off_t at)
{
    while (n > 0) {
        ssize_t w = pwrite(fd, buf, n, at);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return -1;
        buf += w; n -= (size_t)w; at += w;
    }
    return 0;
}

/* Copies len bytes of in from off to out at `at`; 0 or -1. */
static int copy_range(int in, off_t off, off_t len, int out, off_t at)
{
    char buf[65536];
    while (len > 0) {
        ssize_t n = pread(in, buf, len < (off_t)sizeof buf ? (size_t)len : sizeof buf, off);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0 || write_all(out, buf, (size_t)n, at)) return -1;
        off += n; at += n; len -= n;
    }
    return 0;
}

/* Writes data as dir/name.mp3 through a ".download" file (which Soup cleans up). */
static int write_chunk(const char *name, const char *data, size_t n)
{
    char *tmp = path_in(soup_dir, name, ".batch.download"), *dest = soup_path(name);
    int fd = open(tmp, O_WRONLY | O_CREAT | O_TRUNC, 0644), ok = fd >= 0;
    if (ok) ok = write_all(fd, data, n, 0) == 0;
    if (fd >= 0 && close(fd)) ok = 0;
    if (ok) ok = rename(tmp, dest) == 0;
    if (!ok) unlink(tmp);
    free(tmp); free(dest);
    return ok;
}

static char *read_file(const char *path, size_t *len)
{
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    size_t cap = 4096, n = 0, r;
    char *buf = malloc(cap + 1);
    while ((r = fread(buf + n, 1, cap - n, f)) > 0)
        if ((n += r) == cap) buf = realloc(buf, (cap *= 2) + 1);
    fclose(f);
    buf[n] = 0;
    if (len) *len = n;
    return buf;
}

/* ---- the audio index (stubs/server/www/audio.example/soup/index.txt) ----
 * chunk <name> <bytes>
 * track <album> <identifier> <sentence mode> <name> <source> <heading> <chunk,...> <start,...>
 * An album's tracks in playing order; line start times in seconds from the track's start. */
typedef struct { char name[NAME_FIELD + 1]; long size; } Chunk;
typedef struct { int album, mode, nchunks, npts; long id; char *name, *source, *heading; int *chunks; float *pts; } Track;
typedef struct { Chunk *c; int nc; Track *t; int nt; } Index;
static Index idx;
static int idx_loaded;

static void free_index(Index *x)
{
    for (int i = 0; i < x->nt; i++) {
        Track *t = &x->t[i];
        free(t->name); free(t->source); free(t->heading); free(t->chunks); free(t->pts);
    }
    free(x->c); free(x->t);
    memset(x, 0, sizeof *x);
}

static int chunk_named(const Index *x, const char *name)
{
    for (int i = 0; i < x->nc; i++) if (!strcmp(x->c[i].name, name)) return i;
    return -1;
}

static char *text_field(const char *s) { return strdup(strcmp(s, "-") ? s : ""); }

/* Reads an index file; 0 when it is well formed (at least one chunk, every track's chunks known). */
static int parse_index(const char *path, Index *x)
{
    char *buf = read_file(path, NULL), *line, *save = NULL;
    memset(x, 0, sizeof *x);
    if (!buf) return -1;
    int bad = 0;
    for (line = strtok_r(buf, "\n", &save); line && !bad; line = strtok_r(NULL, "\n", &save)) {
        char *f[10], *p = line;
        int n = 0;
        line[strcspn(line, "\r")] = 0;
        if (*line == '#' || !*line) continue;
        while (n < 10) { f[n++] = p; if (!(p = strchr(p, '\t'))) break; *p++ = 0; }
        if (!strcmp(f[0], "chunk") && n == 3 && valid_chunk_name(f[1]) && atol(f[2]) > 0) {
            x->c = realloc(x->c, (x->nc + 1) * sizeof *x->c);
            snprintf(x->c[x->nc].name, sizeof x->c[0].name, "%s", f[1]);
            x->c[x->nc++].size = atol(f[2]);
        } else if (!strcmp(f[0], "track") && n == 9) {
            Track t = { .album = atoi(f[1]), .id = atol(f[2]), .mode = atoi(f[3]) };
            for (char *c = strtok_r(f[7], ",", &p); c; c = strtok_r(NULL, ",", &p)) {
                int k = chunk_named(x, c);
                if (k < 0) { bad = 1; break; }
                t.chunks = realloc(t.chunks, (t.nchunks + 1) * sizeof *t.chunks);
                t.chunks[t.nchunks++] = k;
            }
            for (char *c = strtok_r(f[8], ",", &p); c; c = strtok_r(NULL, ",", &p)) {
                t.pts = realloc(t.pts, (t.npts + 1) * sizeof *t.pts);
                t.pts[t.npts++] = strtof(c, NULL);
                if (t.npts > 1 && t.pts[t.npts - 1] <= t.pts[t.npts - 2]) bad = 1;
            }
            if (bad || t.nchunks == 0) { free(t.chunks); free(t.pts); bad = 1; break; }
            t.name = text_field(f[4]); t.source = text_field(f[5]); t.heading = text_field(f[6]);
            x->t = realloc(x->t, (x->nt + 1) * sizeof *x->t);
            x->t[x->nt++] = t;
        } else bad = 1;
    }
    free(buf);
    if (bad || x->nc == 0) { free_index(x); return -1; }
    return 0;
}

/* Loads the stored index when needed; whether there is one. */
static int have_index(void)
{
    if (!idx_loaded) {
        char *p = soup_path("");
        idx_loaded = parse_index(p, &idx) == 0;
        free(p);
    }
    return idx_loaded;
}

static int chunk_in_soup(const Chunk *c)
{
    char *p = soup_path(c->name);
    int ok = file_size(p) == c->size;
    free(p);
    return ok;
}

/* The albums whose tracks make up an album's audio (album 0: the page's). */
static int albums_for_album(int id, int *out)
{
    out[0] = resolve(id);
    return 1;
}

/* Marks (in used[idx.nc]) the chunks of the albums' tracks; returns how many were marked. */
static int mark_chunks(const int *ids, int n, char *used)
{
    int count = 0;
    for (int i = 0; i < n; i++) {
        int list[4], m = albums_for_album(ids[i], list);
        for (int j = 0; j < m; j++)
            for (int k = 0; k < idx.nt; k++)
                if (idx.t[k].album == list[j])
                    for (int c = 0; c < idx.t[k].nchunks; c++)
                        if (!used[idx.t[k].chunks[c]]) { used[idx.t[k].chunks[c]] = 1; count++; }
    }
    return count;
}

/* "name=size" for each marked chunk (all when used is NULL). */
static jobjectArray chunk_strings(JNIEnv *env, const char *used)
{
    char **s = calloc(idx.nc + 1, sizeof *s);
    int n = 0;
    for (int i = 0; i < idx.nc; i++) {
        if (used && !used[i]) continue;
        s[n] = malloc(NAME_FIELD + 24);
        sprintf(s[n++], "%s=%ld", idx.c[i].name, idx.c[i].size);
    }
    jobjectArray r = univ_jstrings(env, (const char *const *)s, n);
    while (n > 0) free(s[--n]);
    free(s);
    return r;
}

/* ---- MP3 ---- */

/* Playing time of the MPEG audio frames (Layer III) in p[0..n), skipping an ID3v2 tag. */
static double mp3_seconds(const unsigned char *p, size_t n)
{
    static const int br1[16] = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 };
    static const int br2[16] = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 };
    static const int rates[4] = { 44100, 48000, 32000, 0 };
    size_t i = 0;
    double s = 0;
    if (n >= 10 && !memcmp(p, "ID3", 3))
        i = 10 + ((size_t)(p[6] & 0x7f) << 21 | (p[7] & 0x7f) << 14 | (p[8] & 0x7f) << 7 | (p[9] & 0x7f));
    while (i + 4 <= n) {
        const unsigned char *h = p + i;
        int ver = (h[1] >> 3) & 3, layer = (h[1] >> 1) & 3, bri = h[2] >> 4, sri = (h[2] >> 2) & 3;
        if (h[0] != 0xff || (h[1] & 0xe0) != 0xe0 || ver == 1 || layer != 1 || bri == 0 || bri == 15 || sri == 3) {
            i++;
            continue;
        }
        int mpeg1 = ver == 3, rate = rates[sri] >> (mpeg1 ? 0 : ver == 2 ? 1 : 2);
        size_t len = (size_t)(mpeg1 ? 144 : 72) * (mpeg1 ? br1 : br2)[bri] * 1000 / rate + ((h[2] >> 1) & 1);
        if (i + len > n) break;
        s += (double)(mpeg1 ? 1152 : 576) / rate;
        i += len;
    }
    return s;
}

static double mp3_seconds_in(int fd, off_t off, off_t len)
{
    long pg = sysconf(_SC_PAGESIZE);
    off_t base = off - off % pg;
    if (len <= 0) return 0;
    unsigned char *m = mmap(NULL, (size_t)(len + off - base), PROT_READ, MAP_SHARED, fd, base);
    if (m == MAP_FAILED) return 0;
    double s = mp3_seconds(m + (off - base), (size_t)len);
    munmap(m, (size_t)(len + off - base));
    return s;
}

/* An album file opened by the app (createUnivAudioFile). */
typedef struct { int fd; off_t off, len; } InFile;

/* A track built into the output file. */
typedef struct { off_t off, len; double secs; long id; int mode, npts; char *name, *source, *heading; float *pts; } Built;
typedef struct { int out; off_t end; Built *t; int n; char err[200]; } Builder;

static Builder *builder(jlong h) { return (Builder *)(intptr_t)h; }

static void add_built(Builder *b, off_t off, double secs, long id, int mode, const char *name,
                      const char *source, const char *heading, const float *pts, int npts)
{
    b->t = realloc(b->t, (b->n + 1) * sizeof *b->t);
    Built *t = &b->t[b->n++];
    t->off = off; t->len = b->end - off; t->secs = secs; t->id = id; t->mode = mode;
    t->name = strdup(name ? name : ""); t->source = strdup(source ? source : "");
    t->heading = strdup(heading ? heading : "");
    t->pts = malloc((npts + 2) * sizeof *t->pts);
    t->npts = 0;
    for (int i = 0; i < npts; i++)       /* ascending starts within the track */
        if (pts[i] < secs && (t->npts == 0 || pts[i] > t->pts[t->npts - 1])) t->pts[t->npts++] = pts[i];
    if (t->npts == 0) t->pts[t->npts++] = 0;
    t->pts[t->npts++] = (float)secs;     /* the last line ends with the track */
}

static void fail(Builder *b, const char *fmt, const char *what)
{
    if (!b->err[0]) snprintf(b->err, sizeof b->err, fmt, what);
}

/* The album's tracks from the soup: each track's chunk files, one after another. */
static void add_from_soup(Builder *b, int id)
{
    Album *a = album(id);
    int found = 0;
    if (!have_index()) { fail(b, "%s", "The audio index is missing."); return; }
    for (int k = 0; k < idx.nt; k++) {
        Track *t = &idx.t[k];
        int dup = 0;
        if (t->album != id) continue;
        found = 1;
        for (int i = 0; i < b->n && has(a, 'd'); i++) dup |= b->t[i].id == t->id;
        if (dup) continue;
        off_t start = b->end;
        int ok = 1;
        for (int c = 0; c < t->nchunks && ok; c++) {
            const Chunk *ch = &idx.c[t->chunks[c]];
            char *p = soup_path(ch->name);
            int fd = open(p, O_RDONLY);
            free(p);
            if (fd < 0 || !chunk_in_soup(ch)) { fail(b, "The audio chunk %s has not been downloaded.", ch->name); ok = 0; }
            else if (copy_range(fd, 0, ch->size, b->out, b->end)) { fail(b, "Cannot copy the audio chunk %s.", ch->name); ok = 0; }
            else b->end += ch->size;
            if (fd >= 0) close(fd);
        }
        if (!ok) { b->end = start; continue; }
        add_built(b, start, mp3_seconds_in(b->out, start, b->end - start), t->id, t->mode,
                  t->name, t->source, t->heading, t->pts, t->npts);
    }
    if (!found) fail(b, "The audio index has no tracks for %s.", a && a->s[0] ? a->s[0] : "this album");
}

/* An album file: one track, its MP3 bytes copied whole. */
static void add_from_file(Builder *b, InFile *in, int id)
{
    Album *a = album(id);
    static const float zero = 0;
    off_t start = b->end;
    if (copy_range(in->fd, in->off, in->len, b->out, b->end)) { fail(b, "%s", "Cannot read the album's audio file."); return; }
    b->end += in->len;
    add_built(b, start, mp3_seconds_in(b->out, start, in->len), (long)id * 100 + 1, 0,
              a ? a->s[0] : NULL, "", a ? a->s[3] : NULL, &zero, 1);
}

/* ---- JNI: URLs and files of the soup ---- */

JNIEXPORT jstring JNICALL FN(SoupURLOnServer)(JNIEnv *env, jclass c, jstring scheme, jstring key)
{
    (void)c;
    char *s = univ_cstr(env, scheme), *k = univ_cstr(env, key), url[512];
    if (!k || !*k) snprintf(url, sizeof url, "%s" AUDIO_HOST "/soup/index.txt", s ? s : "https://");
    else snprintf(url, sizeof url, "%s" AUDIO_HOST "/soup/%s.mp3", s ? s : "https://", k);
    free(s); free(k);
    return univ_jstr(env, url);
}

JNIEXPORT jstring JNICALL FN(MultipleChunksURLOnServer)(JNIEnv *env, jclass c, jstring scheme)
{
    (void)c;
    char *s = univ_cstr(env, scheme), url[512];
    snprintf(url, sizeof url, "%s" AUDIO_HOST "/soup/chunks", s ? s : "https://");
    free(s);
    return univ_jstr(env, url);
}

JNIEXPORT jstring JNICALL FN(SoupFilenameOnDisk)(JNIEnv *env, jclass c, jstring key)
{
    (void)c;
    char *k = univ_cstr(env, key);
    LOCK;
    char *p = soup_path(k ? k : "");
    UNLOCK;
    jstring r = univ_jstr(env, p);
    free(p); free(k);
    return r;
}

JNIEXPORT jboolean JNICALL FN(IsValidChunkName)(JNIEnv *env, jclass c, jstring name)
{
    (void)c;
    char *s = univ_cstr(env, name);
    int ok = valid_chunk_name(s);
    free(s);
    return ok;
}

/* 0: days an album played stays hot; 1: days a chunk stays in the cache. */
JNIEXPORT jlong JNICALL FN(get)(JNIEnv *env, jclass c, jint key)
{
    (void)env; (void)c;
    return key == 0 ? 7 : key == 1 ? 30 : 0;
}

static void set_dir(JNIEnv *env, char **dir, jstring path)
{
    char *p = univ_cstr(env, path);
    LOCK;
    free(*dir);
    *dir = p && *p ? p : NULL;
    if (*dir != p) free(p);
    idx_loaded = 0;                      /* the index is read again from its place */
    free_index(&idx);
    UNLOCK;
}
JNIEXPORT void JNICALL FN(setSoupDirectory)(JNIEnv *env, jclass c, jstring p) { (void)c; set_dir(env, &soup_dir, p); }
JNIEXPORT void JNICALL FN(setSoupCacheDirectory)(JNIEnv *env, jclass c, jstring p) { (void)c; set_dir(env, &cache_dir, p); }
JNIEXPORT void JNICALL FN(setSoupIndexDirectory)(JNIEnv *env, jclass c, jstring p) { (void)c; set_dir(env, &index_dir, p); }

JNIEXPORT jboolean JNICALL FN(audioIndexExists)(JNIEnv *env, jclass c)
{
    (void)env; (void)c;
    LOCK;
    int r = have_index();
    UNLOCK;
    return r;
}

/* A downloaded index: checked, moved into its place and loaded. */
JNIEXPORT jboolean JNICALL FN(saveAudioIndexFromFile)(JNIEnv *env, jclass c, jstring path)
{
    (void)c;
    char *from = univ_cstr(env, path);
    Index x;
    int ok = from && parse_index(from, &x) == 0;
    LOCK;
    if (ok) {
        char *to = soup_path("");
        if (rename(from, to)) {          /* another file system: copy */
            int in = open(from, O_RDONLY), out = open(to, O_WRONLY | O_CREAT | O_TRUNC, 0644);
            long n = file_size(from);
            ok = in >= 0 && out >= 0 && copy_range(in, 0, n, out, 0) == 0;
            if (in >= 0) close(in);
            if (out >= 0 && close(out)) ok = 0;
            if (ok) unlink(from);
        }
        free(to);
        if (ok) { free_index(&idx); idx = x; idx_loaded = 1; }
        else free_index(&x);
    }
    UNLOCK;
    free(from);
    return ok;
}

JNIEXPORT void JNICALL FN(forgetLoadedIndexFile)(JNIEnv *env, jclass c)
{
    (void)env; (void)c;
    LOCK;
    free_index(&idx);
    idx_loaded = 0;
    UNLOCK;
}

/* A batch body (see stubs/server/StubServer.java): per chunk 16 bytes of name (NUL-padded),
 * 4 bytes of length (big-endian), the data. Each becomes <soup>/<name>.mp3. */
JNIEXPORT jboolean JNICALL FN(WriteChunksFromBatch)(JNIEnv *env, jclass c, jstring path)
{
    (void)c;
    char *p = univ_cstr(env, path);
    size_t n = 0, i = 0;
    char *buf = p ? read_file(p, &n) : NULL;
    int ok = buf && n > 0;
    free(p);
    LOCK;
    while (ok && i < n) {
        char name[NAME_FIELD + 1];
        const unsigned char *h = (const unsigned char *)buf + i;
        if (n - i < NAME_FIELD + 4) { ok = 0; break; }
        memcpy(name, h, NAME_FIELD);
        name[NAME_FIELD] = 0;
        size_t len = (size_t)h[16] << 24 | (size_t)h[17] << 16 | (size_t)h[18] << 8 | h[19];
        i += NAME_FIELD + 4;
        ok = valid_chunk_name(name) && len <= n - i && write_chunk(name, buf + i, len);
        i += len;
    }
    UNLOCK;
    free(buf);
    return ok;
}

/* ---- JNI: albums ---- */

static jintArray album_ids(JNIEnv *env, int (*want)(const Album *))
{
    int ids[MAXALBUMS], n = 0;
    LOCK;
    load_albums();
    for (int i = 0; i < nalbums; i++) if (want(&albums[i])) ids[n++] = albums[i].id;
    UNLOCK;
    return univ_jints(env, ids, n);
}
static int is_audio(const Album *a) { return !has(a, 't'); }
static int is_text(const Album *a) { return has(a, 't'); }
static int is_old_mp3(const Album *a) { return has(a, 's') && a->s[2]; }

JNIEXPORT jintArray JNICALL FN(allAvailableAlbumIdentifiers)(JNIEnv *env, jclass c) { (void)c; return album_ids(env, is_audio); }
JNIEXPORT jintArray JNICALL FN(allAlbumIdentifiers)(JNIEnv *env, jclass c, jboolean reference)
{
    (void)c;
    return album_ids(env, reference ? is_text : is_audio);
}
/* Soup albums: their old single MP3 downloads are no longer needed. */
JNIEXPORT jintArray JNICALL FN(allOldMP3AlbumIDs)(JNIEnv *env, jclass c) { (void)c; return album_ids(env, is_old_mp3); }

/* Fields: 0 deduplicate, 1 free, 2 free-sample album, 3 subscription, 4 underlying album. */
JNIEXPORT jint JNICALL FN(AlbumGetInt)(JNIEnv *env, jclass c, jint id, jint fieldNo, jint def)
{
    (void)env; (void)c;
    LOCK;
    Album *a = album(id);
    int r = def;
    if (a) switch (fieldNo) {
        case 0: r = has(a, 'd'); break;
        case 1: r = has(a, 'f'); break;
        case 2: r = a->sample ? a->sample : def; break;
        case 3: r = has(a, 'u'); break;
        case 4: r = a->under ? a->under : a->id != id ? a->id : def; break;
    }
    UNLOCK;
    return r;
}

/* Fields: 0 title, 1 now playing, 2 file stem, 3 subtitle, 4 product code (none when free),
 * 5 offer title, 6 offer body. */
JNIEXPORT jstring JNICALL FN(AlbumGetString)(JNIEnv *env, jclass c, jint id, jint fieldNo)
{
    (void)c;
    LOCK;
    Album *a = album(id);
    char *s = a && fieldNo >= 0 && fieldNo < 7 && !(fieldNo == 4 && has(a, 'f')) && a->s[fieldNo]
              ? strdup(a->s[fieldNo]) : NULL;
    UNLOCK;
    jstring r = univ_jstr(env, s);
    free(s);
    return r;
}

JNIEXPORT jboolean JNICALL FN(albumCanBeInSoup)(JNIEnv *env, jclass c, jint id)
{
    (void)env; (void)c;
    LOCK;
    int r = has(album(id), 's');
    UNLOCK;
    return r;
}

JNIEXPORT jintArray JNICALL FN(albumIdentifiersForAlbum)(JNIEnv *env, jclass c, jint id, jboolean matching)
{
    (void)c; (void)matching;
    int list[4];
    LOCK;
    int n = albums_for_album(id, list);
    UNLOCK;
    return univ_jints(env, list, n);
}

/* The albums a play makes hot; album 0 is the album of the hour played. */
JNIEXPORT jintArray JNICALL FN(hotAlbumIDsForAlbum)(JNIEnv *env, jclass c, jint id, jint hour, jboolean boosted, jint extra)
{
    (void)c; (void)boosted; (void)extra;
    int list[4], n;
    LOCK;
    n = albums_for_album(id ? id : album_for_hour(hour), list);
    if (!list[0]) n = 0;
    UNLOCK;
    return univ_jints(env, list, n);
}

/* Whether another album's audio stands for this one. */
JNIEXPORT jboolean JNICALL FN(overrideForAlbum)(JNIEnv *env, jclass c, jint id)
{
    (void)env; (void)c;
    LOCK;
    Album *a = album(id);
    int r = a && a->under && a->under != a->id;
    UNLOCK;
    return r;
}

/* The page marks no item as its Marian anthem. */
JNIEXPORT jint JNICALL FN(itemForMarianAnthem)(JNIEnv *env, jclass c) { (void)env; (void)c; return -1; }

/* clip = track identifier << 32 | line in the track (the player's "I" and "Line"): gives
 * { the page item that the line reads }, or {} when unknown. */
JNIEXPORT jintArray JNICALL FN(setLineNumberInClip)(JNIEnv *env, jclass c, jint id, jlong clip, jboolean fullAP)
{
    (void)c; (void)fullAP;
    long track = (long)(clip >> 32);
    int line = (int)(clip & 0xffffffff), n = 0, r = 0;
    LOCK;
    id = resolve(id);
    if (have_index())
        for (int k = 0; k < idx.nt; k++)
            if (idx.t[k].album == id && idx.t[k].id == track && line >= 0 && line < idx.t[k].npts) {
                r = univ_item_for_track_line(idx.t[k].name, idx.t[k].heading, line);
                n = r >= 0;
                break;
            }
    UNLOCK;
    return univ_jints(env, &r, n);
}

static int noted[MAXALBUMS], nnoted;
JNIEXPORT void JNICALL FN(noteAlbumDownloaded)(JNIEnv *env, jclass c, jint id)
{
    (void)env; (void)c;
    LOCK;
    int i = 0;
    while (i < nnoted && noted[i] != id) i++;
    if (i == nnoted && nnoted < MAXALBUMS) noted[nnoted++] = id;
    UNLOCK;
}

/* ---- JNI: chunks ---- */

static int *ints(JNIEnv *env, jintArray a, int *n)
{
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    int *v = malloc((*n + 1) * sizeof *v);
    if (*n) (*env)->GetIntArrayRegion(env, a, 0, *n, v);
    return v;
}

/* "name=size" of every chunk of the albums (null without an index). */
JNIEXPORT jobjectArray JNICALL FN(chunksInHotAlbums)(JNIEnv *env, jclass c, jintArray user, jintArray bugged,
                                                     jint scheme, jboolean a1, jboolean a2, jboolean a3)
{
    (void)c; (void)bugged; (void)scheme; (void)a1; (void)a2; (void)a3;
    int n, *ids = ints(env, user, &n);
    jobjectArray r = NULL;
    LOCK;
    if (have_index()) {
        char *used = calloc(idx.nc + 1, 1);
        mark_chunks(ids, n, used);
        r = chunk_strings(env, used);
        free(used);
    }
    UNLOCK;
    free(ids);
    return r;
}

JNIEXPORT jobjectArray JNICALL FN(allChunksInIndex)(JNIEnv *env, jclass c)
{
    (void)c;
    LOCK;
    jobjectArray r = have_index() ? chunk_strings(env, NULL) : NULL;
    UNLOCK;
    return r;
}

/* "name=size" of the album's chunks not in the soup; one found in the cache is moved back. */
JNIEXPORT jobjectArray JNICALL FN(chunksNeedingDownloadForAlbum)(JNIEnv *env, jclass c, jint id,
                                                                 jboolean progressive, jboolean avoid)
{
    (void)c; (void)progressive; (void)avoid;
    jobjectArray r;
    LOCK;
    if (!have_index()) r = univ_jstrings(env, NULL, 0);
    else {
        char *used = calloc(idx.nc + 1, 1);
        mark_chunks(&id, 1, used);
        for (int i = 0; i < idx.nc; i++) {
            if (!used[i]) continue;
            if (chunk_in_soup(&idx.c[i])) { used[i] = 0; continue; }
            char *cached = path_in(cache_dir, idx.c[i].name, ".mp3"), *dest = soup_path(idx.c[i].name);
            if (cache_dir && soup_dir && file_size(cached) == idx.c[i].size && rename(cached, dest) == 0) used[i] = 0;
            free(cached); free(dest);
        }
        r = chunk_strings(env, used);
        free(used);
    }
    UNLOCK;
    return r;
}

/* Which hot albums have their chunks in the soup. */
JNIEXPORT jstring JNICALL FN(hotAlbumReport)(JNIEnv *env, jclass c, jintArray user)
{
    (void)c;
    int n, *ids = ints(env, user, &n);
    size_t cap = 64 + n * 96, len = 0;
    char *s = malloc(cap);
    LOCK;
    int index = have_index();
    len += snprintf(s, cap, n ? "Hot:" : "No hot albums.");
    for (int i = 0; i < n; i++) {
        Album *a = album(ids[i]);
        int needed = 0, present = 0, downloaded = 0;
        if (index) {
            char *used = calloc(idx.nc + 1, 1);
            needed = mark_chunks(&ids[i], 1, used);
            for (int k = 0; k < idx.nc; k++) present += used[k] && chunk_in_soup(&idx.c[k]);
            free(used);
        }
        for (int k = 0; k < nnoted; k++) downloaded |= noted[k] == ids[i];
        len += snprintf(s + len, cap - len, " %d %.40s", ids[i], a && a->s[0] ? a->s[0] : "?");
        if (index) len += snprintf(s + len, cap - len, " %d/%d", present, needed);
        len += snprintf(s + len, cap - len, "%s%s", downloaded ? " downloaded" : "", i + 1 < n ? "," : ".");
    }
    if (n && !index) snprintf(s + len, cap - len, " No audio index.");
    UNLOCK;
    free(ids);
    jstring r = univ_jstr(env, s);
    free(s);
    return r;
}

/* ---- JNI: tracks ---- */

JNIEXPORT jlong JNICALL FN(createUnivAudioFile)(JNIEnv *env, jclass c, jint fd, jlong off, jlong len)
{
    (void)env; (void)c;
    if (fd < 0 || off < 0 || len < 0) return 0;
    InFile *f = malloc(sizeof *f);
    f->fd = fd; f->off = off; f->len = len;
    return (jlong)(intptr_t)f;
}

/* Closes the handle the app passed in. */
JNIEXPORT void JNICALL FN(deleteUnivAudioFile)(JNIEnv *env, jclass c, jlong h)
{
    (void)env; (void)c;
    InFile *f = (InFile *)(intptr_t)h;
    if (!f) return;
    close(f->fd);
    free(f);
}

JNIEXPORT jlong JNICALL FN(startBuildingMP3TracksInFile)(JNIEnv *env, jclass c, jint out)
{
    (void)env; (void)c;
    if (out < 0) return 0;
    struct stat st;
    Builder *b = calloc(1, sizeof *b);
    b->out = out;
    b->end = fstat(out, &st) == 0 ? st.st_size : 0;      /* after what the file already holds */
    return (jlong)(intptr_t)b;
}

/* input -1: the album's tracks from the soup; else a createUnivAudioFile handle. */
JNIEXPORT void JNICALL FN(addToMP3TracksInFile)(JNIEnv *env, jclass c, jlong h, jlong input, jint id)
{
    (void)env; (void)c;
    Builder *b = builder(h);
    if (!b) return;
    LOCK;
    id = resolve(id);
    if (input == -1) add_from_soup(b, id);
    else if (input) add_from_file(b, (InFile *)(intptr_t)input, id);
    else fail(b, "%s", "The album's audio file could not be opened.");
    UNLOCK;
}

/* null when every track was built, else what went wrong. */
JNIEXPORT jstring JNICALL FN(finishBuildingMP3TracksInFile)(JNIEnv *env, jclass c, jlong h, jboolean mayNotFinish)
{
    (void)c; (void)mayNotFinish;
    Builder *b = builder(h);
    if (!b) return univ_jstr(env, "No audio file to build the tracks in.");
    if (b->err[0]) return univ_jstr(env, b->err);
    return b->n ? NULL : univ_jstr(env, "There is no audio for this page.");
}

JNIEXPORT jint JNICALL FN(MP3TracksInFileCount)(JNIEnv *env, jclass c, jlong h)
{
    (void)env; (void)c;
    return builder(h) ? builder(h)->n : 0;
}

/* Frees the list; the output file stays open (it is the app's). */
JNIEXPORT void JNICALL FN(deleteMP3TracksInFile)(JNIEnv *env, jclass c, jlong h)
{
    (void)env; (void)c;
    Builder *b = builder(h);
    if (!b) return;
    for (int i = 0; i < b->n; i++) {
        free(b->t[i].name); free(b->t[i].source); free(b->t[i].heading); free(b->t[i].pts);
    }
    free(b->t);
    free(b);
}

static Built *built(jlong h, jint i)
{
    Builder *b = builder(h);
    return b && i >= 0 && i < b->n ? &b->t[i] : NULL;
}

/* Fields: 0 file descriptor, 1 offset, 2 length, 3 sentence mode, 4 identifier. */
JNIEXPORT jlong JNICALL FN(MP3TrackGetInteger)(JNIEnv *env, jclass c, jlong h, jint i, jint fieldNo)
{
    (void)env; (void)c;
    Built *t = built(h, i);
    if (!t) return 0;
    switch (fieldNo) {
    case 0: return builder(h)->out;
    case 1: return t->off;
    case 2: return t->len;
    case 3: return t->mode;
    case 4: return t->id;
    }
    return 0;
}

/* Fields: 0 name, 1 source, 2 heading (never null). */
JNIEXPORT jstring JNICALL FN(MP3TrackGetString)(JNIEnv *env, jclass c, jlong h, jint i, jint fieldNo)
{
    (void)c;
    Built *t = built(h, i);
    const char *s = !t ? "" : fieldNo == 0 ? t->name : fieldNo == 1 ? t->source : fieldNo == 2 ? t->heading : "";
    return univ_jstr(env, s);
}

/* Field 0: duration in seconds. */
JNIEXPORT jdouble JNICALL FN(MP3TrackGetFloat)(JNIEnv *env, jclass c, jlong h, jint i, jint fieldNo)
{
    (void)env; (void)c;
    Built *t = built(h, i);
    return t && fieldNo == 0 ? t->secs : 0;
}

/* Start times of the track's lines, ascending, then the track's end, in seconds. */
JNIEXPORT jfloatArray JNICALL FN(MP3TrackGetPoints)(JNIEnv *env, jclass c, jlong h, jint i)
{
    (void)c;
    Built *t = built(h, i);
    jfloatArray r = (*env)->NewFloatArray(env, t ? t->npts : 0);
    if (r && t) (*env)->SetFloatArrayRegion(env, r, 0, t->npts, t->pts);
    return r;
}
