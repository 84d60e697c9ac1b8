// A plain stand-in of the game servers for local runs and tests.
// Answers RakNet unconnected pings on 127.0.0.1; port 19135 stays silent (offline).
'use strict';
const dgram = require('dgram');

const MAGIC = Buffer.from('00ffff00fefefefefdfdfdfd12345678', 'hex');
const SERVERS = [
  { port: 19132, motd: 'Alpha Survival', version: '1.1', protocol: 113, online: 5, max: 20 },
  { port: 19133, motd: 'Bravo Creative', version: '1.0', protocol: 100, online: 10, max: 10 },
  { port: 19134, motd: 'Charlie Minigames', version: '1.1', protocol: 113, online: 0, max: 50 }
];

function pong(s, guid, pingTime) {
  const status = ['MCPE', s.motd, s.protocol, s.version, s.online, s.max,
    guid.toString(), 'Stub', 'Survival', 1, s.port, s.port, ''].join(';');
  const text = Buffer.from(status, 'utf8');
  const head = Buffer.alloc(1 + 8 + 8);
  head[0] = 0x1c;
  pingTime.copy(head, 1);
  head.writeBigInt64BE(guid, 9);
  const len = Buffer.alloc(2);
  len.writeUInt16BE(text.length);
  return Buffer.concat([head, MAGIC, len, text]);
}

for (const s of SERVERS) {
  const guid = BigInt(0x5e7e000 + s.port);
  const sock = dgram.createSocket('udp4');
  sock.on('message', (msg, rinfo) => {
    // 0x01: id, 8-byte time, 16-byte magic, 8-byte client GUID
    if (msg.length < 25 || msg[0] !== 0x01 || !msg.subarray(9, 25).equals(MAGIC)) return;
    sock.send(pong(s, guid, msg.subarray(1, 9)), rinfo.port, rinfo.address);
  });
  sock.on('error', (e) => { console.error('port ' + s.port + ': ' + e.message); process.exit(1); });
  sock.bind(s.port, '127.0.0.1', () => console.log('game server stub on 127.0.0.1:' + s.port));
}
