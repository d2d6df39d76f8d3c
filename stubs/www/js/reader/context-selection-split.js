/* Stand-in for the app's selection script that BrowserActivity reads and evaluates in parts (www/js/reader/context-selection-split.js): the real web front end is not in this repo. */
console.log("stand-in: js/reader/context-selection-split.js");
