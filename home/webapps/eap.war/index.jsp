<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Controller</title></head>
<body><h1>Controller</h1>
</body></html>
