/* Stand-in for the app's injected reader quiz script (www/js/reader/quiz.js): the real web front end is not in this repo. */
console.log("stand-in: js/reader/quiz.js");
