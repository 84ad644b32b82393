-- Prosody config of the local chat server (127.0.0.1:5222, XMPP domain "localhost").
-- Data, pid and log live under $ARGO_PROSODY_DIR (default /tmp/argo-prosody), which the start
-- script creates. Plain connections and PLAIN auth are allowed: loopback only, no TLS.
-- prosodyctl needs the config's absolute path, C=$PWD/stubs/prosody/prosody.cfg.lua:
--   start:    mkdir -p "${ARGO_PROSODY_DIR:-/tmp/argo-prosody}" && prosodyctl --config $C start
--   account:  prosodyctl --config $C register <callNumber> localhost <password>
--   stop:     prosodyctl --config $C stop

local dir = ENV_ARGO_PROSODY_DIR or "/tmp/argo-prosody"

data_path = dir
certificates = dir -- no TLS; only keeps the cert lookup quiet
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log", error = dir .. "/prosody.err" }
-- Runs as whoever starts it (CI may be root), so the files stay that user's.
run_as_root = true

modules_enabled = { "disco", "saslauth", "ping", "posix" }
modules_disabled = { "s2s" } -- offline (mod_offline) is loaded by default
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }

authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false

VirtualHost "localhost"
