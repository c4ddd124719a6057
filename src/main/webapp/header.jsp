<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Substructure Search</title>
<link rel="stylesheet" href="webjars/datatables/1.10.21/css/jquery.dataTables.min.css">
<script src="webjars/jquery/1.11.1/jquery.min.js"></script>
<script src="webjars/datatables/1.10.21/js/jquery.dataTables.min.js"></script>
</head>
<body>
<p><a href="index.jsp">New search</a></p>
