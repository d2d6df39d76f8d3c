/* Stand-in for the app's injected reader language script (www/js/reader/nlp.js): the real web front end is not in this repo. */
console.log("stand-in: js/reader/nlp.js");
