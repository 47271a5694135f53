#!/bin/sh
# Stand-in for the mail server: GreenMail standalone on 127.0.0.1, SMTPS on 3465 and IMAP on 3143,
# authentication disabled, serving the self-signed certificate stubs/greenmail.p12 (password changeit).
cd "$(dirname "$0")/.." || exit 1
mvn -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=target || exit 1
exec java -Dgreenmail.setup.test.smtps -Dgreenmail.setup.test.imap -Dgreenmail.hostname=127.0.0.1 \
    -Dgreenmail.auth.disabled -Dgreenmail.verbose \
    -Dgreenmail.tls.keystore.file=stubs/greenmail.p12 -Dgreenmail.tls.keystore.password=changeit \
    -jar target/greenmail-standalone-1.6.15.jar
