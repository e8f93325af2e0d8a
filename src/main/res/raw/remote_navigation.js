function (kind) {
  // Run by the shell on the player document after each load, with the shell's kind.
  document.documentElement.setAttribute('data-player-kind', kind);
  if (window.__lorlevoRemoteNavigation) return;
  window.__lorlevoRemoteNavigation = true;
  var directions = {ArrowLeft: [-1, 0], ArrowRight: [1, 0], ArrowUp: [0, -1], ArrowDown: [0, 1]};
  var focusable = 'a[href], button, input, select, textarea, [tabindex]:not([tabindex="-1"])';
  function centre(element) {
    var box = element.getBoundingClientRect();
    return {x: box.left + box.width / 2, y: box.top + box.height / 2, visible: box.width > 0 && box.height > 0};
  }
  // An arrow key that the page did not handle moves focus to the nearest focusable element
  // whose centre lies in that direction.
  document.addEventListener('keydown', function (event) {
    var direction = directions[event.key];
    if (!direction || event.defaultPrevented) return;
    var current = document.activeElement;
    var from = current && current !== document.body ? centre(current) : {x: 0, y: 0};
    var best = null, bestDistance = Infinity;
    document.querySelectorAll(focusable).forEach(function (element) {
      if (element === current || element.disabled) return;
      var to = centre(element);
      var dx = to.x - from.x, dy = to.y - from.y;
      var along = dx * direction[0] + dy * direction[1];
      if (!to.visible || along <= 0) return;
      var distance = along + 2 * Math.abs(dx * direction[1] + dy * direction[0]);
      if (distance < bestDistance) {
        best = element;
        bestDistance = distance;
      }
    });
    if (best) {
      best.focus();
      event.preventDefault();
    }
  });
}
