// The page URL may carry ?token=...; it is passed on as-is. Otherwise the
// session cookie set when this page was served authenticates every request.
var token = new URLSearchParams(location.search).get('token');
var qs = token ? '?token=' + encodeURIComponent(token) : '';
var video = document.getElementById('video');
var jmuxer = null;

function connect() {
  if (jmuxer) jmuxer.destroy();
  jmuxer = new JMuxer({node: video, mode: 'video', flushingTime: 0, fps: 30});
  var ws = new WebSocket((location.protocol === 'https:' ? 'wss://' : 'ws://') + location.host + '/ws' + qs);
  ws.binaryType = 'arraybuffer';
  ws.onmessage = function (e) {
    if (typeof e.data !== 'string') jmuxer.feed({video: new Uint8Array(e.data)});
  };
  ws.onclose = function () { setTimeout(connect, 2000); };
}

// One "key: value" line per field; nested values are shown as JSON.
function fields(obj) {
  return Object.keys(obj).map(function (k) {
    var v = obj[k];
    return k + ': ' + (v !== null && typeof v === 'object' ? JSON.stringify(v) : v);
  }).join('\n');
}

function show(id, text, isError) {
  var el = document.getElementById(id);
  el.textContent = '';
  var pre = document.createElement('pre');
  if (isError) pre.className = 'error';
  pre.textContent = text;
  el.appendChild(pre);
}

function poll(path, id, render) {
  fetch(path + qs, {cache: 'no-store'}).then(function (r) {
    if (!r.ok) throw new Error('HTTP ' + r.status);
    return r.json();
  }).then(function (data) {
    show(id, render(data));
  }).catch(function (err) {
    show(id, path + ': ' + err.message, true);
  });
}

function renderTelemetry(t) {
  return t.source === 'none' ? 'source: none' : fields(t);
}

function renderTargets(list) {
  if (!list.length) return 'no targets';
  return list.map(fields).join('\n\n');
}

function tick() {
  poll('/api/c2/telemetry', 'telemetry', renderTelemetry);
  poll('/api/c2/targets', 'targets', renderTargets);
  poll('/api/status', 'status', fields);
}

connect();
tick();
setInterval(tick, 1000);
