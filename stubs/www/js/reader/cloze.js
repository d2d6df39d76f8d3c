/* Stand-in for the app's injected reader cloze script (www/js/reader/cloze.js): the real web front end is not in this repo. */
console.log("stand-in: js/reader/cloze.js");
