// Runs in a blank page loaded with the business page's origin as base URL, before that page opens.
// When the origin's storage belongs to another session than window.__zhExpectedSession, the
// origin's Web Storage is cleared and marked with the expected session. The result goes to
// window.__zhSessionReset: "ready" or "failed".
(function () {
    var KEY = '__zhBusinessSession';
    try {
        var expected = window.__zhExpectedSession;
        if (typeof expected !== 'string' || expected === '') {
            window.__zhSessionReset = 'failed';
            return;
        }
        if (window.localStorage.getItem(KEY) !== expected) {
            window.localStorage.clear();
            window.sessionStorage.clear();
            window.localStorage.setItem(KEY, expected);
        }
        window.__zhSessionReset = window.localStorage.getItem(KEY) === expected ? 'ready' : 'failed';
    } catch (e) {
        window.__zhSessionReset = 'failed';
    }
})();
