/* Stand-in for the app's injected content script (start) (www/js/articles/content-script-start.js): the real web front end is not in this repo. */
console.log("stand-in: js/articles/content-script-start.js");
