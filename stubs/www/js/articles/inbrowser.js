/* Stand-in for the app's injected in-browser article script (www/js/articles/inbrowser.js): the real web front end is not in this repo. */
console.log("stand-in: js/articles/inbrowser.js");
