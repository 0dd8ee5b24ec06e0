// Document-start script for pages opened through a measured CF route (only on that route's
// origin): tells the page that its API is reached on its own origin, through the app's tunnel.
(function () {
    if (window.__zhCfApiRoute) return;
    Object.defineProperty(window, '__zhCfApiRoute', { value: window.location.origin, writable: false });
})();
