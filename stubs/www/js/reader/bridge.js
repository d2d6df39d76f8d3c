/* Stand-in for the app's injected reader bridge script (www/js/reader/bridge.js): the real web front end is not in this repo. */
console.log("stand-in: js/reader/bridge.js");
