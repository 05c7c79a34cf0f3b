#!/usr/bin/env bash
# Starts on loopback the FTP and mail servers that the desktop's settings (config/servers.md)
# point at: an Apache FtpServer on 127.0.0.1:21 and GreenMail with SMTP on 127.0.0.1:25 and
# POP3 on 127.0.0.1:110 (the same packages the tests start in-process). Run as root from
# anywhere; Ctrl-C stops both. The accounts can be changed through the variables below. Their
# files stay outside target/, which "mvn clean" empties under the running servers.
set -euo pipefail
cd "$(dirname "$0")/.."
FTP_USER=${FTP_USER:-pacs}
FTP_PW=${FTP_PW:-secret1}
DIR=${SERVERS_DIR:-/var/tmp/ncase-servers}
FTP_HOME=${FTP_HOME:-$DIR/ftphome}
MAIL_USER=${MAIL_USER:-doc}
MAIL_PW=${MAIL_PW:-secret1}
MAIL_DOMAIN=${MAIL_DOMAIN:-example.org}
mkdir -p "$DIR" "$FTP_HOME"
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$DIR/test.cp"
mvn -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory="$DIR"
java -Dgreenmail.setup.smtp -Dgreenmail.setup.pop3 -Dgreenmail.hostname=127.0.0.1 \
     -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=8025 \
     -Dgreenmail.users="$MAIL_USER:$MAIL_PW@$MAIL_DOMAIN" \
     -jar "$DIR/greenmail-standalone-1.6.15.jar" &
MAIL=$!
trap 'kill $MAIL' EXIT
jshell --class-path "$(cat "$DIR/test.cp")" -R-Dftp.user="$FTP_USER" -R-Dftp.pw="$FTP_PW" \
       -R-Dftp.home="$FTP_HOME" config/ftpserver.jsh
