document.title += " (script from the class path)";
