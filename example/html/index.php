<?php
// Replay viewer: shows html/results.json, as AbstractReferee.writeResultsTo writes it, turn by turn.
$results = @file_get_contents(__DIR__ . '/results.json');
?>
<!DOCTYPE html>
<html lang="fr">
<head>
<meta charset="utf-8">
<title>Replay</title>
<link rel="stylesheet" href="style.css">
</head>
<body>
<?php if ($results === false) { ?>
<p>Aucun fichier results.json : jouez d'abord une partie.</p>
<?php } else { ?>
<h1 id="name"></h1>
<table id="players"><tr><th>Joueur</th><th>Score</th><th>Dernier tour</th></tr></table>
<div id="controls">
<button id="prev">&lt;</button>
<input type="range" id="turn" min="1">
<button id="next">&gt;</button>
Tour <span id="turnLabel"></span>
</div>
<svg id="board" xmlns="http://www.w3.org/2000/svg"></svg>
<table id="outputs"></table>
<script>
const R = <?php echo json_encode(json_decode($results), JSON_HEX_TAG | JSON_HEX_AMP); ?>;
const NAMES = { strokeWidth: 'stroke-width', coordinates: 'points', fontFamilly: 'font-family', fontSize: 'font-size' };
const board = document.getElementById('board');
const slider = document.getElementById('turn');
const s = R.svgInfos;
board.setAttribute('viewBox', [s.xMin, s.yMin, s.xMax - s.xMin, s.yMax - s.yMin].join(' '));
document.getElementById('name').textContent = R.infos.name;
slider.max = R.stdout.length;

function row(table, cells, header) {
    const tr = table.insertRow();
    cells.forEach(cell => {
        const td = document.createElement(header ? 'th' : 'td');
        // Lines of an output are joined with <br/>: each one becomes a line of text.
        String(cell).split('<br/>').forEach((line, i) => {
            if (i > 0) td.appendChild(document.createElement('br'));
            td.appendChild(document.createTextNode(line));
        });
        tr.appendChild(td);
    });
}

R.infos.playersNames.forEach((name, i) =>
    row(document.getElementById('players'), [name, R.scores[i], R.infos.playersLastTurns[i]]));

// Turn t: a fresh copy of the svg, with the changes of turns 1 to t applied in order.
function show(t) {
    board.innerHTML = R.svg;
    const transforms = {};
    R.animations.slice(0, t).forEach(changes => {
        if (!changes) return;
        Object.entries(changes).forEach(([id, steps]) => {
            const shape = board.querySelector('#' + CSS.escape(id));
            const tr = transforms[id] = transforms[id] || { translateX: 0, translateY: 0, rotateZ: 0, scaleX: 1, scaleY: 1 };
            Object.keys(steps).sort((a, b) => a - b).forEach(offset =>
                Object.entries(steps[offset]).forEach(([attribute, value]) => {
                    if (attribute in tr) tr[attribute] = value;
                    else if (attribute === 'text') shape.textContent = value;
                    else shape.setAttribute(NAMES[attribute] || attribute, String(value).replace(/^"|"$/g, ''));
                }));
            shape.setAttribute('transform', `translate(${tr.translateX} ${tr.translateY}) rotate(${tr.rotateZ}) scale(${tr.scaleX} ${tr.scaleY})`);
        });
    });
    slider.value = t;
    document.getElementById('turnLabel').textContent = t + ' / ' + R.stdout.length;
    const outputs = document.getElementById('outputs');
    outputs.innerHTML = '';
    row(outputs, ['Joueur', 'Sortie', 'Erreurs', 'Jeu'], true);
    R.infos.playersNames.forEach((name, i) =>
        row(outputs, [name, R.stdout[t - 1][i], R.stderr[t - 1][i], R.gameInfos[t - 1][i]]));
}

slider.oninput = () => show(Number(slider.value));
document.getElementById('prev').onclick = () => show(Math.max(1, Number(slider.value) - 1));
document.getElementById('next').onclick = () => show(Math.min(R.stdout.length, Number(slider.value) + 1));
// index.php#5 opens at turn 5
show(Math.min(R.stdout.length, Math.max(1, parseInt(location.hash.slice(1)) || 1)));
</script>
<?php } ?>
</body>
</html>
