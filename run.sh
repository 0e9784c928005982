#!/usr/bin/env bash
# Starts Keycloak 24.0.5 with the mapper in providers/; Keycloak's own KC_* variables or flags configure it.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
if [ ! -d target/keycloak-24.0.5 ]; then
    mvn -B -q dependency:unpack -Dartifact=org.keycloak:keycloak-quarkus-dist:24.0.5:zip -DoutputDirectory=target
fi
cp target/custom-scope-mapper-1.0.0.jar target/keycloak-24.0.5/providers/
exec target/keycloak-24.0.5/bin/kc.sh start-dev "$@"
