#!/usr/bin/env bash
# SIGMA XMPP tests' server: Debian's prosody on localhost:5222 with the MUC component
# conference.localhost, accounts alpha and bravo (one shared roster group), a certificate for
# localhost and a trust store holding it (.ci/prosody-truststore.p12) for the tests' JVM.
# Idempotent: safe to run again on a machine where prosody is installed or running.
set -euo pipefail
cd "$(dirname "$0")"
SUDO=$([ "$(id -u)" = 0 ] || echo sudo)

if ! command -v prosodyctl >/dev/null || ! command -v openssl >/dev/null; then
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq prosody openssl
fi

if [ ! -f /etc/prosody/certs/localhost.crt ]; then
  $SUDO openssl req -new -x509 -nodes -days 3650 -newkey rsa:2048 -subj "/CN=localhost" \
    -addext "subjectAltName=DNS:localhost,DNS:conference.localhost" \
    -keyout /etc/prosody/certs/localhost.key -out /etc/prosody/certs/localhost.crt 2>/dev/null
  $SUDO chown root:prosody /etc/prosody/certs/localhost.key /etc/prosody/certs/localhost.crt
  $SUDO chmod 640 /etc/prosody/certs/localhost.key
fi

$SUDO tee /etc/prosody/chaz-groups.txt >/dev/null <<'GROUPS'
[SIGMA]
alpha@localhost=Alpha
bravo@localhost=Bravo
GROUPS
$SUDO tee /etc/prosody/conf.d/chaz.cfg.lua >/dev/null <<'CONF'
-- CHAZ SIGMA tests: shared roster group for alpha and bravo, and the group-chat component;
-- no offline store, so no test gets messages left over from an earlier one
VirtualHost "localhost"
    modules_enabled = { "groups" }
    modules_disabled = { "offline" }
    groups_file = "/etc/prosody/chaz-groups.txt"
Component "conference.localhost" "muc"
    muc_room_locking = false
CONF

$SUDO prosodyctl register alpha localhost alpha-pass
$SUDO prosodyctl register bravo localhost bravo-pass

if $SUDO prosodyctl status >/dev/null 2>&1; then
  $SUDO prosodyctl restart >/dev/null
else
  $SUDO mkdir -p /run/prosody && $SUDO chown prosody:prosody /run/prosody
  $SUDO prosodyctl start >/dev/null
fi
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break; sleep 0.2; done

rm -f prosody-truststore.p12
$SUDO cat /etc/prosody/certs/localhost.crt | keytool -importcert -noprompt -alias prosody \
  -keystore prosody-truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
