#!/usr/bin/env python3
"""Runs before the Maven build: unpacks the Android libraries that tools/android/pom.xml fetched
(Maven puts no AAR on a class path) into one jar, and compiles the app's resources with Debian's
aapt into cards.baranka.R (plus the R of each library package) and the resource package that
Robolectric's binary mode reads. Outputs go to target/android and target/generated-sources/r."""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "target", "android")
DL = os.path.join(OUT, "dl")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def run(cmd, **kw):
    print("+", " ".join(cmd), flush=True)
    subprocess.run(cmd, check=True, **kw)


def fix_library_res(res):
    """The three plain text fixes that let aapt v1 read the AndroidX/Material resources."""
    for folder, _, files in os.walk(res):
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(folder, name)
            text = open(path, encoding="utf-8").read()
            new = text
            if os.path.basename(folder).startswith("values"):
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', new)
                new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', new)
            if os.path.basename(folder).startswith("layout"):
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def merge(jars, name):
    """Merges the jars into one; left as it is while its inputs are the same."""
    merged = os.path.join(OUT, name)
    stamp = merged + ".inputs"
    inputs = "\n".join(os.path.basename(j) for j in jars)
    if os.path.exists(merged) and os.path.exists(stamp) and open(stamp).read() == inputs:
        return
    seen = set()
    with zipfile.ZipFile(merged + ".tmp", "w", zipfile.ZIP_DEFLATED) as out:
        for jar in jars:
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry in seen or entry.endswith("/") or entry.upper().startswith("META-INF/MANIFEST"):
                        continue
                    seen.add(entry)
                    out.writestr(entry, z.read(entry))
    os.replace(merged + ".tmp", merged)
    open(stamp, "w").write(inputs)


def main():
    run(["mvn", "-q", "-f", os.path.join(ROOT, "tools", "android", "pom.xml"),
         "dependency:copy-dependencies", "-DoutputDirectory=" + DL])
    libres = os.path.join(OUT, "res")
    shutil.rmtree(libres, ignore_errors=True)
    jars, packages, resdirs = [], [], []
    for name in sorted(os.listdir(DL)):
        path = os.path.join(DL, name)
        if name.endswith(".jar"):
            jars.append(path)
            continue
        stem = name[:-4]
        with zipfile.ZipFile(path) as aar:
            names = aar.namelist()
            for entry in names:
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    target = os.path.join(OUT, "classes", stem + "-" + entry.replace("/", "_"))
                    os.makedirs(os.path.dirname(target), exist_ok=True)
                    with open(target, "wb") as f:
                        f.write(aar.read(entry))
                    jars.append(target)
            manifest = aar.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            if any(e.startswith("res/") and not e.endswith("/") for e in names):
                dest = os.path.join(libres, stem)
                for entry in names:
                    if entry.startswith("res/") and not entry.endswith("/"):
                        aar.extract(entry, dest)
                fix_library_res(os.path.join(dest, "res"))
                resdirs.append(os.path.join(dest, "res"))
                if package not in packages:
                    packages.append(package)
    test_only = ("monitor-", "espresso-idling-resource-")
    merge([j for j in jars if not os.path.basename(j).startswith(test_only)], "android-libs.jar")
    merge([j for j in jars if os.path.basename(j).startswith(test_only)], "android-test-libs.jar")
    gen = os.path.join(ROOT, "target", "generated-sources", "r")
    fresh = os.path.join(OUT, "r.tmp")
    shutil.rmtree(fresh, ignore_errors=True)
    os.makedirs(fresh)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for res in resdirs:
        cmd += ["-S", res]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "-J", fresh, "--extra-packages", ":".join(packages),
            "-F", os.path.join(OUT, "resources.ap_.tmp")]
    run(cmd)
    os.replace(os.path.join(OUT, "resources.ap_.tmp"), os.path.join(OUT, "resources.ap_"))
    # Only changed R files are replaced, so that a build reading them meanwhile sees whole files.
    for folder, _, files in os.walk(fresh):
        for name in files:
            src = os.path.join(folder, name)
            dst = os.path.join(gen, os.path.relpath(src, fresh))
            if not os.path.exists(dst) or open(dst, "rb").read() != open(src, "rb").read():
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                os.replace(src, dst)
    config = os.path.join(OUT, "test-config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(OUT, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src", "main", "AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_custom_package=cards.baranka\n")


if __name__ == "__main__":
    sys.exit(main())
