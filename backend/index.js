// Local Parse backend on http://127.0.0.1:1337/parse, data in PostgreSQL (see services.sh).
'use strict';
// Log to stdout only: without this parse-server creates ./logs when loaded.
process.env.PARSE_SERVER_LOGS_FOLDER = 'null';
const { ParseServer } = require('parse-server');

ParseServer.startApp({
  appId: 'serverlistformcpe',
  clientKey: 'serverlistformcpe-client',
  masterKey: 'serverlistformcpe-master',
  databaseURI: 'postgres://postgres@127.0.0.1:55432/serverlist',
  serverURL: 'http://127.0.0.1:1337/parse',
  host: '127.0.0.1',
  port: 1337,
  mountPath: '/parse',
  allowClientClassCreation: false
}).catch((e) => {
  console.error('parse-server failed to start:', e);
  process.exit(1);
});

// parse-server shuts down on SIGTERM/SIGINT but may leave the process alive.
for (const sig of ['SIGTERM', 'SIGINT']) {
  process.on(sig, () => setTimeout(() => process.exit(0), 500).unref());
}
