#!/usr/bin/env bash
# Starts a real Eclipse IDE workbench on this display with the plug-in and the CDT stand-in installed;
# its workspace is target/workspace.
set -e
cd "$(dirname "$0")"
build/mvn -q -f build/pom.xml install -DskipTests
rm -rf target/ide
build/mvn -q dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/ide
# Only the plug-in itself: a test run leaves its test fragments beside it in target.
cp target/com.elnerix.buildtoolbar-1.0.0-SNAPSHOT.jar stubs/cdt/target/cdt.stub-*.jar target/ide
cd target/ide
for j in $PWD/*.jar; do
	unzip -p $j META-INF/MANIFEST.MF | grep -q Bundle-SymbolicName || continue
	case $j in
	*/org.eclipse.osgi-*) continue ;;
	*felix.scr*|*equinox.event*|*equinox.common*) j=$j@2:start ;;
	*core.runtime-*) j=$j@start ;;
	esac
	bundles=$bundles,reference:file:$j
done
mkdir -p configuration
printf '%s\n' "osgi.framework=file:$(ls $PWD/org.eclipse.osgi-*)" "osgi.bundles=${bundles#,}" osgi.bundles.defaultStartLevel=4 \
	eclipse.application=org.eclipse.ui.ide.workbench "osgi.instance.area=$PWD/../workspace" >configuration/config.ini
exec java -jar org.eclipse.equinox.launcher-*.jar -install . -configuration configuration -clean -nosplash -consoleLog
