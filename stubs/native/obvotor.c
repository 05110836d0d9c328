/*
 * Stand-in for the native game library (libobvotor). It runs no game: it keeps what the app
 * hands it (disc, pad, look, screen size, pad map), reads the engine's ps2r.ini at start, opens
 * and closes a pretend menu on START, reports all of it through nativeStatus, and imports mods
 * in its own plain format: a mod is JSON text with the string fields "id" and "name".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <sys/stat.h>

#define START_BIT (1 << 6)

static int started, stopped, menu_open, pad_bits, screen_w, screen_h;
static float stick_x, stick_y, look_x, look_y;
static char disc[1024], aspect[64], mods[1024], pad_map[2048];

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* The whole file, NUL-terminated, or NULL when it cannot be read. */
static char *read_file(const char *path, long *length) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = malloc(n + 1);
    if (fread(buf, 1, n, f) != (size_t) n) n = 0;
    buf[n] = 0;
    fclose(f);
    if (length) *length = n;
    return buf;
}

static char *trim(char *s) {
    while (isspace((unsigned char) *s)) s++;
    char *end = s + strlen(s);
    while (end > s && isspace((unsigned char) end[-1])) *--end = 0;
    return s;
}

/* Removes `id` from the comma-separated mods list, then appends it when `on`. */
static void set_mod(const char *id, int on) {
    char kept[sizeof mods] = "", *save, *tok;
    for (tok = strtok_r(mods, ",", &save); tok; tok = strtok_r(NULL, ",", &save)) {
        if (strcmp(tok, id) == 0) continue;
        if (*kept) strcat(kept, ",");
        strcat(kept, tok);
    }
    if (on && strlen(kept) + strlen(id) + 2 < sizeof kept) {
        if (*kept) strcat(kept, ",");
        strcat(kept, id);
    }
    strcpy(mods, kept);
}

/* Reads video.aspect and the enabled mods from ps2r.ini; the last assignment of a key wins. */
static void read_ini(const char *files_dir) {
    char path[1200];
    snprintf(path, sizeof path, "%s/.obvotor/ps2r.ini", files_dir);
    char *text = read_file(path, NULL);
    if (!text) return;
    char *save, *line;
    for (line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char *semi = strchr(line, ';'), *eq;
        if (semi) *semi = 0;
        if (!(eq = strchr(line, '='))) continue;
        *eq = 0;
        char *key = trim(line), *value = trim(eq + 1);
        size_t n = strlen(key);
        if (strcmp(key, "video.aspect") == 0) snprintf(aspect, sizeof aspect, "%s", value);
        else if (strncmp(key, "mods.", 5) == 0 && n > 13 && strcmp(key + n - 8, ".enabled") == 0) {
            key[n - 8] = 0;
            set_mod(key + 5, strcasecmp(value, "on") == 0);
        }
    }
    free(text);
}

JNIEXPORT jboolean JNICALL
Java_com_obvotor_app_NativeBridge_nativeStart(JNIEnv *env, jclass cls, jstring iso, jstring files_dir) {
    char dir[1024];
    copy_jstring(env, iso, disc, sizeof disc);
    copy_jstring(env, files_dir, dir, sizeof dir);
    FILE *f = fopen(disc, "rb");
    started = f != NULL;
    if (f) fclose(f);
    stopped = menu_open = pad_bits = 0;
    stick_x = stick_y = look_x = look_y = 0;
    strcpy(aspect, "auto");
    mods[0] = 0;
    if (started) read_ini(dir);
    return started;
}

JNIEXPORT void JNICALL
Java_com_obvotor_app_NativeBridge_nativeSetPad(JNIEnv *env, jclass cls, jint bits, jfloat lx, jfloat ly) {
    if ((bits & START_BIT) && !(pad_bits & START_BIT)) menu_open = !menu_open;
    pad_bits = bits;
    stick_x = lx;
    stick_y = ly;
}

JNIEXPORT void JNICALL
Java_com_obvotor_app_NativeBridge_nativeSetPadMap(JNIEnv *env, jclass cls, jstring spec) {
    copy_jstring(env, spec, pad_map, sizeof pad_map);
}

JNIEXPORT void JNICALL
Java_com_obvotor_app_NativeBridge_nativeStop(JNIEnv *env, jclass cls) {
    if (started) stopped = 1;
    started = menu_open = 0;
}

JNIEXPORT void JNICALL
Java_com_obvotor_app_NativeBridge_nativeLook(JNIEnv *env, jclass cls, jfloat dx, jfloat dy) {
    look_x += dx;
    look_y += dy;
}

JNIEXPORT void JNICALL
Java_com_obvotor_app_NativeBridge_nativeSetScreen(JNIEnv *env, jclass cls, jint w, jint h) {
    screen_w = w;
    screen_h = h;
}

JNIEXPORT jboolean JNICALL
Java_com_obvotor_app_NativeBridge_nativeMenuOpen(JNIEnv *env, jclass cls) {
    return menu_open;
}

JNIEXPORT jstring JNICALL
Java_com_obvotor_app_NativeBridge_nativeStatus(JNIEnv *env, jclass cls) {
    char out[4096], map[sizeof pad_map];
    const char *name = strrchr(disc, '/');
    snprintf(map, sizeof map, "%s", pad_map);
    for (char *c = map; *c; c++) if (*c == '\n') *c = ',';
    snprintf(out, sizeof out,
             "disc=%s aspect=%s mods=%s pad=%d stick=%.2f,%.2f look=%.1f,%.1f screen=%dx%d menu=%s map=%s",
             started ? (name ? name + 1 : disc) : stopped ? "stopped" : "not started", aspect, mods,
             pad_bits, stick_x, stick_y, look_x, look_y, screen_w, screen_h,
             menu_open ? "open" : "closed", map);
    return (*env)->NewStringUTF(env, out);
}

/* ---- mods ---- */

/* Copies the JSON string value of "field" in `json` into `out`; 0 when there is none. */
static int string_field(const char *json, const char *field, char *out, size_t size) {
    char quoted[64];
    snprintf(quoted, sizeof quoted, "\"%s\"", field);
    for (const char *p = strstr(json, quoted); p; p = strstr(p + 1, quoted)) {
        const char *v = p + strlen(quoted);
        while (isspace((unsigned char) *v)) v++;
        if (*v++ != ':') continue;
        while (isspace((unsigned char) *v)) v++;
        if (*v++ != '"') continue;
        size_t n = 0;
        for (; *v && *v != '"' && n + 1 < size; v++) {
            if (*v == '\\' && v[1]) v++;
            out[n++] = *v;
        }
        out[n] = 0;
        return *v == '"';
    }
    return 0;
}

/* Reads a mod file: its text, id and name, or NULL when it is not a mod. */
static char *read_mod(JNIEnv *env, jstring artefact, char *id, char *name, long *length) {
    char path[1024];
    copy_jstring(env, artefact, path, sizeof path);
    char *text = read_file(path, length);
    if (!text) return NULL;
    const char *start = text;
    while (isspace((unsigned char) *start)) start++;
    if (*start != '{' || !string_field(text, "id", id, 256) || !string_field(text, "name", name, 256)
        || !*id || strchr(id, '/') || *id == '.') {
        free(text);
        return NULL;
    }
    return text;
}

JNIEXPORT jstring JNICALL
Java_com_obvotor_app_ModImporter_nativeModId(JNIEnv *env, jclass cls, jstring artefact) {
    char id[256], name[256], out[520] = "";
    char *text = read_mod(env, artefact, id, name, NULL);
    if (text) snprintf(out, sizeof out, "%s\n%s", id, name);
    free(text);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL
Java_com_obvotor_app_ModImporter_nativeDetect(JNIEnv *env, jclass cls, jstring artefact) {
    char id[256], name[256], out[520];
    char *text = read_mod(env, artefact, id, name, NULL);
    if (text) snprintf(out, sizeof out, "mod.json\n%s", name);
    else {
        char path[1024];
        struct stat st;
        copy_jstring(env, artefact, path, sizeof path);
        snprintf(out, sizeof out, "unknown\n%lld bytes", stat(path, &st) == 0 ? (long long) st.st_size : 0LL);
    }
    free(text);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL
Java_com_obvotor_app_ModImporter_nativeImport(JNIEnv *env, jclass cls, jstring artefact, jstring base_iso,
                                              jstring mods_dir) {
    char id[256], name[256], version[256], base[1024], dir[1024], path[1600], out[1200];
    long length = 0;
    copy_jstring(env, base_iso, base, sizeof base);
    copy_jstring(env, mods_dir, dir, sizeof dir);
    FILE *f = fopen(base, "rb");
    if (!f) return (*env)->NewStringUTF(env, "ERROR\nThe base disc cannot be read.");
    fclose(f);
    char *text = read_mod(env, artefact, id, name, &length);
    if (!text) return (*env)->NewStringUTF(env, "ERROR\nThe file is not a mod.");

    snprintf(path, sizeof path, "%s/%s", dir, id);
    mkdir(path, 0755);
    strcat(path, "/mod.json");
    struct stat st;
    int replaced = stat(path, &st) == 0;
    f = fopen(path, "wb");
    if (!f || fwrite(text, 1, length, f) != (size_t) length) {
        if (f) fclose(f);
        free(text);
        return (*env)->NewStringUTF(env, "ERROR\nThe mod could not be written.");
    }
    fclose(f);
    int has_version = string_field(text, "version", version, sizeof version);
    free(text);
    snprintf(out, sizeof out, "OK\n%s\n%s\n%d\n1\n%s", id, name, replaced,
             has_version ? "" : "The mod has no version.");
    return (*env)->NewStringUTF(env, out);
}
