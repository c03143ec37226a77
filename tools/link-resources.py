#!/usr/bin/env python3
"""Build step run by Maven before compiling (see pom.xml).

1. Copies src/main/java into <target>/src-main and src/test/java into <target>/src-test, leaving out the
   files listed in the excludes file (those that don't compile yet; test files as test/<path>) and the
   committed androidx/recyclerview/R.java, which aapt writes anew.
2. Unpacks the AARs that Maven copied into <target>/aar-files, and their classes into <target>/classes
   (Maven puts no AAR on a class path; the output directory is on every one).
3. Copies each library's res/ into <target>/libres, rewritten where Debian's aapt (v1) rejects today's
   library resources, and links res/ with them into <target>/raltavik.ap_, writing the R classes into
   <target>/generated-r (the app's own committed R.java is kept, so its generated twin is dropped).
4. Writes com/android/tools/test_config.properties, which points Robolectric at that resource APK.
Usage: link-resources.py BASEDIR TARGET EXCLUDES_FILE LENIENT(true|false)
"""
import os, re, shutil, subprocess, sys, zipfile

base, target, excludes_file, lenient = sys.argv[1], sys.argv[2], sys.argv[3], sys.argv[4] == "true"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
aar_dir = os.path.join(target, "aar")

# 1. sources
excluded = {"androidx/recyclerview/R.java"}
if os.path.exists(excludes_file):
    excluded |= {l.strip() for l in open(excludes_file) if l.strip() and not l.startswith("#")}
for tree, out in (("src/main/java", "src-main"), ("src/test/java", "src-test")):
    prefix = "" if out == "src-main" else "test/"
    out_src = os.path.join(target, out)
    shutil.rmtree(out_src, ignore_errors=True)
    for root, _, files in os.walk(os.path.join(base, tree)):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), os.path.join(base, tree))
            if prefix + rel not in excluded:
                os.makedirs(os.path.join(out_src, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(root, f), os.path.join(out_src, rel))

# 2. classes: each AAR unpacked under <target>/aar, its classes (and libs/*.jar) into <target>/classes
classes = os.path.join(target, "classes")
os.makedirs(aar_dir, exist_ok=True)
for f in sorted(os.listdir(os.path.join(target, "aar-files"))):
    d = os.path.join(aar_dir, f[:-len(".aar")])
    if os.path.isdir(d):
        continue
    with zipfile.ZipFile(os.path.join(target, "aar-files", f)) as z:
        z.extractall(d + ".tmp")
    jars = [os.path.join(d + ".tmp", "classes.jar")]
    if os.path.isdir(os.path.join(d + ".tmp", "libs")):
        jars += [os.path.join(d + ".tmp", "libs", j) for j in os.listdir(os.path.join(d + ".tmp", "libs")) if j.endswith(".jar")]
    for j in jars:
        if os.path.exists(j):
            with zipfile.ZipFile(j) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/MANIFEST")])
    os.rename(d + ".tmp", d)
libs = sorted(d for d in os.listdir(aar_dir) if not d.endswith(".tmp"))

# 3. resources
def rewrite_values(text, macros):
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"\s*<macro\s+name=\"[^\"]+\"\s*>.*?</macro>", "", text, flags=re.S)
    text = re.sub(r"\s*<attr\s+name=\"android:lStar\"\s*/>", "", text)
    text = re.sub(r"<attr\s+format=\"[^\"]*\"\s+name=\"(android:[^\"]+)\"\s*/>", r'<attr name="\1"/>', text)
    text = re.sub(r"<attr\s+name=\"(android:[^\"]+)\"\s+format=\"[^\"]*\"\s*/>", r'<attr name="\1"/>', text)
    text = re.sub(r"(<dimen\s+name=\"[^\"]+\"\s*>)\s*(\d+(?:\.\d+)?)%\s*(</dimen>)",
                  lambda m: m.group(1) + str(float(m.group(2)) / 100) + "dp" + m.group(3), text)
    def dedupe(m):
        seen, lines = set(), []
        for a in re.findall(r"<attr\b[^>]*/>|<attr\b[^>]*>.*?</attr>", m.group(2), flags=re.S):
            name = re.search(r"name=\"([^\"]+)\"", a).group(1)
            if name not in seen:
                seen.add(name)
                lines.append(a)
        return m.group(1) + "\n".join(lines) + m.group(3)
    text = re.sub(r"(<declare-styleable\b[^>]*(?<!/)>)(.*?)(</declare-styleable>)", dedupe, text, flags=re.S)
    return text

def expand_macros(text, macros):
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    return text

libres = os.path.join(target, "libres")
packages = []
res_dirs = []
for d in libs:
    manifest = os.path.join(aar_dir, d, "AndroidManifest.xml")
    if os.path.exists(manifest):
        m = re.search(r"package=\"([^\"]+)\"", open(manifest, encoding="utf-8").read())
        if m and m.group(1) not in packages:
            packages.append(m.group(1))
    res = os.path.join(aar_dir, d, "res")
    if os.path.isdir(res) and os.listdir(res):
        res_dirs.append((d, res))
stamp = os.path.join(libres, ".done")
if not os.path.exists(stamp):
    shutil.rmtree(libres, ignore_errors=True)
    for d, res in res_dirs:
        macros = {}
        for root, _, files in os.walk(res):
            for f in files:
                if f.endswith(".xml"):
                    for n, v in re.findall(r"<macro\s+name=\"([^\"]+)\"\s*>(.*?)</macro>",
                                           open(os.path.join(root, f), encoding="utf-8").read(), flags=re.S):
                        macros[n] = v.strip()
        for folder in os.listdir(res):
            q = re.search(r"-v(\d+)(?:-|$)", folder)
            if q and int(q.group(1)) >= 30:
                continue
            for f in os.listdir(os.path.join(res, folder)):
                path = os.path.join(res, folder, f)
                dest = os.path.join(libres, d, folder, f)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                if not f.endswith(".xml"):
                    shutil.copy2(path, dest)
                    continue
                text = expand_macros(open(path, encoding="utf-8").read(), macros)
                if folder.startswith("values"):
                    text = rewrite_values(text, macros)
                else:
                    text = re.sub(r"\"@id/", "\"@+id/", text)
                open(dest, "w", encoding="utf-8").write(text)
    open(stamp, "w").close()

gen = os.path.join(target, "generated-r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(target, "raltavik.ap_")

def link(with_app):
    manifest = os.path.join(base, "AndroidManifest.xml")
    if not with_app or not os.path.exists(manifest):
        os.makedirs(os.path.join(target, "libs-manifest"), exist_ok=True)
        manifest = os.path.join(target, "libs-manifest", "AndroidManifest.xml")
        open(manifest, "w").write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="app.raltavik"/>')
    cmd = ["aapt", "package", "-f", "-m", "-M", manifest]
    if with_app and os.path.isdir(os.path.join(base, "res")):
        cmd += ["-S", os.path.join(base, "res")]
    for d, _ in res_dirs:
        if os.path.isdir(os.path.join(libres, d)):
            cmd += ["-S", os.path.join(libres, d)]
    cmd += ["--auto-add-overlay", "-I", FRAMEWORK, "-F", apk, "-J", gen,
            "--extra-packages", ":".join(p for p in packages if p != "app.raltavik"), "--non-constant-id"]
    return subprocess.run(cmd, capture_output=True, text=True)

r = link(True)
if r.returncode != 0:
    sys.stderr.write(r.stdout + r.stderr)
    if not lenient:
        sys.exit("aapt failed")
    r = link(False)
    if r.returncode != 0:
        sys.stderr.write(r.stderr)
        sys.exit("aapt failed on the libraries' resources")
shutil.rmtree(os.path.join(gen, "app"), ignore_errors=True)
# android:lStar (API 31) was dropped from ColorStateListItem, yet androidx.core reads its index: the app-namespace
# lStar, which the same color state lists may carry, takes its place.
for root, _, files in os.walk(gen):
    for f in files:
        path = os.path.join(root, f)
        text = open(path, encoding="utf-8").read()
        if "ColorStateListItem_lStar" in text and "ColorStateListItem_android_lStar" not in text:
            text = re.sub(r"(\n(\s*)public static int ColorStateListItem_lStar\s*=\s*(\d+);)",
                          r"\1\n\2public static int ColorStateListItem_android_lStar = \3;", text)
            open(path, "w", encoding="utf-8").write(text)

# 4. Robolectric's pointer to the resource APK
cfg = os.path.join(target, "test-config/com/android/tools")
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\nandroid_custom_package=app.raltavik\n" % apk)
