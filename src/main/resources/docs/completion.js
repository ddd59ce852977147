// Completes table names in the console's SQL box: Tab after the start of a name
// turns it into what the names of the current database (tableNames, from completion())
// starting with it have in common; the matching names show in the box's tooltip.
(function () {
    var box = document.getElementById('_sql');
    if (!box || !window.tableNames) return;
    box.onkeydown = function (e) {
        e = e || window.event;
        if (e.keyCode != 9 || e.shiftKey || box.selectionStart != box.selectionEnd) return true;
        var pos = box.selectionStart;
        var word = /[\w#$.]*$/.exec(box.value.substring(0, pos))[0];
        if (word == '') return true;
        var low = word.toLowerCase();
        var matches = [];
        for (var i = 0; i < tableNames.length; i++) {
            if (tableNames[i].toLowerCase().indexOf(low) == 0) matches.push(tableNames[i]);
        }
        if (matches.length == 0) return true;
        var common = matches[0];
        for (var j = 1; j < matches.length; j++) {
            while (matches[j].toLowerCase().indexOf(common.toLowerCase()) != 0) {
                common = common.substring(0, common.length - 1);
            }
        }
        box.title = matches.length > 1 ? matches.join(' ') : '';
        var start = pos - word.length;
        box.value = box.value.substring(0, start) + common + box.value.substring(pos);
        box.selectionStart = box.selectionEnd = start + common.length;
        if (e.preventDefault) e.preventDefault();
        return false;
    };
})();
