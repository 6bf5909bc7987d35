#!/usr/bin/env bash
# Builds the processor, runs KSP2's command-line host over this module (with ../stubs as the
# quarevio annotations), its outputs laid out as Gradle's KSP plugin lays them, and prints the
# model file that it wrote.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp=$(cat target/classpath.txt)
stdlib=$(tr ':' '\n' < target/classpath.txt | grep '/kotlin-stdlib-[0-9.]*\.jar$')
out=example/build/generated/ksp/main
java -cp "$cp" com.google.devtools.ksp.cmdline.KSPJvmMain \
    -module-name=example -jvm-target=17 -language-version=2.3 -api-version=2.3 \
    -jdk-home="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")" -libraries="$stdlib" \
    -source-roots=example/src/main/kotlin:stubs -project-base-dir=example \
    -output-base-dir=$out -caches-dir=example/build/kspCaches/main -class-output-dir=$out/classes \
    -kotlin-output-dir=$out/kotlin -java-output-dir=$out/java -resource-output-dir=$out/resources \
    target/quarevio4j-codegen-model-*.jar
cat example/.quarevio/model.json
