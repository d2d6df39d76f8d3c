/* Stand-in for the app's script that WebDictActivity reads and runs in dictionary pages (www/js/reader/web-dict.js): the real web front end is not in this repo. */
console.log("stand-in: js/reader/web-dict.js");
