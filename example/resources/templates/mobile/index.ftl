<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Example</title></head>
<body>
<h1>Mobile visits: ${page.visits}</h1>
<p>Locale: ${.locale}</p>
</body>
</html>
