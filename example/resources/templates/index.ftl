<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Example</title><link rel="stylesheet" href="/static/site.css"></head>
<body>
<h1>Visits: ${page.visits}</h1>
<p>Locale: ${.locale}</p>
</body>
</html>
