/* Stand-in for the engine's page (Univ): the page's items built from date, hour, settings and the
 * data file's "page" records; their layout and drawing through ZensanexDrawingContext; blue menus,
 * tips, text selection and the blind-mode HTML. */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include "univ.h"

/* ---- growable byte buffer ---- */
void bput(Buf *b, const char *s, int n)
{
    if (n < 0) n = (int)strlen(s);
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2 + 64;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}
void bputs(Buf *b, const char *s) { bput(b, s, -1); }
void bprintf(Buf *b, const char *fmt, ...)
{
    char tmp[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    bputs(b, tmp);
}
static char *bfinish(Buf *b) { if (!b->p) bput(b, "", 0); return b->p; }

/* ---- the data file's page records, copied ---- */
typedef struct { char **f; int n; } Rec;
typedef struct { Rec *r; int n, cap; } Recs;
static Recs T_part, T_def, T_psalm, T_menu, T_tip;
static const char *tables_for;
static int tables_loaded;

static void rec_cb(int argc, char **argv, void *ctx)
{
    Recs *rs = ctx;
    if (rs->n == rs->cap) { rs->cap = rs->cap * 2 + 16; rs->r = realloc(rs->r, rs->cap * sizeof(Rec)); }
    Rec *r = &rs->r[rs->n++];
    r->n = argc;
    r->f = malloc((argc + 1) * sizeof(char *));
    for (int i = 0; i < argc; i++) r->f[i] = strdup(argv[i] ? argv[i] : "");
    r->f[argc] = NULL;
}
static void recs_free(Recs *rs)
{
    for (int i = 0; i < rs->n; i++) {
        for (int j = 0; j < rs->r[i].n; j++) free(rs->r[i].f[j]);
        free(rs->r[i].f);
    }
    rs->n = 0;
}
static void load_tables(void)
{
    if (tables_loaded && tables_for == univ_data) return;
    Recs *all[] = { &T_part, &T_def, &T_psalm, &T_menu, &T_tip };
    const char *kinds[] = { "part", "def", "psalm", "menu", "tip" };
    for (int i = 0; i < 5; i++) {
        recs_free(all[i]);
        if (univ_data) univ_records(kinds[i], rec_cb, all[i]);
    }
    tables_for = univ_data;
    tables_loaded = 1;
}
static const char *fld(Rec *r, int i) { return i < r->n ? r->f[i] : ""; }
static Rec *find_rec(Recs *rs, const char *key)
{
    for (int i = 0; i < rs->n; i++) if (!strcmp(fld(&rs->r[i], 1), key)) return &rs->r[i];
    return NULL;
}

/* ---- the day: civil and liturgical calendar ---- */
enum { ADVENT, CHRISTMAS, LENT, EASTER, ORDINARY };
static const char *season_names[] = { "Advent", "Christmastide", "Lent", "Eastertide", "Ordinary Time" };
static const char *wd_names[] = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
static const char *month_names[] = { "January", "February", "March", "April", "May", "June", "July",
    "August", "September", "October", "November", "December" };
static struct {
    int z, y, m, d, wd, season, week, psalter, ly;
    int colour;                  /* 0..5: the private-use colour characters U+E000..E005 */
    char cel[160];               /* the day's title, from univ_state.c */
} D;

static int days_from_civil(int y, int m, int d)      /* days since 1970-01-01 */
{
    y -= m <= 2;
    int era = (y >= 0 ? y : y - 399) / 400;
    int yoe = y - era * 400;
    int doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
    int doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
    return era * 146097 + doe - 719468;
}
static int weekday(int z) { return ((z + 4) % 7 + 7) % 7; }  /* 0 = Sunday */
static int easter(int y)
{
    int a = y % 19, b = y / 100, c = y % 100, d = b / 4, e = b % 4, f = (b + 8) / 25;
    int g = (b - f + 1) / 3, h = (19 * a + b - d - g + 15) % 30, i = c / 4, k = c % 4;
    int l = (32 + 2 * e + 2 * i - h - k) % 7, m = (a + 11 * h + 22 * l) / 451;
    int month = (h + l - 7 * m + 114) / 31, day = (h + l - 7 * m + 114) % 31 + 1;
    return days_from_civil(y, month, day);
}
static int advent1(int y) { int z = days_from_civil(y, 12, 3); return z - weekday(z); }
static int baptism(int y) { int z = days_from_civil(y, 1, 6); return z + 7 - weekday(z); }
static void compute_day(void)
{
    int date = univ_date;
    if (date < 10000101) {
        time_t t = time(NULL);
        struct tm tm;
        localtime_r(&t, &tm);
        date = (tm.tm_year + 1900) * 10000 + (tm.tm_mon + 1) * 100 + tm.tm_mday;
    }
    D.y = date / 10000; D.m = date / 100 % 100; D.d = date % 100;
    if (D.m < 1 || D.m > 12) D.m = 1;
    if (D.d < 1 || D.d > 31) D.d = 1;
    int z = D.z = days_from_civil(D.y, D.m, D.d), y = D.y;
    D.wd = weekday(z);
    int e = easter(y), a1 = advent1(y), xmas = days_from_civil(y, 12, 25), bap = baptism(y);
    if (z >= a1 && z < xmas) { D.season = ADVENT; D.week = (z - a1) / 7 + 1; }
    else if (z >= xmas) { D.season = CHRISTMAS; D.week = (z - xmas) / 7 + 1; }
    else if (z <= bap) { D.season = CHRISTMAS; D.week = (z - days_from_civil(y - 1, 12, 25)) / 7 + 1; }
    else if (z < e - 46) { D.season = ORDINARY; D.week = (z - bap) / 7 + 1; }
    else if (z < e) { D.season = LENT; D.week = z < e - 42 ? 0 : (z - (e - 42)) / 7 + 1; }
    else if (z <= e + 49) { D.season = EASTER; D.week = (z - e) / 7 + 1; }
    else { D.season = ORDINARY; D.week = 34 - (a1 - 1 - z) / 7; }
    D.psalter = D.week < 1 ? 4 : (D.week - 1) % 4 + 1;
    D.ly = z >= a1 ? y + 1 : y;
    char id[16];
    snprintf(id, sizeof id, "%d", univ_common);
    const char *t = univ_common > 1 ? univ_record_value("common", id) : NULL;  /* a chosen common's celebration */
    if (!t) t = univ_day_title(0);
    snprintf(D.cel, sizeof D.cel, "%s", t && *t ? t : season_names[D.season]);
    static const char cols[] = "RWGVPB";
    int c = univ_day_colour(0);
    const char *cc = c ? strchr(cols, c) : NULL;
    D.colour = cc ? (int)(cc - cols) : 2;
}

/* ---- menus (choices kept by id: 0..63 in the selectable content, negative ids in the
 * user selections) and tips ---- */
#define NSEL 64
static int sel_pos[NSEL], sel_neg[NSEL];
static unsigned long long tips_shown;
typedef struct { int n; char *head, *body; } Added;
static Added added[8];
static int nadded;

static int *sel_slot(int id)
{
    if (id >= 0 && id < NSEL) return &sel_pos[id];
    if (id < 0 && id > -NSEL) return &sel_neg[-id];
    return NULL;
}
static int menu_sel(int id) { int *p = sel_slot(id); return p ? *p : 0; }
static Rec *menu_rec(int id)
{
    load_tables();
    for (int i = 0; i < T_menu.n; i++) if (atoi(fld(&T_menu.r[i], 1)) == id) return &T_menu.r[i];
    return NULL;
}
static int menu_count(Rec *r) { return r && r->n > 3 ? r->n - 3 : 0; }
static long long key(int k) { return k >= 0 && k < UNIV_KEYS ? univ_keys[k] : 0; }

/* ---- items ---- */
enum { K_HEAD, K_DATE, K_SUB, K_PARA, K_VERSE, K_TIP, K_SMALL, K_BAR };
#define NOMENU (-1000)
#define PODCAST_TIP 25      /* Univ.PodcastLinkTip */
#define ST_COLOUR 0x80      /* a liturgical colour character, beside the textType bits */
typedef struct { int s, e; float x, w; unsigned char st; } Seg;
typedef struct { int s, e, seg0, nseg; float y, h, w; } Line;
typedef struct {
    int type, kind, menu, tip;
    char *txt; unsigned char *st; int len;
    float l, t, r, b, tx, ty, aw;     /* rect in text coordinates; text origin and width inside */
    Line *ln; int nln;
    Seg *sg; int nsg;
} Item;
static Item *items;
static int nitems, nitems_cap, built, highlight = -1;
static unsigned long long built_sig;
static int lay_valid, lay_w, lay_ph;
static float lay_total;

void univ_page_invalidate(void) { built = 0; lay_valid = 0; tables_loaded = 0; }

static void items_free(void)
{
    for (int i = 0; i < nitems; i++) {
        free(items[i].txt); free(items[i].st); free(items[i].ln); free(items[i].sg);
    }
    nitems = 0;
}

/* Parses marked-up text into plain UTF-8 and a style byte per byte. Data markers: _ italic,
 * * bold, ~ rubric, ^ verse number, % chant mark, \n new line; 3/4/5 toggle italic/bold always. */
static Item *add_item(int type, int kind, int menu, int tip, const char *src, int markers, int base)
{
    Buf t = {0}, s = {0};
    int st = base;
    for (const unsigned char *p = (const unsigned char *)(src ? src : ""); *p; p++) {
        int c = *p;
        if (markers && c == '_') { st ^= 1; continue; }
        if (markers && c == '*') { st ^= 2; continue; }
        if (markers && c == '~') { st ^= 0x40; continue; }
        if (markers && c == '^') { st ^= 12; continue; }
        if (markers && c == '%') {
            if (key(18)) { unsigned char r = st | 0x40; bput(&t, "*", 1); bput(&s, (char *)&r, 1); }
            else if (p[1] == ' ') p++;
            continue;
        }
        if (markers && c == '\\' && p[1] == 'n') { p++; c = '\n'; }
        if (c == 3) { st ^= 1; continue; }
        if (c == 4 || c == 5) { st ^= 2; continue; }
        if (c == '\t') c = ' ';
        if (c < 32 && c != '\n') continue;
        unsigned char sc = st;
        if (c == 0xEE && p[1] == 0x80 && p[2] >= 0x80 && p[2] <= 0x85) {
            sc = ST_COLOUR;
            bput(&t, (const char *)p, 3);
            for (int k = 0; k < 3; k++) bput(&s, (char *)&sc, 1);
            p += 2;
            continue;
        }
        char ch = (char)c;
        bput(&t, &ch, 1);
        bput(&s, (char *)&sc, 1);
    }
    int blank = 1;
    for (int i = 0; i < t.n; i++) if (t.p[i] != ' ' && t.p[i] != '\n') blank = 0;
    if (blank && kind != K_BAR) { free(t.p); free(s.p); return NULL; }
    if (nitems == nitems_cap) { nitems_cap = nitems_cap * 2 + 32; items = realloc(items, nitems_cap * sizeof(Item)); }
    Item *it = &items[nitems++];
    memset(it, 0, sizeof *it);
    it->type = type; it->kind = kind; it->menu = menu; it->tip = tip;
    it->len = t.n;
    it->txt = bfinish(&t);
    it->st = (unsigned char *)bfinish(&s);
    return it;
}

/* ---- expanding the data's text: {field}, {=def}, {selector:alt|alt|...} ---- */
static int rosary_set(void)
{
    static const int by_day[] = { 2, 0, 1, 2, 3, 1, 0 };   /* joyful 0, sorrowful 1, glorious 2, luminous 3 */
    int s = menu_sel(40);
    return s > 0 && s <= 4 ? s - 1 : by_day[D.wd];
}
static int selector(const char *name, int n)
{
    char nm[16];
    if (n >= (int)sizeof nm) return 0;
    memcpy(nm, name, n); nm[n] = 0;
    if (!strcmp(nm, "w")) return D.wd;
    if (!strcmp(nm, "s")) return D.season;
    if (!strcmp(nm, "p")) return D.psalter - 1;
    if (!strcmp(nm, "c")) return (D.ly + 2) % 3;
    if (!strcmp(nm, "y")) return D.ly % 2 ? 0 : 1;
    if (!strcmp(nm, "r")) return rosary_set();
    if (!strcmp(nm, "e")) return D.season == EASTER;
    if (nm[0] == 'm') return menu_sel(atoi(nm + 1));
    if (nm[0] == 'k') { long long v = key(atoi(nm + 1)); return v < 0 ? 0 : (int)v; }
    return 0;
}
static const char *hour_name(int h)
{
    const char *s = univ_hour_name(h);
    return s && *s ? s : "Prayer";
}
static void expand(const char *s, int n, Buf *out, int depth);
static void field(const char *name, int n, Buf *out, int depth)
{
    char nm[32];
    if (n >= (int)sizeof nm) return;
    memcpy(nm, name, n); nm[n] = 0;
    static const char *colours[] = { "red", "white", "green", "violet", "rose", "black" };
    if (nm[0] == '=') {
        load_tables();
        Rec *r = find_rec(&T_def, nm + 1);
        if (r && depth < 8) expand(fld(r, 2), (int)strlen(fld(r, 2)), out, depth + 1);
    }
    else if (!strcmp(nm, "day")) bprintf(out, "%s %d %s %d", wd_names[D.wd], D.d, month_names[D.m - 1], D.y);
    else if (!strcmp(nm, "weekday")) bputs(out, wd_names[D.wd]);
    else if (!strcmp(nm, "celebration")) bputs(out, D.cel);
    else if (!strcmp(nm, "colour")) bputs(out, colours[D.colour]);
    else if (!strcmp(nm, "season")) bputs(out, season_names[D.season]);
    else if (!strcmp(nm, "week")) bprintf(out, "%d", D.week);
    else if (!strcmp(nm, "chapter")) bprintf(out, "%d", (D.week * 6 + D.wd) % 24 + 1);
    else if (!strcmp(nm, "psalter")) bprintf(out, "%d", D.psalter);
    else if (!strcmp(nm, "cycle")) bputs(out, (const char *[]){ "A", "B", "C" }[(D.ly + 2) % 3]);
    else if (!strcmp(nm, "ycycle")) bputs(out, D.ly % 2 ? "I" : "II");
    else if (!strcmp(nm, "year")) bprintf(out, "%d", D.y);
    else if (!strcmp(nm, "hour")) bputs(out, hour_name(univ_hour));
    else if (!strcmp(nm, "hours")) {
        static const int list[] = { 2, 4, 7, 8, 9, 3, 5 };
        for (int i = 0; i < 7; i++) bprintf(out, "%s%s", i ? (i == 6 ? " and " : ", ") : "", hour_name(list[i]));
    }
    else if (!strcmp(nm, "calendar")) bputs(out, univ_local_calendar[0] ? univ_calendar_name() : "the General Roman Calendar");
}
static int match_brace(const char *s, int i, int n)     /* s[i] == '{'; index of its '}' or -1 */
{
    for (int d = 0; i < n; i++) {
        if (s[i] == '{') d++;
        else if (s[i] == '}' && --d == 0) return i;
    }
    return -1;
}
static void expand(const char *s, int n, Buf *out, int depth)
{
    int i = 0;
    while (i < n) {
        if (s[i] != '{') {
            int j = i;
            while (j < n && s[j] != '{') j++;
            bput(out, s + i, j - i);
            i = j;
            continue;
        }
        int j = match_brace(s, i, n);
        if (j < 0) { bput(out, s + i, n - i); return; }
        const char *in = s + i + 1;
        int m = j - i - 1, colon = -1;
        for (int k = 0; k < m && in[k] != '{'; k++) if (in[k] == ':') { colon = k; break; }
        if (colon < 0) field(in, m, out, depth);
        else {
            int want = selector(in, colon), alt = 0, k = colon + 1, start = k, d = 0;
            const char *a = in + start;
            int an = m - start;
            for (; k <= m; k++) {           /* find the wanted alternative, or the last one */
                if (k < m && in[k] == '{') d++;
                else if (k < m && in[k] == '}') d--;
                else if (k == m || (in[k] == '|' && d == 0)) {
                    a = in + start; an = k - start;
                    if (alt == want) break;
                    alt++; start = k + 1;
                }
            }
            if (depth < 16) expand(a, an, out, depth + 1);
        }
        i = j + 1;
    }
}

/* ---- building the page ---- */
static int hour_in(const char *list, int h)
{
    if (!strcmp(list, "*")) return 1;
    for (const char *p = list; *p; ) {
        char *end;
        long v = strtol(p, &end, 10);
        if (end == p) { p++; continue; }
        if (v == h) return 1;
        p = end;
    }
    return 0;
}
static int tip_applies(Rec *r)
{
    int n = atoi(fld(r, 1));
    if (n < 0 || n > 63 || (tips_shown >> n & 1) || !hour_in(fld(r, 3), univ_hour)) return 0;
    const char *c = fld(r, 4);
    if (c[0] == 'k') return key(atoi(c + 1)) != 0;
    if (c[0] == '!') return key(atoi(c + 1)) == 0;
    return 1;
}
static void add_psalm(const char *spec, int menu)
{
    Rec *r = NULL;
    while (*spec == ' ') spec++;
    if (*spec == '=') r = find_rec(&T_psalm, spec + 1);
    else {
        int pool = 0, slot = atoi(spec), k = 0;
        for (int i = 0; i < T_psalm.n; i++) pool += fld(&T_psalm.r[i], 1)[0] >= '0' && fld(&T_psalm.r[i], 1)[0] <= '9';
        if (!pool) return;
        int want = ((D.psalter * 7 + D.wd) * 4 + univ_hour * 3 + slot) % pool;
        for (int i = 0; i < T_psalm.n && !r; i++)
            if (fld(&T_psalm.r[i], 1)[0] >= '0' && fld(&T_psalm.r[i], 1)[0] <= '9' && k++ == want) r = &T_psalm.r[i];
    }
    if (!r) return;
    add_item(0, K_SUB, menu, -1, fld(r, 2), 1, 0x42);
    add_item(0, K_VERSE, NOMENU, -1, fld(r, 3), 1, 0);
    if (key(17) && r->n > 4) {
        Buf b = {0};
        bprintf(&b, "~Psalm-prayer.~ _%s_", fld(r, 4));
        add_item(0, K_PARA, NOMENU, -1, b.p, 1, 0);
        free(b.p);
    }
}
static void add_book(void)
{
    int id = books_active_for_hour(univ_hour);
    if (!id) return;
    add_item(1, K_BAR, NOMENU, -1, "", 0, 0);
    const char *t = books_page_text(id);
    for (const char *p = t ? t : ""; *p; ) {
        const char *e = strchr(p, '\n');
        int n = e ? (int)(e - p) : (int)strlen(p);
        char *para = strndup(p, n);
        add_item(0, K_PARA, NOMENU, -1, para, 0, 0);
        free(para);
        p += n + (e != NULL);
    }
    add_item(3, K_BAR, NOMENU, -1, "", 0, 0);
}
static void add_part(Rec *r)
{
    if (!hour_in(fld(r, 1), univ_hour)) return;
    const char *sp = fld(r, 2);
    int menu = NOMENU;
    const char *at = strchr(sp, '@'), *q = strpbrk(sp, "?!");
    if (at) menu = atoi(at + 1);
    if (q) {
        int v = q[1] == 'm' ? menu_sel(atoi(q + 2)) != 0 : key(atoi(q + 1)) != 0;
        if (v != (*q == '?')) return;
    }
    Buf b = {0};
    expand(fld(r, 3), (int)strlen(fld(r, 3)), &b, 0);
    switch (sp[0]) {
    case 'P': add_psalm(bfinish(&b), menu); break;
    case 'h': add_item(0, K_SUB, menu, -1, b.p, 1, 0x42); break;
    case 'v': add_item(0, K_VERSE, menu, -1, b.p, 1, 0); break;
    case 's': add_item(0, K_SMALL, menu, -1, b.p, 1, 1); break;
    default: add_item(0, K_PARA, menu, -1, b.p, 1, 0); break;
    }
    free(b.p);
}
static unsigned long long signature(void)
{
    unsigned long long h = 1469598103934665603ULL;
#define MIX(v) (h = (h ^ (unsigned long long)(v)) * 1099511628211ULL)
    MIX(univ_date); MIX(univ_common); MIX(univ_hour); MIX((size_t)univ_data);
    for (int i = 0; i < UNIV_KEYS; i++) MIX(univ_keys[i]);
    for (const char *p = univ_local_calendar; *p; p++) MIX(*p);
    int id = books_active_for_hour(univ_hour);
    MIX(id);
    if (id) for (const char *p = books_page_text(id); p && *p; p++) MIX(*p);
    return h;
}
static void ensure_items(void)
{
    unsigned long long sig = signature();
    if (built && sig == built_sig) return;
    items_free();
    highlight = -1;
    load_tables();
    compute_day();
    built = 1; built_sig = sig; lay_valid = 0;

    add_item(0, K_HEAD, NOMENU, -1, hour_name(univ_hour), 0, 0);
    Buf b = {0};
    char colour[4] = { (char)0xEE, (char)0x80, (char)(0x80 + D.colour), 0 };
    bprintf(&b, "%s %s %d %s %d\n", colour, wd_names[D.wd], D.d, month_names[D.m - 1], D.y);
    bprintf(&b, "%c%s", D.cel[0] >= 'a' && D.cel[0] <= 'z' ? D.cel[0] - 32 : D.cel[0], D.cel + 1);
    if (univ_local_calendar[0]) { bputs(&b, "\n"); field("calendar", 8, &b, 0); }
    add_item(0, K_DATE, NOMENU, -1, b.p, 0, 0);
    free(b.p);
    add_item(0, K_PARA, NOMENU, -1, univ_daytime_conflict(), 0, 0);

    /* the tip: one a page, those added by the app first */
    Buf t = {0};
    if (nadded) {
        bprintf(&t, "\4%s\4\n%s", added[0].head, added[0].body);
        add_item(0, K_TIP, NOMENU, added[0].n, t.p, 0, 0);
    } else for (int i = 0; i < T_tip.n; i++) {
        Rec *r = &T_tip.r[i];
        if (!tip_applies(r)) continue;
        bprintf(&t, "\4%s\4\n%s", fld(r, 5), fld(r, 6));
        add_item(0, K_TIP, NOMENU, atoi(fld(r, 1)), t.p, 0, 0);
        break;
    }
    char pod[512] = "";
    if (key(34)) univ_podcast_message(pod, sizeof pod, 1);   /* OFFER_PODCASTS */
    if (*pod) {                 /* the latest podcast, until it is dimmed */
        t.n = 0;
        bprintf(&t, "\4%s\4", pod);
        add_item(0, K_TIP, NOMENU, PODCAST_TIP, t.p, 0, 0);
    }
    free(t.p);

    int book_done = 0;
    for (int i = 0; i < T_part.n; i++) {
        if (!book_done && fld(&T_part.r[i], 2)[0] == 's' && hour_in(fld(&T_part.r[i], 1), univ_hour)) {
            add_book();
            book_done = 1;
        }
        add_part(&T_part.r[i]);
    }
    if (!book_done) add_book();
}

/* The page item that line `line` of an audio track reads: the track's text begins at the first item
 * that holds its heading, or that is a heading named as the track, past the headings there; its
 * lines are the text lines of the items from there up to the next heading. -1 when none. */
int univ_item_for_track_line(const char *name, const char *heading, int line)
{
    ensure_items();
    int i = 0;
    while (i < nitems && !((*heading && strstr(items[i].txt, heading))
                           || (items[i].kind == K_SUB && !strcasecmp(items[i].txt, name)))) i++;
    while (i < nitems && items[i].kind == K_SUB) i++;
    if (i == nitems) return -1;
    for (int k = i; k < nitems && items[k].kind != K_SUB && line >= 0; k++) {
        i = k;
        for (int c = 0; c <= items[k].len; c++) line -= c == items[k].len || items[k].txt[c] == '\n';
    }
    return i;
}

/* ---- the drawing context's callbacks ---- */
typedef struct { JNIEnv *e; jobject o; int bad; } DC;
static jclass dc_class;
static jmethodID m_rt, m_mw, m_lh, m_ind, m_fr, m_lc, m_rh, m_hw, m_hh, m_bar, m_mbs, m_dmb;

static int dc_open(DC *d, JNIEnv *env, jobject o)
{
    memset(d, 0, sizeof *d);
    d->e = env; d->o = o;
    if (!o) return 0;
    jclass c = (*env)->GetObjectClass(env, o);
    if (!dc_class || !(*env)->IsSameObject(env, c, dc_class)) {
        struct { jmethodID *m; const char *n, *s; } t[] = {
            { &m_rt, "renderTextAt", "(FF[BZII)V" }, { &m_mw, "measureTextWidth", "([BZII)F" },
            { &m_lh, "getLineHeight", "()F" }, { &m_ind, "getIndent", "()F" },
            { &m_fr, "fillRect", "(FFFFI)V" }, { &m_lc, "renderLiturgicalColourAt", "(FFCIZ)F" },
            { &m_rh, "renderHeadingIn", "(FFFF[BII)V" }, { &m_hw, "measureHeadingTextWidth", "([BI)F" },
            { &m_hh, "measureHeadingTextHeight", "(I[BI)F" }, { &m_bar, "heightOfBookControlBar", "(I)F" },
            { &m_mbs, "menuButtonSize", "()I" }, { &m_dmb, "drawMenuButton", "(FFFFZZ)V" },
        };
        for (size_t i = 0; i < sizeof t / sizeof t[0]; i++)
            if (!(*t[i].m = (*env)->GetMethodID(env, c, t[i].n, t[i].s))) { (*env)->DeleteLocalRef(env, c); return 0; }
        if (dc_class) (*env)->DeleteGlobalRef(env, dc_class);
        dc_class = (*env)->NewGlobalRef(env, c);
    }
    (*env)->DeleteLocalRef(env, c);
    return 1;
}
static jbyteArray jbytes(JNIEnv *env, const char *s, int n)
{
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)s);
    return a;
}
static int dc_check(DC *d) { if ((*d->e)->ExceptionCheck(d->e)) d->bad = 1; return !d->bad; }
static float dc_float0(DC *d, jmethodID m)
{
    if (d->bad) return 0;
    float v = (*d->e)->CallFloatMethodA(d->e, d->o, m, NULL);
    return dc_check(d) ? v : 0;
}
/* Width of UTF-8 text in a style: measureTextWidth, or the colour disc's width. */
static float dc_width(DC *d, const char *s, int n, int heading, int st, int mode)
{
    if (d->bad || n <= 0) return 0;
    jvalue a[5];
    float v;
    if (st & ST_COLOUR) {
        a[0].f = 0; a[1].f = 0; a[2].c = (jchar)(0xE000 + ((unsigned char)s[2] - 0x80)); a[3].i = 0; a[4].z = JNI_FALSE;
        v = (*d->e)->CallFloatMethodA(d->e, d->o, m_lc, a);
        return dc_check(d) ? v : 0;
    }
    jbyteArray b = jbytes(d->e, s, n);
    a[0].l = b; a[1].z = heading ? JNI_TRUE : JNI_FALSE; a[2].i = st & 0x4f; a[3].i = mode;
    v = (*d->e)->CallFloatMethodA(d->e, d->o, m_mw, a);
    (*d->e)->DeleteLocalRef(d->e, b);
    return dc_check(d) ? v : 0;
}
static float dc_heading_height(DC *d, int width, int mode)
{
    if (d->bad) return 0;
    jbyteArray b = jbytes(d->e, "Ag", 2);
    jvalue a[3];
    a[0].i = width; a[1].l = b; a[2].i = mode;
    float v = (*d->e)->CallFloatMethodA(d->e, d->o, m_hh, a);
    (*d->e)->DeleteLocalRef(d->e, b);
    return dc_check(d) ? v : 0;
}

/* ---- layout ---- */
static int utf8_next(const char *s, int i, int n)
{
    i++;
    while (i < n && ((unsigned char)s[i] & 0xC0) == 0x80) i++;
    return i;
}
static int is_heading(Item *it) { return it->kind == K_HEAD || it->kind == K_DATE; }
static int heading_mode(Item *it) { return it->kind == K_HEAD ? 4 : it->kind == K_DATE ? 2 : 0; }
static int menu_button_size(DC *d)
{
    if (d->bad) return 0;
    int v = (*d->e)->CallIntMethodA(d->e, d->o, m_mbs, NULL);
    return dc_check(d) ? v : 0;
}

static void new_line(Item *it, int s, float y, float h)
{
    it->ln = realloc(it->ln, (it->nln + 1) * sizeof(Line));
    Line *l = &it->ln[it->nln++];
    l->s = l->e = s; l->seg0 = it->nsg; l->nseg = 0; l->y = y; l->h = h; l->w = 0;
}
static void add_seg(Item *it, int s, int e, float x, float w, unsigned char st)
{
    it->sg = realloc(it->sg, (it->nsg + 1) * sizeof(Seg));
    it->sg[it->nsg++] = (Seg){ s, e, x, w, st };
    Line *l = &it->ln[it->nln - 1];
    l->nseg++; l->e = e; l->w = x + w;
}
static float layout_item(DC *d, Item *it, int W, float lh, float ind, int bw, int bh)
{
    free(it->ln); free(it->sg);
    it->ln = NULL; it->sg = NULL; it->nln = it->nsg = 0;
    if (it->kind == K_BAR) {
        jvalue a[1];
        a[0].i = W;
        float h = d->bad ? 0 : (*d->e)->CallFloatMethodA(d->e, d->o, m_bar, a);
        return dc_check(d) && h > 0 ? h : lh * 2;
    }
    int heading = is_heading(it), mode = heading_mode(it);
    float pad = it->kind == K_TIP ? ind / 2 : 0;
    float aw = W - 2 * pad - (it->menu != NOMENU ? bw + ind / 2 : 0);
    if (aw < 10) aw = 10;
    float llh = heading ? dc_heading_height(d, (int)aw, mode) : lh;
    if (llh < 1) llh = lh;
    float cont = it->kind == K_VERSE ? ind : 0, x = 0, space[256];
    for (int i = 0; i < 256; i++) space[i] = -1;
    it->tx = pad; it->ty = pad; it->aw = aw;
    new_line(it, 0, 0, llh);
    for (int i = 0; i < it->len && !d->bad; ) {
        char c = it->txt[i];
        if (c == '\n') { new_line(it, i + 1, it->nln * llh, llh); x = 0; i++; continue; }
        if (c == ' ') { i++; continue; }
        int j = i;
        while (j < it->len && it->txt[j] != ' ' && it->txt[j] != '\n') j++;
        /* the word's runs of one style; a colour character is a run of its own */
        int rs[64], re[64], nr = 0;
        float rw[64], w = 0;
        for (int k = i; k < j && nr < 64; ) {
            int m = k + 1;
            if (it->st[k] & ST_COLOUR) m = k + 3 <= j ? k + 3 : j;
            else while (m < j && it->st[m] == it->st[k] && nr < 63) m++;
            if (nr == 63) m = j;
            rs[nr] = k; re[nr] = m;
            rw[nr] = dc_width(d, it->txt + k, m - k, heading, it->st[k], mode);
            w += rw[nr++];
            k = m;
        }
        Line *l = &it->ln[it->nln - 1];
        unsigned char s0 = it->st[i] & ST_COLOUR ? 0 : it->st[i];
        if (space[s0] < 0) space[s0] = dc_width(d, " ", 1, heading, s0, mode);
        float sp = l->nseg ? space[s0] : 0;
        if (l->nseg && x + sp + w > aw) {
            new_line(it, i, it->nln * llh, llh);
            x = cont; sp = 0;
        }
        x += sp;
        for (int k = 0; k < nr; k++) { add_seg(it, rs[k], re[k], x, rw[k], it->st[rs[k]]); x += rw[k]; }
        i = j;
    }
    if (heading)            /* headings are centred */
        for (int k = 0; k < it->nln && !d->bad; k++) {
            Line *l = &it->ln[k];
            if (it->kind == K_HEAD && l->nseg) {
                jbyteArray b = jbytes(d->e, it->txt + l->s, l->e - l->s);
                jvalue a[2];
                a[0].l = b; a[1].i = mode;
                float w = (*d->e)->CallFloatMethodA(d->e, d->o, m_hw, a);
                (*d->e)->DeleteLocalRef(d->e, b);
                if (dc_check(d) && w > 0) l->w = w;
            }
            float dx = (aw - l->w) / 2;
            if (dx < 0) dx = 0;
            for (int s = l->seg0; s < l->seg0 + l->nseg; s++) it->sg[s].x += dx;
        }
    float h = it->nln * llh + 2 * pad;
    if (it->menu != NOMENU && h < bh) h = bh;
    return h;
}
/* Lays out every item in width; in page mode (pageHeight > 0) no item straddles a page
 * boundary unless it is taller than a page. */
static int layout(DC *d, int width, int ph)
{
    ensure_items();
    float lh = dc_float0(d, m_lh), ind = dc_float0(d, m_ind);
    if (lh < 1) lh = 16;
    if (ind <= 0) ind = lh;
    int mbs = menu_button_size(d), bw = mbs & 0xffff, bh = (mbs >> 16) & 0xffff;
    float gap = lh * 0.4f, y = 0;
    for (int i = 0; i < nitems && !d->bad; i++) {
        Item *it = &items[i];
        float h = layout_item(d, it, width, lh, ind, bw, bh);
        if (ph > 0) {
            float top = (float)((int)(y / ph)) * ph;
            if (y > top && y + h > top + ph && h <= ph) y = top + ph;
            for (int k = 0; k < it->nln; k++) {     /* a taller item breaks between its lines */
                float ly = y + it->ty + it->ln[k].y, end = (float)((int)(ly / ph) + 1) * ph;
                if (ly + it->ln[k].h <= end || it->ln[k].h > ph) continue;
                for (int m = k; m < it->nln; m++) it->ln[m].y += end - ly;
                h += end - ly;
            }
        }
        it->l = 0; it->r = width; it->t = y; it->b = y + h;
        y += h + gap;
    }
    if (d->bad) { lay_valid = 0; return 0; }
    lay_total = nitems ? y : 0;
    lay_valid = 1; lay_w = width; lay_ph = ph;
    return 1;
}
static int ensure_layout(DC *d, int width, int ph)
{
    ensure_items();
    if (lay_valid && (width <= 0 || (width == lay_w && ph == lay_ph))) return 1;
    if (width <= 0) { width = lay_w; ph = lay_ph; }
    if (width <= 0) return 0;
    return layout(d, width, ph);
}

/* ---- drawing ---- */
static void draw_item(DC *d, Item *it, int highlighted)
{
    JNIEnv *env = d->e;
    float W = it->r - it->l, H = it->b - it->t;
    jvalue a[7];
    if (it->kind == K_BAR) return;
    if (it->kind == K_TIP || highlighted) {
        a[0].f = 0; a[1].f = 0; a[2].f = W; a[3].f = H; a[4].i = highlighted ? 10 : 6;
        (*env)->CallVoidMethodA(env, d->o, m_fr, a);
        if (!dc_check(d)) return;
    }
    int heading = is_heading(it), mode = heading_mode(it);
    for (int k = 0; k < it->nln && !d->bad; k++) {
        Line *l = &it->ln[k];
        float y = it->ty + l->y;
        if (it->kind == K_HEAD && l->nseg) {
            Seg *f = &it->sg[l->seg0], *z = &it->sg[l->seg0 + l->nseg - 1];
            jbyteArray b = jbytes(env, it->txt + f->s, z->e - f->s);
            a[0].f = it->tx; a[1].f = y; a[2].f = it->tx + it->aw; a[3].f = y + l->h;
            a[4].l = b; a[5].i = mode; a[6].i = 1;
            (*env)->CallVoidMethodA(env, d->o, m_rh, a);
            (*env)->DeleteLocalRef(env, b);
            dc_check(d);
            continue;
        }
        for (int s = l->seg0; s < l->seg0 + l->nseg && !d->bad; ) {
            Seg *g = &it->sg[s];
            if (g->st & ST_COLOUR) {
                a[0].f = it->tx + g->x; a[1].f = y;
                a[2].c = (jchar)(0xE000 + ((unsigned char)it->txt[g->s + 2] - 0x80));
                a[3].i = 0; a[4].z = JNI_TRUE;
                (*env)->CallFloatMethodA(env, d->o, m_lc, a);
                dc_check(d);
                s++;
                continue;
            }
            int m = s;      /* join following words of the same style, one space apart */
            while (m + 1 < l->seg0 + l->nseg && it->sg[m + 1].st == g->st
                   && it->sg[m + 1].s == it->sg[m].e + 1 && it->txt[it->sg[m].e] == ' ') m++;
            jbyteArray b = jbytes(env, it->txt + g->s, it->sg[m].e - g->s);
            a[0].f = it->tx + g->x; a[1].f = y; a[2].l = b;
            a[3].z = heading ? JNI_TRUE : JNI_FALSE; a[4].i = g->st & 0x4f; a[5].i = mode;
            (*env)->CallVoidMethodA(env, d->o, m_rt, a);
            (*env)->DeleteLocalRef(env, b);
            dc_check(d);
            s = m + 1;
        }
    }
    if (it->menu != NOMENU && !d->bad) {
        int mbs = menu_button_size(d), bw = mbs & 0xffff, bh = (mbs >> 16) & 0xffff;
        a[0].f = W - bw; a[1].f = 0; a[2].f = W; a[3].f = bh;
        a[4].z = JNI_TRUE; a[5].z = it->menu != -3 ? JNI_TRUE : JNI_FALSE;
        (*env)->CallVoidMethodA(env, d->o, m_dmb, a);
        dc_check(d);
    }
}

/* ---- positions: main (item) << 48 | part << 32 | byte offset ---- */
#define POS(m, o) (((jlong)(m) & 0xFFFF) << 48 | ((jlong)(o) & 0xFFFFFFFFLL))
static int pos_item(jlong p) { return (short)(p >> 48 & 0xFFFF); }
static int pos_off(jlong p) { return (int)(p & 0xFFFFFFFF); }
static int clamp_off(Item *it, int o)
{
    if (o < 0) return 0;
    if (o > it->len) return it->len;
    while (o > 0 && o < it->len && ((unsigned char)it->txt[o] & 0xC0) == 0x80) o--;
    return o;
}
static float x_at(DC *d, Item *it, Line *l, int o)
{
    if (!l->nseg) return 0;
    Seg *first = &it->sg[l->seg0];
    if (o <= first->s) return first->x;
    for (int s = l->seg0; s < l->seg0 + l->nseg; s++) {
        Seg *g = &it->sg[s];
        if (o <= g->s) return g->x;
        if (o < g->e) {
            if (g->st & ST_COLOUR) return g->x;
            return g->x + dc_width(d, it->txt + g->s, o - g->s, is_heading(it), g->st, heading_mode(it));
        }
    }
    Seg *z = &it->sg[l->seg0 + l->nseg - 1];
    return z->x + z->w;
}
static int off_at_x(DC *d, Item *it, Line *l, float x)
{
    if (!l->nseg) return l->s;
    for (int s = l->seg0; s < l->seg0 + l->nseg; s++) {
        Seg *g = &it->sg[s];
        if (x < g->x) {
            if (s == l->seg0) return g->s;
            Seg *p = g - 1;
            return x - (p->x + p->w) < g->x - x ? p->e : g->s;
        }
        if (x <= g->x + g->w) {
            if (g->st & ST_COLOUR) return x < g->x + g->w / 2 ? g->s : g->e;
            int best = g->s;
            float bd = x - g->x;
            for (int o = utf8_next(it->txt, g->s, g->e); o <= g->e && !d->bad; o = utf8_next(it->txt, o, g->e)) {
                float w = dc_width(d, it->txt + g->s, o - g->s, is_heading(it), g->st, heading_mode(it));
                float dd = x - g->x - w;
                if (dd < 0) dd = -dd;
                if (dd < bd) { bd = dd; best = o; }
                if (o == g->e) break;
            }
            return best;
        }
    }
    return it->sg[l->seg0 + l->nseg - 1].e;
}
static int is_word(Item *it, int o)
{
    if (o < 0 || o >= it->len || (it->st[o] & ST_COLOUR)) return 0;
    unsigned char c = it->txt[o];
    return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '\'' || c >= 0x80;
}
static int cmp_pos(jlong a, jlong b)
{
    int ma = pos_item(a), mb = pos_item(b), pa = (short)(a >> 32 & 0xFFFF), pb = (short)(b >> 32 & 0xFFFF);
    if (ma != mb) return ma < mb ? -1 : 1;
    if (pa != pb) return pa < pb ? -1 : 1;
    return pos_off(a) < pos_off(b) ? -1 : pos_off(a) > pos_off(b);
}

/* ---- the JNI methods ---- */
#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_zensanex_android_Univ_##name

static void plain_of(Item *it, int from, int to, int crlf, Buf *b)
{
    for (int i = from; i < to; i++) {
        if (it->st[i] & ST_COLOUR) { i += 2 + (i + 3 < to && it->txt[i + 3] == ' '); continue; }
        if (it->txt[i] == '\n' && crlf) bput(b, "\r\n", 2);
        else bput(b, it->txt + i, 1);
    }
}
JNI(jstring, plainText)(JNIEnv *env, jclass cls, jint type, jboolean fmt)
{
    ensure_items();
    Buf b = {0};
    if (type >= 0 && type < nitems) plain_of(&items[type], 0, items[type].len, fmt, &b);
    else for (int i = 0; i < nitems; i++) {
        if (items[i].kind == K_BAR) continue;
        if (b.n) bputs(&b, fmt ? "\r\n\r\n" : "\n\n");
        plain_of(&items[i], 0, items[i].len, fmt, &b);
    }
    jstring s = univ_jstr(env, bfinish(&b));
    free(b.p);
    return s;
}

static int tip_tappable(int n);
static void html_text(Item *it, Buf *b)
{
    static const char *dots[] = { "#cc0000", "#ffffff", "#00cc00", "#cc00cc", "#ffaacc", "#000000" };
    int cur = -1;
    char close[64] = "";
    for (int i = 0; i <= it->len; i++) {
        int st = i < it->len ? it->st[i] : -1;
        if (st != cur) {
            bputs(b, close);
            close[0] = 0;
            cur = st;
            if (st >= 0 && !(st & ST_COLOUR)) {
                char open[96] = "";
                const char *o[3] = { 0 }, *c[3] = { 0 };
                if (st & 0x40) {
                    o[0] = st & 2 ? "<b class=\"boldrubric\">" : "<span class=\"rubric\">";
                    c[0] = st & 2 ? "</b>" : "</span>";
                } else if (st & 2) { o[0] = "<b>"; c[0] = "</b>"; }
                if ((st & 12) == 12) { o[1] = "<sup class=\"versenumber\">"; c[1] = "</sup>"; }
                if (st & 1) { o[2] = "<i>"; c[2] = "</i>"; }
                for (int k = 0; k < 3; k++) if (o[k]) strcat(open, o[k]);
                for (int k = 2; k >= 0; k--) if (c[k]) strcat(close, c[k]);
                bputs(b, open);
            }
        }
        if (i == it->len) break;
        char ch = it->txt[i];
        if (st & ST_COLOUR) {
            int k = (unsigned char)it->txt[i + 2] - 0x80;
            bprintf(b, "<span class=\"coloured\" style=\"color:%s\">%s</span>", dots[k], k == 1 ? "&#9675;" : "&#9679;");
            i += 2;
        }
        else if (ch == '\n') bputs(b, "<br/>");
        else if (ch == '&') bputs(b, "&amp;");
        else if (ch == '<') bputs(b, "&lt;");
        else if (ch == '>') bputs(b, "&gt;");
        else bput(b, &ch, 1);
    }
}
JNI(jstring, text)(JNIEnv *env, jclass cls)
{
    ensure_items();
    Buf b = {0};
    for (int i = 0; i < nitems; i++) {
        Item *it = &items[i];
        const char *open = "<p>", *close = "</p>";
        switch (it->kind) {
        case K_BAR: bputs(&b, "<hr class=\"book\"/>\r\n"); continue;
        case K_HEAD: open = "<h1 style=\"text-align:center\">"; close = "</h1>"; break;
        case K_DATE: open = "<p class=\"rubric\" style=\"text-align:center\"><i>"; close = "</i></p>"; break;
        case K_SUB: open = "<h3>"; close = "</h3>"; break;
        case K_VERSE: open = "<p class=\"verse\">"; break;
        case K_SMALL: open = "<p class=\"smallprint\">"; break;
        case K_TIP: open = NULL; close = "</div>"; break;
        }
        if (open) bputs(&b, open);
        else {
            bprintf(&b, "<div class=\"tip\" data-tip=\"%d\" style=\"background-color:#ffff80;color:#000;padding:0.5em\"", it->tip);
            if (tip_tappable(it->tip)) bprintf(&b, " role=\"button\" onclick=\"Host.openTip(%d)\"", it->tip);
            bputs(&b, ">");
        }
        html_text(it, &b);
        if (it->menu != NOMENU)
            bprintf(&b, " <span class=\"menubutton\" role=\"button\" aria-label=\"Options\" data-menu=\"%d\""
                        " onclick=\"zMenu(%d,this)\">&#9660;</span>", it->menu, it->menu);
        bputs(&b, close);
        bputs(&b, "\r\n");
    }
    jstring s = univ_jstr(env, bfinish(&b));
    free(b.p);
    return s;
}

JNI(jintArray, typeNumbersOfAllItems)(JNIEnv *env, jclass cls, jint parent)
{
    ensure_items();
    if (parent != -1) return (*env)->NewIntArray(env, 0);   /* no containers */
    int *t = malloc((nitems + 1) * sizeof(int));
    for (int i = 0; i < nitems; i++) t[i] = items[i].type;
    jintArray a = univ_jints(env, t, nitems);
    free(t);
    return a;
}
static jfloatArray floats(JNIEnv *env, const float *v, int n)
{
    jfloatArray a = (*env)->NewFloatArray(env, n);
    if (a && n) (*env)->SetFloatArrayRegion(env, a, 0, n, v);
    return a;
}
JNI(jfloatArray, getHeightsInParent)(JNIEnv *env, jclass cls, jint parent)
{
    float zero = 0;
    return floats(env, &zero, 1);
}
JNI(jfloatArray, measureInWidth)(JNIEnv *env, jclass cls, jobject udc, jint width, jint ph)
{
    DC d;
    if (!dc_open(&d, env, udc) || !layout(&d, width, ph)) return NULL;
    float *f = malloc((4 * nitems + 1) * sizeof(float));
    for (int i = 0; i < nitems; i++) {
        f[4 * i] = items[i].l; f[4 * i + 1] = items[i].t; f[4 * i + 2] = items[i].r; f[4 * i + 3] = items[i].b;
    }
    f[4 * nitems] = lay_total;
    jfloatArray a = floats(env, f, 4 * nitems + 1);
    free(f);
    return a;
}
JNI(void, drawItemInWidth)(JNIEnv *env, jclass cls, jint item, jint sub, jobject udc, jint width, jint ph, jboolean hl)
{
    DC d;
    if (!dc_open(&d, env, udc) || !ensure_layout(&d, width, ph)) return;
    if (item < 0 || item >= nitems) return;
    if (hl) highlight = item;
    else if (highlight == item) highlight = -1;
    draw_item(&d, &items[item], hl);
}
JNI(void, relayout)(JNIEnv *env, jclass cls) { lay_valid = 0; }
JNI(jfloatArray, topAndBottomOfHighlight)(JNIEnv *env, jclass cls, jobject udc, jint width, jint ph)
{
    DC d;
    if (!dc_open(&d, env, udc)) return NULL;
    ensure_items();
    if (!lay_valid && !ensure_layout(&d, lay_w > 0 ? lay_w : width, ph)) return NULL;
    if (highlight < 0 || highlight >= nitems) return NULL;
    float v[2] = { items[highlight].t, items[highlight].b };
    return floats(env, v, 2);
}

/* menus */
JNI(jint, which)(JNIEnv *env, jclass cls, jint item)
{
    ensure_items();
    if (item < 0 || item >= nitems) return NOMENU;
    if (items[item].menu != NOMENU) return items[item].menu;
    return items[item].tip >= 0 ? -1 : NOMENU;
}
JNI(jobjectArray, menuEntries)(JNIEnv *env, jclass cls, jint w)
{
    Rec *r = menu_rec(w);
    int n = menu_count(r);
    static const char *none[1] = { "" };
    return univ_jstrings(env, n ? (const char *const *)r->f + 3 : none, n);
}
JNI(jobjectArray, menuEntry2)(JNIEnv *env, jclass cls, jint w)
{
    Rec *r = menu_rec(w);
    int n = menu_count(r);
    char **v = malloc((n + 1) * sizeof(char *));
    for (int i = 0; i < n; i++) {
        Buf b = {0};
        bprintf(&b, "%s*%s", fld(r, 2), fld(r, 3 + i));
        v[i] = b.p;
    }
    jobjectArray a = univ_jstrings(env, (const char *const *)v, n);
    for (int i = 0; i < n; i++) free(v[i]);
    free(v);
    return a;
}
JNI(jintArray, menuItems)(JNIEnv *env, jclass cls, jint w)
{
    int n = menu_count(menu_rec(w));
    if (!n) return NULL;
    int *v = malloc(2 * n * sizeof(int));
    for (int i = 0; i < n; i++) { v[2 * i] = 0; v[2 * i + 1] = i; }
    jintArray a = univ_jints(env, v, 2 * n);
    free(v);
    return a;
}
JNI(jintArray, getMenuCount)(JNIEnv *env, jclass cls, jint w)
{
    int v[2] = { menu_count(menu_rec(w)), 0 };
    return univ_jints(env, v, 2);
}
JNI(jintArray, getMenuSelection)(JNIEnv *env, jclass cls, jint w)
{
    int v[2] = { menu_sel(w), -1 };
    return univ_jints(env, v, 2);
}
/* n is the option, or the menu row's id 1000 * group + option */
JNI(void, setMenuSelection)(JNIEnv *env, jclass cls, jint w, jint n)
{
    int *p = sel_slot(w), count = menu_count(menu_rec(w));
    if (n >= 1000) n %= 1000;
    if (!p || n < 0 || (count && n >= count)) return;
    *p = n;
    univ_page_invalidate();
}
JNI(jstring, menuTitle)(JNIEnv *env, jclass cls, jint w, jint row)
{
    Rec *r = menu_rec(w);
    const char *t = r ? fld(r, 2) : "";
    return univ_jstr(env, t + (*t == '>'));
}
/* a title starting with '>' marks a menu not shown: a tap advances its choice in place */
JNI(jboolean, shouldShowMenu)(JNIEnv *env, jclass cls, jint w)
{
    Rec *r = menu_rec(w);
    return menu_count(r) > 0 && fld(r, 2)[0] != '>';
}
JNI(void, advanceMenu)(JNIEnv *env, jclass cls, jint w)
{
    int *p = sel_slot(w), n = menu_count(menu_rec(w));
    if (!p || !n) return;
    *p = (*p + 1) % n;
    univ_page_invalidate();
}

/* tips */
static Rec *tip_rec(int n)
{
    load_tables();
    for (int i = 0; i < T_tip.n; i++) if (atoi(fld(&T_tip.r[i], 1)) == n) return &T_tip.r[i];
    return NULL;
}
static Added *added_tip(int n)
{
    for (int i = 0; i < nadded; i++) if (added[i].n == n) return &added[i];
    return NULL;
}
JNI(jint, whichTip)(JNIEnv *env, jclass cls, jint item)
{
    ensure_items();
    return item >= 0 && item < nitems ? items[item].tip : -1;
}
static int tip_tappable(int n)
{
    Rec *r;
    return n == PODCAST_TIP || added_tip(n) != NULL || ((r = tip_rec(n)) && atoi(fld(r, 2)) != 0);
}
JNI(jboolean, isTipTappable)(JNIEnv *env, jclass cls, jint n) { return tip_tappable(n); }
JNI(void, addTip)(JNIEnv *env, jclass cls, jint n, jstring head, jstring body)
{
    Added *a = added_tip(n);
    if (!a) {
        if (nadded == 8) return;
        a = &added[nadded++];
        a->n = n;
    } else { free(a->head); free(a->body); }
    a->head = univ_cstr(env, head);
    a->body = univ_cstr(env, body);
    if (!a->head) a->head = strdup("");
    if (!a->body) a->body = strdup("");
    univ_page_invalidate();
}
JNI(jstring, getTipHeading)(JNIEnv *env, jclass cls, jint n)
{
    Added *a = added_tip(n);
    Rec *r = a ? NULL : tip_rec(n);
    return univ_jstr(env, a ? a->head : r ? fld(r, 5) : "");
}
JNI(jstring, getTipBody)(JNIEnv *env, jclass cls, jint n)
{
    Added *a = added_tip(n);
    Rec *r = a ? NULL : tip_rec(n);
    return univ_jstr(env, a ? a->body : r ? fld(r, 6) : "");
}
JNI(void, tipHasBeenShown)(JNIEnv *env, jclass cls, jint n)
{
    Added *a = added_tip(n);
    if (a) {
        free(a->head); free(a->body);
        *a = added[--nadded];
    }
    if (n >= 0 && n < 64) tips_shown |= 1ULL << n;
    univ_page_invalidate();
}

/* selection */
JNI(jlong, position64ClosestToPoint)(JNIEnv *env, jclass cls, jobject udc, jfloat x, jfloat y)
{
    DC d;
    if (!dc_open(&d, env, udc) || !ensure_layout(&d, 0, 0) || !nitems) return 0;
    int i = 0;
    while (i + 1 < nitems && y >= items[i + 1].t) i++;
    Item *it = &items[i];
    if (!it->nln) return POS(i, 0);
    float ly = y - it->t - it->ty;
    int k = 0;
    while (k + 1 < it->nln && ly >= it->ln[k + 1].y) k++;
    return POS(i, off_at_x(&d, it, &it->ln[k], x - it->l - it->tx));
}
static jlongArray longs2(JNIEnv *env, jlong a, jlong b)
{
    jlong v[2] = { a, b };
    jlongArray r = (*env)->NewLongArray(env, 2);
    if (r) (*env)->SetLongArrayRegion(env, r, 0, 2, v);
    return r;
}
JNI(jlongArray, expandedRangeFromPosition)(JNIEnv *env, jclass cls, jobject udc, jlong pos, jboolean outward)
{
    ensure_items();
    int i = pos_item(pos);
    if (i < 0 || i >= nitems || !items[i].len) return longs2(env, pos, pos);
    Item *it = &items[i];
    if (outward) return longs2(env, POS(i, 0), POS(i, it->len));
    int o = clamp_off(it, pos_off(pos));
    if (!is_word(it, o)) {
        if (is_word(it, o - 1)) o--;
        else {
            int f = o;
            while (f < it->len && !is_word(it, f)) f++;
            if (f < it->len) o = f;
            else { while (o > 0 && !is_word(it, o)) o--; if (!is_word(it, o)) return longs2(env, pos, pos); }
        }
    }
    int s = o, e = o;
    while (s > 0 && is_word(it, s - 1)) s--;
    while (e < it->len && is_word(it, e)) e++;
    return longs2(env, POS(i, s), POS(i, e));
}
JNI(jlongArray, expandedRangeFromRange)(JNIEnv *env, jclass cls, jobject udc, jlong s, jlong e)
{
    ensure_items();
    int a = pos_item(s), b = pos_item(e);
    if (cmp_pos(s, e) >= 0 || a < 0 || b >= nitems) return longs2(env, s, e);
    Item *ia = &items[a], *ib = &items[b];
    int so = clamp_off(ia, pos_off(s)), eo = clamp_off(ib, pos_off(e));
    while (so > 0 && is_word(ia, so) && is_word(ia, so - 1)) so--;
    while (eo < ib->len && eo > 0 && is_word(ib, eo - 1) && is_word(ib, eo)) eo++;
    return longs2(env, POS(a, so), POS(b, eo));
}
JNI(jintArray, selectionRectangles)(JNIEnv *env, jclass cls, jobject udc, jlong s, jlong e)
{
    DC d;
    int n = 0, cap = 4, *v = malloc(cap * sizeof(int));
    if (dc_open(&d, env, udc) && ensure_layout(&d, 0, 0) && cmp_pos(s, e) < 0) {
        int a = pos_item(s), b = pos_item(e);
        for (int i = a < 0 ? 0 : a; i <= b && i < nitems && !d.bad; i++) {
            Item *it = &items[i];
            int from = i == a ? clamp_off(it, pos_off(s)) : 0, to = i == b ? clamp_off(it, pos_off(e)) : it->len;
            for (int k = 0; k < it->nln; k++) {
                Line *l = &it->ln[k];
                int f = from > l->s ? from : l->s, t = to < l->e ? to : l->e;
                if (f >= t) continue;
                float x1 = x_at(&d, it, l, f), x2 = x_at(&d, it, l, t);
                if (n + 4 > cap) { cap = cap * 2 + 16; v = realloc(v, cap * sizeof(int)); }
                v[n++] = (int)(it->l + it->tx + x1);
                v[n++] = (int)(it->t + it->ty + l->y);
                v[n++] = (int)(it->l + it->tx + x2 + 0.999f);
                v[n++] = (int)(it->t + it->ty + l->y + l->h + 0.999f);
            }
        }
    }
    jintArray r = univ_jints(env, v, n);
    free(v);
    return r;
}
JNI(jstring, plainTextInRange)(JNIEnv *env, jclass cls, jlong s, jlong e)
{
    ensure_items();
    Buf b = {0};
    if (cmp_pos(s, e) < 0) {
        int a = pos_item(s), z = pos_item(e);
        for (int i = a < 0 ? 0 : a; i <= z && i < nitems; i++) {
            Item *it = &items[i];
            if (it->kind == K_BAR) continue;
            if (b.n) bputs(&b, "\n");
            plain_of(it, i == a ? clamp_off(it, pos_off(s)) : 0, i == z ? clamp_off(it, pos_off(e)) : it->len, 0, &b);
        }
    }
    jstring r = univ_jstr(env, bfinish(&b));
    free(b.p);
    return r;
}

/* ---- the choices' blobs ---- */
JNI(jbyteArray, getUserSelectionsByteArray)(JNIEnv *env, jclass cls)
{
    Buf b = {0};
    bputs(&b, "tips");
    for (int i = 0; i < 64; i++) if (tips_shown >> i & 1) bprintf(&b, " %d", i);
    bputs(&b, "\n");
    for (int i = 1; i < NSEL; i++) if (sel_neg[i]) bprintf(&b, "menu %d %d\n", -i, sel_neg[i]);
    jbyteArray a = jbytes(env, b.p, b.n);
    free(b.p);
    return a;
}
JNI(void, setUserSelectionsByteArray)(JNIEnv *env, jclass cls, jbyteArray bytes)
{
    if (!bytes) return;
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *s = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)s);
    s[n] = 0;
    tips_shown = 0;
    memset(sel_neg, 0, sizeof sel_neg);
    for (char *line = strtok(s, "\n"); line; line = strtok(NULL, "\n")) {
        int id, v;
        if (!strncmp(line, "tips", 4)) {
            char *p = line + 4, *end;
            for (long t; (t = strtol(p, &end, 10)), end != p; p = end)
                if (t >= 0 && t < 64) tips_shown |= 1ULL << t;
        } else if (sscanf(line, "menu %d %d", &id, &v) == 2 && id < 0 && id > -NSEL) sel_neg[-id] = v;
    }
    free(s);
    univ_page_invalidate();
}
JNI(jintArray, getSelectableContentArray)(JNIEnv *env, jclass cls) { return univ_jints(env, sel_pos, NSEL); }
JNI(void, setSelectableContentArray)(JNIEnv *env, jclass cls, jintArray ints)
{
    if (!ints) return;
    jsize n = (*env)->GetArrayLength(env, ints);
    if (n > NSEL) n = NSEL;
    memset(sel_pos, 0, sizeof sel_pos);
    (*env)->GetIntArrayRegion(env, ints, 0, n, sel_pos);
    univ_page_invalidate();
}
