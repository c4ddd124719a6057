<%@page contentType="text/html" pageEncoding="UTF-8"%>
<jsp:include page="header.jsp"/>
<script type="text/javascript">
$(document).ready(function() {
    var table = $('#result').DataTable({
        "aoColumns": [{"sWidth": "50px"}, {"sWidth": "510px", "bSortable": false}]
    });
    // searchHit hands out the new hits of the session's search, [] while none is ready, and
    // ["searchCompleted"] once the search is over.
    function poll() {
        $.getJSON('searchHit', function(rows) {
            if (rows[0] === 'searchCompleted') {
                $('#status').text('Search completed');
                return;
            }
            table.rows.add(rows).draw(false);
            $('#count').text(table.rows().count());
            setTimeout(poll, rows.length ? 0 : 500);
        });
    }
    poll();
});
</script>
<h1>Hits Found: <span id="count">0</span></h1>
<p id="status">Searching...</p>
<a class="list" href="downloadSdf">Download SDF</a>
<table id="result"><thead><tr><th>Mol ID</th><th>Structure</th></tr></thead><tbody></tbody></table>
<jsp:include page="footer.jsp"/>
