/* Stand-in for the app's injected grammar script (www/grammar/grammar.js): the real web front end is not in this repo. */
console.log("stand-in: grammar/grammar.js");
