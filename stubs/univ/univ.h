/*
 * Stand-in for the maker's native engine "univ" (text, calendar, layout and audio), which is not
 * rebuilt here: a plain C library, built by the pom into libuniv.so, with only the native methods
 * that the app calls. This header is what its files share.
 */
#ifndef UNIV_STUB_H
#define UNIV_STUB_H

#include <jni.h>
#include <stddef.h>

/* ---- the data file (res/raw/univ), read by Univ.init (univ_state.c) ----
 * Plain text, one record a line, fields separated by tabs; the first field names the record's
 * kind. Lines starting with '#' are comments. */
extern char *univ_data;         /* NUL-terminated copy of the file, or NULL before init */
/* Calls fn for each record of this kind (argv[0] is the kind; at most 16 fields); returns the count. */
int univ_records(const char *kind, void (*fn)(int argc, char **argv, void *ctx), void *ctx);
/* The second field of the first record "kind<TAB>key<TAB>value" whose key matches, or NULL. */
const char *univ_record_value(const char *kind, const char *key);

/* ---- engine state (univ_state.c) ---- */
#define UNIV_KEYS 64
extern long long univ_keys[UNIV_KEYS];   /* Univ.set/get values by key */
extern int univ_date;                    /* yyyymmdd shown */
extern int univ_common;
extern int univ_hour;                    /* hour code shown */
extern char univ_local_calendar[64];     /* calendar code chosen */

/* ---- the page (univ_page.c) ---- */
void univ_page_invalidate(void);         /* the item list is rebuilt at the next call that needs it */
/* The page item that a line of an audio track (its name and heading) reads, or -1. */
int univ_item_for_track_line(const char *name, const char *heading, int line);

/* ---- daily books (books.c), for the page ---- */
/* Identifier of the book active in this hour code, or 0. */
int books_active_for_hour(int hour);
/* Text of that book's current page: paragraphs separated by '\n' (static storage). */
const char *books_page_text(int identifier);

/* ---- names and the liturgical day, for the page (univ_state.c) ---- */
const char *univ_hour_name(int hour);      /* name of an hour code (Regina Caeli in Eastertide), or NULL */
const char *univ_day_title(int yyyymmdd);  /* the day's celebration in the chosen calendar (0 = date shown; static storage) */
int univ_day_colour(int yyyymmdd);         /* its liturgical colour: 'W' 'R' 'G' 'V' 'P' (rose) or 'B' */
const char *univ_calendar_name(void);      /* full name of the chosen calendar and order (static storage) */
const char *univ_daytime_conflict(void);   /* the page's note when the daytime settings do not offer the hour shown, or "" */
void univ_podcast_message(char *s, size_t n, int undimmed); /* the latest podcast's title message, or "" */

/* ---- a growing text buffer (univ_page.c) ---- */
typedef struct { char *p; int n, cap; } Buf;
void bput(Buf *b, const char *s, int n);   /* n < 0: up to the NUL */
void bputs(Buf *b, const char *s);
void bprintf(Buf *b, const char *fmt, ...);

/* ---- JNI helpers (univ_state.c) ---- */
jstring univ_jstr(JNIEnv *env, const char *s);              /* NULL -> NULL */
char *univ_cstr(JNIEnv *env, jstring s);                     /* malloc'd UTF-8 copy, NULL for null */
jobjectArray univ_jstrings(JNIEnv *env, const char *const *s, int n);
jintArray univ_jints(JNIEnv *env, const int *v, int n);

#endif
