/* Stand-in for the app's injected users constants script (www/js/users/const.js): the real web front end is not in this repo. */
console.log("stand-in: js/users/const.js");
