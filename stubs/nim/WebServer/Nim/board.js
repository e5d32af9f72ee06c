// Stand-in game library (Nim): shared by board.html and remote.html. Connects to the board
// server, which first sends the game type, and shows each update: "start H", "move WHO N",
// "over RESULT REASON"; "exit" closes the page.
function connectBoard(host, port) {
  let heap = 0;
  const ws = new WebSocket("ws://" + host + ":" + port);
  const show = (text) => {
    const li = document.createElement("li");
    li.textContent = text;
    document.getElementById("log").appendChild(li);
  };
  ws.onmessage = (e) => {
    const f = e.data.split(" ");
    if (f[0] === "exit") { window.close(); return; }
    if (f[0] === "start") { heap = Number(f[1]); document.getElementById("log").innerHTML = ""; }
    else if (f[0] === "move") heap -= Number(f[2]);
    else if (f[0] !== "over") { document.getElementById("title").textContent = e.data; ws.send("initial_board_finish"); return; }
    document.getElementById("heap").textContent = heap;
    show(e.data);
  };
  ws.onclose = () => show("disconnected");
}
