// The console frame's form: sends the SQL to the results frame.

// The form has no action: send it to this object's results page and, when
// part of the SQL is selected, only that part (__sql).
function onsub() {
    var form = document.forms[0];
    var sql = form._sql;
    form.action = location.pathname.replace(/\.console$/, '.results');
    form.__sql.value = sql.selectionEnd > sql.selectionStart
        ? sql.value.substring(sql.selectionStart, sql.selectionEnd) : '';
    return true;
}

// Gives the results frame the whole window, or gives the console its place back.
var consoleRows;
function down(el) {
    var frames = parent.document.getElementById('consoleFrameset');
    if (frames) {
        if (frames.rows == '0,*') {
            frames.rows = consoleRows;
        } else {
            consoleRows = frames.rows;
            frames.rows = '0,*';
        }
    }
    return false;
}

// The options menu opens the chosen page (history, intro, ...) in the results frame.
(function () {
    var menu = document.forms[0]._layout;
    if (!menu) return;
    menu.onchange = function () {
        var name = menu.value;
        menu.selectedIndex = 0;
        var url = name == 'intro' ? '/jsql/docs/intro.html'
            : location.pathname.replace(/\.console$/, '.' + name) + location.search;
        window.open(url, 'results');
    };
})();
