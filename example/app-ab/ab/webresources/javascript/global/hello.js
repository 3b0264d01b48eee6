// greets the user
function hello() { return "hello"; }
