var actions = [];

function draw() {
  var width = ap37.getScreenWidth();
  var height = ap37.getScreenHeight();
  var blank = new Array(width + 1).join(' ');
  for (var row = 0; row < height; row++) {
    ap37.print(0, row, blank, '#000000');
  }
  actions = [];

  var d = ap37.getDate();
  ap37.print(0, 0, d.year + '-' + pad(d.month) + '-' + pad(d.day) + ' ' + pad(d.hour) + ':' + pad(d.minute), '#ffffff');
  var battery = ap37.getBatteryLevel() + '%';
  ap37.print(width - battery.length, 0, battery, '#ffffff');

  var y = 2;
  ap37.getNotifications().forEach(function (n) {
    line(y++, n.name, '#ffff66', function () { ap37.openNotification(n.id); });
  });
  y++;
  ap37.getApps().forEach(function (app) {
    line(y++, app.name, '#66ff66', function () { ap37.openApp(app.id); });
  });

  function line(row, text, color, action) {
    if (row < height) {
      ap37.print(0, row, text.substring(0, width), color);
      actions[row] = action;
    }
  }
}

function pad(n) {
  return n < 10 ? '0' + n : '' + n;
}

ap37.setOnTouchListener(function (x, y) {
  if (actions[y]) {
    actions[y]();
  }
});
ap37.setOnAppsListener(draw);
ap37.setOnNotificationsListener(draw);
ap37.setInterval('draw()', 60000);
draw();
