// Прямой звонок по местной сети: звук идёт через RTCPeerConnection без внешних серверов,
// сигналы — через свой LanAgent: читаем GET /lan/queue, шлём POST /lan/send {to: peer, ...}.
// Адрес страницы: lancall.html?peer=<база собеседника>&name=&role=caller|callee&my=&myip=&dv=
const q = new URLSearchParams(location.search);
const peer = q.get('peer') || '', role = q.get('role') || 'callee', myip = q.get('myip') || '';
const Dio = window.Dio;                      // мост CallActivity; в простом браузере его нет
const $ = id => document.getElementById(id);
const sleep = ms => new Promise(r => setTimeout(r, ms));
let pc = null, stream = null, last = 0, done = false, speakerOn = false, chain = Promise.resolve();

$('name').textContent = q.get('name') || 'Собеседник';
const show = s => { $('st').textContent = s; };

// Сигналы шлём строго по очереди: /lan/send отвечает, когда сосед уже положил сигнал к себе,
// так offer всегда приходит раньше своих кандидатов.
function send(o) {
  o.to = peer;
  chain = chain.then(() => fetch('/lan/send', { method: 'POST', body: JSON.stringify(o) })).catch(() => {});
}

async function start() {
  // пока CallActivity спрашивает разрешение на микрофон — пробуем снова
  while (!stream && !done) {
    try { stream = await navigator.mediaDevices.getUserMedia({ audio: true }); }
    catch (e) { show('нет доступа к микрофону…'); await sleep(1000); }
  }
  if (done) return;
  show(role === 'caller' ? 'ждём ответа…' : 'соединяем…');
  pc = new RTCPeerConnection({ iceServers: [] });
  stream.getTracks().forEach(t => pc.addTrack(t, stream));
  pc.onicecandidate = e => {
    if (!e.candidate) return;
    const c = e.candidate.toJSON();
    // скрытый адрес вида xxxx.local заменяем своим адресом в сети
    if (myip) c.candidate = c.candidate.replace(/\S+\.local\b/, myip);
    send({ type: 'candidate', candidate: c });
  };
  pc.ontrack = e => {
    $('au').srcObject = e.streams[0];
    $('au').play().catch(() => {});
    show('на связи');
    if (Dio) Dio.peerJoined();
  };
  poll();
}

// Каждый сигнал очереди несёт свой номер id: спрашиваем только те, что после последнего разобранного.
async function poll() {
  while (!done) {
    try {
      const j = await (await fetch('/lan/queue?after=' + last)).json();
      for (const s of j.signals) { last = s.id; await handle(s); }
    } catch (e) {}
    await sleep(700);
  }
}

async function handle(s) {
  if (s.type === 'go' && role === 'caller') {            // абонент ответил — предлагаем связь
    await pc.setLocalDescription(await pc.createOffer());
    send({ type: 'offer', sdp: pc.localDescription.sdp });
  } else if (s.type === 'offer') {
    await pc.setRemoteDescription({ type: 'offer', sdp: s.sdp });
    await pc.setLocalDescription(await pc.createAnswer());
    send({ type: 'answer', sdp: pc.localDescription.sdp });
  } else if (s.type === 'answer') {
    await pc.setRemoteDescription({ type: 'answer', sdp: s.sdp });
  } else if (s.type === 'candidate') {
    await pc.addIceCandidate(s.candidate);
  } else if (s.type === 'bye') {
    hangup(false);
  }
}

// В приложении «bye» собеседнику шлёт CallActivity при закрытии; в браузере — сама страница.
function hangup(mine) {
  if (done) return;
  done = true;
  if (pc) pc.close();
  if (stream) stream.getTracks().forEach(t => t.stop());
  show('звонок окончен');
  if (Dio) Dio.finishCall();
  else if (mine) send({ type: 'bye' });
}

$('end').onclick = () => hangup(true);
$('spk').onclick = () => {
  speakerOn = !speakerOn;
  $('spk').textContent = 'Громкая связь: ' + (speakerOn ? 'вкл' : 'выкл');
  if (Dio) Dio.speaker(speakerOn);
};

start();
