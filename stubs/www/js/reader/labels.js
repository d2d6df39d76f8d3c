/* Stand-in for the app's injected reader labels script (www/js/reader/labels.js): the real web front end is not in this repo. */
console.log("stand-in: js/reader/labels.js");
