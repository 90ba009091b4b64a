/* Stand-in for the engine's state behind Univ.java (data file, settings, date and hour, calendars,
 * languages, daytime settings, blobs, messages, registration, files, logging) and for
 * ZensanexState.onCreation. The page natives are in univ_page.c. */
#include "univ.h"
#include <ctype.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FN(name) JNICALL Java_com_zensanex_android_Univ_##name

char *univ_data;
long long univ_keys[UNIV_KEYS];
int univ_date, univ_common, univ_hour;
char univ_local_calendar[64];

static char *tok;   /* copy of univ_data with tabs and line ends as NULs: stable field strings */

/* ---- small helpers ---- */

static const char *bstr(Buf *b) { return b->p ? b->p : ""; }

/* Copies tmpl into out, replacing %c (c one of keys) by vals[i]. */
static void subst(char *out, size_t n, const char *tmpl, const char *keys, const char *const *vals)
{
    size_t o = 0;
    for (const char *p = tmpl; *p && o + 1 < n; p++) {
        const char *k = (p[0] == '%' && p[1]) ? strchr(keys, p[1]) : NULL;
        if (k) {
            for (const char *v = vals[k - keys]; *v && o + 1 < n; v++) out[o++] = *v;
            p++;
        } else
            out[o++] = *p;
    }
    out[o] = 0;
}

static int today(void)
{
    time_t t = time(NULL);
    struct tm tm;
    localtime_r(&t, &tm);
    return (tm.tm_year + 1900) * 10000 + (tm.tm_mon + 1) * 100 + tm.tm_mday;
}
static int cur_date(void) { return univ_date ? univ_date : today(); }

/* ---- logging ---- */

static int logging, log_to_string;
static Buf logbuf;

static void logf_(const char *fmt, ...)
{
    if (!logging) return;
    char tmp[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    if (logbuf.n > 16384) logbuf.n = 0;
    bputs(&logbuf, tmp);
    bputs(&logbuf, "\n");
}

/* ---- the data file ---- */

int univ_records(const char *kind, void (*fn)(int argc, char **argv, void *ctx), void *ctx)
{
    if (!univ_data || !kind) return 0;
    size_t klen = strlen(kind);
    int count = 0;
    for (const char *p = univ_data; *p;) {
        const char *e = strchr(p, '\n');
        size_t len = e ? (size_t)(e - p) : strlen(p);
        if (len >= klen && strncmp(p, kind, klen) == 0 && (len == klen || p[klen] == '\t' || p[klen] == '\r')) {
            char *line = malloc(len + 1), *argv[16];
            memcpy(line, p, len);
            line[len] = 0;
            line[strcspn(line, "\r")] = 0;
            int argc = 0;
            for (char *s = line;;) {
                argv[argc++] = s;
                char *t = strchr(s, '\t');
                if (!t || argc == 16) break;
                *t = 0;
                s = t + 1;
            }
            count++;
            if (fn) fn(argc, argv, ctx);
            free(line);
        }
        p = e ? e + 1 : p + len;
    }
    return count;
}

const char *univ_record_value(const char *kind, const char *key)
{
    if (!univ_data || !tok || !kind || !key) return NULL;
    size_t klen = strlen(kind), ylen = strlen(key);
    for (const char *p = univ_data; *p;) {
        const char *e = strchr(p, '\n');
        size_t len = e ? (size_t)(e - p) : strlen(p);
        if (len > klen + ylen + 1 && strncmp(p, kind, klen) == 0 && p[klen] == '\t'
            && strncmp(p + klen + 1, key, ylen) == 0 && p[klen + 1 + ylen] == '\t')
            return tok + (p - univ_data) + klen + ylen + 2;
        p = e ? e + 1 : p + len;
    }
    return NULL;
}

static const char *info(const char *key, const char *def)
{
    const char *v = univ_record_value("info", key);
    return v ? v : def;
}

/* Tables of records loaded at init: fields past the record's end read as "". */
#define NF 8
typedef struct { int argc; char *f[NF]; } Rec;
typedef struct { int n; Rec *r; } Table;
enum { T_CAL, T_ORDER, T_DAY, T_HOUR, T_HLANG, T_SLANG, T_MLANG, T_ESV, T_COMMON, T_MOMENT, NT };
static const char *const kinds[NT] = {
    "cal", "order", "day", "hour", "hlang", "slang", "mlang", "esvformat", "common", "moment"
};
static Table tab[NT];

static void collect(int argc, char **argv, void *ctx)
{
    Table *t = ctx;
    t->r = realloc(t->r, (t->n + 1) * sizeof(Rec));
    Rec *r = &t->r[t->n++];
    r->argc = argc;
    for (int i = 0; i < NF; i++) r->f[i] = strdup(i < argc ? argv[i] : "");
}

static void load_tables(void)
{
    for (int k = 0; k < NT; k++) {
        for (int i = 0; i < tab[k].n; i++)
            for (int j = 0; j < NF; j++) free(tab[k].r[i].f[j]);
        free(tab[k].r);
        tab[k].n = 0;
        tab[k].r = NULL;
        univ_records(kinds[k], collect, &tab[k]);
    }
}

/* Row of table k whose field 1 equals key (case-insensitive), or -1. */
static int find(int k, const char *key)
{
    for (int i = 0; i < tab[k].n; i++)
        if (strcasecmp(tab[k].r[i].f[1], key) == 0) return i;
    return -1;
}
static int find_int(int k, long long code)
{
    char s[24];
    snprintf(s, sizeof s, "%lld", code);
    return find(k, s);
}

/* ---- calendars: "cal code name id countries flags", "order code name id" ---- */

static int cal_i = -1, order_i = -1;   /* resolved univ_local_calendar */

static const char *skip_spaces(const char *s) { while (*s == ' ') s++; return s; }

static int cal_parent(int ci)
{
    const char *code = tab[T_CAL].r[ci].f[1], *dot = strrchr(code, '.');
    if (!dot) return -1;
    char p[64];
    snprintf(p, sizeof p, "%.*s", (int)(dot - code), code);
    return find(T_CAL, p);
}

static int cal_has(int ci, char flag)
{
    for (; ci >= 0; ci = cal_parent(ci))
        if (strchr(tab[T_CAL].r[ci].f[5], flag)) return 1;
    return 0;
}

/* Splits calendar+order ("usaop", " op", "") into the longest calendar prefix and the order. */
static void resolve(const char *code, int *ci, int *oi)
{
    size_t best = 0;
    *ci = -1;
    *oi = -1;
    if (!code) return;
    code = skip_spaces(code);
    for (int i = 0; i < tab[T_CAL].n; i++) {
        const char *c = skip_spaces(tab[T_CAL].r[i].f[1]);
        size_t n = strlen(c);
        if (n > best && strncasecmp(code, c, n) == 0) { best = n; *ci = i; }
    }
    if (*ci < 0) *ci = find(T_CAL, " ");
    if (code[best]) *oi = find(T_ORDER, code + best);
}

static int cal_flag(char flag) { return cal_has(cal_i, flag); }

/* Does a record's calendar list ("eng,op") cover the chosen calendar? Empty = everywhere. */
static int applies(const char *list)
{
    if (!*list) return 1;
    const char *cc = cal_i >= 0 ? skip_spaces(tab[T_CAL].r[cal_i].f[1]) : "";
    const char *oc = order_i >= 0 ? tab[T_ORDER].r[order_i].f[1] : "";
    char item[64];
    for (const char *p = list; *p;) {
        size_t n = strcspn(p, ",");
        snprintf(item, sizeof item, "%.*s", (int)n, p);
        size_t m = strlen(item);
        if (m && ((*oc && !strcasecmp(item, oc))
                  || (!strncasecmp(cc, item, m) && (cc[m] == 0 || cc[m] == '.'))))
            return 1;
        p += n;
        if (*p) p++;
    }
    return 0;
}

/* ---- dates ---- */

static int dn(int d)   /* yyyymmdd -> day number (0 = 1970-01-01) */
{
    int y = d / 10000, m = d / 100 % 100, dd = d % 100;
    y -= m <= 2;
    int era = (y >= 0 ? y : y - 399) / 400;
    unsigned yoe = (unsigned)(y - era * 400);
    unsigned doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + dd - 1;
    unsigned doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
    return era * 146097 + (int)doe - 719468;
}
static int wd(int z) { return ((z % 7) + 11) % 7; }   /* 0 = Sunday */

static const char *const WD[] = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
static const char *const MON[] = { "January", "February", "March", "April", "May", "June", "July",
                                   "August", "September", "October", "November", "December" };

static int easter(int y)
{
    int a = y % 19, b = y / 100, c = y % 100, d = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3;
    int h = (19 * a + b - d - g + 15) % 30, i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7;
    int m = (a + 11 * h + 22 * l) / 451, n = h + l - 7 * m + 114;
    return y * 10000 + n / 31 * 100 + n % 31 + 1;
}

static void format_date(int d, char *out, size_t n)
{
    int m = d / 100 % 100;
    snprintf(out, n, "%d %s %d", d % 100, m >= 1 && m <= 12 ? MON[m - 1] : "?", d / 10000);
}

static const char *ordinal(int n, char *buf)
{
    const char *s = (n % 100 >= 11 && n % 100 <= 13) ? "th" : n % 10 == 1 ? "st" : n % 10 == 2 ? "nd" : n % 10 == 3 ? "rd" : "th";
    sprintf(buf, "%d%s", n, s);
    return buf;
}

/* ---- the liturgical day, from the date, the calendar and the "day" records ---- */

typedef struct { int E, A1, epi, bap, asc, cc, hf, xmas; } LitYear;

static void lit_year(int y, LitYear *L)
{
    int sun = cal_flag('S'), x = dn(y * 10000 + 1203), j6 = dn(y * 10000 + 106), c = dn(y * 10000 + 1225);
    L->E = dn(easter(y));
    L->A1 = x - wd(x);
    if (sun) {   /* Epiphany on the Sunday from 2 to 8 January */
        int j2 = dn(y * 10000 + 102);
        L->epi = j2 + (7 - wd(j2)) % 7;
        L->bap = L->epi >= dn(y * 10000 + 107) ? L->epi + 1 : L->epi + 7;
    } else {
        L->epi = j6;
        L->bap = j6 + 7 - wd(j6);
    }
    L->asc = L->E + (sun && !cal_flag('T') ? 42 : 39);
    L->cc = L->E + (sun ? 63 : 60);
    L->xmas = c;
    L->hf = wd(c) == 0 ? c + 5 : c + 7 - wd(c);
}

static int rec_day(const char *when, int y, const LitYear *L)
{
    if (isdigit((unsigned char)when[0])) return dn(y * 10000 + atoi(when));
    if (when[0] == 'E' && (when[1] == '+' || when[1] == '-')) return L->E + atoi(when + 1);
    if (when[0] == 'A' && (when[1] == '+' || when[1] == '-')) return L->A1 + atoi(when + 1);
    if (!strcmp(when, "EPI")) return L->epi;
    if (!strcmp(when, "BAP")) return L->bap;
    if (!strcmp(when, "ASC")) return L->asc;
    if (!strcmp(when, "CC")) return L->cc;
    if (!strcmp(when, "HF")) return L->hf;
    return INT_MIN;
}

static int rank_prec(char r)
{
    switch (r) {
    case 'T': return 100;   /* Triduum, Christmas, Easter... */
    case 'S': return 90;    /* solemnity */
    case 'L': return 80;    /* feast of the Lord */
    case 'F': return 60;    /* feast */
    case 'M': return 40;    /* memorial */
    default: return 30;     /* optional memorial */
    }
}

typedef struct {
    int prec, sunday;
    char colour;            /* W R G V P(rose) B */
    char title[160];
    char extra[320];        /* memorials that give way: lines in italics */
} Day;

static void day_of(int date, Day *D)
{
    int y = date / 10000, z = dn(date), w = wd(z), sw = z - w;
    char o[16];
    LitYear L;
    lit_year(y, &L);
    memset(D, 0, sizeof *D);
    D->sunday = w == 0;
    D->prec = 10;
    D->colour = 'G';
    if (z <= L.bap) {
        D->colour = 'W';
        D->prec = w == 0 ? 70 : 10;
        snprintf(D->title, sizeof D->title, "%s of Christmastide", WD[w]);
    } else if (z < L.E - 46) {
        int wk = (sw - (L.bap - wd(L.bap))) / 7 + 1;
        D->prec = w == 0 ? 70 : 10;
        if (w == 0) snprintf(D->title, sizeof D->title, "%s Sunday in Ordinary Time", ordinal(wk, o));
        else snprintf(D->title, sizeof D->title, "%s of the %s week in Ordinary Time", WD[w], ordinal(wk, o));
    } else if (z < L.E - 7) {
        int wk = (sw - (L.E - 42)) / 7 + 1;
        D->colour = z == L.E - 21 ? 'P' : 'V';
        D->prec = w == 0 ? 95 : 50;
        if (z < L.E - 42) snprintf(D->title, sizeof D->title, "%s after Ash Wednesday", WD[w]);
        else if (w == 0) snprintf(D->title, sizeof D->title, "%s Sunday of Lent", ordinal(wk, o));
        else snprintf(D->title, sizeof D->title, "%s of the %s week of Lent", WD[w], ordinal(wk, o));
    } else if (z < L.E) {
        D->colour = 'V';
        D->prec = 93;
        snprintf(D->title, sizeof D->title, "%s of Holy Week", WD[w]);
    } else if (z <= L.E + 49) {
        int wk = (sw - L.E) / 7 + 1;
        D->colour = 'W';
        D->prec = w == 0 ? 95 : z < L.E + 7 ? 93 : 10;
        if (w == 0) snprintf(D->title, sizeof D->title, "%s Sunday of Easter", ordinal(wk, o));
        else if (z < L.E + 7) snprintf(D->title, sizeof D->title, "%s within the Octave of Easter", WD[w]);
        else snprintf(D->title, sizeof D->title, "%s of the %s week of Eastertide", WD[w], ordinal(wk, o));
    } else if (z < L.A1) {
        int wk = 34 - (L.A1 - 7 - sw) / 7;
        D->prec = w == 0 ? 70 : 10;
        if (w == 0) snprintf(D->title, sizeof D->title, "%s Sunday in Ordinary Time", ordinal(wk, o));
        else snprintf(D->title, sizeof D->title, "%s of the %s week in Ordinary Time", WD[w], ordinal(wk, o));
    } else if (z < L.xmas) {
        int wk = (sw - L.A1) / 7 + 1;
        D->colour = z == L.A1 + 14 ? 'P' : 'V';
        D->prec = w == 0 ? 95 : date % 10000 >= 1217 ? 50 : 10;
        if (w == 0) snprintf(D->title, sizeof D->title, "%s Sunday of Advent", ordinal(wk, o));
        else snprintf(D->title, sizeof D->title, "%s of the %s week of Advent", WD[w], ordinal(wk, o));
    } else {
        D->colour = 'W';
        D->prec = 50;
        snprintf(D->title, sizeof D->title, "%s within the Octave of Christmas", WD[w]);
    }

    /* The records of this day; a local record replaces the general ones of the same day. */
    int hit[16], nh = 0, local = 0;
    for (int i = 0; i < tab[T_DAY].n && nh < 16; i++) {
        Rec *r = &tab[T_DAY].r[i];
        if (rec_day(r->f[1], y, &L) == z && applies(r->f[5])) {
            hit[nh++] = i;
            if (*r->f[5]) local = 1;
        }
    }
    int best = -1;
    for (int k = 0; k < nh; k++) {
        Rec *r = &tab[T_DAY].r[hit[k]];
        if (local && !*r->f[5]) continue;
        int p = rank_prec(r->f[2][0]);
        if (r->f[2][0] != 'O' && p > D->prec) { D->prec = p; best = hit[k]; }
    }
    if (best >= 0) {
        Rec *r = &tab[T_DAY].r[best];
        snprintf(D->title, sizeof D->title, "%s", r->f[4]);
        D->colour = r->f[3][0] ? r->f[3][0] : 'W';
    }
    if (D->prec > 50) return;
    for (int k = 0; k < nh; k++) {
        Rec *r = &tab[T_DAY].r[hit[k]];
        if (hit[k] == best || (local && !*r->f[5]) || (r->f[2][0] != 'O' && r->f[2][0] != 'M')) continue;
        size_t n = strlen(D->extra);
        snprintf(D->extra + n, sizeof D->extra - n, "\n\003%s%s\003",
                 r->f[2][0] == 'O' ? "or: " : "Commemoration: ", r->f[4]);
    }
}

/* ---- shared with the page (univ.h) ---- */

const char *univ_day_title(int yyyymmdd)
{
    static char title[160];
    Day D;
    day_of(yyyymmdd ? yyyymmdd : cur_date(), &D);
    snprintf(title, sizeof title, "%s", D.title);
    return title;
}

int univ_day_colour(int yyyymmdd)
{
    Day D;
    day_of(yyyymmdd ? yyyymmdd : cur_date(), &D);
    return D.colour;
}

static int in_eastertide(int date)
{
    int z = dn(date), E = dn(easter(date / 10000));
    return z >= E && z <= E + 49;
}

/* "hour code name about [paschal name]" */
const char *univ_hour_name(int hour)
{
    int i = find_int(T_HOUR, hour);
    if (i < 0) return NULL;
    Rec *r = &tab[T_HOUR].r[i];
    return *r->f[4] && in_eastertide(cur_date()) ? r->f[4] : r->f[2];
}

/* ---- derived keys: 31 main language of the hours, 36 ESV in use ---- */

static void derive(void)
{
    int h = find_int(T_HLANG, univ_keys[11]);
    univ_keys[31] = h >= 0 ? atoll(tab[T_HLANG].r[h].f[3]) : 0;
    univ_keys[36] = cal_flag('E') && !univ_keys[2];
}

/* ---- init and keys ---- */

JNIEXPORT void FN(init)(JNIEnv *env, jclass cls, jint fd, jlong offset, jlong length)
{
    (void)env; (void)cls;
    if (length < 0) {
        struct stat st;
        length = fstat(fd, &st) == 0 ? st.st_size - offset : 0;
    }
    char *data = malloc((size_t)length + 1);
    if (!data) return;
    size_t got = 0;
    while (got < (size_t)length) {
        ssize_t n = pread(fd, data + got, (size_t)length - got, offset + (off_t)got);
        if (n <= 0) break;
        got += (size_t)n;
    }
    data[got] = 0;
    close(fd);
    free(univ_data);
    free(tok);
    univ_data = data;
    tok = strdup(data);
    for (char *p = tok; *p; p++)
        if (*p == '\t' || *p == '\n' || *p == '\r') *p = 0;
    load_tables();
    if (!univ_keys[23]) univ_keys[23] = atoi(info("rsv", "0"));   /* the RSV text's purchase state */
    resolve(univ_local_calendar, &cal_i, &order_i);
    derive();
    logf_("init: %zu bytes", got);
    univ_page_invalidate();
}

JNIEXPORT jboolean FN(set)(JNIEnv *env, jclass cls, jint k, jlong v)
{
    (void)env; (void)cls;
    if (k == -1) { univ_page_invalidate(); return JNI_TRUE; }
    if (k < 0 || k >= UNIV_KEYS || univ_keys[k] == v) return JNI_FALSE;
    univ_keys[k] = v;
    derive();
    univ_page_invalidate();
    return JNI_TRUE;
}

JNIEXPORT jint FN(get)(JNIEnv *env, jclass cls, jint k)
{
    (void)env; (void)cls;
    return k >= 0 && k < UNIV_KEYS ? (jint)univ_keys[k] : 0;
}

static char *strings[UNIV_KEYS];

JNIEXPORT void FN(setString)(JNIEnv *env, jclass cls, jint k, jstring s)
{
    (void)cls;
    if (k < 0 || k >= UNIV_KEYS) return;
    free(strings[k]);
    strings[k] = univ_cstr(env, s);
}

JNIEXPORT jstring FN(getString)(JNIEnv *env, jclass cls, jint k)
{
    (void)cls;
    return univ_jstr(env, k >= 0 && k < UNIV_KEYS && strings[k] ? strings[k] : "");
}

/* ---- date and hour ---- */

JNIEXPORT void FN(setDate)(JNIEnv *env, jclass cls, jint date, jint common)
{
    (void)env; (void)cls;
    logf_("setDate %d %d", date, common);
    univ_date = date;
    univ_common = common;
    univ_page_invalidate();
}
JNIEXPORT jint FN(getDate)(JNIEnv *env, jclass cls) { (void)env; (void)cls; return univ_date; }
JNIEXPORT jint FN(getCommon)(JNIEnv *env, jclass cls) { (void)env; (void)cls; return univ_common; }

JNIEXPORT void FN(setHour)(JNIEnv *env, jclass cls, jint h)
{
    (void)env; (void)cls;
    logf_("setHour %d", h);
    univ_hour = h;
    univ_page_invalidate();
}
JNIEXPORT jint FN(getHour)(JNIEnv *env, jclass cls) { (void)env; (void)cls; return univ_hour; }

JNIEXPORT jstring FN(hourName)(JNIEnv *env, jclass cls, jint h)
{
    (void)cls;
    return univ_jstr(env, univ_hour_name(h));
}

/* The database's own date (yyyymmdd) and version. */
JNIEXPORT jint FN(date)(JNIEnv *env, jclass cls) { (void)env; (void)cls; return atoi(info("date", "0")); }
JNIEXPORT jint FN(version)(JNIEnv *env, jclass cls) { (void)env; (void)cls; return atoi(info("version", "0")); }
JNIEXPORT jint FN(bitness)(JNIEnv *env, jclass cls) { (void)env; (void)cls; return (jint)(sizeof(void *) * 8); }

/* ---- calendars ---- */

static jstring code_name_lines(JNIEnv *env, int k, const char *fallback)
{
    Buf b = { 0 };
    for (int i = 0; i < tab[k].n; i++) bprintf(&b, "%s\t%s\n", tab[k].r[i].f[1], tab[k].r[i].f[2]);
    jstring s = univ_jstr(env, b.n ? bstr(&b) : fallback);
    free(b.p);
    return s;
}

JNIEXPORT jstring FN(calendars)(JNIEnv *env, jclass cls)
{
    (void)cls;
    return code_name_lines(env, T_CAL, " \tGeneral Roman Calendar\n");
}

JNIEXPORT jstring FN(calendarOrders)(JNIEnv *env, jclass cls)
{
    (void)cls;
    return code_name_lines(env, T_ORDER, "\tNone\n");
}

/* kind 1: the full name (parents first), otherwise the calendar's own name; "(order)" after. */
static void calendar_name(const char *code, int kind, char *out, size_t size)
{
    int ci, oi, chain[8], n = 0;
    resolve(code, &ci, &oi);
    Buf b = { 0 };
    for (int c = ci; c >= 0 && n < 8; c = kind == 1 ? cal_parent(c) : -1) chain[n++] = c;
    while (n--) bprintf(&b, "%s%s", b.n ? " \xe2\x80\x93 " : "", tab[T_CAL].r[chain[n]].f[2]);
    if (!b.n) bputs(&b, "General Roman Calendar");
    if (oi >= 0 && *tab[T_ORDER].r[oi].f[1]) bprintf(&b, " (%s)", tab[T_ORDER].r[oi].f[2]);
    snprintf(out, size, "%s", bstr(&b));
    free(b.p);
}

const char *univ_calendar_name(void)
{
    static char name[256];
    calendar_name(univ_local_calendar, 1, name, sizeof name);
    return name;
}

JNIEXPORT jstring FN(calendarName)(JNIEnv *env, jclass cls, jstring jcode, jint kind)
{
    (void)cls;
    char *code = univ_cstr(env, jcode), name[256];
    calendar_name(code ? code : "", kind, name, sizeof name);
    free(code);
    return univ_jstr(env, name);
}

static jboolean code_has(JNIEnv *env, jstring jcode, char flag)
{
    char *code = univ_cstr(env, jcode);
    int ci, oi;
    resolve(code ? code : "", &ci, &oi);
    free(code);
    return cal_has(ci, flag) ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT jboolean FN(CalendarIsUSA)(JNIEnv *env, jclass cls, jstring c) { (void)cls; return code_has(env, c, 'U'); }
JNIEXPORT jboolean FN(CalendarIsCountryAllowingNAB)(JNIEnv *env, jclass cls, jstring c) { (void)cls; return code_has(env, c, 'N'); }
JNIEXPORT jboolean FN(CalendarIsCountryDefaultingToNAB)(JNIEnv *env, jclass cls, jstring c) { (void)cls; return code_has(env, c, 'D'); }

JNIEXPORT jstring FN(defaultCalendarCodeForCountry)(JNIEnv *env, jclass cls, jstring jcountry)
{
    (void)cls;
    char *country = univ_cstr(env, jcountry);
    const char *found = " ";
    for (int i = 0; country && *country && i < tab[T_CAL].n; i++) {
        char list[64];
        snprintf(list, sizeof list, ",%s,", tab[T_CAL].r[i].f[4]);
        char key[16];
        snprintf(key, sizeof key, ",%s,", country);
        for (char *p = list; *p; p++) *p = (char)toupper((unsigned char)*p);
        for (char *p = key; *p; p++) *p = (char)toupper((unsigned char)*p);
        if (strstr(list, key)) { found = tab[T_CAL].r[i].f[1]; break; }
    }
    free(country);
    return univ_jstr(env, found);
}

/* The current spelling of a stored calendar code ("oldcc old new" records); unknown -> " ". */
JNIEXPORT jstring FN(ModernCC)(JNIEnv *env, jclass cls, jstring jcode)
{
    (void)cls;
    char *code = univ_cstr(env, jcode);
    const char *out = " ";
    int i = code ? find(T_CAL, code) : -1;
    if (i >= 0) out = tab[T_CAL].r[i].f[1];
    else if (code) {
        for (char *p = code; *p; p++) *p = (char)tolower((unsigned char)*p);
        const char *m = univ_record_value("oldcc", code);
        if (m) out = m;
    }
    jstring s = univ_jstr(env, out);
    free(code);
    return s;
}

JNIEXPORT void FN(setLocalCalendar)(JNIEnv *env, jclass cls, jstring jcode)
{
    (void)cls;
    char *code = univ_cstr(env, jcode), low[64];
    snprintf(low, sizeof low, "%s", code ? code : "");
    free(code);
    for (char *p = low; *p; p++) *p = (char)tolower((unsigned char)*p);
    if (strcmp(low, univ_local_calendar) == 0) return;
    snprintf(univ_local_calendar, sizeof univ_local_calendar, "%s", low);
    resolve(univ_local_calendar, &cal_i, &order_i);
    derive();
    logf_("setLocalCalendar %s", low);
    univ_page_invalidate();
}

/* Ids of the chosen calendar, its parents and its order. */
JNIEXPORT jintArray FN(currentCCs)(JNIEnv *env, jclass cls)
{
    (void)cls;
    int v[10], n = 0;
    for (int c = cal_i; c >= 0 && n < 8; c = cal_parent(c))
        if (atoi(tab[T_CAL].r[c].f[3])) v[n++] = atoi(tab[T_CAL].r[c].f[3]);
    if (order_i >= 0 && atoi(tab[T_ORDER].r[order_i].f[3])) v[n++] = atoi(tab[T_ORDER].r[order_i].f[3]);
    return univ_jints(env, v, n);
}

/* A row of the calendar screen: a day (yyyymmdd), a month heading (yyyymm00) or a year link
 * (yyyy0000 previous year, yyyy0001 next year). */
JNIEXPORT jstring FN(calendarLine)(JNIEnv *env, jclass cls, jint key)
{
    (void)cls;
    char line[640];
    int y = key / 10000, m = key / 100 % 100, d = key % 100;
    line[0] = 0;
    if (y > 0 && m == 0 && (d == 0 || d == 1))
        snprintf(line, sizeof line, d == 0 ? "\xe2\x97\x80 %d" : "%d \xe2\x96\xb6", y);
    else if (m >= 1 && m <= 12 && d == 0)
        snprintf(line, sizeof line, "%s %d", MON[m - 1], y);
    else if (m >= 1 && m <= 12 && d <= 31) {
        static const char *const bullets = "RWGVPB";
        Day D;
        day_of(key, &D);
        const char *b = strchr(bullets, D.colour);
        int bold = D.sunday || D.prec >= 90;
        snprintf(line, sizeof line, "%.3s %d\t\xee\x80%c\t%s%s%s%s", WD[wd(dn(key))], d,
                 (char)(0x80 + (b ? b - bullets : 1)), bold ? "\004" : "", D.title, bold ? "\004" : "", D.extra);
    }
    return univ_jstr(env, line);
}

/* names (third field) of a table's records; one entry, none, when it has no records */
static jobjectArray list_entries(JNIEnv *env, int k, const char *none)
{
    int n = tab[k].n;
    const char **s = malloc((n + 1) * sizeof *s);
    for (int i = 0; i < n; i++) s[i] = tab[k].r[i].f[2];
    if (!n) s[n++] = none;
    jobjectArray a = univ_jstrings(env, s, n);
    free(s);
    return a;
}

/* "common id name": id 1 none, negative ids headings. */
JNIEXPORT jobjectArray FN(commonNames)(JNIEnv *env, jclass cls) { (void)cls; return list_entries(env, T_COMMON, "None"); }

JNIEXPORT jintArray FN(commonIDs)(JNIEnv *env, jclass cls)
{
    (void)cls;
    int n = tab[T_COMMON].n, *v = malloc((n + 1) * sizeof *v);
    for (int i = 0; i < n; i++) v[i] = atoi(tab[T_COMMON].r[i].f[1]);
    if (!n) v[n++] = 1;
    jintArray a = univ_jints(env, v, n);
    free(v);
    return a;
}

/* ---- language lists: "kind code name" ---- */

static jint list_code(int k, jint i) { return i >= 0 && i < tab[k].n ? atoi(tab[k].r[i].f[1]) : 0; }
static jint list_index(int k, jint code)
{
    if (!tab[k].n) return code == 0 ? 0 : -1;
    return find_int(k, code);
}
static const char *list_name(int k, long long code)
{
    int i = find_int(k, code);
    return i >= 0 ? tab[k].r[i].f[2] : "?";
}

#define LIST(prefix, k)                                                                              \
    JNIEXPORT jobjectArray FN(prefix##Entries)(JNIEnv *env, jclass cls) { (void)cls; return list_entries(env, k, "Default"); } \
    JNIEXPORT jint FN(prefix##Code)(JNIEnv *env, jclass cls, jint i) { (void)env; (void)cls; return list_code(k, i); } \
    JNIEXPORT jint FN(prefix##Index)(JNIEnv *env, jclass cls, jint c) { (void)env; (void)cls; return list_index(k, c); }
LIST(secondLanguage, T_SLANG)
LIST(esvFormat, T_ESV)
LIST(massReadingsLanguage, T_MLANG)
LIST(hoursLanguage, T_HLANG)

/* Danish hours are offered in a Danish calendar ('K') while the hours are not in Danish (9). */
JNIEXPORT jboolean FN(shouldOfferDanish)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return cal_flag('K') && univ_keys[31] != 9 && find_int(T_HLANG, 9) >= 0;
}
JNIEXPORT jstring FN(DanishHoursOffer)(JNIEnv *env, jclass cls) { (void)cls; return univ_jstr(env, info("danish", "")); }

static char ui_language[32];

JNIEXPORT jstring FN(reportLanguages)(JNIEnv *env, jclass cls)
{
    (void)cls;
    char s[512];
    snprintf(s, sizeof s, "Hours: %s; Mass readings extra: %s; Order of Mass second: %s; interface: %s",
             list_name(T_HLANG, univ_keys[11]), list_name(T_MLANG, univ_keys[5]),
             list_name(T_SLANG, univ_keys[6]), ui_language);
    return univ_jstr(env, s);
}

JNIEXPORT void FN(setUserInterfaceLanguage)(JNIEnv *env, jclass cls, jstring lang)
{
    (void)cls;
    char *s = univ_cstr(env, lang);
    snprintf(ui_language, sizeof ui_language, "%s", s ? s : "");
    free(s);
}

/* ---- daytime settings: main hour (terce, sext or none) and what the other two do ---- */

static const int DAYTIME[3] = { 7, 8, 9 };
static int dt_main = 1, dt_mode = 1, ed_main = 1, ed_mode = 1, dt_masks[3];

static const char *hname(int h)
{
    static char tmp[3][16];
    const char *s = univ_hour_name(h);
    if (s) return s;
    snprintf(tmp[h % 3], sizeof tmp[0], "Hour %d", h);
    return tmp[h % 3];
}

/* Text of a "daytime key text" record for main hour m: %m main, %a %b the others, %h the hour shown. */
static int daytime_text(const char *key, int m, char *out, size_t n)
{
    const char *t = univ_record_value("daytime", key);
    const char *v[4] = { hname(DAYTIME[m]), hname(DAYTIME[m == 0 ? 1 : 0]), hname(DAYTIME[m == 2 ? 1 : 2]),
                         hname(univ_hour) };
    if (!t) return 0;
    subst(out, n, t, "mabh", v);
    return 1;
}
static int daytime_modes(void)
{
    char k[16];
    int n = 0;
    for (;; n++) {
        snprintf(k, sizeof k, "%d", n);
        if (!univ_record_value("daytime", k)) return n;
    }
}

JNIEXPORT void FN(startEditingDaytimeSettings)(JNIEnv *env, jclass cls) { (void)env; (void)cls; ed_main = dt_main; ed_mode = dt_mode; }

JNIEXPORT jobjectArray FN(mainHourEntries)(JNIEnv *env, jclass cls)
{
    (void)cls;
    const char *s[3] = { hname(7), hname(8), hname(9) };
    return univ_jstrings(env, s, 3);
}
JNIEXPORT jint FN(getMainHourIndex)(JNIEnv *env, jclass cls) { (void)env; (void)cls; return ed_main; }

JNIEXPORT void FN(clickedOnMainHourEntry)(JNIEnv *env, jclass cls, jint e)
{
    (void)env; (void)cls;
    if (e >= 0 && e < 3) ed_main = e;
}

JNIEXPORT jobjectArray FN(otherHourEntries)(JNIEnv *env, jclass cls)
{
    (void)cls;
    int n = daytime_modes();
    char (*t)[160] = calloc(n + 1, sizeof *t);
    const char **s = malloc((n + 1) * sizeof *s);
    for (int i = 0; i < n; i++) {
        char k[16];
        snprintf(k, sizeof k, "%d", i);
        daytime_text(k, ed_main, t[i], sizeof t[i]);
        s[i] = t[i];
    }
    if (!n) s[n++] = hname(DAYTIME[ed_main]);
    jobjectArray a = univ_jstrings(env, s, n);
    free(s);
    free(t);
    return a;
}

/* Per daytime hour: 1 offered, 2 with the complementary psalmody. Returns the chosen entry. */
static void masks_for(int m, int mode, int *masks)
{
    for (int i = 0; i < 3; i++)
        masks[i] = i == m ? 1 : mode == 0 ? 0 : mode == 1 ? 3 : 1;
}
JNIEXPORT jint FN(buildOtherHourMasks)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    masks_for(ed_main, ed_mode, dt_masks);
    return ed_mode < daytime_modes() ? ed_mode : -1;
}

JNIEXPORT void FN(clickedOnOtherHoursEntry)(JNIEnv *env, jclass cls, jint e)
{
    (void)env; (void)cls;
    if (e >= 0 && e < daytime_modes()) ed_mode = e;
}

JNIEXPORT void FN(confirmEditedDaytimeSettings)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    if (ed_main == dt_main && ed_mode == dt_mode) return;
    dt_main = ed_main;
    dt_mode = ed_mode;
    univ_page_invalidate();
}

/* The daytime hour to pray instead of the one shown, when the settings do not offer it; or -1. */
static int conflicting_hour(void)
{
    int masks[3];
    masks_for(dt_main, dt_mode, masks);
    for (int i = 0; i < 3; i++)
        if (univ_hour == DAYTIME[i] && !(masks[i] & 1)) return DAYTIME[dt_main];
    return -1;
}
JNIEXPORT jint FN(getConflictingDaytimeHour)(JNIEnv *env, jclass cls) { (void)env; (void)cls; return conflicting_hour(); }

const char *univ_daytime_conflict(void)
{
    static char s[320];
    s[0] = 0;
    if (conflicting_hour() >= 0) daytime_text("conflict", dt_main, s, sizeof s);
    return s;
}
JNIEXPORT jstring FN(getConflictingDaytimeHourMessage)(JNIEnv *env, jclass cls) { (void)cls; return univ_jstr(env, univ_daytime_conflict()); }

/* ---- blobs: plain "key=value" lines ---- */

static jbyteArray bytes_of(JNIEnv *env, const char *s, size_t n)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    if (a && n) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)s);
    return a;
}
static char *text_of(JNIEnv *env, jbyteArray a)
{
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    char *s = malloc((size_t)n + 1);
    if (n) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)s);
    s[n] = 0;
    return s;
}
/* Calls fn(key, value) for each "key=value" line. */
static void each_pair(char *s, void (*fn)(const char *k, const char *v))
{
    char *save = NULL;
    for (char *line = strtok_r(s, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char *eq = strchr(line, '=');
        if (!eq) continue;
        *eq = 0;
        fn(line, eq + 1);
    }
}

static const int CAL_KEYS[] = { 5, 35 };   /* Univ.set keys kept with the calendar settings */
static int calset_changed;

static void calset_pair(const char *k, const char *v)
{
    long long x = atoll(v);
    if (!strcmp(k, "dm") && x >= 0 && x < 3) { calset_changed |= dt_main != x; dt_main = ed_main = (int)x; }
    else if (!strcmp(k, "do") && x >= 0) { calset_changed |= dt_mode != x; dt_mode = ed_mode = (int)x; }
    else if (isdigit((unsigned char)k[0]) && atoi(k) < UNIV_KEYS) {
        calset_changed |= univ_keys[atoi(k)] != x;
        univ_keys[atoi(k)] = x;
    }
}

JNIEXPORT void FN(setCalendarSettingsByteArray)(JNIEnv *env, jclass cls, jbyteArray a)
{
    (void)cls;
    char *s = text_of(env, a);
    calset_changed = 0;
    each_pair(s, calset_pair);
    free(s);
    if (calset_changed) { derive(); univ_page_invalidate(); }
}

JNIEXPORT jbyteArray FN(getCalendarSettingsByteArray)(JNIEnv *env, jclass cls)
{
    (void)cls;
    Buf b = { 0 };
    for (size_t i = 0; i < sizeof CAL_KEYS / sizeof *CAL_KEYS; i++)
        bprintf(&b, "%d=%lld\n", CAL_KEYS[i], univ_keys[CAL_KEYS[i]]);
    bprintf(&b, "dm=%d\ndo=%d\n", dt_main, dt_mode);
    jbyteArray a = bytes_of(env, b.p, b.n);
    free(b.p);
    return a;
}

/* Recency: the days the app was used (last 60), whether a review was asked, podcast marks. */
#define RECENT_DAYS 60
#define REVIEW_AFTER_DAYS 5
static int used[RECENT_DAYS], n_used, asked_review, pod_hidden, pod_dimmed;

static void recency_pair(const char *k, const char *v)
{
    if (!strcmp(k, "days")) {
        n_used = 0;
        for (const char *p = v; *p && n_used < RECENT_DAYS; p += strcspn(p, ","), p += *p == ',')
            if (atoi(p) > 0) used[n_used++] = atoi(p);
    } else if (!strcmp(k, "asked")) asked_review = atoi(v);
    else if (!strcmp(k, "podhide")) pod_hidden = atoi(v);
    else if (!strcmp(k, "poddim")) pod_dimmed = atoi(v);
}

JNIEXPORT void FN(setRecencyDataByteArray)(JNIEnv *env, jclass cls, jbyteArray a)
{
    (void)cls;
    char *s = text_of(env, a);
    each_pair(s, recency_pair);
    free(s);
}

JNIEXPORT jbyteArray FN(getRecencyDataByteArray)(JNIEnv *env, jclass cls)
{
    (void)cls;
    Buf b = { 0 };
    bputs(&b, "days=");
    for (int i = 0; i < n_used; i++) bprintf(&b, "%s%d", i ? "," : "", used[i]);
    bprintf(&b, "\nasked=%d\npodhide=%d\npoddim=%d\n", asked_review, pod_hidden, pod_dimmed);
    jbyteArray a = bytes_of(env, b.p, b.n);
    free(b.p);
    return a;
}

static int days_used_recently(void)
{
    int t = dn(today()), k = 0;
    for (int i = 0; i < n_used; i++) k += t - dn(used[i]) < RECENT_DAYS;
    return k;
}

JNIEXPORT void FN(NoteUsedToday)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    int t = today();
    for (int i = 0; i < n_used; i++)
        if (used[i] == t) return;
    if (n_used == RECENT_DAYS) memmove(used, used + 1, --n_used * sizeof *used);
    used[n_used++] = t;
}

JNIEXPORT jboolean FN(ShouldAskForReview)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return !asked_review && days_used_recently() >= REVIEW_AFTER_DAYS;
}
JNIEXPORT void FN(haveAskedForReview)(JNIEnv *env, jclass cls) { (void)env; (void)cls; asked_review = 1; }

JNIEXPORT jstring FN(RecencyReport)(JNIEnv *env, jclass cls)
{
    (void)cls;
    char s[160];
    snprintf(s, sizeof s, "Used on %d of the last %d days; review %s.", days_used_recently(),
             RECENT_DAYS, asked_review ? "asked" : "not asked");
    return univ_jstr(env, s);
}

/* ---- messages ---- */

JNIEXPORT jstring FN(copyright)(JNIEnv *env, jclass cls) { (void)cls; return univ_jstr(env, info("copyright", "")); }
JNIEXPORT jstring FN(CopyrightYear)(JNIEnv *env, jclass cls) { (void)cls; return univ_jstr(env, info("copyrightyear", "")); }
JNIEXPORT jstring FN(getTagRegistrationCodeURL)(JNIEnv *env, jclass cls) { (void)cls; return univ_jstr(env, info("tagurl", "")); }

JNIEXPORT jstring FN(ProductTitle)(JNIEnv *env, jclass cls, jstring jcode)
{
    (void)cls;
    char *code = univ_cstr(env, jcode);
    const char *t = code ? univ_record_value("product", code) : NULL;
    jstring s = univ_jstr(env, t ? t : code ? code : "");
    free(code);
    return s;
}

/* The About page (assets About/<name>.htm) for the hour shown. */
JNIEXPORT jstring FN(pageNameForAbout)(JNIEnv *env, jclass cls)
{
    (void)cls;
    int i = find_int(T_HOUR, univ_hour);
    return univ_jstr(env, i >= 0 && *tab[T_HOUR].r[i].f[3] ? tab[T_HOUR].r[i].f[3] : "index");
}

/* "moment slot text" (slots 0-8 are 9:00 to 17:00); %d the day's title. */
JNIEXPORT jstring FN(messageForMoment)(JNIEnv *env, jclass cls, jint date, jint slot)
{
    (void)cls;
    char s[512] = "";
    int i = find_int(T_MOMENT, slot);
    if (i >= 0 && date > 0) {
        const char *v[1] = { univ_day_title(date) };
        subst(s, sizeof s, tab[T_MOMENT].r[i].f[2], "d", v);
    }
    return univ_jstr(env, s);
}

/* "message n text"; without formatting, the 0x03-0x05 markers are dropped. */
JNIEXPORT jstring FN(getMessage)(JNIEnv *env, jclass cls, jint n, jboolean formatted)
{
    (void)cls;
    char key[16], s[512];
    size_t o = 0;
    snprintf(key, sizeof key, "%d", n);
    const char *t = univ_record_value("message", key);
    for (; t && *t && o + 1 < sizeof s; t++)
        if (formatted || *t < 3 || *t > 5) s[o++] = *t;
    s[o] = 0;
    return univ_jstr(env, s);
}

/* Asks whether to move from the date shown to the new one (empty when they are the same). */
JNIEXPORT jstring FN(askAboutDateChange)(JNIEnv *env, jclass cls, jint now, jint shown, jint hour)
{
    (void)cls;
    char s[512] = "", a[32], b[32];
    const char *t = univ_record_value("message", "datechange");
    if (t && now > 0 && shown > 0 && now != shown) {
        format_date(now, a, sizeof a);
        format_date(shown, b, sizeof b);
        const char *hn = univ_hour_name(hour);
        const char *v[3] = { a, b, hn ? hn : "" };
        subst(s, sizeof s, t, "nsh", v);
    }
    return univ_jstr(env, s);
}

JNIEXPORT jint FN(getFreeSampleDate)(JNIEnv *env, jclass cls) { (void)env; (void)cls; return today(); }

static char *monthly_price;
JNIEXPORT jboolean FN(setMonthlySubscriptionPrice)(JNIEnv *env, jclass cls, jstring jprice)
{
    (void)cls;
    char *p = univ_cstr(env, jprice);
    if ((!p && !monthly_price) || (p && monthly_price && !strcmp(p, monthly_price))) { free(p); return JNI_FALSE; }
    free(monthly_price);
    monthly_price = p;
    univ_page_invalidate();
    return JNI_TRUE;
}

/* A purchase changes the page while something on it is for sale (RSV, Danish, subscription). */
JNIEXPORT jboolean FN(rebuildOnPurchase)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return univ_keys[23] == 1 || univ_keys[33] == 1 || !univ_keys[26];
}

static char j_value[64];
JNIEXPORT void FN(setJ)(JNIEnv *env, jclass cls, jstring s)
{
    (void)cls;
    char *c = univ_cstr(env, s);
    snprintf(j_value, sizeof j_value, "%s", c ? c : "");
    free(c);
    logf_("setJ %s", j_value);
}

/* The string's UTF-8 bytes. */
JNIEXPORT jbyteArray FN(d)(JNIEnv *env, jclass cls, jstring s)
{
    (void)cls;
    char *c = univ_cstr(env, s);
    jbyteArray a = bytes_of(env, c ? c : "", c ? strlen(c) : 0);
    free(c);
    return a;
}

/* ---- registration: tokens from hashes; the licence check always refuses ---- */

static unsigned long long fnv64(const char *prefix, const char *s)
{
    unsigned long long h = 1469598103934665603ULL;
    for (const char *p = prefix; *p; p++) h = (h ^ (unsigned char)*p) * 1099511628211ULL;
    for (const char *p = s ? s : ""; *p; p++) h = (h ^ (unsigned char)*p) * 1099511628211ULL;
    return h;
}
static jstring hex_token(JNIEnv *env, const char *prefix, jstring js)
{
    char *s = univ_cstr(env, js), out[20];
    snprintf(out, sizeof out, "%016llx", fnv64(prefix, s));
    free(s);
    return univ_jstr(env, out);
}
JNIEXPORT jstring FN(identity)(JNIEnv *env, jclass cls, jstring id) { (void)cls; return hex_token(env, "id:", id); }
JNIEXPORT jstring FN(signature)(JNIEnv *env, jclass cls, jstring s) { (void)cls; return hex_token(env, "sig:", s); }

JNIEXPORT jint FN(parse)(JNIEnv *env, jclass cls, jstring code, jstring sig, jstring identity)
{
    (void)env; (void)cls; (void)code; (void)sig; (void)identity;
    return 0;
}

JNIEXPORT jint FN(emailHash)(JNIEnv *env, jclass cls, jstring email)
{
    (void)cls;
    char *s = univ_cstr(env, email);
    jint h = (jint)(fnv64("mail:", s) & 0x7fffffff);
    free(s);
    return h;
}

/* ---- files: illustrations ---- */

static char ill_index[1024], ill_dir[1024];
static char **ill_builtin, **ill_keys;
static int n_builtin, n_keys, ill_loaded;

static void free_list(char **l, int n) { for (int i = 0; i < n; i++) free(l[i]); free(l); }

/* Keys of the index (the downloaded one if any), one a line (first field), not built in. */
static void ill_load(void)
{
    char path[1100];
    struct stat st;
    free_list(ill_keys, n_keys);
    ill_keys = NULL;
    n_keys = 0;
    ill_loaded = 1;
    snprintf(path, sizeof path, "%s/index.txt", ill_dir);
    FILE *f = fopen(*ill_dir && stat(path, &st) == 0 ? path : ill_index, "r");
    if (!f) return;
    char line[512];
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\t \r\n")] = 0;
        if (!line[0] || line[0] == '#') continue;
        char jpg[530];
        snprintf(jpg, sizeof jpg, "%s.jpg", line);
        int builtin = 0;
        for (int i = 0; i < n_builtin && !builtin; i++) builtin = !strcmp(ill_builtin[i], jpg);
        if (builtin) continue;
        ill_keys = realloc(ill_keys, (n_keys + 1) * sizeof *ill_keys);
        ill_keys[n_keys++] = strdup(line);
    }
    fclose(f);
}

JNIEXPORT void FN(setIllustrationDownloadDirectory)(JNIEnv *env, jclass cls, jstring dir)
{
    (void)cls;
    char *s = univ_cstr(env, dir);
    if (s) snprintf(ill_dir, sizeof ill_dir, "%s", s);
    free(s);
    ill_loaded = 0;
}

JNIEXPORT void FN(initIllustrationIndex)(JNIEnv *env, jclass cls, jstring root, jobjectArray names)
{
    (void)cls;
    char *s = univ_cstr(env, root);
    snprintf(ill_index, sizeof ill_index, "%s", s ? s : "");
    free(s);
    free_list(ill_builtin, n_builtin);
    n_builtin = names ? (*env)->GetArrayLength(env, names) : 0;
    ill_builtin = calloc(n_builtin + 1, sizeof *ill_builtin);
    for (int i = 0; i < n_builtin; i++) {
        jstring js = (*env)->GetObjectArrayElement(env, names, i);
        ill_builtin[i] = univ_cstr(env, js);
        if (!ill_builtin[i]) ill_builtin[i] = strdup("");
        (*env)->DeleteLocalRef(env, js);
    }
    ill_loaded = 0;
}

JNIEXPORT void FN(resetIllustrationIndex)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    ill_load();
    univ_page_invalidate();
}

JNIEXPORT jobjectArray FN(illustrationKeys)(JNIEnv *env, jclass cls)
{
    (void)cls;
    if (!ill_loaded) ill_load();
    return univ_jstrings(env, (const char *const *)ill_keys, n_keys);
}

/* ---- files: podcasts ("yyyymmdd<TAB>title<TAB>url" lines, newest last) ---- */

static pthread_mutex_t pod_lock = PTHREAD_MUTEX_INITIALIZER;
static char pod_file[1024], pod_title[256], pod_url[1024];
static int pod_date;

/* The current episode: the last one dated no later than today. */
static void pod_load(void)
{
    pthread_mutex_lock(&pod_lock);
    pod_date = 0;
    FILE *f = *pod_file ? fopen(pod_file, "r") : NULL;
    char line[1400];
    int t = today();
    while (f && fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        char *title = strchr(line, '\t'), *url = title ? strchr(title + 1, '\t') : NULL;
        int d = atoi(line);
        if (!url || d <= 0 || d > t) continue;
        *title++ = 0;
        *url++ = 0;
        pod_date = d;
        snprintf(pod_title, sizeof pod_title, "%s", title);
        snprintf(pod_url, sizeof pod_url, "%s", url);
    }
    if (f) fclose(f);
    pthread_mutex_unlock(&pod_lock);
}

JNIEXPORT void FN(setPodcastDownloadedFilename)(JNIEnv *env, jclass cls, jstring name)
{
    (void)cls;
    char *s = univ_cstr(env, name);
    snprintf(pod_file, sizeof pod_file, "%s", s ? s : "");
    free(s);
    pod_load();
}

JNIEXPORT void FN(podcastIndexHasBeenUpdated)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pod_load();
    univ_page_invalidate();
}

static int pod_shown(void) { return pod_date && pod_hidden != pod_date; }

JNIEXPORT jstring FN(currentPodcastURL)(JNIEnv *env, jclass cls)
{
    (void)cls;
    pthread_mutex_lock(&pod_lock);
    jstring s = pod_shown() ? univ_jstr(env, pod_url) : NULL;
    pthread_mutex_unlock(&pod_lock);
    return s;
}

/* "info podcast" template: %t title, %d date; empty when there is none or it is hidden (or, with
 * undimmed, dimmed). */
void univ_podcast_message(char *s, size_t n, int undimmed)
{
    char d[32];
    *s = 0;
    pthread_mutex_lock(&pod_lock);
    if (pod_shown() && !(undimmed && pod_dimmed == pod_date)) {
        format_date(pod_date, d, sizeof d);
        const char *v[2] = { pod_title, d };
        subst(s, n, info("podcast", "%t"), "td", v);
    }
    pthread_mutex_unlock(&pod_lock);
}

JNIEXPORT jstring FN(currentPodcastTitleMessage)(JNIEnv *env, jclass cls)
{
    (void)cls;
    char s[512];
    univ_podcast_message(s, sizeof s, 0);
    return univ_jstr(env, s);
}

JNIEXPORT void FN(dimCurrentPodcastEpisode)(JNIEnv *env, jclass cls) { (void)env; (void)cls; pod_dimmed = pod_date; univ_page_invalidate(); }
JNIEXPORT void FN(hideCurrentPodcastEpisode)(JNIEnv *env, jclass cls) { (void)env; (void)cls; pod_hidden = pod_date; univ_page_invalidate(); }
JNIEXPORT jboolean FN(isCurrentPodcastEpisodeHidden)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return pod_date && pod_hidden == pod_date;
}

/* ---- logging ---- */

JNIEXPORT void FN(setLogging)(JNIEnv *env, jclass cls, jboolean on) { (void)env; (void)cls; logging = on; }
JNIEXPORT void FN(setLogToString)(JNIEnv *env, jclass cls, jint v) { (void)env; (void)cls; log_to_string = v; }
JNIEXPORT jint FN(getLogToString)(JNIEnv *env, jclass cls) { (void)env; (void)cls; return log_to_string; }

/* What was logged since the last call. */
JNIEXPORT jstring FN(logString)(JNIEnv *env, jclass cls)
{
    (void)cls;
    jstring s = univ_jstr(env, bstr(&logbuf));
    logbuf.n = 0;
    if (logbuf.p) logbuf.p[0] = 0;
    return s;
}

/* ---- ZensanexState ---- */

JNIEXPORT void JNICALL Java_com_zensanex_android_ZensanexState_onCreation(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    logf_("ZensanexState created");
}

/* ---- JNI helpers (univ.h) ---- */

jstring univ_jstr(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }

char *univ_cstr(JNIEnv *env, jstring s)
{
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

jobjectArray univ_jstrings(JNIEnv *env, const char *const *s, int n)
{
    jclass str = (*env)->FindClass(env, "java/lang/String");
    jobjectArray a = (*env)->NewObjectArray(env, n, str, NULL);
    for (int i = 0; a && i < n; i++) {
        if (!s[i]) continue;
        jstring js = (*env)->NewStringUTF(env, s[i]);
        (*env)->SetObjectArrayElement(env, a, i, js);
        (*env)->DeleteLocalRef(env, js);
    }
    (*env)->DeleteLocalRef(env, str);
    return a;
}

jintArray univ_jints(JNIEnv *env, const int *v, int n)
{
    jintArray a = (*env)->NewIntArray(env, n);
    if (a && n) {
        jint *tmp = malloc(n * sizeof *tmp);
        for (int i = 0; i < n; i++) tmp[i] = v[i];
        (*env)->SetIntArrayRegion(env, a, 0, n, tmp);
        free(tmp);
    }
    return a;
}
