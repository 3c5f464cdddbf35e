// Stand-in for the WeChat API server: node stubs/wechat.js APPID=SECRET ...
const crypto = require('crypto'), apps = new Map(process.argv.slice(2).map(a => a.split('='))), tokens = new Set();
const server = require('http').createServer((req, res) => {
    const [path, query] = req.url.split('?'), q = Object.fromEntries(new URLSearchParams(query)), token = crypto.randomUUID();
    res.end(JSON.stringify(path === '/sns/userinfo' ? (tokens.has(q.access_token) ? {openid: 'o' + q.code} : {errcode: 40001})
        : !q.secret || apps.get(q.appid) !== q.secret ? {errcode: 40013}
        : path === '/cgi-bin/token' ? (tokens.add(token), {access_token: token, expires_in: 7200})
        : q.js_code ? {openid: 'o' + q.js_code, session_key: crypto.randomBytes(16).toString('base64')} : {errcode: 40029}));
});
server.listen(0, '127.0.0.1', () => console.log('http://127.0.0.1:' + server.address().port));
process.stdin.on('end', process.exit).resume();
