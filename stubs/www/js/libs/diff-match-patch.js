/* Stand-in for the diff-match-patch library that the app injects (www/js/libs/diff-match-patch.js): the real web front end is not in this repo. */
console.log("stand-in: js/libs/diff-match-patch.js");
