// A small replacement of the server-status web service, for local runs and tests.
// GET /<host>:<port> (also in absolute proxy form) pings a loopback Bedrock server.
'use strict';
const http = require('http');
const { statusBedrock } = require('minecraft-server-util');

const PORT = 8123;

function isLoopback(host) {
  return host === 'localhost' || host === '::1' || /^127\.\d{1,3}\.\d{1,3}\.\d{1,3}$/.test(host);
}

// "http://server-status.example/127.0.0.1:19132" or "/127.0.0.1:19132" -> {host, port}
function target(url) {
  let path = url.replace(/^[a-z]+:\/\/[^/]*/i, '');
  path = decodeURIComponent(path.replace(/^\/+/, '').split(/[/?#]/)[0]);
  const i = path.lastIndexOf(':');
  if (i <= 0) return null;
  const host = path.slice(0, i).replace(/^\[(.*)\]$/, '$1');
  const port = Number(path.slice(i + 1));
  if (!Number.isInteger(port) || port < 1 || port > 65535) return null;
  return { host, port };
}

async function status(url) {
  const t = target(url);
  if (!t || !isLoopback(t.host)) return { status: false };
  try {
    const r = await statusBedrock(t.host, t.port, { enableSRV: false, timeout: 1500 });
    return { status: true, players: { online: r.players.online, max: r.players.max }, version: r.version.name };
  } catch (e) {
    return { status: false };
  }
}

http.createServer((req, res) => {
  const send = (code, body) => {
    res.writeHead(code, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(body));
  };
  if (req.method !== 'GET') return send(405, { status: false, error: 'method not allowed' });
  status(req.url).then((body) => send(200, body), () => send(200, { status: false }));
}).listen(PORT, '127.0.0.1', () => console.log('status service on 127.0.0.1:' + PORT));
