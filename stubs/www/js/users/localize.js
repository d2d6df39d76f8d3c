/* Stand-in for the app's injected localization script (www/js/users/localize.js): the real web front end is not in this repo. */
console.log("stand-in: js/users/localize.js");
