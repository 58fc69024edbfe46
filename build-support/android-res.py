#!/usr/bin/env python3
"""Android resource step of a Maven build without the Android SDK (exec-maven-plugin, generate-sources).

usage: android-res.py BASEDIR APP_PACKAGE VERSION_NAME AAR_PACKAGES AAR_RES_ARGS
  AAR_PACKAGES  colon-separated packages of the AARs that have an R.txt (property aar.packages)
  AAR_RES_ARGS  "-S dir -S dir ..." of the AARs' unpacked res folders (property aar.resArgs)
Both are set by build-support/aar-ext; a literal ${...} (extension not loaded) counts as empty.

Runs Debian's aapt (v1) against Debian's framework-res.apk (API 29) and makes
  target/generated-sources/android/**/R.java   app R plus one R per AAR package, one id space (like AGP)
  target/generated-sources/android/**/BuildConfig.java
  target/android/resources.ap_                 app + AAR resources, for Robolectric (binary resources mode)
  target/test-classes/com/android/tools/test_config.properties   tells Robolectric where they are
AAR resources are compiled for aapt2 and API 35+, so a staged copy is rewritten for aapt v1:
<id name=x/> becomes <item type="id" name=x/>, and android: attributes that API 29 lacks are dropped.
"""
import os, re, shutil, subprocess, sys

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

def main(basedir, pkg, version, packages, res_args):
    os.chdir(basedir)
    packages = "" if packages.startswith("${") else packages
    lib_dirs = [] if res_args.startswith("${") else [d for d in res_args.split() if d != "-S"]
    gen, out = "target/generated-sources/android", "target/android"
    for d in (gen, out):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)

    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    known = set(re.findall(r"spec resource 0x\w+ android:attr/(\w+)", dump))
    def unknown(m):
        return m.group(1) not in known
    attr_ref = re.compile(r'<attr name="android:(\w+)"[^>]*/>\s*')          # in declare-styleable
    item_ref = re.compile(r'<item name="android:(\w+)"[^>]*>.*?</item>\s*', re.S)  # in style
    id_tag = re.compile(r'<id name="([^"]*)"\s*/>')

    args = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
            "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for i, d in enumerate(lib_dirs):
        staged = f"{out}/lib{i}"
        shutil.copytree(d, staged)
        for root, _, files in os.walk(staged):
            if not os.path.basename(root).startswith("values"):
                continue
            for f in files:
                p = os.path.join(root, f)
                s = open(p, encoding="utf-8").read()
                t = id_tag.sub(r'<item type="id" name="\1"/>', s)
                t = attr_ref.sub(lambda m: "" if unknown(m) else m.group(0), t)
                t = item_ref.sub(lambda m: "" if unknown(m) else m.group(0), t)
                if t != s:
                    open(p, "w", encoding="utf-8").write(t)
        args += ["-S", staged]
    args += ["-I", FRAMEWORK, "-J", gen, "-F", f"{out}/resources.ap_"]
    if packages:
        args += ["--extra-packages", packages]
    subprocess.run(args, check=True)

    pdir = os.path.join(gen, *pkg.split("."))
    os.makedirs(pdir, exist_ok=True)
    with open(os.path.join(pdir, "BuildConfig.java"), "w") as f:
        f.write(f"""package {pkg};
public final class BuildConfig {{
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "{pkg}";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "{version}";
  public static final boolean ALLOW_CLEARTEXT_PROVIDER = true;
}}
""")
    os.makedirs("target/test-classes/com/android/tools", exist_ok=True)
    with open("target/test-classes/com/android/tools/test_config.properties", "w") as f:
        f.write(f"android_merged_manifest={basedir}/src/main/AndroidManifest.xml\n"
                f"android_resource_apk={basedir}/{out}/resources.ap_\n"
                f"android_custom_package={pkg}\n")
    n = len(packages.split(":")) if packages else 0
    print(f"[android-res] R for {pkg} and {n} AAR package(s), {len(lib_dirs)} AAR res folder(s); "
          f"resources.ap_ {os.path.getsize(out + '/resources.ap_')} bytes")

if __name__ == "__main__":
    main(*sys.argv[1:6])
