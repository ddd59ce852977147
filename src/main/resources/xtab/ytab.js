// Draws the <grp> result sets of an XML data island (the ytab format's <xml id=dataXML>)
// as HTML tables in its place.
function basicFrame(el) {
    var groups = el.getElementsByTagName('grp');
    for (var g = 0; g < groups.length; g++) {
        var columns = groups[g].getElementsByTagName('column');
        var rows = groups[g].getElementsByTagName('row');
        var table = document.createElement('table');
        table.className = 'rtab';
        table.border = 1;
        table.cellSpacing = 0;
        var head = table.createTHead().insertRow(-1);
        for (var i = 0; i < columns.length; i++) {
            var th = document.createElement('th');
            th.appendChild(document.createTextNode(columns[i].getAttribute('name')));
            head.appendChild(th);
        }
        var body = document.createElement('tbody');
        table.appendChild(body);
        for (var r = 0; r < rows.length; r++) {
            var tr = body.insertRow(-1);
            for (var c = 0; c < columns.length; c++) {
                var value = rows[r].getAttribute('c' + c);
                var td = tr.insertCell(-1);
                if (columns[c].getAttribute('type') != 'text') td.align = 'right';
                td.appendChild(document.createTextNode(value == null ? '' : value.replace(/\t/g, ' ')));
            }
        }
        el.parentNode.insertBefore(table, el);
        el.parentNode.insertBefore(document.createElement('p'), el);
    }
    el.style.display = 'none';
}
