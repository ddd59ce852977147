// The results frame: refresh menu, Link Data links, XML values, index hints.

// The frameset window told when a page completes; the results page calls
// framer.complete without the script of started() that sets it elsewhere.
var framer = parent.parent.parent;

// The "refresh" menu at the foot of the results: reloads the page every N
// seconds (_refresh=N); "Cancel Refresh" reloads it without.
function refresher() {
    var page = location.href.replace(/&_refresh=\d*/g, '');
    var m = /[?&]_refresh=(\d+)/.exec(location.search);
    if (m) {
        setTimeout(function () { location.replace(location.href); }, m[1] * 1000);
    }
    var menus = document.getElementsByName('refresh');
    var menu = menus[menus.length - 1];
    menu.onchange = function () {
        var secs = /^(\d+) Seconds$/.exec(menu.value);
        if (secs) {
            location.href = page + (page.indexOf('?') < 0 ? '?' : '&') + '_refresh=' + secs[1];
        } else if (menu.value == 'Cancel Refresh') {
            location.href = page;
        }
    };
}

// The _salt of the console frame beside this one (else of this page's query);
// parent.frames.console would be the browser's console object.
function consoleSalt() {
    for (var i = 0; i < parent.frames.length; i++) {
        try {
            if (parent.frames[i].name == 'console')
                return parent.frames[i].document.forms[0]._salt.value;
        } catch (e) {}
    }
    var m = /[?&]_salt=([^&]*)/.exec(location.search);
    return m ? decodeURIComponent(m[1]) : '';
}

// A Link Data link: loads the related rows into the block rs<id> below the results.
function follow(a, id) {
    var req = new XMLHttpRequest();
    req.open('GET', a.href + '&_salt=' + encodeURIComponent(consoleSalt()), true);
    req.onload = function () {
        var block = document.getElementById('rs' + id);
        if (block) block.innerHTML = req.responseText;
    };
    req.send(null);
    return false;
}

// A value with several links: shows (or hides again) its hidden list of links.
function showlinks(a) {
    var spans = a.getElementsByTagName('span');
    for (var i = 0; i < spans.length; i++) {
        if (spans[i].className == 'joiner') {
            spans[i].style.display = spans[i].style.display == 'none' ? 'inline' : 'none';
            break;
        }
    }
    return false;
}

// Shows the XML text of el indented, one tag a line.
function viewxml(el) {
    var text = (el.textContent || el.innerText).replace(/\t/g, ' ');
    var parts = text.replace(/>\s*</g, '>\n<').split('\n');
    var lines = [], depth = 0;
    for (var i = 0; i < parts.length; i++) {
        var p = parts[i];
        if (/^<\//.test(p) && depth > 0) depth--;
        lines.push(new Array(depth + 1).join('  ') + p);
        if (/^<[^\/?!][^>]*[^\/]>/.test(p) && p.indexOf('</') < 0 || /^<\w>$/.test(p)) depth++;
    }
    var pre = document.createElement('pre');
    pre.appendChild(document.createTextNode(lines.join('\n')));
    el.innerHTML = '';
    el.appendChild(pre);
    el.ondblclick = null;
    return false;
}

// An index hint in the SQL: its tooltip tells the columns of index name on table hint.
function sethint(el, hint, name) {
    if (el.title) return;
    el.title = 'index ' + name + ' on ' + hint;
    var req = new XMLHttpRequest();
    req.open('GET', location.pathname.replace(/\.\w+$/, '.results') + '?_special=index&_table='
        + encodeURIComponent(hint) + '&_index=' + encodeURIComponent(name)
        + (window._db ? '&_database=' + encodeURIComponent(_db) : ''), true);
    req.onload = function () {
        var row = req.responseXML && req.responseXML.getElementsByTagName('row')[0];
        if (row) el.title = 'index ' + name + ' on ' + hint + ': ' + row.getAttribute('c1');
    };
    req.send(null);
}
