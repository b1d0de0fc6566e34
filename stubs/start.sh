#!/bin/bash
# Starts the app here: the stand-in server and directions service, then the app under Robolectric
# from SplashScreen (stubs/server/standin/AppStart.java), which reads the steps from standard input.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start-classpath.txt < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false $JAVA_OPTS \
    -cp "target/test-classes:target/classes:$(cat target/start-classpath.txt)" standin.AppStart
