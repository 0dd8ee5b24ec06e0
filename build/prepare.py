#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources); see ../shared/BUILD.md for why each part is here.

1. Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes.jar and libs/*.jar go into
   target/classes (the compile and test class path), with SmartRefreshLayout's android.support names rewritten to AndroidX.
2. Rewrites the AARs' res for Debian's aapt (aapt1) and links them with src/main/res, src/main/assets and the manifest
   against the framework of /usr/share/android-framework-res, generating R for the app's packages and every AAR's package.
3. Links the sources of the build into target/src: src/main/java without the files that build/excluded-sources.txt lists,
   the library stand-ins in stubs/ (every folder but server/ and device/), and the generated R classes.
4. Writes com/android/tools/test_config.properties for Robolectric.
"""
import os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(BASE, "target")
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGES = ["com.chat.base", "com.chat.uikit", "com.chat.login", "cn.telrenix.im.livekit",
                "cn.telrenix.im.crystalgift", "cn.telrenix.im.file", "com.chat.video"]
TEST_SIDE_STUBS = {"server", "device"}
# The first commit holds androidx/recyclerview/R.java; a generated one would clash with it.
OWN_R = {"androidx.recyclerview"}
SUPPORT_TO_ANDROIDX = [
    (b"android/support/v4/view/ViewPager", b"androidx/viewpager/widget/ViewPager"),
    (b"android/support/v4/view/", b"androidx/core/view/"),
    (b"android/support/v4/widget/", b"androidx/core/widget/"),
    (b"android/support/v4/content/", b"androidx/core/content/"),
    (b"android/support/annotation/", b"androidx/annotation/"),
    (b"android/support/v7/widget/RecyclerView", b"androidx/recyclerview/widget/RecyclerView"),
    (b"android/support/design/widget/CoordinatorLayout", b"androidx/coordinatorlayout/widget/CoordinatorLayout"),
    (b"android/support/design/widget/AppBarLayout", b"com/google/android/material/appbar/AppBarLayout"),
]


def aar_dirs():
    out = []
    src = os.path.join(TARGET, "aars")
    for name in sorted(os.listdir(src)) if os.path.isdir(src) else []:
        if not name.endswith(".aar"):
            continue
        dest = os.path.join(TARGET, "aar", name[:-4])
        if not os.path.isdir(dest):
            with zipfile.ZipFile(os.path.join(src, name)) as z:
                z.extractall(dest)
        out.append(dest)
    return out


def rewrite_class(data):
    """Rewrites the UTF8 entries of a class file's constant pool; the rest of the file is left as it is."""
    count = int.from_bytes(data[8:10], "big")
    out, i, idx = bytearray(data[:10]), 10, 1
    while idx < count:
        tag = data[i]
        if tag == 1:
            n = int.from_bytes(data[i + 1:i + 3], "big")
            s = data[i + 3:i + 3 + n]
            for a, b in SUPPORT_TO_ANDROIDX:
                s = s.replace(a, b)
            out += bytes([1]) + len(s).to_bytes(2, "big") + s
            i += 3 + n
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5,
                    19: 3, 20: 3}[tag]
            out += data[i:i + size]
            i += size
            if tag in (5, 6):
                idx += 1
        idx += 1
    out += data[i:]
    return bytes(out)


def unpack_classes(dirs):
    classes = os.path.join(TARGET, "classes")
    stamp = os.path.join(classes, ".aar-classes")
    if os.path.exists(stamp):
        return
    os.makedirs(classes, exist_ok=True)
    for d in dirs:
        jars = [os.path.join(d, "classes.jar")]
        libs = os.path.join(d, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        rewrite = "refresh-layout" in os.path.basename(d)
        for jar in jars:
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for info in z.infolist():
                    if info.is_dir() or info.filename == "META-INF/MANIFEST.MF":
                        continue
                    data = z.read(info)
                    if rewrite and info.filename.endswith(".class"):
                        data = rewrite_class(data)
                    path = os.path.join(classes, info.filename)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, "wb") as f:
                        f.write(data)
    open(stamp, "w").close()


def inline_macros(res_dirs):
    macros = {}
    for d in res_dirs:
        for root, _, files in os.walk(d):
            for f in files:
                if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                    text = open(os.path.join(root, f), encoding="utf-8").read()
                    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                        macros[m.group(1)] = m.group(2).strip()
    return macros


def rewrite_res(src, dest, macros, lstar):
    for root, _, files in os.walk(src):
        folder = os.path.basename(root)
        m = re.search(r"-v(\d+)(-|$)", folder)
        if m and int(m.group(1)) > 29:
            continue
        rel = os.path.relpath(root, src)
        for f in files:
            path = os.path.join(root, f)
            out = os.path.join(dest, rel, f)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not f.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r"@macro/([\w.]+)", lambda x: macros.get(x.group(1), x.group(0)), text)
            text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
            if folder.startswith("values"):
                text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
                text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
                if "<declare-styleable" in text:
                    text = re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>',
                                  lambda a: re.sub(r'\s+format="[^"]*"', "", a.group(0)), text)
                    if 'name="android:lStar"' in text:
                        text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')
                        if not lstar[0]:
                            text = text.replace("</resources>", '<attr name="android_lStar" format="float"/></resources>', 1)
                            lstar[0] = True
            else:
                text = re.sub(r'"@id/', '"@+id/', text)
            with open(out, "w", encoding="utf-8") as fo:
                fo.write(text)


def manifest_package(path):
    text = open(path, encoding="utf-8").read()
    return re.search(r'package="([^"]+)"', text).group(1)


def link_resources(dirs):
    res_root = os.path.join(TARGET, "aar-res")
    lib_res, packages = [], list(APP_PACKAGES)
    stamp = os.path.join(res_root, ".done")
    res_dirs = [os.path.join(d, "res") for d in dirs if os.path.isdir(os.path.join(d, "res"))]
    if not os.path.exists(stamp):
        shutil.rmtree(res_root, ignore_errors=True)
        macros, lstar = inline_macros(res_dirs), [False]
        for d in res_dirs:
            rewrite_res(d, os.path.join(res_root, os.path.basename(os.path.dirname(d))), macros, lstar)
        os.makedirs(res_root, exist_ok=True)
        open(stamp, "w").close()
    for d in dirs:
        if os.path.isdir(os.path.join(res_root, os.path.basename(d))):
            lib_res.append(os.path.join(res_root, os.path.basename(d)))
        mf = os.path.join(d, "AndroidManifest.xml")
        if os.path.exists(mf):
            pkg = manifest_package(mf)
            if pkg not in OWN_R and pkg not in packages:
                packages.append(pkg)
    gen = os.path.join(TARGET, "gen-r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    # The framework here is API 29, whose aapt knows no foregroundServiceType values of later levels: aapt links a
    # copy without them, while Robolectric reads the manifest itself.
    manifest = os.path.join(TARGET, "AndroidManifest.xml")
    with open(manifest, "w", encoding="utf-8") as f:
        f.write(re.sub(r'\s+android:foregroundServiceType="[^"]*"', "", open(MANIFEST, encoding="utf-8").read()))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(TARGET, "resources.ap_"),
           "--extra-packages", ":".join(packages), "-S", os.path.join(BASE, "src/main/res")]
    for r in lib_res:
        cmd += ["-S", r]
    assets = os.path.join(BASE, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)
    return gen


def excluded():
    out = set()
    for line in open(os.path.join(BASE, "build/excluded-sources.txt"), encoding="utf-8"):
        line = line.split("#", 1)[0].strip()
        if line:
            out.add(line)
    return out


def link_sources(gen):
    farm = os.path.join(TARGET, "src")
    shutil.rmtree(farm, ignore_errors=True)
    skip = excluded()
    roots = [(os.path.join(BASE, "src/main/java"), True), (gen, False)]
    stubs = os.path.join(BASE, "stubs")
    if os.path.isdir(stubs):
        roots += [(os.path.join(stubs, s), False) for s in sorted(os.listdir(stubs))
                  if s not in TEST_SIDE_STUBS and os.path.isdir(os.path.join(stubs, s))]
    for root, listed in roots:
        for d, _, files in os.walk(root):
            for f in files:
                if not f.endswith((".java", ".kt")):
                    continue
                rel = os.path.relpath(os.path.join(d, f), root)
                if listed and ("src/main/java/" + rel in skip or any(
                        s.endswith("/") and ("src/main/java/" + rel).startswith(s) for s in skip)):
                    continue
                out = os.path.join(farm, rel)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                os.symlink(os.path.join(d, f), out)


def test_config():
    d = os.path.join(TARGET, "test-classes/com/android/tools")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_custom_package=%s\n" % manifest_package(MANIFEST))


def main():
    dirs = aar_dirs()
    unpack_classes(dirs)
    gen = link_resources(dirs)
    link_sources(gen)
    test_config()


if __name__ == "__main__":
    main()
