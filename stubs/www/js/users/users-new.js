/* Stand-in for the app's injected users script (www/js/users/users-new.js): the real web front end is not in this repo. */
console.log("stand-in: js/users/users-new.js");
