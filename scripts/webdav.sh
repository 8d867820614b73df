#!/usr/bin/env bash
# Local WebDAV server (Debian apache2 + mod_dav) for the tests and the app's start command.
#   scripts/webdav.sh start   set up run/webdav and start (restarts if already running)
#   scripts/webdav.sh stop    stop it
# Serves https://drive.cloud.example/ and https://drive.example/ on 127.0.0.1:443,
# users tester / secret and gast / gastpw. Clients use run/webdav/hosts (-Djdk.net.hosts.file) and
# run/webdav/truststore.p12 (password changeit).
# Needs apache2 and apache2-utils installed; this script installs nothing.
set -euo pipefail

RUN="$(cd "$(dirname "$0")/.." && pwd)/run/webdav"
CONF="$RUN/apache2.conf"
PIDFILE="$RUN/apache2.pid"
DAV="$RUN/dav"
LOCKDIR="$RUN/lock"
LOGDIR="$RUN/logs"
MODS=/usr/lib/apache2/modules
HOSTS_NAME=drive.cloud.example
HOSTS_ALIAS=drive.example
DAV_USER=tester
DAV_PASS=secret

export APACHE_RUN_USER=www-data APACHE_RUN_GROUP=www-data
export APACHE_PID_FILE="$PIDFILE" APACHE_RUN_DIR="$RUN" APACHE_LOCK_DIR="$LOCKDIR" APACHE_LOG_DIR="$LOGDIR"

running_pid() {
  [ -s "$PIDFILE" ] || return 1
  local pid
  pid="$(cat "$PIDFILE")"
  kill -0 "$pid" 2>/dev/null || return 1
  echo "$pid"
}

do_stop() {
  local pid
  if pid="$(running_pid)"; then
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 1 100); do
      kill -0 "$pid" 2>/dev/null || break
      sleep 0.1
    done
    if kill -0 "$pid" 2>/dev/null; then
      kill -9 "$pid" 2>/dev/null || true
      sleep 0.5
    fi
    echo "webdav: stopped (pid $pid)"
  else
    echo "webdav: not running"
  fi
  rm -f "$PIDFILE"
}

setup() {
  command -v apache2 >/dev/null || { echo "webdav: apache2 not installed (apt-get install -y apache2 apache2-utils)" >&2; exit 1; }
  command -v htpasswd >/dev/null || { echo "webdav: htpasswd not installed (apt-get install -y apache2-utils)" >&2; exit 1; }

  mkdir -p "$RUN" "$DAV" "$LOCKDIR" "$LOGDIR" "$RUN/mutex"
  chown www-data:www-data "$DAV" "$LOCKDIR"
  # www-data must be able to walk down to the run folder (a clone under /root is not)
  local d="$RUN"
  while [ "$d" != / ]; do
    runuser -u www-data -- test -x "$d" 2>/dev/null || chmod o+x "$d"
    d="$(dirname "$d")"
  done

  if [ ! -s "$RUN/cert.pem" ] || [ ! -s "$RUN/key.pem" ]; then
    rm -f "$RUN/truststore.p12"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 \
      -subj "/CN=$HOSTS_NAME" \
      -addext "subjectAltName=DNS:$HOSTS_NAME,DNS:$HOSTS_ALIAS" \
      -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null
    chmod 600 "$RUN/key.pem"
  fi
  if [ ! -s "$RUN/truststore.p12" ]; then
    keytool -importcert -noprompt -alias drive -file "$RUN/cert.pem" \
      -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  fi

  echo "127.0.0.1 $HOSTS_NAME $HOSTS_ALIAS" > "$RUN/hosts"
  htpasswd -cb "$RUN/htpasswd" "$DAV_USER" "$DAV_PASS" 2>/dev/null
  # a second account, so that a device can hold two saved logins
  htpasswd -b "$RUN/htpasswd" gast gastpw 2>/dev/null
  chmod 644 "$RUN/htpasswd"

  cat > "$CONF" <<EOF
ServerRoot "$RUN"
ServerName $HOSTS_NAME
User www-data
Group www-data
PidFile "$PIDFILE"
Mutex file:$RUN/mutex default
ErrorLog "$LOGDIR/error.log"
LogLevel warn
LogFormat "%h %l %u %t \"%r\" %>s %b" common
CustomLog "$LOGDIR/access.log" common

LoadModule mpm_event_module $MODS/mod_mpm_event.so
LoadModule authz_core_module $MODS/mod_authz_core.so
LoadModule authz_user_module $MODS/mod_authz_user.so
LoadModule authn_core_module $MODS/mod_authn_core.so
LoadModule authn_file_module $MODS/mod_authn_file.so
LoadModule auth_basic_module $MODS/mod_auth_basic.so
LoadModule mime_module $MODS/mod_mime.so
LoadModule dir_module $MODS/mod_dir.so
LoadModule socache_shmcb_module $MODS/mod_socache_shmcb.so
LoadModule ssl_module $MODS/mod_ssl.so
LoadModule dav_module $MODS/mod_dav.so
LoadModule dav_fs_module $MODS/mod_dav_fs.so

TypesConfig /etc/mime.types
DavLockDB "$LOCKDIR/DavLock"
SSLSessionCache "shmcb:$RUN/ssl_scache(512000)"

Listen 127.0.0.1:443

<Directory />
    AllowOverride None
    Require all denied
</Directory>

<VirtualHost *:443>
    ServerName $HOSTS_NAME
    ServerAlias $HOSTS_ALIAS
    SSLEngine on
    SSLCertificateFile "$RUN/cert.pem"
    SSLCertificateKeyFile "$RUN/key.pem"
    DocumentRoot "$DAV"
    <Directory "$DAV">
        Dav On
        Options None
        AllowOverride None
        AuthType Basic
        AuthName "WebDAV"
        AuthUserFile "$RUN/htpasswd"
        Require valid-user
    </Directory>
</VirtualHost>
EOF
}

do_start() {
  if running_pid >/dev/null; then
    do_stop
  fi
  rm -f "$PIDFILE"
  setup
  apache2 -t -f "$CONF" >/dev/null 2>&1 || { apache2 -t -f "$CONF" >&2 || true; exit 1; }
  if ! apache2 -f "$CONF" -k start; then
    echo "webdav: apache2 failed to start" >&2
    tail -n 30 "$LOGDIR/error.log" >&2 2>/dev/null || true
    exit 1
  fi

  local code=000
  for _ in $(seq 1 100); do
    if command -v curl >/dev/null; then
      code="$(curl -s -o /dev/null -w '%{http_code}' --max-time 5 \
        --resolve "$HOSTS_NAME:443:127.0.0.1" --cacert "$RUN/cert.pem" \
        -u "$DAV_USER:$DAV_PASS" -X PROPFIND -H 'Depth: 1' "https://$HOSTS_NAME/" || true)"
      [ "$code" = 207 ] && break
    elif (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
      code=open
      break
    fi
    sleep 0.2
  done
  if [ "$code" != 207 ] && [ "$code" != open ]; then
    echo "webdav: server did not come up (last answer: $code)" >&2
    tail -n 30 "$LOGDIR/error.log" >&2 2>/dev/null || true
    do_stop >&2 || true
    exit 1
  fi
  echo "webdav: running (pid $(cat "$PIDFILE")) at https://$HOSTS_NAME/ and https://$HOSTS_ALIAS/, dav root $DAV"
}

case "${1:-}" in
  start) do_start ;;
  stop) do_stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
