/* Stand-in for the app's injected users core script (www/js/users/core.js): the real web front end is not in this repo. */
console.log("stand-in: js/users/core.js");
