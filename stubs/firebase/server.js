// Stand-in of the app's Firebase backend (the chat), for running and testing the app here.
// firebase-server behind node's https with target/standin/server.p12 (made by stubs/setup.sh),
// on 127.0.0.2:443; stubs/hosts maps your-firebase-app.firebaseio.com there.
// A plain GET of /<path>.json answers the data stored at that path (read-only), for checks.
'use strict';
const fs = require('fs');
const https = require('https');
const path = require('path');
const FirebaseServer = require('firebase-server');

const root = path.resolve(__dirname, '..', '..');
const host = process.env.FIREBASE_STANDIN_HOST || '127.0.0.2';
const port = Number(process.env.FIREBASE_STANDIN_PORT || 443);
let firebase = null;

const httpsServer = https.createServer({
  pfx: fs.readFileSync(path.join(root, 'target/standin/server.p12')),
  passphrase: 'changeit',
}, (req, res) => {
  const url = req.url.split('?')[0];
  if (req.method !== 'GET' || !url.endsWith('.json') || !firebase) {
    res.writeHead(404, {'Content-Type': 'application/json'});
    res.end('{"error":"not found"}');
    return;
  }
  const child = decodeURIComponent(url.slice(1, -'.json'.length));
  const ref = child ? firebase.baseRef.child(child) : firebase.baseRef;
  firebase.getValue(ref).then((value) => {
    res.writeHead(200, {'Content-Type': 'application/json'});
    res.end(JSON.stringify(value === undefined ? null : value));
  }, (err) => {
    res.writeHead(500, {'Content-Type': 'application/json'});
    res.end(JSON.stringify({error: String(err)}));
  });
});

httpsServer.listen(port, host, () => {
  firebase = new FirebaseServer({server: httpsServer}, 'your-firebase-app.firebaseio.com', {});
  console.log('firebase stand-in on https://' + host + ':' + port);
});

function stop() {
  httpsServer.close();
  process.exit(0);
}
process.on('SIGTERM', stop);
process.on('SIGINT', stop);
