/*
 * Stand-ins for the app's REST server and realtime database, for local runs and tests.
 * Everything is kept in memory (seeded from seed.json beside this file) and is lost on exit.
 * This is NOT the real service: it only mimics the routes and data shapes the app uses.
 *
 * Start (from any directory; run `npm install` in stubs/server once first):
 *     node stubs/server/server.js
 * Ports: API_PORT (default 8180) for the REST API, DB_PORT (default 8181) for the realtime
 * database (firebase-server for the app's websocket client; also plain REST such as
 * `curl http://localhost:8181/ttstatus.json`). Both bind 127.0.0.1 and print one "stand-ins ready" line.
 * Stop with SIGTERM or SIGINT (Ctrl-C).
 */
'use strict';
const http = require('http');
const path = require('path');
const crypto = require('crypto');
const FirebaseServer = require('firebase-server');

const API_PORT = Number(process.env.API_PORT || 8180);
const DB_PORT = Number(process.env.DB_PORT || 8181);
const HOST = '127.0.0.1';
const seed = require(path.join(__dirname, 'seed.json'));

// ---- in-memory state ----
const users = new Map();      // id -> user
const addresses = new Map();  // id -> address
const images = new Map();     // "userId/fileName" -> {id, type, bytes, uploads}
const pins = new Map();       // phone -> current PIN (number)
const lastSms = new Map();    // phone -> text
const betaUsers = [];
const clicks = [];
const notifications = [];
const inviteCodes = new Set(seed.inviteCodes);
const next = { user: 1001, token: 1, address: 501, image: 1, beta: 1 };

class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}
const fail = (status, message) => { throw new HttpError(status, message); };
const notFound = () => fail(404, 'not found');

const b64url = (obj) => Buffer.from(JSON.stringify(obj)).toString('base64url');
const firebaseToken = (uid) =>
  b64url({ alg: 'none', typ: 'JWT' }) + '.' + b64url({ d: { uid: String(uid) }, v: 0, iat: Math.floor(Date.now() / 1000) }) + '.';

function randomCode(len = 6) {
  const chars = 'abcdefghijklmnopqrstuvwxyz0123456789';
  let code;
  do {
    code = Array.from(crypto.randomBytes(len), (b) => chars[b % chars.length]).join('');
  } while (inviteCodes.has(code) || betaUsers.some((b) => b.refcode === code));
  return code;
}

function findUserByPhone(phone) {
  for (const u of users.values()) if (u.phone === phone) return u;
  return null;
}
const getUser = (id) => users.get(Number(id)) || notFound();

function checkPhone(phone) {
  if (!/^\+?\d{6,15}$/.test(phone)) fail(400, 'bad phone');
  return phone;
}

// Body helpers: JSON object bodies, or form-urlencoded.
function jsonBody(req) {
  let body;
  try { body = JSON.parse(req.body.toString('utf8')); } catch (e) { fail(400, 'invalid JSON'); }
  if (!body || typeof body !== 'object' || Array.isArray(body)) fail(400, 'JSON object expected');
  return body;
}
const intList = (v) => {
  if (!Array.isArray(v) || !v.every((x) => Number.isInteger(Number(x)))) fail(400, 'list of ids expected');
  return v.map(Number);
};

// ---- routes: [method, pattern, handler(req, params, query)] ----
const routes = [
  ['GET', /^\/user\/register\/([^/]+)$/, (req, [phone]) => {
    checkPhone(phone);
    let user = findUserByPhone(phone);
    if (!user) {
      const id = next.user++;
      const tokens = [
        { id: next.token++, type: 'firebase', token: firebaseToken(id) },
        { id: next.token++, type: 'sharetoken', token: randomCode() },
      ];
      inviteCodes.add(tokens[1].token);
      user = { id, name: '', phone, email: '', imageId: 0, tokenIds: tokens.map((t) => t.id), addressIds: [],
        tokens, userType: 'CUSTOMER', areaId: 0, disabled: false, gcmid: null };
      users.set(id, user);
    }
    return user;
  }],

  ['POST', /^\/user\/(\d+)\/update$/, (req, [userId]) => {
    const user = getUser(userId);
    const body = jsonBody(req);
    for (const k of ['name', 'email', 'gcmid']) {
      if (body[k] !== undefined && body[k] !== null && typeof body[k] !== 'string') fail(400, `bad ${k}`);
      if (body[k] !== undefined) user[k] = body[k];
    }
    if (body.addressIds != null) user.addressIds = [...new Set([...user.addressIds, ...intList(body.addressIds)])];
    return user;
  }],

  ['GET', /^\/user\/(\d+)\/request$/, (req, [userId]) =>
    ({ code: 200, data: seed.requests[getUser(userId).phone] || [] })],

  ['POST', /^\/user\/(\d+)\/image$/, (req, [userId]) => {
    getUser(userId);
    const name = req.headers['x-file-name'];
    if (!name || name.includes('/') || name === '.' || name === '..') fail(400, 'X-File-Name header missing or invalid');
    const key = `${Number(userId)}/${name}`;
    const id = images.has(key) ? images.get(key).id : next.image++;
    const uploads = images.has(key) ? images.get(key).uploads + 1 : 1;
    images.set(key, { id, type: req.headers['content-type'] || 'application/octet-stream', bytes: req.body, uploads });
    return { id, name, url: `http://localhost:${API_PORT}/images/${Number(userId)}/${encodeURIComponent(name)}` };
  }],

  ['GET', /^\/images\/(\d+)\/([^/]+)$/, (req, [userId, name], query, res) => {
    const img = images.get(`${Number(userId)}/${name}`) || notFound();
    res.writeHead(200, { 'Content-Type': img.type, 'Content-Length': img.bytes.length });
    res.end(img.bytes);
  }],

  // For the tests: how many times the image was uploaded.
  ['GET', /^\/images\/(\d+)\/([^/]+)\/uploads$/, (req, [userId, name]) => (images.get(`${Number(userId)}/${name}`) || notFound()).uploads],

  ['GET', /^\/code\/verify$/, (req, params, query) => {
    const code = query.get('code');
    if (!code) fail(400, 'code missing');
    return { code, verified: inviteCodes.has(code) };
  }],

  ['POST', /^\/address\/getAddresses$/, (req) =>
    intList(jsonBody(req).ids).filter((id) => addresses.has(id)).map((id) => addresses.get(id))],

  ['POST', /^\/user\/(\d+)\/addUpdateAddress$/, (req, [userId]) => {
    const user = getUser(userId);
    const body = jsonBody(req);
    const id = Number(body.id || 0);
    if (!Number.isInteger(id)) fail(400, 'bad id');
    if (body.type != null && !Number.isInteger(body.type)) fail(400, 'bad type');
    if (body.visible != null && typeof body.visible !== 'boolean') fail(400, 'bad visible');
    const old = id ? addresses.get(id) || notFound() : { id: next.address++, name: '', address: '', phone: '', type: 0, visible: true };
    const addr = { ...old };
    for (const k of ['name', 'address', 'phone', 'type', 'visible']) if (body[k] != null) addr[k] = body[k];
    addresses.set(addr.id, addr);
    if (!user.addressIds.includes(addr.id)) user.addressIds.push(addr.id);
    return addr;
  }],

  ['GET', /^\/user\/(\d+)\/removeAddress\/(\d+)$/, (req, [userId, addressId]) => {
    const user = getUser(userId);
    const addr = addresses.get(Number(addressId)) || notFound();
    user.addressIds = user.addressIds.filter((id) => id !== addr.id);
    addr.visible = false;
    return 'removed';
  }],

  ['POST', /^\/user\/registerBeta$/, (req) => {
    const body = jsonBody(req);
    const email = typeof body.email === 'string' ? body.email.trim() : '';
    const pincode = body.pincode == null ? '' : String(body.pincode);
    if (!/^[^@\s]+@[^@\s]+$/.test(email)) fail(400, 'invalid email');
    if (!/^\d{6}$/.test(pincode)) fail(400, 'pincode must be 6 digits');
    const existing = betaUsers.find((b) => b.email.toLowerCase() === email.toLowerCase());
    if (existing) return existing;
    const beta = { id: next.beta++, email, pincode, refcount: Number(body.refcount) || 0,
      refcode: body.refcode || randomCode(), status: body.status ?? 0, devices: body.devices ?? null };
    betaUsers.push(beta);
    return beta;
  }],

  ['GET', /^\/prompts\/all$/, () => ({ code: 200, data: seed.prompts })],

  ['GET', /^\/user\/(\d+)\/prompts\/(\d+)\/clicked$/, (req, [userId, promptId]) => {
    const user = getUser(userId);
    if (!seed.prompts.some((p) => p.id === Number(promptId))) notFound();
    clicks.push({ userId: user.id, promptId: Number(promptId), time: Date.now() });
    return {};
  }],

  ['GET', /^\/prompts\/clicks$/, () => clicks],

  ['GET', /^\/user\/([^/]+)\/generateUserPin$/, (req, [phone], query) => {
    checkPhone(phone);
    const retry = query.get('retry');
    if (retry !== null && retry !== 'true' && retry !== 'false') fail(400, 'retry must be true or false');
    let pin;
    do { pin = crypto.randomInt(1000, 10000); } while (pin === pins.get(phone));
    pins.set(phone, pin);
    const text = `Your verification code is ${pin}`;
    lastSms.set(phone, text);
    console.log(`SMS to ${phone}: ${text}`);
    return 'sent';
  }],

  ['POST', /^\/user\/([^/]+)\/verifyUserPin$/, (req, [phone]) => {
    checkPhone(phone);
    const pin = new URLSearchParams(req.body.toString('utf8')).get('pin');
    if (pin === null || pin.trim() === '') fail(400, 'pin missing');
    const ok = /^\d+$/.test(pin.trim()) && pins.has(phone) && parseInt(pin, 10) === pins.get(phone);
    if (ok) pins.delete(phone);
    return { verified: ok };
  }],

  ['GET', /^\/sms\/([^/]+)$/, (req, [phone]) => ({ phone, text: lastSms.get(phone) ?? null })],

  ['GET', /^\/assets\/js\/messages\.json$/, () => seed.messages],

  ['POST', /^\/assistant\/sendNotification$/, (req) => {
    const { userId, message, notiCode } = jsonBody(req);
    if (userId == null || typeof message !== 'string') fail(400, 'userId and message required');
    notifications.push({ userId, message, notiCode: notiCode ?? null, time: Date.now() });
    return 'queued';
  }],

  ['GET', /^\/assistant\/notifications$/, () => notifications],
];

// ---- HTTP plumbing ----
function sendJson(res, status, value) {
  const body = Buffer.from(JSON.stringify(value));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=UTF-8', 'Content-Length': body.length });
  res.end(body);
}

function handle(req, res) {
  const url = new URL(req.url, `http://localhost:${API_PORT}`);
  let pathname;
  try { pathname = decodeURIComponent(url.pathname); } catch (e) { return sendJson(res, 400, { error: 'bad path' }); }
  for (const [method, pattern, fn] of routes) {
    const m = req.method === method && pattern.exec(pathname);
    if (!m) continue;
    try {
      const result = fn(req, m.slice(1), url.searchParams, res);
      if (!res.headersSent) sendJson(res, 200, result);
    } catch (e) {
      if (!(e instanceof HttpError)) console.error(e);
      sendJson(res, e.status || 500, { error: e.message });
    }
    return;
  }
  sendJson(res, 404, { error: 'not found' });
}

// Reads the whole request body into req.body (a Buffer) before handing it on.
const withBody = (handler) => (req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => { req.body = Buffer.concat(chunks); handler(req, res); });
};
const api = http.createServer(withBody(handle));

// Realtime database: firebase-server (the JS equivalent of
// `firebase-server -e -p DB_PORT -a 127.0.0.1 -n localhost:DB_PORT`). It decodes custom auth
// tokens without checking a signature when no secret is set, so the unsigned JWTs above are
// accepted. It runs on our own HTTP server so that its REST side (GET/PUT/PATCH/DELETE
// /path.json) answers bad JSON with 400 instead of throwing, as its built-in `rest` option does.
let db;
const dbHttp = http.createServer(withBody((req, res) => {
  const m = /^(.*)\.json$/.exec(new URL(req.url, 'http://localhost').pathname);
  if (!m) return sendJson(res, 404, { error: 'not found' });
  try {
    const ref = db.app.database().ref(decodeURIComponent(m[1]));
    const value = req.body.length ? JSON.parse(req.body.toString('utf8')) : null;
    const reply = () => ref.once('value').then((snap) => sendJson(res, 200, snap.val()));
    // The internal database is offline: writes apply locally at once, but their promises never settle.
    if (req.method === 'GET') return reply();
    if (req.method === 'PUT') { ref.set(value); return sendJson(res, 200, value); }
    if (req.method === 'PATCH') { ref.update(value || {}); return reply(); }
    if (req.method === 'DELETE') { ref.remove(); return sendJson(res, 200, null); }
    sendJson(res, 400, { error: 'unsupported method' });
  } catch (e) {
    sendJson(res, 400, { error: e.message }); // bad JSON, invalid path or key
  }
}));

function fatal(what, err) {
  console.error(`stand-ins: ${what} failed: ${err.message}`);
  process.exit(1);
}
const listen = (server, port, what) => new Promise((resolve) => {
  server.on('error', (e) => fatal(`${what} on ${HOST}:${port}`, e));
  server.listen(port, HOST, resolve);
});

Promise.all([listen(api, API_PORT, 'api'), listen(dbHttp, DB_PORT, 'realtime database')]).then(() => {
  db = new FirebaseServer({ server: dbHttp }, `localhost:${DB_PORT}`, seed.realtimeDb);
  db.wss.on('error', (e) => console.error('stand-ins: realtime database error:', e.message));
  console.log(`stand-ins ready: api http://localhost:${API_PORT} db http://localhost:${DB_PORT}`);
});

function shutdown() {
  setTimeout(() => process.exit(0), 2000).unref();
  for (const s of [api, dbHttp]) { s.close(); s.closeAllConnections(); }
  Promise.resolve(db && db.close()).catch(() => {}).then(() => process.exit(0));
}
process.on('SIGTERM', shutdown);
process.on('SIGINT', shutdown);
