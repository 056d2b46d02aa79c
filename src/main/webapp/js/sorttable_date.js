/*
 * Makes each table of class "sortable" sortable by a click on a header cell: numbers and dates
 * by value, other text alphabetically; a second click reverses the order.
 */
function sortableKey(text) {
    var t = text.replace(/^\s+|\s+$/g, "");
    if (t !== "" && !isNaN(t)) {
        return [0, parseFloat(t)];
    }
    var d = Date.parse(t);
    if (!isNaN(d) && /\d/.test(t)) {
        return [1, d];
    }
    return [2, t.toLowerCase()];
}

function sortTable(table, column, descending) {
    var body = table.tBodies[0];
    var rows = Array.prototype.slice.call(body.rows, 1);
    rows.sort(function (a, b) {
        var x = sortableKey(a.cells[column] ? a.cells[column].textContent : "");
        var y = sortableKey(b.cells[column] ? b.cells[column].textContent : "");
        var r = x[0] !== y[0] ? x[0] - y[0] : (x[1] < y[1] ? -1 : (x[1] > y[1] ? 1 : 0));
        return descending ? -r : r;
    });
    for (var i = 0; i < rows.length; i++) {
        body.appendChild(rows[i]);
    }
}

window.addEventListener("load", function () {
    var tables = document.querySelectorAll("table.sortable");
    for (var t = 0; t < tables.length; t++) {
        (function (table) {
            var header = table.rows[0];
            if (!header) {
                return;
            }
            for (var c = 0; c < header.cells.length; c++) {
                (function (column) {
                    var descending = false;
                    header.cells[column].style.cursor = "pointer";
                    header.cells[column].onclick = function () {
                        sortTable(table, column, descending);
                        descending = !descending;
                    };
                })(c);
            }
        })(tables[t]);
    }
});
