#!/bin/bash
# Makes the portal stand-in's self-signed TLS key for 127.0.0.1 and localhost once (target/portal/portal.p12, which
# also holds the certificate as a trusted entry): the tests' JVM and stubs/device/run --portal trust it.
set -euo pipefail
keys=target/portal/portal.p12
[ -f "$keys" ] && exit 0
mkdir -p target/portal
keytool -genkeypair -keystore "$keys" -storetype PKCS12 -storepass portalstandin -alias portal -keyalg RSA \
    -dname CN=127.0.0.1 -ext san=ip:127.0.0.1,dns:localhost -validity 3650 2>/dev/null
keytool -exportcert -keystore "$keys" -storepass portalstandin -alias portal |
    keytool -importcert -noprompt -keystore "$keys" -storepass portalstandin -alias trusted 2>/dev/null
