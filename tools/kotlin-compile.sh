#!/usr/bin/env bash
# Build step (process-sources): compiles the Kotlin sources with kotlinc 1.7.22 (the last one with the Android
# Extensions plugin that the synthetic view imports need), seeing the Java sources, the stand-ins in stubs/ and R,
# then copies the classes where javac and the tests find them.
set -euo pipefail
pkg=$1; classpath=$2
root=$(pwd); t=$root/target
rm -rf "$t/kotlin-classes"
java -Xmx3g -cp "$t/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -no-stdlib -no-reflect -Xskip-metadata-version-check -jvm-target 1.8 -nowarn -Xnullability-annotations=@android.annotation:warn -Xnullability-annotations=@androidx.annotation.RecentlyNullable:warn -Xnullability-annotations=@androidx.annotation.RecentlyNonNull:warn \
  -Xplugin="$t/kotlinc-plugins/kotlin-android-extensions.jar" \
  -P "plugin:org.jetbrains.kotlin.android:package=$pkg,plugin:org.jetbrains.kotlin.android:variant=main;$root/src/main/res,plugin:org.jetbrains.kotlin.android:experimental=false,plugin:org.jetbrains.kotlin.android:defaultCacheImplementation=hashMap" \
  -classpath "target/classes:$classpath" -d target/kotlin-classes \
  src/main/java stubs/java target/generated-sources/r
cp -a "$t/kotlin-classes/." "$t/classes/"
