-- Championship database: players and their pending submissions, battles with their fighters,
-- and the synthesis of each player's last iteration.

CREATE TABLE player (
    id INT PRIMARY KEY AUTO_INCREMENT,
    name VARCHAR(64) NOT NULL UNIQUE,
    language VARCHAR(16) NOT NULL,
    ligue VARCHAR(16) NOT NULL DEFAULT 'BOIS3',
    rank INT NOT NULL DEFAULT 0,
    nbIterations INT NOT NULL DEFAULT 0
);

CREATE TABLE submit (
    id INT PRIMARY KEY AUTO_INCREMENT,
    player INT NOT NULL,
    language VARCHAR(16) NOT NULL,
    FOREIGN KEY (player) REFERENCES player(id) ON DELETE CASCADE
);

CREATE TABLE battle (
    id INT PRIMARY KEY
);

-- player is negative for a league AI, hence no foreign key on it
CREATE TABLE fighter (
    battle INT NOT NULL,
    fighterIndex INT NOT NULL,
    player INT NOT NULL,
    score INT NOT NULL,
    rankingScore INT NULL,
    rank INT NOT NULL,
    PRIMARY KEY (battle, fighterIndex),
    FOREIGN KEY (battle) REFERENCES battle(id) ON DELETE CASCADE
);

CREATE TABLE synthesis (
    player INT PRIMARY KEY,
    previousLigue VARCHAR(16) NOT NULL,
    newLigue VARCHAR(16) NOT NULL,
    previousRank INT NOT NULL,
    newRank INT NOT NULL,
    deltaRankingScore INT NOT NULL,
    FOREIGN KEY (player) REFERENCES player(id) ON DELETE CASCADE
);
