// Draws a result set given as <grp> XML (<column name= type=/> then <row c0= c1= .../>,
// from the xtab format) as an HTML table where the script that calls Gui stands.
function Gui(xml, grid) {
    var doc = new DOMParser().parseFromString(xml, 'text/xml');
    this.grid = grid;
    this.columns = doc.getElementsByTagName('column');
    this.rows = doc.getElementsByTagName('row');
    this.table = document.createElement('table');
    this.table.className = 'rtab';
    this.table.border = 1;
    this.table.cellSpacing = 0;
    var head = this.table.createTHead().insertRow(-1);
    for (var i = 0; i < this.columns.length; i++) {
        var th = document.createElement('th');
        th.appendChild(document.createTextNode(this.columns[i].getAttribute('name')));
        th.title = this.columns[i].getAttribute('dbtype') || this.columns[i].getAttribute('type');
        head.appendChild(th);
    }
    var body = document.createElement('tbody');
    this.table.appendChild(body);
    for (var r = 0; r < this.rows.length; r++) {
        var tr = body.insertRow(-1);
        tr.className = r % 2 ? 'even' : 'odd';
        for (var c = 0; c < this.columns.length; c++) {
            var td = tr.insertCell(-1);
            var value = this.rows[r].getAttribute('c' + c);
            var type = this.columns[c].getAttribute('type');
            if (type != 'text') td.align = 'right';
            // the values come with spaces turned into tabs
            td.appendChild(document.createTextNode(value == null ? '' : value.replace(/\t/g, ' ')));
        }
    }
    var here = document.currentScript;
    if (here) {
        here.parentNode.insertBefore(this.table, here.nextSibling);
    } else {
        document.body.appendChild(this.table);
    }
}
