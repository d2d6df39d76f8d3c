/* Stand-in for the app's injected points script (www/js/users/points.js): the real web front end is not in this repo. */
console.log("stand-in: js/users/points.js");
