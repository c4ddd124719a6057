<%@page contentType="text/html" pageEncoding="UTF-8"%>
<jsp:include page="header.jsp"/>
<h1>Substructure Search</h1>
<form action="substructureSearch">
    <label>SMILES: <input name="smiles" size="60" required></label>
    <button type="submit">Search</button>
    <button type="submit" formaction="substructureSearchAjax">Search in the background</button>
</form>
<jsp:include page="footer.jsp"/>
