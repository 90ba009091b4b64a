/* Stand-in for the engine's daily books behind Books, Book and BookEdit (data: "# ---- books ----"). */
#include "univ.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The hours a book can be read in (Books.namesOfHours order) and their hour codes. */
static const char *const hour_names[] = { "Morning Prayer (Lauds)", "Evening Prayer (Vespers)",
    "Night Prayer (Compline)", "Office of Readings", "Mass" };
static const int hour_codes[] = { 4, 3, 5, 2, 6 };
#define NHOURS 5
/* How often (namesOfFrequencies order), as masks of weekdays (bit 0 Sunday). */
static const char *const freq_names[] = { "Every day", "Sundays", "Weekdays", "Saturdays and Sundays" };
static const int freq_days[] = { 0x7f, 0x01, 0x3e, 0x41 };
#define NFREQS 4

/* ---- the books in the data file ----
 * book <id> <sku> <title> <author> <price or -> <printed book host/path or -> <description>
 * bookchapter <id> <number> <title>
 * bookpage <id> <chapter number> <paragraph>...     (a priced book's free sample is its first chapter) */
typedef struct { int id; char *sku, *title, *author, *price, *printed, *desc; } BookData;
typedef struct { int book, num; char *title; } Chapter;
typedef struct { int book, chapter; char *text; } Page;   /* chapter: index among the book's */
#define MAXBOOKS 32
#define MAXCHAPTERS 128
#define MAXPAGES 512
static BookData books[MAXBOOKS];
static Chapter chapters[MAXCHAPTERS];
static Page pages[MAXPAGES];
static int nbooks, nchapters, npages;
static const char *loaded_from;

static char *dup_field(const char *s)
{
    return strdup(!s || strcmp(s, "-") == 0 ? "" : s);
}

static void on_book(int argc, char **argv, void *ctx)
{
    if (argc < 8 || nbooks >= MAXBOOKS || atoi(argv[1]) <= 0) return;
    BookData *b = &books[nbooks++];
    b->id = atoi(argv[1]);
    b->sku = dup_field(argv[2]); b->title = dup_field(argv[3]); b->author = dup_field(argv[4]);
    b->price = dup_field(argv[5]); b->printed = dup_field(argv[6]); b->desc = dup_field(argv[7]);
}

static void on_chapter(int argc, char **argv, void *ctx)
{
    if (argc < 4 || nchapters >= MAXCHAPTERS) return;
    Chapter *c = &chapters[nchapters++];
    c->book = atoi(argv[1]); c->num = atoi(argv[2]); c->title = dup_field(argv[3]);
}

static void on_page(int argc, char **argv, void *ctx)
{
    if (argc < 4 || npages >= MAXPAGES) return;
    int book = atoi(argv[1]), num = atoi(argv[2]), index = -1, k = 0;
    for (int i = 0; i < nchapters; i++)
        if (chapters[i].book == book) {
            if (chapters[i].num == num) { index = k; break; }
            k++;
        }
    if (index < 0) return;
    size_t len = 1;
    for (int i = 3; i < argc; i++) len += strlen(argv[i]) + 1;
    char *t = malloc(len);
    if (!t) return;
    t[0] = 0;
    for (int i = 3; i < argc; i++) {
        if (i > 3) strcat(t, "\n");
        strcat(t, argv[i]);
    }
    Page *p = &pages[npages++];
    p->book = book; p->chapter = index; p->text = t;
}

/* (Re)reads the books when the data file has been loaded since. */
static void load(void)
{
    if (!univ_data || univ_data == loaded_from) return;
    for (int i = 0; i < nbooks; i++) {
        free(books[i].sku); free(books[i].title); free(books[i].author);
        free(books[i].price); free(books[i].printed); free(books[i].desc);
    }
    for (int i = 0; i < nchapters; i++) free(chapters[i].title);
    for (int i = 0; i < npages; i++) free(pages[i].text);
    nbooks = nchapters = npages = 0;
    loaded_from = univ_data;
    univ_records("book", on_book, NULL);
    univ_records("bookchapter", on_chapter, NULL);
    univ_records("bookpage", on_page, NULL);
}

static BookData *find_book(int id)
{
    load();
    for (int i = 0; i < nbooks; i++)
        if (books[i].id == id) return &books[i];
    return NULL;
}

static int chapter_count(int id)
{
    int n = 0;
    for (int i = 0; i < nchapters; i++) n += chapters[i].book == id;
    return n;
}

static Chapter *chapter_at(int id, int index)
{
    for (int i = 0; i < nchapters; i++)
        if (chapters[i].book == id && index-- == 0) return &chapters[i];
    return NULL;
}

static int page_count(int id, int chapter)
{
    int n = 0;
    for (int i = 0; i < npages; i++) n += pages[i].book == id && pages[i].chapter == chapter;
    return n;
}

static Page *page_at(int id, int chapter, int index)
{
    for (int i = 0; i < npages; i++)
        if (pages[i].book == id && pages[i].chapter == chapter && index-- == 0) return &pages[i];
    return NULL;
}

/* ---- purchases and prices, as the store reports them (bare flavour: never) ---- */
static char **purchased, **price_list;
static int npurchased, nprice_list;

static void set_strings(JNIEnv *env, jobjectArray a, char ***list, int *n)
{
    for (int i = 0; i < *n; i++) free((*list)[i]);
    free(*list);
    *list = NULL;
    *n = 0;
    int len = a ? (*env)->GetArrayLength(env, a) : 0;
    if (len <= 0 || !(*list = calloc(len, sizeof(char *)))) return;
    for (int i = 0; i < len; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, a, i);
        char *c = univ_cstr(env, s);
        if (c) (*list)[(*n)++] = c;
        if (s) (*env)->DeleteLocalRef(env, s);
    }
}

static int is_priced(const BookData *b) { return b->price[0] != 0 && b->sku[0] != 0; }

static int is_purchased(const BookData *b)
{
    for (int i = 0; i < npurchased; i++)
        if (strcmp(purchased[i], b->sku) == 0) return 1;
    return 0;
}

static int sample_only(const BookData *b) { return is_priced(b) && !is_purchased(b); }

/* The store's price ("sku=price") if it gave one, else the data's; "" when not for sale. */
static const char *price_of(const BookData *b)
{
    if (!sample_only(b)) return "";
    size_t n = strlen(b->sku);
    for (int i = 0; i < nprice_list; i++)
        if (strncmp(price_list[i], b->sku, n) == 0 && price_list[i][n] == '=') return price_list[i] + n + 1;
    return b->price;
}

/* Chapters that can be read: a free sample is the first chapter only. */
static int readable_chapters(const BookData *b)
{
    int n = chapter_count(b->id);
    return sample_only(b) && n > 1 ? 1 : n;
}

/* ---- each book's state (kept for any identifier, so it survives before init) ---- */
typedef struct { int id, active, hour, freq, chapter, page, started; } Status;
#define MAXSTATUSES 64
static Status statuses[MAXSTATUSES];
static int nstatuses;

static Status *status_of(int id, int create)
{
    static Status none;
    int i = 0;
    while (i < nstatuses && statuses[i].id < id) i++;
    if (i < nstatuses && statuses[i].id == id) return &statuses[i];
    none = (Status){ id, 0, -1, 0, 0, 0, 0 };
    if (!create || id <= 0 || nstatuses >= MAXSTATUSES) return &none;
    memmove(&statuses[i + 1], &statuses[i], (nstatuses - i) * sizeof(Status));  /* kept sorted by id */
    nstatuses++;
    statuses[i] = none;
    return &statuses[i];
}

/* The position clamped to what can be read. */
static void position(const BookData *b, const Status *s, int *chapter, int *page)
{
    int n = readable_chapters(b), c = s->chapter, p = s->page;
    if (c >= n) c = n - 1;
    if (c < 0) c = 0;
    int np = page_count(b->id, c);
    if (p >= np) p = np - 1;
    if (p < 0) p = 0;
    *chapter = c; *page = p;
}

static int at_last_page(const BookData *b, const Status *s)
{
    int c, p;
    position(b, s, &c, &p);
    return c >= readable_chapters(b) - 1 && p >= page_count(b->id, c) - 1;
}

/* Day of the week of yyyymmdd, 0 Sunday. */
static int weekday(int ymd)
{
    static const int t[] = { 0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4 };
    int y = ymd / 10000, m = ymd / 100 % 100, d = ymd % 100;
    if (m < 3) y--;
    return (y + y / 4 - y / 100 + y / 400 + t[m - 1] + d) % 7;
}

int books_active_for_hour(int hour)
{
    load();
    int m = univ_date / 100 % 100, mask = (m >= 1 && m <= 12) ? 1 << weekday(univ_date) : 0x7f;
    for (int i = 0; i < nbooks; i++) {
        Status *s = status_of(books[i].id, 0);
        if (s->active && s->hour >= 0 && s->hour < NHOURS && hour_codes[s->hour] == hour
            && (freq_days[s->freq] & mask) && chapter_count(books[i].id) > 0)
            return books[i].id;
    }
    return 0;
}

const char *books_page_text(int identifier)
{
    static char text[8192];
    BookData *b = find_book(identifier);
    text[0] = 0;
    if (!b) return text;
    Status *s = status_of(identifier, 0);
    int c, p;
    position(b, s, &c, &p);
    Chapter *ch = chapter_at(identifier, c);
    Page *pg = page_at(identifier, c, p);
    snprintf(text, sizeof text, "%s, chapter %d: %s (page %d of %d)\n%s", b->title, c + 1,
             ch ? ch->title : "", p + 1, page_count(identifier, c), pg ? pg->text : "");
    if (at_last_page(b, s)) {
        size_t n = strlen(text);
        snprintf(text + n, sizeof text - n, "\n%s", sample_only(b) ? "End of the free sample."
                                                                  : "End of the book.");
    }
    return text;
}

/* The book whose bars are at an item: the page shows the book active in its hour. */
static BookData *book_of_item(int index, int subindex)
{
    return find_book(books_active_for_hour(univ_hour));
}

/* ---- Books ---- */

JNIEXPORT jobjectArray JNICALL Java_com_zensanex_android_Books_allPurchasableSKUs(JNIEnv *env, jclass cls)
{
    const char *s[MAXBOOKS];
    int n = 0;
    load();
    for (int i = 0; i < nbooks; i++)
        if (is_priced(&books[i])) s[n++] = books[i].sku;
    return univ_jstrings(env, s, n);
}

JNIEXPORT jobjectArray JNICALL Java_com_zensanex_android_Books_namesOfFrequencies(JNIEnv *env, jclass cls)
{
    return univ_jstrings(env, freq_names, NFREQS);
}

JNIEXPORT jobjectArray JNICALL Java_com_zensanex_android_Books_namesOfHours(JNIEnv *env, jclass cls)
{
    return univ_jstrings(env, hour_names, NHOURS);
}

JNIEXPORT jstring JNICALL Java_com_zensanex_android_Books_bookIdentifierOfItem(JNIEnv *env, jclass cls, jint i, jint j)
{
    char id[16] = "";
    BookData *b = book_of_item(i, j);
    if (b) snprintf(id, sizeof id, "%d", b->id);
    return univ_jstr(env, id);
}

JNIEXPORT jstring JNICALL Java_com_zensanex_android_Books_bookTitle(JNIEnv *env, jclass cls, jint i, jint j)
{
    BookData *b = book_of_item(i, j);
    return univ_jstr(env, b ? b->title : "");
}

JNIEXPORT jobjectArray JNICALL Java_com_zensanex_android_Books_menuEntries(JNIEnv *env, jclass cls, jint i, jint j)
{
    BookData *b = book_of_item(i, j);
    int n = b ? readable_chapters(b) : 0;
    char **e = calloc(n + 1, sizeof(char *));
    for (int k = 0; k < n; k++) {
        Chapter *ch = chapter_at(b->id, k);
        size_t len = strlen(ch->title) + 16;
        if ((e[k] = malloc(len))) snprintf(e[k], len, "%d. %s", k + 1, ch->title);
    }
    jobjectArray a = univ_jstrings(env, (const char *const *)e, n);
    for (int k = 0; k < n; k++) free(e[k]);
    free(e);
    return a;
}

JNIEXPORT jint JNICALL Java_com_zensanex_android_Books_chapterNumber(JNIEnv *env, jclass cls, jint i, jint j)
{
    BookData *b = book_of_item(i, j);
    int c = 0, p;
    if (b) position(b, status_of(b->id, 0), &c, &p);
    return c;
}

JNIEXPORT void JNICALL Java_com_zensanex_android_Books_goToChapter(JNIEnv *env, jclass cls, jint i, jint j, jint chapter)
{
    BookData *b = book_of_item(i, j);
    if (!b || chapter < 0 || chapter >= readable_chapters(b)) return;
    Status *s = status_of(b->id, 1);
    s->chapter = chapter;
    s->page = 0;
}

JNIEXPORT void JNICALL Java_com_zensanex_android_Books_goToNextPage(JNIEnv *env, jclass cls, jint i, jint j)
{
    BookData *b = book_of_item(i, j);
    if (!b || at_last_page(b, status_of(b->id, 0))) return;
    Status *s = status_of(b->id, 1);
    int c, p;
    position(b, s, &c, &p);
    if (p + 1 < page_count(b->id, c)) p++;
    else { c++; p = 0; }
    s->chapter = c; s->page = p;
}

JNIEXPORT void JNICALL Java_com_zensanex_android_Books_goToPreviousPage(JNIEnv *env, jclass cls, jint i, jint j)
{
    BookData *b = book_of_item(i, j);
    if (!b) return;
    Status *s = status_of(b->id, 1);
    int c, p;
    position(b, s, &c, &p);
    if (p > 0) p--;
    else if (c > 0) { c--; p = page_count(b->id, c) - 1; if (p < 0) p = 0; }
    s->chapter = c; s->page = p;
}

JNIEXPORT jboolean JNICALL Java_com_zensanex_android_Books_backButtonVisible(JNIEnv *env, jclass cls, jint i, jint j)
{
    BookData *b = book_of_item(i, j);
    int c = 0, p = 0;
    if (b) position(b, status_of(b->id, 0), &c, &p);
    return c > 0 || p > 0;
}

JNIEXPORT jboolean JNICALL Java_com_zensanex_android_Books_menuButtonVisible(JNIEnv *env, jclass cls, jint i, jint j)
{
    return book_of_item(i, j) != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_zensanex_android_Books_nextButtonVisible(JNIEnv *env, jclass cls, jint i, jint j)
{
    BookData *b = book_of_item(i, j);
    return b && !at_last_page(b, status_of(b->id, 0));
}

JNIEXPORT jobjectArray JNICALL Java_com_zensanex_android_Books_catalogue(JNIEnv *env, jclass cls)
{
    char ids[MAXBOOKS][16];
    const char *s[MAXBOOKS];
    load();
    for (int i = 0; i < nbooks; i++) {
        snprintf(ids[i], sizeof ids[i], "%d", books[i].id);
        s[i] = ids[i];
    }
    return univ_jstrings(env, s, nbooks);
}

/* "id:active,hour,freq,chapter,page,started;..." for the books with a state, "*" for none. */
JNIEXPORT jstring JNICALL Java_com_zensanex_android_Books_getBookStatusesAsString(JNIEnv *env, jclass cls)
{
    char out[MAXSTATUSES * 64] = "";
    size_t n = 0;
    for (int i = 0; i < nstatuses; i++) {
        Status *s = &statuses[i];
        if (!s->active && s->hour < 0 && !s->freq && !s->chapter && !s->page && !s->started) continue;
        n += snprintf(out + n, sizeof out - n, "%s%d:%d,%d,%d,%d,%d,%d", n ? ";" : "", s->id,
                      s->active, s->hour, s->freq, s->chapter, s->page, s->started);
    }
    return univ_jstr(env, n ? out : "*");
}

JNIEXPORT void JNICALL Java_com_zensanex_android_Books_setBookStatusesFromString(JNIEnv *env, jclass cls, jstring js)
{
    char *str = univ_cstr(env, js), *save = NULL;
    nstatuses = 0;
    if (!str) return;
    for (char *t = strtok_r(str, ";", &save); t; t = strtok_r(NULL, ";", &save)) {
        Status v;
        if (sscanf(t, "%d:%d,%d,%d,%d,%d,%d", &v.id, &v.active, &v.hour, &v.freq, &v.chapter,
                   &v.page, &v.started) != 7 || v.id <= 0)
            continue;
        if (v.hour < -1 || v.hour >= NHOURS) v.hour = -1;
        if (v.freq < 0 || v.freq >= NFREQS) v.freq = 0;
        Status *s = status_of(v.id, 1);
        if (s->id == v.id) *s = v;
    }
    free(str);
}

JNIEXPORT void JNICALL Java_com_zensanex_android_Books_closeBook(JNIEnv *env, jclass cls, jint i, jint j, jboolean fromEnd)
{
    BookData *b = book_of_item(i, j);
    if (!b) return;
    Status *s = status_of(b->id, 1);
    /* Closed at its end the book is finished: it starts again next time. */
    if (fromEnd && at_last_page(b, s)) s->chapter = s->page = s->started = 0;
    s->active = 0;
}

JNIEXPORT void JNICALL Java_com_zensanex_android_Books_setPurchasedSKUs(JNIEnv *env, jclass cls, jobjectArray a)
{
    set_strings(env, a, &purchased, &npurchased);
}

JNIEXPORT void JNICALL Java_com_zensanex_android_Books_setPriceList(JNIEnv *env, jclass cls, jobjectArray a)
{
    set_strings(env, a, &price_list, &nprice_list);
}

/* ---- Book: keyed on its identifier field ---- */
static int identifier(JNIEnv *env, jobject obj)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, c, "identifier", "Ljava/lang/String;");
    if (!f) { (*env)->ExceptionClear(env); return 0; }
    char *s = univ_cstr(env, (*env)->GetObjectField(env, obj, f));
    int id = s ? atoi(s) : 0;
    free(s);
    return id;
}

JNIEXPORT jstring JNICALL Java_com_zensanex_android_Book_sku(JNIEnv *env, jobject obj)
{
    BookData *b = find_book(identifier(env, obj));
    return univ_jstr(env, b && is_priced(b) ? b->sku : "");
}

JNIEXPORT jstring JNICALL Java_com_zensanex_android_Book_priceString(JNIEnv *env, jobject obj)
{
    BookData *b = find_book(identifier(env, obj));
    return univ_jstr(env, b ? price_of(b) : "");
}

JNIEXPORT jstring JNICALL Java_com_zensanex_android_Book_title(JNIEnv *env, jobject obj)
{
    BookData *b = find_book(identifier(env, obj));
    return univ_jstr(env, b ? b->title : "");
}

static void format_date(int ymd, char *out, size_t size)
{
    static const char *const months[] = { "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December" };
    int m = ymd / 100 % 100;
    if (m < 1 || m > 12) { out[0] = 0; return; }
    snprintf(out, size, "%d %s %d", ymd % 100, months[m - 1], ymd / 10000);
}

/* title, author, price, instalments, progress */
JNIEXPORT jobjectArray JNICALL Java_com_zensanex_android_Book_catalogueDisplay(JNIEnv *env, jobject obj)
{
    char instalments[64] = "", progress[256] = "", date[40];
    const char *s[5] = { "", "", "", instalments, progress };
    BookData *b = find_book(identifier(env, obj));
    if (b) {
        int n = 0, nch = chapter_count(b->id), c, p;
        for (int k = 0; k < nch; k++) n += page_count(b->id, k);
        Status *st = status_of(b->id, 0);
        s[0] = b->title;
        s[1] = b->author;
        s[2] = sample_only(b) ? price_of(b) : is_priced(b) ? "Purchased" : "Free";
        if (n) snprintf(instalments, sizeof instalments, "%d daily instalment%s in %d chapter%s",
                        n, n == 1 ? "" : "s", nch, nch == 1 ? "" : "s");
        position(b, st, &c, &p);
        format_date(st->started, date, sizeof date);
        if (st->active)
            snprintf(progress, sizeof progress, "%s chapter %d of %d, in %s (%s)%s%s",
                     sample_only(b) ? "Reading the free sample:" : "Reading:", c + 1, nch,
                     hour_names[st->hour >= 0 ? st->hour : 0], freq_names[st->freq],
                     date[0] ? ", since " : "", date);
        else if (c || p)
            snprintf(progress, sizeof progress, "Closed at chapter %d of %d", c + 1, nch);
    }
    return univ_jstrings(env, s, 5);
}

/* title, author, description, printed book "host/path" or "" */
JNIEXPORT jobjectArray JNICALL Java_com_zensanex_android_Book_detailDisplay(JNIEnv *env, jobject obj)
{
    BookData *b = find_book(identifier(env, obj));
    const char *s[4] = { "", "", "", "" };
    if (b) { s[0] = b->title; s[1] = b->author; s[2] = b->desc; s[3] = b->printed; }
    return univ_jstrings(env, s, 4);
}

/* ---- editing one book's settings (detail page): prepareToEdit, BookEdit, confirmEdits ---- */
static struct { int id, active, hour, freq; } edit;

JNIEXPORT jintArray JNICALL Java_com_zensanex_android_Book_detailState(JNIEnv *env, jobject obj)
{
    int id = identifier(env, obj);
    BookData *b = find_book(id);
    int v[2] = { 0, 0 };
    if (b) {
        v[0] = edit.id == id ? edit.active : status_of(id, 0)->active;
        v[1] = sample_only(b);
    }
    return univ_jints(env, v, 2);
}

/* hourCode: the hour shown, the default place for a book not yet read. */
JNIEXPORT void JNICALL Java_com_zensanex_android_Book_prepareToEdit(JNIEnv *env, jobject obj, jint hourCode)
{
    int id = identifier(env, obj);
    Status *s = status_of(id, 0);
    edit.id = find_book(id) ? id : 0;
    edit.active = s->active;
    edit.freq = s->freq;
    edit.hour = s->hour;
    for (int k = 0; edit.hour < 0 && k < NHOURS; k++)
        if (hour_codes[k] == hourCode) edit.hour = k;
    if (edit.hour < 0) edit.hour = 0;
}

JNIEXPORT jboolean JNICALL Java_com_zensanex_android_Book_confirmEdits(JNIEnv *env, jobject obj)
{
    int id = identifier(env, obj);
    if (!id || edit.id != id) return JNI_FALSE;
    edit.id = 0;
    Status *s = status_of(id, 0);
    if (s->active == edit.active && s->hour == edit.hour && s->freq == edit.freq) return JNI_FALSE;
    s = status_of(id, 1);
    if (edit.active && !s->active && !s->started) s->started = univ_date;
    s->active = edit.active; s->hour = edit.hour; s->freq = edit.freq;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_zensanex_android_BookEdit_getFrequencyIndex(JNIEnv *env, jclass cls)
{
    return edit.freq;
}

JNIEXPORT void JNICALL Java_com_zensanex_android_BookEdit_setFrequencyIndex(JNIEnv *env, jclass cls, jint index)
{
    if (index >= 0 && index < NFREQS) edit.freq = index;
}

JNIEXPORT jint JNICALL Java_com_zensanex_android_BookEdit_getHourIndex(JNIEnv *env, jclass cls)
{
    return edit.hour;
}

JNIEXPORT void JNICALL Java_com_zensanex_android_BookEdit_setHourIndex(JNIEnv *env, jclass cls, jint index)
{
    if (index >= 0 && index < NHOURS) edit.hour = index;
}

JNIEXPORT jboolean JNICALL Java_com_zensanex_android_BookEdit_setActive(JNIEnv *env, jclass cls, jboolean active)
{
    int a = active ? 1 : 0;
    if (edit.active == a) return JNI_FALSE;
    edit.active = a;
    return JNI_TRUE;
}
